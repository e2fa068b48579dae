/*
 * Builds a tree of layout component groups, either from database rows or from a JSON config, and
 * turns it back into JSON or into a flat list of parameter values. init(Long) reads a group and
 * its direct children in one query, recursively initializes each child, then loads the group's own
 * components through fillFieldDetails. Component classes are created by reflection from a handler
 * name joined to BASE_PACKAGE. The accountId must be set before init(Long) so it reaches child
 * groups and components. toJSON and getValueMap walk the same children-then-components structure,
 * so both follow the order in which init added them.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields assigned here (fieldGroupId, parentFieldGroupId, userId, accountId, displayName,
 * isEnabled, priority, childComponentGroups, components) are not declared in this class and come
 * from LayoutComponentGroups.
 */
public class LayoutComponentGroupsImpl extends LayoutComponentGroups {

    /**
     * A handler name is appended after a dot, so the handler "RadioGroupComponent" resolves to
     * com.calvodex.o365.server.management.components.RadioGroupComponent; every handler class must
     * sit directly in this package.
     */
    static final public String BASE_PACKAGE = "com.calvodex.o365.server.management.components";

    @Override
    public void init(Long fieldGroupId) {
        this.fieldGroupId = fieldGroupId;

        // One query returns both the group's own row and its direct children (rows whose
        // PARENT_GROUP_ID is this id); the two are separated in memory below.
        Criteria fieldGroupIdCriteria = new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, COMPONENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL)
                .or(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, PARENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL);
        try {
            DataObject inputFieldGroupDO = DataAccess.get(O365_LAYOUT_COMPONENT_GROUP, fieldGroupIdCriteria);
            // Picks the group's own row out of the mixed result by matching its id.
            Row parentInputGroup = inputFieldGroupDO.getRow(O365_LAYOUT_COMPONENT_GROUP
                    , new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, COMPONENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));
            this.displayName = (String) parentInputGroup.get(DISPLAY_NAME);
            this.isEnabled = (Boolean) parentInputGroup.get(IS_ENABLED);
            this.priority = (Long) parentInputGroup.get(PRIORITY);
            // Only direct children are in this result; grandchildren are fetched by each child's
            // own recursive init.
            Iterator<Row> childGroups = inputFieldGroupDO.getRows(O365_LAYOUT_COMPONENT_GROUP
                    , new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, PARENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));

            while (childGroups.hasNext()) {
                Row childGroupRow = childGroups.next();
                // The accountId is passed before init because init(Long) hands it on to the
                // child's components in fillFieldDetails.
                LayoutComponentGroups child = new LayoutComponentGroupsImpl();
                child.setAccountId(this.accountId);
                child.init((Long) childGroupRow.get(COMPONENT_GROUP_ID));
                this.childComponentGroups.add(child);
            }

            // Components are loaded after the child groups; the boolean result is ignored, so a
            // failed load leaves whatever components were added before the failure.
            fillFieldDetails();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }


    }

    /**
     * Only this group's own fields and INPUT_FIELDS are read from the config; child groups are not
     * built from it.
     */
    @Override
    public void init(JSONObject layoutFieldGroupConfig) {
        try {
            // COMPONENT_GROUP_ID is mandatory: getLong throws when it is absent, skipping the rest
            // of the try. PARENT_GROUP_ID defaults to -1, the no-parent value that toJSON checks.
            fieldGroupId = layoutFieldGroupConfig.getLong(COMPONENT_GROUP_ID);
            parentFieldGroupId = layoutFieldGroupConfig.optLong(PARENT_GROUP_ID, -1L);

            if (layoutFieldGroupConfig.has("USER_ID")) {
                userId = layoutFieldGroupConfig.getLong("USER_ID");
            }

            if (layoutFieldGroupConfig.has(INPUT_FIELDS)) {
                JSONArray inputFieldsJSONArray = layoutFieldGroupConfig.getJSONArray(INPUT_FIELDS);
                for (int fieldsItr = 0; fieldsItr < inputFieldsJSONArray.length(); fieldsItr++) {

                    JSONObject inputField = inputFieldsJSONArray.getJSONObject(fieldsItr);
                    // putOpt does nothing when userId is null, so a field sees USER_ID only when
                    // the group config carried one.
                    inputField.putOpt("USER_ID",userId);
                    // A missing COMPONENT_HANDLER throws here, which ends the loop and also skips
                    // the display fields below; a null component is dropped.
                    AbstractComponent field = getInputFieldDFromConfig(inputField, inputField.getString(COMPONENT_HANDLER));
                    if (field != null) {
                        components.add(field);
                    }
                }
            }

            // These are read after the fields, so any earlier JSONException leaves displayName,
            // isEnabled and priority unset.
            this.displayName = layoutFieldGroupConfig.getString(DISPLAY_NAME);
            this.isEnabled = layoutFieldGroupConfig.getBoolean(IS_ENABLED);
            this.priority = layoutFieldGroupConfig.getLong(PRIORITY);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = new JSONObject();
        try {
            result.put(COMPONENT_GROUP_ID, fieldGroupId);

            if (parentFieldGroupId != -1L) {
                result.put(PARENT_GROUP_ID, this);
            }

            if (!childComponentGroups.isEmpty()) {
                JSONArray childGroups = new JSONArray();
                for (LayoutComponentGroups childFieldGroup : childComponentGroups) {
                    childGroups.put(childFieldGroup.toJSON());
                }

                result.put(CHILD_GROUPS, childGroups);
            }

            if (!components.isEmpty()) {
                JSONArray inputFieldsJSON = new JSONArray();
                for (AbstractComponent inputField : components) {
                    inputFieldsJSON.put(inputField.toJSON());
                }
                result.put(INPUT_FIELDS, inputFieldsJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAccountId(Long accountId) {
        this.accountId=accountId;
    }

    @Override
    public void init(Long parentFieldGroupId, Long fieldGroupId) {
        this.parentFieldGroupId = parentFieldGroupId;
        this.init(fieldGroupId);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Recurses into each child group. PARENT_GROUP_ID is left out when it is -1, and CHILD_GROUPS
     * and INPUT_FIELDS are left out when empty, while DISPLAY_NAME, IS_ENABLED and PRIORITY are
     * always written.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put(COMPONENT_GROUP_ID, fieldGroupId);

            if (parentFieldGroupId != -1L) {
                result.put(PARENT_GROUP_ID, parentFieldGroupId);
            }

            if (!childComponentGroups.isEmpty()) {
                JSONArray childGroups = new JSONArray();
                for (LayoutComponentGroups childFieldGroup : childComponentGroups) {
                    childGroups.put(childFieldGroup.toJSON());
                }
                result.put(CHILD_GROUPS, childGroups);
            }

            if (!components.isEmpty()) {
                JSONArray inputFieldsJSON = new JSONArray();
                for (AbstractComponent inputField : components) {
                    inputFieldsJSON.put(inputField.toJSON());
                }

                result.put(INPUT_FIELDS, inputFieldsJSON);
            }

            result.put(DISPLAY_NAME, this.displayName);
            result.put(IS_ENABLED, this.isEnabled);
            result.put(PRIORITY, this.priority);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Flattens depth-first, with child groups before this group's own components. For example, a
     * child holding components A and B, plus this group's own C, gives A's entries, then B's, then
     * C's.
     */
    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();
        for (LayoutComponentGroups childComponentGroup : childComponentGroups) {
            JSONArray childMap = childComponentGroup.getValueMap();
            for (int childItr = 0; childItr < childMap.length(); childItr++) {
                try {
                    JSONObject childVal = childMap.getJSONObject(childItr);
                    result.put(childVal);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (AbstractComponent component : components) {
            JSONArray layoutMap = component.getValueMap();
            for (int childItr = 0; childItr < layoutMap.length(); childItr++) {
                try {
                    JSONObject childVal = layoutMap.getJSONObject(childItr);
                    result.put(childVal);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Any failure (an unknown class, no public no-arg constructor, a failed cast) is printed and
     * null is returned. If construction succeeds but init throws, the partly initialized instance
     * is still returned.
     */
    public static AbstractComponent getInputFieldDFromConfig(JSONObject config, String componentHandler) {
        AbstractComponent inputField = null;

        try {
            inputField = (AbstractComponent) Class.forName(BASE_PACKAGE + "." + componentHandler).getConstructor().newInstance();
            inputField.init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputField;
    }

    /**
     * The inner join drops layout rows with no matching O365Components row, and the ascending
     * PRIORITY sort adds components in order; priorities 3, 1, 2 are added as 1, 2, 3. The method
     * appends to components without clearing them first.
     */
    public boolean fillFieldDetails() {
        SelectQuery fieldQuery = new SelectQueryImpl(Table.getTable(O365_LAYOUT_COMPONENTS));
        Criteria fieldCriteria = new Criteria(Column.getColumn(O365_LAYOUT_COMPONENTS, COMPONENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL);
        fieldQuery.setCriteria(fieldCriteria);
        Join fieldDetailsJoin = new Join(O365_LAYOUT_COMPONENTS, O365_COMPONENTS, new String[]{COMPONENT_ID}, new String[]{COMPONENT_ID}, Join.INNER_JOIN);
        fieldQuery.addJoin(fieldDetailsJoin);
        fieldQuery.addSelectColumn(Column.getColumn(O365_LAYOUT_COMPONENTS, "*"));
        fieldQuery.addSelectColumn(Column.getColumn(O365_COMPONENTS, "*"));
        fieldQuery.addSortColumn(new SortColumn(O365_LAYOUT_COMPONENTS, PRIORITY, true));

        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(fieldQuery, connection);

            while (dataSet.next()) {
                // The handler class is chosen per row from COMPONENT_HANDLER, and each instance
                // gets the accountId before init(dataSet) runs.
                AbstractComponent inputField = (AbstractComponent) Class.forName(BASE_PACKAGE + "." + dataSet.getAsString(COMPONENT_HANDLER)).getConstructor().newInstance();
                inputField.setAccountId(this.accountId);
                inputField.init(dataSet);
                components.add(inputField);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both the success and the failure path, so the connection and the data set
            // are always released.
            DBUtil.safeClose(connection, dataSet);
        }
    }
}
