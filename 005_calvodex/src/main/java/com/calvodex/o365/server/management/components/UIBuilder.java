/*
 * Turns a task's stored layout into UI JSON, and turns a submitted UI back into parameter values.
 * getUIForTask loads the task's component group with the account id, serialises it and adds the
 * display rules of that group and its direct child groups. resolveUIInputFields rebuilds the
 * groups from submitted JSON and collects their values. Lookups that find nothing or fail yield
 * null.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.management.DBConstants;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIBuilder implements LayoutConstants, DBConstants {

    public static String getUIForTask(JSONObject taskDetails) {
        try {
        	Long task = taskDetails.getLong("TASK_ID");
            Long accountId = taskDetails.getLong("O365_ACCOUNT_ID");
            DataObject fieldGroups = DataAccess.get("O365LayoutComponentGroup", new Criteria(Column.getColumn("O365LayoutComponentGroup", "TASK_ID"), task, QueryConstants.EQUAL));
            if (fieldGroups.isEmpty()) {
                // No layout is defined for this task.
                return null;
            }
            // Only the first group row is used if the task has several.
            Row fieldGroupRow = fieldGroups.getFirstRow("O365LayoutComponentGroup");
            LayoutComponentGroups fieldGroup = new LayoutComponentGroupsImpl();
            // The account id is given before init, so it is in place while the group loads its
            // components.
            fieldGroup.setAccountId(accountId);
            fieldGroup.init((Long) fieldGroupRow.get("COMPONENT_GROUP_ID"));
            JSONObject result = fieldGroup.toJSON();
            JSONArray constrain = getLayoutConstrain((Long) fieldGroupRow.get("COMPONENT_GROUP_ID"));
            // org.json drops a key that is put with a null value, so when no rules exist the
            // result simply lacks LAYOUT_CONSTRAINS.
            result.put("LAYOUT_CONSTRAINS", constrain);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray resolveUIInputFields(JSONObject ui) {
        LayoutComponentGroups fieldGroup = new LayoutComponentGroupsImpl();
        fieldGroup.init(ui);
        return fieldGroup.getValueMap();
    }

    private static JSONArray getLayoutConstrain(Long layoutGroupId) {
        // Matches the group itself and any group whose PARENT_GROUP_ID is this group. Rules
        // therefore come from one level of children only, not from deeper descendants.
        Criteria layoutIdCriteria = new Criteria(Column.getColumn("O365LayoutComponentGroup", "COMPONENT_GROUP_ID"), layoutGroupId, QueryConstants.EQUAL).or(Column.getColumn("O365LayoutComponentGroup", "PARENT_GROUP_ID"), layoutGroupId, QueryConstants.EQUAL);
        try {
            DataObject fieldGroups = DataAccess.get("O365LayoutComponentGroup", layoutIdCriteria);
            if (fieldGroups.isEmpty()) {
                return null;
            }
            // Sized to the row count so every matched group id fits.
            Long[] ids = new Long[fieldGroups.size("O365LayoutComponentGroup")];
            Iterator<Row> filedGroup = fieldGroups.getRows("O365LayoutComponentGroup");
            int itr = 0;
            while (filedGroup.hasNext()) {
                Row row = filedGroup.next();
                ids[itr++] = (Long) row.get("COMPONENT_GROUP_ID");
            }
            // One IN query fetches the rules for all the collected group ids.
            DataObject constrains = DataAccess.get("O365LayoutComponentRules", new Criteria(Column.getColumn("O365LayoutComponentRules", "COMPONENT_GROUP_ID"), ids, QueryConstants.IN));
            if (constrains.isEmpty()) {
                return null;
            }
            JSONArray result = new JSONArray();
            Iterator<Row> rows = constrains.getRows("O365LayoutComponentRules");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject constrain = new JSONObject();
                constrain.put("LAYOUT_COMPONENT_ID", row.get("LAYOUT_COMPONENT_ID"));
                constrain.put("AFFECTED_COMPONENT_ID", row.get("AFFECTED_COMPONENT_ID"));
                constrain.put("ACTION", row.get("ACTION"));
                constrain.put("VALUE", row.get("VALUE"));
                constrain.put("CONDITION", row.get("CONDITION"));
                result.put(constrain);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
