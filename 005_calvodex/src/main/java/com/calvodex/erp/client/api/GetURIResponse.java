/*
 * Serves one servlet endpoint in four modes chosen by request parameters: a web resource returned
 * as Base64 text, a JSON redirect for action calls, an authenticated forward to another in-app
 * URL, and a JSON tree of report categories. The checks run in order, so isResource wins over
 * isAction, and a non-null url wins over operation. The resource and forward modes both run
 * isProtectedPath on the final path before touching it. In forward mode a user credential is built
 * from request parameters when none is set, and a request wrapper Base64-decodes the parameters
 * the target reads. The report list is pruned by filterComplianceReports and then re-keyed by
 * updateReportsList.
 */
package com.calvodex.erp.client.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.common.LeftTreeHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetURIResponse extends Action{

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Hash route sent when the url is /index.do; URL-encoded in redirectLocation it becomes
     * admin%2Ftaskscheduling.
     */
    private static String taskSchedulingRoute = "admin/taskscheduling";
    /**
     * Hash route used whenever no organization exists, which is checked ahead of the url.
     */
    private static String orgSettingRoute = "admin/orgsettings"; 

    /**
     * Always returns null, so Struts performs no forward of its own: each mode writes the
     * response, sends an error or dispatches itself. Exceptions are printed and swallowed, leaving
     * whatever was already written.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception    
    {
        try {
            String url = request.getParameter("url");
            String operation = request.getParameter("operation");
            String isResource = request.getParameter("isResource");
            boolean isAction = Boolean.valueOf(request.getParameter("isAction"));

            // isResource must parse to true; the value false, or no parameter at all, falls
            // through to the other modes.
            if(isResource != null && Boolean.parseBoolean(isResource)){
                // getResourceAsStream takes a context-rooted path, so a relative one gets a
                // leading slash: css/app.css becomes /css/app.css.
                url = url.startsWith("/") ? url : "/" + url;
                // Runs on the normalized path and answers 403 for any .. or a WEB-INF or META-INF
                // part in any letter case.
                if(isProtectedPath(url)){
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return null;
                }
                // Any path containing /index.html is not read as a file; the request is forwarded
                // unchanged to /reportOutlet.fw instead.
                if(url.contains("/index.html")){
                    RequestDispatcher dis = request.getServletContext().getRequestDispatcher("/reportOutlet.fw");
                    dis.forward(request, response);
                    return null;
                }
                // The bytes are sent Base64-encoded, not raw. A missing resource gives a null
                // stream, the read then throws, and the error is only logged, leaving the body
                // empty.
                try (InputStream in = request.getSession().getServletContext().getResourceAsStream(url)) {
                    byte[] data = IOUtils.toByteArray(in);
                    response.getOutputStream().write(Base64.encodeBase64(data));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception in converting resource as byte array : "+e.getMessage());
                }
                return null;
            }

            // isAction is false when the parameter is absent, since Boolean.valueOf of null is
            // false.
            if(isAction){
                JSONObject respObj = new JSONObject();
                response.setContentType("application/json");
                // The organization check comes first, so without an organization every url is sent
                // to the org settings route.
                if (!OrgSettingsUtil.checkIfOrganizationExists()) {
                    respObj.put("hashChange",orgSettingRoute);
                    // redirectLocation repeats the hash route URL-encoded in the query, e.g.
                    // hashChange=admin%2Forgsettings, along with the current product id.
                    respObj.put("redirectLocation","/Reports.do?mTCall=viewReport&isRoutingRequired=true&ignoreRouting=true&productId="+CommonUtil.getProductId()+"&hashChange="+URLEncoder.encode(orgSettingRoute, "UTF-8"));
                } else if (url.equals("/index.do")) {
                    respObj.put("hashChange",taskSchedulingRoute);
                    respObj.put("redirectLocation","/Reports.do?mTCall=viewReport&isRoutingRequired=true&ignoreRouting=true&productId="+CommonUtil.getProductId()+"&hashChange="+URLEncoder.encode(taskSchedulingRoute, "UTF-8"));
                }else {
                    // Any other url gets an error field instead of a redirect; no error status is
                    // set.
                    respObj.put("error","Access Denied");
                }
                response.getWriter().write(respObj.toString());
                return null;
            }

            request.getSession().setAttribute("JSESSIONIDSSO", "ERP");
            if(url != null){
                try {
                    // Only probes for a current credential; if reading its user id throws, the
                    // credential is rebuilt from the request parameters below.
                    AuthUtil.getUserCredential().getUserId();
                } catch (Exception e) {
                    String userName = request.getParameter("userName");    
                    final String isProductUser = request.getParameter("isProductUser");
                    String domainFlatName;
                    // Product users belong to the application's own domain; otherwise the domain
                    // is the NETBIOS name looked up for the domainName parameter.
                    if("true".equalsIgnoreCase(isProductUser)){
                       domainFlatName = CommonUtil.getApplicationDomainName();
                    } else {
                       domainFlatName = DomainUtil.getDomainDetails(request.getParameter("domainName")).getString("DOMAIN_NETBIOS_NAME");
                    }
                    logger.log(Level.INFO,"Setting credentials in request");
                    WritableCredential cred = new WritableCredential();
                    cred.setUserId(AuthUtil.getUserId(userName, domainFlatName));
                    cred.setLoginName(userName);
                    cred.setDomainName(domainFlatName);
                    AuthUtil.setUserCredential(AuthUtil.transform(cred));    
                }
                
                // Parameters that are URL-safe Base64 encoded are returned decoded
                HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request){

                    // Only the first value of a multi-valued parameter is considered. A value is
                    // replaced by its decoding only when re-encoding the decoded text as URL-safe
                    // Base64 gives back exactly the original: YWJj decodes to abc and re-encodes
                    // to YWJj, so abc is returned. A padded value such as YWI= stays as sent,
                    // because the URL-safe form YWI has no padding.
                    public String getParameter(String name) {
                    	String[] values = (String[]) getParameterMap().get(name);
        				String value = values != null ? values[0] : null;
        				
        				try{
        					if(value != null){
        						String decodedValue = new String(Base64.decodeBase64(value),"UTF-8");
        						if(value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes()))){
        							value = decodedValue;
        						}
        					}
        				} catch(Exception e){
        					// A decoding failure is printed and the raw value returned.
        					e.printStackTrace();
        				}
        				return value;
                    }
                    
                };
                // Removes the context path so the dispatcher gets a context-relative path: with
                // context /app, /app/report.do becomes /report.do.
                url = url.replace(request.getContextPath(), "");
                // Checked after stripping, so the tested path is the one actually dispatched.
                if(isProtectedPath(url)){
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return null;
                }
                // The wrapper, not the original request, is forwarded, so the target reads the
                // decoded parameters.
                request.getRequestDispatcher(url).forward(wrappedRequest, response);
                return null;
            } else if(operation != null && operation.equalsIgnoreCase("getReportsList")) {
                // The status of the essential data gathering task for the default organization
                // decides whether reports can be listed.
                String taskStatus = TaskGatheringStatus.getTaskStatus(OrgSettingsUtil.getDefaultOrgId(),"Essential Data Gathering");
                if (!OrgSettingsUtil.checkIfOrganizationExists()) {
                        // Without an organization, and later while gathering is not PROCESSED, a
                        // fixed code string is written instead of JSON.
                        response.getWriter().write("00005003");
                } else if (taskStatus != null && taskStatus.equals("PROCESSED")) {
                    JSONArray reportsList = new JSONArray();
                    JSONArray otherReports = new JSONArray();
                    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    LeftTreeHandler.getReportCategories(reportsList,otherReports, "reports", request, rb);
                    // Filtering must run before updateReportsList, because it reads the
                    // reportsList and list keys that the rename turns into LIST.
                    filterComplianceReports(reportsList);
                    // Of the other report groups, only those named Custom Reports in any case are
                    // appended, before normalization, so they are re-keyed too.
                    for(int i =0 ; i < otherReports.length() ; i++) {
                        if(otherReports.getJSONObject(i).getString("name").equalsIgnoreCase("Custom Reports")){
                            reportsList.put(otherReports.getJSONObject(i));
                        }
                    }
                    updateReportsList(reportsList, null);
                    response.getWriter().write(reportsList.toString());
                } else {
                    response.getWriter().write("00005004");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A substring test, not path parsing: e.g. /WEB-INF/web.xml and /a/../b both count as
     * protected.
     */
    private static boolean isProtectedPath(String path) {
        String lower = path.toLowerCase();
        return lower.contains("..") || lower.contains("/web-inf") || lower.contains("/meta-inf");
    }

    /**
     * Edits the tree in place: in the category named Compliance, each group's list is rebuilt,
     * keeping only reports with no REPORTLINK key. A missing key throws, which ends the whole pass
     * with earlier groups already changed.
     */
    private void filterComplianceReports(JSONArray reportsList) {
        try {
            for(int i=0; i<reportsList.length(); i++) {
                JSONObject reportCategory = reportsList.getJSONObject(i);
                if(reportCategory.getString("name").equalsIgnoreCase("Compliance")) {
                    JSONArray complianceReports = reportCategory.getJSONArray("reportsList");
                    for(int j=0; j<complianceReports.length(); j++) {
                        JSONArray modifiedComplianceReports = new JSONArray();
                        JSONObject complianceReport = complianceReports.getJSONObject(j);
                        JSONArray reports = complianceReport.getJSONArray("list");
                        for(int k=0; k<reports.length(); k++) {
                            JSONObject report = reports.getJSONObject(k);
                            if(!report.has("REPORTLINK")) {
                                modifiedComplianceReports.put(report);
                            }
                        }
                        complianceReport.put("list",modifiedComplianceReports);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively re-keys nodes for the client: every node gets NAME, children under list or
     * reportsList move to LIST, and leaves get REPORT_ID, MENU_ID and ROUTE. menuID is the
     * SUB_CATEGORY_ID of the parent whose children sat under list, and null below a reportsList
     * level.
     */
    private static void updateReportsList(JSONArray reportsList, Long menuID) {
        try{
            for (int i=0; i < reportsList.length(); i++){
                JSONObject report = reportsList.getJSONObject(i);
                report.put("NAME", report.getString("name"));
                if(report.has("list")) {
                    // remove returns the array, so the same children are stored under LIST and
                    // then walked.
                    JSONArray list = (JSONArray) report.remove("list");
                    report.put("LIST", list);
                    // A JSONException inside the recursive call is caught at that level, so this
                    // loop goes on with its next entry.
                    updateReportsList(list, report.getLong("SUB_CATEGORY_ID"));
                }else if(report.has("reportsList")) {
                    JSONArray list = (JSONArray) report.remove("reportsList");
                    report.put("LIST", list);
                    updateReportsList(list, null);
                } else{
                    report.put("REPORT_ID", report.get("modelId"));
                    // With org.json, putting null removes the key, so leaves reached with a null
                    // menuID carry no MENU_ID.
                    report.put("MENU_ID", menuID);
                    if (report.has("routeName")){
                        // Drops the .report suffix: audit.report becomes audit.
                        report.put("ROUTE", report.getString("routeName").replace(".report", ""));
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

}
