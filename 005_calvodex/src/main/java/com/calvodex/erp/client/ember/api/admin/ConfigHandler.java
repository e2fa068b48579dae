/*
 * Serves the admin settings screens: it reads product, report and mail-server settings into JSON
 * for display and applies settings submitted back as a JSON "queryParams" request parameter.
 * showPersonalisePage and personalise both branch on an "option" value ("ProductSettings",
 * "ReportSettings" or "MailServerSettings"). personalise gathers one statusMessage and one
 * errorMessage and sends them in a single JSON reply. HTTPS changes rewrite connector entries in
 * ..\conf\Server.xml and transport-guarantee values in web.xml through writeToFile and
 * addconfidential. The mail password is shared through the session attribute "oldPwd":
 * showPersonalisePage stores it there, and a later save or test mail in the same session reuses
 * it.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.ReportSettingsUtil;
import com.calvodex.erp.start.util.SDInstallUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-request state; the only shared values are the static singleton and the static
 * loginId used for every date, time and session-expiry lookup.
 */
public class ConfigHandler {
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile ConfigHandler instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Every settings call in this class passes this fixed login id, so the date formats and
	 * session timeout it reads and writes are the same for all users. It is public and non-final,
	 * so assigning it changes the target for all later requests.
	 */
	public static Long loginId = 1L;

	private ConfigHandler() {}

