package com.calvodex.erp.client.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.ContainerComponent;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.RestAPIHandler;
import com.calvodex.erp.client.ember.api.monitor.MonitorDataHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.DelegationUtil;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.handler.O365DashboardHandler;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ServiceUtil;
import com.calvodex.skype.server.util.SkypeUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A null return means the method wrote the response body itself and no view should be forwarded
 * to. A non-null name selects a view, although loadLayout and loadContainers may already have
 * written a body before returning theirs.
 */
public class GetEmberDashboard extends LayoutAPI {
    /**
     * One logger is shared by the static and instance methods, so every log line from this class
     * goes to the same "ERPLogger" channel.
     */
    static Logger out = Logger.getLogger("ERPLogger");
    /**
     * volatile is what makes the double-checked locking in getInstance correct: another thread can
     * never see a non-null reference to an object whose construction has not finished.
     */
    private static volatile GetEmberDashboard instance = null;

    /**
     * The first null check avoids locking on every call. The second check, inside the lock, stops
     * two threads that both saw null from each creating their own instance.
     */
    public static GetEmberDashboard getInstance() {
        if (instance == null) {
            synchronized (GetEmberDashboard.class) {
                if (instance == null) {
                    instance = new GetEmberDashboard();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the JSON request parameter "params" and acts only when its isEmber flag is true.
     * Otherwise it returns "layout" without writing anything. If "params" is absent or is not
     * valid JSON, parsing throws, the outer catch prints the trace, and no body is written.
     */
    public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
        String forward = "layout";
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            if (params.has("isEmber")) {
                if (params.getBoolean("isEmber")) {
                    HttpSession session = request.getSession();
                    // An explicit locale in params takes precedence over the session. If neither
                    // is present, locObj is null, toString throws, and the outer catch ends the
                    // request with nothing written.
                    String locale = params.optString("locale", null);
                    if (locale == null) {
                        Object locObj = session.getAttribute("USER_LOCALE");
                        locale = locObj.toString();
                    }
                    String userId = params.optString("userId", null);
                    String layoutName = null;
                    ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
                    Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
                    String status = "";
                    Long layoutId = null;
                    // Reads this login's ERPDashboard row, which carries the pending STATUS and
                    // the LAYOUT_ID that the reset and update steps below act on.
                    Criteria statusCri = new Criteria(Column.getColumn("ERPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    DataObject dO = CommonUtil.getPersistence().get("ERPDashboard", statusCri);
                    // STATUS is read only when no layoutName is supplied. An explicit layoutName
                    // leaves status as "", so neither reset nor update runs. A login without any
                    // ERPDashboard row is treated as "reset", with layoutId still null.
                    if (!params.has("layoutName") || params.get("layoutName").toString().equals("")) {
                        if (dO.isEmpty()) {
                            status = "reset";
                        } else {
                            Row row = dO.getFirstRow("ERPDashboard");
                            status = row.get("STATUS") != null ? (String) row.get("STATUS") : "";
                            layoutId = (Long) row.get("LAYOUT_ID");
                        }
                    }
                    if (status.equalsIgnoreCase("reset")) {
                        // In limited-feature mode, the user's real role is collapsed into one of
                        // two fixed roles before the reset. Admin or "log360" becomes "log360",
                        // and any other role becomes "log360user". For example, a user whose
                        // ROLE_ID is neither of those two is reset with the delegation of
                        // "log360user".
                        if (com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) {
                            Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
                            Long roleId = (Long) userMap.get("ROLE_ID");
                            String log360Role = "log360";
                            if (UserHandler.getRoleId("Admin") == roleId.longValue() || UserHandler.getRoleId("log360") == roleId.longValue()) {
                                log360Role = "log360";
                            } else {
                                log360Role = "log360user";
                            }
                            roleId = UserHandler.getRoleId(log360Role);
                            Long adsRoleId = UserHandler.getADSRoleId(log360Role);
                            // The report, category, menu, dashboard, home-dashboard and
                            // chat-report delegations are keyed by the remapped ADS role id. The
                            // organization, tenant and forest delegations stay keyed by the login
                            // id. All of them must be set before resetLayout so that the reset
                            // runs against the remapped permissions.
                            authObject.setDelgatedReports(adsRoleId);
                            authObject.setDelgatedCategories(adsRoleId);
                            authObject.setDelgatedMenus(adsRoleId);
                            authObject.setDelgatedDashboards(adsRoleId);
                            authObject.setDelgatedHomeDashboards(adsRoleId);
                            authObject.setDelgatedSkypeReports(adsRoleId);
                            authObject.setDelgatedOrganizations(loginId);
                            authObject.setDelgatedTenants(loginId);
                            authObject.setDelgatedForests(loginId);
                            authObject.setADSRoleId(adsRoleId);
                        }
                        // This runs after the role remap so that the rebuilt layout reflects the
                        // updated authObject.
                        DashboardUtil.resetLayout(loginId, layoutId, authObject);
                    } else if (status.equalsIgnoreCase("update")) {
                        // "update" is the only other STATUS value acted on. Any other value, or an
                        // empty one, loads the existing layout unchanged.
                        DashboardUtil.updateLayout(loginId, layoutId, authObject);
                    }
                    // With no layout name, every user gets a private layout named after the login,
                    // for example login 301 gives "Ember_Dashboard_301". A named layout must be
                    // delegated to the user's ADS role. Otherwise the IllegalArgumentException is
                    // turned into a JSON status reply by the catch at the bottom.
                    if (!params.has("layoutName") || params.optString("layoutName", null).equalsIgnoreCase("")) {
                        layoutName = ("Ember_Dashboard_" + loginId);
                        layoutId = DashboardUtil.getLayoutId(layoutName);
                    } else {
                        layoutName = (String) params.get("layoutName");
                        DelegationUtil delegationUtil = new DelegationUtil();
                        if (!delegationUtil.isLayoutDelegated(layoutName, authObject.getADSRoleId())) {
                            throw new IllegalArgumentException("UnAuthorized access to dashboard layout");
                        }
                        layoutId = DashboardUtil.getLayoutId(layoutName);
                    }
                    Long roleId = authObject.getRoleId();
                    // Stores the role id in the session under "roleId" so later requests in the
                    // same session can read it.
                    session.setAttribute("roleId", roleId);
                    // The bundle is chosen from the locale resolved above rather than from the
                    // request headers.
                    ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
                    LayoutBean layoutBean = new LayoutBean();
                    // This flag comes from a plain request parameter, not from params.
                    // parseBoolean yields false when the parameter is absent.
                    Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
                    JSONObject layoutData = layoutBean.getLayoutDetails(userId, layoutName, rb, fillComponentData, request);
                    layoutData.put("DISABLE_RHS", true);
                    JSONObject finalData = new JSONObject();

                    // Failures while assembling the response are caught here, so whatever parts of
                    // finalData were filled before the failure are still sent by the call below.
                    try {
                        finalData.put("LAYOUT", layoutData.get("LAYOUT"));
                        if (layoutData.get("TABS") != null) {
                            // The tab strip is hidden when the layout has at most one tab, except
                            // for the named default layout, which always shows its tabs.
                            if (layoutData.getJSONArray("TABS").length() <= 1 && !layoutName.equalsIgnoreCase("admp.home.layout.name.log360.default_layout")) {
                                finalData.put("HIDE_TABS", true);
                            }
                        }
                        finalData.put("TABS", layoutData.get("TABS"));
                        JSONArray tabJsonArray = layoutData.getJSONArray("TABS");

                        finalData.put("TABS", tabJsonArray);
                        // Picks the tab to open. An upper-case TAB_ID is used only if it belongs
                        // to this layout; otherwise the lowest-priority tab is used. A lower-case
                        // tabId then overrides that choice if it is non-zero and in the layout.
                        // For example, {tabId: 0} keeps the lowest-priority tab, and a non-numeric
                        // tabId is logged and ignored.
                        Long tabId = params.has("TAB_ID") && TabsHandler.isTabInLayout(Long.valueOf(params.getLong("TAB_ID")), layoutId) ? params.getLong("TAB_ID") : TabsHandler.getTabIdWithLowestPriority(layoutId);
                        if (params.has("tabId")) {
                            try {
                                if (params.getLong("tabId") != 0 && TabsHandler.isTabInLayout(params.getLong("tabId"), layoutId)) {
                                    tabId = params.getLong("tabId");
                                }
                            } catch (Exception e) {
                                out.log(Level.INFO, " ", e);
                            }
                        }
                        // If the chosen tab's service still needs configuration or delegation, the
                        // placeholder replaces the tab's LHS containers and the header is emptied
                        // and marked as not custom.
                        JSONObject defaultContainer = loadConfigurationContainer(tabId, authObject);
                        if (defaultContainer != null) {
                            finalData.put("LHSDATA", defaultContainer);
                            finalData.put("HEADERDATA", new JSONObject().put("DATA", new JSONArray()).put("IS_CUSTOM", false));
                        } else {
                            finalData.put("LHSDATA", layoutData.get("LHSDATA"));
                            finalData.put("HEADERDATA", layoutData.get("HEADERDATA"));
                        }

                        finalData.put("RHSDATA", layoutData.get("RHSDATA"));
                        finalData.put("ENABLE_MANAGE_DASHBOARD", true);
                        // Maps each tab id of the layout to the configured-organization header of
                        // that tab's service. The layout id is looked up again from the name.
                        finalData.put("LHS_HEADER", getLHSHeader(DashboardUtil.getLayoutId(layoutName), request));
                        JSONObject refreshData = new JSONObject();
                        refreshData.put("IS_REFRESH_NEEDED", false);
                        // Auto-refresh is switched on only when the layout defines
                        // REFRESH_INTERVAL, and the interval is passed through unchanged.
                        if (layoutData.getJSONObject("LAYOUT").has("REFRESH_INTERVAL")) {
                            refreshData.put("IS_REFRESH_NEEDED", true);
                            refreshData.put("REFRESH_INTERVAL", layoutData.getJSONObject("LAYOUT").get("REFRESH_INTERVAL"));
                        }
                        finalData.put("REFRESH_DATA", refreshData);
                        if (!fillComponentData) {
                            params = null;
                        }
                        // Tells the client which tab's containers were actually loaded, since it
                        // may differ from the tab it asked for.
                        finalData.put("LOADED_TAB", tabId);

                        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
                        Map<String, Object> licenseProps = LicenseUtil.checkForLicenseRelatedMessage(resourceBundle);
                        Boolean getQuote = (Boolean) licenseProps.get("getQuoteButton");
                        Boolean purchase = (Boolean) licenseProps.get("purchaseButton");
                        boolean showLicenseLabel = getQuote != null && getQuote && (purchase != null && purchase);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent even after an exception inside the inner try, so the client may receive
                    // a partial object.
                    JsonResponse.getInstance().sendResponse(response, finalData.toString());
                }
            }
        } catch(IllegalArgumentException e){
            JsonResponse.getInstance().sendResponse(response, new JSONObject().put("status", "UnAuthorized access to dashboard layout").toString());
        } catch(Exception e){
            e.printStackTrace();
        }
        return forward;
    }

    /**
     * Returns the LHS containers of one tab. tabId is required in params, and a missing or
     * non-numeric value is logged with nothing written. Placeholder tabs return null after writing
     * the placeholder. Normal tabs write the tab's container details and still return
     * "lhsContainers".
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        String forward = "lhsContainers";
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.has("isEmber")){
                if(params.getBoolean("isEmber")){
                    // The bundle here always follows the request, because this method takes no
                    // locale from params.
                    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                    LayoutBean layout = new LayoutBean();
                    Long tabId = params.getLong("tabId");
                    HttpSession session = request.getSession();
                    ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
                    JSONObject defaultContainer = loadConfigurationContainer(tabId, authObject);
                    if(defaultContainer != null){
                        CommonUtil.setResponseText(response, defaultContainer.toString());
                        return null;
                    } else {
                        DataObject dobj = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
                        Row row = dobj.getFirstRow("ADSLayoutTabs");
                        String tabName = (String) row.get("TAB_NAME");
                        JSONObject layoutData = layout.getTabContainerDetails(tabId, rb);
                        CommonUtil.setResponseText(response, layoutData.toString());
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    /**
     * Validates access to one container and then delegates rendering to the static loadComponent.
     * The params text may arrive HTML-escaped, so &quot; is turned back into a double quote before
     * parsing. For example, {&quot;containerId&quot;:&quot;12&quot;} becomes {"containerId":"12"}.
     */
    public String loadComponent(final HttpServletRequest request, final HttpServletResponse response) {
        String forward = "unavailable";
        try {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            if(params.has("isEmber")){
                if(params.getBoolean("isEmber")){
                    RestAPIHandler restAPIHandler = RestAPIHandler.getInstance();
                    // When RestAPIHandler refuses the request, the method returns null without
                    // writing any body.
                    if(!restAPIHandler.isAllowed(request, null, null)) {
                        return null;
                    }
                    HttpSession session = request.getSession();
                    ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
                    boolean isComponentDelegated;
                    // containerId is mandatory. If it is missing, Long.parseLong(null) throws, the
                    // failure is logged, and "unavailable" is returned.
                    final Long containerId = Long.parseLong(params.optString("containerId", null));
                    final String layoutName = params.optString("layoutName", "");
                    Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
                    DelegationUtil delegationUtil = new DelegationUtil();
                    // There are two authorization paths. With a layoutName, the layout must be
                    // delegated to the user's ADS role, and the container's tab must also belong
                    // to that layout, so a delegated layout name cannot unlock another layout's
                    // container. Without a layoutName, the container is checked directly against
                    // the login id.
                    if (!layoutName.equals("")) {
                        isComponentDelegated = delegationUtil.isLayoutDelegated(layoutName, authObject.getADSRoleId());
                        if (isComponentDelegated) {
                            Row tabRow = CommonUtil.getPersistence().get("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), containerId, QueryConstants.EQUAL)).getFirstRow("ADSTabVsContainer");
                            isComponentDelegated = TabsHandler.isTabInLayout((Long) tabRow.get("TAB_ID"), DashboardUtil.getLayoutId(layoutName));
                        }
                    } else {
                        isComponentDelegated = delegationUtil.isLayoutComponentDelegated(containerId, loginId);
                    }

                    if (!isComponentDelegated) {
                        CommonUtil.setResponseText(response, new JSONObject().put("status", "UnAuthorized access to dashboard layoutComponent").toString());
                        return null;
                    } else {
                        // A null result means the static method already wrote the response, so no
                        // view must be forwarded to.
                        forward = loadComponent(params, request, response);
                        if (forward == null) {
                            return null;
                        }
                    }
                }
            }
            // Reached only when no early return happened, so the raw params are logged only for
            // requests rendered through a view or skipped because isEmber was false.
            out.log(Level.FINE, "Component Params are " + componentParams);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in Load Component ", e);
        }
        return forward;
    }

    /**
     * Prepares a widget for the "newWidget" view by putting the LayoutTag for layoutTagId into the
     * request. The id falls back to -1 when absent. Errors are logged, and the same forward is
     * still returned without the attribute.
     */
    public String loadWidget(final HttpServletRequest request, final HttpServletResponse response) {
        String forward = "newWidget";
        LayoutTag layoutTag;
        try {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : -1;
            layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    /**
     * Renders one container. It first resolves the tab and the Exchange-Online routing, then runs
     * the container's data provider and optional generator. Any result meant for the client as
     * JSON is written directly and null is returned. Otherwise a view name is returned, with
     * DATA_MODEL, COMPONENT_MODEL and STATUS left in request attributes.
     */
    public static String loadComponent(JSONObject paramsIncoming, final HttpServletRequest request, final HttpServletResponse response) {
        String forward = "unavailable";
        String status = null;
        JSONObject dataModel = new JSONObject();
        LayoutTag layoutTag;
        try {
            Long tabId = null;
            // The tab is resolved in this order: "tabId", then "TAB_ID", then the lowest-priority
            // tab of LAYOUT_ID. If none of the three keys is present, getLong throws and
            // "unavailable" is returned.
            if(paramsIncoming.has("tabId")){ tabId = Long.parseLong(paramsIncoming.get("tabId").toString()); }
            else if(paramsIncoming.has("TAB_ID")){  tabId = Long.parseLong(paramsIncoming.get("TAB_ID").toString()); }
            else { Long layoutId = paramsIncoming.getLong("LAYOUT_ID"); tabId = TabsHandler.getTabIdWithLowestPriority(layoutId); }
            final JSONObject params = paramsIncoming;
            Long conId = Long.parseLong(params.optString("containerId", null)); // No I18N
            // Widget details, when present, always add domainName as a number parsed from
            // DOMAIN_NAME. The service name only decides whether the component is also routed to
            // the O365 handler.
            JSONObject customWidgetDetails = DashboardUtil.getERPWidgetDetails(conId);
            Criteria statusCri = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", statusCri);
            Row adsTabVsContaineRow = dO.getFirstRow("ADSTabVsContainer");
            // IS_HEADER comes from the container's row in ADSTabVsContainer. Header containers
            // skip the O365 routing below even on an "EXCHANGE_ONLINE" tab.
            Boolean isHeader = (Boolean) adsTabVsContaineRow.get("IS_HEADER");
            Boolean isExchangeOnlineComp = false;
            if(customWidgetDetails != null) {
                if(customWidgetDetails.optString("SERVICE_NAME", null).equalsIgnoreCase("EXCHANGE_ONLINE")) {
                    isExchangeOnlineComp = true;
                    params.put("domainName", Long.parseLong(customWidgetDetails.optString("DOMAIN_NAME", null)));
                } else {
                    params.put("domainName", Long.parseLong(customWidgetDetails.optString("DOMAIN_NAME", null)));
                }
            }
            JSONObject erpDashboardTabDetails = DashboardUtil.getErpDashboardTabDetails(tabId);
            // Non-header Exchange Online components are served by the O365 dashboard handler
            if((erpDashboardTabDetails != null && erpDashboardTabDetails.has("SERVICE_NAME") && erpDashboardTabDetails.get("SERVICE_NAME").toString().equalsIgnoreCase("EXCHANGE_ONLINE")) || isExchangeOnlineComp) {
                if (!isHeader) {
                    Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
                    // Overwrites any caller-supplied layoutName with the login's own default
                    // layout name before handing params to the O365 handler.
                    params.put("layoutName", ("Ember_Dashboard_" + loginId));
                    if (AuthUtil.getUserCredential() != null) {
                        // FROM and TO must both match yyyy-MM-dd HH:mm:ss. They are parsed in the
                        // JVM's default time zone into epoch milliseconds under TIME_PERIOD. A
                        // malformed value throws ParseException, which the outer catch prints
                        // before returning "unavailable".
                        if (params.has("FROM") && params.has("TO")) {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Timestamp from = new Timestamp(df.parse(params.optString("FROM", null)).getTime());
                            Timestamp to = new Timestamp(df.parse(params.optString("TO", null)).getTime());
                            Long fromLong = from.getTime();
                            Long toLong = to.getTime();
                            JSONObject timePeriod = new JSONObject();
                            timePeriod.put("START_TIME", fromLong);
                            timePeriod.put("END_TIME", toLong);
                            params.put("TIME_PERIOD", timePeriod);
                        }
                        Credential userCredential = AuthUtil.getUserCredential();
                        String loginName = userCredential.getLoginName();
                        String domainName = userCredential.getDomainName();
                        dataModel = O365DashboardHandler.getLayoutComponent(request, params, loginName, domainName, "false");
                        CommonUtil.setResponseText(response, dataModel.toString());
                        return null;
                    }
                }
            }
            // A request carrying timeduration, or both FROM and TO, is treated as a report view
            // rather than the home dashboard. Only home-dashboard responses get the
            // componentDelegated marker added below.
            boolean homeDashboard = true;
            if(params.has("timeduration") || (params.has("FROM") && params.has("TO"))){
                homeDashboard = false;
            }
            // The default tag id here is 1, unlike the -1 used by loadWidget.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;
            layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            // An empty data model means the container has no component, which leads to the
            // no_comp_avail status at the end.
            JSONObject containerComponent = new ContainerComponent().getDataModel(conId);
            if (containerComponent.length() != 0) {
                String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
                // componentId is set in three layers, with later steps winning. It starts as the
                // container's component. When search indexing is off, it is replaced by the id of
                // a HomeGraphs row with the same title and ES_ENABLED false. A pinned report on
                // the container then overrides both with its GRAPH_ID.
                if (containerComponent.has("COMPONENT_ID")) {
                    params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                    params.put("componentName", containerComponent.getString("COMPONENT_NAME"));
                    DataObject graphs = null;
                    if (!ESManager.getInstance().isESEnabled()) {
                        Criteria c = new Criteria(Column.getColumn("HomeGraphs", "GRAPH_TITLE"), params.get("componentName"), QueryConstants.EQUAL);
                        c = c.and(new Criteria(Column.getColumn("HomeGraphs", "ES_ENABLED"), false, QueryConstants.EQUAL));
                        graphs = CommonUtil.getPersistence().get("HomeGraphs", c);
                    }
                    if (graphs != null && !graphs.isEmpty()) {
                        Row row = graphs.getFirstRow("HomeGraphs");
                        params.put("componentId", row.get("HOME_GRAPHS_ID"));
                    }
                }
                Criteria c = new Criteria(Column.getColumn("DashboardPinnedReports", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
                DataObject cols = CommonUtil.getPersistence().get("DashboardPinnedReports", c);
                if (!cols.isEmpty()) {
                    Row row = cols.getFirstRow("DashboardPinnedReports");
                    params.put("componentId", row.get("GRAPH_ID"));
                    params.put("dashboardPinnedReport", true);
                }
                // The provider class named in DATA_PROVIDER_CLASS is loaded and built through its
                // no-argument constructor, giving a fresh instance on each call. An unknown class
                // name or a missing key throws, and the request ends as "unavailable".
                Class classToInvoke = Class.forName(dataProvider);
                ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
                dataModel = componentDataProvider.getDataModel(request, params);
                // isDataAvailable is asked only after getDataModel has run, because its answer
                // depends on the data just produced.
                if (componentDataProvider.isDataAvailable()) {
                    // A provider can skip view rendering entirely by setting JSON_RETURN, in which
                    // case its data model is written as-is.
                    if(dataModel.has("JSON_RETURN") && dataModel.getBoolean("JSON_RETURN")){
                        CommonUtil.setResponseText(response, dataModel.toString());
                        return null;
                    }
                    if (containerComponent.has("NAME")) {
                        forward = containerComponent.optString("NAME", null);
                    }
                    // Generator failures set forward back to "unavailable" and record
                    // no_comp_avail. DATA_MODEL is still stored below, because the provider itself
                    // succeeded.
                    if (containerComponent.has("GENERATOR_CLASS")) {
                        try {
                            String generator = containerComponent.getString("GENERATOR_CLASS");
                            classToInvoke = Class.forName(generator);
                            // A locale in params selects the bundle; otherwise the request's
                            // locale is used.
                            ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) : I18N.getInstance().getBundle(request);
                            ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
                            JSONObject componentModel = componentGenerator.generate(dataModel, new ADSResourceBundle[]{rb});
                            Object obj=null;
                            if(componentModel.has("JSON_RETURN") && componentModel.getBoolean("JSON_RETURN")){
                                CommonUtil.setResponseText(response, componentModel.toString());
                                return null;
                            }
                            // For a "return" model, the client gets the model itself. On the home
                            // dashboard, a DATA array gets one extra element
                            // {"componentDelegated":"true"} appended, for example [a,b] becomes
                            // [a,b,{"componentDelegated":"true"}], while a DATA object gets that
                            // field added.
                            if (componentModel.has("return") && componentModel.getBoolean("return")) {
                                obj = componentModel.get("DATA");
                                if(obj instanceof JSONArray){
                                    JSONObject jsonObject = new JSONObject();
                                    JSONArray jsonArray = (JSONArray) obj;
                                    if(homeDashboard ){
                                        jsonObject.put("componentDelegated", "true");
                                        jsonArray.put(jsonObject);
                                    }
                                }
                                else if(obj instanceof JSONObject){
                                    JSONObject jsonObject = (JSONObject) obj;
                                    if(homeDashboard ){
                                        jsonObject.put("componentDelegated", "true");
                                    }
                                }
                                CommonUtil.setResponseText(response, componentModel.toString());
                                return null;
                            }
                            // Tabular components are converted from the provider's dataModel, not
                            // from the generator output, and sent as a "ui-table". If the
                            // conversion lacks reportList or columnList, an empty object {} is
                            // written.
                            if (componentModel.has("REPORT_LIST") && componentModel.has("COLUMN_LIST")) {
                                MonitorDataHandler handle = new MonitorDataHandler();
                                JSONObject model = handle.convertToJson(dataModel, request, response);
                                JSONObject cmpModel = new JSONObject();
                                if (model != null && model.has("reportList") && model.has("columnList")) {
                                    cmpModel.put("DATA", model);
                                    cmpModel.put("NAME", "ui-table");
                                }
                                CommonUtil.setResponseText(response, cmpModel.toString());
                                return null;
                            }
                            // Multi-graph results are wrapped for the "orgtraf-summary" client
                            // component with exporting disabled.
                            if(componentModel.has("HAS_MULTIPLE_GRAPH_DATA") && componentModel.getBoolean("HAS_MULTIPLE_GRAPH_DATA")){
                                JSONObject cmpModel = new JSONObject();
                                componentModel.put("exporting", false);
                                if(homeDashboard ){
                                    componentModel.put("componentDelegated", "true");
                                }
                                cmpModel.put("DATA", componentModel);
                                cmpModel.put("NAME", "orgtraf-summary");
                                CommonUtil.setResponseText(response, cmpModel.toString());
                                return null;
                            }
                            else if (componentModel.has("responseType") && componentModel.getString("responseType").equalsIgnoreCase("JSON")) {
                                JSONObject chartt = (JSONObject) componentModel.get("chart");
                                String chartType = (String) chartt.get("type");
                                if(chartType.equals("bar")) {
                                    chartt.put("type", "column");
                                }
                                JSONObject plotOptions=new JSONObject();
                                JSONObject plotSeries=new JSONObject();
                                Boolean setPlotOption=true;
                                if(componentModel.has("plotOptions")){
                                    plotOptions = (JSONObject) componentModel.get("plotOptions");
                                }
                                else if(componentModel.has("isStackGraph") && componentModel.optString("isStackGraph", null) == "true"){
                                    plotSeries.put("stacking","normal");
                                    if(componentModel.has("pointWidth") && componentModel.optString("pointWidth", null) == "true"){
                                        plotSeries.put("pointWidth",30);
                                    }
                                    plotOptions.put("series", plotSeries);
                                }
                                else {
                                    plotSeries.put("color","#46b9c1");
                                    plotSeries.put("cursor","pointer");
                                    if(componentModel.has("pointWidth") && componentModel.optString("pointWidth", null) == "true"){
                                        plotSeries.put("pointWidth",30);
                                    }
                                    plotOptions.put("series", plotSeries);
                                    plotOptions.put("size","100%");
                                }
                                // Pie data labels are added even when the generator supplied its
                                // own plotOptions, because they are put into whichever plotOptions
                                // object was chosen above.
                                if(chartType.equals("pie")){
                                    JSONObject dataLabels=new JSONObject();
                                    JSONObject pie=new JSONObject();
                                    dataLabels.put("enabled",true);
                                    pie.put("dataLabels",dataLabels);
                                    plotOptions.put("pie", pie);
                                }
                                if(plotOptions != null){
                                    componentModel.put("plotOptions", plotOptions);
                                }
                                // The chart renders into an element named after the data model's
                                // componentId, for example 42 gives "Graph_42". A data model
                                // without componentId throws here and falls into the generator
                                // catch, ending as "unavailable".
                                Long id = dataModel.getLong("componentId");
                                chartt.put("renderTo", "Graph_"+id);
                                chartt.put("backgroundColor", "#ffffff");
                                chartt.put("height", "250");
                                componentModel.put("chart", chartt);
                                componentModel.put("exporting", false);
                                componentModel.put("isDashboardGraphs", true);
                                JSONObject cmpModel = new JSONObject();
                                if(homeDashboard ){
                                    componentModel.put("componentDelegated", "true");
                                }
                                cmpModel.put("NAME", "ui-chart");
                                cmpModel.put("DATA", componentModel);
                                CommonUtil.setResponseText(response, cmpModel.toString());
                                return null;
                            } else {
                                // Any other generator result is left for the view named by the
                                // container's NAME.
                                request.setAttribute("COMPONENT_MODEL", componentModel);
                            }
                        } catch (Exception e) {
                            forward = "unavailable";
                            out.log(Level.INFO, "Error in Generating the Component!");
                            status = "ads.home.layout.container.component_no_comp_avail";
                        }
                    }
                    // Stored whenever the provider reported data, so the view receives the raw
                    // model even when generation failed.
                    request.setAttribute("DATA_MODEL", dataModel);
                } else {
                    status = "ads.home.layout.container.component_no_rep_avail";
                }
            } else {
                status = "ads.home.layout.container.component_no_comp_avail";
            }
            // STATUS is set only for the two failure cases, so its presence in the request signals
            // that no component could be shown.
            if (status != null) {
                request.setAttribute("STATUS", status);
            }
        } catch (Exception e) {
            // Errors outside the generator block only print a trace. The forward stays at its last
            // value, which may already be the container's NAME.
            e.printStackTrace();
        }
        out.log(Level.INFO, "forward " + forward);
        return forward;
    }

    @Override
    public String loadHeaderContainers(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // tabId must be present in params. If it is missing, the exception is printed and
            // nothing is written.
            Long tabId = params.getLong("tabId");
            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            JSONObject defaultContainer = loadConfigurationContainer(tabId, authObject);
            if(defaultContainer != null) {
                CommonUtil.setResponseText(response, new JSONObject().put("DATA", new JSONArray()).put("IS_CUSTOM",false).toString());
                return null;
            } else {
                LayoutAPI servletAPI = LayoutAPI.getInstance();
                servletAPI.loadHeaderContainers(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the widgets available to add, as produced by WidgetOptions from params and the
     * request's bundle. On failure it only logs, so the client gets no body.
     */
    public String getUnusedWidgetDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject widgetsList = WidgetOptions.getUnusedWidgetDetails(params, rb);
            CommonUtil.setResponseText(response, widgetsList.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Saves embed settings for a widget from params and writes the Layout result. Errors are
     * logged with nothing written.
     */
    public String updateEmbedWidgetDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            Layout layout = new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject result = layout.updateEmbedWidgetDetails(params);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getEmbedWidgetDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            Layout layout = new Layout();
            // UNIQUE_ID is read as a plain request parameter, not from params. If it is missing or
            // not numeric, the lookup is skipped and the failure logged.
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result = layout.getEmbedWidgetDetails(uniqId);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Saves embed settings for a whole dashboard from params, with the same write-or-log behaviour
     * as the widget variant.
     */
    public String updateEmbedDashboardDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            Layout layout = new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject result = layout.updateEmbedDashboardDetails(params);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getEmbedDashboardDetails(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            Layout layout = new Layout();
            // As with widgets, UNIQUE_ID comes straight from the request parameters and must parse
            // as a long.
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
            JSONObject result = layout.getEmbedDashboardDetails(uniqId);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    // Returns a "config-org" placeholder container when the tab's service is not configured or not delegated, otherwise null
    public static JSONObject loadConfigurationContainer (Long tabId, ERPAuthObject authObject) {
        JSONObject container = null;
        JSONObject data =  new JSONObject();
        try {
            // Only tabs with a row in ERPDashboardTabs are checked. Any other tab returns null and
            // keeps its normal containers.
            DataObject dobj = CommonUtil.getPersistence().get("ERPDashboardTabs", new Criteria(Column.getColumn("ERPDashboardTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
            Row row = dobj.getRow("ERPDashboardTabs");
            if(row != null) {
                String serviceName = (String) row.get("SERVICE_NAME");
                // Each service has two checks in a fixed order. First, if nothing is configured
                // server-wide, the DATA flag asks for configuration. Otherwise, if the user has no
                // delegated organizations, forests or tenants for that service, the flag reports
                // missing delegation. A service name matching none of the three branches gives
                // null.
                if(serviceName.equalsIgnoreCase("EXCHANGE_SERVER")) {
                    if (OrgSettingsUtil.getOrgDetails().size() == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("config_excahange_server", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    } else if(authObject.getDelgatedOrganizations().size() == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("exchangeServerAccountNotDeligated", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    }
                } else if(serviceName.equalsIgnoreCase("SKYPE_SERVER")) {
                    if (SkypeUtil.getForestDetails(null).length() == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("config_skype", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    } else if(authObject.getDelgatedForests().size() == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("skypeServerAccountNotDeligated", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    }
                } else if(serviceName.equalsIgnoreCase("EXCHANGE_ONLINE")) {
                    // For this service, "configured" means the O365AccountConfiguration table
                    // holds at least one row, counted with no criteria.
                    if(com.calvodex.erp.server.util.CommonUtil.getCount("O365AccountConfiguration", (Criteria) null) == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("config_exchange_online", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    } else if (authObject.getDelegatedTenants().size() == 0) {
                        container = new JSONObject();
                        container.put("IS_CUSTOM", true);
                        container.put("CONTAINER_NAME","config-org" );
                        data.put("exchangeOnlineAccountNotDeligated", true);
                        container.put("DATA", data);
                        container.put("DISABLE_RHS", true);
                    }
                }
            }
        } catch (Exception e) {
            // Lookup errors, including a null SERVICE_NAME, are only logged and null is returned,
            // so the caller falls back to the tab's regular containers.
            out.log(Level.INFO, " ", e);
        }
        return container;
    }

    /**
     * Builds a map from tab id to the configured-organization header of that tab's service. For
     * example, if ServiceUtil returns {"SKYPE_SERVER":{...}} and tab 7 of the layout has that
     * service, the result is {"7":{...}}. Tabs whose service has no entry are left out. On an
     * exception, the entries collected so far are returned.
     */
    public static JSONObject getLHSHeader(Long layoutId, HttpServletRequest request) {
        JSONObject lhsHeaderVsTab  = new JSONObject();
        JSONObject lhsHeader = new JSONObject();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        try{
            lhsHeader = ServiceUtil.getConfiguredOrgDetails(request);
            Criteria c = new Criteria(Column.getColumn("ERPDashboardTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataObject adsComponentsDO = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPDashboardTabs", c);
            Iterator iterator = adsComponentsDO.getRows("ERPDashboardTabs");
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                if(lhsHeader.has(r.get("SERVICE_NAME").toString())){
                    lhsHeaderVsTab.put(r.get("TAB_ID").toString(), lhsHeader.get(r.get("SERVICE_NAME").toString()));
                }
            }
        }catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return lhsHeaderVsTab;
    }

}
