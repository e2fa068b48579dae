/*
 * Runs one PowerShell command, or a command batch over mailbox IDs, per organization.
 */
package com.calvodex.erp.server.powershell.model;

public interface PowerShellHandler {

    public String executeCommand(String command, Long orgID);

    public String executeCommands(String[] commands, String[] mailboxArray, PowerShellNativeListener pl, Long orgID);

}
