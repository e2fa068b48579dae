/*
 * Serves the audit-configuration screens of the web client. Each request-handling method reads one
 * JSON request parameter (queryParams, or JSONString for the monitor and popup methods), calls
 * server-side handlers for event-log, PowerShell, policy, schedule and popup data, and writes one
 * JSON string back through JsonResponse. Objects are reached through a lazily created singleton;
 * the only state shared between requests is the static logger and the static loginId field. The
 * methods that add servers follow one order: configure, register with the collection manager and
 * audit monitor, start the monitor, then start collection. The popup methods use
 * formatSelectedJson and getPopupObjectType to turn saved selections keyed by name into maps keyed
 * by numeric ids, and load a FillDataModel class named in the ERPObjectType table to build table
 * rows.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditConfiguration;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.audit.AuditUtil;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.datacollection.ConfigurationDecider;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogAPIDecider;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.configuration.AdminAuditLogConfigurator;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupSelection;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datasource.MailboxDataSource;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request method builds its JSONObject locally and keeps nothing between calls, so the
 * single shared instance carries no request data of its own.
 */
public class AuditSettings {

    /**
     * Declared volatile so that a thread which sees a non-null value in getInstance's
     * unsynchronized check also sees a fully constructed object.
     */
    private static volatile AuditSettings instance = null;
    /**
     * One logger for all handlers; most failures are logged at INFO, while several of the later
     * methods only print the stack trace.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Private so that instances come only from getInstance.
     */
    private AuditSettings() {
    }

    /**
     * Double-checked locking: the first null test keeps the common path free of locking, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static AuditSettings getInstance() {
        if (instance == null) {
            synchronized (AuditSettings.class) {
                if (instance == null) //NOPMD
                {
                    instance = new AuditSettings();
                }
            }
        }

        return instance;
    }

    /**
     * Public and static, so one value is visible to every caller in the process and any caller may
     * reassign it.
     */
    public static Long loginId = 1L;

