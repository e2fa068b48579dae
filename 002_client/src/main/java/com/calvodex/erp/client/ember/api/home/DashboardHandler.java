/*
 * Serves the home dashboard's HTTP actions. Each public method parses a JSON string from a request
 * parameter ("queryParams" or "params") and works with the layout framework or persistence. It
 * then either writes a JSON body or returns a view name for page rendering. The layout and
 * component loaders branch on an isEmber flag: Ember callers get JSON written straight to the
 * response and a null return, while other callers get request attributes and a forward name such
 * as "layout" or "layoutflat". Monitoring methods assemble tabs, object pickers (getLayoutOptions
 * with getArrayObjects) and configuration links. The two pin methods build a group of linked rows
 * in one DataObject and persist them with a single add call. The session's "ERP_AUTH_OBJ" entry
 * supplies the delegated forests, tenants, dashboards and categories these methods filter on.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ContainerComponent;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.exception.DashboardDependencyHandler;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.monitor.monitoring.ReportMonitorDashboard;
import com.calvodex.erp.server.popup.datasource.DAGDataSource;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ServiceUtil;
import com.calvodex.skype.server.util.SkypeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton handler reached through getInstance. Instance methods keep all request data in local
 * variables, so one shared instance can serve concurrent requests.
 */
public class DashboardHandler extends LayoutAPI {

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so that another thread
	 * never observes a reference to a partly constructed instance.
	 */
	private static volatile DashboardHandler instance = null;
	/**
	 * Logger used by getDashboardData. The layout and component methods log through the separate
	 * "out" logger instead.
	 */
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Starts at 1. The methods shown read the login id from AuthUtil into locals rather than from
	 * this field.
	 */
	public static Long loginId=1l;

    /**
     * Private, so getInstance is the only way to obtain a handler.
     */
    private DashboardHandler() {
        super();
    }

    /**
     * The first null check avoids taking the lock once the instance exists. The second check, made
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static DashboardHandler getInstance() {
        if (instance == null) {
            synchronized (DashboardHandler.class) {
                if (instance == null) {
                    instance = new DashboardHandler();
                }
            }
        }
        return instance;
    }
    
    /**
     * Logger on the "ADSLayoutLogger" channel, used by the layout, container, component and widget
     * methods.
     */
    static Logger out = Logger.getLogger("ADSLayoutLogger");
    
