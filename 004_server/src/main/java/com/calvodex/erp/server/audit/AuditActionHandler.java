/*
 * Stores, copies, edits, reads and deletes audit actions held in the AUDAction table and the
 * AUDGroup, AUDRule and AUDCorrelationRules rows that hang off each action, all through the shared
 * CommonUtil persistence layer. An action is described by a HashMap whose ACTION_GROUPS entry maps
 * keys to group maps, and each group map's GROUP_RULES entry maps keys to rule maps.
 * addActionGroups and getCorrelationRow turn these into unsaved rows that saveAction and
 * updateAction then persist. Newly built child rows point at their parent through the
 * UniqueValueHolder of an unsaved row, so parent and children must go in one DataObject. The
 * remaining helpers read rule variables and options, check name clashes, size a table and push a
 * threshold into a rule.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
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

import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state, so each call works only on its arguments
 * and the database.
 */
public class AuditActionHandler {

	/**
	 * Creates a new action from actionMap and returns its generated ACTION_ID, or null if any step
	 * throws, because the exception is caught and printed. The action, correlation, group and rule
	 * rows are written by one add call, so a failure while building them writes nothing.
	 */
	public static Long saveAction(HashMap actionMap)
	{
		Long actionId = null;
		try
		{
			DataObject actionDataObject = CommonUtil.getPersistence().constructDataObject();
			Row actionRow = new Row("AUDAction");
			actionRow.set("ACTION_NAME", (String)actionMap.get("ACTION_NAME"));
			actionRow.set("ACTION_DESCRIPTION", (String)actionMap.get("ACTION_DESCRIPTION"));
			Long categoryId = (Long)actionMap.get("CATEGORY_ID");
			Category categoryObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			// A category whose dependency is AUDIT_DC and whose collection method is EVENTLOG,
			// both compared ignoring case, marks the action with MACHINE_TYPE DomainController. An
			// unknown CATEGORY_ID makes categoryObj null, the call throws, and the method returns
			// null.
			if(categoryObj.getDependency().equalsIgnoreCase("AUDIT_DC") && categoryObj.getCollectionMethod().equalsIgnoreCase("EVENTLOG"))
			{
			    actionRow.set("MACHINE_TYPE", "DomainController");
			}
			actionRow.set("CATEGORY_ID", categoryId);
			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");
			// The action row is not saved yet, so ACTION_ID holds a UniqueValueHolder rather than
			// a number. Setting this holder on the correlation and group rows links them to the
			// action's ID once it is generated.
			UniqueValueHolder actionIDHolder = (UniqueValueHolder)actionRow.get("ACTION_ID");
			// A null USE_ADV_CORRELATIONS entry cannot be unboxed here, so callers must always
			// supply the flag. When it is true, OPERATOR is forced to 102 and one correlation row
			// is built for each entry in correlationVariables.
			if(useAdvCorrelations) {
			    actionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
			    actionRow.set("TIME_INTERVAL", (Long)actionMap.get("TIME_INTERVAL"));
			    actionRow.set("OPERATOR", Integer.valueOf(102));
			    ArrayList rowList = getCorrelationRow(actionMap, actionIDHolder);
			    Row row;
                for (Object aRowList : rowList) {
                    row = (Row) aRowList;
                    actionDataObject.addRow(row);
                }
			    // REMARK_TYPE is stored only together with a parserClass. A REMARK_TYPE given
			    // without a parserClass is ignored.
			    String parserClassName = (String)actionMap.get("parserClass");
			    if(parserClassName != null) {
			        actionRow.set("GET_EVENT_TABLE_CLASS", parserClassName);
					String remarkType = (String)actionMap.get("REMARK_TYPE");
					if(remarkType != null) {
					    actionRow.set("REMARK_TYPE", remarkType);
					}
			    }
			}
			actionDataObject.addRow(actionRow);
			// Group and rule rows are added to the same DataObject. If building them fails, the
			// exception skips the add below, so no partial action is saved.
			if(!addActionGroups(actionMap, actionDataObject, actionIDHolder)) {
				throw new Exception("Error in adding action groups");
			}

			CommonUtil.getPersistence().add(actionDataObject);
			// After the add, ACTION_ID on the row holds the generated Long, which replaces the
			// placeholder read earlier.
			actionId = (Long) actionRow.get("ACTION_ID");
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return actionId;
	}

	/**
	 * Rewrites an existing action in place from actionMap, using the same field rules as the
	 * create variant. Unlike that variant it returns nothing, and failures are only printed.
	 */
	public static void saveAction(HashMap actionMap, Long actionId)
	{
		try
		{
			// getFirstRow returns the single action with this ID. If the ID does not exist, the
			// set calls that follow fail and nothing is written.
			DataObject actionDataObject = CommonUtil.getPersistence().get
			("AUDAction",new Criteria(Column.getColumn("AUDAction","ACTION_ID"),actionId,QueryConstants.EQUAL));
			Row actionRow = actionDataObject.getFirstRow("AUDAction");
			actionRow.set("ACTION_NAME", (String)actionMap.get("ACTION_NAME"));
			actionRow.set("ACTION_DESCRIPTION", (String)actionMap.get("ACTION_DESCRIPTION"));
			Long categoryId = (Long)actionMap.get("CATEGORY_ID");
            Category categoryObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
            if(categoryObj.getDependency().equalsIgnoreCase("AUDIT_DC") && categoryObj.getCollectionMethod().equalsIgnoreCase("EVENTLOG"))
            {
                actionRow.set("MACHINE_TYPE", "DomainController");
            }
            actionRow.set("CATEGORY_ID", categoryId);
			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");
			// The row already exists, so its ID is a real Long, and the new correlation and group
			// rows receive the number itself rather than a holder.
			Long actionIDHolder = (Long) actionRow.get("ACTION_ID");
			if(useAdvCorrelations)
			{
			    actionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
			    actionRow.set("TIME_INTERVAL", (Long)actionMap.get("TIME_INTERVAL"));
			    actionRow.set("OPERATOR", Integer.valueOf(102));
			    ArrayList rowList = getCorrelationRow(actionMap, actionIDHolder);
			    Row row;
                for (Object aRowList : rowList) {
                    row = (Row) aRowList;
                    actionDataObject.addRow(row);
                }
			    String parserClassName = (String)actionMap.get("parserClass");
			    if(parserClassName != null) {
			        actionRow.set("GET_EVENT_TABLE_CLASS",parserClassName);
					String remarkType = (String)actionMap.get("REMARK_TYPE");
					if(remarkType != null) {
					    actionRow.set("REMARK_TYPE", remarkType);
					}
			    }
			}
			// The correlation, group and rule rows added to actionDataObject are not written until
			// the final update. This lets the old rows be deleted first, so the rebuilt rows
			// replace them.
			actionDataObject.updateRow(actionRow);
			if(!addActionGroups(actionMap, actionDataObject, actionIDHolder)) {
				throw new Exception("Error in adding action groups");
			}
			// Existing groups and, with advanced correlation, correlation rows are deleted in the
			// database first. The rows rebuilt above therefore replace them rather than adding to them.
			if(useAdvCorrelations && !deleteCorrelationRows(actionId)) {
				throw new Exception("Error in deleting correlation rules");
			}
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AUDGroup","ACTION_ID"), actionId,QueryConstants.EQUAL));

			// One update writes the edited action row together with every rebuilt child row held
			// in actionDataObject.
			CommonUtil.getPersistence().update(actionDataObject);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	}

    /**
     * Builds one unsaved AUDCorrelationRules row for each element of the correlationVariables
     * list, with ACTION_ID set to the given Long or holder. Each element is parsed from its
     * toString, so Long and numeric String values both work. A missing list or a value that cannot
     * be parsed is caught, and the rows built before the failure are returned, which is an empty
     * list when the list itself is missing.
     */
    public static ArrayList getCorrelationRow(HashMap actionMap, Object actionId)
    {
        ArrayList rowList = new ArrayList();
        Row row;
        try
        {
            ArrayList correlationVariables = (ArrayList)actionMap.get("correlationVariables");
            for (Object correlationVariable : correlationVariables) {
                row = new Row("AUDCorrelationRules");
                row.set("ACTION_ID", actionId);
                row.set("VARIABLE_ID", Long.parseLong(correlationVariable.toString()));
                rowList.add(row);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return rowList;
    }

    /**
     * Deletes every correlation row of the action through getPersistenceLite rather than
     * getPersistence. Returns true whenever the delete call does not throw, including when no row
     * matched, so callers use the result only to detect an error.
     */
    public static boolean deleteCorrelationRows(Object actionId)
    {
        boolean isDeleted = false;
        try
        {
            Criteria deleteCriteria = new Criteria(Column.getColumn("AUDCorrelationRules", "ACTION_ID"), actionId, QueryConstants.EQUAL);
            CommonUtil.getPersistenceLite().delete(deleteCriteria);
            isDeleted = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return isDeleted;

    }


	/**
	 * Adds one AUDGroup row for each entry of ACTION_GROUPS, and one AUDRule row for each entry of
	 * that group's GROUP_RULES, to dataObject without saving anything. Returns false instead of
	 * throwing when a map entry is missing or a number cannot be parsed. Rows added before the
	 * failure stay in dataObject, so callers must not persist it after a false result.
	 */
	public static boolean addActionGroups(HashMap actionMap, DataObject dataObject, Object actionId)
	{
		try
		{
			Row groupRow, ruleRow;

			HashMap actionGroupsMap = (HashMap)actionMap.get("ACTION_GROUPS");

			Set groupKeySet = actionGroupsMap.keySet();

			int priorityId = 1;		// Check DB table..stores the priority of group(index)

			boolean isAdminAudit = false;

			// A subcategory ID of 76 switches on the extra step below that passes each group's
			// rule values to PowerShellOrgDBHandler.addCmdlets.
			Long subCatId = AuditCategoryHandler.getSubCategoryId((Long)actionMap.get("CATEGORY_ID"));

			HashMap newAdminAudRuleList = new HashMap();

			if(subCatId.compareTo(Long.valueOf(76L)) == 0)
				isAdminAudit = true;

			// PRIORITY_ID follows the iteration order of the HashMap key set, which is not the
			// insertion order. With three groups, the priorities are 1, 2 and 3 in whatever order
			// the keys come out.
			for (Object groupKeyObj : groupKeySet) {
				String groupKey = (String) groupKeyObj;
				newAdminAudRuleList = new HashMap();
				HashMap groupMap = (HashMap) actionGroupsMap.get(groupKey);
				groupRow = new Row("AUDGroup");
				groupRow.set("GROUP_NAME", (String) groupMap.get("GROUP_NAME"));
				groupRow.set("ACTION_ID", actionId);
				groupRow.set("PRIORITY_ID", Integer.valueOf(priorityId++));
				// A group without LOG_SOURCE defaults to Security.
				if (groupMap.get("LOG_SOURCE") != null) {
					groupRow.set("LOG_SOURCE", (String) groupMap.get("LOG_SOURCE"));
				} else {
					groupRow.set("LOG_SOURCE", "Security");
				}
				// A missing OPERATOR becomes 101. Any other value is wrapped in parentheses unless
				// it already starts with ( and ends with ): AND becomes (AND), while (A OR B)
				// stays as it is. An empty string makes charAt(0) throw, and the method returns
				// false.
				String groupOperator = String.valueOf(groupMap.get("OPERATOR"));
				
				if (groupMap.get("OPERATOR") == null) {
					groupOperator = "101";
				} else {
					if ((groupOperator.charAt(0) == '(') && (groupOperator.charAt(groupOperator.length() - 1) == ')')) {

					} else {
						groupOperator = "(" + groupOperator + ")";
					}
				}
			    if (groupMap.get("IS_DEFAULT") != null) {
				groupRow.set("IS_DEFAULT", groupMap.get("IS_DEFAULT"));
				}

				// The group is unsaved, so its rules are linked through the GROUP_ID holder and
				// not through a number.
				UniqueValueHolder groupIDHolder = (UniqueValueHolder) groupRow.get("GROUP_ID");

				HashMap rulesMap = (HashMap) groupMap.get("GROUP_RULES");

				Set rulesKeySet = rulesMap.keySet();

				for (Object obj : rulesKeySet) {
					String ruleKey = (String) obj;
					HashMap ruleDetailsMap = (HashMap) rulesMap.get(ruleKey);
					ruleRow = new Row("AUDRule");
					String valueText = ruleDetailsMap.get("VALUE_TEXT").toString();
					// REL_OPERATOR, VARIABLE_ID and RULE_INDEX are concatenated with an empty
					// string before parsing. A missing value therefore becomes the text null, the
					// parse throws, and the whole method returns false.
					ruleRow.set("OPERATOR", Integer.valueOf(Integer.parseInt("" + ruleDetailsMap.get("REL_OPERATOR"))));
					ruleRow.set("VARIABLE_ID", Long.valueOf(Long.parseLong("" + ruleDetailsMap.get("VARIABLE_ID"))));
					ruleRow.set("VALUE", valueText);
					ruleRow.set("GROUP_ID", groupIDHolder);
					ruleRow.set("RULE_INDEX", Long.valueOf(Long.parseLong("" + ruleDetailsMap.get("RULE_INDEX"))));
					dataObject.addRow(ruleRow);
					// Each rule value is stored with surrounding asterisks, so Set-Mailbox becomes
					// the key *Set-Mailbox*, mapped to its variable ID. Two rules with the same
					// value in one group leave only the last variable ID. The map is reset for
					// every group.
					newAdminAudRuleList.put("*" + valueText + "*",Long.parseLong(ruleDetailsMap.get("VARIABLE_ID").toString()));
				}

				// The operator text is converted only after all rules are added. It is stored
				// under OPERATOR, and the group row is added after its rules.
				groupOperator = CommonUtil.logicalWordsToNumbers(groupOperator);

				groupRow.set("OPERATOR", groupOperator);
 		    	dataObject.addRow(groupRow);

				// The subcategory 76 handling runs for each group while the rows are still
				// unsaved, so it happens even if the caller later fails to persist them.
				if(isAdminAudit && (newAdminAudRuleList != null) && !newAdminAudRuleList.isEmpty())
				{
					PowerShellOrgDBHandler.addCmdlets(newAdminAudRuleList);
				}

			}

			return true;
		}
		catch(Exception e)
		{
		    e.printStackTrace();
			return false;
		}
	}


	// method to copy an action

	public static boolean copyAction(Long actionId, String actionName)
	{
		// Copies the action actionId under the new name actionName, with fresh IDs for the action,
		// its groups and its rules, and its correlation rows when advanced correlation is on.
		// Returns true only after the single add succeeds, and false on any exception.
		boolean status = false;

		try
		{

			Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId,QueryConstants.EQUAL);

			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDAction");
			tablesList.add("AUDGroup");
			tablesList.add("AUDRule");
			tablesList.add("AUDCorrelationRules");
			ArrayList leftJoinList = new ArrayList();
            leftJoinList.add("AUDCorrelationRules");


			// Only AUDCorrelationRules is left joined. AUDGroup and AUDRule are fetched with the
			// default join, and AUDCorrelationRules may be empty.
			DataObject dataObject = CommonUtil.getPersistence().get(tablesList, leftJoinList, criteria);

			DataObject toBeAddedDataObject = CommonUtil.getPersistence().constructDataObject();

			Row actionRow = dataObject.getRow("AUDAction");

			// copy action now

			Row toBeAddedActionRow = new Row("AUDAction");

			toBeAddedActionRow.set("ACTION_NAME", actionName);

			toBeAddedActionRow.set("ACTION_DESCRIPTION", (String)actionRow.get("ACTION_DESCRIPTION"));

			toBeAddedActionRow.set("CATEGORY_ID", (Long)actionRow.get("CATEGORY_ID"));
			
			toBeAddedActionRow.set("GET_EVENT_TABLE_CLASS", actionRow.get("GET_EVENT_TABLE_CLASS"));
			
			toBeAddedActionRow.set("REMARK_TYPE", actionRow.get("REMARK_TYPE"));
			
			toBeAddedActionRow.set("MACHINE_TYPE", actionRow.get("MACHINE_TYPE"));

			toBeAddedActionRow.set("OPERATOR",actionRow.get("OPERATOR"));

			toBeAddedActionRow.set("IS_CONFIG_DECIDER",actionRow.get("IS_CONFIG_DECIDER"));

            toBeAddedActionRow.set("REPORT_DEPENDENCY",actionRow.get("REPORT_DEPENDENCY"));

            toBeAddedActionRow.set("GET_EVENT_TABLE_CLASS",actionRow.get("GET_EVENT_TABLE_CLASS"));

			toBeAddedActionRow.set("MAILBOX_ID_COMPARISON",actionRow.get("MAILBOX_ID_COMPARISON"));

			// USE_ADV_CORRELATIONS is copied only when true. A null value cannot be unboxed here,
			// so the copy fails and returns false.
			Boolean useAdvCorrelations = (Boolean)actionRow.get("USE_ADV_CORRELATIONS");
			UniqueValueHolder actionIDHolder = (UniqueValueHolder)toBeAddedActionRow.get("ACTION_ID");
			if(useAdvCorrelations){
			    toBeAddedActionRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
			    toBeAddedActionRow.set("TIME_INTERVAL", (Long)actionRow.get("TIME_INTERVAL"));
			    toBeAddedActionRow.set("OPERATOR", Integer.valueOf(102));
			    // update correlations now
			    Iterator rowIterator = dataObject.getRows("AUDCorrelationRules");
			    while(rowIterator.hasNext())
			    {
			        Row correlationRow = (Row)rowIterator.next();
			        Row toBeAddedCorrelationRow = new Row("AUDCorrelationRules");
			        // The copied correlation rows point at the new action's ID holder, not at the
			        // source action's ID.
			        toBeAddedCorrelationRow.set("ACTION_ID", actionIDHolder);
			        toBeAddedCorrelationRow.set("VARIABLE_ID", correlationRow.get("VARIABLE_ID"));
			        toBeAddedCorrelationRow.set("CORRELATION_OPERATOR", correlationRow.get("CORRELATION_OPERATOR"));
			        toBeAddedDataObject.addRow(toBeAddedCorrelationRow);
			    }
            }

			toBeAddedDataObject.addRow(toBeAddedActionRow);

			UniqueValueHolder actionValueHolder = (UniqueValueHolder) toBeAddedActionRow.get("ACTION_ID");


			// copy groups now

			Iterator groupItr = dataObject.getRows("AUDGroup");

			// PRIORITY_ID, OPERATOR and LOG_SOURCE are copied unchanged, so the copy keeps the
			// source's group order and logic.
			while(groupItr.hasNext())
			{
				Row groupRow = (Row) groupItr.next();

				Row toBeAddedGroupRow = new Row ("AUDGroup");

				toBeAddedGroupRow.set("GROUP_NAME", groupRow.get("GROUP_NAME"));

				toBeAddedGroupRow.set("OPERATOR", groupRow.get("OPERATOR"));

				toBeAddedGroupRow.set("LOG_SOURCE", groupRow.get("LOG_SOURCE"));

				toBeAddedGroupRow.set("ACTION_ID", actionValueHolder);

				toBeAddedGroupRow.set("PRIORITY_ID", groupRow.get("PRIORITY_ID"));

				toBeAddedActionRow.set("IS_DEFAULT",Boolean.valueOf(false));

				UniqueValueHolder groupValueHolder = (UniqueValueHolder) toBeAddedGroupRow.get("GROUP_ID");

				// copy rules now

				Long groupId = (Long) groupRow.get("GROUP_ID");		// Help in restricting the rules subset.

				// The fetched DataObject holds the rules of every group of the action. Filtering
				// by the source GROUP_ID hands each rule to the group it came from, and the copy
				// is then linked to the new group's holder.
				Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);

				Iterator ruleItr = dataObject.getRows("AUDRule", groupCriteria);

				while(ruleItr.hasNext())
				{
					Row ruleRow = (Row) ruleItr.next();

					Row toBeAddedRuleRow = new Row("AUDRule");

					toBeAddedRuleRow.set("GROUP_ID", groupValueHolder);

					toBeAddedRuleRow.set("VARIABLE_ID", ruleRow.get("VARIABLE_ID"));

					toBeAddedRuleRow.set("OPERATOR", ruleRow.get("OPERATOR"));

					toBeAddedRuleRow.set("VALUE", ruleRow.get("VALUE"));

					Integer ruleIndex = (Integer)ruleRow.get("RULE_INDEX");

					// RULE_INDEX is copied only when it is set, so a source rule without an index
					// yields a copy without one.
					if(ruleIndex != null)
						toBeAddedRuleRow.set("RULE_INDEX", ruleRow.get("RULE_INDEX"));

					toBeAddedDataObject.addRow(toBeAddedRuleRow);
				}
				toBeAddedDataObject.addRow(toBeAddedGroupRow);
			}
			// The copy is written by one add, so a failure part way through leaves no partial
			// copy.
			CommonUtil.getPersistence().add(toBeAddedDataObject);
			status = true;
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return status;
	}


	/**
	 * Saves changes to an action's name and description and, for non-default actions, its
	 * correlation settings, then replaces its groups and re-registers every monitor that uses it.
	 * Failures are printed and not returned, and steps already written stay written.
	 */
	public static void updateAction(HashMap actionMap, Long actionId)
	{
		try
		{
			Criteria updateCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);

			DataObject updateDO = CommonUtil.getPersistence().get("AUDAction", updateCriteria);

			Row updateRow = updateDO.getRow("AUDAction");

			updateRow.set("ACTION_NAME", (String)actionMap.get("ACTION_NAME"));

			updateRow.set("ACTION_DESCRIPTION", (String)actionMap.get("ACTION_DESCRIPTION"));

			Boolean useAdvCorrelations = (Boolean)actionMap.get("USE_ADV_CORRELATIONS");

			// When IS_DEFAULT is true, only the name and description change, and correlation
			// settings and rows stay as they are. A null IS_DEFAULT cannot be unboxed, and the
			// update stops before anything is written.
			if(!(Boolean) actionMap.get("IS_DEFAULT")) {
				if(useAdvCorrelations)
				{
				    updateRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				    updateRow.set("TIME_INTERVAL", (Long)actionMap.get("TIME_INTERVAL"));
				    updateRow.set("OPERATOR", Integer.valueOf(102));
				    // Fresh correlation rows are added only after the old ones are deleted, so a
				    // failed delete keeps the old rows and adds no duplicates.
				    if(deleteCorrelationRows(actionId))
				    {
				        // update fresh rows again in AUDCorrelationRules Table..
						DataObject correlationDO = CommonUtil.getPersistence().constructDataObject();
						ArrayList rowList = getCorrelationRow(actionMap, actionId);
						Row row;
			            for (Object aRowList : rowList) {
			                row = (Row) aRowList;
				            correlationDO.addRow(row);
			            }
		                CommonUtil.getPersistence().add(correlationDO);
					}
				    String parserClassName = (String)actionMap.get("parserClass");
				    if(parserClassName != null) {
				        updateRow.set("GET_EVENT_TABLE_CLASS",parserClassName);
						String remarkType = (String)actionMap.get("REMARK_TYPE");
						if(remarkType != null) {
						    updateRow.set("REMARK_TYPE", remarkType);
						}
				    }
				}
				else
				{
				    // Turning advanced correlation off resets OPERATOR to 101 and TIME_INTERVAL to
				    // 0, clears the parser class and remark type, and removes the correlation
				    // rows. The result of that removal is ignored.
				    updateRow.set("USE_ADV_CORRELATIONS",useAdvCorrelations);
				    updateRow.set("OPERATOR", Integer.valueOf(101));
				    updateRow.set("TIME_INTERVAL", Integer.valueOf(0));
				    updateRow.set("GET_EVENT_TABLE_CLASS",null);
				    updateRow.set("REMARK_TYPE", null);
				    deleteCorrelationRows(actionId);
				}
			}
			// The action row is written before the groups are replaced, so a group failure still
			// leaves the new name and settings saved.
			updateDO.updateRow(updateRow);
			CommonUtil.getPersistence().update(updateDO);

			DataObject groupDO = CommonUtil.getPersistence().constructDataObject();
			// Groups are replaced only when the new ones were built and the old ones deleted, so a
			// failed build or delete keeps the old groups.
			if(addActionGroups(actionMap, groupDO, actionId) && deleteActionGroups(actionId))
			{
				CommonUtil.getPersistence().add(groupDO);
			}
			// Selects the report configs that are mapped to this action through
			// AUDMonitorActionsMap and are not marked deleted. Each of these is re-registered
			// below so that it picks up the changed groups.
			Criteria criteria = new Criteria(Column.getColumn("AUDMonitorActionsMap", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDReportConfig");
			tablesList.add("AUDMonitorActionsMap");
			HashMap orgIdMonitorMap = new HashMap();

			DataObject monitorDataObject = CommonUtil.getPersistence().get(tablesList, criteria);
			Iterator itr = monitorDataObject.getRows("AUDReportConfig");
			// The report configs are grouped by ORG_ID into one DataObject per organisation,
			// because registerMonitors takes an organisation and its rows. Two configs of org 5
			// and one of org 7 lead to two calls.
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long orgId = (Long) row.get("ORG_ID");
				DataObject orgDo = (DataObject) orgIdMonitorMap.get(orgId);
				if(orgDo == null) {
					orgDo = CommonUtil.getPersistence().constructDataObject();
				}
				orgDo.addRow(row);
				orgIdMonitorMap.put(orgId, orgDo);
			}
			Iterator itr1 = orgIdMonitorMap.keySet().iterator();
			while(itr1.hasNext()) {
				Long orgId = (Long) itr1.next();
				AuditMonitorProcessor.registerMonitors(orgId, (DataObject) orgIdMonitorMap.get(orgId));
			}
		}
        catch(Exception e)
		{
		    e.printStackTrace();
		}
	}

	/**
	 * Deletes every group of the action in one criteria delete, and returns false only if the
	 * delete throws.
	 */
	public static boolean deleteActionGroups(Long actionId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId, QueryConstants.EQUAL);

			CommonUtil.getPersistence().delete(criteria);
			return true;
		}
		catch(Exception e)
		{
		    e.printStackTrace();
			return false;
		}
	}



	/**
	 * Deletes the action unless a non-deleted report config still uses it, and records the attempt
	 * as an audit activity. Returns 1 when deleted, 0 when it is still in use and so kept, and -1
	 * when an exception occurs.
	 */
	public static int deleteAction(Long actionId)
	{
		ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		JSONObject activity = new JSONObject();
		int return_num=-1;
		try
		{
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_AUDIT);
			activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
			SelectQuery sq= new SelectQueryImpl(Table.getTable("AUDReportConfig"));
			sq.addSelectColumn(Column.getColumn("AUDMonitorActionsMap", "*"));
			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "*"));
			Criteria joinCriteria = new  Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"), QueryConstants.EQUAL);
			Criteria criteria = new Criteria(Column.getColumn("AUDMonitorActionsMap", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			Criteria cit2= new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
			Join join = new Join("AUDReportConfig","AUDMonitorActionsMap",joinCriteria,Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(criteria);
			DataObject reportListObjec = CommonUtil.getPersistence().get(sq);
			// The join already limits the rows to this action. The DELETED filter is applied to
			// the fetched rows, so configs marked deleted do not block the delete.
			Iterator itr = reportListObjec.getRows("AUDReportConfig",cit2);
			if(itr.hasNext()){
				return_num=0;
			}else{
				return_num=1;
				// The action's name is read before the delete so that it can be recorded in the
				// audit activity. An unknown actionId fails here and returns -1, with no audit
				// entry.
				String actionName=CommonUtil.getPersistence().get("AUDAction",new Criteria(Column.getColumn("AUDAction","ACTION_ID"), actionId, QueryConstants.EQUAL)).getFirstRow("AUDAction").get("ACTION_NAME").toString();
				activity.put("MESSAGE",actionName);
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AUDAction","ACTION_ID"), actionId, QueryConstants.EQUAL));
				activity.put("STATUS", rb.getString("erp.hdt.audit.advconfig.action.delete.successfull"));
			}
			// The activity is recorded for both the 0 and the 1 result. When the action was kept,
			// the activity has no MESSAGE or STATUS.
			HDTAuditHandler.updateHDDAudit(activity,false);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return return_num;
	}

	/**
	 * ACTION_NAME, ACTION_DESCRIPTION and GROUP_NAME are resource-bundle keys. Any failure while
	 * reading is passed on to the caller.
	 */
	public static Hashtable getActionDetails(Long actionId) throws Exception
	{
		// Returns the action as a Hashtable: its own fields, the VARIABLE_ID list of its
		// correlation rules, and ACTION_GROUPS as a list of group tables, each holding a
		// GROUP_RULES list. The shape differs from the saveAction input: groups and rules are
		// lists here rather than maps, and the group operator is returned under LOGIC_OPERATOR
		// rather than OPERATOR.
		Hashtable actionTable = new Hashtable();
		try
		{
		    ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);

			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDAction");
			tablesList.add("AUDGroup");
			tablesList.add("AUDRule");
			tablesList.add("AUDRuleVariables");
			tablesList.add("AUDCorrelationRules");
			ArrayList leftJoinList = new ArrayList();
			leftJoinList.add("AUDGroup");
			leftJoinList.add("AUDRule");
			leftJoinList.add("AUDRuleVariables");
			leftJoinList.add("AUDCorrelationRules");

			// Every child table is left joined, so an action with no groups, rules or correlation
			// rows is still found.
			DataObject actionDataObject = CommonUtil.getPersistence().get(tablesList, leftJoinList, criteria);


			Row actionRow = actionDataObject.getRow("AUDAction");

			actionTable.put("CATEGORY_ID", actionRow.get("CATEGORY_ID"));
			actionTable.put("ACTION_ID", actionId);
			actionTable.put("ACTION_NAME", rb.getString((String)actionRow.get("ACTION_NAME")));

			actionTable.put("ACTION_DESCRIPTION", rb.getString((String)actionRow.get("ACTION_DESCRIPTION")));
			// Hashtable rejects null values, so a null IS_DEFAULT or TIME_INTERVAL column throws,
			// and the wrapped exception reaches the caller.
			actionTable.put("IS_DEFAULT", (Boolean)actionRow.get("IS_DEFAULT"));
			Boolean useAdvCorrelations = (Boolean)actionRow.get("USE_ADV_CORRELATIONS");
			actionTable.put("USE_ADV_CORRELATIONS", useAdvCorrelations);
			actionTable.put("TIME_INTERVAL", actionRow.get("TIME_INTERVAL"));
			// The correlation list is present only when USE_ADV_CORRELATIONS is true. Callers must
			// not expect the key otherwise.
			if(useAdvCorrelations) {
			    Criteria correlationRuleCriteria = new Criteria(Column.getColumn("AUDCorrelationRules", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			    ArrayList correlationVarList = new ArrayList();
			    Iterator correlationRuleIterator = actionDataObject.getRows("AUDCorrelationRules", correlationRuleCriteria);
			    while(correlationRuleIterator.hasNext())
			    {
			        Row correlationRuleRow = (Row)correlationRuleIterator.next();
			        correlationVarList.add(correlationRuleRow.get("VARIABLE_ID"));
			    }
			    actionTable.put("correlationVariables", correlationVarList);
			}

			Criteria actionCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);

			ArrayList groupsList = new ArrayList();
			// Groups are sorted by PRIORITY_ID through the TreeMap. Groups that share a priority
			// keep their fetch order in one list, so priorities 2, 1, 2 produce the order p1, p2
			// first, p2 second. A null PRIORITY_ID makes the TreeMap throw.
			TreeMap treeMap = new TreeMap();
			Iterator groupIterator = actionDataObject.getRows("AUDGroup", actionCriteria);
			while(groupIterator.hasNext())
			{
				Row groupRow = (Row)groupIterator.next();

				Hashtable groupTable = new Hashtable();

				Long groupId = (Long)groupRow.get("GROUP_ID");
				Integer priorityId = (Integer)groupRow.get("PRIORITY_ID");

				groupTable.put("GROUP_ID", groupId);

				groupTable.put("GROUP_NAME",rb.getString((String)groupRow.get("GROUP_NAME")));

				// The stored OPERATOR is passed through CommonUtil.logicalNumbersToWords before it
				// is returned.
				String operator = CommonUtil.logicalNumbersToWords("" + groupRow.get("OPERATOR"));

				groupTable.put("LOGIC_OPERATOR", operator);
				groupTable.put("IS_DEFAULT", groupRow.get("IS_DEFAULT"));
				groupTable.put("PRIORITY_ID",priorityId);

				// Rules now

				Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);

				ArrayList rulesList = new ArrayList();

				Iterator rowIterator = actionDataObject.getRows("AUDRule", groupCriteria);

				while(rowIterator.hasNext())
				{
					Row ruleRow = (Row)rowIterator.next();

					Hashtable ruleTable = new Hashtable();

					Long ruleId = (Long)ruleRow.get("RULE_ID");

					ruleTable.put("RULE_ID", ruleId);
					Long variableId = (Long)ruleRow.get("VARIABLE_ID");
					ruleTable.put("VARIABLE_ID", variableId);
					ruleTable.put("REL_OPERATOR", ruleRow.get("OPERATOR"));
					ruleTable.put("VALUE", ruleRow.get("VALUE"));
					Integer ruleIndex = (Integer)ruleRow.get("RULE_INDEX");

					// RULE_INDEX is checked for null because Hashtable.put would throw on a null
					// value. A rule without an index simply has no RULE_INDEX key.
					if(ruleIndex != null)
						ruleTable.put("RULE_INDEX", ruleIndex);

					rulesList.add(ruleTable);
				}
				groupTable.put("GROUP_RULES", rulesList);

				ArrayList groupTableList = (ArrayList)treeMap.get(priorityId);

				if(groupTableList == null)
					groupTableList = new ArrayList();

				groupTableList.add(groupTable);

				treeMap.put(priorityId, groupTableList);
			}

			// Flattening the TreeMap in key order yields groupsList sorted by ascending priority.
			Iterator iterator = treeMap.entrySet().iterator();

			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();

				ArrayList groupTableList = (ArrayList)entry.getValue();

				for (Object tempObj : groupTableList) {
					groupsList.add((Hashtable) tempObj);
				}
			}

			actionTable.put("ACTION_GROUPS", groupsList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Error in Getting Action Details", e);
		}
		return actionTable;
	}
	/**
	 * Returns the largest EDB_SIZE plus STM_SIZE of the named table, divided by 1073741824 (2^30),
	 * rounded to two decimals and raised by 10 percent. A rejected name, no row or any exception
	 * returns 0.00.
	 */
	public static Double getMaxDatabaseSize(String tableName){
        // table names cannot be bound as parameters, so only plain identifiers are accepted
        if (tableName == null || !tableName.matches("[A-Za-z0-9_.]+")) {
            return 0.00;
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	// The name is concatenated into the SQL text and not bound, which is why the pattern
        	// check above must run first.
        	String query="SELECT MAX(EDB_SIZE+STM_SIZE) FROM "+tableName;
        	conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = QueryUtil.executeQuery("result:", conn, query, new HashMap(), stmt);
            if (rs.next()) {
                // getLong returns 0 when MAX is SQL NULL, as it is for an empty table, so the
                // result is then 0.0.
                Long size = rs.getLong(1);
                // Locale.ROOT keeps the decimal separator a dot, so new Double can parse the
                // formatted text under any default locale.
                DecimalFormat f = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String formattedValue = f.format (size/1073741824f);
                Double newVal = new Double (formattedValue);
                // Example: 2147483648 gives 2.00, and 2.00 plus 10 percent is 2.2, which is
                // formatted and returned as 2.2. The value is rounded to two decimals both before
                // and after the 10 percent is added.
                newVal = newVal + (newVal)*10/100;
                return new Double (f.format (newVal));

            } else {
                return 0.00;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
        return 0.00;
    }
	/**
	 * Follows a chain of first-row lookups from the category to its report config, alert profile,
	 * action, group and rule, and writes threshold into that rule's VALUE. Where a lookup matches
	 * several rows, only the first is used. If any step finds nothing, the chain throws before the
	 * update, the exception is printed, and nothing changes.
	 */
	public static void setThresholdForAlert(String threshold, Long catId){
		try {
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",c);
			Row r = null;
			r = dobj.getFirstRow("AUDReportConfig");
    		Long reportId = (Long)r.get("REPORT_ID");
    		c = new Criteria(Column.getColumn("AUDAlertMonitorsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL);
    		dobj = CommonUtil.getPersistence().get("AUDAlertMonitorsMap",c);
    		r = dobj.getFirstRow("AUDAlertMonitorsMap");
    		Long alertId = (Long)r.get("ALERT_PROFILE_ID");

    		c = new Criteria(Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"), alertId, QueryConstants.EQUAL);
    		dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap",c);
    		r = dobj.getFirstRow("AUDAlertActionsMap");
    		Long actionId = (Long)r.get("ACTION_ID");

    		c = new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId, QueryConstants.EQUAL);
    		dobj = CommonUtil.getPersistence().get("AUDGroup",c);
    		r = dobj.getFirstRow("AUDGroup");
    		Long groupId = (Long)r.get("GROUP_ID");

    		c = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);
    		dobj = CommonUtil.getPersistence().get("AUDRule",c);
    		r = dobj.getFirstRow("AUDRule");
    		String val = (String)r.get("VALUE");

    		r.set("VALUE", threshold);
    		dobj.updateRow(r);
    		CommonUtil.getPersistence().update(dobj);
    		// After the rule is saved, the monitor alert profile manager refreshes the action list
    		// of the affected alert profile.
    		AlertProfileManager apm = AlertProfileManager.getInstance("monitor");
    		apm.updateProfileAlertActionList(alertId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns true when no non-dummy action has this name. The stored names are resource-bundle
	 * keys, so each is resolved and compared ignoring case: Logon and LOGON clash.
	 */
	public static boolean isNameAvailable(String actionName){
		boolean result = false;
		try {
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAction"));
			sq.addSelectColumn(Column.getColumn("AUDAction", "*"));
			Criteria criteria=new Criteria(Column.getColumn("AUDAction","IS_DUMMY"),false,QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			DataObject resultDo = CommonUtil.getPersistence().get(sq);
			Iterator itr = resultDo.getRows("AUDAction");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String tempName = row.get("ACTION_NAME").toString();
				// A stored name missing from the bundle makes getString throw, and the method then
				// returns false, which reports the name as taken.
				if (rb.getString(tempName).equalsIgnoreCase(actionName)) {
					return false;
				}
			}
			return true;
		} catch (Exception exp) {
			exp.printStackTrace();
			return result;
		}
	}

	/**
	 * Returns the options of a rule variable as two parallel lists: textList holds the resolved
	 * OPTION_NAME bundle strings, and valueList holds the OPTION_VALUE at the same index. Returns
	 * empty lists when there are no options, and null on an exception.
	 */
	public static HashMap getVariableOptions(Long variable_id){
		HashMap returnObj=null;
		try{
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			SelectQuery sq= new SelectQueryImpl(Table.getTable("AUDRuleVariableOptions"));
			sq.addSelectColumn(Column.getColumn("AUDRuleVariableOptions", "*"));
			Criteria crit=new Criteria(Column.getColumn("AUDRuleVariableOptions","VARIABLE_ID"),variable_id,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject dob = CommonUtil.getPersistence().get(sq);
			Iterator itr=dob.getRows("AUDRuleVariableOptions");
			ArrayList textList = new ArrayList();
			ArrayList valueList = new ArrayList();
			returnObj=new HashMap();
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				textList.add(rb.getString(row.get("OPTION_NAME").toString()));
				valueList.add(row.get("OPTION_VALUE").toString());
			}
			returnObj.put("textList",textList);
			returnObj.put("valueList",valueList);

		}catch(Exception exp){
			exp.printStackTrace();
		}
		return returnObj;
	}

	/**
	 * Sets HIDE_PARAM on each action map in actionList to false when any rule of that action uses
	 * variableId, and to CALLER_USER otherwise. The maps are changed in place, and the same list
	 * is returned.
	 */
	public static ArrayList doesUseVariable(ArrayList actionList,Long variableId){
		try{
			SelectQuery sq=new SelectQueryImpl(Table.getTable("AUDGroup"));
			sq.addSelectColumn(Column.getColumn("AUDGroup","*"));
			sq.addSelectColumn(Column.getColumn("AUDRule","*"));
			Criteria joinCriteria=new Criteria(Column.getColumn("AUDGroup","GROUP_ID"),Column.getColumn("AUDRule","GROUP_ID"),QueryConstants.EQUAL);
			Join join=new Join("AUDGroup","AUDRule",joinCriteria,Join.INNER_JOIN);
			sq.addJoin(join);
			// Every group and rule pair is loaded once, with no criteria, and each action is then
			// matched in memory. This avoids a query per action, but it reads the whole rule
			// table.
			DataObject dob=CommonUtil.getPersistence().get(sq);
			for(Object actionObj : actionList){
				Hashtable actionMap=(Hashtable)actionObj;
				Long actionId=Long.parseLong(actionMap.get("ACTION_ID").toString());
				Criteria crit = new Criteria(Column.getColumn("AUDGroup","ACTION_ID"),actionId,QueryConstants.EQUAL);
				boolean hasVariable=false;
				// Rule rows are filtered by the ACTION_ID of their joined group, so only this
				// action's rules are scanned. The scan stops at the first match.
				Iterator itr = dob.getRows("AUDRule",crit);
				while(itr.hasNext()){
					Row row=(Row)itr.next();
					Long actionVariableId=Long.parseLong(row.get("VARIABLE_ID").toString());
					if(actionVariableId.equals(variableId)){
						hasVariable=true;
						break;
					}

				}
				if(hasVariable){
					actionMap.put("HIDE_PARAM","false");
				}else{
					actionMap.put("HIDE_PARAM","CALLER_USER");
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return actionList;
	}

	/**
	 * Runs doesUseVariable with variable ID 4.
	 */
	public static ArrayList doesUseUserName(ArrayList actionList){
		return doesUseVariable(actionList,4L);
	}

    /**
     * Finds an action of the category with advanced correlation turned on and returns the
     * VARIABLE_ID of each of its correlation rows. Returns an empty list when there is no such
     * action, when it has no correlation rows, or when an exception occurs.
     */
    public static ArrayList getCorrelationRules(Long categoryId)
    {
        ArrayList<Long> correlationRulesList = new ArrayList<Long>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAction"));
            sq.addSelectColumn(Column.getColumn("AUDAction","ACTION_ID"));
            Criteria criteria = new Criteria(Column.getColumn("AUDAction", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AUDAction", "USE_ADV_CORRELATIONS"), true, QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            // If several actions of the category have correlation turned on, only the first
            // returned row is used.
            if(dao.size("AUDAction") > 0) {
                Row row = dao.getFirstRow("AUDAction");
                Long action_id = (Long)row.get("ACTION_ID");
                SelectQuery newSelect = new SelectQueryImpl(Table.getTable("AUDCorrelationRules"));
                newSelect.addSelectColumn(Column.getColumn("AUDCorrelationRules", "*"));
                newSelect.setCriteria(new Criteria(Column.getColumn("AUDCorrelationRules","ACTION_ID"), action_id, QueryConstants.EQUAL));
                DataObject correlationRules = CommonUtil.getPersistence().get(newSelect);
                if(correlationRules.size("AUDCorrelationRules") > 0) {
                    Row tempRow;
                    for (Iterator itr = correlationRules.getRows("AUDCorrelationRules"); itr.hasNext(); ) {
                        tempRow = (Row) itr.next();
                        correlationRulesList.add((Long)tempRow.get("VARIABLE_ID"));
                    }
                }
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return correlationRulesList;
    }

}
