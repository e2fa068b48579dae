/*
 * When the license allows audit features, this asks the data providers for this command's server
 * object to collect CPU usage, trying them one at a time until one succeeds. A ProviderInfo is
 * built from the command's server version and the OBJECT_ID in its send-back details. That
 * ProviderInfo picks the candidate providers from DataProviderManager, and the outcome of each
 * attempt is reported back to the manager. Any exception is printed and dropped, so the thread
 * running this task never sees it.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class InvokeCmdMonitorCollector implements Runnable {

    private PowerShellCommand psCmd = null;

    public InvokeCmdMonitorCollector(PowerShellCommand psCmd) {
        this.psCmd = psCmd;
    }

    /**
     * Checked at the start of run. A missing audit license is logged and ends the task before any
     * provider is asked.
     */
    public boolean canRunTask() throws Exception {
        if (!LicenseUtil.isAuditEnabledLicense()) {
            EmpUtil.logging(Level.INFO, "InvokeCmdMonitorCollector.run license not available...", "monitor");
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        try {
            if (canRunTask()) {
                EmpUtil.logging(Level.INFO, "InvokeCmdMonitorCollector.run starts...", "monitor");
                EmpUtil.logging(Level.INFO, "cmdlet: " + psCmd.getcommandLet(), "monitor");
                // OBJECT_ID must be present as a Long. A missing value unboxes as null and throws,
                // and the catch below only prints that.
                ProviderInfo providerInfo = new ProviderInfo("Cpu_Monitor", psCmd.getServerVersion().toString(), Long.valueOf((Long) psCmd.getSendBackDetails().get("OBJECT_ID")), ProviderType.SERVER);
                IDataProvider iDataProvider = null;
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, "monitor");
                for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
                    iDataProvider = (IDataProvider) iterator.next();
                    boolean dataCollected = iDataProvider.getCpuUsage(psCmd);
                    // Each attempt is reported, success or not, before the loop decides whether to
                    // stop. So a failing provider is recorded even when a later one succeeds.
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, "monitor");
                    // The first success ends the loop, and the remaining providers are not asked.
                    if (dataCollected) {
                        break;
                    }
                }
                EmpUtil.logging(Level.INFO, "InvokeCmdMonitorCollector.run ends...", "monitor");
            }
            EmpUtil.logging(Level.INFO, "InvokeCmdMonitorCollector.run ends...", "monitor");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
