/*
 * Reads report-scheduler data from the persistence layer for display: the schedules of one report
 * type with their timing and enabled state, the audit history of one schedule as JSON, and the
 * element descriptions of a schedule form. getSchedulesList queries Schedule joined to
 * ReportScheduler, then for each schedule fetches its Scheduled_Task, ScheduleInfo,
 * TaskEngine_Task and Calendar rows one query at a time, and calls getEnableDisableScheduleStatus
 * for its status. Schedules that have no Scheduled_Task row are removed through the task engine
 * Scheduler while the list is built. getReportSchedulerUtil turns the rows returned by the private
 * audit query into JSON.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportSchedulerList {

	/**
	 * Returns one Hashtable per schedule whose REPORT_TYPE matches appName. A schedule is listed
	 * only if it has a Scheduled_Task row, is not in the run-now map, its task is not named
	 * "Cleanup Task", and it has a Calendar row. An exception on one schedule is printed and that
	 * schedule is skipped. If the main query fails, the list gathered so far is returned, which
	 * may be empty.
	 */
	public static ArrayList<Hashtable> getSchedulesList(String appName) {

		ArrayList<Hashtable> allSchedulesList = new ArrayList<>();

		try {
			Persistence persist = CommonUtil.getPersistence();

			Scheduler schedulerAPI = (Scheduler) BeanUtil.lookup("Scheduler");

			SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));

			ArrayList<Column> colsList = new ArrayList<>();

			colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));

			colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			colsList.add(Column.getColumn("Schedule", "DESCRIPTION"));

			selectQuery.addSelectColumns(colsList);

			String[] ctlCols = { "SCHEDULE_ID", "ORG_ID", "O365_ACCOUNT_ID" };

			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ReportScheduler", ctlCols));

			// The inner join drops Schedule rows that have no ReportScheduler row, so only report
			// schedules are listed.
			Join schedulerJoin = new Join(Table.getTable("Schedule"), Table.getTable("ReportScheduler"),
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);

			selectQuery.addJoin(schedulerJoin);

			Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), appName, QueryConstants.EQUAL,
					false);

			selectQuery.setCriteria(c);

			// false sorts in descending order, so the newest schedule IDs come first in the
			// returned list.
			SortColumn sc = new SortColumn("Schedule", "SCHEDULE_ID", false);
			selectQuery.addSortColumn(sc);

			DataObject dobj = persist.get(selectQuery);

			Iterator itr = dobj.getRows("Schedule");
			while (itr.hasNext()) {
				try {
					Row row1 = (Row) itr.next();

					DataObject sdo2 = persist.get("Scheduled_Task",
							new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), row1.get("SCHEDULE_ID"),
									QueryConstants.EQUAL));

					Iterator itr2 = sdo2.getRows("Scheduled_Task");
					// A schedule with no Scheduled_Task row is deleted from the task engine and
					// skipped, so listing has this side effect on stored schedules.
					if (!itr2.hasNext()) {
						schedulerAPI.removeSchedule((Long) row1.get("SCHEDULE_ID"));
						logger.log(Level.CONFIG,
								Thread.currentThread() + " Removing The Schedule As It Is No Longer Running. Schedule ID : "
										+ row1.get("SCHEDULE_ID"));
						continue;
					}
					// schedules currently triggered through "run now" are left out
					if (!ReportSchedulerExporter.getInstance().runNowMap().containsValue(row1.get("SCHEDULE_ID"))) {
						DataObject sdo = persist.get("ScheduleInfo",
								new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), row1.get("SCHEDULE_ID"),
										QueryConstants.EQUAL));

						Iterator itr1 = sdo.getRows("ScheduleInfo");
						Boolean runImmediatelyFlag = false;
						if (itr1.hasNext()) {
							Row row = (Row) itr1.next();
							runImmediatelyFlag = (Boolean) row.get("RUN_IMMEDIATELY_FLAG");
						}

						Hashtable scheduleDetailsHash = new Hashtable();
						scheduleDetailsHash.put("scheduleID", row1.get("SCHEDULE_ID"));
						scheduleDetailsHash.put("scheduleName", row1.get("SCHEDULE_NAME"));
						scheduleDetailsHash.put("scheduleDescription", row1.get("DESCRIPTION"));
						// These two flags are fixed for every listed schedule.
						scheduleDetailsHash.put("showEditButton", true);
						scheduleDetailsHash.put("showOnlyEdit", false);

						{

							// Only the first Scheduled_Task row is used. itr2 was checked to be
							// non-empty above, so this next() always has a row.
							Row row2 = (Row) itr2.next();
							Long task_id = (Long) row2.get("TASK_ID");

							DataObject sdo3 = persist.get("TaskEngine_Task",
									new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), task_id,
											QueryConstants.EQUAL));

							Iterator itr3 = sdo3.getRows("TaskEngine_Task");
							if (itr3.hasNext()) {
								Row row3 = (Row) itr3.next();
								String TaskName = (String) row3.get("TASK_NAME");
								// The block is not a loop, so this continue moves to the next
								// schedule in the outer while loop and the cleanup schedule is
								// never added.
								if (TaskName != null && TaskName.equalsIgnoreCase("Cleanup Task")) {
									continue;
								} else if (TaskName != null && TaskName.equalsIgnoreCase("ReportScheduling")) {
									// Only a "ReportScheduling" task gets a localized taskName.
									// Any other task name leaves the taskName key unset.
									ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
									scheduleDetailsHash.put("taskName", rb.getString("erp.admin.reportScheduling.report_schedule"));
								}
							}

							DataObject sdo4 = persist.get("Calendar",
									new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), row1.get("SCHEDULE_ID"),
											QueryConstants.EQUAL));
							Iterator itr4 = sdo4.getRows("Calendar");
							if (itr4.hasNext()) {
								Row row4 = (Row) itr4.next();
								// scheduleTimeDetails adds the timing entries to the same
								// hashtable from the first Calendar row.
								ReportSchedulerView.scheduleTimeDetails(row4, scheduleDetailsHash, persist);

								// Each call runs its own query, so a schedule that is neither 3
								// nor 4 costs two lookups. Any other value leaves enableStatus
								// unset.
								if (getEnableDisableScheduleStatus((Long) row1.get("SCHEDULE_ID")) == 3) {
									scheduleDetailsHash.put("enableStatus", "enabled");
								} else if (getEnableDisableScheduleStatus((Long) row1.get("SCHEDULE_ID")) == 4) {
									scheduleDetailsHash.put("enableStatus", "disabled");
								}

								
								allSchedulesList.add(scheduleDetailsHash);

							}

						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetailsList : " + allSchedulesList);
		return allSchedulesList;
	}

	/**
	 * Reads ADMIN_STATUS from the first Scheduled_Task row of the schedule. With no row it returns
	 * the default 3, which getSchedulesList shows as "enabled".
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {

		Persistence persist = CommonUtil.getPersistence();                                                            // No I18N

		int enableDisableValue = 3;

		DataObject statusDataObject = persist.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));

		if (statusDataObject.size("Scheduled_Task") > 0) {

			Row scheduledStatusRow = statusDataObject.getFirstRow("Scheduled_Task");                                 // No I18N

			enableDisableValue = (Integer) scheduledStatusRow.get("ADMIN_STATUS");
		}

		return enableDisableValue;

	}

	/**
	 * Being static synchronized, calls through this method run one at a time across all threads.
	 * Removal itself is left to the task engine Scheduler.
	 */
	public static synchronized void deleteSchedule(Long scheduleID) throws Exception {

		Scheduler schedulerAPI = (Scheduler) BeanUtil.lookup("Scheduler");
		schedulerAPI.removeSchedule(scheduleID);
	}

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Builds {"historyList":[...]} with one object per Schedule_Audit row, in the newest-first
	 * order of the query. When no rows come back, the returned object has no historyList key at
	 * all, rather than an empty array.
	 */
	public static org.json.JSONObject getReportSchedulerUtil(Long scheduleId) throws Exception {
		DataObject scheduleHistoryDO = (DataObject) getSuccessScheduledAuditDO(scheduleId);
		org.json.JSONObject reportHistory = new org.json.JSONObject();
		if (!scheduleHistoryDO.isEmpty()) {
			org.json.JSONArray historyList = new org.json.JSONArray();
			Iterator it = scheduleHistoryDO.getRows("Schedule_Audit");
			while (it.hasNext()) {
				org.json.JSONObject historyMap = new org.json.JSONObject();
				Row row = (Row) it.next();
				Long auditId = (Long) row.get("AUDIT_ID");
				// The pattern gives an abbreviated month, day, comma, year and 12-hour time with
				// an AM/PM marker. It uses the JVM default locale and time zone, and a new
				// formatter is created for each row.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
				String dateValue = sdf.format(new Date(((Timestamp) row.get("SCHEDULE_START_TIME")).getTime()));
				historyMap.put("scheduleTime", dateValue);
				Criteria crit = new Criteria(new Column("ReportSchedulerAuditMapping", "AUDIT_ID"), auditId,
						QueryConstants.EQUAL);
				// The mapping row is found in the already loaded DataObject rather than by a new
				// query. The inner join in getSuccessScheduledAuditDO means each audit row
				// returned has a matching mapping row.
				Row mapRow = (Row) scheduleHistoryDO.getRow("ReportSchedulerAuditMapping", crit);
				historyMap.put("fileStoragePath", (String) mapRow.get("DIRECTORY_NAME"));
				historyMap.put("status", (String) mapRow.get("STATUS"));
				historyMap.put("message", (String) mapRow.get("MESSAGE"));
				historyList.put(historyMap);

			}
			reportHistory.put("historyList", historyList);

		}

		return reportHistory;
	}

	/**
	 * Fetches every audit row of the schedule together with its ReportSchedulerAuditMapping
	 * columns, newest SCHEDULE_START_TIME first. The inner join leaves out audit rows that have no
	 * mapping row, and no status filter is applied.
	 */
	private static DataObject getSuccessScheduledAuditDO(Long scheduleId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId,
				QueryConstants.EQUAL);
		SelectQuery scheduleAuditSelectQuery = new SelectQueryImpl(new Table("Schedule_Audit"));
		scheduleAuditSelectQuery.setCriteria(criteria);
		scheduleAuditSelectQuery.addSelectColumn(new Column("Schedule_Audit", "*"));
		Join scheduleAuditJoin = new Join("Schedule_Audit", "ReportSchedulerAuditMapping", new String[] { "AUDIT_ID" },
				new String[] { "AUDIT_ID" }, Join.INNER_JOIN);
		scheduleAuditSelectQuery.addJoin(scheduleAuditJoin);
		scheduleAuditSelectQuery.addSelectColumn(new Column("ReportSchedulerAuditMapping", "*"));
		SortColumn auditSort = new SortColumn(new Column("Schedule_Audit", "SCHEDULE_START_TIME"), false);
		scheduleAuditSelectQuery.addSortColumn(auditSort);
		DataObject dObj = CommonUtil.getPersistence().get(scheduleAuditSelectQuery);
		return dObj;
	}
	
	/**
	 * Expects a DataObject already holding the ScheduleReportElementMap, ScheduleElement,
	 * ScheduleElementAttr and ScheduleSelectElementAttr rows; it runs no queries itself. Elements
	 * come out in the row order of ScheduleReportElementMap, and priorityId is copied but not used
	 * for sorting. An exception is printed, and the elements built so far are returned.
	 */
	public static List<Map<String,Object>> getScheduleReportFormElements(DataObject dataObject)
	{
		List<Map<String,Object>> elementList = new ArrayList<>();
		
		try 
		{
			if (dataObject.size("ScheduleReportElementMap") > 0)
			{
				Iterator iterator = dataObject.getRows("ScheduleReportElementMap");
				while (iterator.hasNext()) 
				{
					Map<String,Object> elementMap = new HashMap<>();
					
					Row reportElementRow = (Row) iterator.next();
					Long elementId = (Long) reportElementRow.get("SCHEDULE_ELEMENT_ID");
					
					elementMap.put("priorityId", (Long) reportElementRow.get("PRIORITY_ID"));
					
					Criteria criteria1 = new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
					
					Row elementRow = dataObject.getRow("ScheduleElement", criteria1);
					
					// When no ScheduleElement row matches, the map is still added but holds only
					// priorityId.
					if (elementRow != null) 
					{
						elementMap.put("elementType", (String) elementRow.get("TYPE"));
						elementMap.put("uiCreator", (String) elementRow.get("UICREATOR"));
						elementMap.put("newRow", (Boolean) elementRow.get("NEW_ROW"));
						
						Criteria criteria2 = new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						
						Properties attributeProps = new Properties();
						
						for (java.util.Iterator iterator2 = dataObject.getRows("ScheduleElementAttr", criteria2); iterator2.hasNext();)
						{
							Row attributeRow = (Row) iterator2.next();
							// Properties is a Hashtable, so a null ATTRNAME or ATTRVALUE throws
							// and ends the whole method through the catch below.
							attributeProps.setProperty((String) attributeRow.get("ATTRNAME"), (String) attributeRow.get("ATTRVALUE"));
						}
						
						Criteria criteria3 = new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						
						List<String> serverValues = new ArrayList<>();
						List<String> clientValues = new ArrayList<>();
						
						Map<Integer, Row> sortedSelectElementMap = new TreeMap<>();
						
						Iterator iterator3 = dataObject.getRows("ScheduleSelectElementAttr", criteria3);
						
						while (iterator3.hasNext()) 
						{
							Row elementRows = (Row) iterator3.next();
							sortedSelectElementMap.put((Integer) elementRows.get("PRIORITY_ID"), elementRows);
							// The server and client lists are filled in the same pass, so index i
							// of each belongs to the same select option.
							serverValues.add((String) elementRows.get("SERVER_VALUE"));
							clientValues.add((String) elementRows.get("CLIENT_VALUE"));
						}
						
						if (serverValues.size() > 0) 
						{
							// These lists are stored with put, not setProperty, so getProperty
							// returns null for these keys and callers must use get. With no select
							// rows, both keys are absent rather than empty.
							attributeProps.put("serverValues", serverValues);
							attributeProps.put("clientValues", clientValues);
						}
						
						elementMap.put("attributeProps", attributeProps);
					}
					
					elementList.add(elementMap);
				}
			}
		}
		catch (Exception e) 
		
		{
			e.printStackTrace();
		}
		
		return elementList;
	}


}
