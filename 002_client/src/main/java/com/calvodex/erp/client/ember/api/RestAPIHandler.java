/*
 * Routes REST calls under /exchange/api/json or /exchange/api/xml to handler methods named in the
 * ERPRestApiMapping table. The handlers are found by reflection. One lazily created instance
 * builds two maps in its constructor. The first links each URL path to a handler object and
 * Method. The second links each ADS API id to its actions and the roles that hold them. execute
 * strips the API prefix and looks up the mapping. It then applies the session, permission, XSS,
 * demo and admin gates in that order, and finally invokes the handler. It returns a status code
 * and leaves sending it to the caller. isAllowed pulls an organization, forest, tenant or report
 * id out of JSON request parameters. It checks that id against TechnicianUtil's delegation maps
 * and the session's ERPAuthObject.
 */
package com.calvodex.erp.client.ember.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.migration.MigrationSchedulerList;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TechnicianUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RestAPIHandler {
	//singleton pattern
	private static volatile RestAPIHandler instance = null;
	private static final Logger ERP_LOGGER = Logger.getLogger("ERPLogger");
	/**
	 * Keyed by URL path with the API prefix removed, e.g. "/admin/getReportSettings". Each value
	 * holds the handler object, its Method, TAB_NAME and MODIFY_OPERATION, plus MENU_ID and
	 * ACTION_ID when the row has them. It is filled only by the constructor.
	 */
	private Hashtable<String, Hashtable<String, Object>> apiMapping = new Hashtable<String, Hashtable<String, Object>>();
	/**
	 * API id to action id to the role ids holding that action. An API with no actions maps to an
	 * empty map, and isAdsApiDelegated treats that as open to every role.
	 */
	private Hashtable<Long, HashMap<Long, ArrayList<Long>>> adsApiMapping = new Hashtable<Long, HashMap<Long, ArrayList<Long>>>();
	
	private static final String CLASS_INSTANCE = "CLASS_INSTANCE";
	private static final String METHOD_INSTANCE = "METHOD_INSTANCE";
	private static final String GET_INSTANCE_METHOD = "getInstance";
	/**
	 * Set when the build architecture string contains "32". isAllowed then refuses every migration
	 * URL.
	 */
	private boolean is32Bit = false;
	/**
	 * Double-checked locking takes the class lock only while no instance exists. Later calls
	 * return the field without locking.
	 */
	public static RestAPIHandler getInstance(){
		if(instance==null){
			synchronized (RestAPIHandler.class) {
				if(instance == null){
					instance = new RestAPIHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * The two maps are built in order, and each init method catches its own exceptions. A failure
	 * in one leaves that map partial but does not stop the other. If getBuildArchitecture throws,
	 * is32Bit stays false.
	 */
	private RestAPIHandler(){
		try{
			initializeERPAPIMap();
			initializeADSAPIMap();
			is32Bit= CommonUtil.getBuildArchitecture().contains("32");
		}
		catch(Exception c){
			ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::Exception while initializing RestAPI map", c);
		}
	}

	private void initializeERPAPIMap() {
		try {
			TechnicianUtil.setDelegationCheckDetails();
			DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPRestApiMapping", (Row)null );

			Iterator iterator = dataObject.getRows("ERPRestApiMapping");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				try {

				String urlPath = (String)row.get("URL_PATH");
				String className = (String)row.get("CLASS_NAME");
				String methodName =  (String)row.get("METHOD_NAME");
				// Unboxed directly, so a null IS_MODIFY_ACTION throws and the row is skipped.
				boolean modifyOperation = (boolean)row.get("IS_MODIFY_ACTION");

				// Each mapped class must expose a public getInstance() with no arguments, and the
				// named method must take (HttpServletRequest, HttpServletResponse). A row that
				// fails this is logged and skipped; the rows after it are still mapped.
				Class clas = Class.forName(className);
				Class[] argTypes = new Class[]{};
				Method getInstanceMethod = clas.getMethod(GET_INSTANCE_METHOD, argTypes);
				// getInstance is static, so Java ignores the receiver passed to invoke. The class
				// object only fills that argument.
				Object obj = getInstanceMethod.invoke(clas);

				argTypes = new Class[] {HttpServletRequest.class, HttpServletResponse.class};
				// The Method is resolved once here, so each request only pays for invoke and not
				// for the lookup.
				Method executionMethod = clas.getMethod(methodName, argTypes);

				Hashtable<String, Object> mappingInfo = new Hashtable<String, Object>();
				mappingInfo.put(CLASS_INSTANCE, obj);
				mappingInfo.put(METHOD_INSTANCE, executionMethod);
				mappingInfo.put("TAB_NAME", row.get("TAB_NAME"));
				mappingInfo.put("MODIFY_OPERATION", modifyOperation);
				Object menuId = row.get("MENU_ID");
				Object actionId = row.get("ACTION_ID");
				// Hashtable rejects null values, so MENU_ID and ACTION_ID are stored only when
				// present. execute then reads them back as possibly null.
				if(menuId!=null) {
					mappingInfo.put("MENU_ID", menuId);
				}
				if(actionId!=null) {
					mappingInfo.put("ACTION_ID", actionId);
				}
				// A later row with the same URL_PATH replaces the earlier mapping.
				apiMapping.put(urlPath, mappingInfo);
				} catch (Exception rowEx) {
					ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::initializeERPAPIMap() Exception while mapping " + row.get("URL_PATH"), rowEx);
				}
			}
			ERP_LOGGER.log(Level.INFO, " ERP Rest API map initialized in RestAPIHandler");
		} catch (Exception ex) {
			ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::initializeERPAPIMap() Exception while initializing ERP RestAPI map - ", ex);
		}
	}

	private void initializeADSAPIMap() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProductAPIs"));
			// LEFT JOINs keep APIs that have no actions and actions that have no roles. Those
			// become empty maps or lists instead of vanishing.
			sq.addJoin(new Join("ADSProductAPIs", "ADSActionVsAPI", new String[]{"API_ID"}, new String[]{"API_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ADSActionVsAPI", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));

			sq.addSelectColumn(Column.getColumn("ADSProductAPIs", "API_ID"));
			sq.addSelectColumn(Column.getColumn("ADSActionVsAPI", "API_ID"));
			sq.addSelectColumn(Column.getColumn("ADSActionVsAPI", "ACTION_ID"));
			sq.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ACTION_ID"));
			sq.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ROLE_ID"));

			DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistenceLite().get(sq);

			Iterator iterator = dataObject.getRows("ADSProductAPIs");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();

				// API_ID on the ADSProductAPIs row is the outer key. The inner loops filter the
				// already fetched DataObject by API_ID and then by ACTION_ID, reusing the row
				// variable.
				Long apiId = (Long) row.get("API_ID");

				HashMap<Long, ArrayList<Long>> actionVsRoles = new HashMap<Long, ArrayList<Long>>();
				Iterator itr =dataObject.getRows("ADSActionVsAPI", new Criteria(Column.getColumn("ADSActionVsAPI", "API_ID"), apiId, QueryConstants.EQUAL));
				while(itr.hasNext()) {
					row = (Row) itr.next();

					Long actionId = (Long) row.get("ACTION_ID");

					ArrayList<Long> roleIds = new ArrayList<Long>();

					Iterator itr1 =dataObject.getRows("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), actionId, QueryConstants.EQUAL));
					while(itr1.hasNext()) {
						row = (Row) itr1.next();
						Long roleId = (Long) row.get("ROLE_ID");
						roleIds.add(roleId);
					}
					actionVsRoles.put(actionId, roleIds);
				}

				// put replaces any earlier entry for this API id. On reinitialization, ids no
				// longer returned by the query keep their previous entries because the map is not
				// cleared.
				adsApiMapping.put(apiId, actionVsRoles);
			}
			ERP_LOGGER.log(Level.INFO, "  ADSProductAPI map initialized in RestAPIHandler");
		} catch (Exception ex) {
			ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::initializeADSAPIMap() Exception while initializing ADSAPI map - ", ex);
		}
	}
	
	/**
	 * Rebuilds the ADS map from the current tables. The ERP URL map is untouched, so new
	 * ERPRestApiMapping rows need a new instance.
	 */
	public void reInitializeADSAPIMap() {
		ERP_LOGGER.log(Level.INFO, "  ADSProductAPI map reInitialization starts in RestAPIHandler");
		initializeADSAPIMap();
		ERP_LOGGER.log(Level.INFO, "  ADSProductAPI map reInitialization completed in RestAPIHandler");
	}

	/**
	 * Each gate sets errCode before throwing. The catch keeps that code and only turns a still-200
	 * value into 500. An unmapped path returns 404 without throwing. The handler's own exceptions
	 * arrive wrapped by Method.invoke and also give 500.
	 */
	public int execute(HttpServletRequest request, HttpServletResponse response){
		int errCode = HttpServletResponse.SC_OK;
		// Only the first match is replaced. For example,
		// "/exchange/api/json/admin/getReportSettings" becomes "/admin/getReportSettings", the
		// form used as apiMapping keys.
		String urlPath = request.getRequestURI().replaceFirst("/exchange/api/(json|xml)/","/");
		try{	
			HttpSession session = request.getSession();
			String ssoId = (String) session.getAttribute("JSESSIONIDSSO");
			// getSession creates a session if none exists, so the login check rests on the
			// JSESSIONIDSSO attribute rather than on session existence.
			if(ssoId == null) {
				errCode = HttpServletResponse.SC_UNAUTHORIZED;
				throw new Exception("Session expired for "+urlPath);
			}
			Hashtable<String, Object> mappingInfo = apiMapping.get(urlPath);
			if(mappingInfo!=null) {
				String tabName = (String)mappingInfo.get("TAB_NAME");
				String menuId = null; 
				String actionId = null;
				if(mappingInfo.get("MENU_ID") != null) {
					menuId = mappingInfo.get("MENU_ID").toString();
				}
				if(mappingInfo.get("ACTION_ID") != null) {
					actionId = mappingInfo.get("ACTION_ID").toString();
				}
				
				// isAllowed receives the request and reads the full URI itself, not the stripped
				// urlPath.
				if(!isAllowed(request, menuId, actionId)) {
					// Access denied
					errCode = 420;
					throw new Exception("ACCESS DENIED for "+urlPath);
				}
				// A single parameter value flagged by stripXSS rejects the whole request.
				if(isXSSAffected(request)){
					// Prohibited access
					errCode = HttpServletResponse.SC_FORBIDDEN;
					throw new Exception("PROHIBITED ACCESS for "+urlPath);
				}
				// MODIFY_OPERATION is stored for every mapped row, so the unboxing cast has a
				// value here.
				if(LicenseUtil.isDemo() && (boolean)mappingInfo.get("MODIFY_OPERATION")) {
					// Prohibited access
					errCode = 430;
					throw new Exception("Demo Access denied for "+urlPath);
				}
				// For the admin tab, ERP role id 1 or the "log360" role passes. Otherwise the ADS
				// role must hold REPORT_SETTINS for the two report-settings paths, or ADMIN for
				// any other admin path.
				if(tabName.equalsIgnoreCase("admin")) {
					ERPAuthObject authObject =(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
					Long roleId=authObject.getRoleId();
					String log360Role="log360";
					boolean isAdminUser=false;
					boolean isLog360User=false;
					// roleId is a Long, so this compares the unboxed value. A role id of 1 marks
					// the user as admin.
					if(roleId==1){
						isAdminUser=true;
					}
					else if(roleId==UserHandler.getRoleId(log360Role)){
						isLog360User=true;
					}
					if(urlPath.equalsIgnoreCase("/admin/getReportSettings") || urlPath.equalsIgnoreCase("/admin/setReportSettings")) {
						if(!(HDTRoleHandler.isActionNameAvailable("REPORT_SETTINS",authObject.getADSRoleId())) && !isAdminUser && !isLog360User){
							// Access denied
							errCode = 420;
							throw new Exception("ACCESS DENIED for "+urlPath);
						}
					}
					else {
						if(!(HDTRoleHandler.isActionNameAvailable("ADMIN",authObject.getADSRoleId())) && !isAdminUser && !isLog360User) {
							errCode = 420;
							throw new Exception("ACCESS DENIED for "+urlPath);
						}
					}
				}
				
				// The user locale is copied to the session property once per HTTP session. If the
				// credential's session id is -1, the flag stays unset and the copy is tried again
				// on the next request.
				if(session.getAttribute("IS_LOCALE_SET")== null){
					Long sessionId = AuthUtil.getUserCredential().getSessionId();
					if(sessionId != -1){
						com.calvodex.erp.server.util.CommonUtil.setSessionProperty(sessionId, "USER_LOCALE", session.getAttribute("USER_LOCALE").toString());
						session.setAttribute("IS_LOCALE_SET", true );
					}
				}	
				Object obj = mappingInfo.get(CLASS_INSTANCE);
				Method executionMethod = (Method)mappingInfo.get(METHOD_INSTANCE);

				ERP_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(),executionMethod.getName()});
				// a handler that answers with the forward "result" leaves its answer in the request attribute RESPONSE
				if ("result".equals(executionMethod.invoke(obj, request, response)) && request.getAttribute("RESPONSE") != null) {
					response.getWriter().print(request.getAttribute("RESPONSE"));
				}
			}
			else {
				ERP_LOGGER.log(Level.FINE, "RestAPI unavailable for - "+urlPath);
				errCode = HttpServletResponse.SC_NOT_FOUND;
			}
		}
		catch(Exception e){
			ERP_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI - ", e);
			// Codes set by a gate before throwing, such as 401 or 403, are kept.
			if(errCode == HttpServletResponse.SC_OK) {
				errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
		}
		return errCode;
	}

	/**
	 * Checks run in a fixed order and the first decisive check returns, so reordering changes who
	 * is admitted. Any exception inside the try denies access. The login-name lookup sits before
	 * the try, so a failure there reaches execute and gives 500.
	 */
	public boolean isAllowed(HttpServletRequest request, String menuId, String actionId) {
		boolean allowed = true;
		JSONObject jsonObject = null;
		String reportId=null;
		String url=request.getRequestURI();
		String loginName = AuthUtil.getUserCredential() == null ? request.getUserPrincipal().getName() : AuthUtil.getUserCredential().getLoginName();
		Long loginId = UserHandler.getLoginId(loginName);
		try{
			if(is32Bit && url.startsWith("/exchange/api/json/migration")) {
				return false;
			}
			// An ACTION_ID mapping needs at least one ADSRoleVsActions row pairing that action
			// with the session's ADS role. Passing this check does not end the method; the
			// delegation checks below still apply.
			if(actionId != null) {
				HttpSession session = request.getSession();
				ERPAuthObject authObject =(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
				Long roleId = null;
				if(authObject != null) {
					roleId = authObject.getADSRoleId();
				}
				Criteria roleActionCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), actionId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
				int count = com.calvodex.erp.server.util.CommonUtil.getCount("ADSRoleVsActions", roleActionCriteria);
				if (count <= 0) // unauthorized
				{
					 return false;
				}
				allowed = true;
			}
			// With "HOME", isLimitedTechnicianAuthorization returns false, so the result here
			// equals the HOME action check.
			if(url.contains("pinToDashboard") || url.contains("getPinToDashboardDetails") ) {
				return HDTRoleHandler.isActionNameAvailable("HOME", ((ERPAuthObject)request.getSession().getAttribute("ERP_AUTH_OBJ")).getADSRoleId()) && (!isLimitedTechnicianAuthorization("HOME", ((ERPAuthObject)request.getSession().getAttribute("ERP_AUTH_OBJ")).getADSRoleId()));
			}else if(url.contains("importInternalDomains") || url.contains("json/admin/downloadFile")) {
				return HDTRoleHandler.isActionNameAvailable("PRODUCT_SETTINGS", ((ERPAuthObject)request.getSession().getAttribute("ERP_AUTH_OBJ")).getADSRoleId());
			}
			// Both delegation maps are keyed by the login id as a string. A list whose first entry
			// is "All Forests" or "All Organizations" means no restriction.
			ArrayList orgList = TechnicianUtil.orgDelegatedMap.get(loginId+"");
			ArrayList forestList = TechnicianUtil.forestDelegatedMap.get(loginId+"");
			JSONObject forestJsonValue = new JSONObject();
			String forestId= null;
			// The forest id is read from the params or JSONString parameter, under FOREST_ID or
			// forestId. A non-string value fails the cast and denies access.
			if(request.getParameterMap().containsKey("params")){
				forestJsonValue = new JSONObject(request.getParameter("params"));
			}else if(request.getParameterMap().containsKey("JSONString")){
				forestJsonValue = new JSONObject(request.getParameter("JSONString"));
				}
			if(forestJsonValue.has("FOREST_ID")) {
				forestId = (String)forestJsonValue.get("FOREST_ID");
			}else if(forestJsonValue.has("forestId")) {
				forestId = (String)forestJsonValue.get("forestId");
			}
			
			// A technician with no forest list is refused only when the request names a forest. A
			// restricted list passes when the forest's name matches one of its entries, ignoring
			// case.
			if(forestList != null && forestList.size() > 0 && !forestList.get(0).equals("All Forests")) {
				if(forestId != null) {
					Criteria crit = new Criteria(Column.getColumn("SkypeForest","FOREST_ID"),forestId,QueryConstants.EQUAL);
					if(!isDelegated(forestList, TechnicianUtil.forestObject, crit,"SkypeForest","FOREST_NAME")) {
						return false;
					}
				}
			}else if(forestList == null && forestId != null){
				return false;
			}
			// The org id comes from the first matching source in this chain. For example, a body
			// with both orgId and ACCOUNT_ID uses orgId. An id of 0 means none was found.
			JSONObject jsonValue = new JSONObject();
			int orgId = 0 ;
			if(request.getParameterMap().containsKey("queryParams")){
				jsonValue = new JSONObject(request.getParameter("queryParams"));
			}else if(request.getParameterMap().containsKey("JSONString")){
					jsonValue = new JSONObject(request.getParameter("JSONString"));
				}
				else if(request.getParameterMap().containsKey("params")){
					jsonValue = new JSONObject(request.getParameter("params"));
				}
				else if(request.getParameterMap().containsKey("PARAMS")){
					jsonValue = new JSONObject(request.getParameter("PARAMS"));
				}
				else if(request.getParameterMap().containsKey("REQUEST_DETAILS")){
					jsonValue = new JSONObject(request.getParameter("REQUEST_DETAILS"));
				}
			if(jsonValue.has("orgId")){
				orgId = Integer.parseInt(jsonValue.get("orgId").toString());
			} else if(jsonValue.has("selectedOrgId")){
				orgId = Integer.parseInt(jsonValue.get("selectedOrgId").toString());
			} 
			else if(jsonValue.has("orgID")){
				orgId = Integer.parseInt(jsonValue.get("orgID").toString());
			} else if(url.startsWith("/exchange/api/json/migration/matchSearchValue")) {
				// The migration search also copies targetID into O365_ACCOUNT_ID, so the tenant
				// check below applies to it.
				orgId = jsonValue.getInt("sourceID");
				jsonValue.put("O365_ACCOUNT_ID", jsonValue.optLong("targetID")) ;
			}else if(jsonValue.has("selectedDomainId")){
				int domainId = Integer.parseInt(jsonValue.get("selectedDomainId").toString());
				// A domain unknown to the cached domain table gives 0, and the organization check
				// is then skipped.
				orgId = getOrgId(domainId);
			}else if(jsonValue.has("ACCOUNT_ID")){
				orgId = Integer.parseInt(jsonValue.get("ACCOUNT_ID").toString());
			}else if(jsonValue.has("inputParams")){
			 if(jsonValue.getJSONObject("inputParams").get("orgId") != null) {
					orgId = Integer.parseInt(jsonValue.getJSONObject("inputParams").get("orgId").toString());
				}
			}else if(jsonValue.has("SERVER_ID")){
			  orgId = Math.toIntExact(ExchangeServerUtil.getOrgID(jsonValue.getLong("SERVER_ID"),null));
			}else if(jsonValue.has("serverID")){
			  orgId = Math.toIntExact(ExchangeServerUtil.getOrgID(jsonValue.getLong("serverID"),null));
			}else if(jsonValue.has("serverId")){
			  orgId = Math.toIntExact(ExchangeServerUtil.getOrgID(jsonValue.getLong("serverId"),null));
			}else if(url.startsWith("/exchange/api/json/reportscheduling/downloadReport")){
			  orgId = Integer.parseInt(ScheduleUtil.getScheduleOrgIdByAuditId(jsonValue.optJSONObject("InputParams", new JSONObject()).optLong("auditId")));
			}else if(url.contains("api/json/taskscheduling") && jsonValue.has("scheduleId")){
				orgId = Integer.parseInt(ScheduleUtil.getScheduleOrgId(jsonValue.optLong("scheduleId"), "ScheduleInfo"));
			}else if(url.contains("api/json/reportscheduling") && (jsonValue.has("scheduleId") || request.getParameterMap().containsKey("scheduleId") )){
				// A scheduleId of 0 or absent in the JSON falls back to the scheduleId request
				// parameter.
				Long schId = jsonValue.optLong("scheduleId", 0) == 0 ? Long.parseLong(request.getParameter("scheduleId")) : jsonValue.optLong("scheduleId");
				String organizationId = ScheduleUtil.getScheduleOrgId(schId, "ScheduleInfo");
				// ScheduleInfo is tried first, and ReportScheduler is used when it has no
				// organization for the schedule.
				if(organizationId == null) {
					orgId = Integer.parseInt(ScheduleUtil.getScheduleOrgId(schId, "ReportScheduler"));
				}else {
					orgId = Integer.parseInt(organizationId);
				}
			}else if((url.contains("api/json/admin/getScheduleDetails") || url.contains("api/json/admin/toggleScheduleStatus")) && jsonValue.has("scheduleID")){
				  orgId = Integer.parseInt(ScheduleUtil.getScheduleOrgId(jsonValue.optLong("scheduleID"), "ReportScheduler"));
			}else if((url.contains("api/json/admin/scheduleAction") || url.contains("api/json/admin/reportStatusToggleAction") || url.contains("api/json/admin/deleteReportAction")) && (jsonValue.has("monitorId") || (jsonValue.has("monitorID")))){
			  orgId = Math.toIntExact(AuditReportConfigView.getOrganizationId(jsonValue.optLong("monitorId", jsonValue.optLong("monitorID"))));
			}else if((url.contains("api/json/admin/deleteSchedule")) && (jsonValue.has("monitorID")) ){
				orgId = Math.toIntExact(AuditReportConfigView.getOrganizationId(jsonValue.optLong("monitorID")));
			}
			// Any request carrying O365_ACCOUNT_ID must name a tenant in the session's delegated
			// tenants.
			if(jsonValue.has("O365_ACCOUNT_ID")) {
				ERPAuthObject erpAuthObject = (ERPAuthObject) request.getSession().getAttribute("ERP_AUTH_OBJ");
			    ArrayList<Long> delegatedTenant = erpAuthObject.getDelegatedTenants();

				if(!delegatedTenant.contains(jsonValue.getLong("O365_ACCOUNT_ID"))) {
					return false;
				}
			}
			// When a technician is added or edited, every organization or tenant assigned must
			// already be delegated to the caller. This does not apply if the caller holds all
			// organizations or all accounts.
			if(url.startsWith("/exchange/api/json/admin/addOrUpdateUser")){
				ERPAuthObject erpAuthObject = (ERPAuthObject) request.getSession().getAttribute("ERP_AUTH_OBJ");
			    ArrayList<String> delegatedOrgGuids = erpAuthObject.getDelegatedOrganizationGuid();
			    ArrayList<String> delegatedTenantNames = erpAuthObject.getDelegatedTenantName();
			    if (jsonValue.has("delegatedOrganizations") && !(delegatedOrgGuids.contains("All Organizations"))) {
			        JSONObject selectedOrgs = jsonValue.getJSONObject("delegatedOrganizations");
			        
			        for (Object value : selectedOrgs.toMap().values()) {
			            if (!delegatedOrgGuids.contains(String.valueOf(value))) {
			                return false;
			            }
			        }
			    }
				if (jsonValue.has("delegatedTenants") && !(delegatedTenantNames.contains("o365.admin.technicians.delegated_object.all_accounts"))) {
			        JSONObject selectedTenants = jsonValue.getJSONObject("delegatedTenants");
			        
			        for (Object value : selectedTenants.toMap().values()) {
			            if (!delegatedTenantNames.contains(String.valueOf(value))) {
			                return false;
			            }
			        }
			    }
			}
			// Same rule as the forest check, applied to the resolved org id by matching ORG_NAME.
			if(orgList != null && orgList.size() > 0 && !orgList.get(0).equals("All Organizations")) { 
				if(orgId != 0) {
					Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
					if(!isDelegated(orgList, TechnicianUtil.orgObject, crit,"Organizations","ORG_NAME")) {
						return false;
					}
				}
			}else if(orgList == null && orgId != 0){
				return false;
			}if(url.equalsIgnoreCase("/exchange/api/json/report/getReportData")||url.equalsIgnoreCase("/exchange/api/json/report/getReportInputParams")||url.equalsIgnoreCase("/exchange/api/json/monitor/getReportInputParams")||url.equalsIgnoreCase("/exchange/api/json/audit/getReportInputParams"))
			{	
				if(request.getParameterMap().containsKey("JSONString")){
					jsonObject = new JSONObject(request.getParameter("JSONString"));
				}
				if(jsonObject != null && jsonObject.has("reportId")) { 
					reportId= jsonObject.optString("reportId", null); 
				}
				HttpSession session = request.getSession();
				ERPAuthObject authObject =(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
				ArrayList delagatedReports = authObject.getDelgatedReports();
				delagatedReports.addAll(ReportSchedulerList.getDelegatedCustomReports(authObject.getDelgatedCategories()));
				if(delagatedReports.contains(Long.parseLong(reportId)))
				{			
					return true;
				}
				else if( !reportId.equals("-1"))
				{
					return false;
				}
				return allowed;
			}
			else if(url.contains("/exchange/api/json/migration/")) {
				if(!(HDTRoleHandler.isActionNameAvailable("MIGRATION", ((ERPAuthObject)request.getSession().getAttribute("ERP_AUTH_OBJ")).getADSRoleId()))) {
					return false;
				}
				if(url.startsWith("/exchange/api/json/migration/enableDisableMigration") || url.startsWith("/exchange/api/json/migration/deleteMigrationSchedule") || url.startsWith("/exchange/api/json/migration/editMigrationSchedule")) {
					if(jsonValue.has("scheduleID") || jsonValue.has("scheduleId")) {
						Long schID = jsonValue.has("scheduleID") ? jsonValue.getLong("scheduleID") : jsonValue.getLong("scheduleId");
						HttpSession session = request.getSession();
						ERPAuthObject authObject =(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
						return MigrationSchedulerList.isMigrationScheduleDelegated(schID, authObject.getDelgatedOrganizations(), authObject.getDelegatedTenants());
					}else {
						return false;
					}
				}
				return allowed;
			}
			// A mapped menu must be among the session's delegated menus. getAuditConfiguration is
			// admitted before that check when auditing is not yet configured for selectedOrgId.
			if(menuId!=null)
			{
				HttpSession session = request.getSession();
				ERPAuthObject authObject =(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
				JSONObject json = new JSONObject();
				if(url.contains("/admin/getAuditConfiguration")) {
					if(request.getParameterMap().containsKey("queryParams")){
						json = new JSONObject(request.getParameter("queryParams"));
					}
					boolean isAuditConfigured = EventLogServerDBHandler.isAlreadyConfigured(Long.parseLong(json.get("selectedOrgId").toString()));
					if(!isAuditConfigured) {
						return true;
					}
				}
				ArrayList delegatedMenus = authObject.getDelgatedMenus(); 
				if(!delegatedMenus.contains(Long.parseLong(menuId))){
					return false;
				}
				return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		// Reached only when no check returned, for example with no ACTION_ID, no MENU_ID and no
		// delegation restriction that applied.
		return allowed;
	}

	/**
	 * Maps a domain id to its organization using the cached TechnicianUtil domain table. It
	 * returns 0 when the table is empty, the domain is absent, or the lookup throws.
	 */
	private int getOrgId(int domainId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Domains","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			if(TechnicianUtil.domainOrgObject.isEmpty()){
				return 0;
			}
			Row r = TechnicianUtil.domainOrgObject.getRow("Domains", crit);
			if(r==null){
				return 0;
			}
			return ((Long)r.get("ORG_ID")).intValue();
		}
		catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Finds the row matching crit in the cached DataObject and reads the name column. It returns
	 * true if any delegated entry equals that name, ignoring case. An empty object, no matching
	 * row or an exception gives false.
	 */
	public boolean isDelegated(ArrayList delegatedList, DataObject obj, Criteria crit, String tableName, String columnName)
	{
		try{	
			if(!obj.isEmpty()){	
				Row r = obj.getRow(tableName, crit);
				if(r!=null){
					String orgName=(String)r.get(columnName);
					for (int i = 0; i < delegatedList.size(); i++) {
						String delgaionName = (String) delegatedList.get(i);
					 	if(delgaionName.equalsIgnoreCase(orgName)) { 
					 		return true; 
					 	}
				 	}
					return false; 
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Every value of every parameter is checked, and the first value flagged by stripXSS returns
	 * true.
	 */
	public boolean isXSSAffected(HttpServletRequest req) throws IOException{
		Enumeration<String> parameterNames = req.getParameterNames();   
		while (parameterNames.hasMoreElements()) {      
			String paramName = parameterNames.nextElement();            
			String[] paramValues = req.getParameterValues(paramName);            
			if (paramValues != null) {                
				for (int i = 0; i < paramValues.length; i++) {                    
					String paramValue = paramValues[i]; 
					boolean xss = com.calvodex.erp.client.util.CommonUtil.stripXSS(paramValue);
					if(xss){
						return true;
					}
				}            
			}                
		}
		return false;
	}

	/**
	 * For example, if API 5 maps to {10: [2, 3]}, role 3 passes and role 4 fails. An API with an
	 * empty action map passes even for a null role.
	 */
	public boolean isAdsApiDelegated(Long apiId, Long roleId) {
		HashMap<Long, ArrayList<Long>> actionVsRoles = adsApiMapping.get(apiId);
		if(actionVsRoles.size()==0) {
			return true;
		}
		if(roleId == null) {
			return false;
		}
		for(Long actionId: actionVsRoles.keySet()) {
			ArrayList<Long> roleIds = actionVsRoles.get(actionId);
			if(roleIds.contains(roleId)) {
				return true;
			}
		}
	return false;
	}
	
	/**
	 * && binds tighter than ||. So this is true only for LICENSE with the Log360User role, or for
	 * TECHNICIANS under a server-based license with that role.
	 */
	private boolean isLimitedTechnicianAuthorization(String actionName,Long adsRoleId) {
		if(actionName.equals("LICENSE") && HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User") || actionName.equals("TECHNICIANS") && LicenseUtil.isErpServerBasedLicense() && HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User")) {
			return true;
		}
		return false;
	}
}
