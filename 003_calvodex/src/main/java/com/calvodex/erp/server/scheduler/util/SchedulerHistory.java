/*
 * Builds paged schedule-run history from the Schedule_Audit table. A run is the set of audit rows
 * of one schedule that share the same start time after QueryGenerator's database-specific
 * timestamp formatting. Each count method uses the same grouping as its list method, so a caller
 * can get a total and then request pages. The list methods fetch one page of grouped run keys with
 * plain JDBC, then load each run's rows through the persistence layer and fold their
 * TASK_EXECUTION_STATUS and STATUS_MESSAGE values into one status and one message text per run.
 * Only getScheduleHistoryList rethrows exceptions; the other three print them and return what they
 * have so far.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Has only static methods and no fields; each call opens and closes its own JDBC connection,
 * statement and result set.
 */
public class SchedulerHistory {
	/**
	 * Counts the runs of one schedule, using the same grouping that getScheduleAuditList pages
	 * over; if the formatted start times of its rows are A, A, B the result is 2. A null or
	 * non-numeric scheduleId, or a failing query, prints the stack trace and returns 0, so 0 does
	 * not distinguish "no runs" from an error.
	 */
	public static int getScheduleAuditListCount(String scheduleId)
    {
		Connection connection				=	null;
		ResultSet rs								=	null;
		Statement stmt								=	null;
		int count									=	0;
		try
		{
			RelationalAPI relAPI            = RelationalAPI.getInstance();
			connection                      = (Connection)relAPI.getConnection();
			QueryGenerator queryGenerator						=	QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The same formatted expression appears in the select and the group by, so rows whose
			// start times format to the same text collapse into a single run.
			String schStartTime											= queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			// the id is parsed as a number so that it cannot alter the SQL
			String query = "SELECT COUNT(*) AS COUNT FROM (SELECT "+schStartTime+" as SCHEDULE_START_TIME FROM SCHEDULE_AUDIT WHERE SCHEDULE_ID="+Long.parseLong(scheduleId.trim())+" group by "+schStartTime+",schedule_id ) AS TEMP";
			stmt = connection.createStatement();
        	rs = stmt.executeQuery(query);
        	// The outer COUNT(*) yields a single row, so this loop body runs at most once; count
        	// stays 0 if no row is read.
        	while(rs.next())
        	{
        		count 	= rs.getInt("COUNT");
        	}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
		    // Reached on both the success and the failure path, so the connection taken from
		    // RelationalAPI is always passed to DBUtil.safeClose.
		    DBUtil.safeClose(rs,stmt,connection);   
		}
		
		return count;
    }
	
	
	/**
	 * Returns one page of runs for a single schedule, newest formatted start time first. Each
	 * element holds taskExecutionStatus, scheduleStartTime and scheduleStatusMessage. fromIndex
	 * and rangeValue are decimal strings; fromIndex "20" with rangeValue "10" asks getLimitQuery
	 * for startIndex 21 and 10 objects. Any exception is printed and the list built so far is
	 * returned, so an unparsable argument yields an empty list.
	 */
	public static ArrayList getScheduleAuditList(String scheduleId,String fromIndex, String rangeValue)
    {
		ArrayList<Hashtable> scheduleHistoryList = new ArrayList<Hashtable>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			con = (Connection)RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			QueryGenerator queryGenerator						=	QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The grouping matches getScheduleAuditListCount. MAX of the raw column is also
			// selected as SCHEDULE_START_TIME_MSSQL because on mssql the run's rows are matched by
			// that raw value instead of the formatted text.
			String schStartTime											= queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			// the id is parsed as a number so that it cannot alter the SQL
			String query = "(select "+schStartTime+" as SCHEDULE_START_TIME,Max(Schedule_Audit.SCHEDULE_START_TIME) as SCHEDULE_START_TIME_MSSQL,schedule_id "
					+ "from schedule_audit where schedule_id="+Long.parseLong(scheduleId.trim())+" group by "+schStartTime+",schedule_id )";
			 // Sort column and direction are given as the formatted start-time expression,
			 // descending, so the newest runs come first on every page.
			 Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			 addionalSQLPropsMap.put("sortColumn",schStartTime);
			 addionalSQLPropsMap.put("sortOrder","desc");
			 addionalSQLPropsMap.put("startIndex",Integer.parseInt(fromIndex)+1);
			 addionalSQLPropsMap.put("noOfObjects",Integer.parseInt(rangeValue));

			 // The parenthesized grouping query and the paging settings go to getLimitQuery, and
			 // only the SQL it returns is executed.
			 String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);
			 rs = stmt.executeQuery(constructedSQL);
	        	while(rs.next())
	        	{
	        		Long scheduleID = rs.getLong("SCHEDULE_ID");
		            // The trimmed formatted start time, together with the schedule id, identifies
		            // the run whose rows are loaded below.
		            String scheduledTime = rs.getString("SCHEDULE_START_TIME").trim();
		            SelectQuery scheduleHistoryListSQ = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
		            scheduleHistoryListSQ.addSelectColumn(new Column("Schedule_Audit","*"));

					Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID,0);
					Criteria criteria2 = null;
					// Run rows are matched per database: on mssql with comparison code 0 against
					// the raw maximum start time, elsewhere with comparison code 12 against the
					// formatted text read above.
					if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql"))
					{
						scheduledTime=rs.getString("SCHEDULE_START_TIME_MSSQL").trim();
						criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),scheduledTime,0);
					}
					else
					{
						criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),scheduledTime,12);	
					}
			
		            scheduleHistoryListSQ.setCriteria(criteria1.and(criteria2));
		            
		            // A separate query per run loads all audit rows of that run, so a page of n
		            // runs costs n+1 queries.
		            DataObject tempScheduleAuditDataObject = CommonUtil.getPersistence().get(scheduleHistoryListSQ);
		            Iterator<Row> tempScheduleAuditRowIterator=tempScheduleAuditDataObject.getRows("Schedule_Audit");
		            Hashtable scheduleHistoryDetails=new Hashtable();
		            	String scheduleExecutionStatus="";
		            	String scheduleFailedMessages="";
				        // Folds the run's rows in the order the DataObject returns them; the
				        // status and the joined messages depend on that order.
				        while(tempScheduleAuditRowIterator.hasNext())
				        {
				        	
				        	Row tempScheduleAuditRow =tempScheduleAuditRowIterator.next();
				        	
				        	String tempStatus=(String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
				        	// A row with a null status is skipped completely, so its
				        	// STATUS_MESSAGE is not collected either.
				        	if(tempStatus!=null)
				        	{
				        		// The first status that contains PROCESSING, SUCCESS or FAILURE,
				        		// checked in that order, sets the starting state, with a RETRY_
				        		// prefix when it also contains RETRY. A status containing both
				        		// PROCESSING and SUCCESS counts as PROCESSING. A status containing
				        		// none of the three leaves the state empty, so the next row is
				        		// treated as the first.
				        		if(scheduleExecutionStatus.equalsIgnoreCase(""))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_PROCESSING";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="PROCESSING";
						        		}

						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_SUCCESS";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="SUCCESS";
						        		}
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_FAILURE";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="FAILURE";
						        		}
						        	}
					        		
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING"))
					        	{
					        		// PROCESSING is final: no later row changes it.
					        		scheduleExecutionStatus="PROCESSING";
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS"))
					        	{
					        		// From SUCCESS the next status alone decides, and any RETRY in
					        		// it is ignored, so the state stays in the non-retry family;
					        		// SUCCESS followed by "RETRY_FAILURE" gives FAILURE.
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		scheduleExecutionStatus="SUCCESS";
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE"))
					        	{
					        		// FAILURE can only move to PROCESSING; for example SUCCESS,
					        		// FAILURE, SUCCESS ends as FAILURE.
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
					        	{
					        		// RETRY_PROCESSING is final, just like PROCESSING.
					        		scheduleExecutionStatus="RETRY_PROCESSING";
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS"))
					        	{
					        		// Mirrors the SUCCESS case but stays in the retry family even
					        		// when the new status lacks RETRY; RETRY_SUCCESS followed by
					        		// "FAILURE" gives RETRY_FAILURE.
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="RETRY_PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		scheduleExecutionStatus="RETRY_SUCCESS";
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="RETRY_FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE"))
					        	{
					        		// Mirrors the FAILURE case: only a status containing
					        		// PROCESSING moves it, and then to RETRY_PROCESSING.
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="RETRY_PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="RETRY_FAILURE";
						        	}
					        	}
					        	
				        	}
				        	else
				        	{
				        		// This continue also skips the message collection below for this
				        		// row.
				        		continue;
				        	}
				        	
	        		    // Messages are collected only from rows that passed the status check,
	        		    // whatever status they carry.
	        		    String tempErrorMessage=(String)tempScheduleAuditRow.get("STATUS_MESSAGE");
	        		    if(tempErrorMessage!=null)
	        		    {
	        		    	if(scheduleFailedMessages.equalsIgnoreCase(""))
				        	{
	        		    		scheduleFailedMessages=scheduleFailedMessages+tempErrorMessage;
				        	}
	        		    	else
	        		    	{
	        		    		// Messages are joined in row order with " ;<br> "; "a" then "b"
	        		    		// gives "a ;<br> b". A leading empty message leaves the text
	        		    		// empty, so no separator precedes the next one.
	        		    		scheduleFailedMessages=scheduleFailedMessages +" ;<br> "+tempErrorMessage ;
	        		    	}
	        		    }
				        }
					        // The start time is read from the formatted column as a Timestamp and
					        // rendered with the JVM's default locale and time zone.
					        Timestamp minScheduleStartTime = rs.getTimestamp("SCHEDULE_START_TIME");
					        String scheduleStartTime=new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
					        // This exact rendered text is shown as "-" in place of a start time.
					        if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00"))
					        {
					        	scheduleStartTime="-";
					        }
					        scheduleHistoryDetails.put("taskExecutionStatus",scheduleExecutionStatus);
					        scheduleHistoryDetails.put("scheduleStartTime",scheduleStartTime);
					        // When no row contributed a message, the bundle's failure text is used
					        // instead, so scheduleStatusMessage is always set.
					        if(!scheduleFailedMessages.equalsIgnoreCase(""))
			        		    {
					        	scheduleHistoryDetails.put("scheduleStatusMessage",scheduleFailedMessages);
			        		    }
					        else
					        {
					        	scheduleHistoryDetails.put("scheduleStatusMessage", ScheduleHandler.rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
					        }
					      // Every grouped run adds exactly one entry; if all of its rows were
					      // skipped, taskExecutionStatus is the empty string.
					      scheduleHistoryList.add(scheduleHistoryDetails);
					      ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleHistoryDetails : " + scheduleHistoryDetails);
	        	}
	        	
	        	
	        	
	        }catch(Exception e){
	        	// The exception is printed instead of thrown, so the caller cannot tell a partial
	        	// list from a complete one.
	        	e.printStackTrace();
	        }
	        finally 
	        {
	            DBUtil.safeClose(rs,stmt,con); 
	        }
    	// The full list is logged at CONFIG level after the resources are closed.
    	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleHistoryList : " + scheduleHistoryList);
        return scheduleHistoryList;

        }
	
	
	/**
	 * Counts the rows getScheduleHistoryList pages over. For each schedule, the inner query finds
	 * its latest formatted start time across all tasks. Only audit rows at that time whose
	 * TASK_NAME is not one of the four excluded names are kept, and they are grouped per schedule
	 * and time. A schedule whose latest run has only excluded task rows is not counted, even if an
	 * earlier run would qualify. On error the stack trace is printed and 0 is returned.
	 */
	public static Long getScheduleHistoryListCount()
    {
		Connection connection				=	null;
		ResultSet rs								=	null;
		Statement stmt       	 		              = null;
		Long count									=	0L;
		try
		{
			RelationalAPI relAPI            = RelationalAPI.getInstance();
			connection                      = (Connection)relAPI.getConnection();
			QueryGenerator queryGenerator						=	QueryGeneratorFactory.getInstance().getQueryGenerator();
			String schStartTime											= queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			
			
			// The join condition and the NOT IN filter must stay identical to the list query in
			// getScheduleHistoryList, or the count and the pages will disagree.
			String query = "select count(*) as COUNT from "
					 + "(SELECT Schedule_Audit.SCHEDULE_ID FROM Schedule_Audit  INNER JOIN ( SELECT temp.SCHEDULE_ID ,COUNT(*) AS oldHistoryCount ,MAX(temp.SCHEDULE_START_TIME) AS MaxDateTime FROM  (select schedule_id,"
			        + ""+schStartTime +" as SCHEDULE_START_TIME from Schedule_Audit "
					+ "GROUP BY  SCHEDULE_ID ,"+schStartTime+") as temp group by temp.schedule_id ) tempschedule_audit ON Schedule_Audit.SCHEDULE_ID = tempschedule_audit.SCHEDULE_ID  AND "+schStartTime +" = tempschedule_audit .MaxDateTime  "
							+ "and Schedule_Audit.TASK_NAME NOT in ( 'ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report') GROUP BY Schedule_Audit.SCHEDULE_ID,"+schStartTime+") as temp";


			stmt = connection.createStatement();
        	rs = stmt.executeQuery(query);
        	// The outer count returns one row; count remains 0 if the read fails.
        	while(rs.next())
        	{
        		count 	= rs.getLong("COUNT");
        	}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
		    DBUtil.safeClose(rs,stmt,connection);   
		}
		
		return count;
    }
	
	/**
	 * Returns one page holding the latest run of each schedule, newest first, with labels, folded
	 * status, start and finish times, duration, run count and messages. fromIndex is passed to
	 * getLimitQuery as startIndex fromIndex+1, and range as the number of objects. Unlike the
	 * other methods, exceptions are rethrown after the resources are closed.
	 */
	public static ArrayList getScheduleHistoryList(int fromIndex, int range) throws Exception{
		// The audit rows of each run are fetched through this Persistence bean, not through
		// CommonUtil as in getScheduleAuditList.
		Persistence pers = (Persistence)BeanUtil.lookup("Persistence");
		ArrayList<Hashtable> scheduleHistoryList = new ArrayList<Hashtable>();
		Connection connection	=	null;
		ResultSet rs			=	null;
		Statement stmt    	 		              = null;
		try{
			RelationalAPI relAPI      =   RelationalAPI.getInstance();
			connection                      = (Connection)relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			
			String schStartTime											= queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			
			// Uses the same join and filter as getScheduleHistoryListCount. The MAX aggregates
			// pick one value per group for name, task name, raw start time, finish time and
			// message. oldHistoryCount is the number of distinct formatted start times the
			// schedule has across all its runs.
			String query  = "(SELECT Max(tempschedule_audit.oldHistoryCount) as oldHistoryCount,Schedule_Audit.SCHEDULE_ID,Max(Schedule_Audit.SCHEDULE_NAME) as SCHEDULE_NAME,"
					+ " Max(Schedule_Audit.TASK_NAME) as TASK_NAME,"+schStartTime+" as SCHEDULE_START_TIME,Max(Schedule_Audit.SCHEDULE_START_TIME) as SCHEDULE_START_TIME_MSSQL,Max(Schedule_Audit.SCHEDULE_FINISH_TIME) as SCHEDULE_FINISH_TIME, Max(Schedule_Audit.STATUS_MESSAGE) as STATUS_MESSAGE FROM Schedule_Audit  INNER JOIN ( SELECT temp.SCHEDULE_ID ,COUNT(*) AS oldHistoryCount ,MAX(temp.SCHEDULE_START_TIME) AS MaxDateTime FROM  (select schedule_id,"
			        + ""+schStartTime +" as SCHEDULE_START_TIME from Schedule_Audit "
					+ "GROUP BY  SCHEDULE_ID ,"+schStartTime+") as temp group by temp.schedule_id ) tempschedule_audit ON Schedule_Audit.SCHEDULE_ID = tempschedule_audit.SCHEDULE_ID  AND "+schStartTime +" = tempschedule_audit .MaxDateTime  "
					+ "and Schedule_Audit.TASK_NAME NOT in ( 'ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report') GROUP BY Schedule_Audit.SCHEDULE_ID,"+schStartTime+")";

			
			 Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			 addionalSQLPropsMap.put("sortColumn",schStartTime);
			 addionalSQLPropsMap.put("sortOrder","desc");
			 addionalSQLPropsMap.put("startIndex",fromIndex+1);
			 addionalSQLPropsMap.put("noOfObjects",range);

			 String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);

			
			      stmt = connection.createStatement();
        	rs = stmt.executeQuery(constructedSQL);
        	while(rs.next())
        	{
        		
        		Long scheduleID = rs.getLong("SCHEDULE_ID");
        		// As in getScheduleAuditList, the run is identified by the formatted time, or on
        		// mssql by the raw maximum start time.
        		String scheduleStrTime = rs.getString("SCHEDULE_START_TIME").trim();
				 Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID,0);
					Criteria criteria2 = null;
					if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql"))
					{
						scheduleStrTime=rs.getString("SCHEDULE_START_TIME_MSSQL").trim();
						criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),scheduleStrTime,0);
					}
					else
					{
						criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),scheduleStrTime,12);	
					}
        		// Loads all rows of this run with the combined id and start-time criteria.
        		DataObject tempScheduleAuditDataObject=pers.get("Schedule_Audit",criteria1.and(criteria2));
        			Iterator<Row> tempScheduleAuditRowIterator=tempScheduleAuditDataObject.getRows("Schedule_Audit");
        	              Hashtable scheduleHistoryDetails=new Hashtable();
		            	String scheduleName=rs.getString("SCHEDULE_NAME");
		            	String taskName=rs.getString("TASK_NAME");
		            	// Null name and task name become empty strings so the equalsIgnoreCase
		            	// checks further down cannot throw.
		            	if(scheduleName == null)
		            	{
		            		scheduleName="";
		            	}
		            	if(taskName==null)		            	{
		            		taskName="";
		            	}
		            	String scheduleExecutionStatus="";
		            	String scheduleFailedMessages="";
		            	String scheduleDurationString="";
		            	
				        while(tempScheduleAuditRowIterator.hasNext())
				        {
				        	
				        	Row tempScheduleAuditRow =tempScheduleAuditRowIterator.next();
				        	
				        	// The status folding here follows exactly the same rules as in
				        	// getScheduleAuditList; a change to one should be made in both.
				        	String tempStatus=(String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
				        	if(tempStatus!=null)
				        	{
				        		if(scheduleExecutionStatus.equalsIgnoreCase(""))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_PROCESSING";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="PROCESSING";
						        		}

						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_SUCCESS";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="SUCCESS";
						        		}
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		if(tempStatus.contains("RETRY"))
						        		{
						        			scheduleExecutionStatus="RETRY_FAILURE";
						        		}
						        		else
						        		{
						        			scheduleExecutionStatus="FAILURE";
						        		}
						        	}
					        		
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING"))
					        	{
					        		scheduleExecutionStatus="PROCESSING";
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS"))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		scheduleExecutionStatus="SUCCESS";
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE"))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
					        	{
					        		scheduleExecutionStatus="RETRY_PROCESSING";
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS"))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="RETRY_PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS"))
						        	{
						        		scheduleExecutionStatus="RETRY_SUCCESS";
						        	}
						        	else if(tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="RETRY_FAILURE";
						        	}
					        	}
					        	else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE"))
					        	{
					        		if(tempStatus.contains("PROCESSING"))
						        	{
						        		scheduleExecutionStatus="RETRY_PROCESSING";
						        	}
						        	else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE"))
						        	{
						        		scheduleExecutionStatus="RETRY_FAILURE";
						        	}
					        	}
					        	
				        	}
				        	else
				        	{
				        		continue;
				        	}
				        	
	        		 // Message collection works as in getScheduleAuditList, but the separator is "
	        		 // <br><br> ".
	        		 String tempErrorMessage=(String)tempScheduleAuditRow.get("STATUS_MESSAGE");
	        		    if(tempErrorMessage!=null)
	        		    {
	        		    	if(scheduleFailedMessages.equalsIgnoreCase(""))
				        	{
	        		    		scheduleFailedMessages=scheduleFailedMessages+tempErrorMessage;
				        	}
	        		    	else
	        		    	{
	        		    		scheduleFailedMessages=scheduleFailedMessages +" <br><br> "+tempErrorMessage ;
	        		    	}
	        		    }
				        }
					        // Start time comes from the formatted column and finish time is the
					        // MAX finish over the run's rows; both are rendered with the same
					        // pattern and the default locale.
					        Timestamp minScheduleStartTime = rs.getTimestamp("SCHEDULE_START_TIME");
					        Timestamp maxScheduleFinishTime = rs.getTimestamp("SCHEDULE_FINISH_TIME");
					        String scheduleStartTime=new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
					        String scheduleFinishTime=new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(maxScheduleFinishTime);
					        
					        // This lookup covers every run of the schedule, not only the current
					        // one. If any row matches "PROCESSING" under comparison code 12, its
					        // status replaces the folded status.
					        Criteria taskStatusCriteria = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID,0);
					        taskStatusCriteria = taskStatusCriteria.and(new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", 
					        12));
					        DataObject taskStatusDO = pers.get("Schedule_Audit", taskStatusCriteria);
					        if(taskStatusDO.size("Schedule_Audit") > 0){
					        	scheduleExecutionStatus = (String)taskStatusDO.getFirstRow("Schedule_Audit").get("TASK_EXECUTION_STATUS");
					        }
					        // For a run that is still processing, finish time and duration are
					        // shown as "-" whatever the start time is.
					        if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING") || 
					        		scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){
					        	scheduleFinishTime = "-";
					        	scheduleDurationString = "-";
					        }else{
						        // The same special start-time text as in getScheduleAuditList
						        // blanks start time, finish time and duration.
						        if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00"))
						        {
						        	scheduleStartTime="-";
						        	scheduleFinishTime="-";
						        	scheduleDurationString = "-";
						        }else if(scheduleFinishTime.startsWith("Jan-01-1970")){
						        	// Any finish time rendered on that first day of 1970 blanks
						        	// finish time and duration but keeps the start time.
						        	scheduleFinishTime="-";
						        	scheduleDurationString = "-";
						        }else{
						        	Calendar scheduleDuration = Calendar.getInstance();
									SimpleDateFormat dateFormatter;
									// The duration is counted in whole seconds, with the fraction
									// of a second dropped by integer division.
									long scheduleTimeDifference = (maxScheduleFinishTime.getTime()-minScheduleStartTime.getTime())/1000;
									scheduleDuration.set(Calendar.HOUR_OF_DAY, ((int)(scheduleTimeDifference/60/60)));
									scheduleDuration.set(Calendar.MINUTE, (int)((scheduleTimeDifference/60)%60));
									scheduleDuration.set(Calendar.SECOND, (int)(scheduleTimeDifference%60));
									dateFormatter = new SimpleDateFormat("HH:mm:ss");
									// The formatted string is what gets stored. For example, 3725
									// s gives 01:02:05, and since hours do not wrap at 24, 90061 s
									// gives 25:01:01.
									scheduleDurationString = String.format("%02d:%02d:%02d", scheduleTimeDifference/60/60, (scheduleTimeDifference/60)%60, scheduleTimeDifference%60);
						        }
					        }
					        
					    	// Task names are compared ignoring case. A known name maps to a
					    	// localized label and a help-page anchor; any other name, including a
					    	// null one turned into "", gets empty TASK_NAME and troubleShootURL.
					    	if(taskName.equalsIgnoreCase("Essential Data Gathering")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
					    	}else if(taskName.equalsIgnoreCase("Distribution List Membership")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
					    	}else if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
					    	}else if(taskName.equalsIgnoreCase("Mailbox Content")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
					    	}else if(taskName.equalsIgnoreCase("Public Folder Properties")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
					    	}else if(taskName.equalsIgnoreCase("Public Folder Content")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
					    	}else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
					    	}else if(taskName.equalsIgnoreCase("OWA Logs")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
					    	}else if(taskName.equalsIgnoreCase("Mailbox Permission")){
					    		scheduleHistoryDetails.put("TASK_NAME",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
					    		scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
					    	}else{
					    		scheduleHistoryDetails.put("TASK_NAME","");
					    		scheduleHistoryDetails.put("troubleShootURL", "");
					    	}
					        scheduleHistoryDetails.put("SCHEDULE_NAME",scheduleName);
					        scheduleHistoryDetails.put("EXECUTION_STATUS",scheduleExecutionStatus);
					        scheduleHistoryDetails.put("SCHEDULE_START_TIME",scheduleStartTime);
					        scheduleHistoryDetails.put("SCHEDULE_FINISH_TIME",scheduleFinishTime);
						    scheduleHistoryDetails.put("DURATION",scheduleDurationString);
					        // oldHistoryCount and scheduleId are read from the current grouped
					        // result row, not from the loaded audit rows.
					        scheduleHistoryDetails.put("oldHistoryCount",rs.getLong("oldHistoryCount"));
					        scheduleHistoryDetails.put("scheduleId",rs.getLong("SCHEDULE_ID"));
					        
					        // Defaults to the bundle's failure text when no message was collected,
					        // as in getScheduleAuditList.
					        if(!scheduleFailedMessages.equalsIgnoreCase(""))
			        		    {
					        	scheduleHistoryDetails.put("scheduleStatusMessage",scheduleFailedMessages);
			        		    }
					        else
					        {
					        	scheduleHistoryDetails.put("scheduleStatusMessage", ScheduleHandler.rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
					        }
					      scheduleHistoryList.add(scheduleHistoryDetails);
					      ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleHistoryDetails : " + scheduleHistoryDetails);
	        	}
        }catch(Exception e){
        	// The exception is rethrown unchanged; the finally block below still closes the result
        	// set, statement and connection.
        	throw e;
        }
        finally
		{
        	DBUtil.safeClose(rs,stmt,connection);   
		}
    	// Logged only on success, since an exception skips this line.
    	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleHistoryList : " + scheduleHistoryList);
        return scheduleHistoryList;

        }
}
