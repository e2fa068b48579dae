/*
 * Turns a raw event record into a flat Hashtable of display fields. Every entry except MESSAGE is
 * copied as is, and the MESSAGE text is read line by line as "label: value" pairs. Labels are
 * matched case-insensitively against strings from the shared resource bundle. A few labels make
 * the parser read ahead. The properties block is joined up to an "Additional Info" line and
 * matched against schema classes and attribute GUIDs from SchemaAPI. Object type and object name
 * values are resolved to server, store or connector names through the organization maps from
 * EmpUtil, selected by ORG_ID.
 */
package com.calvodex.erp.server.monitor.eventlog.parser;

import com.calvodex.erp.server.audit.schema.Attribute;
import com.calvodex.erp.server.audit.schema.SchemaAPI;
import com.calvodex.erp.server.audit.schema.SchemaClass;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the shared logger, so each call builds and returns its own result table.
 */
public class DSAEventParser implements EventParser {
        
        private static Logger logger = Logger.getLogger("EventLogger");
        /**
         * Does not read eventNumber. Returns the parsed table, or null when the object type label
         * carries none of the recognized GUIDs; in that case everything parsed so far is dropped.
         */
        @SuppressWarnings("unchecked")
        public Hashtable parseEvent(Integer eventNumber, final Hashtable eventData) throws IOException {
                Hashtable<String, Object> parsedEventData = new Hashtable<String, Object>();
                // Hashtable enumeration order is unspecified, and raw entries and parsed labels go
                // into the same table, so a raw key with the same name as a parsed label may
                // overwrite it or be overwritten, depending on which comes first.
                Enumeration keys = eventData.keys();
                // Fetched once per call, and every label comparison below uses its localized
                // strings.
                CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        if (key.equalsIgnoreCase("MESSAGE")){
                                String msg = (String)eventData.get(key);
                                BufferedReader reader = new BufferedReader(new StringReader(msg));
                                String firstLine = reader.readLine();
                                // Colons in the heading line become spaces, so "Object accessed:"
                                // is stored as "Object accessed ".
                                parsedEventData.put("FirstLine",firstLine.replace(':', ' '));
                                String nextLine = null;
                                while ((nextLine = reader.readLine()) != null) {
                                        // Lines with no colon are skipped. This includes
                                        // continuation lines, which add nothing to the result.
                                        if(nextLine.contains(":")){
                                                // The value is taken after the first colon, so
                                                // "Name: a:b" yields "a:b". msgArr is split on every
                                                // colon and is used only for the label and for the
                                                // object type value.
                                                int ind = nextLine.indexOf(":");
                                                String[] msgArr = nextLine.split(":");
                                                // A line made only of colons, such as "::", splits
                                                // to an empty array, and this guard keeps msgArr[0]
                                                // from being read then.
                                                if(msgArr.length > 0) {
                                            if(msgArr[0].trim().equalsIgnoreCase(rb.getString("erp.audit.event.properties")))
                                                {
                                                    // The line right after the properties heading is
                                                    // discarded. Each later line contributes only its
                                                    // text before the first colon, appended to
                                                    // combinedLine with no separator, until a line
                                                    // labeled "Additional Info".
                                                    String dashedLine = reader.readLine();
                                                    String combinedLine = "";
                                                    // combinedLine starts as "" and only grows, so this
                                                    // loop ends through the break after the Additional
                                                    // Info handling.
                                                    while(combinedLine!=null) {
                                                        dashedLine = reader.readLine();
                                                        String[] propArr = dashedLine.split(":");
                                                        if(propArr[0].trim().equalsIgnoreCase("Additional Info")) {
                                                            // Schema names are tested as substrings of the
                                                            // joined text, and the first match in the set's
                                                            // iteration order wins because of the inner break.
                                                            Set<String> set = SchemaAPI.getInstance().getSchemas();
                                                            Iterator iterator = set.iterator();
                                                            while(iterator.hasNext()) {
                                                                String schemaName = (String)iterator.next();
                                                                if(combinedLine.contains(schemaName)) {
                                                                    // ObjectClass first receives the raw schema name,
                                                                    // and ObjectClassString receives the class's common
                                                                    // display name.
                                                                    parsedEventData.put(rb.getString("erp.audit.AUDRuleVariables.variable_name.ObjectClass"), schemaName);
                                                                    SchemaClass schemaClass = SchemaAPI.getInstance().getSchemaClass(schemaName);
                                                                    parsedEventData.put("ObjectClassString", schemaClass.getCommonDisplayName());
                                                                    ArrayList<String> attributeList = schemaClass.getAttributeList();
                                                                    ArrayList<String> attributeGuidList = new ArrayList<String>();
                                                                    ArrayList<String> attributeStringList = new ArrayList<String>();
                                                                    // When the joined text contains any of these five
                                                                    // GUIDs, ObjectClass is overwritten with the bundle
                                                                    // string whose key is the class's common display
                                                                    // name.
                                                                    if(combinedLine.contains("7dc6b928-c5e8-438a-88b5-5e61551297b0") ||  combinedLine.contains("89baf7be-b09e-11d2-aa06-00c04f8eedd8") ||
                                                                            combinedLine.contains("44601346-776a-46e7-b4a4-2472e1c66806") ||
                                                                            combinedLine.contains("01a9aa9c-a981-11d2-a9ff-00c04f8eedd8") ||
                                                                            combinedLine.contains("36145cf4-a982-11d2-a9ff-00c04f8eedd8"))
                                                                    {
                                                                        parsedEventData.put(rb.getString("erp.audit.AUDRuleVariables.variable_name.ObjectClass"),rb.getString(schemaClass.getCommonDisplayName()));
                                                                    }
                                                                    // Only attribute GUIDs of the matched class that
                                                                    // appear in the joined text and are known to
                                                                    // SchemaAPI are kept. Both lists are appended
                                                                    // together, so each GUID lines up with its LDAP
                                                                    // display name at the same index.
                                                                    for(String attributeGuid : attributeList) {
                                                                        if(combinedLine.contains(attributeGuid)) {
                                                                            Attribute attribute = SchemaAPI.getInstance().getAttribute(attributeGuid);
                                                                            if(attribute!=null) {
                                                                                attributeGuidList.add(attributeGuid);
                                                                                attributeStringList.add(attribute.getLdapDisplayName());
                                                                            }
                                                                        }
                                                                    }
                                                                    // The two attribute keys are written only when at
                                                                    // least one attribute matched, so they are absent
                                                                    // rather than empty lists.
                                                                    if(!attributeGuidList.isEmpty())
                                                                    {
                                                                        parsedEventData.put(rb.getString("erp.audit.AUDRuleVariables.variable_name.Attributes"), attributeGuidList);
                                                                        parsedEventData.put(rb.getString("erp.audit.AUDRuleVariables.variable_name.AttributesString"), attributeStringList);
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            // Leaves the properties loop whether or not a schema
                                                            // matched, and the outer loop resumes with the line
                                                            // after Additional Info.
                                                            break;
                                                        } else {
                                                            combinedLine = combinedLine + propArr[0].trim();
                                                        }
                                                    }
                                                } else if(msgArr[0].trim().equalsIgnoreCase(rb.getString("erp.audit.AUDRuleVariables.variable_name.Object_Type"))) {
                                                    // These five GUIDs share the store, connector and
                                                    // server lookup below. One other GUID only records
                                                    // the mailbox GUID, and any other object type makes
                                                    // the whole method return null.
                                                    if(msgArr[1].trim().indexOf("7dc6b928-c5e8-438a-88b5-5e61551297b0")!=-1 ||
                                                            msgArr[1].trim().indexOf("89baf7be-b09e-11d2-aa06-00c04f8eedd8")!=-1 ||
                                            msgArr[1].trim().indexOf("44601346-776a-46e7-b4a4-2472e1c66806")!=-1 ||
                                                            msgArr[1].trim().indexOf("01a9aa9c-a981-11d2-a9ff-00c04f8eedd8")!=-1 ||
                                                            msgArr[1].trim().indexOf("36145cf4-a982-11d2-a9ff-00c04f8eedd8")!=-1)
                                                    {
                                                        // Skips one line and takes the value of the next
                                                        // one. substring(1) drops the first character of
                                                        // that trimmed value, so " xABC" becomes "ABC".
                                                        reader.readLine();
                                                        String[] mbxArr = reader.readLine().split(":");
                                                        parsedEventData.put("MAILBOX_GUID",mbxArr[1].trim().substring(1));
                                                        // ORG_ID must be a String holding a long. Otherwise
                                                        // parseLong throws NumberFormatException and nothing
                                                        // is returned.
                                                        Long orgID = Long.parseLong((String) eventData.get("ORG_ID"));
                                                        Map<String, String> serversGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersGuidNameMap();
                                                        Map<String, String> publicStoreGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getPublicstoreGuidNameMap();
                                                        Map<String, String> privateStoreGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getPrivatestoreGuidNameMapWithBraces();
                                                        Map<String, String> connectorGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getConnectorGuidNameMap();
                                                        // The lookup key is upper-cased, so it only matches
                                                        // map keys stored in upper case.
                                                        String value = mbxArr[1].trim().substring(1).toUpperCase();
                                                        String objectName = rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Object_Name");
                                                        // Public stores are checked first, then private
                                                        // stores, then connectors. The first hit sets both
                                                        // Object Name and STORE_NAME, and with no hit
                                                        // neither key is set here.
                                                        if(publicStoreGuidNameMap.containsKey(value))
                                                        {
                                                            parsedEventData.put(objectName, publicStoreGuidNameMap.get(value));
                                                            parsedEventData.put("STORE_NAME", publicStoreGuidNameMap.get(value));
                                                        }
                                                        else if(privateStoreGuidNameMap.containsKey(value))
                                                        {
                                                            parsedEventData.put(objectName, privateStoreGuidNameMap.get(value));
                                                            parsedEventData.put("STORE_NAME", privateStoreGuidNameMap.get(value));
                                                        }
                                                        else if(connectorGuidNameMap.containsKey(value))
                                                        {
                                                            parsedEventData.put(objectName, connectorGuidNameMap.get(value));
                                                            parsedEventData.put("STORE_NAME", connectorGuidNameMap.get(value));
                                                        }
                                                        // For these object types Object Name is replaced by
                                                        // the server name when the GUID is a known server,
                                                        // else by the global or server transport settings label.
                                                        // STORE_NAME stays as set above.
                                                        if(msgArr[1].trim().contains("7dc6b928-c5e8-438a-88b5-5e61551297b0"))
                                                        {
                                                            if(serversGuidNameMap.containsKey(value))
                                                            {
                                                                parsedEventData.put(objectName, serversGuidNameMap.get(value));
                                                            }
                                                            else
                                                            {
                                                                parsedEventData.put(objectName, rb.getString("erp.AccountMgmt2k3Parser.Global_Transport_Settings"));
                                                            }
                                                        }
                                                        else if(msgArr[1].trim().contains("01a9aa9c-a981-11d2-a9ff-00c04f8eedd8"))
                                                        {
                                                            if(serversGuidNameMap.containsKey(value))
                                                            {
                                                                parsedEventData.put(objectName, serversGuidNameMap.get(value));
                                                            }
                                                            else
                                                            {
                                                                parsedEventData.put(objectName, rb.getString("erp.AccountMgmt2k3Parser.Server_Transport_Settings"));
                                                            }
                                                        }
                                                        // This GUID also gets a fixed attribute value of "2"
                                                        // and a circular-logging store operation. It is
                                                        // checked independently of the server-name branches
                                                        // above.
                                                        if(msgArr[1].trim().contains("36145cf4-a982-11d2-a9ff-00c04f8eedd8"))
                                                        {
                                                            parsedEventData.put(rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Attribute_Value"),"2");
                                                            parsedEventData.put("STORE_OPERATION","Circular Logging Modified");
                                                        }
                                                    }
                                                    else if(msgArr[1].trim().indexOf("bf967aba-0de6-11d0-a285-00aa003049e2")!=-1)
                                                    {
                                                        // Same two-line read-ahead as above, but only
                                                        // MAILBOX_GUID is recorded for this object type.
                                                        reader.readLine();
                                                        String[] mbxArr = reader.readLine().split(":");
                                                        parsedEventData.put("MAILBOX_GUID",mbxArr[1].trim().substring(1));
                                                    }
                                                    else
                                                    {
                                                        return null;
                                                    }
                                                } else if(msgArr[0].trim().equalsIgnoreCase(rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Client_User_Name"))) {
                                                    // Skips one line and reads the next as the domain.
                                                    // For user "user1" and domain "CORP", USER_NAME
                                                    // becomes "CORP|**|user1".
                                                    reader.readLine();
                                                    String domLine = reader.readLine();
                                                    int len = domLine.indexOf(":");
                                                    String userName = domLine.substring(len+1).trim() + "|**|" + msgArr[1].trim();
                                                    parsedEventData.put("USER_NAME",userName);
                                                }else if(msgArr[0].trim().equalsIgnoreCase(rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Object_Name"))){
                                                // Object Name values are upper-cased and looked up
                                                // in servers, then public stores, private stores and
                                                // connectors. A value with no match is stored
                                                // upper-cased, so "abc" is kept as "ABC".
                                                Long orgID = Long.parseLong((String)eventData.get("ORG_ID"));
                                                        Map<String, String> serversGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersGuidNameMap();
                                                        Map<String, String> publicStoreGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getPublicstoreGuidNameMap();
                                                        Map<String, String> privateStoreGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getPrivatestoreGuidNameMapWithBraces();
                                                        Map<String, String> connectorGuidNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getConnectorGuidNameMap();
                                                        String value = nextLine.substring(ind + 1).trim().toUpperCase();
                                            if (serversGuidNameMap.containsKey(value)) {
                                                    parsedEventData.put(msgArr[0].trim(), serversGuidNameMap.get(value));
                                            }
                                                    else if(publicStoreGuidNameMap.containsKey(value))
                                                    {
                                                            parsedEventData.put(msgArr[0].trim(), publicStoreGuidNameMap.get(value));
                                                    }
                                                    else if(privateStoreGuidNameMap.containsKey(value))
                                                    {
                                                            parsedEventData.put(msgArr[0].trim(), privateStoreGuidNameMap.get(value));
                                                    }
                                                    else if(connectorGuidNameMap.containsKey(value))
                                                    {
                                                            parsedEventData.put(msgArr[0].trim(), connectorGuidNameMap.get(value));
                                                    }
                                                    else
                                                    {
                                                            parsedEventData.put(msgArr[0].trim(), value);
                                                    }

                                                }else {
                                                        // Any other label is stored under its trimmed text.
                                                        // A later line with the same label replaces the
                                                        // earlier value.
                                                        parsedEventData.put(msgArr[0].trim(),nextLine.substring(ind+1).trim());
                                            }
                                        }//end of msgArr.length
                                    }
                                }
                                // the raw message itself is not copied
                                continue;
                        }
                        // Every non-message entry is copied unchanged into the result.
                        parsedEventData.put(key, eventData.get(key));
                }
                // Logs the whole result at FINE, so it appears only when the EventLogger level
                // allows FINE.
                logger.log(Level.FINE, "Parsed Data for 566: "+parsedEventData);
                return parsedEventData;
        }
}
