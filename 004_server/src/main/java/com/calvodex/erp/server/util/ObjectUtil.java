/*
 * Builds and runs the database lookups behind object pickers and their counts. The objects are
 * mailboxes, groups, permission holders, departments, retention policies, external domains and
 * users, migration mappings, servers, DAGs and stores, each chosen by an objectType string. Most
 * branches build a SelectQuery from Criteria. The permission lists instead fill hand-written SQL
 * templates whose ${...} placeholders are replaced per database engine and bound by position.
 * getObjectCount and getObjectListEmber read the search input as a JSON object keyed by column
 * name, while getObjectList, getUnamagedMailboxesCount and the external-table helpers take one
 * plain substring. Every method takes its own connection from RelationalAPI and releases it
 * through DBUtil.safeClose; getDefaultCriteria and getDefaultCriteriaIncludeDeleted supply the
 * shared mailbox filters.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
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

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import java.util.Map;
import com.adventnet.persistence.DataAccess;
import java.sql.ResultSet;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import java.util.ResourceBundle;

/**
 * Holds only static methods and no fields, so calls share nothing but the database and the
 * configuration they read.
 */
public class ObjectUtil {
	
	// Count without extra parameters (the object types that read none).
	public static long getObjectCount(Long orgId, String objectType, String searchPattern) throws Exception {
		// The empty JSONObject passed here has no keys. The migMapList and AttributesList branches
		// call params.get, which in org.json throws for a missing key before any query runs, so
		// those types need the four-argument form with bulkSelectedIds, generationID or migTypeID
		// set.
		return getObjectCount(orgId, objectType, searchPattern, new JSONObject());
	}

