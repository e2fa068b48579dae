/*
 * Serves the dashboard's JSON endpoints. Each endpoint works out who the caller is from the
 * userName, domainName and isProductUser request parameters, then builds a response for one of
 * these: the left-hand container list, a single rendered component, the organization selector
 * header, the list of widgets that can be added, or all widgets for the requested modules. The
 * endpoints that resolve a user also store an ERPAuthObject and the login ID in the session.
 * loadComponent picks a component by mapping key or by container ID, creates the data provider and
 * generator classes named in the component row through reflection, and reshapes the chart output
 * before writing it. A static map from mapping keys to component IDs is shared by loadComponent,
 * getAllWidgets and getComponentsSupportedByLimitedFeature. Most endpoints write the response
 * themselves and return null or "null"; only loadComponent can also return a view name to forward
 * to.
 */
package com.calvodex.erp.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDashboard extends LayoutAPI {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Maps a non-numeric mapping key (MAPPING_KEY or ADSKeyMapper UNIQUE_NAME) to the component ID
     * it resolves to. Entries are added on first lookup and never removed in this class, and
     * getAllWidgets sends the whole map to the client. HashMap is not thread-safe, so every use in
     * this class synchronizes on the map itself.
     */
    public static final HashMap<String, Long> UVHCOMPONENTPATTERN_CACHE = new HashMap<>();

    /**
     * volatile is required for the double-checked locking in getInstance, so that a thread that
     * sees a non-null reference also sees a fully constructed object.
     */
    private static volatile GetDashboard instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static GetDashboard getInstance() {
        if (GetDashboard.instance == null) {
            synchronized (GetDashboard.class) {
                if (GetDashboard.instance == null) {
                    GetDashboard.instance = new GetDashboard();
                }
            }
        }
        return GetDashboard.instance;
    }
    /**
     * Resolves and checks the user, stores the auth object in the session, then returns the tab's
     * containers with menus cleared and an organization selector in HEADER. Every path writes the
     * response itself and returns null.
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Defaults to tab 1. Only the limited-feature or Log360User branch below replaces it.
            Long tabID = 1L;
            String userName = request.getParameter("userName");
            String isProductUser = request.getParameter("isProductUser");
            String domainName = request.getParameter("domainName");
            try {
                // Product users always log in against the application domain. For everyone else,
                // the supplied domain is converted to the login domain name that AuthUtil expects.
                if ("true".equalsIgnoreCase(isProductUser)) {
                    domainName = CommonUtil.getApplicationDomainName();
                } else {
                    try {
                        // If the handler returns details without DOMAIN_NAME, domainName keeps the
                        // value from the request.
                        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                        if (domainDetails.has("DOMAIN_NAME")) {
                            domainName = EMPADAuthenticator.getAAALoginDomainName(
                                    userName,
                                    domainDetails.optString("DOMAIN_NAME", null),
                                    domainDetails.optString("DOMAIN_DNS_NAME", null),
                                    domainDetails.optString("DOMAIN_FLAT_NAME", null)
                            );
                        }
                    } catch (Exception e) {
                        // Fallback used when the domain handler throws: find the Domains row whose
                        // NetBIOS name equals the upper-cased input or whose domain name equals
                        // the input. If this also fails, the raw parameter is used for the user
                        // lookup below.
                        try {
                            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                            Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), QueryConstants.EQUAL, false);
                            c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                            DataObject dao = per.get("Domains", c);
                            Row rw = dao.getRow("Domains");
                            // The row has no separate DNS name column, so DOMAIN_NAME is passed as
                            // both the domain name and the DNS name.
                            domainName = EMPADAuthenticator.getAAALoginDomainName(userName, (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Any failure from here on, such as an unknown user, a missing STATUS or a missing
                // role, jumps to the catch below and produces a service-unavailable response
                // instead of the containers.
                Long userId = AuthUtil.getUserId(userName, domainName);
                Long loginId = CommonUtil.getLoginId(userId, domainName);
                Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
                // The message text matters: the catch below looks for "disabled" in it to choose
                // the disabled-user message key.
                if (((String) userMap.get("STATUS")).equalsIgnoreCase("DISABLED")) {
                    throw new Exception("User is disabled");
                } else {
                    Long roleId = (Long) userMap.get("ROLE_ID");
                    // In limited-feature mode, or for a user whose ADS role is named Log360User,
                    // the role becomes the log360 role and the tab becomes the first ADSLayoutTabs
                    // row of the log360 default layout.
                    if (com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")
                            || HDTRoleHandler.getRoleDetails(Long.parseLong(userMap.get("ADS_ROLE_ID").toString())).get("ROLE_NAME").equals("Log360User")) {
                        String log360Role = "log360";
                        roleId = UserHandler.getRoleId(log360Role);
                        DataObject dobj = CommonUtil.getPersistence().get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "admp.home.layout.name.log360.default_layout", QueryConstants.EQUAL));
                        Row row = dobj.getFirstRow("ADSLayout");
                        Long layoutId = (Long) row.get("LAYOUT_ID");
                        dobj = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
                        row = dobj.getFirstRow("ADSLayoutTabs");
                        tabID = (Long) row.get("TAB_ID");
                    }
                    // The session must hold ERP_AUTH_OBJ and AAA_LOGIN_ID before any container
                    // data is built. loadComponent sets the same two keys.
                    ERPAuthObject authObject = new ERPAuthObject(roleId);
                    request.getSession().setAttribute("ERP_AUTH_OBJ", authObject);
                    request.getSession().setAttribute("AAA_LOGIN_ID", loginId);
                }
            } catch (Exception e) {
                // Error response: a custom service-unavailable container that carries an
                // unresolved message key and the product name.
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                // The null check is needed because exceptions such as NullPointerException can
                // have no message.
                if (e.getMessage() != null && e.getMessage().contains("disabled")) {
                    data.put("ERROR_MESSAGE", "ads.restapi.error.user_is_disabled");
                } else {
                    data.put("ERROR_MESSAGE", "ads.restapi.error.no_user_found");
                }
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("CONTAINER_NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }

            // params must be valid JSON text. If it is missing or invalid, the exception reaches
            // the outer catch, which returns null without writing anything.
            JSONObject params = new JSONObject(request.getParameter("params"));
            params.put("tabId", tabID);
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            LayoutBean layout = new LayoutBean();

            // DATA holds an array of arrays of container objects, which the loop below walks two
            // levels deep.
            JSONObject adsLHSContainers = layout.getTabContainerDetails(tabID, rb, false, request);
            JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");

            // Every container gets an empty MENUS array and is marked not customizable. If one
            // inner array fails, the error is printed and the remaining arrays are still
            // processed.
            for (int i = 0; i < lhsContainersData.length(); i++) {
                try {
                    JSONArray containers = lhsContainersData.getJSONArray(i);
                    for (int j = 0; j < containers.length(); j++) {
                        JSONObject containerData = containers.getJSONObject(j);
                        containerData.put("MENUS", new JSONArray());
                        containerData.put("IS_CUSTOMIZABLE", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Repeats the ID lookups from the auth block, using the resolved domainName.
            Long userId = AuthUtil.getUserId(userName, domainName);
            Long loginId = CommonUtil.getLoginId(userId, domainName);
            // Each delegated organization becomes a JSON object with at least the OrgId and
            // OrgName keys read below.
            JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getDelegatedOrgDetails(loginId));
            JSONArray organizations = new JSONArray();
            String currentDomain = null;
            // The first organization's domain becomes the preselected value. Each organization
            // becomes an option: SERVER_VALUE is its domain and CLIENT_VALUE is its display name.
            // For example, orgs with OrgId 5 and then 7 make the domain of org 5 current.
            for (int i = 0; i < orgDetails.length(); i++) {
                if (i == 0) {
                    currentDomain = DomainUtil.getDominByOrgId(orgDetails.getJSONObject(i).getLong("OrgId"));
                }
                JSONObject org1 = new JSONObject();
                org1.put("SERVER_VALUE", DomainUtil.getDominByOrgId(orgDetails.getJSONObject(i).getLong("OrgId")));
                org1.put("CLIENT_VALUE", orgDetails.getJSONObject(i).get("OrgName"));
                organizations.put(org1);
            }

            JSONObject lhsHeader = new JSONObject();
            JSONObject lhsHeaderData = new JSONObject();
            // Even when organizations exist, a null domain for the first one leads to the
            // "organization not configured" response.
            if (organizations.length() > 0 && currentDomain != null) {
                lhsHeaderData.put("domainList", organizations);
                lhsHeaderData.put("label", rb.getString("erp.dashboard.select_org_caption"));
                lhsHeaderData.put("currentDomain", currentDomain);
                lhsHeader.put("data", lhsHeaderData);
                lhsHeader.put("component", "domain-selection");
                adsLHSContainers.put("HEADER", lhsHeader);
                // The success path sends the whole container object, with HEADER added, through
                // JsonResponse.
                JsonResponse.getInstance().sendResponse(response, adsLHSContainers.toString());
                return null;
            } else {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("ERROR_MESSAGE", "ads.error.organization.not.configured");
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("CONTAINER_NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                JsonResponse.getInstance().sendResponse(response, componentModel.toString());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when it has written a JSON response, "null" when it has written a fallback or
     * failed, and otherwise a forward name: "unavailable" or the component's NAME. A caller can
     * use a non-null return to decide whether to forward.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long tabID = 1L;
            // "unavailable" is returned when the component is empty, has no data, or has no NAME
            // for the forward path.
            String forward = "unavailable";
            JSONObject params = new JSONObject(request.getParameter("params"));
            // isIntegrated tells the data provider it is serving this integrated request. The
            // generator gets the same flag on the data model below.
            params.put("isIntegrated", true);
            // These defaults are always replaced by values from the auth object, because an auth
            // failure returns before they are read.
            boolean isdelegatedOrganization = true;
            boolean isExchangeSelect = true;
            ArrayList delegatedDashboards = new ArrayList();
            String userName = request.getParameter("userName");
            String domainFlatName = request.getParameter("domainName");
            String isProductUser = request.getParameter("isProductUser");
            // An explicit locale in params takes priority over the request's locale when choosing
            // the bundle.
            ADSResourceBundle rb = params.has("locale") ?
                    I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) :
                    I18N.getInstance().getBundle(request);
            Long loginId = null;
            try {
                if ("true".equalsIgnoreCase(isProductUser)) {
                    domainFlatName = CommonUtil.getApplicationDomainName();
                } else {
                    try {
                        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainFlatName);
                        if (domainDetails.has("DOMAIN_NAME")) {
                            domainFlatName = EMPADAuthenticator.getAAALoginDomainName(userName,
                                    domainDetails.optString("DOMAIN_NAME", null),
                                    domainDetails.optString("DOMAIN_DNS_NAME", null),
                                    domainDetails.optString("DOMAIN_FLAT_NAME", null));
                        }
                    } catch (Exception e) {
                        try {
                            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                            Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"),
                                    domainFlatName.toUpperCase(), QueryConstants.EQUAL, false);
                            c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainFlatName, QueryConstants.EQUAL, false));
                            DataObject dao = per.get("Domains", c);
                            Row rw = dao.getRow("Domains");
                            domainFlatName = EMPADAuthenticator.getAAALoginDomainName(userName,
                                    (String) rw.get("DOMAIN_NAME"),
                                    (String) rw.get("DOMAIN_NAME"),
                                    (String) rw.get("DOMAIN_NETBIOS_NAME"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                Long userId = AuthUtil.getUserId(userName, domainFlatName);
                loginId = CommonUtil.getLoginId(userId, domainFlatName);
                Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
                if (((String) userMap.get("STATUS")).equalsIgnoreCase("DISABLED")) {
                    throw new Exception("User is disabled");
                } else {
                    Long roleId = (Long) userMap.get("ROLE_ID");
                    // ADS_ROLE_ID is converted through its string form, so any numeric or string
                    // value that prints as a long is accepted.
                    Long adsRoleId = Long.parseLong(userMap.get("ADS_ROLE_ID").toString());
                    // Unlike loadContainers, only the system parameter switches to the log360 role
                    // and tab here; the role name is not checked.
                    if (com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) {
                        String log360Role = "log360";
                        roleId = UserHandler.getRoleId(log360Role);
                        DataObject dobj = CommonUtil.getPersistence().get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "admp.home.layout.name.log360.default_layout", QueryConstants.EQUAL));
                        Row row = dobj.getFirstRow("ADSLayout");
                        Long layoutId = (Long) row.get("LAYOUT_ID");
                        dobj = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
                        row = dobj.getFirstRow("ADSLayoutTabs");
                        tabID = (Long) row.get("TAB_ID");
                    }
                    ERPAuthObject authObject = new ERPAuthObject(roleId);
                    // These calls fill the auth object with the role's delegated home dashboards
                    // and the login's delegated organizations. Together with the exchange-server
                    // action check, they decide the container permission test further down.
                    authObject.setDelgatedHomeDashboards(adsRoleId);
                    authObject.setDelgatedOrganizations(loginId);
                    isdelegatedOrganization = authObject.getDelgatedOrganizations().size() > 0;
                    isExchangeSelect = HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_SERVER", adsRoleId);
                    delegatedDashboards = authObject.getDelgatedHomeDashboards();
                    request.getSession().setAttribute("ERP_AUTH_OBJ", authObject);
                    request.getSession().setAttribute("AAA_LOGIN_ID", loginId);
                }
            } catch (Exception e) {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                // A disabled user gets the raw message key. Other failures get the text resolved
                // from the bundle.
                if (e.getMessage().contains("disabled")) {
                    data.put("COMPONENT_ERROR_MESSAGE", "ads.restapi.error.user_is_disabled");
                } else {
                    data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.restapi.error.no_user_found"));
                    // Framework dashboard requests expect only an error code, not a component
                    // model.
                    if (params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("ERROR_CODE", "00000004");
                        CommonUtil.setResponseText(response, responseObject.toString());
                        return null;
                    }
                }
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);

                // componentModel never contains TABS at this point, so TABS is always written as
                // false.
                if (!componentModel.has("TABS")) {
                    componentModel.put("TABS", false);
                }
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }

            // With no delegated organizations, framework requests get an error code and other
            // requests get a service-unavailable component.
            JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getDelegatedOrgDetails(loginId));
            if (orgDetails.length() == 0) {
                if (params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
                    CommonUtil.setResponseText(response, new JSONObject().put("ERROR_CODE", "0000009").toString());
                    return null;
                } else {
                    JSONObject componentModel = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.error.organization.not.configured"));
                    data.put("PRODUCT_NAME", CommonUtil.getProductName());
                    componentModel.put("NAME", "service-unavailable");
                    componentModel.put("IS_CUSTOM", true);
                    componentModel.put("DATA", data);
                    CommonUtil.setResponseText(response, componentModel.toString());
                    return null;
                }

            }
            // The layout tag defaults to the tab ID, and it keeps the request params. It is stored
            // on the request so later code can reach it.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : tabID;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            JSONObject containerComponent;
            Long conId;
            boolean isFwDashboardRequest=params.optBoolean("isFwDashboardRequest", Boolean.FALSE);
            // Framework dashboard requests name the component by MAPPING_KEY and skip the
            // container permission check used in the else branch.
            if (isFwDashboardRequest) {
                String mappingKey = params.getString("MAPPING_KEY");
                Long componentId;
                try {
                    // A numeric key is taken as the component ID itself. For example, "1234" gives
                    // 1234. Any other key is resolved through the mapping table below.
                    componentId = Long.parseLong(mappingKey);
                } catch (NumberFormatException e) {
                    // The lookup runs while the lock is held, so two concurrent misses on the same
                    // key resolve it only once. Other cache users wait meanwhile.
                    synchronized (UVHCOMPONENTPATTERN_CACHE) {
                        if (UVHCOMPONENTPATTERN_CACHE.containsKey(mappingKey)) {
                            componentId = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
                        } else {
                            componentId = Long.valueOf(com.calvodex.ads.fw.common.util.CommonUtil.getMappedValueFromMappingKey(mappingKey));
                            UVHCOMPONENTPATTERN_CACHE.put(mappingKey, componentId);
                        }
                    }
                }
                // In limited-feature mode the allowed set is refilled from the mapping table
                // before each check. A component outside the set gets error code 00000015.
                if (com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) {
                    // The return value is not needed: the method adds to
                    // DashboardUtil.ALLOWED_COMPONENTS_IN_LIMITED_FEATURE in place.
                    getComponentsSupportedByLimitedFeature();
                    if(!DashboardUtil.ALLOWED_COMPONENTS_IN_LIMITED_FEATURE.contains(componentId)){
                        JSONObject responseData=new JSONObject();
                        responseData.put("ERROR_CODE", "00000015");
                        CommonUtil.setResponseText(response, responseData.toString());
                        return null;
                    }
                }

                containerComponent = new LayoutBean(request).getComponentDetails(componentId);
            } else {
                // A missing or non-numeric containerId throws NumberFormatException, which the
                // outer catch turns into "null".
                conId = Long.parseLong(params.optString("containerId"));
                // The container is shown only if the user has at least one delegated organization,
                // has the HOME_EXCHANGE_SERVER action, and has the container among their delegated
                // home dashboards.
                if (isdelegatedOrganization && isExchangeSelect && delegatedDashboards.contains(conId)) {
                    containerComponent = new LayoutBean(request).getContainerComponent(conId);
                } else {
                    JSONObject componentModel = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.error.organization.no_permission"));
                    data.put("PRODUCT_NAME", CommonUtil.getProductName());
                    componentModel.put("NAME", "service-unavailable");
                    componentModel.put("IS_CUSTOM", true);
                    componentModel.put("DATA", data);

                    CommonUtil.setResponseText(response, componentModel.toString());
                    return null;
                }
            }


            // The component IDs are copied into params before the provider runs, because the
            // provider only receives request and params.
            if (containerComponent.has("COMPONENT_ID")) {
                params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                params.put("COMP_ID", containerComponent.getLong("COMP_ID"));
            }
            // An empty component object means the lookup found nothing, so the request is
            // forwarded to the "unavailable" view.
            if (containerComponent.length() == 0) {
                LOGGER.log(Level.INFO, "Error in  getting containerComponent");
                return forward;
            }
            // Every component must name a data provider; if it does not, getString throws and the
            // outer catch returns "null".
            String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
            if (params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
                // The duration parameter selects a calendar range, with 0 when it is absent. Its
                // start and end are then formatted in the server's default time zone as FROM and
                // TO strings such as "2000-01-01 00:00:00".
                CalendarRangeOffset.DateRange dateRange=CalendarRangeOffset.getCalendarRangeOffset(params.optLong("duration")).getDateRange();
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis(dateRange.getStartTime());
                String fromTime=formatter.format(calendar.getTime());
                calendar.setTimeInMillis(dateRange.getEndTime());
                String toTime=formatter.format(calendar.getTime());
                params.put("FROM", fromTime);
                params.put("TO", toTime);
            }
            if (containerComponent.has("COMPONENT_ID")) {
                params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                params.put("componentName", containerComponent.getString("COMPONENT_NAME"));
            }

            // The provider class must have a public no-argument constructor and implement
            // ComponentDataProvider, or the cast or the reflective call throws into the outer
            // catch.
            Class classToInvoke = Class.forName(dataProvider);
            ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
            JSONObject dataModel = componentDataProvider.getDataModel(request, params);



            // Framework requests that receive RAW_DATA get it unchanged, with no availability
            // check and no generator.
            if (isFwDashboardRequest
                    && dataModel.has("RAW_DATA") ) {
                CommonUtil.setResponseText(response, dataModel.toString());
                return null;
            }

            // isDataAvailable is read only after getDataModel has run on the same provider
            // instance.
            if (!componentDataProvider.isDataAvailable() ) {
                return forward;
            }


            // Components without a generator get the provider's data model as the response.
            if (!containerComponent.has("GENERATOR_CLASS")) {
                CommonUtil.setResponseText(response, dataModel.toString());
                return null;
            }
            try {
                String generator = containerComponent.getString("GENERATOR_CLASS");
                classToInvoke = Class.forName(generator);
                dataModel.put("isIntegrated", true);
                // A provider that reports a dependency error gets a fixed-height no-data block. It
                // uses the provider's message, or the generic no-data text when there is none.
                if (dataModel.has("dependencyError") && (Boolean) dataModel.get("dependencyError")) {
                    JSONObject responseobj = new JSONObject();
                    responseobj.put("NAME", "html-component");
                    responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + dataModel.optString("dependencyErrorMsg", rb.getString("erp.report.common.graph_no_data_available")) + "</span></p></div>");
                    CommonUtil.setResponseText(response, responseobj.toString());
                    return "null";
                }
                ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
                // The generator receives the framework flag on the data model, because generate
                // only gets the data model and the bundle.
                dataModel.put("isFwDashboardRequest", isFwDashboardRequest);
                JSONObject componentModel = componentGenerator.generate(dataModel, rb);
                if (isFwDashboardRequest
                        && componentModel.has("RAW_DATA") ) {
                    CommonUtil.setResponseText(response, componentModel.toString());
                    return null;
                }

                // Any graph type other than JSON is rendered by a view: both models go on the
                // request and the container's NAME is returned as the forward target. Without
                // NAME, the result is "unavailable".
                if (componentModel.has("GRAPH_COMPONENT_TYPE") && !componentModel.optString("GRAPH_COMPONENT_TYPE", null).equalsIgnoreCase("JSON")) {
                    if (containerComponent.has("NAME")) {
                        request.setAttribute("COMPONENT_MODEL", componentModel);
                        request.setAttribute("DATA_MODEL", dataModel);
                        forward = containerComponent.optString("NAME", null);
                    }
                    return forward;
                }
                // Two pie charts side by side: one built from the sent data (dataNo, yAxisNo,
                // titleNo) and one from the received data (dataVol, yAxisVol, titleVol). Both
                // share the same chart and plotOptions objects.
                if (componentModel.has("HAS_MULTIPLE_GRAPH_DATA") && componentModel.getBoolean("HAS_MULTIPLE_GRAPH_DATA")) {
                    JSONObject noGraph = new JSONObject();
                    JSONObject volGraph = new JSONObject();
                    noGraph.put("HTMLData", dataModel.optString("reportData_Sent", null));
                    volGraph.put("HTMLData", dataModel.optString("reportData_Rcvd", null));
                    JSONObject chart = new JSONObject();
                    chart.put("type", "pie");
                    chart.put("backgroundColor", "#ffffff");
                    chart.put("height", 370);
                    noGraph.put("chart", chart);
                    volGraph.put("chart", chart);
                    JSONObject plotOptions = getPlotOptions(componentModel, "pie");
                    noGraph.put("plotOptions", plotOptions);
                    volGraph.put("plotOptions", plotOptions);
                    JSONArray seriesNo = componentModel.getJSONObject("dataNo").getJSONArray("columns");
                    JSONArray seriesVol = componentModel.getJSONObject("dataVol").getJSONArray("columns");
                    // The "No" chart gets its series only if hasData passes. The "Vol" chart is
                    // filled when either series has data, so charts are sent whenever at least one
                    // side has data. For example, empty No data and non-empty Vol data gives
                    // false, then true, and both chart objects are sent with only Vol populated.
                    Boolean hasGraphData = true;
                    if (hasData(seriesNo)) {
                        noGraph.put("series", seriesNo);
                        noGraph.put("xAxis", componentModel.getJSONObject("xAxis"));
                        noGraph.put("yAxis", componentModel.getJSONObject("yAxisNo"));
                        noGraph.put("credits", componentModel.getJSONObject("credits"));
                        noGraph.put("legend", componentModel.getJSONObject("legend"));
                        noGraph.put("title", componentModel.optString("titleNo", null));
                        noGraph.put("COMPONENT_STYLE", (new JSONObject()).put("width", "50%").put("float", "left"));
                    } else {
                        hasGraphData = false;
                    }
                    if (hasData(seriesVol) || hasGraphData) {
                        volGraph.put("series", seriesVol);
                        volGraph.put("xAxis", componentModel.getJSONObject("xAxis"));
                        volGraph.put("yAxis", componentModel.getJSONObject("yAxisVol"));
                        volGraph.put("credits", componentModel.getJSONObject("credits"));
                        volGraph.put("legend", componentModel.getJSONObject("legend"));
                        volGraph.put("title", componentModel.optString("titleVol", null));
                        volGraph.put("COMPONENT_STYLE", (new JSONObject()).put("width", "50%").put("float", "left"));
                        hasGraphData = true;
                    }
                    // When neither series has data, a single no-data HTML block replaces both
                    // charts.
                    JSONObject responseobj = new JSONObject();
                    if (hasGraphData) {
                        JSONArray graphs = new JSONArray();
                        responseobj.put("responseType", "JSON");
                        responseobj.put("NAME", "chart-component");
                        graphs.put(noGraph);
                        graphs.put(volGraph);
                        responseobj.put("DATA", graphs);
                    } else {
                        responseobj.put("NAME", "html-component");
                        responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("erp.report.common.graph_no_data_available") + "</span></p></div>");
                    }
                    CommonUtil.setResponseText(response, responseobj.toString());
                    return "null";
                }
                // A model without DATA is reshaped for the chart component: data.columns becomes
                // series, the chart gets a white background and a height of 330, and plot options
                // are added. A model that already has DATA is sent as is.
                JSONObject responseobj = new JSONObject();
                if (!componentModel.has("DATA")) {
                    JSONObject data = (JSONObject) componentModel.get("data");
                    JSONArray series = (JSONArray) data.get("columns");
                    JSONObject chart = (JSONObject) componentModel.get("chart");
                    chart.put("backgroundColor", "#ffffff");
                    // chartType is captured before a bar chart is renamed to column, so
                    // getPlotOptions still receives "bar".
                    String chartType = (String) chart.get("type");
                    if (chartType.equals("bar")) {
                        chart.put("type", "column");
                    }
                    chart.put("height", 330);
                    // hasData also strips "colors" from the first series, so this call changes the
                    // series that is then sent.
                    if (!hasData(series)) {
                        responseobj.put("NAME", "html-component");
                        responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("erp.report.common.graph_no_data_available") + "</span></p></div>");
                    } else {
                        componentModel.put("series", series);
                        componentModel.put("plotOptions", getPlotOptions(componentModel, chartType));
                        componentModel.put("chart", chart);
                        // data is removed because its columns now live under series.
                        componentModel.remove("data");
                        responseobj.put("DATA", componentModel);
                        responseobj.put("responseType", "JSON");
                        responseobj.put("NAME", "chart-component");
                    }
                    CommonUtil.setResponseText(response, responseobj.toString());
                    return "null";
                } else {
                    CommonUtil.setResponseText(response, componentModel.toString());
                    return null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error in Generating the Component", e);
                return "null";
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error While generating the Component");
            return "null";
        }
    }

    /**
     * Builds the plot options in this order of precedence: the model's own plotOptions object,
     * which is reused and changed in place; stacked options when isStackGraph is the string
     * "true"; otherwise clickable series filling 100% of the size. In the last two cases, a
     * pointWidth of "true" sets a fixed bar width of 30. For pie charts the pie entry is always
     * replaced with labelled slices at 50% size.
     */
    private JSONObject getPlotOptions(JSONObject componentModel, String chartType) throws JSONException {
        JSONObject plotOptions = new JSONObject();
        JSONObject plotSeries = new JSONObject();
        if (componentModel.has("plotOptions")) {
            plotOptions = (JSONObject) componentModel.get("plotOptions");
        } else if (componentModel.has("isStackGraph") && componentModel.optString("isStackGraph", null).equalsIgnoreCase("true")) {
            plotSeries.put("stacking", "normal");
            if (componentModel.has("pointWidth") && componentModel.optString("pointWidth", null).equalsIgnoreCase("true")) {
                plotSeries.put("pointWidth", 30);
            }
            plotOptions.put("series", plotSeries);
        } else {
            plotSeries.put("cursor", "pointer");
            if (componentModel.has("pointWidth") && componentModel.optString("pointWidth", null).equalsIgnoreCase("true")) {
                plotSeries.put("pointWidth", 30);
            }
            plotOptions.put("series", plotSeries);
            plotOptions.put("size", "100%");
        }
        if (chartType.equals("pie")) {
            JSONObject dataLabels = new JSONObject();
            JSONObject pie = new JSONObject();
            dataLabels.put("enabled", true);
            pie.put("dataLabels", dataLabels);
            pie.put("size", "50%");
            plotOptions.put("pie", pie);
        }

        return plotOptions;
    }

    /**
     * False for a null or empty series array, and false when the first element of the first
     * series' data is null or missing. For example, [{data:[null,4]}] and [{data:[]}] both give
     * false, while [{data:[3]}] gives true. A first series without a data key throws
     * JSONException. It also removes "colors" from the first series as a side effect.
     */
    private Boolean hasData(JSONArray series) throws JSONException {
        Boolean hasData = true;
        if (series != null && series.length() > 0) {
            JSONObject seriesObj = (JSONObject) series.get(0);
            JSONArray seriesData = (JSONArray) seriesObj.get("data");
            seriesObj.remove("colors");
            if (seriesData.isNull(0)) {
                hasData = false;
            }
        } else {
            hasData = false;
        }
        return hasData;
    }

    /**
     * Each map becomes one JSON object with the same keys. On any exception, including a null
     * list, the error is logged and the objects built so far are returned, so a failure can yield
     * a partial or empty array.
     */
    private JSONArray convertToJSONArray(List<Map<String, Object>> list) {
        JSONArray result = new JSONArray();
        try {
            for (Map<String, Object> map : list) {
                JSONObject obj = new JSONObject();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    obj.put(key, value);
                }
                result.put(obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Builds the list of widgets that can be added, keyed by component ID. A component of the
     * requested MODULE_PLACEHOLDER is included only if it is not in USED_WIDGETS and it does sit
     * in a container on the user's lowest-priority tab. The check uses all configured
     * organizations, not delegated ones, and when there are none it writes plain localized text
     * instead of JSON.
     */
    public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getOrgDetails());
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            if (orgDetails.length() == 0) {
                String data = rb.getString("ads.error.organization.not.configured");
                CommonUtil.setResponseText(response, data);
                return null;
            } else {
                JSONArray containersList = new JSONArray();
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONArray usedWidgets = new JSONArray(params.optString("USED_WIDGETS", null));
                // USED_WIDGETS holds container IDs, which are turned into component IDs here. A
                // container with no mapping becomes 0.
                Long[] usedWidgetsList = new Long[usedWidgets.length()];
                for (int i = 0; i < usedWidgets.length(); i++) {
                    usedWidgetsList[i] = getComponentId(usedWidgets.getLong(i));
                }
                LayoutBean layout = new LayoutBean();
                JSONObject layoutDataModel = layout.getLayout(params.getLong("userId"), null);
                Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
                // The container list is taken from the lowest-priority tab of the layout found for
                // the given userId.
                Long tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);
                Long productId = CommonUtil.getProductId();
                JSONObject unUsedWidgets = new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer", criteria);
                // Only the first component of each container is recorded. If any container has no
                // component row, the exception ends the whole request through the outer catch.
                Iterator it = dataObject.getRows("ADSTabVsContainer", criteria);
                //Gets the Used Containers from the Current User's Home page.
                while (it.hasNext()) {
                    Row containerRow = (Row) it.next();
                    long conId = (long) containerRow.get("CONTAINER_ID");
                    Criteria cri = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", cri);
                    Row row = dataObj.getFirstRow("ADSContainerVsComponent");
                    long comId = (long) row.get("COMPONENT_ID");
                    containersList.put(comId);
                }
                Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"), params.getLong("MODULE_PLACEHOLDER"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), usedWidgetsList, QueryConstants.NOT_IN));
                DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", c);
                Iterator i = dO.getRows("ADSModuleVsComponent", c);
                while (i.hasNext()) {
                    try {
                        Row r = (Row) i.next();
                        JSONObject widgetDetails = new JSONObject();
                        JSONObject componentDetails = new JSONObject();
                        // The display name is localized from its key. It is overwritten below by
                        // the localized container name when the container row is found.
                        componentDetails.put("COMPONENT_DISPLAY_NAME", rb.getString(String.valueOf(r.get("COMPONENT_DISPLAY_NAME"))));
                        Long cmpId = (Long) r.get("COMPONENT_ID");
                        componentDetails.put("COMPONENT_ID", cmpId);
                        componentDetails.put("PRODUCT_ID", productId);
                        Boolean isAvailable = false;
                        for (int j = 0; j < containersList.length(); j++) {
                            if (cmpId.equals(containersList.getLong(j))) {
                                isAvailable = true;
                                break;
                            }
                        }
                        if (isAvailable) {
                            // The component is mapped back to the first container that holds it,
                            // which is 0 when none is found.
                            long containerId = getContainerId(cmpId);
                            Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                            DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers", cri);
                            Row row = dataObj.getFirstRow("ADSLayoutContainers");
                            JSONObject containerDetails = new JSONObject();
                            List<String> columns = row.getColumns();
                            // Copies every column of the container row. CONTAINER_NAME is
                            // localized and also becomes the component's display name.
                            for (String col : columns) {
                                if (!col.equals("CONTAINER_NAME")) {
                                    containerDetails.put(col, row.get(col));
                                } else {
                                    containerDetails.put(col, rb.getString((String) row.get(col)));
                                    componentDetails.put("COMPONENT_DISPLAY_NAME", rb.getString((String) row.get(col)));
                                }
                            }
                            containerDetails.put("PRODUCT_ID", productId);
                            containerDetails.put("PRODUCT_TYPE", 2L);
                            JSONObject conOptions = layout.getContainerOptions(containerId);
                            widgetDetails.put("COMPONENTDETAILS", componentDetails);
                            widgetDetails.put("CONTAINERDETAILS", containerDetails);
                            widgetDetails.put("CONTAINEROPTIONS", conOptions);
                            // Keying by the component ID string means each component appears once,
                            // even if several module rows list it.
                            unUsedWidgets.put(String.valueOf(cmpId), widgetDetails);
                        }

                    } catch (Exception exp) {
                        LOGGER.log(Level.INFO, "");
                    }
                }
                CommonUtil.setResponseText(response, unUsedWidgets.toString());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the CONTAINER_ID of the first ADSContainerVsComponent row for the component, or 0
     * when there is no row or the query fails.
     */
    public long getContainerId(long componentId) {
        long containerId = 0L;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
            Row r = dataObj.getFirstRow("ADSContainerVsComponent");
            containerId = (Long) r.get("CONTAINER_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return containerId;
    }

    /**
     * Returns the COMPONENT_ID of the first ADSContainerVsComponent row for the container, or 0
     * when there is no row or the query fails. getUnusedWidgetDetails relies on this 0 for
     * unmapped containers.
     */
    public long getComponentId(long containerId) {
        long componentId = 0L;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
            Row r = dataObj.getFirstRow("ADSContainerVsComponent");
            componentId = (Long) r.get("COMPONENT_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return componentId;
    }


    /**
     * Resolves the user the same way as loadContainers, but without the status check or any
     * session changes, then sends only the organization selector header. It adds PRODUCT_TYPE and
     * uses a different label key.
     */
    public String getHeaderDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            // params is parsed only to reject a request whose params is not valid JSON; the outer
            // catch then prints the error and null is returned.
            new JSONObject(request.getParameter("params"));
            String userName = request.getParameter("userName");
            String isProductUser = request.getParameter("isProductUser");
            String domainName = request.getParameter("domainName");
            Long loginId = null;
            try {
                if ("true".equalsIgnoreCase(isProductUser)) {
                    domainName = CommonUtil.getApplicationDomainName();
                } else {
                    try {
                        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                        if (domainDetails.has("DOMAIN_NAME")) {
                            domainName = EMPADAuthenticator.getAAALoginDomainName(userName, domainDetails.optString("DOMAIN_NAME", null), domainDetails.optString("DOMAIN_DNS_NAME", null), domainDetails.optString("DOMAIN_FLAT_NAME", null));
                        }

                    } catch (Exception e) {
                        try {
                            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                            Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), QueryConstants.EQUAL, false);
                            c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                            DataObject dao = per.get("Domains", c);
                            Row rw = dao.getRow("Domains");
                            domainName = EMPADAuthenticator.getAAALoginDomainName(userName, (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                Long userId = AuthUtil.getUserId(userName, domainName);
                loginId = CommonUtil.getLoginId(userId, domainName);
            } catch (Exception e) {
                // The message key sent depends on whether the failure message mentions "disabled".
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                if (e.getMessage().contains("disabled")) {
                    data.put("ERROR_MESSAGE", "ads.restapi.error.user_is_disabled");
                } else {
                    data.put("ERROR_MESSAGE", "ads.restapi.error.no_user_found");
                }
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("CONTAINER_NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }
                // Same organization-to-option conversion as in loadContainers: the first
                // organization's domain is preselected.
                JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getDelegatedOrgDetails(loginId));
                JSONArray organizations = new JSONArray();
                JSONObject lhsHeader = new JSONObject();
                JSONObject lhsHeaderData = new JSONObject();
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                String currentDomain = null;
                for (int i=0;i<orgDetails.length();i++){
                    if (i==0){
                        currentDomain=DomainUtil.getDominByOrgId(orgDetails.getJSONObject(i).getLong("OrgId"));
                    }
                    JSONObject org = new JSONObject();
                    org.put("SERVER_VALUE", DomainUtil.getDominByOrgId(orgDetails.getJSONObject(i).getLong("OrgId")));
                    org.put("CLIENT_VALUE", orgDetails.getJSONObject(i).get("OrgName"));
                    organizations.put(org);
                }

                if (organizations.length() > 0 && currentDomain != null) {
                    lhsHeaderData.put("domainList", organizations);
                    lhsHeaderData.put("PRODUCT_TYPE", 2L);
                    lhsHeaderData.put("label", rb.getString("erp.report.common.text_organization"));
                    lhsHeaderData.put("currentDomain", currentDomain);
                    lhsHeader.put("data", lhsHeaderData);
                    lhsHeader.put("component", "domain-selection");
                    JsonResponse.getInstance().sendResponse(response, lhsHeader.toString());
                } else {
                    JSONObject componentModel = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("ERROR_MESSAGE", "ads.error.organization.not.configured");
                    data.put("PRODUCT_NAME", CommonUtil.getProductName());
                    componentModel.put("CONTAINER_NAME", "service-unavailable");
                    componentModel.put("IS_CUSTOM", true);
                    componentModel.put("DATA", data);
                    CommonUtil.setResponseText(response, componentModel.toString());
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            // Always returns null, whether the response succeeded, failed or was never written.
            return null;
    }

    /**
     * Translates the REQUIRED_MODULES keys into layout module names, fetches the widgets of those
     * modules, and lets DashboardUtil adjust their parameters. It sends them together with a copy
     * of the mapping-key cache, so the client can see the component IDs already resolved for each
     * key.
     */
    public String getAllWidgets(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
            JSONArray allowedModuleKeys = (JSONArray) new JSONObject(request.getParameter("params")).get("REQUIRED_MODULES");
            Criteria customizableCriteria= new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), DashboardUtil.getEquivalentModuleNames(allowedModuleKeys).toArray(), QueryConstants.IN);
            JSONObject widgetResponse = WidgetOptions.getWidgetsBasedOnCriteria(customizableCriteria,resourceBundle);
            JSONObject lhsComponents=widgetResponse.getJSONObject("LHS_COMPONENTS");
            DashboardUtil.modifyWidgetParams(lhsComponents);
            JSONObject responseObject = new JSONObject();
            responseObject.put("LHS_COMPONENTS", lhsComponents);
            // The copy is made under the same lock that writers use, so the map cannot change
            // while its entries are copied.
            synchronized (UVHCOMPONENTPATTERN_CACHE) {
                responseObject.put("UVHCOMPONENT_CACHE", new JSONObject(UVHCOMPONENTPATTERN_CACHE));
            }
            CommonUtil.setResponseText(response, responseObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the data provider class of the summary table module that corresponds
     * to the given dashboard graph module, or null if there is none.
     */
    public static String getSummaryEquivalentDataProvider(String moduleName) {
        String dashboardDataProviderClass = null;
        Criteria summaryGraphCriteria = null;
        try {
            // Only dashboardGraphExchange has a summary equivalent; any other name returns null
            // right away. A null moduleName throws inside the switch and also ends in null.
            switch (moduleName) {
                case "dashboardGraphExchange":
                    summaryGraphCriteria = new Criteria(
                            Column.getColumn("ADSLayoutModules", "NAME"),
                            "dashboardTableExchange",
                            QueryConstants.EQUAL
                    );
                    // Every ADSLayoutModules row is loaded, then the matching row is picked in
                    // memory by the criteria. If no row matches, the resulting exception is caught
                    // and null is returned.
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModules"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    Row eqsummaryModuleRow = dataObject.getRow("ADSLayoutModules", summaryGraphCriteria);
                    dashboardDataProviderClass = (String) eqsummaryModuleRow.get("DATA_PROVIDER_CLASS");
                    break;
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dashboardDataProviderClass;
    }


    /**
     * Resolves each allowed widget key in the limited-feature list to a component ID, using the
     * shared cache, and adds it to the shared allowed set in DashboardUtil. It returns that same
     * set. Calls only ever add IDs, and an exception on any row stops the remaining rows while
     * keeping what was already added.
     */
    public static HashSet<Long> getComponentsSupportedByLimitedFeature(){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSKeyMapper", "UNIQUE_NAME"), DashboardUtil.ALLOWED_WIDGETS_KEYS_IN_LIMITED_FEATURE.toArray(), QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSKeyMapper", criteria);
            // When none of the keys exist in ADSKeyMapper, the set is returned unchanged.
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("ADSKeyMapper");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    // The -1 start value is always replaced inside the lock before it is added to
                    // the set.
                    Long componentId = -1L;
                    String mappingKey = (String) row.get("UNIQUE_NAME");
                    // Uses the same lock and the same resolve-once-and-cache steps as
                    // loadComponent, so both methods share resolved keys.
                    synchronized (UVHCOMPONENTPATTERN_CACHE) {
                        if (UVHCOMPONENTPATTERN_CACHE.containsKey(mappingKey)) {
                            componentId = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
                        } else {
                            componentId = Long.valueOf(com.calvodex.ads.fw.common.util.CommonUtil.getMappedValueFromMappingKey(mappingKey));
                            UVHCOMPONENTPATTERN_CACHE.put(mappingKey, componentId);
                        }
                    }
                    DashboardUtil.ALLOWED_COMPONENTS_IN_LIMITED_FEATURE.add(componentId);
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return DashboardUtil.ALLOWED_COMPONENTS_IN_LIMITED_FEATURE ;
    }
}
