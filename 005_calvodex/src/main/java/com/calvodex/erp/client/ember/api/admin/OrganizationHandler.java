/*
 * Serves the organization admin screens as JSON: it lists organizations with their column
 * headings, adds, modifies or loads one organization, deletes one, and changes the default. Each
 * handler takes a JSON string from the "params" request parameter, calls OrgSettingsUtil, and
 * writes one reply through JsonResponse. The handlers share the session attribute "orgId", which
 * is always stored as a string. Adding sets it only when it is absent, deleting moves it to the
 * default organization or clears it, and changing the default overwrites it.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationHandler
{

	protected static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Volatile, so that a thread seeing a non-null value in the unlocked check also sees a fully
	 * built object.
	 */
	private volatile static OrganizationHandler instance = null;

	/**
	 * The second check inside the lock stops two threads that both passed the first check from
	 * each creating an instance.
	 */
	public static OrganizationHandler getInstance()
	{

		if (instance == null)
		{
			synchronized (OrganizationHandler.class)
			{
				if (instance == null)
				{
					instance = new OrganizationHandler();
				}
			}
		}

		return instance;
	}

	private OrganizationHandler()
	{

	}

	/**
	 * The reply holds orgList, colsList and gcName. colsList pairs each COLUMNNAME key with a
	 * localized heading, in the order OrgName, GC, UserName.
	 */
	public void getOrgList(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject retVal = new JSONObject();

			List<Map<String, Object>> orgList = OrgSettingsUtil.getOrgDetails();
			JSONArray orgArray = APIUtil.getInstance().listToJSONArray(orgList);

			retVal.put("orgList", orgArray);

			JSONArray colsList = new JSONArray();
			JSONObject colsObj = new JSONObject();
			colsObj.put("COLUMNNAME", "OrgName");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_organization_name"));
			colsList.put(colsObj);
			colsObj = new JSONObject();
			colsObj.put("COLUMNNAME", "GC");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_global_catalog_server"));
			colsList.put(colsObj);
			colsObj = new JSONObject();
			colsObj.put("COLUMNNAME", "UserName");
			colsObj.put("DISPLAYNAME", rb.getString("erp.admin.orgSettings.column_heading_text_user_name"));
			colsList.put(colsObj);

			retVal.put("colsList", colsList);
			// gcName stays empty unless no organization exists yet and a GC name is found, so the
			// client gets a suggested GC only for its first organization.
			retVal.put("gcName", "");
			boolean exists = OrgSettingsUtil.checkIfOrganizationExists();
			if (!exists)
			{
				String gc = OrgSettingsUtil.getGCName();
				if (gc != null)
				{
					retVal.put("gcName", gc);
				}
			}

			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Dispatches on "operation", compared without case, to Add, Modify or getOrgDetails. Any other
	 * value replies with neither message set.
	 */
	public void addOrUpdateOrg(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HttpSession session = request.getSession();
			JSONObject retVal = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			// These start empty so the util calls get "" when no userName or no domain is given.
			String userName = new String();
			String domainName = new String();

			String gcName = reqParams.has("gcName") ? reqParams.getString("gcName") : null;
			String userNameStr = reqParams.has("userName") ? reqParams.getString("userName") : null;
			if (userNameStr != null)
			{
				int backSlashindex = userNameStr.indexOf("\\");
				if (backSlashindex != -1)
				{
					domainName = userNameStr.substring(0,backSlashindex);
					userName = userNameStr.substring(backSlashindex + 1);
				}
				else
				{
					userName = userNameStr;
				}            }
			String pwd = reqParams.has("pwd") ? reqParams.getString("pwd") : null;
			// A missing operation throws here, and the catch block sends its message back as
			// errorMessage.
			String operation = reqParams.getString("operation");
			String statusMessage = null;
			String errorMessage = null;
			if (operation.equalsIgnoreCase("Add"))
			{
				// Returns null on success, or a resource-bundle key that is turned into localized
				// text further down.
				errorMessage = OrgSettingsUtil.addOrganization(gcName, userName, pwd, domainName);
				if (errorMessage == null)
				{
					statusMessage = rb.getString("erp.admin.orgSettings.addOrg.status_msg_successfully_added_the_organization");

					// Only a session with no organization yet is pointed at the default, so a
					// session already working on an organization keeps it.
					if (session.getAttribute("orgId") == null)
					{
						session.setAttribute("orgId", OrgSettingsUtil.getDefaultOrgId().toString());
					}

				}
				else
				{
					errorMessage = rb.getString(errorMessage);
					retVal.put("password", "");
				}
			}
			else if (operation.equalsIgnoreCase("Modify"))
			{

				// Modify requires isPwdChanged, orgId and orgName; if any is missing, the call
				// throws.
				boolean isPwdChanged = reqParams.getBoolean("isPwdChanged");
				Long orgId = reqParams.getLong("orgId");
				String orgName = reqParams.getString("orgName");
				// When the password was not edited, the client holds only the mask sent by
				// getOrgDetails, so the stored password is reloaded and passed on unchanged.
				if (!isPwdChanged)
				{
					pwd = OrgSettingsUtil.getOrganizationDetails(orgId).get("password");
				}
				errorMessage = OrgSettingsUtil.updateOrganization(rb, orgId, gcName, userName, pwd, domainName, false);
				if (errorMessage == null)
				{
					statusMessage = rb.getString("erp.admin.orgSettings.updateOrg.status_msg_successfully_updated_the_organization") + " - " + orgName;
				}
				else
				{
					// On a failed update the mask is sent back and isPwdChanged is reset. A later
					// Modify without retyping then reuses the stored password. oldPwd is echoed
					// only when the password had been changed.
					if (isPwdChanged)
					{
						retVal.put("oldPwd", reqParams.getString("oldPwd"));
					}
					retVal.put("pwd", "**********");
					retVal.put("isPwdChanged", false);
				}
			}
			else if (operation.equalsIgnoreCase("getOrgDetails"))
			{
				Long orgId = reqParams.getLong("orgId");
				Map<String, String> orgMap = OrgSettingsUtil.getOrganizationDetails(orgId);
				retVal.put("orgId", orgId);
				retVal.put("orgName", orgMap.get("OrgName"));
				// "-" marks an organization stored without a user, and both user and password are
				// then sent blank. A missing UserName entry throws and an error response is sent.
				if (orgMap.get("UserName").equalsIgnoreCase("-"))
				{
					retVal.put("userName", "");
					retVal.put("pwd", "");
				}
				else
				{
					retVal.put("userName", orgMap.get("UserName"));
					retVal.put("pwd", "**********");
				}
				retVal.put("oldPwd", "");
				retVal.put("isPwdChanged", false);
				retVal.put("gcName", orgMap.get("GC"));
			}
			retVal.put("statusMessage", statusMessage);
			retVal.put("errorMessage", errorMessage);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// JSONObject.quote escapes the message, and String.valueOf turns a null message into
			// "null", so the reply is always valid JSON.
			JsonResponse.getInstance().sendResponse(response, "{\"errorMessage\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}");
		}
	}

	public void deleteOrg(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		try
		{
			JSONObject obj = new JSONObject();
			String statusMessage = null;
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			// The id arrives as a string. A non-numeric value throws NumberFormatException, and
			// its message is returned under statusMessage.
			Long orgId = new Long(reqParams.getString("orgId"));
			statusMessage = OrgSettingsUtil.deleteOrganization(rb, orgId);
			String sessionOrgIdStr = (String) session.getAttribute("orgId");
			String deletedOrgIdStr = orgId.toString();
			Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
			// Once no default organization remains, the session organization is cleared. Otherwise
			// it moves to the default only if the session was on the deleted organization,
			// compared as strings.
			if(defaultOrgId==null){
				session.setAttribute("orgId", null);
			}else if (deletedOrgIdStr.equals(sessionOrgIdStr))
			{
				session.setAttribute("orgId", defaultOrgId.toString());
			}
			obj.put("statusMessage", statusMessage);
			JsonResponse.getInstance().sendResponse(response, obj.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "{\"statusMessage\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}");
		}
	}

	/**
	 * The reply body is just "true" or "false". The session is updated only if
	 * changeDefaultOrganization returns without throwing.
	 */
	public void changeDefaultOrg(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		Boolean status = true;
		try
		{
			HttpSession session = request.getSession();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			Long orgId = new Long(reqParams.getString("orgId"));
			OrgSettingsUtil.changeDefaultOrganization(orgId);
			session.setAttribute("orgId", orgId.toString());
		}
		catch (Exception ex)
		{
			status=false;
			ex.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
}
