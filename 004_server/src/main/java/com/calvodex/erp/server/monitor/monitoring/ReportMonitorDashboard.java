/*
 * Builds the data behind one monitoring dashboard widget, either recent alerts or the latest
 * polled results for a single monitor. getDashboardData first matches the monitor name against
 * localized text to choose a poll table, the database columns to read, the column to filter on and
 * the header labels. It then takes one of two paths: an alert query on AUDAlerts, or
 * getPollingdata, which calls getPollingresults and pairs the rows with the headers.
 * getalertprofileIdfrommonitorName resolves an alert profile id in steps: monitor name to table,
 * to archive policy, to report, to alert profile. getDashboardJsonData wraps getDashboardData and
 * turns its nested lists into JSON for an alert list or a table with two header rows. Every method
 * catches all exceptions, prints the stack trace and returns whatever it had built up to that
 * point.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.erp.server.audit.alert.AlertProfile;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard provider for monitor reports. It holds no fields, so each call works only from its
 * arguments, the shared resource bundle and the static utility classes it calls.
 */
public class ReportMonitorDashboard implements MonitoringDashboard{
   /**
    * Returns a list whose content depends on componentName. For "reportDashboardalerts" it is the
    * result of the alert query. For "reportDashboardpolling" it is the pair of rows and headers
    * built by getPollingdata. For any other name it is an empty list. The monitor name is matched
    * only by prefix against localized text, so the same monitor is recognized in every locale
    * whose bundle supplies these keys.
    */
   @Override
    public ArrayList getDashboardData(Long orgId,String componentName, JSONObject dataModel) {
        // Stays null until a branch below matches. If no branch matches, it reaches the polling
        // path as null.
        String[] polldbColumns = null;
        ArrayList polldisplayColumns;
        // Starts empty so that an unknown componentName, or an exception before either path runs,
        // still returns an empty list rather than null.
        ArrayList retVal=new ArrayList();  

        try 
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	   // -1 marks "no object given". The alert path tests for this value, and getPollingresults
	   // later turns it into null.
	   Long objectId=-1L;
	   
	            if(dataModel.has("objectId"))
		      {
		          // getLong reads the value as a number, so a non-numeric objectId throws and the
		          // whole method falls through to the catch with an empty result.
		          objectId = dataModel.getLong("objectId");
                      }    
            // The version string is read once here. Several branches below test it for "14" to
            // choose between two sets of tables and columns.
            String serverVersion = ExchangeServerUtil.getServerVersion(objectId);
            // A missing monitorName gives null. Every branch checks for null first, so a null name
            // skips them all and leaves no table, no columns and no headers.
            String monitorName=dataModel.optString("monitorName", null);
            String pollbasetableName="";
            String criteriaColumn="";
	    // The layout used by every branch: index 0 is the widget title, and the entries after it
	    // are the column headers in the same order as polldbColumns. getPollingdata relies on this
	    // to split the title from the headers.
	    polldisplayColumns=new ArrayList();
	    // The branches are tested in order and the first matching prefix wins. A name is compared
	    // in lower case against the lower-cased bundle text, so a name such as "Mailflow Health -
	    // Server1" matches as long as the bundle text for mailflow health is its prefix. The
	    // mailflow branch accepts either the health text or the status text.
	    if(monitorName!=null &&(monitorName.toLowerCase().startsWith( rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health").toLowerCase())||monitorName.toLowerCase().startsWith( rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status").toLowerCase())))
	    	{
            pollbasetableName="TestMailflowMonitor";
	        // Three database columns are read here, and four display entries are added below: the
	        // title plus one header per column.
	        String[] temppolldbColumns={"MAILFLOW_RESULT","MESSAGE_LATENCY","TIME_GENERATED"};polldbColumns=temppolldbColumns;
            criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	    	}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith( rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status").toLowerCase()))
        	{
            pollbasetableName="ServerServiceHealthMonitor";
	        String[] temppolldbColumns={"ROLE_NAME","IS_SERVICES_RUNNING","SERVICE_NOT_RUNNING","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
            criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.popup.role_name"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.popup.is_services_running"));
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_services_not_running"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	        
	    }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith( rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity").toLowerCase()))
	       {criteriaColumn="SERVER_ID";
			if(serverVersion.contains("14")) {
				// Rewriting monitorName matters only further on. The rewritten text is what
				// getalertprofileIdfrommonitorName receives, so the alert profile is looked up
				// under the "_10" label and not under the name the caller sent.
				monitorName = rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity_10");
				pollbasetableName="TestActiveSyncMonitor";
				String[] temppolldbColumns={"RESULT", "LATENCY_MILLI_SECONDS", "ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity_10"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			} else {
				// On the other server versions the result column is ALERT_VALUE. NAME becomes a
				// column of its own, so its header is placed before the result header.
				pollbasetableName="ActiveSyncServerHealthMonitor";
				
		        String[] temppolldbColumns={"NAME","ALERT_VALUE","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			}
	        }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_owa_connectivity").toLowerCase()) )
        	{
            // OWA connectivity has no version switch. It always reads TestOwaConnectivityMonitor,
            // filtered by SERVER_ID.
            pollbasetableName = "TestOwaConnectivityMonitor";
	        String[] temppolldbColumns={"RESULT","LATENCY_MILLI_SECONDS","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
            criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_owa_connectivity"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	        
        	}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity").toLowerCase() ))
        		{criteriaColumn="SERVER_ID";
			// This follows the same version switch as ActiveSync. Only the table names and the
			// bundle keys for the title differ.
			if(serverVersion.contains("14")) {
				monitorName = rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity_10");
				pollbasetableName = "TestECPConnectivityMonitor";
				String[] temppolldbColumns={"RESULT","LATENCY_MILLI_SECONDS","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity_10"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			} else {
				pollbasetableName = "EcpServerHealthMonitor";
				String[] temppolldbColumns={"NAME", "ALERT_VALUE", "ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_ecp_connectivity"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			}
	        }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_imap_connectivity").toLowerCase() ))
        	{criteriaColumn="SERVER_ID";
			// IMAP uses the same two-way version switch: TestIMAPConnectivityMonitor when the
			// version contains "14", ImapServerHealthMonitor otherwise.
			if(serverVersion.contains("14")) {
				monitorName = rb.getString("erp.monitor.categories.category_name.test_imap_connectivity_10");
				pollbasetableName = "TestIMAPConnectivityMonitor";
				String[] temppolldbColumns={"RESULT","LATENCY_MILLI_SECONDS","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_imap_connectivity_10"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			} else {
				pollbasetableName = "ImapServerHealthMonitor";
				String[] temppolldbColumns={"NAME", "ALERT_VALUE", "ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_imap_connectivity"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			}
	        }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service").toLowerCase() ))
            	{criteriaColumn="SERVER_ID";
			// The web service check follows the same pattern. The "14" path also rewrites
			// monitorName to the "_10" label before the alert profile lookup.
			if(serverVersion.contains("14")) {
				monitorName = rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service_10");
		        pollbasetableName="TestWEBConnectivityMonitor";
		        String[] temppolldbColumns={"RESULT","LATENCY_MILLI_SECONDS","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service_10"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			} else {
				pollbasetableName="WebServerHealthMonitor";
				String[] temppolldbColumns={"NAME", "ALERT_VALUE", "ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			}
	        }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_pop_connectivity").toLowerCase() ))
        		{criteriaColumn="SERVER_ID";
			// POP connectivity follows the same version switch, with matching table names on each
			// side.
			if(serverVersion.contains("14")) {
				monitorName = rb.getString("erp.monitor.categories.category_name.test_pop_connectivity_10");
				pollbasetableName="TestPOPConnectivityMonitor";
				String[] temppolldbColumns={"RESULT","LATENCY_MILLI_SECONDS","ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_pop_connectivity_10"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			} else {
				pollbasetableName="PopServerHealthMonitor";
				String[] temppolldbColumns={"NAME", "ALERT_VALUE", "ERROR","TIME_GENERATED"};polldbColumns=temppolldbColumns;
		        polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_pop_connectivity"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
		        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			}
        	}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.categories.category_name.test_rps_connectivity").toLowerCase()))
        	{
		// Unlike the branches above, RPS adds only the headers that differ inside the version
		// test. The error and polled-time headers common to both paths are added once after it.
		criteriaColumn="SERVER_ID";
			if(serverVersion.contains("14")) {
				monitorName = rb.getString("erp.monitor.categories.category_name.test_rps_connectivity_10");
				pollbasetableName = "TestRPSConnectivityMonitor";
				// Four columns are read: RESULT, LATENCY_MILLI_SECONDS, ERROR, TIME_GENERATED.
				// They are matched by title, result and latency headers here, plus the two shared
				// headers added after the if/else.
				polldbColumns=new String[] { "RESULT", "LATENCY_MILLI_SECONDS", "ERROR", "TIME_GENERATED" };
				polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_rps_connectivity_10"));
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			} else {
				pollbasetableName = "RpsServerHealthMonitor";
				polldbColumns=new String[] { "NAME", "ALERT_VALUE", "ERROR", "TIME_GENERATED" };
				polldisplayColumns.add(rb.getString("erp.monitor.categories.category_name.test_rps_connectivity"));
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_name"));
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			}
				// These two headers complete both RPS variants. Either way the header list ends
				// with error and then polled time, which lines up with the last two database
				// columns of either variant.
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
				polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
        	}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health").toLowerCase()))
        		{
            // In this table the time column comes before the result column. The headers follow
            // that order: check name, polled time, result.
            pollbasetableName="TestMRSHealthMonitor";
	        String[] temppolldbColumns={"CHECK_NAME","TIME_GENERATED","PASSED"}; polldbColumns=temppolldbColumns;
                criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_check_name"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
	        
        		}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.dag_replication_health").toLowerCase()))
        		{
            // This branch reports every server, which is why the SERVER_NAME column is read and a
            // server name header is added.
            pollbasetableName="ServerReplicationHealthMonitor";
	        String[] temppolldbColumns={"SERVER_NAME","CHECK_NAME","RESULT","ERROR","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
            // Clearing objectId drops the ALERT_OBJECT_ID filter from the alert query.
            // getPollingresults reads objectId from dataModel again, so the polling path still
            // receives the caller's value.
            objectId=null;
                criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_check_name"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
        		}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.audmonitor.monitor_name.database_copy_status").toLowerCase()))
        		{
            // Database copy rows are filtered by DATABASE_ID instead of SERVER_ID. Eight columns
            // are read, and the headers follow them one for one.
            pollbasetableName="DatabaseCopyStatusMonitor";
	        String[] temppolldbColumns={"DATABASE_NAME","DATABASE_COPY_NAME","STATUS","COPY_QUEUE_LENGTH","REPLAY_QUEUE_LENGTH","ACTIVE_COPY","ERROR","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
            // As with DAG replication health, the alert query for this monitor is not narrowed to
            // one object.
            objectId=null;
                criteriaColumn="DATABASE_ID";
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
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health").toLowerCase()))
        		{
            // The email queue check reads one row per queue. The headers are queue name, message
            // count, status and polled time.
            pollbasetableName="EmailQueueMonitor";
	        String[] temppolldbColumns={"QUEUE_NAME","NO_OF_MESSAGES","STATUS","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
                criteriaColumn="SERVER_ID";
	        polldisplayColumns.add(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health"));
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_queue_name"));
	        polldisplayColumns.add(rb.getString("erp.report.common.column_heading_text_no_of_messages"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
        		}
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn").toLowerCase() ))
        		{
            // MAPI connectivity is keyed by DATABASE_ID. Its latency column is LATENCY and not
            // LATENCY_MILLI_SECONDS.
            pollbasetableName="TestMAPIConnectivityMonitor";
	        String[] temppolldbColumns={"RESULT","LATENCY","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
                criteriaColumn="DATABASE_ID";
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	    }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.exchange_search_time").toLowerCase()))
	    {
            // The search time check, also filtered by DATABASE_ID, reads whether a result was
            // found, the search time and any error.
            pollbasetableName="TestExchangeSearchMonitor";
	        String[] temppolldbColumns={"RESULT_FOUND","SEARCH_TIME","ERROR","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
                criteriaColumn="DATABASE_ID";
	        polldisplayColumns.add(rb.getString("erp.home.layout.container.exchange_search_time"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result_found"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_search_time"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_error"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	    }
	    else if(monitorName!=null && monitorName.toLowerCase().startsWith(rb.getString("erp.home.layout.container.database_backup_status").toLowerCase()))
	    {
            // Six columns are read, one per backup kind plus the in-progress flag and the poll
            // time. Each has a header in the same order.
            pollbasetableName="DatabaseBackupMonitor";
	        String[] temppolldbColumns={"LAST_FULL_BACKUP","LAST_COPY_BACKUP","LAST_INCREMENTAL_BACKUP","LAST_DIFFERENTIAL_BACKUP","BACKUP_IN_PROGRESS","TIME_GENERATED"}; polldbColumns=temppolldbColumns;
                criteriaColumn="DATABASE_ID";
	        polldisplayColumns.add(rb.getString("erp.home.layout.container.database_backup_status"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastfullbackup"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastcopybackup"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastincrementalbackup"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_lastdifferentialbackup"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_backupinprogress"));
	        polldisplayColumns.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
	    }
	   
                
                // This runs for both component types, even though only the alert path uses the
                // result. It receives monitorName after any "_10" rewrite above. It returns -1
                // when the name is null or empty.
                Long alertprofileId=ReportMonitorDashboard.getalertprofileIdfrommonitorName(monitorName,orgId);
              // equals throws on a null componentName. That is caught below, and the empty retVal
              // is returned.
              if(componentName.equals("reportDashboardalerts"))
                {
                    // FROM and TO bound TIMESTAMP inclusively. A missing FROM or TO is passed on
                    // as null.
                    Criteria crit=new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL);
                crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
                // Both checks are needed. A null objectId, set by the DAG and copy status
                // branches, skips the filter, and so does the -1 sentinel when no objectId was
                // given.
                if(objectId!=null&&objectId!=-1)
                   crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), objectId, QueryConstants.EQUAL));
                // Only null skips this filter. A -1 returned by the profile lookup is not null, so
                // the query is still filtered on ALERT_PROFILE_ID equal to -1.
                if(alertprofileId!=null)
                   crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), alertprofileId, QueryConstants.EQUAL));
                if(orgId!=null)
                   crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL));
                // The criteria built above, together with orgId, go to the shared alert query. Its
                // list becomes the whole return value for this component.
                retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
                
                }
               
               else if(componentName.equals("reportDashboardpolling"))
                {
                  // All the choices made in the branch chain are passed along here. If no branch
                  // matched, the table name is empty, the columns are null and the header list is
                  // empty.
                  retVal = getPollingdata(orgId, dataModel, pollbasetableName, polldbColumns, polldisplayColumns,criteriaColumn);
                }
        }
        
        catch (Exception ex) 
        {
          // Any failure above, such as a missing bundle key or a bad objectId, ends here. The list
          // returned is whatever retVal held at that moment.
          ex.printStackTrace();
        }
        return retVal; 
    }
    /**
     * Returns a two-element list: the result rows, then the header structure. The header structure
     * is itself two lists: the title alone, then the column headers. Example: for mailflow it is
     * [[title], [result, latency, polled time]]. getDashboardJsonData reads these positions by
     * index.
     */
    public ArrayList getPollingdata(Long orgId,JSONObject dataModel,String pollbasetableName,String[] polldbColumns,ArrayList polldisplayColumns,String criteriaColumn) {
	ArrayList retVal=new ArrayList();
	try 
	 {
	  
		// The rows are added before the headers are built. So if building the headers fails, the
		// returned list holds only the rows.
		ArrayList reportList = getPollingresults(orgId, dataModel,pollbasetableName,polldbColumns,criteriaColumn); 
		retVal.add(reportList);
		ArrayList columnList=new ArrayList();
                ArrayList sublist=new ArrayList();
		
		
                // With an empty polldisplayColumns, when no monitor matched, get(0) throws. The
                // catch then returns a list with just the rows.
                sublist.add(polldisplayColumns.get(0));columnList.add(sublist);
                // The loop starts at 1 to skip the title, so the second list holds only the
                // per-column headers. Its size sets SPAN_LIMIT later.
                sublist=new ArrayList();for(int i=1;i<polldisplayColumns.size();i++) { sublist.add(polldisplayColumns.get(i));}columnList.add(sublist);
		
		retVal.add(columnList);
	
	} 
	catch (Exception ex) 
	  {
		  ex.printStackTrace();
	  }
		return retVal;
   }
     
     /**
      * Builds one query for the latest poll of the resolved table within the FROM to TO window. It
      * then runs the query through DashboardUtil.getColumnsFromQuery and returns the rows it
      * produces.
      */
     public ArrayList getPollingresults(Long orgId,JSONObject dataModel,String pollbasetableName,String[] polldbColumns,String criteriaColumn) 
        {
            ArrayList rowList = new ArrayList();

                try 
                {
                    // objectId is read here again, independently of getDashboardData. Clearing it
                    // there has no effect on this query.
                    Long objectId=-1L;
	   
	            if(dataModel.has("objectId")) 
		    objectId = dataModel.getLong("objectId");  
                

                    // The -1 sentinel is turned into null before it reaches getLastPolling. A real
                    // object id passes through unchanged.
                    if(objectId!=null&&objectId==-1)objectId=null;
                // The base table name from the branch chain is resolved per organization to the
                // table that is actually queried.
                String originalTable=DashboardUtil.getOriginalTable(pollbasetableName,orgId);
                // The array and the column list below are parallel: query i is read with column
                // set i. Here there is exactly one of each.
                String dbQuery[] = new String[1];
                ArrayList columns = new ArrayList();
                // When no table is resolved, dbQuery[0] stays null and the null query is still
                // passed to getColumnsFromQuery.
                if(!originalTable.isEmpty())
                {
                   QueryGenerator qr=QueryGeneratorFactory.getInstance().getQueryGenerator();
                   // The query generator is taken from the factory for each call. FROM and TO
                   // default to null when absent, as in the alert path.
                   dbQuery[0] = qr.getLastPolling(originalTable,criteriaColumn,objectId,dataModel.optString("FROM", null),dataModel.optString("TO", null));
                }
                // The whole String[] is added as a single element, so it stays the one column set
                // that belongs to dbQuery[0].
                columns.add(polldbColumns);
                    
                   rowList =  DashboardUtil.getColumnsFromQuery(dbQuery, columns);
                   
             } 
             catch (Exception ex) 
              {
                  ex.printStackTrace();
              }

             return rowList;
        }
 
     /**
      * Maps a monitor label to an alert profile id in steps. It finds the poll table whose label
      * text occurs in the name, then that table's archive policy for the organization, then the
      * report for that policy, then the alert profile for that report. It returns -1 for a null or
      * empty name.
      */
     public static Long getalertprofileIdfrommonitorName(String monitorName,Long orgId)
              {
                  String tableName = "";
                  Long alertprofileId=-1L;
                  try
                  {
                      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                           rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health");
		// This guard returns before any lookup, so a missing name never reaches the DashboardUtil
		// calls.
		if (monitorName == null || monitorName.isEmpty()) {
			return alertprofileId;
		}
	   monitorName = monitorName.toLowerCase();
                
                // These are separate ifs and not else-ifs, and they use contains rather than
                // startsWith, so the last matching check wins. For example, a name containing both
                // the ActiveSync text and its "_10" text ends with TestActiveSyncMonitor, because
                // that check runs later.
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status").toLowerCase()))
                    tableName="ServerServiceHealthMonitor";
		if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status").toLowerCase()) 
                        || monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health").toLowerCase()))
                    tableName="TestMailflowMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity").toLowerCase()))
                    tableName="ActiveSyncServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity_10").toLowerCase()))
                    tableName="TestActiveSyncMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity").toLowerCase()))
                    tableName="EcpServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity_10").toLowerCase()))
                    tableName="TestECPConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_rps_connectivity").toLowerCase()))
                    tableName="RpsServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_rps_connectivity_10").toLowerCase()))
                    tableName="TestRPSConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity").toLowerCase()))
                    tableName="ImapServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity_10").toLowerCase()))
                    tableName="TestIMAPConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service").toLowerCase()))
                    tableName="WebServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service_10").toLowerCase()))
                    tableName="TestWEBConnectivityMonitor";
                // This OWA check uses an audmonitor key, while the branch chain matched OWA with a
                // categories key. The two keys are separate entries in the bundle.
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.test_owa_connectivity").toLowerCase()))
                    tableName="TestOwaConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity").toLowerCase()))
                    tableName="PopServerHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity_10").toLowerCase()))
                    tableName="TestPOPConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health").toLowerCase()))
                    tableName="TestMRSHealthMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.dag_replication_health").toLowerCase()))
                    tableName="ServerReplicationHealthMonitor";
                // This lookup also uses the categories key for database copy status, whereas the
                // branch chain matched it with the audmonitor key.
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitor.categories.category_name.database_copy_status").toLowerCase()))
                    tableName="DatabaseCopyStatusMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitor.audmonitor.monitor_name.email_queue_health").toLowerCase()))
                    tableName="EmailQueueMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mapi_conn").toLowerCase()))
                    tableName="TestMAPIConnectivityMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.exchange_search_time").toLowerCase()))
                    tableName="TestExchangeSearchMonitor";
                if (monitorName.toLowerCase().contains(rb.getString("erp.home.layout.container.database_backup_status").toLowerCase()))
                    tableName="DatabaseBackupMonitor";

                // If nothing matched, tableName is still empty and is passed on as is. What comes
                // back then depends on DashboardUtil.
                Long archivepolicyId=DashboardUtil.getarchivepolicyId(tableName,orgId);

                Long reportId=DashboardUtil.getreportIdfromarchivepolicyId(archivepolicyId);
                 // Only this last step writes alertprofileId. An exception in any earlier step
                 // leaves it at -1.
                 alertprofileId=DashboardUtil.getalertprofileIdfromreportId(reportId);
     }
                  catch(Exception ex)
                  {
                      ex.printStackTrace();
                  }
                  return alertprofileId;
              }
     /**
      * Maps each alert profile tied to a layout to its alert name. The Hashtable keys are profile
      * ids. Only a layout name containing the CPU and memory usage key selects any tables: CPU and
      * memory utilization. Every other name gives an empty table.
      */
     public static Hashtable getalertprofileIdsfromLayoutName(String layoutName,Long orgId)
              {
                  ArrayList tableNames=new ArrayList();
                  Hashtable alertprofileIds=new Hashtable();
                  try
                  {
                 // A null layout name returns the empty table at once, before toLowerCase could
                 // throw.
                 if(layoutName==null)return alertprofileIds;
                // The literal key text is all lower case, so comparing it with the lower-cased
                // layout name matches regardless of the case of the input.
                if (layoutName.toLowerCase().contains("erp.home.layout.name.cpumemoryusage"))
                  {        
                    tableNames.add("CPUUtilizationDetails");
                    tableNames.add("MemoryUtilizationDetails");
                  }        
                for(Object tableName:tableNames)
                {
                   // The same three-step chain as getalertprofileIdfrommonitorName is run once for
                   // each table.
                   Long archivepolicyId=DashboardUtil.getarchivepolicyId(tableName.toString(),orgId);        
                   Long reportId=DashboardUtil.getreportIdfromarchivepolicyId(archivepolicyId); 
                   Long alertprofileId=DashboardUtil.getalertprofileIdfromreportId(reportId); 
                   // -1 means the chain found no profile. Such tables are left out, so the result
                   // can hold zero, one or two entries.
                   if(alertprofileId!=-1)
                   {
                       // The profile object is fetched only to read its name, which becomes the
                       // value stored under its id.
                       AlertProfile alertProfile=AlertProfileManager.getInstance("monitor").getAlertProfile(alertprofileId);
                       alertprofileIds.put(alertprofileId,alertProfile.getAlertName());
                   }
                }
        } 
                  catch(Exception ex)
                  {
                      ex.printStackTrace();
                  }
                  return alertprofileIds;
              }

    /**
     * Converts getDashboardData output into the JSON that the dashboard component expects, under
     * DATA and NAME. The alert component returns early with an alert list. Any other component is
     * rendered as a table with two header rows. On failure the object is returned with whatever
     * keys were already set.
     */
    @Override
    public JSONObject getDashboardJsonData(Long orgId,String componentName, JSONObject dataModel) {
        JSONObject finalJsonObject = new JSONObject();
        try {
            ResourceBundle resourceBundle=ResourceBundleMgr.getInstance().getBundle();
            // Both component types are read from the same two positions: element 0 as the rows and
            // element 1 as the second list. If retVal has fewer elements, get throws, and an empty
            // JSON object is returned.
            ArrayList retVal = getDashboardData(orgId,componentName,dataModel);
            ArrayList reportList = (ArrayList) retVal.get(0);

            ArrayList columnList = (ArrayList) retVal.get(1);
            if(componentName.equalsIgnoreCase("reportDashboardalerts"))
            {
                JSONArray alertList = new JSONArray();
                if(reportList.size()!=0){
                for (int i = 0; i < reportList.size(); i++) {
                    ArrayList row = (ArrayList) reportList.get(i);
                    String value="";
                    String escapedString = "";
                    Boolean showTip = false;
                    // Each alert row is read by position: index 2 is the message, index 1 is an
                    // optional second value, and index 3 goes last in italics.
                    value=row.get(2).toString();
                    JSONArray messageList = new JSONArray();
                    JSONObject message = new JSONObject();
                    // Long messages are cut to 70 characters, unless they already contain the
                    // localized "more" text. For example, a 100-character message becomes its
                    // first 70 characters plus "...", which is 73 characters. TOOL_TIP then holds
                    // the full text, HTML-escaped.
                    if(value.length()>70 && !value.contains(resourceBundle.getString("erp.common.text_more"))){
                        value=value.substring(0, 70)+ "...";
                        showTip = true;
                        escapedString = CommonUtil.htmlEscape(row.get(2).toString());
                        message.put("TOOL_TIP", escapedString);
                    }
                    message.put("VALUE",value);
                    // The message span always gets this fixed black style. The other spans get no
                    // STYLE key.
                    message.put("STYLE","color:#000000");
                    message.put("TAG_TYPE", "span");
                    messageList.put(message);
                    // A "-" in position 1 marks an empty value. That span is skipped entirely
                    // instead of being shown as a dash.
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
                // HEIGHT is optional here and copied only when it is present. The table path below
                // requires it.
                if (dataModel.has("HEIGHT")) {
                    innerData.put("HEIGHT", dataModel.get("HEIGHT"));
                }
                // get throws when containerId is missing. The catch then returns finalJsonObject
                // still empty, because DATA has not been set yet.
                innerData.put("CONTAINER_ID", dataModel.get("containerId"));
                innerData.put("MESSAGE_LIST", alertList);
                innerData.put("COMPONENT_TYPE", "alertList");
                finalJsonObject.put("DATA", innerData);
                finalJsonObject.put("NAME", "dashboard-component");
                return finalJsonObject; 
            }
            JSONArray reporListJsonArray = new JSONArray();
            JSONArray columnListJsonArray = new JSONArray();
            JSONObject headerRow = new JSONObject();
            // The first header row is built by parsing the title list's toString text, for example
            // "[Mailflow Health]", as a JSON array.
            headerRow.put("LIST", new JSONArray(columnList.get(0).toString()));

            ArrayList subList=(ArrayList)columnList.get(1);
            if(subList!=null&&!subList.isEmpty())
            {
              // SPAN_LIMIT is the number of sub-headers under the title. For mailflow that is 3:
              // result, latency and polled time. It is left out when there are no sub-headers.
              headerRow.put("SPAN_LIMIT",subList.size());
            }
            columnListJsonArray.put(headerRow);
            headerRow = new JSONObject();
            // The second header row carries those sub-headers, built the same way from the text of
            // the list.
            headerRow.put("LIST", new JSONArray(columnList.get(1).toString()));

            columnListJsonArray.put(headerRow);
            // Each report row is a list of inner lists. The values from all of a row's inner lists
            // are flattened into one JSON row, in order.
            Iterator itrList = reportList.iterator();
            while (itrList.hasNext()) {
                ArrayList row = (ArrayList) itrList.next();
                Iterator rowElements;
                JSONArray rowJsonArray = new JSONArray();

                rowElements = row.iterator();
                while (rowElements.hasNext()) {
                    ArrayList innerArray = (ArrayList) rowElements.next();
                    Iterator innerArrayElements = innerArray.iterator();
                    int i = 0;

                    while (innerArrayElements.hasNext()){
                        // the first value of each inner list is not shown
                        if(i==0) {
			i++;
                        innerArrayElements.next();
                            continue;
                        }
                        JSONObject cellValue = new JSONObject();
                        // toString is applied to each value, so a null value here throws and ends
                        // the whole conversion in the catch.
                        String value=innerArrayElements.next().toString();
                        cellValue.put("VALUE", value);
                        rowJsonArray.put(cellValue);
		  i++;
                        
                    }
                }
                // One JSON array is added per report row, even if every inner list of that row
                // held only its skipped first value.
                reporListJsonArray.put(rowJsonArray);

            }
            JSONObject data = new JSONObject();
            data.put("COLUMN_LIST", columnListJsonArray);
            data.put("REPORT_LIST", reporListJsonArray);
            data.put("COMPONENT_TYPE", "multiHeaderSummary");
            // get throws when HEIGHT is absent. Unlike the alert path, the table path then returns
            // finalJsonObject without DATA.
            data.put("HEIGHT", dataModel.get("HEIGHT"));
            finalJsonObject.put("DATA", data);
            finalJsonObject.put("NAME", "dashboard-component");
        } catch (Exception e) {
            // Returning finalJsonObject after a failure means callers receive an object that may
            // have no DATA or NAME, never null.
            e.printStackTrace();
        }
        return finalJsonObject;
    }
}
