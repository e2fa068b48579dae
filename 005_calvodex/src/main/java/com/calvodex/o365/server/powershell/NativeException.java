package com.calvodex.o365.server.powershell;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * The error holder handed to the PowerShell native calls of the Office 365 module. The native
 * side fills it through setErrorList, like the Exchange module's NativeException it extends;
 * this module reads the first critical entry as one JSON object.
 */
public class NativeException extends com.calvodex.erp.server.exception.NativeException {

	/**
	 * The first SEVERE or UNDEFINED entry, looking through every key, with all of its fields
	 * (ERROR_SEVERITY, ERROR_CODE, MODULE_NAME, API_NAME, NATIVE_ERROR_MESSAGE and any other the
	 * native side stored). Returns null when no such error was recorded.
	 */
	public JSONObject getErrorMessage() {
		Hashtable errors = getErrors();
		if (errors == null) {
			return null;
		}
		for (Enumeration keys = errors.keys(); keys.hasMoreElements();) {
			Hashtable error = getCriticalError(keys.nextElement());
			if (error != null) {
				JSONObject errorMessage = new JSONObject();
				for (Object entry : error.entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					errorMessage.put(String.valueOf(e.getKey()), e.getValue());
				}
				return errorMessage;
			}
		}
		return null;
	}
}
