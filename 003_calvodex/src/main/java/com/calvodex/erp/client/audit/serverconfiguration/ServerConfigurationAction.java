/*
 * Struts dispatch action behind the audit server-configuration pages. Each public method handles
 * one request: it reads organisation, domain or server ids from request parameters and calls the
 * event-log, PowerShell and configurator helpers. It then either sets request attributes and
 * forwards to a named view, or writes a bare status word to the response and returns null. Some
 * handlers serve the unconfigured state (policy setup, registration and the essential data check)
 * and the rest serve the configured state (server lists, error pages, schedule changes and Admin
 * Audit Log controls). The class holds no fields, so all state lives in the database and in the
 * collection managers it calls.
 */
package com.calvodex.erp.client.audit.serverconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditUtil;
import com.calvodex.erp.server.datacollection.ConfigurationDecider;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.PrivilegeHandler;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogAPIDecider;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.configuration.AdminAuditLogConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.defaultgathering.OrgGathering;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Has no instance fields; every value a handler needs comes from the request or from the static
 * helpers it calls.
 */
public class ServerConfigurationAction extends DispatchAction{	
	
	/**
	 * Fills the frame page with the organisation list, a TreeId of 2, the tab to open and the
	 * optional sub-tab and organisation, then forwards to serverConfiguration.
	 */
	public ActionForward getHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("ORGANIZATION_LIST", OrgSettingsUtil.getOrgDetails());
		request.setAttribute("TreeId", 2L);
		// A missing TAB parameter opens ExchangeServer; any given value is passed through
		// unchanged.
		if(request.getParameter("TAB")==null)
			request.setAttribute("TAB", "ExchangeServer");//default tab
		else
			request.setAttribute("TAB", request.getParameter("TAB"));
		if(request.getParameter("SUBTAB") != null)
			request.setAttribute("SUBTAB", request.getParameter("SUBTAB"));
		// OrgId is parsed to a long and stored under the lowercase attribute orgid; a non-numeric
		// value throws NumberFormatException out of the handler, since this method has no try
		// block.
		if(request.getParameter("OrgId") != null)
			request.setAttribute("orgid", Long.parseLong(request.getParameter("OrgId")));
		
