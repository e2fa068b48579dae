/*
 * Turns a raw Exchange store event into a flat table of named fields. Only events whose SOURCE is
 * one of three Exchange store sources are handled; every other source yields null. Each input key
 * except MESSAGE is copied as is, while MESSAGE is split by fixed phrases chosen by event number
 * into user, mailbox, legacy DN or store fields. Any failure while parsing logs the message text
 * and returns null instead of a partial table.
 */
package com.calvodex.erp.server.monitor.eventlog.parser;

import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeParser implements EventParser {
	private static Logger logger = Logger.getLogger("EventLogger");
		private static CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();	
		/**
		 * Returns null for unmatched sources or on any exception inside the try; a missing SOURCE
		 * key throws before the try and reaches the caller.
		 */
		public Hashtable parseEvent(Integer eventNumber, Hashtable eventData)throws IOException {
			Hashtable<String,Object> parsedEventData = null;
			String[] arr=null;
			String msg="";
			String source = eventData.get("SOURCE").toString();			
                        if( source.equals("MSExchangeIS Mailbox Store") || source.equals("MSExchangeIS Public Store") || source.equals("MSExchangeIS") ) {
                            try{
                            // ORG_ID must be a numeric String; a missing or non-String value fails
                            // here and the event parses to null. The parsed id keys the store GUID
                            // lookups below.
                            Long orgId = Long.parseLong((String)eventData.get("ORG_ID"));
                        	parsedEventData = new Hashtable<String,Object>();

				// Parsed fields and copied keys share one table, so an input key with the same
				// name as a parsed field (e.g. USER_NAME) wins or loses depending on enumeration
				// order.
				for ( Enumeration e = eventData.keys() ; e.hasMoreElements() ;) {
					String key= (String)e.nextElement();
                                        if( key.equalsIgnoreCase("MESSAGE") ) {
                                            msg = (String)eventData.get(key);
                                            msg = msg.trim();
                                            String userName = "";
                                            // Event numbers not listed below drop the message
                                            // entirely; only the copied keys remain.
                                            if( eventNumber == 1009 ) {
                                                arr = msg.split(" logged on as ");
                                                String[] dn = arr[1].split(" on database ");
                                                parsedEventData.put("USER_NAME",arr[0].replace("\\", "|**|"));
                                                parsedEventData.put("LEGACY_EXCHANGE_DN",dn[0]);
                                                // The DN is joined to the org id with the same
                                                // "|**|" separator used for user names, keeping DNs
                                                // distinct per org.
                                                parsedEventData.put("LEGACY_EXCHANGE_DN_ORG_ID",dn[0]+"|**|"+eventData.get("ORG_ID"));
                                                parsedEventData.put("LOGON_TYPE","Self Logon");
                                                parsedEventData.put("CALLER_USER_NAME","-");
                                                parsedEventData.put("CALLER_DOMAIN_NAME","-");
                                            }
                                            else if( eventNumber == 1016 ) {
                                                // The first " User " marks the start of the acting
                                                // account and " logged on to " ends it; the text
                                                // before " mailbox" is stored as MAILBOX_EMAIL.
                                                arr = msg.split(" User ");
                                                String[] arr2 = arr[1].split(" logged on to ");
                                                userName  = arr2[0].replace("\\", "|**|");
                                                parsedEventData.put("USER_NAME", userName);
                                                arr = arr2[1].split(" mailbox");
                                                parsedEventData.put("MAILBOX_EMAIL",arr[0]);
                                                parsedEventData.put("LOGON_TYPE","Non Self Logon");
                                            }
                                            else if( eventNumber == 1013 ) {
                                                // Unlike 1016, the user name comes first, before "
                                                // was validated as "; the DN is then taken between "
                                                // and logged on to " and " on database ".
                                                arr = msg.split(" was validated as ");
                                                String[] arr2 = arr[1].split(" and logged on to ");
                                                userName = arr[0].replace("\\", "|**|");
                                                parsedEventData.put("USER_NAME",userName);
                                                arr = arr2[1].split(" on database ");
                                                parsedEventData.put("LEGACY_EXCHANGE_DN",arr[0]);
                                                parsedEventData.put("LEGACY_EXCHANGE_DN_ORG_ID",arr[0]+"|**|"+eventData.get("ORG_ID"));
                                                parsedEventData.put("LOGON_TYPE","Shared Calendar Access");
                                            }
                                            else if( eventNumber == 9523 ) {
                                                 // Indices come from the lowercased copy but the
                                                 // substring is cut from the original, so the store
                                                 // name keeps its case. The +10 skips the ten
                                                 // characters of `database "`; e.g. `database "DB1"
                                                 // has` yields DB1.
                                                 String storeName = msg.substring((msg.toLowerCase().indexOf("database \"")+10), msg.toLowerCase().indexOf("\" has"));
                                                 parsedEventData.put("STORE_NAME",storeName);
                                                 parsedEventData.put("STORE_OPERATION","Mounted");
                                            }
                                            else if( eventNumber == 40008 || eventNumber == 40018 ) {
                                                // Splitting on double quotes makes arr[1] the text
                                                // inside the first quoted pair, here a store GUID.
                                                arr = msg.split("\"");
                                                ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
                                                if( exch != null ) {
                                                    Map<String,String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
                                                    // The GUID is lowercased to match the map keys; when
                                                    // unknown, or when the org has no maps, the raw GUID
                                                    // is stored as STORE_NAME.
                                                    if( storeGuidNameMap.get(arr[1].toLowerCase()) != null ) {
                                                        arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
                                                    }
                                                 }
                                                 parsedEventData.put("STORE_NAME",arr[1]);
                                                 parsedEventData.put("STORE_OPERATION","Mounted");
                                            }
                                            else if( eventNumber == 9539 ) {
                                                // Same extraction as event 9523, but the closing
                                                // marker is `" was` and the operation is Dismounted.
                                                String storeName = msg.substring((msg.toLowerCase().indexOf("database \"")+10), msg.toLowerCase().indexOf("\" was"));
                                                parsedEventData.put("STORE_NAME",storeName);
                                                parsedEventData.put("STORE_OPERATION","Dismounted");
                                            }
                                            else if( eventNumber == 40009 || eventNumber == 40028 ) {
                                                arr = msg.split("\"");
                                                ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
                                                if( exch != null ) {
                                                    Map<String,String> storeGuidNameMap = exch.getprivatestoreGuidNameMap();
                                                    if( storeGuidNameMap.get(arr[1].toLowerCase()) != null ) {
                                                        arr[1] = storeGuidNameMap.get(arr[1].toLowerCase());
                                                    }
                                                }
                                                parsedEventData.put("STORE_NAME",arr[1]);
                                                parsedEventData.put("STORE_OPERATION","Dismounted");
                                            }
                                        }
                                        else {
                                            parsedEventData.put(key, eventData.get(key));
                                        }
                                     }
				logger.log(Level.FINE, "parsedEventData: "+parsedEventData);
                            }
                            catch(Exception e){
                               logger.log(Level.INFO,"Message: "+msg);
                               e.printStackTrace();
                               // Discards any fields already parsed so callers see either a full
                               // result or null.
                               parsedEventData = null;
                            }
                        }
			return parsedEventData;
		}
}
