/*
 * Handles the browser requests for setting up Exchange servers for PowerShell audit data
 * collection, with Struts choosing the handler method from the dispatch parameter named in the
 * action mapping. Each handler parses its request parameters and then calls the static helpers,
 * mainly PowerShellServerDBHandler, PSConfigurator and PowerShellTaskUtil. Handlers that answer by
 * AJAX write a short text or JSON body and return null. The list and error handlers put their
 * results in request attributes and forward to a named view. The class keeps no fields, so every
 * call stands alone, and nearly every handler catches Exception and only prints the stack trace.
 */
package com.calvodex.erp.client.audit.serverconfiguration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ExchangeServer2K13Action extends DispatchAction
{
	/**
	 * Starts audit collection for one server by loading its PowerShell server record from
	 * SERVER_ID and passing it to startDataCollection with the module "audit". A missing SERVER_ID
	 * makes Long.parseLong throw NumberFormatException, which is caught, so the client gets an
	 * empty body instead of "success".
	 */
	public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long serverID = Long.parseLong (request.getParameter("SERVER_ID"));
			PowerShellTaskUtil.startDataCollection(PowerShellServerDBHandler.getPSServerDAO(serverID), "audit");
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Returning null tells Struts that the response is already complete, so no view is
		// forwarded to.
		return null;
	}
	
	/**
	 * Asks ObjectHandler to gather users for the organization in orgId. An absent orgId is skipped
	 * without notice, and in no case is anything written to the response.
	 */
	public ActionForward triggerUserGathering(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		try {
			String id = request.getParameter("orgId");
			if(id != null) {
				Long orgId = Long.parseLong(id);
				ObjectHandler.triggerUserGathering(orgId);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Rechecks the prerequisites selected by module ("both", "dotnet" or "powershell") and stores
	 * the first failure code as the ERROR request attribute for the psExchangeError view. Any
	 * other module value checks nothing, so it goes straight on to restarting collection.
	 */
	public ActionForward retryDependency(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{	
			String module = request.getParameter("module");
			if(module != null) {
				// Both update calls run before any test, so each dependency is refreshed even when
				// the other is missing. If both report false the combined code is used. Otherwise
				// the stored state decides, checking .NET first, so .NET present with PowerShell
				// missing gives "psnotinstalled".
				if(module.equals("both")) {
					boolean isNet = PowerShellServerDBHandler.updateDotNetInstalled();
					boolean isPs = PowerShellServerDBHandler.updatePowerShellInstalled();
					if (!isNet && !isPs) {
						 request.setAttribute("ERROR", "bothnotinstalled");
					}
					else if(!PowerShellServerDBHandler.isDotNetInstalled()) {
						 request.setAttribute("ERROR", "netnotinstalled");
					}else if(!PowerShellServerDBHandler.isPowerShellInstalled()) {
						 request.setAttribute("ERROR", "psnotinstalled");
					}
				}
				else if(module.equals("dotnet")) {
					if(!PowerShellServerDBHandler.updateDotNetInstalled())
						 request.setAttribute("ERROR", "netnotinstalled");
				}
				else if(module.equals("powershell")) {
					if(!PowerShellServerDBHandler.updatePowerShellInstalled())
						 request.setAttribute("ERROR", "psnotinstalled");
				}
				// ERROR also serves as the success flag, so audit collection restarts only when
				// every requested dependency passed.
				if(request.getAttribute("ERROR") == null) {
					// A null Criteria reads every Organizations row, and each ORG_ID goes as a
					// string to the organization-level startDataCollection.
					DataObject orgDataObj = CommonUtil.getPersistence().get("Organizations", (Criteria) null);
					Iterator iterator = orgDataObj.getRows("Organizations");
					while (iterator.hasNext()) 
					{	
						Row tempRow = (Row) iterator.next();
						Long orgID = (Long) tempRow.get("ORG_ID");
						PowerShellTaskUtil.startDataCollection(orgID.toString(), "audit");
					}			
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The view is forwarded to in every case, including after a caught exception, so the page
		// relies on the ERROR attribute alone.
		return mapping.findForward("psExchangeError");
	 }
	
	/**
	 * Fills the view data for one organization's server list with no status filter: configured
	 * servers, the checkEMCInstallation result, the user count and the bypass-user count.
	 * Attributes set before a failure stay set and the forward still happens.
	 */
	public ActionForward showAll(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			// The two nulls mean no column filter, while the two sibling handlers pass
			// ADMIN_STATUS and a value here.
			request.setAttribute("CONFIGURED_EXCHANGE_SERVER", PowerShellServerDBHandler.getConfiguredExchangeServers(orgID, null,null));
			request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
			request.setAttribute("bypassCount", PowerShellServerDBHandler.getUsersCount(orgID));
			request.setAttribute("configuredbypassCount",PowerShellServerDBHandler.getBypassUsersCount(orgID));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("exchangeServer2K13List");
	 }
	
	 /**
	  * Same as showAll, except that the server list keeps only rows whose ADMIN_STATUS is "true".
	  */
	 public ActionForward showOnlyEnable(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			request.setAttribute("CONFIGURED_EXCHANGE_SERVER", PowerShellServerDBHandler.getConfiguredExchangeServers(orgID, "ADMIN_STATUS","true"));
			request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
			request.setAttribute("bypassCount", PowerShellServerDBHandler.getUsersCount(orgID));
			request.setAttribute("configuredbypassCount",PowerShellServerDBHandler.getBypassUsersCount(orgID));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("exchangeServer2K13List");
	 }
	 
	/**
	 * Same as showAll, except that the server list keeps only rows whose ADMIN_STATUS is "false".
	 */
	public ActionForward showOnlyDisable(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			request.setAttribute("CONFIGURED_EXCHANGE_SERVER", PowerShellServerDBHandler.getConfiguredExchangeServers(orgID, "ADMIN_STATUS","false"));
			request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
			request.setAttribute("bypassCount", PowerShellServerDBHandler.getUsersCount(orgID));
			request.setAttribute("configuredbypassCount",PowerShellServerDBHandler.getBypassUsersCount(orgID));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("exchangeServer2K13List");
	 }
	//method to enable the admin status of the server
	  public ActionForward enable(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			// A missing or non-numeric SERVER_ID throws here and is caught, so the admin status is
			// left unchanged and the body stays empty.
			Long serverID = Long.parseLong (request.getParameter("SERVER_ID"));
			PowerShellServerDBHandler.enable(serverID);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	 }
	 /**
	  * Expects params to be a JSON object whose exchangeServer object is keyed by server ID, and
	  * the values are ignored. One bad key stops the loop, so servers already handled stay enabled
	  * and "success" is not written.
	  */
	 public ActionForward bulkEnable(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			JSONObject jObject = new JSONObject(request.getParameter("params"));
            JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
			Iterator<String> keys = exchangeServers.keys();
			while(keys.hasNext()) {
				Long serverID = Long.parseLong (keys.next());
				PowerShellServerDBHandler.enable(serverID);	
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	 }
	 /**
	  * Same input shape and failure behaviour as bulkEnable, but each key is passed to disable.
	  */
	 public ActionForward bulkDisable(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			JSONObject jObject = new JSONObject(request.getParameter("params"));
            JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
			Iterator<String> keys = exchangeServers.keys();
			while(keys.hasNext()) {
				Long serverID = Long.parseLong (keys.next());
				PowerShellServerDBHandler.disable(serverID);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	 }	
	//method to disable the admin status of the server
	  public ActionForward disable(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			// A missing or non-numeric SERVER_ID throws here and is caught, so nothing is disabled
			// and the body stays empty.
			Long serverID = Long.parseLong (request.getParameter("SERVER_ID"));
			PowerShellServerDBHandler.disable(serverID);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	 }
	  
	  /**
	   * All three values must parse before saveTime is called, so one bad field saves nothing. No
	   * range check on hours or minutes is made here.
	   */
	  public ActionForward saveTime(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			Long hours = Long.parseLong(request.getParameter("HOURS")) ;	
			Long minutes = Long.parseLong(request.getParameter("MINUTES")) ;
			Long serverID=Long.parseLong (request.getParameter("SERVER_ID"));
			PowerShellServerDBHandler.saveTime(hours, minutes, serverID);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	 }
	  
	  public ActionForward getNewExchangeServer(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			// On failure the NEW_EXCHANGE_SERVERS attribute is never set, but the forward to
			// newExchangeServer2K13 still happens.
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			JSONObject newServers = PowerShellServerDBHandler.getNewExchangeServer(orgID);
			request.setAttribute("NEW_EXCHANGE_SERVERS",newServers);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("newExchangeServer2K13");
	 }

	 public ActionForward getManagedMailboxs(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
		{
			// serverId is parsed before the try, so a missing or non-numeric value throws
			// NumberFormatException out of this method to the dispatcher instead of being printed
			// here.
			Long serverId=Long.parseLong(request.getParameter("serverId"));
			try {
				JSONObject json = PowerShellServerDBHandler.getManagedMailboxs(serverId);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(json.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				return null;
		}
	
	 public ActionForward getBypassConfiguredUsers(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
		{
			try {
				// This method passes no organization or server, so any scoping of the returned
				// users is left to the handler.
				JSONObject json = PowerShellServerDBHandler.getBypassConfiguredUsers();
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(json.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				return null;
		}
	// Configure and Remove all mailboxes
	 @SuppressWarnings("unchecked")
		public ActionForward configureAllMailboxes(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
		 {
			try {
				// "configureAll" turns mailbox logging on for the server and any other non-null
				// action turns it off. With no action nothing runs and the body stays empty. The
				// single-entry object keyed by server ID has the same shape that
				// addNewExchangeServer passes to configureMailboxLogging.
				String action = request.getParameter("action");
				if(action != null) {
					Long serverId = Long.parseLong(request.getParameter("serverId"));
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(serverId.toString(), serverId);
					
					if(action.equals("configureAll")) {
						PSConfigurator.configureMailboxLogging(jsonObject,true, "audit");
					}
					else
						PSConfigurator.configureMailboxLogging(jsonObject,false, "audit");	
					
					// The same object is reused as the reply, so for serverId 7 the body is
					// {"7":7,"serverId":7,"configuredMailboxCount":n}, with the count read after
					// the logging change.
					jsonObject.put("serverId",serverId);
					jsonObject.put("configuredMailboxCount",PowerShellServerDBHandler.getConfiguredMailboxCount(serverId));
					response.setContentType("application/json");
					PrintWriter writer = response.getWriter();
					writer.print(jsonObject);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		 }
		//method to add new exchange server
		public ActionForward addNewExchangeServer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
		{
			try
			{	
				request.getParameter("ORG_ID");
				 // params must hold an exchangeServer object keyed by server ID. All servers are
				 // configured and given mailbox logging before the loop, and only then is each one
				 // registered with the collection manager and started. A bad key stops the loop
				 // and leaves the servers that follow it unregistered.
				 JSONObject jObject = new JSONObject(request.getParameter("params"));
            	JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
				PSConfigurator.configureExchangeServer(exchangeServers, "audit");
				PSConfigurator.configureMailboxLogging(exchangeServers,true, "audit");
				Iterator exchangeServersIterator = exchangeServers.keys();
				while(exchangeServersIterator.hasNext())
				{
					String serverID = exchangeServersIterator.next().toString();
				 	PowerShellCollectionManager.getInstance().registerServer(Long.parseLong(serverID), "audit");
                PowerShellTaskUtil.startDataCollection(PowerShellServerDBHandler.getPSServerDAO(Long.parseLong(serverID)), "audit");
				}
			}														 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		   // The error view is forwarded to whether or not the setup succeeded.
		   return mapping.findForward("psExchangeError");
		}
		
	//method to configure a mailbox
	 @SuppressWarnings("unchecked")
	public ActionForward configureMailboxes(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		JSONObject json = new JSONObject();
		String paramString = request.getParameter("params");
		// serverId and orgID are parsed outside the try, so bad values throw out of the method
		// rather than being caught.
		Long serverId = Long.parseLong(request.getParameter("serverId"));
		Long orgID = Long.parseLong(request.getParameter("orgID"));
		JSONObject jsonObject=new JSONObject();
		try{
			// The raw params string is passed on unparsed together with the organization and
			// server. The reply holds only serverId and the mailbox count read after this call.
			json = PSConfigurator.configureMailboxLogging(paramString,orgID,serverId);
			response.setContentType("application/json");
			PrintWriter writer=response.getWriter();
			jsonObject.put("serverId",serverId);
			jsonObject.put("configuredMailboxCount",PowerShellServerDBHandler.getConfiguredMailboxCount(serverId));
			writer.print(jsonObject);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	 }
	// method to configure bypass users for the selected organizationID
	 @SuppressWarnings("unchecked")
	public ActionForward configureBypassAuditing(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		JSONObject json = new JSONObject();
		String paramString = request.getParameter("params");
		JSONObject jsonObject = new JSONObject();
		String orgID = request.getParameter("orgID");
		try{
			// Parsed inside the try, so a bad orgID is caught and the body stays empty.
			Long orgId = Long.parseLong(orgID);
			json = PowerShellServerDBHandler.configureBypassAuditing(paramString,orgId);
			response.setContentType("application/json");
			PrintWriter writer=response.getWriter();
			// The reply holds only configuredbypassCount, counted after configureBypassAuditing
			// has run.
			jsonObject.put("configuredbypassCount",PowerShellServerDBHandler.getBypassUsersCount(orgId));
			writer.print(jsonObject);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	 }
	 // method to configure Mailbox owner logging
	 public ActionForward configureMailboxOwnerLogging(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
		try
		{
			String action = request.getParameter("action");
			if(action != null) {
				Long orgId = Long.parseLong(request.getParameter("orgId"));

				// "configure" turns mailbox owner logging on for the organization and any other
				// non-null action turns it off. Each call gets a fresh empty JSONObject, and
				// "success" is written only if the call returns.
				if(action.equals("configure")) {
					PSConfigurator.configureMailboxOwnerLogging(orgId,true, new JSONObject());
				}
				else
					PSConfigurator.configureMailboxOwnerLogging(orgId,false, new JSONObject());
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print("success");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;

	 }
}
