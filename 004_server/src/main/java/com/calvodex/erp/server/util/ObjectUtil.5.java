package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportParams;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the data behind selection pop-ups: one paged, searchable list of objects per object type,
 * plus the column headings for that list.
 */
public class ObjectUtil {

	/**
	 * Returns a JSON object with "objectList" (entries carrying "Id", "name" and, per type,
	 * "name2" or "policyType"), "columnList", "isRadioBox" and "disabledCheckboxCount". value is a
	 * JSON text mapping search column names to search strings, and frmIndex and range select the
	 * page. If running the query or building the result throws, the error is printed and whatever
	 * was put so far is returned, so callers can get an object missing some or all of these keys.
	 */
	public static JSONObject getObjectListEmber(Long orgId, String objectType,
			int frmIndex, int range, String value, JSONObject params)
			throws Exception {

		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject objectList = new JSONObject();
		String searchColumn = null;
		JSONArray objNames = new JSONArray();
		JSONObject searchpatterJsonObject = new JSONObject();
		// A malformed search text is printed and ignored, leaving an empty object, so the list
		// comes back unfiltered rather than failing.
		if ((value != null) && (!value.equalsIgnoreCase(""))) {
			try {
				searchpatterJsonObject = new JSONObject(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SelectQuery sq = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		// This connection and any prepared statement are released by the finally block at the end
		// of the method.
		Connection connection = relAPI.getConnection();
		PreparedStatement preparedStatement = null;
		ArrayList<Column> columnlist = new ArrayList<Column>();

		// Stays 0 in every branch and is reported as-is in the result.
		int disabledCheckboxCount = 0;
		if (objectType.equalsIgnoreCase("Group")) {
			sq = new SelectQueryImpl(
					Table.getTable("DistributionGroups"));
			sq.addSelectColumn(new Column("DistributionGroups",
					"DIST_GUID"));
			sq.addSelectColumn(new Column("DistributionGroups",
					"DISPLAY_NAME"));

			sq.addSelectColumn(new Column("DistributionGroups",
					"CANONICAL_NAME"));

			// The DN and group type conditions sit in the join condition together with the domain
			// match, not in the WHERE criteria.
			Criteria c = new Criteria(new Column("DistributionGroups",
					"DOMAIN_ID"), new Column("Domains",
					"DOMAIN_ID"), 0);
			c = c.and(new Criteria(new Column("DistributionGroups",
					"LEGACY_EXCHANGE_DN"), null, 1));
			c = c.and(new Criteria(new Column("DistributionGroups",
					"GROUP_TYPE"),
					"erp.report.distributionLists.distList.type_dynamicdistribution", 1));
			Join join1 = new Join("DistributionGroups", "Domains", c,
					2);
			sq.addJoin(join1);

			Criteria crit = new Criteria(new Column(
					"DistributionGroups", "DELETED"), Boolean.valueOf(false), 0);
			crit = crit.and(new Criteria(new Column("Domains",
					"ORG_ID"), orgId, 0));
			if ((searchpatterJsonObject.has("DISPLAY_NAME")
					&& !searchpatterJsonObject.optString(
							"DISPLAY_NAME", null)
							.equalsIgnoreCase(""))) {
				crit = crit
						.and(new Criteria(
								new Column(
										"DistributionGroups",
										"DISPLAY_NAME"),
								searchpatterJsonObject.optString(
										"DISPLAY_NAME", null), 12,
								false));
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column(
					"DistributionGroups", "DISPLAY_NAME"), true));

			// The query-builder branches pass frmIndex through unchanged; only the hand-written
			// SQL branches turn it into a zero-based offset.
			sq.setRange(new Range(frmIndex, range));
		} else if (objectType.equalsIgnoreCase("migMapList")) {
			sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			sq.addSelectColumn(new Column("O365Mailboxes","MAILBOX_EMAIL","TARGET_MAILBOX_EMAIL"));
			sq.addSelectColumn(new Column("O365Mailboxes", "OBJECT_ID"));
			sq.addSelectColumn(new Column("MigrationObjects", "*"));
			Join join = new Join(Table.getTable("MigrationObjects"),Table.getTable("Mailbox"),new String[]{"SOURCE_OBJECT_ID"},new String[]{"MAILBOX_ID"},2);
			Join join1 = new Join(Table.getTable("MigrationObjects"),Table.getTable("O365Mailboxes"),new String[]{"TARGET_OBJECT_ID"},new String[]{"OBJECT_ID"},1);
		
			sq.addJoin(join);
			sq.addJoin(join1);
			// bulkSelectedIds must be present and stored as a JSON array in string form; the cast
			// fails for any other type. Entries that are not numbers become 0 through optInt.
			JSONArray selectedId = new JSONArray((String) params.get("bulkSelectedIds"));
			int[] selectedIds = new int[selectedId.length()];
			for (int i = 0; i < selectedId.length(); i++) {
				selectedIds[i] = selectedId.optInt(i);
			}

			// Criteria conditions
			Criteria c = new Criteria(
					new Column("Mailbox", "MANAGED"),
					Boolean.valueOf(true), 0);

			c = c.and(new Criteria(new Column("MigrationObjects",
					"GENERATION_ID"), params.get("generationID"), 0));

			c = c.and(new Criteria(new Column("MigrationObjects",
					"SOURCE_OBJECT_ID"), selectedIds, 8));

			if ((value != null)
					&& (value != "")
					&& (searchpatterJsonObject
					.has("MAILBOX_EMAIL"))) {
				// The search text is wrapped in "*" on both sides, so "sales" is matched as
				// "*sales*".
				c = c.and(new Criteria(new Column("Mailbox",
						"MAILBOX_EMAIL"), "*"
						+ searchpatterJsonObject
						.getString("MAILBOX_EMAIL") + "*",2));
			}
			sq.addSortColumn(new SortColumn(new Column("Mailbox",
					"MAILBOX_EMAIL"), true));
			sq.setRange(new Range(frmIndex, range));
			sq.setCriteria(c);
		} else if (objectType.equalsIgnoreCase("AttributesList")) {
			sq = new SelectQueryImpl(Table.getTable("MigrationTypeVsAttributes"));
			sq.addSelectColumn(new Column("MigrationTypeVsAttributes", "ATTRIBUTE_ID"));
			sq.addSelectColumn(new Column("MigrationTypeVsAttributes", "ATTRIBUTE_DISPLAY_NAME"));
			sq.addSelectColumn(new Column("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"));
			// params must carry migTypeID; JSONObject.get throws when the key is missing.
			Criteria crit = new Criteria(new Column("MigrationTypeVsAttributes", "MIGRATION_TYPE_ID"), params.get("migTypeID"), 0);
			if ((value != null)
					&& (value != "")
					&& (searchpatterJsonObject.has("COMMON_NAME"))
					&& (!searchpatterJsonObject.optString("COMMON_NAME", null).equalsIgnoreCase(""))) {
				crit = crit.and(new Criteria(new Column("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), searchpatterJsonObject.optString("COMMON_NAME", null), 12, false));
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), true));
			sq.setRange(new Range(frmIndex,range));
		} else if (objectType.equalsIgnoreCase("Mailbox")) {
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			// The join to MailboxFolders yields one row per folder, and grouping by MAILBOX_ID
			// folds them back to one row per mailbox. The other columns are therefore selected
			// through MAX, aliased to their plain names, so result positions and names match the
			// ungrouped branches.
			Column col = new Column("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
			col.setColumnAlias("MAILBOX_DISPLAY_NAME");
			sq.addSelectColumn(col);
			col = new Column("Mailbox", "CANONICAL_NAME").maximum();
			col.setColumnAlias("CANONICAL_NAME");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(new Column("Mailbox",
					"MAILBOX_ID"), new Column("MailboxFolders",
					"MAILBOX_ID"), 0);
			// The mailbox's own ORG_ID is checked in the join, and the domain's ORG_ID is checked
			// again in the WHERE criteria.
			c = c.and(new Criteria(new Column("Mailbox", "ORG_ID"),
					orgId, 0));

			Join join1 = new Join("Mailbox", "MailboxFolders", c, 2);
			sq.addJoin(join1);

			Criteria c1 = new Criteria(
					new Column("Mailbox", "DOMAIN_ID"), new Column(
							"Domains", "DOMAIN_ID"), 0);
			Join join2 = new Join("Mailbox", "Domains", c1, 2);
			sq.addJoin(join2);

			Criteria crit = new Criteria(new Column("Domains",
					"ORG_ID"), orgId, 0);

			// searchpatterJsonObject is never null here; it starts as an empty object and is only
			// replaced by a parsed one.
			if (searchpatterJsonObject != null) {
				Criteria c2 = null;
				if ((searchpatterJsonObject
						.has("MAILBOX_DISPLAY_NAME"))
						&& (!searchpatterJsonObject.optString(
								"MAILBOX_DISPLAY_NAME", null)
								.equalsIgnoreCase(""))) {
					c2 = new Criteria(new Column("Mailbox",
							"MAILBOX_DISPLAY_NAME"), searchpatterJsonObject
							.optString("MAILBOX_DISPLAY_NAME",
									null), 12, false);
				}

				if ((searchpatterJsonObject
						.has("MAILBOX_EMAIL"))
						&& (!searchpatterJsonObject.optString(
								"MAILBOX_EMAIL", null)
								.equalsIgnoreCase(""))) {
					// Display name and email filters are combined with AND, so with both given a
					// mailbox must match both.
					c2 = c2 != null ? c2.and(new Criteria(
							new Column("Mailbox", "MAILBOX_EMAIL"),
							searchpatterJsonObject.optString(
									"MAILBOX_EMAIL", null), 12,
									false)) : new Criteria(new Column(
											"Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString(
													"MAILBOX_EMAIL", null), 12,
													false);
				}

				crit = crit.and(c2);
			}
			sq.setCriteria(crit);

			sq.addGroupByColumn(new Column("Mailbox", "MAILBOX_ID"));

			// The sort uses the same MAX expression as the selected column, because a grouped
			// query cannot order by the raw column.
			sq.addSortColumn(new SortColumn(new Column("Mailbox",
					"MAILBOX_DISPLAY_NAME").maximum(), true));

			sq.setRange(new Range(frmIndex, range));
		} else if (!objectType.equalsIgnoreCase("MailboxList") && !objectType.equalsIgnoreCase("MonitoringMailbox")) {
			if (objectType.equalsIgnoreCase("PermissionMailboxList")) {
				Column c = new Column("Mailbox", "MAILBOX_ID");
				c.setType(4);
				columnlist.add(c);
				c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
				c.setType(12);
				columnlist.add(c);
				c = new Column("Mailbox", "MAILBOX_EMAIL");
				c.setType(12);
				columnlist.add(c);

				// Hand-written SQL, so the two permission tables can be merged with UNION.
				// ${false}, ${true}, ${CRITERIA} and ${RANGE} are replaced as text before
				// preparing. orgId, the search text and the paging values are bound as ?
				// parameters.
				String query = "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM "
						+ "(SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION "
						+ "SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission "
						+ "INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE "
						+ " Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";

				// values maps parameter positions from 1 upward. Entries must be added in the same
				// order as their ? markers appear in the final SQL: orgId, then the search value,
				// then the two paging values.
				int index = 1;
				HashMap<Integer, Object> values = new HashMap<Integer, Object>();
				values.put(index++, orgId.longValue());

				if ((value != null) && (!value.equalsIgnoreCase(""))) {
					if (searchpatterJsonObject.has("MAILBOX_ALIAS_NAME")
							&& !searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null).equalsIgnoreCase("")) {
						query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ");
						// The bound search text gets % on both sides, e.g. "jo" becomes "%jo%", so
						// the match can fall anywhere in the alias.
						values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME") + "%");
					}

					if ((searchpatterJsonObject
							.has("MAILBOX_EMAIL"))
							&& (!searchpatterJsonObject.optString(
									"MAILBOX_EMAIL", null)
									.equalsIgnoreCase(""))) {
						query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ");
						values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_EMAIL") + "%");
					}
				} else {
					query = query.replace("${CRITERIA}", "");
				}

				// The DBName setting decides the SQL dialect for boolean literals and paging.
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

				// frmIndex arrives one-based and becomes the zero-based row offset. With frmIndex
				// 51 and range 25 the offset is 50: MSSQL binds 50 then 25 for OFFSET/FETCH, and
				// the other dialect binds 25 then 50 for LIMIT/OFFSET.
				frmIndex--;
				if (dbServerName.equalsIgnoreCase("mssql")) {
					query = query.replace("${true}", "1");
					query = query.replace("${false}", "0");
					query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
					values.put(index++, (long) frmIndex);
					values.put(index++, (long) range);
				} else {
					query = query.replace("${true}", "true");
					query = query.replace("${false}", "false");
					query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
					values.put(index++, (long) range);
					values.put(index++, (long) frmIndex);
				}

				preparedStatement = connection.prepareStatement(query);
				// Every stored value is a Long or a String, so each position from 1 to index - 1
				// gets bound. Longs and Strings use the same type codes given to the result
				// columns above.
				for (int i = 1; i < index; i++) {
					if (values.get(i) instanceof Long) {
						relAPI.setValue(preparedStatement, i, 4, values.get(i));
					} else if (values.get(i) instanceof String) {
						relAPI.setValue(preparedStatement, i, 12, values.get(i));
					}
				}
			} else if (objectType.equalsIgnoreCase("UserList")) {
				// columnlist describes the three result columns in select order, for reading the
				// prepared statement's result.
				Column c = new Column("MAILBOXPERMISSION", "PERM_ID");
				c.setType(4);
				columnlist.add(c);
				c = new Column("MAILBOXPERMISSION", "MAILBOXPERMISSION");
				c.setType(12);
				columnlist.add(c);
				c = new Column("MAILBOXPERMISSION", "USER_MAILBOXPERMISSION");
				c.setType(12);
				columnlist.add(c);

				// Rows from both permission tables are grouped by user, so each user appears once.
				// The highest PERM_ID and domain name of that user become its Id and second value.
				String query = "SELECT MAX(PERM_ID),MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAX(MAILBOXPERMISSION.DOMAIN_NAME) FROM "
						+ "(SELECT MAILBOXPERMISSION.PERM_ID,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.ORG_ID  "
						+ "FROM MAILBOXPERMISSION UNION "
						+ "SELECT MAILBOXADPERMISSION.PERM_ID,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.ORG_ID  "
						+ "FROM MAILBOXADPERMISSION ) MAILBOXPERMISSION WHERE MAILBOXPERMISSION.ORG_ID = ? ${CRITERIA} GROUP BY USER_MAILBOXPERMISSION ORDER BY USER_MAILBOXPERMISSION ${RANGE}";

				int index = 1;
				HashMap<Integer, Object> values = new HashMap<Integer, Object>();
				values.put(index++, orgId.longValue());

				// Unlike the mailbox SQL branches, this search is applied from the parsed object
				// alone, without checking the raw value text.
				if (searchpatterJsonObject != null && searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && (!searchpatterJsonObject.optString(
								"USER_MAILBOXPERMISSION").equalsIgnoreCase(""))) {
					query = query.replace("${CRITERIA}", "and mailboxpermission.user_mailboxpermission  like ? ");
					values.put(index++, "%" + searchpatterJsonObject.optString("USER_MAILBOXPERMISSION") + "%");
				} else {
					query = query.replace("${CRITERIA}", "");
				}

				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

				frmIndex--;
				if (dbServerName.equalsIgnoreCase("mssql")) {
					// This query has no boolean placeholders, so only the paging text differs by
					// dialect.
					query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
					values.put(index++, (long) frmIndex);
					values.put(index++, (long) range);
				} else {
					query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
					values.put(index++, (long) range);
					values.put(index++, (long) frmIndex);
				}

				preparedStatement = connection.prepareStatement(query);
				for (int i = 1; i < index; i++) {
					if (values.get(i) instanceof Long) {
						relAPI.setValue(preparedStatement, i, 4, values.get(i));
					} else if (values.get(i) instanceof String) {
						relAPI.setValue(preparedStatement, i, 12, values.get(i));
					}
				}
			} else if (objectType.equalsIgnoreCase("DepartmentList")) {
				sq = new SelectQueryImpl(Table.getTable("Departments"));
				sq.addSelectColumn(new Column("Departments", "DEPARTMENT_ID"));
				sq.addSelectColumn(new Column("Departments", "DEPARTMENT_NAME"));
				Criteria crit = new Criteria(new Column("Departments", "ORG_ID"), orgId, 0);
				if ((searchpatterJsonObject
						.has("DEPARTMENT_NAME"))
						&& (!searchpatterJsonObject.optString(
								"DEPARTMENT_NAME", null)
								.equalsIgnoreCase(""))) {
					crit = crit.and(new Criteria(
							new Column("Departments",
									"DEPARTMENT_NAME"),
							searchpatterJsonObject.optString(
									"DEPARTMENT_NAME", null), 12,
									false));
				}
				sq.setCriteria(crit);

				sq.addSortColumn(new SortColumn(new Column(
						"Departments", "DEPARTMENT_NAME"), true));

				sq.setRange(new Range(frmIndex, range));
			} else if (objectType
					.equalsIgnoreCase("RetentionPoliciesList")) {
				sq = new SelectQueryImpl(
						Table.getTable("RetentionPolicies"));
				sq.addSelectColumn(new Column("RetentionPolicies",
						"POLICY_ID"));
				sq.addSelectColumn(new Column("RetentionPolicies",
						"DISPLAY_NAME"));
				sq.addSelectColumn(new Column("RetentionPolicies",
						"VERSION"));
				Criteria crit = new Criteria(new Column(
						"RetentionPolicies", "ORG_ID"), orgId, 0);

				if ((searchpatterJsonObject
						.has("DISPLAY_NAME"))
						&& (!searchpatterJsonObject.optString(
								"DISPLAY_NAME", null)
								.equalsIgnoreCase(""))) {
					crit = crit
							.and(new Criteria(
									new Column(
											"RetentionPolicies",
											"DISPLAY_NAME"),
											searchpatterJsonObject
											.optString(
													"DISPLAY_NAME",
													null),
													12, false));
				}
				sq.setCriteria(crit);

				sq.addSortColumn(new SortColumn(new Column(
						"RetentionPolicies", "DISPLAY_NAME"), true));

				sq.setRange(new Range(frmIndex, range));
			} else if (objectType.equalsIgnoreCase("DefaultRegex")) {
				sq = new SelectQueryImpl(
						Table.getTable("ERPDefaultRegex"));
				Column c = new Column("ERPDefaultRegex", "REGEX_NAME");
				sq.addSelectColumn(c.distinct());
				sq.addSelectColumn(new Column("ERPDefaultRegex",
						"REGEX_DESCRIPTION"));
				if ((searchpatterJsonObject.has("REGEX_NAME"))
						&& (!searchpatterJsonObject.getString(
								"REGEX_NAME").equalsIgnoreCase(""))) {
					Criteria crit = new Criteria(new Column(
							"ERPDefaultRegex", "REGEX_NAME"),
							searchpatterJsonObject
							.getString("REGEX_NAME"), 12, false);
					sq.setCriteria(crit);
				}
				sq.addSortColumn(new SortColumn(new Column(
						"ERPDefaultRegex", "REGEX_NAME"), true));
				sq.setRange(new Range(frmIndex, range));
			} else if (objectType
					.equalsIgnoreCase("ExternalDomainList")) {
				sq = new SelectQueryImpl(
						Table.getTable("ExternalDomainTable"));
				sq.addSelectColumn(new Column("ExternalDomainTable",
						"EXTERNAL_DOMAIN_ID"));
				sq.addSelectColumn(new Column("ExternalDomainTable",
						"EXTERNAL_DOMAIN_NAME"));

				if ((searchpatterJsonObject
						.has("EXTERNAL_DOMAIN_NAME"))
						&& (!searchpatterJsonObject.optString(
								"EXTERNAL_DOMAIN_NAME", null)
								.equalsIgnoreCase(""))) {
					sq.setCriteria(new Criteria(
							new Column("ExternalDomainTable",
									"EXTERNAL_DOMAIN_NAME"),
							searchpatterJsonObject.optString(
									"EXTERNAL_DOMAIN_NAME", null), 12,
									false));
				}

				// This query only runs when Elasticsearch is off; with it on, the index query
				// further down serves this type instead.
				sq.setRange(new Range(frmIndex, range));
				sq.addSortColumn(new SortColumn(new Column(
						"ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), true));
			} else {
				if(objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")){
					sq = new SelectQueryImpl(Table.getTable("Mailbox"));
					sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
					sq.addSelectColumn(new Column("Mailbox", "MAILBOX_DISPLAY_NAME"));
					sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
					
					Criteria crit = getDefaultCriteria(orgId, true);
					
					if ((value != null) && (value != "")) {
						Criteria c2 = null;
						if ((searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME"))
								&& (!searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME", null)
										.equalsIgnoreCase(""))) {
							c2 = new Criteria(new Column("Mailbox", "MAILBOX_DISPLAY_NAME"),
									searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME", null),
									12, false);
						}

						if ((searchpatterJsonObject.has("MAILBOX_EMAIL"))
								&& (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null).equalsIgnoreCase(""))) {
							c2 = c2 != null
									? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
											12, false))
									: new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString("MAILBOX_EMAIL", null), 12, 
											false);
						}

						crit = crit.and(c2);
					}
					sq.setCriteria(crit);
					sq.setRange(new Range(frmIndex, range));
					sq.addSortColumn(new SortColumn(new Column("Mailbox", "MAILBOX_DISPLAY_NAME"), true));
				}
				else if (objectType.equalsIgnoreCase("ExternalUserList")) {
					sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
					sq.addSelectColumn(new Column("ExternalUserTable", "*"));

					if ((searchpatterJsonObject.has("EXTERNAL_USER_EMAIL"))
							&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
						sq.setCriteria(new Criteria(new Column("ExternalUserTable", "EXTERNAL_USER_EMAIL"),
								searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null), 12, 
								false));
					}

					// As for external domains, this query is used only when Elasticsearch is off.
					sq.setRange(new Range(frmIndex, range));
					sq.addSortColumn(new SortColumn(new Column("ExternalUserTable", "EXTERNAL_USER_EMAIL"), true));
				
				
				}else if(objectType.equalsIgnoreCase("SharedMailboxPermissionList")){
					Column c = new Column("Mailbox", "MAILBOX_ID");
					c.setType(4);
					columnlist.add(c);
					c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
					c.setType(12);
					columnlist.add(c);
					c = new Column("Mailbox", "MAILBOX_EMAIL");
					c.setType(12);
					columnlist.add(c);

					String query = "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM "
							+ "(SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION "
							+ "SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) "
							+"MailboxPermission "
							+ "INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID "
							+ "WHERE Mailbox.RECIPIENT_TYPE_DETAILS = 4 AND "
							+ "Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} "
							+"AND Mailbox.ORG_ID= ? ${CRITERIA} "
							+ "ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";

					int index = 1;
					HashMap<Integer, Object> values = new HashMap<Integer, Object>();
					values.put(index++, orgId.longValue());

					if ((value != null) && (!value.equalsIgnoreCase(""))) {
						if (searchpatterJsonObject.has("MAILBOX_ALIAS_NAME")
								&& !searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null).equalsIgnoreCase("")) {
							query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ");
							values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME") + "%");
						}

						if ((searchpatterJsonObject
								.has("MAILBOX_EMAIL"))
								&& (!searchpatterJsonObject.optString(
										"MAILBOX_EMAIL", null)
										.equalsIgnoreCase(""))) {
							query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ");
							values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_EMAIL") + "%");
						}
					} else {
						query = query.replace("${CRITERIA}", "");
					}

					String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

					// Same one-based to zero-based offset conversion and dialect-dependent
					// parameter order as in the permission mailbox list.
					frmIndex--;
					if (dbServerName.equalsIgnoreCase("mssql")) {
						query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
						query = query.replace("${true}", "1");
						query = query.replace("${false}", "0");
						values.put(index++, (long) frmIndex);
						values.put(index++, (long) range);
					} else {
						query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
						query = query.replace("${true}", "true");
						query = query.replace("${false}", "false");
						values.put(index++, (long) range);
						values.put(index++, (long) frmIndex);
					}
					preparedStatement = connection
							.prepareStatement(query);
					for (int i = 1; i < index; i++) {
						if (values.get(i) instanceof Long) {
							relAPI.setValue(preparedStatement, i, 4, values.get(i));
						} else if (values.get(i) instanceof String) {
							relAPI.setValue(preparedStatement, i, 12, values.get(i));
						}
					}
				}
				else if(objectType.equalsIgnoreCase("TargetDAG")){
					sq = new SelectQueryImpl(Table.getTable("DatabaseAvailGroups"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_ID"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_NAME"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_GUID"));

					Criteria c1 = new Criteria(new Column("DatabaseAvailGroups", "ORG_ID"),orgId, 0);
					c1 = c1.and(new Criteria(new Column("DatabaseAvailGroups", "DELETED"),Boolean.valueOf(false), 0));
					if((searchpatterJsonObject.has("DAG_NAME"))
							&&!searchpatterJsonObject.optString("DAG_NAME", null).equalsIgnoreCase("")){
						c1 = c1.and(new Criteria(new Column("DatabaseAvailGroups","DAG_NAME"),searchpatterJsonObject.optString("DAG_NAME", null), 12, false));
					}
					sq.setCriteria(c1);
					sq.setRange(new Range(frmIndex, range));
					sq.addSortColumn(new SortColumn(new Column("DatabaseAvailGroups","DAG_NAME"), true));

				} else if (objectType.equalsIgnoreCase("TargetClientAccessServer") || objectType.equalsIgnoreCase("TargerMailboxServer") 
						|| objectType.equalsIgnoreCase("TargetServer")) {
					// Server types: first collect the enabled, undeleted servers of this org, then
					// keep those whose installed roles and version suit the requested type.
					try {
						List<Long> serverIdList = new ArrayList<Long>();
						Criteria serverCri = new Criteria(new Column("Servers", "DELETED"), Boolean.valueOf(false),0);
						serverCri = serverCri.and(new Criteria(new Column("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true),0));
						Criteria orgCri = new Criteria(new Column("Servers", "ORG_ID"), orgId, 0);
						serverCri = serverCri.and(orgCri);
						DataObject server = CommonUtil.getPersistence().get("Servers", serverCri);
						Iterator<Row> serversIterator = server.getRows("Servers");
						while (serversIterator.hasNext()) {
							Row serverRow = serversIterator.next();
							Long serverId = (Long) serverRow.get("SERVER_ID");
							serverIdList.add(serverId);
						}
						List<Long> filterServerList = new ArrayList<Long>();
						for (Long serverId : serverIdList) {
							// Client access candidates are servers with the CAS role on any
							// version but "15.0", or with the Mailbox role on "15.0".
							if (objectType.equalsIgnoreCase("TargetClientAccessServer")
									&& ((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId),
									ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId), null)
									&& !ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))
									|| (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId),
											ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId), null)
											&& ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))) {
								filterServerList.add(serverId);
							}
							if (objectType.equalsIgnoreCase("TargerMailboxServer")
									&& ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), 
									ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId), null)) {
								filterServerList.add(serverId);
							}
							// Every server is kept except one whose role value is exactly 16385 on
							// version "15.0"; a server that differs in either value stays.
							if (objectType.equalsIgnoreCase("TargetServer")
									&& (ExchangeServerUtil.getServerRole(serverId).intValue() != 16385
									|| !ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))) {
								filterServerList.add(serverId);
							}
						}

