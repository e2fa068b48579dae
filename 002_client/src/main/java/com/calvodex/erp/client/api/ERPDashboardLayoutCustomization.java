/*
 * Serves the dashboard-customization requests for a user's layout. It lists the dashboard
 * templates and delegated widgets a role may add, tells the Add Widget dialog whether a service
 * must be chosen, adds and edits widgets and tabs, removes tabs and widgets, and sets the refresh
 * interval. Each handler reads request parameters and the ERP_AUTH_OBJ session attribute, reads or
 * writes ERPWidgets, ERPDashboardTabs and the ADS layout tables, writes its own reply to the
 * response and returns null. The add, edit, remove and refresh-interval handlers compare the given
 * layout id with CustomizationHandler.getLoginUserLayoutId and refuse with HACKING_ATTEMPT when
 * they differ. Widget handlers build one audit activity and hand it to HDTAuditHandler after the
 * outcome. The remaining overrides forward to the base API.
 */
package com.calvodex.erp.client.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.Layout;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ServiceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Extends LayoutCustomizationAPI, so the handlers written here replace the base ones, and every
 * other listed handler passes the request to the instance from
 * LayoutCustomizationAPI.getInstance().
 */
public class ERPDashboardLayoutCustomization extends LayoutCustomizationAPI {
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance rather than a partly constructed one.
	 */
	private static volatile ERPDashboardLayoutCustomization instance =null;

	/**
	 * Creates the single instance lazily. The outer null check skips locking once it exists. The
	 * inner check, made under the class lock, stops two threads that both saw null from each
	 * creating one.
	 */
	public static ERPDashboardLayoutCustomization getInstance() {
		if(instance == null){
			synchronized (ERPDashboardLayoutCustomization.class) {
				if (instance == null) {
					instance = new ERPDashboardLayoutCustomization();
				}
			}
		}
		return instance;
	}

	/**
	 * View all available dashboards(delegated)
	 *
	 * */
	public String getAvailableTabs(HttpServletRequest request, HttpServletResponse response)
	{
		// Builds the templates this role may add, grouped into pages, and writes {"DATA": [...]}
		// to the response. Any exception is only printed, and nothing is written to the response
		// in that case.
		try
		{
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			Long roleId = authObject.getADSRoleId();
			// The role row is read only to pick which overview conf-file fragment stands for the
			// HOME_EXCHANGE_SERVER action.
			DataObject dobj = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleId,QueryConstants.EQUAL));
			Row rowAdsRole =  dobj.getFirstRow("ADSRoles");
			String exchangeServerFileName = "ExchangeServerOverview";
			// For either of the two role names, compared case-insensitively, the fragment for that
			// first home action is swapped for its variant.
			if(rowAdsRole.get("ROLE_NAME").toString().equalsIgnoreCase("Log360") || rowAdsRole.get("ROLE_NAME").toString().equalsIgnoreCase("Log360User"))
			{
				exchangeServerFileName = "ExchangeServerLog360Overview";
			}
			JSONArray delegatedTabs = new JSONArray();
			// Maps each HOME_* action name to a fragment of a template's CONF_FILE_PATH. The
			// role's delegated actions are turned into these fragments, and the fragments then
			// filter the built-in templates.
			JSONObject actionVsTabDetails = new JSONObject().put("HOME_EXCHANGE_SERVER", exchangeServerFileName)
					.put("HOME_EXCHANGE_ONLINE", "ExchangeOnlineOverview")
					.put("HOME_SKYPE_SERVER","SkypeServerOverview");

