/*
 * Static helpers for scheduling over the persistence layer, with no state of their own: each call
 * works on database rows fetched or written through CommonUtil's Persistence. createAuditScheduler
 * adds a Schedule row and passes it to createPeriodicScheduler, which links Periodic,
 * Scheduled_Task and Task_Input rows to it before everything is saved in one add.
 * updatePeriodicScheduler changes or creates the Periodic row and then calls updateTime, which
 * stores a fresh SCHEDULE_TIME computed by the task engine's ScheduleUtil. Other helpers look up
 * organizations, credentials, task and schedule IDs, scan Schedule_Audit for PROCESSING runs,
 * write a small XML status reply, shift schedule time fields and prepone idle task instances. Most
 * lookups print errors and return a default such as -1, 0, null or false instead of throwing.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScheduleUtil {

	/*  Schedule Table Constants  */
	private static final String SCHEDULE_TABLE = "Schedule";
	private static final String SCHEDULE_ID = "SCHEDULE_ID";
	private static final String SCHEDULE_NAME = "SCHEDULE_NAME";


	/*  Periodic Constants  */
	private static final String PERIODIC ="Periodic";
	private static final String TIME_PERIOD = "TIME_PERIOD";
	private static final String UNIT_OF_TIME = "UNIT_OF_TIME";
	private static final String START_DATE = "START_DATE";

	/*  Scheduled Task Constants  */
	private static final String SCHEDULED_TASK_TABLE = "Scheduled_Task";
	private static final String ADMIN_STATUS = "ADMIN_STATUS";

	private static final String AUDIT_FLAG = "AUDIT_FLAG";

	private static final String TASK_ID = "TASK_ID";
	private static final String TRANSACTION_TIME = "TRANSACTION_TIME";

	private static final String TASK_INPUT_TABLE = "Task_Input";
	private static final String POOL_ID = "POOL_ID";
	private static final String SCHEDULE_TIME = "SCHEDULE_TIME";


	/**
	 * Fetches every Organizations row and collects ORG_NAME in the order the DataObject returns
	 * them. A lookup failure is printed and yields whatever was gathered so far, possibly an empty
	 * array.
	 */
	public static String[] getOrganizationNames()
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " getOrganizationNames Method Begin...");
		ArrayList<String> organizationNames=new ArrayList<String>();
		try
		{
			Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
			DataObject organizationDataObject=persistence.get("Organizations",(Criteria)null); 
			Iterator<Row>  rowIterator=organizationDataObject.getRows("Organizations"); 
			while(rowIterator.hasNext())
			{
				Row row=rowIterator.next();				 
				organizationNames.add((String)row.get("ORG_NAME")); 
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " organizationNames : "+organizationNames);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " getOrganizationNames Method End...");
		String tempArray[] =new String[organizationNames.size()];
		return organizationNames.toArray(tempArray);
	}

	/**
	 * Same scan as getOrganizationNames but collects ORG_ID. ORG_ID must hold a Long or the cast
	 * fails, ending the loop early.
	 */
	public static Long[] getOrganizationIDs()
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " getorganizationIDs Method Begin...");
		ArrayList<Long> organizationIDs=new ArrayList<Long>();
		try
		{		
			Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
			DataObject organizationDataObject=persistence.get("Organizations",(Criteria)null); 
			Iterator<Row>  rowIterator=organizationDataObject.getRows("Organizations"); 
			while(rowIterator.hasNext())
			{
				Row row=rowIterator.next();				 
				organizationIDs.add((Long)row.get("ORG_ID")); 
			} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " organizationIDs : "+organizationIDs);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " getorganizationIDs Method End...");
		Long tempArray[] =new Long[organizationIDs.size()];
		return organizationIDs.toArray(tempArray);		 
	}

	/**
	 * Looks up the CREDENTIALS row linked to the organization; only the first row is used.
	 * userName and password are only put when USER_NAME is non-null. Hashtable rejects null
	 * values, so a null PASSWORD or DOMAIN_NAME is left out of the map.
	 */
	public static Hashtable<String, String> getOrganizationCredentialsMap(Long orgId) throws Exception
	{
		Hashtable<String, String> credentialsMap=new Hashtable<String, String>();
		try{
			Criteria crit=new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
			// This criterion compares two columns, tying each organization to its CREDENTIALS row,
			// so the fetch of CREDENTIALS is limited to the row the given organization points at.
			crit=crit.and(new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"), Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), QueryConstants.EQUAL));
			ArrayList tableNames=new ArrayList();
			tableNames.add("CREDENTIALS");
			DataObject dataObj = CommonUtil.getPersistence().get(tableNames, crit);
			Row r=dataObj.getFirstRow("CREDENTIALS");
			if(r!=null)
			{
				if(r.get("USER_NAME")!=null)
				{
				credentialsMap.put("userName",(String)r.get("USER_NAME"));
				if(r.get("PASSWORD")!=null)
				credentialsMap.put("password",(String)r.get("PASSWORD"));
				}
				if(r.get("DOMAIN_NAME")!=null)
				credentialsMap.put("domainName",(String)r.get("DOMAIN_NAME"));
			}			 
		}
		catch(Exception e){
			// Rethrows the original exception unchanged, so callers see the persistence error
			// itself.
			throw e;
		}

		return credentialsMap;
	}

	/**
	 * Returns the SCHEDULE_ID read back from schRow after the add. The Periodic, Scheduled_Task
	 * and Task_Input rows copy the same value from that row, so all four rows are saved together
	 * and share one schedule. inputParams supplies the keys SCHEDULE_NAME, DESCRIPTION,
	 * TIME_PERIOD, UNIT_OF_TIME, ADMIN_STATUS and EVENT_TASK_NAME, plus optional START_DATE and
	 * SKIP_MISSED_SCHEDULE.
	 */
	public static Long createAuditScheduler (HashMap inputParams, String gatheringType) throws Exception{

		EmpUtil.logging(Level.FINE, "createAuditScheduler Method Begin...", gatheringType);
		DataObject schDo = CommonUtil.getPersistence().constructDataObject();
		Long scheduleID = 0L;

		Row schRow = new Row(SCHEDULE_TABLE);
		schRow.set(SCHEDULE_NAME, inputParams.get(SCHEDULE_NAME));
		schRow.set("DESCRIPTION", inputParams.get("DESCRIPTION"));

		schDo.addRow(schRow);

		schDo = createPeriodicScheduler(schDo,inputParams);

		schDo = CommonUtil.getPersistence().add(schDo);

		scheduleID = (Long)schRow.get(SCHEDULE_ID);

		EmpUtil.logging(Level.FINE, "createAuditScheduler Method ends...", gatheringType);
		return scheduleID;
	}

	/**
	 * Precondition: schDo holds at least one Schedule row. The loop keeps the last one, and with
	 * none schRow stays null and the first get throws. Rows are added to the same DataObject and
	 * nothing is saved here; the caller persists it.
	 */
	public static DataObject createPeriodicScheduler(DataObject schDo,HashMap inputparams)throws Exception{

		Iterator schIterator = schDo.getRows(SCHEDULE_TABLE);
		Row schRow = null;

		while(schIterator.hasNext())
			schRow = (Row)schIterator.next();

		Row periodicRow = new Row(PERIODIC);
		periodicRow.set(SCHEDULE_ID, schRow.get(SCHEDULE_ID));
		periodicRow.set(TIME_PERIOD, inputparams.get(TIME_PERIOD));
		periodicRow.set(UNIT_OF_TIME, inputparams.get(UNIT_OF_TIME));
		// START_DATE is only set when supplied, so an absent key leaves the column at its table
		// default.
		if(inputparams.get(START_DATE)!=null)
			periodicRow.set(START_DATE, inputparams.get(START_DATE));
		schDo.addRow(periodicRow);


		Row taskRow = new Row(SCHEDULED_TASK_TABLE);

		taskRow.set(ADMIN_STATUS,inputparams.get(ADMIN_STATUS));

		taskRow.set(AUDIT_FLAG, false);
		taskRow.set(SCHEDULE_ID, schRow.get(SCHEDULE_ID));
		// getTaskID returns 0 when no TaskEngine_Task row has this name, and that 0 is stored as
		// TASK_ID.
		taskRow.set(TASK_ID, getTaskID((String)inputparams.get("EVENT_TASK_NAME")));
		taskRow.set(TRANSACTION_TIME, -1);
		if(inputparams.get("SKIP_MISSED_SCHEDULE")!=null)
			taskRow.set("SKIP_MISSED_SCHEDULE",inputparams.get("SKIP_MISSED_SCHEDULE"));
		schDo.addRow(taskRow);

		Row taskinputrow = new Row(TASK_INPUT_TABLE);
		taskinputrow.set(SCHEDULE_ID, schRow.get(SCHEDULE_ID));
		taskinputrow.set(TASK_ID, getTaskID((String)inputparams.get("EVENT_TASK_NAME")));
		// Loads every ThreadPool row and picks the pool by name in memory. POOL_ID is only set
		// when a pool named EventLogAuditThreadPool exists.
		DataObject threadPoolDO=CommonUtil.getPersistence().get("ThreadPool",(Criteria)null);
		Criteria crit=new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), "EventLogAuditThreadPool",QueryConstants.EQUAL);
		Row poolRow=threadPoolDO.getRow("ThreadPool",crit);
		if(poolRow!=null)			
			taskinputrow.set(POOL_ID, poolRow.get("THREADPOOL_ID"));
		// The next run time is computed from schDo only after the Periodic and Scheduled_Task rows
		// are in it, since the calculation reads the schedule rows held there.
		Long time = com.adventnet.taskengine.util.ScheduleUtil.calculateNextScheduleTime(schDo,new Long(-1) ,false);
		taskinputrow.set(SCHEDULE_TIME, new java.sql.Timestamp(time));
		schDo.addRow(taskinputrow);

		return schDo;
	}


	/**
	 * Looks up TaskEngine_Task by exact TASK_NAME and returns the first row's TASK_ID. It returns
	 * 0, not -1, when nothing matches or the query fails, unlike getTaskId below.
	 */
	public static Long getTaskID(String taskName){
		Long id = 0L;
		try {
			Column col = Column.getColumn("TaskEngine_Task", "TASK_NAME");
			Criteria crit = new Criteria(col, taskName, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			if(!dob.isEmpty()){
				Row r=dob.getFirstRow("TaskEngine_Task");
				id = (Long)r.get("TASK_ID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}


	/**
	 * Loads all Scheduled_Task rows and filters them in memory by TASK_ID. The loop overwrites on
	 * each match, so with several schedules for one task the last row wins; with none the result
	 * is -1.
	 */
	public static Long getTaskScheduleId(Long taskId)
	{

		Long taskScheduleId=-1l;
		try
		{		
			DataObject dataObject=CommonUtil.getPersistence().get("Scheduled_Task",(Criteria)null); 
			Criteria c=new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			Iterator<Row> iterator=dataObject.getRows("Scheduled_Task",c);

			while (iterator.hasNext()) {

				Row row=iterator.next();
				taskScheduleId=(Long)row.get("SCHEDULE_ID");				 
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return taskScheduleId;	 

	}

	/**
	 * Finds the task's schedule as getTaskScheduleId does, then takes ORG_ID from the last
	 * matching ScheduleInfo row. Example: task 5 maps to schedule 12, whose ScheduleInfo row has
	 * ORG_ID 3; orgId 3 returns 12 and orgId 4 returns -1. A null orgId also gives -1, because
	 * equals on a Long is false for null.
	 */
	public static Long getOrgbasedTaskScheduleId(Long taskId,Long orgId)
	{

		Long taskScheduleId=-1l;
		Long taskorgId=-1l;
		try
		{
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " taskId : "+taskId);
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " orgId : "+orgId);
			DataObject dataObject=CommonUtil.getPersistence().get("Scheduled_Task",(Criteria)null); 
			Criteria c=new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			Iterator<Row> iterator=dataObject.getRows("Scheduled_Task",c);
			while (iterator.hasNext()) {
				Row row=iterator.next();
				taskScheduleId=(Long)row.get("SCHEDULE_ID");
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " getOrgbasedTaskScheduleId : "+taskScheduleId);
			}

			// When no schedule matched, this filters ScheduleInfo on -1, and taskorgId stays -1
			// unless such a row exists.
			DataObject infodataObject=CommonUtil.getPersistence().get("ScheduleInfo",(Criteria)null); 
			Criteria crit=new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), taskScheduleId, QueryConstants.EQUAL);
			Iterator<Row> infoiterator=infodataObject.getRows("ScheduleInfo",crit);
			while (infoiterator.hasNext()) {
				Row row=infoiterator.next();
				taskorgId=(Long)row.get("ORG_ID");
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ " taskorgId : "+taskorgId);
			}

			if(taskorgId.equals(orgId))
			{
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ "orgId is equal");			
			}
			else
			{
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+ "orgId is -1");
				taskScheduleId=-1l;
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return taskScheduleId;	 

	}

	/**
	 * Matches GatheringTask rows by TASK_DISPLAY_NAME, not by the engine's TASK_NAME, and returns
	 * the last match's TASK_ID or -1 when none matches.
	 */
	public static Long getTaskId(String taskName)
	{
		Long taskId=-1l;
		try
		{		
			DataObject dataObject=CommonUtil.getPersistence().get("GatheringTask",(Criteria)null); 
			Criteria c=new Criteria(Column.getColumn("GatheringTask", "TASK_DISPLAY_NAME"), taskName, QueryConstants.EQUAL);
			Iterator<Row> iterator=dataObject.getRows("GatheringTask",c);

			while (iterator.hasNext()) {

				Row row=iterator.next();
				taskId=(Long)row.get("TASK_ID");				 
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return taskId;  
	}

	/**
	 * Returns true once the change is saved and false after any printed error. schedulerPropsMap
	 * must hold SCHEDULE_ID and TIME_PERIOD as Long and UNIT_OF_TIME as String, or the casts fail.
	 */
	public static boolean updatePeriodicScheduler(HashMap schedulerPropsMap)
	{
		boolean flag=false;
		try
		{

			Long scheduleid = (Long)schedulerPropsMap.get(SCHEDULE_ID);
			Column column = Column.getColumn(PERIODIC, SCHEDULE_ID);
			Criteria crit =  new Criteria(column,scheduleid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(PERIODIC,crit);
			// With no Periodic row for this schedule, a new one is built and updateTime is called
			// before add. updateTime saves its Task_Input change at once, so that change can be
			// stored even if the add then fails.
			if(dataObject.isEmpty()){

				DataObject schDo = CommonUtil.getPersistence().constructDataObject();
				Row periodicRow = new Row(PERIODIC);
				periodicRow.set(SCHEDULE_ID, scheduleid);
				periodicRow.set(TIME_PERIOD, schedulerPropsMap.get(TIME_PERIOD));
				periodicRow.set(UNIT_OF_TIME, schedulerPropsMap.get(UNIT_OF_TIME));
				schDo.addRow(periodicRow);
				updateTime(schDo,scheduleid,-1l);
				schDo = CommonUtil.getPersistence().add(schDo);
				flag=true;
			}
			else{
				Iterator iterator = dataObject.getRows(PERIODIC);	
				while(iterator.hasNext()){
					Row periodic = (Row)iterator.next();
					Long timePeriod=(Long) schedulerPropsMap.get(TIME_PERIOD);
					String unitOfTime=(String) schedulerPropsMap.get(UNIT_OF_TIME);						
					periodic.set(TIME_PERIOD,timePeriod);
					periodic.set(UNIT_OF_TIME,unitOfTime);
					// A null START_DATE throws here, and the catch turns it into a false result
					// with nothing updated.
					Timestamp startTimestamp=(Timestamp) periodic.get(START_DATE);
					Long startTime=startTimestamp.getTime();
					// Only a start date still in the future is moved. For Minutes it becomes now
					// plus the period; for example 15 Minutes gives now + 15*60*1000 = 900000 ms.
					// For other units the same start time is written back unchanged.
					if(startTime > System.currentTimeMillis())
					{
						if (unitOfTime.equals("Minutes")) {
							startTime = System.currentTimeMillis() + (timePeriod*60*1000);
						}
						periodic.set(START_DATE, new Timestamp(startTime));
					}			
					dataObject.updateRow(periodic);
					// updateTime computes the next run from this DataObject with the new period
					// already set, and saves Task_Input before the Periodic update below is
					// stored.
					updateTime(dataObject,(Long) periodic.get("SCHEDULE_ID"),-1l);
				}
				CommonUtil.getPersistence(). update(dataObject);
				flag=true;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * Recomputes SCHEDULE_TIME for the first Task_Input row of schedule_id from the rows in schDo
	 * and saves it at once. Does nothing when no such row exists. Errors are printed and rethrown.
	 */
	public static void updateTime(DataObject schDo, Long schedule_id,Long previousScheduleTime){

		try {
			Column cols = Column.getColumn("Task_Input", "SCHEDULE_ID");
			Criteria cri = new Criteria(cols,schedule_id,QueryConstants.EQUAL);
			DataObject taskInp = CommonUtil.getPersistence().get("Task_Input", cri);
			if(!taskInp.isEmpty())
			{
				Row r = taskInp.getFirstRow("Task_Input");
				boolean isRescheduled=false;
				if(!previousScheduleTime.equals(-1l)){
					isRescheduled=true;
				}
				Long time = com.adventnet.taskengine.util.ScheduleUtil.calculateNextScheduleTime(schDo,new Long(-1) ,false);
				r.set("SCHEDULE_TIME", new java.sql.Timestamp(time));
				taskInp.updateRow(r);
				CommonUtil.getPersistence().update(taskInp);
			}
		}
		catch (Exception e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}




	/**
	 * Writes <data><status name="value" .../></data> as the reply. attributeName and
	 * attributeValue are parallel arrays; each name takes the value at the same index, so
	 * attributeValue must be at least as long. Any failure is printed and nothing is written.
	 */
	public static void setStatusXMLElement(HttpServletResponse response, String[] attributeName, String[] attributeValue) {
		ByteArrayOutputStream outNode = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element data = document.createElement("data");
			document.appendChild(data);

			Element statusElement = document.createElement("status");

			for(int i = 0 ; i < attributeName.length; i++) {
				statusElement.setAttribute( attributeName[i] , attributeValue[i]);
			}
			data.appendChild(statusElement);

			// Content type is set before getWriter is called, because a servlet writer takes its
			// charset from the content type at that moment.
			response.setContentType("text/xml; charset=" + System.getProperty("file.encoding"));

			// The source is the data element, not the whole document, so only that element and its
			// child are serialized.
			DOMSource source = new DOMSource(data);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));
			outNode = new ByteArrayOutputStream();

			StreamResult result = new StreamResult(outNode);
			transformer.transform(source, result);

			PrintWriter writer = response.getWriter();	
			// print calls the stream's toString, which decodes the collected bytes with the
			// platform default charset.
			writer.print(outNode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


	// To check whether a task is already running.





	public static Boolean checkInstantTaskStatus(String scheduleId, Criteria criteria) {
		// Same check with isCustomReport false, so an empty result with no extra criteria still
		// counts as running.
		return checkInstantTaskStatus(scheduleId, criteria, false);
	}

	/**
	 * Returns true as soon as one matching Schedule_Audit row has TASK_EXECUTION_STATUS
	 * PROCESSING, compared ignoring case. scheduleId is passed as text against the SCHEDULE_ID
	 * column. A failure, such as a null status, is printed, and the result is whatever was set
	 * before it.
	 */
	public static Boolean checkInstantTaskStatus(String scheduleId, Criteria criteria, boolean isCustomReport) {

		Boolean isTaskRunning = false;
		try {
			Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			c = criteria != null ? c.and(criteria) : c;
			DataObject dataObject=CommonUtil.getPersistence().get("Schedule_Audit",c); 
			Iterator<Row> rowIt = dataObject.getRows("Schedule_Audit");
			// With no matching audit rows and no extra criteria, the task is treated as running
			boolean hasRows = rowIt.hasNext();
			while(rowIt.hasNext()){
				Row r = rowIt.next();
				if(r.get("TASK_EXECUTION_STATUS").toString().equalsIgnoreCase("PROCESSING")){
					isTaskRunning = true;
					break;
				}
			}
			// The running-when-empty rule applies only with no extra criteria and not for custom
			// reports; with either, no rows means false.
			if(!hasRows && criteria == null && !isCustomReport)
				isTaskRunning = true;
		}

		catch(Exception e) {
			e.printStackTrace();
		}

		return isTaskRunning;
	}
	/**
	 * Acts only when the gathering status contains SERVER_INSTANT_, and then moves it to
	 * SERVER_UPDATED once no other run of that schedule is processing.
	 */
	public static void updateInstantTaskStatus(Long orgId,Long taskInputId,String taskName)
	{
		String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, taskName);
		if (taskStatus != null && taskStatus.contains("SERVER_INSTANT_"))
		{
			// The schedule ID is the text after the last underscore: a status SERVER_INSTANT_42
			// yields "42".
			String scheduleId=taskStatus.substring(taskStatus.lastIndexOf("_")+1,taskStatus.length());
			// Excludes this run's own audit row so it does not count itself as running. Because
			// the criteria is non-null, an empty result means not running, and the status is
			// updated.
			Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "TASK_INPUT_ID"),taskInputId, QueryConstants.NOT_EQUAL);
			Boolean isTaskRunning = ScheduleUtil.checkInstantTaskStatus(scheduleId, criteria);

			if(!isTaskRunning)
			{
				TaskGatheringStatus.updateStatus(orgId, taskName, "SERVER_UPDATED"); 
			}
		}
	}

	/**
	 * Reads only SCHEDULE_ID and SCHEDULE_NAME for the given schedule and returns the first row's
	 * name. It assumes such a row exists.
	 */
	public static String getScheduleName (Long scheduleID) throws Exception {

		SelectQuery sq = new SelectQueryImpl(Table.getTable(SCHEDULE_TABLE));
		String columnList[] = {SCHEDULE_ID,SCHEDULE_NAME};    	
		sq.addSelectColumns(DBUtil.getSelectColumnList(SCHEDULE_TABLE, columnList));

		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, SCHEDULE_ID),scheduleID, QueryConstants.EQUAL);

		sq.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Row r=dataObject.getFirstRow(SCHEDULE_TABLE);
		return (String) r.get(SCHEDULE_NAME);

	}

	/**
	 * Follows ReportSchedulerAuditMapping to Schedule_Audit by AUDIT_ID and on to ReportScheduler
	 * by SCHEDULE_ID, both as left joins, and returns ORG_ID from the first ReportScheduler row as
	 * text.
	 */
	public static String  getScheduleOrgIdByAuditId(Long auditID) throws Exception {
		String orgId = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportSchedulerAuditMapping"));
		Join join1 = new Join ("ReportSchedulerAuditMapping", "Schedule_Audit", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.LEFT_JOIN);
		Join join2 = new Join ("Schedule_Audit", "ReportScheduler", new String[]{SCHEDULE_ID}, new String[]{SCHEDULE_ID}, Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addSelectColumn(Column.getColumn("ReportSchedulerAuditMapping", "*"));
		sq.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
		sq.addSelectColumn(Column.getColumn("ReportScheduler", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "AUDIT_ID"),auditID, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		if(dataObject != null){
			Row r=dataObject.getFirstRow("ReportScheduler");
			// String.valueOf renders a null ORG_ID as the text "null", not as a null reference.
			orgId=String.valueOf(r.get("ORG_ID"));
		}
		return orgId;
	}

	/**
	 * tableName must have SCHEDULE_ID and ORG_ID columns. A DataAccessException is logged and
	 * gives null, while other exceptions reach the caller.
	 */
	public static String getScheduleOrgId (Long scheduleID,String tableName) throws Exception {

		String orgId = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			String columnList[] = {SCHEDULE_ID,"ORG_ID"};    	
			sq.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));

			Criteria criteria = new Criteria(Column.getColumn(tableName, SCHEDULE_ID),scheduleID, QueryConstants.EQUAL);

			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row r=dataObject.getFirstRow(tableName);
			orgId=String.valueOf(r.get("ORG_ID"));
		} catch (DataAccessException e) {
			ScheduleHandler.logger.log(Level.INFO, "Issue while getting OrgID");
		}

		return orgId;

	}

	/**
	 * Returns REPORT_ID of the first AUDReportConfig row for the schedule that is not marked
	 * DELETED. No match or any error is printed and gives null.
	 */
	public static Long getReportId(Long scheuleId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "SCHEDULE_ID"), scheuleId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
			selectQuery.setCriteria(c);
			return (Long) CommonUtil.getPersistence().get(selectQuery).getFirstRow("AUDReportConfig").get("REPORT_ID");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * A schedule counts as a report schedule when at least one ReportScheduler row carries its ID.
	 */
	public static boolean isReportSchedule(Long scheduleID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ReportScheduler", SCHEDULE_ID),scheduleID, QueryConstants.EQUAL);
		int count =  CommonUtil.getCount("ReportScheduler", criteria);
		if(count>0){
			return true;
		}
		return false;

	}

	/**
	 * Defaults to enabled: a missing server row or a failed lookup leaves true. A null
	 * ADMIN_ENABLED also keeps true, since unboxing it throws into the catch.
	 */
	public static boolean checkServerAdminStatus(Long serverId) {
		boolean isEnabled=true;
		try
		{
			Criteria c=new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId, QueryConstants.EQUAL);
			DataObject serverDO=CommonUtil.getPersistence().get("Servers",c);
			Row serverRow=serverDO.getFirstRow("Servers");
			isEnabled=(Boolean)serverRow.get("ADMIN_ENABLED");
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return isEnabled;
	}

	/**
	 * Deletes the server's ServerDependencyStatus rows of the given dependency type, but only when
	 * the server no longer has a Task_Input instance of the named task. Being synchronized on the
	 * class, two calls cannot interleave this check and the delete.
	 */
	public synchronized static void deleteDependencyRows(String taskName,String dependencyType,Long serverId)
	{
		try
		{
			SelectQuery sq =  new SelectQueryImpl(Table.getTable("GatheringServers"));
			sq.addSelectColumn(Column.getColumn("GatheringServers","SERVER_ID"));
			Criteria c1 =  new Criteria(Column.getColumn("GatheringServers" , "INSTANCE_ID"),Column.getColumn("Task_Input", "INSTANCE_ID"),QueryConstants.EQUAL);
			Join join2 = new Join ("GatheringServers", "Task_Input", c1, Join.INNER_JOIN);
			sq.addJoin(join2);
			c1 =  new Criteria(Column.getColumn("Task_Input" , "TASK_ID"),Column.getColumn("TaskEngine_Task", "TASK_ID"),QueryConstants.EQUAL);
			join2 = new Join ("Task_Input", "TaskEngine_Task", c1, Join.INNER_JOIN);
			sq.addJoin(join2);
			Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName,QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), serverId,QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			// A non-empty result means the task still has an instance on this server, so its
			// dependency rows are kept.
			if(dataObject.size("GatheringServers")<=0)
			{
				sq =  new SelectQueryImpl(Table.getTable("ServerDependencyStatus"));
				sq.addSelectColumn(Column.getColumn("ServerDependencyStatus","SERVER_ID"));
				c1 =  new Criteria(Column.getColumn("ServerDependencyStatus" , "DEPENDENCY_ID"),Column.getColumn("DependencyStatus", "DEPENDENCY_ID"),QueryConstants.EQUAL);
				Join join3 = new Join("ServerDependencyStatus","DependencyStatus",c1,Join.INNER_JOIN);
				sq.addJoin(join3);
				crit = new Criteria(Column.getColumn("DependencyStatus", "TYPE"), dependencyType,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverId,QueryConstants.EQUAL));
				sq.setCriteria(crit);
				dataObject = CommonUtil.getPersistence().get(sq);
				if(dataObject.size("ServerDependencyStatus")>0)
				{
					// The delete filters only on SERVER_ID, but dataObject already holds just the
					// rows whose DependencyStatus TYPE matches, so other types stay untouched.
					dataObject.deleteRows("ServerDependencyStatus",new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverId,QueryConstants.EQUAL));                        
					CommonUtil.getPersistence().update(dataObject);
				}                         
			}                         

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Checks whether a task with the given name and matching the optional criteria is processing
	public static Boolean checkIfTaskRunning(String taskName,Criteria criteria)
	{
		// Stops at the first PROCESSING row. Unlike checkInstantTaskStatus, no matching rows means
		// false.
		Boolean isTaskRunning = false;
		try {
			Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), taskName, QueryConstants.EQUAL);
			c = criteria != null ? c.and(criteria) : c;
			DataObject dataObject=CommonUtil.getPersistence().get("Schedule_Audit",c); 
			Iterator<Row> rowIt = dataObject.getRows("Schedule_Audit");
			while(rowIt.hasNext()){
				Row r = rowIt.next();
				if(r.get("TASK_EXECUTION_STATUS").toString().equalsIgnoreCase("PROCESSING")){
					isTaskRunning = true;
					break;
				}
			}
		}

		catch(Exception e) {
			e.printStackTrace();
		}

		return isTaskRunning;
	}

	/**
	 * Rewrites TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK in scheduleProps in place, applying a
	 * minute offset to today's date at the given hour and minute with seconds zeroed. isDisplay
	 * picks the sign of the offset.
	 */
	public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Boolean isDisplay) throws Exception
	{
		Long currentTime = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(currentTime));
		int dateBeforeConvert = cal.get(Calendar.DAY_OF_MONTH);

		int userOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
		int currentOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
		int timeDifference = (isDisplay) ? (userOffset - currentOffset) : (currentOffset - userOffset);
		timeDifference = timeDifference/(60*1000);			 
		cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("TIME_OF_DAY"));
		cal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
		cal.set(Calendar.SECOND, 0);
		// The minute offset is split into whole hours and remaining minutes. Java keeps the sign
		// on both parts, so -90 gives -1 hour and -30 minutes, and Calendar.add carries across
		// midnight into the day of month.
		cal.add(Calendar.HOUR_OF_DAY, (timeDifference/60));
		cal.add(Calendar.MINUTE, (timeDifference%60));
		int dateAfterConvert = cal.get(Calendar.DAY_OF_MONTH);
		scheduleProps.put("TIME_OF_DAY",cal.get(Calendar.HOUR_OF_DAY));
		scheduleProps.put("MIN_OF_HOUR",cal.get(Calendar.MINUTE));

		// The weekday moves by the day-of-month change. Results above 7 are reduced mod 7 and
		// results below 1 are raised by 7, so 8 becomes 1 and 0 becomes 7.
		int dayOfWeek =scheduleProps.optInt("DAY_OF_WEEK") + (dateBeforeConvert - dateAfterConvert);
		if (dayOfWeek > 7) {
			dayOfWeek = dayOfWeek%7;
		} else if (dayOfWeek < 1) {
			dayOfWeek = dayOfWeek+7;
		}
		scheduleProps.put("DAY_OF_WEEK",dayOfWeek);
	}


	/*
	 * Prepones the Essential Data Gathering task instances whose
	 * latest audit entry is not in processing state.
	 */

	public static void preponeEDGTask()
	{
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "Essential Data Gathering", QueryConstants.LIKE);

			// Left joins keep tasks that have no Task_Input or Schedule_Audit rows; such instances
			// are skipped below.
			Join join = new Join("TaskEngine_Task","Task_Input",new String[] {TASK_ID},new String[] {TASK_ID},Join.LEFT_JOIN);
			Join join2 = new Join("TaskEngine_Task","Schedule_Audit",new String[] {TASK_ID},new String[] {TASK_ID},Join.LEFT_JOIN);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
			selectQuery.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));

			// The descending sort on SCHEDULE_START_TIME puts the newest audit entry of each
			// schedule first.
			SortColumn sort = new SortColumn("Schedule_Audit" , "SCHEDULE_START_TIME",false);

			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(join);
			selectQuery.addJoin(join2);
			selectQuery.addSortColumn(sort);

			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);

			Iterator rows = dataObject.getRows("Task_Input");
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				Long instanceID = (Long)row.get("INSTANCE_ID");
				Long scheduleID = (Long)row.get("SCHEDULE_ID");
				Iterator taskStatusRows = dataObject.getRows("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL));
				// Only the first audit row per schedule is checked, which the sort above makes the
				// latest; instances with no audit rows are not preponed.
				if(taskStatusRows.hasNext())
				{
					Row statusRow = (Row)taskStatusRows.next();
					String taskStatus = (String)statusRow.get("TASK_EXECUTION_STATUS");
					if(!taskStatus.equalsIgnoreCase("PROCESSING"))
					{
						SchedulerBean schedulerBean = new SchedulerBean();
						schedulerBean.preponeTask(instanceID);
					}

				}

			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

}
