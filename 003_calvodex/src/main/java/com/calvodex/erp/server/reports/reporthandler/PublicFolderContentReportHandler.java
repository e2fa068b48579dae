/*
 * Gathers public folder content data for a report whose settings live in an AUDReportConfig row
 * keyed by report ID. That row supplies the configuration ID, category, input ID and organization,
 * and the organization replaces the orgId argument. The input ID leads to the public folder IDs
 * and then to their entry lists. The PublicFolderContentListener runs with credentials and these
 * IDs only when entries were found, and the gather waits for it. Afterwards the report's listener
 * is marked completed whatever happened, while triggering only logs and returns an empty JSON
 * object.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datalisteners.PublicFolderContentListener;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class PublicFolderContentReportHandler extends ReportHandler
{
    public boolean gatherReportData(final Long reportId, Long orgId) {
        try {
            EmpUtil.emplog(2, "PublicFolderContentReportHandler::gatherReportData() Onclick Gathering Starts... ReportId:" + reportId + "orgId:" + orgId);
            final Properties credentials = new Properties();
            final Hashtable<String, String> orgCredentialsMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            final String userName = orgCredentialsMap.get("userName");
            // The password is read only when a user name is present, so it stays null otherwise.
            String passWord = null;
            if (userName != null) {
                passWord = orgCredentialsMap.get("password");
            }
            final String domainName = orgCredentialsMap.get("domainName");
            Long repConId = null;
            final Table audRepConfig = Table.getTable("AUDReportConfig");
            final SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
            final Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            sqConfig.setCriteria(c);
            // Read through the cached persistence, so the configuration may come from the cache
            // rather than a fresh query.
            final DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
            // Only the first matching configuration row is used; with none, the IDs below stay
            // null and orgId keeps the value passed in.
            final Row configRow = configDO.getFirstRow("AUDReportConfig");
            Long pfContentCatId = null;
            Long inputID = null;
            if (configRow != null) {
                repConId = (Long)configRow.get("REPORT_CONFIG_ID");
                // The configuration's organization overrides the orgId argument for the folder
                // lookups below.
                orgId = (Long)configRow.get("ORG_ID");
                pfContentCatId = (Long)configRow.get("CATEGORY_ID");
                inputID = (Long)configRow.get("INPUT_ID");
            }
            // The input ID is resolved through AuditCategoryHandler with a fixed second argument
            // of 10, and the result selects this report's public folder IDs.
            final Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, Long.valueOf(10L));
            final Long[] pfIDs = CustomReport.getPfIds(inputDataId);
            // The returned map holds PF_ID_LIST and ENTRY_ID_LIST; only the entry list decides
            // whether the listener runs.
            final HashMap<String, ArrayList> pfIdEntryMap = ContentUtil.getContentUtilInstance().getPfIdEntyMap(pfIDs, orgId);
            final ArrayList<String> pfIdList = pfIdEntryMap.get("PF_ID_LIST");
            final ArrayList<String> entryIdList = pfIdEntryMap.get("ENTRY_ID_LIST");
            // The report's inputs go to its listener when its folders are known, as CustomReportTask hands them for the category's schedule.
            if (entryIdList != null && !entryIdList.isEmpty()) {
                // Properties rejects null values, so the user name and password are added only
                // when a user name exists.
                if (userName != null) {
                    credentials.put("USERNAME", userName);
                    credentials.put("PASSWORD", passWord);
                }
                credentials.put("DOMAINNAME", domainName);
                credentials.put("REPORTCONFIGID", repConId);
                credentials.put("CATID", pfContentCatId);
                credentials.put("INPUTID", inputID);
                // The listener gets only the credentials and IDs put above.
                final PublicFolderContentListener listener = new PublicFolderContentListener(credentials);
                // Polls every 100 ms until the listener completes, with no time limit.
                while (!listener.isCompleted()) {
                    Thread.sleep(100L);
                }
            }
            EmpUtil.emplog(2, "PublicFolderContentReportHandler::gatherReportData() Onclick Gathering Ends...");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            EmpUtil.emplog(2, "gatherReportData() Removing listenerinuse.");
            // Runs in finally, so the completed status is updated after success, after an error,
            // and when no entries were found.
            AuditCategoryHandler.updateListenerCompletedStatus(reportId);
        }
        // Errors in the try block are only printed, so callers get true either way.
        return true;
    }
    
    @Override
    public JSONObject triggerDataListeners(final Long reportId, final Long orgId, final Long loginId) {
        // Nothing is started here; the returned object carries no entries.
        final JSONObject json = new JSONObject();
        try {
            EmpUtil.emplog(2, "PublicFolderContentReportHandler::triggerDataListeners() Onclick Gathering Starts...");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
