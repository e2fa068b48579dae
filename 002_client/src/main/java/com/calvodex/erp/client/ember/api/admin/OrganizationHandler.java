/*
 * Serves the admin organization endpoints: listing, adding, modifying, fetching details, deleting,
 * choosing the default organization and renaming its display name. Each handler parses a JSON
 * string from the params parameter, calls OrgSettingsUtil, and writes JSON or a true/false string
 * through JsonResponse. The HTTP session is the shared state: the orgId attribute, stored as a
 * String, and the ERPAuthObject under ERP_AUTH_OBJ are updated by add, delete, default change and
 * rename, so later requests see the new selection and delegations. Write handlers build an
 * activity object for HDTAuditHandler.updateHDDAudit. Failures are usually answered with
 * errorMessage "Request failed" rather than thrown.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationHandler {

	protected static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * This field is volatile so that the double-checked locking in getInstance publishes a fully
	 * built instance.
	 */
	private volatile static OrganizationHandler instance = null;
	
	public static OrganizationHandler getInstance(){
		if(instance == null){
			synchronized (OrganizationHandler.class) {
				if(instance == null){
					instance = new OrganizationHandler();
				}
			}
		}
		return instance;
	}
	
	private OrganizationHandler(){
		
	}

	/**
	 * Actions performed during this method execution :
	 * Get the Active Directory Organization List..
	 *
	 */
	public void getOrgList(HttpServletRequest request, HttpServletResponse response){
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The organization list is looked up for the current login id taken from the AuthUtil
			// credential.
			Long loginid = AuthUtil.getUserCredential().getLoginId();
			JSONObject retVal = new JSONObject();

			List<Map<String, Object>> orgList = OrgSettingsUtil.getDelegatedOrgDetails(loginid);
			JSONArray orgArray = APIUtil.getInstance().listToJSONArray(orgList);
			retVal.put("orgList", orgArray);


			// colsList tells the client which row keys to show and gives their localized headings,
			// in the order OrgName, GC, DisplayName.
			JSONArray colsList = new JSONArray();
			JSONObject colsObj = new JSONObject();
			colsObj.put("COLUMNNAME" , "OrgName");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_organization_name")); 
			colsList.put(colsObj);
			colsObj = new JSONObject();
			colsObj.put("COLUMNNAME" , "GC");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_global_catalog_server")); 
			colsList.put(colsObj);
			colsObj = new JSONObject();
			colsObj.put("COLUMNNAME" , "DisplayName");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_display_name")); 
			colsList.put(colsObj);
			retVal.put("colsList", colsList);
			// gcName defaults to an empty string. It is filled from getGCName only when no
			// organization exists yet and the lookup returns non-null.
			retVal.put("gcName", "");

			boolean exists = OrgSettingsUtil.checkIfOrganizationExists();
			if( !exists ){
				String gc = OrgSettingsUtil.getGCName();
				if(gc!=null){
					retVal.put("gcName", gc);
				}
			}

			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			// Failures go back as a normal response with errorMessage set, not as an HTTP error
			// status.
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", "Request failed").toString());
		}

	}

	/**
	 * Actions performed during this method execution :
	 * add Active Directory organization..
	 * 
	 * @param request
	 * @param response
	 */
	public void addOrUpdateOrg(HttpServletRequest request, HttpServletResponse response) {
		JSONObject activity = new JSONObject();
		try{
			HttpSession session = request.getSession();
			JSONObject retVal = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_PRODUCT_SETTINGS);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));

			String userName = new String();
			String domainName = new String();
			
			String gcName = reqParams.optString("gcName", null);
			String userNameStr = reqParams.optString("userName", null);
			// An absent key gives false. A key that is present but not boolean-like makes
			// getBoolean throw.
			boolean  isLDAPSEnabled = reqParams.has("isLDAPSEnabled")?reqParams.getBoolean("isLDAPSEnabled"):false;
			if (userNameStr!= null) {
				int backSlashindex = userNameStr.indexOf("\\");
				if (backSlashindex != -1) {
					domainName = userNameStr.substring(0, backSlashindex);
					userName = userNameStr.substring(backSlashindex + 1);
				} else {
					userName = userNameStr;
				}
			}
			String pwd = reqParams.optString("pwd", null);

			String operation = reqParams.optString("operation", null);
			String statusMessage = null;
			String errorMessage = null;
			// The operation is matched ignoring case. A missing operation is null and throws here,
			// which ends in the "Request failed" reply.
			if (operation.equalsIgnoreCase("Add")) {
				errorMessage = OrgSettingsUtil.addOrganization(gcName, userName, pwd,domainName,isLDAPSEnabled);

				if (errorMessage == null) {
					statusMessage = rb.getString("erp.admin.orgSettings.addOrg.status_msg_successfully_added_the_organization");
					// An orgId already in the session is kept; only an empty session gets the
					// default organization id.
					if(session.getAttribute("orgId") == null){
						session.setAttribute("orgId", OrgSettingsUtil.getDefaultOrgId().toString());
					}
					// The session's auth object is refreshed so that later requests see the
					// delegation that includes the new organization.
					ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
					authObject.setDelgatedSkypeReports(authObject.getADSRoleId());
					authObject.setDelgatedOrganizations(1L);
					activity.put("STATUS", "Success");
				} else {
					// On Add, the error returned by addOrganization is a resource key that is
					// translated here, and the failure is recorded through updateOrgStatus.
					errorMessage = rb.getString(errorMessage);
					retVal.put("password", "");
					activity.put("STATUS", "Failed");
					OrgSettingsUtil.updateOrgStatus(operation,errorMessage);
				}
				activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED);
				activity.put("MESSAGE",  rb.getString("erp.delegation.activity_type.add_organization"));

				// The audit and synchronizeNow run after every Add, whether it succeeded or
				// failed.
				HDTAuditHandler.updateHDDAudit(activity,false);
				UserHandler.synchronizeNow("Domain Sync",false);

			} else if (operation.equalsIgnoreCase("Modify")) {

				// getBoolean throws if isPwdChanged is missing or not boolean, so a Modify request
				// must carry this key.
				reqParams.getBoolean("isPwdChanged");
				Long orgId = reqParams.getLong("orgId");
				activity.put("ORGANIZATION_ID", orgId);
				String orgName = reqParams.optString("orgName", null);
				errorMessage  = OrgSettingsUtil.updateOrganization(rb,orgId, gcName, userName, pwd,domainName,false,isLDAPSEnabled);

				if (errorMessage == null) {
					// The organization name is escaped before being appended, so "a<b>" becomes
					// "a&lt;b&gt;". On failure, the error from updateOrganization is used as the
					// status text as is, unlike Add, which translates it.
					statusMessage =  rb.getString("erp.admin.orgSettings.updateOrg.status_msg_successfully_updated_the_organization") + " - " + orgName.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

					activity.put("STATUS", "Success");
				} else {
					retVal.put("isPwdChanged", false);
					statusMessage = errorMessage;
					activity.put("STATUS", "Failed");
				}
				activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
				activity.put("MESSAGE",  rb.getString("erp.delegation.activity_type.modify_organization"));
				HDTAuditHandler.updateHDDAudit(activity,false);

			} else if (operation.equalsIgnoreCase("getOrgDetails")) {

				Long orgId = reqParams.getLong("orgId");

				Map<String, String> orgMap = OrgSettingsUtil.getOrganizationDetails(orgId);
				retVal.put("orgId", orgId);
				retVal.put("orgName", orgMap.get("OrgName"));

				// A stored user name of "-" means no credentials, and the client then gets empty
				// userName and pwd. The password is not returned in either case, and isPwdChanged
				// starts as false.
				if (orgMap.get("UserName").equalsIgnoreCase("-")) {
					retVal.put("userName", "");
					retVal.put("pwd", "");
				} else {
					retVal.put("userName", orgMap.get("UserName"));
				}
				retVal.put("isPwdChanged", false);
				retVal.put("gcName", orgMap.get("GC"));
				// The stored value is turned into a String first; only "true", in any letter case,
				// gives true.
				retVal.put("isLDAPSEnabled", Boolean.parseBoolean(orgMap.get("USE_LDAPS").toString()));
			}
			// getOrgDetails leaves both messages null. In org.json, putting a null value removes
			// the key, so they are absent from that reply.
			retVal.put("statusMessage", statusMessage);
			retVal.put("errorMessage", errorMessage);

			JsonResponse.getInstance().sendResponse(response, retVal.toString());

		}catch(Exception ex){
			// Errors are printed, and the client gets an error message in the response.
			ex.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", "Request failed").toString());
		}

	}

	/**
	 * Actions performed during this method execution :
	 * Delete Organization..
	 * 
	 * @param request
	 * @param response
	 */
	public void deleteOrg(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		JSONObject activity = new JSONObject();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject  obj  = new JSONObject();
			String statusMessage = null;	

			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_PRODUCT_SETTINGS);
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETED);
			activity.put("MESSAGE", rb.getString("erp.delegation.activity_type.delete_organization"));
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			// A missing or non-numeric orgId throws NumberFormatException, which leads to the
			// Failed audit below.
			Long orgId = new Long(reqParams.optString("orgId", null));
			activity.put("ORGANIZATION_ID", orgId);
			statusMessage = OrgSettingsUtil.deleteOrganization(rb,orgId);
			// If no default organization remains, the session orgId is cleared. If the deleted
			// organization was the session's, the session switches to the default. Otherwise the
			// session keeps its selection.
			String sessionOrgIdStr = (String)session.getAttribute("orgId");
			String deletedOrgIdStr = orgId.toString();
			Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
			if(defaultOrgId == null){
				session.setAttribute("orgId",null);
			}else{
				if(deletedOrgIdStr.equals(sessionOrgIdStr)){
					session.setAttribute("orgId",defaultOrgId.toString());
				}
			}

			// Delegations are refreshed after deletion, and the resulting list is passed on so the
			// dashboard containers match the remaining organizations.
			ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			authObject.setDelgatedOrganizations(1L);
			JSONArray delegatedOrganizations = new JSONArray(authObject.getDelgatedOrganizations());
			DashboardUtil.updateDashboardContainers("EXCHANGE_SERVER", delegatedOrganizations, null);

			obj.put("statusMessage", statusMessage);
			activity.put("STATUS", "Success");
			HDTAuditHandler.updateHDDAudit(activity,false);

			OrgSettingsUtil.updateOrgStatus("Delete",null);
			JsonResponse.getInstance().sendResponse(response, obj.toString());

		} catch (Exception ex) {
			// The nested try is there because put is declared to throw JSONException. A failure is
			// still audited as Failed before the error reply.
			try {
				activity.put("STATUS", "Failed");
				HDTAuditHandler.updateHDDAudit(activity,false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", "Request failed").toString());
		}
	}

	/**
	 * Actions performed during this method execution :
	 * Change the default organization from the organization settings page and update the session values..
	 * 
	 * @param request
	 * @param response
	 */
	public void changeDefaultOrg(HttpServletRequest request, HttpServletResponse response){
		JSONObject obj = new JSONObject();
		Boolean status = true;
		try {
			HttpSession session = request.getSession();
			ResourceBundleMgr.getInstance().getBundle(request);		
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			Long orgId = new Long(reqParams.optString("orgId", null));
			// The session orgId changes only after changeDefaultOrganization returns. On any
			// exception the session is left unchanged and false is sent.
			OrgSettingsUtil.changeDefaultOrganization(orgId);
			session.setAttribute("orgId",orgId.toString());
		}catch(Exception ex){
			status = false;
			ex.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}

	/**
	 * Actions performed during this method execution :
	 * Modify the display name of the organization in Organizations tab 
	 * 
	 * @param request
	 * @param response	 
	 */
	public void modifyOrgDisplayName(HttpServletRequest request, HttpServletResponse response){

		JSONObject obj = new JSONObject();
		Boolean status = true; 
		JSONObject activity  = new JSONObject();
		try{
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_PRODUCT_SETTINGS);
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
			HttpSession session = request.getSession();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			activity.put("MESSAGE",  rb.getString("erp.delegation.activity_type.modify_organization"));
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			Long orgId = new Long(reqParams.optString("orgId", null));
			activity.put("ORGANIZATION_ID", orgId);
			String displayName = reqParams.optString("displayName", null);
			// obj is replaced by the util's result, and its status field, compared ignoring case
			// with "success", decides the audit status. The session orgId is set to this
			// organization whatever that status is.
			obj = OrgSettingsUtil.modifyOrgDisplayName(orgId,displayName);
			session.setAttribute("orgId",orgId.toString());
			String updateStatus = (String)obj.get("status");

			if(updateStatus.equalsIgnoreCase("success")){
				activity.put("STATUS", "Success");
			}else{
				activity.put("STATUS", "Failed");
			}

		} catch (Exception ex) {
			activity.put("STATUS", "Failed");
			status = false;
			ex.printStackTrace();
		}
		HDTAuditHandler.updateHDDAudit(activity,false);
		// The response is obj itself, so an exception before the util call leaves the client with
		// {}.
		JsonResponse.getInstance().sendResponse(response, obj.toString());
	}
	
}
