package com.calvodex.erp.server.powershell.model;

/**
 * Receives data produced while executeCommands runs a batch.
 */
public interface PowerShellNativeListener {
    public void updateData(Object JSON1, Object JSON2, Object JSON3); // listener to update the data

}
