/*
 * Builds the database sections of a monitoring dashboard for one organization. getDashboardData
 * picks a section by component name; most sections return a two-element list of table rows
 * followed by localized column headers, while the alert sections return what
 * DashboardUtil.getDashboardAlerts gives back. Rows come from non-deleted PrivateStores entries on
 * the organization's servers, from alert counts in AUDAlerts, and from the latest or averaged
 * readings in per-organization monitor tables resolved through DashboardUtil.getOriginalTable.
 * Health cells are strings of the form state or state;message. The FROM and TO values in dataModel
 * are passed, directly or inside dataModel, to every monitor and alert lookup, and the health
 * builders also write an objectIdNameMap back into that same dataModel.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONObject;

public class DatabaseDashboard implements MonitoringDashboard {

	/**
	 * Dispatches on componentName with exact, case-sensitive equals; a name that matches no branch
	 * returns the empty list. A null componentName, or in the alert branches a missing FROM, TO or
	 * objectId key, makes the code throw inside the try, so the caller gets the empty list after
	 * the stack trace is printed.
	 */
	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			if(componentName.equals("databaseSummary")) {
				retVal = getDatabaseSummary(orgId, dataModel);
			}
			else if(componentName.equals("databaseAlerts")){
				// Every alert branch starts from the same filter: alerts on TargetDatabase objects
				// whose TIMESTAMP is compared against FROM and then against TO. The last argument
				// to getDashboardAlerts is 5 here and 10 in the per-object and backup branches.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"TargetDatabase",0);
				
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
			}
			else if(componentName.equals("databaseObj")) {
				retVal = getObjSummary(orgId, dataModel);
			}
			else if(componentName.equals("databaseDagObj")) {
				retVal = getDBDagObjSummary(orgId, dataModel);
			}
			else if(componentName.equals("databaseAlertsObj")) {
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"TargetDatabase",0);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				// objectId narrows the list to the alerts of one database.
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dataModel.getLong("objectId"), 0));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			} 
			else if(componentName.equals("databaseHealth")) {				
				retVal = getdatabaseHealth(orgId, dataModel);
			}
			else if(componentName.equals("backuprecentalerts")) {
				String tableName = "DatabaseBackupMonitor";
				// The alert profile ids tied to DatabaseBackupMonitor are looked up first so that
				// the alerts can be narrowed to those profiles.
				ArrayList<Long> alertProfileIdList = DashboardUtil.getAlertProfileIdListFromTableName(tableName, orgId);
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"TargetDatabase",0);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				// When no profile ids are found, the profile filter is skipped, so the list falls
				// back to every TargetDatabase alert in the window rather than to no alerts.
				if(alertProfileIdList != null && !alertProfileIdList.isEmpty()) {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), alertProfileIdList.toArray(new Long[alertProfileIdList.size()]), 8));
				}
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
			else if(componentName.equals("backupdatabasehealth")) {				
				retVal = getdatabaseBackupStatus(orgId, dataModel);
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns [rows, headers] where headers has two levels: a single group heading, then five
	 * sub-headings in the same order as the STATUS, TIME_GENERATED, COPY_QUEUE_LENGTH,
	 * REPLAY_QUEUE_LENGTH and ACTIVE_COPY columns read by getDBDagObjDetails. The rows are added
	 * before the bundle is loaded, so a failure while building headers leaves a list holding only
	 * the rows.
	 */
	public ArrayList getDBDagObjSummary(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = getDBDagObjDetails(orgId, dataModel);
			retVal.add(reportList);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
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
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds one query for the latest polling of the organization's copy-status table for the
	 * database in objectId, between FROM and TO.
	 */
	public ArrayList getDBDagObjDetails(Long orgId, JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {			
			String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			String[] dbQuery = new String[1];
			ArrayList columns = new ArrayList();
			// When getOriginalTable returns an empty string, dbQuery[0] stays null, but the column
			// array is still added, so columns keeps one entry per query slot.
			if(!dbCopyTable.isEmpty()) {
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				dbQuery[0] = qr.getLastPolling(dbCopyTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.getString("FROM"), dataModel.getString("TO"));
			}
			String[] dbCopyColumns = {"STATUS", "TIME_GENERATED", "COPY_QUEUE_LENGTH", "REPLAY_QUEUE_LENGTH", "ACTIVE_COPY"};
			columns.add(dbCopyColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Same [rows, headers] shape as the DAG summary, but with two group headings, search then
	 * MAPI. The eight sub-headings follow the four search columns and then the four MAPI columns
	 * chosen in getObjDetails.
	 */
	public ArrayList getObjSummary(Long orgId, JSONObject dataModel) {
		ArrayList objDetails = new ArrayList();
		try {
			ArrayList reportList = getObjDetails(orgId, dataModel);
				objDetails.add(reportList);
				ArrayList columnList = new ArrayList();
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Slot 0 of dbQuery is the search table and slot 1 the MAPI table, in the same order that the
	 * column arrays are added. A table that does not resolve leaves its slot null but keeps its
	 * column array.
	 */
	public ArrayList getObjDetails(Long orgId, JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {
			String searchTable = DashboardUtil.getOriginalTable("TestExchangeSearchMonitor", orgId);
			String mapiTable = DashboardUtil.getOriginalTable("TestMAPIConnectivityMonitor", orgId);
			String[] dbQuery = new String[2];
			ArrayList columns = new ArrayList();
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			if(!searchTable.isEmpty()) {
				dbQuery[0] = qr.getLastPolling(searchTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.getString("FROM"), dataModel.getString("TO"));
			}
			String[] searchColumns = {"SEARCH_TIME", "TIME_GENERATED", "RESULT_FOUND", "ERROR"};
			columns.add(searchColumns);
			if(!mapiTable.isEmpty()) {
				dbQuery[1] = qr.getLastPolling(mapiTable, "DATABASE_ID", dataModel.getLong("objectId"), dataModel.getString("FROM"), dataModel.getString("TO"));
			}
			String[] mapiColumns = {"LATENCY", "TIME_GENERATED", "RESULT", "ERROR"};
			columns.add(mapiColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Headers are a flat list here: database name, alert count, average search time and MAPI
	 * latency. The list is then replaced by what MonitorDashBoardUtil.addToList returns.
	 */
	public ArrayList getDatabaseSummary(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = getDatabaseDetails(orgId, dataModel);
			retVal.add(reportList);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));					
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_search"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_latency"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns one row per non-deleted PrivateStores entry on the servers that OrgSettingsUtil
	 * reports for 2010SP1_AND_ABOVE. Each row holds the store name, its alert count in the window,
	 * and up to two averages.
	 */
	private ArrayList getDatabaseDetails(Long orgId, JSONObject dataModel) {
		ArrayList dbDetails = new ArrayList();
		try {
	    	 String searchTable = DashboardUtil.getOriginalTable("TestExchangeSearchMonitor", orgId);
	    	 String mapiTable = DashboardUtil.getOriginalTable("TestMAPIConnectivityMonitor", orgId);
	    	 ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	    	 // Server ids are turned into strings for the SERVER_ID criteria; an empty id list
	    	 // gives an empty array.
	    	 String[] sIds = new String[serverIds.size()];
	    	 int i=0;
	    	 for(Iterator itr = serverIds.iterator(); itr.hasNext();) { 
	    		  sIds[i++] = itr.next().toString();
	    	 }
	    	 Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, 8);
	    	 crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
	    	 DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit);
	    	 for(Iterator itr = dobj.getRows("PrivateStores"); itr.hasNext(); ) {
	    		 Row strRow = (Row)itr.next();
	    		 ArrayList rowDetails = new ArrayList();
	    		 rowDetails.add(strRow.get("PRIVATE_STORE_NAME"));
	    		 Long dbId = (Long) strRow.get("PRIVATE_STORE_ID");
	    		 // The criteria variable is reused for each store's AUDAlerts count once the store
	    		 // query has run. It counts alerts for this organization, object type
	    		 // TargetDatabase and this store id, with TIMESTAMP compared against FROM and TO.
	    		 crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"),"TargetDatabase",0));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dbId, 0));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
					int count = CommonUtil.getCount("AUDAlerts", crit);
					rowDetails.add(count);	    		
	    		 QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
	    		 String dbQuery ="";
	    		 // Each average is added only when its table resolves, so a row can hold two,
	    		 // three or four cells, and later cells move left when a table is absent.
	    		 if(!searchTable.isEmpty()) {
	    			 dbQuery = qr.getMonitoringAvg(searchTable, "SEARCH_TIME", dataModel.getString("FROM"), dataModel.getString("TO"), "DATABASE_ID", dbId);
	    			 rowDetails.add(DashboardUtil.getResultFromQuery(dbQuery));	    			 
	    		 }
	    		 if(!mapiTable.isEmpty()) {
	    			 dbQuery = qr.getMonitoringAvg(mapiTable, "LATENCY", dataModel.getString("FROM"), dataModel.getString("TO"), "DATABASE_ID", dbId);
	    			 rowDetails.add(DashboardUtil.getResultFromQuery(dbQuery));
	    		 }
	    		 dbDetails.add(rowDetails);
	    	 }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	    return dbDetails;
	}
	
	 /**
	  * Wraps the rows from getdatabasecomponentHealth with flat headers for name, MAPI
	  * connectivity, search time and backup status, in the order each row's cells are filled. The
	  * headers are then passed through MonitorDashBoardUtil.addToList.
	  */
	 public ArrayList getdatabaseHealth(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = getdatabasecomponentHealth(orgId, dataModel);				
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
	  * Returns one four-cell row per non-deleted store on 2007_MIXED_AND_ABOVE servers: name, MAPI
	  * status, search status and backup status. Each status cell is Healthy, a state with an
	  * optional ;message, or - when there is no data. An exception partway through keeps the rows
	  * finished so far and skips the objectIdNameMap write at the end.
	  */
	 public  ArrayList getdatabasecomponentHealth(Long orgId, JSONObject dataModel) {
		 ArrayList dbhealthDetails = new ArrayList();				
			try {
				String startDate = dataModel.has("FROM") ? (String)dataModel.getString("FROM") : null;
				String endDate = dataModel.has("TO") ? (String)dataModel.getString("TO") : null;
				QueryGeneratorFactory.getInstance().getQueryGenerator();
				String status = "";
				String toolTipstatus = "";
				String monitorTable = "";
				Long databaseId = 0L;
				HashMap<String, String> dbIdNameMap = new HashMap<String, String>();
				// The index reads below assume that getTableData appends one cell per
				// dataModelCols entry, the same way the - fallbacks do when the table is absent.
				String clientCols[] = {"TIME_GENERATED", "RESULT"};
	            String dataModelCols[] = {"RESULT"};
				CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
				 ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2007_MIXED_AND_ABOVE", orgId);
		    	 String[] sIds = new String[serverIds.size()];
		    	 int i=0;
		    	 for(Iterator itr = serverIds.iterator(); itr.hasNext();) { 
		    		  sIds[i++] = itr.next().toString();
		    	 }
		    	 Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, 8);
		    	 crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
		    	 DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit); 
		    	 for(Iterator itr1 = dobj.getRows("PrivateStores"); itr1.hasNext(); ) {
		    		 Row row = (Row)itr1.next();
		    		 databaseId = (Long) row.get("PRIVATE_STORE_ID");
					 ArrayList tempList = new ArrayList();
					 tempList.add(row.get("PRIVATE_STORE_NAME"));
					 // The name-to-id map is written into dataModel after the loop; stores that
					 // share a name keep the last id seen.
					 dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());
					 String tableName = "TestMAPIConnectivityMonitor";
		             monitorTable = DashboardUtil.getOriginalTable(tableName,orgId); 
					 if(!monitorTable.isEmpty()) {
						DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols, "TIME_GENERATED", "DATABASE_ID", dataModelCols, 1L, databaseId, tempList,false,true);
					 } else {
						tempList.add("-");
					 } 
					 // Index 1 is the MAPI RESULT that getTableData appended after the name, or "-"
					 // when there is no MAPI table.
					 status = (String) tempList.get(1);
		             String statusVal = "";
		             // Only healthy is normalized to Healthy. Warning and critical keep the case
		             // they were stored in and gain ;error when getDatabaseErrorMessage finds an
		             // ERROR value. Any other value, including -, becomes -.
		             if(status.equalsIgnoreCase("healthy")) {
			        	 statusVal = "Healthy";
			        	 toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
			         }
			         else if(status.equalsIgnoreCase("warning")) {
			        	 statusVal = status;
			        	 // monitorTable still names the MAPI table here; it is reassigned to the
			        	 // search table a few lines below, so this lookup has to come first.
			        	 toolTipstatus = getDatabaseErrorMessage(monitorTable,1L,databaseId,dataModel);
			        	 if(toolTipstatus!=null){
			        		 statusVal=statusVal+";"+toolTipstatus;
			        	 }
			         }
			         else if(status.equalsIgnoreCase("critical")) {
			        	 statusVal = status;
			        	 toolTipstatus = getDatabaseErrorMessage(monitorTable,1L,databaseId,dataModel);
			        	 if(toolTipstatus!=null){
			        		 statusVal=statusVal+";"+toolTipstatus;
			        	 }
			         }
			         else {
			        	 statusVal = "-";
			        	 toolTipstatus = null;
			         }					        
			         tempList.set(1, statusVal);															
			         String clientCols1[] = {"TIME_GENERATED", "RESULT_FOUND"};
		             String dataModelCols1[] = {"RESULT_FOUND"};
		             // From here on, monitorTable is the search table, so the warning lookup below
		             // reads search errors.
		             monitorTable = DashboardUtil.getOriginalTable("TestExchangeSearchMonitor",orgId);
		             if(!monitorTable.isEmpty()) {
		            	DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols1, "TIME_GENERATED", "DATABASE_ID", dataModelCols1, 1L, databaseId, tempList,false,true);
					 } else {
						tempList.add("-");
					 }  
		             // The search cell is RESULT_FOUND and is cast to Boolean once null, - and
		             // empty are ruled out. True gives Healthy, and false gives Warning plus the
		             // latest search error. A non-Boolean value would throw ClassCastException and
		             // end the loop.
		             if(tempList.get(2)!=null && !tempList.get(2).toString().equalsIgnoreCase("-") && !tempList.get(2).toString().equalsIgnoreCase("")) {
				        Boolean stat = (Boolean)tempList.get(2);
				        if(stat) {
				        	statusVal = "Healthy";
							toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
						}
						else {
							statusVal = "Warning";
							toolTipstatus = getDatabaseErrorMessage(monitorTable,1L,databaseId, dataModel);
				        	 if(toolTipstatus!=null){
				        		 statusVal=statusVal+";"+toolTipstatus;
				        	 }
						}
				    }
				    else {
				    	statusVal = "-";
				    	toolTipstatus = null;
				    }
					tempList.set(2, statusVal);		
		            /********Check Database Backup status*********/            
					ArrayList dbtempList = new ArrayList();
					dbtempList.add(row.get("PRIVATE_STORE_NAME"));					
					dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());
					tableName = "DatabaseBackupMonitor";
					monitorTable = DashboardUtil.getOriginalTable(tableName,orgId); 
					String clientCols2[] = {"TIME_GENERATED", "LAST_FULL_BACKUP", "LAST_COPY_BACKUP", "LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
		            String dataModelCols2[] = {"LAST_FULL_BACKUP", "LAST_COPY_BACKUP", "LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
					// dbtempList gets the same layout as in getdatabaseBackupStatusHealth, with
					// DAYS_SINCE_* at 5–8; the LAST_* cells at 1–4 are never read here.
					if(!monitorTable.isEmpty()) {
						DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols2, "TIME_GENERATED", "DATABASE_ID", dataModelCols2, 1L, databaseId, dbtempList,false,true);
					 } else {
						for(int k = 0; k < dataModelCols2.length; k++) {
							dbtempList.add("-");
						}
					 }
					Long daysfullbackup;
					Long dayscopybackup;
					Long daysdiffbackup;
					Long daysincrbackup;
					// backupsmallestPositiveValue starts at -1 and is overwritten by each present
					// day count in turn. It therefore ends as the last present count among full,
					// copy, differential and incremental, or stays -1 when all are missing.
					Long backupsmallestPositiveValue=-1L;
					if(dbtempList.get(5)!=null && !dbtempList.get(5).toString().equalsIgnoreCase("-") && !dbtempList.get(5).toString().equalsIgnoreCase("")) {
						daysfullbackup = Long.valueOf(dbtempList.get(5).toString());
						backupsmallestPositiveValue = daysfullbackup;
					}
					else {
						daysfullbackup = -1L;
					}
					
					if(dbtempList.get(6)!=null && !dbtempList.get(6).toString().equalsIgnoreCase("-") && !dbtempList.get(6).toString().equalsIgnoreCase("")) {
						dayscopybackup = Long.valueOf(dbtempList.get(6).toString());
						backupsmallestPositiveValue = dayscopybackup;
					}
					else {
						dayscopybackup = -1L;
					}
					
					if(dbtempList.get(7)!=null && !dbtempList.get(7).toString().equalsIgnoreCase("-") && !dbtempList.get(7).toString().equalsIgnoreCase("")) {
						daysdiffbackup = Long.valueOf(dbtempList.get(7).toString());
						backupsmallestPositiveValue = daysdiffbackup;
					}
					else {
						daysdiffbackup = -1L;
					}
					
					if(dbtempList.get(8)!=null && !dbtempList.get(8).toString().equalsIgnoreCase("-") && !dbtempList.get(8).toString().equalsIgnoreCase("")) {
						daysincrbackup = Long.valueOf(dbtempList.get(8).toString());
						backupsmallestPositiveValue = daysincrbackup;
					}
					else {
						daysincrbackup = -1L;
					}
					
					// The thresholds are read and parsed on every row; a missing or non-numeric
					// parameter throws and ends the loop with the rows built so far.
					Long dbbackupWarningstate  = Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_WARNING_DAYS"));
					Long dbbackupCriticalstate = Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_CRITICAL_DAYS"));
					// Each positive count below the seed replaces it. For example, full 10, copy
					// missing, differential 3 and incremental missing give a seed of 3; 10 is not
					// smaller, so 3 is compared with critical first and then with warning. A seed
					// of 0 is never replaced, because only positive counts below it qualify, and
					// it yields Healthy.
					if ( backupsmallestPositiveValue < 0 ){
						statusVal = "-";
					}else{			
						if(daysfullbackup>0 && daysfullbackup < backupsmallestPositiveValue)
						{
							backupsmallestPositiveValue=daysfullbackup;
						}
						if(dayscopybackup>0 && dayscopybackup < backupsmallestPositiveValue)
						{
							backupsmallestPositiveValue=dayscopybackup;
						}
						if(daysdiffbackup>0 && daysdiffbackup < backupsmallestPositiveValue)
						{
							backupsmallestPositiveValue=daysdiffbackup;
						}
						if(daysincrbackup>0 && daysincrbackup < backupsmallestPositiveValue)
						{
							backupsmallestPositiveValue=daysincrbackup;
						}
						// With warning at 3 and critical at 7, a result of 3 to 6 is Warning, 7 or
						// more is Critical, and 1 or 2 is Healthy. Unlike
						// getdatabaseBackupStatusHealth, no message is attached.
						if(backupsmallestPositiveValue>0) {						
							if (backupsmallestPositiveValue >= dbbackupCriticalstate) {
								statusVal="Critical";	
							}
							else if (backupsmallestPositiveValue >= dbbackupWarningstate) {
								statusVal="Warning";	
							}
							else {						
								statusVal = "Healthy";	
							}
				        }else{	
				        	statusVal = "Healthy";
				        }
					}
										
					// The backup status becomes the fourth cell, after the name, MAPI and search
					// cells.
					tempList.add(statusVal);	
					dbhealthDetails.add(tempList);
		    		 }
		    	 dataModel.put("objectIdNameMap", dbIdNameMap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return dbhealthDetails;
	 }

	 /**
	  * Returns the ERROR text of one row of monitorTable for this database within FROM and TO. The
	  * row comes from a query sorted on TIME_GENERATED with the flag false and ranged to a single
	  * row. Returns null when no row matches or the query throws.
	  */
	 public static String getDatabaseErrorMessage(String monitorTable,Long limit,Object databaseId, JSONObject dataModel){
		 String error = null;
		 try{
			 Criteria cri = new Criteria(Column.getColumn(monitorTable,"DATABASE_ID"), databaseId,0);
			 cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
			 cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
			 SelectQuery query = new SelectQueryImpl(Table.getTable(monitorTable));
			 query.addSelectColumn(Column.getColumn(monitorTable,"*"));
			 SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable, "TIME_GENERATED"), false);
			 query.addSortColumn(sortColumn);
			 query.setCriteria(cri);
			 Range range = new Range(0,1);
			 query.setRange(range);
			 DataObject dao = CommonUtil.getPersistence().get(query);
			 if(dao.size(monitorTable)>0) {
				 Row row = dao.getFirstRow(monitorTable);
				 error = (String)row.get("ERROR");
				 // Newlines become spaces, so the message stays on one line inside the
				 // state;message strings that the callers build.
				 error = error.replaceAll("\\\n", " ");
			 }
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
		 return error;
	 }
	 
	 /**
	  * Headers are the database name and backup status, passed through
	  * MonitorDashBoardUtil.addToList; each row from getdatabaseBackupStatusHealth has exactly
	  * these two cells.
	  */
	 public ArrayList getdatabaseBackupStatus(Long orgId, JSONObject dataModel) {
		 ArrayList retVal = new ArrayList();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = getdatabaseBackupStatusHealth(orgId, dataModel);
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
	   * Returns one [name, backup status] pair per non-deleted store on 2007_MIXED_AND_ABOVE
	   * servers. It uses the same day-count rules as getdatabasecomponentHealth but adds a
	   * localized age message to Warning and Critical.
	   */
	  public ArrayList getdatabaseBackupStatusHealth(Long orgId, JSONObject dataModel) {
			 ArrayList dbbackuphealthDetails = new ArrayList();				
				try {	
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					String startDate = dataModel.has("FROM") ? (String)dataModel.getString("FROM") : null;
					String endDate = dataModel.has("TO") ? (String)dataModel.getString("TO") : null;
					QueryGeneratorFactory.getInstance().getQueryGenerator();
					String status = "";
					String toolTipstatus = "";
					String monitorTable = "";
					Long databaseId = 0L;
					HashMap<String, String> dbIdNameMap = new HashMap<String, String>();
					CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
					 ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2007_MIXED_AND_ABOVE", orgId);
			    	 String[] sIds = new String[serverIds.size()];
			    	 int i=0;
			    	 for(Iterator itr = serverIds.iterator(); itr.hasNext();) { 
			    		  sIds[i++] = itr.next().toString();
			    	 }
			    	 Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, 8);
			    	 crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			    	 DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", crit); 
			    	 for(Iterator itr1 = dobj.getRows("PrivateStores"); itr1.hasNext(); ) {
			    		 Row row = (Row)itr1.next();
			    		 databaseId = (Long) row.get("PRIVATE_STORE_ID");			    		 
			    		 ArrayList tempList = new ArrayList();
						 tempList.add(row.get("PRIVATE_STORE_NAME"));
						 dbIdNameMap.put((String)row.get("PRIVATE_STORE_NAME"), databaseId.toString());						
						/********Check Database Backup status*********/            
						String tableName = "DatabaseBackupMonitor";
						monitorTable = DashboardUtil.getOriginalTable(tableName,orgId); 
						String clientCols1[] = {"TIME_GENERATED", "LAST_FULL_BACKUP", "LAST_COPY_BACKUP", "LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
			            String dataModelCols1[] = {"LAST_FULL_BACKUP", "LAST_COPY_BACKUP", "LAST_DIFFERENTIAL_BACKUP","LAST_INCREMENTAL_BACKUP","DAYS_SINCE_LAST_FULL_BACKUP","DAYS_SINCE_LAST_COPY_BACKUP","DAYS_SINCE_LAST_DIFF_BACKUP","DAYS_SINCE_LAST_INCR_BACKUP"};
						if(!monitorTable.isEmpty()) {
							// After this call, tempList holds the name at 0, the LAST_* values at
							// 1–4 and the DAYS_SINCE_* values at 5–8. Without the table each is "-".
							DashboardUtil.getTableData(orgId, dataModel, monitorTable, clientCols1, "TIME_GENERATED", "DATABASE_ID", dataModelCols1, 1L, databaseId, tempList,false,true);
						 } else {
							for(int k = 0; k < dataModelCols1.length; k++) {
								tempList.add("-");
							}
						 }
						Long daysfullbackup;
						Long dayscopybackup;
						Long daysdiffbackup;
						Long daysincrbackup;
						// As in getdatabasecomponentHealth, the seed ends as the last present day
						// count, or stays -1 when none is present.
						Long backupsmallestPositiveValue=-1L;
						if(tempList.get(5)!=null && !tempList.get(5).toString().equalsIgnoreCase("-") && !tempList.get(5).toString().equalsIgnoreCase("")) {
							daysfullbackup = Long.valueOf(tempList.get(5).toString());
							backupsmallestPositiveValue = daysfullbackup;
						}
						else {
							daysfullbackup = -1L;
						}
						
						if(tempList.get(6)!=null && !tempList.get(6).toString().equalsIgnoreCase("-") && !tempList.get(6).toString().equalsIgnoreCase("")) {
							dayscopybackup = Long.valueOf(tempList.get(6).toString());
							backupsmallestPositiveValue = dayscopybackup;
						}
						else {
							dayscopybackup = -1L;
						}
						
						if(tempList.get(7)!=null && !tempList.get(7).toString().equalsIgnoreCase("-") && !tempList.get(7).toString().equalsIgnoreCase("")) {
							daysdiffbackup = Long.valueOf(tempList.get(7).toString());
							backupsmallestPositiveValue = daysdiffbackup;
						}
						else {
							daysdiffbackup = -1L;
						}
						
						if(tempList.get(8)!=null && !tempList.get(8).toString().equalsIgnoreCase("-") && !tempList.get(8).toString().equalsIgnoreCase("")) {
							daysincrbackup = Long.valueOf(tempList.get(8).toString());
							backupsmallestPositiveValue = daysincrbackup;
						}
						else {
							daysincrbackup = -1L;
						}
						
						Long dbbackupWarningstate  = Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_WARNING_DAYS"));
						Long dbbackupCriticalstate = Long.valueOf(CommonUtil.getSymParameter("DATABASE_BACKUP_CRITICAL_DAYS"));	
						// Dropping the last four cells removes the DAYS_SINCE_* values at 5–8
						// after they have been parsed. The status appended next therefore lands at
						// index 5 and is the last element.
						tempList.remove(tempList.size()-1);
						tempList.remove(tempList.size()-1);
						tempList.remove(tempList.size()-1);
						tempList.remove(tempList.size()-1);						
						if ( backupsmallestPositiveValue < 0 ){
							tempList.add("-");	
						}else{			
							if(daysfullbackup>0 && daysfullbackup < backupsmallestPositiveValue)
							{
								backupsmallestPositiveValue=daysfullbackup;
							}
							if(dayscopybackup>0 && dayscopybackup < backupsmallestPositiveValue)
							{
								backupsmallestPositiveValue=dayscopybackup;
							}
							if(daysdiffbackup>0 && daysdiffbackup < backupsmallestPositiveValue)
							{
								backupsmallestPositiveValue=daysdiffbackup;
							}
							if(daysincrbackup>0 && daysincrbackup < backupsmallestPositiveValue)
							{
								backupsmallestPositiveValue=daysincrbackup;
							}
							if(backupsmallestPositiveValue>0) {						
								if (backupsmallestPositiveValue >= dbbackupCriticalstate) {
									// The message joins the localized text, the day count and "
									// days ago. ". For example, a count of 8 with critical at 7
									// gives Critical; followed by that text and 8 days ago.
									tempList.add("Critical;" + rb.getString("erp.monitoring.dashboard.tooltip.database_backup_performed") +backupsmallestPositiveValue.toString() +" days ago. ");
								}
								else if (backupsmallestPositiveValue >= dbbackupWarningstate) {
									tempList.add("Warning;"+ rb.getString("erp.monitoring.dashboard.tooltip.database_backup_performed") +backupsmallestPositiveValue.toString() +" days ago. ");
								}
								else {						
									tempList.add("Healthy");
								}
					        }else{	
					        	tempList.add("Healthy");
					        }
						}
							// Only the name and the just-appended status are copied out; the
							// LAST_* values at 1–4 are discarded.
							ArrayList al = new ArrayList();	
							al.add(tempList.get(0));
							al.add(tempList.get(tempList.size()-1));							
							dbbackuphealthDetails.add(al);
			    		 }
					 // Written only after every row succeeds; an exception leaves dataModel
					 // untouched and returns the pairs built so far.
					 dataModel.put("objectIdNameMap", dbIdNameMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return dbbackuphealthDetails;
	  }
}
