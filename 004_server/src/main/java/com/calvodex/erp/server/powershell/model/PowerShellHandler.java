/*
 * Contract for running one Exchange shell command, or a batch reported through a
 * PowerShellNativeListener.
 */
package com.calvodex.erp.server.powershell.model;

public interface PowerShellHandler {

	public String executeCommand(String command, Long orgID, String gatheringType);

	public String executeCommands(String []commands, String []mailboxArray, PowerShellNativeListener pl, Long orgID);
}
