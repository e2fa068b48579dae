/*
 * Builds the data behind database monitoring dashboard widgets: per-database summary, health and
 * backup-status tables, the latest polled values for one database, and alert lists. Both interface
 * methods dispatch on the same component names. getDashboardData returns raw lists whose first
 * element is the row list and whose second is the column headings. getDashboardJsonData calls the
 * same builders and turns those pairs into JSON for a table, multi-header summary or alert-list
 * widget. The health builders also store a store-name-to-id map in the data model, which the JSON
 * step reads back for per-row report links. Every method catches its own exceptions, prints them
 * and returns whatever it had built.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so each call works only from its arguments, the persistence layer and the data
 * model it is handed.
 */
public class DatabaseDashboard implements MonitoringDashboard {

	
	/**
	 * Returns the raw lists for one component. A name matched by no branch, a null componentName
	 * (which throws inside the try) or any other exception gives an empty list. Each branch is
	 * repeated in getDashboardJsonData, which does not call this method.
	 */
	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {

			if (componentName.equals("databaseSummary")) {
				retVal = getDatabaseSummary(orgId, dataModel);
			} else if (componentName.equals("databaseAlerts")) {	
				// Matches alerts on any database object within the period. optString with a null
				// default leaves a bound null when FROM or TO is missing. This branch passes 5 as
				// the third argument, where the single-database and backup branches pass 10.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,5);
			} else if(componentName.equals("databaseObj")) {
				retVal = getObjSummary( orgId,dataModel );
			} else if(componentName.equals("databaseDagObj")) {
				retVal = getDBDagObjSummary( orgId,dataModel );
			} else if (componentName.equals("databaseAlertsObj")) {	
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				// Without a default, optString yields an empty string when FROM or TO is absent,
				// unlike the null default used above. getLong throws when objectId is missing, and
				// the catch turns that into an empty result.
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),  dataModel.optString("FROM"), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO"), QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), (Long) dataModel.getLong("objectId"), QueryConstants.EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
			} else if(componentName.equals("databaseHealth")) {
				retVal = getdatabaseHealth( orgId,dataModel );
			}
			else if (componentName.equals("backuprecentalerts")) {
				String tableName = "DatabaseBackupMonitor";
				// Alert profiles tied to the DatabaseBackupMonitor table narrow the alerts. When
				// none are found, the IN filter is skipped and every database alert in the period
				// is kept.
				ArrayList<Long> alertProfileIdList = DashboardUtil.getAlertProfileIdListFromTableName(tableName, orgId);
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM"), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO"), QueryConstants.LESS_EQUAL));
				if(alertProfileIdList !=null && !alertProfileIdList.isEmpty())
				{
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), alertProfileIdList.toArray(new Long[alertProfileIdList.size()]), QueryConstants.IN));
				}
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
			}
			
			else if (componentName.equals("backupdatabasehealth")){
				retVal = getdatabaseBackupStatus( orgId,dataModel );
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns [rows, headings], where headings holds two lists: a one-entry group title, then five
	 * column titles in the same order as the columns read by getDBDagObjDetails.
	 * getDashboardJsonData gives the group a span of 5 so that it covers those five titles.
	 */
	public ArrayList getDBDagObjSummary(Long orgId, JSONObject dataModel ) {
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = getDBDagObjDetails(orgId,dataModel);
			retVal.add(reportList);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
			ArrayList columnList=new ArrayList();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.report.common.column_heading_text_copy_status_last"));
			columnList.add(subList1);
			subList1 = new ArrayList();

			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Status"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));

			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.CopyQueueLength"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ReplayQueueLength"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ActiveDatabaseCopy"));
			columnList.add(subList1);
			retVal.add(columnList);	
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Reads the newest polled row in the period for the objectId database from the org's
	 * copy-status table. dbQuery and columns are parallel, so query i is read with the column
	 * names at index i. When the table name resolves empty, dbQuery[0] stays null and is still
	 * passed on.
	 */
	public ArrayList getDBDagObjDetails(Long orgId, JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		String[] dbQuery = null;
		ArrayList columns = new ArrayList();
		try{
			String dbCopyTable=DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
			dbQuery = new String[1];
			if (!dbCopyTable.isEmpty()) {
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				dbQuery[0] = qr.getLastPolling(dbCopyTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", null), dataModel.optString("TO", null));
			}    
			String dbCopyColumns[] = new String[]{"STATUS", "TIME_GENERATED", "COPY_QUEUE_LENGTH", "REPLAY_QUEUE_LENGTH", "ACTIVE_COPY"};
			columns.add(dbCopyColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	/**
	 * Pairs the rows from getObjDetails with a two-level heading. The first level has the search
	 * and MAPI group titles; the second has four titles per group, in the order of searchColumns
	 * and then mapiColumns. That four-per-group layout is why getDashboardJsonData sets a span of
	 * 4 for this component.
	 */
	public ArrayList getObjSummary(Long orgId, JSONObject dataModel){
		ArrayList objDetails = new ArrayList();
		try{
			ArrayList reportList = getObjDetails(orgId,dataModel);
			objDetails.add(reportList);
			
			ArrayList columnList=new ArrayList();

			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_exch_search"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn"));
			columnList.add(subList1);

			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_search_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result_found"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));

			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
			columnList.add(subList);

			objDetails.add(columnList);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objDetails;
	}

	/**
	 * Builds two latest-poll queries for the objectId database: index 0 on the search table and
	 * index 1 on the MAPI table, each with a column list at the same index. A table that resolves
	 * to an empty name leaves its query slot null.
	 */
	public ArrayList getObjDetails(Long orgId, JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		String[] dbQuery = null;
		ArrayList columns = new ArrayList();
		try{
			String searchTable=DashboardUtil.getOriginalTable("TestExchangeSearchMonitor",orgId);
			String mapiTable=DashboardUtil.getOriginalTable("TestMAPIConnectivityMonitor",orgId);
			dbQuery = new String[2];
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();

			if (!searchTable.isEmpty()) {
				dbQuery[0] = qr.getLastPolling(searchTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", null), dataModel.optString("TO", null));
			}
			String searchColumns[] = new String[]{"SEARCH_TIME", "TIME_GENERATED", "RESULT_FOUND", "ERROR"};
			columns.add(searchColumns);
			
			if (!mapiTable.isEmpty()) {
				dbQuery[1] = qr.getLastPolling(mapiTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", null), dataModel.optString("TO", null));
			}
			String mapiColumns[] = new String[]{"LATENCY", "TIME_GENERATED", "RESULT", "ERROR"};
			columns.add(mapiColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rowList;
	}

	/**
	 * Returns [rows, headings] for the summary table: name, alert count, average search time and
	 * average MAPI latency, in the order getDatabaseDetails fills each row. The JSON step casts
	 * each heading entry to a list and uses its first item as the column title, so
	 * MonitorDashBoardUtil.addToList has to yield one list per heading.
	 */
	public ArrayList getDatabaseSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ArrayList reportList = new ArrayList();
			
			reportList = getDatabaseDetails( orgId, dataModel) ;
				
			retVal.add(reportList);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_search"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_latency"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
	
			}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Builds one row per non-deleted private store on the servers OrgSettingsUtil returns for the
	 * 2010SP1_AND_ABOVE key. Each row holds the store name, its alert count in the period, then
	 * the average SEARCH_TIME and average LATENCY for that store.
	 */
	private ArrayList getDatabaseDetails(Long orgId, JSONObject dataModel) {
		ArrayList dbDetails = new ArrayList();
		try{
			String searchTable=DashboardUtil.getOriginalTable("TestExchangeSearchMonitor",orgId);
			String mapiTable=DashboardUtil.getOriginalTable("TestMAPIConnectivityMonitor",orgId);
			// The server ids are turned into strings so they can form the IN criterion on
			// PrivateStores.SERVER_ID.
			ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
			String[] sIds = new String[serverIds.size()];

			int i = 0;
			for(Iterator itr = serverIds.iterator(); itr.hasNext();) {
				sIds[i++] = itr.next().toString();
			}
			Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false , QueryConstants.EQUAL));
			DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit);
			for(Iterator itr = dobj.getRows("PrivateStores"); itr.hasNext();) {
				Row strRow = (Row) itr.next();
				ArrayList rowDetails = new ArrayList();
				rowDetails.add(strRow.get("PRIVATE_STORE_NAME"));
				Long dbId = (Long) strRow.get("PRIVATE_STORE_ID");
				// The store criteria is no longer needed, so crit is rebuilt for each store.
				// Unlike the alert-list branches, this count filters on ORG_ID and on the store's
				// own id, so each row counts only its own alerts.
				crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dbId, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				int count = (int) CommonUtil.getCount("AUDAlerts", crit);
				rowDetails.add(count);
				
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String dbQuery = "";
		
				// Each average is appended only when its table name is non-empty. The query text
				// comes from the generator, and its single result value is stored as returned.
				if (!searchTable.isEmpty()) {
					dbQuery = qr.getMonitoringAvg(searchTable, "SEARCH_TIME", dataModel.optString("FROM", null), dataModel.optString("TO", null), "DATABASE_ID", dbId);
					rowDetails.add( DashboardUtil.getResultFromQuery(dbQuery));
				}
				
				if (!mapiTable.isEmpty()) {	
					dbQuery = qr.getMonitoringAvg(mapiTable, "LATENCY", dataModel.optString("FROM", null), dataModel.optString("TO", null), "DATABASE_ID", dbId);
					rowDetails.add( DashboardUtil.getResultFromQuery(dbQuery));
				}
				
				dbDetails.add(rowDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dbDetails;
		
	}
	
	/**
	 * Returns [rows, headings] with the name, MAPI connectivity, search and backup status titles,
	 * matching the four cells getdatabasecomponentHealth puts in each row.
	 */
	public ArrayList getdatabaseHealth(Long orgId, JSONObject dataModel)
	{
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = new ArrayList();
			reportList = getdatabasecomponentHealth( orgId, dataModel );
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn"));			
			columnList.add(rb.getString("erp.home.layout.container.exchange_search_time"));
			columnList.add(rb.getString("erp.home.layout.container.database_backup_status"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		} 		
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * For each non-deleted store on the 2007_MIXED_AND_ABOVE servers, builds [name, MAPI status,
	 * search status, backup status]. The MAPI and search statuses can carry ';' plus the latest
	 * error text. Any status can be '-' when no data exists. After the loop, the method stores the
	 * name-to-id map in the data model for the report links made in getDashboardJsonData.
	 */
	public ArrayList getdatabasecomponentHealth(Long orgId, JSONObject dataModel)
	{
		ArrayList dbhealthDetails = new ArrayList();
		try
		{
			String fromTime = dataModel.optString("FROM", null);
			String toTime = dataModel.optString("TO", null);
			
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String status="";
			String toolTipstatus = "";
			String monitorTable="";
			Long databaseId=new Long("0");
			HashMap<String, String> dbIdNameMap = new HashMap< String, String >();
			String clientCols[]=new String[]{"TIME_GENERATED", "RESULT"};
			String dataModelCols[]=new String[]{"RESULT"};
			DataObject datas = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2007_MIXED_AND_ABOVE", orgId);
			String[] sIds = new String[serverIds.size()];

			int i = 0;
			for(Iterator itr = serverIds.iterator(); itr.hasNext();) {
				sIds[i++] = itr.next().toString();
			}
			Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false , QueryConstants.EQUAL));
			DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit);
			for(Iterator itr1 = dobj.getRows("PrivateStores"); itr1.hasNext();) {
				Row row = (Row)itr1.next();
				databaseId = (Long) row.get("PRIVATE_STORE_ID");		
				ArrayList tempList = new ArrayList();
				tempList.add(row.get("PRIVATE_STORE_NAME")); 				
				// Store names are the keys, so two stores with the same name keep only the later
				// id.
				dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());
				String tableName = "TestMAPIConnectivityMonitor";					
				monitorTable=DashboardUtil.getOriginalTable(tableName,orgId);
				if (!monitorTable.isEmpty()) {	
					// getTableData appends one value per data-model column, so RESULT lands at
					// index 1 next to the name. Without the table, '-' fills that slot instead.
					DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols, "TIME_GENERATED", "DATABASE_ID", dataModelCols, (long)1,databaseId,tempList, false,true);
				} else {
					tempList.add("-");
				}
				// The cast and equalsIgnoreCase need a non-null String at index 1. Anything else
				// throws, and the outer catch ends the loop with only the rows built so far.
				status=(String) tempList.get(1);
				String statusVal = "";
				// Any case of healthy is normalised to 'Healthy'. Warning and critical keep the
				// stored text and gain ';' plus the latest MAPI error, giving a cell like
				// warning;some error. Any other result, '-' included, becomes '-'.
				if (status.equalsIgnoreCase("healthy")) {
					statusVal = "Healthy";
					toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
				}
				else if (status.equalsIgnoreCase("warning")) {
					statusVal = status;
					toolTipstatus = getDatabaseErrorMessage(monitorTable, (long)1, databaseId, dataModel);
					if (toolTipstatus!=null)
					statusVal = statusVal + ";" +toolTipstatus;
				}
				else if (status.equalsIgnoreCase("critical")) {
					statusVal = status;
					toolTipstatus = getDatabaseErrorMessage(monitorTable, (long)1, databaseId, dataModel);
					if (toolTipstatus!=null)
					statusVal = statusVal + ";" +toolTipstatus;
				}
				else {
					statusVal="-";
					toolTipstatus=null;
				}
				// Replaces the raw RESULT with the status string, so the JSON step can choose the
				// icon and split off the tooltip.
				tempList.set(1,statusVal);
				
				String clientCols1[]=new String[]{"TIME_GENERATED", "RESULT_FOUND"};
				String dataModelCols1[]=new String[]{"RESULT_FOUND"};
				monitorTable=DashboardUtil.getOriginalTable("TestExchangeSearchMonitor",orgId);
				if (!monitorTable.isEmpty()) {	
					// RESULT_FOUND is appended at index 2, after the MAPI status.
					DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols1, "TIME_GENERATED", "DATABASE_ID", dataModelCols1, (long)1, databaseId, tempList, false,true);
				} else {
					tempList.add("-");
				}
				// A real value here is cast to Boolean. True means Healthy; false means Warning
				// plus the search table's latest error. A '-', an empty string or null gives '-'.
				if(tempList.get(2)!=null && !tempList.get(2).toString().equalsIgnoreCase("-") && !tempList.get(2).toString().equalsIgnoreCase("") ) {
					Boolean stat=(Boolean) tempList.get(2);
			
					if (stat==true)
					{
						statusVal="Healthy";
						toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
					}
					else
					{
						statusVal="Warning";
						// monitorTable was reassigned to the search table above, so this error
						// comes from the search table, not the MAPI one.
						toolTipstatus = getDatabaseErrorMessage(monitorTable, (long)1, databaseId, dataModel);
						if(toolTipstatus!=null)
						{
						statusVal = statusVal + ";" + toolTipstatus;
						}
					}
				}
				else {
					statusVal="-";
					toolTipstatus=null;
				}
				tempList.set(2,statusVal);
			//Database backup status -- backup status column
                ArrayList dbtempList = new ArrayList();
				// Backup values go in a separate list so that the eight backup columns do not
				// shift the cells of tempList. Only the computed status is copied over, at the
				// end.
				dbtempList.add(row.get("PRIVATE_STORE_NAME")); 				
				dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());
				tableName = "DatabaseBackupMonitor";					
				monitorTable=DashboardUtil.getOriginalTable(tableName,orgId);
				String clientCols2[]=new String[]{"TIME_GENERATED", "LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
				String dataModelCols2[]=new String[]{"LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
				if (!monitorTable.isEmpty()) {	
					DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols2 , "TIME_GENERATED", "DATABASE_ID", dataModelCols2, (long)1,databaseId,dbtempList, false,true);
				} else {
					for(int k = 0; k < dataModelCols2.length; k++) {
						dbtempList.add("-");
					}
				}
             
				// Read the days since each backup type; the last one present becomes the starting value
				Long backupsmallestPositiveValue=(long) -1;
				Long daysfullbackup;
				Long dayscopybackup;
				Long daysdiffbackup;
				Long daysincrbackup;
				// Indexes 5 to 8 hold the four DAYS_SINCE values. The name sits at 0 and
				// getTableData appends the eight data-model columns in order at 1 to 8, or "-" for
				// each when there is no backup table.
				if(dbtempList.get(5)!=null && !dbtempList.get(5).toString().equalsIgnoreCase("-") && !dbtempList.get(5).toString().equalsIgnoreCase("") ) {
						// Long.valueOf throws on text that is not a whole number, which ends the
						// loop through the outer catch.
						daysfullbackup=Long.valueOf(dbtempList.get(5).toString());
						backupsmallestPositiveValue=daysfullbackup;
				} else{
					daysfullbackup=(long) -1;
				}
				if(dbtempList.get(6)!=null && !dbtempList.get(6).toString().equalsIgnoreCase("-") && !dbtempList.get(6).toString().equalsIgnoreCase("") ) {
						dayscopybackup=Long.valueOf(dbtempList.get(6).toString());
						backupsmallestPositiveValue=dayscopybackup;
				} else{
						dayscopybackup=(long) -1;
				}
				if(dbtempList.get(7)!=null && !dbtempList.get(7).toString().equalsIgnoreCase("-") && !dbtempList.get(7).toString().equalsIgnoreCase("") ) {
						daysdiffbackup=Long.valueOf(dbtempList.get(7).toString());
						backupsmallestPositiveValue=daysdiffbackup;
				} else{
						daysdiffbackup=(long) -1;
				}
				if(dbtempList.get(8)!=null && !dbtempList.get(8).toString().equalsIgnoreCase("-") && !dbtempList.get(8).toString().equalsIgnoreCase("") ) {
						daysincrbackup=Long.valueOf(dbtempList.get(8).toString());
						backupsmallestPositiveValue=daysincrbackup;
				} else{
						daysincrbackup=(long) -1;
				}
				//  Parse database backup warning and critical state days
				Long dbbackupWarningstate=Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_WARNING_DAYS"));
				Long dbbackupCriticalstate=Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_CRITICAL_DAYS"));
                
				// Find the smallest positive backup age; if it reaches the critical or warning days, mark it critical (or) warning, otherwise healthy.
				
				if(backupsmallestPositiveValue<0) {
					// No age value at all, or a negative starting value, yields '-' whatever the
					// other ages are.
					statusVal="-";
				}
				else {
					// Each positive age below the starting value replaces it, giving the smallest
					// positive age when the start is positive. Example: full 12, copy missing,
					// diff 3, incr 7 starts at 7; 12 is not smaller, 3 is, and 7 is not, so 3 is
					// kept. A start of 0 stays 0, because no positive age is below it.
					if(daysfullbackup>0 && daysfullbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysfullbackup;
					}
					if(dayscopybackup>0 && dayscopybackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=dayscopybackup;
					}
					if(daysdiffbackup>0 && daysdiffbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysdiffbackup;
					}
					if(daysincrbackup>0 && daysincrbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysincrbackup;
					}
					// With warning days 5 and critical days 10, an age of 3 is Healthy, 5 to 9 is
					// Warning and 10 or more is Critical. An age of 0 is Healthy. The critical
					// test runs first, so it wins when both thresholds are reached.
					if(backupsmallestPositiveValue>0) {
						if(backupsmallestPositiveValue>=dbbackupCriticalstate) {
		
							statusVal="Critical";
		
						}
						else if(backupsmallestPositiveValue>=dbbackupWarningstate) {
							statusVal="Warning";
						}
						else {
							statusVal="Healthy";
						}
					}
					else {
						statusVal="Healthy";
					}
				}
				// Only the bare status word is appended, as the fourth cell after the two monitor
				// statuses. Unlike the backup-only view, no ';' detail is attached.
				tempList.add(statusVal);
				dbhealthDetails.add(tempList);
			}
			// JSONObject.put wraps the map, and getDashboardJsonData later parses its text back to
			// look up ids by store name.
			dataModel.put("objectIdNameMap", dbIdNameMap);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dbhealthDetails;
	}
	
	/**
	 * Returns the ERROR of the newest row in the period for one database, with newlines turned
	 * into spaces so the text stays on one line after the ';' in a status cell. Returns null when
	 * no row matches, and also when ERROR is null, since replaceAll then throws and the catch
	 * leaves error null.
	 */
	public static String getDatabaseErrorMessage(String monitorTable, Long limit, Object databaseId, JSONObject dataModel) {
		String error = null;
		try {
			Criteria cri = new Criteria(Column.getColumn(monitorTable, "DATABASE_ID"), databaseId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn(monitorTable,"TIME_GENERATED"),dataModel.optString("FROM", null),QueryConstants.GREATER_EQUAL));
			cri = cri.and(new Criteria(Column.getColumn(monitorTable,"TIME_GENERATED"),dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
			SelectQuery query=new SelectQueryImpl(Table.getTable(monitorTable));
			query.addSelectColumn(Column.getColumn(monitorTable,"*"));
			// Sorting TIME_GENERATED descending and limiting the range to one row fetches only the
			// latest poll.
			SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable,"TIME_GENERATED"), false);
			query.addSortColumn(sortColumn);
			query.setCriteria(cri);
			Range range = new Range(0, 1);
			query.setRange(range);
			DataObject dao=CommonUtil.getPersistence().get(query);
			if(dao.size(monitorTable) >0 ){
				Row row = dao.getFirstRow(monitorTable);
				error=(String) row.get("ERROR");
				// The pattern is a backslash followed by a newline, which as a regular expression
				// matches a newline character.
				error = error.replaceAll("\\\n", " ");
			}
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return error;
	}
	/**
	 * Returns [rows, headings] with the name and backup status titles, matching the two-cell rows
	 * from getdatabaseBackupStatusHealth.
	 */
	public ArrayList getdatabaseBackupStatus(Long orgId, JSONObject dataModel)
	{
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = new ArrayList();
			reportList = getdatabaseBackupStatusHealth( orgId, dataModel );
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_backupstatus"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		} 		
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Uses the same store selection and age rule as the backup part of getdatabasecomponentHealth.
	 * Here each row is cut down to [name, status], and Critical or Warning carries ';' and tooltip
	 * text with the age in days.
	 */
	public ArrayList getdatabaseBackupStatusHealth(Long orgId, JSONObject dataModel)
	{
		ArrayList dbbackuphealthDetails = new ArrayList();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String fromTime = dataModel.optString("FROM", null);
			String toTime = dataModel.optString("TO", null);
			
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String status="";
			String toolTipstatus = "";
			String monitorTable="";
			Long databaseId=new Long("0");
			HashMap<String, String> dbIdNameMap = new HashMap< String, String >();
			DataObject datas = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2007_MIXED_AND_ABOVE", orgId);
			String[] sIds = new String[serverIds.size()];

			int i = 0;
			for(Iterator itr = serverIds.iterator(); itr.hasNext();) {
				sIds[i++] = itr.next().toString();
			}
			Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false , QueryConstants.EQUAL));
			DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit);
			for(Iterator itr1 = dobj.getRows("PrivateStores"); itr1.hasNext();) {
				Row row = (Row)itr1.next();
				databaseId = (Long) row.get("PRIVATE_STORE_ID");		
				ArrayList tempList = new ArrayList();
				tempList.add(row.get("PRIVATE_STORE_NAME")); 				
				dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());
             
				String tableName = "DatabaseBackupMonitor";					
				monitorTable=DashboardUtil.getOriginalTable(tableName,orgId);
				String clientCols1[]=new String[]{"TIME_GENERATED", "LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
				String dataModelCols1[]=new String[]{"LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
				if (!monitorTable.isEmpty()) {	
					DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols1 , "TIME_GENERATED", "DATABASE_ID", dataModelCols1, (long)1,databaseId,tempList, false,true);
				} else {
					for(int k = 0; k < dataModelCols1.length; k++) {
						tempList.add("-");
					}
				}
				
				// Read the days since each backup type; the last one present becomes the starting value
				Long backupsmallestPositiveValue=(long) -1;
				Long daysfullbackup;
				Long dayscopybackup;
				Long daysdiffbackup;
				Long daysincrbackup;
				
				// As in getdatabasecomponentHealth, indexes 5 to 8 hold the DAYS_SINCE values,
				// after the name and the four LAST_* values.
				if(tempList.get(5)!=null && !tempList.get(5).toString().equalsIgnoreCase("-") && !tempList.get(5).toString().equalsIgnoreCase("") ) {
						daysfullbackup=Long.valueOf(tempList.get(5).toString());
						backupsmallestPositiveValue=daysfullbackup;
				} else{
						daysfullbackup=(long) -1;
				}
				if(tempList.get(6)!=null && !tempList.get(6).toString().equalsIgnoreCase("-") && !tempList.get(6).toString().equalsIgnoreCase("") ) {
						dayscopybackup=Long.valueOf(tempList.get(6).toString());
						backupsmallestPositiveValue=dayscopybackup;
				} else{
						dayscopybackup=(long) -1;
				}
				if(tempList.get(7)!=null && !tempList.get(7).toString().equalsIgnoreCase("-") && !tempList.get(7).toString().equalsIgnoreCase("") ) {
						daysdiffbackup=Long.valueOf(tempList.get(7).toString());
						backupsmallestPositiveValue=daysdiffbackup;
				} else{
						daysdiffbackup=(long) -1;
				}
				if(tempList.get(8)!=null && !tempList.get(8).toString().equalsIgnoreCase("-") && !tempList.get(8).toString().equalsIgnoreCase("") ) {
						daysincrbackup=Long.valueOf(tempList.get(8).toString());
						backupsmallestPositiveValue=daysincrbackup;
				} else{
						daysincrbackup=(long) -1;
				}
				//  Parse database backup warning and critical state days
				Long dbbackupWarningstate=Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_WARNING_DAYS"));
				Long dbbackupCriticalstate=Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_CRITICAL_DAYS"));
                
				// Find the smallest positive backup age; if it reaches the critical or warning days, mark it critical (or) warning, otherwise healthy.
				tempList.remove(tempList.size()-1);
				tempList.remove(tempList.size()-1);
				tempList.remove(tempList.size()-1);
				tempList.remove(tempList.size()-1);
				if(backupsmallestPositiveValue<0) {
					tempList.add("-");
				}
				else {
					if(daysfullbackup>0 && daysfullbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysfullbackup;
					}
					if(dayscopybackup>0 && dayscopybackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=dayscopybackup;
					}
					if(daysdiffbackup>0 && daysdiffbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysdiffbackup;
					}
					if(daysincrbackup>0 && daysincrbackup<backupsmallestPositiveValue) {
						backupsmallestPositiveValue=daysincrbackup;
					}
					if(backupsmallestPositiveValue>0) {
						if(backupsmallestPositiveValue>=dbbackupCriticalstate) {
							// For an age of 12, this gives Critical, then the localized text, then
							// 12 and ' days ago. '. getDashboardJsonData splits at the first ';'
							// to choose the icon and uses the rest as the tooltip.
							tempList.add("Critical;"+rb.getString("erp.monitoring.dashboard.tooltip.database_backup_performed")+ backupsmallestPositiveValue.toString()+" days ago. ");
						}
						else if(backupsmallestPositiveValue>=dbbackupWarningstate){
							tempList.add("Warning;"+rb.getString("erp.monitoring.dashboard.tooltip.database_backup_performed")+ backupsmallestPositiveValue.toString()+" days ago. ");
						}
						else {
							tempList.add("Healthy");
							
						}
					}
					else {
						tempList.add("Healthy");
					}
				}
				// Only the name and the status are kept, matching the two headings.
				ArrayList al = new ArrayList();
				al.add(tempList.get(0));
				al.add(tempList.get(tempList.size()-1));
				dbbackuphealthDetails.add(al);
			}
			dataModel.put("objectIdNameMap", dbIdNameMap);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dbbackuphealthDetails;
	}
	
	/**
	 * Builds the same component data as getDashboardData and converts it to JSON. Alert lists
	 * become an alertList component; the status tables and the single-database alert table become
	 * a ui-table; the two single-database polling views become a multiHeaderSummary. On any
	 * exception the object is returned as far as it was filled, possibly empty.
	 */
	@Override
	public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel) {

		JSONObject finalJsonObject = new JSONObject();

		ArrayList retVal = new ArrayList();
		// span stays 0 except for the two multi-header components. There it equals the number of
		// column titles under each group heading: 4 for databaseObj and 5 for databaseDagObj.
		Long span = 0L;
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			String duration = "";
			String fromduration = "";
			String toduration = "";
			Boolean isHomeTab = false;
			String emberAppUrlChar = "?";
			// The period chooses the report link parameters. timeduration wins; otherwise FROM and
			// TO together make customPeriod; otherwise last30days is used.
			if(dataModel.has("timeduration")) {
				duration = (String) dataModel.get("timeduration").toString();
			} else if(dataModel.has("FROM") && dataModel.has("TO")) {
				fromduration = (String) dataModel.get("FROM");
				toduration = (String) dataModel.get("TO");
				duration = "customPeriod";
			} else {
				isHomeTab = true;
				duration = "last30days";
			}
			String reportLink = "#/monitoring/dashboard/" + MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");
			if(duration.equalsIgnoreCase("customPeriod")) {
				// layoutName is read with get, which throws when it is missing and leaves the
				// result empty. For a custom period, the whole link, layout name included, has
				// spaces and colons percent-encoded, so a value containing 10:00 becomes 10%3A00.
				reportLink = reportLink +  emberAppUrlChar +"inputDays="+duration+"&startTime="+fromduration+"&endTime="+toduration+"&previousLayoutName="+dataModel.get("layoutName").toString() ;
				reportLink = reportLink.replaceAll(" ", "%20");
				reportLink = reportLink.replaceAll(":", "%3A");
			} else {
				reportLink = reportLink +  emberAppUrlChar +"inputDays="+duration+"&previousLayoutName="+dataModel.get("layoutName").toString();
			}
			// has has already confirmed the key, so the id text is appended as given.
			if(dataModel.has("objectId")) {
				reportLink = reportLink +  "&selectedObjectId="+dataModel.optString("objectId", null);
			}
			if (componentName.equals("databaseSummary")) {
				retVal = getDatabaseSummary(orgId, dataModel);
			} else if (componentName.equals("databaseAlerts")) {	
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,5);
			} else if(componentName.equals("databaseObj")) {
				retVal = getObjSummary( orgId,dataModel );
				span = 4L;
			} else if(componentName.equals("databaseDagObj")) {
				retVal = getDBDagObjSummary( orgId,dataModel );
				span = 5L;
			} else if (componentName.equals("databaseAlertsObj")) {	
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),  dataModel.optString("FROM"), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO"), QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), (Long) dataModel.getLong("objectId"), QueryConstants.EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
			} else if(componentName.equals("databaseHealth")) {
				retVal = getdatabaseHealth( orgId,dataModel );
			}
			else if (componentName.equals("backuprecentalerts")) {
				String tableName = "DatabaseBackupMonitor";
				ArrayList<Long> alertProfileIdList = DashboardUtil.getAlertProfileIdListFromTableName(tableName, orgId);
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				if(alertProfileIdList !=null && !alertProfileIdList.isEmpty())
				{
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), alertProfileIdList.toArray(new Long[alertProfileIdList.size()])  , QueryConstants.IN));
				}
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
			}
			
			else if (componentName.equals("backupdatabasehealth")){
				retVal = getdatabaseBackupStatus( orgId,dataModel );
			}
			
			// The three status-table components go to the generic table conversion in the else
			// branch. databaseObj, databaseDagObj and databaseAlertsObj enter this branch but are
			// converted after the if-else.
			if (!(componentName.equals("databaseHealth") || componentName.equals("databaseSummary") || componentName.equals("backupdatabasehealth"))) {
				if(componentName.equals("databaseAlerts") || componentName.equals("backuprecentalerts") ) {
					// retVal.get(0) throws on an empty result, so a failed alert fetch ends in the
					// catch.
					ArrayList reportList = (ArrayList) retVal.get(0);
					ArrayList columnList = (ArrayList) retVal.get(1);	
					JSONArray alertList = new JSONArray();
					if(reportList.size() != 0) {

					for(int i=0; i< reportList.size() ; i++) {
						ArrayList row =  (ArrayList) reportList.get(i);
						String value = "";
						String escapedString = "";
						Boolean showTip = false;

						// In each alert row, index 2 is the message text, index 1 a value shown
						// only when it is not '-', and index 3 a value rendered in an i tag.
						value = row.get(2).toString();
						JSONArray messageList = new JSONArray();
						JSONObject message = new JSONObject();
						// A message over 70 characters is cut to 70 plus '...', so 100 characters
						// become 73, and the full HTML-escaped text goes into TOOL_TIP. Text that
						// already contains the text of erp.common.text_more is left whole.
						if(value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
							value = value.substring(0, 70)+"...";
							showTip = true;
                        	escapedString = CommonUtil.htmlEscape(row.get(2).toString());
							message.put("TOOL_TIP", escapedString);
						} 
						message.put("VALUE", value);
						message.put("STYLE", "color:#000000");
						message.put("TAG_TYPE", "span");
						messageList.put(message);
						if(!row.get(1).toString().equalsIgnoreCase("-")) {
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
					
					}

					JSONObject innerData = new JSONObject();
					// HEIGHT is optional here, but containerId is read with get and must be
					// present.
					if(dataModel.has("HEIGHT"))
					innerData.put("HEIGHT",dataModel.get("HEIGHT"));
					innerData.put("CONTAINER_ID",dataModel.get("containerId"));
					innerData.put("MESSAGE_LIST", alertList);
					innerData.put("COMPONENT_TYPE", "alertList");
					finalJsonObject.put("DATA", innerData);
					finalJsonObject.put("NAME", "dashboard-component");
				}
				

			} else {
			// Each columnList entry is a list whose items are flattened into one heading array.
			// colcount below indexes both columnList and that array by column position.
			ArrayList reportList = (ArrayList) retVal.get(0);
			ArrayList columnList = (ArrayList) retVal.get(1);		
			JSONArray reporListJsonArray = new JSONArray();
			JSONArray columnListJsonArray = new JSONArray();

			for(int j=0;j<columnList.size();j++){
				ArrayList subList = (ArrayList)columnList.get(j);
				for(int i=0;i<subList.size();i++){
					columnListJsonArray.put(subList.get(i));
				}
			}
			int count=0;
			for (Object object : reportList) {
				ArrayList row = (ArrayList)object;
				Boolean tooltip = false;
				JSONArray rowJsonArray = new JSONArray();
				int colcount = 0;
				for (Object rowValue : row) {
					JSONObject cellValue =  new JSONObject();
					String value = rowValue.toString();
					cellValue.put("value",value);
					String toolTip = "";
					String icnClass = "";
					// A cell is classed by its text. Failure words give a red icon, healthy words
					// a green tick and warning words an attention icon; other text keeps its value
					// with no icon. A null cell throws on toString and ends the conversion.
					if(rowValue.toString().toLowerCase().startsWith("failed") || rowValue.toString().toLowerCase().startsWith("dismount") || rowValue.toString().toLowerCase().startsWith("servicedown") || rowValue.toString().toLowerCase().startsWith("critical") || rowValue.toString().toLowerCase().startsWith("not running") || rowValue.toString().equalsIgnoreCase("Server Down")) {
						// Only the exact text not running gets this label. Longer text that starts
						// with it falls to the last branch and is looked up as a resource key.
						if(rowValue.toString().equalsIgnoreCase("not running")) {
							icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
							value = resourceBundle.getString("erp.monitoring.dashboard.result.not_running");
							toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")  + " "  + resourceBundle.getString("erp.monitoring.dashboard.result.not_running");
						} else if(rowValue.toString().equalsIgnoreCase("Server Down")){
							icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
							value = resourceBundle.getString("erp.monitoring.dashboard.result.server_down");
							toolTip = resourceBundle.getString("erp.monitoring.dashboard.result.server_down");
						} else {
							// A status with ';' is split once, so Critical;disk error gives the
							// value Critical and a tooltip of disk error plus the click text. A
							// detail starting with '-' falls back to the generic critical tooltip,
							// and Not Applicable gets its own message.
							if(rowValue.toString().contains(";")) {
								String[] valueParts = rowValue.toString().split(";",2);
								value = valueParts[0];
								if(!valueParts[1].startsWith("-") && !valueParts[1].equalsIgnoreCase("Not Applicable"))
								toolTip = valueParts[1] +" "+ resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
								else if(valueParts[1].equalsIgnoreCase("Not Applicable"))
								toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
								else 
								toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical") + " "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
							} else {
								toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical") + " "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
							}
							icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
							// The status word becomes a resource key suffix, lowercased with
							// spaces as underscores, so Critical maps to
							// erp.monitoring.dashboard.result.critical. A word with no such key
							// throws MissingResourceException and ends the whole conversion in the
							// catch.
							value = value.replaceAll(" ","_").toLowerCase();
							value = resourceBundle.getString("erp.monitoring.dashboard.result." + value);
						}
					} else if(rowValue.toString().equalsIgnoreCase("healthy") || rowValue.toString().equalsIgnoreCase("running") || rowValue.toString().equalsIgnoreCase("mounted") || rowValue.toString().toLowerCase().contains("healthy")) {
						icnClass = "erp-inline-icon icn-circle-tick-green erp-ml-m3";
						toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is") + " " + resourceBundle.getString("erp.monitoring.dashboard.result.running");
						value = resourceBundle.getString("erp.monitoring.dashboard.result." + value.toString().toLowerCase());
					} 
					else if(rowValue.toString().toLowerCase().startsWith("warning")||rowValue.toString().toLowerCase().startsWith("suspended")||rowValue.toString().toLowerCase().startsWith("resynchronizing"))
					{
						// Warning cells from the health builders arrive as warning;error text and
						// are split by the same rules as the critical ones.
						if(rowValue.toString().contains(";")) {
							String[] valueParts = rowValue.toString().split(";",2);
							value = valueParts[0];
							if(!valueParts[1].startsWith("-") && !valueParts[1].equalsIgnoreCase("Not Applicable"))
							toolTip = valueParts[1] +" "+ resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
							else if(valueParts[1].equalsIgnoreCase("Not Applicable"))
							toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
							else 
							toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.warning") + " "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
						} else {
							toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.warning") + " "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
						}
						icnClass = "erp-inline-icon icn-attention-sm erp-ml-m3";
						value = resourceBundle.getString("erp.monitoring.dashboard.result." + value.toString().toLowerCase());
					}
					else if(rowValue.toString().startsWith("No Active Database")){
						
						// The text itself, with a period added, becomes the tooltip, and no icon
						// is set.
						toolTip = rowValue.toString() +".";
					}
					cellValue.put("value",value);
					cellValue.put("tooltip",toolTip);
					cellValue.put("i_tag_left_class",icnClass);
					// Links are added only when the localized value equals the localized healthy,
					// critical or warning label, so '-', names and numbers get none.
					if(value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.healthy")) || value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.critical")) || value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.warning"))) {
						// The heading is compared with the literal text Database Backup Status.
						// This backup-dashboard link is used only when the bundle renders that
						// heading exactly so; otherwise the cell takes the general link.
						if(componentName.equals("databaseHealth") && columnListJsonArray.optString(colcount, null).equalsIgnoreCase("Database Backup Status")) {
						cellValue.put("reportLink","#/monitoring/dashboard/" + MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.databasebackup"));
						} else {
							// monitorName joins the column title and the row's first cell, the
							// store name, with ' - '.
							String monitorName = ((ArrayList) columnList.get(colcount)).get(0) + " - " +(String) row.get(0);
							String cellReportLink = reportLink;
							if(componentName.equals("databaseHealth") || componentName.equals("backupdatabasehealth")) {
								// The map written by the health builder is read back and indexed
								// by the row's store name. A name missing from it gives
								// selectedObjectId=null in the link. This works because the
								// dispatch above ran the builder first.
								JSONObject selectedObjectId = new JSONObject(dataModel.get("objectIdNameMap").toString());
								String selectedObjectIdString=selectedObjectId.optString(row.get(0).toString(),null);
								cellReportLink = reportLink +  "&selectedObjectId="+selectedObjectIdString;
							}
							cellValue.put("reportLink",cellReportLink + "&monitorName="+monitorName);
						}
					}
					colcount = colcount + 1;
					rowJsonArray.put(cellValue);
				}
				count = count +1;
				reporListJsonArray.put(rowJsonArray);
			}
			JSONObject data = new JSONObject();
			data.put("columnList", columnListJsonArray);
			data.put("reportList", reporListJsonArray);
			finalJsonObject.put("DATA",data);
			finalJsonObject.put("NAME","ui-table");
			}

			// These two components bypass the ui-table path and become a two-row multi-header
			// summary.
			if(componentName.equals("databaseObj") || componentName.equals("databaseDagObj") ) {

					ArrayList reportList = (ArrayList) retVal.get(0);
					ArrayList columnList = (ArrayList) retVal.get(1);	
					JSONArray reporListJsonArray = new JSONArray();
					JSONArray columnListJsonArray = new JSONArray();
					JSONObject headerRow = new JSONObject();
					// ArrayList.toString gives text like [A, B], which org.json's lenient parser
					// reads back as an array of the heading strings. Only the first row carries
					// SPAN_LIMIT, so each group heading spans its column titles.
					headerRow.put("LIST",new JSONArray(columnList.get(0).toString()));
					headerRow.put("SPAN_LIMIT", span);
					columnListJsonArray.put(headerRow);
					headerRow = new JSONObject();
					headerRow.put("LIST",new JSONArray(columnList.get(1).toString()));
					columnListJsonArray.put(headerRow);
					// Each report row is a list of inner lists. Their values, after the first of
					// each, are joined in order into one flat JSON row.
					for (Object object : reportList) {
						ArrayList row = (ArrayList)object;
						JSONArray rowJsonArray = new JSONArray();
						for (Object innerObject : row) {
							ArrayList innerRow = (ArrayList)innerObject;
							int count1 = 0;
							// The first value of each inner row is skipped
							for (Object rowValue : innerRow) {
								if(count1==0) {
									count1 = count1 + 1;
									continue;
								}
								JSONObject cellValue =  new JSONObject();
								String value = rowValue.toString();
								cellValue.put("VALUE",value);
								rowJsonArray.put(cellValue);
								count1 = count1 + 1;
							}
						}
						reporListJsonArray.put(rowJsonArray);
					}
					JSONObject data = new JSONObject();
					data.put("COLUMN_LIST", columnListJsonArray);
					data.put("REPORT_LIST", reporListJsonArray);
					data.put("COMPONENT_TYPE", "multiHeaderSummary");
					// HEIGHT is read with get here, so a missing value throws, unlike in the
					// alert-list path.
					data.put("HEIGHT",dataModel.get("HEIGHT"));
					finalJsonObject.put("DATA",data);
					finalJsonObject.put("NAME","dashboard-component");
			} else if(componentName.equals("databaseAlertsObj")) {
				// The alert result also carries heading lists, flattened the same way as for the
				// status tables.
				ArrayList reportList = (ArrayList) retVal.get(0);
			ArrayList columnList = (ArrayList) retVal.get(1);		
			JSONArray reporListJsonArray = new JSONArray();
			JSONArray columnListJsonArray = new JSONArray();

			for(int j=0;j<columnList.size();j++){
				ArrayList subList = (ArrayList)columnList.get(j);
				for(int i=0;i<subList.size();i++){
					columnListJsonArray.put(subList.get(i));
				}
			}

			for (Object object : reportList) {
				ArrayList row = (ArrayList)object;
				Boolean tooltip = false;
				JSONArray rowJsonArray = new JSONArray();
				for (Object rowValue : row) {
					JSONObject cellValue =  new JSONObject();
					
					String value = rowValue.toString();
					cellValue.put("value",value);
                    // Severity words found anywhere in the text are replaced by a localized label
                    // and a severity icon class. They are checked in the order Critical, Trouble,
                    // Attention.
                    if(value.contains("Critical"))
					{
					 cellValue.put("value",resourceBundle.getString("erp.audit.alert.severity.critical"));
					 cellValue.put("i_tag_left_class","icn-severity critical-circle");
					}
					else if(value.contains("Trouble"))
					{
					 cellValue.put("value",resourceBundle.getString("erp.audit.alert.severity.trouble"));
					 cellValue.put("i_tag_left_class","icn-severity trouble-circle");
					}
					else if(value.contains("Attention"))
					{
					 cellValue.put("value",resourceBundle.getString("erp.audit.alert.severity.attention"));
					 cellValue.put("i_tag_left_class","icn-severity attention-circle");
					}
					// The length test runs on the original text. A cell over 70 characters
					// therefore shows its truncated original text, replacing any severity label
					// set above, with the escaped full text as its tooltip.
					if(value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
						value = value.substring(0, 70)+"...";
						cellValue.put("value",value);
						String escapedString = CommonUtil.htmlEscape(rowValue.toString());
						cellValue.put("tooltip",escapedString);
					}

					rowJsonArray.put(cellValue);
				}
				reporListJsonArray.put(rowJsonArray);
			}

			JSONObject data = new JSONObject();
			data.put("columnList", columnListJsonArray);
			data.put("reportList", reporListJsonArray);
			finalJsonObject.put("DATA",data);
			finalJsonObject.put("NAME","ui-table");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return finalJsonObject;
	}

}
