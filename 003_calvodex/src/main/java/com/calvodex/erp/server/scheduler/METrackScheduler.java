/*
 * Gathers usage statistics when the task engine runs it and sends them through METrack. It counts
 * the AUDMonitorActionsMap rows of each action. It adds up the ERPAuditClicks counts of the
 * non-deleted reports mapped to that action, adds the action name from AUDAction and sends one
 * record per action. It then reads the default organization's credentials, checks which of three
 * admin groups that user holds and sends those flags as one more record. Exceptions are printed
 * and swallowed, and the finally block closes the JDBC resources on every exit.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datacollection.eventlog.configuration.PrivilegeHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public  class METrackScheduler implements Task {
    private static Logger out = Logger.getLogger("METrackScheduler");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        out.log(Level.INFO, "METrack Scheduler Running....");
        String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
        // server.home is expected to end in \bin\.. and replaceFirst swaps that suffix for \conf
        // or for nothing. The pattern's two dots match any two characters. So C:\App\bin\.. gives
        // C:\App\conf and C:\App, and a path without the suffix is left unchanged.
        String confDir = serverHome.replaceFirst("\\\\bin\\\\..", "\\\\conf");
        String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
        METrack me = new METrack(confDir, homeDir, "mickeylite", null);
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Both tables are loaded whole, once, and then searched in memory for each action's
            // name and each report's click count.
            DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Row) null);
            DataObject auditDO = CommonUtil.getPersistence().get("ERPAuditClicks", (Criteria) null);

            Hashtable<Long, Properties> actionDetails = new Hashtable<>();
            // Builds one entry per ACTION_ID, holding its mapping count as a string under
            // ACTION_CREATE_COUNT; the click loop below only adds to these entries.
            String query = "SELECT COUNT(ACTION_ID) as COUNT, ACTION_ID FROM AUDMonitorActionsMap group by ACTION_ID";
            con = rapi.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties countDetails = new Properties();
                countDetails.put("ACTION_CREATE_COUNT", Integer.toString(rs.getInt("COUNT")));
                actionDetails.put(rs.getLong("ACTION_ID"), countDetails);
            }

            query = "SELECT REPORT_ID,ACTION_ID FROM AUDMonitorActionsMap,AUDReportConfig WHERE " +
                    "AUDMonitorActionsMap.REPORT_CONFIG_ID= AUDReportConfig.REPORT_CONFIG_ID AND AUDReportConfig.deleted = false";
            // Under JDBC, running a new query on the same Statement closes the previous ResultSet.
            // Each mapped report adds its clicks to the action's running total: an action whose
            // reports have 3 and 4 clicks goes "0"+3 = "3", then 3+4 = "7".
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties countDetails = actionDetails.get(rs.getLong("ACTION_ID"));
                String clickCountStr = (String) countDetails.get("ACTION_CLICK_COUNT");
                if (clickCountStr == null) {
                    clickCountStr = "0";
                }
                Long clickCount = Long.parseLong(clickCountStr) + getReportClick(rs.getLong("REPORT_ID"), auditDO);
                countDetails.put("ACTION_CLICK_COUNT", clickCount.toString());
            }

            // Each action is sent as its own inputload record carrying its create count and name,
            // plus a click count if it has live reports.
            Iterator iterator = actionDetails.keySet().iterator();
            while (iterator.hasNext()) {
                Long actId = (Long) iterator.next();
                Criteria c = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actId, 0);
                Row actRow = actionDO.getRow("AUDAction", c);
                Properties countDetails = actionDetails.get(actId);
                countDetails.put("ACTION_NAME", (String) actRow.get("NAME"));
                out.log(Level.INFO, "METrack Update Record : " + METrack.updateRecord(countDetails, "inputload", null) + " Time :  " + new Date());
            }

            //Current privilege
            updateCurrentPrivilege(me);

        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, con);
        }
    }

    /**
     * Returns NO_OF_CLICKS from the report's row in the preloaded DataObject. On any exception it
     * prints the trace and returns the 0 default, so one report cannot abort the totals.
     */
    public Long getReportClick(Long reportId, DataObject auditDO) {
        Long val = (long) 0;
        try {
            Criteria criteria = new Criteria(new Column("ERPAuditClicks", "REPORT_ID"), reportId, 0);
            Row matchRow = auditDO.getRow("ERPAuditClicks", criteria);
            val = (Long) matchRow.get("NO_OF_CLICKS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * The user name comes from the stored credentials, or from the JVM's user.name when none is
     * stored. Each flag tests the list PrivilegeHandler returns with an exact string match,
     * brackets included.
     */
    private void updateCurrentPrivilege(METrack me) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true, 0);
            DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", criteria);
            Row row = orgDAO.getRow("Organizations");

            // Without a default organization, no privilege record is sent this run.
            if (row == null) {
                out.log(Level.INFO, "Organizations row is null");
                return;
            }

            Properties credentials = new Properties();
            CredentialUtil.getOrganisationCredential((Long) row.get("ORG_ID"), credentials);


            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);

            String userName = "";
            if (credentials.get("USER_NAME") != null) {
                userName = credentials.get("USER_NAME").toString();
            } else {
                userName = System.getProperty("user.name");
            }

            List<String> acquiredPrivilege = PrivilegeHandler.getAcquiredPrivilege(userName, domainDetails);
            Properties props = new Properties();
            if (acquiredPrivilege.contains("[Enterprise Admins]")) {
                props.put("ENTERPRISE_ADMIN", "true");
            } else {
                props.put("ENTERPRISE_ADMIN", "false");
            }

            if (acquiredPrivilege.contains("[Organization Management]")) {
                props.put("ORGANISATION_MANAGEMENT", "true");
            } else {
                props.put("ORGANISATION_MANAGEMENT", "false");
            }

            if (acquiredPrivilege.contains("[Domain Admins]")) {
                props.put("DOMAIN_ADMINS", "true");
            } else {
                props.put("DOMAIN_ADMINS", "false");
            }

            out.log(Level.INFO, "METrack Update Current Privilege : " + METrack.updateRecord(props, "inputload", null) + " Time :  " + new Date());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Empty, so a run in progress is not interrupted.
     */
    public void stopTask() {
    }
}
