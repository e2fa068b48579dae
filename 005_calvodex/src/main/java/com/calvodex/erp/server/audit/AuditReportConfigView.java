/*
 * Builds and edits monitor-style audit report configurations stored in AUDReportConfig, joined to
 * Reports, AUDCategories and the cmdlet-parameter tables. The category helpers pick default or
 * supported categories by walking AUDCategories rows in priority order and checking each row's
 * SUPPORTED_VERSION against the organization. getMonitorsList turns each active configuration into
 * a HashMap for display: it adds the schedule state, a readable gathering interval, the result of
 * a dependency check and the last gathered time. The enable, disable and delete methods update the
 * configuration row and also switch the related schedules, monitors, archive tables and bookmarks
 * on or off, or remove them. The cmdlet methods return JSON listing each parameter's allowed
 * values and the parameters it conflicts with.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.monitor.MonitorManager;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own. Most methods catch their own
 * exceptions, print the trace and return a fallback value, so callers often cannot tell a failed
 * lookup from an empty result.
 */
public class AuditReportConfigView {

	/**
	 * Returns the CATEGORY_ID of the lowest-priority category that the organization can show. It
	 * returns 1 when no row qualifies or when the query fails.
	 */
	public static Long getDefaultCategoryId(Long orgId)throws Exception
	{
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			// The ascending sort on PRIORITY_ID makes the loop test categories from the lowest
			// priority number upwards, so the first match is the preferred default.
			sq.addSortColumn(new SortColumn((Column.getColumn("AUDCategories","PRIORITY_ID")),true));

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
				Long categoryId =(Long)row.get("CATEGORY_ID");
				// A row marked NOT_APPLICABLE skips the version check and is accepted at once. For
				// example, with rows at priorities 1 and 2 where priority 1 fails
				// checkCanShowReport and priority 2 is NOT_APPLICABLE, the priority-2 id is
				// returned.
				if (displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId,displayVersion))
				{
					return (Long) row.get("CATEGORY_ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1L;
	}

	/**
	 * Works like getDefaultCategoryId, but only rows whose CATEGORY_TYPE equals type are
	 * considered, and the result is the SUB_CATEGORY_ID of the first row the organization may
	 * show. It falls back to 1.
	 */
	public static Long getDefaultSubCategoryId(Long orgId,Long type)throws Exception
	{
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			Criteria crit = new Criteria(Column.getColumn("AUDCategories","CATEGORY_TYPE"),type,QueryConstants.EQUAL);
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","SUB_CATEGORY_ID","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			sq.addSortColumn(new SortColumn((Column.getColumn("AUDCategories","PRIORITY_ID")),true));
			sq.setCriteria(crit);

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
				
				if (displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId, displayVersion)) {
					return (Long) row.get("SUB_CATEGORY_ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1L;
	}

	/**
	 * Organization-independent variant: it returns the SUB_CATEGORY_ID of the lowest-priority row
	 * of the given type without any version check. It falls back to 1 when there are no rows or
	 * the query fails.
	 */
	public static Long getDefaultSubCategoryId(Long type)throws Exception
	{
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			Criteria crit = new Criteria(Column.getColumn("AUDCategories","CATEGORY_TYPE"),type,QueryConstants.EQUAL);
			String[] columnList = {"CATEGORY_ID","CATEGORY_NAME","SUB_CATEGORY_ID","PRIORITY_ID","SUPPORTED_VERSION"};
			sq.addSelectColumns(DBUtil.getSelectColumnList("AUDCategories", columnList));
			sq.addSortColumn(new SortColumn((Column.getColumn("AUDCategories","PRIORITY_ID")),true));
			sq.setCriteria(crit);

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("AUDCategories");
			if(iterator.hasNext())
			{
				Row row = iterator.next();
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
				
				return (Long) row.get("SUB_CATEGORY_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1L;
	}

	/**
	 * Collects every category row whose SUB_CATEGORY_ID equals categoryId and that the
	 * organization supports, then lists the active report configurations in those categories
	 * through getMonitorsList. On failure it returns an empty list.
	 */
	public static ArrayList getAllMonitorsList(Long organizationId, Long categoryId, HashMap addnParamsMap)
	{
		ArrayList monitorsList = new ArrayList();
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDCategories","SUB_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			ArrayList<Long> subCategoryIdList = new ArrayList<Long>();
			Iterator<Row> iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				Long subCatId = (Long)row.get("CATEGORY_ID");
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				// The same NOT_APPLICABLE-or-supported rule as the default lookups, so a category
				// is listed here only if it could also be chosen as a default.
				if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(organizationId,displayVersion))
				{
					subCategoryIdList.add(subCatId);
				}
			}
			monitorsList = getMonitorsList(organizationId, subCategoryIdList, addnParamsMap);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return monitorsList;
	}

	/**
	 * Like getAllMonitorsList, but it matches child categories by PARENT_CATEGORY_ID and adds
	 * every child without checking SUPPORTED_VERSION.
	 */
	public static ArrayList getReportMonitorsList(Long organizationId, Long categoryId, HashMap addnParamsMap)
	{
		ArrayList monitorsList = new ArrayList();
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDCategories","PARENT_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			ArrayList<Long> subCategoryIdList = new ArrayList<Long>();
			Iterator<Row> iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				Long subCatId = (Long)row.get("CATEGORY_ID");
				subCategoryIdList.add(subCatId);
			}
			monitorsList = getMonitorsList(organizationId, subCategoryIdList, addnParamsMap);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return monitorsList;
	}

	/**
	 * Reports whether at least one category under the given SUB_CATEGORY_ID is NOT_APPLICABLE or
	 * supported for the organization. It stops at the first match and returns false when there are
	 * no rows or the query fails.
	 */
	public static boolean checkIfSupported(Long categoryId,Long orgId) {
		boolean retVal = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDCategories","SUB_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			ArrayList<Long> subCategoryIdList = new ArrayList<Long>();
			Iterator<Row> iterator = dao.getRows("AUDCategories");
			while(iterator.hasNext())
			{
			Row row = iterator.next();
			Long subCatId = (Long)row.get("CATEGORY_ID");
			String displayVersion = (String)row.get("SUPPORTED_VERSION");
			if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowReport(orgId,displayVersion))
			{
				retVal = true;
				return retVal;
			}
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
	return retVal;
	}

	/**
	 * Produces one HashMap per active (DELETED false) configuration of the organization whose
	 * CATEGORY_ID is in categoryIdList. Each map holds the Reports columns, selected
	 * AUDReportConfig fields, schedule details, a formatted interval, dependency status and the
	 * last gathered time.
	 */
	public static ArrayList getMonitorsList(Long organizationId, ArrayList<Long> categoryIdList,HashMap addnParamsMap){
		ArrayList monitorsList = new ArrayList();
		boolean isAscending = false;
		try{
			SelectQuery query  = new SelectQueryImpl(Table.getTable("Reports"));
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),organizationId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig","CATEGORY_ID"),categoryIdList.toArray(),QueryConstants.IN));
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			query.setCriteria(criteria);

			String[] configColList = {"REPORT_ID","IS_SCHEDULED","SCHEDULE_ID","IS_ENABLED","REPORT_CONFIG_ID","CREATED_TIME","MODIFIED_TIME","GATHERING_INTERVAL","ARCHIVE_POLICY_ID","IS_DEFAULT","CATEGORY_ID"};
			query.addSelectColumns(DBUtil.getSelectColumnList("AUDReportConfig", configColList));
			query.addSelectColumn(Column.getColumn("Reports", "*"));

			// The inner join means a configuration whose REPORT_ID has no Reports row is left out
			// of the list.
			Join join = new Join("Reports", "AUDReportConfig", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
			query.addJoin(join);

			SortColumn sortcolumn = null;
			// With no extra parameters the list is newest-modified first. Otherwise the map must
			// carry both sortColumn and sortOrder, because each is dereferenced without a null
			// check.
			if(addnParamsMap == null)
			{
				sortcolumn = new SortColumn((Column.getColumn("AUDReportConfig","MODIFIED_TIME")),isAscending);
			}else{
				String tableName = "AUDReportConfig";
				String sColumn = (String) addnParamsMap.get("sortColumn");
				String sOrder = (String) addnParamsMap.get("sortOrder");
				// Only "ASC", in any case, sorts ascending; every other sortOrder value keeps the
				// descending default.
				if(sOrder.equalsIgnoreCase("ASC")){
					isAscending = true;
				}
				// REPORT_NAME exists only on Reports, so that column switches the sort table; any
				// other name is taken as an AUDReportConfig column.
				if(sColumn.equalsIgnoreCase("REPORT_NAME")){
					tableName = "Reports";
				}
				sortcolumn = new SortColumn((Column.getColumn(tableName, sColumn)),isAscending);
			}
			query.addSortColumn(sortcolumn);

			DataObject monitorsListDO = CommonUtil.getPersistence().get(query);

			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			Iterator iterator = monitorsListDO.getRows("Reports");
			while(iterator.hasNext())
			{
				Row monitorRow = (Row) iterator.next();
				List columnList = monitorRow.getColumns();
				HashMap monitorMap = new HashMap();
				for(Object object:columnList)
				{
					// The displayed REPORT_NAME is the localized TITLE, not the stored
					// REPORT_NAME. DESCRIPTION is stored as a resource key and is resolved through
					// the bundle, so a missing key throws and ends the whole listing in the outer
					// catch.
					if(((String)object).equals("REPORT_NAME"))
					{
						monitorMap.put(object,ScheduledDetails.getString(rb,((String)monitorRow.get("TITLE"))));
					}else if (((String)object).equals("DESCRIPTION")){
						monitorMap.put(object,rb.getString((String)monitorRow.get(object.toString())));
					}else{
						monitorMap.put(object, monitorRow.get(object.toString()));
					}
				}

				// The configuration row for this report is looked up by REPORT_ID inside the same
				// DataObject, so no extra query is made.
				Criteria c = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),monitorRow.get("REPORT_ID"),QueryConstants.EQUAL);
				Row row = monitorsListDO.getRow("AUDReportConfig", c);
				monitorMap.put("REPORT_CONFIG_ID",row.get("REPORT_CONFIG_ID"));
				monitorMap.put("IS_SCHEDULED",row.get("IS_SCHEDULED"));
				monitorMap.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
				// Schedule time and status are fetched only for scheduled configurations;
				// unscheduled maps have no scheduleTimeDetails or scheduleStatus keys.
				if((Boolean)row.get("IS_SCHEDULED"))
				{
					monitorMap.put("scheduleTimeDetails",AuditReportScheduler.getScheduleTimeDetails((Long) row.get("SCHEDULE_ID")));
					monitorMap.put("scheduleStatus",AuditReportScheduler.getScheduleStatus((Long) row.get("SCHEDULE_ID")));
				}
				monitorMap.put("CREATED_TIME",row.get("CREATED_TIME"));
				monitorMap.put("MODIFIED_TIME",row.get("MODIFIED_TIME"));
				Long timePeriod = (Long) row.get("GATHERING_INTERVAL");
				String gatheringInterval = null;
				// GATHERING_INTERVAL is treated as minutes. Up to 1440, whole hours are shown when
				// there is at least one, otherwise minutes: 45 gives "45 <mins>", 90 gives "1
				// <hours>", 1440 gives "24 <hours>". Above 1440, whole days are shown: 2880 gives
				// "2 <days>", and 2000 gives "1 <days>" because integer division truncates.
				if(timePeriod != null)
				{
					if(timePeriod <= 1440)
					{
						Long hourPeriod = timePeriod/60;
						if(hourPeriod == 0)
						{
							gatheringInterval = (timePeriod + " " +rb.getString("erp.admin.taskScheduling.text_for_time_mins"));
						}else {
							gatheringInterval = (hourPeriod + " " +rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_hours_text"));
						}
					}else {
						Long period =timePeriod/1440;
						gatheringInterval = (period + " " +rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days"));
					}
				}
				monitorMap.put("GATHERING_INTERVAL",gatheringInterval);
				monitorMap.put("IS_ENABLED",row.get("IS_ENABLED"));
				monitorMap.put("IS_DEFAULT",row.get("IS_DEFAULT"));

				// DEPENDENCY is read with a separate query on Reports by REPORT_ID, rather than
				// from the joined row.
				Criteria dependencyCrt = new Criteria(Column.getColumn("Reports","REPORT_ID"),row.get("REPORT_ID"),QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistence().get("Reports",dependencyCrt);
				String dependency = (String) dobj.getFirstRow("Reports").get("DEPENDENCY");

				monitorMap.put("DEPENDENCY",dependency);

				try {
					// Only these four dependency types are checked by a handler; every other type
					// is reported as a success with severity 2.
					if(dependency.equals("CLIENT_ACCESS") || dependency.equals("DAG_EXCHANGE") 
							|| dependency.equals("MONITOR_POWERSHELL") || dependency.equals("MONITOR_STORAGE")){

						HashMap typeIdMap = new HashMap();
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);
						// The handler receives the archive policy, configuration and category ids
						// of this row, together with the organization id.
						typeIdMap.put("ARCHIVE_ID",(Long)row.get("ARCHIVE_POLICY_ID"));
						typeIdMap.put("REPORT_CONFIG_ID", row.get("REPORT_CONFIG_ID"));
						typeIdMap.put("CATEGORY_ID", row.get("CATEGORY_ID"));
						handler.checkStatus(organizationId, typeIdMap);
					}
					monitorMap.put("ERROR_MESSAGE",rb.getString("erp.audit.Success"));
					monitorMap.put("ERROR_MESSAGE_SEVERITY", 2);

				} catch (DependencyException e) {
					String message = e.getMessage();
					// For the remote PowerShell error, the names of the failing servers are
					// appended straight after the message with no separator: a list ["A","B"]
					// turns "...server" into "...serverA,B".
					if(message!=null && message.contains("Remote Powershell Error for server"))
					{
						String dependencyType = "MONITOR_AUDIT_PS";
						ArrayList<String> errorServerList = DependencyDBHandler.geterrorServerList(organizationId,dependencyType);
						String errServers = "";
						if(errorServerList.size()!=0)
						{
							Iterator<String> it = errorServerList.iterator();
							while(it.hasNext())
							{
								errServers = errServers + it.next();
								if(it.hasNext())
								{
									errServers = errServers+",";
								}
							}
						}
						message = message + errServers;
					}
					// On a dependency failure the exception's own message, severity and type
					// replace the success values.
					monitorMap.put("ERROR_MESSAGE",(message));
					monitorMap.put("ERROR_MESSAGE_SEVERITY",e.getSeverity());
					monitorMap.put("ERROR_MESSAGE_TYPE",e.getType());
				}

				// "-" is shown when no PowerShell monitor row has a LAST_READ_TIME. Otherwise only
				// the first 16 characters of its string form are kept, so the value must be at
				// least that long.
				String lastGatheredTime = getLastGatheredTime((Long)row.get("REPORT_CONFIG_ID"));
				if(lastGatheredTime != null && !lastGatheredTime.equals(""))
				{
					monitorMap.put("GATHERED_TIME",lastGatheredTime.substring(0, 16));
				}else{
					monitorMap.put("GATHERED_TIME","-");
				}
				monitorsList.add(monitorMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return monitorsList;
	}

	/**
	 * Returns the string form of the newest non-null LAST_READ_TIME among the PowerShellMonitor
	 * rows of this configuration. It returns "" when there is none or the query fails.
	 */
	private static String getLastGatheredTime(Long reportConfigId) {
		String retVal = "";
		try{
			SortColumn sCol = new SortColumn(Column.getColumn("PowerShellMonitor", "LAST_READ_TIME"), false);
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"),reportConfigId,QueryConstants.EQUAL);
			DataObject monitorDataObject = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			// The descending sort puts the most recent read first, so the loop stops at the newest
			// non-null time.
			monitorDataObject.sortRows("PowerShellMonitor", new SortColumn[]{sCol});

			Iterator itr = monitorDataObject.getRows("PowerShellMonitor");
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				if(row.get("LAST_READ_TIME") != null){
					retVal = row.get("LAST_READ_TIME").toString();
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Builds the edit view of one active configuration: every AUDReportConfig column, the chosen
	 * action ids, the localized report title and description, and the actions that the category
	 * allows. Fields added before a failure are kept in the returned map.
	 */
	public static HashMap getMonitorDetails(Long monitorId)
	{
		HashMap monitorMap = new HashMap();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
			DataObject monitorDataObject = getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			List columnList = monitorRow.getColumns();
			for(Object object:columnList)
			{
				monitorMap.put(object, monitorRow.get(object.toString()));
			}

			ArrayList actionsList = new ArrayList();
			// AUDMonitorActionsMap is left-joined in getMonitorDO, so a configuration with no
			// actions yields an empty selectedActionsList.
			Iterator actionIterator = monitorDataObject.getRows("AUDMonitorActionsMap");
			while(actionIterator.hasNext())
			{
				Row actionRow = (Row) actionIterator.next();
				actionsList.add(actionRow.get("ACTION_ID"));
			}
			monitorMap.put("selectedActionsList",actionsList);

			DataObject reportConfigDO = getReportConfigDO(monitorId);
			Row reportRow = reportConfigDO.getRow("Reports");
			monitorMap.put("REPORT_NAME", ScheduledDetails.getString(rb,((String)reportRow.get("TITLE"))));
			monitorMap.put("REPORT_DESCRIPTION", reportRow.get("DESCRIPTION"));

			// The CATEGORY_ID copied from the configuration row drives which actions can be
			// offered.
			ArrayList availableActionsList = AuditCategoryHandler.getInstance().getActionsForCategory((Long)monitorMap.get("CATEGORY_ID"));
			monitorMap.put("availableActionsList",availableActionsList);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return monitorMap;
	}

	/**
	 * Turns a configuration on or off, together with its monitors and schedules, then stamps
	 * MODIFIED_TIME. A null action does nothing.
	 */
	public static void enableDisableReport(Long monitorId, String action)
	{
		try {
			if(action != null)
			{
				Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
				UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
				
				// The row is read before the update, so the schedule ids come from the stored
				// configuration.
				DataObject reportConfigDO = getReportConfigDO(monitorId);
				Row reportRow = reportConfigDO.getRow("AUDReportConfig");
				Long taskscheduleID = (Long) reportRow.get("TASK_SCHEDULE");


				// Only the exact string "Enable" enables; any other non-null action disables.
				if(action.equals("Enable"))
				{
					updateQuery.setUpdateColumn("IS_ENABLED",true);
					MonitorManager.getInstance().setEnabledDisabled(monitorId, true);
					MonitoringManager.getInstance().setEnabledDisabled(monitorId, true);
					Long scheduleID = (Long) reportRow.get("SCHEDULE_ID");
					// On enable, the report schedule is resumed only if the configuration is
					// marked scheduled. The TASK_SCHEDULE id is resumed whenever it is set.
					if (scheduleID != null && Boolean.TRUE.equals(reportRow.get("IS_SCHEDULED"))) {
						ScheduleStatus.enableSchedule(scheduleID);
					}
					if (taskscheduleID != null) {
						ScheduleStatus.enableSchedule(taskscheduleID);
					}
				}else{
					updateQuery.setUpdateColumn("IS_ENABLED",false);
					Long scheduleID = (Long) reportRow.get("SCHEDULE_ID") ;
					// On disable, SCHEDULE_ID is paused whenever it is present, whatever
					// IS_SCHEDULED says.
					if (scheduleID != null) {
						ScheduleStatus.disableSchedule(scheduleID);
					}
					MonitorManager.getInstance().setEnabledDisabled(monitorId, false);
					MonitoringManager.getInstance().setEnabledDisabled(monitorId, false);
					if (taskscheduleID != null) {
						ScheduleStatus.disableSchedule(taskscheduleID);
					}
				}
				updateQuery.setUpdateColumn("MODIFIED_TIME",System.currentTimeMillis());
				updateQuery.setCriteria(crit);
				// The managers and schedules are switched before this update is written, so a
				// failing update leaves them changed while IS_ENABLED keeps its old value.
				CommonUtil.getPersistence().update(updateQuery);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes a configuration. The row is only flagged DELETED; for category type "2" the report
	 * itself, its schedules, archive table, archive policy and bookmark are removed as well. The
	 * cmdlet mapping and the registered monitor are cleared for every category type.
	 */
	public static void deleteMonitor(Long monitorId, boolean disableSchedule)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			// The soft delete is written first. getReportConfigDO does not filter on DELETED, so
			// the row can still be read in the next step.
			updateQuery.setUpdateColumn("DELETED",true);
			updateQuery.setUpdateColumn("MODIFIED_TIME",System.currentTimeMillis());
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);

			DataObject reportConfigDO = getReportConfigDO(monitorId);
			
			Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
			Row reportRow = reportConfigDO.getRow("Reports");
			// The report schedule is paused only when the caller asks for it and the configuration
			// is scheduled.
			if (disableSchedule && ((Boolean) reportConfigRow.get("IS_SCHEDULED"))) {
				ScheduleStatus.disableSchedule((Long) reportConfigRow.get("SCHEDULE_ID"));
			}
			Long categoryId = (Long) reportConfigRow.get("CATEGORY_ID");
			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			// Category type "2" is compared as a string; for other types the Reports row and its
			// schedules are left in place.
			if (catType.equals("2")) 
			{
				Long customtaskscheduleid = (Long) reportConfigRow.get("TASK_SCHEDULE");
				Long reportId = (Long)reportConfigRow.get("REPORT_ID");
				if(customtaskscheduleid!=null)
				{
					ScheduleHandler.deleteSchedule(customtaskscheduleid);
				}
				// Every ReportScheduler entry tied to the report id is deleted one by one.
				ArrayList<Long> scheduleIDs = ReportSchedulerView.getScheduleIdList(reportId);
				if(scheduleIDs!=null && !scheduleIDs.isEmpty())
				{
					for(int i=0; i<scheduleIDs.size(); i++)
					{
						ReportSchedulerList.deleteSchedule(scheduleIDs.get(i));
					}
				}
				String catName = catObj.getName();
				Long arcPolicyId = (Long) reportConfigRow.get("ARCHIVE_POLICY_ID");
				// When an archive policy exists, the report's data table is dropped and then the
				// ArchivePolicy row is deleted.
				if (arcPolicyId != null) {
					String tableName = AuditCategoryHandler.getTableName(reportId);
					CommonUtil.getPersistence().dropTable(tableName);
					Criteria delArcCri = new Criteria(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"), arcPolicyId, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
				}
				if(MyFavRepHandler.isBookmarked(reportId.toString()))
				{
					MyFavRepHandler.deleteReport(reportId.toString());
				}
				CommonUtil.getPersistence().delete(reportRow);
			}

			// These two clean-up steps run for every category type, but are skipped if any earlier
			// step throws.
			deleteMonitorCmdletParamMap(monitorId);
			AuditMonitorProcessor.deleteRegiesteredMonitor(monitorId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

/**
 * Marks the old custom report (custom script) as deleted, moves its schedules to the new report id
 * (or deletes them when the new report id is 0) and removes the old report.
 * 
 * @param monitorId
 * @param newReportId
 */
	public static void processoldCustomReport(Long monitorId, Long newReportId)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("DELETED",true);
			updateQuery.setUpdateColumn("MODIFIED_TIME",System.currentTimeMillis());
			updateQuery.setCriteria(crit);
			// As in deleteMonitor, the soft delete comes first and the row is read back afterwards
			// without a DELETED filter.
			CommonUtil.getPersistence().update(updateQuery);

			DataObject reportConfigDO = getReportConfigDO(monitorId);
			
			Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
			Row reportRow = reportConfigDO.getRow("Reports");
			Long categoryId = (Long) reportConfigRow.get("CATEGORY_ID");
			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			if (catType.equals("2")) 
			{
				Long customtaskscheduleid = (Long) reportConfigRow.get("TASK_SCHEDULE");
				Long reportId = (Long)reportConfigRow.get("REPORT_ID");
				if(customtaskscheduleid!=null)
				{
					ScheduleHandler.deleteSchedule(customtaskscheduleid);
				}
				ArrayList<Long> scheduleIDs = ReportSchedulerView.getScheduleIdList(reportId);
				if(scheduleIDs!=null && !scheduleIDs.isEmpty())
				{
					for(int i=0; i<scheduleIDs.size(); i++)
					{
						// A newReportId of 0 deletes each schedule. Any other id keeps the
						// schedules and points them at the new report instead.
						if(newReportId==0)
						{
						ReportSchedulerList.deleteSchedule(scheduleIDs.get(i));
						}
						else
						{
							/*This is to update the schedule with the new Report Id*/
							Long scheduleId=scheduleIDs.get(i);
							// Each schedule is loaded, changed and saved on its own, one update
							// per schedule.
							Criteria sccrit = new Criteria(Column.getColumn("ReportScheduler","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
							DataObject dataObject = CommonUtil.getPersistence().get("ReportScheduler", sccrit);
							Row scheduleRow= dataObject.getRow("ReportScheduler", sccrit);
							scheduleRow.set("REPORT_ID", newReportId);
							dataObject.updateRow(scheduleRow);
							CommonUtil.getPersistence().update(dataObject);	
						}
						
					}
				}
				String catName = catObj.getName();
				Long arcPolicyId = (Long) reportConfigRow.get("ARCHIVE_POLICY_ID");
				// Categories whose lower-cased name starts with the room-usage key keep their
				// archive table and policy; all others have them dropped, as in deleteMonitor.
				if(arcPolicyId != null && (!catName.toLowerCase().startsWith("erp.audit.audmonitor.monitor_name.room_usage")))
				{
					String tableName = AuditCategoryHandler.getTableName(reportId);
					CommonUtil.getPersistence().dropTable(tableName);
					Criteria delArcCri = new Criteria(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"), arcPolicyId, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(delArcCri);
				}
				if(MyFavRepHandler.isBookmarked(reportId.toString()))
				{
					MyFavRepHandler.deleteReport(reportId.toString());
				}
				CommonUtil.getPersistence().delete(reportRow);
			}

			// Unlike deleteMonitor, the AUDMonitorCmdletMap rows of this configuration are not
			// removed here.
			AuditMonitorProcessor.deleteRegiesteredMonitor(monitorId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the REPORT_CONFIG_ID of the active configuration for a report. It returns 0 if the
	 * lookup throws.
	 */
	public static Long getReportConfigId(Long reportId){
		Long repConf =0L;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			repConf= (Long) monitorRow.get("REPORT_CONFIG_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return repConf;
	}

	/**
	 * Returns SCHEDULE_ID of the active configuration for a report. It returns 0 if the lookup
	 * throws and may return null if the column is empty.
	 */
	public static Long getScheduleId(Long reportId){
		Long scheduleId =0L;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			scheduleId= (Long) monitorRow.get("SCHEDULE_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return scheduleId;
	}

	/**
	 * Returns IS_SCHEDULED of the active configuration for a report, or false if the lookup
	 * throws.
	 */
	public static boolean getIsScheduled(Long reportId){
		boolean isScheduled =false;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			isScheduled= (Boolean) monitorRow.get("IS_SCHEDULED");
		}catch(Exception e){
			e.printStackTrace();
		}
		return isScheduled;
	}

	/**
	 * Returns the ORG_ID of the active configuration as a string, or "0" if the lookup throws.
	 */
	public static String getOrgId(Long reportId){
		Long orgId =0L;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			orgId= (Long) monitorRow.get("ORG_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return orgId.toString();
	}

	/**
	 * Treats a configuration as deleted unless an active row exists, so a missing id or a failed
	 * query also yields true.
	 */
	public static boolean isReportDeleted(Long reportConfigId){
		boolean retVal = true;
		try{
			Table table = Table.getTable("AUDReportConfig");
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportConfigId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject dataDO = CommonUtil.getPersistence().get("AUDReportConfig", c);
			if(dataDO != null && !dataDO.isEmpty()){
				retVal=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Loads active configurations matching the criteria, or all active ones when criteria is null,
	 * together with their action mappings. The left join keeps configurations that have no
	 * actions.
	 */
	public static DataObject getMonitorDO(Criteria criteria)throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL);
		if(criteria == null)
		{
			criteria = crit;
		}else{
			criteria = criteria.and(crit);
		}
		ArrayList tablesList = new ArrayList();
		tablesList.add("AUDReportConfig");
		tablesList.add("AUDMonitorActionsMap");

		ArrayList leftJoinList = new ArrayList();
		leftJoinList.add("AUDMonitorActionsMap");
		DataObject monitorDataObject = CommonUtil.getPersistence().get(tablesList,leftJoinList,criteria);
		return monitorDataObject;
	}

	/**
	 * Loads one configuration with its Reports row, whatever its DELETED flag. The delete methods
	 * depend on this to read rows they have just flagged.
	 */
	public static DataObject getReportConfigDO(Long reportConfigId)throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportConfigId,QueryConstants.EQUAL);
		ArrayList tablesList = new ArrayList();
		tablesList.add("AUDReportConfig");
		tablesList.add("Reports");

		ArrayList leftJoinList = new ArrayList();
		leftJoinList.add("Reports");

		DataObject reportConfigDO = CommonUtil.getPersistence().get(tablesList,leftJoinList,criteria);
		return reportConfigDO;
	}
	
	// This method gets the selected list(active directory list selected for monitor) from the corresponding table and returns the respective list.
	public static JSONObject getSelectedList(Long monitorId) throws Exception
	{
		JSONObject json = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AUDReportConfig",crit);
		Row row = dataObject.getFirstRow("AUDReportConfig");
		// INPUT_ID of the configuration selects the stored inputs, grouped by component name and
		// then by object class.
		Hashtable selectedInputList = InputManager.getMonitorInputs((Long)row.get("INPUT_ID")); 
		Iterator itr = selectedInputList.keySet().iterator();
		while (itr.hasNext()) {
			String componentName = (String)itr.next();
			HashMap inputObjectsMap  = (HashMap)selectedInputList.get(componentName);
			Iterator iterator = inputObjectsMap.keySet().iterator();
			JSONArray objectClassJson = new JSONArray(); 
			while(iterator.hasNext())
			{
				String objectClass = (String)iterator.next();
				// The result has the shape {componentName: [{type, selectedIDs, selectedValues},
				// ...]}, with one entry per object class.
				objectClassJson.put(getSelectedInputs(objectClass,(DataObject)inputObjectsMap.get(objectClass)));
			}
			json.put(componentName,objectClassJson);
		}
		return json;
	}
	
	/**
	 * Turns one object class's stored input rows into parallel arrays of ids and values. The rows
	 * are read from the input table that InputClientHandler names for that class.
	 */
	private static JSONObject getSelectedInputs(String objectClass, DataObject dataObject) throws Exception 
	{
		JSONObject json = new JSONObject();
		JSONArray selectedIDs = new JSONArray(); 
		JSONArray selectedValues = new JSONArray();
		try {
			HashMap tableDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
			String inputTableName = (String)tableDetails.get("inputTable");
			Iterator<Row> itr = dataObject.getRows(inputTableName);
			while (itr.hasNext()) 
			{
				Row r = itr.next();
				// The id and value are read by column position (2 and 3), so these indexes must
				// match the column order of every input table.
				selectedIDs.put(r.get(2));
				selectedValues.put(r.get(3));
			}
			json.put("type",objectClass);
			json.put("selectedIDs",selectedIDs);
			json.put("selectedValues", selectedValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns the REPORT_ID of an active configuration as a string, or "0" if the lookup throws.
	 */
	public static String getReportId(Long reportConfigId){
		Long repConf =0L;
		try{
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportConfigId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL));
			DataObject monitorDataObject = CommonUtil.getPersistence().get("AUDReportConfig", crit);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			repConf= (Long) monitorRow.get("REPORT_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return repConf.toString();
	}

	/**
	 * Maps a category id to its SUB_CATEGORY_ID and returns the input id unchanged if the lookup
	 * fails. A non-numeric catId throws before the try.
	 */
	public static String getSubCategoryId(String catId)
	{
		Long categoryId = Long.parseLong(catId);
		try {
			Criteria crt = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDCategories", crt);
			Row row = dobj.getFirstRow("AUDCategories");
			categoryId = (Long) row.get("SUB_CATEGORY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categoryId.toString();
	}
	
	/**This method return JSONObject to show the list of cmdlets and respective parameters for a category
	 *  
	 * @param categoryId id of a category
	 * @param monitorId report config id of a report
	 * @param isNewReport wether a new report or an existing one
	 * @param orgId id of the organization whose version support is checked
	 * @return cmdlets list
	 */
	public static JSONObject getCmdletParameters(Long categoryId,Long monitorId, Boolean isNewReport,Long orgId)
	{
		JSONObject json = new JSONObject();
		try
		{ 
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			JSONObject cmds = new JSONObject();
			JSONObject mutExCmds = new JSONObject();
			
			// The parameters already chosen for this configuration are loaded once and searched
			// per parameter below.
			Criteria cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
			DataObject monitorCmdMapDao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap", cri);
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDCmdletParams"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParams", "*"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParamValue","*"));
			// The left join keeps parameters that have no predefined values.
			Join join = new Join("AUDCmdletParams","AUDCmdletParamValue",new String[] {"PARAM_ID"},new String[] {"PARAM_ID"},Join.LEFT_JOIN);
			sql.addJoin(join);
			cri = new Criteria(Column.getColumn("AUDCmdletParams", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject dao = CommonUtil.getPersistence().get(sql);
			
			if ( dao != null ){

				ArrayList<Long> paramIdList = new ArrayList<Long>();
				Iterator<Row> rowIter = dao.getRows("AUDCmdletParams");
				while(rowIter.hasNext())
				{	
					Row row = rowIter.next();
					JSONObject paramDetails = new JSONObject();
					String paramVersion = (String)row.get("VERSION");
					
					// Parameters whose VERSION fails the organization's version check are left out
					// entirely, including from the conflict lists.
					if(!OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion))
					{
						continue;
					}

					Long paramId = (Long)row.get("PARAM_ID");
					paramIdList.add(paramId);

					List cols = row.getColumns();
					
					paramDetails.put("PARAM_NAME",row.get("PARAM_NAME"));
					paramDetails.put("TYPE",row.get("TYPE"));
					paramDetails.put("DESCRIPTION",rb.getString((String)row.get("DESCRIPTION")));
					cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap","PARAM_ID"),paramId,QueryConstants.EQUAL);
					Row monitorCmdMapRows = (Row)monitorCmdMapDao.getRow("AUDMonitorCmdletMap",cri);


					// For a new report the parameter's IS_APPLIED default is used. For an existing
					// one, the parameter counts as applied exactly when a mapping row exists for
					// it.
					boolean isApplied = isNewReport ? ((boolean)row.get("IS_APPLIED")) : monitorCmdMapRows != null ? true : false;

					paramDetails.put("IS_APPLIED",isApplied);

					JSONObject paramValues = new JSONObject();
					Criteria paramCri= new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"),paramId,QueryConstants.EQUAL);

					Iterator<Row> pValueRowIter = dao.getRows("AUDCmdletParamValue",paramCri);
					while(pValueRowIter.hasNext())
					{
						Row pValueRow = (Row)pValueRowIter.next();
						// Predefined values are preselected from IS_SET only for new reports. For
						// existing reports they all start unselected, and the stored value is
						// added below as the selected one.
						boolean is_set = isNewReport ? Boolean.TRUE.equals(pValueRow.get("IS_SET")) : false;
						paramValues.put(pValueRow.get("VALUE").toString(), is_set);
					}

					// The stored value is added as a new key, so a value outside the predefined
					// list still appears. A stored value equal to a predefined one overwrites that
					// key with true.
					if(!isNewReport && monitorCmdMapRows != null && monitorCmdMapRows.get("VALUE") != null){

						// type 7 parameters hold a mailbox user whose stored password is returned with it
						if(((int)row.get("TYPE"))==7)
						{
							String username = monitorCmdMapRows.get("VALUE").toString();
							String password = AuditReportConfigCreator.getCmdletMbxPassword(username);
							// For type 7 the value is the stored password string instead of the
							// flag true.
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
				// All conflict rows are loaded once and filtered in memory for each listed
				// parameter.
				DataObject mutExCmdsDao = CommonUtil.getPersistence().get("AUDMtExCmdlets", (Criteria)null);
				
				if(mutExCmds != null )
				{
					for(Long paramId : paramIdList)
					{
						ArrayList<Long> mutExCmdsList = new ArrayList<Long>();
	
						// A parameter can appear on either side of a conflict pair, so both
						// columns are matched.
						cri = new Criteria(Column.getColumn("AUDMtExCmdlets","FIRST_PARAM_ID"), paramId, QueryConstants.EQUAL);
						cri = cri.or(new Criteria(Column.getColumn("AUDMtExCmdlets","SECOND_PARAM_ID"), paramId, QueryConstants.EQUAL));
	
						Iterator<Row> mutExCmdsIter = mutExCmdsDao.getRows("AUDMtExCmdlets",cri);
						while(mutExCmdsIter.hasNext()){
							Row mutExCmdsRow = mutExCmdsIter.next();
							Long fval = (Long)mutExCmdsRow.get("FIRST_PARAM_ID");
							Long sval = (Long)mutExCmdsRow.get("SECOND_PARAM_ID");
	
							if(!mutExCmdsList.contains(fval)){
								mutExCmdsList.add(fval);
							}
							if(!mutExCmdsList.contains(sval)){
								mutExCmdsList.add(sval);
							}
						}
						// The parameter is removed from its own list by value. For example, for
						// param 7 with pairs (3,7) and (7,8), the list [3,7,8] becomes [3,8].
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
	 * Returns category defaults: each parameter with its IS_APPLIED flag, each predefined value
	 * with its IS_SET flag, and the conflicting parameters. Unsupported parameters are swapped for
	 * a supported conflicting counterpart or dropped.
	 */
	public static JSONObject getCatCmdletParameters(Long categoryId,Long orgId)
	{
		JSONObject json = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			JSONObject cmds = new JSONObject();
			JSONObject mutExCmds = new JSONObject();

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDCmdletParams"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParams", "*"));
			sql.addSelectColumn(Column.getColumn("AUDCmdletParamValue","*"));
			Join join = new Join("AUDCmdletParams","AUDCmdletParamValue",new String[] {"PARAM_ID"},new String[] {"PARAM_ID"},Join.LEFT_JOIN);
			sql.addJoin(join);
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject dao = CommonUtil.getPersistence().get(sql);

			if(dao != null ){

				ArrayList<Long> paramIdList = new ArrayList<Long>();
				Iterator<Row> rowIter = dao.getRows("AUDCmdletParams");
				while(rowIter.hasNext())
				{
					Row row = rowIter.next();
					JSONObject paramDetails = new JSONObject();
					// IS_APPLIED is taken from the original parameter before any swap, so the
					// replacement inherits it.
					Boolean isApplied = (Boolean)row.get("IS_APPLIED");
					String paramVersion = (String)row.get("VERSION");
					// an unsupported parameter is replaced by its conflicting counterpart, if that one is supported
					if(!paramVersion.equalsIgnoreCase("NOT_APPLICABLE") && !OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion)) {
						// The replacement is a full AUDCmdletParams row, so its own name, type and
						// description are shown.
						row = getNewParamRow((Long)row.get("PARAM_ID"), orgId);
						if(row == null){
							continue;
						}
					}
					Long paramId =(Long)row.get("PARAM_ID");
					paramIdList.add(paramId);

					List cols = row.getColumns();
					paramDetails.put("PARAM_NAME",row.get("PARAM_NAME"));
					paramDetails.put("TYPE",row.get("TYPE"));
					paramDetails.put("DESCRIPTION",rb.getString((String)row.get("DESCRIPTION")));
					paramDetails.put("IS_APPLIED",isApplied);

					JSONObject paramValues = new JSONObject();
					cri= new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"),paramId,QueryConstants.EQUAL);
					// Values come from the category's joined result, so a replacement parameter
					// gets values only if it belongs to the same category.
					Iterator<Row> pValueRowIter = dao.getRows("AUDCmdletParamValue",cri);
					while(pValueRowIter.hasNext())
					{
						Row pValueRow = (Row)pValueRowIter.next();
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
						ArrayList<Long> mutExCmdsList = new ArrayList<Long>();

						cri = new Criteria(Column.getColumn("AUDMtExCmdlets","FIRST_PARAM_ID"), paramId, QueryConstants.EQUAL);
						cri = cri.or(new Criteria(Column.getColumn("AUDMtExCmdlets","SECOND_PARAM_ID"), paramId, QueryConstants.EQUAL));

						Iterator<Row> mutExCmdsIter = mutExCmdsDao.getRows("AUDMtExCmdlets",cri);
						while(mutExCmdsIter.hasNext())
						{
							Row mutExCmdsRow = mutExCmdsIter.next();
							Long fval = (Long)mutExCmdsRow.get("FIRST_PARAM_ID");
							Long sval = (Long)mutExCmdsRow.get("SECOND_PARAM_ID");

							if(!mutExCmdsList.contains(fval))
							{
								mutExCmdsList.add(fval);
							}
							if(!mutExCmdsList.contains(sval))
							{
								mutExCmdsList.add(sval);
							}
						}
						mutExCmdsList.remove(paramId);
						
						mutExCmds.put(paramId.toString(),new JSONArray(mutExCmdsList));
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
	 * Deletes every cmdlet-parameter mapping of the configuration and then reloads the category
	 * handler's parameter map, so the cache matches the table.
	 */
	public static void deleteMonitorCmdletParamMap(Long monitorId)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			AuditCategoryHandler.getInstance().setMonitorParamMap();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the parameter paired with oldParamId in AUDConflictParamMap and returns its
	 * AUDCmdletParams row when it is NOT_APPLICABLE or supported for the organization. Otherwise,
	 * or on any error, it returns null.
	 */
	public static Row getNewParamRow(Long oldParamId, Long orgId){
		Row retRow = null;
		try{
			Criteria firstCri = new Criteria(Column.getColumn("AUDConflictParamMap","FIRST_PARAM_ID"),oldParamId,QueryConstants.EQUAL);
			Criteria secondCri = new Criteria(Column.getColumn("AUDConflictParamMap","SECOND_PARAM_ID"),oldParamId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getCachedPersistence().get("AUDConflictParamMap", firstCri.or(secondCri));
			if(dao == null || dao.isEmpty()) {
				return retRow;
			}
			// Only the first conflict pair is used, even if oldParamId appears in several.
			Row row = dao.getFirstRow("AUDConflictParamMap");
			Long fpId = (Long) row.get("FIRST_PARAM_ID");
			Long spId = (Long) row.get("SECOND_PARAM_ID");
			
			// The other side of the pair is chosen: for the pair (5,9) with oldParamId 9 the
			// candidate is 5, and with oldParamId 5 it is 9.
			Long newParamId = (Objects.equals(fpId, oldParamId) ? spId : fpId);
			
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams","PARAM_ID"),newParamId,QueryConstants.EQUAL);
			DataObject paramDao = CommonUtil.getCachedPersistence().get("AUDCmdletParams", cri);
			if(paramDao == null || paramDao.isEmpty()) {
				return retRow;
			}
			Row paramRow = paramDao.getFirstRow("AUDCmdletParams");
			Integer type = (Integer) paramRow.get("TYPE");
			String paramVersion = (String)paramRow.get("VERSION");
			
			if(paramVersion.equalsIgnoreCase("NOT_APPLICABLE") || OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion)) {
				retRow = paramRow;
				return retRow;
			} 
			
		}catch(Exception ex){
			ex.printStackTrace();
			return retRow;
		}
		return retRow;
	}
}
