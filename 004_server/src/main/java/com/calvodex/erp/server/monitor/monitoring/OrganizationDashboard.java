/*
 * Builds the organization-level monitoring dashboard: an object summary with counts and alert
 * totals, a short recent-alert list, and a per-server health grid. getDashboardData returns raw
 * nested ArrayLists, and getDashboardJsonData calls the same builders and turns their results into
 * JSON for the UI table and alert-list components. getAllDetails assembles the per-server grid in
 * five passes over one server id list (services, client connectivity, mail flow, disk usage, email
 * queue), then joins them by row index into one row per server. The request JSONObject is shared
 * and changed along the way: FROM, TO, HAS_REPORT_LINK and serverId are written into it and read
 * by later steps.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every method works only from its arguments and the database.
 */
public class OrganizationDashboard implements MonitoringDashboard{
	
	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try{
			if(componentName.equals("organizationSummary")){
				retVal = getOrganizationSummary(orgId, dataModel);
			}
			else if(componentName.equals("organizationAlerts")){
				// FROM and TO are passed through as strings from the request; when a key is
				// absent, optString gives null and that null becomes the bound of the criterion.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
			}
			else if(componentName.equals("orgMonitoringSummary")){
				retVal = getOrgMonitoringSummary(orgId, dataModel);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns [reportList, columnList]. reportList holds three rows in the order DAG, servers,
	 * databases, and each row is [label, object count, alert count, status text]. The column list
	 * goes through MonitorDashBoardUtil.addToList before it is stored, and getDashboardJsonData
	 * later treats each of its elements as a list and flattens them.
	 */
	public ArrayList getOrganizationSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			

			ArrayList reportList = new ArrayList();
			// Each helper catches its own exceptions, so a failing query gives a shorter row
			// rather than aborting the whole summary.
			reportList.add(getDAGDetails(orgId, dataModel));
			reportList.add(getServersDetails(orgId, dataModel));
			reportList.add(getDatabaseDetails(orgId, dataModel));
			retVal.add(reportList);
		      
			ArrayList columnList = new ArrayList();
			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_type"));			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status"));
			
			columnList = MonitorDashBoardUtil.addToList(columnList);
			