	/**
	 * The first check skips locking once the instance exists. The second check, inside the lock,
	 * stops two threads that both saw null from creating two instances.
	 */
	public static ConfigHandler getInstance() {
		if (instance == null) {
			synchronized (ConfigHandler.class) {
				if (instance == null) {
					instance = new ConfigHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Sends the current values for the requested option as a JSON object. An option matching none
	 * of the three names sends nothing. A missing option parameter makes equalsIgnoreCase throw.
	 * Every failure is logged with its cause, and the caller receives only an Exception with a
	 * fixed message.
	 */
	public void showPersonalisePage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String option = request.getParameter("option");
		HttpSession session = request.getSession();
		JSONObject map = new JSONObject();
		
		try {
			if (option.equalsIgnoreCase("ProductSettings")) {
				try {
					String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
					map.put("timeOut", timeOut);
					map.put("logLevel", CommonUtil.getCurrentLogLevel());
					map.put("usageStats", CommonUtil.getCurrentUsageStats());
					// Ports are stored as strings and parsed here. A stored value that is not
					// numeric throws NumberFormatException, which ends in the outer catch and
					// sends no reply.
					map.put("portNumber", new Integer(CommonUtil.getSymParameter("PORT_NUMBER")));
					map.put("enableHTTPS", Boolean.valueOf(CommonUtil.getSymParameter("ENABLE_HTTPS")));
					map.put("httpsPortNumber", new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")));
					
					JsonResponse.getInstance().sendResponse(response, map.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

			} else if (option.equalsIgnoreCase("ReportSettings")) {
				try {
					// The returned table is read by the keys "dateFormat" and "timeFormat"; a
					// missing key yields null, which org.json's put treats as removing that key.
					Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
					String dateFormat = (String) dateTimeFormats.get("dateFormat");
					String timeFormat = (String) dateTimeFormats.get("timeFormat");
					map.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
					map.put("dateFormat", dateFormat);
					map.put("timeFormat", timeFormat);
					map.put("inactivePeriod", Integer.valueOf(CommonUtil
							.getSymParameter("MAILBOX_INACTIVE")));
					// The domain list arrives as a JSON string and is parsed so it is nested as an
					// object, not sent as a quoted string.
					JSONObject domainList = new JSONObject(
							ReportSettingsUtil.getInternalDomainList());
					map.put("internalDomainList", domainList);
					
					JsonResponse.getInstance().sendResponse(response, map.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

			} else if (option.equalsIgnoreCase("MailServerSettings")) {
				try {

					Map<String, Object> mailServerSettings = MailServerUtil
							.getMailServerSettings();
					// With no stored settings the reply is an empty JSON object, "{}".
					if (mailServerSettings != null) {
						map.put("mailServer", mailServerSettings.get("mailServer"));
						map.put("mailPort", mailServerSettings.get("mailPort"));

						// The map must hold a Boolean under this key. A missing entry throws
						// NullPointerException on unboxing, and that is reported through the outer
						// catch.
						boolean isAuthReq = (Boolean) mailServerSettings.get("isAuthenticationRequired");
						map.put("isAuthenticationRequired", isAuthReq);
						if (isAuthReq) {
							map.put("userName", mailServerSettings.get("userName"));
							// The stored password goes into the session so that personalise can
							// reuse it when the user submits the form without changing the masked
							// field.
							session.setAttribute("oldPwd", mailServerSettings
									.get("password"));
							map.put("password", "**********"); // Placeholder for the password field; the real password stays in the session
						} else {
							// Without authentication the credentials are sent blank, and any
							// "oldPwd" left from an earlier call stays in the session.
							map.put("userName", "");
							map.put("password", "");
						}
						map.put("fromAddress", mailServerSettings.get("fromAddress"));
						map.put("toAddress", mailServerSettings.get("toAddress"));
					}
					JsonResponse.getInstance().sendResponse(response, map.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while loading personalise page", e);
			throw new Exception("Exception while loading personalise page");
		}
		
	}
	
	
	/**
	 * Applies one settings group and replies with {"statusMessage", "errorMessage"}; a null
	 * message is dropped from the object by org.json. Failures inside each branch are caught and
	 * turned into errorMessage, so a reply is still sent. Only errors outside those catches
	 * (missing or invalid queryParams, or a missing "option") are logged and rethrown, and then no
	 * reply is written.
	 */
	public void personalise(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Localized bundle chosen from the request; every user-facing message below is looked up
		// in it.
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);

		String errorMessage = null;
		String statusMessage = null;
		
		try {
			// getString throws JSONException for an absent key, so each required field must be
			// present in the submitted object.
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			String option = reqParams.getString("option");
			HttpSession session = request.getSession();
			ServletContext context = session.getServletContext();
			
			if (option.equalsIgnoreCase("ReportSettings")) {
				String inactivePeriod = null;
				String timeFormat = null;
				String dateFormat = null;
				String timeZone = null;

				boolean flag = false;
				// Read before the re-parse below; "General" is the only value that applies time
				// zone, formats and inactive period.
				String setting = reqParams.getString("setting");
				try {
					// Parses the same parameter again, giving an object equal to the one already
					// held.
					reqParams = new JSONObject(request.getParameter("queryParams"));
					if (reqParams.getString("setting").equals("General")) {
						timeZone = reqParams.getString("timeZone");
						dateFormat = reqParams.getString("dateFormat");
						timeFormat = reqParams.getString("timeFormat");
						inactivePeriod = reqParams.getString("inactivePeriod");
					}
					// getString either returns a value or throws, so after the "General" read all
					// four are non-null and the test in effect checks only the setting name.
					if(setting.equals("General") && timeZone != null && dateFormat != null && timeFormat != null
							&& inactivePeriod != null) {
						try {
							String timeZoneDB = CommonUtil.getSymParameter("TIMEZONE");
							// The database is written only on change. The context attribute is set
							// every time and lives in the ServletContext, so it is shared by all
							// sessions of the application.
							if(!timeZone.equals(timeZoneDB)) {
								CommonUtil.updateSymParameter("TIMEZONE", timeZone);
							}
							context.setAttribute("selectedTimeZone", timeZone);
							// A true result selects the invalid-format error message and false
							// selects the success message.
							flag = DateTimeFormatUtil.updateDateTimeFormats(loginId, dateFormat, timeFormat);
							// A non-numeric value such as "ten" throws here. The catch reports its
							// message, and the time zone and format updates made above remain in
							// effect.
							Integer inactivePeriodObj = Integer.parseInt(inactivePeriod);
							Integer inactivePeriodDB =  Integer.valueOf(CommonUtil
									.getSymParameter("MAILBOX_INACTIVE"));
							if(inactivePeriodObj.intValue() != inactivePeriodDB.intValue()) {
								// If value is not changed from current, don't change it.
								CommonUtil.updateSymParameter("MAILBOX_INACTIVE", inactivePeriodObj.toString());
							}
							if(flag) {
								errorMessage = RB.getString("erp.admin.server.alert.invalid_letter_entered_check_the_format");
							} else {
								statusMessage = RB.getString("erp.admin.server.status_msg_successfully_updated_report_settings");
							}
						} catch (Exception e) {
							errorMessage = e.getMessage();
						}
					} 
							
					// getString throws when "internalMailDomainList" is absent, so without it this
					// branch ends in the catch below after the General settings are applied. When
					// present, the returned status replaces any General success message.
					if (reqParams.getString("internalMailDomainList") != null) {
						try {
							statusMessage = ReportSettingsUtil
									.addNewMailDomains(reqParams
											.getString("internalMailDomainList"),
											RB);
						} catch (Exception e) {
							errorMessage = e.getMessage();
						}

					}

				} catch (Exception e) {
					// Exceptions reaching here are only printed, so the reply carries whatever
					// messages were set before the failure.
					e.printStackTrace();
				}
	
			}
			
			
			if (option.equalsIgnoreCase("ProductSettings")) {
					try {
						reqParams = new JSONObject(request.getParameter("queryParams"));
						// The timeout is stored first, then applied to the current session only,
						// converted from minutes to seconds: "30" becomes 1800. Zero or a negative
						// value is passed unchanged, which the servlet API treats as no timeout.
						String timeOut = reqParams.getString("timeOut");
						DateTimeFormatUtil.updateSessionExpiryTime(loginId, timeOut);
						int timeOutVal = Integer.parseInt(timeOut);
						if (timeOutVal > 0) {
							timeOutVal *= 60;
						}
						request.getSession().setMaxInactiveInterval(timeOutVal);
						
						
						// Port number changes!
						int currentPort = Integer.valueOf(CommonUtil.getSymParameter("PORT_NUMBER"));
						// A non-numeric port throws NumberFormatException. The outer catch reports
						// it as the out-of-range message, and the session timeout set above stays
						// applied.
						int newPort = new Integer(reqParams.getString("portNumber"));
						int newHTTPSPort = new Integer(reqParams.getString("httpsPortNumber"));
						boolean enableHTTPS = Boolean.parseBoolean(reqParams.getString("enableHTTPS"));
						// The returned value is not used.
						SDInstallUtil.getWebServerPort();
						logger.log(Level.FINE,"Current port number: "+currentPort);
						logger.log(Level.FINE,"New port value: "+newPort);
						logger.log(Level.FINE,"Enable HTTPS: "+enableHTTPS);
						logger.log(Level.FINE,"New HTTPS port value: "+newHTTPSPort);

						String portsettingsmessage = ""; 
						// With HTTPS off, only the plain port is considered. It is applied only
						// when it differs from the stored PORT_NUMBER, and the stored value is
						// updated only for result 0. A code other than 0, 1 or 3 leaves neither a
						// message nor a change.
						if (!enableHTTPS) {
							if (currentPort != newPort) {
								try {
									int result = SDInstallUtil.changeWebServerPort(newPort);
									if (result == 0) { //port is successfully changed
										CommonUtil.updateSymParameter("PORT_NUMBER", String.valueOf(newPort));
										portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_port_number_updated");
									} else if (result == 1) { // new port is being used by other application
										errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
									} else if (result == 3) { // port is out of range
										errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
									}
								} catch (Exception e) {
									e.printStackTrace();
									//if the port number could not be changed, then changing back to the original port
									SDInstallUtil.changeWebServerPort(currentPort);
									// Reached after the revert attempt above; if that revert also
									// throws, it escapes to the outer catch instead.
									errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_exception");
								}
							} 						
						} else if(enableHTTPS) {
							if (CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true") && Integer.valueOf(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")).intValue() != newHTTPSPort) {
									try {
										logger.log(Level.FINE,"Changing HTTPS port start");
										// Same result codes as changeWebServerPort: 0 usable, 1 in
										// use, 3 out of range.
										int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
										if (result == 1) {
											errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
										} else if (result == 3) {
											errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
										} else if (result == 0) {
											// Relative path, resolved against the process working
											// directory.
											String fileName = "..\\conf\\Server.xml";// No I18N
											Element rootElement = null;
											boolean check = false;
											DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
											File logFile = new File("..\\conf\\Server.xml");
											DocumentBuilder builder = factory.newDocumentBuilder();
											Document document = builder.parse(logFile);
											rootElement = document.getDocumentElement();
											logger.log(Level.FINE," RootElementName:"+rootElement.getTagName());
											NodeList nlist =  rootElement.getElementsByTagName("Service");
											logger.log(Level.FINE," Changing redirectPort");
						
											// Visits every Connector under every Service at any
											// depth. Names match case-insensitively: "WebServer"
											// gets its redirectPort and "SSL" gets its port set to
											// the new HTTPS port.
											for(int j=0;j<nlist.getLength();j++) {
												Node nl = nlist.item(j);
												NodeList clist = ((Element) nl).getElementsByTagName("Connector");
												for(int k=0;k<clist.getLength();k++) {
													Node cl = clist.item(k);
													String nodeName = ((Element) cl).getAttribute("name"); 
													logger.log(Level.FINE, "changing redirectPort nodeName:"+nodeName);
													if( nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
														logger.log(Level.FINE, " Changed redirectPort:");
														((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
														check = true;
													}
													if( nodeName != null && nodeName.equalsIgnoreCase("SSL")) {
														logger.log(Level.FINE, " Changed redirectPort:");
														((Element) cl).setAttribute("port", String.valueOf(newHTTPSPort));
														check = true;
													}
												}
											}
											// The file is written and the stored port updated only
											// if at least one connector matched; with no match the
											// user gets no message at all.
											if(check) {
												writeToFile(rootElement, fileName);
												CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
												portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_only_port_number_change");
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
										errorMessage = RB.getString("erp.admin.connection.error_msg_https_only_port_number_change");
									}
									logger.log(Level.FINE, "Changing HTTPS Port Finished");
								} else if(CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("false")) {
									try {
										logger.log(Level.FINE, "Enabling HTTPS start");
										int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
										if (result == 1) {
											errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
										} else if (result == 3) {
											errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
										} else if (result == 0) {
											String fileName = "..\\conf\\Server.xml";// No I18N
											Element rootElement = null;
											boolean check = false;
											DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
											File logFile = new File("..\\conf\\Server.xml");
											DocumentBuilder builder = factory.newDocumentBuilder();
											Document document = builder.parse(logFile);
											rootElement = document.getDocumentElement();
											logger.log(Level.FINE," RootElementName:"+rootElement.getTagName());
											NodeList nlist =  rootElement.getElementsByTagName("Service");
											logger.log(Level.FINE," Changing redirectPort");
						
											for(int j=0;j<nlist.getLength();j++) {
												Node nl = nlist.item(j);
												NodeList clist = ((Element) nl).getElementsByTagName("Connector");
												for(int k=0;k<clist.getLength();k++) {
													Node cl = clist.item(k);
													String nodeName = ((Element) cl).getAttribute("name"); 
													logger.log(Level.FINE,"changing redirectPort nodeName:"+nodeName);
													if( nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
														logger.log(Level.FINE, " Changed redirectPort:");
														((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
														check = true;
													}
												}
											}
								
											// Only direct children of the root named Service
											// (case-insensitive) receive the new connector;
											// Services nested deeper, though updated above, are
											// not counted here.
											NodeList childNodelist = rootElement.getChildNodes();
											int childNodelistLength = childNodelist.getLength();
											logger.log(Level.FINE,"ChildNodelist \t     :"+childNodelist);
											logger.log(Level.FINE,"ChildNodelist length  :"+childNodelistLength);
											for (int i =0;i < childNodelistLength;i++){
												Node childNode = childNodelist.item(i);
												String childNodeName =  childNode.getNodeName();
												logger.log(Level.FINE,"ChildNodeName  :"+childNodeName);
												if(childNodeName.equalsIgnoreCase("Service")){
										     		logger.log(Level.FINE, "Appending the Node...");
   													childNode.normalize();
   													// Only the port comes from the request; every other
   													// connector attribute is fixed, and the keystore
   													// path is relative to the server directory.
   													Element Connection = document.createElement("Connector");
   													Connection.setAttribute("port", String.valueOf(newHTTPSPort));
								           			Connection.setAttribute("name", "SSL");
								           			Connection.setAttribute("maxThreads", "150");
								           			Connection.setAttribute("minSpareThreads","25");
								           			Connection.setAttribute("maxSpareThreads","75");
								           			Connection.setAttribute("enableLookups","false");
										   			Connection.setAttribute("disableUploadTimeout","true");
								           			Connection.setAttribute("acceptCount","100");
										   			Connection.setAttribute("debug","0");
										   			Connection.setAttribute("scheme","https");
										   			Connection.setAttribute("secure","true");
										   			Connection.setAttribute("clientAuth","false");
										   			Connection.setAttribute("sslProtocol","TLS");
										   			Connection.setAttribute("keystoreFile","./conf/server.keystore");
										   			Connection.setAttribute("keystorePass","KEYSTORE_PASSWORD");
										   			Connection.setAttribute("connectionTimeout","20000");
										   			Connection.setAttribute("SSLEnabled", "true");
										   			Connection.setAttribute("sslProtocols","TLSv1,TLSv1.1,TLSv1.2");
										   			Connection.setAttribute("ciphers","TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
										   			childNode.appendChild(Connection);
   													check = true;
													logger.log(Level.FINE, "Appending Node Finished...");
												}
											}
							
											// Server.xml is written before web.xml and the stored
											// parameters. If addconfidential throws, the catch
											// below reports the failure while Server.xml keeps its
											// new content and HTTPS_PORT_NUMBER and ENABLE_HTTPS
											// keep their old values.
											if(check) {
												writeToFile(rootElement, fileName);
												addconfidential("CONFIDENTIAL");
												CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
												CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));
												portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_enable");
											}
										}
										logger.log(Level.FINE, "Enabling HTTPS Finished");
									} catch(Exception	 e) {
										e.printStackTrace();
										errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_enable");
									}
								}
						}	
						
					// Independent of the branches above: it runs whenever HTTPS is not requested
					// but is stored as enabled. Because it runs after the plain port change, both
					// results are joined with "<br>".
					if(!enableHTTPS && (CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true"))) {
								try {
									logger.log(Level.FINE, "Disable HTTPS Started");
									String fileName = "..\\conf\\Server.xml";// No I18N
									Element rootElement = null;
									boolean check = false;
									DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
									File logFile = new File("..\\conf\\Server.xml");
									DocumentBuilder builder = factory.newDocumentBuilder();
									Document document = builder.parse(logFile);
									rootElement = document.getDocumentElement();
									logger.log(Level.FINE, " Element Name:"+rootElement.getTagName());
									NodeList nlist =  rootElement.getElementsByTagName("Service");
									logger.log(Level.FINE, " Changing redirectPort");
									for(int j=0;j<nlist.getLength();j++) {
												Node nl = nlist.item(j);
												NodeList clist = ((Element) nl).getElementsByTagName("Connector");
												for(int k=0;k<clist.getLength();k++) {
													Node cl = clist.item(k);
													String nodeName = ((Element) cl).getAttribute("name"); 
													logger.log(Level.FINE, "changing redirectPort nodeName:"+nodeName);
													if( nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
														logger.log(Level.FINE, " Changed redirectPort:");
														((Element) cl).setAttribute("redirectPort", "");
														check = true;
													}
												}
									}
						
									NodeList childNodelist = rootElement.getChildNodes();
									int childNodelistlength = childNodelist.getLength();
									logger.log(Level.FINE,"ChildNodelist \t:"+childNodelist);
									logger.log(Level.FINE,"ChildNodelist length  :"+childNodelistlength);
						
									for (int i =0;i < childNodelistlength;i++){
										Node childNode = childNodelist.item(i);
										String childNodeName =  childNode.getNodeName();
										logger.log(Level.FINE,"ChildNodeName    :"+childNodeName);
										if(childNodeName.equalsIgnoreCase("Service")){
												NodeList subChildNodelist = ((Element)childNode).getElementsByTagName("Connector");
    											int subChildNodelistlength = subChildNodelist.getLength();
    											logger.log(Level.FINE,"SubChildNodelist \t:"+subChildNodelist);
    											logger.log(Level.FINE,"SubChildNodelist length  :"+subChildNodelistlength);
                		 						// Walks backwards because the list from
                		 						// getElementsByTagName is live. Removing an item
                		 						// shifts the later ones down, so a forward walk
                		 						// would skip nodes. removeChild needs the connector
                		 						// to be a direct child of this Service; otherwise it
                		 						// throws, and that lands in the disable catch.
                		 						for(int j=subChildNodelistlength-1;j>=0;j--){
    		                 						Node subChildNode = subChildNodelist.item(j);
 		               								logger.log(Level.FINE, "SubChildNodeName    :"+subChildNode.getNodeName());             											
													String subChildNodeValue =  ((Element)subChildNode).getAttribute("name");
							                  		logger.log(Level.FINE, "SubChildNodeValue  :"+subChildNodeValue);  
								     				// getAttribute returns an empty string for a missing
								     				// attribute, so connectors without a name simply do
								     				// not match.
								     				if(subChildNodeValue.equalsIgnoreCase("SSL")){
														logger.log(Level.FINE, "yes Getting SSL:");
														Node reSubChildNode = childNode.removeChild(subChildNode);
						    		    				logger.log(Level.FINE, "Removed NodeName :"+reSubChildNode.getNodeName());
														check = true;
													}
													else {
												   		logger.log(Level.FINE, "No SSl:");
					   								}
			                	 				}
			                 				}
									}
					
									// On success web.xml goes back to "NONE". HTTPS_PORT_NUMBER is
									// stored as the submitted value and ENABLE_HTTPS as "false".
									if(check) {
										writeToFile(rootElement, fileName);
										addconfidential("NONE");
										CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
										CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));
										if (portsettingsmessage.equalsIgnoreCase("")) {
											portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
										} 
										else {
											portsettingsmessage =portsettingsmessage+"<br>"+ RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
										}
									}
									logger.log(Level.FINE, "Disable HTTPS Finished");
								} catch(Exception e) {
									e.printStackTrace();
									// If a port change already succeeded, its success text is kept
									// in front of the error, separated by "<br>".
									errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
									if (portsettingsmessage.equalsIgnoreCase("")) {
																errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
									} 
									else {
										errorMessage = portsettingsmessage+"<br>"+ RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
									}
								}
					}

					// Log Level and Usage Stats changes!
					try {
						// Runs for every ProductSettings request, even after a port failure. Its
						// success message replaces any earlier status text, while an earlier
						// errorMessage stays, so the reply can carry both.
						String oldLogLevel = CommonUtil.getCurrentLogLevel();
						String oldUsageStats = CommonUtil.getCurrentUsageStats();
						String newLogLevel = reqParams.getString("logLevel");
						String newUsageStats = reqParams.getString("usageStats");
						if (!oldLogLevel.equalsIgnoreCase(newLogLevel)) {
							CommonUtil.changeLogLevel(newLogLevel);
						}
						if (!oldUsageStats.equalsIgnoreCase(newUsageStats)) {
							CommonUtil.changeUsageStats(newUsageStats);
						}
						
						statusMessage = RB.getString("erp.admin.server.status_msg_successfully_updated_server_settings");
					} catch (Exception e) {
						errorMessage = e.getMessage();
					}

				} catch (Exception e) {
					// Any NumberFormatException in this branch, including a non-numeric timeOut
					// such as "abc", is shown as the port out-of-range message. Other exceptions
					// are only printed.
					if (e instanceof NumberFormatException) {
						errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
					} else {
						e.printStackTrace();
					}
				}

			}
			
			if (option.equalsIgnoreCase("MailServerSettings")) {
				try {

					Map<String, Object> mailServerInput = new HashMap<String, Object>();
					mailServerInput.put("mailServer", reqParams.getString("mailServer"));
					// The port is parsed as a long. A non-numeric value throws, and the catch
					// reports the exception's own message.
					mailServerInput.put("mailPort", Long.parseLong(reqParams.getString("mailPort")));

					boolean isAuthenticationRequired = Boolean.parseBoolean(reqParams.getString("isAuthenticationRequired"));
					mailServerInput.put("isAuthenticationRequired", isAuthenticationRequired);
					mailServerInput.put("userName", reqParams.getString("userName"));

					String password = reqParams.getString("password");
					boolean isPwdChanged = Boolean.parseBoolean(reqParams.getString("isPwdChanged"));
					
					// Maintain Old Password!
					if (isAuthenticationRequired && !isPwdChanged) {
						// Takes the password stored by showPersonalisePage. If that page was not
						// loaded in this session, the attribute is absent and null is used.
						password = (String) session.getAttribute("oldPwd");
					}
					
					mailServerInput.put("password", password);
					mailServerInput.put("fromAddress", reqParams.getString("fromAddress"));
					mailServerInput.put("toAddress", reqParams.getString("toAddress"));

					// "save" wins when both keys are present. With neither key nothing is saved or
					// sent, and both messages stay null.
					if (reqParams.has("save")) {
						//MailServerSettings Saved
						errorMessage = MailServerUtil.setMailServerSettings(RB, mailServerInput);
						if (errorMessage == null) {
							statusMessage = RB.getString("erp.admin.mailServer.status_msg_successfully_updated_the_mail_server_settings");
						}
					}
					else if (reqParams.has("testMail")) {
						// Both utility calls return null on success and an error text otherwise,
						// which decides between the two messages.
						errorMessage = MailServerUtil.sendTestMail(RB, null, mailServerInput);
						if (errorMessage == null) {
							statusMessage = RB.getString("erp.admin.mailServer.status_msg_mail_sent_successfully");
						}
					}
					
					// The session copy changes only after a successful save or test with a newly
					// typed password, so a later unchanged submission reuses the new one.
					if (statusMessage != null && isAuthenticationRequired && isPwdChanged) {
						session.setAttribute("oldPwd", password);
					}
						
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}

			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while personalising ", e);
			throw new Exception("Exception while personalising");
		}
		
		// Built outside the try, so this reply is sent only when the outer catch did not rethrow.
		JSONObject message = new JSONObject();
		
		message.put("statusMessage", statusMessage);
		message.put("errorMessage", errorMessage);
		
		JsonResponse.getInstance().sendResponse(response, message.toString());
		
	}
	/**
	 * Serializes the given element with indentation over the whole file named. Only the root
	 * element and its subtree are written, so anything outside the root element is dropped from
	 * the file. Any failure is logged and rethrown as RuntimeException, and the callers' catches
	 * turn it into an error message.
	 */
	private void writeToFile(Element rootElement, String fileName) {
		try {
			logger.log(Level.FINE, "writeToFile starts");
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			// FileWriter encodes with the platform default charset.
			FileWriter writer = new FileWriter(new File(fileName));
			try {
				StreamResult streamResult = new StreamResult(writer);
				trans.transform(domSource, streamResult);
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} finally {
				writer.close();
			}
			logger.log(Level.FINE, "writeToFile2 Finished");
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception while writing file " + ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Sets every transport-guarantee text value in web.xml to the requested mode. "CONFIDENTIAL"
	 * turns NONE into CONFIDENTIAL and "NONE" does the reverse, both matched case-insensitively.
	 * Values with surrounding whitespace or other text are left alone. The file is rewritten only
	 * if something changed, and an argument other than these two changes nothing.
	 */
	private void addconfidential(String TransportGuaranteeString) {
		try {
    		logger.log(Level.FINE, "addconfidential starts");
    		String fileName = "..\\webapps\\erp\\WEB-INF\\web.xml";
    		Element rootElement = null;
    		File logFile = new File("..\\webapps\\erp\\WEB-INF\\web.xml");
    		boolean check = false;
			logger.log(Level.FINE, "logFileName:   "+logFile.getName());
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		Document document = builder.parse(logFile);
    		rootElement = document.getDocumentElement();
    		logger.log(Level.FINE, " RootElementName:"+rootElement.getTagName());
    		NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
    		int childNodelistlength = childNodelist.getLength();
    		logger.log(Level.FINE, "ChildNodelist \t:"+childNodelist);
    		logger.log(Level.FINE, "ChildNodelist length  :"+childNodelistlength);
		   
		    for(int i =0;i<childNodelistlength;i++){
			    Node childNode = childNodelist.item(i);
    			String childNodeName = childNode.getNodeName();
    			logger.log(Level.FINE, "ChildNodeName    :"+childNodeName);
				if(childNodeName.equalsIgnoreCase("transport-guarantee")){
					NodeList subChildNodelist = childNode.getChildNodes();
						int subChildNodelistlength = subChildNodelist.getLength();
						logger.log(Level.FINE, "subChildNodelist \t:"+subChildNodelist);
						logger.log(Level.FINE, "subChildNodelist length  :"+subChildNodelistlength);
						for(int j=0;j<subChildNodelistlength;j++) {
							Node subChildNode = subChildNodelist.item(j);
							String subChildNodeName= subChildNode.getNodeName();
							String subChildNodeValue = subChildNode.getNodeValue();
							logger.log(Level.FINE, "subChildNodeName    :"+subChildNodeName); 
							logger.log(Level.FINE, "subChildNodeValue   :"+subChildNodeValue);	

							// Example: with "CONFIDENTIAL" requested, a child text of "none"
							// becomes "CONFIDENTIAL", while "CONFIDENTIAL" already there is left
							// as is.
							if(TransportGuaranteeString.equalsIgnoreCase("CONFIDENTIAL") &&subChildNodeValue.equalsIgnoreCase("NONE")) {
								logger.log(Level.FINE, "Changing The Node value to CONFIDENTIAL...");
								subChildNode.setNodeValue("CONFIDENTIAL");
								check = true;
							}
							else if(TransportGuaranteeString.equalsIgnoreCase("NONE") &&subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")){
								logger.log(Level.FINE, "Changing The Node value to NONE...");
								subChildNode.setNodeValue("NONE");
								check = true;
							}
						}
					}	
			}   
		   	if(check) {		    
				writeToFile(rootElement, fileName);
			}
		logger.log(Level.FINE, "addconfidential finished");
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Renames one domain from "domainId" and "domainName" in queryParams and replies {"status":
	 * message}. On failure the exception is printed and rethrown unchanged, and no reply is
	 * written.
	 */
	public void updateDomainName(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = null;
		JSONObject msg = new JSONObject();
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			statusMessage = ReportSettingsUtil.updateDomainName(reqParams.getString("domainId"), reqParams.getString("domainName"), RB);
			msg.put("status", statusMessage);
			JsonResponse.getInstance().sendResponse(response, msg.toString());
		} catch (Exception e) {
			e.printStackTrace();		
			throw e;
		}
	}
	
	/**
	 * Deletes the domain named by "domainId" and replies {"status": message}, with the same
	 * rethrow-and-no-reply handling on failure as updateDomainName.
	 */
	public void deleteDomainName(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = null;
		JSONObject msg = new JSONObject();
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			statusMessage = ReportSettingsUtil.deleteDomainName(reqParams.getString("domainId"), RB);
			msg.put("status", statusMessage);
			JsonResponse.getInstance().sendResponse(response, msg.toString());
		} catch (Exception e) {
			e.printStackTrace();	
			throw e;
		}
	}

}
