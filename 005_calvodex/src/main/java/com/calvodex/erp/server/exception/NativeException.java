/*
 * Collects native-call errors under caller-chosen keys. Each key holds a list of error tables
 * built by setErrorList with ERROR_SEVERITY, an optional ERROR_CODE, MODULE_NAME, API_NAME and
 * NATIVE_ERROR_MESSAGE. The map is created lazily on the first setErrorList call, so every reader
 * first treats a null map as no errors. Readers scan a key's list in insertion order, and
 * getMessage flattens the whole map into text.
 */
package com.calvodex.erp.server.exception;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class NativeException extends Exception
{
	private Hashtable errors = null;


	public Hashtable getErrors()
	{
		return errors;
	}

	/**
	 * With no errors at all this returns an empty list, but for an unknown key it returns null,
	 * because the Hashtable lookup yields null.
	 */
	public ArrayList<Hashtable> getErrorList(Object key)
	{
		ArrayList<Hashtable> errorList = new ArrayList();

		if (errors != null)
			errorList = (ArrayList) errors.get(key);

		return errorList;
	}

	/**
	 * Delegates to the keyed overload for each key and returns the first non-null result, or null
	 * when no list holds a SEVERE or UNDEFINED entry.
	 */
	public Hashtable getCriticalError()
	{
		if (errors != null)
		{
			// Every key from the Hashtable enumeration is checked, and Hashtable does not
			// define that order.
			Enumeration e = errors.keys();

			while (e.hasMoreElements())
			{
				Hashtable hash = getCriticalError(e.nextElement());

				if (hash != null)
					return hash;
			}
		}

		return null;
	}

	/**
	 * Returns the earliest entry in the key's list whose severity is SEVERE or UNDEFINED; entries
	 * with other severities are skipped.
	 */
	public Hashtable getCriticalError(Object key)
	{
		if (errors != null)
		{
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);

			if (errorList != null)
			{
				for (int i=0; i < errorList.size(); i++)
				{
					Hashtable hash = errorList.get(i);

					if (hash.get("ERROR_SEVERITY").equals("SEVERE") || hash.get("ERROR_SEVERITY").equals("UNDEFINED"))
					{
						return hash;
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getMessage()
	{
		StringBuilder builder = new StringBuilder();
		if (errors != null)
		{
			Enumeration enumeration = errors.keys();
			while(enumeration.hasMoreElements()){
				// Keys are cast to String here, so getMessage requires String keys even though
				// setErrorList accepts any Object.
				String key = (String) enumeration.nextElement();
				ArrayList<Hashtable> list = (ArrayList) errors.get(key);
				builder.append("key is " + key);
				builder.append("error values = ");
				if(list!=null&&!list.isEmpty()){
					Iterator itr = list.iterator();
					while(itr.hasNext()){
						Hashtable hashtable = (Hashtable) itr.next();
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
	 * Unlike getCriticalError, only SEVERE counts here, so the result is either the string
	 * "SEVERE" or null.
	 */
	public String getSeverityLevel(Object key)
	{
		String s = null;

		if (errors != null)
		{
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);

			if (errorList != null)
			{
				for (int i=0; i < errorList.size(); i++)
				{
					Hashtable hash = errorList.get(i);

					if (hash.get("ERROR_SEVERITY").equals("SEVERE"))
					{
						s = (String) hash.get("ERROR_SEVERITY");
						return s;
					}
				}
			}
		}

		return s;
	}


	public void setErrorList(Object key, String errorSeverity, Object errorCode, Object moduleName, Object apiName, Object nativeErrorMessage)
	{
		if (errors == null)
		{
			errors = new Hashtable();
		}

		// An unseen key gets a new list that is put back below; for an existing key the same list
		// is appended to.
		ArrayList errorList = (ArrayList) errors.get(key);

		if (errorList == null)
			errorList = new ArrayList();


		Hashtable errorTable = new Hashtable();
		errorTable.put("ERROR_SEVERITY",errorSeverity);

		if (errorCode != null)
			errorTable.put("ERROR_CODE",errorCode);
		// Hashtable rejects null values, so moduleName and apiName must be non-null, while a null
		// errorCode is simply skipped.
		errorTable.put("MODULE_NAME",moduleName);
		errorTable.put("API_NAME",apiName);

		if (nativeErrorMessage != null)
		{
			// The message must be a String and is trimmed; a missing one is stored as an empty
			// string, so the NATIVE_ERROR_MESSAGE key is always present.
			nativeErrorMessage = ((String)nativeErrorMessage).trim();
			errorTable.put("NATIVE_ERROR_MESSAGE",nativeErrorMessage);
		}
		else
		{
			errorTable.put("NATIVE_ERROR_MESSAGE","");
		}

		errorList.add(errorTable);
		errors.put(key,errorList);

	}

	/**
	 * Returns the entry at index 0, which is the earliest one appended by setErrorList, or null
	 * when the map or the key's list is absent.
	 */
	public Hashtable getLastError(Object key)
	{
		if (errors != null)
		{
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);

			if (errorList != null)
			{
				Hashtable hash = errorList.get(0);
				return hash;
			}
		}

		return null;
	}

	/**
	 * Removes the earliest entry for the key and returns true, or returns false when there is
	 * nothing to remove; an emptied list stays under the key.
	 */
	public boolean clearLastError(Object key)
	{
		if (errors != null)
		{
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);

			if (errorList != null && !errorList.isEmpty())
			{
				Hashtable hash = errorList.get(0);

				errorList.remove(0);
				errors.put(key,errorList);

				return true;
			}
		}

		return false;

	}

	/**
	 * Drops the key and its whole list; an unknown key is ignored.
	 */
	public void clearErrorList(Object key)
	{
		if (errors != null)
		{
			ArrayList<Hashtable> errorList = (ArrayList) errors.get(key);

			if (errorList != null)
			{
				errors.remove(key);
			}
		}
	}

}
