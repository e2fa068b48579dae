/*
 * Reads and maintains audit report configurations (AUDReportConfig rows joined to Reports) for
 * listing, detail, enable/disable and deletion, and builds the cmdlet-parameter and selected-input
 * JSON for a configuration. Category lookups against AUDCategories keep a row only when its
 * SUPPORTED_VERSION is NOT_APPLICABLE or AuditCategoryHandler.checkCanShowReport accepts it for
 * the organisation. The surviving category ids feed getMonitorsList, which filters, sorts and
 * pages the configurations and adds schedule, dependency-status and last-gathered details to each
 * one. Deletion starts with a soft delete that sets DELETED, and only then removes schedules,
 * archive tables, bookmarks and registrations; getReportConfigDO does not filter on DELETED, so
 * those later steps can still read the row. Most methods catch Exception, print it and return a
 * default such as 1L, 0L, false or an empty or partly filled JSON value.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.monitor.MonitorManager;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers; the class holds no fields, so nothing is kept between calls.
 */
public class AuditReportConfigView 
{
	/**
	 * Walks all categories in ascending PRIORITY_ID order and returns the CATEGORY_ID of the first
	 * one the organisation may see. A SUPPORTED_VERSION of NOT_APPLICABLE always qualifies; any
	 * other value is decided by AuditCategoryHandler.checkCanShowReport. If no row qualifies, or
	 * any step throws (for example on a null SUPPORTED_VERSION), 1L is returned, so callers never
	 * get null even though the signature declares Exception.
	 */
	public static Long getDefaultCategoryId(Long orgId) throws Exception
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			// The ascending sort makes the lowest PRIORITY_ID the first candidate; priorities
			// stored as 3, 1, 2 are tried in the order 1, 2, 3.
			sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"),true));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row>iterator = dataObject.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				Long categoryId = (Long)row.get("CATEGORY_ID");
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId, displayVersion))
				{
					return (Long)row.get("CATEGORY_ID");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 1L;
	}
	/**
	 * Uses the same priority walk and version rule as getDefaultCategoryId, but only over rows
	 * whose CATEGORY_TYPE equals type, and it returns SUB_CATEGORY_ID instead of CATEGORY_ID. The
	 * fallback is again 1L when nothing qualifies or a query throws.
	 */
	public static Long getDefaultSubCategoryId(Long orgId , Long type) throws Exception
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),type,QueryConstants.EQUAL);
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","SUB_CATEGORY_ID","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"),true));
			sq.setCriteria(crit);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row>iterator = dataObject.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId, displayVersion))
				{
					return (Long)row.get("SUB_CATEGORY_ID");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 1L;
	}
	/**
	 * Takes no organisation and returns the SUB_CATEGORY_ID of the first row of the given
	 * CATEGORY_TYPE in priority order, with no version check in the choice. An empty result or any
	 * exception yields 1L.
	 */
	public static Long getDefaultSubCategoryId(Long type) throws Exception
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),type,QueryConstants.EQUAL);
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","SUB_CATEGORY_ID","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"),true));
			sq.setCriteria(crit);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row>iterator = dataObject.getRows("AUDCategories");
			if(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				return (Long)row.get("SUB_CATEGORY_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 1L;
	}
	/**
	 * Lists configurations for several sub-categories at once. AUDCategories rows are kept when
	 * SUB_CATEGORY_ID is in categoryIds, CATEGORY_ID is in delegatedCategories, and the version
	 * rule passes for organizationId; their CATEGORY_IDs then go to getMonitorsList.
	 * delegatedCategories must be non-null. Any exception is only logged through EmpUtil.emplog
	 * and the empty array is returned.
	 */
	public static JSONArray getAllMonitorsList(Long organizationId,Long[] categoryIds, HashMap addnParamsMap,ArrayList delegatedCategories)
	{
		JSONArray monitorsList = new JSONArray();
		try 
		{        
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), categoryIds,QueryConstants.IN);
			// Both IN conditions must hold, so a sub-category listed in categoryIds contributes
			// nothing unless its CATEGORY_ID also appears in delegatedCategories.
			crit = crit.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
			DataObject dao = CommonUtil.getPersistenceLite().get("AUDCategories", crit);
			ArrayList<Long>subCategoryIdList = new ArrayList<Long>();
			Iterator<Row>iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				// Holds CATEGORY_ID, the value that getMonitorsList matches against
				// AUDReportConfig.CATEGORY_ID.
				Long subCatId = (Long)row.get("CATEGORY_ID");
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(organizationId, displayVersion))
				{
					subCategoryIdList.add(subCatId);
				}
			}
			monitorsList = getMonitorsList(organizationId,subCategoryIdList,addnParamsMap);
		}
		catch(Exception ex)
		{
			EmpUtil.emplog(2, "AuditReportConfigView::GetAllMonitorsList - Exception");
		}
		return monitorsList;
	}

	/**
	 * Single sub-category form of the overload above, with the same delegation and version
	 * filtering. Failures print a stack trace and return the array as it stands, which is still
	 * empty because getMonitorsList is the last step.
	 */
	public static JSONArray getAllMonitorsList(Long organizationId,Long categoryId, HashMap addnParamsMap,ArrayList delegatedCategories)
	{
		JSONArray monitorsList = new JSONArray();
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
			DataObject dao = CommonUtil.getPersistenceLite().get("AUDCategories", crit);
			ArrayList<Long>subCategoryIdList = new ArrayList<Long>();
			Iterator<Row>iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				Long subCatId = (Long)row.get("CATEGORY_ID");
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(organizationId, displayVersion))
				{
					subCategoryIdList.add(subCatId);
				}
			}
			monitorsList = getMonitorsList(organizationId,subCategoryIdList,addnParamsMap);
			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return monitorsList;
	}
	
	/**
	 * Collects every category whose PARENT_CATEGORY_ID equals categoryId and lists their
	 * configurations. Unlike getAllMonitorsList, it applies no version or delegation filtering,
	 * and it reads through getPersistence() rather than the lite accessor.
	 */
	public static JSONArray getReportMonitorsList(Long organizationId,Long categoryId, HashMap addnParamsMap)
	{
		JSONArray monitorsList = new JSONArray();
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories", crit);
			ArrayList<Long>subCategoryIdList = new ArrayList<Long>();
			Iterator<Row>iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				Long subCatId = (Long)row.get("CATEGORY_ID");
				subCategoryIdList.add(subCatId);
			}
			monitorsList = getMonitorsList(organizationId,subCategoryIdList,addnParamsMap);
			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return monitorsList;
	}
	
	/**
	 * Returns true as soon as any AUDCategories row with this SUB_CATEGORY_ID passes the
	 * NOT_APPLICABLE-or-checkCanShowReport rule for orgId. No rows, no visible row, or an
	 * exception all give false.
	 */
	public static boolean checkIfSupported(Long categoryId ,Long orgId)
	{
		boolean retVal = false;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories", crit);
			ArrayList<Long>subCategoryIdList = new ArrayList<Long>();
			Iterator<Row>iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				Long subCatId = (Long)row.get("CATEGORY_ID");
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId, displayVersion))
				{
					return true;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Lists the configurations of organizationId that have DELETED false and a CATEGORY_ID in
	 * categoryIdList, one JSON object per joined Reports row. addnParamsMap, when given, may
	 * carry: showFilter (Enabled or Disabled; any other value means no filter); scheduleName
	 * (substring match on REPORT_NAME); sortColumn and sortOrder; and startValue with range for
	 * paging. When paging is used, the unpaged total is written back into the map as
	 * reportRowsCount. An exception stops the loop, and the objects already built are returned.
	 */
	public static JSONArray getMonitorsList(Long organizationId,ArrayList<Long>categoryIdList, HashMap addnParamsMap)
	{
		JSONArray monitorsList = new JSONArray();
		// Descending is the default, and only an explicit ASC sortOrder flips it, so a call with a
		// null map lists the most recently modified configuration first.
		boolean isAscending = false;
		try 
		{    
	        
	     
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("Reports"));
			// These conditions name AUDReportConfig columns although the query is rooted at
			// Reports; the inner join added below brings that table into the query.
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), organizationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), categoryIdList.toArray(), QueryConstants.IN));
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			if(addnParamsMap != null && addnParamsMap.containsKey("showFilter")){
				if(addnParamsMap.get("showFilter").toString().equalsIgnoreCase("Enabled")){
					criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"),Boolean.TRUE, QueryConstants.EQUAL));
				} 
				else if(addnParamsMap.get("showFilter").toString().equalsIgnoreCase("Disabled")) {
					criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"),Boolean.FALSE, QueryConstants.EQUAL));
				}
			}
			if (addnParamsMap != null && addnParamsMap.containsKey("scheduleName") && addnParamsMap.get("scheduleName") != null) {
				   String scheduleName = (addnParamsMap.get("scheduleName")).toString();
				  criteria = criteria.and(new Criteria(Column.getColumn("Reports", "REPORT_NAME"),scheduleName, QueryConstants.CONTAINS));
				}
			
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID", "ReportId"));
			String[] configColList = {"IS_SCHEDULED","IS_SCHEDULE_ENABLED","SCHEDULE_ID","IS_ENABLED","REPORT_CONFIG_ID","CREATED_TIME","MODIFIED_TIME","GATHERING_INTERVAL","ARCHIVE_POLICY_ID","IS_DEFAULT","CATEGORY_ID"};
			query.addSelectColumns(DBUtil.getSelectColumnList("AUDReportConfig", configColList));
			query.addSelectColumn(Column.getColumn("Reports", "*"));
			Join join = new Join("Reports", "AUDReportConfig", new String[]{"REPORT_ID"}, new String []{"REPORT_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			SortColumn sortcolumn = null;
			// With no map the list is sorted by MODIFIED_TIME. A non-null map must carry both
			// sortColumn and sortOrder, because both strings are dereferenced here.
			if(addnParamsMap == null){
				sortcolumn = new SortColumn(Column.getColumn("AUDReportConfig", "MODIFIED_TIME"),isAscending);
			}else
			{
				String tableName = "AUDReportConfig";
				String sColumn = (String)addnParamsMap.get("sortColumn");
				String sOrder = (String)addnParamsMap.get("sortOrder");
				if(sOrder.equalsIgnoreCase("ASC"))
				{
					isAscending = true;
				}
				// REPORT_NAME is resolved in Reports; every other sortColumn is resolved against
				// AUDReportConfig.
				if(sColumn.equalsIgnoreCase("REPORT_NAME")) {
					tableName = "Reports";
				}
				sortcolumn = new SortColumn(Column.getColumn(tableName,sColumn),isAscending);
			}
			query.addSortColumn(sortcolumn);
			
			// The full query runs once without a range only to count AUDReportConfig rows. The
			// count is taken before setRange, so it covers every match: 57 matches with a range of
			// 10 still report 57 while only 10 rows are fetched below.
			int rowCount = CommonUtil.getPersistenceLite().get(query).size("AUDReportConfig");
			if (addnParamsMap != null && addnParamsMap.containsKey("startValue") && addnParamsMap.containsKey("range")) {
				// startValue and range are cast to Integer, so they must be stored as Integer
				// objects; any other type throws before any row is built, and the empty array is
				// returned.
				int fromIndex = (Integer) addnParamsMap.get("startValue");
				int range = (Integer) addnParamsMap.get("range");
				addnParamsMap.put("reportRowsCount", rowCount);
				query.setRange(new Range(fromIndex, range));
			}
			DataObject monitorsListDO = CommonUtil.getPersistenceLite().get(query);
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			// Iterates the Reports rows and finds each one's AUDReportConfig row by REPORT_ID
			// inside the same DataObject, so no extra query is needed for the configuration
			// columns.
			Iterator iterator = monitorsListDO.getRows("Reports");
			while(iterator.hasNext()){
				Row monitorRow = (Row)iterator.next();
				JSONObject monitorMap = new JSONObject();
				
				Criteria c=new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),monitorRow.get("REPORT_ID"),QueryConstants.EQUAL);
				Row row = monitorsListDO.getRow("AUDReportConfig", c);
				List columnList = monitorRow.getColumns();
				// Every Reports column is copied. REPORT_NAME is replaced by the localized TITLE
				// via ScheduledDetails.getString. DESCRIPTION is used as a resource key, so a key
				// missing from the bundle throws MissingResourceException and ends the whole
				// listing.
				for (Object object : columnList) {
					if(((String) object).equals("REPORT_NAME")) {
						monitorMap.put(object.toString(), ScheduledDetails.getString(rb,(String)monitorRow.get("TITLE")));
					} else if(((String) object).equals("DESCRIPTION")) {
						monitorMap.put(object.toString(), rb.getString((String)monitorRow.get(object.toString())));
					} else {
						monitorMap.put(object.toString(), monitorRow.get(object.toString()));
					}
				}
				
				monitorMap.put("REPORT_CONFIG_ID",row.get("REPORT_CONFIG_ID"));		
				monitorMap.put("IS_SCHEDULED",row.get("IS_SCHEDULED"));
				monitorMap.put("SCHEDULE_ID",row.get("SCHEDULE_ID"));
				// IS_SCHEDULED is unboxed directly, so it must be non-null. Only scheduled
				// configurations receive scheduleTimeDetails from AuditReportScheduler.
				if((Boolean)row.get("IS_SCHEDULED"))
				{
					monitorMap.put("scheduleTimeDetails", AuditReportScheduler.getScheduleTimeDetails((Long)row.get("SCHEDULE_ID")));
				}
				// Times are stored as epoch milliseconds. The formatted createdTime and
				// modifiedTime are added only when the value is present, while the raw
				// CREATED_TIME and MODIFIED_TIME are copied in every case.
				if( row.get("CREATED_TIME") != null){
					monitorMap.put("createdTime", TimeUtil.getSimpleDateFormat(new Date((Long)row.get("CREATED_TIME"))));
				}
				if( row.get("MODIFIED_TIME") != null){
					monitorMap.put("modifiedTime", TimeUtil.getSimpleDateFormat(new Date((Long)row.get("MODIFIED_TIME"))));
				}
				monitorMap.put("CREATED_TIME",row.get("CREATED_TIME"));
				monitorMap.put("MODIFIED_TIME",row.get("MODIFIED_TIME"));		
				// GATHERING_INTERVAL is shown with the mins, hours or days label using integer
				// division. For example, 45 gives 45 with the mins label, 100 gives 1 hours, 1440
				// gives 24 hours, 2880 gives 2 days, and 3000 also gives 2 days. A null interval
				// means null is put, and org.json's put with null removes the key.
				Long timePeriod = (Long)row.get("GATHERING_INTERVAL");
				String gatheringInterval = null;
				if(timePeriod != null){
					if(timePeriod <= 1440){
						Long hourPeriod = timePeriod/60;
						if(hourPeriod == 0){
							gatheringInterval = timePeriod+" "+rb.getString("erp.admin.taskScheduling.text_for_time_mins");
						}else {
							gatheringInterval = hourPeriod+" "+rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_hours_text");
						}
					}else{
						Long period = timePeriod/1440;
						gatheringInterval = period+" "+rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days");
					}
				}
				monitorMap.put("GATHERING_INTERVAL",gatheringInterval);	
				monitorMap.put("IS_ENABLED",row.get("IS_ENABLED"));	
				monitorMap.put("IS_SCHEDULE_ENABLED",row.get("IS_SCHEDULE_ENABLED"));	
				monitorMap.put("IS_DEFAULT",row.get("IS_DEFAULT"));
				// Reports is read again by REPORT_ID to get DEPENDENCY, HANDLER and
				// TASK_DEPENDENCY. A null DEPENDENCY raises NullPointerException in the inner try,
				// which catches only DependencyException, so it ends the whole listing.
				Criteria dependencyCrt = new Criteria(Column.getColumn("Reports", "REPORT_ID"),row.get("REPORT_ID"), QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistenceLite().get("Reports", dependencyCrt);
				String dependency = (String)dobj.getFirstRow("Reports").get("DEPENDENCY");
				monitorMap.put("DEPENDENCY",dependency);
				monitorMap.put("HANDLER",(String)dobj.getFirstRow("Reports").get("HANDLER"));
				monitorMap.put("TASK_DEPENDENCY",(String)dobj.getFirstRow("Reports").get("TASK_DEPENDENCY"));
				
			    try
				{
					// Only these four dependency kinds get a live check. The handler reports a
					// problem by throwing DependencyException, so reaching the next statement
					// means success, recorded as the erp.audit.Success text with severity 2. Every
					// other dependency is reported as success without a check.
					if(dependency.equals("CLIENT_ACCESS") || dependency.equals("DAG_EXCHANGE") || dependency.equals("MONITOR_POWERSHELL") || dependency.equals("MONITOR_STORAGE")) 
					{
						HashMap typeIdMap = new HashMap();
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);
						typeIdMap.put("ARCHIVE_ID", (Long)row.get("ARCHIVE_POLICY_ID"));
						typeIdMap.put("REPORT_CONFIG_ID", row.get("REPORT_CONFIG_ID"));
						typeIdMap.put("CATEGORY_ID",row.get("CATEGORY_ID"));
						handler.checkStatus(organizationId, typeIdMap);
					} 
					monitorMap.put("ERROR_MESSAGE",rb.getString("erp.audit.Success"));
					monitorMap.put("ERROR_MESSAGE_SEVERITY",2);
				}
				catch(DependencyException e)
				{
					    // The exception's message, severity and type become the row's error
					    // fields. When the message contains the remote-server error phrase, the
					    // servers that DependencyDBHandler lists for MONITOR_AUDIT_PS are joined
					    // with commas and appended directly to the message, so servers s1 and s2
					    // add s1,s2 to the end of the text.
					    String message = e.getMessage();
					    if(message != null && message.contains("Remote Powershell Error for server"))
					    {
					    	String dependencyType = "MONITOR_AUDIT_PS";
							ArrayList<String> errorServerList = DependencyDBHandler.geterrorServerList(organizationId, dependencyType,"monitor");
							String errServers = "";
							if(errorServerList.size()!=0)
							{
								Iterator<String> it = errorServerList.iterator();
								while (it.hasNext())
								{
									errServers += it.next();
									if (it.hasNext())
									{
										errServers += ",";
									}
								}
							}
							message += errServers;
					    }
					    monitorMap.put("ERROR_MESSAGE",message);
						monitorMap.put("ERROR_MESSAGE_SEVERITY",e.getSeverity());
						monitorMap.put("ERROR_MESSAGE_TYPE",e.getType());
				}
				// Keeps the first 16 characters of the shifted Timestamp string, which is the
				// yyyy-mm-dd hh:mm prefix of its yyyy-mm-dd hh:mm:ss.f form. An empty result from
				// getLastGatheredTime is shown as -.
				String lastGatheredTime = getLastGatheredTime((Long)row.get("REPORT_CONFIG_ID"));
			     if (lastGatheredTime!= null && !lastGatheredTime.equals("")) {
			    	 monitorMap.put("GATHERED_TIME", lastGatheredTime.substring(0, 16));
			        }
			     else {
			            monitorMap.put("GATHERED_TIME", "-");
			        }
				monitorsList.put(monitorMap);
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return monitorsList;
	}

	/**
	 * Returns the latest non-null LAST_READ_TIME among the configuration's monitor rows, shifted
	 * to the user's TIMEZONE setting. It returns an empty string when there is no such value or
	 * anything throws.
	 */
	private static String getLastGatheredTime(Long reportConfigId) {
		String retVal = "";
		try{
			SortColumn sCol = new SortColumn(Column.getColumn("PowerShellMonitor", "LAST_READ_TIME"), false);
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
			DataObject monitorDataObject = CommonUtil.getPersistenceLite().get("PowerShellMonitor", criteria);
			// Rows are sorted in memory by LAST_READ_TIME descending, so the first non-null value
			// reached is the latest one.
			monitorDataObject.sortRows("PowerShellMonitor", new SortColumn[] {sCol});
			for (Iterator itr = monitorDataObject.getRows("PowerShellMonitor"); itr.hasNext();) {
				Row row = (Row)itr.next();
				if(row.get("LAST_READ_TIME") != null)
				{
					retVal = row.get("LAST_READ_TIME").toString();
					Calendar cal = Calendar.getInstance();
					// The parsed time is moved by the user zone's offset from TimeUtil.getOffset
					// minus the server calendar's zone-plus-DST offset. For example, a server at
					// +1h and a user zone at +5h30 give a net shift of +4h30, so 10:00 becomes
					// 14:30.
					int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
					int rawOffset = TimeUtil.getOffset(timeZone);
					Timestamp ts = TimeUtil.getTimeStamp(retVal, "yyyy-MM-dd HH:mm:ss");
			        Long time = ts.getTime() - offset + rawOffset;
			        ts = new Timestamp(time);
			        retVal = ts.toString();
			        return retVal;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}


	/**
	 * Gathers the data for one configuration with DELETED false into a single map. It holds every
	 * AUDReportConfig column keyed by column name, and selectedActionsList with the ACTION_IDs
	 * from AUDMonitorActionsMap. It also holds the localized report name and raw description from
	 * Reports, and availableActionsList with every action of the category flagged. Any exception
	 * returns the map as filled so far.
	 */
	public static HashMap getMonitorDetails(Long monitorId)
	{
		HashMap monitorMap = new HashMap();
		ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),monitorId, QueryConstants.EQUAL);
			// getMonitorDO adds the DELETED false condition and left-joins the actions table, so a
			// configuration with no actions still yields its row and an empty selectedActionsList.
			DataObject monitorDataObject = getMonitorDO(criteria);			
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			List columnList = monitorRow.getColumns();
			for (Object object : columnList) 
			{
				monitorMap.put(object, monitorRow.get(object.toString()));
			}
			ArrayList actionsList = new ArrayList();
			Iterator actionIterator = monitorDataObject.getRows("AUDMonitorActionsMap");
			while(actionIterator.hasNext())
			{
				Row actionRow = (Row)actionIterator.next(); 
				actionsList.add(actionRow.get("ACTION_ID"));
			}
			monitorMap.put("selectedActionsList",actionsList);
			
			// The Reports columns come from getReportConfigDO, which joins AUDReportConfig to
			// Reports for the same REPORT_CONFIG_ID.
			DataObject reportConfigDO = getReportConfigDO(monitorId);
			Row reportRow = reportConfigDO.getRow("Reports");
			monitorMap.put("REPORT_NAME",ScheduledDetails.getString(rb,(String) reportRow.get("TITLE")));
			monitorMap.put("REPORT_DESCRIPTION",reportRow.get("DESCRIPTION"));
			
			//getting the available actions
			ArrayList availableActionsList = AuditCategoryHandler.getInstance().getActionsForCategory((Long)monitorMap.get("CATEGORY_ID"));
			ArrayList availableActionsLists = new ArrayList();
			// Each action entry returned for the category gets actionChecked set to checked when
			// its ACTION_ID is among the monitor's mapped actions, and to an empty string
			// otherwise.
			for(int i=0;i<availableActionsList.size();i++){
				Hashtable actionsTable = (Hashtable)availableActionsList.get(i);
				Long actId = (Long)actionsTable.get("ACTION_ID");
				if(actionsList.contains(actId)){
					actionsTable.put("actionChecked", "checked");
				}else{
					actionsTable.put("actionChecked", "");
				}
				availableActionsLists.add(actionsTable);
			}			
			monitorMap.put("availableActionsList",availableActionsLists);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return monitorMap;
	}
	
	/**
	 * Switches a configuration on when action is exactly Enable, and off for any other non-null
	 * value; a null action does nothing. The schedule, MonitorManager and MonitoringManager are
	 * switched before the IS_ENABLED and MODIFIED_TIME update is written. If that update throws,
	 * the earlier switches stay in effect while the row keeps its old flag.
	 */
	public static void enableDisableReport(Long monitorId, String action)
	{
		try 
		{
			if(action !=null)
			{
				Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
				UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
				DataObject reportConfigDO = getReportConfigDO(monitorId);
				Row reportRow = reportConfigDO.getRow("AUDReportConfig");
				Long scheduleID = (Long)reportRow.get("SCHEDULE_ID");
				if(action.equals("Enable"))
				{
					if(scheduleID != null){
						// A schedule is toggled only when the configuration has a SCHEDULE_ID;
						// both the enable and the disable call pass false as the second argument.
						AuditReportScheduler.enableSchedule(scheduleID, false);
					}
					updateQuery.setUpdateColumn("IS_ENABLED", true);
					MonitorManager.getInstance().setEnabledDisabled(monitorId, true);
					MonitoringManager.getInstance().setEnabledDisabled(monitorId, true);
				}
				else
				{
					if(scheduleID != null){
						AuditReportScheduler.disableSchedule(scheduleID, false);
					}
					updateQuery.setUpdateColumn("IS_ENABLED", false);
					MonitorManager.getInstance().setEnabledDisabled(monitorId, false);
					MonitoringManager.getInstance().setEnabledDisabled(monitorId, false);
				}
				updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
				updateQuery.setCriteria(crit);
				CommonUtil.getPersistence().update(updateQuery);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Removes a configuration. It is soft-deleted first (DELETED true, MODIFIED_TIME now); its
	 * schedule is then disabled if disableSchedule is set and the row is scheduled, and its
	 * dashboard containers are removed. For category type 2 it also deletes the custom task
	 * schedule, every report schedule (each written to the HDT audit), the archive table with its
	 * ArchivePolicy and ERP_METATABLE rows, any bookmark, and the Reports row. For every type, the
	 * cmdlet parameter map is cleared and the monitor is deregistered. An exception stops the
	 * remaining steps, and steps already done are not undone here.
	 */
	public static void deleteMonitor(Long monitorId,boolean disableSchedule)
	{
		try 
		{   
			JSONObject action = new JSONObject();
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("DELETED", true);
			updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);

			// The row is read after the soft delete. This works because getReportConfigDO does not
			// filter on DELETED, whereas getMonitorDO would no longer return it.
			DataObject reportConfigDO = getReportConfigDO(monitorId);
			Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
			Row reportRow = reportConfigDO.getRow("Reports");
			if(disableSchedule)
			{
				if((Boolean)reportConfigRow.get("IS_SCHEDULED")) 
				{
					ScheduleStatus.disableSchedule((Long)reportConfigRow.get("SCHEDULE_ID"));
				}
			}
			Long categoryId = (Long) reportConfigRow.get("CATEGORY_ID");
		    Category catObj = (Category) AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			Long reportId = (Long)reportConfigRow.get("REPORT_ID");
			/** Delete reference of report id from cv container table **/
			DashboardUtil.deleteContainersOnCvDelete(ReportAPI.getCvId(reportId));
			
	        	if ( catType.equals("2") )
	        	{
	        	  Long customtaskscheduleid = (Long)reportConfigRow.get("TASK_SCHEDULE");
	        	  if(customtaskscheduleid != null){
	        		  ScheduleHandler.deleteSchedule(customtaskscheduleid);
					}
	     
	        	  // For each schedule, the audit activity is built by deletescheduleaudit, which
	        	  // looks up the schedule's name and organisation by id, before
	        	  // ReportSchedulerList.deleteSchedule runs for that id. The activity is then
	        	  // handed to HDTAuditHandler.updateHDDAudit.
	        	  ArrayList<Long> scheduleIDs = ReportSchedulerView.getScheduleIdList(reportId,true);
	        	  if(scheduleIDs != null && !scheduleIDs.isEmpty()){
	           	       for(int i=0; i<scheduleIDs.size();i++){
	             		action=deletescheduleaudit(scheduleIDs.get(i));
	             		ReportSchedulerList.deleteSchedule(scheduleIDs.get(i));
	             	   	HDTAuditHandler.updateHDDAudit(action,false);
	           	      }
	                 }
	              
	        	  catObj.getName();
				Long arcPolicyId = (Long)reportConfigRow.get("ARCHIVE_POLICY_ID");
				// When ARCHIVE_POLICY_ID is set, the table named by
				// AuditCategoryHandler.getTableName for the report is dropped. The ArchivePolicy
				// row and the ERP_METATABLE entry with that table name are deleted with it.
				if(arcPolicyId != null){
					String tableName = AuditCategoryHandler.getTableName(reportId);
	        		CommonUtil.getPersistence().dropTable(tableName);
					Criteria delArcCri = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcPolicyId, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
					
					delArcCri = new Criteria(Column.getColumn("ERP_METATABLE", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
				}
				if(MyFavRepHandler.isBookmarked(reportId.toString())){
					MyFavRepHandler.deleteReport(reportId.toString());
				}
				CommonUtil.getPersistence().delete(reportRow);
				
	        	}
			// These two steps run for every category type, after any type 2 clean-up.
			deleteMonitorCmdletParamMap(monitorId);
			
			AuditMonitorProcessor.deleteRegiesteredMonitor(monitorId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds, without saving it, the HDT audit activity for a schedule removed along with its
	 * custom report. It uses category ACTIVITY_SCHEDULED and type DELETE_ACTIVITY, the schedule's
	 * organisation id as read for ReportScheduler, the schedule name as MESSAGE, and a localized
	 * status text. Lookup failures propagate to the caller.
	 */
	public static JSONObject deletescheduleaudit(Long scheduleID) throws Exception
	{
		 ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		JSONObject activity=new JSONObject();	        
	        String status=rb.getString("erp.admin.reportscheduling.schedule_deleted_because_of_customreport_deleteion_text");
	        String scheduleName=ScheduleUtil.getScheduleName(scheduleID);
	        String orgId=ScheduleUtil.getScheduleOrgId(scheduleID,"ReportScheduler");
	        activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_SCHEDULED);
	        activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
	        activity.put("ORGANIZATION_ID",orgId);
	        activity.put("MESSAGE", scheduleName);
	        activity.put("STATUS",status );
	        return activity;
	}

	/**
	 * Retires the configuration of a custom report that newReportId takes over, starting with the
	 * same soft delete as deleteMonitor. For category type 2 it deletes the task schedule, and
	 * deletes the report's schedules only when newReportId is 0. In every case it moves the
	 * ReportSchedulerMapping, ReportSchedulerInput and ReportSchedMultiInput rows from oldReportId
	 * to newReportId. The archive table, bookmark and Reports row of the configuration's own
	 * REPORT_ID are then removed, and the monitor is deregistered for every type.
	 */
	public static void processoldCustomReport(Long monitorId,Long newReportId, Long oldReportId)
	{
		try 
		{   
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("DELETED", true);
			updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);

			DataObject reportConfigDO = getReportConfigDO(monitorId);
			Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
			Row reportRow = reportConfigDO.getRow("Reports");

			Long categoryId = (Long) reportConfigRow.get("CATEGORY_ID");
			Category catObj = (Category) AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();

			if ( catType.equals("2") ) {

				
				Long customtaskscheduleid = (Long)reportConfigRow.get("TASK_SCHEDULE");
			    Long reportId = (Long)reportConfigRow.get("REPORT_ID");
				if(customtaskscheduleid != null){
					ScheduleHandler.deleteSchedule(customtaskscheduleid);
				}
					

				ArrayList<Long> scheduleIDs = ReportSchedulerView.getScheduleIdList(reportId,false);
				if(scheduleIDs != null && !scheduleIDs.isEmpty()){
					for(int i=0; i<scheduleIDs.size();i++){
						// newReportId is unboxed for this comparison, so it must be non-null. With
						// 0 the schedules are deleted; with any other value they are kept and
						// repointed below.
						if(newReportId==0){
							ReportSchedulerList.deleteSchedule(scheduleIDs.get(i));
						}
								
					}
				}
					
					
					// Repointing uses the oldReportId passed in by the caller, while the clean-up
					// around it uses the REPORT_ID stored on the configuration row.
					Criteria sccrit = new Criteria(Column.getColumn("ReportSchedulerMapping","REPORT_ID"),oldReportId,QueryConstants.EQUAL);
					UpdateQuery updateReportSchedulerMapping =new UpdateQueryImpl("ReportSchedulerMapping");
					updateReportSchedulerMapping.setCriteria(sccrit);
					updateReportSchedulerMapping.setUpdateColumn("REPORT_ID",newReportId);
					CommonUtil.getPersistence().update(updateReportSchedulerMapping);
					   
					Criteria scinput = new Criteria(Column.getColumn("ReportSchedulerInput","REPORT_ID"),oldReportId,QueryConstants.EQUAL);
					UpdateQuery updateReportSchedulerInput =new UpdateQueryImpl("ReportSchedulerInput");
					updateReportSchedulerInput.setCriteria(scinput);
					updateReportSchedulerInput.setUpdateColumn("REPORT_ID",newReportId);
					CommonUtil.getPersistence().update(updateReportSchedulerInput);
					   
					Criteria  schmultiinput = new Criteria(Column.getColumn("ReportSchedMultiInput","REPORT_ID"),oldReportId,QueryConstants.EQUAL);
					UpdateQuery updateReportSchedMultiInput =new UpdateQueryImpl("ReportSchedMultiInput");
					updateReportSchedMultiInput.setCriteria(schmultiinput);
					updateReportSchedMultiInput.setUpdateColumn("REPORT_ID",newReportId);
					CommonUtil.getPersistence().update(updateReportSchedMultiInput);
					

				   String catName =	catObj.getName();
					 
				Long arcPolicyId = (Long)reportConfigRow.get("ARCHIVE_POLICY_ID");
				// For categories whose name, lower-cased, starts with the room_usage monitor key,
				// the archive table, the ArchivePolicy row and the ERP_METATABLE row are all kept.
				if(arcPolicyId != null && !catName.toLowerCase().startsWith("erp.audit.audmonitor.monitor_name.room_usage"))
				{
					String tableName = AuditCategoryHandler.getTableName(reportId);
					CommonUtil.getPersistence().dropTable(tableName);
					Criteria delArcCri = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcPolicyId, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
					
					delArcCri = new Criteria(Column.getColumn("ERP_METATABLE", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
				}
				if(MyFavRepHandler.isBookmarked(reportId.toString())){
					MyFavRepHandler.deleteReport(reportId.toString());
				}
				CommonUtil.getPersistence().delete(reportRow);
					
			  }
			 AuditMonitorProcessor.deleteRegiesteredMonitor(monitorId);
		     }catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns REPORT_CONFIG_ID of the configuration with DELETED false for reportId, or 0 when the
	 * lookup throws. getScheduleId, getIsScheduled, getOrgId, getReportId and getOrganizationId
	 * follow the same pattern, each keyed by REPORT_ID or REPORT_CONFIG_ID with a 0, "0" or false
	 * default.
	 */
	public static Long getReportConfigId(Long reportId) {
		Long repConf = 0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			repConf = (Long) monitorRow.get("REPORT_CONFIG_ID");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return repConf;
	}
	
	/**
	 * A configuration without a schedule returns null rather than 0, since the column value
	 * replaces the default.
	 */
	public static Long getScheduleId(Long reportId) {
		Long scheduleId = 0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			scheduleId = (Long) monitorRow.get("SCHEDULE_ID");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return scheduleId;
	}
	
	/**
	 * IS_SCHEDULED is unboxed on assignment, so a null column value goes down the exception path
	 * and the result is false.
	 */
	public static boolean getIsScheduled(Long reportId) {
		boolean isScheduled = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			isScheduled = (Boolean) monitorRow.get("IS_SCHEDULED");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return isScheduled;
	}
	
	/**
	 * Returns ORG_ID as a string, or "0" when the lookup throws.
	 */
	public static String getOrgId(Long reportId) {
		Long orgId = 0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			orgId = (Long) monitorRow.get("ORG_ID");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return orgId.toString();
	}
	
	/**
	 * Reports true unless a row with this REPORT_CONFIG_ID and DELETED false exists, so unknown
	 * ids and lookup failures also count as deleted.
	 */
	public static boolean isReportDeleted(Long reportConfigId)
	{
		boolean retVal = true;
		try
		{
			Table table = Table.getTable("AUDReportConfig");
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportConfigId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject dataDO = CommonUtil.getPersistence().get("AUDReportConfig", c);
			if(dataDO != null && !dataDO.isEmpty())
			{
				retVal =  false;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Appends DELETED false to the given criteria, or uses it alone when criteria is null. It
	 * fetches AUDReportConfig with AUDMonitorActionsMap as a left join, so configurations without
	 * actions are included.
	 */
	public static DataObject getMonitorDO(Criteria criteria) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		if(criteria == null) {
			criteria = crit;
		} else {
			criteria = criteria.and(crit);
		}
		ArrayList tablesList = new ArrayList();
		tablesList.add("AUDReportConfig");
		tablesList.add("AUDMonitorActionsMap");
		ArrayList leftJoinList = new ArrayList();
		leftJoinList.add("AUDMonitorActionsMap");
		DataObject monitorDataObject = CommonUtil.getPersistence().get(tablesList, leftJoinList, criteria);
		return monitorDataObject;
	}
	
	/**
	 * Fetches one configuration with its Reports row whatever its DELETED flag. deleteMonitor and
	 * processoldCustomReport rely on this, because they read the row after soft-deleting it.
	 */
	public static DataObject getReportConfigDO(Long reportConfigId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
		ArrayList tablesList = new ArrayList();
		tablesList.add("AUDReportConfig");
		tablesList.add("Reports");
		ArrayList leftJoinList = new ArrayList();
		leftJoinList.add("Reports");
		DataObject reportConfigDO = CommonUtil.getPersistence().get(tablesList, leftJoinList, criteria);
		return reportConfigDO;
	}
	
	/**
	 * Uses the same join keyed by Reports.REPORT_ID, again with no DELETED filter, so deleted
	 * configurations of that report can appear in the result.
	 */
	public static DataObject getReportsDO(Long reportId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		ArrayList tablesList = new ArrayList();
		tablesList.add("AUDReportConfig");
		tablesList.add("Reports");
		ArrayList leftJoinList = new ArrayList();
		leftJoinList.add("Reports");
		DataObject reportDO = CommonUtil.getPersistence().get(tablesList, leftJoinList, criteria);
		return reportDO;
	}
	
	/**
	 * Returns the CATEGORY_TYPE of the ReportCategories row as a string, or null when any step
	 * throws.
	 */
	public static String getReportType(String reportCatId) {
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportCategories"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), reportCatId, QueryConstants.EQUAL));
			return CommonUtil.getPersistence().get(selectQuery).getFirstRow("ReportCategories").get("CATEGORY_TYPE").toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Turns the monitor's stored inputs into JSON. InputManager.getMonitorInputs maps each
	 * component name to a map of object class to DataObject, and each component becomes an array
	 * with one getSelectedInputs object per class. For the category named by the mailbox folder
	 * permission key, the text input is added as MailboxFolders. Unlike most methods here,
	 * failures propagate to the caller.
	 */
	public static JSONObject getSelectedList(Long monitorId) throws Exception {
		JSONObject json = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
		Row row =dataObject.getFirstRow("AUDReportConfig");
		Hashtable selectedInputList = InputManager.getMonitorInputs((Long)row.get("INPUT_ID"));
		Iterator itr =selectedInputList.keySet().iterator();
		while(itr.hasNext())
		{
			  String componentName = (String)itr.next();
			  HashMap inputObjectsMap = (HashMap)selectedInputList.get(componentName);
			  Iterator iterator = inputObjectsMap.keySet().iterator();
			  JSONArray objectClassJson = new JSONArray();
			  while(iterator.hasNext())
			  {
				String objectClass = (String)iterator.next();
				objectClassJson.put(getSelectedInputs(objectClass,(DataObject)inputObjectsMap.get(objectClass)));
			  }
			  json.put(componentName, objectClassJson);
		}
		AuditCategoryHandler.getInstance();
		Long categoryId = AuditCategoryHandler.getCategoryIdFromMonitorId(monitorId);
		AuditCategoryHandler.getInstance();
		if(AuditCategoryHandler.getAUDCategoryName(categoryId).equalsIgnoreCase("erp.audit.action_name.admin_audit_log.mailbox_folder_permission_changes")){
		Long inputID=AuditCategoryHandler.getinputid(monitorId);
		Long inputDataId=AuditCategoryHandler.getinputdataid(inputID,13L);
		String folderString=CustomReport.getTextInputs(inputDataId);
		json.put("MailboxFolders", folderString);
	    }
		return json;
	}
	
	/**
	 * Builds type, selectedIDs and selectedValues for one object class from the input table named
	 * in the class details, reading column positions 2 and 3 of each row. When
	 * ERP.CONTENT_SEARCH_LIMIT is set and not -1, going past it returns both arrays empty rather
	 * than a shortened list. For example, with a limit of 3, four rows give empty arrays at the
	 * fourth row while three rows come back in full. With the property absent or -1 every row is
	 * returned, and a non-numeric value ends in the catch with an empty object.
	 */
	private static JSONObject getSelectedInputs(String objectClass,DataObject dataObject) {
		JSONObject json = new JSONObject();
		JSONArray selectedIDs = new JSONArray();
		JSONArray selectedValues = new JSONArray();
		try{
			HashMap tableDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
			String inputTableName = (String)tableDetails.get("inputTable");
			int selectedIDCount;
			String contentSearchLimit=CommonUtil.getCustomProp("ERP.CONTENT_SEARCH_LIMIT");
			if(contentSearchLimit!=null && !contentSearchLimit.isEmpty()){
				selectedIDCount=Integer.parseInt(contentSearchLimit);
			}else{
				selectedIDCount = 10;
			}
			int selectedIdCounter = 0;
			Iterator<Row> itr;
			// Mailbox inputs are limited to entries whose joined Mailbox row has DELETED false, so
			// selections pointing at rows marked deleted are left out.
			if(inputTableName.equalsIgnoreCase("MailboxInputs")){
				Criteria criteria = new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL);
				Criteria JoinCriteria = new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),(Column.getColumn(inputTableName,"MAILBOX_ID")),QueryConstants.EQUAL, false);
				Join join = new Join("Mailbox",inputTableName,JoinCriteria,Join.INNER_JOIN);
				itr = dataObject.getRows(inputTableName,criteria,join);
			}else{
				itr = dataObject.getRows(inputTableName);
			}
			while (itr.hasNext())
			{
				Row r =itr.next();
				selectedIDs.put(r.get(2));
				selectedValues.put(r.get(3));
				if(contentSearchLimit!=null && !contentSearchLimit.isEmpty() && Integer.parseInt(contentSearchLimit)!=-1){
					selectedIdCounter = selectedIdCounter + 1;
					if(selectedIdCounter >selectedIDCount){
						json.put("type",objectClass);
						json.put("selectedIDs",new JSONArray());
						json.put("selectedValues",new JSONArray());
						return json;
					}
				}
			}
			json.put("type",objectClass);
			json.put("selectedIDs",selectedIDs);
			json.put("selectedValues",selectedValues);
		}catch (Exception e){
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns REPORT_ID of the configuration with DELETED false as text, or "0" when the lookup
	 * throws.
	 */
	public static String getReportId(Long reportConfigId) {
		Long repConf = 0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),reportConfigId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			repConf = (Long) monitorRow.get("REPORT_ID");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return repConf.toString();
	}

	/**
	 * Maps a CATEGORY_ID to its SUB_CATEGORY_ID as a string. When the lookup throws, the input id
	 * itself is returned, so "42" comes back as "42". A non-numeric catId throws
	 * NumberFormatException before the try.
	 */
	public static String getSubCategoryId(String catId) {
		Long categoryId = Long.parseLong(catId);
		try{
			Criteria crt = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDCategories", crt);
			Row row = dobj.getFirstRow("AUDCategories");
			categoryId = (Long) row.get("SUB_CATEGORY_ID");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return categoryId.toString();
	}
	

	/**
	 * Describes the category's cmdlet parameters as cmdlets and mutExCmdlets. cmdlets maps each
	 * PARAM_ID whose VERSION OrgSettingsUtil.checkSupportedVersion accepts to its name, type,
	 * localized description, IS_APPLIED and a values map. For a new report, IS_APPLIED and the
	 * value flags are the parameter defaults. For an existing monitor, a parameter counts as
	 * applied when it has an AUDMonitorCmdletMap row; listed values start false and the stored
	 * value is added as set. mutExCmdlets maps each kept PARAM_ID to the ids paired with it in
	 * AUDMtExCmdlets.
	 */
	public static JSONObject getCmdletParameters(Long categoryId,Long monitorId, Boolean isNewReport, Long orgId) 
	{
		JSONObject json = new JSONObject();
		try
		{   
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			JSONObject cmds = new JSONObject();
			JSONObject mutExCmds = new JSONObject();
			Criteria cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
			DataObject monitorCmdMapDao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap", cri);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDCmdletParams"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParams", "*"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParamValue", "*"));
			Join join=new Join("AUDCmdletParams","AUDCmdletParamValue",new String[]{"PARAM_ID"},new String[]{"PARAM_ID"}, Join.LEFT_JOIN);
			sql.addJoin(join);
			cri = new Criteria(Column.getColumn("AUDCmdletParams", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null)
			{
				ArrayList<Long>paramIdList = new ArrayList<Long>();
				Iterator<Row>rowIter = dao.getRows("AUDCmdletParams");
				while(rowIter.hasNext())
				{
					Row row = rowIter.next();
					JSONObject paramDetails = new JSONObject();
					String paramVersion = (String)row.get("VERSION");
					if(!OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion))
					{
						continue;
					}
					Long paramId = (Long)row.get("PARAM_ID");
					paramIdList.add(paramId);
					List columnList = row.getColumns();
					paramDetails.put("PARAM_NAME", row.get("PARAM_NAME"));
					paramDetails.put("TYPE", row.get("TYPE"));
					paramDetails.put("DESCRIPTION",rb.getString((String)row.get("DESCRIPTION")));
					cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap", "PARAM_ID"),paramId, QueryConstants.EQUAL);
					Row monitorCmdMapRows = monitorCmdMapDao.getRow("AUDMonitorCmdletMap", cri);
					// isNewReport is unboxed here, so it must be non-null. monitorCmdMapDao was
					// loaded once before the loop and is searched here for this PARAM_ID.
					boolean isApplied = isNewReport ? ((Boolean)row.get("IS_APPLIED")) : (monitorCmdMapRows == null ? false : true); 
					paramDetails.put("IS_APPLIED", isApplied);
					JSONObject paramValues = new JSONObject();
					Criteria paramCri = new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), paramId, QueryConstants.EQUAL);
					Iterator<Row> pValueRowIter = dao.getRows("AUDCmdletParamValue", paramCri);
					while(pValueRowIter.hasNext())
					{
						Row pValueRow = pValueRowIter.next(); 
						// Boolean.TRUE.equals treats a null IS_SET as false.
						paramValues.put(pValueRow.get("VALUE").toString(), (isNewReport ? Boolean.TRUE.equals(pValueRow.get("IS_SET")) : false));
					}
					//If current applied values are present, displacing the default values
					if(!isNewReport && monitorCmdMapRows != null && monitorCmdMapRows.get("VALUE") != null)
					{
						// A type 7 value is stored as a user name, and the entry maps it to the
						// password from AuditReportConfigCreator.getCmdletMbxPassword. Any other
						// type marks the stored value true, which also adds it when it was not
						// among the listed values.
						if((Integer)row.get("TYPE") == 7)
						{
							String username = monitorCmdMapRows.get("VALUE").toString();
							String password = AuditReportConfigCreator.getCmdletMbxPassword(username);
							paramValues.put(username, password);
						}
						else
						{
							paramValues.put(monitorCmdMapRows.get("VALUE").toString(), true);
						}
					}
					paramDetails.put("values", paramValues);
					cmds.put(paramId.toString(), paramDetails);
				}
				// All AUDMtExCmdlets rows are loaded once and filtered per parameter. For example,
				// pairs (1,2) and (3,1) give parameter 1 the list [2,3], after the repeated 1 is
				// skipped and 1 itself is removed.
				DataObject mutExCmdsDao = CommonUtil.getPersistence().get("AUDMtExCmdlets", (Criteria)null);
				if(mutExCmds != null)
				{
					for(Long paramId : paramIdList)
					{
						ArrayList<Long>mutExCmdsList = new ArrayList<Long>();
						cri = new Criteria(Column.getColumn("AUDMtExCmdlets", "FIRST_PARAM_ID"), paramId, QueryConstants.EQUAL);
						cri = cri.or(new Criteria(Column.getColumn("AUDMtExCmdlets", "SECOND_PARAM_ID"), paramId, QueryConstants.EQUAL));
						Iterator<Row>mutExCmdsIter = mutExCmdsDao.getRows("AUDMtExCmdlets", cri);
						while(mutExCmdsIter.hasNext())
						{
							Row mutExCmdsRow = mutExCmdsIter.next();
							Long fval = (Long)mutExCmdsRow.get("FIRST_PARAM_ID");
							Long sval = (Long)mutExCmdsRow.get("SECOND_PARAM_ID");
							if(!mutExCmdsList.contains(fval))
							mutExCmdsList.add(fval);
							if(!mutExCmdsList.contains(sval))
							mutExCmdsList.add(sval);
						}
						// paramId is a Long, so this calls remove(Object), which drops the value
						// rather than the element at that index.
						mutExCmdsList.remove(paramId);
						mutExCmds.put(paramId.toString(), new JSONArray(mutExCmdsList));
					}
				}
			}
			json.put("cmdlets", cmds);
			json.put("mutExCmdlets", mutExCmds);
		}
		catch(Exception ex)
		{
		ex.printStackTrace();	
		}
		return json;
	}
	
	/**
	 * Category-level variant without a monitor. NOT_APPLICABLE parameters are always kept, and a
	 * parameter whose version the organisation does not support is swapped for its counterpart
	 * from getNewParamRow, or skipped when there is none. IS_APPLIED is read from the original row
	 * before any swap, and IS_SET is copied as stored. The mutual-exclusion lists are built as in
	 * getCmdletParameters.
	 */
	public static JSONObject getCatCmdletParameters(Long categoryId, Long orgId) 
	{
		JSONObject json = new JSONObject();
		ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		try
		{   
			JSONObject cmds = new JSONObject();
			JSONObject mutExCmds = new JSONObject();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDCmdletParams"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParams", "*"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParamValue", "*"));
			Join join=new Join("AUDCmdletParams","AUDCmdletParamValue",new String[]{"PARAM_ID"},new String[]{"PARAM_ID"}, Join.LEFT_JOIN);
			sql.addJoin(join);
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null)
			{
				ArrayList<Long>paramIdList = new ArrayList<Long>();
				Iterator<Row>rowIter = dao.getRows("AUDCmdletParams");
				while(rowIter.hasNext())
				{
					Row row = rowIter.next();
					JSONObject paramDetails = new JSONObject();
					Boolean isApplied = (Boolean)row.get("IS_APPLIED");
					String paramVersion = (String)row.get("VERSION");
					// A null VERSION throws here and ends the loop in the catch, so the returned
					// json is empty.
					if(!paramVersion.equalsIgnoreCase("NOT_APPLICABLE"))
					{		
					if(!OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion))
					{
						row = getNewParamRow((Long)row.get("PARAM_ID"),orgId);
						if(row == null)
						{
							continue;
						}
					}
					}
					Long paramId = (Long)row.get("PARAM_ID");
					paramIdList.add(paramId);
					List columnList = row.getColumns();
					paramDetails.put("PARAM_NAME", row.get("PARAM_NAME"));
					paramDetails.put("TYPE", row.get("TYPE"));
					paramDetails.put("DESCRIPTION",rb.getString((String)row.get("DESCRIPTION")));
					paramDetails.put("IS_APPLIED", isApplied);
					JSONObject paramValues = new JSONObject();
					Criteria paramCri = new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), paramId, QueryConstants.EQUAL);
					Iterator<Row> pValueRowIter = dao.getRows("AUDCmdletParamValue", paramCri);
					while(pValueRowIter.hasNext())
					{
						Row pValueRow = pValueRowIter.next(); 
						paramValues.put(pValueRow.get("VALUE").toString(), pValueRow.get("IS_SET"));
					}
					paramDetails.put("values", paramValues);
					cmds.put(paramId.toString(), paramDetails);
				}
				DataObject mutExCmdsDao = CommonUtil.getPersistence().get("AUDMtExCmdlets", (Criteria)null);
				if(mutExCmds != null)
				{
					for(Long paramId : paramIdList)
					{
						ArrayList<Long>mutExCmdsList = new ArrayList<Long>();
						cri = new Criteria(Column.getColumn("AUDMtExCmdlets", "FIRST_PARAM_ID"), paramId, QueryConstants.EQUAL);
						cri = cri.or(new Criteria(Column.getColumn("AUDMtExCmdlets", "SECOND_PARAM_ID"), paramId, QueryConstants.EQUAL));
						Iterator<Row>mutExCmdsIter = mutExCmdsDao.getRows("AUDMtExCmdlets", cri);
						while(mutExCmdsIter.hasNext())
						{
							Row mutExCmdsRow = mutExCmdsIter.next();
							Long fval = (Long)mutExCmdsRow.get("FIRST_PARAM_ID");
							Long sval = (Long)mutExCmdsRow.get("SECOND_PARAM_ID");
							if(!mutExCmdsList.contains(fval))
							mutExCmdsList.add(fval);
							if(!mutExCmdsList.contains(sval))
							mutExCmdsList.add(sval);
						}
						mutExCmdsList.remove(paramId);
						mutExCmds.put(paramId.toString(), new JSONArray(mutExCmdsList));
					}
				}
			}
			json.put("cmdlets", cmds);
			json.put("mutExCmdlets", mutExCmds);
		}
		catch(Exception ex)
		{
		ex.printStackTrace();	
		}
		return json;
	}

	/**
	 * Deletes every AUDMonitorCmdletMap row of the configuration and only then rebuilds
	 * AuditCategoryHandler's monitor parameter map, so the rebuild runs after the rows are gone.
	 * Failures are only printed.
	 */
	public static void deleteMonitorCmdletParamMap(Long monitorId)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			AuditCategoryHandler.getInstance().setMonitorParamMap();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds the counterpart of oldParamId: the first AUDConflictParamMap row naming it on either
	 * side gives the other id, so the pair (5, 9) turns 9 into 5 and 5 into 9. That parameter's
	 * row is returned only when its VERSION is NOT_APPLICABLE or supported for orgId. No pair, no
	 * parameter row, an unsupported version or an exception all give null, and only the first pair
	 * is used.
	 */
	public static Row getNewParamRow(Long oldParamId, Long orgId)
	{
		Row retRow = null;
		try 
		{
			Criteria firstCri = new Criteria(Column.getColumn("AUDConflictParamMap", "FIRST_PARAM_ID"),oldParamId,QueryConstants.EQUAL);
			Criteria secondCri = new Criteria(Column.getColumn("AUDConflictParamMap", "SECOND_PARAM_ID"),oldParamId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getCachedPersistence().get("AUDConflictParamMap", firstCri.or(secondCri));
			if(dao == null || dao.isEmpty())
			{
				return retRow;		
			}
			Row row = dao.getFirstRow("AUDConflictParamMap");
			Long fpId = (Long) row.get("FIRST_PARAM_ID");
			Long spId = (Long) row.get("SECOND_PARAM_ID");
			Long newParamId = Objects.equals(fpId, oldParamId) ? spId : fpId;
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams", "PARAM_ID"),newParamId,QueryConstants.EQUAL);
			DataObject paramDao = CommonUtil.getCachedPersistence().get("AUDCmdletParams",cri);
			if(paramDao == null || paramDao.isEmpty())
			{
				return retRow;
			}
			Row paramRow = paramDao.getFirstRow("AUDCmdletParams");
			Integer type = (Integer) paramRow.get("TYPE");
			String paramVersion = (String) paramRow.get("VERSION");
			if(paramVersion.equalsIgnoreCase("NOT_APPLICABLE") || OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion))
			{
				retRow = paramRow;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
		return retRow;
	}

	/**
	 * Returns ORG_ID of the configuration with DELETED false as a Long, or 0 when the lookup
	 * throws.
	 */
	public static Long getOrganizationId(Long reportConfigID) {
		Long orgId = 0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),reportConfigID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			orgId = (Long) monitorRow.get("ORG_ID");	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return orgId;
	}
}
