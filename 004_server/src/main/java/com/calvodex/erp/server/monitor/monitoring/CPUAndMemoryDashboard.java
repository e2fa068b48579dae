/*
 * Builds the CPU and memory panels of a monitoring dashboard for one organization, from
 * per-organization utilization tables and audit alert records. getDashboardData maps a component
 * name to one of three private builders: top ten servers by usage, the latest details of one
 * server, or recent CPU and memory alerts. getDashboardJsonData runs the same builders and
 * reshapes their output into JSON for table, pie-chart and alert-list components. The builders
 * also write values into the caller's dataModel, such as the server id-to-name map, report link,
 * chart name, unit label and time bounds, and the JSON step reads these back, so it must run only
 * after the builder. Exceptions are printed and turned into an empty result rather than thrown.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless: each call works only on its arguments and the shared dataModel, so one instance can
 * serve any number of components.
 */
public class CPUAndMemoryDashboard implements MonitoringDashboard {

	/**
	 * Returns the raw builder output. The top-ten and details names give [rows, headers], and the
	 * alerts name gives whatever DashboardUtil.getDashboardAlerts returns. An unmatched component
	 * name, or any exception, yields an empty list.
	 */
	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("top10cpuUsage")) {
				retVal = getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "cpuusage");
			}
			else if (componentName.equals("top10memoryUsage")) {
				retVal = getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "memoryusage");
			}
			else if (componentName.equals("cpuUsageDetails")) {
				retVal = getServerCpuOrMemoryUsg(orgId, dataModel, "cpuusage");
			}
			else if (componentName.equals("memoryUsageDetails")) {
				retVal = getServerCpuOrMemoryUsg(orgId, dataModel, "memoryusage");
			}
			else if(componentName.equals("cpuAndMemoryUsageAlerts")){
				retVal = getCpuAndMemoryAlerts(orgId,dataModel);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Gets each applicable server's latest CPU or memory sample and keeps the ten highest by
	 * usage. Returns [rows, headers], where the headers are the localized server-name header
	 * followed by the usage header. type must be "cpuusage" or "memoryusage"; any other value
	 * leaves monitorTable null.
	 */
	private ArrayList getTop10CpuOrMemoryUsgSrvs(Long orgId, JSONObject dataModel, String type) {
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
			ArrayList columnList = new ArrayList();
			String monitorTable = null;
			ArrayList<String> cols = new ArrayList<String>();
			cols.add("SERVER_ID");
			cols.add("TIME_GENERATED");
			// The header text, not a key, is later used by getDashboardJsonData to tell the name
			// cell from the usage cell, so these bundle keys must stay in step with that method.
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			String orderByColName = "";
			if(type.equals("cpuusage")) {
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"));
				// The logical table name is resolved to the organization's actual table before any
				// query is built.
				monitorTable = DashboardUtil.getOriginalTable("CPUUtilizationDetails", orgId);
				cols.add("CPU_UTILIZATION");
				orderByColName = "CPU_UTILIZATION";
			}
			else if(type.equals("memoryusage")) {
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"));
				monitorTable = DashboardUtil.getOriginalTable("MemoryUtilizationDetails", orgId);
				cols.add("MEMORY_UTILIZATION");
				orderByColName = "MEMORY_UTILIZATION";
			}
			Hashtable tableDetails=DashboardUtil.getReportDetails(monitorTable);
			Long reportId =(Long)tableDetails.get("report_id");
			String[] orderByCols = {"TIME_GENERATED"};
			// These two outer-match columns correspond to the two columns that the sub-query below
			// produces.
			String[] whereClauseCols = {"TIME_GENERATED","SERVER_ID"};
			// sub-query picks the latest entry of each server
			String[] subCols = {"SERVER_ID", "MAX(TIME_GENERATED) TIME_GENERATED"};
			String serverName = null;
			Long serverId = null;
			// This one server id list feeds both the name map and the IN filter of the query, so
			// only these servers can appear.
			ArrayList<Long> serverIds = (ArrayList<Long>)OrgSettingsUtil.getServerIds("APPLICABLE_ONLY_IF_2010SP1", orgId);
			// All Servers rows of the organization are loaded once, and each id is then looked up
			// in memory.
			DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			Iterator<Long> iter = serverIds.iterator();
			while(iter.hasNext()) {
				Long id = iter.next();
				Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL); 
				Row row = serverDao.getRow("Servers", cri);
				// An id with no Servers row gets no map entry, so its name cell later comes out
				// without a value.
				if (row != null) {
					serverIdNameMap.put(id.toString(), (String)row.get("SERVER_FLAT_NAME"));				    
				}
			}
			// Rows are ordered by the usage column with a limit of 10, filtered to serverIds
			// through the IN list, and grouped by SERVER_ID in the sub-query. They are bounded on
			// TIME_GENERATED by the FROM and TO strings in dataModel, and either bound is null
			// when absent.
			ArrayList<Hashtable<String, Object>> resultSet = executeQuery(monitorTable, cols.toArray(new String[cols.size()]), whereClauseCols, orderByColName, 10L, StringUtil.getString(serverIds), "SERVER_ID", "SERVER_ID", subCols,"TIME_GENERATED",dataModel.optString("FROM", null), dataModel.optString("TO", null));
			DataObject layoutDao = CommonUtil.getPersistence().get("DashboardReports", new Criteria(Column.getColumn("DashboardReports", "LAYOUT_NAME"), "erp.home.layout.name.cpumemoryusage", QueryConstants.EQUAL));
			Long layoutRepId = (Long)layoutDao.getRow("DashboardReports").get("REPORT_ID");
			// The base link ends in "?" because getDashboardJsonData appends "&inputDays=..." and
			// "&selectedObjectId=..." to it.
			String reportLink = "#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("erp.home.layout.name.cpumemoryusage")+"?";
			dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
			dataModel.put("reportLink", reportLink);
			// Putting a Map into an org.json JSONObject stores it as a nested JSONObject, which is
			// why the JSON step reads it back with getJSONObject.
			dataModel.put("objectIdNameMap", serverIdNameMap);
			// The order is a contract: index 0 holds the rows and index 1 holds the headers.
			retVal.add(resultSet);
			retVal.add(columnList);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Gets the latest sample of one server and returns [rows, headers]. The headers are ordered so
	 * the usage-percentage header is always last. disNameValMap maps each header to its table
	 * column, which is how the JSON step finds each header's value in a row.
	 */
	private ArrayList getServerCpuOrMemoryUsg(Long orgId, JSONObject dataModel, String type) {
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
			HashMap<String, String> disNameValMap = new HashMap<String, String>();
			ArrayList columnList = new ArrayList();
			String monitorTable = null;
			ArrayList<String> cols = new ArrayList<String>();
			cols.add("SERVER_ID");
			cols.add("TIME_GENERATED");
			String pieChartName = "";
			String valueFormat = "";
			// CPU leaves valueFormat empty, so CPU counts are shown without a unit.
			if(type.equals("cpuusage")) {
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_processors"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_processors"), "NO_OF_PROCESSORS");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_threads"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_threads"), "NO_OF_THREADS");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_handles"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_handles"), "NO_OF_HANDLES");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"), "CPU_UTILIZATION");
				monitorTable = DashboardUtil.getOriginalTable("CPUUtilizationDetails", orgId);
				cols.add("CPU_UTILIZATION");
				cols.add("NO_OF_THREADS");
				cols.add("NO_OF_PROCESSORS");
				cols.add("NO_OF_HANDLES");
				pieChartName = rb.getString("erp.monitor.piechart_name_cpu");
			}
			else if(type.equals("memoryusage")) {
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ram_size"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ram_size"), "RAM_SIZE");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_used_memory"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_used_memory"), "USED_MEMORY");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_available_memory"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_available_memory"), "AVAILABLE_MEMORY");
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"));
				disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"), "MEMORY_UTILIZATION");
				monitorTable = DashboardUtil.getOriginalTable("MemoryUtilizationDetails", orgId);
				cols.add("MEMORY_UTILIZATION");
				cols.add("RAM_SIZE");
				cols.add("USED_MEMORY");
				cols.add("AVAILABLE_MEMORY");
				pieChartName = rb.getString("erp.monitor.piechart_name_memory");
				// Memory sets a unit label that getDashboardJsonData appends after each memory
				// value.
				valueFormat = rb.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
			}
			String orderByColName = "TIME_GENERATED";
			String serverName = null;
			Long serverId = null;
			ArrayList<Long> serverIds = (ArrayList<Long>)OrgSettingsUtil.getServerIds("APPLICABLE_ONLY_IF_2010SP1", orgId);
			// objectId is read as a String. If it is absent or empty, the first applicable server
			// is used. An empty server list makes get(0) throw, and the catch turns that into an
			// empty result.
			String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
			if(serverIdStr == null || serverIdStr.equals(""))
				serverId = serverIds.get(0);
			else
				serverId = Long.parseLong(serverIdStr);
			DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			Iterator<Long> iter = serverIds.iterator();
			while(iter.hasNext()) {
				Long id = iter.next();
				Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL); 
				Row row = serverDao.getRow("Servers", cri);
				if (row != null) {
					// The display name here comes from SERVER_NAME, while the top-ten builder uses
					// SERVER_FLAT_NAME.
					serverIdNameMap.put(id.toString(), (String)row.get("SERVER_NAME"));				    
				}
			}
			serverName = serverIdNameMap.get(String.valueOf(serverId));
			// The query is filtered on SERVER_ID equal to serverId, ordered by TIME_GENERATED, and
			// requested with a limit of 1. dataModel is passed along so the helper can apply its
			// own time settings.
			ArrayList<Hashtable<String, Object>> resultSet = DashboardUtil.executeSelectQuery(monitorTable,
					cols.toArray(new String[cols.size()]), orderByColName, "SERVER_ID", serverId, dataModel , 1L, false);
			dataModel.put("objectIdNameMap", serverIdNameMap);
			dataModel.put("objectName", serverName);
			// The resolved id is written back, so the caller sees which server was chosen when
			// none was given.
			dataModel.put("objectId", serverId);
			dataModel.put("disNameValMap", disNameValMap);
			dataModel.put("pieChartName", pieChartName);
			dataModel.put("valueFormat", valueFormat);
			retVal.add(resultSet);
			retVal.add(columnList);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Finds enabled alert profiles with an action in the CPU-utilization or memory-utilization
	 * audit category. It ORs their ids into one AUDAlerts criteria, bounds it by time, and asks
	 * DashboardUtil for up to 20 alerts.
	 */
	private ArrayList getCpuAndMemoryAlerts(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			int[] ctaIds = new int[2];
			// Category ids are looked up by bundle key and converted to int so they can be used as
			// an IN list.
			ctaIds[0] = Integer.parseInt(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization").toString());
			ctaIds[1] = Integer.parseInt(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization").toString());
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlertProfile"));
			sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"));
			sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_NAME"));
			Criteria profileCriteria = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"), QueryConstants.EQUAL);
			// IS_ENABLED sits in the join condition of this inner join, so disabled profiles are
			// dropped before any alert criteria is built.
			profileCriteria = profileCriteria.and(new Criteria(Column.getColumn("AUDAlertProfile", "IS_ENABLED"), true, QueryConstants.EQUAL));
			Join profileJoin = new Join("AUDAlertProfile", "AUDAlertActionsMap", profileCriteria, Join.INNER_JOIN);
			sq.addJoin(profileJoin);
			Criteria actionCriteria = new Criteria(Column.getColumn("AUDAlertActionsMap", "ACTION_ID"), Column.getColumn("AUDAction", "ACTION_ID"), QueryConstants.EQUAL);
			Join actionJoin = new Join("AUDAlertActionsMap", "AUDAction", actionCriteria, Join.INNER_JOIN);
			sq.addJoin(actionJoin);
			Criteria categoryCriteria = new Criteria(Column.getColumn("AUDAction", "CATEGORY_ID"), ctaIds, QueryConstants.IN);
			sq.setCriteria(categoryCriteria);
			DataObject alertProfileDAO = CommonUtil.getPersistence().get(sq);        
			Criteria c = null;
			// Builds the chain one profile at a time: profiles 5 and 9 give (ALERT_PROFILE_ID = 5)
			// OR (ALERT_PROFILE_ID = 9). With no matching profile, c stays null, the time bounds
			// are skipped and null is passed on.
			for (Iterator alertProfileIterator = alertProfileDAO.getRows("AUDAlertProfile"); alertProfileIterator.hasNext();) {
				Row alertProfileRow = (Row)alertProfileIterator.next();
				if (c != null) {
					c =
							c.or(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), (Long)alertProfileRow.get("ALERT_PROFILE_ID"), QueryConstants.EQUAL));
				}
				else {
					c = new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), (Long)alertProfileRow.get("ALERT_PROFILE_ID"), QueryConstants.EQUAL);
				}
			}
			if(c !=null){
				Timestamp FROM=null;
				Timestamp TO=null;
				// A named timeduration takes precedence over explicit bounds. Both ends are
				// computed in GMT.
				if (dataModel.has("timeduration")) {
					FROM = (Timestamp) TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("FROM");
					TO = (Timestamp) TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("TO");
				}
				else if(dataModel.has("fromduration") && dataModel.has("toduration")) {
					// fromduration and toduration are epoch seconds held as strings, so "60"
					// becomes 60000 ms. Each instant is then formatted as local wall-clock text
					// and passed back through TimeUtil.getTime with the "Local" zone label.
					FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
					TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
					Date date = new Date(FROM.getTime());
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
					FROM = TimeUtil.getTime(simpleDateFormat.format(date), "Local");
					date = new Date(TO.getTime());
					TO = TimeUtil.getTime(simpleDateFormat.format(date), "Local");
				}	
				// If neither branch ran, FROM and TO keep any value the caller already placed in
				// dataModel. The criteria below read them from there either way.
				if(FROM!= null) {
					dataModel.put("FROM", FROM.toString());
				}
				if(TO!= null) {
					dataModel.put("TO", TO.toString());
				}
				// TIMESTAMP is compared with the string form of the bounds. A missing bound passes
				// null as the compared value.
				c = c.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),
						dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				c = c.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),
						dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
			}
			// A null c reaches getDashboardAlerts unchanged when no profile matched.
			retVal = DashboardUtil.getDashboardAlerts(orgId, c, 20);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * This variant has no time window. It builds the SQL text through the configured query
	 * generator, then has DashboardUtil.fillDetails run it and read back the listed cols.
	 */
	private ArrayList<Hashtable<String, Object>> executeQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit,
			String inOperatorVal, String inOperatorcol, String subGroupcol,
			String[] subcols) throws JSONException {
		QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String dbQuery = qr.getSelectWithSubQuery(tableName, cols, whereClauseCols, orderByColName, limit, inOperatorVal, inOperatorcol, subGroupcol, subcols);
		return DashboardUtil.fillDetails(dbQuery, cols);		
	}
	
	/**
	 * This variant adds a time window: timestring names the column that from and to bound, and
	 * either bound may be null.
	 */
	private ArrayList<Hashtable<String, Object>> executeQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit,
			String inOperatorVal, String inOperatorcol, String subGroupcol,
			String[] subcols,String timestring, String from, String to) throws JSONException {
		QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String dbQuery = qr.getSelectWithSubQuery(tableName, cols, whereClauseCols, orderByColName, limit, inOperatorVal, inOperatorcol, subGroupcol, subcols, timestring, from, to);
		return DashboardUtil.fillDetails(dbQuery, cols);		
	}


	/**
	 * Runs the same builder as getDashboardData and converts its output to JSON. Alerts return
	 * early as an alert list; the other components share the header-driven table or pie-chart code
	 * below. Any exception, including an unmatched component name, ends in whatever JSON has been
	 * built so far, usually empty.
	 */
	@Override
	public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel) {
		JSONObject finalJsonObject = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("top10cpuUsage")) {
				retVal = getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "cpuusage");
			}
			else if (componentName.equals("top10memoryUsage")) {
				retVal = getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "memoryusage");
			}
			else if (componentName.equals("cpuUsageDetails")) {
				retVal = getServerCpuOrMemoryUsg(orgId, dataModel, "cpuusage");
			}
			else if (componentName.equals("memoryUsageDetails")) {
				retVal = getServerCpuOrMemoryUsg(orgId, dataModel, "memoryusage");
			}
			else if(componentName.equals("cpuAndMemoryUsageAlerts")){
				retVal = getCpuAndMemoryAlerts(orgId,dataModel);
				// Each alert row is treated as a list. Index 2 is the message, index 1 is optional
				// extra text where "-" means none, and index 3 is shown in italics.
				ArrayList reportList = (ArrayList)retVal.get(0);
				JSONArray alertList = new JSONArray();
				for(int i =0 ;i<reportList.size();i++){
					ArrayList row = (ArrayList) reportList.get(i);
					String value = "";
					String escapedString="";
					Boolean showTip = false;
					value = row.get(2).toString();
					JSONArray messageList = new JSONArray();
					JSONObject message = new JSONObject();
					// A message over 70 characters that does not already contain the bundle's
					// "more" text is cut to 70 characters plus "...". A 100-character message
					// becomes 73, with the full text HTML-escaped in TOOL_TIP.
					if(value.length()>70 && !value.contains(resourceBundle.getString("erp.common.text_more"))){
						value = value.substring(0, 70)+"...";
						showTip = true;
						escapedString = CommonUtil.htmlEscape(row.get(2).toString());
						message.put("TOOL_TIP", escapedString);
					}
					message.put("VALUE", value);
					message.put("STYLE", "color:#000000");
					message.put("TAG_TYPE", "span");
					messageList.put(message);
					// The middle span is added only when there is real text, so an alert has two
					// or three parts.
					if(!row.get(1).toString().equalsIgnoreCase("-")){
						message = new JSONObject();
						message.put("VALUE", row.get(1));
						message.put("TAG_TYPE", "span");
						messageList.put(message);
					}
					message = new JSONObject();
					message.put("VALUE", row.get(3));
					message.put("TAG_TYPE", "i");
					messageList.put(message);
					alertList.put(messageList);
				}
				JSONObject innerData = new JSONObject();
				if(dataModel.has("HEIGHT")){
					innerData.put("HEIGHT", dataModel.get("HEIGHT"));
				}
				// containerId is echoed back unchanged so the client can place the component.
				innerData.put("CONTAINER_ID", dataModel.get("containerId"));
				innerData.put("MESSAGE_LIST", alertList);
				innerData.put("COMPONENT_TYPE", "alertList");
				finalJsonObject.put("DATA", innerData);
				finalJsonObject.put("NAME", "dashboard-component");
				return finalJsonObject;
			}
			// From here the builder must have returned [rows, headers]. If it failed and returned
			// an empty list, get(0) throws and the catch returns the empty JSON object.
			ArrayList reportList = (ArrayList)retVal.get(0);
			ArrayList columnList = (ArrayList)retVal.get(1);
			int width3 = 99/columnList.size()-1;
			String contentDivStyle = "overflow: auto;height: 200px;"; 
			String tableColDivStyle = "overflow: auto;";
			String baseLink = null;
			String valueFormat = "";
			// reportLink is set only by the top-ten builder, while valueFormat and pieChartName
			// are set only by the details builder, so each stays empty for the other path.
			if(dataModel.has("reportLink")){
				baseLink = dataModel.optString("reportLink", null);
			}
			if(dataModel.has("valueFormat")){
				valueFormat = dataModel.optString("valueFormat", null);
			}
			String duration = "";
			String fromduration = "";
			String toduration = "";
			String pieChartName = "";
			if(dataModel.has("pieChartName")){
				pieChartName = dataModel.optString("pieChartName", null);
			}
			// The duration is resolved in order: timeduration wins; otherwise FROM and TO together
			// mean "customPeriod" and are copied into the link; otherwise "last30days" is used.
			// FROM and TO may come from the caller as well as from a builder.
			if (dataModel.has("timeduration")) {
				duration = dataModel.get("timeduration").toString();
			}
			else if(dataModel.has("FROM") && dataModel.has("TO")){
				fromduration = (String) dataModel.get("FROM");
				toduration = (String) dataModel.get("TO");
				duration = "customPeriod";
			}
			else{
				duration = "last30days";
			}
			// In the top-ten table, each result row becomes an array of cells in header order,
			// with one cell per header.
			if((reportList.size() != 0) && (componentName.equalsIgnoreCase("top10memoryUsage") || componentName.equalsIgnoreCase("top10cpuUsage"))){

				HashMap<String,String> objectIdNameMap = (HashMap<String,String>)APIUtil.getInstance().jsonObjToMap(dataModel.getJSONObject("objectIdNameMap"));
				JSONArray columnJsonArray = new JSONArray();
				for(Object object : columnList){
					columnJsonArray.put(object.toString());
				}
				JSONArray reportJsonArray = new JSONArray();
				for(Object object : reportList){
					JSONArray rowDataArray = new JSONArray();
					Hashtable<String, Object> row = (Hashtable<String, Object>)object;
					String color = "white";
					Boolean hasBar = false;
					String serverId = "0";
					for(Object colName : columnList){
						JSONObject rowData = new JSONObject();
						String value = null;
						int usage = -1;
						String toolTip="";
						// Cells are classified by comparing the header text with the localized
						// strings the builder used, so a header matching none of them yields an
						// empty cell.
						if(colName.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"))){
							serverId = row.get("SERVER_ID").toString();
							value = objectIdNameMap.get(serverId);
						}
						else if(colName.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"))){
							// The stored utilization must be integer text, because parseInt does
							// not accept a decimal string.
							usage = Integer.parseInt(row.get("CPU_UTILIZATION").toString());
						}
						else if(colName.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"))){
							usage = Integer.parseInt(row.get("MEMORY_UTILIZATION").toString());
						}
						if(value != null){
							rowData.put("value", value);
						}
						else if(usage != -1){
							if(baseLink != null){
								String reportLink = baseLink;
								if(duration.equalsIgnoreCase("customPeriod")){
									// Custom-period links carry the raw timestamp strings, so
									// spaces and colons are percent-encoded: "12:30:00" becomes
									// "12%3A30%3A00".
									reportLink = reportLink+"&inputDays="+duration+"&startTime="+fromduration+"&endTime="+toduration+"&selectedObjectId="+serverId;
									reportLink = reportLink.replaceAll(" ","%20");
									reportLink = reportLink.replaceAll(":","%3A");
								}
								else{
									reportLink = reportLink+"&inputDays="+duration+"&selectedObjectId="+serverId;
								}
								rowData.put("reportLink", reportLink);
							}
							// Thresholds: below 75 is success, 75 to 89 is warning, and 90 or more
							// is danger, so 80 gives warning.
							String severity = "progress-bar-success";
							if(usage >= 90)  {
								severity = "progress-bar-danger";
							}
							else if(usage >= 75) {
								severity = "progress-bar-warning";
							}
							rowData.put("barClass", severity);
							rowData.put("value", usage+"%");
							rowData.put("hasBar", true);
						}
						rowDataArray.put(rowData);
					}
					reportJsonArray.put(rowDataArray);
				}
				JSONObject data = new JSONObject();
				data.put("columnList", columnJsonArray);
				data.put("reportList", reportJsonArray);
				data.put("type", "processBar");
				finalJsonObject.put("DATA", data);
				finalJsonObject.put("NAME", "ui-table");
			}
			else if((reportList.size() != 0 )&& (componentName.equalsIgnoreCase("cpuUsageDetails") || componentName.equalsIgnoreCase("memoryUsageDetails"))) {
				HashMap<String,Object> disNameValMap = APIUtil.getInstance().JSONObjectToMap(dataModel.getJSONObject("disNameValMap"));
				for(Object object : reportList) {
					Hashtable<String, Object> row = (Hashtable<String, Object>)object;
					// the last column holds the usage percentage
					int usage = Integer.parseInt(row.get(disNameValMap.get(columnList.get(columnList.size()-1).toString())).toString());
					String color = "#7dbb5b";
					// Uses the same 75 and 90 thresholds as the bar classes, expressed as green,
					// yellow and red colours.
					if(usage >= 90) {
						color = "#e1524f";
					}
					else if(usage >= 75) {
						color = "#ecc800";
					}
					JSONArray tableList = new JSONArray();
					// Every header except the usage header becomes a cell. All cells but the final
					// one get a right border: with four headers, cells 0 to 2 are built and cells
					// 0 and 1 get the border.
					for(int i=0; i<columnList.size()-1; i++) {
						JSONObject rowData = new JSONObject();
						String colName = columnList.get(i).toString();
						String val = row.get(disNameValMap.get(colName)).toString();
						if(valueFormat != "") {
							val = val+" "+valueFormat;
						}
						if(i != columnList.size()-2) {
							rowData.put("BORDER_CLASS", "border-right");
						}
						rowData.put("VALUE", val);
						rowData.put("COLUMN_NAME", colName);
						tableList.put(rowData);
					}
					JSONObject chartData = new JSONObject();
					// A random suffix keeps the chart element id apart from other charts on the
					// page.
					chartData.put("ID", "chart_"+RandomNumberGenerator.GetRandomInteger());
					chartData.put("USAGE", usage);
					// The pie is split as usage against the rest of 100, so 64 gives 64 and 36.
					chartData.put("AVAILABLE", 100-usage);
					chartData.put("COLOR", color);
					chartData.put("PIE_CHART_NAME", pieChartName);
					JSONObject data = new JSONObject();
					data.put("CHART_DATA", chartData);
					data.put("TABLE_LIST", tableList);
					data.put("COMPONENT_TYPE", "monitoringPieGraph");
					// DATA is set once per row, so the last row processed is the one returned.
					finalJsonObject.put("DATA", data);
					finalJsonObject.put("NAME", "dashboard-component");
				}
			} else if (reportList.size() == 0) {
				JSONObject chartData = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("CHART_DATA", chartData);
				JSONArray tableList = new JSONArray();
				data.put("TABLE_LIST", tableList);
				data.put("COMPONENT_TYPE", "monitoringPieGraph");
				finalJsonObject.put("DATA", data);
				finalJsonObject.put("NAME", "dashboard-component");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalJsonObject;
	}
}
