package com.calvodex.erp.server.exception;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents the NativeException which is thrown from any Java/Native method in MOA
 * server. This custom exception can contain list of errors with Key,Value pairs
 * <p>
 * <code>NativeException</code> is a class that extends a Exception.
 * 
 */
public class NativeException extends Exception {

	/**
	 * Maps each key to an ArrayList of Hashtables holding ERROR_SEVERITY, an optional ERROR_CODE,
	 * MODULE_NAME, API_NAME and NATIVE_ERROR_MESSAGE. It stays null until the first setErrorList.
	 */
	private Hashtable errors = null;

	/**
	 * Returns the list of key Vs value pairs for all errors
	 * 
	 * @return null or Hashtable of errors
	 */
	public Hashtable getErrors() {
		return errors;
	}

	/**
	 * Returns the list of key Vs value pairs for all errors
	 * 
	 * @param key
	 *            - the entity to fetch the details
	 * @return ArrayList containing error details
	 */
	public ArrayList<Hashtable> getErrorList(Object key) {
		// Returns an empty list only when no errors were ever set. If errors exist but the key has
		// none, it returns null.
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		if (errors != null) {
			errorList = (ArrayList) errors.get(key);
		}
		return errorList;
	}

	/**
	 * Returns the Most critical error with SEVERE level of Severity
	 * 
	 * @return LookedError - Hashtable containing error details
	 */
	public Hashtable getCriticalError() {
		if (errors != null) {
			// Every key is checked, in Hashtable enumeration order (not insertion order).
			Enumeration e = errors.keys();
			while (e.hasMoreElements()) {
				Hashtable hash = getCriticalError(e.nextElement());
				if (hash != null) {
					return hash;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Most critical error with SEVERE level of Severity
	 * 
	 * @param key
	 *            - the entity to fetch the details respective to it
	 * @return LookedError - Hashtable containing error details
	 */
	public Hashtable getCriticalError(Object key) {
		Hashtable hash;
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);
			if (errorList != null) {
				for (int i = 0; i < errorList.size(); i++) {
					hash = errorList.get(i);
					// The first SEVERE entry in insertion order wins.
					if (hash.get("ERROR_SEVERITY").equals("SEVERE")) {
						return hash;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Error Message of all the errors present inside the error table
	 * 
	 * @return Error Message as a string
	 */
	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder();
		Hashtable hashtable;
		if (errors != null) {

			Enumeration enumeration = errors.keys();
			while (enumeration.hasMoreElements()) {
				// Keys must be Strings here, or the cast throws ClassCastException.
				String key = (String) enumeration.nextElement();
				ArrayList<Hashtable> list = (ArrayList<Hashtable>) errors.get(key);
				builder.append(("key is " + key));
				builder.append("error values = ");
				if (list != null && !list.isEmpty()) {
					Iterator<Hashtable> ite = list.iterator();
					while (ite.hasNext()) {
						hashtable = ite.next();
						builder.append("{");
						builder.append("ERROR_SEVERITY : " + hashtable.get("ERROR_SEVERITY"));
						builder.append("ERROR_CODE : " + hashtable.get("ERROR_CODE"));
						builder.append("MODULE_NAME: " + hashtable.get("MODULE_NAME"));
						builder.append("API_NAME: " + hashtable.get("API_NAME"));
						builder.append("}, ");
					}
				}
			}
			return builder.toString();
		}
		return "Error Object is  null";
	}

	/**
	 * Returns the severity level of Most critical error
	 * 
	 * @param key
	 *            - the entity to fetch the details respective to it
	 * @return "SEVERE" if a severe error is present, otherwise null
	 */

	public String getSeverityLevel(Object key) {
		Hashtable hash;
		String severity = null;
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);
			if (errorList != null) {
				for (int i = 0; i < errorList.size(); i++) {
					hash = errorList.get(i);
					if (hash.get("ERROR_SEVERITY").equals("SEVERE")) {
						severity = (String) hash.get("ERROR_SEVERITY");
						return severity;
					}
				}

			}
		}
		return severity;
	}

	/**
	 * Appends one entry for the key. A null errorCode leaves ERROR_CODE absent. A null message is
	 * stored as an empty string, and any other message must be a String and is trimmed.
	 */
	public void setErrorList(Object key, String errorSeverity, Object errorCode, Object moduleName, Object apiName, Object nativeErrorMessage) {
		ArrayList<Hashtable> errorList;
		Hashtable errorTable;
		if (errors == null) {
			errors = new Hashtable();
		}
		errorList = (ArrayList) errors.get(key);
		if (errorList == null) {
			errorList = new ArrayList<Hashtable>();
		}
		errorTable = new Hashtable();
		// Hashtable rejects null values, so a null severity, module or API name throws
		// NullPointerException.
		errorTable.put("ERROR_SEVERITY", errorSeverity);
		if (errorCode != null) {
			errorTable.put("ERROR_CODE", errorCode);
		}
		errorTable.put("MODULE_NAME", moduleName);
		errorTable.put("API_NAME", apiName);
		if (nativeErrorMessage != null) {
			nativeErrorMessage = ((String) nativeErrorMessage).trim();
			errorTable.put("NATIVE_ERROR_MESSAGE", (String) nativeErrorMessage);
		} else {
			errorTable.put("NATIVE_ERROR_MESSAGE", ""); // No i18n
		}
		errorList.add(errorTable);
		errors.put(key, errorList);
	}

	/**
	 * Returns the Last Error respective to Key
	 * 
	 * @param key
	 *            - the entity to fetch the details respective to it
	 * @return Hashtable containing error details
	 */
	public Hashtable getLastError(Object key) {
		Hashtable hash;
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);
			if (errorList != null && !errorList.isEmpty()) {
				// Index 0 is the oldest entry, since setErrorList appends. An empty list returns
				// null.
				hash = errorList.get(0);
				return hash;
			}
		}
		return null;
	}

	/**
	 * Clears the last error Respective to Key
	 * 
	 * @param key
	 *            - the entity to fetch the details respective to it
	 * @return true if an error list existed for the key
	 */
	public boolean clearLastError(Object key) {
		Hashtable hash;
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);
			if (errorList != null && !errorList.isEmpty()) {
				hash = errorList.get(0);
				// Removes the oldest entry. The key stays even when its list becomes empty.
				errorList.remove(0);
				errors.put(key, errorList);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears all the errors Respective to Key
	 * 
	 * @param key
	 *            - the entity to fetch the details respective to it
	 */
	public void clearErrorList(Object key) {
		if (errors != null) {
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);
			if (errorList != null) {
				// After removal, getErrorList returns null for this key.
				errors.remove(key);
			}
		}
	}
}
