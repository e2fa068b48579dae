package com.calvodex.erp.server.datacollection.powershell.model;

import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;

/**
 * Callback of PowerShell collection: the same contract as the event log callback, update(result)
 * and moduleName().
 */
public interface PowerShellCallbackHandler extends EventLogCallbackHandler {
}
