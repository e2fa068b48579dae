/*
 * Runs one mailbox audit log collection for a single PowerShell server. canRunTask checks the
 * audit licence, that the server is not already running, and that .NET and PowerShell are
 * installed, recording an error status for the last two. run loads the target mailboxes, builds
 * parallel per-mailbox arrays and passes them to PSNativeHandler.executeSearchMailboxCommand. The
 * last identity and collection time returned for each mailbox are written back to its
 * PowerShellMailbox row, and the final status, empty on success, is stored on the server. The
 * server's isRunning flag keeps two runs from overlapping.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class PowerShellCollector implements Runnable {

    private PowerShellServer logServer = null;
    /**
     * Read through isTaskCompleted; set once run has finished, whether it collected, was refused
     * or failed.
     */
    boolean isCompleted;

    public PowerShellCollector(PowerShellServer logServer) {
        this.logServer = logServer;
        isCompleted = false;
    }

    /**
     * Checks run in order and stop at the first failure. Status 400 for .NET is recorded before
     * PowerShell is checked, and status 401 for PowerShell only when .NET is present.
     */
    public boolean canRunTask() throws Exception {
        if (!LicenseUtil.isAuditEnabledLicense()) {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run license not available...");
            return false;
        } else if (logServer.getIsRunning()) {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run already a instance running...");
            return false;
        } else if (!PowerShellServerDBHandler.updateDotNetInstalled()) {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run Dot Net Not Installed...");
            Hashtable errorTable = new Hashtable();
            errorTable.put("STATUS", "DOT NET NOT INSTALLED");
            errorTable.put("ERROR_CODE", "400");
            logServer.updateServerStatus(errorTable);
            return false;
        } else if (!PowerShellServerDBHandler.updatePowerShellInstalled()) {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run PowerShell Not Installed...");
            Hashtable errorTable = new Hashtable();
            errorTable.put("STATUS", "PowerShell NOT INSTALLED");
            errorTable.put("ERROR_CODE", "401");
            logServer.updateServerStatus(errorTable);
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        Hashtable status = new Hashtable();
        try {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run starts..." + logServer.getServerID());
            if (canRunTask()) {
                // Set only after canRunTask passes, so a refused run never changes the flag of a
                // run already in progress.
                logServer.setIsRunning(true);
                EmpUtil.log(Level.INFO, "PowerShellCollector.run going to start update status...");
                logServer.updateStatus("Processing");
                ArrayList<Long> mailboxList = logServer.getMailboxIds();
                DataObject mailboxInfoDO = null;
                // A non-empty assigned mailbox list limits the query to those IDs; a null or empty
                // list falls back to every mailbox whose SERVER_ID is this server.
                if ((mailboxList != null) && (mailboxList.size() > 0)) {
                    int mbxSize = mailboxList.size();
                    String[] mbxIds = new String[mbxSize];
                    for (int i = 0; i < mbxSize; i++) {
                        mbxIds[i] = mailboxList.get(i).toString();
                    }
                    Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds, QueryConstants.IN);
                    mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);
                } else {
                    Criteria criteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), logServer.getServerID(), QueryConstants.EQUAL);
                    mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);
                }

                // The arrays and lists below are parallel: position n in identities, mbxNames,
                // startDates, endDates and mailboxDetails belongs to the same mailbox. Only
                // mailboxes with a PowerShellMailbox row get a position.
                if ((mailboxInfoDO != null) && (mailboxInfoDO.size("Mailbox") > 0)) {
                    int i = 0;
                    int size = mailboxInfoDO.size("Mailbox");
                    // Sized for every Mailbox row but filled only for rows with a
                    // PowerShellMailbox match, so unmatched rows leave null slots at the end.
                    String[] identities = new String[size];

                    String columns[] = {"Operation", "OperationResult", "LogonType", "FolderPathName", "ClientInfoString", "ClientIPAddress", "MailboxOwnerUPN", "OriginatingServer", "Identity", "LastAccessed", "LogonUserSid",
                        "LogonUserDisplayName", "MailboxResolvedOwnerName", "SourceItemSubjectsList", "DestFolderPathName", "SourceItemFolderPathNamesList"};


                    ArrayList mailboxDetails = new ArrayList();
                    ArrayList mbxNames = new ArrayList();
                    ArrayList startDates = new ArrayList();
                    ArrayList endDates = new ArrayList();
                    String command = "Search-MailboxAuditLog -ShowDetails -ResultSize 250000";
                    // One end date, taken now, is shared by every mailbox that has a start date.
                    String endDate = TimeUtil.getDateFromTimeStamp(System.currentTimeMillis());
                    Iterator<Row> iterator = mailboxInfoDO.getRows("Mailbox");
                    while (iterator.hasNext()) {
                        Row mailboxRow = iterator.next();
                        Long mbxId = (Long) mailboxRow.get("MAILBOX_ID");
                        String upn = (String) mailboxRow.get("MAILBOX_UPN");
                        Criteria criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mbxId, QueryConstants.EQUAL);
                        Row pwrShellRow = mailboxInfoDO.getRow("PowerShellMailbox", criteria);
                        if (pwrShellRow != null) {
                            String mbxName = (String) mailboxRow.get("MAILBOX_ALIAS_NAME");
                            String oldIdentity = (String) pwrShellRow.get("LAST_IDENTITY");
                            mbxNames.add(mbxName);

                            if (pwrShellRow.get("COLLECTION_TIME") != null) {
                                String startDate = pwrShellRow.get("COLLECTION_TIME").toString();
                                // Only an all-digit COLLECTION_TIME is read as a millisecond
                                // timestamp. For example, "1500" is formatted as a start date,
                                // while a null, blank or non-numeric value gives empty start and
                                // end dates for that mailbox.
                                if (startDate.trim().matches("\\d+")) {
                                    String formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(startDate));
                                    startDates.add(formatedStartDate);
                                    endDates.add(endDate);
                                } else {
                                    startDates.add("");
                                    endDates.add("");
                                }

                            } else {
                                startDates.add("");
                                endDates.add("");
                            }
                            identities[i] = oldIdentity;
                            i++;
                            // UPNs are lower-cased here, and updatePowerShellMailbox later uses
                            // these same strings as keys into the UPN map and the returned
                            // identities.
                            mailboxDetails.add(upn.toLowerCase());
                        } else {
                            EmpUtil.log(Level.FINE, "valid mailbox not added in powershellmailbox " + mbxId);
                        }
                    }
                    EmpUtil.log(Level.FINE, "PowerShellCollector: cmdLet: " + command);
                    NativeException ne = new NativeException();
                    EmpUtil.log(Level.INFO, "GOING TO CALL executeSearchMailboxCommand...");
                    Hashtable<String, Hashtable> newIdentities = PSNativeHandler.executeSearchMailboxCommand(logServer.getServerName(), logServer.getConnectionUri(), logServer.getCredential(), identities, columns, mailboxDetails, ne, PowerShellCollectionManager.getInstance().getCallBackList(), mbxNames, startDates, endDates, command);

                    // The PowerShellGathering severity takes precedence; POWERSHELL is used only
                    // when that one is absent.
                    String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");

                    if ((severity != null) && severity.equals("SEVERE")) {
                        EmpUtil.log(Level.INFO, "PowerShellCollector.run - severe error");
                        Hashtable hash = ne.getCriticalError();
                        String errorCode = (String) hash.get("ERROR_CODE");
                        status.put("ERROR_CODE", errorCode);
                        // Codes 499 and 404 mean the commands could not run; any other severe code
                        // is reported as a remote PowerShell issue.
                        if (errorCode.equals("499") || errorCode.equals("404")) {
                            status.put("STATUS", "Unable to execute commands");
                        } else {
                            status.put("STATUS", "Remote PowerShell Issue");
                        }
                        EmpUtil.log(Level.FINE, "PowerShellCollector.run - severe error " + status);
                    }

                    // Identities are saved even after a severe error, as long as the native call
                    // returned a table.
                    if (newIdentities != null) {
                        updatePowerShellMailbox(mailboxInfoDO, newIdentities, mailboxDetails, logServer.getPowerShellServerOrgID());
                    }
                }

                isCompleted = true;
                EmpUtil.log(Level.INFO, "PowerShellCollector.run ends..." + logServer.getServerID());
                // An empty status table is passed when no severe error was seen.
                logServer.updateServerStatus(status);
            }
        } catch (Exception ex) {
            // A severe-error status already built is kept; only an empty table is filled with the
            // generic 499 status.
            if (status.isEmpty()) {
                status.put("ERROR_CODE", "499");
                status.put("STATUS", "Unable to execute commands");
            }
            logServer.updateServerStatus(status);
            isCompleted = true;
            ex.printStackTrace();
        } finally {
            // isCompleted is still false here only when canRunTask returned false, so isRunning,
            // which this run never set, is left alone.
            if (isCompleted) {
                logServer.setIsRunning(false);
            } else {
                isCompleted = true;
            }
        }
    }

    /**
     * Copies each returned LAST_IDENTITY and COLLECTION_TIME into the mailbox's PowerShellMailbox
     * row, found through the organisation's UPN-to-mailbox-ID map. It then persists the whole
     * DataObject in one update. Mailboxes missing from the map, the DataObject or the returned
     * table are skipped, and any failure is only logged.
     */
    private void updatePowerShellMailbox(DataObject mailboxInfo, Hashtable<String, Hashtable> newIdentities, ArrayList mailboxDetails, Long orgId) {
        try {
            EmpUtil.log(Level.INFO, "PowerShellCollector.run came to update");
            Map<String, Long> upnIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxUPNMailboxIdMap();
            Iterator mailboxIterator = mailboxDetails.iterator();

            while (mailboxIterator.hasNext()) {
                String mailboxUPN = (String) mailboxIterator.next();
                Long mailboxId = upnIdMap.get(mailboxUPN);
                if (mailboxId != null) {
                    Criteria criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
                    Row mbxRow = mailboxInfo.getRow("PowerShellMailbox", criteria);
                    if (mbxRow != null) {
                        Hashtable fillDetails = newIdentities.get(mailboxUPN);
                        if (fillDetails != null) {
                            String latestIdentity = (String) fillDetails.get("LAST_IDENTITY");
                            String endTime = (String) fillDetails.get("COLLECTION_TIME");
                            mbxRow.set("COLLECTION_TIME", endTime);
                            mbxRow.set("LAST_IDENTITY", latestIdentity);
                            mailboxInfo.updateRow(mbxRow);
                        }
                    }
                }

            }
            CommonUtil.getPersistence().update(mailboxInfo);
            EmpUtil.log(Level.INFO, "PowerShellCollector.run completed update");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True once run has returned through any of its paths.
     */
    public boolean isTaskCompleted() {
        return isCompleted;
    }
}
