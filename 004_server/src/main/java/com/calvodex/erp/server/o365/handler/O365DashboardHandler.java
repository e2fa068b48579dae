/*
 * Builds and refreshes an Office 365 dashboard from stored layout tables. getLayoutComponent
 * serves one widget to a request. It resolves the account, user and tab, lists the tab's
 * containers through getContainers and getContainer, then loads the widget's data and graph by
 * reflection through getDataModel and generateGraph. updateDashboard walks each login, each
 * account of that login, and each tab and container of the user's layout, running the reports
 * behind each graph over a date window. getGraphModelReportDetail and getTileFilter list the
 * reports of a graph model that a user may see, optionally with filter column details. Most
 * methods catch and log their own exceptions and return an empty or default value; getDataModel
 * and generateGraph let them propagate.
 */
package com.calvodex.erp.server.o365.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.graphs.GraphGenerator;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365DashboardHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Values of the MODEL_TYPE column of O365GraphModels, as read into a container's gType by
	 * getContainer. SUMMARY_MODEL_TYPE decides both that a widget is never reloaded in real time
	 * and that its reports need a working Azure AD app status.
	 */
	private static final Long GRAPH_MODEL_TYPE = 1L;
	public static final Long SUMMARY_MODEL_TYPE = 2L;
	/**
	 * Maps model type 1 to o365 and type 2 to o365Summary, filled once when the class loads.
	 */
	private static HashMap<Long, String> modelTypeVsTab = new HashMap<Long, String>();
	static {
		modelTypeVsTab.put(GRAPH_MODEL_TYPE, "o365");
		modelTypeVsTab.put(SUMMARY_MODEL_TYPE, "o365Summary");
	}

	/**
	 * Returns the render model of one dashboard widget, chosen by containerId from the tab's
	 * containers. When no account, user or component is found it returns an error model named
	 * service-unavailable instead. It returns null when the generated graph lacks responseType
	 * JSON, and on any exception, since the catch only logs.
	 */
	public static JSONObject getLayoutComponent(HttpServletRequest request, JSONObject params, String userName,
			String domainFlatName, String isProductUser) {
		try {
			String domainName = domainFlatName;
			boolean isRefresh = false;
			boolean isReportRunning = false;
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// Product users are looked up under the O365 authentication domain and others under
			// the name UserHandler derives from the AD domain. The raw name stays in domainName as
			// a fallback for the user lookup below.
			if ("true".equalsIgnoreCase(isProductUser)) {
				domainFlatName = AuthConstants.O365_AUTHENTICATION;
			} else {
				domainFlatName = UserHandler.handleADDomainName(domainFlatName);
			}
			Long accId = null;
			// The request's domainName key holds an account id. A missing or non-numeric value
			// throws and falls back to the default account, while an id whose details come back
			// empty becomes null and leads to the no-account error.
			try {
				accId = params.getLong("domainName");
				JSONObject accountDetails = Office365Handler.getAccountDetails(accId);
				if (accountDetails.length() == 0) {
					accId = null;
				}
			} catch (Exception e) {
				accId = Office365Handler.getDefaultAccountId();
			}
			String errorMsg = null;
			if (accId == null) {
				errorMsg = rb.getString("ads.restapi.error.no_account_found");
			}
			Long userId = null;
			// User lookup tries the resolved domain first and the original name second. Only when
			// both throw is the no-user error set, and it then replaces any no-account message.
			try {
				userId = UserHandler.getUserId(userName, domainFlatName);
			} catch (Exception e) {
				try {
					userId = UserHandler.getUserId(userName, domainName);
				} catch (Exception exp) {
					errorMsg = rb.getString("ads.restapi.error.no_user_found");
				}
			}
			// Either failure ends here with a custom error component rather than continuing with a
			// null id.
			if(errorMsg != null) {
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("COMPONENT_ERROR_MESSAGE", errorMsg);
				data.put("DOMAIN_NAME", "");
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				return componentModel;
			}
			// isRefreshed asks for real-time data, and IS_REPORT_RUNNING from the caller says a
			// report is already in progress. Each flag stays false when absent.
			if (params.has("isRefreshed")) {
				isRefresh = params.getBoolean("isRefreshed");
			}
			if (params.has("IS_REPORT_RUNNING")) {
				isReportRunning = params.getBoolean("IS_REPORT_RUNNING");
			}
			Layout layout = new Layout();
			layout.getDataModel(userId, params.optString("layoutName", null));
			Long tabId = null;
			// The tab comes from tabId, then TAB_ID, and otherwise from the lowest-priority tab of
			// LAYOUT_ID. getLong throws when none of the three keys is present, which lands in the
			// outer catch and returns null.
			if (params.has("tabId")) {
				tabId = Long.parseLong(params.get("tabId").toString());
			} else if (params.has("TAB_ID")) {
				tabId = Long.parseLong(params.get("TAB_ID").toString());
			} else {
				Long layoutId = params.getLong("LAYOUT_ID");
				tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);
			}
			JSONArray lhsContainers = getContainers(tabId, accId, userId, request);
			// The container whose conId, as set by getContainer, equals containerId is picked from
			// the tab's list.
			Long conId = Long.parseLong(params.optString("containerId",null));
			JSONObject component = JSONUtil.getJSONObject(lhsContainers, "conId", conId);
			if (component != null && component.length() > 0) {
				// The data provider receives the graph id, account id, user id and the request
				// itself inside these JSON parameters. isRealtime starts false, so the first load
				// is not a real-time one.
				JSONObject componentParams = new JSONObject();
				componentParams.put("gId", component.get("gId"));
				componentParams.put("accId", component.get("accId"));
				componentParams.put("userId", userId);
				componentParams.put("isRealtime", false);
				componentParams.put("REQUEST", request);
				if (params.has("TIME_PERIOD")) {
					componentParams.put("TIME_PERIOD", params.get("TIME_PERIOD"));
				}
				// Summary widgets are never reloaded in real time, whatever isRefreshed says.
				if (component.getLong("gType") == SUMMARY_MODEL_TYPE) {
					isRefresh = false;
				}
				JSONObject componentModel = null;
				String callClass = component.optString("callClass", null);
				String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
				// The data provider class comes from the container's DATA_PROVIDER_CLASS, while
				// the generator is fixed to GraphGenerator. The servlet request argument is null
				// here, so the request reaches the provider only inside componentParams.
				JSONObject dataModel = getDataModel(callClass, null, componentParams);
				componentModel = generateGraph(genClass, dataModel);
				boolean reportStatus = componentModel.has("IS_REPORT_RUNNING")
						&& componentModel.getBoolean("IS_REPORT_RUNNING") ;
				// A second, real-time load happens only when a refresh was asked for, the caller
				// reports no running report, and the first graph does not report
				// IS_REPORT_RUNNING. For example, isRefreshed true with the graph saying
				// IS_REPORT_RUNNING true keeps the first result.
				if (!isReportRunning && isRefresh && !reportStatus) {
					componentParams.put("isRealtime", true);
					dataModel = getDataModel(callClass, null, componentParams);
					componentModel = generateGraph(genClass, dataModel);
				}
				// Only a graph whose responseType is JSON, ignoring case, is returned; any other
				// graph falls through to the final return null.
				componentModel = GraphGenerator.modifyGraphDetails(componentModel, rb);
				if (componentModel.has("responseType")
						&& componentModel.optString("responseType", null).equalsIgnoreCase("JSON")) {
					return componentModel;
				}
			}else {
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("COMPONENT_ERROR_MESSAGE", "ads.home.layout.container.component_no_comp_avail");
				data.put("DOMAIN_NAME", "");
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				return componentModel;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the id of the first ADSLayout row owned by userId whose LAYOUT_NAME starts with
	 * Ember_Dashboard_ followed by that id, e.g. Ember_Dashboard_12 for user 12. It returns -1
	 * when none is found or the query fails. When several rows match, which one comes first
	 * depends on the DataObject's iteration order.
	 */
	public static long getLayout(long userId) {
		long layoutId = -1;
		try {

			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "Ember_Dashboard_" + userId,
					QueryConstants.STARTS_WITH);
			DataObject cols = CommonUtil.getPersistence().get("ADSLayout", c);
			if (!cols.isEmpty()) {
				Iterator iterator = cols.getRows("ADSLayout");
				if (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					layoutId = Long.parseLong(row.get("LAYOUT_ID").toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return layoutId;
	}

	/**
	 * Lists the tabs of a layout as objects with Id and Name, in the order the DataObject returns
	 * them. No rows or a failure give an empty array, which leaves updateDashboard nothing to run.
	 */
	public static JSONArray getTabs(long layoutId) {
		JSONArray Tabs = new JSONArray();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			DataObject cols = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
			if (!cols.isEmpty()) {
				Iterator iterator = cols.getRows("ADSLayoutTabs");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long tabId = Long.parseLong(row.get("TAB_ID").toString());
					String tabName = (String) row.get("TAB_NAME");
					JSONObject tab = new JSONObject();
					tab.put("Id", tabId);
					tab.put("Name", tabName);
					Tabs.put(tab);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return Tabs;
	}

	/**
	 * Overload for callers without a request, such as the background updater; the user's locale is
	 * then resolved with a null request.
	 */
	public static JSONArray getContainers(long tabId, long accId, Long userId) {
		return getContainers(tabId, accId, userId, null);
	}
	
	/**
	 * Returns the non-header Exchange Online widget containers of a tab, ordered by PRIORITY_ID
	 * ascending, each expanded by getContainer. Containers without a usable graph come back as
	 * empty objects and are dropped, so the array can be shorter than the query result.
	 */
	public static JSONArray getContainers(long tabId, long accId, Long userId, HttpServletRequest request) {
		JSONArray Containers = new JSONArray();
		// Without a logged-in credential, as in the background updater, the bundle is first taken
		// for userId and then replaced by one for the user's personalised locale. With a
		// credential, the no-argument default bundle is used.
		ADSResourceBundle rb = (AuthUtil.getUserCredential() == null) ? HDTAuthHandler.getDefaultADSResourceBundle(userId) : HDTAuthHandler.getDefaultADSResourceBundle();
		Connection connection = null;
		DataSet dataset = null;
		try {
			if(AuthUtil.getUserCredential() == null) {
				rb = I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId, request));
			}
			Table table = Table.getTable("ADSTabVsContainer");
			SelectQuery query = new SelectQueryImpl(table);
			Join join = new Join(Table.getTable("ADSTabVsContainer"), Table.getTable("ERPWidgets"),
					new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria c = new Criteria(Column.getColumn("ERPWidgets", "SERVICE_NAME"), "EXCHANGE_ONLINE",
					QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "IS_HEADER"), false, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));
			query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"));
			query.addSortColumn(new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// The connection and dataset are closed in finally even when the query or a
			// getContainer call throws. A failure partway through returns the containers gathered
			// so far.
			connection = relationalAPI.getConnection();
			dataset = relationalAPI.executeQuery(query, connection);
			while (dataset.next()) {
				long cId = (long) dataset.getValue("CONTAINER_ID");
				JSONObject Container = getContainer(cId, accId, rb);
				if(Container.length() !=0) {
					Containers.put(Container);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, new DataSet[] { dataset });
		}
		return Containers;
	}

	/**
	 * Builds one container's description by joining its layout container, tab link, component,
	 * module-component and module rows. Only components whose MODULE_TABLE_NAME is
	 * o365dashboardgraphs, ignoring case, can yield a graph; otherwise gId stays -1 and the
	 * returned object is empty. When the joins yield several rows, each row with a graph
	 * overwrites the same keys, so the last one wins.
	 */
	public static JSONObject getContainer(long cId, long accId, ADSResourceBundle rb) {
		JSONObject container = new JSONObject();
		Connection connection = null;
		DataSet dataset = null;
		try {
			Table table = Table.getTable("ADSLayoutContainers");
			SelectQuery query = new SelectQueryImpl(table);

			Join join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSTabVsContainer"),
					new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSContainerVsComponent"),
					new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSModuleVsComponent"),
					new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			join = new Join(Table.getTable("ADSModuleVsComponent"), Table.getTable("ADSLayoutModules"),
					new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), cId,
					QueryConstants.EQUAL);
			query.setCriteria(c);

			query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));

			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));
			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HEIGHT"));

			query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));

			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));

			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "REQUIRED_COLUMN"));

			query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
			query.addSelectColumn(Column.getColumn("ADSLayoutModules", "GENERATOR_CLASS"));

			// All graph models are loaded once up front, so each graph's MODEL_TYPE can be looked
			// up in memory for every row.
			DataObject graphModel = CommonUtil.getPersistence().get("O365GraphModels", (Criteria) null);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataset = relationalAPI.executeQuery(query, connection);
			while (dataset.next()) {

				long ciid = (long) dataset.getValue("CONTAINER_ID");
				long piid = (long) dataset.getValue("PRIORITY_ID");
				long width = (long) dataset.getValue("WIDTH");

				long comId = (long) dataset.getValue("COMPONENT_ID");
				long modId = (long) dataset.getValue("MODULE_ID");

				String refTable = (String) dataset.getValue("MODULE_TABLE_NAME");
				String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
				String qValue = (String) dataset.getValue("COMPONENT_NAME");
				String qCol = (String) dataset.getValue("CRITERIA_COLUMN");
				String resCol = (String) dataset.getValue("REQUIRED_COLUMN");
				String callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");

				long gId = -1;
				Long gType = null;
				// The component points at a row of the graphs table. CRITERIA_COLUMN names the
				// column matched against COMPONENT_NAME, and REQUIRED_COLUMN names the column
				// holding the graph id. The left join to o365graphmodels with IS_DEPRECATED false
				// leaves out graphs whose model is deprecated.
				if (refTable.equalsIgnoreCase("o365dashboardgraphs")) {
					Criteria ct = new Criteria(Column.getColumn(refTable, qCol), qValue, QueryConstants.EQUAL);
					SelectQuery sq = new SelectQueryImpl(Table.getTable(refTable));
					if (refTable.equalsIgnoreCase("o365dashboardgraphs")) {
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("o365graphmodels"),
								new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.LEFT_JOIN));
						ct = ct.and(new Criteria(Column.getColumn("o365graphmodels", "IS_DEPRECATED"), false,
								QueryConstants.EQUAL));
					}
					sq.addSelectColumn(Column.getColumn(null, "*"));
					sq.setCriteria(ct);
					DataObject tmp = CommonUtil.getPersistence().get(sq);
					if (!tmp.isEmpty()) {
						Iterator iterator = tmp.getRows(refTable);
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							gId = Long.parseLong(row.get(resCol).toString());
							Row graphModelRow = graphModel.getRow("O365GraphModels", new Criteria(
									Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), row.get("GRAPH_MODEL_ID"),
									QueryConstants.EQUAL));
							gType = Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
						}
					}
				}
				// Only a found graph fills the object. dispName is resolved through the bundle, so
				// the caller's locale decides the label.
				if (gId != -1) {
					container.put("gId", gId);
					container.put("conId", ciid);
					container.put("priId", piid);
					container.put("width", width);

					container.put("comId", comId);
					container.put("modId", modId);
					container.put("accId", accId);

					container.put("refTable", refTable);
					container.put("dispName", rb.getString(dispName));
					container.put("qValue", qValue);
					container.put("qCol", qCol);
					container.put("resCol", resCol);
					container.put("callClass", callClass);
					container.put("gType", gType);
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, new DataSet[] { dataset });
		}
		return container;
	}

	/**
	 * Instantiates callClass through its public no-argument constructor and calls its public
	 * getDataModel(HttpServletRequest, JSONObject) method. A fresh instance is made on every call.
	 * Reflection failures, and exceptions thrown inside the method as wrapped by Method.invoke,
	 * reach the caller.
	 */
	public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject q) throws Exception {
		Class<?> clazz = (Class<?>) Class.forName(callClass);
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();
		Method method = clazz.getMethod("getDataModel", new Class[] { HttpServletRequest.class, JSONObject.class });
		JSONObject dataModel = (JSONObject) method.invoke(object, request, q);
		return dataModel;
	}

	/**
	 * Same pattern for a generator: a new instance of callClass and its public
	 * generate(JSONObject, ADSResourceBundle[]) method, invoked with the data model and a null
	 * bundle array.
	 */
	public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception {
		Class<?> clazz = (Class<?>) Class.forName(callClass);
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();
		Class[] parmsType = { JSONObject.class, ADSResourceBundle[].class };
		ADSResourceBundle[] rb = null;
		Object[] args = { dataModel, rb };
		Method method = clazz.getMethod("generate", parmsType);
		JSONObject graph = (JSONObject) method.invoke(object, args);
		return graph;
	}

	/**
	 * Refreshes dashboards for every row of AaaLogin. For each user it installs that user's
	 * HDTAuthObject through HDTAuthHandler, then runs updateDashboard for each of the user's
	 * Office 365 accounts. An exception outside the per-account update stops the remaining users,
	 * since one catch wraps the whole loop.
	 */
	public static void updateDashboard() {
		try {
			Long userId = null;
			DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator techRows = dObj.getRows("AaaLogin");
				while (techRows.hasNext()) {
					Row techRow = (Row) techRows.next();
					userId = (Long) techRow.get("USER_ID");
					HDTAuthObject ompAuthObject = HDTAuthObject.getHDTAuthObject(userId);
					// The auth object is set before the account lookup and the report runs for
					// this user.
					HDTAuthHandler.setAuthObject(ompAuthObject);

					JSONArray accounts = Office365Handler.getAccounts(userId);
					if (accounts != null) {
						for (int i = 0; i < accounts.length(); i++) {
							JSONObject account = accounts.getJSONObject(i);
							Long accountId = account.getLong("O365_ACCOUNT_ID");
							updateDashboard(userId, accountId);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Runs the reports behind every graph on every tab of the user's dashboard layout for one
	 * account. Then, for the default admin only, it runs the extra stats reports. Report ids run
	 * here are collected so that updateDashboardStats can skip them.
	 */
	public static void updateDashboard(Long userId, Long accountId) {
		try {
			Long layoutId = getLayout(userId);

			JSONArray tabs = getTabs(layoutId);
			ArrayList<Long> runReports = new ArrayList<Long>();
			JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
			for (int j = 0; j < tabs.length(); j++) {
				JSONArray LHSContainers = getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()),
						accountId, userId);
				for (int k = 0; k < LHSContainers.length(); k++) {
					JSONObject containerObj = LHSContainers.getJSONObject(k);
					JSONObject graphInfo = GraphHandler.getDashboardGraphInfo(containerObj);
					// PERIOD is a day count: the window ends now and starts that many days
					// earlier. For example, PERIOD 30 gives a start 30 days before the current
					// time.
					int nod = graphInfo.getInt("PERIOD");
					java.util.Date endDate = new java.util.Date();
					java.util.Calendar cal = new java.util.GregorianCalendar();
					cal.setTime(endDate);
					cal.add(Calendar.DATE, -nod);
					java.util.Date startDate = cal.getTime();

					Long dashGraphId = containerObj.getLong("gId");
					Long dashGraphType = containerObj.getLong("gType");
					String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS", null);
					// Non-summary graphs always run. Summary graphs run only when the account's
					// AZURE_AD_APP_STATUS is SUCCESS or UPDATE_PERMISSIONS, ignoring case, so a
					// missing status skips them.
					if (!dashGraphType.equals(SUMMARY_MODEL_TYPE) || "SUCCESS".equalsIgnoreCase(azureADAppStatus)
							|| "UPDATE_PERMISSIONS".equalsIgnoreCase(azureADAppStatus)) {
						JSONArray reportList = getDashboardReports(dashGraphId);
						for (int l = 0; l < reportList.length(); l++) {
							Long reportId = reportList.getLong(l);
							// Both dates are sent as epoch milliseconds wrapped in strings under
							// datePicked, and are stored as this graph's parameters before the
							// report runs.
							String js = "{\"datePicked\":{\"startDate\":\"" + startDate.getTime()
									+ "\",\"endDate\":\"" + endDate.getTime() + "\"}}";
							JSONObject json = new JSONObject(js);
							GraphHandler.setGraphParams(reportId, dashGraphId, userId, json);

							JSONObject reportObj = new JSONObject();
							reportObj.put("REPORT_ID", reportId);
							reportObj.put("O365_ACCOUNT_ID", accountId);
							reportObj.put("USER_ID", userId);
							reportObj.put("IS_GRAPH", true);
							reportObj.put("GRAPH_ID", dashGraphId);
							reportObj.put("IS_REAL_TIME", true);
							reportObj.put("IS_DASHBOARD_UPDATER", true);
							// Runs as a real-time graph report from the dashboard updater. The
							// same report id may be added more than once if it backs several
							// graphs.
							ReportHandler.executeReport(reportObj);
							runReports.add(reportId);
						}
					}
				}
			}
			if (RoleHandler.isDefaultAdmin(userId)) {
				updateDashboardStats(userId, accountId, runReports);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Runs a fixed list of summary reports, holding only MAIL_TRAFFIC_SUMMARY, as non-graph
	 * reports for the account. It skips any id already in alreayRunReports, and a null list runs
	 * them all. A JSONException from building the properties is thrown to the caller.
	 */
	public static void updateDashboardStats(Long userId, Long accountId, ArrayList<Long> alreayRunReports)
			throws JSONException {
		ArrayList<String> reportNames = new ArrayList<String>();
		reportNames.add("MAIL_TRAFFIC_SUMMARY");
		for (int j = 0; j < reportNames.size(); j++) {
			long repId = ReportHandler.getReportId(reportNames.get(j));
			// repId is boxed to Long for contains, so it matches the Long ids collected by
			// updateDashboard.
			if (alreayRunReports == null || !alreayRunReports.contains(repId)) {
				JSONObject reportProps = new JSONObject();
				reportProps.put("O365_ACCOUNT_ID", accountId);
				reportProps.put("USER_ID", userId);
				reportProps.put("IS_GRAPH", false);
				reportProps.put("REPORT_ID", repId);
				logger.log(Level.FINE, "DashboardSync Report Props:{0}", reportProps);
				ReportHandler.executeReport(reportProps);
			}
		}
	}

	/**
	 * Maps a dashboard graph id to the report ids of its graph model, in the order GraphHandler
	 * lists them. Only the first O365DashboardGraphs row is used, and an unknown id or any error
	 * yields an empty array.
	 */
	public static JSONArray getDashboardReports(Long dashBoardId) {
		JSONArray graphReportsArray = new JSONArray();
		JSONArray reportIds = new JSONArray();
		try {
			Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), dashBoardId,
					QueryConstants.EQUAL);
			DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
			if (!dashboardObj.isEmpty()) {
				Row row = dashboardObj.getFirstRow("O365DashboardGraphs");
				graphReportsArray = GraphHandler.getReportsList((Long) row.get("GRAPH_MODEL_ID"));

				for (int i = 0; i < graphReportsArray.length(); i++) {
					reportIds.put(graphReportsArray.getJSONObject(i).get("report_id"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return reportIds;
	}

	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj,
			HashSet<Long> delegatedReports, ADSResourceBundle rb, Long graphId) throws JSONException {
		return getGraphModelReportDetail(graphModelId, authObj, delegatedReports, rb, null, graphId);
	}

	/**
	 * Lists the reports of a graph model, given directly or, when graphModelId is null, resolved
	 * from the dashboard graph graphId. Every result row adds one entry. Reports the user may see
	 * (default admin, or id in delegatedReports) get DISPLAY_NAME, REPORT_ID and optionally
	 * FILTER, and all others get an empty object. This keeps positions aligned with the query rows
	 * and with filterArray. On error, the entries gathered so far are returned.
	 */
	public static JSONArray getGraphModelReportDetail(Long graphModelId, HDTAuthObject authObj,
			HashSet<Long> delegatedReports, ADSResourceBundle rb, JSONArray filterArray, Long graphId)
			throws JSONException {
		Connection connection = null;
		JSONArray reportsData = null;
		DataSet dataset = null;
		try {
			reportsData = new JSONArray();
			RelationalAPI relationalApi = RelationalAPI.getInstance();
			connection = relationalApi.getConnection();
			// A null authObj counts as not admin, so only delegated reports are shown.
			boolean isAdmin = authObj != null ? authObj.isDefaultAdmin : false;
			SelectQuery query = new SelectQueryImpl(new Table("O365GraphModelsVsReports"));
			query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { "REPORT_ID" },
					new String[] { "REPORT_ID" }, Join.INNER_JOIN));

			if (graphModelId == null) { // resolve the graph model through the dashboard graph
				query.addJoin(new Join("O365GraphModelsVsReports", "O365DashboardGraphs",
						new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
				query.setCriteria(new Criteria(new Column("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"),
						graphId, QueryConstants.EQUAL));
			}else {
				query.setCriteria(new Criteria(new Column("O365GraphModelsVsReports", "GRAPH_MODEL_ID"), graphModelId,
						QueryConstants.EQUAL));
			}
			query.addSelectColumn(new Column("O365GraphModelsVsReports", "REPORT_ID"));
			query.addSelectColumn(new Column("O365Reports", "DISPLAY_NAME"));
			dataset = relationalApi.executeQuery(query, connection);
			// index counts every row, visible or not, so filterArray entry n belongs to row n.
			int index = 0;
			while (dataset.next()) {
				JSONObject reportData = new JSONObject();
				long reportId = dataset.getAsLong("REPORT_ID");
				if (delegatedReports.contains(dataset.getAsLong("REPORT_ID")) || isAdmin) {
					reportData.put("DISPLAY_NAME", rb.getString((dataset.getAsString("DISPLAY_NAME"))));
					reportData.put("REPORT_ID", reportId);
					if (filterArray != null) {
						// The filter lookup reuses this method's connection, which is closed here
						// in finally rather than in getTileFilter.
						reportData.put("FILTER", getTileFilter(filterArray, index, reportId, relationalApi, connection, rb));
					}
				}else {
					reportData.remove("REPORT_ID");
				}
				index++;
				reportsData.put(reportData);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, new DataSet[] { dataset });
		}
		return reportsData;
	}

	/**
	 * Completes the filter at position index of filterArray with the column id, type, localized
	 * display name and result table of the report column named by its COLUMN_NAME. It changes that
	 * JSONObject in place and returns it. When several columns match the last one wins, and when
	 * none match the object comes back unchanged. An index with no object there makes it return
	 * null after logging.
	 */
	public static JSONObject getTileFilter(JSONArray filterArray, int index, Long reportID,
			RelationalAPI relationalApi, Connection connection, ADSResourceBundle rb) throws JSONException {
		DataSet dataset = null;
		JSONObject filterObject = null;
		try {
			filterObject = filterArray.getJSONObject(index);
			String columnName = filterObject.optString("COLUMN_NAME", null);
			SelectQuery filterColumndetail = new SelectQueryImpl(new Table("O365ReportColumnDetails"));
			filterColumndetail.setCriteria(
					new Criteria(new Column("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnName,
							QueryConstants.EQUAL)
							.and(new Criteria(
									new Column("O365ReportColumnDetails", "REPORT_ID"),reportID,QueryConstants.EQUAL)));
			filterColumndetail.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
			dataset = relationalApi.executeQuery(filterColumndetail, connection);
			while (dataset.next()) {
				// COLUMN_ID is written under both keys with the same value.
				filterObject.put("COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
				filterObject.put("FILTER_COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
				filterObject.put("COLUMN_TYPE", dataset.getAsLong("COLUMN_DATA_TYPE"));
				filterObject.put("COLUMN_DISPLAY_NAME",rb.getString(dataset.getAsString("COLUMN_DISPLAY_NAME")));
				filterObject.put("TABLE_NAME", dataset.getAsString("RESULT_TABLE_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// Only the dataset is closed; the connection belongs to the caller.
			DBUtil.safeClose(dataset);
		}
		return filterObject;
	}

}
