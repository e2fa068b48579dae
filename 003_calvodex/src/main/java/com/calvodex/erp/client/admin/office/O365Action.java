/*
 * Struts dispatch handlers for the Office 365 account settings page. getConfiguredList renders the
 * "O365Settings" view with the hosts under id 1 and a .NET availability flag. The other handlers
 * answer asynchronous calls: they read request parameters, call IAMAppHandler, O365AccountUtil or
 * O365DomainHandler, write JSON or nothing, and return null. The session attribute "accountId"
 * holds the current account id as a String; addAccount, deleteAccount and changeDefaultAccount
 * keep it in step with the default account.
 */
package com.calvodex.erp.client.admin.office;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365DomainHandler;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class O365Action extends DispatchAction{

	/**
	 * Exceptions are printed and the forward is still returned, possibly without both attributes
	 * set.
	 */
	public ActionForward getConfiguredList(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response){
		try {
			request.setAttribute("configuredList", IAMAppHandler.getHosts(1L));
			boolean isDotNetInstalled = false;
			isDotNetInstalled = Configurator.isDotNetInstalled();
			request.setAttribute("DOT_NET_FRAMEWORK_3_5_INSTALLED",isDotNetInstalled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionMapping.findForward("O365Settings");
	}
	
	/**
	 * Reads JSON "params" with ACTION, USER_NAME, optional PASSWORD and APP_CONFIG_ID, and replies
	 * with JSON holding a boolean "status" and, on failure, a "statusMessage".
	 */
	public ActionForward addAccount(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String paramString = request.getParameter("params");
		
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject params = new JSONObject(paramString);
			JSONObject statusMessage = new JSONObject();			
			boolean status = false;
			String action = (String)params.get("ACTION");
			// An update sent without PASSWORD gets the stored password for APP_CONFIG_ID, so the
			// connection test and save see full credentials; concatenating with "" accepts the id
			// as a number or a string.
			if(action.equalsIgnoreCase("update") && !params.has("PASSWORD")){  //No I18N
				params.put("PASSWORD", O365AccountUtil.getCredential(Long.valueOf(Long.parseLong("" + params.get("APP_CONFIG_ID")))).get("PASSWORD"));  //No I18N
			}
			// An existing user name is rejected only when adding; an update of that account skips
			// this check.
			if(O365AccountUtil.isAccountExists((String)params.get("USER_NAME")) && !action.equalsIgnoreCase("update") ) {  // No I18N
				statusMessage.put("statusMessage", rb.getString("erp.admin.officesettings.text_o365_account_already_exists"));  //No I18N				
			}else if(O365AccountUtil.addADSCategory() && O365AccountUtil.testConnection(params)) {				
				Long accountID = IAMAppHandler.addOrUpdateHost(params);				
				
				// A default id of 0 means no default account, so the first account added becomes
				// the default and the session's current account.
				if(O365AccountUtil.getDefaultAccountId().longValue()==0L) {
					IAMAppHandler.makeConfigAsDefault(accountID);
					HttpSession session = request.getSession(); 
					session.setAttribute("accountId", accountID.toString()); //No I18N
				}
				O365DomainHandler.gatherO365Domains(accountID);
				status = true;
			}else{
				// Four localized strings are joined with tab characters into one message.
				statusMessage.put("statusMessage", rb.getString("erp.admin.officesettings.connection_failure")+"\t"+rb.getString("erp.report.common.error_message_text_click")+"\t"+rb.getString("erp.admin.officesetting.troubleshoot_url")+"\t"+rb.getString("erp.admin.officesettings.trouble_shoot") ); //No I18N
			}
			
			statusMessage.put("status", status);  //No I18N
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(statusMessage.toString());
		}catch (Exception e) {
			// On any exception the reply is status 500 with no JSON body.
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}
	
	public ActionForward deleteAccount(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String applicationIdString = request.getParameter("accountId");  //No I18N
		try {
			Long applicationId = Long.parseLong(applicationIdString);
			IAMAppHandler.deleteHost(applicationId);
			O365AccountUtil.deleteReportSchedules(applicationId);
			// If no default account remains after the delete, makeAnyOneAsDefault promotes another
			// one.
			if(O365AccountUtil.getDefaultAccountId().longValue()==0L) {
				O365AccountUtil.makeAnyOneAsDefault();
			}
			HttpSession session = request.getSession(); 
			String sessionAccountIdStr = (String)session.getAttribute("accountId");  //No I18N
			Long defaultAccountId = O365AccountUtil.getDefaultAccountId();
			// Example: session holds "5", account 5 is deleted and 7 becomes default, so the
			// session switches to "7"; a session pointing at another account is left alone, and
			// with no default left it is cleared.
			if(defaultAccountId.longValue()==0L) {
				session.setAttribute("accountId", null);  //No I18N
			}else if(sessionAccountIdStr == null || sessionAccountIdStr.equals(applicationId.toString())){
				session.setAttribute("accountId", defaultAccountId.toString());    //No I18N
			}
		}catch (Exception e) {
			e.printStackTrace();
			 
		}
		return null;
	}
	
	/**
	 * Writes no response body; a missing or non-numeric id is printed and ignored.
	 */
	public ActionForward changeDefaultAccount(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String applicationIdString = request.getParameter("accountId");  //No I18N
		try {
			Long projectId = Long.parseLong(applicationIdString);
			IAMAppHandler.makeConfigAsDefault(projectId);
			HttpSession session = request.getSession(); 
			session.setAttribute("accountId", projectId.toString());  //No I18N
		}catch (Exception e) {
			e.printStackTrace();
			 
		}
		return null;
	}
	
	public ActionForward testConection(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String paramString = request.getParameter("params");
		try {
			JSONObject params = new JSONObject(paramString);
			// Replies {"statusMessage": true} or false; on an exception nothing is written.
			boolean status = O365AccountUtil.testConnection(params);
			JSONObject statusMessage = new JSONObject(); 
			statusMessage.put("statusMessage", status);  //No I18N
			response.setContentType("application/json");  //No I18N
			PrintWriter writer = response.getWriter();
			writer.print(statusMessage.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public ActionForward getAccountDetails(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String accountIdString = request.getParameter("accountId");  //No I18N
		try {
			Long accountID = Long.parseLong(accountIdString);
			// Sends the util's account JSON as-is.
			JSONObject statusMessage = O365AccountUtil.getAccountDetails(accountID);
			response.setContentType("application/json");  //No I18N
			PrintWriter writer = response.getWriter();
			writer.print(statusMessage.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public ActionForward refreshAccount(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {
		String accountIdString = request.getParameter("accountId");  //No I18N
		try {
			Long accountID = Long.parseLong(accountIdString);
			// Re-runs domain gathering for one account and writes no response body.
			O365DomainHandler.gatherO365Domains(accountID);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
