/*
 * Probes the local host for PowerShell and a management shell snap-in, and probes the
 * organization's servers for a working remote shell. checkForEmsVersion and checkForRemoteShell
 * both first gate on getPowerShellVersion, then return status words such as "NotInstalled" or
 * "NoPrivileges", a snap-in or server name, or "Installed". getExeDefaultParams builds the
 * argument list for a native helper executable, which executeShellCommand or executeShellCommands
 * then run as a child process. Both read the child's standard output up to a "(***)" marker, and
 * executeShellCommands streams per-mailbox results to a listener. Registry reads go through the
 * DependencyChecker "EMC" handler.
 */
package com.calvodex.erp.server.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellUtil
{
    /**
     * Used by the methods that log directly; the others log through EmpUtil together with the
     * gathering type.
     */
    private static Logger logger;
    
    static {
        PowerShellUtil.logger = Logger.getLogger("GatheringLogger");
    }
    
    /**
     * Returns "NotInstalled", "NoPrivileges", the snap-in name (on the native-executable path) or
     * "Installed" (on the managed-DLL path). A version below 1, such as the 0.0 that a missing
     * registry value gives, stops the check at once.
     */
    public static String checkForEmsVersion(final String gatheringType) throws Exception {
        String snapin = null;
        final Float powerShellVersion = getPowerShellVersion(gatheringType);
        if (powerShellVersion < 1.0f) {
            EmpUtil.logging(Level.INFO, "Requesting Powershell is Not installed: " + powerShellVersion, gatheringType);
            return "NotInstalled";
        }
        snapin = getEmsSnapIn();
        if (snapin == null) {
            return "NotInstalled";
        }
        final String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
        // On a 64-bit OS with a 32-bit product build, the check runs the native executable with
        // "Get-PSSnapin -registered"; every other combination uses the managed DLL instead.
        if (getSystemBitVersion(gatheringType) && productArchitecture.equals("32")) {
            final ArrayList shellCommandParms = getExeDefaultParams("executeCommand", snapin, "Get-PSSnapin -registered");
            final String emsStatus = executeShellCommand(shellCommandParms);
            // executeShellCommand yields "EMS" when the tool printed nothing and exited with a
            // negative code, so this prefix counts as not installed; any other output leaves the
            // snap-in name as the result.
            if (emsStatus.startsWith("EMS")) {
                snapin = "NotInstalled";
            }
            else if (emsStatus.trim().equalsIgnoreCase("NoPrivileges")) {
                PowerShellUtil.logger.log(Level.INFO, "The user doesn't have a sufficient privileges to run command on 64-bit ExchangeManagementShell" + emsStatus);
                return "NoPrivileges";
            }
        }
        else {
            PowerShellUtil.logger.log(Level.CONFIG, Thread.currentThread() + "checkForEmsVersion - going to load ManagedDLL");
            MailboxPermUtil.loadManagedDLL(null);
            final String command = "Get-MailboxPermission Sample";
            snapin = MailboxPermUtil.executeShellCommand(command, System.getProperty("server.dir"), null, null, null, null, true, snapin);
            // These status strings from MailboxPermUtil all count as the shell being absent; only
            // "NoPrivileges" is reported separately, and anything else is treated as success.
            if (snapin.equalsIgnoreCase("NET") || snapin.equalsIgnoreCase("EMS") || snapin.equalsIgnoreCase("PowerShell") || snapin.startsWith("EMSError")) {
                PowerShellUtil.logger.log(Level.INFO, "Local ExchangeManagementShell is not installed in this machine:" + snapin);
                return "NotInstalled";
            }
            if (snapin.equalsIgnoreCase("NoPrivileges")) {
                PowerShellUtil.logger.log(Level.INFO, "The user doesn't have a sufficient privileges to run command on 32-bit ExchangeManagementShell" + snapin);
                return "NoPrivileges";
            }
            snapin = "Installed";
        }
        return snapin;
    }
    
    /**
     * Needs PowerShell 2 or later. It tries each matching server in query order and returns the
     * name of the first one whose sample command does not report "remoteShell Failed".
     */
    public static String checkForRemoteShell(Long orgId, final String gatheringType) throws Exception {
        final Float powerShellVersion = getPowerShellVersion(gatheringType);
        if (powerShellVersion < 2.0f) {
            EmpUtil.logging(Level.INFO, "Remote Powershell Not Supported for LowerEnd Version: " + powerShellVersion, gatheringType);
            return "NotInstalled";
        }
        EmpUtil.logging(Level.CONFIG, Thread.currentThread() + "checkForRemoteShell - going to load ManagedDLL", gatheringType);
        MailboxPermUtil.loadManagedDLL(gatheringType);
        final SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
        final String[] columnList = { "SERVER_ID", "SERVER_NAME" };
        serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
        // Selects non-deleted servers of the given organization whose SERVER_VERSION is compared
        // with "6.5" under criteria operator 13.
        Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.5", 13);
        c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), 0));
        c = c.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
        serverList.setCriteria(c);
        final DataObject dataObject = CommonUtil.getPersistence().get(serverList);
        // Without an orgId, the organization is taken from the first server row so that its
        // credentials can still be looked up.
        if (orgId == null && dataObject.size("Servers") > 0) {
            final Row r = dataObject.getFirstRow("Servers");
            orgId = ExchangeServerUtil.getOrgID((Long)r.get("SERVER_ID"), gatheringType);
        }
        EmpUtil.logging(Level.CONFIG, "Getting credential for orgId: " + orgId, gatheringType);
        final Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
        final String userName = credentialMap.get("userName");
        final String password = credentialMap.get("password");
        final String domainName = credentialMap.get("domainName");
        final String command = "Get-MailboxPermission Sample";
        // Only the domain and user name are logged; the password is not written to the log.
        EmpUtil.logging(Level.INFO, "Remote Powershell Credentials: " + domainName + "\\" + userName, gatheringType);
        final Iterator<Row> itr = dataObject.getRows("Servers");
        while (itr.hasNext()) {
            final Row serverRow = itr.next();
            final String serverName = (String)serverRow.get("SERVER_NAME");
            final String remoteStatus = MailboxPermUtil.executeShellCommand(command, System.getProperty("server.dir"), serverName, userName, password, domainName, false, null);
            EmpUtil.logging(Level.INFO, serverName + " : Remote Powershell Connection Status:" + remoteStatus, gatheringType);
            // A privilege failure on one server stops the loop, since the same credentials are
            // used for every server.
            if (remoteStatus.equalsIgnoreCase("NoPrivileges")) {
                EmpUtil.logging(Level.INFO, "PowerShellUtil.checkForRemoteShell(): The user which we gave in Organization page doesn't have a Privileges to run command", gatheringType);
                return remoteStatus;
            }
            if (!remoteStatus.equalsIgnoreCase("remoteShell Failed")) {
                EmpUtil.logging(Level.INFO, "Remote Powershell Connection Established - ServerName:" + serverName, gatheringType);
                return serverName;
            }
        }
        // Reached when no server succeeded or the query returned no rows.
        return "NotInstalled";
    }
    
    /**
     * Tries the PowerShell 3 engine key first, then the 1 key, and takes the number before the
     * first dot as the result, so "5.1.19041" gives 5.0. Missing or blank values give 0.0, and any
     * exception is printed and also leaves 0.0.
     */
    public static Float getPowerShellVersion(final String gatheringType) {
        Float powerShellVersion = new Float("0");
        try {
            String powerShellversion = DependencyChecker.getInstance().getHandler("EMC", gatheringType).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion");
            if (powerShellversion == null || powerShellversion.trim().equals("")) {
                powerShellversion = DependencyChecker.getInstance().getHandler("EMC", gatheringType).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellEngine", "PowerShellVersion");
            }
            powerShellversion = ((powerShellversion != null && !powerShellversion.trim().equals("")) ? powerShellversion : "0");
            EmpUtil.logging(Level.INFO, "Remote Powershell Version - Registry Values: " + powerShellversion, gatheringType);
            powerShellVersion = new Float(powerShellversion.split("\\.")[0]);
            EmpUtil.logging(Level.INFO, "Remote Powershell Version: " + powerShellVersion, gatheringType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return powerShellVersion;
    }
    
    public static boolean getSystemBitVersion(final String gatheringType) {
        // True when the registry PROCESSOR_ARCHITECTURE value ends in "64", as "AMD64" does.
        return DependencyChecker.getInstance().getHandler("EMC", gatheringType).getRegistryValues("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PROCESSOR_ARCHITECTURE").endsWith("64");
    }
    
    /**
     * The argument order is fixed: executable path, function name, server directory, snap-in or
     * version, command. The Win8 executable is chosen only when os.version parses to 6.2 or above
     * and MailboxPermUtil.getExchangeVersion() is true; for example, "6.3" with true selects it.
     * os.version must parse as a float.
     */
    public static ArrayList getExeDefaultParams(final String functionName, final String exVersion, final String command) {
        final ArrayList<String> shellCommandParms = new ArrayList<String>();
        final Float osVersion = new Float((String)System.getProperties().get("os.version"));
        final boolean exchVersion = MailboxPermUtil.getExchangeVersion();
        final String exeName = (osVersion >= 6.2f && exchVersion) ? "ExchangeShellWin8.exe " : "ExchangeShell.exe ";
        final String exchangeExePath = System.getProperty("server.dir") + File.separator + "lib" + File.separator + "native" + File.separator + exeName;
        shellCommandParms.add(exchangeExePath);
        shellCommandParms.add(functionName);
        shellCommandParms.add(System.getProperty("server.dir"));
        shellCommandParms.add(exVersion);
        shellCommandParms.add(command);
        return shellCommandParms;
    }
    
    /**
     * mkdir creates only the last path element, so a missing parent leaves the directory
     * uncreated; failures are printed, not thrown.
     */
    public static void checkAndCreateDirectory(final String path) {
        try {
            final File file = new File(path);
            if (!file.exists()) {
                new File(path).mkdir();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the collected output with "\n" after each line, or "EMS" when the output is empty
     * and the exit code negative. If an exception occurs, it returns whatever line held at that
     * moment.
     */
    public static String executeShellCommand(final ArrayList shellCommandParms) throws Exception {
        String line = null;
        BufferedReader input = null;
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(shellCommandParms);
            // Standard error goes to this JVM's own error stream, so only standard output has to
            // be drained here.
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = processBuilder.start();
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final StringBuilder sb = new StringBuilder();
            // "(***)" marks the end of the native tool's output
            while ((line = input.readLine()) != null && !line.equalsIgnoreCase("(***)")) {
                sb.append(line).append("\n");
            }
            line = sb.toString();
            // waitFor comes after the reading loop, so the child is not left blocked on a full
            // output pipe while this thread waits.
            final long status = process.waitFor();
            if (line.equalsIgnoreCase("") && status < 0L) {
                line = "EMS";
            }
            PowerShellUtil.logger.log(Level.CONFIG, "executeShellCommand result:" + line);
            PowerShellUtil.logger.log(Level.CONFIG, "executeShellCommand process status:" + status);
            process.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
            return line;
        }
        finally {
            if (input != null) {
                input.close();
            }
        }
        return line;
    }
    
    /**
     * Returns the child's exit status, or -9 when starting, reading or waiting fails. The listener
     * receives each mailbox as it arrives, not after the process ends.
     */
    public static Long executeShellCommands(final ArrayList shellCommandParms, final PowerShellNativeListener pl) throws Exception {
        long status = -9L;
        BufferedReader input = null;
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(shellCommandParms);
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = processBuilder.start();
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            final String from = "emsexe";
            // each record is a mailbox id line followed by result lines up to "(***)"
            while ((line = input.readLine()) != null) {
                final StringBuilder sb = new StringBuilder();
                final String mailboxId = line;
                // Each record must end with a "(***)" line; output that ends mid-record raises an
                // exception, handled below, which leaves status at -9.
                for (line = input.readLine(); !line.equalsIgnoreCase("(***)"); line = input.readLine()) {
                    sb.append(line).append("\n");
                }
                // Records with blank results are skipped, so the listener only gets mailboxes that
                // have data, tagged with the source "emsexe".
                if (!sb.toString().trim().isEmpty()) {
                    PowerShellUtil.logger.log(Level.FINE, "mailboxId:" + mailboxId + " result:" + sb.toString());
                    pl.updateData(mailboxId, sb.toString(), from);
                }
            }
            status = process.waitFor();
            PowerShellUtil.logger.log(Level.CONFIG, "executeShellCommands process status:" + status);
            process.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (input != null) {
                input.close();
            }
        }
        return status;
    }
    
    /**
     * Checks the Admin snap-in key first and then the E2010 key, and returns the matching snap-in
     * name, or null when neither key has a version.
     */
    public static String getEmsSnapIn() {
        String emsSnapIn = DependencyChecker.getInstance().getHandler("EMC", (String)null).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.Admin", "Version");
        if (emsSnapIn == null || emsSnapIn.equals("")) {
            emsSnapIn = DependencyChecker.getInstance().getHandler("EMC", (String)null).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.E2010", "Version");
            if (emsSnapIn != null && !emsSnapIn.equals("")) {
                emsSnapIn = "Microsoft.Exchange.Management.PowerShell.E2010";
            }
        }
        else {
            emsSnapIn = "Microsoft.Exchange.Management.PowerShell.Admin";
        }
        return (emsSnapIn != null && !emsSnapIn.equals("")) ? emsSnapIn : null;
    }
}
