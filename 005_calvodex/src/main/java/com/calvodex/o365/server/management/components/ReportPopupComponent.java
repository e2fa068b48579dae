/*
 * A component that shows a report in a popup. getValueMap emits one parameter when the component
 * is visible and its value is non-empty, and getReportData returns the report from
 * ComponentUtils.getReport unchanged.
 */
package com.calvodex.o365.server.management.components;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPopupComponent extends AbstractComponent implements ComponentDataProvider {
    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();

        if (isVisible) {
            try {
                if (!isEmptyValue()) {
                    JSONObject object = new JSONObject();
                    object.put(PARM_NAME, this.parmName);
                    object.put(PARM_VALUE, this.value);
                    object.put(COMPONENT_NAME, this.componentName);
                    object.put("PARM_DISPLAY_NAME",this.displayName);
                    object.put(COMPONENT_ID,this.componentId);
                    object.put(DATA_TYPE,dataType);
                    result.put(object);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    @Override
    public JSONObject getReportData(JSONObject config) {
        // Stays null when getReport throws, so callers receive null rather than an empty object.
        JSONObject result = null;
        try {
            result = ComponentUtils.getReport(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }
}
