/*
 * Gathers mailbox account expiration data on demand: it loads the organization's global catalog
 * and credentials, runs MailBoxAccountExpirationListener and waits for it to complete.
 * triggerDataListeners has no on-demand path and returns null. Loading the class loads a native
 * library, and if that library cannot be found, class initialization fails.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.MailBoxAccountExpirationListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class MbxAccExpirationHandler implements ReportHandler {

    static{
		//Loads the native data gathering library.
		System.loadLibrary("CalvoDexExDataGathering");
    }
    @Override
    public boolean gatherReportData(Long reportId, Long orgId) {
        try {
            EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Starts");
            String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
            Properties domainCredentials = new Properties();
            Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
            String userName = credentialMap.get("userName");
            // PASSWORD is set only with a user name; Properties rejects null values, so a missing
            // password or domain name throws into the catch.
            if (userName != null) {
                domainCredentials.put("USER_NAME", userName);
                domainCredentials.put("PASSWORD", credentialMap.get("password"));
            }
            domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
            EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Listener Starts");
            MailBoxAccountExpirationListener mbAccExpListener = new MailBoxAccountExpirationListener(gc, domainCredentials, orgId);
            // Polls every 100 ms with no time limit.
            while (!mbAccExpListener.isCompleted()) {
                Thread.sleep(100);
            }
            EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
        // Callers get null here, not an empty JSON object.
        return null;
    }

}
