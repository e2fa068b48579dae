/*
 * Exposes technician administration as request handlers. Each handler reads a JSON string
 * parameter, calls server utilities, and writes a JSON or text reply through JsonResponse.
 * fetchADUsers pages through directory users for a selection grid and syncs from the directory
 * first when asked. getADTechnicians and viewUsers list users and technicians and save the
 * requested page size as the shared "RANGE" parameter. addOrUpdateUser, deleteUser and
 * updateUserStatus change accounts and answer with a statusMessage or errorMessage. One lazily
 * created instance serves all callers and holds no per-request state.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTTechnicianHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TechnicianUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler {
	
	protected static java.util.logging.Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Volatile so that double-checked locking in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile TechnicianHandler instance = null;
	
	/**
	 * The first null check avoids locking once the instance exists. The second check, made inside
	 * the lock, stops two threads that both saw null from creating two instances.
	 */
	public static TechnicianHandler getInstance() {
		if (instance==null) {
			synchronized (TechnicianHandler.class) {
				if (instance == null) {
					instance = new TechnicianHandler();
				}
			}
        }
        return instance;
    }

    private TechnicianHandler() {
    }

	/**
	 * Expects JSONString to contain an inputParams object whose startValue and rangeValue are JSON
	 * integers, since the casts below fail otherwise. The same inputParams object is returned to
	 * the client with objCount, isRadioBox and domainName added. Any exception produces an HTTP
	 * 500 with no body.
	 */
	public void fetchADUsers(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray usersList = new JSONArray();
			Integer startIndex;
			String domainName, searchPattern = "";
			Integer range;
			EmpUtil.log(2, "fetchData: starts");
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			JSONObject inputParams = reqParams.getJSONObject("inputParams");
			startIndex = (Integer) inputParams.get("startValue");
			range = (Integer) inputParams.get("rangeValue");
			if(inputParams.has("domainName") && !inputParams.optString("domainName", null).equals("")){
				domainName = inputParams.optString("domainName", null);
			} else{
				// With no domain given, the first entry from UserHandler.getDomains() becomes the
				// default. Every domain is also returned as a domainList option, using its NetBIOS
				// name as both the client and server value.
				JSONArray domainList = new JSONArray();
				List list = UserHandler.getDomains();
				Map domainMap = (Map)(list.get(0));
				domainName = (String) domainMap.get("DOMAIN_NETBIOS_NAME");
				for (int i = 0;i < list.size(); i++) {
					JSONObject domain = new JSONObject();
					domainMap = (Map)(list.get(i));
					domain.put("CLIENT_VALUE", (String) domainMap.get("DOMAIN_NETBIOS_NAME"));
					domain.put("SERVER_VALUE", (String) domainMap.get("DOMAIN_NETBIOS_NAME"));
					domainList.put(domain);
				}
				inputParams.put("domainList", domainList);
				inputParams.put("domainName", domainName);
			}
			// The raw searchPattern string is passed to the count and list queries. It is also
			// parsed as a JSON object, such as {"NAME":"jo"}, but only to echo the NAME filter
			// back into the column header. If parsing fails, the header value stays empty.
			if (inputParams.has("searchPattern")) {
				searchPattern = inputParams.optString("searchPattern", null);
			}
			JSONObject searchpatterJsonObject = new JSONObject();
			if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
				try {
					searchpatterJsonObject = new JSONObject(searchPattern);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			long count = UserHandler.getADUserCount(searchPattern,domainName);
			// A sync runs when update is "true", or when an unfiltered count is zero, because &&
			// binds tighter than ||. Resetting update to "" means a client that sends these echoed
			// params back unchanged does not ask for another sync.
			if (inputParams.optString("update", null) != null
					&& inputParams.optString("update", null).equalsIgnoreCase("true")
					|| (count == 0 && (searchPattern == null || searchPattern.equalsIgnoreCase("")))) {
				EmpUtil.log(2, "fetchData: communicates with AD");
				ObjectHandler.updateADObject("USERS", "sync");
				inputParams.put("update", "");
			}
			// The count is taken again so it reflects any sync just done. Rows are fetched only
			// for a positive count, so reportData is otherwise an empty array.
			count = UserHandler.getADUserCount(searchPattern,domainName);
			if (count > 0l) {
				EmpUtil.log(2, "fetchData: objects found");
				usersList = new JSONArray(UserHandler.getADUserList(searchPattern, domainName, startIndex, range));
			}
			// Two column descriptors are built, and only Name is searchable. Its SEARCH_VALUE
			// repeats the current NAME filter so the grid can show it.
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			colName.put("COLUMNNAME",rb.getString("erp.admin.userMgmt.selectUser.column_heading_text_name"));
			colName.put("SEARCH_ENABLED", true);
			colName.put("SEARCH_COLUMN", "NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("NAME", ""));
			colName.put("ID", "Name");
			
			colNames.put(colName);
			
			colName = new JSONObject();
			colName.put("COLUMNNAME",rb.getString("erp.admin.userMgmt.selectUser.column_heading_text_canonical_name"));
			colName.put("ID", "CanonicalName");
				
			colNames.put(colName);
			
			HashMap<String, Object> returnListMap = new HashMap<>();
			returnListMap.put("reportData", usersList);
			returnListMap.put("reportColumnList", colNames);
			inputParams.put("objCount", count);
			inputParams.put("isRadioBox", true);
			inputParams.put("domainName", domainName);
			returnListMap.put("inputParams", inputParams);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
			EmpUtil.log(2, "fetchData: ends");
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
	
	/**
	 * A supplied rangeValue is saved as RANGE. Otherwise the stored RANGE is copied into
	 * queryParams, so HDTTechnicianHandler always receives a page size. For example, a rangeValue
	 * of 25 stores "25". A failure still answers normally, with status FAILURE and no result key.
	 */
	public void getADTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject jsonObject = new JSONObject();
		try{
			JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
			if(queryParams.has("rangeValue") && queryParams.get("rangeValue")!=null){
				CommonUtil.updateSymParameter("RANGE", String.valueOf(queryParams.getInt("rangeValue")));
			}else{
				queryParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			jsonObject.put("result", HDTTechnicianHandler.getADUsersAndGroups(queryParams));
			jsonObject.put("status", "SUCCESS");
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}catch(Exception e){
			e.printStackTrace();
			jsonObject.put("status", "FAILURE");
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}
	}
	

	/**
	 * Paging defaults to fromIndex 1 and the stored RANGE. A supplied rangeValue also replaces the
	 * stored RANGE. Visible columns come from the "TechnicianDetails" custom view. The page of
	 * technicians and their total come from the technicians and techniciansCount keys of
	 * getTechnicianDetails.
	 */
	public void viewUsers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject retVal = new JSONObject();
			JSONObject tabInputParams = new JSONObject();
			Integer fromIndex = 1, rangeValue = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			Long cvId = 0L, loinId;
			DataObject dataObject;
			String jsonString = request.getParameter("JSONString");
			JSONObject queryParams = new JSONObject(jsonString);
			if (queryParams.has("startValue") && queryParams.get("startValue") != null){
				fromIndex = queryParams.getInt("startValue");
			}
			if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null){
				rangeValue = queryParams.getInt("rangeValue");
				CommonUtil.updateSymParameter("RANGE", rangeValue.toString());
			}
			cvId = CustomViewAPI.getCvIDfromCvName("TechnicianDetails");
			loinId = UserHandler.getLoginId(request.getUserPrincipal().getName());
			dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
			JSONArray customColumnMap = com.calvodex.erp.client.ember.api.util.APIUtil.getInstance()
					.listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
			JSONObject customFieldsList = HDTTechnicianHandler.getTechnicianDetails(fromIndex,rangeValue);
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("customFieldsList", customFieldsList.get("technicians"));
			retVal.put("reportRowsCount", customFieldsList.get("techniciansCount"));			
			retVal.put("loginId", loinId);
			retVal.put("showEditPassword", HDTTechnicianHandler.canShowEditPassword(loinId));
			// Export is offered when the current user has export permission or is the default
			// admin.
			retVal.put("showExport", (HDTTechnicianHandler.isExportPermissionAllowed(AuthUtil.getUserCredential().getUserId()) || RoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getUserId())));
			tabInputParams.put("range", rangeValue);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			retVal.put("tabInputParams", tabInputParams);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * The operation is either "add" or "update". After either one, and also for any other value
	 * that does not throw, a directory sync runs and the delegation check details are refreshed.
	 * The reply is built afterwards from the message variables.
	 */
	public void addOrUpdateUser(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String statusMessage = null;
		String errorMessage = "";
		String updateError = null;
		JSONObject msg = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		Long loggedinUserId = UserHandler.getLoginId(request.getUserPrincipal().getName());
		
		Long loginId;
		String errorName = "";
		try {
			
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			
			String operation = reqParams.optString("operation", null);
			
			if(operation.equals("add")) {
				
				JSONObject result = TechnicianUtil.addTechnician(reqParams, resourceBundle);
				
				if (result.has("errorMessage")) {
					updateError = resourceBundle.getString("erp.admin.userMgmt.modifyUser.status_msg_update_failed");
					errorMessage = result.optString("errorMessage");
				} else {
					
					// Each login id created by the add is published with code 1. Updates publish
					// with code 2.
					if(result.has("LOGIN_ID")) {
						JSONArray loginIds = result.getJSONArray("LOGIN_ID");
						for (int i = 0; i < loginIds.length(); i++) {
							Long addedLoginId = (Long) loginIds.get(i);
							TechnicianUtil.publishTechnician(addedLoginId,1);
						}
					}
					statusMessage = result.optString("statusMessage");
				}
			} else if(operation.equals("update")) {
				
				// A user may not edit their own account. That reply is plain text rather than
				// JSON, and it returns before the sync step.
				if(reqParams.has("loginId") && AuthUtil.getUserCredential().getLoginId() == reqParams.getLong("loginId")) {
					JsonResponse.getInstance().sendResponse(response, "UnAuthorized - Cannot edit your own account");
					return;
				}
				
				boolean result = TechnicianUtil.updateTechnician(reqParams, loggedinUserId);
				
				if(result) {
					statusMessage = resourceBundle.getString("erp.admin.userMgmt.modifyUser.status_msg_successfully_updated_the_user");
					
					if(reqParams.has("loginId")) {
						loginId = reqParams.getLong("loginId");
						TechnicianUtil.publishTechnician(loginId,2);
					}
				} else {
					updateError = (resourceBundle.getString("erp.admin.userMgmt.modifyUser.status_msg_update_failed"));
					errorMessage = (resourceBundle.getString("erp.admin.userMgmt.modifyUser.error_msg_error_in_updating_user") + " : ");
				}
			}
			
			UserHandler.synchronizeNow("Technician Sync - "+operation, false);
			TechnicianUtil.setDelegationCheckDetails();
			
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			if (message != null) {
				// The exception message is used as a resource bundle key for the localized text,
				// with any errorMessage prefix put in front.
				message = errorMessage + resourceBundle.getString(message) + (errorName.isEmpty() ? "" : " - " + errorName);
				msg.put("errorMessage", message);
				msg.remove("statusMessage");
			}
		}
		
		// The three checks run in order, so later ones win. For a failed update, errorMessage (the
		// "error in updating user : " text) replaces updateError. Any non-null statusMessage
		// removes the error entirely.
		if (updateError != null) {
			msg.put("errorMessage", updateError);
			msg.remove("statusMessage");
		}
		
		if (errorMessage != null && !errorMessage.isEmpty()) {
			msg.put("errorMessage", errorMessage);
			msg.remove("statusMessage");
		}
		if (statusMessage != null) {
			msg.remove("errorMessage");
			msg.put("statusMessage", statusMessage);
		}
		JsonResponse.getInstance().sendResponse(response, msg.toString());

	}
	
	/**
	 * The loginId arrives as a string and is parsed to a long. The user is deleted and a directory
	 * sync follows. One reply is sent from either the catch block or the success block.
	 */
	public void deleteUser(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String statusMessage = null;
		String errorMessage = "";
		JSONObject msg = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			
			Long loginId = Long.parseLong(reqParams.optString("loginId", null));
			
			UserHandler.deleteUser(loginId, false);
			statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_deleted_the_user");
			UserHandler.synchronizeNow("Delete Technician Sync", false);
		
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			// The statusMessage == null check matters when the delete succeeds but the later sync
			// throws. In that case the catch block sends nothing, and the success reply below is
			// sent.
			if (message != null && statusMessage == null) {
				message = errorMessage + resourceBundle.getString(message);
				msg.put("errorMessage", message);
				msg.remove("statusMessage");
				JsonResponse.getInstance().sendResponse(response, msg.toString());
			}
		}
		if (statusMessage != null) {
			msg.remove("errorMessage");
			msg.put("statusMessage", statusMessage);
			JsonResponse.getInstance().sendResponse(response, msg.toString());
		}

	}
	
	/**
	 * The status value "disable" or "enable" is matched case-insensitively. Any other value, or a
	 * missing one, gets a "no action specified" text as a statusMessage, not as an error.
	 */
	public void updateUserStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		String statusMessage = null;
		String errorMessage = "";
		
		JSONObject msg = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		
		try {
			
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			
			Long loginId = Long.parseLong(reqParams.optString("loginId", null));
			String status = reqParams.optString("status", null);
			
			if("disable".equalsIgnoreCase(status)) {
				
				UserHandler.disableAccount(loginId);
				statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_disabled_the_user");
				
			} else if("enable".equalsIgnoreCase(status)) {
				
				UserHandler.enableAccount(loginId);
				statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_enabled_the_user");
				
			} else {
				statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_no_action_specified");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			if (message != null) {
				message = errorMessage + resourceBundle.getString(message);
				msg.put("errorMessage", message);
				msg.remove("statusMessage");
				JsonResponse.getInstance().sendResponse(response, msg.toString());
			}
		}
		if (statusMessage != null) {
			msg.remove("errorMessage");
			msg.put("statusMessage", statusMessage);
			JsonResponse.getInstance().sendResponse(response, msg.toString());
		}
	}
}
