/*
 * Runs one audit-log collection pass for a single PowerShellServer and records the outcome through
 * updateServerStatus. A pass only starts after four checks: the license, no pass already running,
 * and .NET and PowerShell being installed. A failed install check writes status code 400 or 401.
 * The pass loads the mailboxes to collect, either the server's explicit list or every mailbox on
 * the server. It builds index-aligned lists of aliases, UPNs, last identities and date windows. It
 * then walks the org's Exchange servers, name to connection URI, skipping busy ones, and runs
 * Search-MailboxAuditLog through PSNativeHandler on the first usable one. The returned identities
 * and collection times are written back to the PowerShellMailbox rows. A severe error moves on to
 * the next server, and a success ends the search.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class PowerShellCollector implements Runnable {

    private PowerShellServer logServer = null;
    /**
     * Set on a normal finish or after an exception. The finally block clears the server's running
     * flag only when this is true. So a pass turned away by canRunTask leaves another pass's
     * running flag alone.
     */
    boolean isCompleted;

    public PowerShellCollector(PowerShellServer logServer) {

        this.logServer = logServer;
        isCompleted = false;
    }

    /**
     * The checks run in order, and the first one that fails stops the pass. The .NET check runs
     * before the PowerShell check, so a host missing both reports 400.
     */
    public boolean canRunTask() throws Exception {
        if (!LicenseUtil.isAuditEnabledLicense()) {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run license not available...", "audit"); //No I18N
            return false;
        }
        if (logServer.getIsRunning()) {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run already a instance running...", "audit"); //No I18N
            return false;
        }
        if (!PowerShellServerDBHandler.updateDotNetInstalled("audit")) {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run Dot Net Not Installed...", "audit"); //No I18N
            Hashtable errorTable = new Hashtable();
            errorTable.put("STATUS", "DOT NET NOT INSTALLED");
            errorTable.put("ERROR_CODE", "400");
            logServer.updateServerStatus(errorTable, "audit");
            return false;
        }

        if (!PowerShellServerDBHandler.updatePowerShellInstalled("audit")) {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run PowerShell Not Installed...", "audit"); //No I18N
            Hashtable errorTable = new Hashtable();
            errorTable.put("STATUS", "PowerShell NOT INSTALLED");
            errorTable.put("ERROR_CODE", "401");
            logServer.updateServerStatus(errorTable, "audit");
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        Hashtable status = new Hashtable();
        try {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run starts..." + logServer.getServerID(), "audit");
            if (this.canRunTask()) {
                // The flag is raised before any work, so a second collector for this server stops
                // at the getIsRunning check in canRunTask.
                logServer.setIsRunning(true); //No i18N
                EmpUtil.logging(Level.INFO, "PowerShellCollector.run going to start update status...", "audit"); //No I18N
                logServer.updateStatus("Processing", "audit"); //No i18N
                Criteria criteria;
                ArrayList<Long> mailboxList = logServer.getMailboxIds();
                DataObject mailboxInfoDO = null;
                // An explicit mailbox list is matched by MAILBOX_ID with the IDs as strings. With
                // no list, every mailbox whose SERVER_ID is this server is taken.
                if (mailboxList != null && mailboxList.size() > 0) {
                    int mbxSize = mailboxList.size();
                    String[] mbxIds = new String[mbxSize];
                    for (int i = 0; i < mbxSize; i++) {
                        mbxIds[i] = mailboxList.get(i).toString();
                    }
                    criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds, QueryConstants.IN);
                    mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);
                } else {
                    criteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), logServer.getServerID(), QueryConstants.EQUAL);
                    mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);
                }
                if (mailboxInfoDO != null) {
                    if (mailboxInfoDO.size("Mailbox") > 0) { //No I18N//Looping start
                        int i = 0;
                        int size = mailboxInfoDO.size("Mailbox");
                        // Sized to all Mailbox rows, but slots are filled only for rows that have
                        // a PowerShellMailbox row. With 3 rows and 1 skipped, slots 0 and 1 are
                        // filled and slot 2 stays null.
                        String[] identities = new String[size];
                        // The property names requested from each audit-log result and passed to
                        // executeSearchMailboxCommand.
                        String[] columns = new String[]{"Operation", "OperationResult", "LogonType", "FolderPathName", "ClientInfoString", "ClientIPAddress", "MailboxOwnerUPN", "OriginatingServer",
                            "Identity", "LastAccessed", "LogonUserSid", "LogonUserDisplayName", "MailboxResolvedOwnerName", "SourceItemSubjectsList", "DestFolderPathName", "SourceItemFolderPathNamesList"};
                        ArrayList mailboxDetails = new ArrayList();
                        ArrayList mbxNames = new ArrayList();
                        ArrayList startDates = new ArrayList();
                        ArrayList endDates = new ArrayList();
                        String command = "Search-MailboxAuditLog -ShowDetails -ResultSize 250000";
                        // Taken once, so every mailbox's window ends at the same moment.
                        String endDate = TimeUtil.getFormattedDate(System.currentTimeMillis());
                        Iterator<Row> iterator = mailboxInfoDO.getRows("Mailbox");
                        while (iterator.hasNext()) {
                            Row mailboxRow = iterator.next();
                            Long mbxId = (Long) mailboxRow.get("MAILBOX_ID");
                            String upn = (String) mailboxRow.get("MAILBOX_UPN");
                            criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mbxId, QueryConstants.EQUAL);
                            // The PowerShellMailbox row is looked up in the same DataObject that
                            // holds the Mailbox rows, so no extra query is made per mailbox.
                            Row pwrShellRow = mailboxInfoDO.getRow("PowerShellMailbox", criteria);
                            if (pwrShellRow != null) {
                                String mbxName = (String) mailboxRow.get("MAILBOX_ALIAS_NAME");
                                String oldIdentity = (String) pwrShellRow.get("LAST_IDENTITY");
                                // mbxNames, startDates, endDates, identities and mailboxDetails
                                // get one entry per accepted mailbox in the same order. The native
                                // call relies on matching indexes across them.
                                mbxNames.add(mbxName);
                                if (pwrShellRow.get("COLLECTION_TIME") != null) { //No I18N
                                    String startDate = pwrShellRow.get("COLLECTION_TIME").toString(); //No I18N
                                    // A window is built only from an all-digit time in
                                    // milliseconds: "12345" is formatted, but "12:30" is not. Any
                                    // other value, or a missing one, adds empty start and end
                                    // strings.
                                    if (startDate.trim().matches("\\d+")) {
                                        //The matches method will match only if the startDate consists of digits.
                                        String formatedStartDate = TimeUtil.getFormattedDate(Long.parseLong(startDate));
                                        startDates.add(formatedStartDate);
                                        endDates.add(endDate);
                                    } else {
                                        startDates.add(""); //No I18N
                                        endDates.add("");//No I18N
                                    }
                                } else {
                                    startDates.add(""); //No I18N
                                    endDates.add("");//No I18N
                                }
                                identities[i] = oldIdentity;
                                i++;
                                // Lowercased, because updatePowerShellMailbox uses these strings
                                // as keys into the returned identities and the UPN-to-ID map.
                                mailboxDetails.add(upn.toLowerCase());
                            } else {
                                EmpUtil.logging(Level.FINE, "valid mailbox not added in powershellmailbox " + mbxId, "audit");
                            }
                        }//while ends here
                        EmpUtil.logging(Level.FINE, "PowerShellCollector: cmdLet: " + command, "audit"); //No I18N
                        NativeException ne = new NativeException();
                        Hashtable newIdentities = null;
                        String severity;
                        HashMap<String, String> waitingServers = new HashMap<String, String>();
                        HashMap<String, String> serverUriMap = null;
                        // Each key is an Exchange server name and each value its connection URI.
                        // The same method is called later with true and a server ID to update that
                        // server's entry.
                        serverUriMap = PowerShellOrgDBHandler.getServerNameUriMap(logServer.getPowerShellServerOrgID(), false, 0L, false, "audit");//No I18N
                        // Compared with waitingServers to tell when every server in the current
                        // map is busy.
                        int serverSize = serverUriMap.size();
                        Iterator mapIterator = serverUriMap.keySet().iterator();
                        while (mapIterator.hasNext()) {
                            // Reset for each server tried, so after the loop it holds only the
                            // last server's severe error, or nothing.
                            status = new Hashtable();
                            String serName = (String) mapIterator.next();
                            String connectionUri = serverUriMap.get(serName);
                            ne = new NativeException();
                            // This ID is what the 402 branch and the success update pass back for
                            // this server.
                            Long serverID = ExchangeServerUtil.getServerID(serName.toLowerCase(), "audit");//No I18N
                            boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
                            EmpUtil.logging(Level.FINE, "PowerShellCollector.run Run..." + command + " Server Status of "
                                    + serName + " is " + serverBusy, "audit"); //No I18N
                            if (serverBusy) {
                                EmpUtil.logging(Level.FINE, "PowerShellCollector.run Run..." + command + " "
                                        + "going to add for waiting " + serName, "audit");
                                waitingServers.put(serName, connectionUri);
                            }
                            /*If status of all the servers are false then iteration must be begin again.
                             * Otherwise execution will be happen in busy server.*/
                            if (waitingServers.size() == serverSize) {
                                EmpUtil.logging(Level.FINE, "PowerShellCollector.run Run..." + command + " All servers are waiting"
                                        + " so going to restart", "audit");
                                // Example: servers A and B are both busy, so waitingServers
                                // reaches 2, equal to serverSize. The loop clears it, sleeps 2000
                                // ms and starts over on the same map. It keeps polling this way
                                // until some server is free.
                                waitingServers = new HashMap<String, String>();
                                mapIterator = serverUriMap.keySet().iterator();
                                Thread.sleep(2000);
                                continue;
                            }
                            if (serverBusy) {
                                /*If last server is busy then assign the waitingServer.
                                 * Otherwise execution will be happen in busyServer*/
                                if (!mapIterator.hasNext() && waitingServers.size() != 0) {
                                    EmpUtil.logging(Level.FINE, "PowerShellCollector.run Run..." + command + " Last server busy"
                                            + " so going to assign : " + waitingServers, "audit");
                                    serverUriMap.clear();
                                    serverUriMap = new HashMap<String, String>();
                                    serverUriMap.putAll(waitingServers);
                                    serverSize = serverUriMap.size();
                                    waitingServers = new HashMap<String, String>();
                                    mapIterator = serverUriMap.keySet().iterator();
                                }
                                EmpUtil.logging(Level.FINE, "PowerShellCollector.run Run..." + command + " Server Busy so continue", "audit"); //No I18N
                                continue;
                            } //Checking server busy or not ends here
                            EmpUtil.logging(Level.INFO, "GOING TO CALL executeSearchMailboxCommand...", "audit");//No I18N
                            // ne collects any native errors and is read right after. The handler
                            // list is a fresh copy from the manager.
                            newIdentities = PSNativeHandler.executeSearchMailboxCommand(serName, connectionUri, logServer.getCredential(), identities, columns, mailboxDetails, ne, PowerShellCollectionManager.getInstance().getCallBackList(), mbxNames, startDates, endDates, command); //Execution handling successcode
                            // A null result means there is nothing to write back. The failover
                            // checks still run.
                            if (newIdentities != null) {
                                updatePowerShellMailbox(mailboxInfoDO, newIdentities, mailboxDetails, logServer.getPowerShellServerOrgID()); //updation of success
                            }
                            //Fail Over Handling
                            severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering"); //No i18N
                            // The "PowerShellGathering" severity is used when set, with
                            // "POWERSHELL" as the fallback. Only SEVERE counts as a failure of
                            // this server.
                            if (severity != null && severity.equals("SEVERE")) {
                                EmpUtil.logging(Level.INFO, "PowerShellCollector.run - severe error", "audit"); //No I18N
                                Hashtable hash = ne.getCriticalError();
                                String errorCode = (String) hash.get("ERROR_CODE"); //No I18N
                                status.put("ERROR_CODE", errorCode);//No I18N
                                // Codes 499 and 404 are reported as a command failure. Every other
                                // severe code is reported as a remote PowerShell issue.
                                if (errorCode.equals("499") || errorCode.equals("404")) {//No I18N
                                    status.put("STATUS", "Unable to execute commands");//No I18N
                                } else {
                                    status.put("STATUS", "Remote PowerShell Issue"); //No I18N
                                }
                                // Only code 402 triggers the call that updates this server's entry
                                // in the org's server list.
                                if (errorCode.equalsIgnoreCase("402")) {//No I18N
                                    PowerShellOrgDBHandler.getServerNameUriMap(logServer.getPowerShellServerOrgID(), true, serverID, false, "audit");//No I18N
                                }
                                EmpUtil.logging(Level.FINE, "PowerShellCollector.run - severe error " + status, "audit"); //NO I18N
                                // The next server is tried. If this was the last one, the loop
                                // ends with this error in status.
                                continue;
                            }
                            /*
                             * Updating the server as false means that the server is not busy
                             */
                            PowerShellOrgDBHandler.getServerNameUriMap(logServer.getPowerShellServerOrgID(), true, serverID, true, "audit");//No I18N
                            // One successful run covers every mailbox, so no other server is
                            // tried.
                            break;
                        } //while loop over
                    }//if (mailboxInfoDO.getRows() > 0) end
                } //if mailboxInfoDO!= null end
                // Also reached when no mailbox rows were found, so the pass still counts as
                // completed.
                this.isCompleted = true;
                // status should be empty all the time if no severe errors
                EmpUtil.logging(Level.INFO, "PowerShellCollector.run ends..." + logServer.getServerID(), "audit");
                // An empty table reports success. After severe errors, it carries the last
                // server's code and message.
                logServer.updateServerStatus(status, "audit");
            }
        } catch (Exception ex) {
            // A specific error already set inside the loop is kept. Otherwise the pass reports the
            // generic 499 failure.
            if (status.isEmpty()) {
                status.put("ERROR_CODE", "499"); //No I18N
                status.put("STATUS", "Unable to execute commands"); //No I18N
            }
            logServer.updateServerStatus(status, "audit");
            isCompleted = true;
            ex.printStackTrace();
        } finally {
            // Only a pass that actually ran clears the running flag. A pass refused by canRunTask
            // just marks itself completed.
            if (isCompleted) {
                logServer.setIsRunning(false);
            } else {
                isCompleted = true;
            }
        }
    }

    /**
     * Maps each lowercased UPN to its mailbox ID through the org's cached map and finds that
     * mailbox's PowerShellMailbox row. It copies LAST_IDENTITY and COLLECTION_TIME from the result
     * keyed by the same UPN. UPNs with no ID, no row or no result are skipped. Errors are printed
     * and swallowed, so a failed save does not change the pass's status.
     */
    private void updatePowerShellMailbox(DataObject mailboxInfo, Hashtable<String, Hashtable> newIdentities, ArrayList mailboxDetails, Long orgId) {
        try {
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run came to update", "audit");
            Map<String, Long> upnIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxUPNMailboxIdMap();
            Criteria criteria = null;
            Iterator mailboxIterator = mailboxDetails.iterator();
            while (mailboxIterator.hasNext()) {
                String mailboxUPN = (String) mailboxIterator.next();
                Long mailboxId = upnIdMap.get(mailboxUPN);
                if (mailboxId != null) {
                    criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
                    Row mbxRow = mailboxInfo.getRow("PowerShellMailbox", criteria);
                    if (mbxRow != null) {
                        Hashtable fillDetails = newIdentities.get(mailboxUPN);
                        if (fillDetails != null) {
                            String latestIdentity = (String) fillDetails.get("LAST_IDENTITY");
                            String endTime = (String) fillDetails.get("COLLECTION_TIME");
                            // The stored time becomes the start of the next pass's window, so it
                            // only works as one when it is all digits.
                            mbxRow.set("COLLECTION_TIME", endTime);
                            mbxRow.set("LAST_IDENTITY", latestIdentity);
                            mailboxInfo.updateRow(mbxRow);
                        }
                    }
                }
            }
            // All changed rows are saved in a single update of the whole DataObject.
            CommonUtil.getPersistence().update(mailboxInfo);
            EmpUtil.logging(Level.INFO, "PowerShellCollector.run completed update", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether run has finished its attempt, either by a normal end or by an exception.
     */
    public boolean isTaskCompleted() {
        return this.isCompleted;
    }
}