    /**
     * Builds the initial dashboard model: delegated org list, Skype forest details, user id,
     * display locale and three configuration flags. The org list and forest details each have
     * their own try, so a failure in one only drops that key and the rest is still sent. A failure
     * anywhere else sends no body and sets status 500.
     */
    public void getDashboardData(HttpServletRequest request, HttpServletResponse response ) throws Exception{
        JSONObject dataModel = new JSONObject();
        JSONObject queryObject = null;
        try{
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // A missing or non-JSON queryParams throws here, and the outer catch then answers with
            // 500.
            queryObject = new JSONObject(request.getParameter("queryParams"));
            HttpSession session = request.getSession();
            // The authenticated session object. If the session has no such attribute, the later
            // calls on it throw and the request ends in the 500 path.
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            Long loginid = AuthUtil.getUserCredential().getLoginId();
            ArrayList delgatedForests = authObject.getDelgatedForests();
            // IN criteria over the caller's delegated forest ids, so SkypeUtil returns details
            // only for forests this user may see.
            Criteria criteria = new Criteria(Column.getColumn("SkypeForest", "FOREST_ID"), delgatedForests.toArray(), QueryConstants.IN);
            List orgDetails =null;
             try{
                 // On failure the exception is logged at INFO and the response simply has no
                 // "orgList" key.
                 orgDetails = OrgSettingsUtil.getDelegatedOrgDetails(loginid);
                 dataModel.put("orgList", APIUtil.getInstance().listToJSONArray(orgDetails));
                }
                catch(Exception e){
                    logger.log(Level.INFO,"Exception:"+e);
                }
            try{
                 dataModel.put("skypeOrgData", SkypeUtil.getForestDetails(criteria));
            }catch(Exception e){
                logger.log(Level.INFO,"Exception:"+e);
            }
             Long i = AuthUtil.getUserCredential().getUserId();
             Long userId=i;
             // The locale is resolved in priority order. A locale stored for the user wins.
             // Otherwise the browser locale from the request is kept. For example, a null localeId
             // with a request locale of en_US sends "en_US".
             Long localeId = I18NUtil.getLocaleId(userId);
             String locale = request.getLocale().toString();
             dataModel.put("userId", userId);
             if (localeId != null) {
                 locale = I18NUtil.getLocale(localeId).toString();
             }
             // Each flag is true when the matching delegated list is non-empty. For example, an
             // empty tenant list gives isExchangeOnlineConfigured false.
             dataModel.put("isExchangeOnlineConfigured",(Boolean)(authObject.getDelegatedTenants().size()>0));
             dataModel.put("isSkypeConfigured",(Boolean)(authObject.getDelgatedForests().size()>0));
             dataModel.put("isExchangeServerConfigured",(Boolean)(authObject.getDelgatedOrganizations().size()>0));
             dataModel.put("locale", locale);
             JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        
    }catch(Exception e){
                // Only the exception's toString is logged, without a stack trace, and no body is
                // written, only the 500 status.
                logger.log(Level.INFO,"Exception:"+e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
}

    
    /**
     * Returns a view name, or null after writing JSON directly. The Ember path sends
     * LayoutBean.getLayoutDetails for the given user, layout and locale. The other path prepares a
     * LayoutTag and USER_ID for the "layout" view. Any exception is logged and the default
     * "layout" forward is returned.
     */
    public String loadLayout(HttpServletRequest request, HttpServletResponse response ){
        String forward ="layout";
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.has("isEmber") && params.getBoolean("isEmber")){    
                String userId = params.optString("userId", null);
                String locale = params.optString("locale", null);
                String layoutName = params.optString("layoutName", null);
                // Uses the explicit locale from params when it is given, otherwise the bundle
                // matching the request.
                ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
                LayoutBean layoutBean = new LayoutBean();
                // Read from the plain request parameter, not from the JSON params. A missing value
                // parses as false.
                Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
                CommonUtil.setResponseText(response, layoutBean.getLayoutDetails(userId, layoutName, rb, fillComponentData, request).toString());		
		// The null return tells the caller that the response is already written and no view should
		// be forwarded to.
		return null;
        }
        else{
        out.log(Level.INFO,"Non Ember app_fkdgb");	
            // USER_ID comes from a request parameter. If it is missing or not a number, parseLong
            // throws and the catch returns plain "layout" without the layoutTag attribute.
            request.setAttribute("USER_ID",Long.parseLong(request.getParameter("userId")));
            String layoutParams = request.getParameter("params");
            // The params value may carry HTML-escaped quotes. Each &quot; is turned back into a
            // double quote before the JSON is parsed again.
            layoutParams = layoutParams.replaceAll("&quot;", "\"");
            params = new JSONObject(layoutParams);
            // Tag id 1 is used when params name none.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;
	LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
	layoutTag.setParams(params);
	request.setAttribute("layoutTag", layoutTag);
            // A flat layout type picks the flat variant of the view. For example, "layout" becomes
            // "layoutflat".
            if (params.has("layoutType") && params.optString("layoutType", null).equals("flat")) {
                forward = forward+"flat";
            }
        }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    /**
     * Same split as loadLayout, for the containers of one tab. Ember callers receive
     * getTabContainerDetails(tabId) as JSON. Others get layoutTag and TAB_ID attributes and the
     * "lhsContainers" view. A missing tabId in the Ember branch throws, is logged, and returns the
     * default forward.
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        String forward = "lhsContainers";
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.has("isEmber") && params.getBoolean("isEmber")){                
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                LayoutBean layout = new LayoutBean();
                Long tabId = params.getLong("tabId");
                CommonUtil.setResponseText(response, layout.getTabContainerDetails(tabId, rb).toString());
		return null;
            }
            else{
                String containerParams = request.getParameter("params");
                containerParams = containerParams.replaceAll("&quot;", "\"");
                params = new JSONObject(containerParams);
                // tabId comes from a separate request parameter. It is copied into params so the
                // LayoutTag sees it, and it is also set as the TAB_ID attribute.
                params.put("tabId", Long.parseLong(request.getParameter("tabId")));
                Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;
                LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
                layoutTag.setParams(params);
                request.setAttribute("layoutTag", layoutTag);
                request.setAttribute("TAB_ID", Long.parseLong(request.getParameter("tabId")));
                // For example, layoutType "flat" turns "lhsContainers" into "lhsContainersflat".
                if (params.has("layoutType") && params.optString("layoutType", null).equals("flat")) {
                    forward = forward + "flat";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }
    
    
    /**
     * Resolves the component for one container. In the Ember branch every path returns null, and
     * only a successful provider call writes a body: {NAME, DATA}, or the generator's own JSON.
     * The non-Ember branch delegates to the static overload, which fills request attributes and
     * picks a view name.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        String forward = "unavailable"; //No I18N
        try {
            String componentParams = request.getParameter("params");
            // Unescaping happens before either branch parses, so both branches accept
            // &quot;-escaped params.
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            if(params.has("isEmber") && params.getBoolean("isEmber")){
                String status = null;
                JSONObject dataModel = new JSONObject();
                try {
                    JSONObject componentObj = new JSONObject();
                    // containerId must be a numeric string. A missing or bad value throws, is
                    // logged by the inner catch, and returns null with no body written.
                    Long conId = Long.parseLong(params.optString("containerId", null));
                    Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;
                    LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
                    layoutTag.setParams(params);
                    request.setAttribute("layoutTag", layoutTag);
                    // An empty object means no component is configured for this container.
                    JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
                    if (containerComponent.length() != 0) {
                        String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS", null);
                        out.log(Level.INFO, "dataProvider " + dataProvider);
                        if(containerComponent.has("COMPONENT_ID")){
                            // The component id is copied into params so the data provider can read
                            // it from the same object.
                            params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                        }
                        // The provider class is loaded by its stored name. It must implement
                        // ComponentDataProvider and offer a public no-argument constructor, or the
                        // exception lands in the inner catch.
                        Class classToInvoke = Class.forName(dataProvider);
                        ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
                        dataModel = componentDataProvider.getDataModel(request, params);
                        // Default front-end component name. It is replaced by "html-component"
                        // when the container also names a generator class.
                        componentObj.put("NAME", "dashboard/layout-quicklinks");
                        if (componentDataProvider.isDataAvailable()) { 
                            if (containerComponent.has("NAME")) {
                            forward = containerComponent.optString("NAME", null);
                            }                   
                            if(containerComponent.has("GENERATOR_CLASS")){	
                                componentObj.put("NAME", "html-component");
                                try{
									String generator = containerComponent.getString("GENERATOR_CLASS"); // No I18N
									out.log(Level.INFO, "generator " + generator);
									classToInvoke = Class.forName(generator);
									// An explicit locale in params picks the bundle, otherwise the
									// request's bundle is used.
									ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))) : I18N.getInstance().getBundle(request);
									ComponentGenerator componentGenerator = (ComponentGenerator)classToInvoke.newInstance();
									JSONObject componentModel = componentGenerator.generate(dataModel,  new ADSResourceBundle[]{rb});
											
									// A generator that marks its output with responseType JSON
									// (any case) has that output written as-is, replacing the
									// {NAME, DATA} envelope.
									if(componentModel.has("responseType") && componentModel.optString("responseType", null).equalsIgnoreCase("JSON")) {
										CommonUtil.setResponseText(response, componentModel.toString());
										return null;
									}
									request.setAttribute("COMPONENT_MODEL", componentModel);
                                out.log(Level.INFO,"COMPONENT_MODEL "+componentModel);
                                }catch(Exception e){
                                    forward = "unavailable";
                                    out.log(Level.INFO, "Error in Generating the Component!");
                                    status = "ads.home.layout.container.component_no_comp_avail";
                                }
                            }
                        out.log(Level.INFO,"DATA_MODEL "+dataModel);
                        componentObj.put("DATA", dataModel);
                        CommonUtil.setResponseText(response, componentObj.toString());
                        return null;
                        }else {
                            status = "ads.home.layout.container.component_no_rep_avail";
                            return null;
                        }
                    } else {
                        status = "ads.home.layout.container.component_no_comp_avail";
                        return null;
                    }   
                } catch (Exception e) {
                    out.log(Level.INFO, " ", e);
                    return null;
                }
            }
            else{
                // A null forward from the static overload means it already wrote the response
                // itself.
                forward = loadComponent(params, request, response);
                if(forward == null) {
                    return null;
                }
                out.log(Level.FINE,"Component Params are "+componentParams);  
                return forward;
            }
        }
        catch(Exception e){
        out.log(Level.INFO,"Exception in Load Component ",e);
        }
        return forward;
    }
    
    /**
     * Prepares the layoutTag attribute for the "newWidget" view. Unlike the other loaders, the
     * default tag id here is -1. The same forward is returned even when parsing fails.
     */
    public String loadWidget(HttpServletRequest request, HttpServletResponse response) {
        String forward = "newWidget"; //No I18N
        try {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params= new JSONObject(componentParams);
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : -1l;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
        } catch (Exception e) {         
            out.log(Level.INFO, " ", e);   
        }
        return forward;
    }
    
    /**
     * Non-Ember component loading. It sets request attributes layoutTag, DATA_MODEL,
     * COMPONENT_MODEL and STATUS for a JSP, and returns a view name. It returns null only when the
     * generator asked for a raw JSON response, which it has then already written.
     */
    public static String loadComponent(JSONObject params, HttpServletRequest request, HttpServletResponse response) {
        String forward = "unavailable"; // No I18N
        String status = null;
        JSONObject dataModel = new JSONObject();
        try {
            Long conId = Long.parseLong(params.optString("containerId", null));
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
            if (containerComponent.length() != 0) {
                // getString throws when DATA_PROVIDER_CLASS is absent, so such a container ends in
                // the outer catch with forward "unavailable".
                String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS"); // No I18N
                out.log(Level.INFO, "dataProvider " + dataProvider);
                if(containerComponent.has("COMPONENT_ID")){
                    params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                }
                Class classToInvoke = Class.forName(dataProvider);
                ComponentDataProvider componentDataProvider = (ComponentDataProvider)classToInvoke.newInstance();
                dataModel = componentDataProvider.getDataModel(request, params);
                out.log(Level.INFO, "DATA_MODEL from provider" +dataModel);
                // Only with data available does the forward change from "unavailable", and then to
                // the container's NAME.
                if( componentDataProvider.isDataAvailable()){                   
                    if(containerComponent.has("NAME")){
                        forward = containerComponent.optString("NAME", null);
                    }
                    if(containerComponent.has("GENERATOR_CLASS")){
                        try{
                            String generator = containerComponent.getString("GENERATOR_CLASS"); // No I18N
                            out.log(Level.INFO,"generator "+generator);   
                            classToInvoke = Class.forName(generator);
                            ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) : I18N.getInstance().getBundle(request);
                            ComponentGenerator componentGenerator = (ComponentGenerator)classToInvoke.newInstance();
                            JSONObject componentModel = componentGenerator.generate(dataModel,  new ADSResourceBundle[]{rb});
                            if(componentModel.has("responseType") && componentModel.optString("responseType", null).equalsIgnoreCase("JSON")) {
                                CommonUtil.setResponseText(response, componentModel.toString());
                                return null;
                            }
                            request.setAttribute("COMPONENT_MODEL", componentModel); // No I18N       
                            out.log(Level.INFO,"COMPONENT_MODEL "+componentModel);
                        }catch(Exception e){
                            forward = "unavailable";
                            out.log(Level.INFO, "Error in Generating the Component!");
                            status = "ads.home.layout.container.component_no_comp_avail";
                        }
                    }
                out.log(Level.INFO,"DATA_MODEL "+dataModel);
                request.setAttribute("DATA_MODEL", dataModel);
                }else {
                    // These STATUS values are resource-bundle keys. The view receives the key, not
                    // the translated text.
                    status = "ads.home.layout.container.component_no_rep_avail";
                }
            } else {
                status = "ads.home.layout.container.component_no_comp_avail";
            }
            // STATUS is set only when something failed or no data was found.
            if(status != null) {
                request.setAttribute("STATUS", status);
            }	
            // Only the "unavailable" and "quicklinks" views have flat variants. For example,
            // "quicklinks" with layoutType "flat" becomes "quicklinksflat", while any other
            // component name is left unchanged.
            if((forward.equalsIgnoreCase("unavailable") || forward.equalsIgnoreCase("quicklinks")) && params.has("layoutType") && params.optString("layoutType", null).equals("flat")) {
                forward = forward + "flat";
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.INFO,"forward "+forward);
        return forward;
    }
    
    /**
     * Writes the widgets not yet placed on the layout as JSON and returns null so no view is
     * forwarded. On failure the error is logged and no body is written.
     */
    public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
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
      * Passes the whole parsed params object to the static Layout update and echoes its JSON
      * result. Errors are logged and leave the response empty.
      */
     public String updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = Layout.updateEmbedWidgetDetails(params);
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
    }
    
	/**
	 * A missing or non-numeric UNIQUE_ID parameter throws, so the catch logs it and nothing is
	 * written.
	 */
	public String getEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout embed = new Layout();
			Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString()); // No I18N
			JSONObject result = Layout.getEmbedWidgetDetails(uniqId);
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
	}
    
    /**
     * Dashboard counterpart of updateEmbedWidgetDetails: the parsed params go to
     * Layout.updateEmbedDashboardDetails and its JSON result is echoed back.
     */
    public String updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = Layout.updateEmbedDashboardDetails(params);
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
    }    
	/**
	 * Dashboard counterpart of getEmbedWidgetDetails, keyed by the same UNIQUE_ID request
	 * parameter.
	 */
	public String getEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout embed = new Layout();
			Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString()); // No I18N
			JSONObject result = Layout.getEmbedDashboardDetails(uniqId);
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
	}
    
     /**
      * Builds the monitoring view for one dashboard. The layout must be in the caller's delegated
      * dashboards, or only {delegatedDashboard:false} is sent. For each DashboardReports row whose
      * REPORT_ID equals layoutId, it puts TABS, LAYOUT_PARAMS, reportOptions, dependencyHandler
      * and type onto one object. With several matching rows the last row's values are sent. Errors
      * print a stack trace and set status 500.
      */
     public void getLayoutDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject jsonObj = new JSONObject();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long layoutId = reqParams.getLong("layoutId");
            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList delegatedDashboards = authObject.getDelgatedDashboards();
            // contains compares with equals, so a match needs the list to hold Long values equal
            // to layoutId.
            if (!delegatedDashboards.contains(layoutId)) {
                jsonObj.put("delegatedDashboard", false);
                JsonResponse.getInstance().sendResponse(response, jsonObj.toString());
                return;
            }
            // Going through toString accepts selectedOrgId sent either as a JSON number or as a
            // string.
            Long orgId = Long.parseLong(reqParams.get("selectedOrgId").toString());
            jsonObj.put("isMonitoringEnabled", MonitoringManager.isMonitoringEnabled(orgId));
            DAGDataSource dagDataSource = new DAGDataSource();
            // DAG availability from the DAG count. It may be replaced later by
            // OrgSettingsUtil.isDagAvailable for the DAG layout.
            Boolean isDagAvailable=dagDataSource.getDAGCount(orgId, null)>0;
            // Servers in the "2010SP1_TO_2010SP3" set. A selected server outside this list hides
            // the client access server role sub-tab.
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_TO_2010SP3",orgId);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DashboardReports"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("DashboardReports", "PRIORITY"), true));
            Criteria crit = new Criteria(Column.getColumn("DashboardReports", "REPORT_ID"), layoutId, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            // The parent rows come from the cached persistence. The sub-report query at 474 goes
            // to the uncached one.
            DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getCachedPersistence().get(sq);
            Iterator<Row> iterator = dataObject.getRows("DashboardReports");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long reportId = (Long) row.get("REPORT_ID");

                JSONObject reportsMap = new JSONObject();
                reportsMap.put("REPORT_ID", reportId);
                reportsMap.put("MENU_ID", reportId);
                // REPORT_NAME and DESCRIPTION hold bundle keys. ResourceBundle.getString throws on
                // a missing key, which ends in the 500 path.
                reportsMap.put("REPORT_NAME", rb.getString((String) row.get("REPORT_NAME")));
                reportsMap.put("NAME", rb.getString((String) row.get("REPORT_NAME")));
                reportsMap.put("LAYOUT_NAME", (String) row.get("LAYOUT_NAME"));
                reportsMap.put("IS_SUB_REPORT", (Boolean) row.get("IS_SUB_REPORT"));
                String layoutName = (String) row.get("LAYOUT_NAME");
                String reportName = rb.getString((String) row.get("REPORT_NAME"));
                // Report-dashboard layouts carry no DESCRIPTION.
                if (!layoutName.equals("admp.home.layout.name.report_dashboard")) {
                    reportsMap.put("DESCRIPTION", rb.getString((String) row.get("DESCRIPTION")));
                }
                JSONObject layoutParams = null;
                // Only these seven layout names get an object picker. For all others layoutParams
                // stays null and no LAYOUT_PARAMS key is sent.
                if (layoutName.equals("erp.home.layout.name.cpumemoryusage") || layoutName.equals("admp.home.layout.name.DiskUsage") || layoutName.equals("admp.home.layout.name.email_queue") || layoutName.equals("erp.home.layout.header.heading_exchange_object_based") || layoutName.equals("exchangeObjectServer") || layoutName.equals("exchangeObjectDatabase") || layoutName.equals("exchangeObjectDag")) {
                    layoutParams = getLayoutOptions(layoutName, reqParams);
                }
                SelectQuery sq1 = new SelectQueryImpl(Table.getTable("DashboardReports"));
                sq1.addSelectColumn(Column.getColumn(null, "*"));
                sq1.addSortColumn(new SortColumn(Column.getColumn("DashboardReports", "PRIORITY"), true));
                // Sub-reports are the rows flagged IS_SUB_REPORT whose PARENT_ID is this report.
                // They are sorted by PRIORITY like the parent query.
                Criteria crit1 = new Criteria(Column.getColumn("DashboardReports", "IS_SUB_REPORT"), true, QueryConstants.EQUAL);
                crit1 = crit1.and(new Criteria(Column.getColumn("DashboardReports", "PARENT_ID"), reportId, QueryConstants.EQUAL));
                sq1.setCriteria(crit1);
                DataObject dataObject1 = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(sq1);
                Boolean hasDropdown = false;
                Boolean isDagDetails =false;
                // reportName is the translated string, so this test matches only when the bundle
                // text is exactly "Servers" or "Databases", ignoring case.
                if( (reportName.equalsIgnoreCase("Servers") || reportName.equalsIgnoreCase("Databases")) && layoutParams!=null && layoutParams.has("SELECTED_OBJECT") ){
                    isDagDetails=DashboardUtil.isDagDetailsToDisplay(reportName, layoutParams.getLong("SELECTED_OBJECT"));
                }
                JSONArray list = new JSONArray();
                Iterator<Row> iterator1 = dataObject1.getRows("DashboardReports");
                while (iterator1.hasNext()) {
                    // Set as soon as any sub-report row exists, even if every row is then skipped.
                    // In that case TABS is an empty array rather than the parent report.
                    hasDropdown = true;
                    Row row1 = iterator1.next();
                    // Skip sub-tabs that do not apply to the selected object
                    if ((!isDagDetails && row1.get("REPORT_NAME").toString().equalsIgnoreCase("erp.home.layout.tab.dag_details"))
                            || (row1.get("REPORT_NAME").toString().equalsIgnoreCase("erp.home.layout.tab.mailbox_server_role") && layoutParams.has("SELECTED_OBJECT") && !ExchangeServerUtil.isServerRoleInstalled(Long.valueOf(layoutParams.getLong("SELECTED_OBJECT")), ExchangeServerUtil.ServerRoles.Mailbox))
                            || (row1.get("REPORT_NAME").toString().equalsIgnoreCase("erp.home.layout.tab.client_access_server_role") && layoutParams.has("SELECTED_OBJECT") && (!ExchangeServerUtil.isServerRoleInstalled(Long.valueOf(layoutParams.getLong("SELECTED_OBJECT")), ExchangeServerUtil.ServerRoles.CAS) || !serverIds.contains(layoutParams.getLong("SELECTED_OBJECT"))))
                            || (row1.get("REPORT_NAME").toString().equalsIgnoreCase("admp.home.layout.tab.ExchangeObjectBaseServer.otherserverrole") && layoutParams.has("SELECTED_OBJECT") && !ExchangeServerUtil.isServerRoleInstalled(Long.valueOf(layoutParams.getLong("SELECTED_OBJECT")), ExchangeServerUtil.ServerRoles.HUB) && !ExchangeServerUtil.isServerRoleInstalled(Long.valueOf(layoutParams.getLong("SELECTED_OBJECT")), ExchangeServerUtil.ServerRoles.UM))) {
                        continue;
                    }
                    Long reportId1 = (Long) row1.get("REPORT_ID");
                    JSONObject reportsJson1 = new JSONObject();
                    reportsJson1.put("REPORT_ID", reportId1);
                    reportsJson1.put("MENU_ID", reportId1);
                    reportsJson1.put("REPORT_NAME", rb.getString((String) row1.get("REPORT_NAME")));
                    reportsJson1.put("NAME", rb.getString((String) row1.get("REPORT_NAME")));
                    reportsJson1.put("LAYOUT_NAME", (String) row1.get("LAYOUT_NAME"));
                    reportsJson1.put("IS_SUB_REPORT", (Boolean) row1.get("IS_SUB_REPORT"));
                    // Every tab routes to "monitoring.dashboard" with MODEL_ID equal to its own
                    // report id.
                    reportsJson1.put("ROUTE","monitoring.dashboard");
                    reportsJson1.put("MODEL_ID",reportId1);
                    if (!row1.get("LAYOUT_NAME").equals("admp.home.layout.name.report_dashboard")) {
                        reportsJson1.put("DESCRIPTION", rb.getString((String) row1.get("DESCRIPTION")));
                    }
                    list.put(reportsJson1);
                }
                

                // Without sub-reports, the parent report itself becomes the single tab, given the
                // same route and model id.
                if (hasDropdown) {
                    jsonObj.put("TABS", list);
                } else {
                    reportsMap.put("ROUTE","monitoring.dashboard");
                    reportsMap.put("MODEL_ID",reportId);
                    list = new JSONArray();
                    list.put(reportsMap);
                    jsonObj.put("TABS", list);
                }
                if (layoutParams != null) {
                    jsonObj.put("LAYOUT_PARAMS", layoutParams);
                }
                JSONObject reportDashboard = new JSONObject();
                if (layoutName.equals("admp.home.layout.name.report_dashboard")) {
                    ArrayList delegatedCategories = authObject.getDelgatedCategories();
                    reportDashboard.put("SHOW_OPTIONS", true);
                    // The sub-category follows the layout the user came from. For example,
                    // previousLayoutName "admp.home.layout.name.databasebackup" gives 83,
                    // "admp.home.layout.name.email_queue" gives 100, and any unlisted name keeps
                    // 81.
                    Long subCategoryId = 81l;
                    if (reqParams.has("previousLayoutName") && reqParams.optString("previousLayoutName", null) != null) {
                        String previousLayoutName = reqParams.optString("previousLayoutName", null);
                        if (previousLayoutName.equals("admp.home.layout.name.server_layout") || previousLayoutName.equals("admp.home.layout.name.clientaccessserversummary") || previousLayoutName.equals("admp.home.layout.name.mailboxserversummary") || previousLayoutName.equals("admp.home.layout.name.otherroles") || previousLayoutName.equals("admp.home.layout.name.DiskUsage") || previousLayoutName.equals("erp.home.layout.name.cpumemoryusage")) {
                            subCategoryId = 82l;
                        } else if (previousLayoutName.equals("admp.home.layout.name.store_layout") || previousLayoutName.equals("admp.home.layout.name.databasebackup")) {
                            subCategoryId = 83l;
                        } else if (previousLayoutName.equals("admp.home.layout.name.email_queue")) {
                            subCategoryId = 100l;
                        }
                    }

                    Criteria criteria = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
                    // A non-zero count of delegated categories in that sub-category switches to
                    // links filtered by sub-category and alert profile. Otherwise generic links
                    // are sent.
                    int count = com.calvodex.erp.server.util.CommonUtil.getCount("AUDCategories", criteria);
                    String monitordashboardName = reqParams.optString("monitordashboardName", null);
                    Long alertprofileId = ReportMonitorDashboard.getalertprofileIdfrommonitorName(monitordashboardName, orgId);
                    // The lookup returns -1 when no profile matches the monitor name. That case is
                    // sent as 0 inside the links.
                    if (alertprofileId == -1l) {
                        alertprofileId = 0l;
                    }
                    Long alertreportId = AlertProfileProcessor.getAlertReportId();
                    if (count > 0) {
                        // For example, subCategoryId 83 gives
                        // "#/monitoring/reportconfig?subCatId=83".
                        reportDashboard.put("reportConfigurationLink", "#/monitoring/reportconfig?subCatId=" + subCategoryId.toString());//No I18N                        
                         // The profile id is embedded as the key of a small JSON object in
                         // filterValue_0, so the alert list opens filtered to that profile.
                         reportDashboard.put("alertConfigurationLink", "#/monitoring/alerts/" + alertreportId + "?selectedTab=monitoring&filterName_0=Alert Profile&relOperator_0=equals&filterValue_0={\"" + alertprofileId + "\":\"\"}\"");//No I18N
                        reportDashboard.put("emamilConfigurationLink", "#/monitoring/alerts/" + alertreportId + "/editprofile/" + alertprofileId);//No I18N
                    } else {
                        reportDashboard.put("reportConfigurationLink", "#/monitoring/reportconfig");
                        reportDashboard.put("alertConfigurationLink", "#/monitoring/alerts/" + alertreportId);//No I18N
                        reportDashboard.put("emamilConfigurationLink", "#/monitoring/alerts/" + alertreportId + "/profiles");//No I18N
                    }
                } else if (layoutName.equals("erp.home.layout.name.cpumemoryusage")) {
                    reportDashboard.put("SHOW_OPTIONS", true);
                    ArrayList delegatedCategories = authObject.getDelgatedCategories();
                    Criteria criteria = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), 82, QueryConstants.EQUAL));
                    int count = com.calvodex.erp.server.util.CommonUtil.getCount("AUDCategories", criteria);
                    JSONArray alertViewer = new JSONArray();
                    JSONArray emailViewer = new JSONArray();
                    Long alertreportId = AlertProfileProcessor.getAlertReportId();
                    Hashtable alertProfileIds = null;
                    alertProfileIds = ReportMonitorDashboard.getalertprofileIdsfromLayoutName(layoutName, orgId);
                    // A null or empty result leaves both lists empty. With count above zero they
                    // are still sent, just with no entries.
                    if (alertProfileIds != null && alertProfileIds.size() > 0) {
                        Iterator alertProfIterator = alertProfileIds.keySet().iterator();
                        while (alertProfIterator.hasNext()) {
                            Object alertProfId = alertProfIterator.next();
                            String profileName = alertProfileIds.get(alertProfId).toString();
                            JSONObject AlertViewerJsonObject = new JSONObject();
                            AlertViewerJsonObject.put("profileName", profileName);
                            AlertViewerJsonObject.put("link", "#/monitoring/alerts/" + alertreportId + "?selectedTab=monitoring&filterName_0=Alert Profile&relOperator_0=equals&filterValue_0={\"" + alertProfId + "\":\"\"}\"");//No I18N

                            alertViewer.put(AlertViewerJsonObject);
                            JSONObject emailViewJsonObject = new JSONObject();
                            emailViewJsonObject.put("profileName", profileName);
                            emailViewJsonObject.put("link", "#/monitoring/alerts/" + alertreportId + "/editprofile/" + alertProfId);//No I18N
                            emailViewer.put(emailViewJsonObject);
                        }
                    }
                    // With delegated categories the per-profile lists are sent. Otherwise the same
                    // generic links as the report dashboard branch are sent.
                    if (count > 0) {
                        reportDashboard.put("reportConfigurationLink", "#/monitoring/reportconfig?subCatId=82");//No I18N                        
                        reportDashboard.put("alertConfigurationList", alertViewer);//No I18N
                        reportDashboard.put("emailConfigurationList", emailViewer);//No I18N
                    } else {
                        reportDashboard.put("reportConfigurationLink", "#/monitoring/reportconfig");
                        reportDashboard.put("alertConfigurationLink", "#/monitoring/alerts/" + alertreportId);//No I18N
                        reportDashboard.put("emamilConfigurationLink", "#/monitoring/alerts/" + alertreportId + "/profiles");//No I18N
                    }
                    // Set only for the CPU/memory layout.
                    reportDashboard.put("hideBackButton", true);
                } else {
                    reportDashboard.put("SHOW_OPTIONS", false);
                }
                // Monitoring counts as supported when the org has any server in the
                // "2010SP1_AND_ABOVE" set. If not, the dependency check is skipped and type stays
                // 0.
                List<Long> serverIdsArr = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId); // No I18N
                Boolean isMonitoringsupported = (serverIdsArr.size() != 0);
                Boolean isCAS = false;
                HashMap typeIdMap = new HashMap();
                String message = "";
                String queueMessage = "";
                Boolean queueDisplay = false;
                Boolean display = false;
                int type = 0;
                if (isMonitoringsupported) {
                    // Only the DAG layout recomputes DAG availability from org settings. The map
                    // always sends CAS as true whichever layout is shown.
                    if (layoutName.equals("admp.home.layout.name.dag_layout")) {
                        isDagAvailable = OrgSettingsUtil.isDagAvailable(orgId);
                    } else if (layoutName.equals("erp.home.layout.header.client_access_role")) {
                        isCAS = true;
                    }
                    typeIdMap.put("DAG", isDagAvailable);
                    typeIdMap.put("CAS", true);
                    try {
                        DashboardDependencyHandler exceptionhandler = new DashboardDependencyHandler();
                        // checkStatus reports a problem by throwing ModuleException. Type 407
                        // fills the queue message fields, any other type sets display. Other
                        // exceptions only print a trace.
                        exceptionhandler.checkStatus(orgId, typeIdMap);
                    } catch (ModuleException e) {
                        message = e.getMessage();
                        type = e.getType();
                        if (type == 407) {
                            queueMessage = message;
                            queueDisplay = true;
                        } else {
                            display = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONObject dependencyHandler = new JSONObject();
                // Both branches put the same four keys, so a dependencyHandler is sent whenever
                // display is true, for any layout.
                if (isMonitoringsupported && display && (layoutName.equals("erp.home.layout.name.cpumemoryusage") || layoutName.equals("admp.home.layout.name.DiskUsage"))) {
                    dependencyHandler.put("method", "troubleShoot"); // No I18N
                    dependencyHandler.put("message1", message); // No I18N
                    dependencyHandler.put("callFunction", "showReportConfiguration"); // No I18N                    
                    dependencyHandler.put("message2", rb.getString("erp.monitoring.dashboard.for_more_details")); // No I18N
                    jsonObj.put("dependencyHandler", dependencyHandler); // No I18N
                } else if (display) {
                    dependencyHandler.put("method", "troubleShoot"); // No I18N
                    dependencyHandler.put("message1", message); // No I18N
                    dependencyHandler.put("callFunction", "showReportConfiguration"); // No I18N
                    dependencyHandler.put("message2", rb.getString("erp.monitoring.dashboard.for_more_details")); // No I18N
                    jsonObj.put("dependencyHandler", dependencyHandler); // No I18N
                }
                // Zero when no ModuleException was thrown, otherwise the exception's type.
                jsonObj.put("type", type); // No I18N
                jsonObj.put("reportOptions", reportDashboard);
            }
            // Sent once after the loop. With no matching rows the body holds only
            // isMonitoringEnabled.
            JsonResponse.getInstance().sendResponse(response, jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the object picker for a layout: OBJECTS as [{SERVER_VALUE, CLIENT_VALUE}],
     * SELECTED_OBJECT, OBJECT_DISPLAY_NAME and SHOW_OBJECTS. A layout name outside both groups
     * returns an empty object. An exception prints its trace and returns whatever keys were
     * already put.
     */
    public static JSONObject getLayoutOptions(String layoutName, JSONObject params) {
        JSONObject finalJsonObject = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            if (layoutName.equals("erp.home.layout.name.cpumemoryusage") || layoutName.equals("admp.home.layout.name.DiskUsage") || layoutName.equals("admp.home.layout.name.email_queue")) {
                String orgId = params.get("selectedOrgId").toString();
                String objectId = params.has("objectId") ? params.get("objectId").toString() : null;
                // The CPU/memory layout lists only servers matching "APPLICABLE_ONLY_IF_2010SP1".
                // Disk usage and email queue use "NOT_APPLICABLE".
                String compatability = "NOT_APPLICABLE";
                if (layoutName.equals("erp.home.layout.name.cpumemoryusage")) {
                    compatability = "APPLICABLE_ONLY_IF_2010SP1";
                }
                ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds(compatability, Long.parseLong(orgId));
                JSONObject serverDetails = new JSONObject();
                // The whole Servers table is read once and each id is then looked up in memory,
                // rather than running one query per server.
                DataObject server = CommonUtil.getPersistence().get("Servers", (Criteria) null);
                Iterator itr = serverIds.iterator();
                while (itr.hasNext()) {
                    Long sId = (Long) itr.next();
                    Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
                    Row serverRow = server.getRow("Servers", c);
                    // Ids without a Servers row are left out of the picker.
                    if (serverRow != null) {
                        if (layoutName.equals("erp.home.layout.name.cpumemoryusage") || layoutName.equals("admp.home.layout.name.DiskUsage")) {
                            String serverName = (String) serverRow.get("SERVER_FLAT_NAME");
                            serverDetails.put(sId.toString(), serverName);
                        } else if (layoutName.equals("admp.home.layout.name.email_queue")) {
                            // Email-queue servers must match a version prefix and role mask. For
                            // example, "14.3" with role 0x20 passes. "15.0" needs all bits of 0x36
                            // set, so 0x36 passes and 0x34 fails. A "15.2" server that fails that
                            // test still passes when bit 0x2 is set.
                            int serverrole = (Integer) serverRow.get("SERVER_ROLE"); // No I18N
                            String serverVersion = (String) serverRow.get("SERVER_VERSION"); // No I18N
                            // Only servers whose role bits allow mail queues are listed
                            if ((serverVersion.startsWith("14") && (((serverrole & 0x20) == 0x20) || ((serverrole & 0x40) == 0x40)))
                                    || (serverVersion.startsWith("15") && ((serverrole & 0x36) == 0x36))
                                    || (serverVersion.startsWith("8") && (((serverrole & 0x20) == 0x20) || ((serverrole & 0x40) == 0x40)))
                                    || (serverVersion.startsWith("15.2") && ((serverrole & 0x2) == 0x2))) {
                                String serverName = (String) serverRow.get("SERVER_FLAT_NAME");
                                serverDetails.put(sId.toString(), serverName);
                            }
                        }
                    }
                }
                // When the request names no objectId, the first picker entry becomes the default
                // selection. With no servers, SELECTED_OBJECT is left out.
                finalJsonObject.put("OBJECTS", getArrayObjects(serverDetails));
                if (objectId != null) {
                    finalJsonObject.put("SELECTED_OBJECT", objectId);
                } else if (finalJsonObject.getJSONArray("OBJECTS").length() > 0) {
                    finalJsonObject.put("SELECTED_OBJECT", finalJsonObject.getJSONArray("OBJECTS").getJSONObject(0).get("SERVER_VALUE"));
                }
                finalJsonObject.put("OBJECT_DISPLAY_NAME", rb.getString("erp.monitoring.dashboard.popup.server_name"));
                finalJsonObject.put("SHOW_OBJECTS", true);
                if (layoutName.equals("admp.home.layout.name.DiskUsage")) {
                    // Disk usage is the only server layout that hides the date range.
                    finalJsonObject.put("HIDE_DATE_RANGE", true);
                }
            } else if (layoutName.equals("erp.home.layout.header.heading_exchange_object_based") || layoutName.equals("exchangeObjectServer") || layoutName.equals("exchangeObjectDatabase") || layoutName.equals("exchangeObjectDag")) {
                String orgId = params.get("selectedOrgId").toString();
                // DashboardUtil returns servers, databases and DAGs keyed "Servers", "Databases"
                // and "Dags". The layout name picks which group fills OBJECTS.
                JSONObject ObjectList = DashboardUtil.getDashboardObjects(Long.parseLong(orgId));
                if (layoutName.equals("exchangeObjectServer")) {
                    finalJsonObject.put("OBJECTS", getArrayObjects(ObjectList.getJSONObject("Servers")));
                } else if (layoutName.equals("exchangeObjectDatabase")) {
                    finalJsonObject.put("OBJECTS", getArrayObjects(ObjectList.getJSONObject("Databases")));
                } else if (layoutName.equals("exchangeObjectDag")) {
                    finalJsonObject.put("OBJECTS", getArrayObjects(ObjectList.getJSONObject("Dags")));
                }
                // The requested objectId is kept as a string, the same form the picker's
                // SERVER_VALUE keys have.
                String objectId = params.has("objectId") ? params.get("objectId").toString() : null;
                if (objectId != null) {
                    finalJsonObject.put("SELECTED_OBJECT", objectId);
                } else if (finalJsonObject.getJSONArray("OBJECTS").length() > 0) {
                    finalJsonObject.put("SELECTED_OBJECT", finalJsonObject.getJSONArray("OBJECTS").getJSONObject(0).get("SERVER_VALUE"));
                }
                finalJsonObject.put("OBJECT_DISPLAY_NAME", rb.getString("erp.home.object"));
                finalJsonObject.put("SHOW_OBJECTS", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalJsonObject;
    }

    /**
     * Turns an id-to-name map such as {"5":"MX1"} into
     * [{"SERVER_VALUE":"5","CLIENT_VALUE":"MX1"}], keeping keys as strings. An empty map gives an
     * empty array, and any exception is printed and the array built so far is returned.
     */
    public static JSONArray getArrayObjects(JSONObject json) {
        JSONArray finalJsonArray = new JSONArray();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject innerJsonObject = new JSONObject();
                innerJsonObject.put("SERVER_VALUE", key);
                innerJsonObject.put("CLIENT_VALUE", json.get(key));
                finalJsonArray.put(innerJsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalJsonArray;
    }
    
    /**
     * Returns the disk thresholds for one server, creating a row with defaults 80 (critical) and
     * 60 (warning) the first time a server is asked for. A bad serverId throws out of the method
     * before any response. A storage failure still sends SERVER_ID, just without the thresholds.
     */
    public void getDiskCustomValue(HttpServletRequest request, HttpServletResponse response) throws Exception{
        SelectQuery sq1=null;
        JSONObject reqParams=new JSONObject(request.getParameter("queryParams"));
        Long serverId=Long.parseLong(reqParams.get("serverId").toString());
        JSONObject retVal = new JSONObject();
    retVal.put("SERVER_ID",serverId);
        try{
            sq1=new SelectQueryImpl(Table.getTable("DISKUSAGECUSTOM"));
            sq1.addSelectColumn(Column.getColumn("DISKUSAGECUSTOM", "*"));
             DataObject driveDao1=com.calvodex.erp.server.util.CommonUtil.getPersistence().get("DISKUSAGECUSTOM", new Criteria(Column.getColumn("DISKUSAGECUSTOM","SERVER_ID" ),serverId,QueryConstants.EQUAL));
             Long critical_value=80l;
             Long warning_value=60l;
             if(driveDao1.size("DISKUSAGECUSTOM")>0){
                 // Only the first matching row is read.
                 Row r1=driveDao1.getFirstRow("DISKUSAGECUSTOM");
                 critical_value=(Long)r1.get("DISK_USAGE_CRITICAL");
                 warning_value=(Long)r1.get("DISK_USAGE_WARNING");
             }
             else{
                 DataObject diskUsage = com.calvodex.erp.server.util.CommonUtil.getPersistence().constructDataObject();
		Row diskRow = new Row("DISKUSAGECUSTOM"); // No I18N
		// The custom id is set to the server id, so each server gets at most one threshold row
		// keyed by its own id.
		diskRow.set("DISK_USAGE_CUSTOM_ID",serverId);
		diskRow.set("SERVER_ID", serverId); // No I18N
		diskRow.set("DISK_USAGE_CRITICAL", critical_value); // No I18N
		diskRow.set("DISK_USAGE_WARNING", warning_value); // No I18N
                diskUsage.addRow(diskRow);
                com.calvodex.erp.server.util.CommonUtil.getPersistence().add(diskUsage);
             }
            // For a server seen for the first time, these are the defaults just inserted.
            retVal.put("DISK_USAGE_CRITICAL", critical_value);
            retVal.put("DISK_USAGE_WARNING", warning_value);
        }catch(Exception e){
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    
    /**
     * Overwrites both thresholds for a server. It expects the row that getDiskCustomValue inserts
     * on first read. Non-numeric serverId, critical or warning values throw before the try. A
     * storage failure prints a trace and sends no response.
     */
    public void setDiskCustomValue(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject reqParams=new JSONObject(request.getParameter("queryParams"));
        Long serverId=Long.parseLong(reqParams.get("serverId").toString());
        Long critical=Long.parseLong(reqParams.get("critical").toString());
        Long warning=Long.parseLong(reqParams.get("warning").toString());
        try{
            DataObject dobj=CommonUtil.getPersistence().get("DISKUSAGECUSTOM", new Criteria(Column.getColumn("DISKUSAGECUSTOM","SERVER_ID"),serverId,QueryConstants.EQUAL));
            Row row=dobj.getRow("DISKUSAGECUSTOM");
            row.set("DISK_USAGE_CRITICAL",critical);
            row.set("DISK_USAGE_WARNING",warning);
            dobj.updateRow(row);
            CommonUtil.getPersistence().update(dobj);
            // The body is the plain text "SUCCESS", not JSON.
            JsonResponse.getInstance().sendResponse(response, "SUCCESS");

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Gathers what the pin dialog needs for the caller's dashboard, whose LAYOUT_ID is taken from
     * the first ERPDashboard row for this login. Monitoring widgets get the CUSTOM tabs plus the
     * source container's data model. Reports get tabs for the allowed services, the tab-to-service
     * map, and the org list for the report's service. Errors print a trace and send no body.
     */
    public void getPinToDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("queryParams"));
          Long loginId = AuthUtil.getUserCredential().getLoginId();
            Criteria statusCri = new Criteria(Column.getColumn("ERPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL );
            DataObject dO = CommonUtil.getPersistence().get("ERPDashboard", statusCri);
            Row row = dO.getFirstRow("ERPDashboard");
            Long layoutId = (Long)row.get("LAYOUT_ID");
            // optString without a default yields an empty string, so a missing WIDGET_TYPES takes
            // the report branch.
            if(params.has("WIDGET_TYPES") && params.optString("WIDGET_TYPES").equalsIgnoreCase("MONITORING_DASHBOARD_WIDGETS")){
            JSONObject tabService = new JSONObject();
            Criteria ERPDashboardTabCriteria = new Criteria(Column.getColumn("ERPDashboardTabs", "LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
            ERPDashboardTabCriteria = ERPDashboardTabCriteria.and(new Criteria(Column.getColumn("ERPDashboardTabs", "SERVICE_NAME"), "CUSTOM",QueryConstants.EQUAL));
            DataObject ERPDashboardTabDataObject = CommonUtil.getPersistence().get("ERPDashboardTabs", ERPDashboardTabCriteria);
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject tabs = new JSONObject(); 
            Iterator iterator = ERPDashboardTabDataObject.getRows("ERPDashboardTabs");
            while (iterator.hasNext()) {
                Row rowDashboard = (Row) iterator.next();
                Criteria defWidCri = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), rowDashboard.get("TAB_ID"), QueryConstants.EQUAL );
                // One extra query per tab to look up its TAB_NAME bundle key, which is then
                // translated.
                String tabName = (String)CommonUtil.getPersistence().get("ADSLayoutTabs", defWidCri).getFirstRow("ADSLayoutTabs").get("TAB_NAME"); 
                JSONObject tabDetails = new JSONObject();
                tabDetails.put("TAB_ID", rowDashboard.get("TAB_ID"));
                tabDetails.put("TAB_NAME", rb.getString(tabName));
                // Tabs are keyed by TAB_ID as a string, and tabService maps the same key to the
                // tab's service name.
                tabs.put(rowDashboard.get("TAB_ID").toString(), tabDetails);       
                tabService.put(rowDashboard.get("TAB_ID").toString(), rowDashboard.get("SERVICE_NAME").toString()); 
            }
            ContainerComponent containerComponent = new ContainerComponent();
            JSONObject containerComponentJsonObject = containerComponent.getDataModel(params.getLong("CONTAINER_ID"));
            JSONObject resultJsonObject = new JSONObject(); 
            resultJsonObject.put("LAYOUT_ID", layoutId);
            resultJsonObject.put("TABS", tabs);   
            resultJsonObject.put("CONTAINER_PARAMS", containerComponentJsonObject);
            JsonResponse.getInstance().sendResponse(response, resultJsonObject.toString());
            }
            else {
                Boolean isCustomReport = false;
                Long customOrg = null;

            // An Exchange report counts as custom when AUDReportConfig has a row for its
            // REPORT_ID. That row's ORG_ID then limits the org list.
            if(params.has("SERVICE") && params.optString("SERVICE", null).equalsIgnoreCase("EXCHANGE_SERVER")){
                Long reportId = Long.parseLong(params.optString("REPORT_ID", null));
                Criteria ERPCustomReportCriteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId,QueryConstants.EQUAL);
                DataObject ERPCustomReportDataObject = CommonUtil.getPersistence().get("AUDReportConfig", ERPCustomReportCriteria);
                if(!ERPCustomReportDataObject.isEmpty()){
                    Row ERPCustomReports = ERPCustomReportDataObject.getFirstRow("AUDReportConfig");
                    customOrg = (Long)ERPCustomReports.get("ORG_ID");
                    isCustomReport = true;
                }
            }  
            else if(params.has("SERVICE") && params.optString("SERVICE", null).equalsIgnoreCase("SKYPE_SERVER")){
                Long reportId = Long.parseLong(params.optString("REPORT_ID", null));
                // For Skype, the report links to its configuration through REPORT_CONF_ID, and the
                // configuration's FOREST_ID limits the list.
                SelectQuery adsAction = new SelectQueryImpl(Table.getTable("SkypeReportConfig"));
                adsAction.addSelectColumn(Column.getColumn(null, "*"));
                Join adsJoin1 = new Join("SkypeReportConfig", "SkypeReports",  new Criteria(Column.getColumn("SkypeReportConfig", "REPORT_CONF_ID"), Column.getColumn("SkypeReports", "REPORT_CONF_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
                adsAction.addJoin(adsJoin1); 
                Criteria audReport = new Criteria(Column.getColumn("SkypeReports","REPORT_ID"),reportId,QueryConstants.EQUAL);
                adsAction.setCriteria(audReport);
                DataObject skypeReportConfig = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(adsAction);   
                if(!skypeReportConfig.isEmpty()){
                    Row ERPCustomReports = skypeReportConfig.getFirstRow("SkypeReportConfig");
                    customOrg = (Long)ERPCustomReports.get("FOREST_ID");
                    isCustomReport = true;
                }
            }
            JSONArray allowedServices = new JSONArray();
            allowedServices.put("CUSTOM");
            // Custom reports may only be pinned to CUSTOM tabs. For example, a plain
            // EXCHANGE_SERVER report allows tabs whose service is CUSTOM or EXCHANGE_SERVER.
            if(!isCustomReport){
                allowedServices.put(params.optString("SERVICE", null));
            }
            JSONObject tabService = new JSONObject();
            Criteria ERPDashboardTabCriteria = new Criteria(Column.getColumn("ERPDashboardTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            ERPDashboardTabCriteria = ERPDashboardTabCriteria.and(new Criteria(Column.getColumn("ERPDashboardTabs", "SERVICE_NAME"), APIUtil.getInstance().JSONArrayToStringArray(allowedServices), QueryConstants.IN));
             DataObject ERPDashboardTabDataObject = CommonUtil.getPersistence().get("ERPDashboardTabs", ERPDashboardTabCriteria);
            JSONObject domainList = ServiceUtil.getConfiguredOrgDetails(request);   
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject tabs = new JSONObject(); 
            Iterator iterator = ERPDashboardTabDataObject.getRows("ERPDashboardTabs");
            while (iterator.hasNext()) {
                Row rowDashboard = (Row) iterator.next();
                Criteria defWidCri = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), rowDashboard.get("TAB_ID"), QueryConstants.EQUAL );
                String tabName = (String)CommonUtil.getPersistence().get("ADSLayoutTabs", defWidCri).getFirstRow("ADSLayoutTabs").get("TAB_NAME"); 
                JSONObject tabDetails = new JSONObject();
                tabDetails.put("TAB_ID", rowDashboard.get("TAB_ID"));
                tabDetails.put("TAB_NAME", rb.getString(tabName));
                tabs.put(rowDashboard.get("TAB_ID").toString(), tabDetails);       
                tabService.put(rowDashboard.get("TAB_ID").toString(), rowDashboard.get("SERVICE_NAME").toString()); 
            }
            // The org list sits under SERVICE, then "data", then "domainList" in the
            // configured-org details. A service missing from that object throws.
            JSONArray tabOrgDetails =  domainList.getJSONObject(params.optString("SERVICE", null)).getJSONObject("data").getJSONArray("domainList");
            JSONArray finalTabOrgDetails= new JSONArray();
            if(isCustomReport){
                for (int i = 0; i < tabOrgDetails.length(); i++) {
                    // customOrg is unboxed for the comparison, so only entries whose SERVER_VALUE
                    // equals the report's org or forest id are kept.
                    if(tabOrgDetails.getJSONObject(i).getLong("SERVER_VALUE") == customOrg){
                        finalTabOrgDetails.put(tabOrgDetails.getJSONObject(i));
                    }
                   
                }
            }
            else{
                finalTabOrgDetails = tabOrgDetails;
            }
            JSONObject resultJsonObject = new JSONObject(); 
            resultJsonObject.put("LAYOUT_ID", layoutId);
            resultJsonObject.put("GRAPH_ID", params.get("graphId"));
            resultJsonObject.put("TABS", tabs);   
            resultJsonObject.put("TAB_ORG_DETAILS", finalTabOrgDetails);
            resultJsonObject.put("TAB_SERVICE", tabService); 
            JsonResponse.getInstance().sendResponse(response, resultJsonObject.toString());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }  
    }
    
    /**
     * Pins a report graph or table as a new 4x3 container. Container, chart type, tab position,
     * component, menus, widget record and pinned-report rows all go into one DataObject. They are
     * persisted by the single add at the end. Any exception prints a trace and sends no response.
     */
    public void pinToDashboard(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJsonObject = new JSONObject(); 
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        try{
            JSONObject params = new JSONObject(request.getParameter("queryParams"));
            String containerName = params.optString("CONTAINER_NAME", null);
            // CUSTOM tabs with a domain selected get the domain in the container name. For
            // example, "Mail Traffic" and "corp" become "Mail Traffic - corp".
            if(params.has("TAB_SERVICE") && params.get("TAB_SERVICE").toString().equalsIgnoreCase("CUSTOM")){
                if(params.has("DOMAIN_SELECTION") && params.getBoolean("DOMAIN_SELECTION")== true){
                    containerName = containerName + " - " + params.optString("DOMAIN_NAME", null);
                }
            }
           DataObject newLayout = CommonUtil.getPersistence().constructDataObject();
           Row newChartCont = new Row("ADSLayoutContainers");
           newChartCont.set("LAYOUT_ID",params.get("LAYOUT_ID"));
           newChartCont.set("CONTAINER_NAME",containerName);
           newChartCont.set("WIDTH",4);
           newChartCont.set("HEIGHT",3);
           newLayout.addRow(newChartCont);
           Row newContainerVsType = new Row("ADSContainerVsType");
           newContainerVsType.set("TYPE",params.get("GRAPH_TYPE"));
           newContainerVsType.set("PRIORITY_ID",1);
           newContainerVsType.set("IS_STACKED",false);
           newContainerVsType.set("IS_LOGARITHMIC",true);
           newContainerVsType.set("CHART_COLOR",params.get("COLOR"));
           // Later rows copy CONTAINER_ID from newChartCont before anything is persisted, which is
           // how all the rows are tied together in the final add.
           newContainerVsType.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
           newLayout.addRow(newContainerVsType);
           // The new container goes after the tab's existing ones. For example, a highest priority
           // of 5 gives 6.
           long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", params.get("TAB_ID").toString()) + 1;
           Row chartContMap = new Row("ADSTabVsContainer");
           chartContMap.set("TAB_ID",params.get("TAB_ID"));
           chartContMap.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
           chartContMap.set("PRIORITY_ID",priority);
           chartContMap.set("IS_HEADER",false);
           newLayout.addRow(chartContMap);
           String serviceSelected = params.get("SERVICE").toString();
            String moduleName = params.get("MODULE_NAME").toString();
            String defaultComponentName=null;
            // The service picks the component and the service-specific module. An unlisted service
            // leaves defaultComponentName null and the module name unchanged.
            switch(serviceSelected){
            case "EXCHANGE_SERVER":
                defaultComponentName = "ExchangeServerReportGraph";
                if(moduleName.equalsIgnoreCase("dashboardGraph")){
                    moduleName = "dashboardGraphExchange";
                }
                else{
                    moduleName = "dashboardTableExchange";
                }
                break;
            case "SKYPE_SERVER":
                defaultComponentName = "SkypeServerReportGraph";
                if(moduleName.equalsIgnoreCase("dashboardGraph")){
                    moduleName = "dashboardGraphSkype";
                }
                else{
                    moduleName = "dashboardTableSkype";
                }
                break;
            }

            Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), defaultComponentName, QueryConstants.EQUAL);
			DataObject cols = CommonUtil.getPersistence().get("ADSModuleVsComponent", c);
			// The first component row with that name supplies the component id.
			Row row = cols.getFirstRow("ADSModuleVsComponent"); // No I18N
			Long componentId = Long.parseLong(row.get("COMPONENT_ID").toString());
            Long moduleId = WidgetOptions.getModuleId(moduleName);
			Row contVsComp = new Row("ADSContainerVsComponent"); // No I18N
			contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID")); // No I18N
			contVsComp.set("COMPONENT_ID", componentId); // No I18N
			contVsComp.set("MODULE_ID", moduleId); // No I18N
			newLayout.addRow(contVsComp); 
                  JSONArray menus = new JSONArray();
				Iterator defaultMenuRows = (Iterator) CommonUtil.getPersistence().get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, QueryConstants.EQUAL)).getRows("ADSMenu");
				while (defaultMenuRows.hasNext()) {
					Row defaultMenuRow = (Row) defaultMenuRows.next();
					menus.put(defaultMenuRow.get("MENU_ID"));
				}
				// The markers -1 and -2 are appended after every default menu id before the menus
				// are attached to the container.
				menus.put(-1l);
				menus.put(-2l);
				DashboardUtil.setMenu(newChartCont, APIUtil.getInstance().JSONArrayToLongArray(menus), newLayout);
                Long actionId=null;
                // The action is found through a different link table depending on the tab. The
                // Exchange reports tab uses ERPActionVsReports. Other Exchange tabs go through the
                // report's category. Skype uses SkypeActionVsReports. With no match, actionId
                // stays null.
                if(params.has("SERVICE") && params.optString("SERVICE", null).equalsIgnoreCase("EXCHANGE_SERVER")){
                        if(params.has("TAB") && params.optString("TAB", null).equalsIgnoreCase("REPORTS")){
                        Long reportId = Long.parseLong(params.optString("REPORT_ID", null));
                        SelectQuery adsAction = new SelectQueryImpl(Table.getTable("ADSActions"));
			adsAction.addSelectColumn(Column.getColumn(null, "*"));
			Join adsJoin1 = new Join("ADSActions", "ERPActionVsReports",  new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ERPActionVsReports", "ACTION_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			adsAction.addJoin(adsJoin1); 
                        Criteria audReport = new Criteria(Column.getColumn("ERPActionVsReports","REPORT_ID"),reportId,QueryConstants.EQUAL);
                        adsAction.setCriteria(audReport);
                        DataObject erpDashboardDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(adsAction);   
                       if(!erpDashboardDataObject.isEmpty()){
                            Row action = erpDashboardDataObject.getFirstRow("ADSActions");
                              actionId = (Long)action.get("ACTION_ID");
                       }
                        }
                        else {
                        Long reportId = Long.parseLong(params.optString("REPORT_ID", null));
                        SelectQuery adsAction = new SelectQueryImpl(Table.getTable("ADSActions"));
			adsAction.addSelectColumn(Column.getColumn(null, "*"));
			Join adsJoin1 = new Join("ADSActions", "ERPActionVsCategory",  new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ERPActionVsCategory", "ACTION_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			Join adsJoin2 = new Join("ERPActionVsCategory", "AUDReportConfig",  new Criteria(Column.getColumn("ERPActionVsCategory", "CATEGORY_ID"), Column.getColumn("AUDReportConfig", "CATEGORY_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			adsAction.addJoin(adsJoin1); 
			adsAction.addJoin(adsJoin2); 
                        Criteria audReport = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
                            adsAction.setCriteria(audReport);
                            DataObject erpDashboardDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(adsAction);   
                            if(!erpDashboardDataObject.isEmpty()){
                               Row action = erpDashboardDataObject.getFirstRow("ADSActions");
                               actionId = (Long)action.get("ACTION_ID");
                            }
                        }
                }
                else if(params.has("SERVICE") && params.optString("SERVICE", null).equalsIgnoreCase("SKYPE_SERVER")) {
                       Long reportId = Long.parseLong(params.optString("REPORT_ID", null));
                       SelectQuery adsAction = new SelectQueryImpl(Table.getTable("ADSActions"));
			adsAction.addSelectColumn(Column.getColumn(null, "*"));
			Join adsJoin1 = new Join("ADSActions", "SkypeActionVsReports",  new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("SkypeActionVsReports", "ACTION_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			adsAction.addJoin(adsJoin1); 
                        Criteria audReport = new Criteria(Column.getColumn("SkypeActionVsReports","REPORT_ID"),reportId,QueryConstants.EQUAL);
                        adsAction.setCriteria(audReport);
                        DataObject erpDashboardDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(adsAction);   
                            if(!erpDashboardDataObject.isEmpty()){
                               Row action = erpDashboardDataObject.getFirstRow("ADSActions");
                               actionId = (Long)action.get("ACTION_ID");
                            }
                }
               Row usedWid = new Row("ERPWidgets");
               usedWid.set("LAYOUT_ID", params.get("LAYOUT_ID"));
               usedWid.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
               // WIDGET_ID reuses the container id, so each pinned widget is identified by its own
               // container.
               usedWid.set("WIDGET_ID", newChartCont.get("CONTAINER_ID"));
               if(params.has("DOMAIN_SELECTION") && params.getBoolean("DOMAIN_SELECTION")== true){
                usedWid.set("DOMAIN_NAME", params.get("DOMAIN_ID")); 
               }
               else {
               // Without a domain selection the widget's domain is stored as an empty string.
               usedWid.set("DOMAIN_NAME", "");    
               }
               usedWid.set("WIDGET_TYPE", "PINNED_REPORT"); 
               usedWid.set("ACTION_ID", actionId); 
               usedWid.set("SERVICE_NAME", params.get("SERVICE")); 
               newLayout.addRow(usedWid); 
               // Skype graphs need a SkypeHomeGraphs row for the graph and forest. An existing row
               // is reused, otherwise one is built from SkypeGraphOptions.
               if(serviceSelected.equalsIgnoreCase("SKYPE_SERVER")){
               Criteria statusCri = new Criteria(Column.getColumn("SkypeHomeGraphs", "GRAPH_OPT_ID"), params.get("GRAPH_ID"), QueryConstants.EQUAL);
               statusCri= statusCri.and(new Criteria(Column.getColumn("SkypeHomeGraphs", "FOREST_ID"), params.get("DOMAIN_ID"), QueryConstants.EQUAL));
               DataObject dO = CommonUtil.getPersistence().get("SkypeHomeGraphs", statusCri);
               if(dO.isEmpty()){
                    Criteria cr = new Criteria(Column.getColumn("SkypeGraphOptions", "GRAPH_OPT_ID"), params.get("GRAPH_ID"), QueryConstants.EQUAL);
                    DataObject d1 = CommonUtil.getPersistence().get("SkypeGraphOptions", cr);
                    Row graphRow = d1.getFirstRow("SkypeGraphOptions"); // No I18N
                    Row newRow = new Row("SkypeHomeGraphs"); // No I18N
                    newRow.set("CV_ID", graphRow.get("CV_ID"));
                    newRow.set("GRAPH_TITLE", graphRow.get("GRAPH_TITLE")); 
                    newRow.set("REPORT_ID", Long.parseLong(params.optString("REPORT_ID", null)));
                    newRow.set("GRAPH_OPT_ID", params.get("GRAPH_ID"));
                    // New Skype home graphs get a fixed size of 300 by 280.
                    newRow.set("GRAPH_HEIGHT", 300l);
                    newRow.set("GRAPH_WIDTH", 280l);
                    newRow.set("FOREST_ID", params.get("DOMAIN_ID"));
                    newLayout.addRow(newRow);                   
                    Row dashboardPinnedreports = new Row("DashboardPinnedReports");
                    dashboardPinnedreports.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID")); 
                    // HOME_GRAPHS_ID is read from the unsaved row, linking the pinned report to
                    // the graph row added in the same DataObject.
                    dashboardPinnedreports.set("GRAPH_ID",newRow.get("HOME_GRAPHS_ID"));
                    dashboardPinnedreports.set("TABLE_NAME","SkypeGraphOptions"); 
                    dashboardPinnedreports.set("CRITERIA_COLUMN","GRAPH_ID"); 
                    newLayout.addRow(dashboardPinnedreports);  
               }
               else {
                Row graphRow = dO.getFirstRow("SkypeHomeGraphs");
                Row dashboardPinnedreports = new Row("DashboardPinnedReports");
                    dashboardPinnedreports.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID")); 
                    dashboardPinnedreports.set("GRAPH_ID",graphRow.get("HOME_GRAPHS_ID"));
                    dashboardPinnedreports.set("TABLE_NAME","SkypeGraphOptions"); 
                    dashboardPinnedreports.set("CRITERIA_COLUMN","GRAPH_ID"); 
                    newLayout.addRow(dashboardPinnedreports);
               }
               }
               else {
                // Other services point the pinned report straight at the requested GRAPH_ID in
                // GraphOptions.
                Row dashboardPinnedreports = new Row("DashboardPinnedReports");
                    dashboardPinnedreports.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID")); 
                    dashboardPinnedreports.set("GRAPH_ID",params.get("GRAPH_ID"));
                    dashboardPinnedreports.set("TABLE_NAME","GraphOptions"); 
                    dashboardPinnedreports.set("CRITERIA_COLUMN","GRAPH_ID"); 
                    newLayout.addRow(dashboardPinnedreports);
               }
               // One add call persists every row built above.
               CommonUtil.getPersistence().add(newLayout);
               // TAB_NAME fills the {0} placeholder of the translated success message.
               resultJsonObject.put("sSTATUS", MessageFormat.format(rb.getString("erp.dasboard.graph_added_to_dashboard_successfully"), params.optString("TAB_NAME", null)));
               JsonResponse.getInstance().sendResponse(response, resultJsonObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Pins a monitoring widget by copying an existing container's component, and its module unless
     * MODULE_NAME is given, into a new 4x3 container on the chosen tab. The new container's name
     * gets the organization name appended. All rows are persisted in one add. Any exception prints
     * a trace and sends no response.
     */
    public void pinMonitorWidgetsToDashboard(HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject params = new JSONObject(request.getParameter("queryParams"));
            JSONObject resultJsonObject = new JSONObject();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            ContainerComponent containerComponent = new ContainerComponent();           
            String containerName = params.optString("CONTAINER_NAME", null);
            // DOMAIN_ID must be numeric, since it is parsed to look up the organization name. A
            // missing value throws and ends the request.
            containerName = containerName + " - " + ScheduleDataSources.getOrganizationName(Long.parseLong(params.optString("DOMAIN_ID", null)));
            // The source container id is read from the CONATINER_ID key, spelled as it stands.
            JSONObject containerComponentJsonObject = containerComponent.getDataModel(params.getLong("CONATINER_ID"));
            DataObject newLayout = CommonUtil.getPersistence().constructDataObject();
            Row newChartCont = new Row("ADSLayoutContainers");
            newChartCont.set("LAYOUT_ID",params.get("LAYOUT_ID"));
            newChartCont.set("CONTAINER_NAME",containerName);
            newChartCont.set("WIDTH",4);
            newChartCont.set("HEIGHT",3);
            newLayout.addRow(newChartCont);
            // A chart type row is added only when GRAPH_TYPE is sent, so table widgets can be
            // pinned without one.
            if(params.has("GRAPH_TYPE")) {
                Row newContainerVsType = new Row("ADSContainerVsType");
                newContainerVsType.set("TYPE",params.get("GRAPH_TYPE"));
                newContainerVsType.set("PRIORITY_ID",1);
                newContainerVsType.set("IS_STACKED",false);
                newContainerVsType.set("IS_LOGARITHMIC",true);
                newContainerVsType.set("CHART_COLOR",params.get("COLOR"));
                newContainerVsType.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
                newLayout.addRow(newContainerVsType);
            }
            long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", params.get("TAB_ID").toString()) + 1;
            Row chartContMap = new Row("ADSTabVsContainer");
            chartContMap.set("TAB_ID",params.get("TAB_ID"));
            chartContMap.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
            chartContMap.set("PRIORITY_ID",priority);
            chartContMap.set("IS_HEADER",false);
            newLayout.addRow(chartContMap);
            Long moduleId;
            // An explicit MODULE_NAME maps to the Exchange graph or table module. Otherwise the
            // source container's MODULE_ID is reused.
            if (params.has("MODULE_NAME")) {
                String moduleName = params.get("MODULE_NAME").toString();
                if (moduleName.equalsIgnoreCase("dashboardGraph")) {
                    moduleName = "dashboardGraphExchange";
                } else {
                    moduleName = "dashboardTableExchange";
                }
                moduleId = WidgetOptions.getModuleId(moduleName);
            } else {
                moduleId = containerComponentJsonObject.getLong("MODULE_ID");
            }
            // The component is always copied from the source container.
            Long componentId = containerComponentJsonObject.getLong("COMP_ID");
            Row contVsComp = new Row("ADSContainerVsComponent");
            contVsComp.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
            contVsComp.set("COMPONENT_ID",componentId);
            contVsComp.set("MODULE_ID",moduleId);
            newLayout.addRow(contVsComp);
            JSONArray menus = new JSONArray();
            Iterator defaultMenuRows = CommonUtil.getPersistence().get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, QueryConstants.EQUAL)).getRows("ADSMenu");
            while (defaultMenuRows.hasNext()) {
                Row defaultMenuRow = (Row) defaultMenuRows.next();
                menus.put(defaultMenuRow.get("MENU_ID"));
            }
            menus.put(-1l);
            menus.put(-2l);
            DashboardUtil.setMenu(newChartCont, APIUtil.getInstance().JSONArrayToLongArray(menus), newLayout);
            Long actionId=null;
            // The action is the one linked to the dashboard report whose LAYOUT_NAME matches the
            // request. With no match, ACTION_ID stays null.
            SelectQuery adsAction = new SelectQueryImpl(Table.getTable("ADSActions"));
            adsAction.addSelectColumn(Column.getColumn(null, "*"));
            Join adsJoin1 = new Join("ADSActions", "ERPActionVsDashboard",  new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ERPActionVsDashboard", "ACTION_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			Join adsJoin2 = new Join("ERPActionVsDashboard", "DashboardReports",  new Criteria(Column.getColumn("ERPActionVsDashboard", "REPORT_ID"), Column.getColumn("DashboardReports", "REPORT_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
			adsAction.addJoin(adsJoin1); 
			adsAction.addJoin(adsJoin2); 
                        Criteria audReport = new Criteria(Column.getColumn("DashboardReports","LAYOUT_NAME"),params.optString("LAYOUT_NAME", null),QueryConstants.EQUAL);
                        adsAction.setCriteria(audReport);
                        DataObject erpDashboardDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(adsAction);   
                       if(!erpDashboardDataObject.isEmpty()){
                            Row action = erpDashboardDataObject.getFirstRow("ADSActions");
                              actionId = (Long)action.get("ACTION_ID");
                       }
            Row usedWid = new Row("ERPWidgets");
            usedWid.set("LAYOUT_ID",params.get("LAYOUT_ID"));
            usedWid.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
            usedWid.set("WIDGET_ID",newChartCont.get("CONTAINER_ID"));
            // DOMAIN_NAME stores the DOMAIN_ID value, the same way pinToDashboard does when a
            // domain is selected.
            usedWid.set("DOMAIN_NAME",params.get("DOMAIN_ID"));
            usedWid.set("WIDGET_TYPE", "MONITORING_WIDGET");
            usedWid.set("SERVICE_NAME", params.get("SERVICE"));
            usedWid.set("ACTION_ID",actionId);
            newLayout.addRow(usedWid);
            CommonUtil.getPersistence().add(newLayout);
            // TAB_NAME fills the {0} placeholder of the translated success message.
            resultJsonObject.put("sSTATUS", MessageFormat.format(rb.getString("erp.dasboard.container_added_to_dashboard_successfully"), params.optString("TAB_NAME", null)));
            JsonResponse.getInstance().sendResponse(response, resultJsonObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