			retVal.add(columnList);      
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Counts non-deleted DatabaseAvailGroups rows for the organization, then alerts whose object
	 * type is exactly "TargetDAG" inside the FROM to TO window. The status column is the error
	 * text when at least one alert exists and the success text otherwise: a count of 0 gives the
	 * success string, and a count of 3 gives the error string.
	 */
	private ArrayList getDAGDetails(Long orgId, JSONObject dataModel){
		ArrayList dagDetails = new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			dagDetails.add(rb.getString("erp.home.layout.header.heading_dag"));
			
			Criteria crit = new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("DatabaseAvailGroups","DELETED"), false, QueryConstants.EQUAL));			
			dagDetails.add(CommonUtil.getCount("DatabaseAvailGroups", crit));
			
			
			crit = new Criteria(Column.getColumn("AUDAlerts","ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
			int count = CommonUtil.getCount("AUDAlerts", crit);
			dagDetails.add(count);
			if(count > 0){
				dagDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else{
				dagDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return dagDetails;
	}
	
	/**
	 * Uses the same row layout as getDAGDetails. The object count is limited to the ids from
	 * OrgSettingsUtil.getServerIds for the same filter string used elsewhere in this class. The
	 * alert match uses ENDS_WITH "Server", so any alert object type ending in that word is
	 * counted.
	 */
	private ArrayList getServersDetails(Long orgId, JSONObject dataModel){
		ArrayList serverDetails = new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			serverDetails.add(rb.getString("erp.home.layout.header.heading_server"));
			
			Criteria crit = new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL);
			// This overload is called without orgId, unlike in getDatabaseDetails and
			// getAllDetails; the organization limit here comes only from the ORG_ID criterion
			// above.
			ArrayList<Long> serverIds = (ArrayList<Long>) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
			crit = crit.and(new Criteria(Column.getColumn("Servers","SERVER_ID"), serverIds.toArray(), QueryConstants.IN));			
			serverDetails.add(CommonUtil.getCount("Servers", crit));
			
			
			crit = new Criteria(Column.getColumn("AUDAlerts","ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
			int count = CommonUtil.getCount("AUDAlerts", crit);
			serverDetails.add(count);
			if(count > 0){
				serverDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else{
				serverDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverDetails;
	}
	
	/**
	 * Counts non-deleted PrivateStores rows whose SERVER_ID is among the organization's filtered
	 * server ids. It then counts alerts of object type exactly "TargetDatabase" in the window and
	 * applies the same error/success rule as the other two rows.
	 */
	private ArrayList getDatabaseDetails(Long orgId, JSONObject dataModel){
		ArrayList dbDetails = new ArrayList();
		try{			
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			dbDetails.add(rb.getString("erp.home.layout.header.heading_database"));
			ArrayList<Long> serverIds = (ArrayList<Long>) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId) ;
			
			Criteria crit = new Criteria(Column.getColumn("PrivateStores","SERVER_ID"), serverIds.toArray(), QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores","DELETED"), false, QueryConstants.EQUAL));			
			dbDetails.add(CommonUtil.getCount("PrivateStores", crit));
		
			
			crit = new Criteria(Column.getColumn("AUDAlerts","ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
			int count = CommonUtil.getCount("AUDAlerts", crit);
			dbDetails.add(count);
			if(count > 0){
				dbDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else{
				dbDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return dbDetails;
	}
	
	/**
	 * Returns [serverRows, columnHeaders]. The six headers follow the row layout from
	 * getAllDetails: the server name, then one header per status triple in the order services,
	 * disk usage, mail flow, email queue and client connectivity. getDashboardJsonData pairs
	 * header j with row offset 2 + 3(j - 1).
	 */
	public ArrayList getOrgMonitoringSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = getAllDetails(orgId, dataModel);
			retVal.add(reportList);
			
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_diskUsage_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_emailqueue_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_client_connectivity"));
			retVal.add(columnList);      
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds one row per server as [name, id] followed by five (status, report link, tooltip)
	 * triples, 17 entries in all. Each section collects its own list in serverIds order and the
	 * final loop joins the lists by index, so each section must add exactly one row per id it
	 * processes. Any exception stops the method before that join, so it then returns an empty list
	 * rather than partial rows.
	 */
	public ArrayList getAllDetails(Long orgId, JSONObject dataModel) {
		ArrayList finalReportList = new ArrayList();
		String status = "";
		
		try{
			// When no named period (timeduration) is given but both FROM and TO are, they are read
			// as times in the user's TIMEZONE setting and rewritten in GMT inside dataModel
			// itself. Callers that read FROM or TO afterwards see the converted values.
			if(!dataModel.has("timeduration")){
				if(dataModel.has("FROM") && dataModel.has("TO")){
				String timeZoneDB=CommonUtil.getERPUsersPersonal("TIMEZONE");
				String fromGmtTime = TimeUtil.getGmtDateFromTimeStamp((String)dataModel.get("FROM").toString(),timeZoneDB);
				String toGmtTime = TimeUtil.getGmtDateFromTimeStamp((String)dataModel.get("TO").toString(),timeZoneDB);
				dataModel.put("FROM", fromGmtTime);
				dataModel.put("TO",toGmtTime);
				}
			}
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			// Calculated the startdate and enddate for the default date
			String timezone=CommonUtil.getERPUsersPersonal("TIMEZONE");
			// A missing bound defaults to today's period in the user's time zone. It is stored
			// back into dataModel, so the DashboardUtil calls that later receive dataModel use the
			// same window.
			if(!dataModel.has("FROM")){
				dataModel.put("FROM",((Timestamp) TimeUtil.getTimePeriod("today", timezone).get("FROM")).toString());
			}
			if(!dataModel.has("TO")){
				dataModel.put("TO", ((Timestamp) TimeUtil.getTimePeriod("today", timezone).get("TO")).toString());
			}

			String startDate    = dataModel.optString("FROM",null);
			String endDate      = dataModel.optString("TO",null);		
			
			// An empty table name means no services monitor table exists for this organization;
			// each server found then gets the not-available triple in the services section.
			String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);			
						
			// server list details
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			// Rows are later fetched by id with getRow, so the output order follows serverIds and
			// not this sort.
			sq.addSortColumn(new SortColumn("Servers", "SERVER_ROLE", true));	
			
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_FLAT_NAME"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
			sq.addSelectColumn(Column.getColumn("Servers", "PRIVATE_STORE_COUNT"));
			
			// serverCount is the Servers row count with no criteria. Its only use is deciding
			// whether a PowerShell error code "402" marks a server as down.
			int serverCount = CommonUtil.getCount("Servers",(Criteria)null);
			// With no criteria set, this loads Servers rows without an organization limit; rows
			// are limited only by iterating serverIds, which is filtered by orgId.
			sq.setCriteria((Criteria)null);
			DataObject dobj = CommonUtil.getPersistence().get(sq);
			// This list drives all five sections and fixes their shared row order.
			ArrayList<Long> serverIds =(ArrayList<Long>) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE",orgId);			
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
					
			// id is shared by every section loop, and each loop overwrites it before use.
			Long id=new Long(0);
			 
			String toolTipstatus="";

			// Written into the shared request object, where it is still set when
			// getDashboardJsonData reads the request after this method returns.
			dataModel.put("HAS_REPORT_LINK", true);
 
			ArrayList serverHealthDetails = new ArrayList();
			
			// columns of the table
			String[] cols = {"TIME_GENERATED", "IS_SERVICES_RUNNING", "SERVICE_NOT_RUNNING"};
			
			// order by columns of the table
			String[] orderByCols = {"ROLE_NAME", "TIME_GENERATED"};
			
			// report id and report link
			String reportid = DashboardUtil.getDashboardReportId("admp.home.layout.name.server_layout");
			String reportLink=null;

			
			// From the home tab or an integrated view, the services link opens the server layout;
			// otherwise it opens the report dashboard layout.
			if((dataModel.has("tabName") && dataModel.get("tabName").equals("home")) || (dataModel.has("isIntegrated") && dataModel.getBoolean("isIntegrated"))){
				reportLink="#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.server_layout");
			}
			else{
				reportLink="#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");	
			}	
			
			// server health
			
			Iterator itr = serverIds.iterator();
			while (itr.hasNext()) {
				id = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers","SERVER_ID"), id, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers",c);
				// A server id with no matching Servers row produces no row here. The mail flow,
				// disk and queue sections look up the same dobj and skip such ids the same way.
				if (serverRow != null) {
					ArrayList serverDetails = new ArrayList();
					// status and toolTipstatus are shared across sections, so they are reset for
					// each server before use.
					status = "-";
					toolTipstatus = "";
					serverDetails.add(serverRow.get("SERVER_FLAT_NAME"));
					serverDetails.add(serverRow.get("SERVER_ID").toString());
					Integer roleFlag = (Integer)serverRow.get("SERVER_ROLE");
					String serverVersion = (String)serverRow.get("SERVER_VERSION");
					
					
					// A role flag of 16385 together with version "15.0", or a missing monitor
					// table, gets the not-available triple and skips the monitor queries and the
					// down checks.
					if((roleFlag == 16385 && serverVersion.equalsIgnoreCase("15.0")) || (monitorTable).isEmpty()){
						serverDetails.add(rb.getString("erp.monitoring.health.not_available"));
						serverDetails.add("-");
						serverDetails.add("erp.monitoring.dashboard.tooltip.not_applicable_for_pure_2013_cas");
						serverHealthDetails.add(serverDetails);
						continue;
					}
					
					ArrayList<Hashtable<String,Object>> resultSet = new ArrayList<Hashtable<String,Object>>();
					// Fetches distinct ROLE_NAME rows for this server within the startDate to
					// endDate window, reading the three columns listed in cols.
					String dbQuery = qr.getDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", startDate, endDate, id, 10l);
					resultSet = DashboardUtil.fillDetails(dbQuery, cols);
					String notrunningServices="";
					// checkServerDown runs first, and a server it reports down skips the result
					// set entirely. If the result set is empty and the server is not down, status
					// stays "-" with an empty tooltip.
					if(!checkServerDown(id,monitorTable)){
						if (resultSet != null && (!resultSet.isEmpty())) {				
							Boolean isServicesRunning = true;
							// Walks the rows from last to first. It appends each non-running row's
							// SERVICE_NOT_RUNNING text plus a space and ANDs IS_SERVICES_RUNNING,
							// so a single false row makes the server critical.
							for (int i = resultSet.size() - 1; i >= 0; i--) {
								Hashtable<String,Object> rowDetails = resultSet.get(i);
								if(!(Boolean)rowDetails.get("IS_SERVICES_RUNNING")){
									notrunningServices += rowDetails.get("SERVICE_NOT_RUNNING") +" ";
								}
								isServicesRunning = isServicesRunning & (Boolean)rowDetails.get("IS_SERVICES_RUNNING");
							}  
							if(notrunningServices.length()>0){
								// Spaces become commas and the trailing comma is cut, so "A B "
								// becomes "A,B," and then "A,B", with "Services not running: " in
								// front. This text, not a bundle key, becomes the tooltip value.
								notrunningServices ="Services not running: " + (notrunningServices.replace(" ", ",")).substring(0,(notrunningServices.length())-1);                            
							}
							status = isServicesRunning ? rb.getString("erp.monitoring.health.healthy") : rb.getString("erp.monitoring.health.critical");
							toolTipstatus = isServicesRunning ? "erp.monitoring.dashboard.tooltip.healthy" : notrunningServices;
						} 
					}else{
						status = rb.getString("erp.monitoring.health.server_down");                    
						toolTipstatus = "erp.monitoring.dashboard.result.server_down";
					}
					// On a single-server installation, a PowerShell error code "402" overrides
					// whatever status the checks above chose and marks the server down with the
					// not-reachable tooltip.
					if(checkPSError(id,monitorTable) && serverCount == 1){
							status = rb.getString("erp.monitoring.health.server_down");
							toolTipstatus = "erp.monitoring.dashboard.result.server_not_reachable";
					}
					
					 // The row layout is [name, id as String, status, link, tooltip]. The final
					 // join casts all five entries to String, which is why the id was stored with
					 // toString().
					 serverDetails.add(status);
					 serverDetails.add(reportLink); 
					 serverDetails.add(toolTipstatus);
					 serverHealthDetails.add(serverDetails);
				}
			}
			
			ArrayList clientConnDetails = new ArrayList();
			
			// columns of the table
			String[] clientCols = { "TIME_GENERATED", "RESULT" };
			
			// Data Model columns of the table
			String[] dataModelCols = { "RESULT" };
			
			// report id and report link
			reportid = DashboardUtil.getDashboardReportId("admp.home.layout.name.clientaccessserversummary");
			
			// Unlike dobj, this loads only the organization's Servers rows, and only the client
			// connectivity section uses it.
			DataObject serverDao = CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			
			reportLink="#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.clientaccessserversummary");
			
			HashMap<String, String> hm = null;
			String[] tableNames = null;
			
			// Show status of the client access connectivity monitors
			
			Iterator<Long> iter = serverIds.iterator();
			while (iter.hasNext()) { 
				id = iter.next();
				Criteria cri = new Criteria(
						Column.getColumn("Servers", "SERVER_ID"), id,
						QueryConstants.EQUAL);
				Row row = serverDao.getRow("Servers", cri);
				if (row != null) {
					ArrayList tempList = new ArrayList();
					id = (Long) row.get("SERVER_ID");
					Integer roleFlag = (Integer) row.get("SERVER_ROLE");
					String serverVersion = (String) row.get("SERVER_VERSION");
					tempList.add(row.get("SERVER_FLAT_NAME"));
					tempList.add(id);
					
					// Versions containing "14" use the Test connectivity tables, and all others
					// use the ServerHealthMonitor tables. Table names are resolved per server
					// through getOriginalTable, and an empty name means that monitor has no table.
					if (serverVersion.contains("14")) {
						hm = new HashMap<String, String>();
						hm.put("TestActiveSyncMonitor", DashboardUtil.getOriginalTable("TestActiveSyncMonitor", orgId));
						hm.put("TestOwaConnectivityMonitor", DashboardUtil.getOriginalTable("TestOwaConnectivityMonitor", orgId));
						hm.put("TestECPConnectivityMonitor", DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId));
						hm.put("TestIMAPConnectivityMonitor", DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId));
						hm.put("TestWEBConnectivityMonitor", DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId));
						hm.put("TestPOPConnectivityMonitor", DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId));
						hm.put("TestRPSConnectivityMonitor", DashboardUtil.getOriginalTable("TestRPSConnectivityMonitor", orgId));
						tableNames= new String[]{"TestActiveSyncMonitor", "TestOwaConnectivityMonitor","TestECPConnectivityMonitor","TestIMAPConnectivityMonitor","TestWEBConnectivityMonitor","TestPOPConnectivityMonitor","TestRPSConnectivityMonitor"};
					
					}else{
						hm = new HashMap<String,String>();
						hm.put("WebServerHealthMonitor", DashboardUtil.getOriginalTable("WebServerHealthMonitor", orgId));
						hm.put("EcpServerHealthMonitor", DashboardUtil.getOriginalTable("EcpServerHealthMonitor", orgId));	
						hm.put("ImapServerHealthMonitor", DashboardUtil.getOriginalTable("ImapServerHealthMonitor", orgId));	
						hm.put("PopServerHealthMonitor", DashboardUtil.getOriginalTable("PopServerHealthMonitor", orgId));
						hm.put("ActiveSyncServerHealthMonitor", DashboardUtil.getOriginalTable("ActiveSyncServerHealthMonitor", orgId));
						hm.put("RpsServerHealthMonitor", DashboardUtil.getOriginalTable("RpsServerHealthMonitor", orgId));
						tableNames= new String[]{"WebServerHealthMonitor", "EcpServerHealthMonitor", "ImapServerHealthMonitor", "PopServerHealthMonitor", "ActiveSyncServerHealthMonitor", "RpsServerHealthMonitor"};
					}
	
					// A server qualifies when the CAS role is installed and the version is not
					// "15.0", or when the version is "15.0" and the Mailbox role is installed. Any
					// other server gets the not-available triple, with a tooltip chosen only by
					// whether the version equals "15.0".
					if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag,
							ExchangeServerUtil.ServerRoles.CAS, serverVersion,
							null) && !serverVersion.equalsIgnoreCase("15.0"))
							|| (serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil
									.isServerRoleInstalled(
											roleFlag,
											ExchangeServerUtil.ServerRoles.Mailbox,
											serverVersion, null))) {
						
						ArrayList rowDetails = null;
						String statusVal = "-";
						// Each monitor fills a fresh rowDetails whose first element is itself a
						// list starting with a status word. The IMAP monitor, and the POP monitor
						// when its table exists, go through ServerDashboard.getImapPopHealth with
						// a service-specific error text; a POP monitor with an empty table falls
						// through to the generic getTableData call.
						for(String tableName : tableNames){
							rowDetails = new ArrayList();
							if (serverVersion.contains("14")) {
								if(tableName.equalsIgnoreCase("TestPOPConnectivityMonitor") && !hm.get(tableName).isEmpty()){
									ServerDashboard.getImapPopHealth(orgId, dataModel,hm.get(tableName), new String[] {"TIME_GENERATED","RESULT","ERROR" }, "TIME_GENERATED","SERVER_ID", dataModelCols,1L, id, rowDetails, false,true, "ERROR", "Service 'MSExchangePOP3' is not running.",  "Warning");
								}else if(tableName.equalsIgnoreCase("TestIMAPConnectivityMonitor")){
									ServerDashboard.getImapPopHealth(orgId, dataModel,hm.get(tableName), new String[] {"TIME_GENERATED","RESULT","ERROR" }, "TIME_GENERATED","SERVER_ID", dataModelCols,1L, id, rowDetails, false,true, "ERROR", "Service 'MSExchangeIMAP4' is not running.",  "Warning");
								}else{
									DashboardUtil.getTableData(orgId, dataModel,hm.get(tableName), clientCols, "TIME_GENERATED","SERVER_ID", dataModelCols,1l, id, rowDetails, false,true);
								}
							}else{
								DashboardUtil.getServerHealthTableData(dataModel,hm.get(tableName), id, rowDetails, true);
							}
			
							// Statuses are folded worst-first across the monitors. Healthy is
							// taken only while statusVal is still "-", warning replaces "-" or a
							// statusVal equal to "healthy" ignoring case, and critical always
							// replaces. For example, the sequence healthy, warning, critical,
							// healthy ends as critical with the critical tooltip.
							status = (String) ((ArrayList)rowDetails.get(0)).get(0);
							if (status.equalsIgnoreCase("healthy") && statusVal.equals("-")) {
								statusVal = rb.getString("erp.monitoring.health.healthy");
								toolTipstatus="erp.monitoring.dashboard.tooltip.healthy";
							} else if (status.equalsIgnoreCase("warning")
									&& (statusVal.equals("-") || statusVal.equalsIgnoreCase("healthy"))) {
								statusVal = rb.getString("erp.monitoring.health.warning");
								toolTipstatus="erp.monitoring.dashboard.tooltip.warning";
							} else if (status.equalsIgnoreCase("critical")) {
								statusVal = rb.getString("erp.monitoring.health.critical");
								toolTipstatus="erp.monitoring.dashboard.tooltip.critical";
							} else {
								// Any other status triggers a version check. The version string is
								// parsed as a double and truncated to a long. A result below 14,
								// or exactly 14 with the part after the first dot parsing below 3,
								// sets the unsupported-version message with an empty tooltip;
								// otherwise statusVal is left as it was.
								Long serverVersonNum =(long) Double.parseDouble(serverVersion);
								if(serverVersonNum < 14){
									statusVal = rb
											.getString("erp.monitoring.clientAccessAvailability.supported_2010_sp3_and_above");
									toolTipstatus="";
								}else if(serverVersonNum == 14 && (Long.parseLong(serverVersion.substring(serverVersion.indexOf('.')+1)) < 3)){
									statusVal = rb
											.getString("erp.monitoring.clientAccessAvailability.supported_2010_sp3_and_above");
									toolTipstatus="";
								}
							}
						}
						tempList.add(statusVal);
						tempList.add(reportLink);
						tempList.add(toolTipstatus);
						
						} else {
						tempList.add(rb
								.getString("erp.monitoring.health.not_available"));
						tempList.add("-");
						toolTipstatus =serverVersion.equalsIgnoreCase("15.0") ? "erp.monitoring.dashboard.tooltip.not_applicable_for_pure_2013_cas" : "erp.monitoring.dashboard.tooltip.not_applicable_for_mailbox_role_alone_server";  
						tempList.add(toolTipstatus);
					
					}
					clientConnDetails.add(tempList);
				}
			}
			// Mail flow details
			ArrayList mailFlowDetails = new ArrayList();
			
			// columns of the table
			String[] columns = { "TIME_GENERATED", "MAILFLOW_RESULT" };
			
			// Data Model columns of the table
			String[] dataModelColumns = { "MAILFLOW_RESULT" };
			
			// original table name
			monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor",orgId);
			
			// report link
			if (!monitorTable.isEmpty()) {
				Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
				Long reportId = (Long) tableDetails.get("report_id");
				// Integrated views link straight to the report found for this table through
				// AuditCategoryHandler; other views go to the report dashboard layout.
				if (dataModel.has("isIntegrated") && dataModel.getBoolean("isIntegrated")) {
					reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
				} 
				else {
					reportLink = "#/monitoring/dashboard/"+ MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");
				}
			}
		
		
			// server mail flow

			Iterator itr1 = serverIds.iterator();
			while (itr1.hasNext()) {
				Long sId = (Long) itr1.next();
				Criteria c = new Criteria(Column.getColumn("Servers","SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers",c);
				if (serverRow != null) {
					ArrayList rowDetails = new ArrayList();
					id = (Long) serverRow.get("SERVER_ID");
					Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
					String serverVersion = (String) serverRow.get("SERVER_VERSION");
					
					rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
					rowDetails.add(id);
	
					// Only servers with the Mailbox role get mail flow data, and only when the
					// table exists. The getTableData call is expected to append a status at index
					// 2, which is translated in place below; the variant with the extra false
					// argument is used when PRIVATE_STORE_COUNT is null.
					if (ExchangeServerUtil.isServerRoleInstalled(roleFlag,
							ExchangeServerUtil.ServerRoles.Mailbox,
							serverVersion, null) && (!monitorTable.isEmpty())) {					
						if(serverRow.get("PRIVATE_STORE_COUNT") != null ){
							DashboardUtil.getTableData(orgId, dataModel,monitorTable, columns, "TIME_GENERATED","SERVER_ID", dataModelColumns,1l, id, rowDetails, false,true);  							
						}else{
							DashboardUtil.getTableData(orgId, dataModel,monitorTable, columns, "TIME_GENERATED","SERVER_ID", dataModelColumns,1l, id, rowDetails, false,true,false);							
						}	
						// The raw status is kept before translation because the tooltip choice
						// below compares against the fixed English words, not the localized text.
						String currentstatus = (String)rowDetails.get(2);
						if (rowDetails.get(2).toString().equalsIgnoreCase("Healthy")) {
							rowDetails.set(2, rb.getString("erp.monitoring.health.healthy"));
							
						} else if (rowDetails.get(2).toString().equalsIgnoreCase("warning")) {
							rowDetails.set(2, rb.getString("erp.monitoring.health.warning"));
							
						} else if (rowDetails.get(2).toString().equalsIgnoreCase("critical")) {
							rowDetails.set(2, rb.getString("erp.monitoring.health.critical"));
							
						}
						else if (rowDetails.get(2).toString().equalsIgnoreCase("No Active Database")) {
							rowDetails.set(2, rb.getString("erp.monitoring.health.no_active_database"));
							
						}
						
						
						if (currentstatus.equalsIgnoreCase("Healthy")) {
							toolTipstatus="erp.monitoring.dashboard.tooltip.healthy";
						} else if (currentstatus.equalsIgnoreCase("warning")) {
							toolTipstatus="erp.monitoring.dashboard.tooltip.mailflowresult_warning";
						} else if (currentstatus.equalsIgnoreCase("critical")) {
							toolTipstatus="erp.monitoring.dashboard.tooltip.mailflowresult_critical";
						}
						else if (currentstatus.equalsIgnoreCase("No Active Database")) {
							// "No Active Database" puts "NoRedirect" in the link slot and skips
							// the common link append, so that row still has status, link and
							// tooltip at indexes 2 to 4.
							toolTipstatus="erp.monitoring.dashboard.tooltip.mailflowresult_no_databases";
							rowDetails.add("NoRedirect");
							rowDetails.add(toolTipstatus);
							mailFlowDetails.add(rowDetails);	
							continue;
						}
					
						rowDetails.add(reportLink);
						rowDetails.add(toolTipstatus);
						
					} else {
						rowDetails.add(rb
								.getString("erp.monitoring.health.not_available"));
						rowDetails.add("-");
						toolTipstatus = "erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server";
						rowDetails.add(toolTipstatus);
					}
					mailFlowDetails.add(rowDetails);	
				}
			}
			
			// storage details
			ArrayList storageDetails = new ArrayList();
			
			// original table name for both DriveVolumeMonitor and ServerVolumeMonitor
			monitorTable = DashboardUtil.getOriginalTable("DriveVolumeMonitor",orgId);
			// monitorTable now holds the DriveVolumeMonitor table name, and an empty name sends
			// every server found to the not-available row above.
			DashboardUtil.getOriginalTable("ServerVolumeMonitor",orgId);

			// report id and report link
			reportid=DashboardUtil.getDashboardReportId("admp.home.layout.name.DiskUsage");
					
			// Calculated the startdate and enddate for the default date
			String newStartDate = dataModel.has("FROM") ? dataModel.optString("FROM",null) : ((Timestamp) TimeUtil.getTimePeriod("today", timezone).get("FROM")).toString();
			String newEndDate = dataModel.has("TO")? dataModel.optString("TO",null) : ((Timestamp) TimeUtil.getTimePeriod("today", timezone).get("TO")).toString();
			reportLink = "#/monitoring/dashboard/"+ MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.DiskUsage");
			// Server diskusage
			Iterator itr2 = serverIds.iterator();
			while (itr2.hasNext()) {
				Long sId = (Long) itr2.next();
				Criteria c = new Criteria(Column.getColumn("Servers","SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers",c);
				// Without a disk table each server still gets a row, so the join below lines up.
				if ((serverRow != null) && monitorTable.isEmpty()) {
					ArrayList rowDetails = new ArrayList();
					rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
					rowDetails.add(sId);
					rowDetails.add(rb.getString("erp.monitoring.health.not_available"));
					rowDetails.add("-");
					rowDetails.add("No Data Available");
					storageDetails.add(rowDetails);
				}
				if ((serverRow != null) && (!monitorTable.isEmpty())) {
					ArrayList rowDetails = new ArrayList();
					id = (Long) serverRow.get("SERVER_ID");
					Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
					String serverVersion =(String) serverRow.get("SERVER_VERSION");
					String serverName =(String) serverRow.get("SERVER_FLAT_NAME");
					rowDetails.add(serverName);
					rowDetails.add(id);
					// The name is wrapped in % for a LIKE match, and its quotes are doubled so it
					// fits inside the SQL literal, so a'b becomes %a''b%. LIKE also matches any
					// server name that contains this one.
					serverName = "%"+escapeSqlLiteral(serverName)+"%";
					String query = "";
					// A named period other than today limits the newest reading to the open
					// interval between the two bounds; otherwise the newest reading ever stored is
					// used. In both cases only rows at that single latest TIME_GENERATED for the
					// matching name are returned.
					if(dataModel.has("timeduration") && !dataModel.getString("timeduration").equalsIgnoreCase("today")){
						 query = "SELECT TOTAL_VOLUME,FREE_SPACE FROM "+ monitorTable + " WHERE TIME_GENERATED = (SELECT MAX(TIME_GENERATED) FROM "+monitorTable+" WHERE SERVER_NAME like '"+ serverName +"'  and TIME_GENERATED > '"+toTimestampLiteral(newStartDate) +"' and TIME_GENERATED < '"+ toTimestampLiteral(newEndDate) +"') AND SERVER_NAME like '"+ serverName +"'";						
					}else{
						query = "SELECT TOTAL_VOLUME,FREE_SPACE FROM "+ monitorTable + " WHERE TIME_GENERATED = (SELECT MAX(TIME_GENERATED) FROM "+monitorTable+" WHERE SERVER_NAME like '"+ serverName +"') AND SERVER_NAME like '"+ serverName +"'";
					}				
					status = "Healthy";                     
					String[] driveCols = {"TOTAL_VOLUME","FREE_SPACE"};
					ArrayList<Hashtable<String,Object>> sizeStatus = DashboardUtil.fillDetails(query, driveCols);
					
					if((sizeStatus != null) && (!sizeStatus.isEmpty())){ 
						ArrayList drives = new ArrayList();
						for(int i = 0; i < sizeStatus.size(); i++){
							Hashtable<String,Object> volumes = sizeStatus.get(i);
							Long totVol  = (Long) volumes.get("TOTAL_VOLUME");
							Long freeSpace  = (Long) volumes.get("FREE_SPACE");
							// Each row's status overwrites the previous one, so the status from
							// the last row returned is the one shown. For example, rows giving
							// Critical and then Healthy display Healthy.
							Hashtable driveStatus = DashboardUtil.getDriveStatus(totVol, freeSpace, id);
							String value = (String) driveStatus.get("STATUS");			
							status = value;
						}	

						// A non-healthy disk status uses the raw status word as the tooltip value,
						// and then the display value is localized.
						toolTipstatus = status.equalsIgnoreCase("healthy") ? "erp.monitoring.dashboard.tooltip.healthy" : status;
						if(status.equalsIgnoreCase("Healthy")){
							status = rb.getString("erp.monitoring.health.healthy");
						}else if(status.equalsIgnoreCase("Warning")){
							status = rb.getString("erp.monitoring.health.warning");
						}else if(status.equalsIgnoreCase("Critical")){
							status = rb.getString("erp.monitoring.health.critical");
						}
						// The row becomes [name, id, status, link, tooltip, link]. The join reads
						// only indexes 2 to 4, so the trailing link added further down is ignored.
						rowDetails.add(status);
						rowDetails.add(reportLink);
						rowDetails.add(toolTipstatus);

					}else{
						// Servers hosting databases have no data; other servers are not applicable
						Criteria privateStoresCriteria = new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),sId,QueryConstants.EQUAL);
						DataObject privateStoresDataObject = CommonUtil.getPersistence().get("PrivateStores", privateStoresCriteria);
						Row privateStoreRow = privateStoresDataObject.getRow("PrivateStores", privateStoresCriteria);
						if(privateStoreRow != null){
							rowDetails.add("-");
							rowDetails.add("-");
							toolTipstatus = "No Data Available";
						}else{					
							Criteria privateStoresServerMapCriteria = new Criteria(Column.getColumn("PrivateStoreServerMap","SERVER_ID"),sId,QueryConstants.EQUAL);
							DataObject privateStoresServerMapDataObject = CommonUtil.getPersistence().get("PrivateStoreServerMap", privateStoresServerMapCriteria);
							Row privateStoresServerMapRow = privateStoresServerMapDataObject.getRow("PrivateStoreServerMap", privateStoresServerMapCriteria);
							if(privateStoresServerMapRow != null){
								rowDetails.add("-");
								rowDetails.add("-");
								toolTipstatus = "No Data Available";
							}else{
								rowDetails.add(rb.getString("erp.monitoring.health.not_available"));
								rowDetails.add("-");			
								toolTipstatus = "erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server";
							}
						}
						// In this branch the row is [name, id, "-" or not-available text, "-",
						// tooltip, link], which keeps the tooltip at index 4 for the join.
						rowDetails.add(toolTipstatus);
					}
					rowDetails.add(reportLink);
					storageDetails.add(rowDetails);
				}
			}
			//emailQueue details

			ArrayList emailQueueDetails = new ArrayList();
		
			// report id and report link
			reportid = DashboardUtil.getDashboardReportId("admp.home.layout.name.email_queue");
			reportLink = "#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.email_queue");
			
			// Server queue details
			Iterator itr3 = serverIds.iterator();
			while (itr3.hasNext()) {
				// Reset for each server so that a previous server's value is not carried into the
				// "-" case.
				status = "-";
				Long sId = (Long) itr3.next();
				Criteria c = new Criteria(Column.getColumn("Servers","SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers",c);
				if (serverRow != null) {
					ArrayList rowDetails = new ArrayList();
					id = (Long) serverRow.get("SERVER_ID");
					int serverrole = (Integer) serverRow.get("SERVER_ROLE");
					String serverVersion = (String) serverRow.get("SERVER_VERSION");
					String serverName =(String) serverRow.get("SERVER_FLAT_NAME");
					rowDetails.add(serverName);
					rowDetails.add(id);
					
					// The table name is looked up inside the loop, once per server.
					String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor",orgId);
					if (ExchangeServerUtil.isServerRoleInstalled(serverrole,
							ExchangeServerUtil.ServerRoles.HUB, serverVersion,
							null) && (!emailQueueTable.isEmpty())) {	
						// getEmailQueueCount takes the server from dataModel, so serverId is
						// written into the shared request before each call and remains set to the
						// last server afterwards.
						dataModel.put("serverId", sId);
						ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId, dataModel);	
						// The three counters are checked in order. Index 0 above zero is critical;
						// otherwise index 1 above zero or index 2 above 1000 is a warning; all
						// three negative gives "-"; anything else is healthy. For example, [0, 0,
						// 1200] is a warning and [0, 0, 5] is healthy.
						if ((Long)lastValues.get(0)>0) {	
							 status = rb.getString("erp.monitoring.health.critical");					     
						}
						else if ((Long)lastValues.get(1)>0 || (Long)lastValues.get(2)>1000) {           			     
						     status = rb.getString("erp.monitoring.health.warning");
						}
						else if((Long)lastValues.get(0)<0 && (Long)lastValues.get(1)<0 && (Long)lastValues.get(2)<0){
								status ="-";
							}
						else {
							status = rb.getString("erp.monitoring.health.healthy");
						}
						rowDetails.add(status);
						rowDetails.add(reportLink);
						// Warning and critical tooltips carry the localized status text itself
						// rather than a bundle key.
						toolTipstatus = status.equalsIgnoreCase("healthy") ? "erp.monitoring.dashboard.tooltip.healthy" : status;
						rowDetails.add(toolTipstatus);
						
						} else {
						rowDetails.add(rb.getString("erp.monitoring.health.not_available"));
						rowDetails.add("-");
						rowDetails.add("erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server");
					}
					emailQueueDetails.add(rowDetails);	
				}
			}
			
			// Takes the five services entries, then entries 2 to 4 of the disk, mail flow, queue
			// and client rows in that order, giving the 17-entry row. Row k of every section must
			// therefore describe the same server. A shorter section throws
			// IndexOutOfBoundsException, which the catch turns into an empty result.
			for(int k=0; k < serverHealthDetails.size(); k++){
					ArrayList retVal = new ArrayList();

					for(int l=0; l < 5; l++){
						String val = (String) ((ArrayList)serverHealthDetails.get(k)).get(l);
						retVal.add(val);
					}
					copyToArrayList(retVal, storageDetails, k);
					copyToArrayList(retVal, mailFlowDetails, k);
					copyToArrayList(retVal, emailQueueDetails, k);
					copyToArrayList(retVal, clientConnDetails, k);
					
					finalReportList.add(retVal);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}	
		return finalReportList;
	}

	// Doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}

	// Parses the value as a timestamp and returns its canonical form for use in a SQL literal
	private static String toTimestampLiteral(String value){
		// Timestamp.valueOf throws IllegalArgumentException for text not in the yyyy-mm-dd
		// hh:mm:ss[.fffffffff] form, which ends getAllDetails with an empty result.
		return value == null ? null : Timestamp.valueOf(value.trim()).toString();
	}

    
    /**
     * Appends elements 2, 3 and 4 of sourceList's row at index, cast to String, so each section
     * row needs at least five entries with Strings in those slots.
     */
    private void copyToArrayList(ArrayList retVal, ArrayList sourceList, int index){

			for(int l=2; l < 5; l++){
				String val = (String) ((ArrayList)sourceList.get(index)).get(l);
				retVal.add(val);
			}
		
	}
	
	// Checks whether the PowerShell monitor reported the RPC server as unavailable for this server
	public static boolean checkServerDown(Long serverId, String monitorTable) {
        
        // The monitor table's report_config_id, taken from getReportDetails, limits the search to
        // this monitor's PowerShellMonitor rows for the server. One matching row is enough to
        // return true.
        Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
        Long reportconfigId = (Long) tableDetails.get("report_config_id");
        boolean isServerDown = false;
        Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "STATUS"), "The RPC server is unavailable", QueryConstants.CONTAINS));
        int count = CommonUtil.getCount("PowerShellMonitor",crit);
        if(count > 0)
        {
            isServerDown = true;
        }
       return isServerDown;
    }

	/**
	 * Uses the same lookup as checkServerDown but matches ERROR_CODE equal to the string "402",
	 * and any one match returns true. getAllDetails honours the result only when the Servers table
	 * holds a single row.
	 */
	public static boolean checkPSError(Long serverId, String monitorTable) {
        
        Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
        Long reportconfigId = (Long) tableDetails.get("report_config_id");
        boolean isPSError = false;
        Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "ERROR_CODE"), "402", QueryConstants.EQUAL));
        int count = CommonUtil.getCount("PowerShellMonitor",crit);
        if(count > 0)
        {
            isPSError = true;
        }
       return isPSError;
    }

	@Override
	public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject json) {
		JSONObject finalJsonObject = new JSONObject();
		ArrayList retVal = new ArrayList();
		try{
			ResourceBundle resourceBundle=ResourceBundleMgr.getInstance().getBundle();
			if(componentName.equals("organizationSummary")){
			retVal = getOrganizationSummary(orgId, json);
			ArrayList reportList = (ArrayList) retVal.get(0);
			ArrayList columnList = (ArrayList) retVal.get(1);

			JSONArray reporListJsonArray = new JSONArray();
			JSONArray columnListJsonArray = new JSONArray();

			// The column list from getOrganizationSummary is treated as a list of lists and
			// flattened into one header array; an element that is not an ArrayList throws
			// ClassCastException here.
			for (int j = 0; j < columnList.size(); j++) {
				ArrayList subList = (ArrayList) columnList.get(j);
				for (int i = 0; i < subList.size(); i++) {
					columnListJsonArray.put(subList.get(i));
				}
			}

			for (Object object : reportList) {
				ArrayList row = (ArrayList) object;
				Boolean showTip = false;

				JSONArray rowJsonArray = new JSONArray();
				for (Object rowValue : row) {
					JSONObject cellValue = new JSONObject();
					String value = rowValue.toString();
					showTip = false;
					// A cell longer than 60 characters is cut to its first 60 plus "...", and the
					// full text goes HTML-escaped into tooltip. An 80-character label, for
					// example, shows 63 characters.
					if(value.length() > 60){
						value = value.substring(0, 60)+ "..."; 
						showTip = true;
						String escapedString = CommonUtil.htmlEscape(rowValue.toString());
						cellValue.put("tooltip", escapedString);
					}
					cellValue.put("value", value);
					rowJsonArray.put(cellValue);
				}
				reporListJsonArray.put(rowJsonArray);
			}

			JSONObject data = new JSONObject();

			data.put("columnList", columnListJsonArray);
			data.put("reportList", reporListJsonArray);
			
			finalJsonObject.put("DATA", data);
			finalJsonObject.put("NAME", "ui-table");
			
		}else if(componentName.equals("organizationAlerts")){
			Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), json.optString("FROM", null), QueryConstants.GREATER_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), json.optString("TO", null), QueryConstants.LESS_EQUAL));
			retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
			
			// getDashboardAlerts is expected to return [rows, columns]. In each row, index 2 is
			// the message, index 1 an extra value shown unless it is "-", and index 3 is rendered
			// in an i tag.
			ArrayList reportList = (ArrayList) retVal.get(0);
			ArrayList columnList = (ArrayList) retVal.get(1);
			JSONArray alertList = new JSONArray();
			for (int i = 0; i < reportList.size(); i++) {
				ArrayList row = (ArrayList) reportList.get(i);
				String value = "";
				String escapedString ="";
				Boolean showTip = false;
				value = (String) row.get(2).toString();
				JSONArray messageList = new JSONArray();
				JSONObject message = new JSONObject();
				// A message over 70 characters is cut with "..." unless it already contains the
				// localized "more" text, and the escaped full message goes into TOOL_TIP.
				if(value.length() > 70 && (!value.contains(resourceBundle.getString("erp.common.text_more")))){
					value = value.substring(0, 70)+ "..."; 
					showTip = true;
					escapedString = CommonUtil.htmlEscape(row.get(2).toString());
					message.put("TOOL_TIP", escapedString);
				}
					message.put("VALUE", value);
					message.put("STYLE", "color:#000000");
					message.put("TAG_TYPE", "span");
					messageList.put(message);
				if(!row.get(1).toString().equalsIgnoreCase("-")){
					message =new JSONObject();
					message.put("VALUE", row.get(1));
					message.put("TAG_TYPE", "span");
					messageList.put(message);
				}
				message =new JSONObject();
				message.put("VALUE", row.get(3));
				message.put("TAG_TYPE", "i");
				messageList.put(message);
				
			
				alertList.put(messageList);
			}
			JSONObject innerData = new JSONObject();
			if(json.has("HEIGHT")){
				innerData.put("HEIGHT",json.get("HEIGHT"));
			}
			innerData.put("MESSAGE_LIST", alertList);
			innerData.put("COMPONENT_TYPE", "alertList");
			// json.get throws JSONException when containerId is absent; the outer catch then
			// returns an object without DATA or NAME.
			innerData.put("CONTAINER_ID", json.get("containerId"));
			finalJsonObject.put("DATA",innerData);
			finalJsonObject.put("NAME", "dashboard-component");
		}else if (componentName.equals("orgMonitoringSummary")) {
			
			// Must be read before getOrgMonitoringSummary, because getAllDetails always fills FROM
			// and TO into json; after that call both keys exist even on the home tab.
			Boolean hasCustomPeriod = json.has("FROM") && json.has("TO");
			retVal = getOrgMonitoringSummary(orgId, json);
			ArrayList reportList = (ArrayList) retVal.get(0);
			ArrayList columnList = (ArrayList) retVal.get(1);

			String duration = "";
			String fromduration ="";
			String toduration ="";
			Boolean isHomeTab =false;
			if (json.has("timeduration")) {
				duration = json.get("timeduration").toString();
			}else if(hasCustomPeriod){
				// Read after the call, so when no timeduration was given these are the
				// GMT-converted strings written back by getAllDetails.
				fromduration = (String) json.get("FROM");
				toduration = (String) json.get("TO");
				duration ="customPeriod";	
			}else{
					// Having neither a named period nor both bounds means the home tab, which
					// links with last30days and leaves monitorName out of the links.
					isHomeTab = true;
					duration = "last30days";
			}

			Boolean hasReportLink = json.has("HAS_REPORT_LINK") ? (Boolean) json
					.get("HAS_REPORT_LINK") : false;
					
			String reportLink = "";
			String serverId="";
			JSONArray columnListJson = new JSONArray();
		
			
			for(Object object :columnList){
				columnListJson.put(object.toString());
			}
			
			JSONArray reportListJson = new JSONArray();
			// Each row starts with the server name, then one cell per status triple. i walks 2, 5,
			// 8, 11, 14 while j walks headers 1 to 5, so i = 5 pairs with header 2, disk usage.
			// The server id at index 1 goes into selectedObjectId of each link.
			for (Object object : reportList) {
				int j=1;
				ArrayList row = (ArrayList) object;
				Boolean isTooltip = false;
				String value = (String) row.get(0);
				serverId = row.get(1).toString();
				JSONArray serverData = new JSONArray();
				JSONObject innerData = new JSONObject();
				innerData.put("value", value);
				serverData.put(innerData);
				for (int i = 2; i < row.size(); i = i + 3) {
					innerData = new JSONObject();
					String monitorName = columnList.get(j).toString();
					value = row.get(i).toString();
					reportLink = (String) row.get(i + 1);
					String emberAppUrlChar = "?";
					// The tooltip slot holds a bundle key that is resolved first and then
					// decorated. Keys other than the healthy tooltip get the "click to know more"
					// suffix, and resolved texts Healthy or Critical are replaced by their result
					// message. not_applicable keys and "Not Applicable" go back to a plain
					// message.
					String toolTip = resourceBundle.getString((String) row.get(i + 2));
	
					if(!((String) row.get(i + 2)).equalsIgnoreCase("erp.monitoring.dashboard.tooltip.healthy")){
						if(toolTip.equalsIgnoreCase("Healthy") || toolTip.equalsIgnoreCase("Critical")){ 
	                         toolTip = resourceBundle.getString("erp.monitoring.dashboard.result."+toolTip.toLowerCase()) + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
	                    }else{
	                            toolTip = toolTip + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
	                    }
	                }
	                
	                if(((String) row.get(i + 2)).toLowerCase().contains("not_applicable")) {
	                    toolTip = resourceBundle.getString((String) row.get(i + 2));
	                }
	                if(((String) row.get(i + 2)).equalsIgnoreCase("Not Applicable")) {
	                	toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
	                }
	           
					
								
					// Custom periods add the start and end times to the link and then encode each
					// space as %20 and each colon as %3A; named periods add only inputDays.
					// layoutName, when present, is passed along as previousLayoutName.
					if (duration.equalsIgnoreCase("customPeriod")) {
						if(json.has("layoutName")){
							reportLink = reportLink+ emberAppUrlChar + "inputDays="+ duration + "&startTime="+ fromduration + "&endTime="+ toduration+ "&selectedObjectId="+serverId+"&previousLayoutName="+json.get("layoutName").toString() +"&orgId="+ orgId;
						}else{
							reportLink = reportLink+ emberAppUrlChar + "inputDays="+ duration + "&startTime="+ fromduration + "&endTime="+ toduration+ "&selectedObjectId="+serverId+"&orgId="+ orgId;
						}	
						reportLink = reportLink.replaceAll(" ", "%20");
						reportLink = reportLink.replaceAll(":", "%3A");
					}else {
						if(json.has("layoutName")){
							reportLink = reportLink+ emberAppUrlChar + "inputDays="+ duration+"&selectedObjectId="+serverId+"&previousLayoutName="+json.get("layoutName").toString() +"&orgId="+orgId;
						}else{
							reportLink = reportLink+ emberAppUrlChar + "inputDays="+ duration+"&selectedObjectId="+serverId+"&orgId="+orgId;
						}	
					}
					
					// A cell whose value is "-" or "N/A" gets no link. Services and mail flow
					// links outside the home tab also carry monitorName in the form "column header
					// - server name".
					if(value.equalsIgnoreCase("-")||value.equalsIgnoreCase("N/A")){
						reportLink = null;
					}else if(((monitorName.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_services_status")) || 
											monitorName.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"))))&&!isHomeTab){
							monitorName =monitorName+" - "+(String) row.get(0);
							reportLink = reportLink+ "&monitorName="+monitorName;
					}
					// Status columns are mapped from the localized health words to an icon class
					// and a result message, after the tooltip is HTML- and script-escaped. A "-"
					// value drops the tooltip, and any other value keeps its raw text through the
					// has("value") check below.
					if(((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_services_status")) || 							
							((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_client_connectivity")) ||
							((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status")) ||
							((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_dag_status")) ||
							((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_diskUsage_status")) ||
							((String) columnList.get(j)).equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_emailqueue_status"))){
								try{	
									 toolTip = CommonUtil.htmlEscape(toolTip);
									 toolTip = CommonUtil.scriptEscape(toolTip.toString());
									
									if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.critical"))){
										innerData.put("i_tag_left_class","erp-inline-icon icn-circle-close-red erp-ml-m3");
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.critical"));
									}else if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.server_down"))){
										innerData.put("i_tag_left_class","erp-inline-icon icn-circle-close-red erp-ml-m3");
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.server_down"));
									}else if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.no_active_database"))){
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.no.active.database"));
									}else if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.warning"))){
										innerData.put("i_tag_left_class","erp-inline-icon icn-attention-sm erp-ml-m3");
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.attention"));
									}else if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.healthy"))){
										innerData.put("i_tag_left_class","erp-inline-icon icn-circle-tick-green erp-ml-m3");
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.healthy"));
									}else if(value.toString().equalsIgnoreCase(resourceBundle.getString("erp.monitoring.health.not_available"))){
										innerData.put("span_class"," erp-ml-25");
										innerData.put("span_style","margin-left:30px;");
										innerData.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.n_a"));
									}else if(value.toString().equals("-")){
										innerData.put("span_style","margin-left:30px;");										
										innerData.put("value","-");
										isTooltip=false;
										toolTip = null;
									}				
									
								}catch(Exception e){
									e.printStackTrace();
								}	
							}
							
						if(!innerData.has("value")){
							innerData.put("value", value);
						}
						innerData.put("reportLink", reportLink);
						innerData.put("tooltip", toolTip);
						serverData.put(innerData);
						j++;
				}
				reportListJson.put(serverData);
			}
			JSONObject data = new JSONObject();
			data.put("columnList", columnListJson);
			data.put("reportList", reportListJson);
			// A dependencyError present in the request is passed through as dependencyErrorMsg.
			if(json.has("dependencyError")){
				data.put("dependencyErrorMsg",json.get("dependencyError"));
			}
			finalJsonObject.put("DATA", data);
			finalJsonObject.put("NAME", "ui-table");
		
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return finalJsonObject;
	}

}
