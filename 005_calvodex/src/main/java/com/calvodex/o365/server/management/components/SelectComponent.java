/*
 * A dropdown-style form component whose option list is an array of SERVER_VALUE/CLIENT_VALUE
 * pairs. When built from a layout field id or a DataSet, the options come from
 * O365DropdownRadioMenuVals rows for this component. For the O365_DOMAINS data type they come
 * instead from the account's domains, which also supply a default value. When built from a JSON
 * config, the options are taken as sent under SELECT_FIELDS. toJSON adds the options to the base
 * JSON, and getValueMap reports the chosen value.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponent extends AbstractComponent {
    /**
     * Option list. It stays null on a fresh instance if the JSON config has no SELECT_FIELDS,
     * because getJSONArray then throws and the exception is only printed.
     */
    JSONArray selectFields;

    @Override
    public void init(Long layoutFieldId) {
        super.init(layoutFieldId);
        // setSelectFields reads the inherited dataType, componentId, accountId and value, so it is
        // called only after super.init.
        setSelectFields();
    }

    @Override
    public void init(DataSet dataSet) throws Exception {
        super.init(dataSet);
        setSelectFields();
    }

    @Override
    public void init(JSONObject layoutFieldConfig) {
        super.init(layoutFieldConfig);
        try {
            selectFields = layoutFieldConfig.getJSONArray("SELECT_FIELDS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSelectFields() {
        try {
            // A fresh array on each call, so re-initialising never piles options onto an older
            // list.
            selectFields = new JSONArray();
            if (!dataType.equals("O365_DOMAINS")) {
                DataObject selectValuesDO = DataAccess.get("O365DropdownRadioMenuVals", new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
                if (!selectValuesDO.isEmpty()) {
                    Iterator<Row> rows = selectValuesDO.getRows("O365DropdownRadioMenuVals");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        // One option per row, in the order the rows come back.
                        selectFields.put(new JSONObject().put("SERVER_VALUE", row.get("SERVER_VALUE")).put("CLIENT_VALUE", row.get("CLIENT_VALUE")));
                    }
                }
            } else {
                JSONArray domains = Office365Handler.getAccountDomains(accountId);
                if (domains != null) {
                    String defaultDomain = null;
                    for (int itr = 0; itr < domains.length(); itr++) {
                        JSONObject domain = domains.getJSONObject(itr);
                        // The first domain in the list is kept as the default.
                        if (defaultDomain == null) {
                            defaultDomain = domain.getString("DOMAIN_NAME");
                        }
                        selectFields.put(new JSONObject().put("SERVER_VALUE", domain.getString("DOMAIN_NAME")).put("CLIENT_VALUE", domain.getString("DOMAIN_NAME")));
                    }
                    // A value already present wins; e.g. domains [a.com, b.com] with value null
                    // leave value as a.com.
                    if (value == null) {
                        value = defaultDomain;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            result.put("SELECT_FIELDS", selectFields);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();
        // Hidden or empty components give an empty array rather than an entry with no value.
        if (isVisible) {
            try {
                if (!isEmptyValue()) {
                    JSONObject object = new JSONObject();
                    object.put("PARM_NAME", parmName);
                    object.put("PARM_VALUE", value);
                    object.put("COMPONENT_NAME", componentName);
                    object.put("PARM_DISPLAY_NAME", displayName);
                    object.put("COMPONENT_ID", componentId);
                    object.put("DATA_TYPE", dataType);
                    result.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
