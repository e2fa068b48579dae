/*
 * Serves the license-management admin screens. Each public static method reads request parameters,
 * usually a JSON string under PARAMS, JSONString or REQUEST_DETAILS, and calls license helpers for
 * one of three kinds of account: tenant accounts (IS_TENANT), forests (IS_SKYPE) and the default
 * on-premise organizations and servers. It then writes a JSON reply in which sSTATUS carries
 * success text and eSTATUS carries error text. Most failures are caught and printed, so the client
 * often gets whatever partial object was built before the failure. Write paths that audit fill an
 * activity object step by step and submit it through HDTAuditHandler at the end, and upload paths
 * pass the file through getUploadedItemFromRequest and storeFile before parsing it.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.erp.client.admin.LicenseUpgradeAction;
import com.calvodex.erp.client.api.LicenseMgr;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.popup.datasource.LicenseDataSource;
import com.calvodex.erp.server.scheduler.ERPLicenseManagementTask;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.tasks.LicenseManagementTask;
import com.calvodex.skype.server.scheduler.SkypeLicenseManagementTask;
import com.calvodex.skype.server.util.SkypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseMgmtHandler {

	/**
	 * One logger is shared by every method here; the CONFIG-level start and end messages include
	 * the whole reply JSON, so that level can log account and mailbox data.
	 */
	protected static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private volatile static LicenseMgmtHandler instance = null;
	
	/**
	 * Creates the object lazily, once, under a lock on the class; the second null check stops two
	 * threads that both passed the first check from each creating an instance. The class has no
	 * instance fields and every handler method is static.
	 */
	public static LicenseMgmtHandler getInstance() {
		if (instance == null) {
			synchronized (LicenseMgmtHandler.class) {
				if (instance == null) {
					instance = new LicenseMgmtHandler();
				}
			}
		}
		return instance;
	}
	/**
	 * Builds the tab list from the three delegation lists held on the session's auth object, and
	 * adds the license validity, in a single JSON reply.
	 */
	public static void getTabs(HttpServletRequest request, HttpServletResponse response){
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getTabs() starts");
		JSONObject retVal = new JSONObject();
		try{
			// getSession() with no argument creates a session when none exists; with no
			// ERP_AUTH_OBJ attribute the cast yields null, the next call throws, and the reply is
			// an empty object.
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			JSONObject tabs = new JSONObject();
			// The keys exchangeServer, exchangeOnline and skypeServer are the input that
			// LicenseUtil.getTabsDataJSONArray turns into the tab array.
			tabs.put("exchangeServer", authObject.getDelgatedOrganizations());
			tabs.put("exchangeOnline", authObject.getDelegatedTenants());
			tabs.put("skypeServer", authObject.getDelgatedForests());
			retVal.put("tablist", LicenseUtil.getTabsDataJSONArray(tabs));
			// Validity is added only after tablist is built, so a failure while building the tabs
			// leaves both keys out of the reply.
			retVal.put("Validity", LicenseUtil.getValidity());	
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getTabs() ends, return value - "+retVal);
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	/**
	 * Returns the UI component data and, except on an Enterprise license, the stored expiry alert
	 * settings; an exception from either helper sends whatever was put before it.
	 */
	public static void getAlertSettings(HttpServletRequest request, HttpServletResponse response){
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getAlertSettings() starts");
		JSONObject retVal = new JSONObject();
		try{
			retVal = new JSONObject();
			retVal.put("UI_COMPONENT", (Object) LicenseUtil.getUIComponents());
			// The license type check ignores case, so "enterprise" and "ENTERPRISE" also skip the
			// alert settings.
			if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				retVal.put("ALERT_SETTINGS", LicenseUtil.getAlertSettings());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getAlertSettings() ends, return value - "+retVal);
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	/**
	 * Parses ALERT_SETTINGS and stores it unless the license is Enterprise. On Enterprise nothing
	 * is saved, yet the success text is still returned, because the status put follows the if.
	 */
	public static void saveAlertSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.CONFIG, "LicenseMgmtHandler::saveAlertSettings() starts");
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status=new JSONObject();
		try
		{
			// A missing or malformed ALERT_SETTINGS parameter makes this constructor throw, and
			// the catch below turns that into the localized failure text under eSTATUS.
			JSONObject alertSettings = new JSONObject(request.getParameter("ALERT_SETTINGS"));
			if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				LicenseUtil.setAlertSettings(alertSettings);
			}
			status.put("sSTATUS",RB.getString("erp.admin.licenseMgmt.notification_expire_settings_success"));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception:"+e);
			status.put("eSTATUS",RB.getString("erp.admin.licenseMgmt.notification_expire_settings_failure"));
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getAlertSettings() ends, return value - "+status);
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	
	/**
	 * Private constructor, so objects come only from getInstance.
	 */
	private LicenseMgmtHandler(){}
	
	/**
	 * Fetches the license detail map with the caller's resource bundle, adds a restriction message
	 * when the license type is "F", then converts the map to JSON under licenseDetails.
	 */
	public static void getLicenseDetails(HttpServletRequest request,HttpServletResponse response){
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getLicenseDetails() starts");
		JSONObject retVal = new JSONObject();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Map<String,Object> mapObj = LicenseUtil.getLicenseDetails(rb);
			String licenseType = (String)(mapObj.get("licenseType"));
			// A map with no licenseType entry makes this equals call throw on null; the catch then
			// leaves the reply as an empty object.
			if(licenseType.equals("F")){
				// The message text depends on whether the license counts servers or mailboxes.
				if(LicenseUtil.isErpServerBasedLicense()){
					mapObj.put("message",rb.getString("erp.common.license_warning_text_license_restriction_server"));
				}
				else{
					mapObj.put("message",rb.getString("erp.common.license_warning_text_license_restriction"));
				}
			}
			// The conversion runs after the message insertion, so the added message is part of the
			// JSON sent back.
			JSONObject details = APIUtil.getInstance().stringMapToJsonObj(mapObj);
			retVal.put("licenseDetails",details);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getLicenseDetails() ends, return value - "+retVal);
		JsonResponse.getInstance().sendResponse(response,retVal.toString());
	}
	
	/**
	 * Passes the parsed PARAMS object to MBXLicenseUtil.getServerDetails and returns its result
	 * with an isServerLicense flag added; if the lookup throws, the reply is the empty object
	 * created first.
	 */
	public static void getServersList(HttpServletRequest request,HttpServletResponse response){
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getServersList() starts");
		JSONObject retVal=new JSONObject();
		try
		{
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("PARAMS"));
			retVal = MBXLicenseUtil.getServerDetails(reqParams);
			retVal.put("isServerLicense", LicenseUtil.isErpServerBasedLicense());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getServersList() ends, return value - "+retVal);
		JsonResponse.getInstance().sendResponse(response,retVal.toString());
	}
	
	/**
	 * Builds column descriptors for a server table, pairing each internal column name with its
	 * display name and a search flag, taken by index from parallel lists.
	 */
	private static JSONArray getColumnsList(){
		JSONArray retVal = new JSONArray();
		try{
			JSONObject colObj = new JSONObject();
			List<String> colDisplayNames = Arrays.asList(new String[]{"Action","Server Name","Mailbox Count"});
			List<String> colNames = Arrays.asList(new String[]{"Action","ServerName","MailboxCount"});
			List<Boolean> flag = Arrays.asList(new Boolean[]{true,false});
			for(int i=0;i<colDisplayNames.size();i++){
				colObj.put("COLUMNNAME",colNames.get(i));
				colObj.put("DISPLAYNAME",colDisplayNames.get(i));
				colObj.put("SEARCHENABLED",flag.get(i));
				retVal.put(colObj);
				// A fresh object is created after each put, so every array entry is a separate
				// object rather than one shared instance mutated three times.
				colObj = new JSONObject();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns one page of mailboxes for a server in an organization, with the total count, the
	 * column headers, the currently managed mailboxes and the request parameters echoed back as
	 * inputParams.
	 */
	public static void getMailboxes(HttpServletRequest request,HttpServletResponse response){
		JSONObject retVal = new JSONObject();
		try{
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			// getLong throws when serverId or orgId is missing, so both are required;
			// searchPattern is read but the lookups below receive null in its place.
			Long serverId = queryParams.getLong("serverId");
			Long orgId = queryParams.getLong("orgId");
			String searchPattern = queryParams.optString("searchPattern",null);
			// The casts to Integer hold when the JSON carries small unquoted numbers, which
			// org.json parses as Integer; a quoted value or one beyond the int range arrives as
			// another type and the cast throws.
			Integer startValue = (Integer)queryParams.get("startValue");
			Integer rangeValue = (Integer)queryParams.get("rangeValue");
			DataObject dObj = LicenseDataSource.getMailbox(orgId, serverId, startValue, rangeValue,null);
			// The count uses the same organization and server filter without the start and range
			// values, so the client can size its pager from it.
			int count = LicenseDataSource.getMailboxCount(orgId, serverId, null);
			// getRows turns the Mailbox rows of the fetched page into id and name objects, in the
			// order set by getColsList.
			JSONArray mbxList = getRows(dObj);
			JSONObject managedMbx = MBXLicenseUtil.getManagedMailboxs(serverId);
			JSONArray columnList = getColsList();
			retVal.put("inputParams", queryParams);
			retVal.put("mbxList", mbxList);
			retVal.put("columnList", columnList);
			retVal.put("totalMbxCount", count);
			retVal.put("managedMbx", managedMbx);
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, "LicenseMgmtHandler::getMailboxes() ends, return value - "+retVal);
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	/**
	 * Passes the mbxIds string (null when absent) and the server id to
	 * MBXLicenseUtil.updateManagedMailbox, and returns only the statusMessage of its result as
	 * StatusMessage.
	 */
	public static void manageMailboxes(HttpServletRequest request,HttpServletResponse response){
		JSONObject retVal = new JSONObject();
		try{
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			Long serverId = queryParams.getLong("serverId");
			JSONObject jsonObj = MBXLicenseUtil.updateManagedMailbox(queryParams.optString("mbxIds",null), serverId);
			retVal.put("StatusMessage", jsonObj.optString("statusMessage",null));
		}catch(Exception e){
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	/**
	 * Enables or disables one server or a list of servers through
	 * MBXLicenseUtil.changeServerStatus and reports the result as localized success text or a
	 * license-limit failure text.
	 */
	public static void enableDisableServer(HttpServletRequest request,HttpServletResponse response){
		JSONObject retVal = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			// Runs before the request is parsed, so it happens even when the JSONString parameter
			// turns out to be malformed.
			ESUtils.clearESSelectorValue(0L);
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			String action = queryParams.optString("action", null);
			Boolean isSuccess = false;
			// When multipleServer is absent or false, the single-server branch below reads
			// serverId as a plain number.
			if (queryParams.has("multipleServer")
					&& queryParams.getBoolean("multipleServer")) {
				JSONArray serverIds = null;
				// The server list may arrive either as a real JSON array or as a string holding
				// array text; both forms end up as a JSONArray whose entries must be objects with
				// a ServerId.
				if (queryParams.get("serverId") instanceof JSONArray) {
					serverIds = queryParams.getJSONArray("serverId");
				} else {
					serverIds = new JSONArray(queryParams.getString("serverId"));
				}
				// The key is built from the action, so action "X" looks up
				// erp.admin.license_management.admin_status.success_X; a missing key makes
				// getString throw, the catch swallows it and the reply is empty.
				String successMsg = resourceBundle
						.getString("erp.admin.license_management.admin_status.success_"
								+ action);
				String failureMsg = resourceBundle
						.getString("erp.admin.license_management.server_based_license_limit_exceeded");
				// Each name is appended with a trailing comma; the comma is stripped only when the
				// text is placed into the message.
				String successServers = "";
				String failureServers = "";
				for (int i = 0; i < serverIds.length(); i++) {
					Long serverId = serverIds.getJSONObject(i).getLong("ServerId");
					isSuccess = MBXLicenseUtil.changeServerStatus(action, serverId);
					Long orgID = ExchangeServerUtil.getOrgID(serverId, null);
					// orgID is overwritten on every pass, so the reply carries the organization of
					// the last server in the list.
					retVal.put("orgID", orgID);
					if (isSuccess) {
						String serverName = ExchangeServerUtil.getServerName(
								serverId, null);
						successServers = successServers + serverName+",";
					} else {
						String serverName = ExchangeServerUtil.getServerName(
								serverId, null);
						failureServers = failureServers + serverName+",";
					}
				}

				// The failure reply uses the generic limit-exceeded text; the collected failed
				// names only decide whether that text is added.
				if (!failureServers.equalsIgnoreCase("")) {
					retVal.put("failureMsg", failureMsg);
				}
				if (!successServers.equalsIgnoreCase("")) {
					// Example: servers A and B succeed, so successServers is "A,B,", the substring
					// drops the last character, and "A,B" replaces ${SERVER_NAME}.
					successMsg = successMsg.replace("${SERVER_NAME}", successServers.substring(0, successServers.length() - 1));
					retVal.put("successMsg", successMsg);
				}
				
			} else{
				Long serverId = queryParams.getLong("serverId");
				isSuccess = MBXLicenseUtil.changeServerStatus(action, serverId);
				Long orgID = ExchangeServerUtil.getOrgID(serverId, null);
				retVal.put("orgID", orgID);
				if (isSuccess) {
					String serverName = ExchangeServerUtil.getServerName(serverId, null);
					String msg = resourceBundle.getString("erp.admin.license_management.admin_status.success_"
							+ action).replace("${SERVER_NAME}", serverName);
					retVal.put("successMsg", msg);
				} else {
					retVal.put("failureMsg", resourceBundle
							.getString("erp.admin.license_management.server_based_license_limit_exceeded"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}

	/**
	 * Applies an action to a whole server through MBXLicenseUtil.updateServerStatus; a null result
	 * map means the reply carries no StatusMessage key.
	 */
	public static void allAction(HttpServletRequest request,HttpServletResponse response){
		JSONObject retVal = new JSONObject();
		try{
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			Long serverId = queryParams.getLong("serverId");
			String action = queryParams.optString("action", null);
			Map statusMessageMap = MBXLicenseUtil.updateServerStatus(action, serverId);
			if(statusMessageMap!=null){
				retVal.put("StatusMessage", APIUtil.getInstance().mapToJSONString(statusMessageMap));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	/**
	 * Maps each Mailbox row to an object with Id, name (display name) and name2 (canonical name);
	 * an exception partway through returns the rows collected so far.
	 */
	public static JSONArray getRows(DataObject dataObj){
		JSONArray retVal = new JSONArray();
		try{
			Iterator it = dataObj.getRows("Mailbox");
			while(it.hasNext()){
				Row r = (Row)(it.next());
				JSONObject obj = new JSONObject();
				obj.put("Id",r.get("MAILBOX_ID"));
				obj.put("name",r.get("MAILBOX_DISPLAY_NAME"));
				obj.put("name2",r.get("CANONICAL_NAME"));
				retVal.put(obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Two headers whose order matches the name and name2 fields that getRows produces.
	 */
	public static JSONArray getColsList() throws Exception{
		JSONArray retVal = new JSONArray();
		JSONObject colObj = new JSONObject();
		colObj.put("DISPLAYNAME","Mailbox");
		retVal.put(colObj);
		colObj = new JSONObject();
		colObj.put("DISPLAYNAME","Canonical Name");
		retVal.put(colObj);
		return retVal;
	}
	
	 /**
	  * Manages or unmanages users for one of three account kinds, chosen by IS_TENANT, then
	  * IS_SKYPE, then the default branch. statusMessage collects a resource key that is finally
	  * formatted with the account name. IS_TENANT and IS_SKYPE are required, since getBoolean
	  * throws when either is missing, and that surfaces as the exception message under eSTATUS.
	  */
	 public static void updateMailboxStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	    {
	        JSONObject status = new JSONObject();
	        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	        logger.log(Level.CONFIG, "LicenseMgmtHandler::updateMailboxStatus() starts");
	        try 
	        {
	            JSONObject params=new JSONObject(request.getParameter("PARAMS"));
	            boolean isTenant=params.getBoolean("IS_TENANT");
	            boolean isSkype = params.getBoolean("IS_SKYPE");
	            // Each branch replaces the -1 start value, with null when its id key is absent; a
	            // null id leads to the generic managed message at the end instead of a named one.
	            Long accountId = -1L;
	            String statusMessage = "";
	            String action = params.optString("ACTION", "");
	            // The tenant branch never reads IS_ORG, so it keeps this true and the final naming
	            // uses the organization-level lookup.
	            boolean IsOrg = true;
	            // Runs before any branch and for every account kind.
	            ESUtils.clearESSelectorValue(0L);
	            if(isTenant) {
	                accountId = params.has("O365_ACCOUNT_ID") ? params.getLong("O365_ACCOUNT_ID") : null;
	                // The tenant account is marked LICENSE_MANAGED before any user lists are
	                // processed, so the flag is set even if a later update throws.
	                ProductHandler.setParam("LICENSE_MANAGED", accountId, (Long) null, "true");
	                // Unselected users are processed before selected ones, so when both lists are
	                // non-empty the final message is the managed-selected key.
	                if(params.has("UN_SELECTED_USERS"))
	                {
	                    JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
	                    if(unselectedUsers.length() != 0)
	                    {
	                        ManageLicenseHandler.updateUsersStatus(accountId,unselectedUsers,params,false);
	                        statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_selected_users";
	                    }
	                }
	                // This is an if/else-if chain: whenever SELECTED_USERS is present, even as an
	                // empty array, the MANAGE_ALL and UNMANAGE_ALL actions are not checked for
	                // tenants.
	                if (params.has("SELECTED_USERS")){
	                    JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
	                    if(selectedUsers.length() != 0)
	                    {
	                        ManageLicenseHandler.updateUsersStatus(accountId,selectedUsers,params,true);
	                        statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_selected_users";
	                    }
	                }
	                else if(action.equals("MANAGE_ALL")) {
	                    ManageLicenseHandler.manageAllUsers(accountId, params);
	                    statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
	                }
	                else if(action.equals("UNMANAGE_ALL")){
	                    ManageLicenseHandler.unmanageAllUsers(accountId, params);
	                    statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_the_account";
	                }
	                // Runs after whichever tenant update took place, including when none matched.
	                LicenseUtil.manageO365Users(accountId);
	            }else if (isSkype) {
	                // The forest branch requires IS_ORG, and getBoolean throws without it;
	                // FOREST_ID is optional and becomes null when absent.
	                IsOrg = params.getBoolean("IS_ORG");
	                accountId = params.has("FOREST_ID") ? params.getLong("FOREST_ID") : null;
	                if(params.has("UN_SELECTED_USERS"))
	                {
	                    JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
	                    if(unselectedUsers.length() != 0) {
	                        com.calvodex.skype.server.license.LicenseUtil.updateUsersStatus(accountId,IsOrg,unselectedUsers,params,false);
	                        statusMessage = "skype.admin.licensemgmt.skype.successfully_unmanaged_selected_users";
	                    }
	                }
	                // If the selected update or MANAGE_ALL throws, setEnabled still runs for the
	                // account before the exception is rethrown to the outer catch, which reports
	                // it under eSTATUS.
	                try {
		                if (params.has("SELECTED_USERS")){
		                    JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
		                    if(selectedUsers.length() != 0) {
		                        com.calvodex.skype.server.license.LicenseUtil.updateUsersStatus(accountId,IsOrg,selectedUsers,params,true);
		                        statusMessage = "skype.admin.licensemgmt.skype.successfully_managed_selected_users";
		                        com.calvodex.skype.server.license.LicenseUtil.setEnabled(accountId, IsOrg);
		                    }
		                }
		                // Unlike the tenant branch, MANAGE_ALL is checked here even when
		                // SELECTED_USERS was present, so both can run in one request.
		                if(action.equals("MANAGE_ALL")) {
		                    com.calvodex.skype.server.license.LicenseUtil.manageAllUsers(accountId, params);
		                    // The key ends with the IsOrg value, giving e.g. "..._true" for an
		                    // organization-level account and "..._false" otherwise; the final
		                    // naming then uses the forest name or the pool name to match.
		                    statusMessage = "skype.admin.licensemgmt.skype.successfully_managed_the_account_"+IsOrg;
		                    com.calvodex.skype.server.license.LicenseUtil.setEnabled(accountId, IsOrg);
		                }
	                }
	                catch(Exception e) {
	                	com.calvodex.skype.server.license.LicenseUtil.setEnabled(accountId, IsOrg);
	                	throw e;
	                }
	                // UNMANAGE_ALL sits outside the try above, so a failure here skips the
	                // setEnabled call and goes straight to the outer catch.
	                if(action.equals("UNMANAGE_ALL")) {
	                    com.calvodex.skype.server.license.LicenseUtil.unmanageAllUsers(accountId, params);
	                    statusMessage = "skype.admin.licensemgmt.skype.successfully_unmanaged_the_account_"+IsOrg;
	                }
	            } else {
	                // With MANAGE_SELECTED true, ID holds a list of servers that the per-server
	                // blocks read later, so accountId stays -1 here; otherwise ID is a single
	                // account id, or null when absent.
	                if(!(params.has("MANAGE_SELECTED") && params.getBoolean("MANAGE_SELECTED"))){
	                	accountId =  params.has("ID") ? params.getLong("ID") : null;
	                }
	                // IS_ORG is required in this branch as well, and getBoolean throws when it is
	                // missing.
	                IsOrg = params.getBoolean("IS_ORG");
	                if(params.has("UN_SELECTED_USERS"))
	                {
	                    JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
	                    if(unselectedUsers.length() != 0) {
	                        MBXLicenseUtil.updateUsersStatus(accountId,IsOrg,unselectedUsers,params,false);
	                        statusMessage = "erp.admin.licensemgmt.erp.successfully_unmanaged_selected_users_server";
	                    }
	                }
	                // setEnabled runs in the catch below and after the SELECTED_USERS block,
	                // keeping the enabled state set on both success and failure paths.
	                try {
	                if (params.has("SELECTED_USERS")){
	                    JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
	                    if(selectedUsers.length() != 0) {
	                        MBXLicenseUtil.updateUsersStatus(accountId,IsOrg,selectedUsers,params,true);
	                        statusMessage = "erp.admin.licensemgmt.erp.successfully_managed_selected_users_server";
	                    }
	                    // Called whenever SELECTED_USERS is present, including when the array is
	                    // empty and no update ran.
	                    MBXLicenseUtil.setEnabled(accountId, IsOrg);
	                }
	                // Manages every server listed in ID one at a time, collecting the names that
	                // succeeded and grouping failures by exception message, then replies directly
	                // from this block.
	                if(action.equals("MANAGE_ALL") && params.has("MANAGE_SELECTED") && params.getBoolean("MANAGE_SELECTED")){
	                	// ID may be a real JSON array or a string holding array text; each entry
	                	// must be an object with ServerId.
	                	JSONArray servers = params.get("ID") instanceof JSONArray ? params.getJSONArray("ID") : new JSONArray(params.getString("ID"));
	                	String successMsg = "";
	                	String failureMsg = "";
	        		    JSONObject failedCase = new JSONObject();
                        // The key is set before the loop because the MessageFormat call below
                        // needs it even when some servers fail.
                        statusMessage = "erp.admin.licensemgmt.erp.successfully_managed_the_account_"+IsOrg;
	                	for(int i=0; i<servers.length(); i++){
	                		JSONObject server = servers.getJSONObject(i);
	                		accountId =  server.getLong("ServerId");
	                		// Each server has its own try, so one failure does not stop the rest;
	                		// setEnabled runs only for servers whose manage call succeeded.
	                		try{
		                    	MBXLicenseUtil.manageAllMailbox(accountId, IsOrg, params);
		                        MBXLicenseUtil.setEnabled(accountId, IsOrg);
		                        String accountName = ExchangeServerUtil.getServerName(accountId, null);
		                        successMsg = successMsg + accountName + ",";
	                		}catch (Exception e) {
	                			// failedCase maps an exception message to comma-joined server
	                			// names; example: servers S1 and S2 both fail with message M,
	                			// giving {"M":"S1,S2"}, which becomes the line "M:S1,S2".
	                			if(failedCase.has(e.getMessage())){
	                				String orgs = failedCase.optString(e.getMessage(),  null);
	                				orgs = orgs +","+ExchangeServerUtil.getServerName(accountId, null);
	                				failedCase.put(e.getMessage(), orgs);
	                			}else{
	                				failedCase.put(e.getMessage(), ExchangeServerUtil.getServerName(accountId, null));
	                			}
							}
	                	}
	                	// Builds one "message:servers" line per distinct failure, in the key order
	                	// of failedCase, each ending in a newline that is trimmed from the last
	                	// line below.
	                	Iterator<String> keys = failedCase.keys();
		                while(keys.hasNext()){
		                    String key = keys.next();
		                    failureMsg = failureMsg+key+":"+failedCase.get(key)+"\n";
		                }  
		                if (!successMsg.equalsIgnoreCase("")) {
		                	successMsg = successMsg.substring(0, successMsg.length() - 1);
		                	// The comma-joined names fill the {0} placeholder of the localized
		                	// text; the trailing comma was removed just above.
		                	successMsg = MessageFormat.format(rb.getString(statusMessage), successMsg);
		                    status.put("successMsg", successMsg);
		                }
		                if (!failureMsg.equalsIgnoreCase("")) {
		                    failureMsg = failureMsg.substring(0,failureMsg.length() - 1);
		                    status.put("failureMsg", failureMsg);
		                }
		                // Sends the reply and returns here, skipping the shared naming step and
		                // the closing log, so successMsg and failureMsg are the whole reply.
		                JsonResponse.getInstance().sendResponse(response, status.toString());
	                	return;
	                }
	                else if(action.equals("MANAGE_ALL")){
	                    MBXLicenseUtil.manageAllMailbox(accountId, IsOrg, params);
	                    statusMessage = "erp.admin.licensemgmt.erp.successfully_managed_the_account_"+IsOrg;
	                    MBXLicenseUtil.setEnabled(accountId, IsOrg);
	                }
	                }
	                catch(Exception e) {
	                	MBXLicenseUtil.setEnabled(accountId, IsOrg);
	                	 throw e;
	                }
	                // Same per-server pattern as the multi-server manage block, except that list
	                // entries may also be JSON text strings and no setEnabled call follows each
	                // unmanage.
	                if(action.equals("UNMANAGE_ALL") && params.has("MANAGE_SELECTED") && params.getBoolean("MANAGE_SELECTED")){
	                	JSONArray servers = null;
	                	if(params.get("ID") instanceof JSONArray){
	                		servers =  params.getJSONArray("ID");
	                	}else{
	                		servers = new JSONArray(params.getString("ID"));
	                	}
	                	String successMsg = "";
	                	String failureMsg = "";
	        		    JSONObject failedCase = new JSONObject();
                        statusMessage = "erp.admin.licensemgmt.erp.successfully_unmanaged_the_account_"+IsOrg;                        
	                	for(int i=0; i<servers.length(); i++){
	                		JSONObject server=null;
	                		// Each entry may be an object or a string holding object text; both
	                		// are turned into a JSONObject before ServerId is read.
	                		if(servers.get(i) instanceof JSONObject){
	                			server = servers.getJSONObject(i);
	                		}else{
	                			server = new JSONObject(servers.getString(i));
	                		}
	                		accountId =  server.getLong("ServerId");
	                		try{
		                    	MBXLicenseUtil.unmanageAllMailbox(accountId, IsOrg, params);
		                        String accountName = ExchangeServerUtil.getServerName(accountId, null);
		                        successMsg = successMsg + accountName + ",";
	                		}catch (Exception e) {
	                			if(failedCase.has(e.getMessage())){
	                				String orgs = failedCase.optString(e.getMessage(),  null);
	                				orgs = orgs +","+ExchangeServerUtil.getServerName(accountId, null);
	                				failedCase.put(e.getMessage(), orgs);
	                			}else{
	                				failedCase.put(e.getMessage(), ExchangeServerUtil.getServerName(accountId, null));
	                			}
							}
	                	}
	                	Iterator<String> keys = failedCase.keys();
		                while(keys.hasNext()){
		                    String key = keys.next();
		                    failureMsg = failureMsg+key+":"+failedCase.get(key)+"\n";
		                }  
		                if (!successMsg.equalsIgnoreCase("")) {
		                	successMsg = successMsg.substring(0, successMsg.length() - 1);
		                	successMsg = MessageFormat.format(rb.getString(statusMessage), successMsg);
		                    status.put("successMsg", successMsg);
		                }
		                if (!failureMsg.equalsIgnoreCase("")) {
		                    failureMsg = failureMsg.substring(0,failureMsg.length() - 1);
		                    status.put("failureMsg", failureMsg);
		                }
		                JsonResponse.getInstance().sendResponse(response, status.toString());
	                	return;
	                }
	                else if(action.equals("UNMANAGE_ALL")){
	                	MBXLicenseUtil.unmanageAllMailbox(accountId, IsOrg, params);
	                	statusMessage = "erp.admin.licensemgmt.erp.successfully_unmanaged_the_account_"+IsOrg;
	                }
	            }
	           
	            // Formats the chosen key with the account's display name; the name source depends
	            // on the branch and on IsOrg: forest or pool name, tenant account, organization,
	            // or server name.
	            if(accountId != null) {
	            	String accountName = "";
	            	if(isSkype){
	            		if(IsOrg){
	            			accountName =SkypeUtil.getForestDetails(accountId).optString("FOREST_NAME",null);	
	            		}
	            		else{
	            			accountName =SkypeUtil.getPoolName(accountId);
	            		}
	            		// MessageFormat substitutes accountName for {0} in the localized text.
	            		status.put("sSTATUS", MessageFormat.format(rb.getString(statusMessage), accountName));
	            	}
	            	else{
	            		if(IsOrg){
			                if(isTenant) {
			                    accountName = Office365Handler.getAccountDetails(accountId).optString("O365_ACCOUNT", null);
			                }
			                else {
			                    accountName = ScheduleDataSources.getOrganizationName(accountId);
			                }
			                status.put("sSTATUS", MessageFormat.format(rb.getString(statusMessage), accountName));
	            		}
	            		else{
	            			accountName = ExchangeServerUtil.getServerName(accountId,null);
	            			status.put("sSTATUS", MessageFormat.format(rb.getString(statusMessage), accountName));
	            		}
	            	}
	            }else
	            {
	                // Reached when the branch's id key was absent, so no account name can be
	                // looked up.
	                status.put("sSTATUS", rb.getString("o365.admin.licensemgmt.o365.successfully_managed"));
	            }
	        } catch (Exception e)  {
	            // org.json's put removes the key when given null, so an exception without a
	            // message leaves no eSTATUS in the reply.
	            status.put("eSTATUS",e.getMessage());
	            e.printStackTrace();
	        }
	        logger.log(Level.CONFIG, "LicenseMgmtHandler::updateMailboxStatus() ends");
	        JsonResponse.getInstance().sendResponse(response, status.toString());
	    }
	 
	 	/**
	 	 * Excludes disabled mailboxes of an organization from licensing and records an audit
	 	 * entry. The exclusion runs only when the disabled count is above zero; otherwise a "no
	 	 * disabled mailbox" message is returned as success.
	 	 */
	 	public static void excludeDisabledMailbox(HttpServletRequest request, HttpServletResponse response) 
	 	{
	 	   logger.log(Level.CONFIG, "LicenseMgmtHandler::excludeDisabledMailbox() starts");
	 	   ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
	 	   boolean isSuccess = true;
	 	   String successStatus = "";
	 	   String orgName = "";
	       JSONObject retVal = new JSONObject();
	       JSONObject activity = new JSONObject();
	       try{
	    	   // The inner try sets isSuccess, and the result text is chosen after it, so any
	    	   // failure in these steps becomes the localized exclude-failed message rather than
	    	   // the raw exception.
	    	   try {
	    		   ESUtils.clearESSelectorValue(0L);
	    		   activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_LICENSE_MANAGEMENT);
	    		   activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
	               JSONObject params=new JSONObject(request.getParameter("PARAMS"));
	               // ORG_ID is optional; when it is absent, null goes to the count, the name
	               // lookup and the exclusion.
	               Long orgId= params.has("ORG_ID") ? params.getLong("ORG_ID") : null;
	               activity.put("ORGANIZATION_ID",orgId);
	               activity.put("MESSAGE",resourceBundle.getString("erp.delegation.activity_type.license_mgmt_exclude_disabled_mailboxes"));
	               // Starts as Success and is overwritten with Failed in the catch, so the audit
	               // always records the final outcome.
	               activity.put("STATUS","Success");
	               int disabledMbxCount = MBXLicenseUtil.disabledMailboxCount(orgId);
	               orgName = ScheduleDataSources.getOrganizationName(orgId);
	               // The success text is prepared before the action runs and is replaced below
	               // when there is nothing to exclude.
	               successStatus =  MessageFormat.format(resourceBundle.getString("erp.admin.license_management.admin_status.successfully_excluded_disabled_mailbox"),orgName);
	               if( disabledMbxCount > 0){
	            	   MBXLicenseUtil.excludeDisabledMailbox(orgId);
	               }else{
	            	   successStatus =  MessageFormat.format(resourceBundle.getString("erp.admin.license_management.admin_status.no_disabled_mailbox"),orgName);
	               }
	           }
	           catch(Exception e){
	               // orgName keeps its initial value if the failure happened before the name
	               // lookup, so the failure text is then formatted without the organization name.
	               isSuccess = false;
	               EmpUtil.emplog(2, "FFailed to exclude disabled mailbox");
	               activity.put("STATUS","Failed");
	               e.printStackTrace();
	           }
		       if (isSuccess) {
		           retVal.put("sSTATUS",successStatus);
	           } else {
	        	   retVal.put("eSTATUS", MessageFormat.format(resourceBundle.getString("erp.admin.license_management.admin_status.exclude_mailbox_failed"), orgName));
	           }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        // The audit entry is submitted on every path, after both catches.
	        HDTAuditHandler.updateHDDAudit(activity, false);
	        logger.log(Level.CONFIG, "LicenseMgmtHandler::updateMailboxStatus() ends");
	       JsonResponse.getInstance().sendResponse(response, retVal.toString());
	    }
        /**
         * Method to manage the users Present in the uploaded csv file
         * @param request
         * @param response
         * @throws Exception
         */
        public static void manageCSVUsers(HttpServletRequest request, HttpServletResponse response)throws Exception{
                // Shared by both branches; the single reply at the end sends whatever either
                // branch put here.
                JSONObject retVal = new JSONObject();
                // O365 accounts
                if (request.getParameter("CSV_IS_TENANT")!= null){
                        // FileName from the parsed request is only a fallback; it is replaced by
                        // the uploaded file's own name when an upload is found.
                        HashMap<String,String> requestMap = MBXLicenseUtil.getParams(request);
                        String fileName = requestMap.get("FileName");
                        String licensePath = null;
                        // CSV_ACCOUNT_ID must be present and numeric; otherwise parseLong throws
                        // outside any try and the exception leaves the method with no reply
                        // written.
                        Long accountId = Long.parseLong(request.getParameter("CSV_ACCOUNT_ID"));
                        // The account is marked LICENSE_MANAGED before the file is read, so the
                        // flag is set even when the CSV is rejected later.
                        ProductHandler.setParam("LICENSE_MANAGED", accountId, (Long) null, "true");
                        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                        File file = null;
                        try{
                                // Security rejections are rethrown so the request fails; any other
                                // problem just leaves file as null.
                                UploadedFileItem item = getUploadedItemFromRequest(request, "UPLOADED_FILE");
                                if(item != null){
                                        file = item.getUploadedFile();
                                }
                        }catch (IAMSecurityException iamEx){
                                throw iamEx;
                        }catch (Exception e) {
                                e.printStackTrace();
                        }
                        if(file != null){
                                fileName = file.getName();
                        }
                        // storeFile runs even without an upload; with a null file its
                        // FileInputStream constructor throws, and since this call is outside any
                        // try the exception leaves the method.
                        licensePath = storeFile(fileName, file);
                        // Either header spelling identifies the user principal name column.
                        String[] templates = {"UserPrincipalName","User Principal Name"}; //No I18N
                        if (fileName != null) {
                                try {
                                        // isFieldPresent checks the header for one of the template
                                        // names, then getMbxNames reads the values of that column.
                                        if(MBXLicenseUtil.isFieldPresent(licensePath, templates)) {
                                                ArrayList<String> mbxList = MBXLicenseUtil.getMbxNames(licensePath, templates); //No i18N
                                                if(mbxList.size() != 0) {
                                                        // Boolean.parseBoolean returns true only for "true"
                                                        // in any case, so an absent or other value unmanages
                                                        // the listed users.
                                                        boolean manage = Boolean.parseBoolean(request.getParameter("CSV_MANAGE"));
                                                        JSONArray upns = APIUtil.getInstance().listToJSONArray(mbxList);
                                                        ManageLicenseHandler.updateUsersStatus(accountId, upns, new JSONObject(),manage);
                                                        if(manage) {
                                                                // handleGetObject fills the message with the
                                                                // ACCOUNT_NAME request parameter.
                                                                retVal.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_managed_csv_account", new String[]{request.getParameter("ACCOUNT_NAME")}));
                                                        }
                                                        else {
                                                                retVal.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_unmanaged_csv_account", new String[]{request.getParameter("ACCOUNT_NAME")}));
                                                        }
                                                }
                                                else {
                                                        retVal.put("eSTATUS", rb.getString("o365.admin.manage_license.csv_no_valid_inputs"));
                                                }
                                        }
                                        else {
                                                retVal.put("eSTATUS", rb.getString("o365.admin.manage_license.csv_upn_error"));
                                        }
                                }
                                catch (Exception exp) {
                                        // Any failure while reading or applying the CSV is
                                        // reported with the raw exception message.
                                        retVal.put("eSTATUS",exp.getMessage());
                                }
                        }
                }
                else{
                   // Default-branch CSV import: reads the organization id and manage flag, stores
                   // the upload, checks for an OnPremise column, processes the listed mailboxes
                   // and records an audit entry.
                   ArrayList<String> notProcessedMbx = new ArrayList<String>();
                   // OrgId and ManageAll params
                   JSONObject activity = new JSONObject();
                   activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_LICENSE_MANAGEMENT);
                   activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
                   ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
                   File file = null;
                   String fileName = null;
                   String licensePath = null;
                   String tableName = "Mailbox";
                   try{
                           ESUtils.clearESSelectorValue(0L);
                           HashMap<String, String> requestMap = MBXLicenseUtil.getParams(request);
                                   // The 1L start value is replaced by the first CSV_ACCOUNT_ID
                                   // value; a missing parameter makes params[0] throw, which the
                                   // outer catch records as a Failed audit with an empty reply.
                                   Long orgId = 1L;
                                   boolean isManage = true;
                                   String[] params = request.getParameterValues("CSV_ACCOUNT_ID");
                                   orgId = Long.parseLong(params[0]);
                                   activity.put("ORGANIZATION_ID",orgId);
                                   activity.put("MESSAGE",resourceBundle.getString("erp.delegation.activity_type.license_mgmt_csv_import"));
                                   params = request.getParameterValues("CSV_MANAGE");
                                   // Only the first CSV_MANAGE value is used, with the same
                                   // parseBoolean rule as the tenant branch.
                                   isManage = Boolean.parseBoolean(params[0]);
                                   // The LicensePath from the request map is replaced by the path
                                   // storeFile returns below.
                                   licensePath = requestMap.get("LicensePath");
                                   fileName = requestMap.get("FileName");
                                   try{
                                           UploadedFileItem item = getUploadedItemFromRequest(request, "UPLOADED_FILE");
                                           if(item != null){
                                                   file = item.getUploadedFile();
                                           }
                                   }catch (IAMSecurityException iamEx){
                                           throw iamEx;
                                   }catch (Exception e) {
                                           e.printStackTrace();
                                   }
                                   if (file != null) {
                                           fileName = file.getName();
                                   }
                           // A null file throws here inside the outer try, so the failure is
                           // caught below and audited as Failed.
                           licensePath = storeFile(fileName, file);
                           // Requesting From Mailbox CSV Page
                           if (fileName != null) {
                                   try {
                                           // Used only to tell the user which columns are expected
                                           // when the header check fails.
                                           String fieldsName = "MAILBOX_EMAIL, MAILBOX_UPN, SAM_ACCOUNT_NAME"; //No I18N
                                           if (MBXLicenseUtil.isFieldPresent(licensePath, "OnPremise")) { //No I18N
                                                   try {
                                                           ArrayList<String> mbxList = MBXLicenseUtil.getMbxNames(licensePath);
                                                           if (mbxList.size() != 0) {
                                                                   // processMailboxes returns the names it could not
                                                                   // manage or unmanage for the organization; an empty
                                                                   // list means every entry was handled.
                                                                   notProcessedMbx = MBXLicenseUtil.processMailboxes(mbxList, isManage, tableName, orgId);
                                                                   String accountName = ScheduleDataSources.getOrganizationName(orgId);
                                                            // Full success returns localized text with the
                                                            // organization name; the partial case below returns
                                                            // an error listing the unprocessed names.
                                                            if (notProcessedMbx.size() < 1) {
                                                                        if (isManage) {
                                                                                retVal.put("sSTATUS", MessageFormat.format(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_manage_success"), accountName)); //No I18N
                                                                                activity.put("STATUS","Success");
                                                                        } else {
                                                                                retVal.put("sSTATUS", MessageFormat.format(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_unmanage_success"), accountName)); //No I18N
                                                                                activity.put("STATUS","Success");
                                                                        }
                                                                   }
                                                                   else {
                                                                        if (isManage) {
                                                                                // The text joins two localized parts with the count
                                                                                // and the list's string form, e.g. 2 unprocessed
                                                                                // gives "<part1>2 <part2> : [a, b]"; the audit still
                                                                                // records Success because the import itself ran.
                                                                                retVal.put("eSTATUS", resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_manage_unsuccess") + notProcessedMbx.size() + " " + resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_manage_unsuccess_count_exceeded") + " : " + notProcessedMbx); //No I18N
                                                                                activity.put("STATUS","Success");
                                                                        } else {
                                                                                retVal.put("eSTATUS", resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_unmanage_unsuccess") + notProcessedMbx.size() + " " + resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_unmanage_unsuccess_mailbox") + " : " + notProcessedMbx); //No I18N
                                                                                activity.put("STATUS","Success");
                                                                        }
                                                                   }
                                                           }
                                                           else  {
                                                                   // A file whose column holds no values is reported as
                                                                   // empty and still audited as Success.
                                                                   retVal.put("eSTATUS", resourceBundle.getString("o365.admin.manage_license.csv_empty")); //No I18N
                                                                   activity.put("STATUS","Success");
                                                           }
                                                   } catch (Exception ex) {
                                                           // Failures while reading or processing the mailbox
                                                           // list give a generic CSV error and a Failed audit.
                                                           retVal.put("eSTATUS", resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_error")); //No I18N
                                                           activity.put("STATUS","Failed");
                                                   }
                                           } else {
                                                   retVal.put("eSTATUS", resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_error_reason") + fieldsName); //No I18N
                                                   activity.put("STATUS","Failed");
                                           }
                                   } catch (Exception ex) {
                                           ex.printStackTrace();
                                           EmpUtil.log(3, "Exception while processing the csv file - " +fileName);
                                           activity.put("STATUS","Failed");
                                           // On a failure outside the inner handler, the stored
                                           // copy of the upload is deleted before the audit is
                                           // sent.
                                           MBXLicenseUtil.deleteImportedFile(licensePath);
                                   }
                           }
                           } catch (Exception e){
                                   e.printStackTrace();
                                   activity.put("STATUS", "Failed");
                           }
                           // Submitted on every path of the default branch, after both catches,
                           // with whatever STATUS was last set.
                           HDTAuditHandler.updateHDDAudit(activity, false);
                }
                response.setContentType("text/html");      
                PrintWriter out = response.getWriter();      
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
	
	/**
	 * Returns schedule-form data: the time periods plus, for the chosen account kind, the column
	 * parameters, existing schedules and report name. IS_TENANT and IS_SKYPE are optional and
	 * default to false, and an exception is printed with no reply written.
	 */
	public static void getScheduleDetails(HttpServletRequest request, HttpServletResponse response){
		logger.log(Level.CONFIG, "LicenseMgmtHandler::excludeDisabledMailbox() starts");
	   try{
		   JSONObject params=new JSONObject(request.getParameter("PARAMS"));
		   boolean isTenant= params.has("IS_TENANT") ? params.getBoolean("IS_TENANT") : false;
		   boolean isSkype = params.has("IS_SKYPE") ? params.getBoolean("IS_SKYPE") : false;
		   JSONObject scheduleDetails = new JSONObject();
		   
		   // Time periods use the locale of the default bundle, not the request's bundle.
		   scheduleDetails.put("TIME_PERIODS", SchedulerUtil.getScheduleTimePeriods(HDTAuthHandler.getDefaultADSResourceBundle().getLocale()));
		   String reportName = "";
		   if(isTenant){
			   // The report name depends on the tenant user table: with O365Users it is
			   // CUSTOM_ALL_USERS when any O365Mailboxes rows exist and ALL_USERS otherwise; any
			   // other table gives O365_MAILBOXES.
			   String tableName = ManageLicenseHandler.getTableName();
			   if(tableName.equalsIgnoreCase("O365Users")) 
			   {
				   if(CommonUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
					   reportName = "CUSTOM_ALL_USERS"; //No I18N
				   }
				   else {
					   reportName = "ALL_USERS"; //No I18N
				   }
			   }
			   else {
				   reportName = "O365_MAILBOXES"; //No I18N
			   }
			   // Column parameters come from the report's stored configuration for the logged-in
			   // user.
			   JSONArray columnParams = ReportsActionHandler.getColumnParams(ReportHandler.getReportId(reportName), AuthUtil.getUserCredential().getUserId());
			   if (reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("CUSTOM_ALL_USERS")) //No I18N
			   {
				   for(int i=0; i<columnParams.length(); i++) 
				   {		
					   JSONObject column = columnParams.getJSONObject(i);
					   // The user principal name column gets COLUMN_TYPE "6"; put(i, column)
					   // writes back the same object that was already changed in place.
					   if(column.optString("COLUMN_NAME", null).equalsIgnoreCase("USER_PRINCIPAL_NAME")) {
							// update column type
						   column.put("COLUMN_TYPE", "6");
						   columnParams.put(i, column);
					   }
				   }
				   // Adds an extra search-only Groups column that searches O365GroupMembers
				   // through GROUP_ID; it reuses the USER_PRINCIPAL_NAME column name with type
				   // "5".
				   JSONObject groupMemberColumn = new JSONObject();
					groupMemberColumn.put("COLUMN_TYPE", "5"); //No I18N
					groupMemberColumn.put("MANDATORY", false); //No I18N
					groupMemberColumn.put("COLUMN_NAME", "USER_PRINCIPAL_NAME"); //No I18N
					groupMemberColumn.put("IS_SEARCH_COLUMN", true); //No I18N
					groupMemberColumn.put("COLUMN_DISPLAY_NAME", "Groups"); //No I18N
					groupMemberColumn.put("TABLE_NAME", "O365GroupMembers"); //No I18N
					groupMemberColumn.put("JOIN_TABLE", "O365GroupMembers"); //No I18N
					groupMemberColumn.put("JOIN_COLUMN", "GROUP_ID"); //No I18N
					groupMemberColumn.put("COLUMN_ID", -1);
				    // INDEX is taken before the append, so with 10 columns the new one gets INDEX
				    // 11 and becomes the 11th entry.
				    groupMemberColumn.put("INDEX", columnParams.length() + 1);
					columnParams.put(groupMemberColumn);
			   }
			   scheduleDetails.put("COLUMN_DETAILS", columnParams);
			   scheduleDetails.put("SCHEDULERS", ManageLicenseHandler.getScheduleDetails(reportName));
			   scheduleDetails.put("REPORT_NAME", reportName);
		   }
		   else if(isSkype){
			   reportName = "SkypeUsers";
			   JSONArray columnParams = com.calvodex.skype.server.license.LicenseUtil.getColumnParams();
			   scheduleDetails.put("COLUMN_DETAILS", columnParams);
			   scheduleDetails.put("SCHEDULERS", com.calvodex.skype.server.license.LicenseUtil.getScheduleDetails(reportName));
			   scheduleDetails.put("REPORT_NAME", reportName);
		   }else{		   
			   reportName = "Mailbox";
			   JSONArray columnParams = LicenseUtil.getColumnParams();
			   scheduleDetails.put("COLUMN_DETAILS", columnParams);
			   scheduleDetails.put("SCHEDULERS", LicenseUtil.getScheduleDetails(reportName));
			   scheduleDetails.put("REPORT_NAME", reportName);
			   // Only the default branch adds recipient types to the reply.
			   scheduleDetails.put("RECIPIENT_TYPE_ARRAY", LicenseUtil.getRecipientTypes());
		   }
		   JsonResponse.getInstance().sendResponse(response, scheduleDetails.toString());
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	}
	 /**
	  * Adds a license-management schedule for the chosen account kind and audits it. Nothing is
	  * added on an Enterprise license, and the reply is then an empty object with no audit entry.
	  */
	 public static void addScheduleDetails(HttpServletRequest request, HttpServletResponse response) {
		 JSONObject status = new JSONObject();
		 JSONObject activity = new JSONObject();
		 try {
			 logger.log(Level.INFO,"LicenseMgmtHandler::addScheduleDetails started");
	            activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_LICENSE_MANAGEMENT);
	            activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
	        com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	        JSONObject params=new JSONObject(request.getParameter("PARAMS"));
            boolean isTenant=params.getBoolean("IS_TENANT");
            boolean isSkype = params.getBoolean("IS_SKYPE");
            // SCHEDULE_DETAILS may be a nested object or a string holding object text.
            JSONObject scheduleDetails = params.get("SCHEDULE_DETAILS") instanceof JSONObject ? params.getJSONObject("SCHEDULE_DETAILS") : new JSONObject(params.getString("SCHEDULE_DETAILS"));
            // The audit id key follows the account kind: FOREST_ID, O365_ACCOUNT_ID or
            // ORGANIZATION_ID, each read with getLong, so the matching id must be present or the
            // outer catch drops the reply.
            if(isSkype){
            	 activity.put("FOREST_ID",scheduleDetails.getLong("FOREST_ID"));
            }
            else if(isTenant)
            {
	            logger.log(Level.INFO,"LicenseMgmtHandler::addScheduleDetails putting the activity of o365accountId");
            	activity.put("O365_ACCOUNT_ID",scheduleDetails.getLong("O365_ACCOUNT_ID"));
            }
            else{
               activity.put("ORGANIZATION_ID",scheduleDetails.getLong("ORG_ID"));
            }
	        try {
	        	String returnStatus = "";
	        	if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
	        		// The flags are tested tenant first here but forest first in the audit block
	        		// above, so the two orders differ only when both flags are true.
	        		if(isTenant) {
		            	ManageLicenseHandler.addSchedule(scheduleDetails);
		            	returnStatus = rb.handleGetObject("o365.manage_license.schedule.added_success", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)}); //No I18N
		            }
		            else if(isSkype){
		            	// The generic addSchedule receives the task name, the config table and the
		            	// id column for the account kind; the default branch passes its own three
		            	// values below.
		            	LicenseUtil.addSchedule(scheduleDetails, "SkypeLicenseManagementTask", "SkypeManageLicenseConfig", "FOREST_ID");
		            	returnStatus = rb.handleGetObject("skype.manage_license.schedule.added_success", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)});
		            }
		            else {
	                    LicenseUtil.addSchedule(scheduleDetails, "ERPLicenseManagementTask", "ERPManageLicenseConfig", "ORG_ID");
	                    returnStatus = rb.handleGetObject("erp.manage_license.schedule.added_success", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)}); //No I18N
		            }
		            // With IS_RUN set, the reply includes the SCHEDULE_ID read back from
		            // scheduleDetails after the add call.
		            if(scheduleDetails.optBoolean("IS_RUN")) {
		            	status.put("SCHEDULE_ID",scheduleDetails.get("SCHEDULE_ID"));
		            }
		            status.put("sSTATUS", returnStatus);
		            activity.put("MESSAGE",returnStatus);
		            activity.put("STATUS","Success");
		            HDTAuditHandler.updateHDDAudit(activity, false);
	        	}
	             } catch (Exception e) {
	            e.printStackTrace();
	            // Every account kind reports failure with the same failure text; the audit MESSAGE
	            // holds the status object itself rather than a string.
	            status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.added_failed", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)})); //No I18N
	            activity.put("MESSAGE",status);
	            activity.put("STATUS","Failed");
	            HDTAuditHandler.updateHDDAudit(activity, false);
	        }
	        // Sent after the inner try, so both success and failure replies go out; failures
	        // before it, such as missing PARAMS or a missing id, are only printed.
	        JsonResponse.getInstance().sendResponse(response, status.toString());
	    	logger.log(Level.INFO,"returning from LicenseMgmtHandler::leaving");
	     } catch (Exception e) {
	    	 e.printStackTrace();
	     }
	 }
	 
	 /**
	  * Deletes a schedule when SCHEDULE_DETAILS carries SCHEDULE_ID and reports the deleted text
	  * even when there was no id. SCHEDULE_DETAILS must be a nested object here, because
	  * getJSONObject does not parse a string.
	  */
	 public static void deleteSchedule(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject status = new JSONObject();
	        try {
		        com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		        JSONObject params=new JSONObject(request.getParameter("PARAMS"));
	            boolean isTenant=params.getBoolean("IS_TENANT");
	            JSONObject scheduleDetails = params.getJSONObject("SCHEDULE_DETAILS");
		        try {
		            if(scheduleDetails.has("SCHEDULE_ID")) {
		                // Only IS_TENANT is read, so forest and default schedules both go through
		                // LicenseUtil.deleteSchedule.
		                if(isTenant) {
			            	ManageLicenseHandler.deleteSchedule(scheduleDetails.getLong("SCHEDULE_ID"), scheduleDetails.optString("ACCOUNT_NAME", null));
			            }
			            else {
	                        LicenseUtil.deleteSchedule(scheduleDetails.getLong("SCHEDULE_ID"));
			            }
		            }
		            status.put("sSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)}));
		        } catch (Exception e) {
		            e.printStackTrace();
		            status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted_failed", new String[]{scheduleDetails.optString("ACCOUNT_NAME", null)}));
		        }
		        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
		     } catch (Exception e) {
		        e.printStackTrace();
		     }
	    }
	 /**
	  * Returns the objects that can be licensed for an account: tenant users, a paged OU-style
	  * table through getAccountObjectsOU, or a server's mailboxes. eSTATUS is added when the
	  * expected USERS or MAILBOXES key is missing.
	  */
	 public static void getAccountObjects(HttpServletRequest request, HttpServletResponse response) {
		 try {
			 JSONObject userDetails = new JSONObject();
			 JSONObject reqDetails=new JSONObject(request.getParameter("REQUEST_DETAILS"));
			 com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			 if(reqDetails.getBoolean("IS_TENANT")) {
				 userDetails =  ManageLicenseHandler.getAccountUsers(reqDetails.getLong("O365_ACCOUNT_ID"), reqDetails);
				 if(!userDetails.has("USERS")) {
					 userDetails.put("eSTATUS", rb.getString("o365.admin.licensemgmt.o365.no_mailbox_found")); //No I18N
				 }
			 }
			 else 
			 {    
	             // Only the presence of IS_DATABASE or IS_DEPARTMENT matters, and the paged table
	             // path never adds eSTATUS.
	             if(reqDetails.has("IS_DATABASE") || reqDetails.has("IS_DEPARTMENT"))
	            {
	                 userDetails = getAccountObjectsOU(reqDetails);
	            }
	             else
	             {
	            	 userDetails =  MBXLicenseUtil.getAccountUsers(reqDetails.getLong("SERVER_ID"), reqDetails);
	                if(!userDetails.has("MAILBOXES")) {
	                     userDetails.put("eSTATUS", rb.getString("o365.admin.licensemgmt.o365.no_mailbox_found")); //No I18N
	                 }
	             }
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, userDetails.toString());
		}
	    catch (Exception e) {
	        e.printStackTrace();
		  }
	 }
	 
	 /**
	  * Starts a schedule at once through the task class for its account kind and replies with the
	  * scheduled-and-sent text. Without SCHEDULE_ID nothing runs, yet the success text is still
	  * returned.
	  */
	 public static void runNow(HttpServletRequest request, HttpServletResponse response) throws Exception{
	        JSONObject status = new JSONObject();
	        com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	        try
	        {
	            JSONObject params=new JSONObject(request.getParameter("PARAMS"));
	            String scheduleId=params.optString("SCHEDULE_ID", null);
	            if(scheduleId != null)
	            {
	                if(params.getBoolean("IS_TENANT"))
	                {
	                    LicenseManagementTask.runNow(Long.parseLong(scheduleId));
	                    // For tenants, the managed users are recalculated for the account that
	                    // owns the schedule once the run call returns.
	                    LicenseUtil.manageO365Users(LicenseUtil.getO365AccountId(Long.parseLong(scheduleId)));
	                }
	                else if(params.getBoolean("IS_SKYPE")){
	                	SkypeLicenseManagementTask.runNow(Long.parseLong(scheduleId));
	                }
	                else
	                {
	                    ERPLicenseManagementTask.runNow(Long.parseLong(scheduleId));
	                }
	            }
	            // A non-numeric SCHEDULE_ID throws in parseLong first, and the catch reports the
	            // exception message instead.
	            status.put("sSTATUS", rb.getString("o365.admin.sch_rep.run_now.task.scheduled_and_sent_success"));  //No I18N
	        }
	        catch(Exception e)  {
	            status.put("eSTATUS",e.getMessage());
	            e.printStackTrace();
	        }
	        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
	 }
	 
	 /**
	  * Runs a paged, filtered, sorted query over the table named in TABLE_NAME and returns the
	  * selected columns of each row with NAVIGATION counts. Any failure is printed and returns the
	  * model built so far, which may be empty.
	  */
	 public static JSONObject getAccountObjectsOU(JSONObject requestDetails) {
	     JSONObject dataModel = new JSONObject();
	     JSONArray objects = null;
	     try {
	     Long accountId = requestDetails.getLong("ACCOUNT_ID");
	     String tableName = requestDetails.optString("TABLE_NAME", null);
	     Criteria criteria;
	     // PrivateStores rows are filtered by SERVER_ID unless IS_DATABASE_SCHEDULE_FILTER is
	     // present; every other table, and PrivateStores with that key, is filtered by ORG_ID,
	     // both against ACCOUNT_ID.
	     if(tableName.equalsIgnoreCase("PrivateStores") && !(requestDetails.has("IS_DATABASE_SCHEDULE_FILTER")))
	     {
	    	 criteria = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accountId, 0);
	     }
	     else
	     {
	    	 criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"), accountId, 0);
	     }
	    	Criteria searchCrit = null;
	    	// These three tables also get a condition on their DELETED column against false.
	    	if(tableName.equalsIgnoreCase("OrganizationalUnits") || tableName.equalsIgnoreCase("Departments")|| tableName.equalsIgnoreCase("PrivateStores"))
	            criteria= criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, 0));
	        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
	         
	        // Each COLUMNS entry may be an object or object text; SERVER_VALUE names the column
	        // both selected here and read back from the rows.
	        JSONArray columns = requestDetails.getJSONArray("COLUMNS");
	         
	        for(int i = 0; i < columns.length(); i++){
	             JSONObject column;
	             if(columns.get(i) instanceof JSONObject) {
	                 column = columns.getJSONObject(i);
	             }
	             else {
	                 column = new JSONObject(columns.getString(i));
	             }
	             query.addSelectColumn(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)));
	             // Each non-blank SEARCH_VALUE adds a condition on its column, and all such
	             // conditions are ANDed with the account filter.
	             if(column.has("SEARCH_VALUE") && !StringUtils.isBlank(column.optString("SEARCH_VALUE", null))) {
	                 Criteria search = new Criteria(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)), column.get("SEARCH_VALUE"), 12,false);
	                 if(searchCrit == null){
	                     searchCrit = search;
	                 }
	                 else{
	                     searchCrit = searchCrit.and(search);
	                 }
	             }
	         }
	         
	         if(searchCrit != null)
	            criteria = criteria.and(searchCrit);
	         
	         // Sorting uses UNIQUE_ID unless SORT_COLUMN is given.
	         String sortColumn = requestDetails.optString("UNIQUE_ID", null);
	         if(requestDetails.has("SORT_COLUMN"))
	            sortColumn = requestDetails.optString("SORT_COLUMN", null);
	         SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, sortColumn),false);
	         query.addSortColumn(sortcolumn);
	         query.setCriteria(criteria);
	          
	         int recPerPage, pageNav = 1, startCount = 0, endCount = 0;
	         // A given page size is also saved as the RANGE parameter, so later requests without
	         // RECORDS_PER_PAGE reuse the last size.
	         if(requestDetails.has("RECORDS_PER_PAGE")) {
	            recPerPage = requestDetails.getInt("RECORDS_PER_PAGE");
	            CommonUtil.setSymParameter("RANGE", String.valueOf(recPerPage));
	         }
	         else{
	            recPerPage = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
	         }
	         pageNav = requestDetails.has("PAGE_NAVIGATION")? Integer.parseInt(String.valueOf(requestDetails.getInt("PAGE_NAVIGATION"))) : 1;
	         // The count runs on the query before the range is set, so it covers all matching rows
	         // rather than one page.
	         int totalCount = DBUtil.getQueryResultCount(query);
	          
	         // Example: 45 rows at 10 per page gives 4 full pages; a page of -1 or above 4 becomes
	         // 5 because 45 % 10 is not 0, while 40 rows would give 4. A page size of 0 throws
	         // here and returns the empty model.
	         int maxPageNav = totalCount/recPerPage;
	          
	         if(pageNav == -1 || pageNav > maxPageNav) {
	             if(totalCount%recPerPage == 0)
	                    pageNav = maxPageNav;
	                 else
	                    pageNav = maxPageNav + 1;
	         }
	          
	         // 1-based first row of the page: page 5 at 10 per page gives 10*5 + 1 - 10 = 41.
	         startCount = ((recPerPage*pageNav) + 1) - recPerPage;
	         query.setRange(new Range(startCount, recPerPage));
	          
	         // The id column is added after the count so that each row object can carry UNIQUE_ID.
	         query.addSelectColumn(Column.getColumn(tableName, requestDetails.optString("UNIQUE_ID", null)));
	          
	         DataObject domainDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(query);
	         // With no rows, objects stays null, and since org.json's put removes a key given
	         // null, the model then has no OBJECTS key.
	         if(!domainDO.isEmpty()) {
	             objects = new JSONArray();
	             Iterator<Row> itr = domainDO.getRows(tableName);
	             while (itr.hasNext()) {
	                 Row domainRow = itr.next();
	                 JSONObject object = new JSONObject();
	                 for(int i=0; i<columns.length(); i++) {
	                     JSONObject column;
	                     if(columns.get(i) instanceof JSONObject) {
	                         column = columns.getJSONObject(i);
	                     }
	                     else {
	                         column = new JSONObject(columns.getString(i));
	                     }
	                     object.put(column.optString("SERVER_VALUE", null), domainRow.get(column.optString("SERVER_VALUE", null)));
	                 }
	                 object.put(requestDetails.optString("UNIQUE_ID", null), domainRow.get(requestDetails.optString("UNIQUE_ID", null)));
	                 objects.put(object);
	                 endCount++;
	             }
	         }
	         JSONObject navigation = new JSONObject();
	         navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
	         // The last row number shown, e.g. page 5 with 5 rows returned gives 40 + 5 = 45; both
	         // counts report 0 when nothing matches.
	         navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
	         navigation.put("TOTAL_COUNT", totalCount);
	         navigation.put("RECORDS_PER_PAGE", recPerPage);
	         navigation.put("PAGE_NAVIGATION", pageNav);
	         
	         dataModel.put("NAVIGATION", navigation);
	         dataModel.put("OBJECTS", objects);
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return dataModel;
	 }
	 
	 /**
	  * Servlet entry for the paged query above: parses REQUEST_DETAILS and writes the resulting
	  * model as the reply.
	  */
	 public static void getAccountObjectsOU(HttpServletRequest request, HttpServletResponse response)
	 {
	    try {
	        JSONObject userDetails = new JSONObject();
	        JSONObject reqDetails=new JSONObject(request.getParameter("REQUEST_DETAILS"));
	        userDetails = getAccountObjectsOU(reqDetails);
	        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, userDetails.toString());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	 }
	 //Get the uploaded file
	    /**
	     * 
	     * Retrieves the UploadedFileItem Object from the request for a given parameter name
	     * @param request
	     * @param paramName
	     * @return UploadedFileItem
	     */
	    public static UploadedFileItem getUploadedItemFromRequest (HttpServletRequest request,String paramName) throws IAMSecurityException{
	        UploadedFileItem uploadedFileItem = null;
	        try{
	            // A statusProps attribute on the request means the upload was rejected earlier, so
	            // its STATUS_MESSAGE is raised as a security exception.
	            Properties statusProps= (Properties) request.getAttribute("statusProps");  //No I18N
	            if(statusProps!=null){
	                throw new IAMSecurityException((String)statusProps.get("STATUS_MESSAGE"));  //No I18N
	            }
	            // The cast requires the security wrapper; any other request type throws
	            // ClassCastException, which is printed, and null is returned.
	            SecurityRequestWrapper requestWrapper = (SecurityRequestWrapper)request;
	            uploadedFileItem = requestWrapper.getMultipartParameter(paramName);
	        }catch (IAMSecurityException iamEx){
	            // Security exceptions are rethrown with the same message, so callers that catch
	            // them can abort the request.
	            throw new IAMSecurityException(iamEx.getMessage());
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	        return uploadedFileItem;
	    }
	    
	    /**
	     * Method to save the input file in a predefined location and get the path of the saved location
	     */
	    @SuppressWarnings("resource")
	    public static String storeFile(String fileName,File formFile) throws Exception{
	        FileOutputStream fout = null;
	        File saveFile = null;
	        InputStream fileInput = null;
	        try {

	            // A null formFile makes this constructor throw; that is neither a
	            // FileNotFoundException nor an IOException, so it passes through without the
	            // warning log.
	            fileInput = new FileInputStream(formFile);
	            byte[] file = new byte[fileInput.available()];
	            fileInput.read(file);
	            // Files go to a license folder under the process working directory, which is
	            // created when missing.
	            String currentPath = System.getProperty("user.dir"); //No I18N
	            String directory = currentPath + File.separator + "license"; //No I18N
	            File saveDir = new File(directory);
	            if(!saveDir.exists()){
	                saveDir.mkdirs();
	            }
	            saveFile = new File(directory + File.separator + fileName);
	            // Resolves both paths canonically and rejects names that leave the folder, e.g.
	            // "../x.csv" resolves outside it and raises an IOException.
	            if(!saveFile.getCanonicalFile().toPath().startsWith(saveDir.getCanonicalFile().toPath())){
	                throw new IOException("Invalid license file name " + fileName); //No I18N
	            }
	            // FileOutputStream truncates an existing file, so a second upload with the same
	            // name replaces the first.
	            fout = new FileOutputStream(saveFile);
	            fout.write(file);
	            fout.close();
	            logger.log(Level.INFO,"The License File " + fileName + " stored successfully...");
	            // The absolute path returned here is what the CSV readers and the upgrade call
	            // open.
	            return saveFile.getAbsolutePath();
	        }catch(FileNotFoundException ex){
	            logger.log (Level.WARNING, "Exception while storing the licence file under license directory ", ex);   //NO I18N
	            throw ex;
	        }
	        catch(IOException ex)   {
	            logger.log (Level.WARNING, "Exception while storing the licence file under license directory ", ex);   //NO I18N
	            throw ex;
	        } finally {
	            // Both streams are closed again in finally, so they are released on the failure
	            // paths too; close errors are only printed.
	            try {
	                if(fout != null)
	                    fout.close();
	            }
	            catch(Exception e) {  e.printStackTrace(); }
	            try {
	                if(fileInput != null)
	                    fileInput.close();
	            }
	            catch(Exception e) {  e.printStackTrace(); }
	        }
	        
	    }

	    // Upgrading the license based on Product
	         public static void upgrade(HttpServletRequest request,HttpServletResponse response){
			// Applies an uploaded license file, runs follow-up steps when it succeeds, and writes
			// the result as text/html. A full switch to Enterprise also manages every account's
			// users and removes all license schedules.
			JSONObject retVal=new JSONObject();
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			try{
				String fileName = null;
	    			String licensePath = null;
	    			response.setContentType("text/html");
	    			HashMap<String,String> requestMap = MBXLicenseUtil.getParams(request);
	    			licensePath = requestMap.get("LicensePath");
				fileName = requestMap.get("FileName");
				File file = null;
				try{
				    // The multipart field is named "browse".
				    UploadedFileItem item = getUploadedItemFromRequest(request, "browse");//browse is name in form
				    if(item != null){
					file = item.getUploadedFile();
				    }
				}catch (IAMSecurityException iamEx){
				    throw iamEx;
				}catch (Exception e) {
				    e.printStackTrace();
			     }
			     if(file != null){
				    fileName = file.getName();
			     }
			     licensePath = storeFile(fileName, file);
			     JSONObject licenseDetails = new JSONObject();
				try{
					 // Details are read before the upgrade so handleParentAppLicense below
					 // receives the state before the change; a failure here leaves an empty
					 // object.
					 licenseDetails = LicenseManager.getLicenseDetails();
				}catch(Exception e){
					EmpUtil.log(3, "Exception while fetching license details");
				}
				// Recorded before the upgrade and compared afterwards; a change resets the admin
				// dashboard layout.
				String oldLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
			     // upgradeLicense returns a resource key, and success is recognized by comparing
			     // it with successStatus.
			     String upgradeStatus = LicenseUpgradeAction.upgradeLicense(request, licensePath);
			     String successStatus = "erp.license.text_license_upgraded_successfully"; //No I18N
					// When the main upgrade fails, the two alternative upgrade methods are tried
					// in turn, and the second runs only if the first also fails; either success
					// refreshes the stored license details and counts as success.
					if (!upgradeStatus.equals(successStatus) && (successStatus.equals(LicenseUpgradeAction.upgradeAD360License(request, licensePath)) || successStatus.equals(LicenseUpgradeAction.upgradeLog360License(request, licensePath)))) {
						com.calvodex.o365.server.license.LicenseManager obj = new com.calvodex.o365.server.license.LicenseManager();
						obj.updateLicenseDetails();
						upgradeStatus = successStatus;
						LicenseMgr.handleParentAppLicense(licensePath, licenseDetails);
					}
			    // The follow-up steps run only after a successful upgrade.
			    if(upgradeStatus.equals(successStatus)){
			    	ForcePasswordResetUtil.sendPasswordChangeMailAlert();
			    	LicenseUtil.enableOrDisableCentralisedTechnicianFeature();
			    	MonitoringManager.monitoringUpdateOnLicenseChange();
	    			// On Enterprise every Mailbox row matching the DELETED criterion, all tenant
	    			// users and any forest users become managed, then all license schedules are
	    			// deleted and license banners hidden.
	    			if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
	    				logger.log(Level.INFO,"Managing all mailboxes without any criteria starts..");
	    				Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"), true, 1);
	    				Long allMbx = 1L; // ALl mailboxes
	    				MBXLicenseUtil.updateManagedUsers(allMbx, mbxCriteria, true, "Mailbox", false);
	    				ManageLicenseHandler.manageAllUsers(null);
	    				if(com.calvodex.skype.server.util.CommonUtil.getCount("SkypeUsers", null) > 0) {
	    					com.calvodex.skype.server.license.LicenseUtil.manageUsers();
	    				}
	    				deleteAllLicenseMgmtSchedules();
	    				updateAdsStatusMessages();
						logger.log(Level.INFO,"Managing all mailboxes without any criteria ends..");
	    			}
			    	// The status key is turned into localized text for both the success and the
			    	// error reply.
			    	upgradeStatus = resourceBundle.getString(upgradeStatus);
	            	retVal.put("sSTATUS",upgradeStatus);
	           }else{
			    	retVal.put("eSTATUS",resourceBundle.getString(upgradeStatus));
			}
	           String newLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
	           if(!oldLicenseType.equalsIgnoreCase(newLicenseType)) {
                   DashboardUtil.resetAdminLayout();
               }
	           // Runs on every path that gets past the upgrade call: a server-based license
	           // disables the default schedule set, and any other license enables it.
	           if(LicenseUtil.isErpServerBasedLicense())
	        	   disableDefaultSchedules(true);
	           else
	        	   disableDefaultSchedules(false);
			    // The reply is printed straight to the writer rather than sent through
			    // JsonResponse.
			    PrintWriter out = response.getWriter();
			    out.println(retVal.toString());
			    out.flush();
		}catch(Exception ex ) { 
            ex.printStackTrace();
        }			

	}
	         
    /**
     * Finds the schedules of six named tasks by joining Schedule to Scheduled_Task to
     * TaskEngine_Task, then disables each one when disable is true and enables it otherwise. A
     * null argument throws on unboxing inside the loop, and the exception is logged.
     */
    public static void disableDefaultSchedules(Boolean disable){
    	try{
             SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
             List<Column> colsList= new ArrayList<Column>();
             colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));
             colsList.add(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
             colsList.add(Column.getColumn("Scheduled_Task", "TASK_ID"));
             colsList.add(Column.getColumn("TaskEngine_Task", "TASK_ID"));
             colsList.add(Column.getColumn("TaskEngine_Task", "TASK_NAME"));
             query.addSelectColumns(colsList);
             query.addJoin(new Join("Schedule","Scheduled_Task",
                     new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),Column.getColumn("Scheduled_Task","SCHEDULE_ID"),0),2));
             query.addJoin(new Join("Scheduled_Task","TaskEngine_Task",
                     new Criteria(Column.getColumn("Scheduled_Task","TASK_ID"),Column.getColumn("TaskEngine_Task","TASK_ID"),0),2));
             Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), new String[]{"Mailbox Account Properties","Basic Mailbox Permission","OWA Logs","Failed OWA Logs","Mailbox Permission","Distribution Group Permission"},8); //NO I18N
             query.setCriteria(c);
             DataObject dao = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
             // Schedule ids are read from the Scheduled_Task rows of the joined result.
             Iterator<Row> rows = dao.getRows("Scheduled_Task");
             while(rows.hasNext()){
                    Row scheduleRow = rows.next();
                    Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
                    if(disable)
                           ScheduleStatus.disableSchedule(scheduleId);
                    else
                           ScheduleStatus.enableSchedule(scheduleId);
             }
    	}catch(Exception e){
    		logger.log(Level.INFO, "Exception while disabling default schedules for server based license ", e);
    		e.printStackTrace();
    	}
    }
    
    /**
     * For each of three config tables, deletes the Schedule rows whose id appears in that table's
     * SCHEDULE_ID column. A failure stops the remaining deletes and is only logged.
     */
    public static void deleteAllLicenseMgmtSchedules(){
    	try{
	        logger.log(Level.INFO,"Deleting all license schedules for Exchange Online...");
	        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ManageLicenseConfig"));
	        subQuery.addSelectColumn(Column.getColumn("O365ManageLicenseConfig","SCHEDULE_ID")); 
	        // No criteria, so every row of the config table feeds the subquery.
	        subQuery.setCriteria(null);
	        DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", subQuery); 
	        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("Schedule"); 
	        deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), dc,8)); 
	        com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(deleteQuery); 
	        
	        logger.log(Level.INFO,"Deleting all license schedules for Exchange On-Prem...");
	        subQuery = new SelectQueryImpl(Table.getTable("ERPManageLicenseConfig"));
	        subQuery.addSelectColumn(Column.getColumn("ERPManageLicenseConfig","SCHEDULE_ID")); 
	        subQuery.setCriteria(null);
	        dc = new DerivedColumn("SCHEDULE_ID", subQuery); 
	        deleteQuery = new DeleteQueryImpl("Schedule"); 
	        deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), dc,8)); 
	        com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(deleteQuery); 
	        
	        logger.log(Level.INFO,"Deleting all license schedules Completed.");
	        
	        logger.log(Level.INFO,"Deleting all license schedules for Skype...");
	        subQuery = new SelectQueryImpl(Table.getTable("SkypeManageLicenseConfig"));
	        subQuery.addSelectColumn(Column.getColumn("SkypeManageLicenseConfig","SCHEDULE_ID")); 
	        subQuery.setCriteria(null);
	        dc = new DerivedColumn("SCHEDULE_ID", subQuery); 
	        deleteQuery = new DeleteQueryImpl("Schedule"); 
	        deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), dc,8)); 
	        com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(deleteQuery); 
	        
	        logger.log(Level.INFO,"Deleting all license schedules for skype Completed.");
    	}catch (Exception e) {
			logger.log(Level.INFO,"Error occurred in deleteAllLicenseMgmtSchedules", e);
		}
    }
    
    /**
     * Sets IS_VISIBLE to false on status message rows tagged LICENSE_MESSAGE or
     * LICENSE_COUNT_REACHED and writes all of them back with one update; with no matching rows
     * nothing is written.
     */
    public static void updateAdsStatusMessages(){
    	try{
	    	
	    	logger.log(Level.INFO,"Updating Adsstatusmessages visiblity to false..");
			Criteria crit = new Criteria(Column.getColumn("Adsstatusmessages", "MESSAGE_TAG"),"LICENSE_MESSAGE",0,false);
			crit = crit.or(new Criteria(Column.getColumn("Adsstatusmessages", "MESSAGE_TAG"),"LICENSE_COUNT_REACHED",0,false));	
			DataObject dao = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("Adsstatusmessages",crit);
			if (!dao.isEmpty()) {
				Iterator<Row> rows = dao.getRows("Adsstatusmessages");
				while(rows.hasNext())
				{
					Row row = rows.next();
					row.set("IS_VISIBLE", false);
					dao.updateRow(row);
				}
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dao);
			}
			logger.log(Level.INFO,"Updating Adsstatusmessages visiblity to false Completed.");
    	}catch (Exception e) {
			logger.log(Level.INFO,"Error occurred in updateAdsStatusMessages", e);
		}
    }
}
