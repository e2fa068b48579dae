/*
 * A plain text-input component that adds no fields of its own: toString gives its base JSON as
 * text, and getValueMap wraps the entered value with its parameter and component details in a
 * one-entry array.
 */
package com.calvodex.o365.server.management.components;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLineComponent extends AbstractComponent {
    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();
        // Hidden or empty inputs yield an empty array, so nothing is recorded for them.
        if (isVisible) {
            try {
                if(!isEmptyValue()) {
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
