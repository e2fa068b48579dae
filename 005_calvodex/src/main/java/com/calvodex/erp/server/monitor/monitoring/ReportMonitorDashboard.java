/*
 * Builds the data behind a monitoring report dashboard: either recent alerts for one monitor or
 * the latest polled results from the monitor's table. getDashboardData matches the monitor name
 * against localized labels from the resource bundle, then picks a poll table, its DB columns, the
 * filter column and the localized headings. For alerts it resolves an alert profile id through
 * getalertprofileIdfrommonitorName. For polling it goes through getPollingdata and
 * getPollingresults. Every method catches its own exceptions, prints the stack trace and returns
 * whatever it has built so far, so callers get empty or partial results rather than an exception.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.audit.alert.AlertProfile;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DashboardUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Stateless: nothing is shared between calls, and the static helpers need only the resource bundle
 * and the DashboardUtil lookups.
 */
public class ReportMonitorDashboard implements MonitoringDashboard  {
	
	 /**
	  * Returns alert rows when componentName is "reportDashboardalerts" and polling data when it
	  * is "reportDashboardpolling". Any other name, a missing "monitorName" key or any failure
	  * gives an empty list.
	  */
	 @Override
	 public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		  ArrayList retVal = new ArrayList(); 
		  try {
			  ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			  // -1 marks that no object id was supplied, so the alert query below skips the object
			  // filter.
			  Long objectId = -1L;
			  if(dataModel.has("objectId")) {
				 objectId = dataModel.getLong("objectId");
			  }
		      String monitorName = dataModel.getString("monitorName");
		      
		     // These four values stay empty or null unless a branch below matches. In each branch
		     // the display list holds a title first, then one heading per DB column in the same
		     // order; getPollingdata depends on that layout. For example, mailflow has 3 DB
		     // columns and 4 display entries.
		     String pollbasetableName = "";
		     String[] polldbColumns = null;
		     String criteriaColumn = "";
		     ArrayList polldisplayColumns = new ArrayList();
		      // The chain is else-if with a case-insensitive prefix test on the localized label,
		      // so the first label that the monitor name starts with decides the table. Reordering
		      // branches changes the result when one label is a prefix of another.
		      if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status").toLowerCase())) {
		    	     pollbasetableName = "TestMailflowMonitor";
		    		 String[] temppolldbColumns = {"MAILFLOW_RESULT", "MESSAGE_LATENCY", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status").toLowerCase())) {
		    	     pollbasetableName = "ServerServiceHealthMonitor";
		    		 String[] temppolldbColumns = {"ROLE_NAME", "IS_SERVICES_RUNNING", "SERVICE_NOT_RUNNING", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.popup.role_name")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.popup.is_services_running")); 
		    		 polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_services_not_running")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity").toLowerCase())) {
		    	     pollbasetableName = "TestActiveSyncMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity"));
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		    		 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_owa_connectivity").toLowerCase())) {
		    	     pollbasetableName = "TestOwaConnectivityMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_owa_connectivity")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity").toLowerCase())) {
		    	     pollbasetableName = "TestECPConnectivityMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_imap_connectivity").toLowerCase())) {
		    	     pollbasetableName = "TestIMAPConnectivityMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_imap_connectivity")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service").toLowerCase())) {
		    	     pollbasetableName = "TestWEBConnectivityMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_pop_connectivity").toLowerCase())) {
		    	     pollbasetableName = "TestPOPConnectivityMonitor";
		    		 String[] temppolldbColumns = {"RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED"};
		    		 polldbColumns = temppolldbColumns;
		    		 criteriaColumn = "SERVER_ID";
		    		 polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_pop_connectivity")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error")); 
		    		 polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health").toLowerCase())) {
		    	    pollbasetableName = "TestMRSHealthMonitor";
		    	    // The headings after the title follow this column order (check name, then
		    	    // time, then PASSED), not the order used by the other branches.
		    	    String[] temppolldbColumns = {"CHECK_NAME","TIME_GENERATED","PASSED"};
		    	    polldbColumns = temppolldbColumns;
		    	    criteriaColumn = "SERVER_ID";
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health")); 
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_check_name"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		      } else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.dag_replication_health").toLowerCase())) {
		    	    pollbasetableName = "ServerReplicationHealthMonitor";
		    	    String[] temppolldbColumns = {"SERVER_NAME","CHECK_NAME","RESULT","ERROR","TIME_GENERATED"};
		    	    polldbColumns = temppolldbColumns;
		    	    // Clearing objectId stops the alert query from filtering on ALERT_OBJECT_ID
		    	    // for this monitor. getPollingresults reads objectId from dataModel again, so
		    	    // polling still filters by it.
		    	    objectId = null;
		    	    criteriaColumn = "SERVER_ID";
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_server_health_last")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name")); 
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_check_name"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } 
		      else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.audmonitor.monitor_name.database_copy_status").toLowerCase())) {
		    	    pollbasetableName = "DatabaseCopyStatusMonitor";
		    	    String[] temppolldbColumns = {"DATABASE_NAME","DATABASE_COPY_NAME","STATUS","COPY_QUEUE_LENGTH","REPLAY_QUEUE_LENGTH","ACTIVE_COPY","ERROR","TIME_GENERATED"};
		    	    polldbColumns = temppolldbColumns;
		    	    objectId = null;
		    	    // Unlike the server-based monitors, this table is filtered on DATABASE_ID. The
		    	    // same applies to the MAPI, search and backup branches below.
		    	    criteriaColumn = "DATABASE_ID";
			   		polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.database_copy_status"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.popup.database_copy_name"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status")); 
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_copy_queue_length"));
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_replay_queue_length"));
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_active_copy"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } 
		      else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health").toLowerCase())) {
		    	    pollbasetableName = "EmailQueueMonitor";
		    	    String[] temppolldbColumns = {"QUEUE_NAME","NO_OF_MESSAGES","STATUS","TIME_GENERATED"};
		    	    polldbColumns = temppolldbColumns;
		    	    criteriaColumn = "SERVER_ID";
			   		polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health"));
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_queue_name")); 
			   		polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_no_of_messages"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } 
		      else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn").toLowerCase())) {
		    		pollbasetableName = "TestMAPIConnectivityMonitor";
		    		String[] temppolldbColumns = {"RESULT","LATENCY","TIME_GENERATED"};
		    		polldbColumns = temppolldbColumns;
		    		criteriaColumn = "DATABASE_ID";
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      } 
		      else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.exchange_search_time").toLowerCase())) {
		    		pollbasetableName = "TestExchangeSearchMonitor";
		    		String[] temppolldbColumns = {"RESULT_FOUND","SEARCH_TIME","ERROR","TIME_GENERATED"};
		    		polldbColumns = temppolldbColumns;
		    		criteriaColumn = "DATABASE_ID";
			   		polldisplayColumns.add(rb.getString("erp.home.layout.container.exchange_search_time"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result_found")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_search_time"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      }
		      
		      else if(monitorName != null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.database_backup_status").toLowerCase())) {
		    		pollbasetableName = "DatabaseBackupMonitor";
		    		String[] temppolldbColumns = {"LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_INCREMENTAL_BACKUP","LAST_DIFFERENTIAL_BACKUP","BACKUP_IN_PROGRESS","TIME_GENERATED"};
		    		polldbColumns = temppolldbColumns;
		    		criteriaColumn = "DATABASE_ID";
			   		polldisplayColumns.add(rb.getString("erp.home.layout.container.database_backup_status"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastfullbackup")); 
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastcopybackup"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastincrementalbackup"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastdifferentialbackup"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_backupinprogress"));
			   		polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time")); 
		      }
		    
		    
		    // The alert profile is found with a separate contains-based match on the monitor name,
		    // not from the branch chosen above. The call is made for both component types even
		    // though only the alert branch uses it.
		    Long alertprofileId = getalertprofileIdfrommonitorName(monitorName,orgId);
		    
		    if(componentName.equals("reportDashboardalerts")){
			      	 // The alert window is bounded below and above by the FROM and TO strings from
			      	 // dataModel. A missing key throws, and the catch then returns an empty list.
			      	 Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4);
				     crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				     // Only a real object id narrows the alerts. Both -1 (not supplied) and null
				     // (cleared by the DAG and database-copy branches) skip this filter.
				     if(objectId != null && objectId!=-1L) {
				    	 crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), objectId, 0));
				     }
				     // The profile filter is added whenever the lookup returns a non-null id,
				     // including the -1 default it returns when nothing matches.
				     if(alertprofileId != null) {
				    	 crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), alertprofileId, 0));
				     }
				     if(orgId != null) {
				    	 crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0));  	 
				     }
				     retVal = DashboardUtil.getDashboardAlerts(orgId,crit, 10);			     
		    } else if(componentName.equals("reportDashboardpolling")) {
		    	// When no monitor branch matched, the table name is empty, the column array is
		    	// null and the display list is empty.
		    	retVal = getPollingdata(orgId,dataModel,pollbasetableName,polldbColumns,polldisplayColumns,criteriaColumn);
		    }
		  } catch (Exception e) {
			e.printStackTrace();
		  }
	      return retVal;
	    }

    /**
     * Returns a two-element list: the rows from getPollingresults, then a column list of [[title],
     * [heading, ...]]. Mailflow, for example, gives [[mailflow health], [result, latency, polled
     * time]].
     */
    public ArrayList getPollingdata(Long orgId,JSONObject dataModel, String pollbasetableName,String[] polldbColumns,ArrayList polldisplayColumns, String criteriaColumn) {
    		ArrayList retVal = new ArrayList();
    		try {
    			// The rows are added before the headings, so if building the headings fails the
    			// caller still gets the rows as the only element.
    			ArrayList reportList = getPollingresults(orgId,dataModel,pollbasetableName, polldbColumns, criteriaColumn);
    			retVal.add(reportList);
    			ArrayList columnList = new ArrayList();
    			ArrayList sublist = new ArrayList();
    			// The first display entry is kept apart as the title. An empty display list (no
    			// monitor matched) throws here, and the catch returns the list holding only the
    			// rows.
    			sublist.add(polldisplayColumns.get(0));
    			columnList.add(sublist);
    			sublist = new ArrayList();
    			// The remaining entries become the column headings, starting at index 1 so the
    			// title is not repeated.
    			for(int i=1;i<polldisplayColumns.size();i++) {
    				sublist.add(polldisplayColumns.get(i));
    			}
    			columnList.add(sublist);
    			retVal.add(columnList);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return retVal;
	}
    
    /**
     * Runs one query for the last polling rows of the table within the FROM–TO window and returns
     * them through DashboardUtil.getColumnsFromQuery. The result is an empty list on failure.
     */
    public ArrayList getPollingresults(Long orgId, JSONObject dataModel,String pollbasetableName, String[] polldbColumns, String criteriaColumn) {
		ArrayList rowList=new ArrayList();
		 try {
			 // objectId is derived here from dataModel alone, independent of the null set by
			 // getDashboardData for some monitors.
			 Long objectId = -1L;
			 if(dataModel.has("objectId")) {
				 objectId = dataModel.getLong("objectId");
			}
			// -1 is turned into null so the query generator receives no object filter rather than
			// the value -1.
			if(objectId!= null && objectId==-1L) {
				objectId=null;
			}
			// The name to query comes from DashboardUtil.getOriginalTable for this org. When it is
			// empty, no query is built and dbQuery[0] stays null.
			String originalTable = DashboardUtil.getOriginalTable(pollbasetableName,orgId);
			String[] dbQuery=new String[1];
			ArrayList columns = new ArrayList();
			if(!originalTable.isEmpty()) {
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// The query generator builds the last-polling SQL from the resolved table, the
				// filter column, the optional object id and the FROM and TO strings. A missing
				// FROM or TO key throws before any query runs.
				dbQuery[0] = qr.getLastPolling(originalTable,criteriaColumn,objectId,dataModel.getString("FROM"),dataModel.getString("TO"));
			}
			// The column array is wrapped in a list whose position matches the query at the same
			// index in dbQuery. Here there is one query and one column set.
			columns.add(polldbColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		 }catch (Exception e) {
			 e.printStackTrace();
		}
		return rowList;
    }
    
    /**
     * Maps a monitor name to its poll table, then follows the chain table to archive policy, to
     * report, to alert profile through DashboardUtil. Returns -1 for a null or empty name, or when
     * an exception is thrown before the last lookup.
     */
    public static Long getalertprofileIdfrommonitorName(String monitorName,Long orgId) {
    	String tableName="";
    	Long alertprofileId=-1L;
    	try {
    		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    		// This check returns before any bundle label is compared, so null never reaches
    		// toLowerCase.
    		if(monitorName==null || monitorName.isEmpty()) {
    			return alertprofileId;
    		}
	    	// These are independent ifs with contains tests, not else-if. When several labels
	    	// occur in the name, the last matching test below decides the table. Some tests use
	    	// different bundle keys from those in getDashboardData.
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status").toLowerCase())) {
	    		tableName = "ServerServiceHealthMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status").toLowerCase())) {
	    		tableName = "TestMailflowMonitor";   	 }
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity").toLowerCase())) {
	    		tableName = "TestActiveSyncMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity").toLowerCase())) {
	    		tableName = "TestECPConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity").toLowerCase())) {
	    		tableName = "TestIMAPConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service").toLowerCase())) {
	    		tableName = "TestWEBConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.test_owa_connectivity").toLowerCase())) {
	    		tableName = "TestOwaConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity").toLowerCase())) {
	    		tableName = "TestPOPConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health").toLowerCase())) {
	    		tableName = "TestMRSHealthMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.dag_replication_health").toLowerCase())) {
	    		tableName = "ServerReplicationHealthMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitor.categories.category_name.database_copy_status").toLowerCase())) {
	    		tableName = "DatabaseCopyStatusMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health").toLowerCase())) {
	    		tableName = "EmailQueueMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn").toLowerCase())) {
	    		tableName = "TestMAPIConnectivityMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.exchange_search_time").toLowerCase())) {
	    		tableName = "TestExchangeSearchMonitor";
	    	}
	    	if(monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.database_backup_status").toLowerCase())) {
	    		tableName = "DatabaseBackupMonitor";
	    	}
	    	
	    	// If no label matched, tableName is still empty when these lookups run. Each step
	    	// feeds its result into the next, so the profile id depends on all three calls.
	    	Long archivepolicyId = DashboardUtil.getarchivepolicyId(tableName,orgId);
	    	Long reportId = DashboardUtil.getreportIdfromarchivepolicyId(archivepolicyId);
			alertprofileId = DashboardUtil.getalertprofileIdfromreportId(reportId);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
		return alertprofileId;
    }
    
    /**
     * Returns a Hashtable from alert profile id to alert name for the tables behind a dashboard
     * layout. A null layout name gives an empty table, and a failure mid-loop keeps the entries
     * already added.
     */
    public static Hashtable getalertprofileIdsfromLayoutName(String layoutName,Long orgId) {
    	ArrayList tableNames = new ArrayList();
    	Hashtable alertprofileIds = new Hashtable();
    	try {
	    	if(layoutName==null) {
    			return alertprofileIds;
    		}
	    	// The layout name is checked for the literal key text itself, not for a localized
	    	// label from the bundle. Only this one layout adds tables; any other name yields an
	    	// empty result.
	    	if(layoutName.toLowerCase().contains("erp.home.layout.name.cpumemoryusage")) {
	    		tableNames.add("CPUUtilizationDetails");
	    		tableNames.add("MemoryUtilizationDetails");
	    	}
	    	// Each table goes through the same archive policy, report and alert profile chain as
	    	// getalertprofileIdfrommonitorName.
	    	for(Object tableName : tableNames) {
	    		Long archivepolicyId = DashboardUtil.getarchivepolicyId(tableName.toString(),orgId);
		    	Long reportId = DashboardUtil.getreportIdfromarchivepolicyId(archivepolicyId);
		    	
		    	Long alertprofileId = DashboardUtil.getalertprofileIdfromreportId(reportId);
	    		// A -1 id means no profile was found for that table, and it is left out of the
	    		// result.
	    		if(alertprofileId !=-1L) {
	    			AlertProfileManager manager = AlertProfileManager.getInstance();
	    			AlertProfile alertProfile = manager.getAlertProfile(alertprofileId);
	    			// Both tables can resolve to the same profile id. The second put then replaces
	    			// the first, so the table holds each id once.
	    			alertprofileIds.put(alertprofileId, alertProfile.getAlertName());
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return alertprofileIds;
    }

}
