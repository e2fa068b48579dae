/*
 * Struts action that serves three kinds of dependency request, chosen by which parameters are
 * present. With actionType, it runs a handler action and answers with a small XML status document
 * built by setStatusXMLElement. With reportConfigid, it checks the report configuration's
 * dependency and forwards to "monitorDependency". Otherwise it checks the report's dependency and
 * forwards to "page". Handlers come from DependencyChecker by dependency type and, mostly, org id.
 * A DependencyException marks an unmet dependency: on the XML path it becomes a status and a
 * formatted message, and on the forward paths it is stored as a request attribute for the target
 * page.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.util.CommonUtil;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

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

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DependencyCheckerAction extends Action{

    @SuppressWarnings("unchecked")
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        String dependencyType = request.getParameter("dependencyType");
        String actionType =request.getParameter("actionType");
        String reportid = request.getParameter("reportid");
        String reportConfigId = request.getParameter("reportConfigid");
        request.setAttribute("reportid" , reportid);
        HttpSession session = request.getSession();
        // These defaults are what the XML reply carries if a non-dependency exception is thrown
        // before a branch sets its own values.
        String status = "failed";
        String dataCollectedOnce = "false";
        String message ="";
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        if(actionType != null){
            try{
                HashMap<String,Object> inputs = new HashMap<String,Object>();
                if(actionType.equalsIgnoreCase("checkCredentials")){
                    Long orgId = new Long(request.getParameter("orgId"));
                    DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, orgId);
                    String password = request.getParameter("password");
                    String domainName =null;
                    String userName =null;
                    String userNameStr = request.getParameter("userName");
                    int backSlashindex = userNameStr.indexOf("\\");
                    if(backSlashindex == -1){
                        setStatusXMLElement(response, "failed",resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname"),dataCollectedOnce);
                        return null;
                    }
                    else{
                        domainName = userNameStr.substring(0 , backSlashindex);
                        userName = userNameStr.substring(backSlashindex+1);

                        if(!OrgSettingsUtil.validateDomain(domainName)){
                            setStatusXMLElement(response, "failed",resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname"),dataCollectedOnce);
                            return null;
                        }
                    }

                    inputs.put("domainName",domainName);
                    inputs.put("userName",userName);
                    inputs.put("password",password);
                    inputs.put("orgId",orgId.toString());
                    try{
                        // The data-collected flag is read before checkActions so that the reply
                        // still reports it when the check throws.
                        dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
                        handler.checkActions(actionType, inputs);
                        status="success";
                    }
                    catch(DependencyException de){
                        de.getType();
                        int severity = de.getSeverity();
                        // Severity 1 maps to "warning" and 2 to "info"; any other severity leaves
                        // "failed". The exception is rethrown so the outer catch can build the
                        // message while keeping this status.
                        if(severity == 1){
                            status = "warning";
                        }
                        else if(severity ==2){
                            status = "info";
                        }
                        throw de;
                    }
                }
                else if(actionType.equalsIgnoreCase("regenerateReports")){
                    Long orgId = new Long(request.getParameter("orgId"));
                    DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, orgId);
                    Properties retVal = new Properties();
                    CredentialUtil.getOrganisationCredential(orgId, retVal);
                    inputs.put("domainName",retVal.get("DOMAIN_FLAT_NAME"));
                    inputs.put("userName",retVal.get("USER_NAME"));
                    inputs.put("password",retVal.get("PASSWORD"));
                    inputs.put("orgId",orgId.toString());
                    try{
                        dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
                        handler.checkActions("checkCredentials", inputs);
                        status="success";
                    }
                    catch(DependencyException de){
                        de.getType();
                        int severity = de.getSeverity();
                        if(severity == 1){
                            status = "warning";
                        }
                        else if(severity ==2){
                            status = "info";
                        }
                        throw de;
                    }
                }
                else if(actionType.equalsIgnoreCase("checkMembership")){
                    boolean chkmem = false;
                    boolean execmd = true;
                    status = "false";
                    String sessionOrgId = (String)session.getAttribute("orgId");
                    long orgId = Long.valueOf(Long.parseLong(sessionOrgId));
                    inputs.put("orgId",sessionOrgId);
                        try {
                            DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType,Long.valueOf(Long.parseLong(sessionOrgId)));
                            dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
                            chkmem = handler.checkActions(actionType, inputs);
                            handler.checkStatus(orgId,null);
                        }
                        catch (DependencyException de) {
                            request.setAttribute("dependencyType",dependencyType);
                            request.setAttribute("DependencyException", de);
                            if (chkmem) {
                                status = "isamember";
                                response.setContentType("application/json");
                                PrintWriter writer = response.getWriter();
                                writer.print(status.toString());
                                return map.findForward("null");
                            }
                            request.setAttribute("dataCollectedOnce", dataCollectedOnce);
                            request.setAttribute("checkMembership", chkmem);
                            request.setAttribute("executeCmdlet", execmd);
                            return map.findForward("dependencychecker");
                        }
                }
                else if(actionType.equalsIgnoreCase("executeCmdlet")){
                    boolean execmd = false;
                    boolean chkmem = true;
                    status = "false";
                    String sessionOrgId = (String)session.getAttribute("orgId");
                    long orgId = Long.valueOf(Long.parseLong(sessionOrgId));
                    inputs.put("orgId",sessionOrgId);
                    try {
                        DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType,Long.valueOf(Long.parseLong(sessionOrgId)));
                        dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
                        execmd = handler.checkActions(actionType, inputs);
                        handler.checkStatus(orgId,null);
                    }
                    catch (DependencyException de) {
                        request.setAttribute("dependencyType",dependencyType);
                        request.setAttribute("DependencyException", de);
                        if (execmd) {
                            status = "cmdletsuccess";
                            response.setContentType("application/json");
                            PrintWriter writer = response.getWriter();
                            writer.print(status.toString());
                            return map.findForward("null");
                        }
                        request.setAttribute("dataCollectedOnce", dataCollectedOnce);
                        request.setAttribute("executeCmdlet", execmd);
                        request.setAttribute("checkMembership", chkmem);
                        return map.findForward("dependencychecker");
                    }
                }
                else if(actionType.equalsIgnoreCase("checkEWS") || actionType.equalsIgnoreCase("configureRoompermission") || actionType.equalsIgnoreCase("configureMbxPermission")){
                    String sessionOrgId = (String)session.getAttribute("orgId");
                    inputs.put("orgId",sessionOrgId);
                    DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType,Long.valueOf(Long.parseLong(sessionOrgId)));
                    boolean returnvalue = handler.checkActions(actionType, inputs);
                    if(returnvalue){
                        status = "success";
                    }
                    else{
                        status = "failed";
                    }
                    dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
                }
                else{
                    String sessionOrgId = (String)session.getAttribute("orgId");
                    inputs.put("orgId",sessionOrgId);
                    DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType,Long.valueOf(Long.parseLong(sessionOrgId)));
                    handler.checkActions(actionType, inputs);
                    status = "success";
                    dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
                }
            }

            catch(DependencyException e){
                message = e.getMessage();
                TreeMap<ModuleException, String> moduleExceptionMap = e.getExceptionMap();
                String servers = moduleExceptionMap.get(moduleExceptionMap.firstKey());
                String displayServer = CommonUtil.trimColumnDisplayString(servers);
                String serverList = MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"),servers,displayServer);
                message = MessageFormat.format(message,serverList);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // Every actionType branch that has not already returned ends here, so exactly one XML
            // status reply is written for it.
            setStatusXMLElement(response, status,message,dataCollectedOnce);
            return map.findForward("null");
        }

        // Reads the AUDReportConfig row for this id and passes its archive policy id, config id
        // and category id to a handler looked up by type alone. Any failure is printed, and the
        // request always forwards to "monitorDependency"; the exception attributes are set only
        // for a DependencyException.
        if(reportConfigId != null) {


            try {
                HashMap<String,Object> typeIdMap = new HashMap<String,Object>();
                Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
                DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("AUDReportConfig", c);
                Row reportConfigRow = dataObject.getFirstRow("AUDReportConfig");
                typeIdMap.put("ARCHIVE_ID", reportConfigRow.get("ARCHIVE_POLICY_ID"));
                typeIdMap.put("REPORT_CONFIG_ID", Long.parseLong(reportConfigId));
                typeIdMap.put("CATEGORY_ID", reportConfigRow.get("CATEGORY_ID"));
                String sessionOrgId = (String)session.getAttribute("orgId");
                Long orgId = Long.parseLong(sessionOrgId);
                DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType);
                handler.checkStatus(orgId,typeIdMap);
            }
            catch (DependencyException de) {
                request.setAttribute("dependencyType",dependencyType);
                request.setAttribute("DependencyException", de);
                request.setAttribute("categoryId", request.getParameter("categoryId"));
                request.setAttribute("reportConfigId", reportConfigId);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return map.findForward("monitorDependency");
        }

        String sessionOrgId = (String)session.getAttribute("orgId");
        long orgId = Long.valueOf(Long.parseLong(sessionOrgId));

        orgId = Long.valueOf(Long.parseLong(sessionOrgId));
        String taskDependency= getTaskDependency(reportid);

        // For O365 the id taken from the session's "accountId" replaces the org id, both for
        // choosing the handler and for checkStatus.
        if(dependencyType.equalsIgnoreCase("O365")) {
            sessionOrgId = (String)session.getAttribute("accountId");
            orgId = Long.valueOf(Long.parseLong(sessionOrgId));
        }

        // TaskDependency is exposed to the page only when checkStatus throws a
        // DependencyException, together with the exception itself.
        try {
            DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType,Long.valueOf(orgId));
            handler.checkStatus(orgId,null);
        }
        catch (DependencyException de) {
            request.setAttribute("TaskDependency", taskDependency);
            request.setAttribute("dependencyType",dependencyType);
            request.setAttribute("DependencyException", de);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return map.findForward("page");
    }

    /**
     * Writes <data><status status=".." message=".." dataCollectedOnce=".."/></data> as text/xml.
     * Any failure while building or writing is printed, and no body is written.
     */
    public static void setStatusXMLElement(HttpServletResponse response, String status , String message,String dataCollectedOnce) {

        ByteArrayOutputStream outNode = null;
        try {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            Element statusElement = document.createElement("status");
            statusElement.setAttribute("status",status);
            statusElement.setAttribute("message",message);
            statusElement.setAttribute("dataCollectedOnce",dataCollectedOnce);
            data.appendChild(statusElement);
            response.setContentType("text/xml");
             // DOM Source object is required
            DOMSource source = new DOMSource(data);

            // Transformer object to convert XML to string
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration and bytes use the JVM's default file.encoding instead of a fixed
            // charset.
            transformer.setOutputProperty(OutputKeys.ENCODING,System.getProperty("file.encoding"));

            // to hold the converted XML
            outNode = new ByteArrayOutputStream();

            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);
            PrintWriter writer = response.getWriter();
            // Printing the byte stream calls its toString, which decodes the bytes with the
            // platform default charset before they reach the writer.
            writer.print(outNode);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dependency type "MAPI" is stored under "MailboxMAPI", so it is renamed before the
     * lookup. The DependencyStatus rows for the type are loaded with getForPersonality, and that
     * result is then searched for the org's OrgDependencyStatus row. The flag is returned as
     * "true" or "false", and it is "false" when no row exists or the lookup fails.
     */
    private static String isDataCollectedOnce(String orgId , String dependencyType){
        Boolean dataCollectedOnce = false;
        dependencyType = dependencyType.equalsIgnoreCase("MAPI") ? "MailboxMAPI" : dependencyType;
        try{
            Criteria crit = new Criteria(Column.getColumn("DependencyStatus", "TYPE"), dependencyType, QueryConstants.EQUAL);
            DataObject data = com.calvodex.erp.server.util.CommonUtil.getPersistence().getForPersonality("DependencyStatus", crit);
            crit = new Criteria(Column.getColumn("OrgDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
            Row orgStatusRow = data.getRow("OrgDependencyStatus", crit);
            if (orgStatusRow != null) {
                dataCollectedOnce = (Boolean)orgStatusRow.get("DATA_COLLECTED_ONCE");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return dataCollectedOnce.toString();
    }

    /**
     * Returns the TASK_DEPENDENCY value of the report's first Reports row, or null when reportID
     * is null or the lookup fails.
     */
    private String getTaskDependency(String reportID) {
        String retVal = null;
        if(reportID != null) {
            try {
                DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(Long.parseLong(reportID)));
                Row reportRow = dataObject.getFirstRow("Reports");
                retVal = (String)reportRow.get("TASK_DEPENDENCY");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return retVal;
    }
}
