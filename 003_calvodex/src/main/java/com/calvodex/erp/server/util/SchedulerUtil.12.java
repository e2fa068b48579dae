package com.calvodex.erp.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * delete all schedules for the given organization.
     * @param orgID
     * @throws Exception
     */
	public static void deleteAllSchedules(Long orgID) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread()
									+ "  disableAllSchedules Method Begin...");

		Persistence persistence = CommonUtil.getPersistence();
		DataObject scheduleDataObject = persistence
				.get("ScheduleInfo",
						new Criteria(Column.getColumn("ScheduleInfo",
								"ORG_ID"), orgID, QueryConstants.EQUAL));

		Iterator<Row> scheduleRows = scheduleDataObject
				.getRows("ScheduleInfo");

		while (scheduleRows.hasNext()) {

			Row scheduleRow = scheduleRows.next();
			// Each deletion is isolated, so one failing schedule does not stop the rest of the
			// organization's schedules from being deleted.
			try {
				deleteSchedule((Long) scheduleRow.get("SCHEDULE_ID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		logger.log(Level.CONFIG, Thread.currentThread()
									+ "  disableAllSchedules Method End...");
	}


    /**
     * delete all  run-immediately schedules, which are executed(succeeded/failed)
     * @throws Exception
     */
	public static void deleteRunImmediatelySchedules() throws Exception {

		Persistence persistence = CommonUtil.getPersistence();
		// REPEAT_FREQUENCY "None" selects the one-shot schedules.
		DataObject dataObject = persistence.get("Calendar",
												new Criteria(Column.getColumn("Calendar", "REPEAT_FREQUENCY"), "None",
														QueryConstants.EQUAL));

		Iterator<Row> calendarRows = dataObject.getRows("Calendar");

		while (calendarRows.hasNext()) {
			Row calendarRow = calendarRows.next();

			// checks if schedule audit row exist
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",
												new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),
														calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");

			// Only the first audit row is checked. A schedule is deleted here only once its run
			// has ended in SUCCESS or FAILURE.
			if (scheduleAuditRows.hasNext()) {

				Row scheduleAuditRow = scheduleAuditRows.next();

				if (((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE")
						|| ((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS")) {

					// An exception here is not caught, so it ends the whole sweep. Failures in the
					// Task_Input deletion below are only printed.
					deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
				}
			}

			// checks task input is consumed or not
			DataObject taskInputDataObject = persistence.get("Task_Input",
												new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
														calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");

			if (taskInputRows.hasNext()) {

				Row taskInputRow = taskInputRows.next();
				// A null SCHEDULE_TIME counts as consumed input. This check runs even when the
				// schedule was already deleted above, so deleteSchedule can be called twice for
				// one ID.
				if (taskInputRow.get("SCHEDULE_TIME") == null) {

					try {
						deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}


    /**
     * checks if 'mailbox content' is being configured(scheduled)
     * @return 'true', if configured(scheduled)
     * @throws Exception
     */
	public static boolean checkIfMailboxContentGatheringExists()
			throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread()
						+ "  checkIfMailboxContentGatheringExists Method Begin...");

		boolean mailboxContentExists = false;
		Persistence persistence = CommonUtil.getPersistence();
		// LIKE is used with no wildcard, and only the first matching task is examined.
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",
				new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
						"Mailbox Content", QueryConstants.LIKE));

		Iterator<Row> taskRowIterator = tasksDataObject
				.getRows("TaskEngine_Task");

		if (taskRowIterator.hasNext()) {

			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get(
					"Scheduled_Task",
					new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			DataObject taskInputDataObject = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			// Both a Scheduled_Task row and a Task_Input row for the task are needed to count as
			// configured.
			if (scheduledTaskDataObject.size("Scheduled_Task") > 0
					&& taskInputDataObject.size("Task_Input") > 0) {

				mailboxContentExists = true;
			}

		}

		logger.log(Level.CONFIG, Thread.currentThread() + "  mailboxContentExists : " + mailboxContentExists);

		logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method End...");

		return mailboxContentExists;
	}


	/**
     * checks if 'public folder content' is being configured(scheduled)
	 * @return 'true', if configured(scheduled)
	 * @throws Exception
	 */
	public static boolean checkIfPublicContentGatheringExists()
			throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread()
						+ "  checkIfPublicContentGatheringExists Method Begin...");

		boolean publicFolderContentExists = false;
		Persistence persistence = CommonUtil.getPersistence();
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",
				new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
						"Public Folder Content", QueryConstants.LIKE));

		Iterator<Row> taskRowIterator = tasksDataObject
				.getRows("TaskEngine_Task");

		if (taskRowIterator.hasNext()) {

			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get(
					"Scheduled_Task",
					new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			DataObject taskInputDataObject = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			// Both a Scheduled_Task row and a Task_Input row for the task are needed to count as
			// configured.
			if (scheduledTaskDataObject.size("Scheduled_Task") > 0
					&& taskInputDataObject.size("Task_Input") > 0) {

				publicFolderContentExists = true;
			}

		}

		logger.log(Level.CONFIG, Thread.currentThread() + "  publicFolderContentExists : " + publicFolderContentExists);

		logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfPublicContentGatheringExists Method End...");

		return publicFolderContentExists;
	}


	/**
	 * Get the Server Details of an Task Instance
	 *
	 * @param taskInstanceID
	 *            Task Instance ID
	 * @return hashmap containing the server details.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public HashMap getTaskInstanceServerInfo(Long taskInstanceID)
			throws Exception {

		Persistence persistence = CommonUtil.getPersistence();

		HashMap columnValueTable = new HashMap();
		columnValueTable.put("SERVER_ID", "");
		columnValueTable.put("SERVER_LEGACY_EXCH_DN", "");
		columnValueTable.put("SERVER_NAME", "");
		columnValueTable.put("SERVER_VERSION", "");
		columnValueTable.put("UPDATED_MSG_LOG_PATH", "");
		columnValueTable.put("UPDATED_IIS_LOG_PATH", "");
		columnValueTable.put("HAS_PUBLIC_FOLDER", false);
		columnValueTable.put("STATUS", "");
		columnValueTable.put("ORG_ID", null);

		SelectQuery sq = new SelectQueryImpl(new Table("Servers"));

		// The keys of the map double as the select list, so adding a key here also adds a Servers
		// column to the query.
		Iterator columns = columnValueTable.keySet().iterator();
		while (columns.hasNext()) {
			String column = (String) columns.next();
			Column col = Column.getColumn("Servers", column);
			sq.addSelectColumn(col);
		}

		Criteria criteria1, criteria2;
		criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"),
				Column.getColumn("GatheringServers", "SERVER_ID"),
				QueryConstants.EQUAL);
		criteria2 = new Criteria(Column.getColumn("GatheringServers",
				"INSTANCE_ID"), taskInstanceID, QueryConstants.EQUAL);

		Join join = new Join("Servers", "GatheringServers", criteria1,
				Join.INNER_JOIN);
		sq.setCriteria(criteria2);
		sq.addJoin(join);

		DataObject serversDataObject = persistence.get(sq);
		Iterator<Row> serversRows = serversDataObject.getRows("Servers");

		// Only the first joined server row is read. With no match, the defaults set above are
		// returned, including ORG_ID null and HAS_PUBLIC_FOLDER false.
		if (serversRows.hasNext()) {

			Row row = serversRows.next();

			columns = columnValueTable.keySet().iterator();
			while (columns.hasNext()) {
				String column = (String) columns.next();
				columnValueTable.put(column, row.get(column));
			}
		}

		return columnValueTable;
	}


    /**
     * get the Gathering Period from/to dates(range) for a schedule
     * @param scheduleID
     * @return arraylist containing the from and to dates of the gathering-period
     * @throws Exception
     */
	public ArrayList<Date> getLogGatheringPeriodInfo(Long scheduleID)
			throws Exception {

		Persistence persistence = CommonUtil.getPersistence();
		Date fromDate = null;
		Date toDate = null;
		ArrayList<Date> gatheringPeriodList = new ArrayList<Date>();

		DataObject gatheringPeriodDO = persistence.get("GatheringPeriod",
				new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),
						scheduleID, QueryConstants.EQUAL));

		Iterator<Row> gatheringPeriodRows = gatheringPeriodDO
				.getRows("GatheringPeriod");

		if (gatheringPeriodRows.hasNext()) {

			Row row = gatheringPeriodRows.next();

			String rangeDateType = ((String) row.get("RANGE_DATE_TYPE"));

			if (rangeDateType.equalsIgnoreCase("Yesterday")) { //Yesterday

				// set yesterday's date
				String DATE_FORMAT = new String("yyyy-MM-dd");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						DATE_FORMAT);
				simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
				Calendar calendar = null;

				// When the default zone is east of GMT, a GMT calendar is used so that the day
				// subtracted is the GMT day; otherwise the default-zone calendar is used. Either
				// way the result is formatted in GMT.
				if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
					calendar = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+00"));
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				}

				// From and to are the same single day, so the range covers exactly yesterday.
				// Date.valueOf turns the yyyy-MM-dd text into a date at midnight in the default
				// zone.
				fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));

			}else if(rangeDateType.equalsIgnoreCase("Customize")) { //Customize

				fromDate = (Date)row.get("FROM_DATE");
				toDate = (Date)row.get("TO_DATE");

			}else { //LastNDays

				// Any value other than Yesterday or Customize must parse as an integer, or
				// NumberFormatException ends the method.
				Integer lastNDaysRange = Integer.valueOf(rangeDateType);

				// range ends yesterday and spans the last N days
				String DATE_FORMAT = new String("yyyy-MM-dd");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						DATE_FORMAT);
				simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
				Calendar calendar = null;

				if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
					calendar = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+00"));
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					toDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
					// Example: N = 7, run on the 10th. toDate is the 9th, and this step goes back
					// 6 more days, so fromDate is the 3rd and the range holds 7 days inclusive.
					// Math.abs makes "-7" behave like "7".
					calendar.add(Calendar.DAY_OF_MONTH,-(Math.abs( (int) lastNDaysRange.intValue())-1));
					fromDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));

				} else {
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					toDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
					calendar.add(Calendar.DAY_OF_MONTH, -(Math.abs( (int) lastNDaysRange.intValue())-1));
					fromDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
				}
			}
		}

		// With no GatheringPeriod row, the list still holds two entries, both null. Callers read
		// index 0 as from and index 1 as to.
		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);

		return gatheringPeriodList;
	}


    /**
     * checks if a task/schedule is a default essential data gathering for this organization.
     * @param orgID
     * @param scheduleID
     * @param scheduleType
     * @return boolean value
     * @throws Exception
     */
	public static boolean isDefaultEssentialDataGathering(Long orgID, Long scheduleID, String scheduleType) throws Exception{
		boolean isdefaultGathering = false;
		Persistence persistence = CommonUtil.getPersistence();

		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",
				new Criteria(Column.getColumn("OrgScheduleInfo", "ORG_ID"),
						orgID, QueryConstants.EQUAL));

		if (orgScheduleInfoDO.size("OrgScheduleInfo") > 0) {
			// Only the first OrgScheduleInfo row of the organization is used.
			Row row = orgScheduleInfoDO.getFirstRow("OrgScheduleInfo");
			Long defaultScheduleID = (Long)row.get("DEFAULT_SCHEDULE_ID");

			// Only one-shot types, Only Once or Run Immediately, can be the default gathering, and
			// the ID must match the stored default. scheduleType must not be null.
			if((scheduleType.equalsIgnoreCase("Only Once") || scheduleType.equalsIgnoreCase("Run Immediately"))
					&& defaultScheduleID != null && defaultScheduleID.equals(scheduleID) ){
				isdefaultGathering = true;
			}
		}
		return isdefaultGathering;
	}


    /**
     * enable all default schedules
     * @throws Exception
     */
	public static void enableDefaultSchedules() throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		// A null criteria fetches every organization's row, so every stored default schedule is
		// enabled.
		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria)null);
		Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
		while(rowIterator.hasNext()){
			Row row = rowIterator.next();
			Long defaultScheduleID = (Long)row.get("DEFAULT_SCHEDULE_ID");

			enableSchedule(defaultScheduleID);

		}
	}

}
