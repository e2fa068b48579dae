/*
 * Handles the browser requests for configuring audit data collection on servers of type
 * ServerType.ExchangeServer, as a Struts DispatchAction whose public methods are picked by the
 * dispatch parameter of the request. Every method reads its ids from request parameters and hands
 * the real work to EventLogServerDBHandler, Configurator, DiagnosticLoggingConfigurator and
 * EventLogTaskUtil. Each method catches any exception itself and prints it instead of rethrowing.
 * Command methods write a plain success or failure word to the response and return null, so Struts
 * forwards nowhere, while listing and setup methods fill request attributes and forward to a named
 * page. The class keeps no state of its own; addNewExchangeServer is the method that chains
 * configuration, registration and collection start in a fixed sequence.
 */
package com.calvodex.erp.client.audit.serverconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditUtil;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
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

public class ExchangeServerAction extends DispatchAction
{
    /**
     * Answers an org-wide start request with the plain word failure when Configurator reports all
     * of the org's servers access denied. Otherwise it turns on diagnostic logging for the org,
     * starts collection on the servers EventLogServerDBHandler returns for it, and answers
     * success.
     */
    public ActionForward checkAllESDataCollection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            // A missing or non-numeric ORG_ID throws NumberFormatException here, and the catch
            // below swallows it, so the client gets an empty body and no status word.
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            String status = "";
            if(Configurator.isAllExchangeServerAccessDenied(orgID))
            {
                status = "failure";
            }
            else
            {
                status = "success";
                DiagnosticLoggingConfigurator.configureDiagnosticLogging(orgID);
                // The status word is printed only after this call returns, so if logging setup or
                // the collection start throws, nothing is written even though status already holds
                // success.
                EventLogTaskUtil.startDataCollection (EventLogServerDBHandler.getExchangeServers(orgID));
            }
            // The body is the bare word success or failure rather than a quoted JSON value,
            // although the content type is set to JSON.
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(status);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Follows the same check-then-start flow as checkAllESDataCollection, but for the single
     * server named by SERVER_ID, using the per-server access check and diagnostic logging call.
     */
    public ActionForward checkESDataCollection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
            String status = "";
            if(Configurator.isExchangeServerAccessDenied(serverID))
            {
                status = "failure";
            }
            else
            {
                status = "success";
                DiagnosticLoggingConfigurator.configureServerDiagnosticLogging(serverID);
                EventLogTaskUtil.startDataCollection (EventLogServerDBHandler.getServer(ServerType.ExchangeServer, serverID));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(status);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Starts collection on one server at once, without the access check and diagnostic logging
     * setup that checkESDataCollection performs. It writes success once startDataCollection
     * returns without throwing.
     */
    public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
            EventLogTaskUtil.startDataCollection (EventLogServerDBHandler.getServer(ServerType.ExchangeServer, serverID));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Fills the server list page with every configured server of the org, unfiltered, and forwards
     * to exchangeServerList even if a lookup threw. In that case the page gets only the attributes
     * set before the failure.
     */
    public ActionForward showAll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            // HIGHLIGHT_DIAGNOSTIC_LOGGING is simply the negation of isALLAccessDenied for the
            // org.
            if(EventLogServerDBHandler.isALLAccessDenied(ServerType.ExchangeServer, orgID))
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", false);
            }
            else
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", true);
            }         
            // Passing null for both the column and the value asks for no filter. showOnlyEnable
            // and showOnlyDisable pass ADMIN_STATUS with the string true or false instead.
            request.setAttribute("CONFIGURED_EXCHANGE_SERVER",EventLogServerDBHandler.getConfiguredExchangeServers(orgID, null, null));
            request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("exchangeServerList");
    }
    /**
     * Identical to showAll except that the server list is narrowed to rows whose ADMIN_STATUS
     * matches the string true.
     */
    public ActionForward showOnlyEnable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            if(EventLogServerDBHandler.isALLAccessDenied(ServerType.ExchangeServer, orgID))
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", false);
            }
            else
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", true);
            } 
            request.setAttribute("CONFIGURED_EXCHANGE_SERVER",EventLogServerDBHandler.getConfiguredExchangeServers(orgID, "ADMIN_STATUS", "true"));
            request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("exchangeServerList");
    }
    /**
     * Identical to showAll except that the list is narrowed to ADMIN_STATUS false.
     */
    public ActionForward showOnlyDisable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            if(EventLogServerDBHandler.isALLAccessDenied(ServerType.ExchangeServer, orgID))
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", false);
            }
            else
            {
                request.setAttribute("HIGHLIGHT_DIAGNOSTIC_LOGGING", true);
            } 
            request.setAttribute("CONFIGURED_EXCHANGE_SERVER",EventLogServerDBHandler.getConfiguredExchangeServers(orgID, "ADMIN_STATUS", "false"));
            request.setAttribute("IS_EMS_INSTALLED", DiagnosticLoggingConfigurator.checkEMCInstallation(orgID));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("exchangeServerList");
    }
    /**
     * Enables one server by SERVER_ID and answers success; a bad id is caught and leaves the body
     * empty.
     */
    public ActionForward enable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
            EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverID);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Expects params to be JSON such as {"exchangeServer":{"12":...,"15":...}}. Only the keys are
     * used: each is parsed as a server id and enabled in turn, and the values are ignored.
     */
    public ActionForward bulkEnable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            JSONObject jObject = new JSONObject(request.getParameter("params"));
            JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
            Iterator<String> keys = exchangeServers.keys();
            while ( keys.hasNext() )
            {
                // A non-numeric key throws here and ends the loop midway. Servers already enabled
                // stay enabled, and no success is written.
                Long serverID = Long.parseLong(keys.next() );
                EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverID);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Mirror of bulkEnable that disables every server id found among the keys of
     * params.exchangeServer.
     */
    public ActionForward bulkDisable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            JSONObject jObject = new JSONObject(request.getParameter("params"));
            JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
            Iterator<String> keys = exchangeServers.keys();
            while ( keys.hasNext() )
            {
                Long serverID = Long.parseLong(keys.next() );
                EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverID);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public ActionForward disable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
            EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverID);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Stores the collection time for one server. HOURS, MINUTES and SERVER_ID are each parsed as
     * longs with no range check here, so saveTime receives them as given.
     */
    public ActionForward saveTime(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long hours = Long.parseLong(request.getParameter("HOURS"));
            Long minutes = Long.parseLong(request.getParameter("MINUTES"));
            Long serverID = Long.parseLong(request.getParameter("SERVER_ID"));
            EventLogServerDBHandler.saveTime(ServerType.ExchangeServer, hours , minutes, serverID);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print("success");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Puts the JSON that getNewExchangeServer returns for the org into NEW_EXCHANGE_SERVERS and
     * forwards to newExchangeServer. It forwards there even when the lookup threw and the
     * attribute was never set.
     */
    public ActionForward getNewExchangeServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            JSONObject newServers = EventLogServerDBHandler.getNewExchangeServer(orgID);
            request.setAttribute("NEW_EXCHANGE_SERVERS", newServers);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("newExchangeServer");
    }
    /**
     * Adds the servers chosen in params.exchangeServer in a fixed order: build name and version
     * details from the Servers table, configure the servers, configure diagnostic logging from the
     * details, then register each server for collection and audit monitoring and start collection.
     * It always forwards to exchangeError; ERROR stays unset on full success, accessdenied takes
     * precedence, and dlerror covers unconfigured logging and any exception.
     */
    public ActionForward addNewExchangeServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
          // ORG_ID stays a string and is parsed at each use. A missing or non-numeric value is
          // therefore first noticed inside the second loop, after servers and logging have already
          // been configured.
          String orgID=request.getParameter("ORG_ID");
          JSONObject jObject = new JSONObject(request.getParameter("params"));
          JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
          JSONObject exchangeDetails = new JSONObject();
          // All Servers rows are fetched once with no criteria, and each id is then looked up in
          // memory rather than by a query per server.
          DataObject servers = CommonUtil.getPersistence().get("Servers", (Criteria) null);
          Iterator  serverIterator = exchangeServers.keys();
          while ( serverIterator.hasNext() )
          {
              String serverID = (String)serverIterator.next() ;
              Criteria serverCriteria = new Criteria (Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
              // If an id has no Servers row, row is null and the next line throws. That sends the
              // request to the catch and reports dlerror before any configuration has run.
              Row row = servers.getRow("Servers", serverCriteria);
              JSONObject serverDetails = new JSONObject();
              serverDetails.put("SERVER_NAME", (String)row.get("SERVER_NAME"));
              // SERVER_VERSION is read as a string and turned into a Float, so a stored 15.0
              // becomes 15.0f. A non-numeric version throws NumberFormatException and ends the
              // same way.
              serverDetails.put("SERVER_VERSION", new Float((String)row.get("SERVER_VERSION")));
              exchangeDetails.put(serverID, serverDetails);
          }
          // Configurator receives the original params object, while diagnostic logging takes the
          // name and version details built above, which is why the details loop runs first.
          Configurator.configureExchangeServer(exchangeServers);
          DiagnosticLoggingConfigurator.configureDiagnosticLogging(exchangeDetails);

          Iterator exchangeServersIterator = exchangeServers.keys();
          while(exchangeServersIterator.hasNext())
          {
              String serverID = exchangeServersIterator.next().toString();
              EventLogCollectionManager.getInstance().registerServer(Long.parseLong(serverID), ServerType.ExchangeServer);
              AuditMonitorProcessor.registerServer(Long.parseLong(serverID), ServerType.ExchangeServer.toString() ,Long.parseLong(orgID));
              // The audit monitor for the org is started once per added server with the same
              // arguments, so with three servers it is called three times.
              AuditMonitorProcessor.startAuditMonitor(Long.parseLong(orgID), AuditUtil.AUD_CAT_AUDIT);
              // startDataCollection is called here with an id and a type, unlike the other
              // methods, which pass it what EventLogServerDBHandler.getServer or
              // getExchangeServers returns.
              EventLogTaskUtil.startDataCollection(Long.valueOf(serverID), ServerType.ExchangeServer);
          }
          // The access-denied check comes first, so when all servers are denied the page shows
          // accessdenied even if diagnostic logging is also unconfigured.
          if(EventLogServerDBHandler.isAllExchangeServerAccessDenied(Long.parseLong(orgID)))
          {
              request.setAttribute("ERROR", "accessdenied");
          }
          else if(!DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(Long.valueOf(orgID)))
          {
              request.setAttribute("ERROR", "dlerror");
          }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("ERROR", "dlerror");
        }
        return mapping.findForward("exchangeError");
    } 
    /**
     * Removes diagnostic logging for the servers in params.exchangeServer. It then reports through
     * ERROR and the exchangeError page with the same precedence as addNewExchangeServer.
     */
    public ActionForward unConfigureDL(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
          String orgID=request.getParameter("ORG_ID");
          JSONObject jObject = new JSONObject(request.getParameter("params"));
          JSONObject exchangeServers = jObject.getJSONObject("exchangeServer");
          DiagnosticLoggingConfigurator.unConfigureDiagnosticLogging(exchangeServers);
          if(EventLogServerDBHandler.isAllExchangeServerAccessDenied(Long.parseLong(orgID)))
          {
              request.setAttribute("ERROR", "accessdenied");
          }
          else if(!DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(Long.valueOf(orgID)))
          {
              request.setAttribute("ERROR", "dlerror");
          }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("ERROR", "dlerror");
        }
        return mapping.findForward("exchangeError");
    } 
}
