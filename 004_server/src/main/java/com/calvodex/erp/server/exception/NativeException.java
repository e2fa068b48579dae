/*
 * Checked exception that collects native error entries under keys chosen by the caller. errors
 * maps each key to an ArrayList of Hashtables, each holding ERROR_SEVERITY, MODULE_NAME, API_NAME,
 * NATIVE_ERROR_MESSAGE and, when one is given, ERROR_CODE. setErrorList creates the map and the
 * lists lazily and appends to them. The getters pick entries by position or by a SEVERE or
 * UNDEFINED severity, and getMessage renders everything.
 */
package com.calvodex.erp.server.exception;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class NativeException extends Exception {

	private Hashtable errors = null;

	public Hashtable getErrors() {
		return errors;
	}

	/**
	 * Returns a new empty list only when no error was ever set. Otherwise it returns the stored
	 * list itself, or null for an unknown key.
	 */
	public ArrayList<Hashtable> getErrorList(Object key){
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		if (errors != null) {
			errorList = (ArrayList<Hashtable>) errors.get(key);
		}
		return errorList;
	}

	/**
	 * Uses whichever key the Hashtable enumeration yields first, which need not be the first key
	 * added.
	 */
	public Hashtable getCriticalError() {
		if (errors != null) {
			Enumeration e = errors.keys();
			if (e.hasMoreElements())
				return getCriticalError(e.nextElement());
		}
		return null;
	}

	public Hashtable getCriticalError(Object key) {
		Hashtable hash;

		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
			if (errorList != null) {
				for (int i = 0; i < errorList.size(); i++) {
					hash = (Hashtable) errorList.get(i);
					// The first entry whose severity is SEVERE or UNDEFINED wins; a list holding
					// only other severities gives null.
					if (hash.get("ERROR_SEVERITY").equals("SEVERE") || hash.get("ERROR_SEVERITY").equals("UNDEFINED")) {
						return hash;
					}
				}
			}
		}
		return null;
	}

	public String getMessage() {
		StringBuilder builder = new StringBuilder();
		String key = null;
		ArrayList<Hashtable> list = null;
		if(errors != null)
		{		
			Enumeration enumeration = errors.keys();
			while(enumeration.hasMoreElements())
			{
				// Keys are cast to String here. A key with a null or empty list still gets its
				// header but no braces; for example, key A with one entry gives "key is Aerror
				// values = {ERROR_SEVERITY : SEVERE...}, ".
				key = (String)enumeration.nextElement();
				list = (ArrayList<Hashtable>)errors.get(key);
				builder.append("key is "+key);
				builder.append("error values = ");
				if(list == null || list.isEmpty())
					continue;
				for(Hashtable hashtable : list)
				{
					builder.append("{");
					builder.append("ERROR_SEVERITY : "+hashtable.get("ERROR_SEVERITY"));
					builder.append("ERROR_CODE : "+hashtable.get("ERROR_CODE"));
					builder.append("MODULE_NAME: "+hashtable.get("MODULE_NAME"));
					builder.append("API_NAME: "+hashtable.get("API_NAME"));
					builder.append("}, ");					
				}
			}
		return builder.toString();		
		}
		else
		{
			return "Error Object is  null";
		}	
	}

	/**
	 * Runs the same scan as getCriticalError but returns only the matched severity string, or
	 * null.
	 */
	public String getSeverityLevel(Object key) {
		Hashtable hash = null;
		String s = null;
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
			if (errorList != null) {
				for (int i = 0; i < errorList.size(); i++) {
					hash = (Hashtable) errorList.get(i);
					if (hash.get("ERROR_SEVERITY").equals("SEVERE") || hash.get("ERROR_SEVERITY").equals("UNDEFINED")) {
						s = (String)hash.get("ERROR_SEVERITY");
						return s;
					}
				}
			}
		}
		return s;
	}

	public void setErrorList(Object key, String errorSeverity, Object errorCode, Object moduleName, Object apiName,Object nativeErrorMessage) {
		if (errors == null) {
			errors = new Hashtable();
		}

		ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
		if (errorList == null){
			errorList = new ArrayList<Hashtable>();
		}		
		Hashtable errorTable = new Hashtable();
		errorTable.put("ERROR_SEVERITY", errorSeverity);
		// ERROR_CODE is stored only when non-null. NATIVE_ERROR_MESSAGE is always present:
		// trimmed, or an empty string when none is given.
		if(errorCode != null)			
			errorTable.put("ERROR_CODE", errorCode);
		errorTable.put("MODULE_NAME", moduleName);
		errorTable.put("API_NAME", apiName);	
		if(nativeErrorMessage!= null){
			nativeErrorMessage=((String)nativeErrorMessage).trim();			
			errorTable.put("NATIVE_ERROR_MESSAGE", (String)nativeErrorMessage);
		}
		else
		    errorTable.put("NATIVE_ERROR_MESSAGE","");
		errorList.add(errorTable);		
		// Putting the list back is needed when it was just created; for an existing list it stores
		// the same object again.
		errors.put(key, errorList);
	}

	public Hashtable getLastError(Object key) {
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
			if (errorList != null && !errorList.isEmpty()) {
				// "Last" means index 0, the oldest entry. An empty list
				// returns null.
				Hashtable hash = (Hashtable) errorList.get(0);
				return hash;
			}
		}
		return null;
	}

	public boolean clearLastError(Object key) {
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
			if (errorList != null) {
				// Removes the entry at index 0, the same one getLastError returns. Returns false
				// only when errors or the key's list is null.
				Hashtable hash = (Hashtable) errorList.get(0);
				errorList.remove(0); // remove only the top exception
				errors.put(key, errorList);
				return true;
			}
		}
		return false;
	}

	public void clearErrorList(Object key) {
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
			if (errorList != null) {
				errors.remove(key);
			}
		}
	}
}
