package com.calvodex.o365.server.powershell;

/**
 * Receives the records of an asynchronous PowerShell command, one call per record.
 */
public interface NativeListener {

	/**
	 * @param data a Hashtable of attribute name to value for one record
	 */
	public void updateData(Object data);
}
