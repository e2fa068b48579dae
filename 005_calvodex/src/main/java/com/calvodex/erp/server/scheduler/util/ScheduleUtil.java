/*
 * Reads and writes scheduler data through the persistence layer: organization names, IDs and
 * credentials, task and schedule IDs, periodic schedules and the instant-task audit state.
 * Schedule creation builds the Schedule, Periodic, Scheduled_Task and Task_Input rows in one data
 * object, then stores them with a single add. Periodic updates go through updateTime, which
 * recomputes the Task_Input run time. Most lookups catch their own exceptions and return a
 * fallback value (0, -1, true, false or an empty result), so callers should check for those values
 * instead of expecting an exception.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Scheduler helpers: organization lookups, periodic schedule creation and task status checks.
 */
public class ScheduleUtil {

	/**
	 * Method used to get existing organization names
	 * @return organization names
	 */
	public static String[] getOrganizationNames() {
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" getOrganizationNames Method Begin...");
		ArrayList<String> organizationNames = new ArrayList<String>();		
		try {
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			// A null criteria reads every Organizations row; if the lookup fails, the stack trace
			// is printed and whatever names were collected so far are returned, which may be an
			// empty array.
			DataObject organizationDataObject = persistence.get("Organizations",(Criteria)null);
			Iterator<Row> rowIterator = organizationDataObject.getRows("Organizations");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				organizationNames.add((String)row.get("ORG_NAME"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" organizationNames : "+organizationNames);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" getOrganizationNames Method End...");
		// The array is sized to the list, so toArray fills it and returns it without making
		// another array.
		String tempArray[] = new String[organizationNames.size()];
        return organizationNames.toArray(tempArray);
	}


