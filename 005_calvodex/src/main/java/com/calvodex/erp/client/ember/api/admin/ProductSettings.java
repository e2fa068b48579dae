/*
 * Serves an admin settings screen over servlet requests. One method reports the current session
 * timeout, log level, usage-stats setting, locale and HTTP/HTTPS ports as JSON. Another applies a
 * submitted set of the same values, and a third stores an uploaded logo image. Applying settings
 * changes the HTTP port, or changes, enables or disables HTTPS by editing the server's Server.xml
 * and the web application's web.xml through DOM parsing, then updates logging, usage statistics
 * and locale. Stored values are read and written as symbol parameters through CommonUtil, and both
 * XML files are rewritten through the shared writeToFile helper.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.start.util.SDInstallUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductSettings {

    /**
     * Published through double-checked locking in getInstance; volatile makes a fully constructed
     * object visible to threads that skip the synchronized block.
     */
    private static  volatile ProductSettings instance = null;
    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Fixed id 1 under which getProductSettings reads and setProductSettings writes the session
     * expiry time; being public and static, changing it changes both.
     */
    public static Long loginId = (long) 1;

    private ProductSettings() {
    }

    /**
     * Lazily creates the one instance; the second null check inside the lock stops two threads
     * that both passed the first check from creating two objects.
     */
    public static ProductSettings getInstance() {
        if (instance == null) { //check 1
            synchronized (ProductSettings.class) {
                if (instance == null) //check 2
                    instance = new ProductSettings();
            }
        }
        return instance;
    }

    /**
     * Builds the JSON map from stored values and sends it. Port fields are parsed to Integer and
     * enableHTTPS to Boolean so the client gets typed values, while timeOut, logLevel, usageStats
     * and language stay strings. A non-numeric stored port throws NumberFormatException, which the
     * catch logs and turns into a generic Exception.
     */
    public void getProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        JSONObject map = new JSONObject();
        try {
            String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
            map.put("timeOut", timeOut);
            map.put("logLevel", CommonUtil.getCurrentLogLevel());
            map.put("usageStats", CommonUtil.getCurrentUsageStats());
            map.put("language", CommonUtil.getSymParameter("USER_LOCALE"));
            map.put("portNumber", new Integer(CommonUtil.getSymParameter("PORT_NUMBER")));
            // Boolean.valueOf yields true only for "true" in any case; any other stored text,
            // including null, reports false.
            map.put("enableHTTPS", Boolean.valueOf(CommonUtil.getSymParameter("ENABLE_HTTPS")));
            map.put("httpsPortNumber", new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")));
            JsonResponse.getInstance().sendResponse(response, map.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING,"Exception while loading Product Settings",e);
            throw new Exception("Exception while loading Product Settings page");
        }
    }

    /**
     * Applies every submitted setting in one request and answers with a JSON object holding
     * statusMessage and errorMessage, either of which may be null. A port or HTTPS failure sets
     * errorMessage but does not stop the later log level, usage stats and language updates, so
     * both messages can be filled at once. Exceptions other than NumberFormatException that escape
     * the outer try are rethrown, and then no JSON is sent.
     */
    public void setProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errorMessage = null;
        String statusMessage = null;
        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            // All values arrive as one JSON string in the queryParams parameter; each is read with
            // getString, so a missing key throws and ends in the rethrow path at the bottom.
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            HttpSession session = request.getSession();
            session.getServletContext();
            String timeOut = reqParams.getString("timeOut");
            // The raw timeOut string is handed to updateSessionExpiryTime before it is parsed
            // here; a non-numeric value then fails at parseInt and reaches the outer
            // NumberFormatException handler.
            DateTimeFormatUtil.updateSessionExpiryTime(loginId, timeOut);
            int timeOutVal = Integer.parseInt(timeOut);
            // The submitted timeout is in minutes while setMaxInactiveInterval takes seconds, so
            // positive values are scaled: 30 becomes 1800. Zero or negative values pass through
            // unchanged, which the servlet API treats as a session that never times out.
            if (timeOutVal > 0) {
                timeOutVal *= 60;
            }
            // Only the calling user's session gets the new interval immediately; other open
            // sessions keep theirs.
            request.getSession().setMaxInactiveInterval(timeOutVal);
            // Integer.valueOf and new Integer both throw NumberFormatException on non-numeric
            // text, which the outer catch maps to the out-of-range port message.
            int currentPort = Integer.valueOf(CommonUtil.getSymParameter("PORT_NUMBER"));
            int newPort = new Integer(reqParams.getString("portNumber"));
            
            int newHTTPSPort = new Integer(reqParams.getString("httpsPortNumber"));
            boolean enableHTTPS = Boolean.parseBoolean(reqParams.getString("enableHTTPS"));
            int webport = SDInstallUtil.getWebServerPort();
            logger.log(Level.FINE,"Current port number: "+currentPort);
            logger.log(Level.FINE,"New port value: "+newPort);
            logger.log(Level.FINE,"Enable HTTPS: "+enableHTTPS);
            logger.log(Level.FINE,"New HTTPS port value: "+newHTTPSPort);
            String portsettingsmessage = "";
            // The plain HTTP port is changed only when HTTPS is not requested; when enableHTTPS is
            // true the submitted portNumber is ignored for this request.
            if (!enableHTTPS) {
                // An unchanged port skips the call to changeWebServerPort entirely.
                if (currentPort != newPort) {
                    try {
                        // PORT_NUMBER is stored only for result 0; results 1 and 3 set the in-use
                        // and out-of-range messages, and any other result leaves both the stored
                        // value and the messages untouched.
                        int result = SDInstallUtil.changeWebServerPort(newPort);
                        if (result == 0) {
                            CommonUtil.updateSymParameter("PORT_NUMBER", String.valueOf(newPort));
                            portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_port_number_updated");
                        } else if (result == 1) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                        } else if (result == 3) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On an exception the previous port is passed back to changeWebServerPort
                        // before the generic port error is set; an exception from this call itself
                        // escapes to the outer handler and is rethrown.
                        SDInstallUtil.changeWebServerPort(currentPort);
                        errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_exception");
                    }

                }
            } else if (enableHTTPS) {
                // The HTTPS port is changed only when HTTPS is already on and the port differs.
                // When HTTPS is on with the same port, or ENABLE_HTTPS is stored as neither "true"
                // nor "false", no HTTPS work happens.
                if (CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true") && (Integer.valueOf(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")).intValue() != newHTTPSPort)) // CHANGE HTTPS PORT
                {
                    try{
                        logger.log(Level.FINE,"Changing HTTPS port start");
                         // The result of isPortUsable is read with the same mapping as above: 0
                         // continues, 1 and 3 set error messages.
                         int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
                         if (result == 1) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                        } else if (result == 3) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
                        } else if (result == 0) {
                        	  String fileName = "..\\conf\\Server.xml";
                              Element rootElement = null;
                              boolean check = false;
                              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                              File logFile = new File("..\\conf\\Server.xml");
                              // Server.xml is parsed from a path relative to the process working
                              // directory, and the same path is later given to writeToFile so the
                              // edit replaces the file in place.
                              Document document = factory.newDocumentBuilder().parse(logFile);
                              rootElement = document.getDocumentElement();
                              logger.log(Level.FINE," RootElementName:"+rootElement.getTagName());
                              // getElementsByTagName matches descendants at any depth, so every
                              // Connector inside every Service is visited, not only direct
                              // children.
                              NodeList nlist= rootElement.getElementsByTagName("Service");
                              logger.log(Level.FINE," Changing redirectPort");
                              for(int j=0;j<nlist.getLength();j++){
                            	  Node nl= nlist.item(j);
                            	  NodeList clist=((Element)nl).getElementsByTagName("Connector");
                            	  for(int k=0;k<clist.getLength();k++){
                            		  Node cl=clist.item(k);
                            		  String nodeName = ((Element) cl).getAttribute("name");
                                      logger.log(Level.FINE,"changing redirectPort nodeName:"+nodeName);
                                      // The connector named WebServer gets its redirectPort
                                      // pointed at the new HTTPS port and the one named SSL gets
                                      // its listening port changed. Names are compared ignoring
                                      // case, and getAttribute returns an empty string for a
                                      // missing name.
                                      if (nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
                                          logger.log(Level.FINE," Changed redirectPort:");
                                          ((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
                                          check = true;
                                      }
                                      if (nodeName != null && nodeName.equalsIgnoreCase("SSL")) {
                                          logger.log(Level.FINE," Changed redirectPort:");
                                          ((Element) cl).setAttribute("port",String.valueOf(newHTTPSPort));
                                          check = true;
                                      }
                            	  }
                              }
                              // If neither connector exists, check stays false: the file and
                              // HTTPS_PORT_NUMBER are left alone and no message of either kind is
                              // set.
                              if (check) {
                                  writeToFile(rootElement, fileName);
                                  CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                                  portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_only_port_number_change");
                              }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = RB.getString("erp.admin.connection.error_msg_https_only_port_number_change");
                    }
                    logger.log(Level.FINE,"Changing HTTPS Port Finished");
                } else if (CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("false")) {
                    try{
                        logger.log(Level.FINE,"Enabling HTTPS start");
                        int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
                        if (result == 1) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                        } else if (result == 3) {
                            errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
                        } else if (result == 0) {
                        	
                            String fileName = "..\\conf\\Server.xml";
                            Element rootElement = null;
                            boolean check = false;
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            File logFile = new File("..\\conf\\Server.xml");
                            Document document = factory.newDocumentBuilder().parse(logFile);
                            rootElement = document.getDocumentElement();
                            logger.log(Level.FINE," RootElementName:"+rootElement.getTagName());
                            NodeList nlist= rootElement.getElementsByTagName("Service");
                            logger.log(Level.FINE," Changing redirectPort");
                            for(int j=0;j<nlist.getLength();j++){
                          	  Node nl= nlist.item(j);
                          	  NodeList clist=((Element)nl).getElementsByTagName("Connector");
                          	  for(int k=0;k<clist.getLength();k++){
                          		  Node cl=clist.item(k);
                          		  String nodeName = ((Element) cl).getAttribute("name");
                                    logger.log(Level.FINE,"changing redirectPort nodeName:"+nodeName);
                                    if (nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
                                        logger.log(Level.FINE," Changed redirectPort:");
                                        ((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
                                        check = true;
                                    }
                                 }
                            }
                            // Unlike the search above, getChildNodes lists only direct children of
                            // the root, so each Service directly under it receives exactly one new
                            // SSL Connector. Appending also sets check, so the file is written
                            // even when no WebServer connector was found.
                            NodeList childNodelist = rootElement.getChildNodes();
                            int childNodelistLength = childNodelist.getLength();
                            logger.log(Level.FINE,"ChildNodelist \t     :" + childNodelist);
                            logger.log(Level.FINE,"ChildNodelist length  :" + childNodelistLength);
                            for (int i = 0; i < childNodelistLength; i++) {
                                Node childNode = childNodelist.item(i);
                                String childNodeName = childNode.getNodeName();
                                logger.log(Level.FINE,"ChildNodeName  :" + childNodeName);
                                if (childNodeName.equalsIgnoreCase("Service")) {
                                    logger.log(Level.FINE,"Appending the Node...");
                                    childNode.normalize();
                                    // These attributes are written into Server.xml as they stand;
                                    // the listener is limited to the listed TLS versions and
                                    // cipher suites and reads its keystore from
                                    // ./conf/server.keystore.
                                    Element Connection = document.createElement("Connector");
                                    Connection.setAttribute("port", String.valueOf(newHTTPSPort));
                                    Connection.setAttribute("name", "SSL");
                                    Connection.setAttribute("maxThreads", "150");
                                    Connection.setAttribute("minSpareThreads", "25");
                                    Connection.setAttribute("maxSpareThreads", "75");
                                    Connection.setAttribute("enableLookups", "false");
                                    Connection.setAttribute("disableUploadTimeout", "true");
                                    Connection.setAttribute("acceptCount", "100");
                                    Connection.setAttribute("debug", "0");
                                    Connection.setAttribute("scheme", "https");
                                    Connection.setAttribute("secure", "true");
                                    Connection.setAttribute("clientAuth", "false");
                                    Connection.setAttribute("sslProtocol", "TLS");
                                    Connection.setAttribute("keystoreFile" , "./conf/server.keystore");
                                    Connection.setAttribute("keystorePass", "KEYSTORE_PASSWORD");
                                    Connection.setAttribute("connectionTimeout", "20000");
                                    Connection.setAttribute("SSLEnabled", "true");
                                    Connection.setAttribute("sslProtocols", "TLSv1,TLSv1.1,TLSv1.2");
                                    Connection.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
                                    childNode.appendChild(Connection);
                                    check = true;
                                    logger.log(Level.FINE,"Appending Node Finished...");
                                }
                            }
                            // Server.xml is written before web.xml is switched to CONFIDENTIAL. If
                            // addconfidential throws, Server.xml stays rewritten while
                            // HTTPS_PORT_NUMBER and ENABLE_HTTPS keep their old values and the
                            // enable error is reported.
                            if (check) {
                                writeToFile(rootElement, fileName);
                                addconfidential("CONFIDENTIAL");
                                CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                                CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));
                                portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_enable");
                            }
                        }
                        logger.log(Level.FINE,"Enabling HTTPS Finished");
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_enable");
                    }
                }
            }
            // Disabling runs as a separate step after the branches above, so one request can both
            // change the HTTP port and turn HTTPS off; their success messages are then joined with
            // <br>.
            if (!enableHTTPS && CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true")) {
                try{
                    logger.log(Level.FINE,"Disable HTTPS Started");
                    String fileName = "..\\conf\\Server.xml";

                    Element rootElement = null;
                    boolean check = false;
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    File logFile = new File("..\\conf\\Server.xml");
                    Document document = factory.newDocumentBuilder().parse(logFile);
                    rootElement = document.getDocumentElement();
                    logger.log(Level.FINE," Element Name:"+rootElement.getTagName());
                    NodeList nlist= rootElement.getElementsByTagName("Service");
                    logger.log(Level.FINE," Changing redirectPort");
                    for(int j=0;j<nlist.getLength();j++){
                  	  Node nl= nlist.item(j);
                  	  NodeList clist=((Element)nl).getElementsByTagName("Connector");
                  	  for(int k=0;k<clist.getLength();k++){
                  		  Node cl=clist.item(k);
                  		  String nodeName = ((Element) cl).getAttribute("name");
                            logger.log(Level.FINE,"changing redirectPort nodeName:"+nodeName);
                            if (nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
                                logger.log(Level.FINE," Changed redirectPort:");
                                ((Element) cl).setAttribute("redirectPort", "");
                                check = true;
                            }
                         }
                    }
                    NodeList childNodelist = rootElement.getChildNodes();
                    int childNodelistlength = childNodelist.getLength();
                    logger.log(Level.FINE,"ChildNodelist \t:" + childNodelist);
                    logger.log(Level.FINE,"ChildNodelist length  :" + childNodelistlength);
                    for (int i = 0; i < childNodelistlength; i++) {
                        Node childNode = childNodelist.item(i);
                        String childNodeName = childNode.getNodeName();
                        logger.log(Level.FINE,"ChildNodeName    :" + childNodeName);
                        if (childNodeName.equalsIgnoreCase("Service")) {
                            // Connectors named SSL under each top-level Service are detached with
                            // removeChild on that Service.
                            NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
                            int subChildNodelistlength = subChildNodelist.getLength();
                            logger.log(Level.FINE,"SubChildNodelist \t:" + subChildNodelist);
                            logger.log(Level.FINE,"SubChildNodelist length  :" + subChildNodelistlength);
                            for (int j = 0; j < subChildNodelistlength; j++) {
                                Node subChildNode = subChildNodelist.item(j);
                                logger.log(Level.FINE,"SubChildNodeName    :" + subChildNode.getNodeName());
                                String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
                                logger.log(Level.FINE,"SubChildNodeValue  :" + subChildNodeValue);
                                if (subChildNodeValue.equalsIgnoreCase("SSL")) {
                                    logger.log(Level.FINE,"yes Getting SSL:");
                                    Node reSubChildNode = childNode.removeChild(subChildNode);
                                    logger.log(Level.FINE,"Removed NodeName :" + reSubChildNode.getNodeName());
                                    check = true;
                                } else {
                                    logger.log(Level.FINE,"No SSl:");
                                }
                            }
                        }
                    }
                    if (check) {
                        writeToFile(rootElement, fileName);
                        addconfidential("NONE");
                        // HTTPS_PORT_NUMBER keeps the submitted HTTPS port even though HTTPS is
                        // now off, and ENABLE_HTTPS becomes "false".
                        CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                        CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));
                        if (portsettingsmessage.equalsIgnoreCase("")) {
                            portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                        } else {
                            portsettingsmessage = portsettingsmessage + "<br>" + RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                        }

                    }
                    logger.log(Level.FINE,"Disable HTTPS Finished");

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    // A success message from an earlier step is kept in front of the disable
                    // error, joined by <br>; any earlier errorMessage is overwritten.
                    if (portsettingsmessage.equalsIgnoreCase("")) {
                        errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    } else {
                        errorMessage = portsettingsmessage + "<br>" + RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    }
                }
            }
            // Log level, usage stats and language are each changed only when the submitted value
            // differs from the stored one, ignoring case.
            try {

                String oldLogLevel = CommonUtil.getCurrentLogLevel();
                String oldUsageStats = CommonUtil.getCurrentUsageStats();
                String oldLanguage = CommonUtil.getSymParameter("USER_LOCALE");
                String newLogLevel = reqParams.getString("logLevel");
                String newUsageStats = reqParams.getString("usageStats");
                String newLanguage = reqParams.getString("language");

                if (!oldLogLevel.equalsIgnoreCase(newLogLevel)) {
                    CommonUtil.changeLogLevel(newLogLevel);
                }

                if (!oldUsageStats.equalsIgnoreCase(newUsageStats)) {
                    CommonUtil.changeUsageStats(newUsageStats);
                }
                if (!oldLanguage.equalsIgnoreCase(newLanguage)) {
                    ResourceBundleMgr.getInstance();
                    ResourceBundleMgr.setUserLocale(request, newLanguage);

                    /*Save user locale data*/
                    long localeId = Long.parseLong(newLanguage);

                    // For id 0 the locale details are filled from the request's own Locale, which
                    // the servlet container derives from the Accept-Language header.
                    if (localeId == 0) {
                        Locale locale = request.getLocale();
                        ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
                    }

                }
                // Reached only when the three updates above finish. Any port or HTTPS message is
                // placed before the general success text, giving "<port message><br><success
                // text>".
                statusMessage = RB.getString("erp.admin.server.status_msg_successfully_updated_server_settings");
                if (!portsettingsmessage.equalsIgnoreCase("")) {
                    statusMessage = portsettingsmessage + "<br>" + statusMessage;
                }
            } catch (Exception e) {
                // Any failure in this block, including a bad locale id, becomes errorMessage while
                // statusMessage stays null.
                errorMessage = e.getMessage();
            }
        } catch (Exception e) {
        	// Number parsing failures in the outer block, such as a non-numeric timeout or port,
        	// get the out-of-range port message and still receive a JSON reply. Everything else is
        	// logged and rethrown without a response body.
        	if(e instanceof NumberFormatException )
        	{
        		errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
        	}
        	else
        	{
        		e.printStackTrace();
	            logger.log(Level.WARNING,"Exception while changing product settings ",e);
	            throw new Exception("Exception while changing product settings");
        	}
        }
        JSONObject message = new JSONObject();
        message.put("statusMessage", statusMessage);
        message.put("errorMessage", errorMessage);
        JsonResponse.getInstance().sendResponse(response, message.toString());
    }

    /**
     * Saves the first part of a multipart upload as a logo under the web application's
     * images/logos folder and stores its relative URL in LOGO_URL. A request over 2 MB fails in
     * parseRequest. Any exception is returned as a JSON errorMessage, while the success path
     * writes no response body here.
     */
    public void uploadLogo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errorMessage = null;
        int maxFileSize = 2 * 1024 * 1024; //2MB

        String basepath1 = request.getSession().getServletContext().getRealPath("/");
        // Backslashes from the real path are turned into forward slashes so the folder and file
        // paths use one separator.
        String basepath2 = basepath1.replace("\\", "/");
        String filePath = basepath2 + "images/logos/";
        File path = new File(filePath);
        // mkdirs also creates any missing parent folders.
        if (!path.exists()) {
            path.mkdirs();
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(maxFileSize);
        try {
            List fileItems = upload.parseRequest(request);
            Iterator i = fileItems.iterator();
            // Only the first item is looked at; if it is a plain form field instead of a file,
            // nothing is saved and no error is reported.
            if (i.hasNext()) {
                FileItem fi = (FileItem) i.next();
                if (!fi.isFormField()) {
                    String fieldName = fi.getFieldName();
                    String fileName = fi.getName();
                    boolean isInMemory = fi.isInMemory();
                    long sizeInBytes = fi.getSize();
                    // keep only the last path segment so the file stays inside the logos folder
                    if (fileName.lastIndexOf("/") >= 0) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    File file;
                    // Backslash separators in a client-side path are stripped the same way, so
                    // "C:\pics\Logo.PNG" becomes "Logo.PNG".
                    if (fileName.lastIndexOf("\\") >= 0) {
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
                        file = new File(filePath + fileName);
                    } else {
                        file = new File(filePath + fileName);
                    }
                    // The extension test lowercases with the English locale and must match the
                    // whole name. Logo.PNG and x.jpeg pass, while logo.png.txt is rejected before
                    // anything is written.
                    if (!fileName.toLowerCase(Locale.ENGLISH).matches(".*\\.(png|jpe?g|gif|bmp|ico)")) {
                        throw new Exception("Unsupported logo file type");
                    }
                    fi.write(file);
                    // The stored URL keeps the file name's original case and is relative to the
                    // web application root.
                    String logo_url = "images/logos/" + fileName;
                    CommonUtil.setSymParameter("LOGO_URL", logo_url);
                }
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            JSONObject message = new JSONObject();
            message.put("errorMessage", errorMessage);
            JsonResponse.getInstance().sendResponse(response, message.toString());
        }
    }

    /**
     * Serializes the given element with indentation over the named file, replacing its content.
     * The writer is closed in finally even when transform fails. Any failure is rethrown as a
     * RuntimeException carrying the file name, so the callers' catch blocks report their own
     * branch error.
     */
    private void writeToFile(Element rootElement, String fileName) {
        try {
            logger.log(Level.FINE,"writeToFile starts");
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            // Only the root element is passed, not the Document, so nodes outside it, such as
            // comments before the root, are not written back.
            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = new FileWriter(new File(fileName));
            try {
            StreamResult streamResult = new StreamResult(writer);

            trans.transform(domSource, streamResult);
            if (writer != null) {
                writer.flush();
            }
            } finally {
                writer.close();
            }
            logger.log(Level.FINE,"writeToFile2 Finished");

        } catch (Exception ex) {
            logger.log(Level.FINE,"Exception while writing file "+ex);
            ex.printStackTrace();
            throw new RuntimeException("Exception while writing file " + fileName, ex);
        }
    }

    /**
     * Switches transport-guarantee values in the web application's web.xml between NONE and
     * CONFIDENTIAL. The argument names the target, only text holding the opposite value is
     * changed, comparisons ignore case, and the file is rewritten only when at least one value
     * changed.
     */
    private void addconfidential(String transportGuaranteeString) {
        try{
            logger.log(Level.FINE,"addconfidential starts");
        String fileName = "..\\webapps\\erp\\WEB-INF\\web.xml";
        Element rootElement = null;
        File logFile = new File("..\\webapps\\erp\\WEB-INF\\web.xml");
        boolean check = false;
        logger.log(Level.FINE, "logFileName:   " + logFile.getName());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(logFile);
        rootElement = document.getDocumentElement();
        logger.log(Level.FINE," RootElementName:"+rootElement.getTagName());
        NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
        int childNodelistlength = childNodelist.getLength();
        logger.log(Level.FINE,"ChildNodelist \t:" + childNodelist);
        logger.log(Level.FINE,"ChildNodelist length  :" + childNodelistlength);
        for (int i = 0; i < childNodelistlength; i++) {
            Node childNode = childNodelist.item(i);
            String childNodeName = childNode.getNodeName();
            logger.log(Level.FINE,"ChildNodeName    :" + childNodeName);
            if (childNodeName.equalsIgnoreCase("transport-guarantee")) {
                // The value sits in child text nodes of each transport-guarantee element, so each
                // child's node value is compared. If the text has surrounding whitespace, the node
                // value includes it and will not equal NONE or CONFIDENTIAL.
                NodeList subChildNodelist = childNode.getChildNodes();
                int subChildNodelistlength = subChildNodelist.getLength();
                logger.log(Level.FINE,"subChildNodelist \t:" + subChildNodelist);
                logger.log(Level.FINE,"subChildNodelist length  :" + subChildNodelistlength);
                for (int j = 0; j < subChildNodelistlength; j++) {
                    Node subChildNode = subChildNodelist.item(j);
                    String subChildNodeName = subChildNode.getNodeName();
                    String subChildNodeValue = subChildNode.getNodeValue();
                    logger.log(Level.FINE,"subChildNodeName    :" + subChildNodeName);
                    logger.log(Level.FINE,"subChildNodeValue   :" + subChildNodeValue);
                    if (transportGuaranteeString.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")) {
                        logger.log(Level.FINE,"Changing The Node value to CONFIDENTIAL...");
                        subChildNode.setNodeValue("CONFIDENTIAL");
                        check = true;
                    } else if (transportGuaranteeString.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")) {
                    	logger.log(Level.FINE,"Changing The Node value to NONE...");
                        subChildNode.setNodeValue("NONE");
                        check = true;
                    }
                }
            }
        }
        // Without a change the file is left untouched, so calling with the state already in place
        // does not rewrite web.xml.
        if (check) {
            writeToFile(rootElement, fileName);
        }
        logger.log(Level.FINE,"addconfidential finished");
        } catch (Exception e) {
            e.printStackTrace();
            // The wrapped exception propagates to setProductSettings, where the enable or disable
            // catch turns it into that branch's error message.
            throw new RuntimeException("Exception while updating transport guarantee", e);
        }

    }
}