    /**
     * Builds the main audit settings model for one organization. When event-log auditing isn't
     * configured yet, it offers candidate mailbox servers, domains and .NET framework checks for
     * setup. Otherwise it lists configured Exchange servers filtered by action, the first audit
     * domain, tab flags and PowerShell org details. License flags are added in both cases. On any
     * exception the fields gathered so far are sent with status Failure.
     */
    public void getAuditConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            // queryParams must be a JSON string containing selectedOrgId; if either is missing, an
            // exception is thrown and the catch sends the Failure reply.
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            final boolean isConfigured = EventLogServerDBHandler.isAlreadyConfigured(orgId);
            String action = null;
            // action stays null when it is absent; both null and "all" later mean that no
            // ADMIN_STATUS filter is applied.
            if (reqParams.has("action")) {
                action = reqParams.optString("action", (String) null);
            }
            if (!isConfigured) {
                // The server and domain maps are copied into HashMaps and turned into arrays of
                // objects with id and name fields, e.g. SERVER_ID and SERVER_NAME, which the
                // client expects.
                dataModel.put("exchangeServers", APIUtil.getInstance().hashmapToJsonArray(new HashMap<>(ExchangeServerUtil.getMailboxServers(orgId, "allVersions")), "SERVER_ID", "SERVER_NAME"));
                dataModel.put("domains", APIUtil.getInstance().hashmapToJsonArray(new HashMap<>(DomainUtil.getAllDomains(orgId, "audit")), "DOMAIN_ID", "DOMAIN_NAME"));
                final boolean isDotNetNeeded = Configurator.isDotNetNeeded();
                dataModel.put("NEED_DOT_NET_FRAMEWORK", isDotNetNeeded);
                boolean isDotNetInstalled = false;
                // The install check runs only when the framework is needed. When it isn't needed,
                // isDotNetInstalled stays false, so the install message below is still added.
                if (isDotNetNeeded) {
                    isDotNetInstalled = Configurator.isDotNetInstalled("audit");
                }
                String frameWorkMsg = null;
                if (!isDotNetInstalled) {
                    // The message is put only in the not-installed case, so the client must treat
                    // DOT_NET_FRAMEWORK_MSG as optional.
                    frameWorkMsg = RB.getString("erp.audit.serverconfiguration.configurationinitiator.install_dot_net");
                    dataModel.put("DOT_NET_FRAMEWORK_MSG", frameWorkMsg);
                }
                dataModel.put("DOT_NET_FRAMEWORK_3_5_INSTALLED", isDotNetInstalled);
            } else {
                // highlightDiagnosticLogging is true unless every Exchange server of the org is
                // recorded as access denied.
                if (EventLogServerDBHandler.isAllExchangeServerAccessDenied(orgId)) {
                    dataModel.put("highlightDiagnosticLogging", false);
                } else {
                    dataModel.put("highlightDiagnosticLogging", true);
                }
                // True only when action is present and not "all" in any case. Then "enable"
                // filters on ADMIN_STATUS true and every other value filters on false. For
                // example, "disable" lists only servers with ADMIN_STATUS false, while an absent
                // action or "ALL" lists all of them.
                if ((null != action) && ((null == action) || !action.equalsIgnoreCase("all"))) {
                    if (action.equalsIgnoreCase("enable")) {
                        dataModel.put("configuredExchangeServers", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredExchangeServers(orgId, "ADMIN_STATUS", "true")));
                    } else {
                        dataModel.put("configuredExchangeServers", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredExchangeServers(orgId, "ADMIN_STATUS", "false")));
                    }
                } else {
                    dataModel.put("configuredExchangeServers", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredExchangeServers(orgId, null, null)));
                }
                final Map<String, String> map = DomainUtil.getAllDomains(orgId, "audit");
                // The first entry of the returned map is the selected domain. An empty map throws
                // NoSuchElementException, which ends in the Failure reply.
                final Map.Entry<String, String> entry = map.entrySet().iterator().next();
                dataModel.put("selectedDomain", entry.getKey());
                // Reports whether the management tools needed for diagnostic logging are present
                // for this org.
                dataModel.put("isEmsInstalled", DiagnosticLoggingConfigurator.checkEMCInstallation(orgId));
                // show2k13Tab and showAdminAuditTab both come from the same checkNewServers
                // result, so they always match.
                dataModel.put("show2k13Tab", OrgSettingsUtil.checkNewServers(orgId));
                dataModel.put("showAdminAuditTab", OrgSettingsUtil.checkNewServers(orgId));
                // Without an audit-enabled license, the handlers' disable methods are called with
                // null arguments each time this configured branch runs. The PowerShell server and
                // org disables are skipped when the license is a cloud license.
                if (!LicenseUtil.isAuditEnabledLicense()) {
                    EventLogServerDBHandler.disable(null, null);
                    if (!LicenseUtil.isLog360CloudLicense()) {
                        PowerShellServerDBHandler.disable((Criteria) null);
                        PowerShellOrgDBHandler.disable((Criteria) null);
                    }
                }
                // The org-details map is copied into a Hashtable, the type hashtableToJsonObj
                // takes; a null map would throw in the Hashtable constructor.
                dataModel.put("psConfiguredOrgList", APIUtil.getInstance().hashtableToJsonObj(new Hashtable<>(PowerShellOrgDBHandler.getConfiguredOrgDetails(orgId))));
            }
            // These four flags are set after both branches, so every successful reply carries
            // them; the Failure reply may lack them.
            dataModel.put("isAuditConfigured", isConfigured);
            dataModel.put("isProfLicense", LicenseUtil.isProfessionalLicense());
            dataModel.put("isAuditEnabledLicense", LicenseUtil.isAuditEnabledLicense());
            dataModel.put("isLog360CloudUser", LicenseUtil.isLog360CloudLicense());
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuditConfiguration :- ", e);
            dataModel.put("status", "Failure");
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        }
    }

    /**
     * Flips one report schedule between enabled and disabled, and records the change in the HDT
     * audit trail. The schedule id leads to its report; the report config row gives the org, and
     * the report category picks the audit or monitoring message keys. A status that matches
     * neither constant changes nothing, yet the reply still says Success.
     */
    public void toggleScheduleStatus(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        final JSONObject action = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String scheduleID = reqParams.optString("scheduleID", (String) null);
            // scheduleID is required: parseLong of a missing value throws NumberFormatException,
            // so no reply is sent and only the audit entry below is written.
            final Long reportId = ScheduleUtil.getReportId(Long.parseLong(scheduleID));
            final DataObject reportsDO = AuditReportConfigView.getReportsDO(reportId);
            final Row reportConfigRow = reportsDO.getRow("AUDReportConfig");
            final Row reportRow = reportsDO.getRow("Reports");
            // The report type comes from the category id; any type other than "Audit" in any case
            // is handled as monitoring.
            final String type = AuditReportConfigView.getReportType(reportRow.get("REPORT_CATEGORY_ID").toString());
            action.put("MESSAGE", reportRow.get("REPORT_NAME"));
            action.put("ORGANIZATION_ID", reportConfigRow.get("ORG_ID"));
            if (type.equalsIgnoreCase("Audit")) {
                action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            } else {
                action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            }
            final Long scheduleIDLong = new Long(scheduleID);
            // An enabled schedule is disabled and a disabled one is enabled. The audit activity
            // type is set to the action taken, which is the opposite of the current status. The
            // status is read again for the second test.
            if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong) == ScheduleStatus.ADMIN_STATUS_ENABLE) {
                action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
                if (type.equalsIgnoreCase("Audit")) {
                    action.put("STATUS", rb.getString("erp_hdt_audit_report_schedule_disable_success"));
                } else {
                    action.put("STATUS", rb.getString("erp_hdt_monitor_report_schedule_disable_success"));
                }
                // The true argument is passed through to the scheduler unchanged; enableSchedule
                // below receives the same flag.
                AuditReportScheduler.disableSchedule(scheduleIDLong, true);
            } else if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong) == ScheduleStatus.ADMIN_STATUS_DISABLE) {
                action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
                if (type.equalsIgnoreCase("Audit")) {
                    action.put("STATUS", rb.getString("erp_hdt_audit_report_schedule_enable_success"));
                } else {
                    action.put("STATUS", rb.getString("erp_hdt_monitor_report_schedule_enable_success"));
                }
                AuditReportScheduler.enableSchedule(scheduleIDLong, true);
            }
            dataModel.put("status", "Success");
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            action.put("STATUS", e.getMessage());
            logger.log(Level.INFO, "Exception:", e);
        }
        // Runs after the try/catch, so an audit entry is written on success and failure alike. It
        // carries whichever fields were set before any exception.
        HDTAuditHandler.updateHDDAudit(action, false);
    }

    /**
     * Returns the run history of one schedule under scheduleHistory. If the id is missing or
     * non-numeric, or the lookup throws, nothing is written to the response and the error is only
     * logged.
     */
    public void getScheduleHistory(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String scheduleID = reqParams.optString("scheduleID", (String) null);
            final JSONObject reportSchedulerHistory = ReportSchedulerList.getReportSchedulerUtil(Long.parseLong(scheduleID));
            dataModel.put("scheduleHistory", reportSchedulerHistory);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Deletes the schedule whose id the client sends under monitorID, not scheduleID, and replies
     * with lowercase status success. Failures are logged and get no reply.
     */
    public void deleteSchedule(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String monitorId = reqParams.optString("monitorID", (String) null);
            AuditReportScheduler.deleteSchedule(Long.parseLong(monitorId));
            dataModel.put("status", "success");
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Wraps the schedule's details JSON under scheduleDetails; errors are logged with no reply.
     */
    public void getScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String scheduleID = reqParams.optString("scheduleID", (String) null);
            final JSONObject json = AuditReportScheduler.getScheduleDetails(Long.parseLong(scheduleID));
            dataModel.put("scheduleDetails", json);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Passes the org id and the domains and exchangeServer JSON objects to
     * AuditConfiguration.configureAuditing. A returned status of "Success" in any case gives
     * status Success; any other value gives eSTATUS Failure, a different key the client must
     * check. A missing domains or exchangeServer value makes new JSONObject(null) throw, so
     * nothing is sent.
     */
    public void configureAuditing(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("orgId");
            final JSONObject domains = new JSONObject(reqParams.optString("domains", (String) null));
            final JSONObject exchangeServers = new JSONObject(reqParams.optString("exchangeServer", (String) null));
            // Any non-success string counts as failure here; the detail behind it isn't passed to
            // the client.
            final String status = AuditConfiguration.configureAuditing(orgId, domains, exchangeServers);
            if (status.equalsIgnoreCase("Success")) {
                dataModel.put("status", "Success");
            } else {
                dataModel.put("eSTATUS", "Failure");
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Takes the same input as configureAuditing but calls configureDataCollection. A non-success
     * status sends an empty object instead of an error key.
     */
    public void configureDataCollection(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("orgId");
            final JSONObject domains = new JSONObject(reqParams.optString("domains", (String) null));
            final JSONObject exchangeServers = new JSONObject(reqParams.optString("exchangeServer", (String) null));
            final String status = AuditConfiguration.configureDataCollection(orgId, domains, exchangeServers);
            if (status.equalsIgnoreCase("Success")) {
                dataModel.put("status", "Success");
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Lists the PowerShell-based mailbox servers of the org, using the same action filter as
     * getAuditConfiguration. It adds two user counts and a configured flag, and returns the fixed
     * value 6 as popupId for the client.
     */
    public void getMailboxBasedConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            String action = null;
            if (reqParams.has("action")) {
                action = reqParams.optString("action", (String) null);
            }
            // Same filter rule as in getAuditConfiguration: only a present action other than "all"
            // filters, with "enable" meaning ADMIN_STATUS true and any other value meaning false.
            if ((null != action) && ((null == action) || !action.equalsIgnoreCase("all"))) {
                if (action.equalsIgnoreCase("enable")) {
                    dataModel.put("configuredMailboxBasedServers", APIUtil.getInstance().listToJSONArray(PowerShellServerDBHandler.getConfiguredExchangeServers(orgId, "ADMIN_STATUS", "true")));
                } else {
                    dataModel.put("configuredMailboxBasedServers", APIUtil.getInstance().listToJSONArray(PowerShellServerDBHandler.getConfiguredExchangeServers(orgId, "ADMIN_STATUS", "false")));
                }
            } else {
                dataModel.put("configuredMailboxBasedServers", APIUtil.getInstance().listToJSONArray(PowerShellServerDBHandler.getConfiguredExchangeServers(orgId, null, null)));
            }
            dataModel.put("bypassCount", PowerShellServerDBHandler.getUsersCount(orgId));
            dataModel.put("configuredbypassCount", PowerShellServerDBHandler.getBypassUsersCount(orgId));
            dataModel.put("isConfigured", PowerShellServerDBHandler.getIsServerConfiguredForOrg(orgId));
            dataModel.put("popupId", 6);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Returns only the PowerShell org details, the same data getAuditConfiguration adds under
     * psConfiguredOrgList in its configured branch.
     */
    public void getAdminAuditConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            dataModel.put("psConfiguredOrgList", APIUtil.getInstance().hashtableToJsonObj(new Hashtable<>(PowerShellOrgDBHandler.getConfiguredOrgDetails(orgId))));
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:", e);
        }
    }

    /**
     * Describes one domain's audit state: configured domain controllers filtered by action, the
     * list of configured domains, a default domain, and whether the audit policy and SACL are in
     * place. domainError is present only when every DC of the domain is access denied.
     */
    public void getDomainConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            // Both selectedOrgId and selectedDomainId are required numbers; a missing one throws
            // and the request gets no reply.
            final Long domainID = reqParams.getLong("selectedDomainId");
            String action = null;
            if (reqParams.has("action")) {
                action = reqParams.optString("action", (String) null);
            }
            if (EventLogServerDBHandler.isAllDcAccessDenied(domainID)) {
                dataModel.put("domainError", "accessdenied");
            }
            if ((null != action) && ((null == action) || !action.equalsIgnoreCase("all"))) {
                if (action.equalsIgnoreCase("enable")) {
                    dataModel.put("configuredDC", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredDC(domainID, "ADMIN_STATUS", "true")));
                } else {
                    dataModel.put("configuredDC", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredDC(domainID, "ADMIN_STATUS", "false")));
                }
            } else {
                dataModel.put("configuredDC", APIUtil.getInstance().listToJSONArray(EventLogServerDBHandler.getConfiguredDC(domainID, null, null)));
            }
            // domainList holds every configured domain of the org as id and name pairs, while the
            // DC list above covers only the requested domain.
            dataModel.put("domainList", APIUtil.getInstance().hashmapToJsonArray(new HashMap<>(EventLogServerDBHandler.getConfiguredDomains(orgId)), "DOMAIN_ID", "DOMAIN_NAME"));
            final Map<String, String> map = DomainUtil.getAllDomains(orgId, "audit");
            final Map.Entry<String, String> entry = map.entrySet().iterator().next();
            // selectedDomain echoes the requested domain id, not a name looked up from the domain
            // map.
            dataModel.put("selectedDomain", domainID);
            final Map<String, String> domainMapDCList = EventLogServerDBHandler.getConfiguredDomainsAndDCs(orgId);
            // defaultDomain is added only when at least one configured domain with DCs exists, so
            // the client must handle its absence.
            if (domainMapDCList.size() != 0) {
                dataModel.put("defaultDomain", domainMapDCList.keySet().iterator().next());
            }
            // The auditPolicy and SACL flags are checked independently, so each can be true while
            // the other is false.
            dataModel.put("auditPolicy", AuditPolicyConfigurator.isAuditPolicyConfigured(domainID));
            dataModel.put("SACL", SACLConfigurator.isSACLConfigured(domainID));
            dataModel.put("DOMAIN_ID", domainID);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getDomainConfiguration :- ", e);
        }
    }

    /**
     * Enables or disables each server whose id is a key of the checkBoxValue JSON. selectedTab
     * chooses the handler: exchangeBased and mailboxBased by name, and any other value uses the
     * domain controller handler. An action of "enable" in any case enables; every other value
     * disables. The reply is an empty object.
     */
    public void bulkManageAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        final String gatheringType = "audit";
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            final String action = reqParams.optString("action", (String) null);

            final String selectedTab = reqParams.optString("selectedTab", (String) null);
            // Only the keys are used and the values are ignored. For example,
            // {"12":true,"15":false} changes both server 12 and server 15.
            final JSONObject selectedObjects = new JSONObject(reqParams.optString("checkBoxValue", (String) null));
            final Iterator<String> keys = selectedObjects.keys();
            // selectedTab and action must be present: optString returns null for a missing value,
            // and calling equalsIgnoreCase on null throws before any server changes.
            if (selectedTab.equalsIgnoreCase("exchangeBased")) {
                if (action.equalsIgnoreCase("enable")) {
                    while (keys.hasNext()) {
                        // Keys are parsed one at a time, so a non-numeric key stops the loop with
                        // earlier servers already changed and no reply sent.
                        final Long serverID = Long.parseLong(keys.next());
                        EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverID);
                    }
                } else {
                    while (keys.hasNext()) {
                        final Long serverID = Long.parseLong(keys.next());
                        EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverID);
                    }
                }
            } else if (selectedTab.equalsIgnoreCase("mailboxBased")) {
                if (action.equalsIgnoreCase("enable")) {
                    while (keys.hasNext()) {
                        final Long serverID = Long.parseLong(keys.next());
                        // The mailbox-based handler takes just the id; the server type is implied
                        // by the handler.
                        PowerShellServerDBHandler.enable(serverID);
                    }
                } else {
                    while (keys.hasNext()) {
                        final Long serverID = Long.parseLong(keys.next());
                        PowerShellServerDBHandler.disable(serverID);
                    }
                }
            } else if (action.equalsIgnoreCase("enable")) {
                while (keys.hasNext()) {
                    final Long serverID = Long.parseLong(keys.next());
                    EventLogServerDBHandler.enable(ServerType.DomainController, serverID);
                }
            } else {
                while (keys.hasNext()) {
                    final Long serverID = Long.parseLong(keys.next());
                    EventLogServerDBHandler.disable(ServerType.DomainController, serverID);
                }
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Switches the event-log collection mode of the selected servers to SCHEDULER or REALTIME.
     * Each server is loaded with its EventLogServer row, and its OS version is resolved, asking
     * the host when none is stored. Only servers whose major version passes the getLowestOSversion
     * test, and whose FETCH_MODE is the mode the target converts from, are converted. Each server
     * name gets a code, the codes are grouped into up to three localized messages, and an HDT
     * audit entry records the run.
     */
    public void changeScheduleType(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        final JSONObject activity = new JSONObject();
        // The bundle is fetched outside the try so that the catch block can build its localized
        // failure message.
        final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
        String scheduleType = null;
        try {
            logger.log(Level.INFO, "change server status starts");
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.MODIFIED);
            final Long orgID = reqParams.getLong("selectedOrgId");
            final String serverTypeStr = reqParams.optString("serverType", (String) null);
            scheduleType = reqParams.optString("scheduleType", (String) null);
            final Map<String, Integer> serverStatusMap = new HashMap<>();
            int statusCode = 0;
            ServerType serverType = null;
            String serverColName = "";
            String tableName = "";
            String idColName = "";
            // Only the exact, case-sensitive string "DomainController" selects the DC table and
            // columns. Any other non-null value selects the Servers table, while the raw string is
            // still used in the SERVER_TYPE criterion below. A missing value throws.
            if (serverTypeStr.equals("DomainController")) {
                serverType = ServerType.DomainController;
                tableName = "DomainController";
                idColName = "DOMAIN_CONTROLLER_ID";
                serverColName = "DOMAIN_CONTROLLER_NAME";
            } else {
                serverType = ServerType.ExchangeServer;
                tableName = "Servers";
                idColName = "SERVER_ID";
                serverColName = "SERVER_NAME";
            }
            final JSONObject servers = new JSONObject(reqParams.optString("checkBoxValue", (String) null));
            // The array is sized from servers.length() and filled from its keys, so it holds every
            // selected id as a string for the IN criterion.
            final String[] serversIDArray = new String[servers.length()];
            int i = 0;
            final Iterator<String> iterator = servers.keys();
            while (iterator.hasNext()) {
                serversIDArray[i++] = iterator.next();
            }
            // Selects every column of the server table, left-joined to EventLogServer on id =
            // SERVER_ID.
            final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn((String) null, "*"));
            final Criteria joinCri = new Criteria(Column.getColumn(tableName, idColName), Column.getColumn("EventLogServer", "SERVER_ID"), QueryConstants.EQUAL);
            final Join join = new Join(tableName, "EventLogServer", joinCri, Join.LEFT_JOIN);
            sq.addJoin(join);
            // The criteria test EventLogServer columns, so servers without a matching
            // EventLogServer row of this type and org drop out even though the join is a left
            // join.
            final Criteria c1 = new Criteria(Column.getColumn(tableName, idColName), serversIDArray, QueryConstants.IN);
            final Criteria c2 = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverTypeStr, QueryConstants.EQUAL);
            final Criteria c3 = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
            sq.setCriteria(c1.and(c2.and(c3)));
            final DataObject daObj = CommonUtil.getPersistence().get(sq);
            // The two row iterators advance together, so the n-th server row is paired with the
            // n-th EventLogServer row of the DataObject.
            final Iterator<Row> serversIterator = daObj.getRows(tableName);
            final Iterator<Row> logserverIterator = daObj.getRows("EventLogServer");
            activity.put("MESSAGE", "Changing Audit schedule to " + scheduleType);
            while (serversIterator.hasNext()) {
                final Row row = serversIterator.next();
                final Row evtLogRow = logserverIterator.next();
                final Integer fetch_mode = (Integer) evtLogRow.get("FETCH_MODE");
                String osVersion = null;
                // When OS_VERSION is null, the version is read from the host with the org's stored
                // domain, user and password. A successful read is set on the fetched row; a failed
                // read falls back to the literal "5.1" without storing it.
                if (row.get("OS_VERSION") == null) {
                    final Properties credentials = new Properties();
                    CredentialUtil.getOrganisationCredential((Long) evtLogRow.get("ORG_ID"), credentials);
                    final String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get(serverColName).toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
                    if (osVersionWMI != null) {
                        osVersion = osVersionWMI;
                        row.set("OS_VERSION", osVersion);
                    } else {
                        osVersion = "5.1";
                    }
                } else {
                    osVersion = row.get("OS_VERSION").toString();
                }
                // Only the part before the first dot is passed on: "10.0" gives "10", and a
                // version with no dot is passed whole.
                final String[] osArray = osVersion.split("\\.");
                final Integer lowestOsVersion = EventLogAPIDecider.getLowestOSversion(osArray[0]);
                // Servers for which getLowestOSversion returns 5 or less get code 3 and are left
                // untouched.
                if (lowestOsVersion > 5) {
                    if (scheduleType.equals("SCHEDULER")) {
                        EmpUtil.log(2, "ServerConfigurationAction: Changing schedule type to SCHEDULER");
                        // Conversion to SCHEDULER runs only when FETCH_MODE is 1; any other mode
                        // is reported as code 2. The running collector is stopped and its API name
                        // switched before the manager gets it back. The schedule is then
                        // re-enabled if one exists, and finally the audit monitor and a collection
                        // run are started.
                        if (fetch_mode.compareTo(Integer.valueOf(1)) == 0) {
                            Configurator.configureSchedulerType((Long) row.get(idColName), serverType, (String) row.get(serverColName), APIName.OpenEventLog, orgID);
                            // The collector may not be loaded in the manager; in that case only
                            // the stored configuration changes.
                            final EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) evtLogRow.get("EVENTLOGSERVER_ID"));
                            if (logserver != null) {
                                EventLogCollectionManager.getInstance().stop(logserver);
                                logserver.updateApiName(APIName.OpenEventLog);
                                EventLogCollectionManager.getInstance().updateDataCollectionServer(logserver);
                            }
                            final Long scheduleID = (Long) EventLogServerDBHandler.getScheduleID((Long) row.get(idColName), serverType.toString());
                            if (scheduleID != null) {
                                ScheduleStatus.enableSchedule(scheduleID);
                            }
                            AuditMonitorProcessor.startAuditMonitor(orgID, 1L);
                            EventLogTaskUtil.startDataCollection((Long) evtLogRow.get("SERVER_ID"), serverType);
                            statusCode = 1;
                        } else {
                            statusCode = 2;
                        }
                    } else if (scheduleType.equals("REALTIME")) {
                        EmpUtil.log(2, "ServerConfigurationAction: Changing schedule type to Realtime");
                        // REALTIME conversion runs only from FETCH_MODE 2. Unlike the SCHEDULER
                        // path, the collector is updated and then started, and no schedule is
                        // re-enabled.
                        if (fetch_mode.compareTo(Integer.valueOf(2)) == 0) {
                            Configurator.configureRealTimeEventType((Long) row.get(idColName), serverType, (String) row.get(serverColName), APIName.EventPullWatcher2k8, orgID);
                            final EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) evtLogRow.get("EVENTLOGSERVER_ID"));
                            if (logserver != null) {
                                logserver.updateApiName(APIName.EventPullWatcher2k8);
                                EventLogCollectionManager.getInstance().updateDataCollectionServer(logserver);
                                EventLogCollectionManager.getInstance().start(logserver);
                            }
                            AuditMonitorProcessor.startAuditMonitor(orgID, 1L);
                            EventLogTaskUtil.startDataCollection((Long) evtLogRow.get("SERVER_ID"), serverType);
                            statusCode = 1;
                        } else {
                            statusCode = 2;
                        }
                    } else {
                        // Any scheduleType other than the two exact names gives code 4, which the
                        // summary loop skips, so those servers appear in no message.
                        statusCode = 4;
                    }
                } else {
                    statusCode = 3;
                }
                // Keyed by server name, so two selected servers with the same name keep only the
                // last code.
                serverStatusMap.put((String) row.get(serverColName), statusCode);
            }
            dataModel.put("status", "SUCCESS");
            final JSONArray statusMessage = new JSONArray();
            final JSONArray statusMap = new JSONArray();
            String displayStr = "";
            final boolean hasError = false;
            String successServers = "";
            String failServers = "";
            String alreadyConfigured = "";
            // 1 = converted, 2 = already in the requested mode, 3 = OS version not supported
            for (final String serverName : serverStatusMap.keySet()) {
                final Integer errorCode = serverStatusMap.get(serverName);
                if (errorCode.compareTo(1) == 0) {
                    // Each group gets a trailing ", " after every name; the substring calls below
                    // cut the last two characters, e.g. "DC1, DC2, " becomes "DC1, DC2".
                    successServers = successServers + serverName + ", ";
                } else if (errorCode.compareTo(2) == 0) {
                    alreadyConfigured = alreadyConfigured + serverName + ", ";
                } else {
                    if (errorCode.compareTo(3) != 0) {
                        continue;
                    }
                    failServers = failServers + serverName + ", ";
                }
            }
            // Each non-empty group adds one message object made of the localized prefix, the
            // schedule type and the joined names. With no selected rows the array stays empty, yet
            // the status is still SUCCESS.
            if (!successServers.equals("")) {
                statusMessage.put(new JSONObject().put("message", (Object) (RB.getString("emp.audit.serverconfiguration.msg.the_following_servers_has_been_converted_to") + " " + scheduleType + " : " + successServers.substring(0, successServers.length() - 2))));
            }
            if (!alreadyConfigured.equals("")) {
                statusMessage.put(new JSONObject().put("message", (Object) (RB.getString("emp.audit.serverconfiguration.msg.already_configured") + " " + scheduleType + " : " + alreadyConfigured.substring(0, alreadyConfigured.length() - 2))));
            }
            if (!failServers.equals("")) {
                statusMessage.put(new JSONObject().put("message", (Object) (RB.getString("emp.audit.serverconfiguration.msg.unable_to_convert_following_servers_to") + " " + scheduleType + " : " + failServers.substring(0, failServers.length() - 2))));
            }
            dataModel.put("statusMessage", statusMessage);
            dataModel.put("boxStyle", "success");
            activity.put("STATUS", "Success");
            // The audit entry is written before the reply, on both the success and the failure
            // path.
            HDTAuditHandler.updateHDDAudit(activity, false);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            // scheduleType is appended straight after the localized text with no separator. It is
            // null if the failure happened before the parameter was read.
            final String displayStr = RB.getString("emp.audit.serverconfiguration.msg.unable_to_convert_the_selected_servers_to") + scheduleType;
            dataModel.put("status", "FAILURE");
            activity.put("STATUS", "Failed");
            HDTAuditHandler.updateHDDAudit(activity, false);
            dataModel.put("boxStyle", "danger");
            dataModel.put("statusMessage", new JSONArray().put(new JSONObject().put("message", (Object) displayStr)));
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Single-server form of bulkManageAction: the same selectedTab and action rules applied to
     * serverID, with an empty object as the reply.
     */
    public void statusToggleAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long serverID = reqParams.getLong("serverID");
            final String action = reqParams.optString("action", (String) null);
            final String selectedTab = reqParams.optString("selectedTab", (String) null);
            if (selectedTab.equalsIgnoreCase("exchangeBased")) {
                if (action.equalsIgnoreCase("enable")) {
                    EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverID);
                } else {
                    EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverID);
                }
            } else if (selectedTab.equalsIgnoreCase("mailboxBased")) {
                if (action.equalsIgnoreCase("enable")) {
                    PowerShellServerDBHandler.enable(serverID);
                } else {
                    PowerShellServerDBHandler.disable(serverID);
                }
            } else if (action.equalsIgnoreCase("enable")) {
                EventLogServerDBHandler.enable(ServerType.DomainController, serverID);
            } else {
                EventLogServerDBHandler.disable(ServerType.DomainController, serverID);
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Configures or removes the admin audit log policy of an org. action must be "Configure" or
     * "UnConfigure" in any case; any other value leaves isSuccess false and takes the error path.
     * On failure the reply carries resource keys rather than translated text, for the client to
     * resolve.
     */
    public void configureUnconfigureAdminAudit(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("selectedOrgId");
            final String action = reqParams.optString("action", (String) null);
            Boolean isSuccess = false;
            if (action.equalsIgnoreCase("Configure")) {
                isSuccess = AdminAuditLogConfigurator.configureAdminAuditLogPolicy(orgID, "audit");
            } else if (action.equalsIgnoreCase("UnConfigure")) {
                isSuccess = AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy(orgID, "audit");
            }
            if (isSuccess) {
                // A single success text covers both directions.
                dataModel.put("sSTATUS", "Successfully configured/unconfigured");
            } else {
                final String errorText = "erp_audit_serverconfiguration_tab_powershellorg_powershell_not_connected";
                String replaceText = null;
                if (action.equalsIgnoreCase("Configure")) {
                    replaceText = "erp_audit_serverconfiguration_tab_configure";
                } else if (action.equalsIgnoreCase("UnConfigure")) {
                    replaceText = "erp_audit_serverconfiguration_tab_unconfigure";
                }
                dataModel.put("eSTATUS", errorText);
                // For an action that is neither name, replaceText is null and JSONObject.put with
                // a null value removes the key, so the client gets eSTATUS alone.
                dataModel.put("replaceText", replaceText);
            }
            dataModel.put("orgId", orgID);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Stores an hours and minutes schedule for one server or org. selectedTab picks the handler;
     * any tab other than exchangeBased, mailboxBased or adminAuditBased is treated as a domain
     * controller. The values are passed on without range checks here.
     */
    public void saveAuditScheduleTime(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long hours = reqParams.getLong("hours");
            final Long minutes = reqParams.getLong("minutes");
            final Long serverID = reqParams.getLong("serverID");
            final String selectedTab = reqParams.optString("selectedTab", (String) null);
            if (selectedTab.equalsIgnoreCase("exchangeBased")) {
                EventLogServerDBHandler.saveTime(ServerType.ExchangeServer, hours, minutes, serverID);
            } else if (selectedTab.equalsIgnoreCase("mailboxBased")) {
                PowerShellServerDBHandler.saveTime(hours, minutes, serverID);
            } else if (selectedTab.equalsIgnoreCase("adminAuditBased")) {
                // For the admin-audit tab, serverID is handed to the org handler together with the
                // "audit" gathering type.
                PowerShellOrgDBHandler.saveTime(hours, minutes, serverID, "audit");
            } else {
                EventLogServerDBHandler.saveTime(ServerType.DomainController, hours, minutes, serverID);
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Starts an immediate collection for one server or org, using the same selectedTab rules as
     * saveAuditScheduleTime.
     */
    public void auditRunNow(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String selectedTab = reqParams.optString("selectedTab", (String) null);
            final Long serverID = reqParams.getLong("serverID");
            if (selectedTab.equalsIgnoreCase("exchangeBased")) {
                EventLogTaskUtil.startDataCollection(EventLogServerDBHandler.getServer(ServerType.ExchangeServer, serverID));
            } else if (selectedTab.equalsIgnoreCase("mailboxBased")) {
                PowerShellTaskUtil.startDataCollection(PowerShellServerDBHandler.getPSServerDAO(serverID), "audit");
            } else if (selectedTab.equalsIgnoreCase("adminAuditBased")) {
                PowerShellTaskUtil.startDataCollectionOrg(PowerShellOrgDBHandler.getPSOrgDAO(serverID));
            } else {
                // For a domain controller that hasn't collected data yet, the audit policy and
                // SACL of its domain are applied before the collection starts; a DC with collected
                // data skips straight to collection.
                final boolean isDCDataCollected = EventLogServerDBHandler.isDCDataCollected(serverID);
                if (!isDCDataCollected) {
                    final Long domainID = DomainUtil.getDomainID(serverID);
                    AuditPolicyConfigurator.setAuditPolicy(domainID.toString());
                    SACLConfigurator.setSACL(domainID, "add");
                }
                EventLogTaskUtil.startDataCollection(EventLogServerDBHandler.getServer(ServerType.DomainController, serverID));
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Removes the audit policy and SACL from a domain, then reads both states again. Success is
     * reported only when neither is still configured, so a partial removal shows the failure
     * message.
     */
    public void unconfigureDomainAuditPolicy(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long domainID = reqParams.getLong("domainID");
            AuditPolicyConfigurator.unConfigureAuditPolicy(domainID.toString());
            SACLConfigurator.unconfigureSACL(domainID.toString());
            String result = "";
            if (!AuditPolicyConfigurator.isAuditPolicyConfigured(domainID) && !SACLConfigurator.isSACLConfigured(domainID)) {
                dataModel.put("sSTATUS", RB.getString("erp_audit_auditconfiguration_policy_configuration_success"));
            } else {
                dataModel.put("eSTATUS", RB.getString("erp_audit_auditconfiguration_policy_configuration_failure"));
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * An action of "on" in any case enables PowerShell org collection for orgID; every other
     * non-null value disables it. A missing action throws and gets no reply.
     */
    public void toggleAdminAuditDataCollection(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("orgID");
            final String action = reqParams.optString("action", (String) null);
            if (action.equalsIgnoreCase("on")) {
                PowerShellOrgDBHandler.enable(orgID);
            } else {
                PowerShellOrgDBHandler.disable(orgID);
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Returns only the isAuditConfigured flag that getAuditConfiguration also returns, without the
     * rest of its model.
     */
    public void isAuditConfigured(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgId = reqParams.getLong("selectedOrgId");
            final boolean isConfigured = EventLogServerDBHandler.isAlreadyConfigured(orgId);
            dataModel.put("isAuditConfigured", isConfigured);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Applies the audit policy and adds the SACL for one domain, then reports success by checking
     * the audit policy alone; the SACL state doesn't affect the message. The id arrives as a
     * string and is parsed only after setAuditPolicy has used it, so a non-numeric id fails after
     * that call.
     */
    public void configurePolicy(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String domainID = reqParams.optString("selectedDomainId", (String) null);
            AuditPolicyConfigurator.setAuditPolicy(domainID, true);
            SACLConfigurator.setSACL(Long.valueOf(Long.parseLong(domainID)), "add");
            String status = "";
            if (AuditPolicyConfigurator.isAuditPolicyConfigured(Long.parseLong(domainID))) {
                status = RB.getString("erp.audit.audit_policy,configure_success");
                dataModel.put("sSTATUS", status);
            } else {
                status = RB.getString("erp.audit.audit_policy.configure_failed");
                dataModel.put("eSTATUS", status);
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Returns the org's domains that aren't yet configured for auditing, as built by the handler,
     * under newDomains.
     */
    public void getNewDomains(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("selectedOrgId");
            final JSONObject newDomains = EventLogServerDBHandler.getNewDomains(orgID);
            dataModel.put("newDomains", newDomains);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Adds domains to auditing. The audit policy and SACL are applied to all given domains and the
     * domains are recorded through ConfigurationDecider. Then each EventLogServer row of each
     * domain is registered with the collection manager and audit monitor, and its collection is
     * started. The reply says Success once the loops finish; exceptions are only logged and get no
     * reply.
     */
    public void addDomain(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("selectedOrgId");
            final JSONObject domains = new JSONObject(reqParams.optString("domains", (String) null));
            AuditPolicyConfigurator.setAuditPolicy(domains);
            SACLConfigurator.setSACL(domains);
            ConfigurationDecider.configureDomains(domains, orgID, "audit");
            // Domain ids are the keys of the domains object and must be numeric; the per-domain
            // DAO is read only after the configuration calls above.
            final Iterator domainIterator = domains.keys();
            while (domainIterator.hasNext()) {
                final Long domainID = Long.parseLong(domainIterator.next().toString());
                final DataObject domainDAO = EventLogServerDBHandler.getDomainControllerDAO(domainID);
                final Iterator<Row> dcRows = domainDAO.getRows("EventLogServer");
                while (dcRows.hasNext()) {
                    final Row row = dcRows.next();
                    EventLogCollectionManager.getInstance().registerServer((Long) row.get("SERVER_ID"), ServerType.DomainController);
                    AuditMonitorProcessor.registerServer((Long) row.get("SERVER_ID"), ServerType.DomainController.toString(), orgID);
                    // startAuditMonitor runs once for every DC row, so a domain with three DCs
                    // calls it three times for the same org.
                    AuditMonitorProcessor.startAuditMonitor(orgID, 1L);
                    EventLogTaskUtil.startDataCollection((Long) row.get("SERVER_ID"), ServerType.DomainController);
                }
            }
            final String status = "Success";
            dataModel.put("status", status);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * selecedServerType (spelled this way in the request) picks the source: exchangeServer for
     * event-log Exchange servers, exchangePSServer for PowerShell servers, and anything else for
     * domain controllers. A missing value throws.
     */
    public void getNewServers(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("selectedOrgId");
            final String selectedServer = reqParams.optString("selecedServerType", (String) null);
            if (selectedServer.equalsIgnoreCase("exchangeServer")) {
                dataModel.put("newServers", EventLogServerDBHandler.getNewExchangeServer(orgID));
            } else if (selectedServer.equalsIgnoreCase("exchangePSServer")) {
                dataModel.put("newServers", PowerShellServerDBHandler.getNewExchangeServer(orgID, "audit"));
            } else {
                dataModel.put("newServers", EventLogServerDBHandler.getNewDomainController(orgID));
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Adds servers of one kind to auditing and starts their collection. Exchange servers get
     * event-log and diagnostic-logging configuration, then registration, a monitor start and
     * collection for each one. PowerShell servers get mailbox logging turned on and are registered
     * with the PowerShell manager. Domain controllers are configured through their distinct
     * domains and then registered like Exchange servers. Any exception sends status Failure.
     */
    public void addNewServer(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long orgID = reqParams.getLong("selectedOrgId");
            final String selectedServer = reqParams.optString("selecedServerType", (String) null);
            final JSONObject serversList = new JSONObject(reqParams.optString("serverValue", (String) null));
            if (selectedServer.equalsIgnoreCase("exchangeServer")) {
                final JSONObject exchangeDetails = new JSONObject();
                // Loads the whole Servers table once and picks rows in memory. An id with no row
                // gives a null row and a NullPointerException, which yields the Failure reply.
                final DataObject servers = CommonUtil.getPersistence().get("Servers", (Criteria) null);
                final Iterator serverIterator = serversList.keys();
                while (serverIterator.hasNext()) {
                    final String serverID = (String) serverIterator.next();
                    final Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
                    final Row row = servers.getRow("Servers", serverCriteria);
                    final JSONObject serverDetails = new JSONObject();
                    serverDetails.put("SERVER_NAME", (String) row.get("SERVER_NAME"));
                    // SERVER_VERSION is held as a string and parsed to a Float for diagnostic
                    // logging; a non-numeric version throws NumberFormatException.
                    serverDetails.put("SERVER_VERSION", new Float((String) row.get("SERVER_VERSION")));
                    exchangeDetails.put(serverID, serverDetails);
                }
                // Configuration runs for all servers before any is registered, so collection
                // starts only after every selected server is configured.
                Configurator.configureExchangeServer(serversList);
                DiagnosticLoggingConfigurator.configureDiagnosticLogging(exchangeDetails);
                final Iterator exchangeServersIterator = serversList.keys();
                while (exchangeServersIterator.hasNext()) {
                    final String serverID = exchangeServersIterator.next().toString();
                    EventLogCollectionManager.getInstance().registerServer(Long.parseLong(serverID), ServerType.ExchangeServer);
                    AuditMonitorProcessor.registerServer(Long.parseLong(serverID), ServerType.ExchangeServer.toString(), orgID);
                    AuditMonitorProcessor.startAuditMonitor(orgID, 1L);
                    EventLogTaskUtil.startDataCollection(Long.valueOf(Long.parseLong(serverID)), ServerType.ExchangeServer);
                }
                // Access denied takes precedence: the diagnostic-logging check runs only when at
                // least one Exchange server of the org isn't denied.
                if (EventLogServerDBHandler.isAllExchangeServerAccessDenied(orgID)) {
                    dataModel.put("eSTATUS", RB.getString("erp_audit_serverconfiguration_tab_exchangeserver_status_access_denied_text"));
                } else if (!DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(orgID)) {
                    dataModel.put("eSTATUS", "dlerror");
                }
            } else if (selectedServer.equalsIgnoreCase("exchangePSServer")) {
                PSConfigurator.configureExchangeServer(serversList, "audit");
                // The true flag turns mailbox logging on, the same value configureAllMailboxes
                // passes for its configureAll action.
                PSConfigurator.configureMailboxLogging(serversList, true, "audit");
                final Iterator exchangeServersIterator = serversList.keys();
                while (exchangeServersIterator.hasNext()) {
                    final String serverID = exchangeServersIterator.next().toString();
                    PowerShellCollectionManager.getInstance().registerServer(Long.parseLong(serverID), "audit");
                    PowerShellTaskUtil.startDataCollection(PowerShellServerDBHandler.getPSServerDAO(Long.parseLong(serverID)), "audit");
                }
            } else {
                final JSONObject configJSON = new JSONObject();
                final DataObject dcDao = CommonUtil.getPersistence().get("DomainController", (Criteria) null);
                final Iterator dcIterator = serversList.keys();
                // domainIdList keeps each domain once, in first-seen order, while dcIdList keeps
                // every DC. For example, DCs 7 and 8 in domain 3 and DC 9 in domain 4 give domains
                // [3, 4] and DCs [7, 8, 9].
                final ArrayList<String> domainIdList = new ArrayList<String>();
                final ArrayList<String> dcIdList = new ArrayList<String>();
                while (dcIterator.hasNext()) {
                    final Long dcId = Long.parseLong((String) dcIterator.next());
                    final Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, QueryConstants.EQUAL);
                    final Row row = dcDao.getRow("DomainController", dcCriteria);
                    dcIdList.add(dcId.toString());
                    if (!domainIdList.contains(row.get("DOMAIN_ID").toString())) {
                        domainIdList.add(row.get("DOMAIN_ID").toString());
                    }
                }
                Configurator.configureDomains(domainIdList.toArray(new String[domainIdList.size()]), orgID, dcIdList.toArray(new String[dcIdList.size()]));
                // The DomainController table is read again after configureDomains, and rows are
                // looked up by the same selected ids.
                final DataObject dcDataObject = CommonUtil.getPersistence().get("DomainController", (Criteria) null);
                final Iterator domainContollerIter = serversList.keys();
                while (domainContollerIter.hasNext()) {
                    final Row row = dcDataObject.getRow("DomainController", new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), Long.valueOf(Long.parseLong((String) domainContollerIter.next())), QueryConstants.EQUAL));
                    EventLogCollectionManager.getInstance().registerServer((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController);
                    AuditMonitorProcessor.registerServer((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController.toString(), orgID);
                    AuditMonitorProcessor.startAuditMonitor(orgID, 1L);
                    EventLogTaskUtil.startDataCollection((Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController);
                }
            }
            final String status = "Success";
            dataModel.put("status", status);
            // status stays Success in demo mode, and the demo message replaces any eSTATUS set
            // above; the client must check isDemo or eSTATUS.
            final boolean isDemo = LicenseUtil.isDemo();
            dataModel.put("isDemo", isDemo);
            if (isDemo) {
                dataModel.put("eSTATUS", RB.getString("erp_common_modification_not_allowed_in_demo"));
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            dataModel.put("status", "Failure");
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Triggers an immediate collection for a monitor found in MonitoringManager's map by its Long
     * id. An id that isn't in the map does nothing and still gets an empty-object reply.
     */
    public void monitorRunNow(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long monitorId = reqParams.getLong("monitorID");
            if (monitorId != null) {
                // The lookup uses the boxed Long as key, so it matches only if the map is keyed by
                // Long values.
                final HashMap monitorList = MonitoringManager.getInstance().getMonitors();
                final NewMonitor elm = (NewMonitor) monitorList.get(monitorId);
                if (elm != null) {
                    PowerShellTaskUtil.triggerDataCollection(monitorId, elm);
                }
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Returns the cmdlet parameters of a category for an org under cmdletParameters; errors are
     * logged with no reply.
     */
    public void getCategoryCmdletParams(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final Long categoryId = reqParams.getLong("categoryId");
            final Long orgId = reqParams.getLong("orgId");
            final JSONObject json = AuditReportConfigView.getCatCmdletParameters(categoryId, orgId);
            dataModel.put("cmdletParameters", json);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Runs the dependency check named by dependencyType against a report config and reports the
     * failure it signals. A passing check gives an empty object, and a DependencyException fills
     * the error fields. Any other exception is printed and the empty object is still sent.
     */
    public void getDependencyError(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject dataModel = new JSONObject();
        try {
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String dependencyType = reqParams.optString("dependencyType", (String) null);

            final String reportConfigId = reqParams.optString("reportConfigId", (String) null);

            try {
                final HashMap typeIdMap = new HashMap();

                // Loads the report config to give the handler its archive policy, config id and
                // category through typeIdMap. A config id with no row makes getFirstRow yield
                // nothing usable, and the inner catch handles the resulting exception.
                Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("AUDReportConfig", c);
                Row r = dataObject.getFirstRow("AUDReportConfig");
                typeIdMap.put("ARCHIVE_ID", r.get("ARCHIVE_POLICY_ID"));
                typeIdMap.put("REPORT_CONFIG_ID", Long.parseLong(reportConfigId));
                typeIdMap.put("CATEGORY_ID", r.get("CATEGORY_ID"));
                // The org id is taken from the request parameters and must be numeric.
                final String sessionOrgId = reqParams.optString("orgId", (String) null);
                final Long orgId = Long.parseLong(sessionOrgId);
                final DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, null);

                handler.checkStatus(orgId, typeIdMap);

            } catch (DependencyException de) {
                dataModel.put("dependencyType", (Object) dependencyType);
                dataModel.put("dependencyExType", (Object) de.getType());
                dataModel.put("dependencyErrorType", (Object) de.getErrorType());
                dataModel.put("dependencySeverity", (Object) de.getSeverity());
                dataModel.put("depdendencyMsg", (Object) de.getMessage(resourceBundle));
                // The additional-info map must contain USER_NAME. A missing entry throws inside
                // this catch block, escapes to the outer catch, and no reply is sent.
                dataModel.put("dependencyUser", (Object) de.getAdditionalInfoMap().get("USER_NAME").toString());
                dataModel.put("categoryId", reqParams.optString("categoryId", (String) null));
                dataModel.put("reportConfigId", reportConfigId);
                // Both messages pass the user name as the first MessageFormat argument of their
                // localized pattern.
                dataModel.put("depdendencyQueueMsg", (Object) MessageFormat.format(resourceBundle.getString("erp.monitoring.dependency_checker.emailqueue.transoport_queue_role_missing"), de.getAdditionalInfoMap().get("USER_NAME").toString()));
                dataModel.put("dependencyPrivilegeMsg", (Object) MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.powershell.errormsg.add_user_org_mgnt"), de.getAdditionalInfoMap().get("USER_NAME").toString()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Creates or updates an audit monitor profile from JSONString. The org comes from the request
     * or else from the session, and is written back to the session. A duplicate name skips saving.
     * An existing monitorId marks an edit and is followed by deleteMonitor(monitorId, false); a
     * new profile refreshes the category parameter map. The audit entry and reply are always sent,
     * and the supported-report list is refreshed afterwards.
     */
    public void saveMonitor(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject retVal = new JSONObject();
        final JSONObject activity = new JSONObject();
        final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        // Parsed outside the try, so a missing or malformed JSONString throws out of the method
        // with no reply and no audit entry.
        final JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
        final HttpSession session = request.getSession();
        final JSONObject json = new JSONObject();
        try {
            final Long orgId;
            if (queryParams.has("orgId")) {
                orgId = queryParams.getLong("orgId");
            } else {
                // The session keeps orgId as a string; a missing attribute makes parseLong throw,
                // which the catch below handles.
                orgId = Long.parseLong((String) session.getAttribute("orgId"));
            }
            session.setAttribute("orgId", orgId.toString());
            activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            activity.put("ORGANIZATION_ID", (Object) orgId);
            if (queryParams.has("monitorName")) {
                activity.put("MESSAGE", queryParams.get("monitorName"));
            }
            // categoryType is forced to 1 before the duplicate check and the save read
            // queryParams.
            queryParams.put("categoryType", 1L);
            boolean isDuplicate = false;
            isDuplicate = AuditReportConfigCreator.isDuplicateReportName(queryParams);
            if (!isDuplicate) {
                final boolean ret = AuditReportConfigCreator.saveMonitor(queryParams, orgId);
                if (ret) {
                    if (queryParams.has("monitorId")) {
                        activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                        activity.put("STATUS", "Successfully updated audit report profile");
                        // Runs only after saveMonitor succeeded for an edit; the false flag is
                        // passed through to deleteMonitor.
                        AuditReportConfigView.deleteMonitor(queryParams.getLong("monitorId"), false);
                    } else {
                        activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                        activity.put("STATUS", "Successfully created audit report profile");
                        AuditCategoryHandler.getInstance().setMonitorParamMap();
                    }
                    // Create and update report the same status text. When saveMonitor returns
                    // false, no status is set and the reply carries only isDuplicate false.
                    retVal.put("status", "Successfully created profile");
                }
            } else {
                activity.put("STATUS", resourceBundle.getString("erp_hdt_audit_report_name_already_exist"));
            }
            retVal.put("isDuplicate", isDuplicate);
        } catch (Exception e) {
            activity.put("STATUS", "Erro whiel creating profile");
            retVal.put("eSTATUS", "Error while creating profile");
            e.printStackTrace();
        }
        HDTAuditHandler.updateHDDAudit(activity, false);
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
        // Runs after the reply is written, so the client's view doesn't wait for the refresh.
        AuditCategoryHandler.updateSupportedAUDReports();
    }

    /**
     * Applies default mailbox owner logging for an org by passing action to AuditConfiguration.
     * Success is read from the status key of the returned object; with no action the reply is an
     * empty object. queryParams is parsed outside the try, so a malformed value throws with no
     * reply.
     */
    public void configureMailboxOwnerLogging(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject retVal = new JSONObject();
        final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
        try {
            final String action = queryParams.optString("action", null);
            JSONObject jsonObject = new JSONObject();

            if (action != null) {
                final Long orgId = queryParams.getLong("selectedOrgId");
                jsonObject = AuditConfiguration.configureMailboxOwnerLogging(orgId, action);
                if (jsonObject.has("status") && jsonObject.optString("status", null).equalsIgnoreCase("success")) {
                    retVal.put("sSTATUS", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_success"));
                } else {
                    retVal.put("eSTATUS", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_failure"));
                }
            }
        } catch (Exception ex) {
            retVal.put("eSTATUS", "Error");
            ex.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    /**
     * Turns mailbox audit logging on (configureAll) or off (any other action) for every mailbox of
     * one server. jsonObject first serves as the {serverId: serverId} map that
     * configureMailboxLogging takes, then receives the result fields, so the reply also carries
     * that id key. With no action nothing is sent.
     */
    public void configureAllMailboxes(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));

            final String action = queryParams.optString("action", null);
            if (action != null) {
                final Long serverId = Long.parseLong(queryParams.get("serverId").toString());
                jsonObject.put(serverId.toString(), serverId);
                if (action.equals("configureAll")) {
                    PSConfigurator.configureMailboxLogging(jsonObject, true, "audit");
                } else {
                    PSConfigurator.configureMailboxLogging(jsonObject, false, "audit");
                }
                jsonObject.put("status", "SUCCESS");
                jsonObject.put("serverId", (Object) serverId);
                // The count is read after the configuration call, so it reflects the change just
                // made.
                jsonObject.put("configuredMailboxCount", PowerShellServerDBHandler.getConfiguredMailboxCount(serverId));
                JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Returns a page of bypass-account users. A supplied rangeValue is saved as the global RANGE
     * parameter, so later requests without one use it; otherwise the stored RANGE is put into the
     * query. When rangeValue is present, startValue must be too, because JSONObject.get throws on
     * a missing key and the reply becomes FAILURE.
     */
    public void getByPassAccountObjects(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
            if (queryParams.has("rangeValue") && queryParams.get("startValue") != null) {
                CommonUtil.updateSymParameter("RANGE", String.valueOf(queryParams.getInt("rangeValue")));
            } else {
                queryParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
            }
            jsonObject.put("result", AuditUtil.getByPassAccountUsers(queryParams));
            jsonObject.put("status", "SUCCESS");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Applies the bypass selections in queryParams for the org and returns the updated bypass
     * count. selectedOrgId may be a number or a string, since it is converted through toString
     * before parsing.
     */
    public void configureBypassAuditing(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
            final String orgID = queryParams.get("selectedOrgId").toString();
            final Long orgId = Long.parseLong(orgID);
            AuditUtil.configureBypassAuditing(queryParams, orgId);
            response.setContentType("application/json");
            jsonObject.put("configuredbypassCount", PowerShellServerDBHandler.getBypassUsersCount(orgId));
            jsonObject.put("status", "SUCCESS");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Handles RANGE the same way as getByPassAccountObjects, and returns mailbox audit-logging
     * status rows instead of bypass users.
     */
    public void getManagedMailboxes(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
            if (queryParams.has("rangeValue") && queryParams.get("startValue") != null) {
                CommonUtil.updateSymParameter("RANGE", String.valueOf(queryParams.getInt("rangeValue")));
            } else {
                queryParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
            }
            jsonObject.put("result", AuditUtil.getAuditLoggingStatus(queryParams));
            jsonObject.put("status", "SUCCESS");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Applies mailbox selections for one server, then counts the mailboxes of that org and server
     * whose AUDIT_LOGGING_STATUS is true. The count is returned under configuredbypassCount, the
     * same key configureBypassAuditing uses.
     */
    public void configureManagedMailboxes(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
            final String orgID = queryParams.get("selectedOrgId").toString();
            final Long serverId = Long.parseLong(queryParams.get("selectedServerId").toString());
            final Long orgId = Long.parseLong(orgID);
            AuditUtil.configureManagedMailboxes(queryParams, orgId, serverId);
            response.setContentType("application/json");
            final Criteria c = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), true, QueryConstants.EQUAL);
            jsonObject.put("configuredbypassCount", MailboxDataSource.getMailboxCount(orgId, serverId, c));
            jsonObject.put("status", "SUCCESS");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Feeds the object-selection popup. With refresh true it builds every tab with empty
     * selections and shows the first tab; otherwise it shows the tab named in inputParams. The
     * shown tab's data model, chosen by viewId, sets moduleName, and the tab's object type picks
     * the FillDataModel class, named in ERPObjectType, that produces the rows. tabArray appears
     * only after a refresh, and tabArrayOptions is empty otherwise.
     */
    public void getDataSource(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        JSONObject jsonObject = new JSONObject();
        final HttpSession session = request.getSession();
        // Read outside the try; a session without ERP_AUTH_OBJ leaves authObject null, and the
        // delegated-org lookup below then throws into the FAILURE reply.
        final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));

            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final JSONObject inputParams = queryParams.getJSONObject("inputParams");

            // Unlike the mailbox methods, this tests rangeValue itself before storing it as the
            // global RANGE.
            if (inputParams.has("rangeValue") && inputParams.get("rangeValue") != null) {
                CommonUtil.updateSymParameter("RANGE", String.valueOf(inputParams.get("rangeValue")));
            } else {
                inputParams.put("rangeValue", (Object) Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
            }
            final Boolean refresh = inputParams.getBoolean("refresh");
            final Long popupId = inputParams.getLong("popupId");
            final PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(popupId);
            final JSONObject popupData = popupSelection.toJSONObject();
            popupSelection.getPopupTabs();
            final JSONArray tabJsonArray = new JSONArray();
            final JSONArray tabArrayDetails = new JSONArray();
            Long tabId = null;
            Long objectTypeId = null;
            JSONObject tabData = null;
            if (refresh) {
                for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); ++i) {
                    final JSONObject tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
                    final JSONObject tabDetails = new JSONObject();
                    tabDetails.put("CLIENT_VALUE", rb.getString(popupSelection.getPopupTab(Long.valueOf(tab.getLong("tabId"))).getTabName()));
                    tabDetails.put("SERVER_VALUE", tab.getLong("tabId"));
                    tabArrayDetails.put(tabDetails);
                    tab.put("displayName", (Object) rb.getString(popupSelection.getPopupTab(Long.valueOf(tab.getLong("tabId"))).getTabName()));
                    // Each tab gets its own copy of inputParams through a string round trip, so
                    // editing one tab's parameters doesn't reach the others or inputParams.
                    final JSONObject innerInputParams = new JSONObject(inputParams.toString());
                    innerInputParams.put("selectedObjectIdList", (Object) new JSONArray());
                    innerInputParams.put("selectedObjectNameList", (Object) new JSONArray());
                    innerInputParams.put("unSelectedObjectIdList", (Object) new JSONArray());
                    innerInputParams.put("unSelectedObjectNameList", (Object) new JSONArray());
                    innerInputParams.put("tabId", tab.getLong("tabId"));
                    innerInputParams.put("objectTypeId", tab.getLong("objectTypeId"));
                    // Object types 2 and 5, the ids getPopupObjectType gives for
                    // organizationalunits and user, get a domain picker that defaults to the org's
                    // first domain. An org with no domains makes list.get(0) throw.
                    if (tab.getLong("objectTypeId") == 2L || tab.getLong("objectTypeId") == 5L) {
                        final JSONArray domainList = new JSONArray();
                        final ArrayList list = DomainUtil.getDomains(Long.parseLong(inputParams.get("orgId").toString()));

                        final String domainName = (String) list.get(0);
                        for (int j = 0; j < list.size(); ++j) {
                            final JSONObject domain = new JSONObject();
                            domain.put("CLIENT_VALUE", (String) list.get(j));
                            domain.put("SERVER_VALUE", (String) list.get(j));
                            domainList.put((Object) domain);
                        }
                        innerInputParams.put("domainList", (Object) domainList);
                        innerInputParams.put("domainName", (Object) domainName);
                        innerInputParams.put("isInheritChild", false);
                        innerInputParams.put("isRadioBox", false);
                        tab.put("showDomain", true);
                    }
                    tab.put("innerInputParams", (Object) innerInputParams);
                    tab.put("backupInnerinputParams", (Object) new JSONObject());
                    tabJsonArray.put((Object) tab);
                }
                jsonObject.put("tabArray", (Object) tabJsonArray);
                // After a refresh the first tab is shown; a popup with no tabs makes get(0) throw.
                tabId = ((JSONObject) tabJsonArray.get(0)).getLong("tabId");
                objectTypeId = ((JSONObject) tabJsonArray.get(0)).getLong("objectTypeId");
            } else {
                tabId = inputParams.getLong("tabId");
                objectTypeId = inputParams.getLong("objectTypeId");
            }
            tabData = (JSONObject) popupSelection.getPopupTab(tabId).toJSONObject();
            // Takes the popupDataModelList of the first advanced filter object; viewId is an index
            // into it and must be an Integer in the JSON, or the cast fails.
            final JSONArray popupDataModelList = (JSONArray) ((JSONObject) ((JSONArray) tabData.get("advancedFilterObjectList")).get(0)).get("popupDataModelList");
            final JSONObject popupDataModal = (JSONObject) popupDataModelList.get((Integer) inputParams.get("viewId"));
            inputParams.put("moduleName", popupDataModal.get("moduleName"));
            final JSONObject popupReqParams = new JSONObject();
            popupReqParams.put("viewModelId", popupDataModal.get("viewModelId"));
            popupReqParams.put("searchText", "");
            popupReqParams.put("popupId", (Object) popupId);
            popupReqParams.put("objectTypeId", (Object) objectTypeId);
            popupReqParams.put("alertType", "audit");
            popupReqParams.put("popupDataModelId", popupDataModal.get("popupDataModelId"));
            popupReqParams.put("domainName", "");
            // start 1, with range and end at Integer.MAX_VALUE, asks for all rows in one page.
            popupReqParams.put("start", 1);
            popupReqParams.put("range", Integer.MAX_VALUE);
            popupReqParams.put("end", Integer.MAX_VALUE);
            inputParams.put("popupReqParams", (Object) popupReqParams);
            final Criteria c = new Criteria(Column.getColumn("ERPObjectType", "OBJECT_TYPE_ID"), objectTypeId, QueryConstants.EQUAL);
            final DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
            final Row r = dataObject.getFirstRow("ERPObjectType");
            final String className = (String) r.get("CLASS_NAME");
            // Loads the class named in CLASS_NAME by reflection; it must have an accessible
            // no-argument constructor and implement FillDataModel.
            final FillDataModel objSelectionClass = (FillDataModel) Class.forName(className).getDeclaredConstructor().newInstance();
            final Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            final ArrayList delegatedOrgList = authObject.getDelgatedOrganizations();
            // The delegated organizations of the logged-in user go to the data model with the rest
            // of inputParams.
            inputParams.put("delegatedOrgList", (Object) delegatedOrgList);
            final JSONObject data = objSelectionClass.getTableData(inputParams);
            jsonObject.put("data", (Object) data);
            jsonObject.put("tabId", (Object) tabId);
            jsonObject.put("tabArrayOptions", (Object) tabArrayDetails);
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Pages the selected objects the client sends back for display. It filters them by searchText
     * when given, counts them, then cuts the page from startValue and rangeValue. totalRowCount is
     * the count after searching but before paging. The reply is sent even on failure, possibly
     * empty.
     */
    public void getSummaryView(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String paramString = request.getParameter("JSONString");
        // Uses the bundle lookup that takes no request, unlike the other methods.
        final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        final JSONObject finalJsonObject = new JSONObject();
        try {
            final JSONObject json = new JSONObject(paramString);
            JSONObject selectedObjectsJSON = new JSONObject(json.optString("selectedObjects", (String) null));
            if (json.has("searchText")) {
                selectedObjectsJSON = PopupUtil.searchJSON(selectedObjectsJSON, json.optString("searchText", (String) null));
            }
            final int count = selectedObjectsJSON.length();
            selectedObjectsJSON = PopupUtil.onNextData(selectedObjectsJSON, json.getInt("startValue"), json.getInt("rangeValue"));
            final JSONObject colName = new JSONObject();
            final JSONArray colNames = new JSONArray();
            colName.put("COLUMNNAME", rb.getString("erp.audit.common.text.name"));
            colName.put("ID", "name");
            colName.put("width", "70%");
            colNames.put((Object) colName);
            finalJsonObject.put("selectedObjects", (Object) selectedObjectsJSON);
            finalJsonObject.put("tableColumns", (Object) colNames);
            finalJsonObject.put("totalRowCount", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, finalJsonObject.toString());
    }

    /**
     * Starts user gathering for orgId. Any failure, including a missing or non-numeric orgId,
     * replies failure.
     */
    public void triggerUserGathering(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            final String id = reqParams.get("orgId").toString();
            if (id != null) {
                final Long orgId = Long.parseLong(id);
                ObjectHandler.triggerUserGathering(orgId);
            }
            jsonObject.put("status", "success");
        } catch (Exception ex) {
            jsonObject.put("status", "failure");
            ex.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
    }

    /**
     * Edit-mode form of getDataSource. On refresh it loads the monitor's saved selections and
     * reshapes them with formatSelectedJson into popup id, then object type id, then selection. It
     * seeds each tab's parameters with them, and fills a tab by running its data model in
     * select-all mode when the rule below allows. Without refresh it behaves like getDataSource
     * for the requested tab.
     */
    public void getEditDataSource(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));

            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            final JSONObject inputParams = queryParams.getJSONObject("inputParams");
            final Boolean refresh = inputParams.getBoolean("refresh");
            final Long popupId = inputParams.getLong("popupId");
            final Long monitorId = inputParams.getLong("monitorId");

            if (inputParams.has("rangeValue") && inputParams.get("rangeValue") != null) {
                CommonUtil.updateSymParameter("RANGE", String.valueOf(inputParams.get("rangeValue")));
            } else {
                inputParams.put("rangeValue", (Object) Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
            }

            final PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(popupId);
            final JSONObject popupData = popupSelection.toJSONObject();
            popupSelection.getPopupTabs();
            final JSONArray tabJsonArray = new JSONArray();
            final JSONArray tabArrayDetails = new JSONArray();
            Long tabId = null;
            Long objectTypeId = null;
            JSONObject tabData = null;
            if (refresh) {
                final JSONObject selectedJson = AuditReportConfigView.getSelectedList(monitorId);
                final JSONObject selectedListExternal = formatSelectedJson(selectedJson);
                // Null when the monitor saved nothing for this popup; every tab then starts with
                // empty lists.
                final JSONObject selectedPopupData = selectedListExternal.has(popupId.toString()) ? selectedListExternal.getJSONObject(popupId.toString()) : null;
                jsonObject.put("selectedData", (Object) selectedListExternal);
                boolean hasSelectedIds = false;
                // First pass: hasSelectedIds becomes true if any tab of this popup has a non-empty
                // selectedIDs array, which later rules out select-all for every tab.
                for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); ++i) {
                    final JSONObject tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
                    final Long id = tab.getLong("objectTypeId");
                    if (selectedPopupData != null && selectedPopupData.has(id.toString())) {
                        JSONObject selectedTabData = null;
                        selectedTabData = selectedPopupData.getJSONObject(id.toString());
                        if (selectedTabData.has("selectedIDs") && selectedTabData.getJSONArray("selectedIDs").length() > 0) {
                            hasSelectedIds = true;
                        }
                    }
                }
                for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); ++i) {
                    final JSONObject tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
                    final JSONObject tabDetails = new JSONObject();
                    tabDetails.put("CLIENT_VALUE", rb.getString(popupSelection.getPopupTab(Long.valueOf(tab.getLong("tabId"))).getTabName()));
                    tabDetails.put("SERVER_VALUE", tab.getLong("tabId"));
                    tabArrayDetails.put(tabDetails);
                    tab.put("displayName", (Object) rb.getString(popupSelection.getPopupTab(Long.valueOf(tab.getLong("tabId"))).getTabName()));
                    final JSONObject innerInputParams = new JSONObject(inputParams.toString());
                    final Long id = tab.getLong("objectTypeId");
                    JSONObject selectedTabData = null;
                    boolean flag = false;
                    if (selectedPopupData != null && selectedPopupData.has(id.toString())) {
                        selectedTabData = selectedPopupData.getJSONObject(id.toString());
                        // unSelectedIDs is optional in the saved data, but selectedIDs and
                        // selectedValues must exist, since get throws on a missing key.
                        if (selectedTabData.has("unSelectedIDs")) {
                            innerInputParams.put("unSelectedObjectIdList", selectedTabData.get("unSelectedIDs"));
                            innerInputParams.put("unSelectedObjectNameList", selectedTabData.get("unSelectedValues"));
                        } else {
                            innerInputParams.put("unSelectedObjectIdList", (Object) new JSONArray());
                            innerInputParams.put("unSelectedObjectNameList", (Object) new JSONArray());
                        }
                        innerInputParams.put("selectedObjectIdList", selectedTabData.get("selectedIDs"));
                        innerInputParams.put("selectedObjectNameList", selectedTabData.get("selectedValues"));
                        // flag records whether saved data exists for this tab's object type.
                        flag = true;
                    } else {
                        innerInputParams.put("selectedObjectIdList", (Object) new JSONArray());
                        innerInputParams.put("selectedObjectNameList", (Object) new JSONArray());
                        innerInputParams.put("unSelectedObjectIdList", (Object) new JSONArray());
                        innerInputParams.put("unSelectedObjectNameList", (Object) new JSONArray());
                        flag = false;
                    }
                    innerInputParams.put("tabId", tab.getLong("tabId"));
                    innerInputParams.put("objectTypeId", tab.getLong("objectTypeId"));
                    if (tab.getLong("objectTypeId") == 2L || tab.getLong("objectTypeId") == 5L) {
                        final JSONArray domainList = new JSONArray();
                        final ArrayList list = DomainUtil.getDomains(Long.parseLong(inputParams.get("orgId").toString()));

                        final String domainName = (String) list.get(0);
                        for (int j = 0; j < list.size(); ++j) {
                            final JSONObject domain = new JSONObject();
                            domain.put("CLIENT_VALUE", (String) list.get(j));
                            domain.put("SERVER_VALUE", (String) list.get(j));
                            domainList.put((Object) domain);
                        }
                        innerInputParams.put("domainList", (Object) domainList);
                        innerInputParams.put("domainName", (Object) domainName);
                        innerInputParams.put("isInheritChild", false);
                        innerInputParams.put("isRadioBox", false);
                        tab.put("showDomain", true);
                    }
                    tab.put("innerInputParams", (Object) innerInputParams);
                    tab.put("backupInnerinputParams", (Object) new JSONObject());
                    tabJsonArray.put((Object) tab);
                    // tabJsonArray.getJSONObject(i) is the tab appended just above, so this reads
                    // and stores back its own isDefaultSelected; the Boolean cast below needs that
                    // value to be a JSON boolean.
                    tab.put("isDefaultSelected", tabJsonArray.getJSONObject(i).get("isDefaultSelected"));
                    boolean selectAll = false;
                    // Select-all applies only when the tab is default-selected, no tab of the
                    // popup has saved selected ids, and saved data exists for this tab.
                    if ((Boolean) tabJsonArray.getJSONObject(i).get("isDefaultSelected") && !hasSelectedIds && flag) {
                        selectAll = true;
                    }
                    tab.put("isDefaultSelecteAll", selectAll);
                    tab.put("selectAll", false);
                    if (selectAll) {
                        final JSONObject inputParamsCopy = new JSONObject(inputParams.toString());
                        final Criteria c = new Criteria(Column.getColumn("ERPObjectType", "OBJECT_TYPE_ID"), Long.valueOf(tab.getLong("objectTypeId")), QueryConstants.EQUAL);
                        final DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
                        final Row r = dataObject.getFirstRow("ERPObjectType");
                        final String className = (String) r.get("CLASS_NAME");
                        final FillDataModel objSelectionClass = (FillDataModel) Class.forName(className).getDeclaredConstructor().newInstance();
                        inputParamsCopy.put("selectAll", true);
                        final JSONObject data = objSelectionClass.getTableData(inputParamsCopy);
                        // The select-all result replaces the saved ids and values in
                        // selectedListExternal, the object already placed under selectedData, so
                        // the reply shows the filled lists. The tab's own parameters get the same
                        // lists.
                        if (selectedListExternal.has(popupId.toString()) && selectedListExternal.getJSONObject(popupId.toString()).has(tab.get("objectTypeId").toString())) {
                            selectedListExternal.getJSONObject(popupId.toString()).getJSONObject(tab.get("objectTypeId").toString()).put("selectedIDs", data.get("selectedIDs"));
                            selectedListExternal.getJSONObject(popupId.toString()).getJSONObject(tab.get("objectTypeId").toString()).put("selectedValues", data.get("selectedValues"));
                            innerInputParams.put("selectedObjectIdList", data.get("selectedIDs"));
                            innerInputParams.put("selectedObjectNameList", data.get("selectedValues"));
                        }
                    }
                }
                jsonObject.put("tabArray", (Object) tabJsonArray);
                tabId = ((JSONObject) tabJsonArray.get(0)).getLong("tabId");
                objectTypeId = ((JSONObject) tabJsonArray.get(0)).getLong("objectTypeId");
            } else {
                tabId = inputParams.getLong("tabId");
                objectTypeId = inputParams.getLong("objectTypeId");
            }
            tabData = (JSONObject) popupSelection.getPopupTab(tabId).toJSONObject();
            final JSONArray popupDataModelList = (JSONArray) ((JSONObject) ((JSONArray) tabData.get("advancedFilterObjectList")).get(0)).get("popupDataModelList");
            final JSONObject popupDataModal = (JSONObject) popupDataModelList.get((Integer) inputParams.get("viewId"));
            inputParams.put("moduleName", popupDataModal.get("moduleName"));
            final Criteria c = new Criteria(Column.getColumn("ERPObjectType", "OBJECT_TYPE_ID"), objectTypeId, QueryConstants.EQUAL);
            final DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
            final Row r = dataObject.getFirstRow("ERPObjectType");
            final String className = (String) r.get("CLASS_NAME");
            final FillDataModel objSelectionClass = (FillDataModel) Class.forName(className).getDeclaredConstructor().newInstance();
            final JSONObject data = objSelectionClass.getTableData(inputParams);
            jsonObject.put("data", (Object) data);
            jsonObject.put("tabId", (Object) tabId);
            jsonObject.put("tabArrayOptions", (Object) tabArrayDetails);
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", "FAILURE");
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }
    }

    /**
     * Reshapes saved selections from names to numeric ids. Each array-valued key becomes its popup
     * id, and each element is stored under the id of its type field. For example,
     * {"TargetMailbox":[{"type":"mailbox"}]} becomes {"2":{"1":{"type":"mailbox"}}}. Non-array
     * values are skipped, and two elements of the same type keep the later one. An unmapped name
     * yields a null key, which JSONObject.put rejects by throwing.
     */
    public JSONObject formatSelectedJson(final JSONObject json) throws Exception {
        final JSONObject finalJsonObject = new JSONObject();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (json.get(key) instanceof JSONArray) {
                final JSONArray list = json.getJSONArray(key);
                final JSONObject listJsonObject = new JSONObject();
                for (int i = 0; i < list.length(); ++i) {
                    final JSONObject tab = list.getJSONObject(i);
                    final String innerKey = getPopupObjectType(tab.optString("type", (String) null), "dataSource");
                    listJsonObject.put(innerKey, (Object) tab);
                }
                finalJsonObject.put(getPopupObjectType(key, "popup"), (Object) listJsonObject);
            }
        }
        return finalJsonObject;
    }

    /**
     * Maps a name to its id string, ignoring case, in one of two tables chosen by type:
     * "dataSource" for object types and "popup" for popups. The same name can differ by table;
     * publicfolder is "9" as a data source and "17" as a popup. An unknown name or table gives
     * null, and a null id or type throws.
     */
    public String getPopupObjectType(final String id, final String type) throws Exception {
        if (type.equalsIgnoreCase("dataSource")) {
            if (id.equalsIgnoreCase("mailbox")) {
                return "1";
            }
            if (id.equalsIgnoreCase("server")) {
                return "4";
            }
            if (id.equalsIgnoreCase("store")) {
                return "3";
            }
            if (id.equalsIgnoreCase("organizationalunits")) {
                return "2";
            }
            if (id.equalsIgnoreCase("user")) {
                return "5";
            }
            if (id.equalsIgnoreCase("domain")) {
                return "6";
            }
            if (id.equalsIgnoreCase("publicfolder")) {
                return "9";
            }
        } else if (type.equalsIgnoreCase("popup")) {
            if (id.equalsIgnoreCase("TargetMailbox")) {
                return "2";
            }
            if (id.equalsIgnoreCase("CallerUser")) {
                return "3";
            }
            if (id.equalsIgnoreCase("MailboxFolder")) {
                return "13";
            }
            if (id.equalsIgnoreCase("publicfolder")) {
                return "17";
            }
        }
        return null;
    }
}
