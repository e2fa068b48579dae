/*
 * Serves the Office 365 dashboard's HTTP endpoints as Struts action methods. Each method reads
 * request parameters (often a JSON string under "params" or "details"), hands the data work to
 * DashboardHandler, Office365Handler, AlertActionHandler or JRDesignUtil, and writes a JSON or
 * image body straight to the response. Several handlers create a default dashboard on first use:
 * when DashboardHandler.getLayout returns -1 they call setupDefaultDashboard before reading tabs
 * or containers. Account ids fall back to Office365Handler.getDefaultAccountId when the request
 * has no usable "domainName". Most handlers print and swallow exceptions, so a failure usually
 * leaves an empty body rather than an error status.
 */
package com.calvodex.o365.client.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.client.graphs.GraphGenerator;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.export.JRDesignUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so requests share nothing through this class. Every value lives in a
 * method's locals, and the written response body is each handler's real result.
 */
public class DashboardAction extends LayoutAction{

    /**
     * Renders the graph for one left-hand container. It parses the client params, resolves the
     * user and account, and finds the container by conId among the first tab's containers. It then
     * fetches data through the container's callClass and renders it with GraphGenerator. A JSON
     * model is written directly and null is returned; every other outcome, including any
     * exception, ends in the "unavailable" forward.
     */
    public ActionForward loadComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The fallback result, returned when the built model isn't of JSON type or when any step
        // below throws.
        String forward = "unavailable";
        try {
            Long userId;
            boolean isRefresh = false;
            boolean isReportRunning = false;
            Long accId;
            // "params" must hold a JSON object string. If it is missing or malformed the
            // constructor throws, the outer catch takes over and the method forwards to
            // "unavailable".
            JSONObject params = new JSONObject(request.getParameter("params"));
            if (params.has("isRefreshed")) {
                isRefresh = params.getBoolean("isRefreshed");
            }
            if (params.has("IS_REPORT_RUNNING")) {
                isReportRunning = params.getBoolean("IS_REPORT_RUNNING");
            }
            String userName = request.getParameter("userName");
            String domainFlatName = request.getParameter("domainFlatName");
            String isProductUser = request.getParameter("isProductUser");
            // Product users authenticate against the product's own domain constant, so the
            // client-supplied domain flat name is replaced before the user id is looked up.
            if ("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = AuthConstants.O365_AUTHENTICATION;
            }
            userId = AuthUtil.getUserId(userName, domainFlatName);
            // A missing or non-numeric "domainName" makes getLong throw. The catch then uses the
            // default account instead of failing the whole request.
            try {
                accId = params.getLong("domainName");
            } catch (Exception e) {
                accId = Office365Handler.getDefaultAccountId();
            }
            // The layout data model supplies LAYOUT_ID. The first tab of that layout holds the
            // containers searched below.
            JSONObject layoutDataModel = new Layout().getDataModel(userId, null);
            Long tabId = new LayoutBean(request).getFirstTabId(layoutDataModel.getLong("LAYOUT_ID"));
            // A layout id of -1 means the user has no dashboard yet, so the default one is built
            // for the resolved account. The id is not read again afterwards, because only tabId is
            // used from here on.
            Long layoutId = DashboardHandler.getLayout(userId);

            if (layoutId.longValue() == -1L) {
                DashboardHandler.setupDefaultDashboard(accId);
            }
            JSONArray lhsContainers = DashboardHandler.getContainers(tabId, accId);
            // containerId arrives as a string and is parsed here. A non-numeric value throws
            // NumberFormatException and ends in the "unavailable" forward.
            Long conId = Long.parseLong(params.getString("containerId"));
            JSONObject component = JSONUtil.getJSONObject(lhsContainers, "conId", conId);

            // params is rebuilt from scratch, so no client keys reach the data call. The graph id
            // and the account id come from the matched container, not from the request.
            params = new JSONObject();
            params.put("gId", component.get("gId"));
            params.put("accId", component.get("accId"));
            params.put("userId", userId);
            params.put("isRealtime", false);

            JSONObject componentModel = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String callClass = component.getString("callClass");
            String genClass = "com.calvodex.o365.client.graphs.GraphGenerator";
            // The first pass runs with isRealtime false. callClass, taken from the container,
            // picks the data provider; the generator class is always GraphGenerator.
            JSONObject dataModel = DashboardHandler.getDataModel(callClass, null, params);
            componentModel = DashboardHandler.generateGraph(genClass, dataModel);
            // A model without IS_REPORT_RUNNING counts as "no report running".
            boolean reportStatus = componentModel.has("IS_REPORT_RUNNING") ? componentModel.getBoolean("IS_REPORT_RUNNING") : false;
            // On refresh, regenerate from realtime data unless a report is already running
            if (!isReportRunning && isRefresh && !reportStatus) {
                // For example, with isRefreshed true, IS_REPORT_RUNNING false from the client and
                // no running report in the first model, a second pass fetches realtime data and
                // replaces the model. If either running flag is true, the first model is kept.
                params.put("isRealtime", true);
                dataModel = DashboardHandler.getDataModel(callClass, null, params);
                componentModel = DashboardHandler.generateGraph(genClass, dataModel);
            }

            // Localisation is applied once, to whichever model was finally chosen, using the
            // bundle for the request's locale.
            componentModel = GraphGenerator.modifyGraphDetails(componentModel, rb);
            // Only a model whose responseType is JSON (checked case-insensitively) is written. Any
            // other type falls through to the "unavailable" forward even though a model was built.
            if (componentModel.has("responseType") && componentModel.getString("responseType").equalsIgnoreCase("JSON")) {
                response.getWriter().write(componentModel.toString());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward(forward);
    }
    
    /**
     * Returns the container layout of the user's first tab for the Ember client, with a
     * domain-selection header added. If the account or the user can't be resolved, it writes a
     * "service-unavailable" custom container instead. Always returns null. When isEmber is absent
     * or false, nothing is written to the body.
     */
    public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId;
            String userName = null;
            String domainFlatName = null;
            Long accId;
            String isProductUser = "";
            
            userName = request.getParameter("userName");
            domainFlatName = request.getParameter("domainFlatName");
            isProductUser = request.getParameter("isProductUser");
            JSONObject params = new JSONObject(request.getParameter("params"));
            if ("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = AuthConstants.O365_AUTHENTICATION;
            }
            try {
                accId = params.getLong("domainName");
            } catch (Exception ex) {
                accId = Office365Handler.getDefaultAccountId();
            }
            String errorMsg = null;
            // A null account id, which is possible only when the default-account fallback yields
            // null, is reported through an i18n key rather than as an exception.
            if (accId == null) {
                errorMsg = "ads.restapi.error.no_account_found";
            }
            // The user lookup runs even after an account error. Its message is assigned later and
            // so wins: if both fail, the client sees no_user_found.
            userId = null;
            try {
                userId = AuthUtil.getUserId(userName, domainFlatName);
            } catch (Exception ex) {
                errorMsg = "ads.restapi.error.no_user_found";
            }

            // The error model has CONTAINER_NAME "service-unavailable" and IS_CUSTOM true, plus
            // DATA holding the message key, an empty DOMAIN_NAME and the product name. The client
            // renders it as a custom container in place of the layout.
            if (errorMsg != null) {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("ERROR_MESSAGE", errorMsg);
                data.put("DOMAIN_NAME", "");
                data.put("PRODUCT_NAME", CommonUtil.getProductName());

                componentModel.put("CONTAINER_NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                response.getWriter().write(componentModel.toString());
                return null;
            }

            JSONObject layoutDataModel = new Layout().getDataModel(userId, null);
            Long tabId = new LayoutBean(request).getFirstTabId(layoutDataModel.getLong("LAYOUT_ID"));

            params.put("tabId", tabId);

            request.setAttribute("accId", accId);

            if (params.has("isEmber") && params.getBoolean("isEmber")) {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                LayoutBean layout = new LayoutBean();

                // The same tab is read from two sources. The O365 container list carries display
                // names keyed by priId, while the framework's tab details carry PRIORITY_ID. The
                // loop below joins them on that priority id.
                JSONArray o365LHSContainers = DashboardHandler.getContainers(tabId, accId);
                JSONObject adsLHSContainers = layout.getTabContainerDetails(tabId, rb, false, request);

                // DATA is an array of arrays of container objects, and both levels are walked.
                JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");

                for (int i = 0; i < lhsContainersData.length(); i++) {
                    // The try wraps a whole inner array. If a lookup or field access throws, the
                    // rest of that inner array is left unchanged, while containers already updated
                    // keep their new values and later arrays are still processed.
                    try {
                        JSONArray containers = lhsContainersData.getJSONArray(i);
                        for (int j = 0; j < containers.length(); j++) {
                            JSONObject containerData = containers.getJSONObject(j);
                            String containerName = JSONUtil.getJSONObject(o365LHSContainers, "priId", containerData.getLong("PRIORITY_ID")).getString("dispName");
                            // Every joined container gets its O365 display name, an empty menu
                            // list and IS_CUSTOMIZABLE false, so the client offers no
                            // per-container menu or customisation.
                            containerData.put("NAME", containerName);
                            containerData.put("MENUS", new JSONArray());
                            containerData.put("IS_CUSTOMIZABLE", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Accounts become SERVER_VALUE id / CLIENT_VALUE name pairs for the drop-down. A
                // null account list leaves domainList empty.
                JSONArray accounts = Office365Handler.getAccounts();
                JSONArray o365Accounts = new JSONArray();

                JSONObject lhsHeader = new JSONObject();
                JSONObject lhsHeaderData = new JSONObject();

                if (accounts != null) {
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject accnt = accounts.getJSONObject(i);
                        JSONObject newAccnt = new JSONObject();
                        newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                        newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                        o365Accounts.put(newAccnt);
                    }
                }

                lhsHeaderData.put("domainList", o365Accounts);
                // currentDomain is the resolved account id, which may be the default account when
                // the client sent none.
                lhsHeaderData.put("currentDomain", accId);
                lhsHeaderData.put("label", rb.getString("o365.home.layout.header.select_account"));

                lhsHeader.put("data", lhsHeaderData);
                lhsHeader.put("component", "domain-selection");

                // The header goes under HEADER, and "domain-selection" names the client component
                // that renders it.
                adsLHSContainers.put("HEADER", lhsHeader);


                response.getWriter().write(adsLHSContainers.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the whole dashboard for the logged-in user: user id, layout id, every tab with its
     * containers for the account, and the right-hand containers. The user id always comes from the
     * session credential. A userId request parameter is only compared against it.
     */
    public ActionForward getDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject dbDetails = new JSONObject();
            Long userId = -1L;
            // accId stays -1 when the parameter is absent, and that -1 is passed unchanged to
            // setupDefaultDashboard and getContainers.
            long accId = -1;
            if (request.getParameter("accId") != null) {
                accId = Long.parseLong(request.getParameter("accId"));
            }
            userId = AuthUtil.getUserCredential().getUserId();
            // A userId parameter that differs from the session user gets a 403 and nothing else.
            // For example, session user 5 with userId=7 is rejected, while an absent parameter
            // skips the check. A non-numeric value throws and is caught below.
            if (request.getParameter("userId") != null && Long.parseLong(request.getParameter("userId")) != userId.longValue()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return null;
            }

            Long layoutId = DashboardHandler.getLayout(userId);
            
            // Unlike loadComponent, the layout id is read again after setup, so the tabs below
            // come from the newly created layout.
            if (layoutId.longValue() == -1L) {
                DashboardHandler.setupDefaultDashboard(accId);
                layoutId = DashboardHandler.getLayout(userId);
            }

            dbDetails.put("UserId", userId);
            dbDetails.put("LayoutId", layoutId);

            JSONArray tabs = DashboardHandler.getTabs(layoutId);
            JSONArray dbTabs = new JSONArray();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject dbTab = new JSONObject();

                // The tab "Id" is read through toString and then parsed, so it works whether it is
                // stored as a number or as a string.
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(i).get("Id").toString()), accId);

                dbTab.put("Tab", tabs.getJSONObject(i));
                dbTab.put("Containers", LHSContainers);
                dbTabs.put(dbTab);
            }

            dbDetails.put("Lhs", dbTabs);

            JSONArray RHSContainers = DashboardHandler.getRHS(layoutId, request);
            dbDetails.put("Rhs", RHSContainers);

            CommonUtil.setResponseText(response, dbDetails.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Builds the account drop-down and chooses the preselected account. The default account is
     * chosen if it is among the accounts, otherwise the first account. selAcc is left out when
     * there are no accounts.
     */
    public ActionForward getDashboardParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = new JSONObject();
        try {
            JSONArray accounts = Office365Handler.getAccounts();
            JSONArray o365Accounts = new JSONArray();

            Long defId = Office365Handler.getDefaultAccountId();

            boolean isDefPresent = false;

            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject accnt = accounts.getJSONObject(i);
                    JSONObject newAccnt = new JSONObject();

                    // For example, with account ids 3 and 8: a default of 8 selects 8, while a
                    // default of 9 isn't found and the first account, 3, is selected.
                    if (accnt.getLong("O365_ACCOUNT_ID") == defId.longValue()) {
                        isDefPresent = true;
                    }

                    // Uses the same CLIENT_VALUE/SERVER_VALUE pair shape as the loadContainers
                    // header, so both feed the same kind of selector.
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                    o365Accounts.put(newAccnt);
                }
            }

            params.put("accounts", o365Accounts);

            if (isDefPresent) {
                params.put("selAcc", defId);
            } else if (accounts != null && accounts.length() > 0) {
                params.put("selAcc", accounts.getJSONObject(0).get("O365_ACCOUNT_ID"));
            }

            CommonUtil.setResponseText(response, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Passes the client's params object unchanged to DashboardHandler.getGraph and echoes the
     * result. If parsing or the handler fails, nothing is written.
     */
    public ActionForward getGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = null;
        try {
            params = new JSONObject(request.getParameter("params"));
            JSONObject graph = DashboardHandler.getGraph(params);
            CommonUtil.setResponseText(response, graph.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Lists the graph widgets for the session user; the user id is never taken from the request.
     */
    public ActionForward getGraphsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray list = null;
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();

            list = DashboardHandler.getGraphWidgetDisplayList(userId);

            CommonUtil.setResponseText(response, list.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Adds a graph widget from the "details" JSON. graph_id, period and name are required, and
     * width defaults to 33 when absent. The reply carries the new dashboard graph id together with
     * either a status text or an eSTATUS i18n key.
     */
    public ActionForward addGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details"));

            long dashboard_graph_id
                    = DashboardHandler.addGraph(
                            gDetails.getLong("graph_id"),
                            gDetails.getInt("period"),
                            gDetails.getString("name"),
                            gDetails.has("width") ? gDetails.getLong("width") : 33l
                    );

            JSONObject res = new JSONObject();
            // The handler returns -1 when the widget couldn't be added. The id is echoed either
            // way, so the client also receives -1. An exception, by contrast, produces eSTATUS
            // alone with no id.
            if (dashboard_graph_id == -1L) {
                res.put("eSTATUS", "o365.dashboard.unable_to_add_widget");
            } else {
                res.put("status", "Graph Added");
            }

            res.put("dashboard_graph_id", dashboard_graph_id);

            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject res = new JSONObject();
            res.put("eSTATUS", "o365.dashboard.unable_to_add_widget");
            CommonUtil.setResponseText(response, res.toString());
        }

        return mapping.findForward(null);
    }

    /**
     * Creates an embeddable export of an account's dashboard. When refresh_period is absent, -1 is
     * passed to the handler. The reply echoes the export's unique id and the refresh period as
     * returned by the handler, not as sent.
     */
    public ActionForward exportDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            JSONObject details = new JSONObject(request.getParameter("details"));
            JSONObject exportDetails = DashboardHandler.exportDashboard(details.getLong("account_id"), details.has("refresh_period") ? details.getLong("refresh_period") : -1l);

            JSONObject res = new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));

            CommonUtil.setResponseText(response, res.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Works the same way as exportDashboard, but for the recent-alerts widget: it takes the same
     * inputs and replies with the same id and refresh_period shape.
     */
    public ActionForward embedRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            JSONObject details = new JSONObject(request.getParameter("details"));
            JSONObject exportDetails = DashboardHandler.embedRecentAlerts(details.getLong("account_id"), details.has("refresh_period") ? details.getLong("refresh_period") : -1l);

            JSONObject res = new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));

            CommonUtil.setResponseText(response, res.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Changes the refresh period of an embedded dashboard; export_id and refresh_period are both
     * required. Status 1 only means the handler call didn't throw. On failure nothing is written.
     */
    public ActionForward updateEmdedDashboardRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));

            DashboardHandler.updateEmdedDashboardRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));

