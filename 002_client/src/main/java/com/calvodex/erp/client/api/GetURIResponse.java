/*
 * Serves report requests from a front end. It returns base64-encoded web resources, answers JSON
 * redirects for action calls, or signs in the named user and forwards the request. For the sign-in
 * path, execute builds an ERPAuthObject for the user, stores it in the session, then forwards to
 * the given URL through a request wrapper and a response wrapper. The response wrapper records
 * every cookie it sees into a list and a JSON map that both wrappers share, and the request
 * wrapper then returns those cookies as parameters of the same name. With no URL, the operation
 * parameter selects a report-tree listing, shaped by filterComplianceReports and then
 * updateReportsList, or the compliance data handlers.
 */
package com.calvodex.erp.client.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.common.LeftTreeHandler;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetURIResponse
{

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Ember hash routes for action calls; each is sent as hashChange and also URL-encoded into
     * redirectLocation, so "admin/taskscheduling" becomes "admin%2Ftaskscheduling".
     */
    private static String taskSchedulingRoute = "admin/taskscheduling";
    private static String orgSettingRoute = "admin/orgsettings";
    
    /**
     * Volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile GetURIResponse instance = null;

    public static GetURIResponse getInstance()
    {
        if (instance == null)
        {
            synchronized (GetURIResponse.class)
            {
                // This second null check runs under the class lock, so two threads that both
                // passed the first check still create only one instance.
                if (instance == null)
                {
                    instance = new GetURIResponse();
                }
            }
        }
        return instance;
    }
    
    /**
     * Description : Method to the report list of particular user.
     */
    public String getReportsList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return execute(request,response);
    }

    /**
     * Every path returns null, and all output goes to the response. Any exception is printed, and
     * a 500 is sent only if the response is not yet committed.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
        	String url=request.getParameter("url");

            String operation = request.getParameter("operation");
            String isResource = request.getParameter("isResource");
            // Boolean.valueOf(null) is false, so a request without isAction takes the normal path.
            boolean isAction = Boolean.valueOf(request.getParameter("isAction"));
            
        	// The check ignores case, so "/WEB-INF/x" is refused as well. A null url skips it.
        	if(url != null && (url.toLowerCase().contains("web-inf") || url.toLowerCase().contains("meta-inf"))) {
        		JSONObject respObj = new JSONObject();
                response.setContentType("application/json");
        		respObj.put("error","Access Denied");
        		 CommonUtil.setResponseText(response, respObj.toString());
        		return null;
        	}
        	
        	// The resource branch needs url to be non-null; a null url fails here and reaches the
        	// outer catch as a 500. A leading slash is added, so "img/a.png" becomes "/img/a.png".
        	if(isResource != null && Boolean.parseBoolean(isResource)) {
        		url = url.startsWith("/") ? url : "/"+url;
        		// Any path containing "/index.html" is answered by forwarding to the report outlet
        		// JSP rather than by returning file bytes.
        		if(url.contains("/index.html")){
        			RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher("/adsf/jsp/reports/reportOutlet.jsp");
        			dispatcher.forward(request, response);
        			return null;
        		}
        		// The body is the base64 text of the resource bytes. A failure while reading is
        		// only logged at INFO, which leaves the body empty.
        		try (java.io.InputStream resourceStream = request.getSession().getServletContext().getResourceAsStream(url)) {
        			byte[] data =  IOUtils.toByteArray(resourceStream);
        			response.getOutputStream().write(org.apache.commons.codec.binary.Base64.encodeBase64(data));
        		}catch(Exception e){
        			out.log(Level.INFO,"Exception in converting resource as byte array : " + e.getMessage());
        		}
        		return null;
        	}
        	if(isAction) {
        	    JSONObject respObj = new JSONObject();
                response.setContentType("application/json");
                
        	    // The organization check comes first, so without an organization every action call
        	    // is sent to the org settings route. Only an exact "/index.do" url leads to task
        	    // scheduling.
        	    if(!OrgSettingsUtil.checkIfOrganizationExists()) {
        	        respObj.put("hashChange", orgSettingRoute);
        	        respObj.put("redirectLocation", "/Reports.do?mTCall=viewReport&isRoutingRequired=true&ignoreRouting=true&productId=" + CommonUtil.getProductId() + "&hashChange=" + URLEncoder.encode(orgSettingRoute, "UTF-8"));
        	    }
        	    else if(url.equals("/index.do")) {
                    respObj.put("hashChange", taskSchedulingRoute);
                    respObj.put("redirectLocation", "/Reports.do?mTCall=viewReport&isRoutingRequired=true&ignoreRouting=true&productId=" + CommonUtil.getProductId() + "&hashChange=" + URLEncoder.encode(taskSchedulingRoute, "UTF-8"));
        	    }
                else {
                    respObj.put("error","Access Denied");
                }
        	    
                CommonUtil.setResponseText(response, respObj.toString());
                return null;
            }
        	
        	request.getSession().setAttribute("JSESSIONIDSSO","ERP");
        	
            String userName = request.getParameter("userName");
            
            // If Product User its Local User from ERP
            String isProductUser = request.getParameter("isProductUser");
            String domainFlatName = request.getParameter("domainName");
            // Product users take the application domain. Others get their login domain from the
            // domain details. If that lookup throws, the Domains table is matched on the NetBIOS
            // name in upper case or on the domain name. If both fail, the supplied name is used
            // unchanged.
            if("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = CommonUtil.getApplicationDomainName();
            } else {
                try {
                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainFlatName);
                    // When the details lack DOMAIN_NAME, domainFlatName keeps the value from the
                    // request.
                    if (domainDetails.has("DOMAIN_NAME")) {
                        domainFlatName = EMPADAuthenticator.getAAALoginDomainName(userName, domainDetails.optString("DOMAIN_NAME", null), domainDetails.optString("DOMAIN_DNS_NAME", null), domainDetails.optString("DOMAIN_FLAT_NAME", null));
                    }
                } catch (Exception e) {
                    try {
                        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                        Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainFlatName.toUpperCase(), QueryConstants.EQUAL, false);
                        c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainFlatName, QueryConstants.EQUAL, false));
                        DataObject dao = per.get("Domains", c);
                        Row rw = dao.getRow("Domains");

                        // DOMAIN_NAME is passed both as the domain name and as the DNS name,
                        // because this table lookup reads no separate DNS column.
                        domainFlatName = EMPADAuthenticator.getAAALoginDomainName(userName, (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            
            Long userId = AuthUtil.getUserId(userName, domainFlatName);
            Long loginId = CommonUtil.getLoginId(userId, domainFlatName);
			
			Map<String,Object> userMap = UserHandler.getUserDetails(loginId);
			// A disabled user gets only the code text, and nothing is stored in the session. A
			// missing STATUS throws and ends as a 500.
			if(userMap.get("STATUS").toString().equalsIgnoreCase("DISABLED")){
				CommonUtil.setResponseText(response, "00000013");
				return null;
			} 
			 
        	Long roleId = (Long) userMap.get("ROLE_ID"); 
        	
        	// Going through toString lets ADS_ROLE_ID be parsed whether it is stored as a number
        	// or as text.
        	Long adsRoleId = Long.parseLong(userMap.get("ADS_ROLE_ID").toString());
        	
        	String isERPLimitedAccess = com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
        	// In limited-feature mode both role ids are replaced. A user whose role is named
        	// "Log360User" keeps that role name, and every other user gets the "log360" role.
        	if(isERPLimitedAccess.equalsIgnoreCase("true")) {
        		String log360Role = "log360";
        		if(HDTRoleHandler.getRoleDetails(roleId).get("ROLE_NAME").equals("Log360User")) {
        			log360Role = "Log360User";
        		}
        		roleId = UserHandler.getRoleId(log360Role);
				adsRoleId = UserHandler.getADSRoleId(log360Role);
        	}
        	
        	// Report, category, menu and dashboard delegations come from adsRoleId. Organizations
        	// and forests come from loginId, and tenants from userId.
        	ERPAuthObject authObject = new ERPAuthObject(roleId);
			authObject.setDelgatedReports(adsRoleId);
			authObject.setDelgatedCategories(adsRoleId);
			authObject.setDelgatedMenus(adsRoleId);
			authObject.setDelgatedDashboards(adsRoleId);
			authObject.setDelgatedHomeDashboards(adsRoleId);
			authObject.setDelgatedSkypeReports(adsRoleId);
			authObject.setDelgatedOrganizations(loginId);
			authObject.setDelgatedTenants(userId);
    		authObject.setDelgatedForests(loginId);
			authObject.setADSRoleId(adsRoleId);
			authObject.setRoleId(roleId);
			
	        request.getSession().setAttribute("ERP_AUTH_OBJ",authObject);
	        request.getSession().setAttribute("AAA_LOGIN_ID",loginId);
	        
	        // These two holders are filled only through wrappedResponse. The request wrapper below
	        // reads them, so any cookie set on wrappedResponse before the forward becomes visible
	        // as a parameter.
	        final List<Cookie>  cookies  = new ArrayList<>();
	        final JSONObject cookieMap = new JSONObject();
	        
	        HttpServletResponseWrapper wrappedResponse = new HttpServletResponseWrapper(response) {
	            @Override
	            public void addCookie(Cookie cookie) {
	                cookies.add(cookie);
	                try {
	                    cookieMap.put(cookie.getName(), cookie.getValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
	                super.addCookie(cookie);
	           }

	            @Override
	            public void addHeader(String name,String value) 
	            {
	              try
	              {
	                if(name.equalsIgnoreCase("Set-Cookie"))
	                {
	                  String[] cookieValues = value.split(";");
	                  String[]  cookieNameValue = cookieValues[0].split("=");
	                  
	                  Cookie  cookie = new Cookie(cookieNameValue[0],cookieNameValue[1]);
	                  cookies.add(cookie);
	                  cookieMap.put(cookie.getName(),cookie.getValue());
	                  super.addCookie(cookie);
	                }
	              }
	              catch (Exception e)
	              {
	                e.printStackTrace();		                
	              }
	              super.addHeader(name,value);
	            }
	      };
        	
        	if(url!=null){
        		
    			// A credential is built only when the current context has none, which is detected
    			// by getUserCredential throwing.
    			try{
    				AuthUtil.getUserCredential().getUserId();
    			}catch(Exception ex){
    				out.log(Level.INFO,"Setting credentials in request");
    				WritableCredential cred = new WritableCredential();
    				cred.setUserId(AuthUtil.getUserId(userName, domainFlatName));
    				cred.setLoginName(userName);
    				cred.setDomainName(domainFlatName);
    		        AuthUtil.setUserCredential(AuthUtil.transform(cred));
    			}


    			HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request) {
    			    @Override
    			    public String getParameter(String name) {
    			        String[] values = this.getParameterMap().get(name);
    					String value = values != null ? values[0] : null;
						try {
							if (cookieMap.has(name)) {
								value = cookieMap.optString(name);
							}

							if(value != null){
								String decodedValue = new String(Base64.decodeBase64(value), "UTF-8");
								if(value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes()))){
									value = decodedValue;
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}
    			        return value;
    			    }
    			    @Override
    			    public String[] getParameterValues(String name) {
    			            String val= getParameter(name);
    			        return  val != null ? new String[]{ val } : null;
    			    }
    			
    			    @Override
    			    public javax.servlet.http.Cookie[] getCookies() {
    			        try {
    			            javax.servlet.http.Cookie[] result = super.getCookies();
    			            if (result != null) {
    			                return result;
    			            }
    			            return cookies.toArray(new Cookie[0]);
    			        }catch (Exception ex){
    			            ex.printStackTrace();
    			            return null;
    			        }
    			    }
    			};
        		
        		// Every occurrence of the context path is removed, so with context "/app",
        		// "/app/api/json/report/x" becomes "/api/json/report/x" for the dispatcher.
        		url=url.replace(request.getContextPath(), "");
        		try{
        	        // The constructor is reached by reflection, and the wrapper is built around
        	        // wrappedRequest. The CSRF cookie is set on wrappedResponse, which records it
        	        // in cookieMap before the forward. Any failure here becomes a
        	        // SecurityException and ends as a 500.
        	        Constructor secReqConstructor = SecurityRequestWrapper.class.getDeclaredConstructor(new Class[]{HttpServletRequest.class});
        	        secReqConstructor.setAccessible(true);
        	        SecurityRequestWrapper secRequestObject = (SecurityRequestWrapper)secReqConstructor.newInstance(wrappedRequest);
        	        SecurityUtil.setCSRFCookie(secRequestObject ,wrappedResponse);
        		}
        		catch (Exception e){
        			throw new SecurityException("Exception while setting security filter request");
        		}
				// The forward uses the original response, so cookies the target sets are not added
				// to the captured list or map.
				request.getRequestDispatcher(url).forward(wrappedRequest,response);

				if(url.contains("api/json/report")){
                    /*Generating Audit Log for the Report Access, Export and Generate*/
                    Long activityTypeId = -1L;
                    if(url.contains("getReportInputParams")) {
                        activityTypeId = HDTAuditHandler.ACCESS;
                    }else if(url.contains("generateReport")){
                        activityTypeId = HDTAuditHandler.GENERATE;
                    }else if(url.contains("exportReport")){
                        activityTypeId = HDTAuditHandler.EXPORT;
                    }
                    String ipAddress = wrappedRequest.getRemoteAddr();
                    if(activityTypeId.longValue() != -1L && ipAddress != null) {
                        JSONObject jsonObject = null;

                        // Activity id 4 reads the JSONString parameter. Every other id reads
                        // params, and id 1 also unwraps inputParams when present.
                        if(activityTypeId.longValue() == 4L){
                            jsonObject = new JSONObject(wrappedRequest.getParameter("JSONString"));
                        }else {
                            jsonObject = new JSONObject(wrappedRequest.getParameter("params"));
                            if (jsonObject != null && jsonObject.has("inputParams") && activityTypeId.longValue() == 1L) {
                                jsonObject = jsonObject.getJSONObject("inputParams");
                            }
                        }
						// The forward has already run when this code executes. A missing reportId
						// or report row throws after the response may be committed, and in that
						// case no error status is sent.
						Long reportId = jsonObject.getLong("reportId");
						Criteria criteria = new Criteria(Column.getColumn("REPORTS", "REPORT_ID"), reportId, QueryConstants.EQUAL);
						DataObject dob = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("REPORTS", criteria);
						Row row = dob.getFirstRow("REPORTS");
						String reportName=row.get("REPORT_NAME").toString();
                        JSONObject activity = new JSONObject();
                        activity.put("HDT_ACTIVITY_TYPE_ID", activityTypeId);
                        activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
                        activity.put("ORGANIZATION_ID", jsonObject.getLong("orgId"));
                        activity.put("MESSAGE", reportName);
                        activity.put("CLIENT_IP", ipAddress);
                        activity.put("STATUS", ResourceBundleMgr.getInstance().getBundle(wrappedRequest).getString("erp.delegation.hdt_audit.success"));
                        HDTAuditHandler.updateHDDAudit(activity,false);
                    }
                }
			}
			else if(operation!=null && operation.equalsIgnoreCase("getReportsList")){
				
				// The task status is read before the organization check, even though the check can
				// end the request first.
				String taskStatus=TaskGatheringStatus.getTaskStatus(OrgSettingsUtil.getDefaultOrgId(),"Essential Data Gathering");				
				if(!OrgSettingsUtil.checkIfOrganizationExists()) {
					CommonUtil.setResponseText(response, "00005003");
	                return null;
				}
				else if(taskStatus !=null && taskStatus.equals("PROCESSED")) {
					JSONArray reportsList=new JSONArray();
					JSONArray otherReports=new JSONArray();
					ResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);	
					// Both arrays are filled by the handler. Only the "Custom Reports" entries
					// from otherReports are appended, and they are added after the compliance
					// filter, so that filter never touches them.
					LeftTreeHandler.getCommonReportCategories(reportsList, otherReports, "reports", request, rb);
					filterComplianceReports(reportsList);
					for(int i=0;i<otherReports.length();i++) {
						// An entry in otherReports without NAME gives null here, which throws and
						// ends as a 500.
						if(otherReports.getJSONObject(i).optString("NAME", null).equalsIgnoreCase("Custom Reports")) {
							reportsList.put(otherReports.getJSONObject(i));
						}
					}
					updateReportsList(reportsList,null);
					CommonUtil.setResponseText(response, reportsList.toString());
					return null;
				}
				else {
					CommonUtil.setResponseText(response, "00005004");
					return null;
				}
			}
            else if(operation != null && operation.equalsIgnoreCase("getComplianceData")) {
                // Both compliance operations receive loginId, which is resolved from the user
                // above. The URL and resource branches take precedence over them.
                Log360ComplianceReportsHandler.getReportData(request,response,loginId);
            }
			else if(operation != null && operation.equalsIgnoreCase("exportComplianceData")){
                Log360ComplianceReportsHandler.exportFromReportsForLog360(request, response, loginId);
            }
        }
		catch (Exception ex)
		{
			ex.printStackTrace();
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} 
        return null;
       
    }
    

	/**
	 * Only categories named "Compliance", in any case, are changed: in each REPORT_LIST group,
	 * LIST is rebuilt without the entries that carry REPORTLINK. A category without NAME throws,
	 * which is printed, and the categories after it are left unfiltered.
	 */
	private void filterComplianceReports(JSONArray reportsList) {
		try {
			for(int i=0;i< reportsList.length();i++){
				JSONObject reportCategory = reportsList.getJSONObject(i);
				if(reportCategory.optString("NAME",null).equalsIgnoreCase("Compliance")) {
					JSONArray complianceReports = reportCategory.getJSONArray("REPORT_LIST");
					for(int j=0;j<complianceReports.length();j++) {
						JSONArray modifiedComplianceReports = new JSONArray();
						JSONObject complianceReport = complianceReports.getJSONObject(j);
						JSONArray reports = complianceReport.getJSONArray("LIST");
						for(int k=0;k<reports.length();k++) {
							JSONObject report = reports.getJSONObject(k);
							if(!report.has("REPORTLINK")) {
								modifiedComplianceReports.put(report);
							}
						}
						complianceReport.put("LIST",modifiedComplianceReports);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The tree is walked recursively. A node that already has LIST passes its SUB_CATEGORY_ID down
	 * as menuID. A REPORT_LIST is renamed to LIST and its children get a null menuID. Leaf reports
	 * receive REPORT_ID from MODEL_ID and the inherited MENU_ID.
	 */
	private static void updateReportsList(JSONArray reportsList,Long menuID) {
    	try {
    		for(int i=0;i< reportsList.length();i++){
    			JSONObject report = reportsList.getJSONObject(i);
    			// Putting the value back leaves an existing NAME as it is. With org.json, putting
    			// null removes the key, so a missing NAME stays missing.
    			report.put("NAME",report.optString("NAME",null));
    			
    			if(report.has("LIST")){
    				JSONArray list = (JSONArray)report.remove("LIST");
    				report.put("LIST",list);
    				// A node with LIST but no SUB_CATEGORY_ID throws a JSONException here, which
    				// stops the whole walk.
    				updateReportsList(list,report.getLong("SUB_CATEGORY_ID"));
    			}
    			else if(report.has("REPORT_LIST")){
    				JSONArray list = (JSONArray)report.remove("REPORT_LIST");
    				report.put("LIST",list);
    				updateReportsList(list,null);
    			}
    			else{
    				report.put("REPORT_ID",report.get("MODEL_ID"));
    				// A null menuID removes MENU_ID, so leaves under a REPORT_LIST carry no
    				// MENU_ID.
    				report.put("MENU_ID",menuID);
    				if(report.has("ROUTE")) {
    					// Every ".report" text in the route is removed, so "audit/logon.report"
    					// becomes "audit/logon".
    					report.put("ROUTE",report.optString("ROUTE",null).replace(".report", ""));
    				}
    			}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
    }
    

}