						Long[] longArray = new Long[filterServerList.size()];
						// A non-zero catId switches to category-driven selection, and
						// filterServerList is then ignored. An absent or 0 catId keeps the role
						// filter chosen by objectType.
						Long categoryId = params.has("catId") ? params.getLong("catId") : 0L;
						Criteria criteria = null;
						List<Long> casServers = new ArrayList<Long>();
						List<Long> mailboxServers = new ArrayList<Long>();
						List<Long> hubServers = new ArrayList<Long>();
						List<Long> targetServers = new ArrayList<Long>();
						Criteria audServerCriteria = null;
						// In the category path the candidate ids come from the category's
						// supported version, not from the first query. serverCri still demands
						// undeleted, enabled servers of this org, so only servers found in both
						// sets are listed.
						if (categoryId.longValue() != 0L) {
							List<Long> serverIds = OrgSettingsUtil
									.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
							Long emailQueuecatid = AuditCategoryHandler
									.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
							for (Long serverId : serverIds) {
								// The same client access rule as above, applied only when the
								// category's input list contains 6.
								if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)
										&& ((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId),
										ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId), null)
										&& !ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))
										|| (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId),
												ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId), null)
												&& ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))) {
									casServers.add(serverId);
								}
								if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)
										&& ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId),
										ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId), null)) {
									mailboxServers.add(serverId);
								}
								if (categoryId.equals(emailQueuecatid)) {
									Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
									String serverVersion = ExchangeServerUtil.getServerVersion(serverId);

									// Version 14 and 8 servers need either the 0x20 or the 0x40
									// bit. A version 15 server needs all of the 0x36 bits, e.g.
									// role 54 passes but role 6 fails. "15.2" also starts with
									// "15", so its own check only matters when that first test
									// fails: role 6 on "15.2" gives 6 & 6 == 6 and is kept.
									if ((serverVersion.startsWith("14") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))
											|| (serverVersion.startsWith("15") && (serverrole & 0x36) == 54)
											|| (serverVersion.startsWith("8") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))
											|| (serverVersion.equals("15.2") && (serverrole & 6) == 6)) {
										hubServers.add(serverId);
									}
								}
								// The default list drops the same 16385 role on "15.0" that
								// TargetServer drops.
								if (ExchangeServerUtil.getServerRole(serverId).intValue() == 16385
										&& ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")) {
									continue;
								}
								targetServers.add(serverId);
							}
							// Only one list is used, chosen in this order: input 6, then input 5,
							// then the email queue category, then the default list. A category
							// whose input list has both 6 and 5 gets the client access list.
							if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)) {
								longArray = new Long[casServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), casServers.toArray(longArray), 8);
							} else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)) {
								longArray = new Long[mailboxServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), mailboxServers.toArray(longArray), 8);
							} else if (categoryId.equals(emailQueuecatid)) {
								longArray = new Long[hubServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), hubServers.toArray(longArray), 8);
							} else {
								longArray = new Long[targetServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), targetServers.toArray(longArray), 8);
							}
							// criteria is always null at this point, so it simply takes the audit
							// server condition.
							if (criteria == null) {
								criteria = audServerCriteria;
							} else {
								criteria = criteria.and(audServerCriteria);
							}
							serverCri = serverCri.and(criteria);
						} else {
							// longArray was sized to filterServerList, so toArray fills it
							// exactly.
							serverCri = serverCri.and(new Criteria(new Column("Servers", "SERVER_ID"), filterServerList.toArray(longArray), 8));
						}
						serverCri = serverCri.and(orgCri);
						sq = new SelectQueryImpl(Table.getTable("Servers"));
						sq.addSelectColumn(new Column("Servers", "SERVER_ID"));
						sq.addSelectColumn(new Column("Servers", "SERVER_NAME"));						
						sq.addSelectColumn(new Column("Servers", "CANONICAL_NAME"));
						if ((searchpatterJsonObject.has("SERVER_NAME")) && (!searchpatterJsonObject.optString("SERVER_NAME", null).equalsIgnoreCase(""))) {
							serverCri = serverCri.and(new Criteria(new Column("Servers", "SERVER_NAME"),
									searchpatterJsonObject.optString("SERVER_NAME", null), 12, false));
						}
						sq.setCriteria(serverCri);
						sq.setRange(new Range(frmIndex, range));
						sq.addSortColumn(new SortColumn(new Column("Servers", "SERVER_NAME"), true));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (objectType.equalsIgnoreCase("TargetDatabase")) {
					// get the private stores
					sq = new SelectQueryImpl(Table.getTable("PrivateStores"));
					Criteria joinCriteria = new Criteria(new Column("PrivateStores", "SERVER_ID"), new Column("Servers", "SERVER_ID"), 0);
					Join join1 = new Join("PrivateStores", "Servers", joinCriteria, 2);
					sq.addJoin(join1);
					// ADMIN_ENABLED is read from the joined Servers row, so stores on disabled
					// servers are left out.
					Criteria adminCriteria = new Criteria(new Column("Servers", "ADMIN_ENABLED"),Boolean.valueOf(true), 0);
					adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "ORG_ID"), orgId, 0));
					adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "DELETED"),
							Boolean.valueOf(false), 0));
					if ((searchpatterJsonObject.has("PRIVATE_STORE_NAME")) && (!searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null).equalsIgnoreCase(""))) {
						adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "PRIVATE_STORE_NAME"), 
								searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null), 12, false));
					}
					sq.addSortColumn(new SortColumn("PrivateStores", "PRIVATE_STORE_NAME", true));
					sq.addSelectColumn(new Column("PrivateStores", "PRIVATE_STORE_ID"));
					sq.addSelectColumn(new Column("PrivateStores", "PRIVATE_STORE_NAME"));
					sq.addSelectColumn(new Column("PrivateStores", "UPDATED_EDB_PATH"));
					sq.setCriteria(adminCriteria);
					sq.setRange(new Range(frmIndex, range));
				} else if (objectType.equalsIgnoreCase("TargetPFDatabase")) {
					// get the public stores
					sq = new SelectQueryImpl(Table.getTable("PublicStores"));
					Criteria crit = new Criteria(new Column("PublicStores", "DELETED"), Boolean.valueOf(false), 0);
					crit = crit.and(new Criteria(new Column("PublicStores", "ORG_ID"), orgId, 0));
					Criteria joinCriteria = new Criteria(new Column("PublicStores", "SERVER_ID"), new Column("Servers", "SERVER_ID"), 0);
					Join join1 = new Join("PublicStores", "Servers", joinCriteria, 2);
					sq.addJoin(join1);
					Criteria adminCriteria = new Criteria(new Column("Servers", "ADMIN_ENABLED"),Boolean.valueOf(true), 0);
					// The store name search is ANDed into adminCriteria, which is then ANDed into
					// crit, so all conditions must hold.
					if ((searchpatterJsonObject.has("PUBLIC_STORE_NAME")) && (!searchpatterJsonObject.optString("PUBLIC_STORE_NAME", null).equalsIgnoreCase(""))) {
						adminCriteria = adminCriteria.and(new Criteria(new Column("PublicStores", "PUBLIC_STORE_NAME"), searchpatterJsonObject.optString("PUBLIC_STORE_NAME", null), 12, false));
					}
					crit = crit.and(adminCriteria);
					sq.addSortColumn(new SortColumn("PublicStores", "PUBLIC_STORE_NAME", true));
					sq.addSelectColumn(new Column("PublicStores", "PUBLIC_STORE_ID"));
					sq.addSelectColumn(new Column("PublicStores", "PUBLIC_STORE_NAME"));
					sq.addSelectColumn(new Column("PublicStores", "UPDATED_EDB_PATH"));
					sq.setCriteria(crit);
					sq.setRange(new Range(frmIndex, range));
				}
			}
		} else if(objectType.equalsIgnoreCase("MonitoringMailbox")){
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ALIAS_NAME"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			
			// Unlike the general mailbox list below, this list never includes deleted mailboxes.
			Criteria crit = getDefaultCriteria(orgId, true);

			if ((value != null) && (value != "")) {
				Criteria c2 = null;
				if ( (searchpatterJsonObject.has("MAILBOX_ALIAS_NAME")) && (!searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null).equalsIgnoreCase(""))) {
					c2 = new Criteria(new Column("Mailbox","MAILBOX_ALIAS_NAME"),searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null), 12, false);
				}
				if ((searchpatterJsonObject.has("MAILBOX_EMAIL")) && (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null).equalsIgnoreCase(""))) {
					c2 = c2 != null ? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),searchpatterJsonObject.optString("MAILBOX_EMAIL", null),12,false)) : 
						new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),searchpatterJsonObject.optString("MAILBOX_EMAIL", null), 12,false);
				}
                crit = crit.and(c2);
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column("Mailbox","MAILBOX_ALIAS_NAME"), true));
			sq.setRange(new Range(frmIndex, range));
		
		} else {
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ALIAS_NAME"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			
			Criteria crit = getDefaultCriteria(orgId, true);

			// Include deleted mailboxes when allowed
			if (CommonUtil.allowDeletedMailbox() && (!objectType.equalsIgnoreCase("MonitoringMailbox"))) {
				// objectType is never MonitoringMailbox in this branch, so only
				// allowDeletedMailbox decides. The include-deleted criteria replaces the default
				// criteria rather than adding to it.
				crit = getDefaultCriteriaIncludeDeleted(orgId);
			}
			if ((value != null) && (value != "")) {
				Criteria c2 = null;
				if ((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME"))
						&& (!searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null)
								.equalsIgnoreCase(""))) {
					c2 = new Criteria(new Column("Mailbox", "MAILBOX_ALIAS_NAME"),
							searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null),
							12, false);
				}
				if ((searchpatterJsonObject.has("MAILBOX_EMAIL"))
						&& (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null)
								.equalsIgnoreCase(""))) {
					c2 = c2 != null
							? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
									searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
									12, false))
							: new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
									searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
									12, false);

				}

				crit = crit.and(c2);
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(
					new Column("Mailbox", "MAILBOX_ALIAS_NAME"), true));
			sq.setRange(new Range(frmIndex, range));
		}
		
		DataSet dataSet = null;
		try {
			// Only the external domain and user lists go to the Elasticsearch index, and only when
			// it is enabled. All other types, and these two when it is off, run the SQL built
			// above.
			if(ESManager.getInstance().isESEnabled() && (objectType.equalsIgnoreCase("ExternalDomainList") || objectType.equalsIgnoreCase("ExternalUserList")))
			{
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
				ESQuery esQuery = new ESQuery();
				Map<String,Object> afterKey = null;
				// afterKey must be a JSONObject when present. It is passed to the index query, and
				// the key it returns is put back under the same name in the result.
				if(params.has("afterKey") && params.get("afterKey") != null) {
					afterKey = ((JSONObject)params.get("afterKey")).toMap();
				}
				boolean isReverse = false;
				// params must contain isReverse here; JSONObject.get throws on a missing key
				// instead of returning null.
				if(params.get("isReverse") != null) {
					isReverse = (Boolean)params.get("isReverse");
				}
				ReportParams reportParams = new ReportParams();
				reportParams.setOrgId(orgId);
				reportParams.setAfterKey(afterKey);
				// frmIndex is passed unchanged, since the offset conversion only happens in the
				// SQL branches.
				reportParams.setFromIndex(frmIndex);
				reportParams.setRange(range);
				reportParams.setReverse(isReverse);
				List<ColumnConfiguration> esColumnConfigurationList = new ArrayList<ColumnConfiguration>();
				if(objectType.equalsIgnoreCase("ExternalDomainList")){
					esQuery.setIndexName("externaldomaintable*");
					reportParams.setSortColumn("EXTERNAL_DOMAIN_NAME");
					if ((searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")) && (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
						String search = (String) searchpatterJsonObject.get("EXTERNAL_DOMAIN_NAME");
						// The raw search text is appended after LIKE; no wildcard is added here.
						esQuery.setIndexCriteria("EXTERNAL_DOMAIN_NAME LIKE "+search);
					}
					ColumnConfiguration columnConfiguration = new ColumnConfiguration("EXTERNAL_DOMAIN_NAME", "NAME", true, null);
					esColumnConfigurationList.add(columnConfiguration);
				}else if(objectType.equalsIgnoreCase("ExternalUserList")) {
					esQuery.setIndexName("externalusertable*");
					reportParams.setSortColumn("EXTERNAL_USER_EMAIL");
					if ((searchpatterJsonObject.has("EXTERNAL_USER_EMAIL")) && (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
						String search = (String) searchpatterJsonObject.get("EXTERNAL_USER_EMAIL");
						esQuery.setIndexCriteria("EXTERNAL_USER_EMAIL LIKE "+search);
					}
					ColumnConfiguration columnConfiguration = new ColumnConfiguration("EXTERNAL_USER_EMAIL", "NAME", true, null);
					esColumnConfigurationList.add(columnConfiguration);
				}
				// Rows are read back below under "HASH_ID" and "NAME", the second values given to
				// these configurations.
				ColumnConfiguration columnConfiguration1 = new ColumnConfiguration("HASH_ID", "HASH_ID", true, null);
				esColumnConfigurationList.add(columnConfiguration1);
				
				
				HashMap<String,Object> resultMap = ESQueryAPI.executeESQuery(esQuery, resourceBundle, reportParams, esColumnConfigurationList, false);
				List<JSONObject> resultList = (List<JSONObject>) resultMap.get("resultList");
				if(resultMap.get("afterKey") != null) {
					objectList.put("afterKey", resultMap.get("afterKey")) ;
				}
				for (int position = 0; position < resultList.size(); position++) {
					JSONObject selectionJSON = resultList.get(position);
					JSONObject objectMap = new JSONObject();
					// In this path the Id is the hash, not a table id.
					objectMap.put("Id",selectionJSON.getJSONObject("HASH_ID").getString("value"));
					objectMap.put("name",selectionJSON.getJSONObject("NAME").getString("value"));
					objNames.put(objectMap);
				}
				
			} else {
				if(preparedStatement != null) {
					// A prepared statement exists only for the hand-written SQL branches;
					// columnlist supplies its result column types.
					dataSet = relAPI.executeQuery(preparedStatement,columnlist);
				} else {
					dataSet = relAPI.executeQuery(sq, connection);
				}
			
				// Caps the rows read at range even if more come back. With range 25 at most 25
				// entries are added; with range 0 none are, because the post-decrement compares 0
				// first.
				int iteratingRangeValue = range;
				while (dataSet.next() && (iteratingRangeValue--) != 0) {
					JSONObject objectMap = new JSONObject();
					// Result positions follow each branch's select order: column 1 is the Id and
					// column 2 the name, except for DefaultRegex, whose first column is the name.
					if (objectType.equalsIgnoreCase("AttributesList")) {
						objectMap.put("Id", dataSet.getValue(1));
						// Column 2 holds a resource key here and is shown localized. rb.getString
						// throws for a key missing from the bundle.
						objectMap.put("name", rb.getString(dataSet.getValue(2).toString()));
						objectMap.put("name2", dataSet.getValue(3));
					} else if (objectType.equalsIgnoreCase("DefaultRegex")) {
						objectMap.put("name", dataSet.getValue(1));
						objectMap.put("name2", rb.getString(dataSet.getValue(2).toString()));
					} else {
						objectMap.put("Id", dataSet.getValue(1));
						// Names are HTML-escaped; column 2 must be a String or null for this cast.
						objectMap.put("name", CommonUtil.htmlEscape((String) dataSet.getValue(2)));
					}
					if (objectType.equalsIgnoreCase("migMapList")) {
						// Column 3 is the target mailbox email; when it is null a localized text
						// is shown instead.
						if (dataSet.getValue(3) != null) {
							objectMap.put("name2", dataSet.getValue(3));
				
						} else {
							objectMap.put("name2",rb.getString("erp.migration.creating_user_with_the_details"));
						}
					} else if (objectType.equalsIgnoreCase("Group")) {
						// Only the Group canonical name is escaped; the name2 values below go out
						// as read.
						objectMap.put("name2", CommonUtil.htmlEscape((String) dataSet
								.getValue(3)));
					} else if (!objectType.equalsIgnoreCase("DepartmentList")
							&& !objectType.equalsIgnoreCase("RetentionPoliciesList")
							&& !objectType.equalsIgnoreCase("ExternalDomainList")
							&& !objectType.equalsIgnoreCase("ExternalUserList")
							&& !objectType.equalsIgnoreCase("DefaultRegex")
							&& !objectType.equalsIgnoreCase("AttributesList")) {
						// For the remaining types the third column is passed on unescaped, e.g.
						// the mailbox email, the DAG GUID, the server canonical name or the store
						// path.
						objectMap.put("name2", dataSet.getValue(3));
					} else if (objectType
							.equalsIgnoreCase("RetentionPoliciesList")) {
						// The retention policy's VERSION is returned as policyType.
						objectMap
						.put("policyType", dataSet.getValue(3));
					}
					objNames.put(objectMap);
				}
			}
		
			JSONArray colNames = new JSONArray();
			JSONObject colName = new JSONObject();
			// Only the retention policy, external domain and default regex lists set this to true.
			boolean isRadioBox = false;
			if (objectType.equalsIgnoreCase("PermissionMailboxList")
					|| objectType.equalsIgnoreCase("MailboxList") || objectType.equalsIgnoreCase("SharedMailboxPermissionList")
					|| objectType.equalsIgnoreCase("MonitoringMailbox")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_alias_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "MAILBOX_ALIAS_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "MAILBOX_EMAIL");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_EMAIL", ""));
				colNames.put(colName);
			} else if(objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")){
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "MAILBOX_DISPLAY_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME"));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "MAILBOX_EMAIL");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_EMAIL"));
				colNames.put(colName);
			}else if (objectType.equalsIgnoreCase("migMapList")) {
				colName.put("COLUMNNAME", rb.getString("erp.migration.common.pop_up_column_heading_source_mailbox"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "MAILBOX_EMAIL");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_EMAIL", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.migration.common.pop_up_column_heading_target_mailbox"));
				colName.put("SEARCH_ENABLED", false);
				colNames.put(colName);
			} else if (objectType.equalsIgnoreCase("AttributesList")) {
			    	colName.put("COLUMNNAME", rb.getString("erp.migration.common.pop_up_column_heading_attributes_display_name"));
			    	colName.put("SEARCH_ENABLED", false);
			    	colNames.put(colName);
			    	colName = new JSONObject();
			    	colName.put("COLUMNNAME", rb.getString("erp.migration.common.pop_up_column_heading_attributes"));
			    	colName.put("SEARCH_COLUMN", "COMMON_NAME");
			    	colName.put("SEARCH_ENABLED", true);
			    	colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("COMMON_NAME", ""));
				colNames.put(colName);
			} else if (objectType.equalsIgnoreCase("UserList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "USER_MAILBOXPERMISSION");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("USER_MAILBOXPERMISSION", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_domain_name"));
				colNames.put(colName);
			} else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "DISPLAY_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("DISPLAY_NAME", ""));
				colNames.put(colName);
				isRadioBox = true;
			} else if (objectType.equalsIgnoreCase("ExternalDomainList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "EXTERNAL_DOMAIN_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", ""));
				colNames.put(colName);
				isRadioBox = true;
			} else if (objectType.equalsIgnoreCase("ExternalUserList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "EXTERNAL_USER_EMAIL");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", ""));
				colNames.put(colName);
			}else if (objectType.equalsIgnoreCase("DepartmentList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "DEPARTMENT_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("DEPARTMENT_NAME", ""));
				colNames.put(colName);
			} else if (objectType.equalsIgnoreCase("Group")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "DISPLAY_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("DISPLAY_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_canonical_name"));
				colNames.put(colName);

			} else if (objectType.equalsIgnoreCase("TargetDAG")) {
				colName.put("COLUMNNAME", rb.getString("erp.monitoring.dashboard.columnname.monitoring_dag_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "DAG_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("DAG_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.dag_guid"));
				colNames.put(colName);
				isRadioBox = false;
			} else if (objectType.equalsIgnoreCase("TargetClientAccessServer")
					|| objectType.equalsIgnoreCase("TargerMailboxServer") || objectType.equalsIgnoreCase("TargetServer")) {
				colName.put("COLUMNNAME", rb.getString("erp.monitoring.dashboard.popup.server_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "SERVER_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("SERVER_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_canonical_name"));
				colNames.put(colName);
				isRadioBox = false;
			} else if (objectType.equalsIgnoreCase("TargetDatabase")) {
				colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.store_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "PRIVATE_STORE_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("PRIVATE_STORE_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.store_path"));
				colNames.put(colName);
				isRadioBox = false;
			} else if (objectType.equalsIgnoreCase("TargetPFDatabase")) {
				colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.store_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "PUBLIC_STORE_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("PUBLIC_STORE_NAME", ""));
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.store_path"));
				colNames.put(colName);
				isRadioBox = false;
			} else if (objectType.equalsIgnoreCase("DefaultRegex")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "REGEX_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.has("REGEX_NAME") 
						? searchpatterJsonObject.getString("REGEX_NAME") : "");
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.audit.common.text.description"));
				colName.put("SEARCH_ENABLED", false);
				colNames.put(colName);
				isRadioBox = true;
			}

			// These keys are only set when everything above succeeds; a failure skips them.
			objectList.put("isRadioBox", isRadioBox);
			objectList.put("objectList", objNames);
			objectList.put("columnList", colNames);
			objectList.put("disabledCheckboxCount", disabledCheckboxCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the query failed. dataSet stays null on the Elasticsearch path
			// and when execution fails.
			DBUtil.safeClose(dataSet, preparedStatement, connection);
		}

		return objectList;
	}
	
	
	
}
