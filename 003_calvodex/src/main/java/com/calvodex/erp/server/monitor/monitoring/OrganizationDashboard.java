/*
 * Builds the organization-level monitoring dashboard. getDashboardData dispatches on a component
 * name to one of three results: an object summary, an alert list, or a per-server health grid. The
 * summary counts DAGs, servers and databases for the org and their AUDAlerts limited by the FROM
 * and TO values in dataModel, marking a type "Error" when it has any alert. The health grid builds
 * five per-server lists (services, client connectivity, mail flow, disk usage, email queue), each
 * walking the same server id list, then merges them by position into one row per server. Both the
 * summary and the grid pair their rows with localized column titles, and exceptions are printed so
 * a partial or empty list comes back.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Keeps no instance state; the only shared state is the static bundle and the dataModel the caller
 * passes in, which some branches modify.
 */
public class OrganizationDashboard implements MonitoringDashboard {

	/**
	 * Fetched once when the class loads, so every column title comes from whatever bundle the
	 * manager returned at that point.
	 */
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {

		// Stays empty when componentName matches none of the three branches. A missing FROM or TO
		// key makes getString throw, the catch below prints it, and the caller still gets this
		// empty list.
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("organizationSummary")) {
				retVal = getOrganizationSummary(orgId, dataModel);
			}
			else if (componentName.equals("organizationAlerts")) {

				// For the alerts component, TIMESTAMP is constrained by both the FROM and TO
				// strings. The combined criteria goes with orgId and the constant 5 to
				// DashboardUtil.getDashboardAlerts, whose list becomes the result.
				Criteria crit = new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP") , dataModel.getString("FROM")  , 4 );
				crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO") , 6));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit , 5);


			}
			else if (componentName.equals("orgMonitoringSummary")){

				retVal = getOrgMonitoringSummary(orgId, dataModel);
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getOrganizationSummary(Long orgId, JSONObject dataModel) {

		// The result has the shape [rows, titles]. Rows holds three lists in the order DAG,
		// Servers, Database, each [label, object count, alert count, "Error" or "Success"], and
		// titles holds the four matching localized column names.
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = new ArrayList();
			// Each helper catches its own exceptions. A failing query therefore leaves a truncated
			// row for that type, such as just ["DAG"], instead of aborting the summary.
			reportList.add(getDAGDetails(orgId, dataModel));
			reportList.add(getServersDetails(orgId, dataModel));
			reportList.add(getDatabaseDetails(orgId, dataModel));

			retVal.add(reportList);

			// add the column titles array

			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_type"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status"));

			retVal.add(columnList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList getDAGDetails(Long orgId, JSONObject dataModel) {
		ArrayList dagDetails = new ArrayList();

		try {
			dagDetails.add("DAG");
			// Counts only the org's DAG rows whose DELETED flag is false.
			Criteria crit = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);

			crit = crit.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, 0));
			dagDetails.add(CommonUtil.getCount("DatabaseAvailGroups", crit));

