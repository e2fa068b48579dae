/*
 * Drives the mailbox gathering in two modes. gatherReportData loads the organization's global
 * catalog and credentials, gathers and reloads departments, then runs MailBoxListener and blocks
 * until it completes before storing the mailbox count for the current date. triggerDataListeners
 * records a report generation and runs the same setup. It then hands the listener a
 * MailboxUpdater, registers that updater with ReportController under the generation id, and
 * returns at once with that id.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.MailBoxListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.defaultgathering.AdObjectGathering;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.MailboxUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Handler for onclick Mailbox Report generation. The
 * gatherReportData() function written here is used by the report scheduler
 * thread calls at scheduled time. The triggerDatalisteners() function handles
 * the request from the UI screen, so it registers a status updater for the progress.
 */
public class MailboxReportHandler implements ReportHandler {

    @Override
    public boolean gatherReportData(Long reportId, Long orgId) {
        try {
            EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Starts");

            String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
            Properties domainCredentials = new Properties();
            Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            String userName = credentialMap.get("userName");
            // PASSWORD is added only with a user name; an absent password or domain name still
            // reaches put and throws, as Properties rejects null values, ending in the catch.
            if (userName != null) {
                domainCredentials.put("USER_NAME", userName);
                domainCredentials.put("PASSWORD", credentialMap.get("password"));
            }
            domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
            EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Listener Starts");
            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
            domainCredentials.put("GC_DECIDER", isGcDecider);
            // Departments are gathered and reloaded through DepartmentHandler before the listener
            // is created, so the listener starts after both steps finish.
            AdObjectGathering.departmentsGathering(orgId, gc, domainCredentials);
            DepartmentHandler.getInstance().loadDepartments();
            MailBoxListener mbl = new MailBoxListener(gc, domainCredentials, orgId);
            // Polls every 100 ms with no time limit.
            while (!mbl.isCompleted()) {
                Thread.sleep(100);
            }
            // Reached only when the listener completes without an exception; any failure skips the
            // count and still returns true below.
            DefaultGatheringUtil.populateMailboxCount(orgId, TimeUtil.getCurrentDate());
            EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
        JSONObject json = new JSONObject();
        try {
            EmpUtil.emplog(2, "Onclick Mailbox Gathering Starts");
            // reportId is narrowed with intValue, so only its low 32 bits reach the generation
            // record; a null reportId throws before anything is recorded.
            Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0l, "Onclick Mailbox Report Generation", loginId);
            String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
            Properties domainCredentials = new Properties();
            Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            String userName = credentialMap.get("userName");
            if (userName != null) {
                domainCredentials.put("USER_NAME", userName);
                domainCredentials.put("PASSWORD", credentialMap.get("password"));
            }
            domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
            EmpUtil.emplog(2, "Onclick Mailbox Gathering Listener Starts");
            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
            domainCredentials.put("GC_DECIDER", isGcDecider);
            AdObjectGathering.departmentsGathering(orgId, gc, domainCredentials);
            DepartmentHandler.getInstance().loadDepartments();
            StatusUpdater statusUpdater = new MailboxUpdater(orgId);
            // The listener gets the updater, generation id and login id; nothing waits for it
            // here, and no mailbox count is stored on this path.
            MailBoxListener mbl = new MailBoxListener(gc, domainCredentials, orgId, statusUpdater, generationId,loginId);
            // The updater is stored with ReportController under the same generation id that is
            // returned below.
            ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
            json.put("generationId", generationId);
            json.put("isReportRunning", true);
            EmpUtil.emplog(2, "Onclick Mailbox Gathering Ends");
        } catch (Exception e) {
            // A throw before the puts leaves the JSON empty, without generationId or
            // isReportRunning.
            e.printStackTrace();
        }
        return json;
    }

}