            JSONObject res = new JSONObject();
            res.put("status", 1);
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * The recent-alerts export uses updateEmbedWidgetRefreshPeriod, the same handler call as
     * updateExportRefreshPeriod, rather than the dashboard variant above.
     */
    public ActionForward updateRecentAlertsRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));

            DashboardHandler.updateEmbedWidgetRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));

            JSONObject res = new JSONObject();
            res.put("status", 1);
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * export_id is a plain request parameter, not JSON. A missing or non-numeric value makes
     * parseLong throw, so nothing is written.
     */
    public ActionForward getExportedDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id"));

            JSONObject dashboard = DashboardHandler.getExportedDashboard(export_id);

            CommonUtil.setResponseText(response, dashboard.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    public ActionForward getExportedRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id").toString());
            JSONObject dashboard = DashboardHandler.getExportedRecentAlerts(export_id);

            CommonUtil.setResponseText(response, dashboard.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * The return value of getRecentAlerts is ignored and alertProps itself is serialised
     * afterwards. The client therefore sees the account id and user id sent in, plus whatever the
     * handler adds to that same object.
     */
    public ActionForward getRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject alertProps = new JSONObject();
            // The account id is passed on as the raw parameter string, or as null when it is
            // absent.
            alertProps.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
            alertProps.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            AlertActionHandler.getRecentAlerts(alertProps);

            CommonUtil.setResponseText(response, alertProps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward(null);
    }

    /**
     * Exports a single graph for an account, with an optional refresh period that defaults to -1.
     * It uses the same reply shape as exportDashboard.
     */
    public ActionForward exportGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details").toString());
            JSONObject exportDetails = DashboardHandler.exportGraph(gDetails.getLong("graph_id"), gDetails.getLong("account_id"), gDetails.has("refresh_period") ? gDetails.getLong("refresh_period") : -1l);

            JSONObject res = new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));


            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward(null);
    }

    public ActionForward updateExportRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject details = new JSONObject(request.getParameter("details").toString());

            DashboardHandler.updateEmbedWidgetRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));

            JSONObject res = new JSONObject();
            res.put("status", 1);
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Looks up a previously exported graph by its numeric export_id and echoes the handler's JSON.
     */
    public ActionForward getExportedGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id").toString());

            JSONObject gcontainer = DashboardHandler.getExportedGraph(export_id);

            CommonUtil.setResponseText(response, gcontainer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward(null);
    }

    /**
     * Removes the dashboard graph identified by cId. The reply reports removal whenever
     * removeGraph returns without throwing.
     */
    public ActionForward removeGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details").toString());

            DashboardHandler.removeGraph(gDetails.getLong("cId"));

            JSONObject res = new JSONObject();
            res.put("status", "Graph Removed");
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Without accId the reply is an empty JSON object. With it, stats are fetched for that account
     * and the session user. A USER_ID parameter that differs from the session user gets a 403, the
     * same way getDashboard checks its userId parameter.
     */
    public ActionForward getDashboardStats(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject stats = null;
        try {
            if (request.getParameter("accId") == null) {
                stats = new JSONObject();
            } else {
                Long accId = Long.parseLong(request.getParameter("accId").toString());
                Long userId;
                userId = AuthUtil.getUserCredential().getUserId();
                if (request.getParameter("USER_ID") != null && Long.parseLong(request.getParameter("USER_ID").toString()) != userId.longValue()) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return null;
                }
                stats = DashboardHandler.getDashboardStats(accId, userId);
            }

            CommonUtil.setResponseText(response, stats.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    public ActionForward getAlertDetail(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Parsed outside the try, so a missing or malformed ALERT_DETAILS propagates out of the
        // method instead of being caught.
        JSONObject alertDetails = new JSONObject(request.getParameter("ALERT_DETAILS"));
        try {
            // USER_ID is added only when a credential exists, so the lookup can proceed without a
            // user.
            if (AuthUtil.getUserCredential() != null) {
                alertDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            }
            // Alert details are expected to be filled into alertDetails itself, which is always
            // written below, even after a failure.
            AlertActionHandler.getAlertDetail(alertDetails);
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null", so eSTATUS is
            // always present after a failure.
            alertDetails.put("eSTATUS", String.valueOf(e.getMessage()));
        }
        CommonUtil.setResponseText(response, alertDetails.toString());

        return mapping.findForward(null);
    }

    /**
     * Converts client-supplied SVG into an image file, optionally draws a title on it, streams it
     * as an attachment and then deletes the file. There is no catch here, so conversion or
     * streaming exceptions propagate. If no file was produced, nothing is written.
     */
    public ActionForward exportGraphAsImage(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String svg = request.getParameter("SVG");

        String file = JRDesignUtil.exportSVGAsImage(svg);
        if (file != null && new File(file).exists()) {
            if (request.getParameter("TITLE") != null) {
                JRDesignUtil.addTitleToImage(file, request.getParameter("TITLE"));
            }

            File imageFile = new File(file);

            // The download name is the generated file's own name, not the title.
            response.setContentType("image/jpg");
            response.addHeader("Content-Disposition", "attachment; filename=" + imageFile.getName());

            FileUtils.copyFile(imageFile, response.getOutputStream());

            // The generated file is deleted once its bytes have been copied to the response.
            // deleteQuietly does not throw if deletion fails.
            FileUtils.deleteQuietly(imageFile);
        }
        return mapping.findForward(null);
    }
}
