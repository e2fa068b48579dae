/*
 * Action values a PowerShellServer carries, passed through its constructor.
 */
package com.calvodex.erp.server.datacollection.powershell;

public enum PowerShellServerAction 
{
	Add,Modify,Delete
}
