/*
 * Collects CPU usage for one server, but only when the licence enables auditing. It tries the
 * providers registered for the server's Cpu_Monitor provider info in order until one succeeds,
 * reporting each attempt's outcome back to DataProviderManager.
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

    public boolean canRunTask() throws Exception {

        if (!LicenseUtil.isAuditEnabledLicense()) {
            EmpUtil.log(Level.INFO, "InvokeCmdMonitorCollector.run license not available...");
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        try {
            if (canRunTask()) {
                EmpUtil.log(Level.INFO, "InvokeCmdMonitorCollector.run starts...");
                EmpUtil.log(Level.INFO, "cmdlet: " + psCmd.getcommandLet());

                // The provider key combines the server version with the OBJECT_ID from the
                // command's send-back details. That value must be a Long; otherwise the cast
                // throws and run only logs the error.
                ProviderInfo providerInfo = new ProviderInfo("Cpu_Monitor", psCmd.getServerVersion().toString(), (Long) psCmd.getSendBackDetails().get("OBJECT_ID"), ProviderType.SERVER);
                IDataProvider iDataProvider = null;
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                Iterator iterator = providerList.iterator();
                while (iterator.hasNext()) {
                    iDataProvider = (IDataProvider) iterator.next();
                    boolean dataCollected = iDataProvider.getCpuUsage(psCmd);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                    // Providers after the first successful one are not called, while each failed
                    // attempt is still recorded with the manager.
                    if (dataCollected) {
                        break;
                    }
                }
                EmpUtil.log(Level.INFO, "InvokeCmdMonitorCollector.run ends...");
            }
            EmpUtil.log(Level.INFO, "InvokeCmdMonitorCollector.run ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
