/*
 * Handles centralised technician requests: it creates, updates, deletes, enables and disables
 * technician accounts. Each request carries a userDetails JSON array of per-domain user lists, and
 * each handler writes one JSON response. Create and update share addOrUpdateTechnician, which
 * resolves each user's domain with getDomainName and builds a params object. It then attaches the
 * delegated organizations, forests and tenants read from the database and hands params to
 * TechnicianUtil. A failure for one user does not stop the loop;
 * setParentProductResponseErrorMessage gathers failures into one entry per domain. When the
 * caller's own role is Log360User, the checks fed by isLog360User refuse to touch technicians
 * whose role differs.
 */
package com.calvodex.erp.server.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TechnicianUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralisedTechnicianAPI
{
	 
	/**
	 * Published through double-checked locking in getInstance; volatile makes a fully constructed
	 * instance visible to threads that skip the synchronized block.
	 */
	private static volatile CentralisedTechnicianAPI instance = null;
	public static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());
	/**
	 * Error code returned when a server-based license is active and a role other than Log360User
	 * is requested or would be enabled.
	 */
	private static final String ROLE_NOT_AVAILABLE = "HDT010";
	
	/**
	 * Lazily creates the shared instance; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static CentralisedTechnicianAPI getInstance()
	{ 
		if (instance == null)
		{
			synchronized (CentralisedTechnicianAPI.class)
			{
				if (instance == null)
				{
					instance = new CentralisedTechnicianAPI();
				}
			}
		}
		return instance;
	}


	/**
	 * Passes "add", which selects the creation path and TechnicianUtil.addTechnician inside
	 * addOrUpdateTechnician.
	 */
	public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		addOrUpdateTechnician(request, response, "add");
	}

	/**
	 * Passes "update", which makes addOrUpdateTechnician look up each user's login id and call
	 * TechnicianUtil.updateTechnician.
	 */
	public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		addOrUpdateTechnician(request, response, "update");
	}

	// METHOD FOR CREATE OR UPDATE USER
	public void addOrUpdateTechnician(HttpServletRequest request, HttpServletResponse response, String operation) throws JSONException, IOException
	{
		// STATUS starts as SUCCESS and changes to FAILED on a license rejection, on a caught
		// exception, or when setParentProductResponseErrorMessage records any single user's
		// failure.
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
		JSONArray statusArray = new JSONArray();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		String loginUserName = request.getParameter("userName");
		String logindomainName = request.getParameter("domainName");
		// A product user is resolved against the fixed "ERP Authentication" domain instead of the
		// supplied domainName; the resulting login id is later passed to updateTechnician.
		boolean isProductUser = Boolean.parseBoolean(request.getParameter("isProductUser"));
		if (isProductUser) {
			logindomainName = "ERP Authentication";
		}
		Long loggedinUserId = UserHandler.getLoginId(loginUserName, logindomainName);
		try
		{
			JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
			String password = request.getParameter("PASSWORD");
			// Only the first entry of the roles array is read, and that one role id is applied to
			// every user in the request.
			String roleName = new JSONArray(request.getParameter("roles")).getString(0);
			boolean isLog360User = isLog360User(request);
			// Under a server-based license only Log360User may be assigned; any other role rejects
			// the whole request with ROLE_NOT_AVAILABLE before any user is processed, and the
			// response is written here instead of at the end.
			if (LicenseUtil.isErpServerBasedLicense()) {
				if (!roleName.equals("Log360User")) {
					responseJSON.put("STATUS", "FAILED");
					responseJSON.put("ERROR_CODE", ROLE_NOT_AVAILABLE);
					CommonUtil.setResponseText(response, responseJSON.toString());
					return;
				}
			}

			for (int i = 0; i < userDataArray.length(); i++)
			{
				JSONObject userData = userDataArray.getJSONObject(i);
				JSONArray userList = userData.getJSONArray("userList");

				// With both flags false, PRODUCT_AUTHENTICATION becomes the application domain
				// name and any other value is returned unchanged, so the equality check below can
				// recognise ERP users.
				String domainName = getDomainName(userData, false, false);
				boolean isERPUser = domainName.equals(CommonUtil.getApplicationDomainName());

				for (int j = 0; j < userList.length(); j++)
				{
					JSONObject params = new JSONObject();
					String userName = userList.getString(j);
					// Users of the ERP domain and of AD technician domains are accepted; any other
					// domain records HDT005 for this user and moves on to the next one.
					if (isERPUser)
					{
						params.put("userType", "ERPUser");
					}
					else if (UserHandler.isADTechnician(domainName))
					{
						params.put("userType", "ADUser"); 
					}
					else
					{
						String message = "HDT005";
						setParentProductResponseErrorMessage(userName, domainName, statusArray, message, responseJSON, resourceBundle);
						continue;
					}

					params.put("roleName", UserHandler.getADSRoleId(roleName)); 
					params.put("operation", operation);
					// Update targets an existing account by login id; if the lookup gives null,
					// org.json's put leaves no loginId key, and this user later fails with HDT003.
					if (operation.equalsIgnoreCase("update"))
					{
						Long loginId = UserHandler.getLoginId(userName, domainName);
						params.put("loginId", loginId); 
						params.put("userName", userName); 
						params.put("password", password); 

						if(password == null || "".equals(password)){
							params.put("editPassword", "false");
						}
						else{
							params.put("editPassword", "true");
						}
						
						params.put("domain", domainName);
					}
					else if (isERPUser)
					{
				    params.put("userName", userName);
					params.put("password", password);
					}
					else
					{
						// AD users are added with userName as a nested object such as
						// {"user":{"3":<userName>}}, keyed by the id at this user's position.
						JSONObject user = new JSONObject();
						JSONObject userObj = new JSONObject();
						JSONArray idList = new JSONArray();
						if (userData.has("selectedIds"))
						{
							idList = userData.getJSONArray("selectedIds");
						}
						// if contains selectedIds, it will contain all user ids of the user list.
						else
						{
							// Without selectedIds, a fresh array is padded by put(j, ...) so that
							// index j holds its own position: for j = 2 it becomes [null, null,
							// "2"] and userId is "2".
							idList.put(j, "" + j);
						}
						String userId = idList.getString(j);
						user.put(userId, userName);
						userObj.put("user", user);
						params.put("userName", userObj);
						// A domain with no flat name fails this user with the invalid-domain
						// message, reported under the raw domainName from the request.
						String domainFlatName = ADSDomainHandler.getDomainFlatName(domainName);
						if (domainFlatName == null)
						{
							String message = "erp_admin_report_settings_invalid_domain_name";
							setParentProductResponseErrorMessage(userName, getDomainName(userData, true, false), statusArray, message, responseJSON, resourceBundle);
							continue;
						}
						params.put("domain", domainFlatName);
					}
					// Runs after the branches above, so the editPassword value it sets replaces
					// the one set for updates.
					setDelegationDetails(request, params);
					try
					{
						if (operation.equalsIgnoreCase("add"))
						{
							// Failure here is signalled by an errorMessage key in the result
							// rather than an exception; that text becomes a resource key in
							// setParentProductResponseErrorMessage.
							params.put("is_centralized_request", "true");
							JSONObject result = TechnicianUtil.addTechnician(params, resourceBundle);
							if (result.has("errorMessage")) {
								String errorMessage = result.optString("errorMessage");
								setParentProductResponseErrorMessage(userName, getDomainName(userData, true, false), statusArray, errorMessage, responseJSON, resourceBundle);
							}
						}
						else
						{
							// message stays HDT003 for a missing login id or a false result from
							// updateTechnician, and becomes HDTOO2 when a Log360User caller
							// targets a technician with any other role.
							boolean status = true;
							String message = "HDT003";
							if (params.has("loginId")) {
								if(isLog360User && !HDTRoleHandler.getRoleDetails(UserHandler.getADSRoleId((Long) params.get("loginId"))).get("ROLE_NAME").equals("Log360User")){
									status = false;
									message = "HDTOO2";
								} else {
								status = TechnicianUtil.updateTechnician(params, loggedinUserId);
								}
							} else {
								status = false;
							}
							if (!status) {
								setParentProductResponseErrorMessage(userName, getDomainName(userData, true, false), statusArray, message, responseJSON, resourceBundle);
							}
						}
						// Called after each user whether or not that user's add or update
						// succeeded, unless an exception skips it.
						TechnicianUtil.setDelegationCheckDetails();
					}
					catch (Exception e)
					{
						// Exceptions are caught per user so the remaining users still run; the
						// exception text is used as the resource key for the recorded message.
						LOGGER.log(Level.INFO, "Exception occurred - ", e);
						setParentProductResponseErrorMessage(userName, getDomainName(userData, true, false), statusArray, e.getMessage(), responseJSON, resourceBundle);
					}
				}
			}
		}
		catch (BaseStatusCode baseStatusCode)
		{
			// A BaseStatusCode thrown outside the per-user try fails the whole request with its
			// display text, replacing any per-user MESSAGE collected so far.
			responseJSON.put("STATUS", "FAILED");
			LOGGER.log(Level.INFO, "Exception in create Technician", baseStatusCode);
			responseJSON.put("MESSAGE", baseStatusCode.getDisplayText());
		}
		catch (Exception e)
		{
			responseJSON.put("STATUS", "FAILED");
			responseJSON.put("MESSAGE", e.getMessage());
			LOGGER.log(Level.INFO, "Exception in create Technician", e);
		}
		com.calvodex.erp.server.util.CommonUtil.sendResponse(response, responseJSON.toString());
	}




	/**
	 * Deletes each listed user that has an account in its domain; users without an account are
	 * skipped without an error entry. Errors are gathered per domain as ERROR_CODE plus userName,
	 * and STATUS is FAILURE if any domain has one.
	 */
	public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		JSONObject responseJSON = new JSONObject();
		try
		{
			JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
			boolean isLog360User = isLog360User(request);
			JSONArray errorMessage = new JSONArray();
			String errorCode = "ERROR_CODE";
			for (int i = 0; i < userDataArray.length(); i++) {
				JSONObject userData = userDataArray.getJSONObject(i);
				JSONArray userList = userData.getJSONArray("userList");
				// The (false, true) flags map PRODUCT_AUTHENTICATION to the application domain and
				// turn any other name into its flat name, the form used by the account lookups
				// below.
				String domain = getDomainName(userData, false, true);
                JSONArray message = new JSONArray();

				for(int j = 0; j < userList.length(); j++){
					String loginName = userList.getString(j);
                    JSONObject errorMsg = new JSONObject();

					if(UserHandler.isUserAccountAvailable(loginName, domain)){
						Long loginId = UserHandler.getLoginId(loginName, domain);
						// A Log360User caller may only delete Log360User technicians; the HDTOO2
						// code set here also stops deleteUser from running in the next check.
						if(isLog360User && !HDTRoleHandler.getRoleDetails(UserHandler.getADSRoleId(loginId)).get("ROLE_NAME").equals("Log360User")){
                            errorMsg.put(errorCode, "HDTOO2");
						}
						if(!errorMsg.has(errorCode) && !UserHandler.deleteUser(loginId, true)){
                            errorMsg.put(errorCode, "HDT003");
						}
						if(!errorMsg.isEmpty()){
                            errorMsg.put("userName", loginName);
							message.put(errorMsg);
						}
					}
				}
				if (!message.isEmpty()) {
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    // The domain name is echoed as given in the request, not the resolved flat
                    // name.
                    messageJson.put("domainName", userData.get("domainName"));
					errorMessage.put(messageJson);
				}
			}
			if (errorMessage.isEmpty()) {
                responseJSON.put("STATUS", "SUCCESS");
			} else {
                responseJSON.put("STATUS", "FAILURE");
                responseJSON.put("MESSAGE", errorMessage);
			}
		}
		catch (Exception e)
		{
			responseJSON.put("MESSAGE", e.getMessage());
			LOGGER.log(Level.INFO, "Exception in delete Technician", e);
		}
		response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
		com.calvodex.erp.server.util.CommonUtil.sendResponse(response, responseJSON.toString());
	}


	/**
	 * Enables the listed technicians when action is "enable" and disables them otherwise. Each
	 * domain's remaining user list goes to TechnicianUtil.enableOrDisableTechnician, and the
	 * errors it returns are merged with those found here into per-domain entries.
	 */
	public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		JSONObject responseJSON = new JSONObject();
		try
		{
			JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
			// Any action value other than "enable" means disable; a missing action throws, and the
			// catch reports FAILURE.
			boolean status = request.getParameter("action").equals("enable");
			boolean isLog360User = isLog360User(request);
			JSONArray errorMessage = new JSONArray();
			for (int i = 0; i < userDataArray.length(); i++)
			{
				JSONObject userDetail = userDataArray.getJSONObject(i);
				JSONArray userList = userDetail.getJSONArray("userList");
				String domain = getDomainName(userDetail, false, true);
				JSONArray message = new JSONArray();
				// Role checks run only under a server-based license: a non-Log360User technician
				// is refused with HDTOO2 for a Log360User caller, refused with ROLE_NOT_AVAILABLE
				// when enabling, and otherwise may be disabled.
				if (LicenseUtil.isErpServerBasedLicense()) {
					// Walking backwards lets userList.remove(index) drop a refused user without
					// shifting the entries still to be visited.
					for (int index = userList.length() - 1; index >= 0; index--) {
						JSONObject errorMsg = new JSONObject();
						errorMsg.put("userName", userList.getString(index));
						long loginId = UserHandler.getLoginId(userList.getString(index), domain);
						Long roleId = UserHandler.getADSRoleId(loginId);

						if (!HDTRoleHandler.getRoleDetails(roleId).get("ROLE_NAME").equals("Log360User")) {
							if (isLog360User) {
								errorMsg.put("ERROR_CODE", "HDTOO2");
							} else {
								if (status) {
									errorMsg.put("ERROR_CODE", ROLE_NOT_AVAILABLE);
								}
							}

							if (errorMsg.has("ERROR_CODE")) {
								message.put(errorMsg);
								userList.remove(index);
							}
						}
					}
				}
				// userList was changed in place above, so only users that passed the checks reach
				// this call.
				JSONArray responseErrorMsg = TechnicianUtil.enableOrDisableTechnician(userList, domain, status);
				for (int index = 0; index < responseErrorMsg.length(); index++) {
					message.put(responseErrorMsg.get(index));
				}
				if (message.length() > 0) {
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    messageJson.put("domainName", userDetail.getString("domainName"));
                    errorMessage.put(messageJson);
				}
			}
			if (errorMessage.length() > 0) {
				responseJSON.put("STATUS", "FAILURE");
				responseJSON.put("MESSAGE", errorMessage);
			} else {
				responseJSON.put("STATUS", "SUCCESS");
			}
		}
		catch (Exception e)
		{
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("MESSAGE", e.getMessage());
			LOGGER.log(Level.INFO, "Exception in delete Technician", e);
		}
		response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
		com.calvodex.erp.server.util.CommonUtil.sendResponse(response, responseJSON.toString());
	}

	/**
	 * Resolves the caller's login from the request's userName and domainName and reports whether
	 * that login's role name is Log360User. A product user maps to "ERP Authentication"; otherwise
	 * the DOMAIN_NAME from DomainUtil is used when details exist, and the raw value is kept when
	 * they are empty.
	 */
	private boolean isLog360User(HttpServletRequest request) throws Exception{
		String userName = request.getParameter("userName");
		String domainName = request.getParameter("domainName");
		String isProductUser = request.getParameter("isProductUser");
		if("true".equalsIgnoreCase(isProductUser)) {
			domainName = "ERP Authentication";
		}
		else {
			JSONObject domaindetails  = DomainUtil.getDomainDetails(domainName);

			if(domaindetails.length()!=0) {
				domainName = domaindetails.optString("DOMAIN_NAME", null);
			}
		}
		return (HDTRoleHandler.getRoleDetails(UserHandler.getADSRoleId(UserHandler.getLoginId(userName, domainName))).get("ROLE_NAME").equals("Log360User"));
	}

	/**
	 * Records one user's failure: the text that message keys in resourceBundle, plus userName,
	 * plus an ERROR_CODE chosen by matching message. For example, "HDT005" or any key containing
	 * invalid_domain gives HDT005, and unmatched messages get no code. Entries for the same
	 * domainName share one object in statusData, looked up with JSONUtil.getJSONObject or appended
	 * new, and responseJSON becomes FAILED with statusData as MESSAGE.
	 */
	public static void setParentProductResponseErrorMessage(String userName, String domainName, JSONArray statusData, String message, JSONObject responseJSON, ResourceBundle resourceBundle) throws JSONException
	{

		JSONArray statusArray = new JSONArray();
		JSONObject domainJSON = JSONUtil.getJSONObject(statusData, "domainName", domainName);
		JSONObject statusJSON = new JSONObject();
		statusJSON.put("MESSAGE", resourceBundle.getString(message));
		statusJSON.put("userName", userName);

		if (message.contains("Already Exists") || message.contains("account_already_exists"))
		{
			statusJSON.put("ERROR_CODE", "HDT001"); //User already exists
		}

		else if (message.contains("invalid_domain") || message.contains("HDT005"))
		{
			statusJSON.put("ERROR_CODE", "HDT005");
		}
		else if(message.equals("HDTOO2"))
		{
			statusJSON.put("ERROR_CODE", "HDTOO2"); //Not a Log360 technician
		}

		if (domainJSON == null)
		{
			domainJSON = new JSONObject();
			domainJSON.put("domainName", domainName);
			domainJSON.put("MESSAGE", statusArray);
			statusData.put(domainJSON);
		}
		else
		{
			statusArray = domainJSON.optJSONArray("MESSAGE");
		}
		statusArray.put(statusJSON);
		responseJSON.put("STATUS", "FAILED");
		responseJSON.put("MESSAGE", statusData);
	}

	/**
	 * Reads domainName from a user-details entry, or null when it is absent. Unless
	 * isRequestDomainName is set, PRODUCT_AUTHENTICATION becomes the application domain name; any
	 * other case with isDomainFlatName set converts the name to its flat name. Conversion errors
	 * are logged, and the value reached so far is returned.
	 */
	private String getDomainName(JSONObject userDetail, boolean isRequestDomainName, boolean isDomainFlatName)
	{
		String domainName = userDetail.has("domainName") ? userDetail.optString("domainName") : null;
		try
		{
			if (!isRequestDomainName && "PRODUCT_AUTHENTICATION".equalsIgnoreCase(domainName))
			{
				domainName = CommonUtil.getApplicationDomainName();
			}
			else if (isDomainFlatName) {
				domainName = ADSDomainHandler.getDomainFlatName(domainName);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while getting domain flat name - ", e);
		}
		return domainName;
	}

	/**
	 * Parses the delegations parameter and fills params with delegated organizations, forests and
	 * tenants, each defaulting to an empty array when its key is missing, then grants export and
	 * edit-password permissions. editPassword is true for add and for any other operation carrying
	 * a non-empty password, and false otherwise; this replaces any earlier value.
	 */
	private void setDelegationDetails(HttpServletRequest request, JSONObject params)
	{
		JSONObject delegations = new JSONObject(request.getParameter("delegations"));
		JSONArray organizations = delegations.optJSONArray("Organization", new JSONArray());
		setOrganizations(organizations, params);
		JSONArray forests = delegations.optJSONArray("Forest", new JSONArray());
		setForests(forests, params);
		JSONArray tenants = delegations.optJSONArray("Tenant", new JSONArray());
		setTenants(tenants, params);

		params.put("exportPermission", "true"); 
		params.put("editPasswordPermission", "true"); 

		if(!params.optString("operation").equalsIgnoreCase("add") && (params.optString("password") == null || "".equals(params.optString("password")))) {
			params.put("editPassword", "false");

		}
		else {
			params.put("editPassword", "true");
		}
	}

	/**
	 * Looks up the named organizations by ORG_NAME with an IN criteria and maps each match as
	 * "<ORG_ID>_organization" to its ORG_GUID, so ORG_ID 7 gives the key "7_organization". Names
	 * with no row are dropped, and a lookup error is logged, leaving params with whatever was
	 * gathered.
	 */
	private void setOrganizations(JSONArray organizations, JSONObject params)
	{
		JSONObject delegatedOrganizations = new JSONObject();
		ArrayList orgList = new ArrayList();
		try
		{
			for (int i = 0 ; i < organizations.length(); i++)
			{
				JSONObject delegatedOrg = organizations.getJSONObject(i);
				String orgName = delegatedOrg.optString("name");
				orgList.add(orgName);
			}
			Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_NAME"), orgList.toArray(), QueryConstants.IN, false);
			DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("Organizations", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("Organizations");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String guid = (String) row.get("ORG_GUID");
					Long orgId = (Long) row.get("ORG_ID");
					delegatedOrganizations.put(orgId + "_organization", guid); 
				}
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while setting organisation : ", e);
		}
		params.put("delegatedOrganizations", delegatedOrganizations);
	}

	/**
	 * Looks up the named tenants by O365_ACCOUNT and maps each match as "<O365_ACCOUNT_ID>_tenant"
	 * to the account name, so id 12 gives "12_tenant". Unmatched names are dropped, and errors are
	 * logged, leaving params with whatever was gathered.
	 */
	private void setTenants(JSONArray tenants, JSONObject params)
	{
		JSONObject delegatedTenants = new JSONObject();
		ArrayList tenantList = new ArrayList();
		try
		{
			for (int i = 0 ; i < tenants.length(); i++)
			{
				JSONObject delegatedTenant = tenants.getJSONObject(i);
				String tenantName = delegatedTenant.optString("name");
				tenantList.add(tenantName);
			}
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenantList.toArray(), QueryConstants.IN, false);
			DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("O365AccountConfiguration", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("O365AccountConfiguration");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String tenantName = (String) row.get("O365_ACCOUNT");
					Long tenantId = (Long) row.get("O365_ACCOUNT_ID");
					delegatedTenants.put(tenantId + "_tenant", tenantName); 
				}
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while setting tenants : ", e);
		}
		params.put("delegatedTenants", delegatedTenants);
	}

	/**
	 * Looks up the named forests by FOREST_NAME and maps each match as "<FOREST_ID>_forest" to the
	 * forest name, so id 4 gives "4_forest". Unmatched names are dropped, and errors are logged,
	 * leaving params with whatever was gathered.
	 */
	private void setForests(JSONArray forests, JSONObject params)
	{
		JSONObject delegatedForests = new JSONObject();
		ArrayList forestList = new ArrayList();
		try
		{
			for (int i = 0 ; i < forests.length(); i++)
			{
				JSONObject delegatedForest = forests.getJSONObject(i);
				String forestName = delegatedForest.optString("name");
				forestList.add(forestName);
			}
			Criteria criteria = new Criteria(Column.getColumn("SkypeForest", "FOREST_NAME"), forestList.toArray(), QueryConstants.IN, false);
			DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("SkypeForest", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("SkypeForest");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String forestName = (String) row.get("FOREST_NAME");
					Long forestId = (Long) row.get("FOREST_ID");
					delegatedForests.put(forestId + "_forest", forestName);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while setting forests : ", e);
		}
		params.put("delegatedForests", delegatedForests);
	}
}
