/*
 * Parses directory-service change messages into a flat Hashtable, copying non-message entries
 * unchanged. A line whose only text is a label followed by a colon is read as a section heading
 * (Subject, Object, Directory Service, Operation, Attribute). Each heading makes the parser read a
 * fixed number of following lines as sub-fields, keyed "<section> <label>". When a Value sub-field
 * appears, getAttributeValue rescans the whole message from its start to assemble a value that may
 * span several lines. After that, circular-log, transport-settings and SMTP status fields are
 * derived from keys stored earlier, so they depend on the order of lines in the message.
 */
package com.calvodex.erp.server.monitor.eventlog.parser;

import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Holds no state besides the logger, which this class does not write to.
 */
public class DSChangeParser implements EventParser{
	
	private static Logger logger = Logger.getLogger("EventLogger");
	 /**
	  * Does not read eventNumber. EVENT_ID must hold an Integer, since it is unboxed for the
	  * comparisons with 5136.
	  */
	 public Hashtable parseEvent(Integer eventNumber, final Hashtable eventData) throws IOException {
	        Hashtable<String, Object> parsedEventData = new Hashtable<String, Object>();
	        Enumeration<String> keys = eventData.keys();
	        // Number of lines read after an Object heading. The Operation count is set just below
	        // from the event code.
	        int objectLines = 3;
	        Integer eventCode = (Integer)eventData.get("EVENT_ID");
            int operationLines = 2;
            // Holds the CN taken from a DN line of event 5136. It is used later as Object Name
            // when the object class is an Exchange server, so the DN line must come before the
            // Value line.
            String objectName = null;
            // event code 5136 has one more operation line
            if(eventCode == 5136)
            {
                operationLines = 3;
            }
	        CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	        while (keys.hasMoreElements()) {
	            String key = keys.nextElement();
	            if(key.equalsIgnoreCase("Message")){
	                String msg = (String)eventData.get(key);
	                BufferedReader reader = new BufferedReader(new StringReader(msg));
	                String firstLine = reader.readLine();
	                parsedEventData.put("FirstLine",firstLine.replace(':', ' '));
	                String nextLine = null;
	                boolean nextLineRead = false;
	                while (true) {
	                	if(nextLineRead) {
	                		nextLineRead = false;
	                	} else {
	                		nextLine = reader.readLine(); 
	                	}
	                    if (nextLine == null)
	                    {
	                        break;
	                    }
	                    // Only lines with a colon are considered. They are trimmed before the
	                    // colon index is taken, so ind points into the trimmed text.
	                    if(nextLine.contains(":"))
	                    {
	                    	nextLine = nextLine.trim();
	                        int ind = nextLine.indexOf(":");
	                        String[] arr = nextLine.split(":");
	                        // A line with nothing after the colon, such as "Subject:", splits to
	                        // one element and is treated as a heading. "Subject: x" splits to two
	                        // and is handled as a plain field further down.
	                        if (arr.length == 1)
	                        {
	                            String property = arr[0].trim();
	                            
	                            if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Subject")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Object")) ||
	                                    property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Directory_Service")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation"))||property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute")))
	                            {
	                            	// Subject reads 4 lines, Directory Service and Attribute read
	                            	// 3, Object reads objectLines and Operation reads
	                            	// operationLines.
	                            	int toReadLines = 0;
	                            	if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Subject"))) {
	                            		toReadLines = 4;
	                            	} else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Directory_Service")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute")))
	                            	{
	                            		toReadLines = 3;
	                            	}
	                            	else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Object")))
	                            	{
                                                    toReadLines = objectLines;
	                            	}else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation"))) {
                                        toReadLines = operationLines;
	                            	}
	                            	for(int i = 0; i < toReadLines; i++){
	                            		
	                                // Each line counts toward the quota even when it has no value
	                                // after its colon, in which case it is read and dropped.
	                                String nextLineString = reader.readLine();
	                                String[] arrStrings = nextLineString.split(":");
	                                int index = nextLineString.indexOf(":");
	                                if(arrStrings.length>1) {
	                                	// A "Name" line under the Subject heading is stored as
	                                	// "Subject Name", holding the text after the first colon.
	                                	parsedEventData.put(property+" "+arrStrings[0].trim(),nextLineString.substring(index+1).trim());
                                            if (arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Value"))) {
                                                // The attribute value is rebuilt from the full
                                                // message here, before the circular-log and
                                                // transport checks read it.
                                                getAttributeValue(msg, parsedEventData);
                                                String ldapAttrVal = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Attribute_ldap_display_name"));
                                                String objClass = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Object_Class"));
                                                if(ldapAttrVal.trim().equalsIgnoreCase("msExchESEParamCircularLog")) {
                                                    String value = (String)parsedEventData.get(property+" "+arrStrings[0].trim());
                                                    // A value of "0" maps to the disable-circular-log
                                                    // text, and any other value maps to the enable text.
                                                    value = value.trim().equalsIgnoreCase("0") ? rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.disable_circular_log") : rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.enable_circular_log");
                                                    parsedEventData.put("STORE_OPERATION", value);
                                                }
                                                // Object class names are compared
                                                // case-insensitively. The server case uses
                                                // objectName, so it stays null unless a DN line was
                                                // seen earlier.
                                                if (objClass != null && objClass.trim().equalsIgnoreCase("msExchTransportSettings")) {
                                                    parsedEventData.put("Object Name", rb.getString("erp.AccountMgmt2k8Parser.Global_Transport_Settings"));
                                                }else if (objClass != null && objClass.trim().equalsIgnoreCase("msExchExchangeServer")) {
                                                    parsedEventData.put("Object Name", objectName);
                                                }
                                             // the account name is followed by the account domain line
                                            } else if(arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Account_Name"))) {
	                                		// The domain line is read here and counted through
	                                		// i++, so the section's line quota still holds.
	                                		// USER_NAME is built as "domain|**|account".
	                                		String domLine = reader.readLine();
	                                		String[] domArr = domLine.split(":");
	                                		int len = domLine.indexOf(":");
	                                		i++;
	                                		String userName = domLine.substring(len+1).trim() + "|**|" + nextLineString.substring(index+1).trim();
	                                		parsedEventData.put("USER_NAME",userName);
	                                	}
                                            /**
                                             * Get the GUID of the mailbox
                                             */
                                            else if(arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.GUID"))) {
                                                    parsedEventData.put("MAILBOX_GUID",nextLineString.substring(index+1).trim());
                                            }
                                            else if(arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.DN")) && eventCode == 5136)
                                            {
                                                String dn = (String) parsedEventData.get(property+" "+arrStrings[0].trim());
                                                String searchStr = "CN=";
                                                int startIndex = dn.indexOf(searchStr);
                                                if (startIndex != -1) {
                                                    int nextIndex = dn.indexOf(",CN=", startIndex);
                                                    nextIndex = nextIndex < 0 ? dn.length() : nextIndex;
                                                    objectName = dn.substring(startIndex + searchStr.length(), nextIndex);
                                                    parsedEventData.put("STORE_NAME", CommonUtil.unEscapeString(objectName));
                                                }
                                            }
                                        /**
                                        *  To get the changed SMTP send/receive enabled status(Enabled/Disabled)
                                         */
                                        else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")) && arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Type"))) {
                                        	String ldapAttrVal = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Attribute_ldap_display_name"));
                                        	ldapAttrVal = ldapAttrVal.trim();
                                        	if(ldapAttrVal.equalsIgnoreCase("msExchSmtpSendEnabled") || ldapAttrVal.equalsIgnoreCase("msExchSmtpReceiveEnabled"))
                                        	{
                                        		String operationType = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Operation_type"));
                                        		operationType = operationType.trim();
                                        		if(operationType.equalsIgnoreCase("Value Added")) {
                                        			parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Attribute_value"),rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.disable"));
                                        		}
                                        		else if(operationType.equalsIgnoreCase("Value Deleted")) {
                                        			parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Attribute_value"),rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.enable"));
                                        		}
                                        	}
                                        }
	                            	}//end of if arrString.length > 1
	                        }
	                        }    
	                    }
	                        else
	                        {
	                            // Ordinary "label: value" lines are stored under the trimmed
	                            // label, with the value taken after the first colon.
	                            if(arr.length >= 2)
	                            {
	                                parsedEventData.put(arr[0].trim(),nextLine.substring(ind+1).trim());
	                            }
	                        }
	                    }
	                }
	                // the raw message itself is not copied
	                continue;
	            }
	            // Non-message entries are copied unchanged and may replace parsed keys with the
	            // same name.
	            parsedEventData.put(key, eventData.get(key));
	        }
	        return parsedEventData;
	    }
        
        /**
         * Rescans the message from its first line. For each Attribute heading, it reads the next
         * three lines and, from the Value line, stores the value under the bare heading key. It
         * also remembers "<heading> Value" as the key that continuation lines are joined onto, and
         * stops at the Operation heading.
         */
        public static void getAttributeValue(String msg, Hashtable<String, Object> parsedEventData) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(msg));
            String nextLine = null;
            String property = null;
            String propertyKey = null;
            CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            while(true) {
                nextLine = reader.readLine();
                if(nextLine == null)
                    break;
                // A line with no colon continues the last value. For example, "part1" followed by
                // the line "part2" becomes "part1 part2". Such lines are ignored until a Value
                // line has set propertyKey.
                if(!nextLine.contains(":")) {
                    if(propertyKey != null) {
                        String val = (String) parsedEventData.get(propertyKey);
                        val = val + " " + nextLine.trim();
                        parsedEventData.put(propertyKey,val);
                    }
                    continue;
                }
                nextLine = nextLine.trim();
                String[] arr = nextLine.split(":");
                // Lines with text after the colon are skipped, so only headings are examined here.
                if (arr.length != 1)
                {
                        continue;
                }
                property = arr[0].trim();
                if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute"))){
                    for(int i = 0 ; i < 3; i++) {
                        String nextLineString = reader.readLine();
                        String[] arrStrings = nextLineString.split(":");
                        int index = nextLineString.indexOf(":");
                      
                        if(arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Value")))
                        {
                            propertyKey = property + " " + arrStrings[0].trim();
                            parsedEventData.put(property,nextLineString.substring(index+1).trim());
                        }
                    }
                }
                // Stops at the Operation heading, so lines after it are never joined onto the
                // value.
                if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")))
                    break;
                
            }
            // The joined value is trimmed once at the end, which removes the leading space left
            // when the stored value was empty.
            if(parsedEventData.get(propertyKey) != null) {
                String propVal = (String)parsedEventData.get(propertyKey);
                propVal = propVal.trim();
                parsedEventData.put(propertyKey,propVal);
            }
            return;
        }
	}