		return mapping.findForward("serverConfiguration");
	}
	
	/**
	 * Method to show the configuration page or the configured server list based on whether the servers are configured or not
	 */
	public ActionForward getConfiguration(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		String forwardName = null;
		ResourceBundle rb 					= ResourceBundleMgr.getInstance().getBundle();		
		String orgID 						= request.getParameter("ORG_ID");
		JSONObject configurationObject 		= new JSONObject();
		request.setAttribute("ORG_ID", orgID);
		// ORG_ID is already stored as a request attribute before this parse, so a bad value throws
		// after that attribute is set; the isAlreadyConfigured result alone chooses between the
		// initiator view and the configured list.
		if(!EventLogServerDBHandler.isAlreadyConfigured(Long.parseLong(orgID))){//not configured yet
			// Mailbox servers of all versions and the audit domains are wrapped as JSON objects
			// inside one CONFIGURATION_OBJECT for the initiator page.
			configurationObject.put("EXCHANGE_SERVERS", new JSONObject(ExchangeServerUtil.getMailboxServers(Long.valueOf(Long.parseLong(orgID)),"allVersions")));//gets the exchange servers	
			configurationObject.put("DOMAINS", new JSONObject(DomainUtil.getAllDomains(Long.valueOf(Long.parseLong(orgID)), "audit")));//gets the domains			
			request.setAttribute("CONFIGURATION_OBJECT", configurationObject);
			boolean isDotNetNeeded				= Configurator.isDotNetNeeded();
			request.setAttribute("NEED_DOT_NET_FRAMEWORK", isDotNetNeeded);	
			// isDotNetInstalled stays false unless the check runs, so when .NET is not needed the
			// install message is still set and DOT_NET_FRAMEWORK_3_5_INSTALLED is false.
			boolean isDotNetInstalled			= false;
			if(isDotNetNeeded){
				isDotNetInstalled				= Configurator.isDotNetInstalled();	
			}
			String frameWorkMsg					= null;
			if(!isDotNetInstalled){
				frameWorkMsg					= rb.getString("erp.audit.serverconfiguration.configurationinitiator.install_dot_net");				
				request.setAttribute("DOT_NET_FRAMEWORK_MSG", frameWorkMsg);
			}				
			request.setAttribute("DOT_NET_FRAMEWORK_3_5_INSTALLED", isDotNetInstalled);
			request.setAttribute("LICENCE_ENABLED", LicenseUtil.isAuditEnabledLicense());
			forwardName = "configurationInitiator";
		}else{//configured
			request.setAttribute("ORGANIZATION_LIST", OrgSettingsUtil.getOrgDetails());
			if(request.getParameter("SUB_TAB") != null ){
				request.setAttribute("SUB_TAB", request.getParameter("SUB_TAB"));
			}
			Map<String,String> domainMap		= EventLogServerDBHandler.getConfiguredDomains(Long.parseLong(orgID));
			request.setAttribute("DOMAIN_LIST", domainMap);
			Map<String ,String> domainMapDCList = EventLogServerDBHandler.getConfiguredDomainsAndDCs(Long.parseLong(orgID));
			// DEFAULT_DOMAIN is the first key the map's iterator returns, so which domain that is
			// depends on the Map the handler builds; on an empty map the attribute is left unset.
			if(domainMapDCList.size() != 0){
				request.setAttribute("DEFAULT_DOMAIN", domainMapDCList.keySet().iterator().next());

			}
			request.setAttribute("SHOW_2K13_TAB", OrgSettingsUtil.checkNewServers(Long.parseLong(orgID)));
			request.setAttribute("SHOW_ADMIN_AUDIT_TAB", PowerShellOrgDBHandler.showPowerShellOrgConfig(Long.parseLong(orgID)));
			// Without an audit license, every load of the configured list calls disable with null
			// criteria on event-log servers, PowerShell servers and PowerShell organisations,
			// before the PowerShell organisation list is read.
			if(!LicenseUtil.isAuditEnabledLicense()){
				EventLogServerDBHandler.disable(null, null);	
				PowerShellServerDBHandler.disable((Criteria)null);
				PowerShellOrgDBHandler.disable((Criteria)null);
			}
			request.setAttribute("PSCONFIGURED_ORG_LIST", PowerShellOrgDBHandler.getConfiguredOrgDetails(Long.parseLong(orgID)));
			forwardName = "configuredServerList";
		}
		return mapping.findForward(forwardName);
	}
		
	/**
	 * Method to return the ExchangeServerList registered for that organization
	 */
	public ActionForward getExchangeServerList(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		Long orgID 				= Long.parseLong(request.getParameter("ORG_ID")); 
		// The highlight flag is the negation of isAllExchangeServerAccessDenied, so diagnostic
		// logging is highlighted only when at least one Exchange server is not access-denied.
		if(EventLogServerDBHandler.isAllExchangeServerAccessDenied(orgID)){
			request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", false);
		}else{
			request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", true);
		}
		// The second and third filter arguments are passed as null; IS_EMS_INSTALLED comes from
		// the diagnostic logging configurator's EMC check for this organisation.
		request.setAttribute("CONFIGURED_EXCHANGE_SERVER", EventLogServerDBHandler.getConfiguredExchangeServers(orgID , null , null));	
		request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
		return mapping.findForward("exchangeServerList");
	}
	
	/**
	 * Method to fetch exchange server list for exchange 2K13
	 */	
	public ActionForward getExchangeServer2K13List(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		// Reads from the PowerShell server handler rather than the event-log handler: configured
		// servers, the two user counts, and whether a server is configured for the organisation.
		Long orgID 				= Long.parseLong(request.getParameter("ORG_ID")); 
		request.setAttribute("CONFIGURED_EXCHANGE_SERVER", PowerShellServerDBHandler.getConfiguredExchangeServers(orgID , null , null));	
		request.setAttribute("bypassCount", PowerShellServerDBHandler.getUsersCount(orgID));
		request.setAttribute("configuredbypassCount", PowerShellServerDBHandler.getBypassUsersCount(orgID));
		request.setAttribute("isConfigured", PowerShellServerDBHandler.getIsServerConfiguredForOrg(orgID));
		return mapping.findForward("exchangeServer2k13List");		
	}	
	
	/**
	 * Method to fetch domain Controllers list configured for a domain
	 */
	public ActionForward getDomainControllerList(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		// DOMAIN_ID is a domain id, not an organisation id, and it is stored under both DOMAIN_ID
		// and DEFAULT_DOMAIN.
		Long domainID		 	= Long.parseLong(request.getParameter("DOMAIN_ID")); // domain id
		request.setAttribute("CONFIGURED_DC", EventLogServerDBHandler.getConfiguredDC(domainID ,null , null  ));
		request.setAttribute("IS_AUDITPOLICY_CONFIGURED", AuditPolicyConfigurator.isAuditPolicyConfigured(domainID));
		request.setAttribute("DOMAIN_ID", domainID);
		request.setAttribute("DEFAULT_DOMAIN", domainID);	
		return mapping.findForward("domainControllerList");
	}
	
	/**
	 * Method to register servers and domaincontrollers and to start data collection
	 */
	public ActionForward configureDataCollection(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Declares no checked exception: any failure is printed and the configuredServerList view
		// is still returned, possibly with only some attributes set.
		try{
			String orgID 					= request.getParameter("ORG_ID");
			// params must be a JSON object with object members domains and exchangeServer;
			// getJSONObject throws if either is missing, which skips every step below.
			JSONObject jObject 				= new JSONObject(request.getParameter("params"));		
			JSONObject domains				= jObject.getJSONObject("domains");//gets the domains	
			JSONObject exchangeServers		= jObject.getJSONObject("exchangeServer");
			// Exchange servers, then domains, then the organisation, then the Admin Audit Log
			// policy are configured in that order; an exception part way through leaves the
			// earlier steps applied and starts no collection.
			ConfigurationDecider.configureExchangeServer(exchangeServers, "audit");
			ConfigurationDecider.configureDomains(domains,Long.parseLong(orgID), "audit");
			ConfigurationDecider.configureOrganization(Long.parseLong(orgID));
			AdminAuditLogConfigurator.configureAdminAuditLogPolicy(Long.parseLong(orgID));
			request.setAttribute("ORGANIZATION_LIST", OrgSettingsUtil.getOrgDetails());
			Map<String,String> domainMap 	= EventLogServerDBHandler.getConfiguredDomainsAndDCs(Long.parseLong(orgID));
			request.setAttribute("DOMAIN_LIST", domainMap);				
			if(domainMap.size() != 0){
				request.setAttribute("DEFAULT_DOMAIN", domainMap.keySet().iterator().next());	
			}
			// Server status rows are initialised before startAuditMonitor runs, then event-log,
			// PowerShell server and PowerShell organisation collection are started in turn.
			AuditMonitorProcessor.initializeServerStatusTable(Long.parseLong(orgID));
			AuditMonitorProcessor.startAuditMonitor(Long.parseLong(orgID),AuditUtil.AUD_CAT_AUDIT);//data collection starts here
			EventLogTaskUtil.startDataCollection(orgID);
			PowerShellTaskUtil.startDataCollection(orgID, "audit");
			PowerShellTaskUtil.startDataCollectionOrg(PowerShellOrgDBHandler.getPSOrgDAO(Long.parseLong(orgID)));
			// Here SHOW_2K13_TAB comes from PowerShellServerDBHandler.show2K13Tab, whereas
			// getConfiguration fills the same attribute from OrgSettingsUtil.checkNewServers.
			request.setAttribute("SHOW_2K13_TAB", PowerShellServerDBHandler.show2K13Tab(Long.parseLong(orgID)));
			request.setAttribute("SHOW_ADMIN_AUDIT_TAB", PowerShellOrgDBHandler.showPowerShellOrgConfig(Long.parseLong(orgID)));
			request.setAttribute("PSCONFIGURED_ORG_LIST", PowerShellOrgDBHandler.getConfiguredOrgDetails(Long.parseLong(orgID)));
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward("configuredServerList");
	}
	
	/**
	 * Method to configure Policies
	 */
	public ActionForward configurePolicy(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{		
			JSONObject jObject 					= new JSONObject(request.getParameter("params"));
			JSONObject domains					= jObject.getJSONObject("domains");
			JSONObject exchangeServers			= jObject.getJSONObject("exchangeServer");
			String orgID 						= request.getParameter("ORG_ID");
			// A positive pre-configured mailbox count is handed to the PowerShell collection
			// manager before any policy is applied; a count of zero or less is not recorded.
			int mailboxCount					= ConfigurationDecider.getPreConfiguredMbxCount(Long.parseLong(orgID));
			if(mailboxCount > 0){
				PowerShellCollectionManager.getInstance().setPreConfiguredMbxCount(Long.parseLong(orgID),mailboxCount);
			}
			// Audit policy and SACL are applied from the same domains object, then mailbox
			// diagnostic logging is applied to the Exchange servers.
			AuditPolicyConfigurator.setAuditPolicy(domains);
			SACLConfigurator.setSACL(domains);
			ConfigurationDecider.configureMbxDiagnosticLogging(exchangeServers, "audit");
			
			String status 						= "";
			// Any one of the three checks is enough: for example, a configured audit policy with
			// SACL and diagnostic logging both unset still writes success.
			if(AuditPolicyConfigurator.isAuditPolicyConfigured(domains) || SACLConfigurator.isSACLConfigured(domains) || DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(exchangeServers)){
				status = "success";
			}else{
				status = "failure";
			}
			// The body is the bare word success or failure, not JSON text, despite the content
			// type; on an exception nothing is written, and null is returned either way, so no
			// forward happens.
			response.setContentType("application/json");	
			PrintWriter writer 					= response.getWriter();
			writer.print(status);
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Method to check whether essential data collection has been completed
	 */
	public ActionForward checkEssentialDataCollection(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// Collection runs in this request only when a SystemParams row has PARAM_NAME
			// COLLECT_AUDIT_DATA and PARAM_VALUE exactly the string true.
			Criteria paramName 				= new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "COLLECT_AUDIT_DATA", QueryConstants.EQUAL);
			Criteria paramValue 			= new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), "true", QueryConstants.EQUAL);
			DataObject sysParams 			= CommonUtil.getPersistence().get("SystemParams", paramName.and(paramValue));
			String status 					= "";
			Long orgID 						= Long.parseLong(request.getParameter("ORG_ID")); 
			if(!sysParams.isEmpty()){
				// Initiates Essential Data Collection				
				EmpUtil.log(Level.INFO, "checkEssentialDataCollection !sysParams.isEmpty()");				
				// collectAuditData runs synchronously, so the response waits for its boolean
				// before writing success or failure.
				OrgGathering orgGathering 	= new OrgGathering();
                if(orgGathering.collectAuditData(orgID)){				
                	EmpUtil.log(Level.INFO, "checkEssentialDataCollection collectAuditData success");
        			status 						= "success";
        		}else{
        			status 						= "failure";
        		}
			}else{//collection completed or failed previously
				// The stored collection status is read once for this log line and again for the
				// test below.
				EmpUtil.log(Level.INFO, "checkEssentialDataCollection getAuditDataCollectionStatus"+TaskGatheringStatus.getInstance().getAuditDataCollectionStatus(orgID));
				// Failure needs both a false collection status and an OS version that is not
				// updated; for example, status false with isOSVersionUpdated true writes success.
				if(!TaskGatheringStatus.getInstance().getAuditDataCollectionStatus(orgID) && !ExchangeServerUtil.isOSVersionUpdated(orgID)){
					status 					= "failure";
    			}else{
    				EmpUtil.log(Level.INFO, "checkEssentialDataCollection getAuditDataCollectionStatus success");
    				status 					= "success";
    			}
			}
			response.setContentType("application/json");	
			PrintWriter writer 				= response.getWriter();
			writer.print(status);
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Method to load Exchange configuration error page
	 */
	public ActionForward getExchangeServerError(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		Long orgID 				= Long.parseLong(request.getParameter("ORG_ID"));
		// Access denial is checked before diagnostic logging; when neither applies, ERROR stays
		// unset and exchangeError renders without it.
		if(EventLogServerDBHandler.isAllExchangeServerAccessDenied(orgID)){
			request.setAttribute("ERROR", "accessdenied");
		}else if(!DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(orgID)){
			request.setAttribute("ERROR", "dlerror");
		}
		return mapping.findForward("exchangeError");
	}
	
	
	/**
	 * Method to load Exchange configuration error page for Exchange 2K13
	 */	
	public ActionForward getPSExchangeServerError(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{		
		// The case with both components missing is tested first so it wins over the single cases;
		// ERROR stays unset when both .NET and PowerShell are installed.
		if(!PowerShellServerDBHandler.isDotNetInstalled() && !PowerShellServerDBHandler.isPowerShellInstalled()){			
			request.setAttribute("ERROR", "bothnotinstalled");
		}else if(!PowerShellServerDBHandler.isDotNetInstalled()){
			request.setAttribute("ERROR", "netnotinstalled");
		}else if(!PowerShellServerDBHandler.isPowerShellInstalled()){
			request.setAttribute("ERROR", "psnotinstalled");
		}
		return mapping.findForward("psExchangeError");
	}

	/**
	 * Method to trigger DC data collection
	 */
	public ActionForward triggerDCDataCollection(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// The ORG_ID parameter carries a domain id here and is turned into its organisation id
			// before the privilege lookups.
			Long orgID					= DomainUtil.getOrgIDofDomain(Long.parseLong(request.getParameter("ORG_ID")));//domain id			
			request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
			request.setAttribute("SHOW_UPDATE_CREDNTIAL", PrivilegeHandler.showCredentialUpdateOption(orgID));
			request.setAttribute("SHOW_SKIP", false);
			// RETRY_FUNCTION names the client-side call for the popup's retry, and SHOW_SKIP false
			// is passed with it.
			request.setAttribute("RETRY_FUNCTION", "ServerConfiguration.openDCPrivilegePopup()");
			PrivilegeHandler.getPrivilegeMessage(request);
		}catch (Exception ex) {
			ex.printStackTrace();
		}			
		// The forward is returned even after an exception, carrying whatever attributes were set
		// before it.
		return mapping.findForward("auditprivilege");
	}
	
	/**
	 * Method to load exchange credential update pop up
	 */
	public ActionForward openESPrivilegePopup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// Unlike triggerDCDataCollection, ORG_ID is used directly as the organisation id, and
			// retry points at checkExchangeDataCollection.
			Long orgID 				= Long.parseLong(request.getParameter("ORG_ID"));
			request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
            request.setAttribute("SHOW_UPDATE_CREDNTIAL", PrivilegeHandler.showCredentialUpdateOption(orgID));
            request.setAttribute("SHOW_SKIP", false);
            request.setAttribute("RETRY_FUNCTION", "ServerConfiguration.checkExchangeDataCollection()");
            PrivilegeHandler.getPrivilegeMessage(request);
		}catch (Exception ex) {
			ex.printStackTrace();
		}				
		return mapping.findForward("auditPrivilege");
	}
	
	/**
	 * To change the schedule type for multiple exchange servers or DomainControllers
	 */
	public ActionForward changeScheduleType(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// Any exception, including a missing SERVER_TYPE, sets STATUS to FAILED and leaves
			// SERVER_STATUS_MAP unset.
			Long orgID 					= Long.parseLong(request.getParameter("ORG_ID"));
			String serverTypeStr 		= request.getParameter("SERVER_TYPE");
			String scheduleType			= request.getParameter("SCHEDULE_TYPE");
			JSONObject jObject 			= new JSONObject(request.getParameter("params"));
			// Keyed by server name, so two rows with the same name keep only the later status
			// code.
			Map<String,Integer> serverStatusMap = new HashMap<String,Integer>();
			int statusCode				= 0;/*0:initial state - 1:Schedule start/stop success - 2: Action could not be taken - 3: OS major version 5 or lower - 4: Invalid schedule type*/
			String serverObjName		= "";	
			String serverColName		= "";
			String tableName 			= "";
			String idColName 			= "";
			ServerType serverType;
			// Any SERVER_TYPE other than DomainController is handled as an Exchange server using
			// the Servers table, yet serverTypeStr itself still filters
			// EventLogServer.SERVER_TYPE.
			if(serverTypeStr.equals("DomainController")){
				serverObjName			= "dcs";
				serverType 				= ServerType.DomainController;
				tableName				= "DomainController";
				idColName 				= "DOMAIN_CONTROLLER_ID";
				serverColName			= "DOMAIN_CONTROLLER_NAME";
			}
			else{
				serverObjName			= "exchangeServer";
				serverType 				= ServerType.ExchangeServer;
				tableName				= "Servers";
				idColName 				= "SERVER_ID";
				serverColName			= "SERVER_NAME";
			}
			// Only the keys of this JSON object are used, as server ids, and its values are
			// ignored; the array is sized from length() so each key fills one slot.
			JSONObject servers			= jObject.getJSONObject(serverObjName);//server IDs
			String[] serversIDArray		= new String[servers.length()];
			int i 						= 0;
			for(Iterator iterator = servers.keys(); iterator.hasNext();) {
				serversIDArray[i++]		= (String)iterator.next();
			}
			// Selects all columns of the server table left-joined to EventLogServer on id equal to
			// SERVER_ID, limited to the chosen ids, the given server type and the organisation.
			SelectQuery sq 				= new SelectQueryImpl(Table.getTable(tableName));				
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria joinCri			= new Criteria(Column.getColumn(tableName, idColName),Column.getColumn("EventLogServer", "SERVER_ID"),QueryConstants.EQUAL);
			Join join					= new Join(tableName, "EventLogServer", joinCri, Join.LEFT_JOIN);
			sq.addJoin(join);
			Criteria c1					= new Criteria(Column.getColumn(tableName, idColName), serversIDArray, QueryConstants.IN);
			Criteria c2					= new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverTypeStr, QueryConstants.EQUAL);
			Criteria c3					= new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
			sq.setCriteria(c1.and(c2.and(c3)));
			DataObject daObj			= CommonUtil.getPersistence().get(sq);
			// The two row iterators advance together, one event-log row per server row, so the
			// loop expects both tables to yield matching rows in the same order.
			Iterator<Row> serversIterator=daObj.getRows(tableName);
			Iterator<Row> logserverIterator = daObj.getRows("EventLogServer");
			
			while(serversIterator.hasNext()){
				Row row 					= serversIterator.next();
				Row evtLogRow				= logserverIterator.next();
				Integer fetch_mode 			= (Integer)evtLogRow.get("FETCH_MODE");
				String osVersion 			= null;
				// A missing OS_VERSION is fetched remotely with the organisation's credentials and
				// stored on the fetched row; if that lookup returns null, the version defaults to
				// 5.1.
				if(row.get("OS_VERSION")==null){
					Properties credentials 	= new Properties();
					CredentialUtil.getOrganisationCredential((Long)evtLogRow.get("ORG_ID"), credentials);
					String osVersionWMI 	= DefaultGatheringUtil.getOSVersion(row.get(serverColName).toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					if(osVersionWMI != null){
						osVersion 			= osVersionWMI;
						row.set("OS_VERSION", osVersion);
					}else{
						osVersion 			= "5.1";
					}
				}else{
					osVersion 				= row.get("OS_VERSION").toString();
				}
				// Only the text before the first dot is passed on: 6.1 gives 6, and the 5.1
				// default gives 5.
				String osArray[] 			= osVersion.split("\\.");
				Integer lowestOsVersion 	= EventLogAPIDecider.getLowestOSversion(osArray[0]);// major version only
				
				// A server whose lowest OS version is 5 or less gets code 3 and is not changed;
				// only newer servers can switch mode.
				if(lowestOsVersion > 5){
					if(scheduleType.equals("SCHEDULER")){
						// SCHEDULER acts only when FETCH_MODE is 1 and REALTIME only when it is 2;
						// any other mode gives code 2 and leaves the server untouched.
						if(fetch_mode.compareTo(Integer.valueOf(1))==0){
							// The scheduler path reconfigures the server to OpenEventLog, updates
							// and stops any live collection server, re-enables its schedule if one
							// exists, then restarts the monitor and collection for this server.
							Configurator.configureSchedulerType((Long)row.get(idColName), serverType, (String) row.get(serverColName), APIName.OpenEventLog, orgID);
							EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)evtLogRow.get("EVENTLOGSERVER_ID"));
							if(logserver!=null){
								logserver.updateApiName(APIName.OpenEventLog);
								EventLogCollectionManager.getInstance().updateDataCollectionServer(logserver);
								EventLogCollectionManager.getInstance().stop(logserver);
							}
							
							Long scheduleID		= (Long)EventLogServerDBHandler.getScheduleID((Long)row.get(idColName),serverType.toString());
							if(scheduleID!=null)
								ScheduleStatus.enableSchedule(scheduleID);							
							
							AuditMonitorProcessor.startAuditMonitor(orgID,AuditUtil.AUD_CAT_AUDIT);
							EventLogTaskUtil.startDataCollection((Long)evtLogRow.get("SERVER_ID"), serverType);
							statusCode 			= 1;
						}else{
							statusCode 			= 2;
						}
						
					}else if(scheduleType.equals("REALTIME")){
							if(fetch_mode.compareTo(Integer.valueOf(2))==0){
								// The real-time path uses EventLogWatcher2k8 instead, starts the
								// live collection server rather than stopping it, and leaves
								// schedules alone.
								Configurator.configureRealTimeEventType((Long)row.get(idColName), serverType, (String) row.get(serverColName), APIName.EventLogWatcher2k8, orgID);
								
								EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)evtLogRow.get("EVENTLOGSERVER_ID"));
								if(logserver!=null){
									logserver.updateApiName(APIName.EventLogWatcher2k8);
									EventLogCollectionManager.getInstance().updateDataCollectionServer(logserver);
									EventLogCollectionManager.getInstance().start(logserver);
								}
								
								AuditMonitorProcessor.startAuditMonitor(orgID, AuditUtil.AUD_CAT_AUDIT);
								EventLogTaskUtil.startDataCollection((Long)evtLogRow.get("SERVER_ID"), serverType);
								statusCode		= 1;
							}else{
								statusCode 		= 2;
							}
					}else{
						statusCode 				= 4;
					}
				}else{
					statusCode 					= 3;
				}
				// Every branch above sets statusCode, so a value never carries over from the
				// previous server.
				serverStatusMap.put((String)row.get(serverColName),statusCode);
			}//end of while
			
			// For example, a 6.1 server with FETCH_MODE 1 under SCHEDULER maps to 1, and to 2 with
			// FETCH_MODE 2, provided its lowest OS version exceeds 5.
			request.setAttribute("SERVER_STATUS_MAP", serverStatusMap);
			request.setAttribute("SCHEDULE_TYPE", scheduleType);
			request.setAttribute("STATUS", "SUCCESS");
		}catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("STATUS", "FAILED");
		}			
		return mapping.findForward("scheduleServerConfiguration");
	}

	/**
	 *  Method to enable or disable Admin Audit log Org
	 */
	public ActionForward toggleDataCollectionPSOrg(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			Long orgID 				        = Long.parseLong(request.getParameter("ORG_ID"));
			String action 			        = request.getParameter("action");
			// Any action other than on, compared case-insensitively, disables collection; a
			// missing action throws, is printed, and leaves the response body empty.
			if(action.equalsIgnoreCase("on")){
				PowerShellOrgDBHandler.enable(orgID);
			}else{
				PowerShellOrgDBHandler.disable(orgID);
			}
			response.setContentType("application/json");	
			PrintWriter writer 		        = response.getWriter();
			writer.print("success");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Save Admin Audit log Org data collection time
	 */
	public ActionForward savePSOrgTime(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// Hours and minutes are parsed as longs and saved under the audit category; a
			// non-numeric value aborts before saving and writes nothing.
			Long hours 						= Long.parseLong(request.getParameter("HOURS"));
			Long minutes 					= Long.parseLong(request.getParameter("MINUTES"));
			Long orgID 						= Long.parseLong(request.getParameter("ORG_ID"));
			PowerShellOrgDBHandler.saveTime(hours,minutes,orgID, "audit");
			response.setContentType("application/json");	
			PrintWriter writer 				= response.getWriter();
			writer.print("success");
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}

	/**
	 * Method to collect AdminAuditLog Org data
	 */
	public ActionForward psOrgrunNow(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			Long orgID 				= Long.parseLong(request.getParameter("ORG_ID"));
			// Starts organisation-level PowerShell collection at once from this organisation's
			// stored DAO, and answers success once that call returns.
			PowerShellTaskUtil.startDataCollectionOrg(PowerShellOrgDBHandler.getPSOrgDAO(orgID));
			response.setContentType("application/json");	
			PrintWriter writer 		= response.getWriter();
			writer.print("success");
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Method to configure or unconfigure the Admin Audit Log policy
	 */
	public ActionForward psConfigureUnconfigure(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			// isSuccess stays false for any ACTION other than Configure or UnConfigure, so an
			// unknown action answers 402 without calling the configurator; a missing ACTION throws
			// and writes nothing.
			Boolean isSuccess 				= false;
			Long orgID 						= Long.parseLong(request.getParameter("ORG_ID"));
			String action 					= request.getParameter("ACTION");
			if(action.equalsIgnoreCase("Configure")){
				isSuccess 					= AdminAuditLogConfigurator.configureAdminAuditLogPolicy(orgID);
			}else if(action.equalsIgnoreCase("UnConfigure")){
				isSuccess 					= AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy(orgID);
			}
			response.setContentType("application/json");	
			PrintWriter writer 				= response.getWriter();
			
			if(isSuccess){
				writer.print("success");
			}else{
				writer.print("402");
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Method to getAdminaudit config list
	 */
	public ActionForward getAdminAuditConfigList(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			Long orgID 						= Long.parseLong(request.getParameter("ORG_ID"));
			// These are the same details getConfiguration stores as PSCONFIGURED_ORG_LIST; the
			// Hashtable is converted with the JSONObject map constructor and printed as the body.
			Hashtable data					= PowerShellOrgDBHandler.getConfiguredOrgDetails(orgID);
			JSONObject json 				= new JSONObject(data);
			response.setContentType("application/json");	
			PrintWriter writer 				= response.getWriter();
			writer.print(json);
		}catch (Exception ex) {
			ex.printStackTrace();
		}	
		return null;
	}

	
	
	
}
