/*
 * Serves the admin product-settings screen. It reads the current session timeout, log level, usage
 * statistics, GDPR flag, language, ports, HTTPS and keystore state, domain options and advanced
 * connection settings into one JSON reply. It also applies a posted set of changes in a fixed
 * order. Port and HTTPS changes edit the web server's Server.xml connectors and the web.xml
 * transport guarantee through shared DOM helpers before the stored parameters are updated, and an
 * audit entry records the outcome. Other handlers store an uploaded logo under the web
 * application's images/logos folder and read or save an organization's EWS URL after a live
 * connection test.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.datacollection.Ews.EwsNativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.migration.MigrationHandler;
import com.calvodex.erp.server.providers.providercollection.EwsDataProvider;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.ReportSettingsUtil;
import com.calvodex.erp.start.util.SDInstallUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductSettings {
    /**
     * Volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null value also sees a fully built object.
     */
    private static volatile ProductSettings instance = null;
    /**
     * A single shared logger, used by both the static and the instance methods.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");
    
    /**
     * A public, mutable static passed as the login id to every session-expiry read and write in
     * this class, so changing it affects every request.
     */
    public static Long loginId = 1L;
    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private ProductSettings(){};

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the first check from each creating an object.
     */
    public static ProductSettings getInstance(){
        if(instance == null){
            synchronized (ProductSettings.class) {
                if(instance == null){
                    instance = new ProductSettings();
                }
            }
        }
        return instance;
    }
    
    /**
     * Collects every current setting into one JSON object and writes it only when all reads
     * succeed. Any failure is logged and replaced by a generic exception, so nothing is written to
     * the response here.
     */
    public void getProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		
		JSONObject map = new JSONObject();
		
		try{
			String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
			map.put("timeOut", timeOut);
			
			map.put("logLevel",CommonUtil.getCurrentLogLevel());
			map.put("usageStats",CommonUtil.getCurrentUsageStats());
			// A GDPR parameter that was never stored is reported as "DISABLE". Otherwise the
			// stored text is sent unchanged.
			map.put("gdprStats", ((CommonUtil.getSymParameter("GDPR_NEEDED") == null) ? "DISABLE":CommonUtil.getSymParameter("GDPR_NEEDED")));
			map.put("autoLicense",CommonUtil.getAutoLicenseMangeStatus());
			map.put("language",CommonUtil.getSymParameter("USER_LOCALE"));
			// A null Criteria fetches every LOCALEDETAILS row. Each row becomes an object with the
			// country text and the id parsed to a long, so a stored id "3" is sent as the number
			// 3.
			DataObject obj = CommonUtil.getPersistence().get("LOCALEDETAILS", (Criteria)null);
			JSONArray langArray = new JSONArray();
			Iterator rows = obj.getRows("LOCALEDETAILS");
			while(rows.hasNext()){
				JSONObject langObj = new JSONObject();
				Row row = (Row)rows.next();
				langObj.put("LOCALE_COUNTRY", row.get("LOCALE_COUNTRY").toString());
				langObj.put("LOCALE_ID", Long.parseLong(row.get("LOCALE_ID").toString()));
				langArray.put(langObj);
			}
			map.put("langArray",langArray);
			
			// JSONObject.get throws when a key is absent, so a port setting missing here ends in
			// the generic exception below.
			JSONObject portSettings = CommonUtil.getPortSettings();
			
			map.put("portNumber", portSettings.get("portNumber"));
			map.put("enableHTTPS", portSettings.get("enableHTTPS"));
			map.put("httpsPortNumber", portSettings.get("httpsPortNumber"));
			SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
			map.put("keyStoreEncryption", sslImpl.isKeystoreEncryptionEnabled());
			
			/* options to import custom domain list from csv file */
			Boolean isEnabled = Boolean.valueOf(CommonUtil.getCustomProp("ERP.ADD_CUSTOM_INTERNAL_DOMAINS"));
			
			map.put("isCSVImportEnable",isEnabled);
			// A fixed sample file name that the client offers for CSV import.
			map.put("filePath","sampleDomain.csv");
			
			/* options to manage internal domain list */
			JSONObject domainList = new JSONObject(ReportSettingsUtil.getInternalDomainList());
			map.put("internalDomainList",domainList);

			// The advanced connection settings are the only part of the reply that depends on the
			// session.
			map.put("ADVANCED_SETTINGS", ConnectionHandler.getSettings(session));

			JsonResponse.getInstance().sendResponse(response, map.toString());
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.WARNING, "Exception while loading Product Settings", e);
			throw new Exception("Exception while loading Product Settings page");
		}
	}

	/**
	 * Static, so it can run without the singleton. JSONObject.getJSONObject throws when
	 * ADVANCED_SETTINGS is absent or not an object, which is why setProductSettings checks for the
	 * key before calling.
	 */
	public static void updateSettings(JSONObject productSettings) throws Exception {
		logger.log(Level.INFO, "Updating Advanced Settings...");
		boolean advancedSettingsUpdated = false;
		JSONObject advancedSettings = productSettings.getJSONObject("ADVANCED_SETTINGS");

		if (advancedSettings != null) {
			// XMLHandler reports whether the advanced settings were written into server.xml. A
			// false result turns into the exception below.
			advancedSettingsUpdated = new XMLHandler("server.xml").updateAdvancedConnectionSettings(advancedSettings);
		}
		if (!advancedSettingsUpdated) {
			// The message is a resource bundle key, not translated text. In setProductSettings it
			// reaches the outer catch, which rethrows a generic exception, so no reply or audit
			// entry is produced.
			throw new Exception("ads.admin.advanced_product_settings.update_cipher_failed");
		}
		logger.log(Level.FINE, "Advanced Settings update Completed");
	}

	/**
	 * Parses queryParams and applies the changes in this order: session timeout, HTTP port or
	 * HTTPS port and enable, HTTPS disable, keystore encryption, then log level, usage statistics,
	 * GDPR, license and language, and finally the advanced settings. errorMessage keeps only the
	 * last error set, and status becomes "Success" only when the general-settings block finishes.
	 * The reply has the fields statusMessage, status and errorMessage.
	 */
	public void setProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
	    String errorMessage = null;
		String statusMessage = null;
		String status = null;
		// The audit entry starts out as a success. Its STATUS is replaced by the error text at the
		// end if any step set one.
		JSONObject action = new JSONObject();
		ResourceBundle RB=ResourceBundleMgr.getInstance().getBundle(request);
		try{
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_PRODUCT_SETTINGS);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            action.put("MESSAGE", RB.getString("erp.delegation.activity.product_settings"));
			action.put("STATUS", RB.getString("erp.audit.Success"));
            
			// queryParams must be a JSON object string. A missing or malformed value fails here
			// and goes to the outer catch.
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			HttpSession session = request.getSession();
    		// The session's own login id is used only for the language change further down. The
    		// timeout uses the static loginId.
    		Long id = (Long)session.getAttribute("AAA_LOGIN_ID");
    		session.getServletContext();
	
			/** For Updating Session Expire Time**/
			String timeOut = reqParams.optString("timeOut", null);
			DateTimeFormatUtil.updateSessionExpiryTime(loginId, timeOut);
			int timeOutVal = Integer.parseInt(timeOut);
			// Converts minutes to the seconds the servlet API expects, so 30 becomes 1800. Zero or
			// a negative value is passed on unchanged, which the servlet API treats as never
			// expiring.
			if(timeOutVal > 0){
				timeOutVal = timeOutVal*60;
			}
			request.getSession().setMaxInactiveInterval(timeOutVal);		
			
			/** For Updating Port Settings**/
			int currentPort=Integer.valueOf(CommonUtil.getSymParameter("PORT_NUMBER"));
			int newPort=new Integer(reqParams.optString("portNumber", null));
			int newHTTPSPort = new Integer(reqParams.optString("httpsPortNumber", null));
			
			// parseBoolean is true only for "true" in any case. A missing flag therefore counts as
			// HTTPS off and can lead into the disable branch below.
			boolean enableHTTPS = Boolean.parseBoolean(reqParams.optString("enableHTTPS", null));
			SDInstallUtil.getWebServerPort();
			
			logger.log(Level.FINE,"Current port number: "+currentPort);
			logger.log(Level.FINE,"New port value: "+newPort);
			logger.log(Level.FINE,"Enable HTTPS: "+enableHTTPS);
			logger.log(Level.FINE,"New HTTPS port value: "+newHTTPSPort);
			
			String portsettingsmessage = "";
			if(!enableHTTPS) {
			    // With HTTPS off, only the HTTP port is changed, and only when the requested port
			    // differs from the stored one.
			    if(currentPort != newPort) {
				    try
				    {
				    	// Result codes: 0 means changed and the new port is stored, 1 means the
				    	// port is in use, 3 means it is out of range. Any other code sets neither
				    	// a message nor an error.
				    	int result = SDInstallUtil.changeWebServerPort(newPort);	    	
				    	if(result == 0) // success
				        {
				            CommonUtil.updateSymParameter("PORT_NUMBER",String.valueOf(newPort));
				            portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_port_number_updated");
				        }
				        else if(result == 1)// port already in use
				        {
				            errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
				        }
				        else if(result == 3)// port out of range
				        {
				            errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
				        }
				    }
					catch(Exception e)
					{
					    e.printStackTrace();
					    // Tries to restore the previous port after a failure. If this call throws
					    // too, the exception escapes to the outer catch.
					    SDInstallUtil.changeWebServerPort(currentPort);
					    errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_exception");
					}
			    }
			}else if (enableHTTPS) {
				// Covers the case where HTTPS is already on and the HTTPS port changes. A null
				// ENABLE_HTTPS parameter makes equalsIgnoreCase throw, and the outer catch then
				// rethrows. If HTTPS is on and the port is unchanged, neither branch runs and
				// nothing is edited.
				if(CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true") && Integer.valueOf(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")) != newHTTPSPort) {
					/*
					 * Change HTTPS Port
					 */
	                try
	                {
	                    logger.log(Level.FINE, "Changing HTTPS port start");
	                    // isPortUsable uses the same codes as changeWebServerPort. Only code 0
	                    // goes on to edit Server.xml.
	                    int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
	                    if(result == 1)// port already in use
	                    {
	                        errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
	                    }
	                    else if(result == 3)// port out of range
	                    {
	                        errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
	                    }
	                    else if (result == 0)
	                    {
	                    	// A relative Windows-style path, resolved against the process working
	                    	// directory, that is both parsed and rewritten.
	                    	String fileName = "..\\conf\\Server.xml";
	                        Element rootElement = null;
	                        boolean check = false;

	                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                        File logFile = new File("..\\conf\\Server.xml");
	                        Document document = factory.newDocumentBuilder().parse(logFile);
	                        rootElement =  document.getDocumentElement();
	                        logger.log(Level.FINE, " RootElementName:"+rootElement.getTagName());
	                        NodeList nlist = rootElement.getElementsByTagName("Service");

	                        logger.log(Level.FINE," Changing redirectPort");
	                        // Every Connector in every Service is visited. The one named WebServer
	                        // gets the new redirectPort, so HTTP redirects go to the new HTTPS
	                        // port. The one named SSL gets the new port. Either match allows the
	                        // write below.
	                        for(int j = 0; j<nlist.getLength();j++) {
	                            Node nl = nlist.item(j);
	                            NodeList clist = ((Element)nl).getElementsByTagName("Connector");

	                            for(int k = 0; k<clist.getLength();k++) {
	                                Node cl = clist.item(k);
	                                String nodeName = ((Element)cl).getAttribute("name");
	                                logger.log(Level.FINE, "changing redirectPort nodeName:"+nodeName);

	                                if( (nodeName!=null) && nodeName.equalsIgnoreCase("WebServer")) {
	                                    logger.log(Level.FINE," Changed redirectPort:");
	                                    ((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
	                                    check = true;
	                                }
	                                if((nodeName!= null) && nodeName.equalsIgnoreCase("SSL")) {
	                                    logger.log(Level.FINE," Changed redirectPort:");
	                                    ((Element) cl).setAttribute("port", String.valueOf(newHTTPSPort));
	                                    check = true;
	                                }
	                            }
	                        }
	                        // writeToFile throws on failure. The parameter and message below are
	                        // updated only when a connector matched and the file was written.
	                        if(check) {
	                        writeToFile(rootElement, fileName);
	                        CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER",String.valueOf(newHTTPSPort));
	                        portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_only_port_number_change");
	                        }
	                   }
	                }
	                catch(Exception e)
	                {
	                    e.printStackTrace();
	                    errorMessage = RB.getString("erp.admin.connection.error_msg_https_only_port_number_change");
	                }
	                logger.log(Level.FINE, "Changing HTTPS Port Finished");
				}else if(CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("false")) {

	       			try
	                {
	                    logger.log(Level.FINE, "Enabling HTTPS start");

	                    int result = SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));

	                    if(result == 1)// port already in use
	                    {
	                        errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
	                    }
	                    else if(result == 3)// port out of range
	                    {
	                        errorMessage=RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
	                    }
	                    else if (result == 0){
	                    	String fileName = "..\\conf\\Server.xml";
	                        Element rootElement = null;
	                        boolean check = false;

	                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                        File logFile = new File("..\\conf\\Server.xml");
	                        Document document = factory.newDocumentBuilder().parse(logFile);
	                        rootElement = document.getDocumentElement();
	                        logger.log(Level.FINE, " RootElementName:"+rootElement.getTagName());

	                        NodeList nlist = rootElement.getElementsByTagName("Service");

	                        logger.log(Level.FINE," Changing redirectPort");
	                        for(int j = 0; j<nlist.getLength();j++) {
	                            Node nl = nlist.item(j);
	                            NodeList clist = ((Element)nl).getElementsByTagName("Connector");

	                            for(int k = 0; k<clist.getLength();k++) {
	                                Node cl = clist.item(k);
	                                String nodeName = ((Element)cl).getAttribute("name");
	                                logger.log(Level.FINE, "changing redirectPort nodeName:"+nodeName);

	                                if( (nodeName!=null) && nodeName.equalsIgnoreCase("WebServer")) {
	                                    logger.log(Level.FINE," Changed redirectPort:");
	                                    ((Element) cl).setAttribute("redirectPort", String.valueOf(newHTTPSPort));
	                                    check = true;
	                                }
	                            }
	                        }

	                        // getChildNodes also returns text and comment nodes, so the node-name
	                        // test picks out only the direct Service children. Each one gets its
	                        // own new SSL connector, so a root with two Service elements gains
	                        // two.
	                        NodeList childNodelist = rootElement.getChildNodes();
	                        int childNodelistLength = childNodelist.getLength();

	                        logger.log(Level.FINE, "ChildNodelist \t     :"+childNodelist);
	                        logger.log(Level.FINE, "ChildNodelist length  :"+childNodelistLength);
	                        for(int i=0;i<childNodelistLength;i++){
	                            Node childNode = childNodelist.item(i);
	                            String childNodeName = childNode.getNodeName();
	                            logger.log(Level.FINE, "ChildNodeName  :"+childNodeName);
	                            if(childNodeName.equalsIgnoreCase("Service")){
	                                logger.log(Level.FINE, "Appending the Node...");
	                                childNode.normalize();
	                                // The new connector listens on the requested port, serves
	                                // https with TLS from the keystore under ./conf, and has fixed
	                                // thread-pool and timeout values (connectionTimeout is 20000
	                                // ms).
	                                Element Connection = document.createElement("Connector");
	                                Connection.setAttribute("port",String.valueOf(newHTTPSPort));
	                                Connection.setAttribute("name","SSL");
	                                Connection.setAttribute("maxThreads","150");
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
	                                Connection.setAttribute("keystorePass","adventnet");
	                                Connection.setAttribute("connectionTimeout","20000");
	                                Connection.setAttribute("SSLEnabled","true");
			                        Connection.setAttribute("sslEnabledProtocols","TLSv1,TLSv1.1,TLSv1.2");
			                        Connection.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA," +
    				                        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256," +
    				                        "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
	                                childNode.appendChild(Connection);
	                                // check becomes true as soon as any Service exists, so the
	                                // file is written even when no WebServer connector was found.
	                                check = true;
	                                logger.log(Level.FINE, "Appending Node Finished...");
	                            }
	                        }
	                        if(check)
	                        {
	                            // Server.xml is written first, then web.xml is switched to
	                            // CONFIDENTIAL, then the parameters are stored. A failure in
	                            // either file write jumps to the catch, so the stored parameters
	                            // stay as they were even if Server.xml was already rewritten.
	                            writeToFile(rootElement,fileName);
	                            addconfidential("CONFIDENTIAL");
	                            CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER",String.valueOf(newHTTPSPort));
	                            CommonUtil.updateSymParameter("ENABLE_HTTPS",String.valueOf(enableHTTPS));
	                            portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_enable");
	                        }
	                   }
	                    logger.log(Level.FINE, "Enabling HTTPS Finished");
	                }
	                catch(Exception e)
	                {
	                    e.printStackTrace();
	                    errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_enable");
	                }
				  }
			}
			// Runs independently of the HTTP port change above, so one request can change the HTTP
			// port and disable HTTPS. The two success messages are then joined with "<br>".
			if(!enableHTTPS && CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true")) {

				/*
				 * Disable HTTPS
				 */
                try{
                logger.log(Level.FINE, "Disable HTTPS Started");
                String fileName = "..\\conf\\Server.xml";
                Element rootElement = null;
                boolean check = false;

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                File logFile = new File("..\\conf\\Server.xml");
                Document document = factory.newDocumentBuilder().parse(logFile);
                rootElement = document.getDocumentElement();
                logger.log(Level.FINE, " Element Name:"+rootElement.getTagName());

                NodeList nlist = rootElement.getElementsByTagName("Service");


                    logger.log(Level.FINE," Changing redirectPort");
                    for(int j = 0; j<nlist.getLength();j++) {
                        Node nl = nlist.item(j);
                            NodeList clist = ((Element)nl).getElementsByTagName("Connector");

                                for(int k = 0; k<clist.getLength();k++) {
                                Node cl = clist.item(k);
                                String nodeName = ((Element)cl).getAttribute("name");
                                logger.log(Level.FINE, "changing redirectPort nodeName:"+nodeName);

                                    if( (nodeName!=null) && nodeName.equalsIgnoreCase("WebServer")) {
                                    logger.log(Level.FINE," Changed redirectPort:");
                                    ((Element) cl).setAttribute("redirectPort", "");
                                    check = true;
                                }
                            }
                        }

                        NodeList childNodelist =rootElement.getChildNodes();
                        int childNodelistlength = childNodelist.getLength();
                        logger.log(Level.FINE, "ChildNodelist \t:"+childNodelist);
                        logger.log(Level.FINE, "ChildNodelist length  :"+childNodelistlength);
                        for(int i=0;i<childNodelistlength;i++){

                            Node childNode = childNodelist.item(i);
                            String childNodeName = childNode.getNodeName();
                            logger.log(Level.FINE, "ChildNodeName    :"+childNodeName);

                            if(childNodeName.equalsIgnoreCase("Service")){
                                NodeList subChildNodelist =((Element) childNode).getElementsByTagName("Connector");
                                int subChildNodelistlength = subChildNodelist.getLength();
                                logger.log(Level.FINE, "SubChildNodelist \t:"+subChildNodelist);
                                logger.log(Level.FINE, "SubChildNodelist length  :"+subChildNodelistlength);

                                // getElementsByTagName returns a live list that shrinks as
                                // connectors are removed. Walking from the last index down means
                                // no element is skipped after a removal.
                                for(int j=subChildNodelistlength-1;j>=0;j--){
                                    Node subChildNode = subChildNodelist.item(j);
                                    logger.log(Level.FINE, "SubChildNodeName    :"+subChildNode.getNodeName());

                                    // DOM getAttribute returns an empty string, not null, when the
                                    // name attribute is absent, so this comparison cannot hit a
                                    // null.
                                    String subChildNodeValue = ((Element)subChildNode).getAttribute("name");
                                    logger.log(Level.FINE, "SubChildNodeValue  :"+subChildNodeValue);
                                    if(subChildNodeValue.equalsIgnoreCase("SSL")){
                                        logger.log(Level.FINE, "yes Getting SSL:");
                                        Node reSubChildNode = childNode.removeChild(subChildNode);
                                        logger.log(Level.FINE, "Removed NodeName :"+reSubChildNode.getNodeName());
                                        check = true;
                                    }else{
                                        logger.log(Level.FINE, "No SSl:");
                                    }
                                }
                            }
                        }
                            // check is also true when only the WebServer redirect was cleared and
                            // no SSL connector existed, so the file and the parameters are still
                            // written.
                            if(check){
                            writeToFile(rootElement,fileName);
                            addconfidential("NONE");
                            // The requested HTTPS port is stored even while disabling, and
                            // ENABLE_HTTPS becomes "false".
                            CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER",String.valueOf(newHTTPSPort));
                            CommonUtil.updateSymParameter("ENABLE_HTTPS",String.valueOf(enableHTTPS));

                            // With no earlier message the disable text stands alone. After an HTTP
                            // port change it becomes "<port message><br><disable message>".
                            if(portsettingsmessage.equalsIgnoreCase(""))
                            {
                            	portsettingsmessage = RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                            } else {
                            	portsettingsmessage = portsettingsmessage + "<br>" + RB.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                            }
                        }
                    logger.log(Level.FINE, "Disable HTTPS Finished");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    // The plain error set above is kept when there was no earlier port message.
                    // Otherwise the earlier success text is prefixed so the reply shows both.
                    if(portsettingsmessage.equalsIgnoreCase(""))
                    {
                    	errorMessage = RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    } else {
                    	errorMessage = portsettingsmessage + "<br>" + RB.getString("erp.admin.connection.error_msg_https_port_number_disable");
                    }
                }

			}
            // A missing IS_KEYSTORE_ENCRYPT_ENABLED makes the equalsIgnoreCase call below throw,
            // and the outer catch then rethrows. The keystore macro is removed only when HTTPS is
            // enabled, but the encryption status is cleared either way.
            String isKeystoreEncryptionEnabled = reqParams.optString("IS_KEYSTORE_ENCRYPT_ENABLED", null);
            String keystorePassword = reqParams.optString("KEYSTORE_PASS", null);
            SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
            if(isKeystoreEncryptionEnabled.equalsIgnoreCase("false") && sslImpl.isKeystoreEncryptionEnabled()){
                
                if(enableHTTPS){
                    if(sslImpl.removeKeystoreMacro()){
                        logger.log(Level.INFO, "Keystore password encryption successfully disabled");
                    }
                }
                sslImpl.setKeystoreEncryptionStatus(false);   
            }
            // A supplied password is loaded into the SSL implementation and verified before
            // anything changes. Only then are the macro, the status flag and the encrypted
            // password set, in that order. A wrong password only sets the error message.
            if(keystorePassword != null){
                sslImpl.initalize(null, keystorePassword, null, null);
                if(sslImpl.verifyKeystorePass()){
                        sslImpl.setKeystoreMacro();
                        sslImpl.setKeystoreEncryptionStatus(true);
                        sslImpl.setEncryptedKeystorePass();
                        logger.log(Level.INFO, "Keystore password encryption successfully enabled");
                        
                }else{
                    errorMessage=RB.getString("ads.admin.product_settings.connection.incorrect_keystore_password");
                    logger.log(Level.INFO, "Error occurred while encrypting Keystore password");
                }
            }
			// Failures in the general settings replace errorMessage with the exception's own
			// message and leave status null. The advanced settings below are still attempted.
			try{
			    String oldLogLevel=CommonUtil.getCurrentLogLevel();
			    String oldUsageStats=CommonUtil.getCurrentUsageStats();
			    String oldGDPRStats=CommonUtil.getSymParameter("GDPR_NEEDED");

			    String oldLanguage=CommonUtil.getSymParameter("USER_LOCALE");
			    String oldLicenseStatus = CommonUtil.getAutoLicenseMangeStatus();
			    
			    String newLogLevel=reqParams.optString("logLevel", null);
			    String newUsageStats=reqParams.optString("usageStats", null);
			    String newGDPRStats=reqParams.optString("gdprStats", null);
			    String newLanguage=reqParams.optString("language", null);
			    
				// Each setting is written only when it differs from the current value, compared
				// without regard to case.
				if(!(oldLogLevel.equalsIgnoreCase(newLogLevel))){
					CommonUtil.changeLogLevel(newLogLevel);
				}
				if(!(oldUsageStats.equalsIgnoreCase(newUsageStats))){
					CommonUtil.changeUsageStats(newUsageStats);
				}
				// GDPR is also written when no value has been stored yet, because comparing
				// against null is skipped.
				if(oldGDPRStats==null || !oldGDPRStats.equalsIgnoreCase(newGDPRStats)){
					CommonUtil.updateSymParameter("GDPR_NEEDED", newGDPRStats);
				}
				// The license status changes only when the request carries licensestatus at all.
				// Otherwise the current value is left untouched.
				if(reqParams.has("licensestatus"))
				{
					String newLicensestatus = reqParams.optString("licensestatus", null);
				    if(!(oldLicenseStatus.equalsIgnoreCase(newLicensestatus))){
						CommonUtil.changeAutoLicenseMangeStatus(newLicensestatus);
					}
				}
				// The language is a locale id in text form. For "2", the session locale is set for
				// the logged-in id and then postChanges receives 2L.
				if(!(oldLanguage.equalsIgnoreCase(newLanguage))){
					ResourceBundleMgr.getInstance();
					ResourceBundleMgr.setUserLocale(request, newLanguage, id);
					long localeId = Long.parseLong(newLanguage);
					ResourceBundleMgr.getInstance().postChanges(id, localeId);
				}
				
				// With a port message the reply reads "<port message><br><settings saved>".
				// Otherwise only the saved-settings text is used.
				statusMessage=RB.getString("erp.admin.server.status_msg_successfully_updated_server_settings");
				if(!portsettingsmessage.equalsIgnoreCase("")){
					statusMessage = portsettingsmessage+"<br>"+statusMessage;
				}
				status = "Success";

			} catch (Exception e) {
			    errorMessage = e.getMessage();
			}
			// Runs outside the inner try. A failure here reaches the outer catch and is rethrown,
			// so no reply is sent and no audit entry is written.
			if(reqParams.has("PRODUCT_SETTINGS") && reqParams.getJSONObject("PRODUCT_SETTINGS").has("ADVANCED_SETTINGS")) {
				logger.log(Level.FINE, "Going to update Advanced Settings");
	    		updateSettings(reqParams.getJSONObject("PRODUCT_SETTINGS"));
			}
		}catch (Exception e) {
			// Only NumberFormatException is turned into a user message and allowed to continue to
			// the reply and the audit. Any other exception is rethrown before either happens.
			action.put("STATUS", e.getMessage());
			if(e instanceof NumberFormatException) {
				errorMessage = RB.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
		    } else {
				e.printStackTrace();
				logger.log(Level.WARNING, "Exception while changing product settings ", e);
				throw new Exception("Exception while changing product settings");
			}
		}
		JSONObject message = new JSONObject();
		// org.json drops a key whose value is null, so a failed request sends no statusMessage or
		// status field.
		message.put("statusMessage", statusMessage);
		message.put("status", status);
		message.put("errorMessage", errorMessage);
		if(errorMessage != null)
		{
		    action.put("STATUS", errorMessage);
		}
		HDTAuditHandler.updateHDDAudit(action, false);
		JsonResponse.getInstance().sendResponse(response, message.toString());
	}
	
	/**
	 * If an earlier filter stored statusProps on the request, its STATUS_MESSAGE is thrown as a
	 * security exception. Otherwise the request must be a SecurityRequestWrapper. Any other
	 * failure, such as a request that cannot be cast, is printed and yields null.
	 */
	public static com.adventnet.iam.security.UploadedFileItem getUploadedItemFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
		com.adventnet.iam.security.UploadedFileItem uploadedFileItem = null;
		try {
			Properties statusProps = (Properties) request.getAttribute("statusProps");
			if (statusProps != null) {
				throw new IAMSecurityException((String) statusProps.get("STATUS_MESSAGE"));
			}
			uploadedFileItem = ((SecurityRequestWrapper) request).getMultipartParameter(paramName);
		} catch (IAMSecurityException iamEx) {
			// Only the message is carried into the new exception. The original stack trace is not
			// attached.
			throw new IAMSecurityException(iamEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uploadedFileItem;
	}
    
	/**
	 * Reads the uploaded file into a buffer sized by available(), writes it to fileName (replacing
	 * any existing file) and returns the absolute path of the saved file. Streams are closed in
	 * finally even when an I/O error is rethrown.
	 */
	public static String storeFile(String fileName, File formFile) throws Exception {
		FileOutputStream fout = null;
		File saveFile = null;
		InputStream fileInput = null;
		try {
			fileInput = new FileInputStream(formFile);
			byte[] file = new byte[fileInput.available()];
			fileInput.read(file);
			saveFile = new File(fileName);
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			fout.close();
			return saveFile.getAbsolutePath();
		} catch (FileNotFoundException ex) {
			logger.log(Level.WARNING, "Exception while storing logo file ", ex);
			throw ex;
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Exception saving logo file", ex);
			throw ex;
		}finally{
			try{
				if(fout!=null){
					fout.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(fileInput!=null){
					fileInput.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void uploadLogo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String errorMessage = null;
		int maxFileSize=2*1024*1024;
		// The logo folder sits under the web application's real path, with backslashes changed to
		// forward slashes. It is created before the upload is checked.
		String basepath1=request.getSession().getServletContext().getRealPath("/");
	    String basepath2 =basepath1.replace("\\","/");
	    String filePath=basepath2+"images/logos/";
	    File path=new File(filePath);
	    if(!path.exists()){
	    	path.mkdirs();
	    }
	    File file = null;
	    String fileName = "";
	    try{
	        // Security exceptions propagate to the caller. Any other failure leaves file null and
	        // fileName empty, and an empty name fails the pattern below, which produces the 400
	        // reply.
	        com.adventnet.iam.security.UploadedFileItem item = getUploadedItemFromRequest(request, "image");
	        if(item != null) {
	        file = item.getUploadedFile();
	        fileName=item.getFileName();
	        }
	    }catch(IAMSecurityException iamEx){
	        throw iamEx;
	    }catch(Exception e){
	        e.printStackTrace();
	    }
		
		// Accepts a name with no whitespace that ends in one of the listed image extensions, in
		// any case. Spaces are turned into underscores before matching, so "my logo.PNG" is tested
		// as "my_logo.PNG" and matches.
		String IMAGE_PATTERN = "([^\\s]+(\\.(?i)(jpeg|ico|jpg|png|gif|bmp))$)";
		Pattern pattern = Pattern.compile(IMAGE_PATTERN);
		Matcher matcher = pattern.matcher(fileName.replace(" ","_"));
		 // A name such as "../x.png" matches the pattern, so the canonical-path check is what
		 // keeps the target inside the logo folder.
		 if(matcher.matches() && isInsideFolder(path, new File(path, fileName))){
		 storeFile(filePath+"/"+fileName, file);

        String logo_url = "images/logos/"+fileName;
        // The stored logo URL is relative to the web application, and the O365 defaults receive it
        // with a "../" prefix. A successful upload returns without writing a response body.
        CommonUtil.setSymParameter("LOGO_URL", logo_url);
		PersonalizeHandler.updateO365SystemDefaults("LOGO_PATH", "../"+logo_url);
        return;
		 }
		 response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not Allowed");
	}
	private static boolean isInsideFolder(File folder, File target) throws IOException {
	    // The trailing separator makes the check exact. A folder /a/logos accepts /a/logos/x.png
	    // but rejects /a/logos2/x.png, which a plain prefix test would let through.
	    String base = folder.getCanonicalPath() + File.separator;
	    return target.getCanonicalPath().startsWith(base);
	}
	/**
	 * Serializes the whole document from rootElement with indentation, replacing the file. Errors
	 * are logged at FINE and rethrown as a RuntimeException, so callers can tell the write failed.
	 */
	private void writeToFile(Element rootElement, String fileName){
	    try{
	        logger.log(Level.FINE, "writeToFile starts");

	        TransformerFactory fac = TransformerFactory.newInstance();
	        Transformer trans = fac.newTransformer();
	        trans.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource domSource = new DOMSource(rootElement);
	        // FileWriter uses the platform's default charset when writing the serialized document.
	        FileWriter writer = new FileWriter(new File(fileName));
	        try {
	        StreamResult streamResult = new StreamResult(writer);

	        trans.transform(domSource, streamResult);
	        if(writer != null){
	            writer.flush();
	            writer.close();
	        }
	        } finally {
	            writer.close();
	        }
	        logger.log(Level.FINE, "writeToFile2 Finished");
	    }catch(Exception ex){
	        logger.log(Level.FINE, "Exception while writing file "+ex);
	        ex.printStackTrace();
	        throw new RuntimeException(ex);
	    }
	}
	/**
	 * Sets every transport-guarantee value in server.dir/conf/web.xml to the requested mode,
	 * either NONE to CONFIDENTIAL or CONFIDENTIAL to NONE. The file is rewritten only when some
	 * value actually changed, and any failure is rethrown as IllegalStateException so the HTTPS
	 * callers reach their error branch.
	 */
	private void addconfidential(String transportGuaranteeString){
	    try{
	        logger.log(Level.FINE, "addconfidential starts");

	        String fileName = System.getProperty("server.dir")+File.separator+"conf"+File.separator+"web.xml";
	        String webPath = System.getProperty("server.dir")+File.separator+"conf"+File.separator+"web.dtd";
	        Element rootElement = null;

	        File logFile = new File(fileName);
	        boolean check = false;

	        logger.log(Level.FINE, "logFileName:   "+logFile.getName());
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document document = builder.parse(logFile);
	        rootElement = document.getDocumentElement();
	        logger.log(Level.FINE, " RootElementName:"+rootElement.getTagName());

	        NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
	        int childNodelistLength = childNodelist.getLength();

	        logger.log(Level.FINE, "ChildNodelist \t:"+childNodelist);
	        logger.log(Level.FINE, "ChildNodelist length  :"+childNodelistLength);
	        for(int i=0;i<childNodelistLength;i++) {
	            Node childNode = childNodelist.item(i);
	            String childNodeName = childNode.getNodeName();
	            logger.log(Level.FINE, "ChildNodeName    :"+childNodeName);
	            if(childNodeName.equalsIgnoreCase("transport-guarantee")) {
	                NodeList subChildNodelist = childNode.getChildNodes();
	                int subChildNodelistlength = subChildNodelist.getLength();
	                logger.log(Level.FINE, "subChildNodelist \t:"+subChildNodelist);
	                logger.log(Level.FINE, "subChildNodelist length  :"+subChildNodelistlength);

	                // The text child of each transport-guarantee element holds the value. Values
	                // already in the requested mode are left as they are and do not trigger a
	                // write.
	                for(int j=0;j<subChildNodelistlength;j++) {
	                    Node subChildNode = subChildNodelist.item(j);
	                    String subChildNodeName = subChildNode.getNodeName();
	                    String subChildNodeValue = subChildNode.getNodeValue();
	                    logger.log(Level.FINE, "subChildNodeName    :"+subChildNodeName);
	                    logger.log(Level.FINE, "subChildNodeValue   :"+subChildNodeValue);
	                    if(transportGuaranteeString.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")) {
	                        logger.log(Level.FINE, "Changing The Node value to CONFIDENTIAL...");
	                        subChildNode.setNodeValue("CONFIDENTIAL");
	                        check = true;
	                    }
	                    else if(transportGuaranteeString.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")) {
	                        logger.log(Level.FINE, "Changing The Node value to NONE...");
	                        subChildNode.setNodeValue("NONE");
	                        check = true;
	                    }
	                }
	            }
	        }
	        if(check)
	            writeToFile(rootElement, fileName);
	        logger.log(Level.FINE, "addconfidential finished");
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        throw new IllegalStateException("Exception while updating transport guarantee", e);
	    }
	}
	
	/**
	 * Only for licenses that are not server based. It reads orgId from the JSONString parameter
	 * and replies with that organization's EWS URL, or an empty string when none is stored. On
	 * failure the exception is printed and no reply is written.
	 */
	public void getUrlSettings(HttpServletRequest request, HttpServletResponse response) {
	    try {
	        JSONObject result = new JSONObject();
	        if(!(LicenseUtil.isErpServerBasedLicense()))
	        {
	            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
	            Long orgId = reqParams.getLong("orgId");
	            Criteria criteria = new Criteria(Column.getColumn("ORGANIZATIONS", "ORG_ID"), orgId, QueryConstants.EQUAL);
	            DataObject dataObject = DataAccess.get("ORGANIZATIONS", criteria);
	            Row row = dataObject.getRow("ORGANIZATIONS", criteria);
	            String ewsUrl = (String) row.get("EWS_URL");
	            if(ewsUrl == null) {
	                ewsUrl = "";
	            }
	            result.put("ewsUrl", ewsUrl);
	        }
	        else
	        {
	            result.put("status", "Access Denied");
	        }
	        JsonResponse.getInstance().sendResponse(response, result.toString());
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Validates and saves one organization's EWS URL when the license is not server based. An
	 * empty URL clears the stored value without testing. A URL that passes the format check is
	 * saved only when the EWS component and .NET are present and the connection test reports no
	 * error. Every path, including exceptions, ends in a JSON reply.
	 */
	public void setUrlSettings(HttpServletRequest request, HttpServletResponse response) {
	    JSONObject result = new JSONObject();
	    try
	    {
	        if(!(LicenseUtil.isErpServerBasedLicense()))
	        {
	            logger.log(Level.FINE, "setUrlSettings starts");
	            ResourceBundle RB=ResourceBundleMgr.getInstance().getBundle(request);
	            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
	            Long orgId = reqParams.getLong("orgId");
	            String ewsUrl = reqParams.optString("ewsUrl", null);
	            NativeException ne=new NativeException();
	            String severity=null;
	            String msg=null;
	            boolean flag=false;
	            boolean isEws=false;
	            // A missing ewsUrl gives null here, and isEmpty then throws. The catch below
	            // reports that as an error reply.
	            if(ewsUrl.isEmpty()) {
	                flag=true;
	            }
	            else
	            {
	                if (ewsUrl.toLowerCase().startsWith("https://") && ewsUrl.toLowerCase().endsWith("/ews/exchange.asmx")) {
	                    // isEws depends only on whether this registry value is non-empty.
	                    String isews=DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D","ProductName");
	                    if( !(isews.isEmpty()) )
	                    {
	                        isEws=true;
	                    }
	                    boolean dotNetInstalled = Configurator.isDotNetInstalled(null);
	                    EwsDataProvider ewsDataProvider = new EwsDataProvider();
	                    Long serverId = ewsDataProvider.getEWSServerVersion(ewsUrl, orgId);
	                    Hashtable < String, String > credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
	                    Properties credentials = new Properties();

	                    String userName = credentialMap.get("userName");
	                    String domainName = credentialMap.get("domainName");

	                    String mailboxUPN= null;
	                    String mailboxEmail= null;
	                    
	                    // Credentials are built only for an organization with a stored user and
	                    // only when both prerequisites are present. When the user's UPN is "-1" or
	                    // empty, or its email is missing, the email of another mailbox in the
	                    // organization is used instead.
	                    if ( userName != null && isEws && dotNetInstalled) {
	                    	mailboxUPN = CustomReport.getmailboxupn(userName, orgId, domainName);
	 	                    mailboxEmail= CustomReport.getMailboxEmail(userName, orgId, domainName);
	 	                    if("-1".equals(mailboxUPN) || mailboxUPN.isEmpty() || mailboxEmail == null || mailboxEmail.isEmpty()) {
	 	                    	EmpUtil.log(Level.INFO, "ProductSettings::setUrlSettings() - Given User does not have a mailbox. Going to get random mailbox");
	 	                    	mailboxEmail = CustomReport.getMailboxEmail(orgId, domainName);
	 	                    }
	                        credentials.put("USER_NAME", userName);
	                        credentials.put("DOMAIN_NAME", domainName);
	                        credentials.put("PASSWORD", credentialMap.get("password"));
	                        credentials.put("MAILBOX_UPN", mailboxUPN);
	                        credentials.put("MAILBOX_EMAIL", mailboxEmail);
	                    }
	                    // The test runs either with empty credentials, when no user is stored, or
	                    // when both a UPN and an email were found.
	                    if( (userName == null || (mailboxUPN!=null && !mailboxUPN.isEmpty() && mailboxEmail!=null && !mailboxEmail.isEmpty()) ) && isEws && dotNetInstalled)
	                    {

	                        String serverVersion = ExchangeServerUtil.getServerVersion(serverId);
	                        EwsNativeHandler.testEWSConnection(ewsUrl, serverVersion, credentials, ne);
	
	                        severity = ne.getSeverityLevel("EWS");
	                        // A null severity means the test recorded no EWS error, which allows
	                        // the URL to be saved below.
	                        if(severity == null) {
	                            flag = true;
	                        }
	                        else {
	                            // Only SEVERE results are turned into a message, chosen by
	                            // API_NAME. Any other severity leaves msg null but still produces
	                            // an error reply.
	                            if(severity != null && (severity.equals("SEVERE"))) {
	                                Hashtable hash = ne.getCriticalError();
	                                String apiName = (String) hash.get("API_NAME");
	                                if(apiName.equals("EWSnotavailable")) {
	                                    msg = RB.getString("erp.ews.url_not_available")
	                                            + " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                            + " "+RB.getString("erp.ews.url_troubleshooting_2");
	                                    // isHTML is set only for the messages that have the
	                                    // troubleshooting texts appended.
	                                    result.put("isHTML",true);
	                                } else if(apiName.equals("EWSlogonfailure")) {
	                                    msg = RB.getString("erp.ews.url_logon_failure")
	                                            	+ " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                    			+ " "+RB.getString("erp.ews.url_troubleshooting_2");
	                                    result.put("isHTML",true);
	                                } else if(apiName.equals("EWSnotvalidmailbox")) {
	                                    // For this error, the native error text stands in for the
	                                    // user name in the formatted message.
	                                    userName = (String) hash.get("NATIVE_ERROR_MESSAGE");
	                                    msg = MessageFormat.format(RB.getString("erp.ews.url_default_user_mailbox_not_enabled"), userName);
	                                } else if(apiName.equals("EWSnotenoughpermission")) {
	                                	if(userName == null) {
	                                		userName = (String) hash.get("NATIVE_ERROR_MESSAGE");
	                                	}
	                                    msg = MessageFormat.format(RB.getString("erp.ews.url_not_enough_permission"),userName)
	                                    		+ " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                    		+ " "+RB.getString("erp.ews.url_troubleshooting_2");
	                                    result.put("isHTML",true);
	                                }else if(apiName.equalsIgnoreCase("TLSnotavailable")) {
	                                    msg = RB.getString("erp.ews.url_tls_issue")
	                                            + " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                            + " "+RB.getString("erp.ews.url_troubleshooting_2");
	                                    result.put("isHTML",true);
	
	                                } else {
	                                    msg = (String) hash.get("NATIVE_ERROR_MESSAGE");
	                                }
	
	                            }
	                            result.put("status", "error");
	                            result.put("eSTATUS", msg);
	                        }
	                    }   

	                    // Checked after the test, so a missing EWS component, and failing that a
	                    // missing .NET, replaces any earlier result with its own error. isEws is
	                    // checked first.
	                    if(!isEws){
	                        msg = RB.getString("erp.ews.url_not_installed")
	                                + " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                + " "+RB.getString("erp.ews.url_troubleshooting_2");
	                        result.put("isHTML",true);
	                        result.put("status", "error");
	                        result.put("eSTATUS", msg);
	                    } else if(!dotNetInstalled) {
	                        msg = RB.getString("erp.ews.url_dot_net_not_installed")
	                                + " "+RB.getString("erp.ews.url_troubleshooting_1")
	                                + " "+RB.getString("erp.ews.url_troubleshooting_2");
	                        result.put("isHTML",true);
	                        result.put("status", "error");
	                        result.put("eSTATUS", msg);
	                    }
	                }
	                else
	                {
	                    msg = RB.getString("erp.ews.url_invalid_format");
	                    result.put("status", "error");
	                    result.put("eSTATUS", msg);
	                }            
	            }
	            if(flag) {
	                UpdateQuery updateQuery = new UpdateQueryImpl("ORGANIZATIONS");
	                // An empty URL is stored as null. The exchange servers are registered again
	                // after each save.
	                updateQuery.setUpdateColumn("EWS_URL", (ewsUrl.isEmpty() ? null : ewsUrl));
	                Criteria criteria = new Criteria(Column.getColumn("ORGANIZATIONS", "ORG_ID"), orgId, QueryConstants.EQUAL);
	                updateQuery.setCriteria(criteria);
	                CommonUtil.getPersistence().update(updateQuery);
	                MigrationHandler.registerExchangeServers();
	
	                msg = RB.getString("erp.admin.server.status_msg_successfully_updated_url_settings");
	                result.put("status", "Success");
	                result.put("sSTATUS", msg);
	            }
	            logger.log(Level.FINE, "setUrlSettings ends");
	        }
	        else
	        {
	            result.put("status", "Access Denied");
	        }
	    }
	    catch(Exception e) {
	        // Errors reply with status "error" and the exception's message, so the client always
	        // gets a response here.
	        e.printStackTrace();
	        result.put("status", "error");
	        result.put("eSTATUS", e.getMessage());
	    }
	    JsonResponse.getInstance().sendResponse(response, result.toString());
	}
}