	/**
	 * Method used to get existing organizations ID's 
	 * @return organization IDs
	 */
	public static Long[] getOrganizationIDs() {
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" getorganizationIDs Method Begin...");
		ArrayList<Long> organizationIDs = new ArrayList<Long>();		
		try {
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			// Runs its own read of the Organizations table, separate from getOrganizationNames,
			// and follows the same fallback of returning the IDs gathered before any failure.
			DataObject organizationDataObject = persistence.get("Organizations",(Criteria)null);
			Iterator<Row> rowIterator = organizationDataObject.getRows("Organizations");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				organizationIDs.add((Long)row.get("ORG_ID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" organizationIDs : "+organizationIDs);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" getorganizationIDs Method End...");
		Long tempArray[] = new Long[organizationIDs.size()];
		return organizationIDs.toArray(tempArray);
	}


	/**
	 * Method used to get organization credentials
	 * @param orgId
	 * @return credentials
	 * @throws Exception
	 */
	public static Hashtable<String, String> getOrganizationCredentialsMap(Long orgId) throws Exception {
		Hashtable<String, String> credentialsMap = new Hashtable<String, String>();
		try {
			Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"), orgId, QueryConstants.EQUAL);
			// The join condition ties the chosen organization's CREDENTIAL_ID to CREDENTIALS, but
			// only the CREDENTIALS table is fetched, so the result holds at most that
			// organization's credential rows.
			crit = crit.and(new Criteria(Column.getColumn("Organizations","CREDENTIAL_ID"),Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),QueryConstants.EQUAL));
			ArrayList tableNames=new ArrayList();
			tableNames.add("CREDENTIALS");
			DataObject dataObj=CommonUtil.getPersistence().get(tableNames,crit);
			Row r=dataObj.getFirstRow("CREDENTIALS");
			// When no credential is linked, the map stays empty rather than holding null entries.
			if(r!=null)
			{
				// userName and password are added only when USER_NAME is set, while domainName is
				// added for any matching row; Hashtable rejects null values, so a null PASSWORD or
				// DOMAIN_NAME makes put throw a NullPointerException.
				if(r.get("USER_NAME")!=null)
				{
					credentialsMap.put("userName",(String)r.get("USER_NAME"));
					credentialsMap.put("password",(String)r.get("PASSWORD"));
				}
				credentialsMap.put("domainName",(String)r.get("DOMAIN_NAME")); 
			}

		}
		catch(Exception e)
		{
			// Unlike the other lookups here, failures reach the caller through the declared
			// exception.
			throw e;
		}            
		return credentialsMap;     
	}

	/**
	 * Builds the Schedule row from SCHEDULE_NAME and DESCRIPTION, has createPeriodicScheduler add
	 * the related rows that share its SCHEDULE_ID, and stores everything with one add call.
	 */
	public static Long createAuditScheduler(HashMap inputParams) throws Exception{
		EmpUtil.log(Level.FINE,"createAuditScheduler Method Begin...");
		DataObject schDo = (DataObject)CommonUtil.getPersistence().constructDataObject();
		Long scheduleID = new Long(0);
		Row schRow = new Row("Schedule");
		schRow.set("SCHEDULE_NAME",inputParams.get("SCHEDULE_NAME"));
		schRow.set("DESCRIPTION",inputParams.get("DESCRIPTION"));
		schDo.addRow(schRow);
		schDo = createPeriodicScheduler(schDo,inputParams);
		schDo = CommonUtil.getPersistence().add(schDo);
		// The ID is read from the same Row object that was placed in the data object, after the
		// add has run.
		scheduleID = (Long)schRow.get("SCHEDULE_ID");
		EmpUtil.log(Level.FINE,"createAuditScheduler Method ends...");
		return scheduleID;
	}

	public static DataObject createPeriodicScheduler(DataObject schDo,HashMap inputparams) throws Exception{
		Iterator schIterator = schDo.getRows("Schedule");
		Row schRow = null;
		// Keeps the last Schedule row; if schDo has no Schedule row, schRow stays null and the
		// next line throws a NullPointerException.
		while(schIterator.hasNext())
			schRow =(Row)schIterator.next();  
		// Insert into Periodic Table
		Row periodicRow=new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",schRow.get("SCHEDULE_ID"));
		periodicRow.set("TIME_PERIOD",inputparams.get("TIME_PERIOD"));
		periodicRow.set("UNIT_OF_TIME",inputparams.get("UNIT_OF_TIME"));
		if(inputparams.get("START_DATE")!=null)
			periodicRow.set("START_DATE",inputparams.get("START_DATE"));
		schDo.addRow(periodicRow);

		Row taskRow=new Row("Scheduled_Task");
		taskRow.set("ADMIN_STATUS",inputparams.get("ADMIN_STATUS"));
		taskRow.set("AUDIT_FLAG",false);
		taskRow.set("SCHEDULE_ID",schRow.get("SCHEDULE_ID"));
		// getTaskID returns 0 when EVENT_TASK_NAME matches no TaskEngine_Task row, so an unknown
		// name stores TASK_ID 0 here and on the Task_Input row.
		taskRow.set("TASK_ID",getTaskID((String)inputparams.get("EVENT_TASK_NAME")));
		taskRow.set("TRANSACTION_TIME",-1);
		if(inputparams.get("SKIP_MISSED_SCHEDULE")!=null)
			taskRow.set("SKIP_MISSED_SCHEDULE",inputparams.get("SKIP_MISSED_SCHEDULE"));
		schDo.addRow(taskRow);

		Row taskinputrow = new Row("Task_Input");
		taskinputrow.set("SCHEDULE_ID",schRow.get("SCHEDULE_ID"));
		taskinputrow.set("TASK_ID",getTaskID((String)inputparams.get("EVENT_TASK_NAME")));
		// Loads the whole ThreadPool table and filters it in memory; if no pool has that name,
		// POOL_ID is left unset on the Task_Input row.
		DataObject threadPoolDO = CommonUtil.getPersistence().get("ThreadPool", (Criteria)null);
		Criteria crit = new Criteria(Column.getColumn("ThreadPool","THREADPOOL_NAME"), "EventLogAuditThreadPool", QueryConstants.EQUAL);
		Row poolRow = threadPoolDO.getRow("ThreadPool", crit);
		if(poolRow!=null)
			taskinputrow.set("POOL_ID",poolRow.get("THREADPOOL_ID"));

		// Runs after the Periodic and Scheduled_Task rows were added, so the task engine sees them
		// in schDo; -1 is passed as the previous schedule time.
		Long time = com.adventnet.taskengine.util.ScheduleUtil.calculateNextScheduleTime(schDo, new Long(-1), false);
		taskinputrow.set("SCHEDULE_TIME",new Timestamp(time));
		schDo.addRow(taskinputrow);
		return schDo;
	}


	/**
	 * Looks in TaskEngine_Task and defaults to 0, unlike getTaskId, which reads GatheringTask and
	 * defaults to -1.
	 */
	public static Long getTaskID(String taskName){
		Long id = new Long(0);
		try{
			Column col = new Column("TaskEngine_Task","TASK_NAME");
			Criteria crit = new Criteria(col,taskName,QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task",crit);
			if(!dob.isEmpty()){
				Row r = dob.getFirstRow("TaskEngine_Task");
				id = (Long)r.get("TASK_ID");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return id;

	}
	
	public static Long getTaskScheduleId(Long taskId)
	{
		Long taskScheduleId = new Long(-1);
		try {
			// Reads every Scheduled_Task row and filters in memory; when several rows share the
			// task ID the last one wins, and no match leaves -1.
			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task",(Criteria)null);
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			Iterator<Row> iterator = dataObject.getRows("Scheduled_Task",c);
			while(iterator.hasNext()) {
				Row row = iterator.next();
				taskScheduleId = (Long)row.get("SCHEDULE_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return taskScheduleId;

	}
	
	public static Long getOrgbasedTaskScheduleId(Long taskId,Long orgId)
	{
		Long taskScheduleId = new Long(-1);
		Long taskorgId = new Long(-1);
		try {
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" taskId : "+taskId);
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" orgId : "+orgId);
			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task",(Criteria)null);
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			Iterator<Row> iterator = dataObject.getRows("Scheduled_Task",c);
			while(iterator.hasNext()) {
				Row row = iterator.next();
				taskScheduleId = (Long)row.get("SCHEDULE_ID");
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" getOrgbasedTaskScheduleId : "+taskScheduleId);
			}
			
			// If no schedule was found, the ScheduleInfo lookup runs with -1 and normally matches
			// nothing.
			DataObject infodataObject = CommonUtil.getPersistence().get("ScheduleInfo",(Criteria)null);
			Criteria crit = new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), taskScheduleId, QueryConstants.EQUAL);
			Iterator<Row> infoiterator = infodataObject.getRows("ScheduleInfo",crit);
			while(infoiterator.hasNext()) {
				Row row = infoiterator.next();
				taskorgId = (Long)row.get("ORG_ID");
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" taskorgId : "+taskorgId);
			}
			
			// With no ScheduleInfo row, taskorgId stays -1: for orgId 5 the result is -1, but an
			// orgId of -1 would match and keep the schedule ID; a null orgId never matches.
			if(taskorgId.equals(orgId))
			{
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +"orgId is equal");
			}
			else
			{
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +"orgId is -1");
				 taskScheduleId = new Long(-1);
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return taskScheduleId;

	}

	/**
	 * Matches on the display name, not an internal name; the last matching GatheringTask row wins,
	 * and -1 means no match or a failed lookup.
	 */
	public static Long getTaskId(String taskName)
	{
		Long taskId = new Long(-1);
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("GatheringTask",(Criteria)null);
			Criteria c = new Criteria(Column.getColumn("GatheringTask", "TASK_DISPLAY_NAME"), taskName, QueryConstants.EQUAL);
			Iterator<Row> iterator = dataObject.getRows("GatheringTask",c);
			while(iterator.hasNext()) {
				Row row = iterator.next();
				taskId= (Long)row.get("TASK_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return taskId;

	}

	public static boolean updatePeriodicScheduler(HashMap schedulerPropsMap){
		boolean flag = false;
		try{
			Long scheduleid = (Long)schedulerPropsMap.get("SCHEDULE_ID");
			Column column = Column.getColumn("Periodic", "SCHEDULE_ID");
			Criteria crit = new Criteria(column,scheduleid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Periodic",crit);
			// With no Periodic row for the schedule, a new one is built and updateTime refreshes
			// the stored Task_Input time before the row is added.
			if(dataObject.isEmpty()){
				DataObject schDo = (DataObject)CommonUtil.getPersistence().constructDataObject();
				Row periodicRow=new Row("Periodic");
				periodicRow.set("SCHEDULE_ID",scheduleid);
				periodicRow.set("TIME_PERIOD",schedulerPropsMap.get("TIME_PERIOD"));
				periodicRow.set("UNIT_OF_TIME",schedulerPropsMap.get("UNIT_OF_TIME"));	
				schDo.addRow(periodicRow);
				updateTime(schDo, scheduleid, new Long(-1));
				schDo = CommonUtil.getPersistence().add(schDo);
				flag = true;	
			}else{
				Iterator iterator = dataObject.getRows("Periodic");
				while(iterator.hasNext()){
					Row periodic = (Row)iterator.next();
					// TIME_PERIOD must be a Long and UNIT_OF_TIME a String; any other type throws
					// a ClassCastException, which the catch turns into a false result.
					Long timePeriod = (Long)schedulerPropsMap.get("TIME_PERIOD");
					String unitOfTime = (String)schedulerPropsMap.get("UNIT_OF_TIME");
					periodic.set("TIME_PERIOD",timePeriod);
					periodic.set("UNIT_OF_TIME",unitOfTime);
					Timestamp startTimestamp = (Timestamp)periodic.get("START_DATE");
					// A Periodic row without START_DATE throws a NullPointerException here, so
					// nothing is updated and false is returned.
					Long startTime = startTimestamp.getTime();
					// Only a start date still in the future is moved: with unit "Minutes" and
					// TIME_PERIOD 5, it becomes now plus 300000 ms; for other units, startTime
					// keeps its old value and is written back unchanged.
					if(startTime>System.currentTimeMillis()){
						if(unitOfTime.equals("Minutes"))
							startTime=System.currentTimeMillis() + timePeriod*60*1000;
						periodic.set("START_DATE",new Timestamp(startTime));
					}
					dataObject.updateRow(periodic);
					// updateTime saves Task_Input on its own, so the new run time is stored before
					// the Periodic changes are written on the next update call.
					updateTime(dataObject, (Long)periodic.get("SCHEDULE_ID"), new Long(-1));
				}
				CommonUtil.getPersistence().update(dataObject);
				flag = true;
			}
			
		}
		catch(Exception e){            
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Recomputes the next run time from the rows in schDo and saves it on the first Task_Input row
	 * of the schedule; with no Task_Input row nothing changes.
	 */
	public static void updateTime(DataObject schDo, Long schedule_id, Long previousScheduleTime){            
		try{

			Column cols = Column.getColumn("Task_Input", "SCHEDULE_ID");
			Criteria cri = new Criteria(cols,schedule_id,QueryConstants.EQUAL);
			DataObject taskInp = CommonUtil.getPersistence().get("Task_Input",cri);
			if(!taskInp.isEmpty()){
				Row r = taskInp.getFirstRow("Task_Input");
				boolean isRescheduled = false;
				if(!previousScheduleTime.equals(new Long(-1))){
					isRescheduled = true;
				}
				// The time is computed with -1 as the previous schedule time, the same as in
				// createPeriodicScheduler.
				Long time = com.adventnet.taskengine.util.ScheduleUtil.calculateNextScheduleTime(schDo, new Long(-1), false);
				r.set("SCHEDULE_TIME",new Timestamp(time));
				taskInp.updateRow(r);
				CommonUtil.getPersistence().update(taskInp);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			// Rethrows as an unchecked exception, so a failure here reaches the caller; in
			// updatePeriodicScheduler its catch turns that into a false result.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes an XML body of one data element that holds one status element, whose attributes come
	 * from the two arrays.
	 */
	public static void setStatusXMLElement(HttpServletResponse response, String[] attributeName, String[] attributeValue) {
		ByteArrayOutputStream outNode = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element data = document.createElement("data");
			document.appendChild(data);
			Element statusElement = document.createElement("status");
			// Names and values are paired by index, so attributeValue needs at least as many
			// entries as attributeName; if it is shorter, the exception is caught and nothing is
			// written.
			for (int i = 0; i < attributeName.length; i++) {
				statusElement.setAttribute(attributeName[i], attributeValue[i]);
			}
			data.appendChild(statusElement);
			// The content-type charset and the transformer encoding both come from the
			// file.encoding property, so the header matches the declared encoding.
			response.setContentType("text/xml; charset=" + System.getProperty("file.encoding"));
			DOMSource source = new DOMSource(data);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));
			outNode = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(outNode);
			transformer.transform(source, result);
			PrintWriter writer = response.getWriter();
			// Printing the ByteArrayOutputStream writes its toString(), which decodes the bytes
			// with the platform default charset.
			writer.print(outNode);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Boolean checkInstantTaskStatus(String scheduleId, Criteria criteria) {
		// Passes false for isCustomReport, so a schedule with no audit rows and no extra criteria
		// counts as running.
		return checkInstantTaskStatus(scheduleId, criteria, false);
	}
	
	public static Boolean checkInstantTaskStatus(String scheduleId, Criteria criteria, boolean isCustomReport) {
		Boolean isTaskRunning = false;
		try {
			Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			// The optional criteria is ANDed with the schedule match, which narrows which audit
			// rows are checked.
			c = criteria != null ? c.and(criteria) : c;
			DataObject dataObject = CommonUtil.getPersistence().get("Schedule_Audit",c);
			Iterator<Row> rowIt = dataObject.getRows("Schedule_Audit");
			// Any row whose status is PROCESSING, in any letter case, marks the task running; a
			// null TASK_EXECUTION_STATUS throws, and the catch returns false.
			if(rowIt.hasNext()) {
				while (rowIt.hasNext()) {
					Row r = (Row) rowIt.next();
					if (r.get("TASK_EXECUTION_STATUS").toString().equalsIgnoreCase("PROCESSING")) {
						isTaskRunning = true;
						break;
					}
				}
			} else if (criteria == null && !isCustomReport) {
				// no audit entry yet for this schedule: treat the task as still running
				isTaskRunning = true;
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isTaskRunning;
	}
	
	public static void updateInstantTaskStatus(Long orgId, Long taskInputId, String taskName) {
		String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, taskName);
		if(taskStatus != null && taskStatus.contains("SERVER_INSTANT_")) {
			// Takes the text after the last underscore as the schedule ID, e.g.
			// "SERVER_INSTANT_42" gives "42".
			String scheduleId = taskStatus.substring(taskStatus.lastIndexOf("_")+1, taskStatus.length());
			// Leaves out the audit row of the calling task input, so only other runs of the same
			// schedule are checked.
			Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "TASK_INPUT_ID"), taskInputId, QueryConstants.NOT_EQUAL);
			Boolean isTaskRunning = ScheduleUtil.checkInstantTaskStatus(scheduleId, criteria);
			if(!isTaskRunning) {
				// The status is written under the fixed task name "Mailbox Account Properties",
				// not under taskName.
				TaskGatheringStatus.updateStatus(orgId, "Mailbox Account Properties", "SERVER_UPDATED");
			}
		}
	}
	
	/**
	 * Fetches only SCHEDULE_ID and SCHEDULE_NAME for the given schedule; failures are passed on to
	 * the caller instead of being caught.
	 */
	public static String getScheduleName(Long scheduleID) throws Exception
	{	
		SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
		String[] columnList =
		{ 
				"SCHEDULE_ID",
				"SCHEDULE_NAME"};
		sq.addSelectColumns(DBUtil.getSelectColumnList("Schedule", columnList ));
		Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Row r = dataObject.getFirstRow("Schedule");					
		return (String)r.get("SCHEDULE_NAME");		 
	}

	/**
	 * Starts at true, so a missing server, a failed lookup or a null ADMIN_ENABLED (unboxing
	 * throws and is caught) all report the server as enabled.
	 */
	public static boolean checkServerAdminStatus(Long serverId){
		boolean isEnabled = true;
		try{
			Criteria c = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverId,QueryConstants.EQUAL);
			DataObject serverDO = CommonUtil.getPersistence().get("Servers",c);
			Row serverRow = serverDO.getFirstRow("Servers");
			isEnabled = (Boolean)serverRow.get("ADMIN_ENABLED");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isEnabled;
	}
	

	
}
