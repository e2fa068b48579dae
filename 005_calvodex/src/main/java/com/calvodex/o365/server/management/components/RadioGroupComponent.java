/*
 * A radio-button input whose options live in radioFields. The options come from
 * O365DropdownRadioMenuVals rows for this component when it is built from an id or a DataSet, and
 * from the config's RADIO_FIELDS when it is built from JSON. toJSON exposes the options, and
 * getValueMap reports the chosen value.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends AbstractComponent {
    public JSONArray radioFields;

    @Override
    public void init(Long layoutFieldId) {
        super.init(layoutFieldId);
        // Called after super.init because the options query filters on this.componentId.
        setRadioFields();
    }

    @Override
    public void init(DataSet dataSet) throws Exception {
        super.init(dataSet);
        setRadioFields();
    }

    @Override
    public void init(JSONObject layoutFieldConfig) {
        super.init(layoutFieldConfig);
        try{
            // RADIO_FIELDS is required here; when it is absent, the exception is printed and
            // radioFields keeps its previous value.
            radioFields = layoutFieldConfig.getJSONArray(RADIO_FIELDS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setRadioFields() {
        try {
            // The list is rebuilt each call, so repeated initialization does not duplicate
            // options; a later failure leaves the options added so far.
            radioFields = new JSONArray();
            DataObject selectValuesDO = DataAccess.get(O365_DROPDOWN_RADIO_MENU_VALS, new Criteria(Column.getColumn(O365_DROPDOWN_RADIO_MENU_VALS, COMPONENT_ID), this.componentId, QueryConstants.EQUAL));
            if (!selectValuesDO.isEmpty()) {
                Iterator<Row> rows = selectValuesDO.getRows(O365_DROPDOWN_RADIO_MENU_VALS);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    radioFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, row.get(CLIENT_VALUE)));
                }
            } else {
                // With no stored rows, the two default options "$true" and "$false" are used,
                // labelled by message keys.
                radioFields.put(new JSONObject().put(SERVER_VALUE, "$true").put(CLIENT_VALUE, "o365.input_fields.enabled"));
                radioFields.put(new JSONObject().put(SERVER_VALUE, "$false").put(CLIENT_VALUE, "o365.input_fields.disabled"));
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
            result.put(RADIO_FIELDS, radioFields);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Not gated by isVisible, unlike the license and report popup components; one parameter is
     * emitted whenever the value is non-empty.
     */
    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();
        try {
            if (!isEmptyValue()) {
                JSONObject object = new JSONObject();
                object.put(PARM_NAME, this.parmName);
                object.put(PARM_VALUE, this.value);
                object.put(COMPONENT_NAME, this.componentName);
                object.put(COMPONENT_ID,this.componentId);
                object.put(DATA_TYPE,this.dataType);
                object.put("PARM_DISPLAY_NAME",this.displayName);
                result.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }



}
