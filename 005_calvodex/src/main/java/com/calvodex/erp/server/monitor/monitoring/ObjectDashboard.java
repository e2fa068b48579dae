/*
 * Builds the per-server dashboard widgets of the monitoring console: getDashboardData picks a
 * builder by component name, and each summary builder pairs a list of data rows with a two-level
 * list of localized column headings. The rows come from "last polling" queries against
 * per-organization monitor tables, whose names DashboardUtil.getOriginalTable resolves, and
 * DashboardUtil.getColumnsFromQuery runs them. Every query reads the keys "objectId", "FROM" and
 * "TO" from the JSON data model. Errors are printed, not thrown, so callers get an empty or partly
 * filled list instead of an exception.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DashboardUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can serve any number of organizations and components.
 */
public class ObjectDashboard implements MonitoringDashboard {
	
	public ObjectDashboard(){
		
	}
	
	/**
	 * Returns an empty list for an unknown component name. A null name also gives an empty list,
	 * because the NullPointerException from equals is raised inside the try and caught.
	 */
	public ArrayList getDashboardData(Long orgId,String componentName,JSONObject dataModel){
		ArrayList retVal=new ArrayList();
		try{
			if(componentName.equals("serverMbxObj")){
				retVal=getMbxObjSummary(orgId, dataModel);
			}else if(componentName.equals("serverCASObj")){
				retVal=getCasObjSummary(orgId, dataModel);
			}else if(componentName.equals("serverOtherObj")){
				retVal=getOtherObjSummary(orgId, dataModel);
			}else if(componentName.equals("serverDagObj")){
				retVal=getServerDagObjSummary(orgId, dataModel);
			}else if(componentName.equals("serverAlertsObj")){
				// The four conditions are joined with and(), so an alert must satisfy the object
				// type, both timestamp bounds and the object ID together. The numeric operator
				// codes are passed to Criteria unchanged.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				// getLong throws when "objectId" is missing or not numeric, and the catch below
				// then returns the still empty list.
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), Long.valueOf(dataModel.getLong("objectId")), 0));
				retVal=DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
			
		}catch(Exception e){
			// Only exceptions that escape a builder land here, and retVal then holds whatever was
			// assigned before the failure.
			e.printStackTrace();
		}
		return retVal;
	}

	public ArrayList getServerDagObjSummary(Long orgId,JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ArrayList reportList=getServerDagObjDetails(orgId,dataModel);
			retVal.add(reportList);
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			// A single group heading spans all four columns of the second row.
			subList1.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
			columnList.add(subList1);
			subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.checkName"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Result"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
			columnList.add(subList1);
			retVal.add(columnList);	
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Runs one query on the replication health table, filtered by SERVER_ID equal to objectId
	 * within the FROM to TO range. The entry at index i of columns names the columns read from
	 * dbQuery[i], so both structures must grow together.
	 */
	public ArrayList getServerDagObjDetails(Long orgId,JSONObject dataModel){

		ArrayList rowList=new ArrayList();
		try{
			String srTable=DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor", orgId);				
			String[] dbQuery=new String[1];
			ArrayList columns=new ArrayList();
			QueryGenerator qr=QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(srTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			// Reordering these names also requires reordering the headings in
			// getServerDagObjSummary, because the headings are matched by position only.
			String[] dbCopyColumns ={ "CHECK_NAME", "TIME_GENERATED", "RESULT", "ERROR" };
			columns.add(dbCopyColumns);
			rowList=DashboardUtil.getColumnsFromQuery(dbQuery, columns);		
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}

	/**
	 * There are four group headings (ECP, IMAP, web service, POP), and each spans three column
	 * headings: result, latency and polled time. That gives 4 × 3 = 12 entries in the second row.
	 */
	public ArrayList getCasObjSummary(Long orgId,JSONObject dataModel){
		ArrayList objDetails = new ArrayList();
		try{
			ArrayList reportList=getCasObjDetails(orgId,dataModel);
			objDetails.add(reportList);
			ArrayList columnList = new ArrayList();
			
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));			
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
			columnList.add(subList1);
			
			// This order must follow the RESULT, LATENCY_MILLI_SECONDS, TIME_GENERATED order of
			// each query in getCasObjDetails, repeated once per group.
			ArrayList subList = new ArrayList();	
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
		
			columnList.add(subList);
			objDetails.add(columnList);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return objDetails;
	}
	
	/**
	 * Queries four connectivity tables in the order ECP, IMAP, web, POP, and that order is what
	 * the group headings of getCasObjSummary assume. Each query reads the same three columns.
	 */
	public ArrayList getCasObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList=new ArrayList();
		try{
			String ecpTable=DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);				
			String imapTable=DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
			String webTable=DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
			String popTable=DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
			// The array length, 4, must equal the number of column arrays added to columns below.
			String[] dbQuery=new String[4];
			ArrayList columns=new ArrayList();
			QueryGenerator qr=QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(ecpTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] ecpColumns ={ "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(ecpColumns);
			
			dbQuery[1]=qr.getLastPolling(imapTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] imapColumns ={ "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(imapColumns);
			
			dbQuery[2]=qr.getLastPolling(webTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] webColumns ={ "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(webColumns);
			
			dbQuery[3]=qr.getLastPolling(popTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] popColumns ={ "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(popColumns);
			rowList=DashboardUtil.getColumnsFromQuery(dbQuery, columns);		
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return rowList;
		
	}

	/**
	 * There are three group headings with three column headings each, for 3 × 3 = 9 entries.
	 * Assistant health maps to EVENT_TYPE, ETSLU and TIME_GENERATED; replication health to
	 * CHECK_NAME, PASSED and TIME_GENERATED; mail flow to MAILFLOW_RESULT, MESSAGE_LATENCY and
	 * TIME_GENERATED.
	 */
	public ArrayList getMbxObjSummary(Long orgId,JSONObject dataModel){
		ArrayList objDetails = new ArrayList();
		try{
			ArrayList reportList=getMbxObjDetails(orgId,dataModel);
			objDetails.add(reportList);
			ArrayList columnList = new ArrayList();
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
			columnList.add(subList1);
			
			ArrayList subList = new ArrayList();	
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			// The replication group starts with a check-name heading instead of a result heading,
			// because its query returns CHECK_NAME first.
			subList.add(rb.getString("erp.report.common.column_heading_text_check_name"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));			
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
		
			columnList.add(subList);
			objDetails.add(columnList);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return objDetails;
	}

	/**
	 * Issues three queries, one per health table. Each query's column array sits at the same index
	 * as the query, in the same order as the group headings in getMbxObjSummary.
	 */
	public ArrayList getMbxObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList=new ArrayList();
		try{
			String asTable=DashboardUtil.getOriginalTable("TestAssistantHealthMonitor", orgId);				
			String mrsTable=DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
			String mailTable=DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
			String[] dbQuery=new String[3];
			ArrayList columns=new ArrayList();
			QueryGenerator qr=QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(asTable,"SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] asColumns ={ "EVENT_TYPE", "ETSLU", "TIME_GENERATED" };
			columns.add(asColumns);
			dbQuery[1]=qr.getLastPolling(mrsTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] mrsColumns ={ "CHECK_NAME", "PASSED", "TIME_GENERATED"};
			columns.add(mrsColumns);
			dbQuery[2]=qr.getLastPolling(mailTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] mailColumns ={ "MAILFLOW_RESULT", "MESSAGE_LATENCY","TIME_GENERATED"};
			columns.add(mailColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);		
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return rowList;		
	}
	
	/**
	 * The bundle is fetched before the rows here. A failed bundle lookup therefore returns an
	 * empty list, whereas in the other summary builders it returns the rows alone.
	 */
	public ArrayList getOtherObjSummary(Long orgId,JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList=getOtherObjDetails(orgId,dataModel);
			retVal.add(reportList);
		
			ArrayList columnList = new ArrayList();
			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_health"));		
			columnList.add(subList);	
			
			//Column headings
			subList = new ArrayList();
			// These three headings match ROLE_NAME, IS_SERVICES_RUNNING and TIME_GENERATED from
			// getOtherObjDetails, by position.
			subList.add(rb.getString("erp.report.common.column_heading_text_role_name"));
			subList.add(rb.getString("erp.report.common.column_heading_text_is_service_running"));		
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			retVal.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Reads role name, service running flag and polled time from the service health table with one
	 * last-polling query.
	 */
	public ArrayList getOtherObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList=new ArrayList();
		try{
			String ssTable=DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);				
			String[] dbQuery=new String[1];
			ArrayList columns=new ArrayList();
			QueryGenerator qr=QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(ssTable,"SERVER_ID",dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String[] asColumns ={ "ROLE_NAME", "IS_SERVICES_RUNNING", "TIME_GENERATED" };
			columns.add(asColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);		
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return rowList;		
	}

}
