/*
 * Reads and changes an organisation's admin audit log configuration through PowerShell cmdlets
 * sent to the servers listed by PowerShellOrgDBHandler.getServerUriMap, and keeps one
 * AdminAuditLogPolicy row per organisation that records what configuration had to change.
 * configureAdminAuditLogPolicy reads the live policy with getAdminAuditLogPolicyPS and records its
 * gaps through saveAddedParams, which uses getParamsForConfig. It then reads the row back with
 * getAdminAuditLogPolicyConfig and sends one Set-AdminAuditLogConfig command that covers those
 * gaps. unConfigureAdminAuditLogPolicy rebuilds the recorded state from that row, using
 * removeAllOccurrence to strip added parameters, so it acts only once a configure run has saved
 * the row. Each server loop stops at the first server that answers, and most failures are printed
 * and turned into an empty table or false rather than thrown.
 */
package com.calvodex.erp.server.datacollection.powershell.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Holds only static methods and keeps no state of its own; the stored row is the only state the
 * methods share.
 */
public class AdminAuditLogConfigurator {

    /**
     * Asks the audit servers in turn for the live policy and returns the first non-empty table.
     * Servers that return null are skipped, and an empty table is kept only until a later server
     * answers. With no servers, no answers or an exception, the result is an empty Hashtable; it
     * is never null.
     */
    public static Hashtable getAdminAuditLogPolicyPS(Long orgId) {
        Hashtable policiesHash = new Hashtable();
        try {
            EmpUtil.logging(Level.INFO, "AdminAuditLogConfigurator.getAdminAuditLogPolicyPS() starts...", "audit");
            Properties credentials = new Properties();
            // ORG_ID is put in before the credential lookup fills the same object, and that one
            // object is passed to every server call.
            credentials.put("ORG_ID", orgId.toString());
            CredentialUtil.getOrganisationCredential(orgId, credentials);
            NativeException ne = new NativeException();
            String cmdLet = "Get-AdminAuditLogConfig";
            // These property names are requested from the cmdlet and become the keys the other
            // methods read from the returned table.
            String columnNames[] = {"AdminAuditLogEnabled", "AdminAuditLogCmdlets", "AdminAuditLogAgeLimit", "AdminAuditLogParameters"};
            HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
            Iterator mapIterator = serverUriMap.keySet().iterator();
            while (mapIterator.hasNext()) {
                String serName = (String) mapIterator.next();
                String connectionUri = serverUriMap.get(serName);
                Object obj = PSNativeHandler.getAdminAuditLogPolicyPS(serName, connectionUri, credentials, cmdLet, columnNames, ne);
                if (obj == null) {
                    continue;
                }
                policiesHash = (Hashtable) obj;
                if (policiesHash != null && policiesHash.size() > 0) {
                    break;
                }
            }
            EmpUtil.logging(Level.INFO, "AdminAuditLogConfigurator.getAdminAuditLogPolicyPS() ends...", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return policiesHash;
    }

    /**
     * Returns true when audit logging already covers everything or a server accepted the change.
     * It returns false when the PowerShell/.NET check fails.
     */
    public static Boolean configureAdminAuditLogPolicy(Long orgId, String gatheringType) {
        // Starts true so that a policy with nothing to change still counts as configured; it drops
        // to false once a command must be sent, and only a server reporting success sets it back.
        Boolean retVal = true;
        String isSuccess = "";
        try {
            EmpUtil.logging(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() starts...", gatheringType);
            // Needs PowerShell 2.0 or later and .NET for this gathering type; otherwise nothing is
            // read or changed and false is returned.
            if (PowerShellUtil.getPowerShellVersion(gatheringType).floatValue() >= 2.0 && Configurator.isDotNetInstalled(gatheringType)) {
                Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);

                if (policyHash == null || policyHash.size() == 0) {
                    return false;
                }
                // saveAddedParams must run before the read-back because it refreshes IS_ENABLED
                // and the missing parameters from the live policy. The read-back turns null
                // columns into empty strings, which the equals checks below depend on.
                saveAddedParams(policyHash, orgId);
                Hashtable oldConfigHash = getAdminAuditLogPolicyConfig(orgId);
                String cmdletStr = (String) oldConfigHash.get("CMDLETS_ADDED");
                String cmdletparametersStr = (String) oldConfigHash.get("CMDLETS_PARAMETER_ADDED");
                Boolean isEnabled = (Boolean) oldConfigHash.get("IS_ENABLED");

                StringBuilder command = new StringBuilder("Set-AdminAuditLogConfig");
                // Example: a live policy that is enabled, with cmdlets "*" and parameters
                // "Identity Name", and with Database missing from the defaults, yields
                // Set-AdminAuditLogConfig -AdminAuditLogParameters Identity,Name,Database. When
                // auditing is enabled and both stored strings are empty, no command is sent.
                if (!isEnabled || !cmdletStr.equals("") || !cmdletparametersStr.equals("")) {
                    retVal = false;
                    if (!isEnabled) {
                        command.append("  -AdminAuditLogEnabled 1");
                    }
                    // A stored cmdlet list means the live list was not "*"; the command then
                    // widens auditing to every cmdlet instead of adding to that list.
                    if (!cmdletStr.equals("")) {
                        String defaultCmdlets = (String) policyHash.get("AdminAuditLogCmdlets");
                        command.append(" -AdminAuditLogCmdlets ");
                        command.append("*");
                    }
                    if (!cmdletparametersStr.equals("")) {
                        String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
                        command.append(" -AdminAuditLogParameters ");
                        // The live parameter names come space-separated and are rejoined with
                        // commas; the stored missing names are already comma-joined and are
                        // appended after them.
                        command.append(defaultCmdletParams.trim().replaceAll(" ", ","));
                        command.append(",");
                        command.append(cmdletparametersStr);
                    }
                    Properties credentials = new Properties();
                    credentials.put("ORG_ID", orgId.toString());
                    CredentialUtil.getOrganisationCredential(orgId, credentials);
                    NativeException ne = new NativeException();
                    HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
                    Iterator mapIterator = serverUriMap.keySet().iterator();
                    // Servers are tried in map order until one answers "true", trimmed and in any
                    // case. If none does, retVal stays false and the configured flag is left
                    // alone.
                    while (mapIterator.hasNext()) {
                        String serName = (String) mapIterator.next();
                        String connectionUri = serverUriMap.get(serName);
                        isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName, connectionUri, credentials, command.toString(), ne);
                        if (isSuccess != null && !isSuccess.equals("") && isSuccess.trim().equalsIgnoreCase("true")) {
                            retVal = true;
                            break;
                        }
                    }
                }
                // Reached both when no change was needed and when a server accepted the command.
                if (retVal == true) {
                    PowerShellOrgDBHandler.setIsConfigured(orgId, true);
                }
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() ends...");
            } else {
                retVal = false;
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() Powershell & .NET Version issue...");
            }
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Undoes configureAdminAuditLogPolicy from the stored row. It returns false when the version
     * check fails, when the organisation has no row, when the live policy can't be read or when no
     * server accepts the command. It returns true only after a server reports "true", and then
     * marks the organisation unconfigured.
     */
    public static Boolean unConfigureAdminAuditLogPolicy(Long orgId, String gatheringType) {
        Boolean retVal = false;
        String isSuccess = "";
        try {
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() starts...");
            // Unlike the configure path, the PowerShell version is read here with a null gathering
            // type.
            if (PowerShellUtil.getPowerShellVersion(null).floatValue() >= 2.0 && Configurator.isDotNetInstalled(gatheringType)) {
                Criteria c = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId, 0);
                DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", c);
                Row row = dao.getFirstRow("AdminAuditLogPolicy");
                // No row means configure never saved anything for this organisation, so nothing is
                // sent and false is returned.
                if (row != null) {
                    retVal = false;
                    Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);
                    if (policyHash == null || policyHash.size() == 0) {
                        return false;
                    }
                    StringBuilder command = new StringBuilder("Set-AdminAuditLogConfig");
                    // IS_ENABLED holds the state recorded at the last save; false means auditing
                    // was off, so it is switched off again. When it is true, the command says
                    // nothing about enablement.
                    Boolean isEnabled = (Boolean) row.get("IS_ENABLED");
                    if (!isEnabled) {
                        command.append(" -AdminAuditLogEnabled 0");
                    }
                    // saveAddedParams leaves this column alone while the live value is "*", so it
                    // keeps the list that was live before configuration widened it. Example:
                    // "New-Mailbox Set-Mailbox" becomes -AdminAuditLogCmdlets
                    // New-Mailbox,Set-Mailbox.
                    String cmdlets = (String) row.get("CMDLETS_ADDED");
                    String defaultCmdlets = (String) policyHash.get("AdminAuditLogCmdlets");
                    defaultCmdlets = defaultCmdlets.trim();
                    if (cmdlets != null && !cmdlets.equals("")) {
                        command.append(" -AdminAuditLogCmdlets ");
                        cmdlets = cmdlets.trim();
                        cmdlets = cmdlets.replace(" ", ",");
                        command.append(cmdlets.replace(" ", ","));
                    }
                    String cmdletparams = (String) row.get("CMDLETS_PARAMETER_ADDED");
                    String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
                    defaultCmdletParams = defaultCmdletParams.trim();
                    // Added parameters are removed from the live list only when that list is not
                    // "*"; a live "*" leaves parameters out of the command. Example: live
                    // "Identity Name Database" with stored "Database" gives "Identity Name", which
                    // is sent as -AdminAuditLogParameters Identity,Name.
                    if (cmdletparams != null && !cmdletparams.equals("")) {
                        if (!defaultCmdletParams.equals("*")) {
                            defaultCmdletParams = removeAllOccurrence(defaultCmdletParams, cmdletparams.split(","));
                            // Turns each run of spaces into one comma, including the gap left
                            // where a name was removed from the middle.
                            defaultCmdletParams = defaultCmdletParams.replaceAll(" +", ",");
                            command.append(" -AdminAuditLogParameters ");
                            command.append(defaultCmdletParams);
                        }
                    }

                    Properties credentials = new Properties();
                    credentials.put("ORG_ID", orgId.toString());
                    CredentialUtil.getOrganisationCredential(orgId, credentials);
                    NativeException ne = new NativeException();
                    // The server map is fetched with a null category here, whereas the configure
                    // path passes "audit".
                    HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, null);
                    Iterator mapIterator = serverUriMap.keySet().iterator();
                    // A bare Set-AdminAuditLogConfig with no options is still sent when the row
                    // records nothing to restore.
                    while (mapIterator.hasNext()) {
                        String serName = (String) mapIterator.next();
                        String connectionUri = serverUriMap.get(serName);
                        isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName, connectionUri, credentials, command.toString(), ne);
                        if (isSuccess != null && !isSuccess.equals("") && isSuccess.trim().equalsIgnoreCase("true")) {
                            retVal = true;
                            break;
                        }
                    }
                }
                if (retVal == true) {
                    PowerShellOrgDBHandler.setIsConfigured(orgId, false);
                }
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() ends...");
            } else {
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() Powershell & .NET Version issue...");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Inserts or updates the organisation's AdminAuditLogPolicy row from a live policy table; a
     * null or empty table writes nothing. An existing row is updated only when exactly one row
     * matches ORG_ID; when none or several match, a new row is added.
     */
    public static void saveAddedParams(Hashtable policyHash, Long orgId) {
        try {
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.saveAddedParams() starts...");
            if (policyHash != null && policyHash.size() != 0) {
                boolean isExist = false;
                Criteria c = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId, 0);
                DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", c);
                if (dao != null && !dao.isEmpty() && dao.size("AdminAuditLogPolicy") == 1) {
                    isExist = true;
                } else {
                    dao = new WritableDataObject();
                    isExist = false;
                }
                Row row = null;
                if (!isExist) {
                    row = new Row("AdminAuditLogPolicy");
                } else {
                    row = dao.getFirstRow("AdminAuditLogPolicy");
                }
                row.set("ORG_ID", orgId);
                // parseBoolean accepts "true" in any case; null or any other text stores false.
                row.set("IS_ENABLED", Boolean.parseBoolean((String) policyHash.get("AdminAuditLogEnabled")));
                row.set("AGELIMIT", (String) policyHash.get("AdminAuditLogAgeLimit"));
                String addCmdlets = "";
                String addCmdletParams = "";
                String defaultCmdlets = (String) policyHash.get("AdminAuditLogCmdlets");
                // Only a cmdlet list other than "*" is stored. For "*" the column is not set, so
                // an existing row keeps the list saved earlier.
                if (defaultCmdlets != null && !defaultCmdlets.equals("") && !defaultCmdlets.trim().equals("*")) {
                    addCmdlets = defaultCmdlets;
                    row.set("CMDLETS_ADDED", addCmdlets);
                }
                String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
                // For a parameter list other than "*", stores the comma-joined default parameters
                // that the live list lacks. When none are missing, an empty string is written,
                // which clears any earlier value. Example: defaults Identity, Name and Database
                // against live "Identity Name" store "Database".
                if (defaultCmdletParams != null && !defaultCmdletParams.equals("") && !defaultCmdletParams.trim().equals("*")) {
                    ArrayList cmdletParamsList = getParamsForConfig(defaultCmdletParams, "CMDLETS_PARAMETER");
                    if (cmdletParamsList != null && cmdletParamsList.size() > 0) {
                        for (int i = 0; i < cmdletParamsList.size(); i++) {
                            if (i != 0) {
                                addCmdletParams = addCmdletParams + ",";
                            }
                            addCmdletParams = addCmdletParams + cmdletParamsList.get(i);
                        }
                    }
                    row.set("CMDLETS_PARAMETER_ADDED", addCmdletParams);
                }
                if (!isExist) {
                    dao.addRow(row);
                    CommonUtil.getPersistence().add(dao);
                } else {
                    dao.updateRow(row);
                    CommonUtil.getPersistence().update(dao);
                }
            }
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.saveAddedParams() ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns, in list order, the entries stored under targetColName that do not occur anywhere in
     * dataStr. The test is a plain substring check, so a default name found inside a longer live
     * name counts as present.
     */
    public static ArrayList getParamsForConfig(String dataStr, String targetColName) throws Exception {
        EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.getParamsForConfig() starts...");
        ArrayList unconfiguredParams = new ArrayList();
        Hashtable defaultParams = PowerShellOrgDBHandler.getAdminAuditLogCmdParams();
        ArrayList dpList = (ArrayList) defaultParams.get(targetColName);
        Iterator iter = dpList.iterator();
        while (iter.hasNext()) {
            String dpVal = (String) iter.next();
            if (!dataStr.contains(dpVal)) {
                unconfiguredParams.add(dpVal);
            }
        }
        EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.getParamsForConfig() ends...");
        return unconfiguredParams;
    }

    /**
     * Copies the organisation's first AdminAuditLogPolicy row into a table keyed by column name.
     * The table is empty when no row exists, and may be partly filled when the read fails.
     */
    public static Hashtable getAdminAuditLogPolicyConfig(Long orgId) {
        Hashtable retVal = new Hashtable();
        try {
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.getAdminAuditLogPolicyConfig() starts...");
            Criteria cri = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId, 0);
            DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", cri);
            Row row = dao.getFirstRow("AdminAuditLogPolicy");
            if (row != null) {
                List colList = row.getColumns();
                for (int i = 0; i < colList.size(); i++) {
                    String colName = (String) colList.get(i);
                    if (row.get(colName) != null) {
                        retVal.put(colName, row.get(colName));
                    } else {
                        retVal.put(colName, "");
                    }
                }
            }
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.getAdminAuditLogPolicyConfig() ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Deletes every occurrence of each entry of remStrList from baseStr and trims the result. A
     * null or empty array returns baseStr unchanged and untrimmed.
     */
    public static String removeAllOccurrence(String baseStr, String[] remStrList) throws Exception {
        EmpUtil.log(Level.FINE, "AdminAuditLogConfigurator.removeAllOccurrence() starts...");
        if (remStrList == null || remStrList.length == 0) {
            return baseStr;
        }
        String retStr = baseStr;
        for (String tempStr : remStrList) {
            // replaceAll treats each entry as a regular expression, and a lone "*" is not a valid
            // pattern, so it is escaped to match a literal asterisk. Other characters are passed
            // on unescaped, and matches are not limited to whole words.
            if (tempStr.equals("*")) {
                tempStr = "\\" + tempStr;
            }
            retStr = retStr.replaceAll(tempStr, "");
        }
        EmpUtil.log(Level.FINE, "AdminAuditLogConfigurator.removeAllOccurrence() ends...");
        return retStr.trim();
    }

}
