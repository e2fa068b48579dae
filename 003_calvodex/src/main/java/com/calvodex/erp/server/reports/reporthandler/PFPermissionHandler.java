/*
 * Gathers public folder permissions for an organization by running the report's configured
 * listener, but only when the organization already has rows in PublicFolderProperties. The
 * listener receives the organization's credentials, domain and ID in a Properties object, and the
 * gather waits for it to finish. Triggering starts nothing and returns null.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class PFPermissionHandler implements ReportHandler
{
    public boolean gatherReportData(final Long reportId, final Long orgId) {
        try {
            EmpUtil.emplog(2, "PFAdminPermissionHandler - gatherReportData() Begins...");
            // With no public folder properties stored for the organization nothing runs, and the
            // gather still returns true.
            if (this.checkIfPublicFoldersExist(orgId)) {
                final Properties prop = new Properties();
                final Hashtable<String, String> orgCredentialsMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
                final String userName = orgCredentialsMap.get("userName");
                String passWord = null;
                // USERNAME and PASSWORD are added only when a user name exists; Properties extends
                // Hashtable, which rejects null values.
                if (userName != null) {
                    prop.put("USERNAME", userName);
                    prop.put("PASSWORD", orgCredentialsMap.get("password"));
                }
                prop.put("DOMAINNAME", orgCredentialsMap.get("domainName"));
                prop.put("ORGID", orgId);
                final DataObject dbObj = ReportAPI.getReportDataObject(reportId);
                final Row row = dbObj.getFirstRow("Reports");
                final String listenerClass = (String) row.get("LISTENER");
                EmpUtil.emplog(2, "PFPermissionHandler - gatherReportData() " + listenerClass + " Starts");
                // The class named in the report's LISTENER column must offer a public constructor
                // taking one Properties argument.
                final NativeListener listener = (NativeListener)Class.forName(listenerClass.trim()).getConstructor(Properties.class).newInstance(prop);
                // Polls every 100 ms with no time limit, so the gather lasts as long as the
                // listener.
                while (!listener.isCompleted()) {
                    Thread.sleep(100L);
                }
                EmpUtil.emplog(2, "PFPermissionHandler - gatherReportData() " + listenerClass + " Ends");
            }
            EmpUtil.emplog(2, "PFPermissionHandler - gatherReportData() Ends");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        EmpUtil.emplog(2, "PFPermissionHandler - gatherReportData() Ends...");
        return true;
    }
    
    @Override
    public JSONObject triggerDataListeners(final Long reportId, final Long orgId, final Long loginId) {
        return null;
    }
    
    /**
     * Returns true when at least one PublicFolderProperties row has this ORG_ID; a count of 0
     * gives false.
     */
    private boolean checkIfPublicFoldersExist(final Long orgID) {
        final Criteria pfPropcriteria = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), orgID, 0);
        final int count = CommonUtil.getCount("PublicFolderProperties", pfPropcriteria);
        if (count > 0) {
            return true;
        }
        return false;
    }
}
