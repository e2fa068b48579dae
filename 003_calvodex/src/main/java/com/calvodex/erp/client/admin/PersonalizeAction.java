/*
 * Backs the admin Personalise page, which has two tiles: report settings and server settings.
 * showPersonalisePage fills a DynaActionForm from stored system parameters and per-login
 * preferences, then forwards to the tile named by the selectedTile parameter. personalise saves
 * submitted values. For report settings it prints a plain text reply straight into the response.
 * For server settings it forwards back to showPersonalisePage with status text in the request
 * attributes sStatusAutoClose and eStatusAutoClose. Server settings can also rewrite connectors in
 * the server XML config and the web app's transport-guarantee, through writeToFile and
 * addconfidential. updateDomainName and deleteDomainName write the text that ReportSettingsUtil
 * returns straight to the response.
 */
package com.calvodex.erp.client.admin;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.ReportSettingsUtil;
import com.calvodex.erp.start.util.SDInstallUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.LabelValueBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * <code>PersonalizeAction</code> action class handles all the request
 * specifically dealing with the Personalise tab. The action class contains
 * method in order to identify invocations for sub tiles like Report/Server.
 */
public class PersonalizeAction extends DispatchAction {

    /**
     * One shared logger named "ERPLogger" that every method of this action writes its progress and
     * failures to.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");
    public static Long loginId = 1L;

    /**
     * This method is invoked whenever the personalise page has to be shown. It
     * finds out which of the sub tiles (Report/Server) should be shown to user
     * after loading its data and taking it to personalise page. If
     * some exception occurs while loading the data, an exception with a
     * custom error message is thrown.
     * 
     * @param actionmapping
     *            ActionMapping
     * @param actionform
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws Exception
     *             if the personalise page could not be loaded
     * @return The Action Forward
     */
    public ActionForward showPersonalisePage(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Bundle chosen from the browser locale; in this method it only supplies the localized
        // labels of the session expiry choices.
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        // If selectedTile is missing, the first equalsIgnoreCase call throws NullPointerException
        // inside the try and the caller gets the generic exception. If it names neither tile, tile
        // stays empty and that empty name is what findForward looks up.
        String option = request.getParameter("selectedTile");
        String tile = "";
        HttpSession session = request.getSession();
        try {
            DynaActionForm personaliseForm = (DynaActionForm) actionform;
            // The login id comes from the session attribute AAA_LOGIN_ID and is passed to
            // DateTimeFormatUtil, so date/time formats and session expiry are stored per login
            // while the other values are system-wide parameters.
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            // The tile name is matched ignoring case, but the forward name is always set to the
            // spelling used here, so mapping entries must use exactly "ReportSettings" and
            // "ServerSettings".
            if (option.equalsIgnoreCase("ReportSettings")) {
                tile = new String("ReportSettings");

                // Retrieve time zone info and set
                // it into the form.
                personaliseForm.set("TIME_ZONE", CommonUtil.getSymParameter("TIMEZONE"));

                // Set the Date/Time Formats.
                Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
                // DateTimeFormatUtil returns a table keyed by "dateFormat" and "timeFormat"; a
                // missing key simply puts null into the form property.
                String dateFormat = (String) dateTimeFormats.get("dateFormat");
                String timeFormat = (String) dateTimeFormats.get("timeFormat");

                personaliseForm.set("DATEFORMAT", dateFormat);
                personaliseForm.set("TIMEFORMAT", timeFormat);
                // The mailbox inactivity parameter is stored as text; a value that is not a whole
                // number makes Integer.valueOf throw NumberFormatException, which ends in the
                // generic exception below.
                personaliseForm.set("INACTIVE_PERIOD", Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE")));

                // The internal domain list goes into a request attribute rather than the form, so
                // it is only there for the page rendered by this forward.
                request.setAttribute("internalDomainList", ReportSettingsUtil.getInternalDomainList());

            } else if (option.equalsIgnoreCase("ServerSettings")) {
                tile = new String("ServerSettings");
                // Localized labels for the session expiry drop-down; their order must match
                // times_min entry by entry, because the loop pairs them by index.
                String[] times = { rb.getString("erp.admin.connection.text_session_expiry_ten_mins"), rb.getString("erp.admin.connection.text_session_expiry_fifteen_mins"),
                        rb.getString("erp.admin.connection.text_session_expiry_thirty_mins"), rb.getString("erp.admin.connection.text_session_expiry_fortyfive_mins"),
                        rb.getString("erp.admin.connection.text_session_expiry_one_hr"), rb.getString("erp.admin.connection.text_session_expiry_two_hours"),
                        rb.getString("erp.admin.connection.text_session_expiry_three_hours"), rb.getString("erp.admin.connection.text_session_expiry_four_hours"),
                        rb.getString("erp.admin.connection.text_session_expiry_five_hours"), rb.getString("erp.admin.connection.text_session_expiry_never") };
                // Minute values paired with the labels above; both arrays hold ten entries, so the
                // loop stays in bounds. For example index 4 pairs the one-hour label with "60",
                // and the last entry pairs the never label with "-1".
                String[] times_min = { "10", "15", "30", "45", "60", "120", "180", "240", "300", "-1" };
                List<LabelValueBean> timeValues = new ArrayList<LabelValueBean>();
                try {
                    int i;
                    for (i = 0; i < times.length; i++) {
                        timeValues.add(new LabelValueBean(times[i], times_min[i]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each LabelValueBean shows the localized text and submits the minute string,
                // which personalise reads back as SESSION_EXPIRY_TIME.
                personaliseForm.set("times", timeValues);
                // The stored expiry for this login preselects one of the values above, so it is
                // expected to be one of the ten minute strings.
                String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
                personaliseForm.set("SESSION_EXPIRY_TIME", timeOut);
                personaliseForm.set("LOG_LEVEL", CommonUtil.getCurrentLogLevel());
                personaliseForm.set("USAGE_STATS", CommonUtil.getCurrentUsageStats());
                // Port parameters are stored as text; a non-numeric value makes the Integer
                // constructor throw NumberFormatException and the page fails with the generic
                // exception.
                personaliseForm.set("PORT_NUMBER", new Integer(CommonUtil.getSymParameter("PORT_NUMBER")));
                // Boolean.valueOf yields true only for "true" in any case; any other text, or
                // null, gives false, so HTTPS shows as disabled.
                personaliseForm.set("ENABLE_HTTPS", Boolean.valueOf(CommonUtil.getSymParameter("ENABLE_HTTPS")));
                personaliseForm.set("HTTPS_PORT_NUMBER", new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")));
                personaliseForm.set("THEME", CommonUtil.getSymParameter("THEME"));
            }

        } catch (Exception e) {
            // The full cause is only logged here. The exception thrown to Struts carries just a
            // fixed message, so the log is where the detail lives.
            logger.log(Level.WARNING, "Exception while loading personalise page", e);
            throw new Exception("Exception while loading personalise page");
        }
        logger.log(Level.INFO, "Forwarding to Personalise");
        // The forward name is the tile chosen above; each tile has its own JSP mapping.
        return actionmapping.findForward(tile);
    }

    /**
     * This method is invoked when the user clicks on update button in the
     * personalise page. This method after finding the requested section(Report
     * /Server) saves the personalise data. If any error occurs
     * during the process then it is notified back to the user with custom
     * error message.
     * 
     * @param actionmapping
     *            ActionMapping
     * @param actionform
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws Exception
     *             if the settings could not be saved
     * @return ActionForward
     */
    public ActionForward personalise(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Bundle used for every status and error text this method returns to the user.
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        String option = request.getParameter("selectedTile");
        String tile = "";

        // Collects a single error text for the server tile. Later failures overwrite earlier ones,
        // and a non-null value is exposed as eStatusAutoClose just before the final forward.
        String errorMessage = null;
        // Data persistance code ...
        try {
            // get hold of ServletContext object
            HttpSession session = request.getSession();
            // Attributes set on the ServletContext (selectedTimeZone, selectedTheme) are
            // application-wide, so they change what every session sees, not only this user.
            ServletContext context = session.getServletContext();
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");

            DynaActionForm personaliseForm = (DynaActionForm) actionform;
            // The writer is fetched up front because the report-settings save replies with plain
            // text instead of forwarding to a page.
            PrintWriter writer = response.getWriter();

            // first save the changes made for report settings
            if (option.equalsIgnoreCase("ReportSettings")) {
                tile = new String("ReportSettings");
                boolean flag = false;
                String timeZone = request.getParameter("timeZone");
                String dateFormat = request.getParameter("dateFormat");
                String timeFormat = request.getParameter("timeFormat");
                String inactivePeriod = request.getParameter("inactivePeriod");
                // All four report fields must be present to save formats. Otherwise this block is
                // skipped and only the internal mail domain list below is considered.
                if ((request.getParameter("timeZone") != null) && (dateFormat != null) && (timeFormat != null) && (inactivePeriod != null)) {
                    try {
                        // Store the Time Zone value
                        String timeZoneDB = CommonUtil.getSymParameter("TIMEZONE");
                        // The time zone parameter is written only when it differs from the stored
                        // value, but the context attribute and form are refreshed either way.
                        if (!timeZone.equals(timeZoneDB)) {
                            CommonUtil.updateSymParameter("TIMEZONE", timeZone);
                        }
                        context.setAttribute("selectedTimeZone", timeZone);
                        personaliseForm.set("TIME_ZONE", timeZone);

                        // Store the Date/Time format

                        flag = DateTimeFormatUtil.updateDateTimeFormats(loginId, dateFormat, timeFormat);
                        // Update Mailbox Inactivity Period
                        Integer inactivePeriodObj = Integer.parseInt(inactivePeriod);
                        // Compared as int values so the parameter is rewritten only when the
                        // number actually changed; for example stored "30" and submitted "30"
                        // causes no write.
                        Integer inactivePeriodDB = Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE"));
                        if (inactivePeriodObj.intValue() != inactivePeriodDB.intValue()) {

                            CommonUtil.updateSymParameter("MAILBOX_INACTIVE", inactivePeriodObj.toString());
                        }

                        // Both branches return null, which tells Struts the response is already
                        // written. So when the four format fields are present, the mail-domain
                        // update below never runs in the same request.
                        if (flag) {
                            writer.print(resourceBundle.getString("erp.admin.server.alert.invalid_letter_entered_check_the_format"));
                            return null;
                        } else {
                            writer.print(resourceBundle.getString("erp.admin.server.status_msg_successfully_updated_report_settings"));
                            return null;
                        }
                    } catch (Exception e) {
                        // Any failure while saving becomes the reply text itself, with no page
                        // forward and no error attribute.
                        writer.print(e.getMessage());
                        return null;
                    }
                } // End of if() dateformat saving

                // Reached only when at least one format field was absent. The result or the
                // failure text goes into request attributes that survive to the forward at the
                // end.
                if (request.getParameter("internalMailDomainList") != null) {
                    try {
                        String status = ReportSettingsUtil.addNewMailDomains(request.getParameter("internalMailDomainList"), resourceBundle);
                        request.setAttribute("sStatusAutoClose", status);
                    } catch (Exception e) {
                        request.setAttribute("eStatusAutoClose", e.getMessage());
                    }
                }

            } // end of if(option.equals("ReportSettings"))

            // A separate if rather than else-if, but the two tile names differ, so at most one of
            // the two blocks runs for a request.
            if (option.equalsIgnoreCase("ServerSettings")) {
                tile = new String("ServerSettings");

                // Session expiry time
                String timeOut = personaliseForm.get("SESSION_EXPIRY_TIME").toString();
                // The expiry is stored before it is parsed, so a non-numeric value is saved and
                // then parseInt fails, sending the request into the outer catch.
                DateTimeFormatUtil.updateSessionExpiryTime(loginId, timeOut);
                // Minutes are turned into the seconds the servlet API expects. For example 30
                // becomes 1800. The "never" choice, -1, stays negative, and a negative interval
                // means the session does not time out.
                int timeOutVal = Integer.parseInt(timeOut);
                if (timeOutVal > 0) {
                    timeOutVal *= 60;
                }
                // Only the current session gets the new timeout; other sessions keep theirs.
                request.getSession().setMaxInactiveInterval(timeOutVal);

                // Theme Changed
                String theme = (String) personaliseForm.get("THEME");
                // The theme is written and a status message is built only when it differs from the
                // stored value. The resulting text reads "<updated to> <theme> <theme>" from two
                // bundle keys around the theme name.
                String themeDb = CommonUtil.getSymParameter("THEME");
                if (!theme.equals(themeDb)) {
                    CommonUtil.updateSymParameter("THEME", theme);
                    String themeMessage = resourceBundle.getString("erp.admin.personalize.status_msg_successfully_updated_to") + " " + theme + " " + resourceBundle.getString("erp.admin.personalize.status_msg_theme");
                    request.setAttribute("sStatusAutoClose", themeMessage);
                }
                // Always refreshed in the application context, even when the theme did not change.
                context.setAttribute("selectedTheme", theme);
                personaliseForm.set("THEME", theme);

                // Port Number Changed
                // get the current Port Number
                int currentPort = (Integer.valueOf(CommonUtil.getSymParameter("PORT_NUMBER"))).intValue();
                // get the new Port number
                int newPort = ((Integer) personaliseForm.get("PORT_NUMBER")).intValue();
                // get the HTTPS Port Number
                int newHTTPSPort = ((Integer) personaliseForm.get("HTTPS_PORT_NUMBER")).intValue();
                // get the Enable HTTPS  
                boolean enableHTTPS = ((Boolean)personaliseForm.get("ENABLE_HTTPS")).booleanValue();
                SDInstallUtil.getWebServerPort();
                String portsettingsmessage = "";
                logger.log(Level.INFO,"Current port number: "+currentPort);
                logger.log(Level.INFO,"New port value: "+newPort);
                logger.log(Level.INFO,"Enable HTTPS: "+enableHTTPS);
                logger.log(Level.INFO,"New HTTPS port value: "+newHTTPSPort);
                // Without HTTPS requested, only the HTTP port can change, and only when it
                // differs. Result 0 means changed, 1 means in use and 3 means out of range. Any
                // other result leaves both messages untouched and the stored port unchanged.
                if (!enableHTTPS) {
                    //change the port only if it differs from the current one
                    if(currentPort != newPort){
                        try {
                            int result = SDInstallUtil.changeWebServerPort(newPort);
                            // The stored parameter follows the server only on success, so a
                            // rejected port keeps the form in step with the port in effect.
                            if (result == 0) { // only if port is successfully changed
                                CommonUtil.updateSymParameter("PORT_NUMBER", String.valueOf(newPort));
                                portsettingsmessage = resourceBundle.getString("erp.admin.connection.successful_msg_port_number_updated");
                            } else if (result == 1) { //port already in use
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                            }else if (result == 3) { //port out of range
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On an exception the previous port is requested again. If that call
                            // throws as well, the exception reaches the outer catch and the
                            // request ends in the generic exception.
                            SDInstallUtil.changeWebServerPort(currentPort);
                            errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_exception");
                        }
                    }
                } else if (enableHTTPS) {
                    //checking with HTTPS enabled
                    if((CommonUtil.getSymParameter("ENABLE_HTTPS")).equalsIgnoreCase("true") && !((Integer.valueOf(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER")).intValue()==newHTTPSPort)) ){ //Change port
                        try {
                            logger.log(Level.INFO,"Changing HTTPS port start");
                            // Same result codes as the HTTP change: 0 usable, 1 in use, 3 out of
                            // range. Server.xml is edited only for 0.
                            int result=SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
                            if (result == 1) {
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                            } else if (result == 3) {
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
                            }else if (result == 0){ 
                                // Relative path resolved against the process working directory,
                                // with backslash separators.
                                String fileName = "..\\conf\\Server.xml";
                                Element rootElement = null;
                                boolean check = false;
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                File logFile = new File("..\\conf\\Server.xml");
                                Document document = factory.newDocumentBuilder().parse(logFile);
                                rootElement = document.getDocumentElement();
                                logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
                                // getElementsByTagName searches all descendants, so every Service
                                // element is scanned, however deeply nested.
                                NodeList nlist = rootElement.getElementsByTagName("Service");
                        
                                String nodeName =null;
                                logger.log(Level.INFO, " Changing redirectPort");
                                for (int j = 0; j < nlist.getLength(); j++) {
                                    Node nl = nlist.item(j);
                                    NodeList clist = ((Element) nl).getElementsByTagName("Connector");
                                    for (int k = 0; k < clist.getLength(); k++) {  
                                        Node cl = clist.item(k); 
                                        // DOM getAttribute returns an empty string when the
                                        // attribute is absent, so unnamed connectors just fail
                                        // both name tests.
                                        nodeName = ((Element)cl).getAttribute("name"); 
                                        System.out.println("changing redirectPort nodeName:" +nodeName);
                                        // The plain connector named WebServer gets its
                                        // redirectPort pointed at the new HTTPS port, while the
                                        // connector named SSL gets the new port itself. Either
                                        // match marks the document as changed.
                                        if((nodeName!=null) && (nodeName.equalsIgnoreCase("WebServer"))){
                                                logger.log(Level.INFO, " Changed redirectPort:");
                                                ((Element)cl).setAttribute("redirectPort",String.valueOf(newHTTPSPort));
                                                check = true; 
                                        }
                                        if((nodeName!=null) && (nodeName.equalsIgnoreCase("SSL"))){
                                                logger.log(Level.INFO, " Changed redirectPort:");
                                                ((Element)cl).setAttribute("port",String.valueOf(newHTTPSPort));
                                                check = true; 
                                        }
                                    }  //for k-nodes           	     
                                }   //for j-nodes   
                                // The file is rewritten and the stored port updated only when a
                                // matching connector was found. Writing happens first, so a failed
                                // write leaves the old stored port and sets the error message.
                                if(check){
                                    writeToFile(rootElement, fileName);
                                    CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                                    portsettingsmessage= resourceBundle.getString("erp.admin.connection.successful_msg_https_only_port_number_change");
                                }
                            }     
                        }catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_https_only_port_number_change");
                        }
                        logger.log(Level.INFO,"Changing HTTPS Port Finished");
                    }else if((CommonUtil.getSymParameter("ENABLE_HTTPS")).equalsIgnoreCase("false")){ // Enable HTTPS Port
                        try {
                            logger.log(Level.INFO,"Enabling HTTPS start");
                            int result=SDInstallUtil.isPortUsable(String.valueOf(newHTTPSPort));
                            if (result == 1) {
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_already_in_use_please_try_some_other_port_number");
                            } else if (result == 3) {
                                errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_port_number_out_of_range_please_provide_a_valid_port_number");
                            }else if (result == 0){ 
                                String fileName = "..\\conf\\Server.xml";
                                Element rootElement = null;
                                boolean check = false;
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                File logFile = new File("..\\conf\\Server.xml");
                                Document document = factory.newDocumentBuilder().parse(logFile);
                                rootElement = document.getDocumentElement();
                                
                                logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
                                NodeList nlist = rootElement.getElementsByTagName("Service");
                        
                                String childNodeName =null;
                                String nodeName =null;
                                logger.log(Level.INFO, " Changing redirectPort");
                                // Here only the WebServer connector is touched, so its
                                // redirectPort points at the HTTPS port. The SSL connector itself
                                // is created in the next loop.
                                for (int j = 0; j < nlist.getLength(); j++) {
                                    Node nl = nlist.item(j);
                                    NodeList clist = ((Element) nl).getElementsByTagName("Connector");
                                    for (int k = 0; k < clist.getLength(); k++) {  
                                        Node cl = clist.item(k); 
                                        nodeName = ((Element)cl).getAttribute("name"); 
                                        System.out.println("changing redirectPort nodeName:" +nodeName);
                                        if((nodeName!=null) && (nodeName.equalsIgnoreCase("WebServer"))){
                                                logger.log(Level.INFO, " Changed redirectPort:");
                                                ((Element)cl).setAttribute("redirectPort",String.valueOf(newHTTPSPort));
                                                check = true; 
                                        }
                                    }    	     
                                }   //for j-nodes
                                // Unlike the search above, only direct children of the root are
                                // checked, so the new connector is appended just to top-level
                                // Service elements.
                                NodeList childNodelist = rootElement.getChildNodes();
                                int childNodelistLength = childNodelist.getLength();
                                logger.log(Level.INFO,"ChildNodelist \t     :" +  childNodelist);
                                logger.log(Level.INFO,"ChildNodelist length  :" +  childNodelistLength);
                                for (int i = 0; i < childNodelistLength; i++) {
                                        Node childNode = childNodelist.item(i);
                                        childNodeName = childNode.getNodeName();
                                      logger.log(Level.INFO,"ChildNodeName  :" +  childNodeName);
                                    if (childNodeName.equalsIgnoreCase("Service")){
                                        logger.log(Level.INFO,"Appending the Node...");
                                        childNode.normalize();
                                           // Builds an HTTPS connector named "SSL" on the new
                                           // port. That name is what the port-change and disable
                                           // paths look for later.
                                           Element Connection = document.createElement("Connector");
                                           Connection.setAttribute("port", String.valueOf(newHTTPSPort));    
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
                                           // Keystore path relative to the server's working
                                           // directory.
                                           Connection.setAttribute("keystoreFile","./conf/server.keystore");
                                           Connection.setAttribute("keystorePass","KEYSTORE_PASSWORD");
                                           Connection.setAttribute("connectionTimeout","20000");
                                           Connection.setAttribute("SSLEnabled","true");
                                           Connection.setAttribute("sslProtocols","TLSv1,TLSv1.1,TLSv1.2");
                                           Connection.setAttribute("ciphers","TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA," +
                                                   "TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA"); 
                                           childNode.appendChild(Connection);  
                                           check = true;    
                                     logger.log(Level.INFO,"Appending Node Finished...");
                                    }
                               }                     	                    
                               // The order is server.xml first, then web.xml switched to
                               // CONFIDENTIAL, then the stored port and the enabled flag. If the
                               // web.xml step throws, server.xml is already rewritten, the
                               // parameters are not updated, and the enable error message is set.
                               if(check){
                                    writeToFile(rootElement, fileName);
                                    addconfidential("CONFIDENTIAL");
                                    CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                                    CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));  
                                    portsettingsmessage = resourceBundle.getString("erp.admin.connection.successful_msg_https_port_number_enable");
                                 }     
                            }
                            logger.log(Level.INFO,"Enabling HTTPS Finished");
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_https_port_number_enable");
                        }
                    }
                }
                             
               // Runs after the HTTP port handling above when HTTPS is not requested, and turns
               // HTTPS off if the stored flag is still "true". So one save can both change the
               // HTTP port and disable HTTPS.
               if(!enableHTTPS){

                    if(CommonUtil.getSymParameter("ENABLE_HTTPS").equalsIgnoreCase("true")){
                        try{
                                logger.log(Level.INFO,"Disable HTTPS Started");  
                                String fileName = "..\\conf\\Server.xml";
                                Element rootElement = null;
                                boolean check = false;
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                File logFile = new File("..\\conf\\Server.xml");
                                Document document = factory.newDocumentBuilder().parse(logFile);
                                rootElement = document.getDocumentElement();
                                logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());
                                NodeList nlist = rootElement.getElementsByTagName("Service");
                                	
                                String childNodeName =null;
                                String nodeName =null;
                                logger.log(Level.INFO, " Changing redirectPort");
                                for (int j = 0; j < nlist.getLength(); j++) {
                                    Node nl = nlist.item(j);
                                    NodeList clist = ((Element) nl).getElementsByTagName("Connector");
                                    for (int k = 0; k < clist.getLength(); k++) {  
                                        Node cl = clist.item(k); 
                                        nodeName = ((Element)cl).getAttribute("name"); 
                                        System.out.println("changing redirectPort nodeName:" +nodeName);
                                        if((nodeName!=null) && (nodeName.equalsIgnoreCase("WebServer"))){
                                        logger.log(Level.INFO, " Changed redirectPort:");
                                        ((Element)cl).setAttribute("redirectPort","");
                                        check = true; 
                                     }         	            
                                    }	     
                                }	                     
                                NodeList childNodelist = rootElement.getChildNodes();
                                int childNodelistlength = childNodelist.getLength();
                                logger.log(Level.INFO,"ChildNodelist \t:" +  childNodelist);
                                logger.log(Level.INFO,"ChildNodelist length  :" +  childNodelistlength);
                                for (int i = 0; i < childNodelistlength; i++) {
                                    Node childNode = childNodelist.item(i);
                                    childNodeName = childNode.getNodeName();
                                    logger.log(Level.INFO,"ChildNodeName    :" +  childNodeName);
                                    if (childNodeName.equalsIgnoreCase("Service")){
                                        NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
                                        int subChildNodelistlength = subChildNodelist.getLength();
                                        logger.log(Level.INFO, "SubChildNodelist \t:" + subChildNodelist);
                                        logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);
                                        String subChildNodeValue = null;
                                        // Walks the live NodeList from the end, so removing an
                                        // entry does not shift the ones not yet visited.
                                        // removeChild needs the connector to be a direct child of
                                        // the Service; a deeper one makes the DOM throw, which
                                        // lands in the catch below.
                                        for(int j=subChildNodelistlength-1;j>=0;j--){
                                              Node subChildNode = subChildNodelist.item(j);
                                              logger.log(Level.INFO, "SubChildNodeName    :" + subChildNode.getNodeName());
                                              subChildNodeValue = ((Element)subChildNode).getAttribute("name");
                                              logger.log(Level.INFO, "SubChildNodeValue  :" + subChildNodeValue);
                                               // getAttribute gives an empty string for unnamed
                                               // connectors, so this comparison never sees null.
                                               if(subChildNodeValue.equalsIgnoreCase("SSL")){
                                                   logger.log(Level.INFO, "yes Getting SSL:");
                                                   Node reSubChildNode = childNode.removeChild(subChildNode);
                                                   logger.log(Level.INFO, "Removed NodeName :" + reSubChildNode.getNodeName());
                                                   check = true;  
                                              }
                                              else{
                                                   logger.log(Level.INFO, "No SSl:");
                                              }
                                        }
                                    }
                                }	
                                // After a removal, web.xml goes back to NONE and ENABLE_HTTPS is
                                // stored as "false". The submitted HTTPS port is stored too, so it
                                // is the one offered next time.
                                if(check){
                                    writeToFile(rootElement, fileName);
                                    addconfidential("NONE");                             
                                    CommonUtil.updateSymParameter("HTTPS_PORT_NUMBER", String.valueOf(newHTTPSPort));
                                    CommonUtil.updateSymParameter("ENABLE_HTTPS", String.valueOf(enableHTTPS));
                                    // A success message from the HTTP port change is kept, and the
                                    // disable message is joined to it with an HTML line break.
                                    if(portsettingsmessage.equalsIgnoreCase(""))
                                           portsettingsmessage= resourceBundle.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                                    else
                                           portsettingsmessage += "<br>"+ resourceBundle.getString("erp.admin.connection.successful_msg_https_port_number_disable");
                                   
                                } 
                            logger.log(Level.INFO,"Disable HTTPS Finished");
                        }catch(Exception e){
                            e.printStackTrace();
                            errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_https_port_number_disable");
                            // The error text is prefixed by any port success message so the user
                            // sees both. This replaces the plain value assigned just above.
                            if(portsettingsmessage.equalsIgnoreCase(""))
                                 errorMessage = resourceBundle.getString("erp.admin.connection.error_msg_https_port_number_disable");
                            else
                                 errorMessage = portsettingsmessage+"<br>"+ resourceBundle.getString("erp.admin.connection.error_msg_https_port_number_disable");
                        }
                    }
                    
               }
               
                // The tile name is set again to the same value it already has.
                tile = new String("ServerSettings");

                // Usage Statistics and Log Level Changed
                try {
                    // Log level and usage statistics are changed only when the new text differs
                    // ignoring case; unchanged settings cause no call.
                    String oldLogLevel = CommonUtil.getCurrentLogLevel();
                    String oldUsageStats = CommonUtil.getCurrentUsageStats();
                    String newLogLevel = (String) personaliseForm.get("LOG_LEVEL");
                    String newUsageStats = (String) personaliseForm.get("USAGE_STATS");
                    if (!oldLogLevel.equalsIgnoreCase(newLogLevel)) {
                        // Update Log Level
                        CommonUtil.changeLogLevel(newLogLevel);
                    }
                    if (!oldUsageStats.equalsIgnoreCase(newUsageStats)) {
                        // Update Usage Statistics
                        CommonUtil.changeUsageStats(newUsageStats);
                    }

                    // The final status reads top to bottom: port message, then the theme message,
                    // then the generic success text. For example, changing both port and theme
                    // gives "port<br>theme<br>server settings updated".
                    String statusMessage = resourceBundle.getString("erp.admin.server.status_msg_successfully_updated_server_settings");
                    if (request.getAttribute("sStatusAutoClose") != null) {
                        statusMessage = request.getAttribute("sStatusAutoClose") + "<br>" + statusMessage;
                    }
                    if (!portsettingsmessage.equals("")) {
                        statusMessage = portsettingsmessage + "<br>" + statusMessage;
                    }
                    request.setAttribute("sStatusAutoClose", statusMessage);
                } catch (Exception e) {
                    // A failure here replaces any earlier error text, such as a port error, with
                    // this exception's message.
                    errorMessage = e.getMessage();
                }
            } // end of if(option.equalsIgnoreCase("ServerSettings"))
        } // end of try
        catch (Exception e) {
            // Only failures outside the inner try blocks reach here, such as a missing form value
            // or a failed port restore. The user gets a fixed message and the cause is only
            // logged.
            logger.log(Level.WARNING, "Exception while personalising ", e);
            throw new Exception("Exception while personalising");
        }

        // The server tile reports failures through this attribute, which the page reads alongside
        // sStatusAutoClose.
        if (errorMessage != null) {
            request.setAttribute("eStatusAutoClose", errorMessage);
        }
        // An ActionForward built from a path alone is a server-side forward, not a redirect, so
        // the status attributes set on this request reach showPersonalisePage. That method reloads
        // the form from storage, so the page shows the saved values.
        return new ActionForward("/personalisePage.do?methodToCall=showPersonalisePage&selectedTab=admin&selectedTile=" + tile);
    }

    /**
     * This method forms during the click of CHOOSE SKIN of the Personalize tile. The method sets
     * required data into the request and forwards to the personalise page.
     * 
     * @param actionmapping
     *            ActionMapping
     * @param actionform
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws Exception
     *             declared by the dispatch signature
     * @return ActionForward
     */
    public ActionForward chooseSkin(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Marks the chooseSkin sub-tab in a request attribute and forwards to the generic
        // "personalise" mapping without loading any data.
        request.setAttribute("personaliseTab", "chooseSkin");
        return actionmapping.findForward("personalise");
    }

    /**
     * Serializes the given element with indentation and overwrites fileName with the result. Any
     * failure is rethrown as RuntimeException, so the callers' catch blocks set their error
     * messages. The writer is closed in the finally block even when transform fails.
     */
    private void writeToFile(Element rootElement, String fileName) {
        try {
            logger.log(Level.INFO, "writeToFile starts");
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            // Only the root element is passed in, but since it holds the whole tree, the full
            // document content is written back.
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
            logger.log(Level.INFO, "writeToFile2 Finished");
        } catch (Exception ex) {
            System.err.println("Exception while writing file " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Switches the text of every transport-guarantee element in the web app's web.xml, from NONE
     * to CONFIDENTIAL or the reverse as the argument selects. The file is rewritten only if some
     * value actually changed. Failures are rethrown as RuntimeException, so an HTTPS enable or
     * disable caller reports its own error.
     */
    private void addconfidential(String transportGuaranteeString){
     try{
          logger.log(Level.INFO, "addconfidential starts");
    	  String fileName = "..\\webapps\\erp\\WEB-INF\\web.xml";
          Element rootElement = null;
          File logFile = new File("..\\webapps\\erp\\WEB-INF\\web.xml");
          boolean check = false;
          logger.log(Level.INFO, "logFileName:   " + logFile.getName());
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          Document document = builder.parse(logFile);
          rootElement = document.getDocumentElement();
          logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
          // Searches the whole web.xml tree, so every security constraint's transport-guarantee is
          // switched together.
          NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
          int childNodelistlength = childNodelist.getLength();
          logger.log(Level.INFO,"ChildNodelist \t:" +  childNodelist);
          logger.log(Level.INFO,"ChildNodelist length  :" +  childNodelistlength);
          for (int i = 0; i < childNodelistlength; i++) {
        	  Node childNode = childNodelist.item(i);
        	  String childNodeName = childNode.getNodeName();
              logger.log(Level.INFO,"ChildNodeName    :" +  childNodeName);
        	  if (childNodeName.equalsIgnoreCase("transport-guarantee")) {
                  // The value lives in the element's text child. Text is matched ignoring case but
                  // not trimmed, so surrounding whitespace prevents a match. A child whose node
                  // value is null, such as a nested element, makes the comparison throw once the
                  // argument test passes.
                  NodeList subChildNodelist = childNode.getChildNodes();
                  int subChildNodelistlength = subChildNodelist.getLength();
                  logger.log(Level.INFO, "subChildNodelist \t:" + subChildNodelist);
                  logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength);
                  String subChildNodeName = null;
                  String subChildNodeValue = null;
                   for(int j=0;j<subChildNodelistlength;j++){
                  Node subChildNode = subChildNodelist.item(j);
                  subChildNodeName = subChildNode.getNodeName();
                  subChildNodeValue = subChildNode.getNodeValue();
                  logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName);
                  logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue);
                  // For example, argument "CONFIDENTIAL" with text "none" sets the text to
                  // "CONFIDENTIAL". Text that already matches, or holds any third value, is left
                  // alone and does not trigger a rewrite.
                  if(transportGuaranteeString.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")){
                	  logger.log(Level.INFO, "Changing The Node value to CONFIDENTIAL...");
                	  subChildNode.setNodeValue("CONFIDENTIAL");
                	  check = true;
                  }
                  else if(transportGuaranteeString.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")){
                	  logger.log(Level.INFO, "Changing The Node value to NONE...");
                	  subChildNode.setNodeValue("NONE");
                	  check = true;
                  }
                   }
              }   
          }
          if(check){
              writeToFile(rootElement, fileName);
          }
          logger.log(Level.INFO, "addconfidential finished");
        }catch(Exception e){
     	    e.printStackTrace();
     	    throw new RuntimeException(e);
         }
      }
    
    /**
     * Writes the text ReportSettingsUtil returns for the given domain id and new name, with an XML
     * content type. Returning null means no page forward. A failure is only printed to the error
     * stream, leaving the response body empty.
     */
    public ActionForward updateDomainName(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        response.setContentType("text/xml");
        final PrintWriter writer = response.getWriter();
        try {
            writer.print(ReportSettingsUtil.updateDomainName(request.getParameter("domainId"), request.getParameter("domainName"), resourceBundle));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same pattern as updateDomainName: the text returned for deleting the given domain id goes
     * straight to the response. An exception leaves the body empty and no forward is made.
     */
    public ActionForward deleteDomainName(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        response.setContentType("text/xml");
        final PrintWriter writer = response.getWriter();
        try {
            writer.print(ReportSettingsUtil.deleteDomainName(request.getParameter("domainId"), resourceBundle));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
