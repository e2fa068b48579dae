/*
 * Handles the role-management endpoints of delegation from one shared instance: paged role
 * listing, role settings, create or update, loading a role for editing, copying, deleting, and the
 * option lists used when configuring a technician. Each write follows the same order: parse the
 * JSON parameter, reject protected roles, persist through HDTRoleHandler, then run
 * UserHandler.synchronizeNow and reload RestAPIHandler's API map so the change takes effect.
 * Failures are reported as errorMessage, using the exception message as a resource-bundle key, and
 * success as statusMessage. viewRoles shares the stored RANGE page size with the audit listing.
 */
package com.calvodex.erp.client.ember.api.admin.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.RestAPIHandler;
import com.calvodex.erp.client.ember.api.util.APIUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTRolesAction 
{
	private static volatile HDTRolesAction instance = null;
	
	/**
	 * Same double-checked lazy singleton: the volatile field plus the class lock give one fully
	 * constructed instance.
	 */
	public static HDTRolesAction getInstance(){
		
		if(instance == null){
			synchronized (HDTRolesAction.class) {
				if(instance == null){
					instance = new HDTRolesAction();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Unlike the audit listing, this reads the page size from rangeValue and has no try block, so
	 * any exception goes to the caller.
	 */
	public void viewRoles(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	
		ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject retVal = new JSONObject();
		JSONObject tabInputParams = new JSONObject();
		JSONObject queryParams;
		Integer fromIndex =1;
		Long cvId=0L;
	
	
		String jsonString=request.getParameter("JSONString");
		queryParams= new JSONObject(jsonString);
		Integer range;
		
		if(queryParams.has("startValue") && queryParams.get("startValue")!=null)
		{
				fromIndex = queryParams.getInt("startValue");
		}
		// A supplied rangeValue is saved as RANGE for later requests; otherwise the stored RANGE
		// is used and put back into the query.
		if(queryParams.has("rangeValue") && queryParams.get("rangeValue")!=null)
		{
			range = queryParams.getInt("rangeValue");
			CommonUtil.updateSymParameter("RANGE",range.toString());
		}
		else	
		{
			range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			queryParams.put("rangeValue",range);
		}
	
		cvId = CustomViewAPI.getCvIDfromCvName("RoleDetails");
	
		DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
		JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
	
		// Only the start index and page size reach the handler; the result holds the roles and
		// rolesCount keys read below.
		JSONObject customFieldsListMap = HDTRoleHandler.getRoleTechnicianDetails(fromIndex, range);
	
		retVal.put("customColumnMap", customColumnMap);
		retVal.put("customFieldsList",customFieldsListMap.get("roles"));
		retVal.put("reportRowsCount",customFieldsListMap.get("rolesCount"));
		tabInputParams.put("range", range);
		tabInputParams.put("fromIndex", fromIndex);
		tabInputParams.put("cvId", cvId);
		retVal.put("tabInputParams", tabInputParams);

		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	public void getRoleSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject dataModel = new JSONObject();
		dataModel.put("DATA_MODEL", HDTRoleHandler.getRoleSettings());
		JsonResponse.getInstance().sendResponse(response, dataModel.toString());
	}
	
	/**
	 * Handles both create and update: a ROLE_ID in the submitted details selects the update path
	 * and its success message.
	 */
	public void createRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject roleDetails = null;
		JSONObject status = new JSONObject();
		String message = "";
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		try
		{
			roleDetails = new JSONObject(request.getParameter("roleDetails"));
			// CREATION_TIME is stamped on every call, updates included.
			roleDetails.put("CREATION_TIME", System.currentTimeMillis());
			
			// For updates, read-only roles and the fixed protected role name are rejected first;
			// the thrown text is a bundle key that the catch block localizes.
			if(roleDetails.has("ROLE_ID")){
				
				HDTRoleHandler.assertNotReadOnlyRole(roleDetails.getLong("ROLE_ID"));
				// This compares the submitted name, not the stored one.
				if((roleDetails.get("ROLE_NAME")).equals("Log360User")){
					
					throw new IllegalStateException("erp.delegation.roles.log360user_cant_change");
				}
			}
			
			if(roleDetails.has("ROLE_ID")){
				
				// match every other role with the same name, excluding the one being updated
				Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleDetails.optString("ROLE_ID",null), QueryConstants.NOT_EQUAL);
				// The NOT_EQUAL criteria keeps the role's own row out of the name comparison, so
				// keeping its current name does not count against it.
				HDTRoleHandler.isRoleNamePresent(roleDetails.optString("ROLE_NAME",null),criteria);
				message = rb.getString("erp.admin.delegation.updated_success");
			}
			else {
				
				// For a new role, null criteria compares the name against all roles.
				HDTRoleHandler.isRoleNamePresent(roleDetails.optString("ROLE_NAME",null),null);
				message = rb.getString("erp.admin.delegation.created_success");
			}
			
			// The sync and the API map reload run only after createOrUpdateRole returns; if any
			// step throws, the later steps are skipped and errorMessage is sent instead.
			HDTRoleHandler.createOrUpdateRole(roleDetails);
			UserHandler.synchronizeNow("Add technician role sync", true);
			RestAPIHandler.getInstance().reInitializeADSAPIMap();
			status.put("statusMessage", message);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The exception message is looked up as a resource key; for example, the
			// IllegalStateException above produces the localized text for
			// erp.delegation.roles.log360user_cant_change.
			status.put("errorMessage", rb.getString(ex.getMessage()));
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());		
	}
	
	public void editRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject editDetails = null;
		JSONObject roleDetails = new JSONObject();
		Long roleId = 0L;
		ResourceBundleMgr.getInstance().getBundle();
		
		try
		{
			editDetails = new JSONObject(request.getParameter("roleDetails"));
			// Edit requests use the lowercase roleId key, unlike the ROLE_ID used by create and
			// copy.
			roleId = editDetails.getLong("roleId");
			roleDetails.put("ACTIONS", HDTRoleHandler.getDelegatedActions(roleId));
			roleDetails.put("ROLE_DETAILS", HDTRoleHandler.getRoleDetails(roleId.longValue()));
			roleDetails.put("IS_SUPER_ADMIN", HDTRoleHandler.isSuperAdminRole(roleId));
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			// IS_SELF_ROLE_EDIT is true when the session user's own role is being edited, compared
			// as Long values.
			roleDetails.put("IS_SELF_ROLE_EDIT", authObject.getADSRoleId().equals(roleId));
			// The protected role gets both IS_LIMITED_ROLE and READ_ONLY; every other role gets
			// only READ_ONLY false, so IS_LIMITED_ROLE is absent.
			if(HDTRoleHandler.getRoleDetails(roleId).get("ROLE_NAME").equals("Log360User")){
				
				roleDetails.put("IS_LIMITED_ROLE", true);
				roleDetails.put("READ_ONLY", true);
			}
			else{
				
				roleDetails.put("READ_ONLY", false);
			}
		}
		catch(Exception ex)
		{
			// Errors here are only logged; the client receives whatever keys were set before the
			// failure.
			ex.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, roleDetails.toString());
	}
	
	public void copyRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject copyDetails = null;
		JSONObject roleDetails = new JSONObject();
		JSONObject status = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			
			// ROLE_NAME is the new role's name and ROLE_ID is the source role being copied.
			copyDetails = new JSONObject(request.getParameter("roleDetails"));
			String roleName = copyDetails.optString("ROLE_NAME",null);
			Long roleId = copyDetails.getLong("ROLE_ID");
			// Null criteria checks the new name against every existing role.
			HDTRoleHandler.isRoleNamePresent(roleName, null);
			Criteria crit = new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSRoles",crit);
			Row row = dO.getFirstRow("ADSRoles");
			// The new details carry the source role's description and actions but no ROLE_ID.
			roleDetails.put("ROLE_NAME", roleName);
			roleDetails.put("ROLE_DESCRIPTION", row.get("ROLE_DESCRIPTION"));
			roleDetails.put("CREATION_TIME", System.currentTimeMillis());
			crit = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleId,QueryConstants.EQUAL);
			dO = CommonUtil.getPersistence().get("ADSRoleVsActions",crit);
			JSONArray actions = new JSONArray();
			// Each ADSRoleVsActions row of the source role adds its ACTION_ID; a source role with
			// no actions yields an empty array.
			Iterator itr = dO.getRows("ADSRoleVsActions");
			while(itr.hasNext())
			{
				row = (Row)itr.next();
				actions.put(row.get("ACTION_ID"));
			}
			roleDetails.put("ACTIONS", actions);
			HDTRoleHandler.createOrUpdateRole(roleDetails);
			UserHandler.synchronizeNow("Copy(Add) technician role sync", true);
			RestAPIHandler.getInstance().reInitializeADSAPIMap();
			status.put("statusMessage", rb.getString("erp.admin.delegation.created_success"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			status.put("errorMessage", rb.getString(ex.getMessage()));
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	
	public void deleteRole(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String statusMessage = null;
		String errorMessage = "";
		JSONObject msg = new JSONObject();
	    ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
	    
	    try
	    {
	    	JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
	    	// The role id comes from the queryParams parameter, not roleDetails.
	    	Long roleId = Long.parseLong(reqParams.optString("roleId", null));
	    	HDTRoleHandler.assertNotReadOnlyRole(roleId);
	    	
	    	// The same protections as update apply, but here they are checked against the stored
	    	// role name.
	    	if(HDTRoleHandler.getRoleDetails(roleId).get("ROLE_NAME").equals("Log360User")){
	    		
	    		throw new IllegalStateException("erp.delegation.roles.log360user_cant_change");
	    	}
	    	
             HDTRoleHandler.deleteRole(roleId);
	    	
		    UserHandler.synchronizeNow(" Delete technician role sync", true);
		    RestAPIHandler.getInstance().reInitializeADSAPIMap();
		    statusMessage = resourceBundle.getString("erp.admin.delegation.status_msg_successfully_deleted_the_role");
	    }
	    catch(Exception ex)
	    {
	      ex.printStackTrace();
	      String message = ex.getMessage();
	      // The error response is sent only when the exception has a message; with a null message
	      // this method writes no body.
	      if(message != null){
	    	  
	        message = errorMessage + resourceBundle.getString(message);
	        msg.put("errorMessage", message);
	        msg.remove("statusMessage");
	        JsonResponse.getInstance().sendResponse(response, msg.toString());
	      }
	    }
	    
	    // statusMessage is set only at the end of the try block, so at most one of the two
	    // responses is sent.
	    if(statusMessage != null){
	    	
	    	msg.remove("errorMessage");
	    	msg.put("statusMessage", statusMessage);
	    	JsonResponse.getInstance().sendResponse(response, msg.toString());
	    }
	}
	public void getTechnicianDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject technicianDetails = new JSONObject();
		long loginId= -1;
		// A login id of -1 from the credential means none is available, and the session's
		// AAA_LOGIN_ID is used instead.
		loginId = AuthUtil.getUserCredential().getLoginId();
		if(loginId == -1)
		{
			HttpSession session=request.getSession();
			loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
		}
		technicianDetails.put("configuredRoles", HDTRoleHandler.getRoles());
		technicianDetails.put("configuredDomains", HDTRoleHandler.getDomains());
		// Organizations, tenants and forests are scoped to the login id; roles and domains are
		// fetched without it.
		technicianDetails.put("configuredOrganizations", HDTRoleHandler.getOrganizations(Long.valueOf(loginId)));
		technicianDetails.put("configuredTenants", HDTRoleHandler.getTenants(loginId));
		technicianDetails.put("configuredForests", HDTRoleHandler.getForests(loginId));
		JsonResponse.getInstance().sendResponse(response, technicianDetails.toString());
	}
}
