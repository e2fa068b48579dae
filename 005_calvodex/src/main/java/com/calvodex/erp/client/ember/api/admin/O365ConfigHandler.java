/*
 * Manages Office 365 accounts for admin screens: listing them, adding or updating them, testing
 * credentials, deleting them, re-gathering their domains and choosing the default one.
 * IAMAppHandler stores the account records, while O365AccountUtil tests credentials and reports
 * the default account id, where 0 means that no default is set. The session attribute "accountId"
 * holds an account id as text, and the add and delete paths keep it in step with the default. On
 * failure, most methods reply with {"status":false} or the text "false", while getO365Accounts
 * sends whatever it gathered before the error.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365DomainHandler;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365ConfigHandler
{

	/**
	 * Volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile O365ConfigHandler instance = null;

	public static O365ConfigHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (O365ConfigHandler.class)
			{
				if (instance == null)
				{
					instance = new O365ConfigHandler();
				}
			}
		}
		return instance;
	}
	
	private O365ConfigHandler()
	{
		
	}
	/*
	* This method is used to fetch the configured accounts and whether .NET Framework 3.5 is installed.
	*/
	public void getConfiguredList(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject msg=new JSONObject();
			msg.put("configuredList",IAMAppHandler.getHosts(1L));
			boolean isDotNetInstalled = false;
			isDotNetInstalled = Configurator.isDotNetInstalled();
			msg.put("DOT_NET_FRAMEWORK_3_5_INSTALLED",isDotNetInstalled);
			JsonResponse.getInstance().sendResponse(response, msg.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Errors get the fixed reply {"status":false}, the same shape as the error replies of
			// addAccount and testConnection.
			JsonResponse.getInstance().sendResponse(response, "{\"status\":false}");
		}
	}
	
	/*
	 *  This method is used to add o365 account.
	 * */
	public void addAccount(HttpServletRequest request, HttpServletResponse response)
	{
		String statusMessage= null;
		try
		{
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			// This method and testConnection read their input from "params", not "queryParams".
			JSONObject json = new JSONObject(request.getParameter("params"));
			JSONObject statusJson = new JSONObject();
			
			boolean status = false;
			String action=(String)json.get("ACTION");
			// An update that omits PASSWORD keeps the stored one, so the connection test and the
			// save below both use the existing credential.
			if(action.equalsIgnoreCase("update"))
			{
				if(!json.has("PASSWORD"))
				{
					// The id is joined to "" before parsing, so both 42 and "42" in the JSON give
					// 42L.
					json.put("PASSWORD" ,O365AccountUtil.getCredential(Long.valueOf(Long.parseLong("" + json.get("APP_CONFIG_ID")))).get("PASSWORD"));
				}
			}
			// A new account passes only if its user name is not stored yet; an update skips this
			// check, so an existing account can be saved again.
			if(!O365AccountUtil.isAccountExists((String) json.get("USER_NAME")) || action.equalsIgnoreCase("update"))
			{
				// Because of short-circuiting, the connection is tested only after addADSCategory
				// returns true, and both must pass before anything is saved.
				if(O365AccountUtil.addADSCategory() && O365AccountUtil.testConnection(json))
				{
					Long accountId = IAMAppHandler.addOrUpdateHost(json);
					// If no default exists yet (0), the saved account becomes the default and the
					// session is pointed at it.
					if(O365AccountUtil.getDefaultAccountId()==0L)
					{
						IAMAppHandler.makeConfigAsDefault(accountId);
						request.getSession().setAttribute("accountId",accountId.toString());
					}
					// Domains are gathered right after saving. If this throws, the host is already
					// saved and a failed status is sent.
					O365DomainHandler.gatherO365Domains(accountId);
					status = true;
				}
				else
				{
					// The failure text is four localized strings joined by tab characters.
					statusJson.put("statusMessage", rb.getString("erp.admin.officesettings.connection_failure")+"\t"+rb.getString("erp.report.common.error_message_text_click")+"\t"+rb.getString("erp.admin.officesetting.troubleshoot_url")+"\t"+rb.getString("erp.admin.officesettings.trouble_shoot") );
				}
			}
			else
			{
				statusJson.put("statusMessage", rb.getString("erp.admin.officesettings.text_o365_account_already_exists"));
			}
			// Status stays false in both failure branches and is sent along with the message.
			statusJson.put("status", status);
			JsonResponse.getInstance().sendResponse(response, statusJson.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "{\"status\":false}");
		}		
	}
	
	/*
	* This method is used to delete the account.
	*/
	public void deleteAccount(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean status = true;
		String accountIdString=request.getParameter("accountId");
		try
		{
			// A missing or non-numeric id throws, and the reply is "false".
			Long accountId=Long.parseLong(accountIdString); 
			IAMAppHandler.deleteHost(accountId);
			// The host is deleted before its schedules, so if deleting the schedules throws, the
			// host stays deleted and "false" is sent.
			O365AccountUtil.deleteReportSchedules(accountId);
			// Deleting the default account leaves the default at 0, so another account is
			// promoted.
			if(O365AccountUtil.getDefaultAccountId()==0L)
			{
				O365AccountUtil.makeAnyOneAsDefault();
			}
			HttpSession session=request.getSession();
			String sessionAccountIdStr=(String) session.getAttribute("accountId");
			Long defaultAccountId=O365AccountUtil.getDefaultAccountId();
			// The default is read again after any promotion; 0 here means no account was promoted,
			// so the session id is cleared.
			if(defaultAccountId==0L)
			{
				session.setAttribute("accountId",null);
			}
			else if(accountId.toString().equals(sessionAccountIdStr))
			{
				session.setAttribute("accountId",defaultAccountId.toString());
			}
		}
		catch(Exception e)
		{
			status = false;
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	/**
	* This method is used to make any one account as default.
	*/
	public void changeDefaultAccount(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean status = true;
		String accountIdString=request.getParameter("accountId");
		try
		{
			Long accountId=Long.parseLong(accountIdString); 
			// Only the stored default changes here; the session's "accountId" attribute is left as
			// it is.
			IAMAppHandler.makeConfigAsDefault(accountId);
		}
		catch(Exception e)
		{
			status = false;
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	
	/**
	* This method is used to test the connection of the given o365 account.
	*/
	public void testConnection(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject json = new JSONObject(request.getParameter("params"));
			// The supplied credentials are tested without being saved.
			boolean status=O365AccountUtil.testConnection(json);
			JSONObject statusJson = new JSONObject();
			statusJson.put("status", status);
			if(status)
			{
				statusJson.put("statusMessage", RB.getString("erp.admin.officesettings.text_connection_successful") );
			}
			else
			{
				statusJson.put("statusMessage", RB.getString("erp.admin.officesettings.connection_failure")+"\t"+RB.getString("erp.report.common.error_message_text_click")+"\t"+RB.getString("erp.admin.officesetting.troubleshoot_url")+"\t"+RB.getString("erp.admin.officesettings.trouble_shoot") );
			}
			JsonResponse.getInstance().sendResponse(response, statusJson.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "{\"status\":false}");
		}
	}
	
	/**
	* This method is used to refresh account.
	*/
	public void refreshAccount(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean status = true;
		String accountIdString=request.getParameter("accountId");
		try
		{
			Long accountId=Long.parseLong(accountIdString); 
			// Domains are gathered again for the given account; any failure is reported as
			// "false".
			O365DomainHandler.gatherO365Domains(accountId);
		}
		catch(Exception e)
		{
			status = false;
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	/*
	 * This method is used to fetch the o365 account list.
	*/
	public void getO365Accounts(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject ret = new JSONObject();
		try
		{
			List accountList = O365AccountUtil.getAccountDetails();
			Long defaultO365AccountId = O365AccountUtil.getDefaultAccountId();
			Long o365AccountId;
			Boolean defaultAccountset = false;
			JSONArray retArray = new JSONArray();
			for(int i=0 ;i<accountList.size();i++)
			{
				JSONObject jo = new JSONObject();
				Map<String,Object>map = (Map<String, Object>) accountList.get(i);
				jo.put("CLIENT_VALUE",map.get("accountName").toString());
				jo.put("SERVER_VALUE",map.get("accountId").toString());
				retArray.put(jo);
				o365AccountId =  (Long) map.get("accountId");
				// equals compares Long values; == would compare references, which can differ for
				// equal values outside the small cached range.
				if(defaultO365AccountId.equals(o365AccountId))
				{
					defaultAccountset = true;
				}
			}
			ret.put("accountList",retArray);
			// If no listed account matches the default, the first one is reported; with default 0
			// and accounts 5 and 7, defaultO365AccountId is "5".
			if(!defaultAccountset && !accountList.isEmpty())
			{
				defaultO365AccountId = (Long)((Map<String,Object>)accountList.get(0)).get("accountId");
			}
			if(defaultO365AccountId!=null)
			{
				ret.put("defaultO365AccountId",defaultO365AccountId.toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The send is outside the try, so a failure inside the loop still sends "{}", because
		// accountList is added only after the loop.
		JsonResponse.getInstance().sendResponse(response, ret.toString());
	}





}
