/*
 * Runs the orphaned-mailbox listener for one organization using the user name, password and domain
 * from its stored credentials. Gathering builds the listener with no status updater and with
 * generation and login IDs of 0, then waits for it to finish. Triggering records a report
 * generation, attaches an OrphanMailboxUpdater registered under that generation ID, and returns
 * the ID in JSON without waiting.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.OrphanMailboxListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.OrphanMailboxUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class OrphanMailboxReportHandler implements ReportHandler
{
    public boolean gatherReportData(final Long reportId, final Long orgId) {
        try {
            EmpUtil.emplog(2, "Onclick Report Scheduler Orphaned Mailboxes Starts");
            final Properties credentials = new Properties();
            final Hashtable<String, String> orgCredentialsMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            final String userName = orgCredentialsMap.get("userName");
            String passWord = null;
            // The password is looked up only when a user name exists, so it stays null without
            // one.
            if (userName != null) {
                passWord = orgCredentialsMap.get("password");
            }
            final String domainName = orgCredentialsMap.get("domainName");
            EmpUtil.emplog(2, "Onclick Orphaned Mailbox Gathering Listener Starts");
            // With no status updater and generation and login IDs of 0, this run is tied to no
            // report generation.
            final StatusUpdater statusUpdater = null;
            final Long generationId = 0L;
            final Long loginId = 0L;
            final OrphanMailboxListener orphanmbx = new OrphanMailboxListener(userName, passWord, domainName, orgId, statusUpdater, generationId, loginId);
            // Blocks, polling every 100 ms, until the listener completes; errors are printed and
            // true is still returned.
            while (!orphanmbx.isCompleted()) {
                Thread.sleep(100L);
            }
            EmpUtil.emplog(2, "Onclick Report Scheduler Orphaned Mailboxes Ends");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    @Override
    public JSONObject triggerDataListeners(final Long reportId, final Long orgId, final Long loginId) {
        final JSONObject json = new JSONObject();
        try {
            EmpUtil.emplog(2, "Onclick Orphaned Mailbox Gathering Starts");
            // The generation ID is created first because the listener and the status updater
            // registration both use it.
            final Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0L, "Onclick Orphaned Mailbox Report Generation", loginId);
            final Properties credentials = new Properties();
            final Hashtable<String, String> orgCredentialsMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            final String userName = orgCredentialsMap.get("userName");
            String passWord = null;
            if (userName != null) {
                passWord = orgCredentialsMap.get("password");
            }
            final String domainName = orgCredentialsMap.get("domainName");
            EmpUtil.emplog(2, "Onclick Orphaned Mailbox Gathering Listener Starts");
            final StatusUpdater statusUpdater = new OrphanMailboxUpdater(orgId);
            final OrphanMailboxListener orphanmbx = new OrphanMailboxListener(userName, passWord, domainName, orgId, statusUpdater, generationId, loginId);
            // The updater is registered after the listener is built; if any earlier step throws,
            // the returned json is empty.
            ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
            json.put("generationId", (Object)generationId);
            json.put("isReportRunning", true);
            EmpUtil.emplog(2, "Onclick Orphaned Mailbox Gathering Ends");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
