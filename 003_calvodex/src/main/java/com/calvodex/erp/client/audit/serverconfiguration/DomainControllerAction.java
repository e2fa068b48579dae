/*
 * Handles browser requests for setting up audit collection from a domain's domain controllers: it
 * applies audit policy and SACL, adds new domains and controllers, enables or disables
 * controllers, and starts event log collection. Each handler reads its ids from request
 * parameters, or from a "params" JSON string whose keys are ids, and passes them to static
 * helpers. One group of handlers writes a bare status word to the response and returns null, so
 * Struts renders no view. The other group stores results as request attributes and forwards to a
 * named view. Wherever configuration and collection both happen, audit policy is set first, then
 * SACL, then collection is started.
 */
package com.calvodex.erp.client.audit.serverconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditUtil;
import com.calvodex.erp.server.datacollection.ConfigurationDecider;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Has no fields, so all state lives in the helpers it calls. As a Struts DispatchAction, the
 * method run for a request is picked by the dispatch parameter configured in the action mapping.
 */
public class DomainControllerAction extends DispatchAction{
	
	//to configure AUDIT POLICY and SACL and start data collection, unless access is denied on all DCs
	public ActionForward checkAllDCDataCollection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			// A missing or non-numeric DOMAIN_ID makes parseLong throw, and the catch below then
			// replies "failure".
			Long domainID = Long.parseLong(request.getParameter("DOMAIN_ID"));
			String status = "";
			// If every controller in the domain refused access, nothing is configured and the
			// reply is "failure".
			if(Configurator.isAllDCAccessDenied(domainID))
			{
				status = "failure";
			}
			else{
				status = "success";
				// Audit policy takes the raw string parameter while SACL takes the parsed Long.
				// Collection starts only after both are set, and it covers the domain's whole
				// controller DataObject.
				AuditPolicyConfigurator.setAuditPolicy(request.getParameter("DOMAIN_ID"));
				SACLConfigurator.setSACL(domainID, "add");
				EventLogTaskUtil.startDataCollection(EventLogServerDBHandler.getDomainControllerDAO(domainID));
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(status);
		}
		catch(Exception ex){
			ex.printStackTrace();
			response.setContentType("application/json");
			response.getWriter().print("failure");
		}
		return null;
	}
	
	//to get Domain Controller Error
	public ActionForward getDomainControllerError(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Unlike most handlers here, this one has no try block, so a bad DOMAIN_ID propagates to
		// Struts instead of producing a status word.
		Long domainID = Long.parseLong(request.getParameter("DOMAIN_ID"));
		if(EventLogServerDBHandler.isAllDcAccessDenied(domainID)){
			// ERROR is set only when all controllers denied access; otherwise the view gets no
			// ERROR attribute. The two status flags below are set in every case.
			request.setAttribute("ERROR", "accessdenied");
		}
		Boolean policyStatus = AuditPolicyConfigurator.isAuditPolicyConfigured(domainID);
		request.setAttribute("AUDIT_POLICY", policyStatus);
		Boolean saclStatus = SACLConfigurator.isSACLConfigured(domainID);
		request.setAttribute("SACL", saclStatus);
		return mapping.findForward("dcError");
	}
	
	//to configure Audit Policy
	public ActionForward configurePolicy(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String domainID = request.getParameter("DOMAIN_ID");
		AuditPolicyConfigurator.setAuditPolicy(domainID);
		// SACL is also set here, but the reply reflects only the audit policy check.
		SACLConfigurator.setSACL(Long.parseLong(domainID),"add");
		String status = "";
		// When the policy is still not configured, the body is an empty string, not "failure".
		if(AuditPolicyConfigurator.isAuditPolicyConfigured(Long.parseLong(domainID))){
			status = "success";
		}
		
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(status);
		return null;
	}
	
	//to configure SACL
		public ActionForward configureSACL(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
			String domainID = request.getParameter("DOMAIN_ID");
			SACLConfigurator.setSACL(Long.parseLong(domainID),"add");
			String status = "";
			// As in configurePolicy, a negative check leaves the body empty rather than "failure".
			if(SACLConfigurator.isSACLConfigured(Long.parseLong(domainID))){
				status = "success";
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(status);
			return null;
		}
	
	//to show all domain controller list
	public ActionForward showAll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long domainID = Long.parseLong(request.getParameter("DOMAIN_ID"));
			// Passing null for both filter arguments lists every configured controller. The two
			// handlers below pass ADMIN_STATUS with "true" or "false" instead.
			request.setAttribute("CONFIGURED_DC", EventLogServerDBHandler.getConfiguredDC(domainID,null,null));
			request.setAttribute("IS_AUDITPOLICY_CONFIGURED", AuditPolicyConfigurator.isAuditPolicyConfigured(domainID));
			request.setAttribute("DOMAIN_ID", domainID);
		}
		catch(Exception ex){
			// Errors are only logged, and the forward still happens, possibly with none of the
			// attributes set.
			ex.printStackTrace();
		}
		return mapping.findForward("domainControllerList");
	}
	
	//to show only enable domain controller
	public ActionForward showOnlyEnable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long domainID = Long.parseLong(request.getParameter("DOMAIN_ID"));
			// Uses the same view as showAll, with the list narrowed to rows whose ADMIN_STATUS is
			// "true".
			request.setAttribute("CONFIGURED_DC", EventLogServerDBHandler.getConfiguredDC(domainID, "ADMIN_STATUS","true"));
			request.setAttribute("IS_AUDITPOLICY_CONFIGURED", AuditPolicyConfigurator.isAuditPolicyConfigured(domainID));
			request.setAttribute("DOMAIN_ID", domainID);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward("domainControllerList");
	}
	
	//to show only disable domain controller
	public ActionForward showOnlyDisable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long domainID = Long.parseLong(request.getParameter("DOMAIN_ID"));
			// Uses the same view, with ADMIN_STATUS "false".
			request.setAttribute("CONFIGURED_DC", EventLogServerDBHandler.getConfiguredDC(domainID,"ADMIN_STATUS","false" ));
			request.setAttribute("IS_AUDITPOLICY_CONFIGURED", AuditPolicyConfigurator.isAuditPolicyConfigured(domainID));
			request.setAttribute("DOMAIN_ID", domainID);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward("domainControllerList");
	}
	
	//to Start run data collection immediately
	public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
			// Audit policy and SACL are pushed to the whole domain only while this server has no
			// collected data. Once it has, a run goes straight to starting collection.
			boolean isDCDataCollected = EventLogServerDBHandler.isDCDataCollected(serverID);
			if(!isDCDataCollected)
			{
				// The domain is looked up from the server id, because this request carries only
				// SERVER_ID.
				Long domainID =DomainUtil.getDomainID(serverID);
				AuditPolicyConfigurator.setAuditPolicy(domainID.toString());
				SACLConfigurator.setSACL(domainID, "add");
			}
			// The single server record is fetched by type and id, so only this controller's
			// collection is started.
			EventLogTaskUtil.startDataCollection(EventLogServerDBHandler.getServer(ServerType.DomainController, serverID));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			response.setContentType("application/json");
			response.getWriter().print("failure");
		}
		return null;
	}
	
	//to enable the domain controller
	public ActionForward enable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
			// If enabling throws, the exception is only logged and nothing is written, so the
			// client gets an empty body instead of "failure".
			EventLogServerDBHandler.enable(ServerType.DomainController, serverID);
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
	
	//to disable the domain controller
	public ActionForward disable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
			// Same contract as enable: "success" on completion, an empty body on an exception.
			EventLogServerDBHandler.disable(ServerType.DomainController, serverID);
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
	
	//to save the collection interval time 
	public ActionForward saveTime(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
		try
		{
			// All three parameters must parse before saveTime runs. For example, HOURS=1 and
			// MINUTES=30 are stored as two separate values for the server.
			Long hours = Long.parseLong(request.getParameter("HOURS"));
			Long minutes = Long.parseLong(request.getParameter("MINUTES"));
			Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
			EventLogServerDBHandler.saveTime(ServerType.DomainController, hours, minutes, serverID);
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
	
	//to get new domain
	public ActionForward getNewDomains(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			// The JSON from the handler is handed to the newDomain view without changes.
			JSONObject newDomains = EventLogServerDBHandler.getNewDomains(orgID);
			request.setAttribute("NEW_DOMAINS", newDomains);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("newDomain");
	}
	
	//to Un Configure the Audit Policy and SACL
	public ActionForward unConfigureAuditPolicy(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			String domainID = request.getParameter("DOMAIN_ID");
			// Both removals run before either status is checked, so a partial removal still
			// reaches the check below.
			AuditPolicyConfigurator.unConfigureAuditPolicy(domainID);
			SACLConfigurator.unconfigureSACL(domainID);
			String result = "";
			// Success requires both checks to report unconfigured. If either audit policy or SACL
			// remains, the reply is "failure".
			if( !AuditPolicyConfigurator.isAuditPolicyConfigured(Long.parseLong(domainID)) && !SACLConfigurator.isSACLConfigured(Long.parseLong(domainID))  ){
				result = "success";
			}
			else{
				result = "failure";
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(result);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			response.setContentType("application/json");
			response.getWriter().print("failure");
		}
		return null;
	}
	
	//to add the new domain for monitoring
	public ActionForward addDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			// params is expected to look like {"domain":{"12":...,"15":...}}. The whole inner
			// object goes to the configurators, and only its keys, here 12 and 15, are used below
			// as domain ids.
			JSONObject jObject = new JSONObject(request.getParameter("params"));
			JSONObject domains = jObject.getJSONObject("domain");
			AuditPolicyConfigurator.setAuditPolicy(domains);
			SACLConfigurator.setSACL(domains);
			// Domains are configured for the "audit" category before the loop, so the controller
			// lookups below run after this step.
			ConfigurationDecider.configureDomains(domains, orgID, "audit");
			Iterator domainIterator = domains.keys();
			while(domainIterator.hasNext())
			{
				Long domainID =Long.parseLong(domainIterator.next().toString());
				DataObject domainDAO = EventLogServerDBHandler.getDomainControllerDAO(domainID);

				// Each EventLogServer row of the domain is one controller, identified by its
				// SERVER_ID.
				Iterator<Row> dcRows = domainDAO.getRows("EventLogServer");
				while (dcRows.hasNext()) 
				{
					Row row = dcRows.next();
					// Each controller is registered with the collection manager, then with the
					// audit monitor for this organisation. Collection for that controller is
					// started only after both registrations.
					EventLogCollectionManager.getInstance().registerServer((Long) row.get("SERVER_ID"), ServerType.DomainController);
					AuditMonitorProcessor.registerServer((Long)row.get("SERVER_ID"), ServerType.DomainController.toString(), orgID);
					// The call inside the loop runs once per controller with the same organisation
					// and category.
					AuditMonitorProcessor.startAuditMonitor(orgID, AuditUtil.AUD_CAT_AUDIT);
					EventLogTaskUtil.startDataCollection((Long) row.get("SERVER_ID"), ServerType.DomainController);
				}
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			// This handler replies "completed" rather than "success" when it finishes.
			writer.print("completed");
	
		}
		catch (Exception ex) {
			ex.printStackTrace();
			response.setContentType("application/json");
			response.getWriter().print("failure");
		}
		return null;
		
	}
	
	//to enable the selected domain controllers
	public ActionForward bulkEnable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			JSONObject jObject = new JSONObject(request.getParameter("params"));
			JSONObject dcs = jObject.getJSONObject("dcs");
			// Only the keys of "dcs" are read, as server ids, and the values are ignored. For
			// example, {"dcs":{"101":true,"102":true}} enables 101 and 102.
			Iterator<String> keys = dcs.keys();
			while(keys.hasNext())
			{
				Long serverID = Long.parseLong(keys.next());
				// Servers are enabled one at a time. If a later key fails to parse, the earlier
				// servers stay enabled and no status is written.
				EventLogServerDBHandler.enable(ServerType.DomainController, serverID);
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
	
	//to disable the selected domain controllers
	public ActionForward bulkDisable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			JSONObject jObject = new JSONObject(request.getParameter("params"));
			JSONObject dcs = jObject.getJSONObject("dcs");
			Iterator<String> keys = dcs.keys();
			while(keys.hasNext())
			{
				Long serverID = Long.parseLong(keys.next());
				// Mirrors bulkEnable: keys of "dcs" are server ids, and each one is disabled in
				// turn.
				EventLogServerDBHandler.disable(ServerType.DomainController, serverID);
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
	
	//to get new domain controller
	public ActionForward getNewDomainController(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			// The JSON is passed to the newDomainController view as returned.
			JSONObject newDCs = EventLogServerDBHandler.getNewDomainController(orgID);
			request.setAttribute("NEW_DOMAIN_CONTROLLERS", newDCs);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mapping.findForward("newDomainController");
	}
	
	//to add the new domain Controllers
	public ActionForward addNewDomainController(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			JSONObject jObject = new JSONObject(request.getParameter("params"));
			JSONObject domainContollers = jObject.getJSONObject("dcs");
			// Assigned a new JSONObject but not read again in this method.
			JSONObject domains = new JSONObject();
			
			// Loads the whole DomainController table once, then matches each requested id against
			// it in memory.
			DataObject dcDao = CommonUtil.getPersistence().get("DomainController", (Criteria)null);
			Iterator dcIterator = domainContollers.keys();
			
			// To get the DOMAIN_ID using DOMAIN_CONTROLLER_ID
			ArrayList<String> domainIdList = new ArrayList<String>();
			ArrayList<String> dcIdList = new ArrayList<String>();
			while(dcIterator.hasNext())
			{
				Long dcId = Long.parseLong((String) dcIterator.next());
				Criteria dcCriteria = new Criteria(new Column("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, QueryConstants.EQUAL);
				Row row = dcDao.getRow("DomainController", dcCriteria);
				dcIdList.add(dcId.toString());
				// Keeps domain ids unique while keeping every controller id. For example,
				// controllers 7 and 8 in domain 3 and controller 9 in domain 4 give dcIdList
				// [7,8,9] and domainIdList [3,4].
				if(!domainIdList.contains(row.get("DOMAIN_ID").toString()))
				{
					domainIdList.add(row.get("DOMAIN_ID").toString());
				}
			}
			// The configurator receives the distinct domains together with the exact controller
			// ids, so only the listed controllers are set up.
			Configurator.configureDomains(domainIdList.toArray(new String[domainIdList.size()]), orgID, dcIdList.toArray(new String[dcIdList.size()]));
			
			//To start the dataCollection of new dc's
			DataObject dcDataObject = CommonUtil.getPersistence().get("DomainController", (Criteria)null);
			Iterator domainContollerIter = domainContollers.keys();
			while(domainContollerIter.hasNext())
			{
				Row row = dcDataObject.getRow("DomainController", new Criteria(new Column("DomainController", "DOMAIN_CONTROLLER_ID"), Long.parseLong((String)domainContollerIter.next()), QueryConstants.EQUAL));
				// The server id here is the row's DOMAIN_CONTROLLER_ID, whereas addDomain takes
				// SERVER_ID from EventLogServer rows.
				EventLogCollectionManager.getInstance().registerServer((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController);
				AuditMonitorProcessor.registerServer((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController.toString(), orgID);
				AuditMonitorProcessor.startAuditMonitor(orgID, AuditUtil.AUD_CAT_AUDIT);
				EventLogTaskUtil.startDataCollection((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print("completed");
		}
		catch(Exception ex)
		{
			// On failure this handler only logs, so the client receives an empty body instead of
			// "failure".
			ex.printStackTrace();
		}
		
		return null;
	}
}
