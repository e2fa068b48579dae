/*
 * Turns one raw Windows event record, given as a key-to-value Hashtable, into a flat Hashtable of
 * named fields, but only when its SOURCE is one of four Exchange sources; any other source returns
 * null. parseEvent copies every entry except MESSAGE and EVENT_XML unchanged. For selected event
 * numbers it cuts fields such as USER_NAME, STORE_NAME or DATABASE_NAME out of the MESSAGE text or
 * the EVENT_XML text. For some events a quoted store value is swapped for a mapped name taken from
 * the organization's ExchangeObjMaps held by EmpUtil. Any exception during parsing makes the whole
 * result null.
 */
package com.calvodex.erp.server.monitor.eventlog.parser;

import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeParser implements EventParser {
	/**
	 * Shared logger: the parsed map is logged at FINE, and the raw message is logged at INFO when
	 * parsing fails.
	 */
	private static Logger logger = Logger.getLogger("EventLogger");

	@Override
	public Hashtable parseEvent(Integer eventNumber,
								Hashtable eventData) throws IOException {
		Hashtable<String, Object> parsedEventData = null;
		String msg = "";
		String evtXml = "";
		// SOURCE is read outside the try block, so a record without SOURCE throws out of this
		// method instead of yielding null.
		String source = eventData.get("SOURCE").toString();
		if (!source.equals("MSExchangeIS Mailbox Store") && !source.equals("MSExchangeIS Public Store")
			&& !source.equals("MSExchangeIS") && !source.equals("Microsoft-Exchange-HighAvailability")
				) {
			return null;
		}
		try {
			// ORG_ID must be a numeric string; a missing or non-numeric value throws here, and the
			// catch turns the result into null before any field is parsed.
			Long orgId = Long.parseLong((String)eventData.get("ORG_ID"));
			parsedEventData = new Hashtable<String, Object>();
			// Keys arrive in unspecified Hashtable order, so a raw key that shares a name with a
			// parsed field, such as USER_NAME, ends up with whichever value is put last.
			Enumeration e = eventData.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.equalsIgnoreCase("MESSAGE")) {
					msg = (String) eventData.get(key);
					msg = msg.trim();
					if (eventNumber == 1009) {
						// Splits on fixed phrases: "DOM\bob logged on as /o=X on database DB1"
						// gives USER_NAME "DOM|**|bob" and LEGACY_EXCHANGE_DN "/o=X". Text without
						// " logged on as " leaves a one-element array, so arr[1] throws and the
						// event becomes null.
						String arr[] = msg.split(" logged on as ");
						String dn[] = arr[1].split(" on database ");
						parsedEventData.put("USER_NAME", arr[0].replace("\\", "|**|"));
						parsedEventData.put("LEGACY_EXCHANGE_DN", dn[0]);
						// The DN is joined to the raw ORG_ID string with "|**|", the same
						// separator that replaces the backslash in user names.
						parsedEventData.put("LEGACY_EXCHANGE_DN_ORG_ID", dn[0] + "|**|" + eventData.get("ORG_ID"));
						parsedEventData.put("LOGON_TYPE", "Self Logon");
						parsedEventData.put("CALLER_USER_NAME", "-");
						parsedEventData.put("CALLER_DOMAIN_NAME", "-");
					} else if (eventNumber == 1016) {

						// Text before " User " is dropped; the user lies between " User " and "
						// logged on to ", and MAILBOX_EMAIL is what follows, up to " mailbox".
						String arr[] = msg.split(" User ");
						String arr2[] = arr[1].split(" logged on to ");
						String usr = arr2[0].replace("\\", "|**|");
						parsedEventData.put("USER_NAME", usr);

						arr = arr2[1].split(" mailbox");
						parsedEventData.put("MAILBOX_EMAIL", arr[0]);
						parsedEventData.put("LOGON_TYPE", "Non Self Logon");
					} else if (eventNumber == 1013) {
						// Here the user is the text before " was validated as ", and the DN lies
						// between " and logged on to " and " on database ".
						String arr[] = msg.split(" was validated as ");
						String arr2[] = arr[1].split(" and logged on to ");
						String usr = arr[0].replace("\\", "|**|");
						parsedEventData.put("USER_NAME", usr);

						arr = arr2[1].split(" on database ");
						parsedEventData.put("LEGACY_EXCHANGE_DN", arr[0]);
						parsedEventData.put("LEGACY_EXCHANGE_DN_ORG_ID", arr[0] + "|**|" + eventData.get("ORG_ID"));
						parsedEventData.put("LOGON_TYPE", "Shared Calendar Access");
					} else if (eventNumber == 9523) {
						/**
						 * Mailbox Store mounted database operation
						 */
						String storeName = msg.substring(msg.toLowerCase().indexOf("database \"") + 10,
								msg.toLowerCase().indexOf("\" has"));

						// The name is cut between the first "database \"" (10 characters, hence
						// +10) and the first "\" has", both matched case-insensitively: 'Database
						// "DB1" has been mounted' gives start 10, end 13, "DB1".
						parsedEventData.put("STORE_NAME", storeName);
						parsedEventData.put("STORE_OPERATION", "Mounted");

					} else if (eventNumber == 40008) {
						/**
						 * Public Store mounted database operation
						 */
						String arr[] = msg.split("\"");
						// Splitting on double quotes puts the first quoted value in arr[1], so
						// 'Store "Abc" mounted' gives Abc. The value is lowercased only for the
						// lookup: it is replaced when the organization's map has an entry and is
						// kept as written otherwise.
						ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						if (exch != null) {
							Map<String, String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
							if (null != storeGuidNameMap.get(arr[1].toLowerCase())) {
								arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
							}
						}
						parsedEventData.put("STORE_NAME", arr[1]);
						parsedEventData.put("STORE_OPERATION", "Mounted");
					} else if (eventNumber == 40018) {
						/**
						 * Public Store mounted database operation
						 */
						String arr[] = msg.split("\"");
						// Same quoted-value lookup as above; a message with no double quote makes
						// arr[1] throw and the event null.
						ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						if (exch != null) {
							Map<String, String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
							if (null != storeGuidNameMap.get(arr[1].toLowerCase())) {
								arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
							}
						}
						parsedEventData.put("STORE_NAME", arr[1]);
						parsedEventData.put("STORE_OPERATION", "Mounted");
					} else if (eventNumber == 9539) {
						/**
						 * Mailbox Store dismounted database operation
						 */
						String storeName = msg.substring(msg.toLowerCase().indexOf("database \"") + 10,
								msg.toLowerCase().indexOf("\" was"));
						// Same cut as the mounted case, but the name ends at the first "\" was"
						// instead of "\" has".
						parsedEventData.put("STORE_NAME", storeName);
						parsedEventData.put("STORE_OPERATION", "Dismounted");

					} else if (eventNumber == 40009) {
						/**
						 * Public Store dismounted database operation
						 */
						String arr[] = msg.split("\"");
						ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						if (exch != null) {
							Map<String, String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
							if (null != storeGuidNameMap.get(arr[1].toLowerCase())) {
								arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
							}
						}
						parsedEventData.put("STORE_NAME", arr[1]);
						parsedEventData.put("STORE_OPERATION", "Dismounted");
					} else if (eventNumber == 40028) {
						/**
						 * Public Store dismounted database operation
						 */
						String arr[] = msg.split("\"");
						ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						if (exch != null) {
							Map<String, String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
							if (null != storeGuidNameMap.get(arr[1].toLowerCase())) {
								arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
							}
						}
						parsedEventData.put("STORE_NAME", arr[1]);
						parsedEventData.put("STORE_OPERATION", "Dismounted");
					}
				} else if (key.equalsIgnoreCase("EVENT_XML")) {
					evtXml = (String) eventData.get(key);
					evtXml = evtXml.trim();
					// Only this event number is parsed from EVENT_XML rather than from MESSAGE.
					if (eventNumber == 306) {
						// Each value is cut out by tag name, case-insensitively. +11 skips
						// "fromserver" and its closing '>', and -1 stops before the '<' of the end
						// tag, so "<FromServer>ex1</FromServer>" gives start 12, end 15, "ex1".
						// The other two tags have 12-letter names, hence +13.
						String fromServer = evtXml
								.substring(evtXml.toLowerCase().indexOf("fromserver") + 11, evtXml.toLowerCase().indexOf("/fromserver") - 1);

						String databaseName = evtXml
								.substring(evtXml.toLowerCase().indexOf("databasename") + 13, evtXml.toLowerCase().indexOf("/databasename") - 1);

						String actionReason = evtXml
								.substring(evtXml.toLowerCase().indexOf("actionreason") + 13, evtXml.toLowerCase().indexOf("/actionreason") - 1);
						parsedEventData.put("FROM_SERVER", fromServer);
						parsedEventData.put("DATABASE_NAME", databaseName);
						parsedEventData.put("ACTION_REASON", actionReason);
					}
				} else {
					// All other keys, including SOURCE and ORG_ID, are copied unchanged.
					parsedEventData.put(key, eventData.get(key));
				}
			}
			logger.log(Level.FINE, "parsedEventData: " + parsedEventData);
		} catch (Exception e) {
			logger.log(Level.INFO, "Message: " + msg);
			e.printStackTrace();
			// Any exception, such as a missing split part or a substring given -1 from a failed
			// indexOf, discards the partial map, so callers get null rather than half-parsed
			// fields.
			parsedEventData = null;
		}
		return parsedEventData;
	}
}
