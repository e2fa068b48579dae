/*
 * Stores, copies, reads and edits audit actions, each kept as one AUDAction row with AUDGroup rows
 * under it, AUDRule rows under each group, and optional AUDCorrelationRules rows. Callers pass an
 * action as a HashMap keyed by column names plus ACTION_GROUPS, a map of group maps whose
 * GROUP_RULES hold rule maps of strings. saveAction and updateAction turn that map into rows
 * through addActionGroups and getCorrelationRow. getActionDetails turns the rows back into
 * Hashtables ordered by group priority. New child rows point at their parent's unique-value
 * holder, so a new tree can be added in one call. The file also computes a padded maximum database
 * size in gigabytes and rewrites one alert threshold.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only static methods and keeps no state of its own between calls.
 */
public class AuditActionHandler {
	
	/**
	 * Inserts a new action from actionMap and returns its generated ACTION_ID, or null if any step
	 * throws, because the exception is printed and swallowed. The map needs ACTION_NAME,
	 * ACTION_DESCRIPTION, CATEGORY_ID, a non-null USE_ADV_CORRELATIONS and ACTION_GROUPS. It also
	 * needs TIME_INTERVAL and correlationVariables when correlation is on.
	 */
	public static Long saveAction(HashMap actionMap){
		Long actionId = null;
		try{
			DataObject actionDataObject = CommonUtil.getPersistence().constructDataObject();
			Row actionRow = new Row("AUDAction");
			actionRow.set("ACTION_NAME",(String)actionMap.get("ACTION_NAME"));
			actionRow.set("ACTION_DESCRIPTION",(String)actionMap.get("ACTION_DESCRIPTION"));
			actionRow.set("CATEGORY_ID",(Long)actionMap.get("CATEGORY_ID"));
			
			//Adding Correlation Values
			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");
			// Before the add, ACTION_ID holds a UniqueValueHolder rather than an id. The
			// correlation rows and groups take this holder as their ACTION_ID, so they point at
			// the id that is generated when the data object is added.
			UniqueValueHolder actionIDHolder = (UniqueValueHolder)actionRow.get("ACTION_ID");
			if(useAdvCorrelations){
				actionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				actionRow.set("TIME_INTERVAL",(Long)actionMap.get("TIME_INTERVAL"));
				// 102 is written whenever advanced correlation is on. updateAction writes 101 when
				// it is turned off.
				actionRow.set("OPERATOR",102);
				ArrayList rowList = getCorrelationRow(actionMap,actionIDHolder);
				for(Object object:rowList){
					Row row = (Row)object;
					actionDataObject.addRow(row);
				}
			}
			actionDataObject.addRow(actionRow);
			// Groups and rules go into the same data object, so a failure here stops the method
			// before anything reaches the database.
			if(!addActionGroups(actionMap,actionDataObject,actionIDHolder)){
				throw new Exception("Error in adding action groups");
			}
			// One add writes the action, its correlation rows, groups and rules together.
			CommonUtil.getPersistence().add(actionDataObject);
			// After the add, the column holds the generated Long, which is what the cast expects.
			actionId = (Long)actionRow.get("ACTION_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionId;
	}
	
	
	/**
	 * Updates the existing action to the Audit Action table based on the action Id
	 * @param actionMap
	 * @param actionId
	 */
	public static void saveAction(HashMap actionMap,Long actionId){
		try{
			DataObject actionDataObject = CommonUtil.getPersistence().get("AUDAction", new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId,QueryConstants.EQUAL));
			Row actionRow = actionDataObject.getFirstRow("AUDAction");
			actionRow.set("ACTION_NAME",(String)actionMap.get("ACTION_NAME"));
			actionRow.set("ACTION_DESCRIPTION",(String)actionMap.get("ACTION_DESCRIPTION"));
			actionRow.set("CATEGORY_ID",(Long)actionMap.get("CATEGORY_ID"));
			
			//Adding Correlation Values
			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");
			// The row is already stored here, so ACTION_ID is a real Long and new child rows point
			// at it directly instead of at a holder.
			Long actionIDHolder = (Long)actionRow.get("ACTION_ID");
			if(useAdvCorrelations){
				actionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				actionRow.set("TIME_INTERVAL",(Long)actionMap.get("TIME_INTERVAL"));
				actionRow.set("OPERATOR",102);
				ArrayList rowList = getCorrelationRow(actionMap,actionIDHolder);
				for(Object object:rowList){
					Row row = (Row)object;
					actionDataObject.addRow(row);
				}
			}
			
			actionDataObject.updateRow(actionRow);
			if(!addActionGroups(actionMap,actionDataObject,actionIDHolder)){
				throw new Exception("Error in adding action groups");
			}
			// The old groups and, with advanced correlation, the old correlation rows are deleted by
			// their own calls before the data object is saved, so the rows added above replace them
			// rather than sit beside them.
			if(useAdvCorrelations && !deleteCorrelationRows(actionId)){
				throw new Exception("Error in deleting correlation rules");
			}
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId,QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(actionDataObject);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the correlation rule rows for the given action and returns them
	 * @param actionMap
	 * @param actionId
	 * @return
	 */
	public static ArrayList getCorrelationRow(HashMap actionMap,Object actionId){
		ArrayList rowList = new ArrayList();
		try{
			ArrayList correlationVariables = (ArrayList)actionMap.get("correlationVariables");
			for(Object object:correlationVariables){
				Row row = new Row("AUDCorrelationRules");
				row.set("ACTION_ID",actionId);
				row.set("VARIABLE_ID",Long.parseLong((String)object));
				rowList.add(row);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Deletes the rows from the database based on the action id for the AUDCorrelationRules
	 * @param actionId
	 * @return
	 */
	public static boolean deleteCorrelationRows(Object actionId){
		boolean isDeleted = false;
		try{
			Criteria deleteCriteria = new Criteria(Column.getColumn("AUDCorrelationRules", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(deleteCriteria);
			isDeleted = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return isDeleted;
	}
	/**
	 * Adds the groups of conditions to the dataobject
	 * @param actionMap 
	 * @param dataObject - Dataobject to which the groups of conditions to be added
	 * @param actionId - Action id with which it is associated
	 * @return
	 */
	public static boolean addActionGroups(HashMap actionMap,DataObject dataObject,Object actionId){
		try{
			HashMap actionGroupsMap = (HashMap)actionMap.get("ACTION_GROUPS");
			
			Set groupKeySet = actionGroupsMap.keySet();
			// Priorities are numbered from 1 in HashMap iteration order, not by group key. With
			// three groups they get 1, 2 and 3 in whatever order the key set yields.
			// getActionDetails later sorts groups by this number.
			int priorityId = 1;
			boolean isAdminAudit = false;
			Long subCatId = AuditCategoryHandler.getSubCategoryId((Long)actionMap.get("CATEGORY_ID"));
			HashMap newAdminAudRuleList = new HashMap();
			// Sub-category 76 turns on a side effect: each group's rule values and variable ids
			// are also passed to PowerShellOrgDBHandler.addCmdlets.
			if(subCatId.compareTo(76L) == 0) {
				isAdminAudit = true;
			}

			for(Iterator iterator = groupKeySet.iterator();iterator.hasNext();){
				String groupKey = (String)iterator.next();		
				// A fresh map for each group, so addCmdlets receives only the rules of the current
				// group.
				newAdminAudRuleList = new HashMap();
				HashMap groupMap = (HashMap)actionGroupsMap.get(groupKey);
				Row groupRow = new Row("AUDGroup");
				groupRow.set("GROUP_NAME",(String)groupMap.get("GROUP_NAME"));
				groupRow.set("ACTION_ID",actionId);
				groupRow.set("PRIORITY_ID",priorityId++);
				
				if(groupMap.get("LOG_SOURCE") != null){
					groupRow.set("LOG_SOURCE",(String)groupMap.get("LOG_SOURCE"));
				}
				else{
					// A group with no LOG_SOURCE in the map is stored with the value Security.
					groupRow.set("LOG_SOURCE","Security");
				}
				
				String string = (String)groupMap.get("OPERATOR");
				if(string != null)
				{
					// OPERATOR arrives as a string. A non-numeric value throws, and the whole
					// method returns false.
					groupRow.set("OPERATOR",Integer.parseInt(string));
				}
				
				// Rules point at this holder so they pick up the group's generated id when the
				// rows are added.
				UniqueValueHolder groupIDHolder = (UniqueValueHolder)groupRow.get("GROUP_ID");
				
				HashMap rulesMap = (HashMap)groupMap.get("GROUP_RULES");
				Set rulesKeySet = rulesMap.keySet();
				for(Iterator ruleIterator = rulesKeySet.iterator();ruleIterator.hasNext();){
					String ruleKey = (String)ruleIterator.next();
					HashMap ruleDetailsMap = (HashMap)rulesMap.get(ruleKey);
					Row ruleRow = new Row("AUDRule");
					ruleRow.set("OPERATOR",Integer.parseInt((String)ruleDetailsMap.get("REL_OPERATOR")));
					ruleRow.set("VARIABLE_ID",Long.parseLong((String)ruleDetailsMap.get("VARIABLE_ID")));
					ruleRow.set("VALUE",(String)ruleDetailsMap.get("VALUE_TEXT"));
					ruleRow.set("GROUP_ID",groupIDHolder);
					dataObject.addRow(ruleRow);
					// The map is keyed by VALUE_TEXT. Two rules with the same value text keep only
					// the later variable id here, though both rule rows are still added.
					newAdminAudRuleList.put((String)ruleDetailsMap.get("VALUE_TEXT"), Long.parseLong((String)ruleDetailsMap.get("VARIABLE_ID")));
				}
				// Groups whose map had no OPERATOR default to 101.
				if(groupRow.get("OPERATOR") == null){
					groupRow.set("OPERATOR",101);
				}
				dataObject.addRow(groupRow);
				if(isAdminAudit && newAdminAudRuleList!=null && !newAdminAudRuleList.isEmpty()){
					PowerShellOrgDBHandler.addCmdlets(newAdminAudRuleList);
				}
			}
			return true;
		}catch(Exception e){
			// Rows added before the failure stay in the data object. saveAction and updateAction
			// check this result and do not save them.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Copies the records for the actionId and also inserts the given actionName to the DB
	 * @param actionId
	 * @param actionName
	 * @return
	 */
	public static boolean copyAction(Long actionId,String actionName){
		boolean status = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDAction");
			tablesList.add("AUDGroup");
			tablesList.add("AUDRule");
			tablesList.add("AUDCorrelationRules");
			
			ArrayList leftJoinList = new ArrayList();
			// Only AUDCorrelationRules is outer-joined. Groups and rules are joined as required.
			leftJoinList.add("AUDCorrelationRules");
			
			DataObject dataObject = CommonUtil.getPersistence().get(tablesList,leftJoinList, criteria);
			DataObject toBeAddedDataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row actionRow = dataObject.getRow("AUDAction");
			Row toBeAddedActionRow = new Row("AUDAction");
			toBeAddedActionRow.set("ACTION_NAME",actionName);
			toBeAddedActionRow.set("ACTION_DESCRIPTION", actionRow.get("ACTION_DESCRIPTION"));
			toBeAddedActionRow.set("CATEGORY_ID", actionRow.get("CATEGORY_ID"));
			
			//Adding correlation fields
			Boolean useAdvCorrelations = (Boolean)actionRow.get("USE_ADV_CORRELATIONS");
			UniqueValueHolder actionIDHolder = (UniqueValueHolder)toBeAddedActionRow.get("ACTION_ID");
			// Unboxing means the stored action must have USE_ADV_CORRELATIONS set. When it is
			// false, the copy leaves out the correlation columns and rows.
			if(useAdvCorrelations){
				toBeAddedActionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				toBeAddedActionRow.set("TIME_INTERVAL",(Long)actionRow.get("TIME_INTERVAL"));
				toBeAddedActionRow.set("OPERATOR",102);
	
				Iterator rowIterator = dataObject.getRows("AUDCorrelationRules");
				while(rowIterator.hasNext()){
					Row correlationRow = (Row)rowIterator.next();
					Row toBeAddedCorrelationRow = new Row("AUDCorrelationRules");
					
					toBeAddedCorrelationRow.set("ACTION_ID", actionIDHolder);
					toBeAddedCorrelationRow.set("VARIABLE_ID", correlationRow.get("VARIABLE_ID"));
					toBeAddedCorrelationRow.set("CORRELATION_OPERATOR", correlationRow.get("CORRELATION_OPERATOR"));
					toBeAddedDataObject.addRow(toBeAddedCorrelationRow);
				}
			}
			toBeAddedDataObject.addRow(toBeAddedActionRow);
			
			// Groups are linked to the new action through its holder rather than a stored id, so
			// they receive the copy's generated ACTION_ID.
			UniqueValueHolder actionValueHolder = (UniqueValueHolder)toBeAddedActionRow.get("ACTION_ID");
			
			for(Iterator groupItr  = dataObject.getRows("AUDGroup");groupItr.hasNext();){
				Row groupRow = (Row)groupItr.next();
				Row toBeAddedGroupRow = new Row("AUDGroup");
				toBeAddedGroupRow.set("GROUP_NAME", groupRow.get("GROUP_NAME"));
				toBeAddedGroupRow.set("OPERATOR", groupRow.get("OPERATOR"));
				toBeAddedGroupRow.set("LOG_SOURCE", groupRow.get("LOG_SOURCE"));
				toBeAddedGroupRow.set("ACTION_ID", actionValueHolder);
				toBeAddedGroupRow.set("PRIORITY_ID", groupRow.get("PRIORITY_ID"));
				UniqueValueHolder groupValueHolder = (UniqueValueHolder)toBeAddedGroupRow.get("GROUP_ID");
				
				Long groupId = (Long)groupRow.get("GROUP_ID");
				// Rules are picked out of the fetched data object by the old GROUP_ID, then linked
				// to the new group through its holder.
				Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);
				for(Iterator ruleItr  = dataObject.getRows("AUDRule",groupCriteria);ruleItr.hasNext();){
					Row ruleRow = (Row)ruleItr.next();
					
					Row toBeAddedRuleRow = new Row("AUDRule");
					toBeAddedRuleRow.set("GROUP_ID", groupValueHolder);
					toBeAddedRuleRow.set("VARIABLE_ID", ruleRow.get("VARIABLE_ID"));
					toBeAddedRuleRow.set("OPERATOR", ruleRow.get("OPERATOR"));
					toBeAddedRuleRow.set("VALUE", ruleRow.get("VALUE"));
					
					toBeAddedDataObject.addRow(toBeAddedRuleRow);
				}
				toBeAddedDataObject.addRow(toBeAddedGroupRow);
			}
		CommonUtil.getPersistence().add(toBeAddedDataObject);
		status = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Updates the existing action in the DB based on the action id
	 * @param actionMap
	 * @param actionId
	 */
	public static void updateAction(HashMap actionMap,Long actionId){
		try{
			Criteria updateCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			DataObject updateDO = CommonUtil.getPersistence().get("AUDAction", updateCriteria);
			Row updateRow = updateDO.getRow("AUDAction");
			updateRow.set("ACTION_NAME", ((String)actionMap.get("ACTION_NAME")));
			updateRow.set("ACTION_DESCRIPTION", ((String)actionMap.get("ACTION_DESCRIPTION")));
			
			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");
			if(useAdvCorrelations){
				updateRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				updateRow.set("TIME_INTERVAL",(Long)actionMap.get("TIME_INTERVAL"));
				updateRow.set("OPERATOR",102);
				
				// New correlation rows are added only after the old ones were deleted. If the
				// delete fails, the old rows stay and the new list is dropped.
				if(deleteCorrelationRows(actionId)){
					DataObject correlationDO = CommonUtil.getPersistence().constructDataObject();
					ArrayList rowList = getCorrelationRow(actionMap,actionId);
					for(Object object : rowList){
						Row row = (Row)object;
						correlationDO.addRow(row);
					}
					CommonUtil.getPersistence().add(correlationDO);
				}
			}else{
				updateRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				updateRow.set("OPERATOR",101);
				// Turning correlation off resets TIME_INTERVAL to 0 and OPERATOR to 101. It also
				// removes the stored correlation rows without checking whether that delete worked.
				updateRow.set("TIME_INTERVAL",0);
				deleteCorrelationRows(actionId);
			}
			updateDO.updateRow(updateRow);
			CommonUtil.getPersistence().update(updateDO);
			DataObject groupDO = CommonUtil.getPersistence().constructDataObject();
			
			// Groups are replaced only when the new ones were built and the old ones deleted. If
			// either fails, the old groups stay and the new ones are not added.
			if(addActionGroups(actionMap,groupDO,actionId) && deleteActionGroups(actionId)){
				CommonUtil.getPersistence().add(groupDO);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes all the action groups which are associated with this action
	 * @param actionId
	 * @return
	 */
	public static boolean deleteActionGroups(Long actionId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean deleteAction(Long actionId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads an action back into a Hashtable close to the map the save methods read, with names
	 * translated through the resource bundle. ACTION_GROUPS becomes a priority-ordered list, and
	 * rule values come under VALUE. Any failure is printed and rethrown wrapped, unlike the other
	 * methods here.
	 */
	public static Hashtable getActionDetails(Long actionId) throws Exception{
		Hashtable actionTable = new Hashtable();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			
			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDAction");
			tablesList.add("AUDGroup");
			tablesList.add("AUDRule");
			tablesList.add("AUDRuleVariables");
			tablesList.add("AUDCorrelationRules");
			
			ArrayList leftJoinList = new ArrayList();
			// Every child table is outer-joined, so an action without groups or correlation rows
			// is still read.
			leftJoinList.add("AUDGroup");
			leftJoinList.add("AUDRule");
			leftJoinList.add("AUDRuleVariables");
			leftJoinList.add("AUDCorrelationRules");
			
			DataObject actionDataObject = CommonUtil.getPersistence().get(tablesList,leftJoinList, criteria);
		
			Row actionRow = actionDataObject.getRow("AUDAction");
			
			actionTable.put("CATEGORY_ID", actionRow.get("CATEGORY_ID"));
			actionTable.put("ACTION_ID", actionId);
			// ACTION_NAME, ACTION_DESCRIPTION and GROUP_NAME are stored as resource-bundle keys. A
			// missing key throws, and the read fails with an exception.
			actionTable.put("ACTION_NAME", rb.getString((String)actionRow.get("ACTION_NAME")));
			actionTable.put("ACTION_DESCRIPTION", rb.getString((String)actionRow.get("ACTION_DESCRIPTION")));
			
			//For Adding advance correlations field to the table
			Boolean useAdvCorrelations = (Boolean)actionRow.get("USE_ADV_CORRELATIONS");
			actionTable.put("USE_ADV_CORRELATIONS",useAdvCorrelations);
			// Hashtable rejects null values. A null CATEGORY_ID, TIME_INTERVAL, OPERATOR or VALUE
			// makes put throw, and the whole read fails.
			actionTable.put("TIME_INTERVAL",actionRow.get("TIME_INTERVAL"));
			
			if(useAdvCorrelations){
				Criteria correlationRuleCriteria = new Criteria(Column.getColumn("AUDCorrelationRules", "ACTION_ID"), actionId, QueryConstants.EQUAL);
				ArrayList correlationVarList = new ArrayList();
				// Correlation variables come back as stored Long ids, whereas the save methods
				// expect numeric strings in this list.
				for(Iterator correlationRuleIterator = actionDataObject.getRows("AUDCorrelationRules",correlationRuleCriteria);correlationRuleIterator.hasNext();){
					Row correlationRuleRow = (Row)correlationRuleIterator.next();
					correlationVarList.add(correlationRuleRow.get("VARIABLE_ID"));
				}
				actionTable.put("correlationVariables", correlationVarList);
			}
			
			Criteria actionCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			
			ArrayList groupsList = new ArrayList();
			
			// The TreeMap orders groups by PRIORITY_ID. Read with priorities 2, 1 and 3, they come
			// out as 1, 2, 3. If two groups share a priority, only the last one read is kept.
			TreeMap treeMap = new TreeMap();
			for(Iterator groupIterator = actionDataObject.getRows("AUDGroup",actionCriteria);groupIterator.hasNext();){
				Row groupRow = (Row)groupIterator.next();
				Hashtable groupTable = new Hashtable();
				Long groupId = (Long)groupRow.get("GROUP_ID");
				
				Integer priorityId = (Integer)groupRow.get("PRIORITY_ID");
				groupTable.put("GROUP_ID",groupId);
				groupTable.put("GROUP_NAME",rb.getString((String)groupRow.get("GROUP_NAME")));
				groupTable.put("LOGIC_OPERATOR", groupRow.get("OPERATOR"));
				groupTable.put("PRIORITY_ID", priorityId);
				Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);
				ArrayList rulesList = new ArrayList();
				for(Iterator rowIterator = actionDataObject.getRows("AUDRule",groupCriteria);rowIterator.hasNext();){
					Row ruleRow = (Row)rowIterator.next();	
					Hashtable ruleTable = new Hashtable();
					Long ruleId = (Long)ruleRow.get("RULE_ID");
					ruleTable.put("RULE_ID", ruleId) ;
					Long variableId = (Long)ruleRow.get("VARIABLE_ID");
					ruleTable.put("VARIABLE_ID", variableId);

					ruleTable.put("REL_OPERATOR", ruleRow.get("OPERATOR"));
					ruleTable.put("VALUE", ruleRow.get("VALUE"));
					rulesList.add(ruleTable);
				}
				groupTable.put("GROUP_RULES",rulesList);
				treeMap.put(priorityId,groupTable);
			}
			
			
			for(Iterator iterator  = treeMap.entrySet().iterator();iterator.hasNext();){
				Map.Entry entry = (Map.Entry)iterator.next();
				groupsList.add((Hashtable)entry.getValue());
			}
			actionTable.put("ACTION_GROUPS",groupsList);
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("Error in Getting Action Details", e);
		}
		return actionTable;
	}
	
	/**
	 * Takes the largest EDB_SIZE plus STM_SIZE in tableName and divides it by 1073741824 (2^30).
	 * It rounds the result to two places, adds 10 percent and rounds again. Returns 0.0 if there
	 * is no row or on any error.
	 */
	public static Double getMaxDatabaseSize(String tableName)
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			String query  = "SELECT MAX(EDB_SIZE+STM_SIZE) FROM " + tableName;
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = QueryUtil.executeQuery("result:",stmt,query);
			// MAX over an empty table gives one row holding NULL, which getLong reads as 0, so the
			// result is then 0.0.
			if (rs.next())
			{
				Long size = rs.getLong(1);
				// Locale.ROOT keeps the decimal separator a dot, so the formatted string parses
				// back with new Double. A comma-decimal locale would make that parse throw.
				DecimalFormat f = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				// The division is done in float, so only about seven significant digits survive
				// before rounding.
				String formattedValue = f.format((size/1073741824.0f));
				Double newVal = new Double(formattedValue);
				// Example: 5368709120 gives 5.00, plus 0.50 is 5.5, and that is returned as 5.5.
				newVal = newVal + (newVal * 10.0)/100; //adding 10 percentage to the max size;
				return new Double(f.format(newVal));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally  {
			
			// Closes whatever was opened, whether the query succeeded or failed.
			DBUtil.safeClose(rs, stmt, conn);
		}
		return 0.0;
	}
	
	/**
	 * Follows a chain of first rows: the report config of catId, its alert profile, that profile's
	 * first action, the action's first group and the group's first rule. It then writes threshold
	 * into that rule's VALUE. A missing link throws into the catch, which prints the error and
	 * returns before anything is written.
	 */
	public static void setThresholdForAlert(String threshold,Long catId)
	{
		try{
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig","CATEGORY_ID"),catId,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",c);
			Row r  = dobj.getFirstRow("AUDReportConfig");
			Long reportId = (Long)r.get("REPORT_ID");
			
			c = new Criteria(Column.getColumn("AUDAlertMonitorsMap","REPORT_ID"),reportId,QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("AUDAlertMonitorsMap",c);
			r  = dobj.getFirstRow("AUDAlertMonitorsMap");
			Long alertId = (Long)r.get("ALERT_PROFILE_ID");
			
			c = new Criteria(Column.getColumn("AUDAlertActionsMap","ALERT_PROFILE_ID"),alertId,QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap",c);
			r  = dobj.getFirstRow("AUDAlertActionsMap");
			Long actionId = (Long)r.get("ACTION_ID");
			
			c = new Criteria(Column.getColumn("AUDGroup","ACTION_ID"),actionId,QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("AUDGroup",c);
			r  = dobj.getFirstRow("AUDGroup");
			Long groupId = (Long)r.get("GROUP_ID");
			
			c = new Criteria(Column.getColumn("AUDRule","GROUP_ID"),groupId,QueryConstants.EQUAL);
			dobj = CommonUtil.getPersistence().get("AUDRule",c);
			r  = dobj.getFirstRow("AUDRule");
			String val = (String)r.get("VALUE");
			r.set("VALUE", threshold);
			dobj.updateRow(r);
			CommonUtil.getPersistence().update(dobj);
			//Once the threshold is updated below code need to be executed so that the profile gets reloaded from the database
			//the below piece of code will ensure same
			AlertProfileManager apm = AlertProfileManager.getInstance();
			// The reload runs only after the update call returns. If the update throws, the reload
			// is skipped.
			apm.updateProfileAlertActionList(alertId);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
