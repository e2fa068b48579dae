/*
 * Builds per-server monitoring dashboard data. getDashboardData picks a section by component name,
 * and each section pairs a Summary method with a Details method. The Details method resolves each
 * monitor's per-organization table and builds one last-polling query per table for the server in
 * dataModel's objectId, limited by its FROM and TO values. It hands those queries, with a parallel
 * list of column-name arrays, to DashboardUtil.getColumnsFromQuery. The Summary method returns a
 * two-element list: those rows first, then a list of localized heading lists, one per query and in
 * the same order.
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
 * Holds no per-call state; the only field is the shared resource bundle, and every input comes
 * from the method arguments.
 */
public class ObjectDashboard implements MonitoringDashboard{
	/**
	 * Loaded once at class initialization and used for every column heading. A missing key makes
	 * getString throw MissingResourceException, which the calling method's catch turns into a
	 * partial result.
	 */
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * Routes componentName to one section. An unrecognised name returns an empty list, and a null
	 * name throws inside the try, which also yields an empty list.
	 */
	@Override
	public ArrayList getDashboardData(Long orgId,String componentName,JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			if(componentName.equals("serverMbxObj")){
				retVal = getMbxObjSummary(orgId,dataModel);
			}
			else if(componentName.equals("serverCASObj")){
				retVal = getCasObjSummary(orgId,dataModel);
			}
			else if(componentName.equals("serverOtherObj")){
				retVal = getOtherObjSummary(orgId,dataModel);
			}
			else if(componentName.equals("serverDagObj")){
				retVal = getServerDagObjSummary(orgId,dataModel);
			}
			else if(componentName.equals("serverAlertsObj")){
				// Alerts section: limits AUDAlerts rows to the Server object type, to timestamps
				// bounded by FROM and TO, and to the requested objectId, then lets DashboardUtil
				// fetch the matching alerts.
				Criteria crit=new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"Server",11);
				// A missing FROM, TO or objectId key makes JSONObject throw; that is caught below
				// and leaves the result empty.
				crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("FROM"),4));
				crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("TO"),6));
				crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_ID"),dataModel.getLong("objectId"),0));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
		}
		catch(Exception e){
			// Any failure is printed and the list built so far is returned, so an error and a
			// section with no data both reach the caller as an empty list.
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Replication section for one server. Element 0 is the rows from getServerDagObjDetails;
	 * element 1 holds a single heading list whose first entry is the section title and whose next
	 * four line up with CHECK_NAME, TIME_GENERATED, RESULT and ERROR.
	 */
	public ArrayList getServerDagObjSummary(Long orgId,JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ArrayList reportList = getServerDagObjDetails(orgId,dataModel);
			// Rows are added before headings, so if a heading key is missing the result holds only
			// the rows; if the details query failed, it holds an empty row list followed by the
			// headings.
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.checkName"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Result"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
			columnList.add(subList1);
			retVal.add(columnList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Reads the organization's own copy of ServerReplicationHealthMonitor, as resolved by
	 * getOriginalTable, for the last polling of this server within the FROM to TO window.
	 */
	public ArrayList getServerDagObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList = new ArrayList();
		try{
			String srTable = DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor", orgId);
			// dbQuery and columns are parallel: query i is read using the column names in the i-th
			// array of columns.
			String []dbQuery = new String[1];
			ArrayList columns = new ArrayList();
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// Arguments are the table, the key column SERVER_ID, the server's objectId, and the
			// FROM and TO bounds.
			dbQuery[0]=qr.getLastPolling(srTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []dbCopyColumns={"CHECK_NAME","TIME_GENERATED","RESULT","ERROR"};
			columns.add(dbCopyColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Four heading lists in the order ECP, IMAP, web service, POP, matching the four queries in
	 * getCasObjDetails. Each list is a title plus Result, Latency and Polled time, lining up with
	 * RESULT, LATENCY_MILLI_SECONDS and TIME_GENERATED.
	 */
	public ArrayList getCasObjSummary(Long orgId,JSONObject dataModel){
		ArrayList objDetails = new ArrayList();
		try{
			ArrayList reportList = getCasObjDetails(orgId,dataModel);
			objDetails.add(reportList);
			ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList1);
			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			ArrayList subList2 = new ArrayList();
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList2);
			ArrayList subList3 = new ArrayList();
			subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
			subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList3);
			objDetails.add(columnList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	/**
	 * Builds four last-polling queries for the same server and window, one per connectivity-test
	 * table, each reading the same three columns. For example, dbQuery[2] is the web test and
	 * columns.get(2) is its column array.
	 */
	public ArrayList getCasObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList = new ArrayList();
		try{
			String ecpTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
			String imapTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
			String webTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
			String popTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
			// The array size must equal the number of queries filled below, and the order of the
			// fills must match the order of the heading lists in getCasObjSummary.
			String []dbQuery = new String[4];
			ArrayList columns = new ArrayList();
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(ecpTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []ecpColumns={"RESULT","LATENCY_MILLI_SECONDS","TIME_GENERATED"};
			columns.add(ecpColumns);
			dbQuery[1]=qr.getLastPolling(imapTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []imapColumns={"RESULT","LATENCY_MILLI_SECONDS","TIME_GENERATED"};
			columns.add(imapColumns);
			dbQuery[2]=qr.getLastPolling(webTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []webColumns={"RESULT","LATENCY_MILLI_SECONDS","TIME_GENERATED"};
			columns.add(webColumns);
			dbQuery[3]=qr.getLastPolling(popTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []popColumns={"RESULT","LATENCY_MILLI_SECONDS","TIME_GENERATED"};
			columns.add(popColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Three heading lists in the order assistant, replication, mail flow, matching
	 * getMbxObjDetails. The replication list reads Check name, Result, Polled time against
	 * CHECK_NAME, PASSED, TIME_GENERATED, while the other two read Result, Latency, Polled time.
	 */
	public ArrayList getMbxObjSummary(Long orgId,JSONObject dataModel){
		ArrayList objDetails = new ArrayList();
		try{
			ArrayList reportList = getMbxObjDetails(orgId,dataModel);
			objDetails.add(reportList);
			ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList1);
			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
			subList.add(rb.getString("erp.report.common.column_heading_text_check_name"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			ArrayList subList2 = new ArrayList();
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList2);
			objDetails.add(columnList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	/**
	 * Unlike the CAS queries, each table here reads its own column set. The last column of every
	 * array is TIME_GENERATED, matching the Polled time heading that ends each list.
	 */
	public ArrayList getMbxObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList = new ArrayList();
		try{
			String asTable = DashboardUtil.getOriginalTable("TestAssistantHealthMonitor", orgId);
			String mrsTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
			String mailTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
			String []dbQuery = new String[3];
			ArrayList columns = new ArrayList();
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(asTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []asColumns={"EVENT_TYPE","ETSLU","TIME_GENERATED"};
			columns.add(asColumns);
			dbQuery[1]=qr.getLastPolling(mrsTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []mrsColumns={"CHECK_NAME","PASSED","TIME_GENERATED"};
			columns.add(mrsColumns);
			dbQuery[2]=qr.getLastPolling(mailTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []mailColumns={"MAILFLOW_RESULT","MESSAGE_LATENCY","TIME_GENERATED"};
			columns.add(mailColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * One service-health heading list: the title, then role name, is-service-running and polled
	 * time, lining up with ROLE_NAME, IS_SERVICES_RUNNING and TIME_GENERATED.
	 */
	public ArrayList getOtherObjSummary(Long orgId,JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			ArrayList reportList = getOtherObjDetails(orgId,dataModel);
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_health"));
			subList.add(rb.getString("erp.report.common.column_heading_text_role_name"));
			subList.add(rb.getString("erp.report.common.column_heading_text_is_service_running"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			retVal.add(columnList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Same single-query pattern as getServerDagObjDetails, run against the organization's
	 * ServerServiceHealthMonitor table.
	 */
	public ArrayList getOtherObjDetails(Long orgId,JSONObject dataModel){
		ArrayList rowList = new ArrayList();
		try{
			String ssTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
			String []dbQuery = new String[1];
			ArrayList columns = new ArrayList();
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0]=qr.getLastPolling(ssTable, "SERVER_ID", dataModel.getLong("objectId"),dataModel.getString("FROM"),dataModel.getString("TO"));
			String []asColumns={"ROLE_NAME","IS_SERVICES_RUNNING","TIME_GENERATED"};
			columns.add(asColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
}