			Long adsRoleId = authObject.getADSRoleId();
			//getting Role vs Action
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"),
					Column.getColumn("ADSRoleVsActions", "ACTION_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("ADSActions", "ADSRoleVsActions", c1, Join.INNER_JOIN);
			query.addJoin(join1);
			Criteria c =new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId,QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[] { "HOME_EXCHANGE_SERVER", "HOME_EXCHANGE_ONLINE","HOME_SKYPE_SERVER" }, QueryConstants.IN));
			query.setCriteria(c);
			DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("ADSActions");
			// Because the IN criterion allows only the three mapped names, each row's ACTION_NAME
			// has an entry in actionVsTabDetails.
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				delegatedTabs.put(actionVsTabDetails.get(row.get("ACTION_NAME").toString())); //map the delegated action name to its dashboard file name
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			//getting dashboards
			JSONArray dashboards = getAllDashboards(rb);
			// The output is paged into inner arrays of at most seven templates. For example, 16
			// kept templates give pages of 7, 7 and 2.
			JSONArray finalDashordList = new JSONArray();
			JSONArray returnArray = new JSONArray();
			for(int i=0; i<dashboards.length(); i++)
			{
				// A full page is closed only when the loop reaches the next template. That
				// template may itself be filtered out, leaving the new page empty for now.
				if (finalDashordList.length() == 7)
				{
					returnArray.put(finalDashordList);
					finalDashordList = new JSONArray();
				}
				// Custom templates are always kept. A built-in template is kept only if its
				// CONF_FILE_PATH contains one of the delegated fragments, and in that case the
				// path is removed before the object goes to the client.
				if(!dashboards.getJSONObject(i).getBoolean("IS_CUSTOM"))
				{
					String path = dashboards.getJSONObject(i).optString("CONF_FILE_PATH", null);
					for(int j=0;j<delegatedTabs.length();j++)
					{
						if(path.contains(delegatedTabs.optString(j,null)))
						{
							dashboards.getJSONObject(i).remove("CONF_FILE_PATH");
							finalDashordList.put(dashboards.getJSONObject(i));
							// Break so that a template whose path matches more than one fragment
							// is added only once.
							break;
						}
					}
				}
				else
					finalDashordList.put(dashboards.getJSONObject(i));
			}
			// Appends the last partial page. An empty last page is skipped, so a role with no
			// matching templates gets {"DATA": []}.
			if(finalDashordList.length()>0)
				returnArray.put(finalDashordList);
			CommonUtil.setResponseText(response, new JSONObject().put("DATA", returnArray).toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();   	
		}
		return null;
	}

	/**
	 * View all delegated widgets
	 *
	 * */
	public String getAvailableWidgets(HttpServletRequest request, HttpServletResponse response)
	{
		try{
			// Lists the delegated widgets of the default layout for one service, grouped by
			// module, for the widget picker.
			ResourceBundle rbundle = ResourceBundleMgr.getInstance().getBundle();
			// SERVICE must be a numeric service id. A missing or non-numeric value throws here,
			// the catch prints it, and nothing is sent.
			int serviceId =  Integer.parseInt(request.getParameter("SERVICE"));
			String serviceName = ServiceUtil.getServiceName(serviceId);

			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPWidgets"));
			Column col = Column.getColumn("ERPWidgets","*");
			selectQuery.addSelectColumn(col);

			// Matches ERPWidgets rows of the default layout that have the chosen service and an
			// empty DOMAIN_NAME, and whose container is among the role's delegated dashboard
			// containers.
			Criteria defWidCri = new Criteria(Column.getColumn("ERPWidgets", "LAYOUT_ID"),DashboardUtil.getLayoutId("erp.home.layout.name.default_layout"),QueryConstants.EQUAL);
			defWidCri = defWidCri.and(new Criteria(Column.getColumn("ERPWidgets", "SERVICE_NAME"),serviceName,QueryConstants.EQUAL));
			defWidCri = defWidCri.and(new Criteria(Column.getColumn("ERPWidgets", "DOMAIN_NAME"), "", QueryConstants.EQUAL));
			defWidCri = defWidCri.and(new Criteria(Column.getColumn("ERPWidgets", "CONTAINER_ID"), APIUtil.getInstance().JSONArrayToLongArray(DashboardUtil.getDelegatedDashboardContainers(authObject)), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get("ERPWidgets", defWidCri);
			Iterator adsConVsCompRows = dataObject.getRows("ERPWidgets");
			JSONArray modules = new JSONArray();
			JSONObject lhsModules = new JSONObject();
			while(adsConVsCompRows.hasNext()){
				Row row  = (Row)adsConVsCompRows.next();
				// Rows whose action name contains TOP_WIDGET are left out of the picker.
				if(!(DashboardUtil.getActionName((Long)row.get("ACTION_ID"))).contains("TOP_WIDGET"))
				{
					Long containerId = (Long) row.get("CONTAINER_ID");
					// The first ADSContainerVsComponent row for the container supplies the module
					// id and component id that group the widget.
					Row conRow = CommonUtil.getPersistence().get("ADSContainerVsComponent", new Criteria(Column.getColumn(
							"ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL)).getFirstRow("ADSContainerVsComponent");
					Long moduleId = Long.parseLong(conRow.get("MODULE_ID").toString());
					Long componentId = Long.parseLong(conRow.get("COMPONENT_ID").toString());
					// The display name comes from the server resource bundle, using the
					// container's CONTAINER_NAME as the key.
					String containerName = rbundle.getString(WidgetsHandler.getContainerDetails((Long) row.get("CONTAINER_ID"),"CONTAINER_NAME"));
					// lhsModules maps each module id, as a string, to its array of widget entries.
					// When a module is first seen, its ADSLayoutModules row is also loaded into
					// MODULES, so MODULES lists each module once, in first-seen order.
					if(lhsModules.has(moduleId.toString())){
						JSONArray containers = lhsModules.getJSONArray(moduleId.toString());
						JSONObject container = new JSONObject();
						container.put("COMP_ID", componentId);
						container.put("MODULE_ID", moduleId);
						container.put("COMP_DNAME", containerName);
						container.put("ACTION_ID",row.get("ACTION_ID"));
						containers.put(container);
						lhsModules.put(moduleId.toString(), containers);
					}else{
						JSONObject module = new JSONObject();
						DataObject dataObjectModule = CommonUtil.getPersistence().get("ADSLayoutModules", new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
						Row moduleRow = dataObjectModule.getFirstRow("ADSLayoutModules");
						// Copies every column of the module row into the entry, then adds
						// columnValue as a copy of NAME.
						for (Object column : moduleRow.getColumns()) {
							module.put((String) column, moduleRow.get((String) column));
						}
						module.put("columnValue",moduleRow.get("NAME"));
						modules.put(module);
						JSONArray containers =  new JSONArray();
						JSONObject container = new JSONObject();
						container.put("COMP_ID", componentId);
						container.put("MODULE_ID", moduleId);
						container.put("COMP_DNAME", containerName);
						container.put("ACTION_ID",row.get("ACTION_ID"));
						containers.put(container);
						lhsModules.put(moduleId.toString(), containers);
					}
				}
			}
			// Reply shape: {"MODULES": [module rows], "LHS_MODULES": {moduleId: [{COMP_ID,
			// MODULE_ID, COMP_DNAME, ACTION_ID}]}}.
			JSONObject dataModel = new JSONObject();
			dataModel.put("MODULES",modules);
			dataModel.put("LHS_MODULES",lhsModules);
			JsonResponse.getInstance().sendResponse(response, dataModel.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * get list of services, open dialog based on container id & tabId
	 *
	 * */
	public void getServices(HttpServletRequest request, HttpServletResponse response)
	{
		// Tells the Add/Edit Widget dialog whether a service choice is needed and which service is
		// preselected. There are three cases: the container is a pinned report, the tab is CUSTOM,
		// or the tab is tied to one service.
		try
		{
			// TAB_ID is required. A missing parameter makes toString throw, and nothing is sent.
			Long tabId= Long.parseLong(request.getParameter("TAB_ID").toString());
			DataObject dobj = CommonUtil.getPersistence().get("ERPDashboardTabs", new Criteria(Column.getColumn("ERPDashboardTabs","TAB_ID"),tabId,QueryConstants.EQUAL));
			Row row =  dobj.getFirstRow("ERPDashboardTabs");

			//check whether the widget is a pinned report
			Criteria c = new Criteria(Column.getColumn("DashboardPinnedReports", "CONTAINER_ID"), request.getParameter("CONTAINER_ID"), QueryConstants.EQUAL);
			DataObject cols = CommonUtil.getPersistence().get("DashboardPinnedReports",c);
			if(!cols.isEmpty())
			{
				JSONObject returnJsonObject = new JSONObject();
				returnJsonObject.put("IS_SERVICE_SELECTION_REQUIRED",false);
				returnJsonObject.put("HIDE_WIDGET_SELECTION",true);
				// On a CUSTOM tab the preselected service is read from the container's ERPWidgets
				// row. On any other tab it is the tab's own SERVICE_NAME.
				if(row.get("SERVICE_NAME").toString().equalsIgnoreCase("CUSTOM"))
				{
					Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
					Row conRow = CommonUtil.getPersistence().get("ERPWidgets", new Criteria(Column.getColumn(
							"ERPWidgets", "CONTAINER_ID"), containerId, QueryConstants.EQUAL)).getFirstRow("ERPWidgets");
					String selectedServiceString = conRow.get("SERVICE_NAME").toString();
					Long selectedServiceId = ServiceUtil.getServiceId(selectedServiceString);
					returnJsonObject.put("SELECTED_SERVICE",selectedServiceId);
				}
				else
					returnJsonObject.put("SELECTED_SERVICE",ServiceUtil.getServiceId(row.get("SERVICE_NAME").toString()));
				CommonUtil.setResponseText(response, returnJsonObject.toString());
			}
			else if(row.get("SERVICE_NAME").toString().equalsIgnoreCase("CUSTOM"))
			{
				//collecting the configured services before opening the Add Widget dialog

				HttpSession session = request.getSession();
				ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");

				// Both the list and the details are read per user: SERVICES fills the service
				// drop-down and SERVICE_DETAILS lists each service's organizations.
				JSONArray configuredServices = ServiceUtil.getConfiguredServices(authObject);
				JSONObject configuredServiceDetails = ServiceUtil.getConfiguredServicesDetails(authObject); 
				JSONObject returnJSON = new JSONObject();
				Long selectedService = null;
				String selectedServiceText = null;
				returnJSON.put("IS_SERVICE_SELECTION_REQUIRED",true);
				// A CONTAINER_ID means an existing widget is being edited, so its own service and
				// domain are preselected. DOMAIN_NAME is parsed as a numeric domain id, and a
				// non-numeric value throws.
				if(request.getParameter("CONTAINER_ID")!=null)
				{
					Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
					Row conRow = CommonUtil.getPersistence().get("ERPWidgets", new Criteria(Column.getColumn(
							"ERPWidgets", "CONTAINER_ID"), containerId, QueryConstants.EQUAL)).getFirstRow("ERPWidgets");
					String selectedServiceString = conRow.get("SERVICE_NAME").toString();
					Long domainId = Long.parseLong(conRow.get("DOMAIN_NAME").toString());
					Long selectedServiceId = ServiceUtil.getServiceId(selectedServiceString);
					// configuredServiceDetails is keyed by service id string. Each organization
					// entry holds an id in SERVER_VALUE and a name in CLIENT_VALUE, and the one
					// whose id equals the widget's domain sets SELECTED_DOMAIN_ID and
					// SELECTED_DOMAIN_NAME.
					JSONArray configuredServiceOrganizations = configuredServiceDetails.getJSONArray(selectedServiceId.toString());
					for(int i =0; i<configuredServiceOrganizations.length(); i++)
					{
						JSONObject org = configuredServiceOrganizations.getJSONObject(i);
						if(org.getLong("SERVER_VALUE")==domainId)
						{
							returnJSON.put("SELECTED_DOMAIN_ID",Long.parseLong(org.optString("SERVER_VALUE",null)));
							returnJSON.put("SELECTED_DOMAIN_NAME",org.optString("CLIENT_VALUE",null));
						}
					}
					selectedService = selectedServiceId;
					// Gives a fixed label for the three known service names. Any other name leaves
					// SELECTED_SERVICE_TEXT null.
					switch (selectedServiceString) {
					case "EXCHANGE_SERVER":
						selectedServiceText = "Exchange Server";
						break;
					case "EXCHANGE_ONLINE":
						selectedServiceText = "Exchange Online";
						break;
					case "SKYPE_SERVER":
						selectedServiceText = "Skype Server";
						break;
					}
					// A MONITORING_WIDGET keeps its service, so both the service choice and the
					// widget list are turned off for it.
					if(conRow.get("WIDGET_TYPE")!=null && conRow.get("WIDGET_TYPE").toString().equalsIgnoreCase("MONITORING_WIDGET"))
					{
						returnJSON.put("IS_SERVICE_SELECTION_REQUIRED",false);
						returnJSON.put("HIDE_WIDGET_SELECTION", true);
					}
				}
				else
				{
					// For a new widget, the first configured service is preselected. With none
					// configured both values stay null, and org.json put with a null value drops
					// those keys from the reply.
					if(configuredServices!=null && configuredServices.length()>0){
						selectedService = configuredServices.getJSONObject(0).getLong("SERVER_VALUE");
						selectedServiceText = configuredServices.getJSONObject(0).optString("CLIENT_VALUE",null);
					}
				}
				returnJSON.put("SERVICES",configuredServices);
				returnJSON.put("SERVICE_DETAILS",configuredServiceDetails);
				returnJSON.put("SELECTED_SERVICE",selectedService);
				returnJSON.put("SELECTED_SERVICE_TEXT",selectedServiceText);
				JsonResponse.getInstance().sendResponse(response, returnJSON.toString());
			}
			else{
				// A service-specific tab fixes the service, so no choice is offered.
				JSONObject returnJsonObject = new JSONObject();
				returnJsonObject.put("IS_SERVICE_SELECTION_REQUIRED",false);
				returnJsonObject.put("SELECTED_SERVICE",ServiceUtil.getServiceId(row.get("SERVICE_NAME").toString()));
				JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handling Add and Edit Widget
	 *
	 * */
	public String addContainer(HttpServletRequest request, HttpServletResponse response)
	{
		// The activity is filled in as the method runs and written once at the end, for success
		// and for a caught failure alike. The demo return writes no audit, and the layout mismatch
		// writes its own before returning.
		JSONObject activity = new JSONObject();
		try
		{
			if(com.calvodex.ads.fw.common.util.CommonUtil.isDemo()){
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			// The "request" parameter is a JSON object of widget fields: LAYOUT_ID, TAB_ID,
			// SERVICE and CONTAINER_NAME, plus the optional DOMAIN_ID, DOMAIN_NAME, MODULE_NAME,
			// ACTION_ID and OPERATION.
			JSONObject addWidgetParams = new JSONObject(request.getParameter("request"));
			//the audit message is set only when the client sends the ADD_WIDGET operation.
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED);
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
			if(addWidgetParams.has("OPERATION") && addWidgetParams.getString("OPERATION").equals("ADD_WIDGET")){
				activity.put("MESSAGE","Added Widget");
			}
			// The audit organization comes from the session's orgId when present. Otherwise it is
			// looked up in DOMAINS through DOMAIN_ID and stored in the session, so later requests
			// take the first branch.
			if(session.getAttribute("orgId")!=null && !session.getAttribute("orgId").equals(""))
			{
				activity.put("ORGANIZATION_ID",Long.parseLong((String)session.getAttribute("orgId")));
			}
			else if(addWidgetParams.has("DOMAIN_ID")){
				Criteria criteria = new Criteria(Column.getColumn("DOMAINS","DOMAIN_ID"), addWidgetParams.getLong("DOMAIN_ID"),QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("DOMAINS", criteria);
				if(!dataObject.isEmpty()){
					Row row = dataObject.getFirstRow("DOMAINS");
					Long orgId = Long.parseLong(row.get("ORG_ID").toString());
					session.setAttribute("orgId",orgId.toString());
					activity.put("ORGANIZATION_ID",orgId);
				}
			}
			// The cast expects LAYOUT_ID as a JSON number in int range. Any other form throws, and
			// the failure status is audited.
			int layoutId = (Integer) addWidgetParams.get("LAYOUT_ID");
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId != loginLayoutId) {
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				activity.put("STATUS","Failed, Possible Hacking Attempt");
				HDTAuditHandler.updateHDDAudit(activity, false);
				return null;
			}
			String containerName = addWidgetParams.optString("CONTAINER_NAME", null);
			Long tabId = addWidgetParams.getLong("TAB_ID");
			Criteria c = new Criteria(Column.getColumn("ERPDashboardTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ERPDashboardTabs", c);
			Row r = dataobject.getFirstRow("ERPDashboardTabs");
			// On CUSTOM tabs the widget name gets the domain name appended: "Mailbox Size" with
			// domain "corp" becomes "Mailbox Size - corp". Without DOMAIN_NAME the suffix is " -
			// null".
			if(r.get("SERVICE_NAME").toString().equalsIgnoreCase("CUSTOM")){
				addWidgetParams.put("CONTAINER_NAME", containerName+" - "+addWidgetParams.optString("DOMAIN_NAME", null));
			}
			// For the two services in the switch, dashboardGraph becomes that service's graph
			// module and any other name becomes its table module. Other services keep the name as
			// sent. MODULE_ID is then set from the resulting name.
			if(addWidgetParams.has("MODULE_NAME"))
			{
				String moduleName = addWidgetParams.optString("MODULE_NAME", null);
				String serviceSelected = ServiceUtil.getServiceName(addWidgetParams.getInt("SERVICE"));
				if(moduleName!=null){
					switch(serviceSelected){
					case "EXCHANGE_SERVER":
						if(moduleName.equalsIgnoreCase("dashboardGraph"))
							moduleName = "dashboardGraphExchange";
						else
							moduleName = "dashboardTableExchange";
						break;
					case "SKYPE_SERVER":
						if(moduleName.equalsIgnoreCase("dashboardGraph"))
							moduleName = "dashboardGraphSkype";
						else
							moduleName = "dashboardTableSkype";
						break;
					}
					addWidgetParams.put("MODULE_ID",WidgetOptions.getModuleId(moduleName));
				}
			}
			// WidgetsHandler creates the container and returns its id. An ERPWidgets row then ties
			// that container to the layout, service, domain and action, with WIDGET_TYPE
			// ADD_WIDGET and the container id reused as WIDGET_ID.
			Long containerId = WidgetsHandler.addContainer(addWidgetParams);
			DataObject fullContDo = CommonUtil.getPersistence().constructDataObject();
			Row usedWid = new Row("ERPWidgets");
			usedWid.set("LAYOUT_ID",  addWidgetParams.get("LAYOUT_ID"));
			usedWid.set("CONTAINER_ID", containerId);
			usedWid.set("WIDGET_ID", containerId);
			usedWid.set("WIDGET_TYPE", "ADD_WIDGET");
			// DOMAIN_NAME stores the DOMAIN_ID value, or an empty string when no domain is given.
			// getServices later parses this column as the domain id.
			usedWid.set("DOMAIN_NAME", addWidgetParams.has("DOMAIN_ID")?addWidgetParams.get("DOMAIN_ID"):"");
			// SERVICE is converted through its string form, so it may arrive as a JSON number or
			// as a numeric string.
			usedWid.set("SERVICE_NAME", ServiceUtil.getServiceName(Integer.parseInt(addWidgetParams.get("SERVICE").toString())));
			usedWid.set("ACTION_ID", addWidgetParams.get("ACTION_ID"));
			fullContDo.addRow(usedWid);
			CommonUtil.getPersistence().add(fullContDo);
			JSONObject finalResponse = new JSONObject();
			finalResponse.put("STATUS_MSG", "Success");
			activity.put("STATUS","Success");
			com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, finalResponse.toString());
		}
		catch(Exception e)
		{
			activity.put("STATUS","Failed, Error while Adding the Widget");
			e.printStackTrace();
		}
		// Runs after both the success path and the catch, so a thrown error is audited with the
		// failure status.
		HDTAuditHandler.updateHDDAudit(activity, false);
		return null;
	}

	public void editContainer(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject activity = new JSONObject();
		try
		{
			// Reads the same JSON "request" parameter. LAYOUT_ID and CONTAINER_ID are parsed from
			// their string form, so a missing one throws before the audit fields are set, and only
			// the failure status is audited.
			JSONObject updateWidgetParams = new JSONObject(request.getParameter("request"));
			Long layoutId = Long.parseLong(updateWidgetParams.optString("LAYOUT_ID", null));
			Long containerId = Long.parseLong(updateWidgetParams.optString("CONTAINER_ID", null));
			HttpSession session = request.getSession();
			//the audit message is set only when the client sends the EDIT_WIDGET operation.
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
			if(updateWidgetParams.has("OPERATION") && updateWidgetParams.getString("OPERATION").equals("EDIT_WIDGET"))
			{
				activity.put("MESSAGE","Edited Widget");
			}
			// Resolves the audit organization the same way addContainer does, caching a looked-up
			// orgId in the session.
			if(session.getAttribute("orgId")!=null && !session.getAttribute("orgId").equals(""))
			{
				activity.put("ORGANIZATION_ID",Long.parseLong((String)session.getAttribute("orgId")));
			}
			else if(updateWidgetParams.has("DOMAIN_ID"))
			{
				Criteria criteria = new Criteria(Column.getColumn("DOMAINS","DOMAIN_ID"), updateWidgetParams.getLong("DOMAIN_ID"),QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("DOMAINS", criteria);
				if(!dataObject.isEmpty()){
					Row row = dataObject.getFirstRow("DOMAINS");
					Long orgId = Long.parseLong(row.get("ORG_ID").toString());
					session.setAttribute("orgId",orgId.toString());
					activity.put("ORGANIZATION_ID",orgId);
				}
			}
			// layoutId is a Long here and loginLayoutId a long, so the comparison unboxes and
			// compares values.
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId != loginLayoutId) {
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				activity.put("STATUS","Failed, Possible Hacking Attempt");
				HDTAuditHandler.updateHDDAudit(activity, false);
				return;
			}
			// Applies the same service-specific module mapping as addContainer before the
			// component is updated.
			if(updateWidgetParams.has("MODULE_NAME"))
			{
				String moduleName = updateWidgetParams.optString("MODULE_NAME", null);
				String serviceSelected = ServiceUtil.getServiceName(updateWidgetParams.getInt("SERVICE"));
				if(moduleName!=null){
					switch(serviceSelected){
					case "EXCHANGE_SERVER":
						if(moduleName.equalsIgnoreCase("dashboardGraph"))
							moduleName = "dashboardGraphExchange";
						else
							moduleName = "dashboardTableExchange";
						break;
					case "SKYPE_SERVER":
						if(moduleName.equalsIgnoreCase("dashboardGraph"))
							moduleName = "dashboardGraphSkype";
						else
							moduleName = "dashboardTableSkype";
						break;
					}
					updateWidgetParams.put("MODULE_ID",WidgetOptions.getModuleId(moduleName));
				}
			}
			// The component settings are updated first, then the container name. After that the
			// ERPWidgets row for this container and layout is updated with the service and, when
			// sent, the action.
			WidgetsHandler.updateComponent(updateWidgetParams,(JSONObject) null);
			WidgetsHandler.editContainerName(layoutId, containerId,updateWidgetParams.optString("CONTAINER_NAME", null));
			Criteria c = new Criteria(Column.getColumn("ERPWidgets", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ERPWidgets", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("ERPWidgets", c);
			Row r = dataobject.getRow("ERPWidgets");
			r.set("CONTAINER_ID", containerId);
			r.set("SERVICE_NAME", ServiceUtil.getServiceName(Integer.parseInt(updateWidgetParams.get("SERVICE").toString())));
			r.set("SERVICE_NAME", ServiceUtil.getServiceName(Integer.parseInt(updateWidgetParams.get("SERVICE").toString())));
			if(updateWidgetParams.has("ACTION_ID"))
				r.set("ACTION_ID", updateWidgetParams.get("ACTION_ID"));
			dataobject.updateRow(r);
			CommonUtil.getPersistence().update(dataobject);
			JSONObject finalResponse = new JSONObject();
			finalResponse.put("STATUS_MSG", "Success");
			// STATUS_CODE 0 comes with the success message. This reply goes out through CommonUtil
			// rather than the ads framework helper that addContainer uses.
			finalResponse.put("STATUS_CODE", 0);
			activity.put("STATUS","Success");
			CommonUtil.setResponseText(response, finalResponse.toString());

		}
		catch(Exception e)
		{
			activity.put("STATUS","Failed, Error while editing the Widget");
			e.printStackTrace();
		}
		HDTAuditHandler.updateHDDAudit(activity, false);
	}

	/**
	 * Handling Add & Edit tab
	 *
	 * */
	public String addOrUpdateTab(HttpServletRequest request, HttpServletResponse response) 
	{
		// Renames a tab when TAB_ID is given. Without TAB_ID it creates a tab, either a blank
		// custom one or one copied from template DASHBOARD_ID, and records an ERPDashboardTabs row
		// with the tab's service.
		try 
		{
			// RESPONSE_TYPE=JSON switches both the demo refusal and the success reply to JSON
			// objects. Otherwise they are plain text, or the tab id sent through JsonResponse.
			String responseType = request.getParameter("RESPONSE_TYPE");
			if(CommonUtil.isDemo()){
				if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
					CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
					return null;
				}
				else{
					CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
					return null;
				}
			}
			String tabId = request.getParameter("TAB_ID");
			String tabName = request.getParameter("TAB_NAME");
			long layoutId =Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = com.calvodex.ads.fw.layout.CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				String isCustomTab = request.getParameter("IS_CUSTOM");
				// When IS_CUSTOM is absent, a blank custom tab is created.
				if(isCustomTab == null){
					isCustomTab = "true";
				}
				if(tabId != null) {
					TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName);
				}
				else {
					if(Boolean.parseBoolean(isCustomTab))
					{
						// A blank tab is marked CUSTOM with no action, so widgets of any
						// configured service can be added to it later.
						tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
						DataObject newLayout = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("ERPDashboardTabs");
						r.set("LAYOUT_ID", layoutId);
						r.set("TAB_ID", tabId);
						r.set("SERVICE_NAME", "CUSTOM");
						newLayout.addRow(r);
						CommonUtil.getPersistence().add(newLayout);
					}
					else 
					{
						// The template is copied first so that the new tab id exists. The template
						// row is then read again for its NAME.
						tabId = String.valueOf(addTemplateToTab(layoutId, tabName, Long.valueOf(request.getParameter("DASHBOARD_ID"))));
						Criteria c = new Criteria(Column.getColumn("ADSTabTemplates", "ID"), request.getParameter("DASHBOARD_ID"), QueryConstants.EQUAL);
						DataObject cols = CommonUtil.getPersistence().get("ADSTabTemplates",c);
						Row row = cols.getFirstRow("ADSTabTemplates");
						String name = row.get("NAME").toString();
						String serviceName = "CUSTOM";
						String actionName = "CUSTOM";
						// The template's NAME resource key selects the service and home action for
						// the tab row. An unknown template name keeps both at CUSTOM.
						switch(name)
						{
						case "ads.dashboard.templates.dashboard_name.exchange_server":
							serviceName = "EXCHANGE_SERVER";
							actionName = "HOME_EXCHANGE_SERVER";
							break;
						case "ads.dashboard.templates.dashboard_name.exchange_online":
							serviceName = "EXCHANGE_ONLINE";
							actionName = "HOME_EXCHANGE_ONLINE";
							break;
						case "ads.dashboard.templates.dashboard_name.skype_server":
							serviceName = "SKYPE_SERVER";
							actionName = "HOME_SKYPE_SERVER";
							break;
						}
						DashboardUtil dashboardUtil = new DashboardUtil();
						DataObject newLayout = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("ERPDashboardTabs");
						r.set("LAYOUT_ID", layoutId);
						r.set("TAB_ID", tabId);
						r.set("SERVICE_NAME", serviceName);
						r.set("ACTION_ID", dashboardUtil.getActionId(actionName));
						newLayout.addRow(r);
						CommonUtil.getPersistence().add(newLayout);
					}
				}
				// The reply carries the new or renamed tab's id, as a string, in both response
				// forms.
				if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
					CommonUtil.setResponseText(response, new JSONObject().put("TAB_ID", tabId).toString());
				}
				else {
					JsonResponse.getInstance().sendResponse(response, tabId);
				}
			}
			else {
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();  	
		}
		return null;
	}

	/**
	 * Add Template to Tab
	 *
	 * @param  layoutId
	 * @param  tabName
	 * @param dasboardId
	 * */
	public static Long addTemplateToTab(Long layoutId, String tabName, Long dasboardId) throws DataAccessException, SAXException, IOException 
	{
		// Copies a template tab from its XML conf file into the layout. The tab row is added on
		// its own first so that its TAB_ID is known. The template's other rows are then moved to
		// the new tab and layout and written in one update.
		String confFile = TabsHandler.getConfFilePath(dasboardId);
		if (confFile != null && !confFile.isEmpty()) 
		{
			// Turns forward slashes in server.dir into backslashes, then every backslash into a
			// forward slash, so the joined path uses forward slashes only. For example, server.dir
			// "C:\srv" plus "/conf/t.xml" gives "C:/srv/conf/t.xml".
			confFile = System.getProperty("server.dir").replaceAll("/", "\\\\") + confFile;
			confFile = confFile.replaceAll("\\\\", "/");
			DataObject dataObject = Xml2DoConverter.transform(confFile);
			DataObject dataobject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
			Row tabRow = dataObject.getFirstRow("ADSLayoutTabs");
			// The new row copies every column of the template's tab row, except LAYOUT_ID, which
			// is set to the target layout.
			Row r = new Row("ADSLayoutTabs");

			Iterator itr2 = r.getColumns().iterator();

			String.valueOf(dataObject);
			while (itr2.hasNext()) 
			{
				Object col = itr2.next();
				if (col.equals("LAYOUT_ID"))
					r.set(col.toString(), layoutId);
				else {
					r.set(col.toString(), tabRow.get(col.toString()));
				}
			}
			r.set("LAYOUT_ID", layoutId);
			// A given tabName replaces the template's name. IS_TRANSLATION_NEEDED is true only
			// when the template's own TAB_NAME is kept.
			r.set("TAB_NAME", (tabName != null) ? tabName : tabRow.get("TAB_NAME"));
			r.set("IS_TRANSLATION_NEEDED", Boolean.valueOf((tabName == null)));

			dataobject.addRow(r);
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().add(dataobject);
			// TAB_ID is read from the row after it is added. It becomes the tab that the copied
			// LHS and container-mapping rows point to.
			Long tabId = (Long)r.get("TAB_ID");
			// The template's tab rows are removed from the transformed object, because the tab is
			// already stored through r and must not be part of the final update.
			Iterator r1 = dataObject.getRows("ADSLayoutTabs");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();
				dataObject.deleteRowIgnoreFK(row);
			}

			// LHS rows move to the new tab and layout. Each row's PRIORITY_ID is the layout's
			// current maximum from getMaxPriorityId plus one, computed again for each row.
			r1 = dataObject.getRows("ADSLayoutLHS");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();

				row.set("TAB_ID", tabId);
				row.set("LAYOUT_ID", layoutId);
				row.set("PRIORITY_ID", 
						CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
				dataObject.updateRow(row);
			}
			// ConfFile rows are dropped from the transformed object so that the final update does
			// not include them.
			r1 = dataObject.getRows("ConfFile");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();
				dataObject.deleteRowIgnoreFK(row);
			}

			// Containers move to the target layout. Their ADSTabVsContainer links point to the new
			// tab, and their ERPWidgets rows are marked ADD_TAB, apart from the ADD_WIDGET rows
			// that addContainer writes.
			r1 = dataObject.getRows("ADSLayoutContainers");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();
				row.set("LAYOUT_ID", layoutId);
				dataObject.updateRow(row);
			}

			r1 = dataObject.getRows("ADSTabVsContainer");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();
				row.set("TAB_ID", tabId);
				dataObject.updateRow(row);
			}
			r1 = dataObject.getRows("ERPWidgets");
			while (r1.hasNext()) {
				Row row = (Row)r1.next();
				row.set("LAYOUT_ID", layoutId);
				row.set("WIDGET_TYPE", "ADD_TAB");
				dataObject.updateRow(row);
			}
			// One update writes every row that is left and has been re-pointed.
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().update(dataObject);
			return tabId;
		}

		// Null when the template has no conf file.
		return null;
	}

	/**
	 * Remove tab from a layout
	 *
	 * */

	public String removeTab(HttpServletRequest request, HttpServletResponse response) 
	{
		// Deletes every container mapped to the tab in this layout, then removes the tab. The
		// reply is the layout's tab details as a JSON array, localized with the request's bundle.
		try 
		{
			if(com.calvodex.ads.fw.common.util.CommonUtil.isDemo()){
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
				return null;
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				// Containers are found through ADSTabVsContainer and deleted one by one, each
				// limited to this layout, before TabsHandler removes the tab.
				Criteria erpTab = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), Long.valueOf(tabId), QueryConstants.EQUAL);
				DataObject erpTabDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ADSTabVsContainer", erpTab);
				Iterator iteratorRow = erpTabDataObject.getRows("ADSTabVsContainer");
				while (iteratorRow.hasNext()) {
					Row erpContainerRow = (Row) iteratorRow.next();
					Long containerId = (Long) erpContainerRow.get("CONTAINER_ID");
					Criteria containerRemove = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), containerId, QueryConstants.EQUAL);
					containerRemove = containerRemove.and(new Criteria(Column.getColumn("ADSLayoutContainers","LAYOUT_ID"), Long.valueOf(layoutId), QueryConstants.EQUAL));
					com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(containerRemove);
				}

				com.calvodex.ads.fw.common.layout.customization.TabsHandler.removeTab(layoutId, tabId);
				JSONArray tabDetails = com.calvodex.ads.fw.common.layout.customization.TabsHandler.getLayoutTabsDetails(layoutId, (Long) null, rb);
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, tabDetails.toString());
			}
			else {
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();  	
		}
		return null;
	}


	/**
	 * Update Refresh interval
	 *
	 * */
	public String updateRefreshInterval(HttpServletRequest request, HttpServletResponse response) 
	{
		try 
		{
			if(com.calvodex.ads.fw.common.util.CommonUtil.isDemo()){
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			// Both parameters must be numeric, or the parse throws and nothing is sent. No range
			// is imposed on the interval here.
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long refreshInterval = Long.parseLong(request.getParameter("REFRESH_INTERVAL"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

			if(layoutId == loginLayoutId) {
				Layout.updateLayoutRefreshInterval(layoutId, refreshInterval);

				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "REFRESH_INTERVAL_UPDATED");
			}
			else {
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();  	
		}
		return null;
	}

	/**
	 * Handling delete widget request
	 *
	 * */
	public String removeComponent(HttpServletRequest request, HttpServletResponse response)
	{
		// Deletes one container from the layout. Outside demo mode the activity is audited at the
		// end. The layout mismatch audits and returns early.
		JSONObject activity = new JSONObject();
		try 
		{
			if(com.calvodex.ads.fw.common.util.CommonUtil.isDemo()){
				// In demo mode only the refusal text is set, but the audit call at the end still
				// runs, with an empty activity.
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
			}
			else
			{
				String layoutId = request.getParameter("LAYOUT_ID");
				String tabId = request.getParameter("TAB_ID");
				String containerId = request.getParameter("CONTAINER_ID");
				HttpSession session = request.getSession();
				//widget audit
				activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
				activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
				activity.put("MESSAGE","Deleted Widget");
				if(session.getAttribute("orgId")!=null && !session.getAttribute("orgId").equals("")){
					activity.put("ORGANIZATION_ID",Long.parseLong((String)session.getAttribute("orgId")));
				}
				long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
				if(Long.parseLong(layoutId) != loginLayoutId){
					com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
					activity.put("STATUS","Failed, Possible Hacking Attempt");
					HDTAuditHandler.updateHDDAudit(activity, false);
					return null;
				}
				// CONTAINER_ID is compared as the raw string parameter and LAYOUT_ID as a long. On
				// success the reply is the removed container id.
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(layoutId), QueryConstants.EQUAL));
				com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(c);
				activity.put("STATUS","Success");
				com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, containerId);
			}
		} 
		catch (Exception e) 
		{
			activity.put("STATUS","Failed, Error while editing the Widget");
			e.printStackTrace();  	
		}
		HDTAuditHandler.updateHDDAudit(activity, false);
		return null;
	}

	/**
	 * Like each override that follows, this passes the request and response to the instance from
	 * LayoutCustomizationAPI.getInstance() and returns null. Whatever that method writes is the
	 * reply, and its return value is dropped.
	 */
	@Override
	public String addOrUpdateView(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.addOrUpdateView(request,response);
		return null;
	}

	@Override
	public String addTab(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.addTab(request, response);
		return null;
	}

	@Override
	public String updateTab(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.updateTab(request, response);
		return null;
	}

	@Override
	public String changeContainerName(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.changeContainerName(request, response);
		return null;
	}

	@Override
	public String getWidgetName(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getWidgetName(request,response);
		return null;
	}
	@Override
	public String getTabName(HttpServletRequest request, HttpServletResponse response) {
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getTabName(request,response);
		return null;
	}
	@Override
	public String getComponentsList(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getComponentsList(request, response);
		return null;
	}

	@Override
	public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response)
	{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.addOrUpdateComponent(request, response);
		return null;
	}

	/**
	 * Updating a widget
	 *
	 * */

	@Override
	public String updateWidget(HttpServletRequest request, HttpServletResponse response)
	{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.updateWidget(request, response);
		return null;
	}


	/**
	 * Sorting Tab Order
	 *
	 * */
	@Override
	public String setTabsOrder(HttpServletRequest request, HttpServletResponse response)
	{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.setTabsOrder(request, response);
		return null;
	}

	/**
	 * Sorting Widget Order
	 *
	 * */

	@Override
	public String setComponentsOrder(HttpServletRequest request, HttpServletResponse response)
	{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.setComponentsOrder(request, response);
		return null;
	}

	/**
	 * To return Empty Tabs while Adding Tab
	 *
	 * */
	@Override
	public String getEmptyTabs(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getEmptyTabs(request, response);
		return null;
	}

	/**
	 * To list widgets while adding a widget
	 *
	 * */
	@Override
	public String getWidgets(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getWidgets(request, response);
		return null;
	}

	@Override
	public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getWidgetOptions(request, response);
		return null;
	}
	@Override
	public String getQuickLinksList(HttpServletRequest request, HttpServletResponse response){
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.getQuickLinksList(request, response);
		return null;
	}

	@Override
	public String addOrUpdateQuickLinksComponent(HttpServletRequest request, HttpServletResponse response) throws Exception{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.addOrUpdateQuickLinksComponent(request, response);
		return null;
	}

	@Override
	public String copyLayout(HttpServletRequest request, HttpServletResponse response)
	{
		LayoutCustomizationAPI servletAPI = LayoutCustomizationAPI.getInstance();
		servletAPI.copyLayout(request, response);
		return null;
	}
	
	/**
	 * Loads every tab template, sorted by priority, and localizes the text fields of each one.
	 * getAvailableTabs relies on this order when it pages the templates.
	 */
	public static JSONArray getAllDashboards(ADSResourceBundle rb) throws Exception{
		Criteria c = null;
		// Passing null criteria reads the ADSTabTemplates table with no filter.
		DataObject dataObject = CommonUtil.getPersistence().get("ADSTabTemplates", c);
		// Ascending PRIORITY_ID, so the template with the lowest priority number comes first.
		dataObject.sortRows("ADSTabTemplates",new SortColumn[] {new SortColumn(Column.getColumn("ADSTabTemplates", "PRIORITY_ID"), true)});
		JSONArray dashboards = JSONUtil.getTableDataAsJSON(dataObject, "ADSTabTemplates");
		JSONArray tempArray = new JSONArray();
		for(int i=0; i<dashboards.length(); i++)
		{
			// NAME and DESCRIPTION hold resource keys and are replaced in place with the bundle
			// text. getString is given null when either key is absent.
			dashboards.getJSONObject(i).put("NAME", rb.getString(dashboards.getJSONObject(i).optString("NAME", null)));
			dashboards.getJSONObject(i).put("DESCRIPTION", rb.getString(dashboards.getJSONObject(i).optString("DESCRIPTION", null)));
			String availableWidgets = dashboards.getJSONObject(i).optString("AVAILABLE_WIDGETS", null);
			if(availableWidgets!=null)
			{
				// The localized widget list is split on commas with any surrounding whitespace, so
				// "Mail, Queue ,Disk" gives ["Mail","Queue","Disk"]. Text that contains the
				// ideographic comma character is split on that character instead.
				String splitter="\\s*,\\s*";
				availableWidgets = rb.getString(availableWidgets);
				if(availableWidgets.indexOf("、")>=0)
					splitter = "、";
				dashboards.getJSONObject(i).put("AVAILABLE_WIDGETS", new JSONArray(Arrays.asList(availableWidgets.split(splitter))));
			}
			// tempArray holds the same objects in sorted order, each one changed in place above.
			tempArray.put(dashboards.getJSONObject(i));
		}
		return tempArray;
	}
}
