/*
 * Offers license choices for a layout. It keeps the configured LICENSE_DETAILS array in
 * layoutConfig, reports the checked licenses as a single parameter, and builds the selectable
 * license list from report data. getReportData turns each report row into a license entry with its
 * services, an availability message and an assignability flag.
 */
package com.calvodex.o365.server.management.components;

import com.calvodex.o365.server.management.handler.UIDataHandler;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesComponent extends AbstractComponent implements ComponentDataProvider {
    /**
     * Holds only LICENSE_DETAILS, copied from the config in init and read back by getValueMap and
     * toJSON.
     */
    JSONObject layoutConfig = new JSONObject();

    @Override
    public void init(JSONObject layoutFieldConfig) {
        super.init(layoutFieldConfig);
        try {
            // When the config has no LICENSE_DETAILS, nothing is stored, and getValueMap then
            // returns an empty array.
            if (layoutFieldConfig.has(LICENSE_DETAILS)) {
                layoutConfig.put(LICENSE_DETAILS, layoutFieldConfig.getJSONArray(LICENSE_DETAILS));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "License config ::"+layoutFieldConfig);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }



    @Override
    public JSONArray getValueMap() {
        JSONArray result = new JSONArray();

        // Hidden components contribute nothing.
        if (isVisible) {
            try {
                // Throws when LICENSE_DETAILS was never stored; the catch below turns that into an
                // empty result.
                JSONArray licensesArray = layoutConfig.getJSONArray(LICENSE_DETAILS);

                JSONArray selectedLicenses = new JSONArray();

                for (int itr = 0; itr < licensesArray.length(); itr++) {
                    JSONObject licenseDetail = licensesArray.getJSONObject(itr);
                    // Every entry needs an IS_CHECKED boolean, because a missing one throws and
                    // discards the whole parameter.
                    if (licenseDetail.getBoolean(IS_CHECKED)) {
                        selectedLicenses.put(licenseDetail);
                    }
                }

                // All checked licenses form one parameter value, and it is emitted even when none
                // are checked, with an empty array.
                JSONObject licenses = new JSONObject();
                licenses.put("PARM_DISPLAY_NAME", "o365.mgmt.common.selected_licenses");
                licenses.put(PARM_NAME, "Licenses");
                licenses.put(PARM_VALUE, selectedLicenses);
                licenses.put(COMPONENT_NAME,componentName);
                licenses.put(COMPONENT_ID, componentId);
                licenses.put(DATA_TYPE,dataType);
                result.put(licenses);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        logger.log(Level.FINE, "Licenses String ::"+toString());
        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();

        try {
            if (layoutConfig.has(LICENSE_DETAILS)) {
                result.put(LICENSE_DETAILS, layoutConfig.getJSONArray(LICENSE_DETAILS));
            }

            // SHOW_ALL is always false for this component.
            result.put("SHOW_ALL",false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public JSONObject getReportData(JSONObject config) {
        JSONObject result = new JSONObject();

        try {
            JSONObject report = ComponentUtils.getReport(config);
            if (report.has("OBJECTS")) {
                JSONArray licenseDetails = report.getJSONArray("OBJECTS");

                JSONArray licenseParsedDetails = new JSONArray();

                for (int itr = 0; itr < licenseDetails.length(); itr++) {
                    JSONObject licenseParsedDetail = new JSONObject();
                    JSONObject row = licenseDetails.getJSONObject(itr);

                    // The SKU in SERVER_VALUE is kept as the value and mapped to a display name
                    // for CLIENT_VALUE; every license starts unchecked.
                    licenseParsedDetail.put(SERVER_VALUE, row.get(SERVER_VALUE));
                    licenseParsedDetail.put(CLIENT_VALUE, DataHandler.getDispNameForAccountSKU((String) row.get(SERVER_VALUE)));
                    licenseParsedDetail.put(IS_CHECKED, false);

                    JSONArray cols = row.getJSONArray("COLUMNS");

                    // Column 3 holds JSON text. Each key of that object becomes an unchecked
                    // service entry named through getServiceNameFromCode.
                    JSONObject servicesObj = new JSONObject(cols.get(3).toString());

                    JSONArray servicesArray = new JSONArray();

                    for (Iterator<String> iterator = servicesObj.keys(); iterator.hasNext(); ) {
                        JSONObject object3 = new JSONObject();
                        object3.put(IS_CHECKED, false);
                        object3.put(SERVER_VALUE, iterator.next());
                        object3.put(CLIENT_VALUE, UIDataHandler.getServiceNameFromCode(object3.optString(SERVER_VALUE)));

                        servicesArray.put(object3);
                    }

                    licenseParsedDetail.put(SERVICES, servicesArray);

                    // Column 1 minus column 2 is shown, floored at 0. Columns 10 and 7 give "3 of
                    // 10 licenses available"; columns 5 and 8 give "0 of 5 licenses available".
                    licenseParsedDetail.put("MESSAGE", ((cols.getLong(1) - cols.getLong(2) > 0) ? cols.getLong(1) - cols.getLong(2) : 0) + " of " + cols.getLong(1) + " licenses available");

                    // Assignable only when column 1 exceeds column 2; equal values give false.
                    if (cols.getLong(1) > cols.getLong(2)) {
                        licenseParsedDetail.put("CAN_ASSIGN", true);
                    } else {
                        licenseParsedDetail.put("CAN_ASSIGN", false);
                    }

                    // Rows whose column 1 is 0 or less are dropped from the list.
                    if (cols.getLong(1)>0) {
                        licenseParsedDetails.put(licenseParsedDetail);
                    }
                }

                // putOpt with null leaves LICENSE_DETAILS out entirely when no row was kept.
                result.putOpt("LICENSE_DETAILS", licenseParsedDetails.length()>0?licenseParsedDetails:null);
                result.put("REPORT_STATUS", report.getJSONObject("REPORT_STATUS"));
            }
            // Written even without OBJECTS, unless an earlier step threw; false when the flag is
            // missing.
            result.put("IS_REPORT_RUNNING",report.has("IS_REPORT_RUNNING") && report.getBoolean("IS_REPORT_RUNNING"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }
}
