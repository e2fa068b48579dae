/*
 * Supplies data for a CPU and memory monitoring dashboard. getDashboardData picks a builder by
 * component name, and each builder queries utilization tables or alert tables for the organization
 * and returns a list. The two usage builders return a two-element list of query rows followed by
 * localized column headers. They also write display data, such as the server id-to-name map and
 * labels, into the caller's dataModel JSON object, which therefore carries both inputs and
 * outputs. The alert builder reads a time window from dataModel, writes the resolved FROM and TO
 * back into it and returns what DashboardUtil.getDashboardAlerts yields. Errors are printed and
 * leave an empty list.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CPUAndMemoryDashboard implements MonitoringDashboard {

  @Override
  public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
    // An unknown component name falls through every branch and returns this empty list.
    ArrayList retVal = new ArrayList();
    try {
      if(componentName.equals("top10cpuUsage")) {
        // Both usage kinds share one builder; the type string chooses the table, the value column
        // and the header label.
        retVal = this.getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "cpuusage");
      } else if(componentName.equals("top10memoryUsage")) {
        retVal = this.getTop10CpuOrMemoryUsgSrvs(orgId, dataModel, "memoryusage");
      } else if(componentName.equals("cpuUsageDetails")) {
        retVal = this.getServerCpuOrMemoryUsg(orgId, dataModel, "cpuusage");
      } else if(componentName.equals("memoryUsageDetails")) {
        retVal = this.getServerCpuOrMemoryUsg(orgId, dataModel, "memoryusage");
      } else if(componentName.equals("cpuAndMemoryUsageAlerts")) {
        retVal =  this.getCpuAndMemoryAlerts(orgId, dataModel);
      }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns a list of [rows, headers] holding at most ten rows from the CPU or memory utilization
   * table, restricted to applicable servers and ordered by the utilization column.
   */
  private ArrayList getTop10CpuOrMemoryUsgSrvs(Long orgId, JSONObject dataModel, String type) {
    ArrayList retVal = new ArrayList();
    try {
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
      HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
      ArrayList resultSet = null;
      ArrayList columnList = new ArrayList();
      String monitorTable = null;
      ArrayList cols = new ArrayList();
      cols.add("SERVER_ID");
      cols.add("TIME_GENERATED");
      // Headers start with the server-name label; the branch below adds one usage label.
      columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
      String orderByColName = "";
      if(type.equals("cpuusage")) {
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"));
        // The table name is resolved through DashboardUtil with orgId, so each organization is
        // read from the table it maps to.
        monitorTable = DashboardUtil.getOriginalTable("CPUUtilizationDetails",orgId);
        cols.add("CPU_UTILIZATION");
        orderByColName = "CPU_UTILIZATION";
      } else if(type.equals("memoryusage")) {
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"));
        monitorTable = DashboardUtil.getOriginalTable("MemoryUtilizationDetails",orgId);
        cols.add("MEMORY_UTILIZATION");
        orderByColName = "MEMORY_UTILIZATION";
      }
      Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
      Long tableId = (Long) tableDetails.get("report_id");

      String [] orderByCols = {"TIME_GENERATED"};
      // These go to getSelectWithSubQuery: subCols asks for each SERVER_ID with its
      // MAX(TIME_GENERATED) under the alias TIME_GENERATED, and whereClauseCols names the two
      // columns that link the outer query to it.
      String [] whereClauseCols = {"TIME_GENERATED","SERVER_ID"};
      String [] subCols = {"SERVER_ID", "MAX(TIME_GENERATED) TIME_GENERATED"};
      String serverName = null;
      Long serverId = null;
      // Only servers returned for the "APPLICABLE_ONLY_IF_2010SP1" setting are named and queried.
      ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("APPLICABLE_ONLY_IF_2010SP1",orgId);
      // All of the organization's Servers rows are loaded once and then looked up by id in memory;
      // an id with no row gets no name entry.
      DataObject serverDao = CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,0));
      Row row;
      Criteria cri;
      for(Iterator<Long> iter = serverIds.iterator();iter.hasNext();) {
        Long id = iter.next();
        cri = new Criteria(Column.getColumn("Servers","SERVER_ID"),id,0);
        row = serverDao.getRow("Servers",cri);
        if(row != null){
            serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
        }
      }
      // StringUtil renders the id list as text for an IN filter on SERVER_ID, the limit is 10, and
      // SERVER_ID is also the subquery's group column.
      resultSet = (ArrayList) executeQuery(monitorTable, (String[]) cols.toArray(new String[cols.size()]) ,whereClauseCols ,orderByColName, 10L,StringUtil.getString(serverIds),"SERVER_ID","SERVER_ID",subCols);
      Criteria c = new Criteria(Column.getColumn("DashboardReports","LAYOUT_NAME"),"erp.home.layout.name.cpumemoryusage",0);

      DataObject layoutDao =  CommonUtil.getPersistence().get("DashboardReports",c);
      // The first DashboardReports row for the CPU/memory layout supplies the report id placed in
      // the drill-down link.
      Long layoutRepId = (Long) layoutDao.getRow("DashboardReports").get("REPORT_ID");
      String reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=erp.home.layout.name.cpumemoryusage&selectedTab=monitoring&reportId="+layoutRepId+"&type=Dashboard&init=true";
      dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
      dataModel.put("reportLink", reportLink);
      // Keys are server ids in string form, so the caller can label each result row by its
      // SERVER_ID.
      dataModel.put("objectIdNameMap", serverIdNameMap);
      retVal.add(resultSet);
      retVal.add(columnList);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns [rows, headers] for one server. The headers and disNameValMap are filled together, so
   * each localized label maps to its result column, for example the CPU usage label to
   * CPU_UTILIZATION.
   */
  private ArrayList getServerCpuOrMemoryUsg(Long orgId, JSONObject dataModel, String type) {
    ArrayList retVal = new ArrayList();
    try {
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
      HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
      HashMap<String, String> disNameValMap = new HashMap<String, String>();
      ArrayList resultSet = null;
      ArrayList columnList = new ArrayList();
      String monitorTable = null;
      ArrayList cols = new ArrayList();
      cols.add("SERVER_ID");
      cols.add("TIME_GENERATED");
      String pieChartName = ""; String valueFormat = "";
      if(type.equals("cpuusage")) {
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_processors"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_processors"),"NO_OF_PROCESSORS");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_threads"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_threads"),"NO_OF_THREADS");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_handles"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_handles"),"NO_OF_HANDLES");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cpu_usage"),"CPU_UTILIZATION");
        monitorTable = DashboardUtil.getOriginalTable("CPUUtilizationDetails",orgId);
        cols.add("CPU_UTILIZATION");        cols.add("NO_OF_THREADS");
        cols.add("NO_OF_PROCESSORS");        cols.add("NO_OF_HANDLES");
        pieChartName = rb.getString("erp.monitor.piechart_name_cpu");
      } else if(type.equals("memoryusage")) {
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ram_size"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ram_size"),"RAM_SIZE");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_used_memory"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_used_memory"),"USED_MEMORY");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_available_memory"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_available_memory"),"AVAILABLE_MEMORY");
        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"));
        disNameValMap.put(rb.getString("erp.monitoring.dashboard.columnname.monitoring_memory_usage"),"MEMORY_UTILIZATION");
        monitorTable = DashboardUtil.getOriginalTable("MemoryUtilizationDetails",orgId);
        cols.add("MEMORY_UTILIZATION");cols.add("RAM_SIZE");cols.add("USED_MEMORY");cols.add("AVAILABLE_MEMORY");
        pieChartName = rb.getString("erp.monitor.piechart_name_memory");
        // Only the memory view sets valueFormat, a size-unit label; for CPU it stays an empty
        // string.
        valueFormat = rb.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
      }
      String orderByColName = "TIME_GENERATED";
      String serverName = null;
      Long serverId = null;ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("APPLICABLE_ONLY_IF_2010SP1",orgId);
      // objectId is read as a String. An empty or absent value falls back to the first applicable
      // server, and an empty server list then throws, which the catch turns into an empty result.
      String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
      if(serverIdStr != null && !serverIdStr.equals("")){serverId = Long.parseLong(serverIdStr);}
      else{serverId = serverIds.get(0);}
      DataObject serverDao = CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,0));
      Row row;
      Criteria cri;
      for(Iterator<Long> iter = serverIds.iterator();iter.hasNext();) {
        Long id = iter.next();
        cri = new Criteria(Column.getColumn("Servers","SERVER_ID"),id,0);
        row = serverDao.getRow("Servers",cri);
        if(row != null){ serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME")); }
      }
      // map keys are the string form of the server id
      serverName = serverId != null ? serverIdNameMap.get(serverId.toString()) : null;
      // One row is requested (limit 1), ordered by TIME_GENERATED and filtered on SERVER_ID equal
      // to the chosen id; dataModel is passed along as well.
      resultSet = (ArrayList) DashboardUtil.executeSelectQuery(monitorTable, (String[]) cols.toArray(new String[cols.size()]), orderByColName, "SERVER_ID", serverId , dataModel, 1L,false);
      dataModel.put("objectIdNameMap", serverIdNameMap);
      // objectId is written back as the resolved Long, so the page knows which server was shown
      // even when none was requested.
      dataModel.put("objectName", serverName); dataModel.put("objectId", serverId);
      dataModel.put("disNameValMap", disNameValMap); dataModel.put("pieChartName", pieChartName);
      dataModel.put("valueFormat", valueFormat);
      retVal.add(resultSet);
      retVal.add(columnList);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns up to 20 alerts that belong to enabled alert profiles whose actions fall in the CPU or
   * memory utilization audit categories, limited to the time window in dataModel.
   */
  private ArrayList getCpuAndMemoryAlerts(Long orgId, JSONObject dataModel) {
    ArrayList retVal = new ArrayList();
    try {
    	int[] ctaIds = new int[2];
    	// The category ids are parsed from their string form into the int array used by the
    	// category criterion below.
    	ctaIds[0] = Integer.parseInt(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization").toString());
    	ctaIds[1] = Integer.parseInt(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization").toString());
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlertProfile"));
		sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_NAME"));
		// Joining profiles to action maps keeps only enabled profiles, and joining the action maps
		// to AUDAction lets the category filter apply.
		Criteria cri2 = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"), 0);
		cri2=cri2.and(new Criteria(Column.getColumn("AUDAlertProfile", "IS_ENABLED"), true, 0));
		Join join2 = new Join("AUDAlertProfile", "AUDAlertActionsMap", cri2, 2);
		sq.addJoin(join2); 
		Criteria cri1 = new Criteria(Column.getColumn("AUDAlertActionsMap","ACTION_ID"),Column.getColumn("AUDAction","ACTION_ID"),0); 
		Join join = new Join("AUDAlertActionsMap","AUDAction",cri1,2); 
		sq.addJoin(join);
	
	    Criteria cri = new Criteria(Column.getColumn("AUDAction","CATEGORY_ID"),  ctaIds, 8);
	    sq.setCriteria(cri); 
	    
	    DataObject alertProfileDAO = CommonUtil.getPersistence().get(sq);
	    
	    Row alertProfileRow;
	    Iterator alertProfileIterator;
	    Criteria c = null;
	    // Each matching profile id is OR-ed into one AUDAlerts criterion. With no matching
	    // profile, c stays null, the time filter is skipped and getDashboardAlerts receives null.
	    alertProfileIterator = alertProfileDAO.getRows("AUDAlertProfile");
	    while(alertProfileIterator.hasNext()){
            alertProfileRow = (Row)alertProfileIterator.next();
            if(c != null){
                c = c.or(new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_ID"),(Long)alertProfileRow.get("ALERT_PROFILE_ID"),0));
            }else{
                c = new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_ID"),(Long)alertProfileRow.get("ALERT_PROFILE_ID"),0);
            } 
        }
	  if(c !=null){
		Timestamp FROM = null;
		Timestamp TO = null;
		
		// A named duration takes priority; otherwise fromduration and toduration, given in
		// seconds, must both be present.
		if(dataModel.has("timeduration")){
			FROM = (Timestamp)(TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),"GMT")).get("FROM");
			TO = (Timestamp)(TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),"GMT")).get("TO");
        }
		else if(dataModel.has("fromduration") && dataModel.has("toduration")){
			// Seconds become milliseconds, so "90" gives 90000 ms. Each instant is then formatted
			// in the JVM's default time zone and read back by TimeUtil as local time.
			FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
			TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
			Date date = new Date(FROM.getTime());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			FROM = TimeUtil.getTime(simpleDateFormat.format(date),"Local");
			date = new Date(TO.getTime());
			TO = TimeUtil.getTime(simpleDateFormat.format(date),"Local");
		}
		if(FROM != null){
			dataModel.put("FROM",FROM.toString());
        }
		if(TO != null){
			dataModel.put("TO",TO.toString());
        }   
		// The bounds are read back from dataModel, so when neither input form is given they come
		// from FROM and TO left there earlier. If those keys are absent, getString throws and the
		// result is empty.
		c = c.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("FROM"),4));
		c = c.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("TO"),6));
	  }
	  // 20 caps the number of alerts requested.
	  retVal = DashboardUtil.getDashboardAlerts(orgId, c, 20);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return retVal;
  }
  
  
  /**
   * Builds the SQL text with the configured QueryGenerator, then DashboardUtil.fillDetails runs it
   * with the same column names and returns the rows as a list of Hashtables.
   */
  private ArrayList<Hashtable<String, Object>> executeQuery(String tableName, String[] cols, String[] whereClauseCols,String orderByColName,  Long limit,String inOperatorVal,String inOperatorcol, String subGroupcol,String[] subcols) throws JSONException {
      QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
      String dbQuery = qr.getSelectWithSubQuery(tableName, cols, whereClauseCols, orderByColName, limit,inOperatorVal,inOperatorcol,subGroupcol,subcols);
      return DashboardUtil.fillDetails(dbQuery, cols);
}
  
}