	// Counts the objects of the requested type for the org, filtered by the JSON search pattern.
	public static long getObjectCount(Long orgId, String objectType, String searchPattern, JSONObject params) throws Exception {
		// count accumulates over every row of the result, so a query that returns one row per
		// union member yields their sum.
		long count = 0L;
		// sq, q1 (UserList) or preparedStatement (the two permission-list types) drives execution.
		// The dispatch after the branches checks preparedStatement first, then the UserList type,
		// and otherwise runs sq.
		SelectQuery sq=null;
		UnionQuery q1 = null;
		SelectQuery sq2 = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		// The raw-SQL branches prepare their statements on this same connection, which the finally
		// around execution closes.
		Connection connection = relAPI.getConnection();
		PreparedStatement preparedStatement = null;
		// Filled only by the raw-SQL branches and passed along with the prepared statement to
		// RelationalAPI.executeQuery; the query-built branches leave it empty.
		ArrayList<Column> columnlist = new ArrayList<Column>();
		JSONObject searchpatterJsonObject =new JSONObject();
		// A malformed search string is only printed. The object stays empty, every has(...) test
		// below fails, and the count runs without a search filter. For example
		// {"MAILBOX_EMAIL":"ab"} adds a filter, while the bare text ab adds none.
		if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
			try {
				searchpatterJsonObject = new JSONObject(searchPattern);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if(objectType.equalsIgnoreCase("Group")){
			// Counts distribution groups of the org that are not deleted and whose domain is not
			// deleted; the org comes from the joined Domains row, not from the group table.
			sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
			// The LEGACY_EXCHANGE_DN and GROUP_TYPE tests ride on the inner join condition rather
			// than on the WHERE criteria; for an inner join both placements drop the same rows.
			c = c.and((new Criteria(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"), (Object)null, QueryConstants.NOT_EQUAL)));
			c = c.and((new Criteria(Column.getColumn("DistributionGroups", "GROUP_TYPE"), "erp.report.distributionLists.distList.type_dynamicdistribution", QueryConstants.NOT_EQUAL)));
			Join join1 = new Join("DistributionGroups", "Domains", c, Join.INNER_JOIN);
			sq.addJoin(join1);
			Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL);
			crit = crit.and((new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL)));
			crit = crit.and((new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL)));
			// Only a non-empty DISPLAY_NAME key narrows the count, and its value is matched as a
			// substring through CONTAINS.
			if(searchpatterJsonObject.has("DISPLAY_NAME") && !(searchpatterJsonObject.optString("DISPLAY_NAME",null)).equalsIgnoreCase("")) {					
				crit=crit.and(new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"),searchpatterJsonObject.optString("DISPLAY_NAME",null),QueryConstants.CONTAINS,false));	
			}
			sq.setCriteria(crit);
		}
		else if (objectType.equalsIgnoreCase("migMapList")) {
			// Counts migration rows of one generation whose source is a managed mailbox among the
			// bulk-selected IDs. The inner join on SOURCE_OBJECT_ID = MAILBOX_ID drops rows whose
			// source has no Mailbox row.
			sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());	
			Join join = new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[] { "SOURCE_OBJECT_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);		
			sq.addJoin(join); 	
			// bulkSelectedIds must be a String holding a JSON array; "[12,40]" gives selectedIds
			// {12, 40}. An entry that is not a number becomes 0 through optInt, and the cast fails
			// if the stored value is not a String.
			JSONArray selectedId =  new JSONArray((String)params.get("bulkSelectedIds"));
			int[] selectedIds= new int[selectedId.length()];
			for(int i=0;i<selectedId.length();i++) {	
				selectedIds[i]=selectedId.optInt(i);			
				} 	
				Criteria c = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,QueryConstants.EQUAL);				   
				// generationID is read with params.get, so it must be present; its value reaches
				// the criteria as whatever type the JSON held.
				c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), params.get("generationID"), QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), selectedIds, QueryConstants.IN));		
			// Unlike the other branches this one uses LIKE with asterisks around the value, so ab
			// becomes the pattern *ab*, handed to the library's LIKE operator as given.
			if(searchPattern!=null && searchPattern!="" && searchpatterJsonObject.has("MAILBOX_EMAIL")){					
				c=c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"),"*"+searchpatterJsonObject.getString("MAILBOX_EMAIL")+"*",QueryConstants.LIKE));
			}
				sq.setCriteria(c);   
		}
		else if (objectType.equalsIgnoreCase("AttributesList")) {
			// Counts attribute rows of the migration type named by params migTypeID. The
			// COMMON_NAME search key is matched against SOURCE_ATTRIBUTE, not against a column of
			// that name.
			sq = new SelectQueryImpl(Table.getTable("MigrationTypeVsAttributes"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());		
			Criteria crit = new Criteria(Column.getColumn("MigrationTypeVsAttributes", "MIGRATION_TYPE_ID"), params.get("migTypeID"), QueryConstants.EQUAL);
			if(searchPattern!=null && searchPattern!="" && searchpatterJsonObject.has("COMMON_NAME") && !(searchpatterJsonObject.optString("COMMON_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and((new Criteria(Column.getColumn("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), searchpatterJsonObject.optString("COMMON_NAME",null), QueryConstants.CONTAINS, false)));
			}		
				sq.setCriteria(crit);  	
		}
		else if(objectType.equalsIgnoreCase("Mailbox")){	
			// Counts distinct MAILBOX_ID values because the inner join with MailboxFolders yields
			// one row per folder. A mailbox with three folder rows adds three joined rows but one
			// to the count, and a mailbox with no folder row is not counted.
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID").distinct().count());
			
			Criteria c =  new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);
			sq.addJoin(join1);
			
			Criteria c1 =  new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
			Join join2 = new Join("Mailbox", "Domains", c1 , Join.INNER_JOIN);
			sq.addJoin(join2);
			
			// Org and deletion filters come from Domains here, not from the Mailbox row, so the
			// mailbox's own DELETED flag is not tested in this branch.
			Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and((new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL)));
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			// When both MAILBOX_DISPLAY_NAME and MAILBOX_EMAIL are given they are joined with AND,
			// so a mailbox must contain both substrings; either key alone builds a single
			// condition.
			if((searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !(searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null), QueryConstants.CONTAINS, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit); 			
		}
		else if (objectType.equalsIgnoreCase("DefaultRegex")) {
			// Counts distinct regex names across the whole table with no org filter. The search
			// narrows only when REGEX_NAME is present and non-empty, and getString requires that
			// value to be a string.
			sq = new SelectQueryImpl(Table.getTable("ERPDefaultRegex"));
			sq.addSelectColumn(Column.getColumn("ERPDefaultRegex", "REGEX_NAME").distinct().count());
			if (searchpatterJsonObject.has("REGEX_NAME") && (!searchpatterJsonObject.getString("REGEX_NAME").equalsIgnoreCase(""))) {
				Criteria crit = new Criteria(Column.getColumn("ERPDefaultRegex", "REGEX_NAME"),searchpatterJsonObject.getString("REGEX_NAME"),QueryConstants.CONTAINS,false);
				sq.setCriteria(crit);
			}
		}
		else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
			// Counts managed, non-deleted mailboxes of the org through getDefaultCriteria, with
			// the same AND-combined display-name and email search as the Mailbox branch.
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));	 	
			sq.addSelectColumn(Column.getColumn(null, "*").count());	
			Criteria crit = getDefaultCriteria(orgId, true);
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			if((searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !(searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null), QueryConstants.CONTAINS, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit); 
		}		
		else if (objectType.equalsIgnoreCase("MailboxList") || objectType.equalsIgnoreCase("MonitoringMailbox")) {  
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));		
			// COUNT on MAILBOX_EMAIL counts only rows whose email is not null, per SQL aggregate
			// rules, so it can be lower than COUNT(*) under the same filter.
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());
			Criteria crit = getDefaultCriteria(orgId, true);		
			// MailboxList switches to the include-deleted filter when
			// CommonUtil.allowDeletedMailbox() is true; MonitoringMailbox keeps managed,
			// non-deleted mailboxes. The swap replaces crit entirely, so it has to come before the
			// search conditions are ANDed on.
			if(CommonUtil.allowDeletedMailbox() && !objectType.equalsIgnoreCase("MonitoringMailbox")){
					crit = getDefaultCriteriaIncludeDeleted(orgId);
			}
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			// Search keys here are MAILBOX_ALIAS_NAME and MAILBOX_EMAIL; when both are present a
			// row must contain both substrings.
			if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null), QueryConstants.CONTAINS, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), QueryConstants.CONTAINS, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit);			
		}
		else if (objectType.equalsIgnoreCase("PermissionMailboxList") ) {  
				// The permission count is hand-written SQL. These three typed columns mirror the
				// inner DISTINCT select and go to executeQuery with the prepared statement; types
				// 4 and 12 are the JDBC INTEGER and VARCHAR codes.
				Column c=new Column("Mailbox", "MAILBOX_ID");
				c.setType(4);
				columnlist.add(c);
				c=new Column("Mailbox", "MAILBOX_ALIAS_NAME");
				c.setType(12);
				columnlist.add(c);
				c=new Column("Mailbox", "MAILBOX_EMAIL");
				c.setType(12);
				columnlist.add(c);
				// Mailbox IDs from MAILBOXPERMISSION and MAILBOXADPERMISSION are unioned, joined
				// to Mailbox, reduced to distinct (id, alias, email) triples and counted by the
				// outer COUNT(*). ${false}, ${true} and ${CRITERIA} are filled in below, and the
				// org ID is the first bound value.
				String query="SELECT COUNT(*) FROM (SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION"+
				" UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID"+
				" WHERE  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ) AS TEMP";		

			// index is the next JDBC parameter position. It starts at 1 because prepared-statement
			// parameters are 1-based, and values maps each position to its value so the binding
			// loop can walk positions 1 to index-1 in order.
			int index=1;		
				HashMap<Integer,Object> values = new HashMap<>();
				values.put(index++, orgId.longValue());
				if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
					if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
						// Each filter replaces ${CRITERIA} with its condition followed by a fresh
						// ${CRITERIA}, so the next filter appends after it and the ? positions
						// follow the order values were added. With alias ab and email x the tail
						// becomes AND Mailbox.MAILBOX_ALIAS_NAME like ? AND Mailbox.MAILBOX_EMAIL
						// like ?, with values {1: orgId, 2: %ab%, 3: %x%}.
						query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
						values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME")+"%");
					}				
					if((searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase(""))){
						query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
						values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_EMAIL")+"%");
					}
					// drop the placeholder left after the search conditions
					query=query.replace("${CRITERIA}","");
				}
				else {
					query=query.replace("${CRITERIA}","");
				}
				// DBName is read from persistence configuration. For mssql the boolean
				// placeholders become 1 and 0; for any other engine they become the literals true
				// and false.
				String dbServerName= PersistenceInitializer.getConfigurationValue("DBName");			
				if(dbServerName.equalsIgnoreCase("mssql")) {
					query=query.replace("${true}","1");
					query=query.replace("${false}","0");			
				}
				else {
					query=query.replace("${true}","true");
					query=query.replace("${false}","false");			
				}

				// Binds each collected value by position: Long values as JDBC INTEGER (4) and
				// String values as VARCHAR (12). orgId was stored through longValue(), so it
				// autoboxes to Long and takes the first branch; a value of another type would be
				// left unbound.
				preparedStatement = connection.prepareStatement(query);
				for(int i=1;i<index;i++) {					
					if(values.get(i) instanceof Long) {
						relAPI.setValue(preparedStatement,i,4,values.get(i));
					}
					else if(values.get(i) instanceof String) {
						relAPI.setValue(preparedStatement,i,12,values.get(i));
					}
				}		
		}
		else if (objectType.equalsIgnoreCase("UserList") ) { 
		
			// UserList counts distinct permission holders separately in MailboxAdPermission and
			// MailboxPermission, each limited to the org and optionally to a
			// USER_MAILBOXPERMISSION substring.
			sq = new SelectQueryImpl(Table.getTable("MailboxAdPermission"));
			sq.addSelectColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION").distinct().count());	
			Criteria crit = new Criteria(Column.getColumn("MailboxAdPermission", "ORG_ID"), orgId,QueryConstants.EQUAL);		
			if(searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && !(searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null)).equalsIgnoreCase("")){
				crit=crit.and(new
			  Criteria(Column.getColumn("MailboxAdPermission","USER_MAILBOXPERMISSION"),searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null),
			  QueryConstants.CONTAINS,false)); 
			}
			sq.setCriteria(crit);  
			
			sq2 = new SelectQueryImpl(Table.getTable("MailboxPermission"));  
			sq2.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION").distinct().count());	
			Criteria crit2 = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId,QueryConstants.EQUAL);	
			
			if(searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && !(searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null)).equalsIgnoreCase("")){
				crit2=crit2.and(new Criteria(Column.getColumn("MailboxPermission","USER_MAILBOXPERMISSION"),searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null),QueryConstants.CONTAINS,false)); 
			}
			sq2.setCriteria(crit2);   
			
			// The two per-table counts are combined in a union, and the loop at the end adds the
			// first column of every row the union returns.
			q1 = new UnionQueryImpl(sq,sq2,true);				
		}	
		else if (objectType.equalsIgnoreCase("DepartmentList") ) {
			// Counts distinct departments of the org, optionally narrowed by a DEPARTMENT_NAME
			// substring.
			sq = new SelectQueryImpl(Table.getTable("Departments"));	
			sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID").distinct().count());
			Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
			if(searchpatterJsonObject.has("DEPARTMENT_NAME") && !(searchpatterJsonObject.optString("DEPARTMENT_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"),searchpatterJsonObject.optString("DEPARTMENT_NAME",null), QueryConstants.CONTAINS, false));
				}
				sq.setCriteria(crit);
		}
		else if(objectType.equalsIgnoreCase("RetentionPoliciesList")) { 
			// Counts distinct retention policies of the org; the DISPLAY_NAME search key applies
			// to the policy's own DISPLAY_NAME column.
			sq= new SelectQueryImpl(Table.getTable("RetentionPolicies")); 
			sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID").distinct().count());	
			Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);
			if(searchpatterJsonObject.has("DISPLAY_NAME") && !(searchpatterJsonObject.optString("DISPLAY_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"),searchpatterJsonObject.optString("DISPLAY_NAME",null), QueryConstants.CONTAINS, false)); }
				sq.setCriteria(crit);
		}
		else if(objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {	
			Column c=new Column("Mailbox", "MAILBOX_ID");
			c.setType(4);
			columnlist.add(c);
			c=new Column("Mailbox", "MAILBOX_ALIAS_NAME");
			c.setType(12);
			columnlist.add(c);
			c=new Column("Mailbox", "MAILBOX_EMAIL");
			c.setType(12);
			columnlist.add(c);
			// Same hand-built count as PermissionMailboxList with one extra condition,
			// Mailbox.RECIPIENT_TYPE_DETAILS = 4. The placeholder splicing, engine-specific
			// boolean literals and positional binding below follow the same rules.
			String query="SELECT COUNT(*) FROM (SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION"+
			" UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID"+
			" WHERE Mailbox.RECIPIENT_TYPE_DETAILS = 4 AND Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ) AS TEMP";		

			int index=1;
			HashMap<Integer,Object> values = new HashMap<>();
			values.put(index++, orgId.longValue());
			if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
				Criteria c2 = null;
				if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
					query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
					values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME")+"%");
				}				
				if((searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase(""))){
					query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
					values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_EMAIL")+"%");
				} 
				// drop the placeholder left after the search conditions
				query=query.replace("${CRITERIA}","");
			}
			else {
				query=query.replace("${CRITERIA}","");
			}
			String dbServerName= PersistenceInitializer.getConfigurationValue("DBName");			
			if(dbServerName.equalsIgnoreCase("mssql")) {
				query=query.replace("${true}","1");
				query=query.replace("${false}","0");			
			}
			else {
				query=query.replace("${true}","true");
				query=query.replace("${false}","false");			
			}

			preparedStatement = connection.prepareStatement(query);
			for(int i=1;i<index;i++) {					
				if(values.get(i) instanceof Long) {
					relAPI.setValue(preparedStatement,i,4,values.get(i));
				}
				else if(values.get(i) instanceof String) {
					relAPI.setValue(preparedStatement,i,12,values.get(i));
				}
			}
			}
		else if (objectType.equalsIgnoreCase("ExternalDomainList")) {
			// Counts ExternalDomainTable rows with no org filter. The query is built even when
			// Elasticsearch is enabled, but in that case the execution step sends this type to the
			// index and does not run sq.
			sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if (searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")
					&& (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"),
						searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null), QueryConstants.CONTAINS, false));
			}

		} else if (objectType.equalsIgnoreCase("ExternalUserList")) {
			// Same pattern for ExternalUserTable, matched on EXTERNAL_USER_EMAIL.
			sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if (searchpatterJsonObject.has("EXTERNAL_USER_EMAIL")
					&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),
						searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null), QueryConstants.CONTAINS, false));
			}
		}		
		else if(objectType.equalsIgnoreCase("TargetDAG")) {
			// Counts the org's non-deleted DatabaseAvailGroups rows, optionally narrowed by a
			// DAG_NAME substring.
			sq = new SelectQueryImpl(Table.getTable("DatabaseAvailGroups"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, QueryConstants.EQUAL));
			if(searchpatterJsonObject.has("DAG_NAME") && !(searchpatterJsonObject.optString("DAG_NAME",null)).equalsIgnoreCase("")){
				c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_NAME"),searchpatterJsonObject.optString("DAG_NAME",null), QueryConstants.CONTAINS,false));
			}
				sq.setCriteria(c);
		}
		else if(objectType.equalsIgnoreCase("TargetClientAccessServer") || objectType.equalsIgnoreCase("TargerMailboxServer") || objectType.equalsIgnoreCase("TargetServer")){ 
			// Server types first gather the IDs of the org's servers that are not deleted and are
			// admin-enabled. They then keep those whose role and version fit the requested type,
			// and the kept IDs become an IN list on the final count query.
			try{
				List<Long> serverIdList=new ArrayList<Long>();
				Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"),false, QueryConstants.EQUAL);
				serverCri= serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, QueryConstants.EQUAL));
				serverCri= serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId, QueryConstants.EQUAL));
				DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
				Iterator<Row> serversIterator = server.getRows("Servers");		
				while (serversIterator.hasNext()){
					Row serverRow = serversIterator.next();
					Long serverId = (Long) serverRow.get("SERVER_ID");
					serverIdList.add(serverId);										
				}
				List<Long> filterServerList=new ArrayList<Long>();
				for(Long serverId:serverIdList){
					
					// Because && binds tighter than ||, this keeps a server that has the CAS role
					// on a version other than "15.0", or the Mailbox role on version "15.0".
					if(objectType.equalsIgnoreCase("TargetClientAccessServer") && (((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS,ExchangeServerUtil.getServerVersion(serverId),null))  && !(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))||(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null)) && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
						
						filterServerList.add(serverId);
					}
					// The TargerMailboxServer type keeps every server with the Mailbox role,
					// whatever its version.
					if(objectType.equalsIgnoreCase("TargerMailboxServer") && (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null))){
					filterServerList.add(serverId);
					}
					// TargetServer drops only a server whose role equals 16385 and whose version
					// is "15.0"; a server that fails either test is kept.
					if(objectType.equalsIgnoreCase("TargetServer") && (((ExchangeServerUtil.getServerRole(serverId) != 16385)||!(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0")))){
					filterServerList.add(serverId);
					}	
				}
				// longArray only serves as the typed target of toArray; each later use replaces it
				// with an array sized to the list being converted.
				Long[] longArray = new Long[filterServerList.size()];
				// Without catId the category is 0 and the filter falls back to filterServerList; a
				// catId switches to the audit category's own server selection.
				Long categoryId = params.has("catId") ? (params.getLong("catId")) : 0L;
				Criteria criteria = null;
				List<Long> casServers = new ArrayList<Long>();
				List<Long> mailboxServers = new ArrayList<Long>();
				List<Long> hubServers = new ArrayList<Long>();
				List<Long> targetServers = new ArrayList<Long>();
				Criteria audServerCriteria = null;
				if(categoryId != 0){					
					// With a category, candidates come from OrgSettingsUtil for the category's
					// supported version rather than from the loop above. The org, DELETED and
					// ADMIN_ENABLED conditions in serverCri still apply because the chosen IN list
					// is ANDed onto it.
					List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
					Long emailQueuecatid=AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
					for(Long serverId:serverIds){
					// A server enters casServers only when the category's input list contains 6,
					// using the same role and version test as TargetClientAccessServer.
					// mailboxServers likewise needs 5 in the list and the Mailbox role.
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && (((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS,ExchangeServerUtil.getServerVersion(serverId),null))  && !(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))||(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null)) && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
				 		casServers.add(serverId); 	
				 	}
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) && (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null))){
					mailboxServers.add(serverId);
					}
				
					if(categoryId.equals(emailQueuecatid)) {
						Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
						String serverVersion = ExchangeServerUtil.getServerVersion(serverId);	
						// Worked example of the mask tests. For version "15.1" the role must have
						// every bit of 0x36 set, since 0x36 equals 54, so role 6 fails because 6 &
						// 0x36 = 6. For version "15.2" the same role 6 is kept, because the last
						// clause only needs 6 & 6 = 6. Versions starting with "14" or "8" need bit
						// 0x20 or bit 0x40.
						if((serverVersion.startsWith("14") && (((serverrole & 0x20) == 32) || ((serverrole & 0x40) == 64))) || (serverVersion.startsWith("15") && (serverrole & 0x36) == 54) || (serverVersion.startsWith("8") && (((serverrole & 0x20) == 32) || ((serverrole & 0x40) == 64))) || (serverVersion.equals("15.2") && (serverrole & 6) == 6)) {
							hubServers.add(serverId);									
						}
					}
					
					// targetServers applies the same exclusion as the TargetServer type above.
					if(!(ExchangeServerUtil.getServerRole(serverId) == 16385 && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
					targetServers.add(serverId);
					}
					}	
			// The list used follows a fixed priority: input 6 selects casServers, otherwise input
			// 5 selects mailboxServers, otherwise the email queue category selects hubServers, and
			// otherwise targetServers is used.
			if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)) {
			longArray = new Long[casServers.size()];
			 audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),casServers.toArray(longArray),QueryConstants.IN);	
			}
			else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)) {
				longArray = new Long[mailboxServers.size()];
				audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),mailboxServers.toArray(longArray),QueryConstants.IN);	
			}
				else if(categoryId.equals(emailQueuecatid)) {
					longArray = new Long[hubServers.size()];
					audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),hubServers.toArray(longArray),QueryConstants.IN);		
				}
				else{	
					longArray = new Long[targetServers.size()];		
					audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),targetServers.toArray(longArray),QueryConstants.IN);				
				}	
				// criteria is still null at this point, so it simply takes audServerCriteria.
				if(criteria==null){
					criteria=audServerCriteria;
				}else{
					criteria=criteria.and(audServerCriteria);
				}	
				serverCri = serverCri.and(criteria);
			}else{
				// Without a category, the type filter from the first loop is used; longArray was
				// sized to filterServerList, so toArray fills it directly.
				serverCri = serverCri.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),filterServerList.toArray(longArray),QueryConstants.IN));
			}	
			// The count query is built last, after serverCri is complete, and the SERVER_NAME
			// search is ANDed onto the same criteria.
			sq = new SelectQueryImpl(Table.getTable("Servers"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if(searchpatterJsonObject.has("SERVER_NAME") && !(searchpatterJsonObject.optString("SERVER_NAME",null)).equalsIgnoreCase("")){ 
			serverCri=serverCri.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"),searchpatterJsonObject.optString("SERVER_NAME",null),QueryConstants.CONTAINS,false));  
			}
				sq.setCriteria(serverCri);
			}catch(Exception ex){
				ex.printStackTrace();		
			}
		}	
		else if(objectType.equalsIgnoreCase("TargetDatabase")) { 
			// Counts the org's non-deleted private stores whose server is admin-enabled, joining
			// PrivateStores to Servers on SERVER_ID.
			sq = new SelectQueryImpl(Table.getTable("PrivateStores")); 
			Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("PrivateStores","Servers",joinCriteria,Join.INNER_JOIN);
			sq.addJoin(join1);
			Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, QueryConstants.EQUAL);	
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, QueryConstants.EQUAL));
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL));
			if((searchpatterJsonObject.has("PRIVATE_STORE_NAME") && !(searchpatterJsonObject.optString("PRIVATE_STORE_NAME",null)).equalsIgnoreCase(""))){
				adminCriteria = adminCriteria.and((new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"),searchpatterJsonObject.optString("PRIVATE_STORE_NAME",null), QueryConstants.CONTAINS,false)));
			}
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(adminCriteria); 
		}
		else if(objectType.equalsIgnoreCase("TargetPFDatabase")) { 
			// Counts the org's non-deleted public stores on admin-enabled servers. The store-name
			// search goes into adminCriteria, which is then ANDed onto c, so the order of these
			// two steps does not change the result.
			sq = new SelectQueryImpl(Table.getTable("PublicStores"));	
			Criteria c = new Criteria(Column.getColumn("PublicStores", "DELETED"), false, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("PublicStores", "ORG_ID"), orgId, QueryConstants.EQUAL));
			Criteria joinCriteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("PublicStores","Servers",joinCriteria,Join.INNER_JOIN);		
			sq.addJoin(join1);
			Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, QueryConstants.EQUAL);		
			if((searchpatterJsonObject.has("PUBLIC_STORE_NAME") && !(searchpatterJsonObject.optString("PUBLIC_STORE_NAME",null)).equalsIgnoreCase(""))){
		
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PublicStores", "PUBLIC_STORE_NAME"),searchpatterJsonObject.optString("PUBLIC_STORE_NAME",null), QueryConstants.CONTAINS, false));
			}	
			c = c.and(adminCriteria);
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(c);

		}
		
		// The Elasticsearch path replaces SQL for the two external types when the ES manager
		// reports it is enabled; otherwise the prepared statement, the UserList union or sq runs
		// on the shared connection.
		DataSet dataSet=null;
		 try{
			 if(ESManager.getInstance().isESEnabled() && (objectType.equalsIgnoreCase("ExternalDomainList") || objectType.equalsIgnoreCase("ExternalUserList"))) {
				ResourceBundleMgr.getInstance().getBundle();
				 ESQuery esQuery = new ESQuery();
				 boolean isReverse=false;
				if(params.get("isReverse")!=null)isReverse=(Boolean)params.get("isReverse");
				ReportParams reportParams = new ReportParams(); 
				reportParams.setOrgId(orgId);	
				 if(objectType.equalsIgnoreCase("ExternalDomainList")) {
					 // The index name ends in * so the query covers every index with that prefix.
					 esQuery.setIndexName("externaldomaintable*");  /* No I18N */ 
					 reportParams.setSortColumn("EXTERNAL_DOMAIN_NAME");  /* No I18N */		
					
						if (searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")
								&& (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
							String search =(String) searchpatterJsonObject.get("EXTERNAL_DOMAIN_NAME");
							// The search value is appended into a criteria string such as
							// EXTERNAL_DOMAIN_NAME LIKE abc, which ESQuery receives as text.
							esQuery.setIndexCriteria("EXTERNAL_DOMAIN_NAME LIKE " + search); /* No I18N */		
						}					 
				 }else if(objectType.equalsIgnoreCase("ExternalUserList")) {					
					 esQuery.setIndexName("externalusertable*");  /* No I18N */ 
					 reportParams.setSortColumn("EXTERNAL_USER_EMAIL");  /* No I18N */ 			
					
						if (searchpatterJsonObject.has("EXTERNAL_USER_EMAIL")
								&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
							String search =(String) searchpatterJsonObject.get("EXTERNAL_USER_EMAIL");
							esQuery.setIndexCriteria("EXTERNAL_USER_EMAIL LIKE " + search); /* No I18N */		
						}					 
				 }			 
				// getRowsCount's result is narrowed with intValue() before being widened back to
				// long, so the index count passes through int range.
				count=(ESQueryAPI.getRowsCount(esQuery,reportParams)).intValue();
			 }
			 else {
				 // preparedStatement is set only by the two permission-list branches, so it is
				 // checked first. UserList must run q1 because its sq holds only the
				 // MailboxAdPermission half.
				 if (preparedStatement != null) {
						dataSet = relAPI.executeQuery(preparedStatement, columnlist);						
				}
				else if(objectType.equalsIgnoreCase("UserList")){
					dataSet = relAPI.executeQuery(q1, connection);	
				}	
				else{
					dataSet = relAPI.executeQuery(sq, connection);	
				}		 			
				 
				 // The first column of every row is added: one row for a plain COUNT, possibly
				 // more for the UserList union.
				 while(dataSet.next()){
				
					 count += Long.parseLong(dataSet.getValue(1).toString());
				 }
			 }
			
		}
		 catch(Exception e){
				e.printStackTrace();
			}
		finally{	
			 // Releases the result and the connection after the try, including after a caught
			 // failure.
			 DBUtil.safeClose(dataSet,connection);
		 }
		// Logs the final count at level 2 through EmpUtil.
		EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : "+count);/*NO I18N*/
		
		 return count;
	}
	

    // ---- from ObjectUtil.2.java ----


    public static Long getUnamagedMailboxesCount(Long orgId, String objectType, String searchPattern) {
        // Counts unmanaged mailboxes that match a plain search string; with no search string it
        // answers 0 without opening a connection.
        if (searchPattern == null || searchPattern.equalsIgnoreCase("")) {
            return 0L;
        } else {
            // Stays null when the type matches neither branch or the query fails, so callers get
            // null rather than 0 in those cases.
            Long isUnManagedMailboxCount = null;
            SelectQuery sq = null;
            Connection connection = null;
            DataSet dataSet = null;
            try {
                searchPattern = (searchPattern == null) ? "" : searchPattern;
                if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    sq.addSelectColumn(Column.getColumn(null, "*").count());
                    // getDefaultCriteria with false selects MANAGED = false and still excludes
                    // deleted mailboxes. The search string is plain text, not JSON, and matches
                    // display name OR email, so ann matches a row where either column contains it.
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                } else if (objectType.equalsIgnoreCase("MailboxList")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    // MailboxList counts non-null emails and matches alias OR email.
                    sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                }
                if (sq != null) {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(sq, connection);
                    while (dataSet.next()) {
                        // A COUNT query returns one row, so this assignment runs once; if several
                        // rows came back the last one would win.
                        isUnManagedMailboxCount = Long.parseLong(dataSet.getValue(1).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.safeClose(dataSet, connection);
            }
            return isUnManagedMailboxCount;
        }
    }

    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range)
            throws Exception {
        // Delegates with no mailbox restriction.
        return getObjectList(orgId, objectType, searchPattern, fromIndex, range, null);
    }

    /**
     * Returns one page of objects as maps with Id and HTML-escaped Name, plus CanonicalName or
     * policyType depending on the type. searchPattern is a plain substring here, not JSON, and
     * mailboxId narrows only the MailboxList branch. fromIndex goes to Range unchanged for
     * query-built types but is reduced by one for the hand-written SQL, where it becomes an
     * OFFSET.
     */
    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range, Long mailboxId)
            throws Exception {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = null;
        UnionQuery uq = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = relAPI.getConnection();
        PreparedStatement preparedStatement = null;
        ArrayList<Column> columnlist = new ArrayList<>();
        if (objectType.equalsIgnoreCase("Group")) {
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            // DIST_GUID, DISPLAY_NAME and CANONICAL_NAME become Id, Name and CanonicalName in the
            // loop below. The join keeps groups that have a LEGACY_EXCHANGE_DN value and sit on a
            // domain of the org.
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "CANONICAL_NAME"));
            Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"), null, QueryConstants.NOT_EQUAL));
            Join join1 = new Join("DistributionGroups", "Domains", c, Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(
                        new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), true));
            // The sort is set on the query together with the Range, so each page is cut from the
            // name-ordered result.
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("Mailbox")) {
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // The join with MailboxFolders repeats each mailbox once per folder. Grouping by
            // MAILBOX_ID and taking MAX of display and canonical name collapses them to one row,
            // and the aliases keep the original column names for readers.
            Column col = Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
            col.setColumnAlias("MAILBOX_DISPLAY_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "CANONICAL_NAME").maximum();
            col.setColumnAlias("CANONICAL_NAME");
            sq.addSelectColumn(col);
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("Mailbox", "Domains", c1, Join.INNER_JOIN);
            sq.addJoin(join2);
            Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                // The plain search matches display name OR email, unlike the JSON search in
                // getObjectCount, which requires each given field.
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);
            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // The sort uses the same MAX expression because a grouped result can only be ordered
            // by grouped or aggregated values.
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("MailboxList")) {
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            // Columns are id, alias and email; the loop stores the email under CanonicalName
            // because it takes column 3 for this type.
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            Criteria crit = getDefaultCriteria(orgId, true);
            // Whenever deleted mailboxes are allowed, the include-deleted filter replaces the
            // default one before the search and mailbox conditions are added.
            if (CommonUtil.allowDeletedMailbox()) {
                crit = getDefaultCriteriaIncludeDeleted(orgId);
            }
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            // A given mailboxId adds an equality on MAILBOX_ID, so at most one row comes back.
            if (mailboxId != null) {
                crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("PermissionMailboxList")) {
            Column c = new Column("Mailbox", "MAILBOX_ID");
            c.setType(4);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
            c.setType(12);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_EMAIL");
            c.setType(12);
            columnlist.add(c);
            String query =
                    "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";
            int index = 1;
            HashMap<Integer, Object> values = new HashMap<Integer, Object>();
            values.put(index++, orgId.longValue());
            if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
                // The plain search string is bound twice, once for alias and once for email,
                // joined with OR inside parentheses; ab binds %ab% at positions 2 and 3.
                query = query.replace("${CRITERIA}", "AND (Mailbox.MAILBOX_ALIAS_NAME  like ?  OR Mailbox.MAILBOX_EMAIL  like ?)");
                values.put(index++, "%" + searchPattern + "%");
                values.put(index++, "%" + searchPattern + "%");
            } else {
                query = query.replace("${CRITERIA}", "");
            }
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            // OFFSET counts rows to skip, so the start position is reduced by one: fromIndex 21
            // with range 20 becomes OFFSET 20 and returns rows 21 to 40 of the ordered result.
            fromIndex -= 1;
            // SQL Server's OFFSET ... FETCH form takes the offset before the page size, while the
            // LIMIT form takes the size first, so the two values are added in opposite orders to
            // match the ? positions.
            if (dbServerName.equalsIgnoreCase("mssql")) {
                query = query.replace("${true}", "1");
                query = query.replace("${false}", "0");
                query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
                values.put(index++, (long) fromIndex);
                values.put(index++, (long) range);
            } else {
                query = query.replace("${true}", "true");
                query = query.replace("${false}", "false");
                query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
                values.put(index++, (long) range);
                values.put(index++, (long) fromIndex);
            }
            preparedStatement = connection.prepareStatement(query);
            for (int i = 1; i < index; i++) {
                if (values.get(i) instanceof Long) {
                    relAPI.setValue(preparedStatement, i, 4, values.get(i));
                } else if (values.get(i) instanceof String) {
                    relAPI.setValue(preparedStatement, i, 12, values.get(i));
                }
            }
        } else if (objectType.equalsIgnoreCase("UserList")) {
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("MailboxAdPermission"));
            // Each permission table is grouped by holder name, keeping the largest PERM_ID as the
            // Id and the largest DOMAIN_NAME, so each table yields one row per holder.
            Column c = Column.getColumn("MailboxAdPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq1.addSelectColumn(c);
            sq1.addSelectColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxAdPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq1.addSelectColumn(c);
            sq1.addGroupByColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"));
            sq1.addSortColumn(new SortColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"), true));
            Criteria crit = new Criteria(Column.getColumn("MailboxAdPermission", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && !searchPattern.equals("")) {
                crit = crit.and(new Criteria(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq1.setCriteria(crit);
            SelectQuery sq2 = new SelectQueryImpl(Table.getTable("MailboxPermission"));
            c = Column.getColumn("MailboxPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq2.addSelectColumn(c);
            sq2.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq2.addSelectColumn(c);
            sq2.addGroupByColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            sq2.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            crit = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && !searchPattern.equals("")) {
                crit = crit.and(new Criteria(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq2.setCriteria(crit);
            // The sort and Range set on uq apply to the combined rows, so the page is cut after
            // both tables are merged.
            uq = new UnionQueryImpl(sq1, sq2, false);
            // The union's columns 1 to 3 are PERM_ID, holder name and domain name, which the loop
            // stores as Id, Name and CanonicalName.
            uq.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            uq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("DepartmentList")) {
            // Departments of the org sorted by name; only Id and Name are filled for this type.
            sq = new SelectQueryImpl(Table.getTable("Departments"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));
            Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
            sq = new SelectQueryImpl(Table.getTable("RetentionPolicies"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"));
            // VERSION is the third column and becomes policyType in the loop; CanonicalName is
            // skipped for this type.
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "VERSION"));
            Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {
            Column c = new Column("Mailbox", "MAILBOX_ID");
            c.setType(4);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
            c.setType(12);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_EMAIL");
            c.setType(12);
            columnlist.add(c);
            // Same hand-built page as PermissionMailboxList with the extra condition
            // Mailbox.RECIPIENT_TYPE_DETAILS = 4; the binding order and the offset adjustment
            // follow the same rules.
            String query =
                    "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.RECIPIENT_TYPE_DETAILS = 4 AND  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";
            int index = 1;
            HashMap<Integer, Object> values = new HashMap<Integer, Object>();
            values.put(index++, orgId.longValue());
            if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
                query = query.replace("${CRITERIA}", "AND (Mailbox.MAILBOX_ALIAS_NAME  like ?  OR Mailbox.MAILBOX_EMAIL  like ?)");
                values.put(index++, "%" + searchPattern + "%");
                values.put(index++, "%" + searchPattern + "%");
            } else {
                query = query.replace("${CRITERIA}", "");
            }
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            fromIndex -= 1;
            if (dbServerName.equalsIgnoreCase("mssql")) {
                query = query.replace("${true}", "1");
                query = query.replace("${false}", "0");
                query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
                values.put(index++, (long) fromIndex);
                values.put(index++, (long) range);
            } else {
                query = query.replace("${true}", "true");
                query = query.replace("${false}", "false");
                query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
                values.put(index++, (long) range);
                values.put(index++, (long) fromIndex);
            }
            preparedStatement = connection.prepareStatement(query);
            for (int i = 1; i < index; i++) {
                if (values.get(i) instanceof Long) {
                    relAPI.setValue(preparedStatement, i, 4, values.get(i));
                } else if (values.get(i) instanceof String) {
                    relAPI.setValue(preparedStatement, i, 12, values.get(i));
                }
            }
        }
        DataSet dataSet = null;
        try {
            // The permission branches create a prepared statement and are run through it; UserList
            // runs the union; everything else runs sq.
            if (preparedStatement != null) {
                dataSet = relAPI.executeQuery(preparedStatement, columnlist);
            } else if (objectType.equalsIgnoreCase("UserList")) {
                dataSet = relAPI.executeQuery(uq, connection);
            } else {
                dataSet = relAPI.executeQuery(sq, connection);
            }
            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                // Column 2 is cast to String before escaping, so it must be text or null for every
                // type. DepartmentList and RetentionPoliciesList skip CanonicalName because their
                // column 3 is missing or holds the version.
                objectMap.put("Name", CommonUtil.htmlEscape((String) dataSet.getValue(2)));
                if (!objectType.equalsIgnoreCase("DepartmentList") && !objectType.equalsIgnoreCase("RetentionPoliciesList")) {
                    objectMap.put("CanonicalName", dataSet.getValue(3));
                }
                if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
                    objectMap.put("policyType", dataSet.getValue(3));
                }
                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The prepared statement is closed here as well, since the permission branches create
            // one on this connection.
            DBUtil.safeClose(dataSet, preparedStatement, connection);
        }
        return objectList;
    }


    // ---- from ObjectUtil.3.java ----


    public static List<Map<String, Object>> getTrafficObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range) {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        // Pages managed, non-deleted mailboxes of the org sorted by display name, matching the
        // plain search string against display name OR email. Values are returned unescaped under
        // Id, Name and EmailID, and a failure returns whatever was collected so far.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
        Criteria crit = ObjectUtil.getDefaultCriteria(orgId, true);
        if ((searchPattern != null) && (searchPattern != "")) {
            Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
            c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            crit = crit.and(c2);
        }
        sq.setCriteria(crit);
        sq.setRange(new Range(fromIndex, range));
        sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), true));
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                objectMap.put("Name", dataSet.getValue(2));
                objectMap.put("EmailID", dataSet.getValue(3));
                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return objectList;
    }
    /**
     * Counts distinct mailboxes (by alias) or distinct permission holders over both permission
     * tables, for a selection given as a comma list in mailboxId. The literal text "null" in
     * rights, inherit or deny means that filter is omitted; any other value adds a condition,
     * bound in the order it was appended.
     */
    public static long getMailboxObjectCount(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        long count = 0;
        Long RightsID = 0L;
        String sqlQuery = "";

        // Resolves the rights name to its RIGHTS_ID. If several rows match, the last one read
        // wins; if none match, RightsID stays 0 and the filter compares against 0.
        if (!rights.equalsIgnoreCase("null")) {
            DataObject dataObject = DataAccess.get("MailboxRights", new Criteria(Column.getColumn("MailboxRights", "RIGHTS"), rights, QueryConstants.EQUAL));
            Iterator it1 = dataObject.getRows("MailboxRights");
            while (it1.hasNext()) {
                Row r = (Row) it1.next();
                RightsID = (Long) r.get("RIGHTS_ID");
            }
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            if (objectType.equalsIgnoreCase("Mailboxes")) {
                // getPreparedStatementInQuery returns the IN-list placeholder text under sqlString
                // and the values under data; the placeholder count and the data length must agree
                // for the binding below to line up.
                HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxId);
                String sqlParams = queryMap.get("sqlString").toString();
                String[] dataArray = (String[]) queryMap.get("data");
                // domainName and userName are bound into LIKE as given, so the caller supplies any
                // % wildcards.
                StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT Mailbox.MAILBOX_ALIAS_NAME) FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION LIKE ? AND MailboxPermission.MAILBOX_ID IN (" + sqlParams + ")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlQuery = sqlBuf.toString();
                String dbServer = CommonUtil.getDBServerName();
                if (dbServer.equals("mssql")) {
                    // DENY is a reserved word in SQL Server, so there the column reference .DENY
                    // is rewritten to .[DENY].
                    sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
                }
                preparedStatement = connection.prepareStatement(sqlQuery);
                // Binding order mirrors the text: org, domain pattern, user pattern, each selected
                // ID as a long, then inherit, deny and rights only when present. With two IDs and
                // an inherit value, the inherit flag lands at position 6.
                preparedStatement.setLong(1, orgId);
                preparedStatement.setString(2, domainName);
                preparedStatement.setString(3, userName);
                int paramsIndex = 4;
                for (int i = 0; i < dataArray.length; i++) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(dataArray[i]));
                    paramsIndex++;
                }
                if (!inherit.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(inherit));
                    paramsIndex++;
                }
                if (!deny.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(deny));
                    paramsIndex++;
                }
                if (!rights.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, RightsID);
                    paramsIndex++;
                }
                resultSet = preparedStatement.executeQuery();
            } else if (objectType.equalsIgnoreCase("Users")) {
                // Users counts distinct holder names within the selected names, which are bound as
                // strings; the userName pattern is applied to the mailbox alias in this branch.
                HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxId);
                String sqlParams = queryMap.get("sqlString").toString();
                String[] checkedValues = (String[]) queryMap.get("data");
                StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT MailboxPermission.USER_MAILBOXPERMISSION) FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ?  AND Mailbox.MAILBOX_ALIAS_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION IN (" + sqlParams + ")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlQuery = sqlBuf.toString();
                String dbServer = CommonUtil.getDBServerName();
                if (dbServer.equals("mssql")) {
                    sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
                }
                preparedStatement = connection.prepareStatement(sqlQuery);
                preparedStatement.setLong(1, orgId);
                preparedStatement.setString(2, domainName);
                preparedStatement.setString(3, userName);
                int paramsIndex = 4;
                for (int i = 0; i < checkedValues.length; i++) {
                    preparedStatement.setString(paramsIndex, checkedValues[i]);
                    paramsIndex++;
                }
                if (!inherit.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(inherit));
                    paramsIndex++;
                }
                if (!deny.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(deny));
                    paramsIndex++;
                }
                if (!rights.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, RightsID);
                    paramsIndex++;
                }
                resultSet = preparedStatement.executeQuery();
            }
            // Sums the first column of each row. If objectType matched neither branch, resultSet
            // is still null here, the call throws, and the catch leaves the count at 0.
            while (resultSet.next()) {
                count = count + resultSet.getInt(1);
            }
            EmpUtil.emplog(2, "ObjectUtil : getObjectCount: SQL Count Query : " + sqlQuery);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, preparedStatement, connection);
        }
        EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : " + count);
        return count;
    }

    /**
     * Lists the distinct alias names or holder names that getMailboxObjectCount counts, sorted
     * ascending, each as a map with only Name. Here the IN placeholders are built from a comma
     * split, and a selection containing "All" is first expanded to mailbox IDs through
     * getMailboxIds.
     */
    public static List<Map<String, Object>> getMailboxObjectList(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        String sqlQuery = "";
        Long RightsID = 0L;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        // The connection is obtained before the try, so a failure here propagates to the caller
        // instead of being printed.
        connection = relAPI.getConnection();
        try {
            // Same rights resolution as the count: the last matching RIGHTS_ID wins, and 0 is used
            // when none match.
            if (!rights.equalsIgnoreCase("null")) {
                DataObject dataObject = DataAccess.get("MailboxRights", new Criteria(Column.getColumn("MailboxRights", "RIGHTS"), rights, QueryConstants.EQUAL));
                Iterator it1 = dataObject.getRows("MailboxRights");
                while (it1.hasNext()) {
                    Row r = (Row) it1.next();
                    RightsID = (Long) r.get("RIGHTS_ID");
                }
            }
            if (objectType.equalsIgnoreCase("Mailboxes")) {
                if (mailboxId.contains("All")) {
                    // getMailboxIds with isDefaultCriteria false applies only the "All except - "
                    // exclusions and no org filter; when nothing matches it returns "0", which
                    // then binds as one ID.
                    mailboxId = getMailboxIds(orgId, mailboxId, false);
                }
                StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT Mailbox.MAILBOX_ALIAS_NAME FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID= ?  AND MailboxPermission.DOMAIN_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION LIKE ? AND MailboxPermission.MAILBOX_ID IN (");
                String[] ids = mailboxId.split(",");
                int i = 0;
                // One ? per ID, comma-separated: three IDs give ?,?,?.
                for (i = 0; i < ids.length; i++) {
                    if (i != 0) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                }
                sqlBuf = sqlBuf.append(")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlBuf = sqlBuf.append(" ORDER BY MAILBOX_ALIAS_NAME ASC");
                sqlQuery = sqlBuf.toString();
            } else if (objectType.equalsIgnoreCase("Users")) {
                // Splitting and rejoining drops trailing empty pieces, since String.split discards
                // them, so a,b, becomes a,b and the placeholder count matches the names bound
                // below.
                String[] checkedValues = mailboxId.split(",");
                mailboxId = "";
                for (int i = 0; i < checkedValues.length; i++) {
                    mailboxId = mailboxId + checkedValues[i];
                    if (i != checkedValues.length - 1) {
                        mailboxId = mailboxId + ",";
                    }
                }
                StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT MailboxPermission.USER_MAILBOXPERMISSION FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ?  AND Mailbox.MAILBOX_ALIAS_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION IN ( ");
                String[] ids = mailboxId.split(",");
                int i = 0;
                for (i = 0; i < ids.length; i++) {
                    if (i != 0) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                }
                sqlBuf = sqlBuf.append(")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED= ?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlBuf = sqlBuf.append(" ORDER BY USER_MAILBOXPERMISSION ASC");
                sqlQuery = sqlBuf.toString();
            }
            String dbServer = CommonUtil.getDBServerName();
            if (dbServer.equals("mssql")) {
                sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
            }
            EmpUtil.emplog(2, "ObjectUtil : getObjectList: SQL Count Query : " + sqlQuery);
            preparedStatement = connection.prepareStatement(sqlQuery);
            int i = 1;
            // ids is split again from the possibly rewritten mailboxId, so its length equals the
            // number of ? built above.
            String[] ids = mailboxId.split(",");
            preparedStatement.setObject(i++, orgId);
            preparedStatement.setObject(i++, domainName);
            preparedStatement.setObject(i++, userName);
            for (int j = 0; j < ids.length; j++) {
                // Mailbox IDs are parsed as longs and must be numeric; holder names are bound as
                // strings.
                if (objectType.equalsIgnoreCase("Mailboxes")) {
                    preparedStatement.setLong(i++, Long.parseLong(ids[j]));
                } else {
                    preparedStatement.setObject(i++, ids[j]);
                }
            }
            if (!inherit.equalsIgnoreCase("null")) {
                // inherit and deny are bound here as Integer values, while the count binds them as
                // long; rights binds the resolved RightsID.
                preparedStatement.setObject(i++, Integer.parseInt(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                preparedStatement.setObject(i++, Integer.parseInt(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                preparedStatement.setObject(i++, Long.parseLong(String.valueOf(RightsID)));
            }
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Name", resultSet.getString(1));
                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, preparedStatement, connection);
        }
        return objectList;
    }

    /**
     * Counts all ExternalDomainTable rows with no org filter, optionally by a plain substring on
     * the name; a failure returns 0.
     */
    public static long getExternalDomainListCount(String searchPattern) {
        Connection connection = null;
        DataSet dataSet = null;
        Long externalDomainCount = 0L;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
            sq.addSelectColumn(Column.getColumn(null, "*").count());
            if ((searchPattern != null) && (searchPattern != "")) {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                externalDomainCount = Long.parseLong(dataSet.getValue(1).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return externalDomainCount;
    }


    // ---- from ObjectUtil.4.java ----


	public static List<Map<String, Object>> getExternalDomainList(String searchPattern, int fromIndex, int range) {
		List<Map<String, Object>> objectList = new ArrayList<Map<String,Object>>();
		Connection connection = null;
		DataSet dataSet = null;
		Long count =new Long(0);
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// Pages external domains sorted by name, returning Id and unescaped Name; a failure
			// returns the rows collected so far.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
			sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_ID"));
			sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"));
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"),searchPattern,QueryConstants.CONTAINS, false));
			}
			sq.setRange(new Range(fromIndex, range));
			sq.addSortColumn(new SortColumn(Column.getColumn("ExternalDomainTable","EXTERNAL_DOMAIN_NAME"), true));
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Map<String, Object> objectMap = new HashMap<String,Object>();
				objectMap.put("Id", dataSet.getValue(1));
				objectMap.put("Name", dataSet.getValue(2));
				objectList.add(objectMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return objectList;
	}
	
	/**
	 * Shared mailbox filter: (RECIPIENT_TYPE_DETAILS differs from 549755813888 OR is null) AND
	 * MANAGED equals isManaged AND not deleted AND in the org. The null test is needed because in
	 * SQL a not-equal comparison is never true for a null column, so mailboxes with no recipient
	 * type would otherwise drop out.
	 */
	private static Criteria getDefaultCriteria(Long orgId,boolean isManaged)
	{
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Long.valueOf(549755813888L), QueryConstants.NOT_EQUAL);
		crit = crit.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), isManaged,QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
		return crit;
	}

	/**
	 * Same recipient-type and org test, but instead of requiring managed and not deleted it keeps
	 * rows that are deleted OR managed. A deleted unmanaged mailbox is kept, while a live
	 * unmanaged one is not.
	 */
	private static Criteria getDefaultCriteriaIncludeDeleted(Long orgId) {
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Long.valueOf(549755813888L), QueryConstants.NOT_EQUAL);
		crit = crit.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
		// Booleans go through DBUtil.getDBBooleanValue("true") here rather than a Java boolean.
		Criteria critA1 = new Criteria(Column.getColumn("Mailbox", "DELETED"), DBUtil.getDBBooleanValue("true"), QueryConstants.EQUAL);
		Criteria critA2 = new Criteria(Column.getColumn("Mailbox", "MANAGED"), DBUtil.getDBBooleanValue("true"), QueryConstants.EQUAL);
		crit = crit.and(critA1.or(critA2));

		return crit;
	}
	
	public static long getExternalUserListCount(String searchPattern) {
		Connection connection = null;
		DataSet dataSet = null;
		// Counts all ExternalUserTable rows with no org filter, optionally by an email substring;
		// a failure returns 0.
		Long externalUserCount =new Long(0);
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn(null,"*").count());
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),searchPattern,QueryConstants.CONTAINS, false));
			}
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				externalUserCount = Long.parseLong(dataSet.getValue(1).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return externalUserCount;
	}
	public static List<Map<String, Object>> getExternalUserList(String searchPattern, int fromIndex, int range) {
		List<Map<String, Object>> objectList = new ArrayList<Map<String,Object>>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// Pages external users sorted by email, returning Id and unescaped Name; a failure
			// returns the rows collected so far.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_ID"));
			sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"));
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),searchPattern,QueryConstants.CONTAINS, false));
			}
			sq.setRange(new Range(fromIndex, range));
			sq.addSortColumn(new SortColumn(Column.getColumn("ExternalUserTable","EXTERNAL_USER_EMAIL"), true));
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Map<String, Object> objectMap = new HashMap<String,Object>();
				objectMap.put("Id", dataSet.getValue(1));
				objectMap.put("Name", dataSet.getValue(2));
				objectList.add(objectMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return objectList;
	}
	
	public static String getMailboxIds(Long orgId,String val,boolean isDefaultCriteria)
	{
		// Returns the matching MAILBOX_IDs as one comma-joined string, or "0" when nothing matches
		// or the query fails. Only the "All except - " prefix adds exclusions; any other val
		// selects without an ID condition.
		String mailboxIds = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			Criteria c = null;
			// With isDefaultCriteria false, c stays null unless exclusions are given, and the
			// query is then set with no criteria.
			if(isDefaultCriteria)
			{
				c = getDefaultCriteria(orgId, true);
			}
			if(val.startsWith("All except - "))
			{
				ArrayList<Long> sikpingMbxIds = new ArrayList<Long>();
				// For "All except - 4,9", indexOf("-")+2 skips the dash and the following space,
				// leaving "4,9". Every piece must parse as a long, or the exception ends the
				// method before the query runs.
				for (String value : val.substring(val.indexOf("-")+2).split(",")) {
					sikpingMbxIds.add(Long.parseLong(value));
				}
				if(c != null)
				{
					// NOT_IN against the parsed IDs, so "All except - 4,9" drops mailboxes 4 and 9
					// from the result.
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),QueryConstants.NOT_IN));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),QueryConstants.NOT_IN);
				}
			}
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			// Builds the list in result order: rows 3, 7 and 8 give "3,7,8".
			while (dataSet.next()) {
				if(mailboxIds != null)
				{
					mailboxIds = mailboxIds+","+dataSet.getValue(1);
				}
				else
				{
					mailboxIds = dataSet.getValue(1).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return mailboxIds != null ? mailboxIds : "0";
	}
	
	public static String getMailboxMailIds(Long orgId,String val,String ids,boolean isDefaultCriteria, Long cvid)
	{
		// Returns the matching mailboxes' emails joined with commas, or null when none match or
		// the query fails. Selection comes from "All except - ..." exclusions or, failing that, an
		// explicit ids list.
		String mailboxes = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
			Criteria c = null;
			if(isDefaultCriteria)
			{
				// The include-deleted filter is chosen only when deleted mailboxes are allowed and
				// CommonUtil.isTrafficCVID(cvid) holds; otherwise managed, non-deleted mailboxes
				// are used.
				if(CommonUtil.allowDeletedMailbox() && CommonUtil.isTrafficCVID(cvid)) {
					c = getDefaultCriteriaIncludeDeleted(orgId);
				} else {
					c = getDefaultCriteria(orgId, true);
				}
			}
			if(val.startsWith("All except - "))
			{
				ArrayList<Long> sikpingMbxIds = new ArrayList<Long>();
				for (String value : val.substring(val.indexOf("-")+2).split(",")) {
					sikpingMbxIds.add(Long.parseLong(value));
				}
				if(c != null)
				{
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),QueryConstants.NOT_IN));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),QueryConstants.NOT_IN);
				}
			}
			else if(ids != null)
			{
				ArrayList<Integer> mbxIds = new ArrayList<Integer>();
				for (String value : ids.split(",")) {
					// ids are parsed as Integer here, so each entry must be numeric and fit in
					// int. Otherwise the method ends in the catch and returns null.
					mbxIds.add(Integer.parseInt(value));
				}
				if(c != null)
				{
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds.toArray(),QueryConstants.IN));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds.toArray(),QueryConstants.IN);
				}
			}
			
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if(mailboxes != null)
				{
					// Values are read by column name, so the order of the two select columns does
					// not matter here.
					mailboxes = mailboxes+","+dataSet.getValue("MAILBOX_EMAIL");
				}
				else
				{
					mailboxes = dataSet.getValue("MAILBOX_EMAIL").toString();
				}
			}
			// Only the text "All Mailboxes Selected" (any case) hands the collected list to
			// ESUtils.pushESSelectorValue under MAILBOX_EMAIL for the org; the list is returned
			// either way.
			if(val.equalsIgnoreCase("All Mailboxes Selected")) {
				ESUtils.pushESSelectorValue(orgId, "MAILBOX_EMAIL", mailboxes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return mailboxes;
	}
	
	public static String getGroupMailIds(Long orgId,String ids)
	{
		// Resolves a comma list of DIST_GUID values to the emails of the org's non-deleted groups,
		// comma-joined, or null when none match. Result order follows the database, not the order
		// of ids.
		String groups = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			Criteria c = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
			sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
			sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_EMAIL"));
			ArrayList<String> mbxIds = new ArrayList<String>();
			for (String value : ids.split(",")) {
				mbxIds.add(value);
			}
			c = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"), mbxIds.toArray(),QueryConstants.IN);
			
			c = c.and(new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), orgId, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false,QueryConstants.EQUAL));
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if(groups != null)
				{
					groups = groups+","+dataSet.getValue("DIST_EMAIL");
				}
				else
				{
					groups = dataSet.getValue("DIST_EMAIL").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return groups;
	}

    // ---- from ObjectUtil.5.java ----


	public static JSONObject getObjectListEmber(Long orgId, String objectType,
			int frmIndex, int range, String value, JSONObject params)
			throws Exception {

		// Builds one picker page as JSON. objectList holds rows with Id, name and often name2 or
		// policyType; columnList holds localized headers with their search keys; isRadioBox and
		// disabledCheckboxCount complete the response. The search value is a JSON object keyed by
		// column, as in getObjectCount. For the external types with Elasticsearch enabled, rows
		// come from the index and an afterKey may be returned.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject objectList = new JSONObject();
		String searchColumn = null;
		JSONArray objNames = new JSONArray();
		JSONObject searchpatterJsonObject = new JSONObject();
		// A malformed search value is only printed; the object stays empty and no search filter is
		// added.
		if ((value != null) && (!value.equalsIgnoreCase(""))) {
			try {
				searchpatterJsonObject = new JSONObject(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SelectQuery sq = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection connection = relAPI.getConnection();
		PreparedStatement preparedStatement = null;
		ArrayList<Column> columnlist = new ArrayList<Column>();

		// Never changed in this method, so the response reports 0.
		int disabledCheckboxCount = 0;
		// Failures while building the query close the statement and connection in the matching
		// catch and are rethrown; failures during execution are only printed.
		try {
		if (objectType.equalsIgnoreCase("Group")) {
			sq = new SelectQueryImpl(
					Table.getTable("DistributionGroups"));
			sq.addSelectColumn(new Column("DistributionGroups",
					"DIST_GUID"));
			sq.addSelectColumn(new Column("DistributionGroups",
					"DISPLAY_NAME"));

			sq.addSelectColumn(new Column("DistributionGroups",
					"CANONICAL_NAME"));

			// Group rows use the same join conditions as the Group count, with the org taken from
			// Domains; name2 later receives the HTML-escaped CANONICAL_NAME.
			Criteria c = new Criteria(new Column("DistributionGroups",
					"DOMAIN_ID"), new Column("Domains",
					"DOMAIN_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(new Column("DistributionGroups",
					"LEGACY_EXCHANGE_DN"), null, QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(new Column("DistributionGroups",
					"GROUP_TYPE"),
					"erp.report.distributionLists.distList.type_dynamicdistribution", QueryConstants.NOT_EQUAL));
			Join join1 = new Join("DistributionGroups", "Domains", c,
					Join.INNER_JOIN);
			sq.addJoin(join1);

			Criteria crit = new Criteria(new Column(
					"DistributionGroups", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("Domains",
					"ORG_ID"), orgId, QueryConstants.EQUAL));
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
										"DISPLAY_NAME", null), QueryConstants.CONTAINS,
								false));
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column(
					"DistributionGroups", "DISPLAY_NAME"), true));

			sq.setRange(new Range(frmIndex, range));
		} else if (objectType.equalsIgnoreCase("migMapList")) {
			// Pairs each selected source mailbox with its target through a LEFT JOIN on
			// O365Mailboxes, so a migration row without a target still appears with a null
			// TARGET_MAILBOX_EMAIL. Columns 1 to 3 are source ID, source email and target email,
			// followed by every MigrationObjects column.
			sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			sq.addSelectColumn(new Column("O365Mailboxes","MAILBOX_EMAIL","TARGET_MAILBOX_EMAIL"));
			sq.addSelectColumn(new Column("O365Mailboxes", "OBJECT_ID"));
			sq.addSelectColumn(new Column("MigrationObjects", "*"));
			Join join = new Join(Table.getTable("MigrationObjects"),Table.getTable("Mailbox"),new String[]{"SOURCE_OBJECT_ID"},new String[]{"MAILBOX_ID"},Join.INNER_JOIN);
			Join join1 = new Join(Table.getTable("MigrationObjects"),Table.getTable("O365Mailboxes"),new String[]{"TARGET_OBJECT_ID"},new String[]{"OBJECT_ID"},Join.LEFT_JOIN);
		
			sq.addJoin(join);
			sq.addJoin(join1);
			// Same requirements as in getObjectCount: bulkSelectedIds must be a String holding a
			// JSON array, and generationID must be present.
			JSONArray selectedId = new JSONArray((String) params.get("bulkSelectedIds"));
			int[] selectedIds = new int[selectedId.length()];
			for (int i = 0; i < selectedId.length(); i++) {
				selectedIds[i] = selectedId.optInt(i);
			}

			// Criteria conditions
			Criteria c = new Criteria(
					new Column("Mailbox", "MANAGED"),
					Boolean.valueOf(true), QueryConstants.EQUAL);

			c = c.and(new Criteria(new Column("MigrationObjects",
					"GENERATION_ID"), params.get("generationID"), QueryConstants.EQUAL));

			c = c.and(new Criteria(new Column("MigrationObjects",
					"SOURCE_OBJECT_ID"), selectedIds, QueryConstants.IN));

			if ((value != null)
					&& (value != "")
					&& (searchpatterJsonObject
					.has("MAILBOX_EMAIL"))) {
				// The email search is wrapped in asterisks for LIKE, so ab becomes *ab*.
				c = c.and(new Criteria(new Column("Mailbox",
						"MAILBOX_EMAIL"), "*"
						+ searchpatterJsonObject
						.getString("MAILBOX_EMAIL") + "*",QueryConstants.LIKE));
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
			// name is later looked up in the resource bundle with ATTRIBUTE_DISPLAY_NAME as the
			// key, and name2 holds SOURCE_ATTRIBUTE, the column the COMMON_NAME search matches.
			Criteria crit = new Criteria(new Column("MigrationTypeVsAttributes", "MIGRATION_TYPE_ID"), params.get("migTypeID"), QueryConstants.EQUAL);
			if ((value != null)
					&& (value != "")
					&& (searchpatterJsonObject.has("COMMON_NAME"))
					&& (!searchpatterJsonObject.optString("COMMON_NAME", null).equalsIgnoreCase(""))) {
				crit = crit.and(new Criteria(new Column("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), searchpatterJsonObject.optString("COMMON_NAME", null), QueryConstants.CONTAINS, false));
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), true));
			sq.setRange(new Range(frmIndex,range));
		} else if (objectType.equalsIgnoreCase("Mailbox")) {
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			Column col = new Column("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
			col.setColumnAlias("MAILBOX_DISPLAY_NAME");
			sq.addSelectColumn(col);
			col = new Column("Mailbox", "CANONICAL_NAME").maximum();
			col.setColumnAlias("CANONICAL_NAME");
			sq.addSelectColumn(col);

			// The org is tested both in the folder join, on Mailbox.ORG_ID, and in the WHERE
			// criteria, on Domains.ORG_ID.
			Criteria c = new Criteria(new Column("Mailbox",
					"MAILBOX_ID"), new Column("MailboxFolders",
					"MAILBOX_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(new Column("Mailbox", "ORG_ID"),
					orgId, QueryConstants.EQUAL));

			Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);
			sq.addJoin(join1);

			Criteria c1 = new Criteria(
					new Column("Mailbox", "DOMAIN_ID"), new Column(
							"Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
			Join join2 = new Join("Mailbox", "Domains", c1, Join.INNER_JOIN);
			sq.addJoin(join2);

			Criteria crit = new Criteria(new Column("Domains",
					"ORG_ID"), orgId, QueryConstants.EQUAL);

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
									null), QueryConstants.CONTAINS, false);
				}

				if ((searchpatterJsonObject
						.has("MAILBOX_EMAIL"))
						&& (!searchpatterJsonObject.optString(
								"MAILBOX_EMAIL", null)
								.equalsIgnoreCase(""))) {
					c2 = c2 != null ? c2.and(new Criteria(
							new Column("Mailbox", "MAILBOX_EMAIL"),
							searchpatterJsonObject.optString(
									"MAILBOX_EMAIL", null), QueryConstants.CONTAINS,
									false)) : new Criteria(new Column(
											"Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString(
													"MAILBOX_EMAIL", null), QueryConstants.CONTAINS,
													false);
				}

				crit = crit.and(c2);
			}
			sq.setCriteria(crit);

			// Grouping by MAILBOX_ID with MAX aggregates collapses the per-folder join rows to one
			// row per mailbox, as in getObjectList.
			sq.addGroupByColumn(new Column("Mailbox", "MAILBOX_ID"));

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

				// Same union-and-join query as the permission count, now returning the distinct
				// triples ordered by alias with an engine-specific ${RANGE} clause at the end.
				String query = "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM "
						+ "(SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION "
						+ "SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission "
						+ "INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE "
						+ " Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";

				int index = 1;
				HashMap<Integer, Object> values = new HashMap<Integer, Object>();
				values.put(index++, orgId.longValue());

				if ((value != null) && (!value.equalsIgnoreCase(""))) {
					if (searchpatterJsonObject.has("MAILBOX_ALIAS_NAME")
							&& !searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null).equalsIgnoreCase("")) {
						query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
						values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME") + "%");
					}

					if ((searchpatterJsonObject
							.has("MAILBOX_EMAIL"))
							&& (!searchpatterJsonObject.optString(
									"MAILBOX_EMAIL", null)
									.equalsIgnoreCase(""))) {
						query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
						values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_EMAIL") + "%");
					}
					query = query.replace("${CRITERIA}", "");
				} else {
					query = query.replace("${CRITERIA}", "");
				}

				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

				// OFFSET counts skipped rows, so frmIndex 1 becomes OFFSET 0 and frmIndex 41 with
				// range 20 returns rows 41 to 60. The value pairs are added in the order each
				// engine's syntax expects.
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
				for (int i = 1; i < index; i++) {
					if (values.get(i) instanceof Long) {
						relAPI.setValue(preparedStatement, i, 4, values.get(i));
					} else if (values.get(i) instanceof String) {
						relAPI.setValue(preparedStatement, i, 12, values.get(i));
					}
				}
			} else if (objectType.equalsIgnoreCase("UserList")) {
				// Both permission tables are unioned into one derived table, then grouped by
				// holder with MAX(PERM_ID) and MAX(DOMAIN_NAME), so a holder listed in both tables
				// appears once. The row loop reads column 1 as Id, 2 as the holder name and 3 as
				// the domain into name2.
				Column c = new Column("MAILBOXPERMISSION", "PERM_ID");
				c.setType(4);
				columnlist.add(c);
				c = new Column("MAILBOXPERMISSION", "MAILBOXPERMISSION");
				c.setType(12);
				columnlist.add(c);
				c = new Column("MAILBOXPERMISSION", "USER_MAILBOXPERMISSION");
				c.setType(12);
				columnlist.add(c);

				String query = "SELECT MAX(PERM_ID),MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAX(MAILBOXPERMISSION.DOMAIN_NAME) FROM "
						+ "(SELECT MAILBOXPERMISSION.PERM_ID,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.ORG_ID  "
						+ "FROM MAILBOXPERMISSION UNION "
						+ "SELECT MAILBOXADPERMISSION.PERM_ID,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.ORG_ID  "
						+ "FROM MAILBOXADPERMISSION ) MAILBOXPERMISSION WHERE MAILBOXPERMISSION.ORG_ID = ? ${CRITERIA} GROUP BY USER_MAILBOXPERMISSION ORDER BY USER_MAILBOXPERMISSION ${RANGE}";

				int index = 1;
				HashMap<Integer, Object> values = new HashMap<Integer, Object>();
				values.put(index++, orgId.longValue());

				if (searchpatterJsonObject != null && searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && (!searchpatterJsonObject.optString(
								"USER_MAILBOXPERMISSION").equalsIgnoreCase(""))) {
					// Only one search key applies here, so ${CRITERIA} is replaced once without
					// re-inserting the placeholder; the bound value is the substring wrapped in %.
					query = query.replace("${CRITERIA}", "and mailboxpermission.user_mailboxpermission  like ? ");
					values.put(index++, "%" + searchpatterJsonObject.optString("USER_MAILBOXPERMISSION") + "%");
				} else {
					query = query.replace("${CRITERIA}", "");
				}

				// This query has no boolean placeholders, so only ${RANGE} depends on the engine.
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

				frmIndex--;
				if (dbServerName.equalsIgnoreCase("mssql")) {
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
				// Departments of the org sorted by name; only Id and name are filled for this
				// type.
				sq = new SelectQueryImpl(Table.getTable("Departments"));
				sq.addSelectColumn(new Column("Departments", "DEPARTMENT_ID"));
				sq.addSelectColumn(new Column("Departments", "DEPARTMENT_NAME"));
				Criteria crit = new Criteria(new Column("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
				if ((searchpatterJsonObject
						.has("DEPARTMENT_NAME"))
						&& (!searchpatterJsonObject.optString(
								"DEPARTMENT_NAME", null)
								.equalsIgnoreCase(""))) {
					crit = crit.and(new Criteria(
							new Column("Departments",
									"DEPARTMENT_NAME"),
							searchpatterJsonObject.optString(
									"DEPARTMENT_NAME", null), QueryConstants.CONTAINS,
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
				// VERSION becomes policyType in the row loop, and this type is shown with radio
				// selection.
				sq.addSelectColumn(new Column("RetentionPolicies",
						"VERSION"));
				Criteria crit = new Criteria(new Column(
						"RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);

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
													QueryConstants.CONTAINS, false));
				}
				sq.setCriteria(crit);

				sq.addSortColumn(new SortColumn(new Column(
						"RetentionPolicies", "DISPLAY_NAME"), true));

				sq.setRange(new Range(frmIndex, range));
			} else if (objectType.equalsIgnoreCase("DefaultRegex")) {
				sq = new SelectQueryImpl(
						Table.getTable("ERPDefaultRegex"));
				// Rows give the regex name as name and the description, looked up as a resource
				// bundle key, as name2; there is no Id for this type.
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
							.getString("REGEX_NAME"), QueryConstants.CONTAINS, false);
					sq.setCriteria(crit);
				}
				sq.addSortColumn(new SortColumn(new Column(
						"ERPDefaultRegex", "REGEX_NAME"), true));
				sq.setRange(new Range(frmIndex, range));
			} else if (objectType
					.equalsIgnoreCase("ExternalDomainList")) {
				// Built for the SQL path only; with Elasticsearch enabled the execution step
				// queries the index instead.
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
									"EXTERNAL_DOMAIN_NAME", null), QueryConstants.CONTAINS,
									false));
				}

				sq.setRange(new Range(frmIndex, range));
				sq.addSortColumn(new SortColumn(new Column(
						"ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), true));
			} else {
				if(objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")){
					// Managed, non-deleted mailboxes of the org with display name and email
					// searched together (AND when both are given), sorted by display name.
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
									QueryConstants.CONTAINS, false);
						}

						if ((searchpatterJsonObject.has("MAILBOX_EMAIL"))
								&& (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null).equalsIgnoreCase(""))) {
							c2 = c2 != null
									? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
											QueryConstants.CONTAINS, false))
									: new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
											searchpatterJsonObject.optString("MAILBOX_EMAIL", null), QueryConstants.CONTAINS, 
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
					// Selects every column, and the row loop reads the first two in the table's
					// column order as Id and name.
					sq.addSelectColumn(new Column("ExternalUserTable", "*"));

					if ((searchpatterJsonObject.has("EXTERNAL_USER_EMAIL"))
							&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
						sq.setCriteria(new Criteria(new Column("ExternalUserTable", "EXTERNAL_USER_EMAIL"),
								searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null), QueryConstants.CONTAINS, 
								false));
					}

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

					// Shared-mailbox variant of the permission page with RECIPIENT_TYPE_DETAILS =
					// 4; splicing, offset adjustment and binding follow the same rules as above.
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
							query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
							values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME") + "%");
						}

						if ((searchpatterJsonObject
								.has("MAILBOX_EMAIL"))
								&& (!searchpatterJsonObject.optString(
										"MAILBOX_EMAIL", null)
										.equalsIgnoreCase(""))) {
							query = query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
							values.put(index++, "%" + searchpatterJsonObject.optString("MAILBOX_EMAIL") + "%");
						}
						query = query.replace("${CRITERIA}", "");
					} else {
						query = query.replace("${CRITERIA}", "");
					}

					String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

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
					// Columns DAG_ID, DAG_NAME and DAG_GUID become Id, name and name2.
					sq = new SelectQueryImpl(Table.getTable("DatabaseAvailGroups"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_ID"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_NAME"));
					sq.addSelectColumn(new Column("DatabaseAvailGroups", "DAG_GUID"));

					Criteria c1 = new Criteria(new Column("DatabaseAvailGroups", "ORG_ID"),orgId, QueryConstants.EQUAL);
					c1 = c1.and(new Criteria(new Column("DatabaseAvailGroups", "DELETED"),Boolean.valueOf(false), QueryConstants.EQUAL));
					if((searchpatterJsonObject.has("DAG_NAME"))
							&&!searchpatterJsonObject.optString("DAG_NAME", null).equalsIgnoreCase("")){
						c1 = c1.and(new Criteria(new Column("DatabaseAvailGroups","DAG_NAME"),searchpatterJsonObject.optString("DAG_NAME", null), QueryConstants.CONTAINS, false));
					}
					sq.setCriteria(c1);
					sq.setRange(new Range(frmIndex, range));
					sq.addSortColumn(new SortColumn(new Column("DatabaseAvailGroups","DAG_NAME"), true));

				} else if (objectType.equalsIgnoreCase("TargetClientAccessServer") || objectType.equalsIgnoreCase("TargerMailboxServer") 
						|| objectType.equalsIgnoreCase("TargetServer")) {
					// Same server selection as in getObjectCount. The try keeps a role-lookup
					// failure from escaping; if it happens before the query is built, sq stays
					// unset.
					try {
						List<Long> serverIdList = new ArrayList<Long>();
						Criteria serverCri = new Criteria(new Column("Servers", "DELETED"), Boolean.valueOf(false),QueryConstants.EQUAL);
						serverCri = serverCri.and(new Criteria(new Column("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true),QueryConstants.EQUAL));
						Criteria orgCri = new Criteria(new Column("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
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
							if (objectType.equalsIgnoreCase("TargetServer")
									&& (ExchangeServerUtil.getServerRole(serverId).intValue() != 16385
									|| !ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))) {
								filterServerList.add(serverId);
							}
						}

						Long[] longArray = new Long[filterServerList.size()];
						Long categoryId = params.has("catId") ? params.getLong("catId") : 0L;
						Criteria criteria = null;
						List<Long> casServers = new ArrayList<Long>();
						List<Long> mailboxServers = new ArrayList<Long>();
						List<Long> hubServers = new ArrayList<Long>();
						List<Long> targetServers = new ArrayList<Long>();
						Criteria audServerCriteria = null;
						if (categoryId.longValue() != 0L) {
							List<Long> serverIds = OrgSettingsUtil
									.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
							Long emailQueuecatid = AuditCategoryHandler
									.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
							for (Long serverId : serverIds) {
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

									if ((serverVersion.startsWith("14") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))
											|| (serverVersion.startsWith("15") && (serverrole & 0x36) == 54)
											|| (serverVersion.startsWith("8") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))
											|| (serverVersion.equals("15.2") && (serverrole & 6) == 6)) {
										hubServers.add(serverId);
									}
								}
								// The continue skips only targetServers, after the other three
								// lists have been considered, and matches the exclusion used for
								// TargetServer.
								if (ExchangeServerUtil.getServerRole(serverId).intValue() == 16385
										&& ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")) {
									continue;
								}
								targetServers.add(serverId);
							}
							if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)) {
								longArray = new Long[casServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), casServers.toArray(longArray), QueryConstants.IN);
							} else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)) {
								longArray = new Long[mailboxServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), mailboxServers.toArray(longArray), QueryConstants.IN);
							} else if (categoryId.equals(emailQueuecatid)) {
								longArray = new Long[hubServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), hubServers.toArray(longArray), QueryConstants.IN);
							} else {
								longArray = new Long[targetServers.size()];
								audServerCriteria = new Criteria(new Column("Servers", "SERVER_ID"), targetServers.toArray(longArray), QueryConstants.IN);
							}
							if (criteria == null) {
								criteria = audServerCriteria;
							} else {
								criteria = criteria.and(audServerCriteria);
							}
							serverCri = serverCri.and(criteria);
						} else {
							serverCri = serverCri.and(new Criteria(new Column("Servers", "SERVER_ID"), filterServerList.toArray(longArray), QueryConstants.IN));
						}
						serverCri = serverCri.and(orgCri);
						sq = new SelectQueryImpl(Table.getTable("Servers"));
						// Columns SERVER_ID, SERVER_NAME and CANONICAL_NAME become Id, name and
						// name2.
						sq.addSelectColumn(new Column("Servers", "SERVER_ID"));
						sq.addSelectColumn(new Column("Servers", "SERVER_NAME"));						
						sq.addSelectColumn(new Column("Servers", "CANONICAL_NAME"));
						if ((searchpatterJsonObject.has("SERVER_NAME")) && (!searchpatterJsonObject.optString("SERVER_NAME", null).equalsIgnoreCase(""))) {
							serverCri = serverCri.and(new Criteria(new Column("Servers", "SERVER_NAME"),
									searchpatterJsonObject.optString("SERVER_NAME", null), QueryConstants.CONTAINS, false));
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
					// Private stores of the org that are not deleted and whose server is
					// admin-enabled; UPDATED_EDB_PATH becomes name2.
					Criteria joinCriteria = new Criteria(new Column("PrivateStores", "SERVER_ID"), new Column("Servers", "SERVER_ID"), QueryConstants.EQUAL);
					Join join1 = new Join("PrivateStores", "Servers", joinCriteria, Join.INNER_JOIN);
					sq.addJoin(join1);
					Criteria adminCriteria = new Criteria(new Column("Servers", "ADMIN_ENABLED"),Boolean.valueOf(true), QueryConstants.EQUAL);
					adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "ORG_ID"), orgId, QueryConstants.EQUAL));
					adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "DELETED"),
							Boolean.valueOf(false), QueryConstants.EQUAL));
					if ((searchpatterJsonObject.has("PRIVATE_STORE_NAME")) && (!searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null).equalsIgnoreCase(""))) {
						adminCriteria = adminCriteria.and(new Criteria(new Column("PrivateStores", "PRIVATE_STORE_NAME"), 
								searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null), QueryConstants.CONTAINS, false));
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
					// Public stores of the org that are not deleted, on admin-enabled servers. The
					// name search sits inside adminCriteria, which is ANDed onto crit, and
					// UPDATED_EDB_PATH becomes name2.
					Criteria crit = new Criteria(new Column("PublicStores", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
					crit = crit.and(new Criteria(new Column("PublicStores", "ORG_ID"), orgId, QueryConstants.EQUAL));
					Criteria joinCriteria = new Criteria(new Column("PublicStores", "SERVER_ID"), new Column("Servers", "SERVER_ID"), QueryConstants.EQUAL);
					Join join1 = new Join("PublicStores", "Servers", joinCriteria, Join.INNER_JOIN);
					sq.addJoin(join1);
					Criteria adminCriteria = new Criteria(new Column("Servers", "ADMIN_ENABLED"),Boolean.valueOf(true), QueryConstants.EQUAL);
					if ((searchpatterJsonObject.has("PUBLIC_STORE_NAME")) && (!searchpatterJsonObject.optString("PUBLIC_STORE_NAME", null).equalsIgnoreCase(""))) {
						adminCriteria = adminCriteria.and(new Criteria(new Column("PublicStores", "PUBLIC_STORE_NAME"), searchpatterJsonObject.optString("PUBLIC_STORE_NAME", null), QueryConstants.CONTAINS, false));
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
			// MonitoringMailbox keeps managed, non-deleted mailboxes and does not use the
			// include-deleted filter; alias and email searches are ANDed when both are given.
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ALIAS_NAME"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			
			Criteria crit = getDefaultCriteria(orgId, true);

			if ((value != null) && (value != "")) {
				Criteria c2 = null;
				if ( (searchpatterJsonObject.has("MAILBOX_ALIAS_NAME")) && (!searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null).equalsIgnoreCase(""))) {
					c2 = new Criteria(new Column("Mailbox","MAILBOX_ALIAS_NAME"),searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null), QueryConstants.CONTAINS, false);
				}
				if ((searchpatterJsonObject.has("MAILBOX_EMAIL")) && (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null).equalsIgnoreCase(""))) {
					c2 = c2 != null ? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),searchpatterJsonObject.optString("MAILBOX_EMAIL", null),QueryConstants.CONTAINS,false)) : 
						new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),searchpatterJsonObject.optString("MAILBOX_EMAIL", null), QueryConstants.CONTAINS,false);
				}
                crit = crit.and(c2);
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(new Column("Mailbox","MAILBOX_ALIAS_NAME"), true));
			sq.setRange(new Range(frmIndex, range));
		
		} else {
			// Reached only for MailboxList, because every other type was taken by an earlier
			// branch.
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_ALIAS_NAME"));
			sq.addSelectColumn(new Column("Mailbox", "MAILBOX_EMAIL"));
			
			Criteria crit = getDefaultCriteria(orgId, true);

			// Include deleted mailboxes when allowed
			if (CommonUtil.allowDeletedMailbox() && (!objectType.equalsIgnoreCase("MonitoringMailbox"))) {
				// When allowed, the include-deleted filter replaces the default before the search
				// conditions are added.
				crit = getDefaultCriteriaIncludeDeleted(orgId);
			}
			if ((value != null) && (value != "")) {
				Criteria c2 = null;
				if ((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME"))
						&& (!searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null)
								.equalsIgnoreCase(""))) {
					c2 = new Criteria(new Column("Mailbox", "MAILBOX_ALIAS_NAME"),
							searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME", null),
							QueryConstants.CONTAINS, false);
				}
				if ((searchpatterJsonObject.has("MAILBOX_EMAIL"))
						&& (!searchpatterJsonObject.optString("MAILBOX_EMAIL", null)
								.equalsIgnoreCase(""))) {
					c2 = c2 != null
							? c2.and(new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
									searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
									QueryConstants.CONTAINS, false))
							: new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"),
									searchpatterJsonObject.optString("MAILBOX_EMAIL", null),
									QueryConstants.CONTAINS, false);

				}

				crit = crit.and(c2);
			}
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(
					new Column("Mailbox", "MAILBOX_ALIAS_NAME"), true));
			sq.setRange(new Range(frmIndex, range));
		}
		
		} catch (Exception e) {
			// Closes what was opened so far and rethrows, because the execution step below, which
			// would otherwise release the connection, will not run.
			DBUtil.safeClose((DataSet) null, preparedStatement, connection);
			throw e;
		}
		DataSet dataSet = null;
		try {
			// Same routing as getObjectCount: the two external types go to the index when
			// Elasticsearch is enabled, and every other case runs SQL.
			if(ESManager.getInstance().isESEnabled() && (objectType.equalsIgnoreCase("ExternalDomainList") || objectType.equalsIgnoreCase("ExternalUserList")))
			{
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
				ESQuery esQuery = new ESQuery();
				Map<String,Object> afterKey = null;
				// afterKey, when given, must be a JSONObject; it is converted to a Map and passed
				// on through ReportParams along with the page start, size and direction.
				if(params.has("afterKey") && params.get("afterKey") != null) {
					afterKey = ((JSONObject)params.get("afterKey")).toMap();
				}
				boolean isReverse = false;
				// org.json's get throws for a missing key, so isReverse must be present in params
				// for these two types or the catch below ends the call.
				if(params.get("isReverse") != null) {
					isReverse = (Boolean)params.get("isReverse");
				}
				ReportParams reportParams = new ReportParams();
				reportParams.setOrgId(orgId);
				reportParams.setAfterKey(afterKey);
				reportParams.setFromIndex(frmIndex);
				reportParams.setRange(range);
				reportParams.setReverse(isReverse);
				List<ColumnConfiguration> esColumnConfigurationList = new ArrayList<ColumnConfiguration>();
				if(objectType.equalsIgnoreCase("ExternalDomainList")){
					esQuery.setIndexName("externaldomaintable*");
					reportParams.setSortColumn("EXTERNAL_DOMAIN_NAME");
					if ((searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")) && (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
						String search = (String) searchpatterJsonObject.get("EXTERNAL_DOMAIN_NAME");
						esQuery.setIndexCriteria("EXTERNAL_DOMAIN_NAME LIKE "+search);
					}
					// Each index field is exposed under an output name: the domain or email as
					// NAME and the hash as HASH_ID. The loop below reads these as objects holding
					// a value string.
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
				ColumnConfiguration columnConfiguration1 = new ColumnConfiguration("HASH_ID", "HASH_ID", true, null);
				esColumnConfigurationList.add(columnConfiguration1);
				
				
				HashMap<String,Object> resultMap = ESQueryAPI.executeESQuery(esQuery, resourceBundle, reportParams, esColumnConfigurationList, false);
				List<JSONObject> resultList = (List<JSONObject>) resultMap.get("resultList");
				// afterKey is copied into the response only when the index returned one.
				if(resultMap.get("afterKey") != null) {
					objectList.put("afterKey", resultMap.get("afterKey")) ;
				}
				for (int position = 0; position < resultList.size(); position++) {
					JSONObject selectionJSON = resultList.get(position);
					JSONObject objectMap = new JSONObject();
					objectMap.put("Id",selectionJSON.getJSONObject("HASH_ID").getString("value"));
					objectMap.put("name",selectionJSON.getJSONObject("NAME").getString("value"));
					objNames.put(objectMap);
				}
				
			} else {
				if(preparedStatement != null) {
					dataSet = relAPI.executeQuery(preparedStatement,columnlist);
				} else {
					dataSet = relAPI.executeQuery(sq, connection);
				}
			
				// The loop stops after range rows even if the result holds more. With range 20 the
				// counter runs from 20 down to 1 across twenty rows and the twenty-first test sees
				// 0, while a range of 0 returns no rows.
				int iteratingRangeValue = range;
				while (dataSet.next() && (iteratingRangeValue--) != 0) {
					JSONObject objectMap = new JSONObject();
					if (objectType.equalsIgnoreCase("AttributesList")) {
						objectMap.put("Id", dataSet.getValue(1));
						// The display name is used as a resource bundle key; a key missing from
						// the bundle makes getString throw, which the catch below only prints.
						objectMap.put("name", rb.getString(dataSet.getValue(2).toString()));
						objectMap.put("name2", dataSet.getValue(3));
					} else if (objectType.equalsIgnoreCase("DefaultRegex")) {
						objectMap.put("name", dataSet.getValue(1));
						objectMap.put("name2", rb.getString(dataSet.getValue(2).toString()));
					} else {
						objectMap.put("Id", dataSet.getValue(1));
						// Other types HTML-escape column 2 after casting it to String, so that
						// column must be text or null.
						objectMap.put("name", CommonUtil.htmlEscape((String) dataSet.getValue(2)));
					}
					if (objectType.equalsIgnoreCase("migMapList")) {
						if (dataSet.getValue(3) != null) {
							objectMap.put("name2", dataSet.getValue(3));
				
						} else {
							// A null target email comes from the LEFT JOIN when no target exists,
							// and name2 then shows the bundle's message for that case.
							objectMap.put("name2",rb.getString("erp.migration.creating_user_with_the_details"));
						}
					} else if (objectType.equalsIgnoreCase("Group")) {
						objectMap.put("name2", CommonUtil.htmlEscape((String) dataSet
								.getValue(3)));
					} else if (!objectType.equalsIgnoreCase("DepartmentList")
							&& !objectType.equalsIgnoreCase("RetentionPoliciesList")
							&& !objectType.equalsIgnoreCase("ExternalDomainList")
							&& !objectType.equalsIgnoreCase("ExternalUserList")
							&& !objectType.equalsIgnoreCase("DefaultRegex")
							&& !objectType.equalsIgnoreCase("AttributesList")) {
						// For the remaining types column 3 goes to name2 unescaped: the email or
						// canonical name for mailbox types, canonical name for servers, GUID for
						// DAGs, EDB path for stores and domain name for UserList.
						objectMap.put("name2", dataSet.getValue(3));
					} else if (objectType
							.equalsIgnoreCase("RetentionPoliciesList")) {
						objectMap
						.put("policyType", dataSet.getValue(3));
					}
					objNames.put(objectMap);
				}
			}
		
			JSONArray colNames = new JSONArray();
			JSONObject colName = new JSONObject();
			boolean isRadioBox = false;
			// Mailbox-style lists get two searchable headers. SEARCH_COLUMN names the same key the
			// query branches read from the search JSON, and SEARCH_VALUE echoes the current search
			// text, or an empty string when absent.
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
				// optString without a default returns an empty string for a missing key in
				// org.json, so these headers behave like the others.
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
				// The target column is not searchable because the migMapList query reads no
				// target-email search key.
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
				// The domain header carries only its heading, with no search keys.
				colNames.put(colName);
			} else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
				colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
				colName.put("SEARCH_ENABLED", true);
				colName.put("SEARCH_COLUMN", "DISPLAY_NAME");
				colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("DISPLAY_NAME", ""));
				colNames.put(colName);
				// isRadioBox becomes true only for RetentionPoliciesList, ExternalDomainList and
				// DefaultRegex; every other type leaves it false.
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
				// REGEX_NAME is read with getString only after has(...), so a missing key gives an
				// empty SEARCH_VALUE instead of an exception.
				colName.put("SEARCH_VALUE", searchpatterJsonObject.has("REGEX_NAME") 
						? searchpatterJsonObject.getString("REGEX_NAME") : "");
				colNames.put(colName);
				colName = new JSONObject();
				colName.put("COLUMNNAME", rb.getString("erp.audit.common.text.description"));
				colName.put("SEARCH_ENABLED", false);
				colNames.put(colName);
				isRadioBox = true;
			}

			// These four keys are written only when execution and header building succeed; after a
			// caught failure the response can be empty or hold only afterKey.
			objectList.put("isRadioBox", isRadioBox);
			objectList.put("objectList", objNames);
			objectList.put("columnList", colNames);
			objectList.put("disabledCheckboxCount", disabledCheckboxCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the result, the prepared statement and the connection, whichever were
			// created.
			DBUtil.safeClose(dataSet, preparedStatement, connection);
		}

		return objectList;
	}
	
	
	
}
