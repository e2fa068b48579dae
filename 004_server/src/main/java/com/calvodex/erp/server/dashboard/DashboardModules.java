/*
 * Enumerates three dashboard modules and, while the enum class initializes, resolves each module
 * name to a module ID and a unique key through three chained persistence lookups. The two static
 * lookups then translate between that key and the module name without querying the database again.
 */
package com.calvodex.erp.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

public enum DashboardModules {
    DASHBOARD_GRAPH_EXCHANGE ("dashboardGraphExchange"),
    ORG_TRAFFIC_V2 ("orgTrafficGraphV2"),
    ORG_HEALTH_SUMMARY ("orgDashboardMonitoringInfo");

    String moduleName;
    Long moduleId;
    String uniqueName;

    public String getModuleName() {
        return moduleName;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Runs once per constant at class load. ADSLayoutModules by NAME gives MODULE_ID; UVHValues
     * whose GENVALUES equals that ID for table ADSLayoutModules gives PATTERN; ADSKeyMapper whose
     * CRITERIA_VALUE equals the pattern gives UNIQUE_NAME. Any exception is printed and swallowed,
     * so the constant still exists with moduleId or uniqueName left null.
     */
    DashboardModules(String moduleName){
        try {
            this.moduleName = moduleName;
            Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules",criteria);
            Row moduleRow = dataObject.getFirstRow("ADSLayoutModules");
            this.moduleId = (Long) moduleRow.get("MODULE_ID");

            Criteria uvhCriteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), moduleId, QueryConstants.EQUAL);
            uvhCriteria = uvhCriteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ADSLayoutModules", QueryConstants.EQUAL));
            DataObject uvhDataObject = CommonUtil.getPersistence().get("UVHValues",uvhCriteria);
            Row uvhRow = uvhDataObject.getFirstRow("UVHValues");
            String uvhPattern = (String) uvhRow.get("PATTERN");

            Criteria uniqueNameCriteria = new Criteria(Column.getColumn("ADSKeyMapper", "CRITERIA_VALUE"), uvhPattern, QueryConstants.EQUAL);
            DataObject uniqueNameObject = CommonUtil.getPersistence().get("ADSKeyMapper",uniqueNameCriteria);
            // With no mapper row, uniqueName stays null and the module can never be found by key.
            if(!uniqueNameObject.isEmpty()) {
                Row uniqueNameRow = uniqueNameObject.getFirstRow("ADSKeyMapper");
                String uniqueName = (String) uniqueNameRow.get("UNIQUE_NAME");
                this.uniqueName = uniqueName;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getModuleNameForModuleKey(String moduleKey){
        for(DashboardModules module : DashboardModules.class.getEnumConstants()){
            // Constants whose key lookup failed are skipped, and null comes back when no key
            // matches.
            if(module.uniqueName != null) {
                if (module.uniqueName.equals(moduleKey)) {
                    return module.getModuleName();
                }
            }
        }
        return null;
    }

    public static String getUniqueNameForModule(String moduleName){
        for(DashboardModules module : DashboardModules.class.getEnumConstants()){
            // Matches the name exactly; the returned key can still be null if its lookup failed in
            // the constructor.
            if(module.moduleName.equals(moduleName)){
                return module.getUniqueName();
            }
        }
        return null;
    }
}