			// The alert count is restricted to this org, ALERT_OBJECT_TYPE "TargetDAG", and the
			// FROM and TO values. If either key is absent, the row keeps only its label and object
			// count.
			crit = new Criteria (Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE") , "TargetDAG" , 0));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP") , dataModel.getString("FROM")  , 4 ));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO") , 6));

			int count = CommonUtil.getCount("AUDAlerts", crit);
			dagDetails.add(count);
			// Status comes only from the alert count, so 3 alerts give "Error" and 0 gives
			// "Success". The object count plays no part.
			if (count > 0) dagDetails.add("Error");
			else dagDetails.add("Success");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dagDetails;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList getServersDetails(Long orgId, JSONObject dataModel) {
		ArrayList serverDetails = new ArrayList();

		try {

			serverDetails.add("Servers");
			// Counts this org's Servers rows whose SERVER_ID is among the ids returned for the
			// "2010SP1_AND_ABOVE" filter.
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);

			ArrayList serverIds = (ArrayList)OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");

			// The ids are turned into strings to form the value array of the SERVER_ID criteria;
			// an empty id list yields a zero-length array.
			String sIds[] = new String[serverIds.size()];
			int i = 0;
			Iterator itr = serverIds.iterator();
			while (itr.hasNext()) {
				sIds[i++] = itr.next().toString();
			}
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), sIds , 8));

			serverDetails.add(CommonUtil.getCount("Servers", crit));

			crit = new Criteria (Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			// ALERT_OBJECT_TYPE is compared with "Server" using comparator 11, instead of the 0
			// used for "TargetDAG" and "TargetDatabase".
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE") , "Server" , 11));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP") , dataModel.getString("FROM"), 4));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO") , 6));

			int count = CommonUtil.getCount("AUDAlerts", crit);
			serverDetails.add(count);
			if (count > 0) serverDetails.add("Error");
			else serverDetails.add("Success");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return serverDetails;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList getDatabaseDetails(Long orgId, JSONObject dataModel) {
		ArrayList dbDetails = new ArrayList();

		try {
			dbDetails.add("Database");

			// The database count is scoped through server ids. The org's qualifying ids select
			// PrivateStores rows, and only rows not flagged DELETED are counted.
			ArrayList serverIds = (ArrayList)OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE" , orgId);
			String sIds[] = new String[serverIds.size()];
			int i = 0;
			Iterator itr = serverIds.iterator();
			while (itr.hasNext()) {
				sIds[i++] = itr.next().toString();
			}

			Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, 8);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			dbDetails.add(CommonUtil.getCount("PrivateStores", crit));


			// Counts alerts the same way as the DAG row, here for the "TargetDatabase" object
			// type.
			crit = new Criteria (Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE") , "TargetDatabase" , 0));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP") , dataModel.getString("FROM")  , 4 ));
			crit = crit.and(new Criteria (Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO") , 6));

			int count = CommonUtil.getCount("AUDAlerts", crit);
			dbDetails.add(count);
			if (count > 0) dbDetails.add("Error");
			else dbDetails.add("Success");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dbDetails;
	}


	//monitoring
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getOrgMonitoringSummary(Long orgId, JSONObject dataModel) {

		// The result has the shape [rows, titles]. Each row carries the server name and id, then a
		// status, report link and tooltip for each of five groups. The six titles name those
		// columns in the order the rows carry them.
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = getAllDetails(orgId, dataModel);

			retVal.add(reportList);


			// add the column titles array
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_diskUsage_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_emailqueue_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_client_connectivity"));


			retVal.add(columnList);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	//All summary/Details
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getAllDetails(Long orgId, JSONObject dataModel) {

		ArrayList finalReportList = new ArrayList();
		try {
			// FROM and TO are optional here, unlike in the summary branches; an absent key passes
			// a null date to the query generator.
			String startDate = (dataModel.has("FROM")) ? dataModel.getString("FROM") : null;
			String endDate = (dataModel.has("TO")) ? dataModel.getString("TO") : null;
			// monitorTable is reused: it holds the services table first, then each client test
			// table, the mail flow table and the drive volume table. An empty string from
			// getOriginalTable marks that metric unavailable and leads to "N/A" rows.
			String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor",orgId);
			// Loads every Servers row with no criteria, sorted by SERVER_ROLE. Later sections look
			// servers up in this DataObject by SERVER_ID and skip ids that have no row.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			sq.addSortColumn(new SortColumn("Servers", "SERVER_ROLE", true));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
			// With null criteria this counts every Servers row, not only this org's. The count
			// decides whether checkPSError can force "Server Down".
			int serverCount = CommonUtil.getCount("Servers", (Criteria) null);
			sq.setCriteria((Criteria) null);
			DataObject dobj = CommonUtil.getPersistence().get(sq);

			// The merge at the end pairs the sections by position, so it depends on each section
			// producing its entries in this list's order.
			ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			Long serverId = 0L ;
			//Getting Services>> dashboard summary

			String status = "";
			String toolTipstatus="";
			// Writes HAS_REPORT_LINK into the caller's dataModel. The change persists after
			// return, and the same object is passed to the helpers below.
			dataModel.put("HAS_REPORT_LINK",true);
			ArrayList serverHealthDetails = new ArrayList();

			String[] cols = { "TIME_GENERATED", "IS_SERVICES_RUNNING","SERVICE_NOT_RUNNING" };
			String[] orderByCols =  {"ROLE_NAME", "TIME_GENERATED"};
			// The report links are fixed query strings, except the mail flow link, which is looked
			// up from the report details of its table.
			String reportLink =  "Monitor.do?methodToCall=getDashBoard"+
			"&selectedTab=monitoring&layoutName=admp.home.layout.name.server_layout&selectedTab=monitoring"+
			"&reportId=3&type=Dashboard&init=true";
			Iterator itr = serverIds.iterator();

			while(itr.hasNext()){

				serverId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId,0);
				Row serverRow = dobj.getRow("Servers", c);
				if (serverRow == null) continue;
				ArrayList serverDetails = new ArrayList();				
				status = "-";
				toolTipstatus = "";
				serverDetails.add(serverRow.get("SERVER_NAME"));
				serverDetails.add(serverRow.get("SERVER_ID").toString());
				Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
				String serverVersion = (String) serverRow.get("SERVER_VERSION");
				// A server whose role flag is 16385 with version "15.0", or any server when no
				// services table exists, gets "N/A", "-", "Not Applicable". The row still has the
				// five entries the merge reads.
				if ((roleFlag.intValue() == 16385 && serverVersion.equalsIgnoreCase("15.0"))||monitorTable.isEmpty()) {
					serverDetails.add("N/A");
					serverDetails.add("-");
					serverDetails.add("Not Applicable");
					serverHealthDetails.add(serverDetails);
					continue;
				}

				ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
				// Requests distinct ROLE_NAME rows for this server with the three cols, ordered by
				// role and time, within the optional dates, passing 10 as the last argument.
				String dbQuery =  qr.getDistinctQuery(monitorTable,  "ROLE_NAME", cols, orderByCols,
						"SERVER_ID", startDate, endDate, serverId, 10l);
				resultSet = DashboardUtil.fillDetails(dbQuery, cols);
				String notrunningServices="";
				// If the server is not reported down but no rows came back, status stays "-" and
				// the tooltip stays empty.
				if(!checkServerDown(serverId,monitorTable)) {
					if (resultSet != null && !resultSet.isEmpty()) {

						Boolean isServicesRunning = true;
						// Walks the rows from last to first, AND-ing IS_SERVICES_RUNNING and
						// collecting each failing SERVICE_NOT_RUNNING value. Rows [true, false
						// "X", false "Y"] give Critical with the tooltip "Services not running: Y
						// X ". A null flag fails the unboxing and ends the method through the
						// outer catch.
						for (int i=resultSet.size()-1; i>=0; i--) {
							Hashtable<String, Object> rowDetails = resultSet.get(i);
							if( !(Boolean) rowDetails.get("IS_SERVICES_RUNNING")){
								notrunningServices= notrunningServices+rowDetails.get("SERVICE_NOT_RUNNING")+" ";
							}
							isServicesRunning = isServicesRunning & (Boolean)rowDetails.get("IS_SERVICES_RUNNING");
						}
						notrunningServices="Services not running: "+notrunningServices;
						status = isServicesRunning ? "Healthy" : "Critical";
						// A healthy result stores a resource key as its tooltip, while a critical
						// one stores the literal list of services.
						toolTipstatus =  isServicesRunning ? "erp.monitoring.dashboard.tooltip.healthy" : notrunningServices;
					}
				}
				else{
					status = "Server Down";
					toolTipstatus = "erp.monitoring.dashboard.result.server_down";
				}
				// This check runs after the running check, so a 402 PowerShell error overrides
				// even a Healthy status. It applies only when the total server count is exactly 1.
				if(checkPSError(serverId,monitorTable) && serverCount == 1) {
					status = "Server Down";
					toolTipstatus = "erp.monitoring.dashboard.result.server_not_reachable";
				}
				serverDetails.add(status);
				serverDetails.add(reportLink);
				serverDetails.add(toolTipstatus);
				serverHealthDetails.add(serverDetails);
			}


			//Getting clientConnectivity>>dashboard summary
			ArrayList clientConnDetails = new ArrayList();
			String[] clientCols = { "TIME_GENERATED","RESULT"};
			String [] dataModelCols=new String [] { "RESULT" };
			// This section looks servers up in a separate DataObject filtered by ORG_ID, not in
			// dobj.
			DataObject serverDao = CommonUtil.getPersistence().get("Servers",
					new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
			reportLink =  "Monitor.do?methodToCall=getDashBoard"+
			"&selectedTab=monitoring&layoutName=admp.home.layout.name.clientaccessserversummary&selectedTab=monitoring"+
			"&reportId=4&type=Dashboard&init=true";
			Iterator<Long> iter =  serverIds.iterator();
			while (iter.hasNext()) {
				serverId = iter.next();
				Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId,0);
				Row row = serverDao.getRow("Servers",cri);
				if (row == null) continue;
				
                ArrayList tempList = new ArrayList();
				serverId	= (Long) row.get("SERVER_ID");
				Integer roleFlag = (Integer) row.get("SERVER_ROLE");
				String serverVersion = (String) row.get("SERVER_VERSION");
				
				tempList.add(row.get("SERVER_NAME"));
				// serverId stays a Long here. copyToArrayList reads only positions 2 to 4, so its
				// String cast never touches this value.
				tempList.add(serverId);
	
				// Client connectivity applies to servers with the CAS role on any version other
				// than "15.0", or with the Mailbox role on "15.0". Every other server gets an N/A
				// row.
				if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0")) || 
					(serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion))){
                      //combine the status of every client connectivity test into one value
				
						ArrayList rowDetails = null;
						String [] tableNames= {"TestActiveSyncMonitor","TestOwaConnectivityMonitor","TestECPConnectivityMonitor","TestIMAPConnectivityMonitor","TestWEBConnectivityMonitor","TestPOPConnectivityMonitor"};
						// tableNames Array contains the all client connectivity table names
						String statusVal = "-";
						// Each test table is resolved for this org. The helper fills rowDetails so
						// that its first element is a list whose first value is the status string.
						for(String tableName : tableNames){
							rowDetails = new ArrayList();
							monitorTable = DashboardUtil.getOriginalTable(tableName,orgId);
							 
						   // POP uses the IMAP/POP helper only when its table exists and otherwise
						   // falls back to getTableData. IMAP always uses the IMAP/POP helper,
						   // even when its table name is empty.
						   if(tableName.equalsIgnoreCase("TestPOPConnectivityMonitor") && !monitorTable.isEmpty()){
							    ServerDashboard.getImapPopHealth(orgId, dataModel, monitorTable, new String[] { "TIME_GENERATED","RESULT", "ERROR" }, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true,"ERROR","Service 'MSExchangePOP3' is not running.","Warning");
						   }
						   else if(tableName.equalsIgnoreCase("TestIMAPConnectivityMonitor")){
						    ServerDashboard.getImapPopHealth(orgId, dataModel, monitorTable, new String[] { "TIME_GENERATED","RESULT", "ERROR" }, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true,"ERROR","Service 'MSExchangeIMAP4' is not running.","Warning");
						   }
						   else {
						   DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols,"TIME_GENERATED", "SERVER_ID" , dataModelCols, 1l , serverId, rowDetails,false, true);
						   }
							// Statuses fold to the worst seen: Critical always wins, Warning
							// replaces "-" or Healthy, and Healthy replaces only "-". Healthy,
							// Warning, Healthy, Critical, Warning ends as Critical with the
							// critical tooltip key. A status outside the three leaves statusVal
							// and the tooltip unchanged.
							status = (String) ((ArrayList) rowDetails.get(0)).get(0);
							if(status.equalsIgnoreCase("healthy") && statusVal.equals("-"))
							{
								statusVal = status;
								toolTipstatus =  "erp.monitoring.dashboard.tooltip.healthy";
								
								
							}
							else if(status.equalsIgnoreCase("warning") && (statusVal.equals("-") || statusVal.equalsIgnoreCase("healthy"))) 
							{
								statusVal = status;
								toolTipstatus = "erp.monitoring.dashboard.tooltip.warning";
							}
							else if(status.equalsIgnoreCase("critical"))
							{
								statusVal = status;
								toolTipstatus =  "erp.monitoring.dashboard.tooltip.critical";
							}
	
						}
	
						tempList.add(statusVal);
						tempList.add(reportLink);
						tempList.add(toolTipstatus);
					}
					else{
						tempList.add("N/A");
						tempList.add("-");
						toolTipstatus =  "Not Applicable";
						tempList.add(toolTipstatus);
					}
	
					clientConnDetails.add(tempList);
               
			}
			
			//Getting mailFlow >>dashboard summary
            ArrayList mailFlowDetails = new ArrayList(); 
             
            String[] columns = { "TIME_GENERATED","MAILFLOW_RESULT"};
            String [] dataModelColumns=new String [] { "MAILFLOW_RESULT" };
             
            
	        // The mail flow link comes from the report id stored for the table. When the table is
	        // missing, reportLink keeps the client connectivity value, but no mail flow row uses
	        // it because those servers get N/A.
	        monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor",orgId);
	        if (!monitorTable.isEmpty()) {
	                Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
	                Long reportId = (Long)tableDetails.get("report_id");
	                reportLink = AuditCategoryHandler.getReporLink("Monitor",reportId,null);	
	        }
	      
       		Iterator itr1 = serverIds.iterator();
       
	        while(itr1.hasNext()){
    			Long sId = (Long) itr1.next();
    			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),sId,0);
    			Row serverRow = dobj.getRow("Servers", c);
    			if (serverRow == null) continue;
    			ArrayList rowDetails = new ArrayList();				
               	serverId	= (Long) serverRow.get("SERVER_ID");
               	Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
        		String serverVersion = (String) serverRow.get("SERVER_VERSION");

            	rowDetails.add(serverRow.get("SERVER_NAME"));
            	rowDetails.add(serverId);
            
            	// Mail flow applies only to servers with the Mailbox role, and only when the mail
            	// flow table exists.
            	if (ExchangeServerUtil.isServerRoleInstalled(roleFlag,  ExchangeServerUtil.ServerRoles.Mailbox , serverVersion) && !monitorTable.isEmpty()) {
                   //mail flow status of the server followed by its tooltip
            		DashboardUtil.getTableData(orgId, dataModel, monitorTable, columns ,"TIME_GENERATED","SERVER_ID", dataModelColumns , 1l , serverId, rowDetails, false, true);
            		// getTableData appends after the name and id, so position 2 holds the status.
            		// Healthy, Warning and Critical map to tooltip keys; any other value keeps the
            		// tooltip left from an earlier server or section.
            		String currentstatus = (String) rowDetails.get(2);
            		if (currentstatus.equalsIgnoreCase("Healthy")){
        				toolTipstatus =  "erp.monitoring.dashboard.tooltip.healthy";
        			}else if (currentstatus.equalsIgnoreCase("warning")) {
        				toolTipstatus =  "erp.monitoring.dashboard.tooltip.mailflowresult_warning";
        			} else if (currentstatus.equalsIgnoreCase("critical")) {
        				toolTipstatus = "erp.monitoring.dashboard.tooltip.mailflowresult_critical";
        			}
            		rowDetails.add(reportLink);
            		
                	rowDetails.add(toolTipstatus);
            	}
            	else {
                	rowDetails.add("N/A");
                	rowDetails.add("-");
    				toolTipstatus =  "Not Applicable";
                	rowDetails.add(toolTipstatus);
            	}

            	mailFlowDetails.add(rowDetails);
        	}

			
			//Getting diskUsage>>dashboard summary
            ArrayList storageDetails = new ArrayList();
              
	        monitorTable = DashboardUtil.getOriginalTable("DriveVolumeMonitor",orgId);
	        DashboardUtil.getOriginalTable("ServerVolumeMonitor",orgId);
	        reportLink =  "Monitor.do?methodToCall=getDashBoard"+
		"&selectedTab=monitoring&layoutName=admp.home.layout.name.DiskUsage&selectedTab=monitoring"+
		"&reportId=7&type=Dashboard&init=true";
		        
      		Iterator itr2 = serverIds.iterator();

        	while(itr2.hasNext()){
            	Long sId = (Long) itr2.next();
    			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),sId,0);
    			Row serverRow = dobj.getRow("Servers", c);
    			if (serverRow == null) continue;
    			if (monitorTable.isEmpty()) {
    				ArrayList naDetails = new ArrayList();
    				naDetails.add(serverRow.get("SERVER_NAME"));
    				naDetails.add(sId);
    				naDetails.add("N/A");
    				naDetails.add("-");
    				naDetails.add("Not Applicable");
    				storageDetails.add(naDetails);
    				continue;
    			}
    			
    			ArrayList rowDetails = new ArrayList();				
               	serverId	= (Long) serverRow.get("SERVER_ID");
               	
               	Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
				String serverVersion = (String) serverRow.get("SERVER_VERSION");
				
				String serverName = (String) serverRow.get("SERVER_NAME");
				rowDetails.add(serverName);
				rowDetails.add(serverId);
				
				// escape quotes so the name stays inside the SQL literal
				String escapedServerName = (serverName != null) ? serverName.replace("'", "''") : null;
				// Selects the volumes of the latest TIME_GENERATED snapshot for this SERVER_NAME.
				// The name filter appears in both the subquery and the outer query, so rows from
				// older snapshots are excluded.
				String query =  "SELECT TOTAL_VOLUME,FREE_SPACE FROM "+monitorTable+" "+
				"WHERE TIME_GENERATED = (SELECT MAX(TIME_GENERATED) FROM "+monitorTable+" "+
				"WHERE SERVER_NAME like '"+escapedServerName+"') AND "+
				"SERVER_NAME like '"+escapedServerName+"'";

				// Starts as Healthy and becomes Critical if any drive's STATUS from getDriveStatus
				// is not "healthy"; drives reported Healthy and Warning yield Critical. The same
				// status also fills the tooltip position.
				status = "Healthy";
				String[] driveCols = {"TOTAL_VOLUME","FREE_SPACE"};
				ArrayList<Hashtable<String,Object>> driveInfo = DashboardUtil.fillDetails(query, driveCols);
				if (driveInfo != null && !driveInfo.isEmpty()) {

					ArrayList serverHealth = new ArrayList();
					for (int i=0; i<driveInfo.size(); i++) {
						Hashtable<String,Object> volumes = driveInfo.get(i);
						Long totVol = (Long)volumes.get("TOTAL_VOLUME");
						Long freeSpace = (Long)volumes.get("FREE_SPACE");
						Hashtable driveStatus = DashboardUtil.getDriveStatus(totVol,freeSpace);
						String value = (String) driveStatus.get("STATUS");
						if(!value.equalsIgnoreCase("healthy"))
						{
							status = "Critical";
						}

					}

					rowDetails.add(status);
					rowDetails.add(reportLink);
					rowDetails.add(status);

				}else{
                       
                       // Without drive data, a PrivateStores row for this server gives "-" with
                       // "No Data Available". Failing that, a PrivateStoreServerMap row gives the
                       // same, and a server with neither is treated as not applicable.
                       Criteria privateStoresCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sId, 0);
			   		   DataObject privateStoresDataObject = CommonUtil.getPersistence().get("PrivateStores", privateStoresCriteria);
			   		   Row privateStoreRow = privateStoresDataObject.getRow("PrivateStores", privateStoresCriteria);
			   		   
			   		   if(privateStoreRow != null){
			   			   rowDetails.add("-");
		                   rowDetails.add("-");						   
						   toolTipstatus =  "No Data Available";
			   		   }else{
			   			   Criteria privateStoresServerMapCriteria = new Criteria(Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), sId, 0);
						   DataObject privateStoresServerMapDataObject = CommonUtil.getPersistence().get("PrivateStoreServerMap", privateStoresServerMapCriteria);
						   Row privateStoresServerMapRow = privateStoresServerMapDataObject.getRow("PrivateStoreServerMap", privateStoresServerMapCriteria);
						   if(privateStoresServerMapRow != null){
							   rowDetails.add("-");
			                   rowDetails.add("-");						   
							   toolTipstatus="No Data Available";
						   }else{
							   rowDetails.add("N/A");
			                   rowDetails.add("-");
								toolTipstatus =  "Not Applicable";
						   }
			   		   }

			   		   
		                 rowDetails.add(toolTipstatus);
				}
				// This link is appended in both branches, so drive rows with data end with a
				// second report link. The merge reads only positions 2 to 4.
				rowDetails.add(reportLink);
				storageDetails.add(rowDetails);

       	 }
		 
		 //Getting emailQueue >>dashboard summary
         ArrayList emailQueueDetails = new ArrayList();
         reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.email_queue&selectedTab=monitoring&reportId=11&type=Dashboard&init=true";
         
         Iterator itr3 = serverIds.iterator();
         while(itr3.hasNext()){
                // Reset for each server so one server's result cannot leak into the next.
                status = "Healthy";
                Long sId = (Long) itr3.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),sId,0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow == null ) continue;
                
                ArrayList rowDetails = new ArrayList();				
                serverId	= (Long) serverRow.get("SERVER_ID");	               
                int serverrole = (Integer) serverRow.get("SERVER_ROLE");
                String serverVersion = (String) serverRow.get("SERVER_VERSION");
                
				String serverName = (String) serverRow.get("SERVER_NAME");
				rowDetails.add(serverName);
				rowDetails.add(serverId);
				
                // Only servers with the HUB role are checked. dataModel's serverId is overwritten
                // for each such server before the count call, and the last id stays set after
                // return.
                if (ExchangeServerUtil.isServerRoleInstalled(serverrole, ExchangeServerUtil.ServerRoles.HUB, serverVersion)) {
                	
                    dataModel.put("serverId",sId);
					ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId,dataModel);	
					
					// The three returned counts are compared in order. A positive first count
					// gives Critical; otherwise a positive second count or a third above 1000
					// gives Warning. [0, 0, 1500] is Warning and [2, 5, 0] is Critical.
					if ((Long) lastValues.get(0) > 0) {status = "Critical";}
					else if ((Long) lastValues.get(1) > 0 || (Long) lastValues.get(2) > 1000) {status = "Warning";}
					else status = "Healthy";
										
					rowDetails.add(status);					
					rowDetails.add(reportLink);
					rowDetails.add(status);
				
                }else{
                	rowDetails.add("N/A");
                	rowDetails.add("-");
                	rowDetails.add("Not Applicable");
                }
                emailQueueDetails.add(rowDetails);
         }
         
                        
         // Builds one row per services entry from its first five values. Then come positions 2 to
         // 4 of the disk usage, mail flow, email queue and client connectivity entries at the same
         // index, matching the title order after the services group.
         for(int k =0; k<serverHealthDetails.size(); k++){
				
				ArrayList retVal = new ArrayList();
				for(int l = 0; l < 5; l++){
					String val = (String) ((ArrayList)serverHealthDetails.get(k)).get(l);
					retVal.add(val);
				}
				// If a section is shorter than serverHealthDetails, get throws
				// IndexOutOfBoundsException, and the outer catch returns only the rows already
				// merged.
				copyToArrayList(retVal,storageDetails,k);
				copyToArrayList(retVal,mailFlowDetails,k);
	            copyToArrayList(retVal,emailQueueDetails,k);
	            copyToArrayList(retVal,clientConnDetails,k);

				finalReportList.add(retVal);
				
			}
         
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalReportList;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void copyToArrayList(ArrayList retVal,ArrayList sourceList,int index){
		 // Copies positions 2, 3 and 4 (status, link and tooltip in the lists built above) of the
		 // entry at index. Each value must be a String or null, or the cast fails.
		 for(int l = 2; l < 5; l++){
			    String val = (String) ((ArrayList) sourceList.get(index)).get(l);
				retVal.add(val);
			  }
	}

	/**
	 * Checks whether PowerShell monitoring reported the RPC server of the given server as unavailable.
	 * @param serverId
	 * @param monitorTable
	 * @return true or false
	 */
	@SuppressWarnings("rawtypes")
	public static boolean checkServerDown(Long serverId,String monitorTable ) {
		// The monitor table's report configuration id narrows the PowerShellMonitor rows to this
		// monitor. getReportDetails must return a non-null table here, or the call throws.
		Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
		Long reportconfigId = (Long)tableDetails.get("report_config_id");
		boolean isServerDown = false;

		Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, 0);
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, 0));
		// STATUS is matched against the RPC-unavailable message with comparator 12. Any matching
		// row for this server and configuration makes the result true.
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "STATUS"), "The RPC server is unavailable", 12));
		int count = CommonUtil.getCount("PowerShellMonitor", crit);
		if (count > 0) {
			isServerDown = true;
		}
		return isServerDown;
	}

	/**
	 * Checks whether PowerShell monitoring recorded error code 402 for the given server.
	 * @param serverId
	 * @param monitorTable
	 * @return true or false
	 */
	@SuppressWarnings("rawtypes")
	public static boolean checkPSError(Long serverId ,String monitorTable) {
		// Uses the same configuration lookup and server filter as checkServerDown.
		Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
		Long reportconfigId = (Long)tableDetails.get("report_config_id");
		boolean isPSError = false;

		Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, 0);
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, 0));
		// ERROR_CODE is compared as the string "402", and one or more matching rows return true.
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "ERROR_CODE"), "402", 0));
		int count = CommonUtil.getCount("PowerShellMonitor", crit);
		if (count > 0) {
			isPSError = true;
		}
		return isPSError;
	}


}
