/*
 * Reads mailbox content-search report settings and archived messages through the persistence layer
 * and shapes them into JSON for the admin screens; all members are static and share no state.
 * getActionDetails rebuilds a report's action, group and rule tree, and getCSAdditionalProperties
 * turns that tree into a readable criteria summary alongside the selected mailboxes and folders.
 * getBody and downlaodAttachment both resolve the archive table name from the report's archive
 * policy before reading one message row from that table. Most methods catch exceptions, print the
 * stack trace and return an empty or partial result; enableDisableStatus lets failures propagate.
 */
package com.calvodex.erp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSearchProfile {
	
	
	/**
	 * Returns an empty object when the report has no action mapping or any step throws, and
	 * callers such as getCSAdditionalProperties treat that emptiness as "nothing configured". Only
	 * the first mapping row's ACTION_ID is used.
	 */
	public static JSONObject getActionDetails(Long reportId) {
		JSONObject actionMap = new JSONObject();
		DataObject dobj;
		try {
			dobj = CommonUtil.getPersistence().get("AUDContentActionsMap",
					new Criteria(Column.getColumn("AUDContentActionsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			if (dobj.size("AUDContentActionsMap") > 0) {
				Long ACTION_ID = (Long) dobj.getFirstRow("AUDContentActionsMap").get("ACTION_ID");
				List joinActionGroupAndRule = new ArrayList();
				joinActionGroupAndRule.add("AUDAction");
				joinActionGroupAndRule.add("AUDGroup");
				joinActionGroupAndRule.add("AUDRule");
				// Every table in the join list gets an inner join, so an action missing its group
				// or rules yields no rows and an empty result.
				boolean[] isLeftJoins = new boolean[joinActionGroupAndRule.size()];
				Arrays.fill(isLeftJoins, false);
				dobj = CommonUtil.getPersistence()
						.get(QueryConstructor.get(joinActionGroupAndRule, isLeftJoins, new Criteria(
								Column.getColumn("AUDAction", "ACTION_ID"), ACTION_ID, QueryConstants.EQUAL)));
				Iterator<Row> actionIterator = dobj.getRows("AUDAction");
				while (actionIterator.hasNext()) {
					JSONObject actionGroup = new JSONObject();
					// Each group is written under the same key "0", so when the join returns
					// several groups only the last one remains in ACTION_GROUPS.
					JSONObject actionGroupsMap = new JSONObject();
					Row actionrow = actionIterator.next();
					Iterator<Row> groupIterator = dobj.getRows("AUDGroup");
					while (groupIterator.hasNext()) {
						JSONObject group = new JSONObject();
						Row grouprow = groupIterator.next();
						// Rule keys restart at "0" for each group and count up in iteration order,
						// giving "0", "1", "2" for three rules.
						int i = 0;
						Iterator<Row> rulesIterator = dobj.getRows("AUDRule");
						while (rulesIterator.hasNext()) {
							Row rulerow = rulesIterator.next();
							JSONObject rules = new JSONObject();
							String variable_id = rulerow.get("VARIABLE_ID").toString();
							String variableName = ContentSearchProfile.getVariableName(variable_id);
							// Date-valued rules are matched by their localized display name, so
							// this comparison depends on the bundle text returned by
							// getVariableName.
							if (variableName.equalsIgnoreCase("Message Received Date")
									|| variableName.equalsIgnoreCase("Message Created Date")
									|| variableName.equalsIgnoreCase("Message Sent Date")) {
								// Falls back to the current date-time when the stored value cannot
								// be parsed or shifted.
								String startTime = TimeUtil.getCurrentDateTime();
								try {
									String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
									int offset = TimeUtil.getOffset(timeZone);
									Timestamp time = Timestamp.valueOf(rulerow.get("VALUE").toString());
									// The user's timezone offset is added to epoch milliseconds,
									// so an offset of 19800000 turns a stored 10:00:00 into
									// 15:30:00.
									Date date = new Date(time.getTime() + offset);
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									startTime = simpleDateFormat.format(date);
								} catch (Exception e) {
									e.printStackTrace();
								}
								rules.put("VALUE_TEXT", startTime);
							} else {
								rules.put("VALUE_TEXT", rulerow.get("VALUE"));
							}
							rules.put("REL_OPERATOR", rulerow.get("OPERATOR"));
							rules.put("VARIABLE_ID", rulerow.get("VARIABLE_ID"));
							Object rule_index = rulerow.get("RULE_INDEX");
							if (rule_index != null) {
								rules.put("RULE_INDEX", rule_index);
							}
							group.put(String.valueOf(i), rules);
							i++;
						}
						actionGroup.put("GROUP_NAME", grouprow.get("GROUP_NAME"));
						String operator = CommonUtil.logicalNumbersToWords("" + grouprow.get("OPERATOR"));
						actionGroup.put("OPERATOR", operator);
						actionGroup.put("GROUP_RULES", group);
						actionGroup.put("IS_DEFAULT", grouprow.get("IS_DEFAULT"));
						actionGroupsMap.put("0", actionGroup);
					}
					actionMap.put("CATEGORY_ID", actionrow.get("CATEGORY_ID"));
					actionMap.put("ACTION_NAME", actionrow.get("ACTION_NAME"));
					actionMap.put("ACTION_DESCRIPTION", actionrow.get("ACTION_DESCRIPTION"));
					// USE_ADV_CORRELATIONS is always reported as false here, regardless of stored
					// data.
					actionMap.put("USE_ADV_CORRELATIONS", false);
					actionMap.put("IS_DEFAULT", actionrow.get("IS_DEFAULT"));
					actionMap.put("ACTION_GROUPS", actionGroupsMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionMap;
	}

	/**
	 * Stores the opposite of the flag passed in: isEnabled true writes IS_ENABLED false, and false
	 * writes true. Database errors are thrown to the caller.
	 */
	public static void enableDisableStatus(Long reportId, boolean isEnabled) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
		if (isEnabled) {
			updateQuery.setUpdateColumn("IS_ENABLED", false);
		} else {
			updateQuery.setUpdateColumn("IS_ENABLED", true);
		}
		updateQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}
	
	/**
	 * Looks up the rule variable's display-name key and resolves it through the current resource
	 * bundle. Any failure, including an unknown id or a missing bundle key, leaves the result as
	 * the empty string rather than null.
	 */
	public static String getVariableName(String variableId) {
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		String name = "";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDRuleVariables"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(
					(new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_ID"), variableId, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			name = resourceBundle.getString(dataObject.getFirstRow("AUDRuleVariables").get("VARIABLE_DISPLAY_NAME").toString());
		}
		catch(Exception e) {
			e.printStackTrace();			
		}
		return name;
	}
	
	/**
	 * Returns an object with a "values" list of column name/value pairs plus subject, body,
	 * attachments and headers when the message row exists; if no row matches, only an empty
	 * "values" array is returned.
	 */
	public static JSONObject getBody(Long reportId, String id) {
		JSONArray array = new JSONArray();
		JSONObject result = new JSONObject();
		try {

			List<String> firstcolumNames = Arrays.asList("FOLDER_NAME", "SUBJECT", "FROM_RECIPIENTS",
					"TO_RECIPIENTS", "CC_RECIPIENTS", "BCC_RECIPIENTS", "MESSAGE_SIZE", "MESSAGE_CLASS", "IN_REPLYTO",
					"ALLOWED_RESPONSE_ACTIONS", "EFFECTIVE_RIGHTS", "CONVERSATION_ID", "CONVERSATION_TOPIC", "IS_READ",
					"IS_DRAFT", "IS_FROM_ME", "IS_READRECIPT_REQUESTED", "IS_RESEND", "IS_SUBMITTED", "IS_ASSOCIATED",
					"IS_UNMODIFIED", "HAS_ATTACHMENT", "IMPORTANCE", "SENSITIVITY",
					"FLAG", "DATETIME_CREATED", "DATETIME_RECEIVED", "DATATIME_SENT", "ID", "FILE_NAME",
					"INTERNET_MESSAGE_HEADERS","INTERNET_MESSAGE_ID");
			
			List firstValue = new ArrayList();
			
			// First query: the report config joined to its archive policy yields the archive table
			// name and the organisation id; deleted reports match nothing and getFirstRow then
			// throws into the catch.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDREPORTCONFIG"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			Join join = new Join("AUDREPORTCONFIG", "ARCHIVEPOLICY", new String[] { "ARCHIVE_POLICY_ID" },
					new String[] { "ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			
			Criteria criteria = new Criteria(Column.getColumn("AUDREPORTCONFIG", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			criteria = criteria.and(
					new Criteria(Column.getColumn("AUDREPORTCONFIG", "DELETED"), false, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			String tableName = dataObject.getFirstRow("ARCHIVEPOLICY").get("TABLENAME").toString();
			String orgId = dataObject.getFirstRow("AUDREPORTCONFIG").get("ORG_ID").toString();
			
			// Second query reads the single message row from the archive table named by the
			// policy.
			selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			criteria = new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.EQUAL, true);
			
			selectQuery.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(tableName);
				for (int i = 0; i < firstcolumNames.size(); i++) {
					JSONObject val = new JSONObject();
					Object vale = row.get(firstcolumNames.get(i));
					if (vale == null) {
						// Missing columns are shown with the placeholder "-;" rather than omitted.
						vale = "-;";
					}
					val.put("columnName", firstcolumNames.get(i));
					val.put("name", vale.toString());
					array.put(val);
				}
				result.put("subject", row.get("SUBJECT") == null ? "" : row.get("SUBJECT").toString());				
				// parseFromFile deletes the body file after reading it, so a second request for
				// the same message gets "No Data!".
				String bodyValue=parseFromFile(row.get("BODY").toString());
				if(bodyValue.equalsIgnoreCase("No Data!")) {
					result.put("body", "");
					// An empty body adds the pure10 flag only when the organisation has no server
					// whose version starts with "15.".
					if(isOnly10Server(orgId)) {
						result.put("pure10", true);
					}
				}
				else {
					result.put("body", bodyValue);					
				}
				
				String attName="";
				String file_size="";
				if(row.get("FILE_NAME") != null && row.get("FILE_NAME") != "") {
					// Stored lists look like "[a.pdf][b.txt]"; the replacements turn that into
					// "a.pdf,b.txt" for splitting.
					attName = row.get("FILE_NAME").toString().replace("][", ",").replace("[", "").replace("]", "");						
				}
				if(row.get("FILE_SIZE") != null && row.get("FILE_SIZE") != "") {
					file_size = row.get("FILE_SIZE").toString().replace("][", ",").replace("[", "").replace("]",
										"");									
				}
				// Splitting an empty string yields one empty element, so with both lists empty the
				// loop still emits one attachment entry with blank name and size.
				String[] split = attName.split(",");
				String[] size = file_size.split(",");
				JSONArray jsonArray = new JSONArray();
				// Names and sizes are paired by position and stop at the shorter list.
				for (int i=0;i<split.length && i<size.length;i++) {
					JSONObject jsonObject = new JSONObject();
					String name = split[i];
					jsonObject.put("tileName",name);
					// Names over 18 characters keep their first 15 plus "..", so a 20-character
					// name shows as 17 characters, while tileName keeps the full name.
					if (name.length() > 18) {
						name = name.substring(0, 15) + "..";
					}
					jsonObject.put("fileName", name);
					jsonObject.put("fileSize", size[i]);
					jsonObject.put("id", row.get("ID"));
					jsonArray.put(jsonObject);
				}
				result.put("attachment",jsonArray);
				// HAS_ATTACHMENT is read with toString, so a null value throws and the catch
				// returns whatever was filled in so far.
				result.put("hasattachment", Boolean.parseBoolean(row.get("HAS_ATTACHMENT").toString()));
				result.put("msgHeaders", row.get("INTERNET_MESSAGE_HEADERS"));
			}
			result.put("values", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Counts the organisation's servers whose SERVER_VERSION starts with "15." and returns true
	 * when there are none; a failed count leaves zero and so also returns true.
	 */
	public static boolean isOnly10Server(String orgId) {
		int count=0;
		try {
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"15.",QueryConstants.STARTS_WITH));
			count = CommonUtil.getCount("Servers", crit);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return count<=0;
	}
	
	/**
	 * Uses the same two-step report-to-archive-table lookup as getBody; a missing row or column
	 * throws inside the try and yields result false.
	 */
	public static JSONObject downlaodAttachment(Long reportId, String id, String filename) throws Exception {
		JSONObject result = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDREPORTCONFIG"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			Join join = new Join("AUDREPORTCONFIG", "ARCHIVEPOLICY", new String[] { "ARCHIVE_POLICY_ID" },
					new String[] { "ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			
			Criteria criteria = new Criteria(Column.getColumn("AUDREPORTCONFIG", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			criteria = criteria.and(
					new Criteria(Column.getColumn("AUDREPORTCONFIG", "DELETED"), false, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			String tableName = dataObject.getFirstRow("ARCHIVEPOLICY").get("TABLENAME").toString();
			
			selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			criteria = new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.EQUAL, true);
			
			selectQuery.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			Row row = dataObject.getFirstRow(tableName);

			String attName = row.get("FILE_NAME").toString().replace("][", ",").replace("[", "").replace("]", "");						
			String fileLocation = row.get("FILE_DOWNLOADED_LOCATION").toString().replace("][", ",").replace("[", "").replace("]","");	
			String file_size = row.get("FILE_SIZE").toString().replace("][", ",").replace("[", "").replace("]","");	
			
			Long uniqueID = (Long) row.get("UNIQUE_ID");
			String[] split = attName.split(",");
			String[] down = fileLocation.split(",");
			String[] size = file_size.split(",");
			JSONArray jsonArray = new JSONArray();
			String mailAttachment = null;
			// Entries are built only up to the shortest of the name, location and size lists.
			for (int i = 0; i < split.length && i < down.length && i < size.length; i++) {
				JSONObject jsonObject = new JSONObject();
				String name = split[i];
				jsonObject.put("tileName", name);
				if (name.length() > 18) {
					name = name.substring(0, 15) + "..";
				}
				jsonObject.put("fileName", name);
				// Locations containing "mail-attachments" become a relative link from that marker
				// on, so "/x/mail-attachments/1/a.pdf" becomes
				// "../exchange/mail-attachments/1/a.pdf"; other locations get a null link.
				if (down[i].indexOf("mail-attachments") != -1) {
					mailAttachment = "true";
					jsonObject.put("downloadedLocation", "../exchange/" + down[i].substring(down[i].indexOf("mail-attachments")));
				} 
				else {
					mailAttachment = null;
					jsonObject.put("downloadedLocation", mailAttachment);
				}
				jsonObject.put("fileSize", size[i]);
				jsonObject.put("id", row.get("ID"));
				jsonObject.put("uniqueId", String.valueOf(uniqueID));
				jsonObject.put("index", i);
				jsonArray.put(jsonObject);
				deleteFile(down[i]);
			}
			result.put("attachment",jsonArray);
			result.put("result", true);
			// The overall result reflects only the last entry: it is true when the last location
			// held "mail-attachments" and false otherwise, including when no entries were built.
			if(mailAttachment == null) {
				result.put("result", false);
			}
		} catch (Exception e) {
			result.put("result", false);
			e.printStackTrace();
		}
		return result;
	}
	
	public static void deleteFile(String filePath) throws Exception{
	}
	
	/**
	 * Resolves the path through the whitelisted-path helper; a rejected or unreadable path yields
	 * the sentinel "No Data!", which getBody checks for.
	 */
	public static String parseFromFile(String filePath) {
		File file = null;
		try {
			file = SecurityFileUtil.getFile(filePath, CommonUtil.getWhiteListedPaths());
		} catch (IOException | BaseStatusCode e1) {
			e1.printStackTrace();
			return "No Data!";
		}
		BufferedReader br;
		String sCurrentLine;
		String finalLine = "";
		try {
			br = new BufferedReader(new FileReader(file));
			while ((sCurrentLine = br.readLine()) != null) {
				// Lines are joined with no separator, so line breaks in the file are dropped.
				finalLine = finalLine + sCurrentLine;
			}
			br.close();
			// The file is deleted after a successful read, making the body readable only once.
			file.delete();
			try {
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
				// outside MSSQL the stored body is wrapped in one extra character on each side
				if ((!dbServerName.equalsIgnoreCase("mssql"))&&(finalLine.length()>2))
					finalLine = finalLine.substring(1, finalLine.length() - 1);
				// A body that is empty after trimming also maps to the "No Data!" sentinel. For
				// example, outside MSSQL the content "'abc'" becomes "abc".
				if(!finalLine.equals(""))
					return finalLine;
				else
					return "No Data!";
			}catch (Exception e) {
				e.printStackTrace();
				return "No Data!";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "No Data!";
		}
	}
	
	/**
	 * Builds three key/value entries, for selected mailboxes, selected folders and search
	 * criteria, only when the report has action details; otherwise, or when any step throws, the
	 * array is empty.
	 */
	public static JSONArray getCSAdditionalProperties(Long reportId) {
		JSONArray additionalDetails = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			DataObject monitorDataObject = AuditReportConfigView.getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
			
			Long inputId = (Long) monitorRow.get("INPUT_ID");
			Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9l);
			// Comma-separated folder names get a space after each comma for display, so
			// "Inbox,Sent" becomes "Inbox, Sent".
			String folderSpanvalue = CustomReport.getTextInput(inputdataID).replaceAll(",", ", ");
			
			JSONObject jsonObject = AuditReportConfigView.getSelectedList(monitorId);
			JSONArray json = jsonObject.getJSONArray("Mailbox").getJSONObject(0).getJSONArray("selectedValues");
			// Joins the first Mailbox entry's selected values with ", " and strips the quotes that
			// the JSON join adds around strings.
			String mailboxes = json.join(", ").replaceAll("\"", "");
			
			Long categoryId = AuditCategoryHandler.getCategoryIdFromName("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports");
			// Display names here come straight from the category's variable table, not from the
			// resource bundle used by getVariableName.
			HashMap<Long, Hashtable> variablesList = AuditCategoryHandler.getInstance().getCategoryObject(categoryId)
					.getVariableIdVsList();
			JSONObject actionDetails = ContentSearchProfile.getActionDetails(reportId);
			if (!actionDetails.isEmpty()) {
				// Reads the single "0" group written by getActionDetails.
				JSONObject dataModel = actionDetails.getJSONObject("ACTION_GROUPS").getJSONObject("0");
				JSONObject rules = dataModel.getJSONObject("GROUP_RULES");

				StringBuilder searchCriteria = new StringBuilder();

				// The criteria text starts with the group's logical operator word, then puts each
				// rule on its own "<br>" line as index, variable name, operator and quoted value.
				searchCriteria.append(dataModel.get("OPERATOR"));
				Iterator<String> itr = rules.keys();
				while (itr.hasNext()) {
					searchCriteria.append("<br>");
					String key = itr.next();

					JSONObject rule = (JSONObject) rules.get(key);

					searchCriteria.append(rule.optString("RULE_INDEX"));
					searchCriteria.append(".");
					searchCriteria.append(" ");
					// The casts to Long and Integer expect the types the persistence rows
					// returned; a mismatch throws and the whole array is left empty.
					searchCriteria.append(variablesList.get((Long) rule.get("VARIABLE_ID")).get("VARIABLE_DISPLAY_NAME"));
					searchCriteria.append(" ");
					searchCriteria.append(ActionConstants.getStringOperation((Integer) rule.get("REL_OPERATOR")));
					searchCriteria.append(" ");
					String value = (String) rule.get("VALUE_TEXT");
					// Rules whose value text is empty are listed without a quoted value; the value
					// is HTML-escaped because the result is joined with markup.
					if (!"".equals(value)) {
						searchCriteria.append(CommonUtil.htmlEscape("\"" + value + "\""));
					}
				}

				
				JSONObject object = new JSONObject();
				object.put("key", "erp_hdt_audit_selected_mailboxes");
				object.put("value", mailboxes);
				additionalDetails.put(object);
				
				object = new JSONObject();
				object.put("key", "erp_hdt_audit_selected_folders");
				object.put("value", folderSpanvalue);
				additionalDetails.put(object);
				
				object = new JSONObject();
				object.put("key", "erp_hdt_audit_search_criteria");
				object.put("value", searchCriteria.toString());
				additionalDetails.put(object);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return additionalDetails;
	}
}
