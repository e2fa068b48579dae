/*
 * Turns the text of a directory-service or group-change audit event into a flat key/value table.
 * parseEvent walks the keys of the raw event. For the Message entry it reads the text line by
 * line: a line ending in a colon is a section header whose following lines become entries keyed
 * "header label", and other "label: value" lines become plain entries. Every other raw key is
 * copied across unchanged. Labels are matched against localized strings from the shared resource
 * bundle, and some labels add derived fields such as the user name, mailbox GUID, store name and
 * attribute value. When an attribute value is found, getAttributeValue rescans the whole message
 * to join the value's continuation lines onto it.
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSChangeParser implements EventParser{

	private static Logger logger = Logger.getLogger("EventLogger"); 
	
	/**
	 * Returns a new table; eventData is only read. EVENT_ID must be present as an Integer, since
	 * it is unboxed before any key is examined.
	 */
	public Hashtable parseEvent(Integer eventNumber,Hashtable eventData) throws IOException
	{
		Hashtable<String, Object> parsedEventData=new Hashtable<String,Object>();
		Enumeration<String> e = eventData.keys();
		// Number of lines read after each section header; 5136 events carry one extra line in
		// their Operation section, so operationLines grows from 2 to 3 for that code.
		int objectLines=3;
		Integer eventCode=(Integer)eventData.get("EVENT_ID");
		int operationLines=2;
		// Set from the DN line and reused later by the Value branch, so it only holds a name if
		// the DN line comes before the value line in the message.
		String objectName=null;
		boolean nextLineRead=false;
		if(eventCode.intValue() == 5136)
			operationLines=3;
		CalvoDexResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		keys:
		while(e.hasMoreElements())
		{
			String key = e.nextElement();
			// Keys are compared without regard to case, so "MESSAGE" or "message" also selects the
			// text parser.
			if(key.equalsIgnoreCase("Message"))
			{
				String msg = (String)eventData.get(key);
				BufferedReader reader = new BufferedReader( new StringReader(msg));
				// reads event name,Ex: Directory Service Object Modified etc
				String firstLine = reader.readLine();
				// Colons are replaced so that the event title, for example "Directory Service
				// Object Modified:", is stored without its trailing colon.
				parsedEventData.put("FirstLine",firstLine.replace(':',' '));
				parsedEventData.put("REMARKS",firstLine.replace(':',' '));				
				String nextLine=null;
				while(true)
				{
				     
					if(nextLineRead)
					{
						nextLineRead=false;
					}
					else
					{
				     // A null line means the message is exhausted; the labelled continue then
				     // moves to the next key and skips the copy at the end of the outer loop.
				     nextLine = reader.readLine(); 
					}
					// the message itself is not copied into the parsed data
					if(nextLine == null)
				       continue keys;
				     if(nextLine.contains(":"))
				     {
				    	 nextLine=nextLine.trim();
				    	 int ind=nextLine.indexOf(":");
				    	 String[] arr=nextLine.split(":");
				    	 // String.split drops trailing empty strings, so a header such as
				    	 // "Subject:" yields one element while "Account Name: bob" yields two. A
				    	 // value that itself contains colons yields more than two, and substring
				    	 // after the first colon keeps the whole value.
				    	 if (arr.length == 1)
				    	 {
				    		 String property=arr[0].trim();
				    		 if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Subject")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Object")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Directory_Service")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")) || property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute")))
				    		 {
				    			// Lines to consume after the header: 4 for Subject, 3 for
				    			// Directory Service and Attribute, and objectLines or
				    			// operationLines for Object and Operation. A header that matches
				    			// none of these leaves 0, so nothing is consumed.
				    			int toReadLines=0;
				    			if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Subject")))
				    				{
				    				 toReadLines=4;
				    				}
				    			else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Directory_Service"))||property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute"))){
				    				toReadLines=3;
				    			}
				    			else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Object")))
				    				toReadLines=objectLines;
				    			else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")))
				    				toReadLines=operationLines;
				    			for(int i=0;i<toReadLines;i++)
				    			{
				    				String nextLineString=reader.readLine();
				    			   String[] arrStrings=nextLineString.split(":");
				    			   int index=nextLineString.indexOf(":");
				    			   // Lines without a colon inside a section are consumed and
				    			   // dropped. Each kept line is stored under the header plus its
				    			   // label, for example "Subject" and "Account Name" give the key
				    			   // "Subject Account Name".
				    			   if(arrStrings.length > 1)
				    			   {
				    					   if((property+" "+arrStrings[0].trim()).equalsIgnoreCase("Subject Account Name")){
				    						   parsedEventData.put("CALLER_USER_NAME", nextLineString.substring(index+1).trim());
				    					   }
				    				parsedEventData.put(property+" "+arrStrings[0].trim(), nextLineString.substring(index+1).trim());
				    				if (arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Value"))) {

										// Rescans the message so that value lines which run on
										// without a colon are appended to the entry just stored.
										// The LDAP display name entry must already exist, because
										// it is trimmed next.
										getAttributeValue(msg, parsedEventData);
										String ldapAttrVal = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Attribute_ldap_display_name"));
										String objClass = (String)parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Object_Class"));									
										if(ldapAttrVal.trim().equalsIgnoreCase("msExchESEParamCircularLog")){
											String value = (String) parsedEventData.get(property+" "+arrStrings[0].trim());
											// A stored value of "0" maps to the disable text; any
											// other value maps to the enable text.
											value = value.trim().equalsIgnoreCase("0")?rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.disable_circular_log"):rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.enable_circular_log");
											parsedEventData.put("STORE_OPERATION", value);
										}
										
										if(objClass != null && objClass.trim().equalsIgnoreCase("msExchTransportSettings")){
											parsedEventData.put("Object Name", rb.getString("erp.AccountMgmt2k8Parser.Global_Transport_Settings"));
										}else if(objClass != null && objClass.trim().equalsIgnoreCase("msExchExchangeServer")){
											parsedEventData.put("Object Name", objectName);
										}

					                } else if (arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Account_Name"))) {
					                	// The line after the account name is read as the domain
					                	// and counted against toReadLines. For example, "Account
					                	// Name: bob" followed by "Account Domain: CORP" gives
					                	// "CORP|**|bob".
					                	String domLine = reader.readLine();
										String[] domainArrStrings = domLine.split(":");
										int domindex = domLine.indexOf(":");
										i++;
										String userName = domLine.substring(domindex + 1).trim() + "|**|" + nextLineString.substring(index + 1).trim();
										parsedEventData.put("USER_NAME", userName);
									 } else if (arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.GUID"))) {
					                	parsedEventData.put("MAILBOX_GUID", nextLineString.substring(index + 1).trim());
					                } else if (arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.DN")) && eventCode.intValue() == 5136) {									
										String dn = (String) parsedEventData.get(property+" "+arrStrings[0].trim());
										String searchStr = "CN=";
										// Takes the first CN component of the DN. For example,
										// "CN=Store1,CN=Databases,CN=Org" gives start 0 and next
										// ",CN=" at 9, so objectName is "Store1" before
										// unescaping. Without a later ",CN=" the rest of the DN is
										// kept.
										int startIndex = dn.indexOf(searchStr);
										if(startIndex != -1){
											int nextIndex = dn.indexOf(",CN=", startIndex);
											nextIndex = nextIndex < 0? dn.length() : nextIndex;
											objectName = dn.substring(startIndex + searchStr.length(),nextIndex);
											parsedEventData.put("STORE_NAME", CommonUtil.unEscapeString(objectName));
										}											
									}else if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")) && arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Type"))){
										// Both the LDAP display name and the operation type
										// entries must have been stored earlier in the message,
										// since both are trimmed without a null check.
										String ldapAttrVal = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Attribute_ldap_display_name"));
										ldapAttrVal = ldapAttrVal.trim();
										String operationType = (String) parsedEventData.get(rb.getString("erp.AccountMgmt2k8Parser.Operation_type"));
										operationType = operationType.trim();
										// For the SMTP send and receive flags the meaning is
										// inverted: an added value is reported as disabled and a
										// deleted value as enabled.
										if(ldapAttrVal.equalsIgnoreCase("msExchSmtpSendEnabled") || ldapAttrVal.equalsIgnoreCase("msExchSmtpReceiveEnabled")){
                                              if(operationType.equalsIgnoreCase("Value Added") || operationType.equals("14674"))
                                            	   parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Attribute_value"), rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.disable"));
                                              if(operationType.equalsIgnoreCase("Value Deleted") || operationType.equals("14675"))
                                            	  parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Attribute_value"), rb.getString("erp.AccountMgmt2k8Parser.Attribute_value.enable"));
										}
										// The numeric operation codes are rewritten to their text
										// form only after the SMTP check above has tested both
										// forms.
										if(operationType.equals("14674"))
											parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Operation_type"), "Value Added");
										if(operationType.equals("14675"))
											parsedEventData.put(rb.getString("erp.AccountMgmt2k8Parser.Operation_type"), "Value Deleted");
									}
				    			   }
				    			}
				    		 }
				    	 }
				    	 else if (arr.length >= 2)
				    	 {
				    		 //Group rules of 4744 and Group Entity elements in 4747 -- start
				    		 if(eventCode.intValue() == 4744 || eventCode.intValue() == 4749 || eventCode.intValue() == 4759 || eventCode.intValue() == 4748 || eventCode.intValue() == 4753 || eventCode.intValue() ==4763 || eventCode.intValue() == 4746 || eventCode.intValue() == 4751 || eventCode.intValue() == 4761 || eventCode.intValue() == 4762 || eventCode.intValue() == 4752 || eventCode.intValue() == 4747)
				    		 {
				    			 // The group-change event codes get fixed column keys for the
				    			 // group name, domain, SAM account and changed member. Any other
				    			 // label is stored as it appears, just as for every other event.
				    			 if(arr[0].trim().equalsIgnoreCase("Group Name"))
				    			 {
				    				 parsedEventData.put("GROUP_NAME", nextLine.substring(ind+1).trim());
				    			 }
				    			 else if(arr[0].trim().equalsIgnoreCase("Group Domain"))
				    			 {
				    				 parsedEventData.put("GROUP_DOMAIN", nextLine.substring(ind+1).trim());				    				 
				    			 }
				    			 else if(arr[0].trim().equalsIgnoreCase("SAM Account Name"))
				    			 {
				    				 parsedEventData.put("SAM_ACCOUNT_NAME", nextLine.substring(ind+1).trim());					    				 
				    			 }
				    			 else if(arr[0].trim().equalsIgnoreCase("Account Name"))
				    			 {
				    				 parsedEventData.put("MEMBER_MODIFIED", nextLine.substring(ind+1).trim());
				    			 }
				    			 else
				    			 {
				    				 parsedEventData.put(arr[0].trim(), nextLine.substring(ind+1).trim());
				    			 }
				    		 }
				    		 //Group rules of 4744 and Group Entity elements in 4747 -- end
				    		 else
				    		 {
				    			 parsedEventData.put(arr[0].trim(), nextLine.substring(ind+1).trim());
				    		 }
				    	 }
				     }
				}
			}
			// The order in which a Hashtable enumerates its keys is not defined, so if a raw key
			// equals a label parsed from the message, whichever is written later wins.
			parsedEventData.put(key,eventData.get(key));
		}
		logger.log(Level.FINE,"parsedEventData: "+parsedEventData);
		return parsedEventData;
	}

	/**
	 * Must be called after the caller has stored the Attribute Value entry: continuation lines are
	 * appended to that entry, and the final trim acts on it.
	 */
	public static void getAttributeValue(String msg,
			Hashtable<String, Object> parsedEventData) throws IOException {
		BufferedReader reader = new BufferedReader(new StringReader(msg));
		String nextLine = null;
		String property = null;
		String propertyKey = null;
		CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		while(true){
			nextLine = reader.readLine();
			if(nextLine == null)
				break;
			if(nextLine.contains(":"))
		     {
		    	 nextLine=nextLine.trim();
		    	 String[] arr=nextLine.split(":");
		    	 // Only header lines, which have no text after the colon, are examined. Labelled
		    	 // lines are skipped, so the last header seen stays in property.
		    	 if (arr.length != 1)
		    		 continue;
		    	  	property=arr[0].trim();
		    	  	if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Attribute")))
		    	  	{
		    			// Within the three lines after the Attribute header, the first part of the
		    			// value goes under the bare header key. The combined "Attribute Value" key
		    			// is remembered for the continuation lines.
		    			for(int i=0;i<3;i++)
		    			{
		    				String nextLineString=reader.readLine();
		    			   String[] arrStrings=nextLineString.split(":");
		    			   int index=nextLineString.indexOf(":");
		    			   if(arrStrings[0].trim().equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Value")))
		    			   {
		    				   propertyKey = property + " " + arrStrings[0].trim();
		    				   parsedEventData.put(property, nextLineString.substring(index + 1).trim());
		    			   }
		    			}
		    	  	}
		    	  	// Scanning stops at the Operation header, so only colon-free lines between the
		    	  	// Attribute section and Operation are joined onto the value.
		    	  	if(property.equalsIgnoreCase(rb.getString("erp.AccountMgmt2k8Parser.Operation")))
		    	  		break;
		     }
			else{
				// Colon-free lines seen before the Attribute section are ignored, since no key has
				// been chosen yet.
				if(propertyKey != null){
					String val = (String) parsedEventData.get(propertyKey);
					val = val +" "+ nextLine.trim();
					parsedEventData.put(propertyKey, val);
				}
			}
		}	
		// The joining above leaves leading and trailing spaces, so the joined value is trimmed
		// once it is complete.
		if(parsedEventData.get(propertyKey) != null){
			String propVal = (String) parsedEventData.get(propertyKey);
			propVal = propVal.trim();
			parsedEventData.put(propertyKey, propVal);
		}
	}
}
