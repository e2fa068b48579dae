/*
 * Reads scheduler audit records from the database and turns them into display rows for a schedule
 * history screen. One pair of methods serves a single schedule: it returns a count of that
 * schedule's runs and a paged list of them. In that list, audit rows that share a formatted start
 * time are merged into one entry with a combined status and message. The other pair serves the
 * overall history: a count and a paged list, both filtered by a JSON search object and built from
 * the same WHERE clause so that the total matches the pages. Server filtering relies on
 * getScheduleIdServerSearch, which maps task input instance ids to their server names, and on
 * checkServerValue, which matches one name against such a list.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TechnicianUtil;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share no state beyond the database; every method
 * that queries opens its own connection and closes it in a finally block.
 */
public class SchedulerHistory {
	/**
	 * Counts the runs of one schedule. The inner query groups its audit rows by the start time
	 * formatted with the generator's timestamp format, so rows with the same formatted start count
	 * once. Example: three rows at 10:00:00 and two at 11:00:00 give 2. Any failure, including a
	 * non-numeric scheduleId, is printed and 0 is returned.
	 */
	public static int getScheduleAuditListCount(String scheduleId){
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		int count =0;
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
		    connection = relAPI.getConnection();
		    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator(); 
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			// The same formatDate expression appears in the SELECT and the GROUP BY, so grouping
			// uses the formatted value, as getScheduleAuditList does.
			String query= "SELECT COUNT(*) AS COUNT FROM (SELECT "+schStartTime+" as SCHEDULE_START_TIME FROM SCHEDULE_AUDIT WHERE " + "SCHEDULE_ID=? group by "+schStartTime+",schedule_id ) AS TEMP";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setLong(1,Long.parseLong(scheduleId));
			rs=preparedStatement.executeQuery();
			// The outer COUNT yields a single row, so the loop leaves count at that value.
			while(rs.next()){
				count = rs.getInt("COUNT");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.safeClose(rs,preparedStatement,connection);
		}return count;
		
	}
	
	/**
	 * Returns one Hashtable per run of the schedule, newest first. Each holds the merged status
	 * under "taskExecutionStatus", the formatted start under "scheduleStartTime" and the joined
	 * messages under "scheduleStatusMessage". Exceptions are printed, and whatever was collected
	 * up to that point is returned.
	 */
	public static ArrayList getScheduleAuditList(String scheduleId, String fromIndex, String rangeValue) {
		ArrayList<Hashtable> scheduleHistoryList = new ArrayList<Hashtable>();
		Connection con = null;
		Statement stmt =  null;
		ResultSet rs = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			// scheduleId is parsed to a long before it is concatenated, so only a number reaches
			// the SQL text; a non-numeric value throws and ends with an empty list. The MAX column
			// keeps an unformatted start time for each group, for the SQL Server branch below.
			String query="(select "+schStartTime+" as SCHEDULE_START_TIME,Max(Schedule_Audit.SCHEDULE_START_TIME) as SCHEDULE_START_TIME_MSSQL,schedule_id from schedule_audit where schedule_id="+Long.parseLong(scheduleId)+" group by "+schStartTime+",schedule_id )";
			
			Map<String, Object> addionalSQLPropsMap = new HashMap<>();
			addionalSQLPropsMap.put("sortColumn", schStartTime);
			addionalSQLPropsMap.put("sortOrder", "desc");
			// fromIndex is zero-based while the generator's startIndex is one-based, hence the +1.
			// For example, fromIndex "0" with rangeValue "25" asks for rows 1 to 25. If either
			// value is null, no paging keys are set and the generator gets only the sort.
			if(fromIndex!= null && rangeValue != null) {
				addionalSQLPropsMap.put("startIndex",  Integer.parseInt(fromIndex)+1);
				addionalSQLPropsMap.put("noOfObjects", Integer.parseInt(rangeValue));
			}
			String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);
			
			rs = stmt.executeQuery(constructedSQL);
			while(rs.next()){
				Long scheduleID = rs.getLong("SCHEDULE_ID");
				String scheduledTime=rs.getString("SCHEDULE_START_TIME").trim().toString();
				// For each grouped run, a second query fetches all of that run's audit rows
				// through the persistence layer.
				SelectQuery scheduleHistoryListSQ = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
				scheduleHistoryListSQ.addSelectColumn(Column.getColumn("Schedule_Audit","*"));				
				Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID ,QueryConstants.EQUAL);	
				Criteria criteria2=null;
				 // On SQL Server the run is matched by exact equality with the group's MAX start
				 // time; other databases match the start time column with CONTAINS against the
				 // formatted text read from the grouped row.
				 if((PersistenceInitializer.getConfigurationValue("DBName")).equalsIgnoreCase("mssql")) {
				
				 scheduledTime=rs.getString("SCHEDULE_START_TIME_MSSQL").trim().toString();
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"), scheduledTime,QueryConstants.EQUAL );
				
				}else {
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"), scheduledTime,QueryConstants.CONTAINS );
				}
				scheduleHistoryListSQ.setCriteria(criteria1.and(criteria2));
				DataObject tempScheduleAuditDataObject = CommonUtil.getPersistence().get(scheduleHistoryListSQ);
				Iterator<Row> tempScheduleAuditRowIterator = tempScheduleAuditDataObject.getRows("Schedule_Audit");
				Hashtable scheduleHistoryDetails = new Hashtable();
				String scheduleExecutionStatus = "";
				String scheduleFailedMessages = "";
				// Folds the statuses of the run's rows, in order, into one value. The first status
				// containing PROCESSING, SUCCESS or FAILURE sets the starting state, with a RETRY_
				// prefix when it also contains RETRY. A PROCESSING state never changes, from
				// SUCCESS the next status decides, and from FAILURE only PROCESSING moves it away.
				// Example: SUCCESS, FAILURE, SUCCESS ends as FAILURE. The RETRY_ states follow the
				// same rules and keep the prefix set by the first row.
				while(tempScheduleAuditRowIterator.hasNext()){
					Row tempScheduleAuditRow = tempScheduleAuditRowIterator.next();
					String tempStatus = (String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
					// A row without a status is skipped entirely, so its message is not collected
					// either.
					if (tempStatus == null) {
						continue;
					}
					// A status containing none of the three keywords leaves the state empty, so
					// the next row is treated as the first.
					if(scheduleExecutionStatus.equalsIgnoreCase("")){
						if(tempStatus.contains("PROCESSING")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_PROCESSING";
							} else{
								scheduleExecutionStatus = "PROCESSING";
							}
						}
						else if(tempStatus.contains("SUCCESS")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_SUCCESS";
							} else{
								scheduleExecutionStatus = "SUCCESS";
							}
						}
						else if(tempStatus.contains("FAILURE")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_FAILURE";
							} else{
								scheduleExecutionStatus = "FAILURE";
							}
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING")){
						scheduleExecutionStatus = "PROCESSING";
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS")){
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){
							scheduleExecutionStatus = "SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE")){
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){
						scheduleExecutionStatus = "RETRY_PROCESSING";
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS")){
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){
							scheduleExecutionStatus = "RETRY_SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE")){
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")||tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}
					// Messages are HTML-escaped and joined with " ;<br> ", so messages "a" and "b"
					// give "a ;<br> b"; a null message is skipped without affecting the status
					// fold.
					String tempErrorMessage = (String)tempScheduleAuditRow.get("STATUS_MESSAGE");
					if (tempErrorMessage == null) {
						continue;
					}
					if(scheduleFailedMessages.equalsIgnoreCase("")){
						scheduleFailedMessages += CommonUtil.htmlEscape(tempErrorMessage);
					} else{
						scheduleFailedMessages += (" ;<br> " + CommonUtil.htmlEscape(tempErrorMessage));
					}
				}
				
				
				// The start time is read back from the formatted column and reformatted as
				// MMM-dd-yyyy HH:mm:ss; a result of exactly "Jan-01-1970 05:30:00" is shown as
				// "-".
				Timestamp minScheduleStartTime=rs.getTimestamp("SCHEDULE_START_TIME");
				String scheduleStartTime =  new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
				
				if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00")){
					scheduleStartTime = "-";
				}
				
				scheduleHistoryDetails.put("taskExecutionStatus", scheduleExecutionStatus);
				scheduleHistoryDetails.put("scheduleStartTime", scheduleStartTime);
				
				// If no message was collected, the localized text under the gathering_failed_text
				// key is stored instead.
				if(!scheduleFailedMessages.equalsIgnoreCase("")){
					scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
				}
				else{
					ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				scheduleHistoryList.add(scheduleHistoryDetails);
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread() + " scheduleHistoryDetails : " + scheduleHistoryDetails);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(rs,stmt,con);
		}
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread() + " scheduleHistoryList : " + scheduleHistoryList);
		return scheduleHistoryList;
	}
	
	/**
	 * Returns how many audit rows match the same filters that getScheduleHistoryList applies, so
	 * the list can be paged against this total. Filters are appended as "and ..." fragments to a
	 * fixed WHERE clause, and their values go into queryParams in the same order as their
	 * placeholders. Any exception is printed and the count stays at 0, or at a value already read.
	 */
	public static Long getScheduleHistoryListCount(JSONObject searchValue) {
		Connection connection = null;
		ResultSet rst = null;
		PreparedStatement stmt = null;
		Long count = 0l;
		ArrayList<String> queryParams = new ArrayList<>();
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String searchQuery = "";
			HashMap<Long, String> scheduleServerMap = new HashMap<>();
			StringBuilder serverSourceScheduleIdList = new StringBuilder();
			String searchServerValue = null;
			// SELECTED_SERVERS is a string shaped like a JSON array; a blank value leaves
			// searchServerValue null, and the server lookup then returns every instance.
			if (searchValue.has("SELECTED_SERVERS") && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("")) {
				searchServerValue = searchValue.getString("SELECTED_SERVERS");
			}
			// Here server filtering is done in SQL by getScheduleIdServerSearch, whereas
			// getScheduleHistoryList fetches all instances and filters in Java; keep the two
			// matching rules aligned when changing either one.
			scheduleServerMap = getScheduleIdServerSearch(searchServerValue);

			if (searchServerValue != null) {
				// The keys are the instance ids returned. The comma-wrapped test compares whole
				// ids, so ",12,7," contains ",7," but not ",1,".
				for (Long key : scheduleServerMap.keySet()) {
					if (serverSourceScheduleIdList.length() == 0) {
						serverSourceScheduleIdList.append(key);
					} else if (!("," + serverSourceScheduleIdList + ",").contains("," + key + ",")) {
						serverSourceScheduleIdList.append(",").append(key);
					}
				}
				// If no instance matched, -1 is appended so the IN clause built later is never
				// empty.
				if (serverSourceScheduleIdList.length() == 0) {
					serverSourceScheduleIdList.append(-1);
				}

			}
			if (searchValue != null) {
				if ((searchValue.has("SCHEDULE_NAME")) && !searchValue.getString("SCHEDULE_NAME").trim().equalsIgnoreCase("")) {
					// The opening parenthesis groups this LIKE with the extra OR alternatives
					// below, so they stay inside the AND chain. Only the typed name is bound as a
					// parameter; the fixed patterns are literal text.
					searchQuery = searchQuery+"and (Schedule_Audit.SCHEDULE_NAME like ? ";
					queryParams.add("%"+searchValue.getString("SCHEDULE_NAME").trim()+"%");
					String scheduleName = searchValue.getString("SCHEDULE_NAME").trim();
					// Typed words add extra name fragments. Text containing "fail" also matches
					// ".fowa", "account" adds "mailbox_properties", "traf" adds
					// "message_tracking", "owa" adds ".owa" and "essential" adds ".essential".
					// Example: "Failed OWA" adds both the ".fowa" and the ".owa" alternatives.
					Pattern pattern = Pattern.compile("fail", Pattern.CASE_INSENSITIVE);
					Matcher matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery+" OR Schedule_Audit.SCHEDULE_NAME like '%.fowa%' ";
					}
					pattern = Pattern.compile("account", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%mailbox_properties%' ";
					}
					pattern = Pattern.compile("traf", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%message_tracking%' ";
					}
					pattern = Pattern.compile("owa", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%.owa%' ";
					}
					pattern = Pattern.compile("essential", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%.essential%' ";
					}
					searchQuery = searchQuery+")";
				}
				// The user's TIMEZONE preference is used only by the last-collection filters,
				// whose columns are wrapped in the generator's conversion between that zone and
				// "+00:00".
				Long loginId = AuthUtil.getUserCredential().getLoginId();
				String timeZone = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
			
				// FAILURE is matched with LIKE '%FAILURE%', so any status containing it, such as a
				// retry variant, is counted; every other status must match exactly.
				if ((searchValue.has("EXECUTION_STATUS")) && !searchValue.getString("EXECUTION_STATUS").trim().equalsIgnoreCase("")) {
					if(searchValue.getString("EXECUTION_STATUS").trim().equalsIgnoreCase("FAILURE")) {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_EXECUTION_STATUS like ? ";
					queryParams.add("%"+searchValue.getString("EXECUTION_STATUS").trim()+"%");
					}
					else {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_EXECUTION_STATUS = ? ";
					queryParams.add(searchValue.getString("EXECUTION_STATUS").trim());
					}
				}
				if ((searchValue.has("TASK_NAME")) && !searchValue.getString("TASK_NAME").trim().equalsIgnoreCase("")) {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_NAME = ? ";
					queryParams.add(searchValue.getString("TASK_NAME").trim());
				}
				// A value of "[]" means no servers were chosen, so no TASK_INPUT_ID restriction is
				// added even though the lookup ran.
				if ((searchValue.has("SELECTED_SERVERS")) && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("") && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("[]")) {
					searchQuery = searchQuery+" and Schedule_Audit.TASK_INPUT_ID IN (" + serverSourceScheduleIdList + ") ";
				}
				// Each date-range filter expects an object with string startTime and endTime;
				// org.json getString throws if either is missing, which here ends in a count of 0.
				// The strings are bound as text, so the database does the parsing.
				if (searchValue.has("SCHEDULE_START_TIME")) {
					String startTime = searchValue.getJSONObject("SCHEDULE_START_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("SCHEDULE_START_TIME").getString("endTime");
					searchQuery = searchQuery+" and Schedule_Audit.SCHEDULE_START_TIME BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
				if (searchValue.has("SCHEDULE_FINISH_TIME")) {
					String startTime = searchValue.getJSONObject("SCHEDULE_FINISH_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("SCHEDULE_FINISH_TIME").getString("endTime");
					searchQuery = searchQuery+" and Schedule_Audit.SCHEDULE_FINISH_TIME BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
				
				if (searchValue.has("LAST_COLLECTION_START_TIME")) {
					String startTime = searchValue.getJSONObject("LAST_COLLECTION_START_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("LAST_COLLECTION_START_TIME").getString("endTime");
					String lastCollectionStartString = queryGenerator.convertTimeZone("TaskGenerationAudit.LAST_COLLECTION_START_TIME", timeZone, "+00:00");
					searchQuery = searchQuery+" and ("+lastCollectionStartString+") BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}

				if (searchValue.has("LAST_COLLECTION_END_TIME")) {
					String startTime = searchValue.getJSONObject("LAST_COLLECTION_END_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("LAST_COLLECTION_END_TIME").getString("endTime");
					String lastCollectionEndString = queryGenerator.convertTimeZone("TaskGenerationAudit.LAST_COLLECTION_END_TIME", timeZone, "+00:00");
					// The two values are added before the fragment here, which keeps the order
					// intact only because nothing is appended in between; parameter order must
					// always follow placeholder order.
					queryParams.add(startTime);
					queryParams.add(endTime);
					searchQuery = searchQuery+" and ("+lastCollectionEndString+") BETWEEN ? AND ?";									
				}

				
			}
			
			// When the user has delegated organisations, rows are limited to those ORG_IDs. The
			// ids are longs joined into the SQL text, so they add no placeholders and do not shift
			// parameter positions.
			ArrayList<Long> delegatedOrg = TechnicianUtil.getDelegatedOrgIds(AuthUtil.getUserCredential().getLoginId());
			if(!delegatedOrg.isEmpty()){
				searchQuery += "and ScheduleInfo.ORG_ID in ("
						+ delegatedOrg
								.stream().map(String::valueOf).collect(Collectors.joining(","))
						+ ")";
			}
			// The excluded task names and the joins must stay identical to the query in
			// getScheduleHistoryList, or the count and the pages will disagree. The left joins
			// keep audit rows that have no TaskGenerationAudit or ScheduleInfo row, unless a
			// filter on those tables excludes them.
			String query = "SELECT count(*) as COUNT FROM schedule_audit left join TaskGenerationAudit on (schedule_audit.audit_id=TaskGenerationAudit.schedule_audit_id) left join ScheduleInfo on(schedule_audit.schedule_id=ScheduleInfo.schedule_id) where Schedule_Audit.TASK_NAME NOT in ( 'EventData Archive Task','O365Gathering Task','Security Alerts','ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report','ERP WeeklyScheduler','Office365AuditTask'," + 
					"'ScheduleReportsTask','ERP DailyScheduler','SkypeGeneralGatheringTask'," + 
					"'SkypeScheduleReports','SkypeLicenseManagementTask'," + 
					"'LicenseManagementTask','ERPLicenseManagementTask','Demo Task')"+searchQuery.replace("BETWEEN '\"+startTime+\"' AND '\"+endTime+\"'", "BETWEEN ? AND ?");
			// setQueryParameters binds every collected value as a string, starting at index 1.
			stmt = connection.prepareStatement(query);
			setQueryParameters(stmt, queryParams);
			rst = stmt.executeQuery();
			while (rst.next()) {
				count = rst.getLong("COUNT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.safeClose(rst,stmt,connection); 
		}
		return count;
	}
	
	/**
	 * Returns one page of history rows, newest start first, each a Hashtable of display values for
	 * one audit row. It builds the same filters as getScheduleHistoryListCount, except that server
	 * matching is done in Java. Unlike the count, it rethrows any exception after closing its
	 * resources.
	 */
	public static ArrayList getScheduleHistoryList(int fromIndex, int range, JSONObject searchValue) throws Exception{
		ArrayList<Hashtable> scheduleHistoryList = new ArrayList<Hashtable>();
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<String> queryParams = new ArrayList<>();

		try	{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String searchQuery = "";
			HashMap<Long, String> scheduleServerMap = new HashMap<>();
			StringBuilder serverSourceScheduleIdList = new StringBuilder();
			String searchServerValue = null;
			if (searchValue.has("SELECTED_SERVERS") && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("")) {
				searchServerValue = searchValue.getString("SELECTED_SERVERS");
			}
			// Loads every instance-to-servers mapping unfiltered; the map serves both the server
			// filter and the SELECTED_SERVERS value of each row.
			scheduleServerMap = getScheduleIdServerSearch(null);
			if(searchServerValue != null){
				// Strips brackets and quotes and lowercases the rest, so ["MX1","mx3"] becomes
				// "mx1,mx3" and splits into two values.
				searchServerValue = searchServerValue.replace("[", "").replace("]", "").replaceAll( "\"", "");
				String[] searchValueArray = searchServerValue.toLowerCase().split(",");
				// With several values, a server must equal one of them exactly, checked by
				// checkServerValue against the instance's comma-separated list; "mx2, mx1" matches
				// "mx1" but not "mx". With a single value a substring match is enough, so "mx"
				// matches both servers.
				if(searchValueArray.length > 1){
					for(Long key : scheduleServerMap.keySet()){
						for(String searchServer : searchValueArray){
							if(checkServerValue(scheduleServerMap.get(key), searchServer)){
								if(serverSourceScheduleIdList.length() == 0){
									serverSourceScheduleIdList.append(key);
								}
								else if(!("," + serverSourceScheduleIdList + ",").contains("," + key + ",")){
									serverSourceScheduleIdList.append(",").append(key);
								}
							}
						}
					}
				}
				else{
					for(Long key : scheduleServerMap.keySet()){
						for(String searchServer : searchValueArray){
							if(scheduleServerMap.get(key).toLowerCase().trim().contains(searchServer.trim())){
								if(serverSourceScheduleIdList.length() == 0){
									serverSourceScheduleIdList.append(key);
								}
								else if(!("," + serverSourceScheduleIdList + ",").contains("," + key + ",")){
									serverSourceScheduleIdList.append(",").append(key);
								}
							}
						}
					}
				}
				// As in the count method, -1 keeps the IN list from being empty.
				if(serverSourceScheduleIdList.length() == 0){
					serverSourceScheduleIdList.append(-1);
				}
			}
			
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			String timeZone = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
			// Both converted expressions are built once here; they are used for filtering below
			// and are also selected as output columns.
			String lastCollectionStartString = queryGenerator.convertTimeZone("LAST_COLLECTION_START_TIME", timeZone, "+00:00");
			String lastCollectionEndString = queryGenerator.convertTimeZone("LAST_COLLECTION_END_TIME", timeZone, "+00:00");
			
			// These filter blocks must stay in step with getScheduleHistoryListCount, including
			// the order in which values are added to queryParams.
			if (searchValue != null) {
				if ((searchValue.has("SCHEDULE_NAME")) && !searchValue.getString("SCHEDULE_NAME").trim().equalsIgnoreCase("")) {
					searchQuery = searchQuery+"and (Schedule_Audit.SCHEDULE_NAME like ? ";
					queryParams.add("%"+searchValue.getString("SCHEDULE_NAME").trim()+"%");
					String scheduleName = searchValue.getString("SCHEDULE_NAME").trim();
					Pattern pattern = Pattern.compile("fail", Pattern.CASE_INSENSITIVE);
					Matcher matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery+" OR Schedule_Audit.SCHEDULE_NAME like '%.fowa%' ";
					}
					pattern = Pattern.compile("account", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%mailbox_properties%' ";
					}
					pattern = Pattern.compile("traf", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%message_tracking%' ";
					}
					pattern = Pattern.compile("owa", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%.owa%' ";
					}
					pattern = Pattern.compile("essential", Pattern.CASE_INSENSITIVE);
					matcher  = pattern.matcher(scheduleName);
					if(matcher.find()){
						searchQuery = searchQuery + " OR Schedule_Audit.SCHEDULE_NAME like '%.essential%' ";
					}
					searchQuery = searchQuery+")";
				}
				
				if ((searchValue.has("EXECUTION_STATUS")) && !searchValue.getString("EXECUTION_STATUS").trim().equalsIgnoreCase("")) {
					if(searchValue.getString("EXECUTION_STATUS").trim().equalsIgnoreCase("FAILURE")) {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_EXECUTION_STATUS like ? ";
					queryParams.add("%"+searchValue.getString("EXECUTION_STATUS").trim()+"%");
					}
					else {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_EXECUTION_STATUS = ? ";
					queryParams.add(searchValue.getString("EXECUTION_STATUS").trim());
					}
				}
				if ((searchValue.has("TASK_NAME")) && !searchValue.getString("TASK_NAME").trim().equalsIgnoreCase("")) {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_NAME = ? ";
					queryParams.add(searchValue.getString("TASK_NAME").trim());
				}
				if ((searchValue.has("SELECTED_SERVERS")) && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("") && !searchValue.getString("SELECTED_SERVERS").trim().equalsIgnoreCase("[]") ) {
					searchQuery = searchQuery+"and Schedule_Audit.TASK_INPUT_ID IN (" + serverSourceScheduleIdList + ") ";
				}
				if (searchValue.has("SCHEDULE_START_TIME")) {
					String startTime = searchValue.getJSONObject("SCHEDULE_START_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("SCHEDULE_START_TIME").getString("endTime");
					searchQuery = searchQuery+" and Schedule_Audit.SCHEDULE_START_TIME BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
				if (searchValue.has("SCHEDULE_FINISH_TIME")) {
					String startTime = searchValue.getJSONObject("SCHEDULE_FINISH_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("SCHEDULE_FINISH_TIME").getString("endTime");
					searchQuery = searchQuery+" and Schedule_Audit.SCHEDULE_FINISH_TIME BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
				
				if (searchValue.has("LAST_COLLECTION_START_TIME")) {
					String startTime = searchValue.getJSONObject("LAST_COLLECTION_START_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("LAST_COLLECTION_START_TIME").getString("endTime");
					searchQuery = searchQuery+" and ("+lastCollectionStartString+") BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
				
				if (searchValue.has("LAST_COLLECTION_END_TIME")) {
					String startTime = searchValue.getJSONObject("LAST_COLLECTION_END_TIME").getString("startTime");
					String endTime = searchValue.getJSONObject("LAST_COLLECTION_END_TIME").getString("endTime");
					searchQuery = searchQuery+" and ("+lastCollectionEndString+") BETWEEN ? AND ?";
					queryParams.add(startTime);
					queryParams.add(endTime);
				}
			}
			
			ArrayList<Long> delegatedOrg = TechnicianUtil.getDelegatedOrgIds(AuthUtil.getUserCredential().getLoginId());
			if(!delegatedOrg.isEmpty()){
				searchQuery += "and ScheduleInfo.ORG_ID in ("
						+ delegatedOrg
								.stream().map(String::valueOf).collect(Collectors.joining(","))
						+ ")";
			}
			// The formatted start time is both a selected column and the sort column, which is
			// passed with descending order to the generator's limit query.
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
			String query = "SELECT audit_id, schedule_audit.schedule_id, schedule_name, task_input_id,"+schStartTime+" as SCHEDULE_START_TIME, schedule_finish_time, task_id, task_name, task_execution_status, status_message, scheduled_time,"+lastCollectionStartString+" as LAST_COLLECTION_START_TIME,"+ 
					lastCollectionEndString +" as LAST_COLLECTION_END_TIME"+ "\nFROM schedule_audit left join TaskGenerationAudit on (schedule_audit.audit_id=TaskGenerationAudit.schedule_audit_id)  left join ScheduleInfo on(schedule_audit.schedule_id=ScheduleInfo.schedule_id) where Schedule_Audit.TASK_NAME NOT in ( 'EventData Archive Task','O365Gathering Task','Security Alerts','ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report','ERP WeeklyScheduler','Office365AuditTask'," + 
					"'ScheduleReportsTask','ERP DailyScheduler','SkypeGeneralGatheringTask'," + 
					"'SkypeScheduleReports','SkypeLicenseManagementTask'," + 
					"'LicenseManagementTask','ERPLicenseManagementTask','Demo Task') " +searchQuery ;
			Map<String, Object> addionalSQLPropsMap = new HashMap<>();

			addionalSQLPropsMap.put("sortColumn", schStartTime);
			addionalSQLPropsMap.put("sortOrder", "desc");
			// fromIndex is zero-based and startIndex is one-based, so fromIndex 0 with range 50
			// requests rows 1 to 50.
			addionalSQLPropsMap.put("startIndex", fromIndex+1);
			addionalSQLPropsMap.put("noOfObjects", range);

			String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);

			stmt = connection.prepareStatement(constructedSQL);
			setQueryParameters(stmt, queryParams);
			rs = stmt.executeQuery();

			while(rs.next()){
				Hashtable scheduleHistoryDetails = new Hashtable();
				String scheduleName=rs.getString("SCHEDULE_NAME");
				String taskName=rs.getString("TASK_NAME");
				Long scheduleId=rs.getLong("SCHEDULE_ID");
				Long taskInputId = rs.getLong("TASK_INPUT_ID");
				
				// The lookup uses TASK_INPUT_ID because the map is keyed by task input instance
				// id; a missing entry becomes "-" further down.
				String sourceServers = scheduleServerMap.get(taskInputId);
				
				if(scheduleName == null){
					scheduleName="";
				}
				if(taskName == null){
					taskName="";
				}
				String scheduleExecutionStatus = "";
				String scheduleFailedMessages = "";
				String scheduleDurationString = "";
				String tempStatus =rs.getString("TASK_EXECUTION_STATUS");
				// Each history row carries a single audit status, so only the starting-state
				// mapping applies; a status containing RETRY and SUCCESS becomes RETRY_SUCCESS. A
				// status with none of the three keywords leaves EXECUTION_STATUS empty. The
				// message is read and escaped only when a status exists.
				if (tempStatus != null) {
					scheduleHistoryDetails.put("TASK_EXECUTION_STATUS", tempStatus);
					if(scheduleExecutionStatus.equalsIgnoreCase("")){
						if(tempStatus.contains("PROCESSING")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_PROCESSING";
							} else{
								scheduleExecutionStatus = "PROCESSING";
							}
						}
						else if(tempStatus.contains("SUCCESS")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_SUCCESS";
							} else{
								scheduleExecutionStatus = "SUCCESS";
							}
						}
						else if(tempStatus.contains("FAILURE")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_FAILURE";
							} else{
								scheduleExecutionStatus = "FAILURE";
							}
						}
					}
					String tempErrorMessage =rs.getString("STATUS_MESSAGE");
					if (tempErrorMessage != null) {
						scheduleFailedMessages += CommonUtil.htmlEscape(tempErrorMessage);		
					}
				}
				Timestamp minScheduleStartTime =rs.getTimestamp("SCHEDULE_START_TIME");
				Timestamp maxScheduleFinishTime =rs.getTimestamp("SCHEDULE_FINISH_TIME");
					
				String scheduleStartTime =  new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);	
				String scheduleFinishTime = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(maxScheduleFinishTime);				

				// Running tasks have no finish time or duration yet, so both show "-". Otherwise,
				// the start "Jan-01-1970 05:30:00" blanks all three values, and a finish dated
				// Jan-01-1970 or in 1969 blanks the finish and the duration.
				if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING") || scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){
					scheduleFinishTime = "-";
					scheduleDurationString = "-";
				}
				else{
					if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00")){
						scheduleStartTime = "-";
						scheduleFinishTime = "-";
						scheduleDurationString = "-";
					}
					else if(scheduleFinishTime.startsWith("Jan-01-1970") || scheduleFinishTime.contains("1969")){
						scheduleFinishTime = "-";
						scheduleDurationString = "-";
					}
					else{
						// The duration comes from the millisecond difference divided down to
						// seconds and split into hours, minutes and seconds. For example, 10:00:00
						// to 11:02:05 is 3725 s, printed "01:02:05". Hours do not wrap at 24, so
						// 90000 s gives "25:00:00".
						Calendar scheduleDuration = Calendar.getInstance();
						long scheduleTimeDifference = (maxScheduleFinishTime.getTime() - minScheduleStartTime.getTime()) / 1000;
						scheduleDuration.set(Calendar.HOUR_OF_DAY, (int) (scheduleTimeDifference / 60 / 60));
						scheduleDuration.set(Calendar.MINUTE, (int) ((scheduleTimeDifference / 60) % 60));
						scheduleDuration.set(Calendar.SECOND, (int) (scheduleTimeDifference % 60));
						SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
						scheduleDurationString = String.format("%02d:%02d:%02d", scheduleTimeDifference / 60 / 60, (scheduleTimeDifference / 60) % 60, scheduleTimeDifference % 60);
					}
				}
				
				// Known task names are replaced by localized names from the bundle and given a
				// troubleshooting page anchor by category: AD, MAPI, logs or permission. Any other
				// name gets empty strings for both keys.
				if(taskName.equalsIgnoreCase("Essential Data Gathering")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
				}
				else if(taskName.equalsIgnoreCase("Distribution List Membership")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Content")) {
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Public Folder Properties")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Public Folder Content")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("OWA Logs")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("Failed OWA Logs")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Permission")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
				}
				else if(taskName.equalsIgnoreCase("Basic Mailbox Permission")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.basic_mailbox_permission_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
				}
				else if(taskName.equalsIgnoreCase("Distribution Group Permission")){
					scheduleHistoryDetails.put("TASK_NAME",rb.getString("erp.admin.taskScheduling.distribution_group_permission_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
				}
				else{
					scheduleHistoryDetails.put("TASK_NAME","");
					scheduleHistoryDetails.put("troubleShootURL", "");
				}
				
				 String absURL=null;
	             // When the product runs integrated and its URL is known, the relative
	             // troubleshooting path is prefixed with that URL's protocol, host and port; an
	             // empty path is left as it is.
	             if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated()) 
					{
						absURL= com.calvodex.ads.fw.util.CommonUtil.getProductURL(com.calvodex.ads.fw.util.CommonUtil.getProductId());
						if(absURL !=null&& !scheduleHistoryDetails.get("troubleShootURL").toString().equalsIgnoreCase("")) 
						{
						    String tsURL = (String) scheduleHistoryDetails.get("troubleShootURL");
							URL url = new URL(absURL);
							scheduleHistoryDetails.put("troubleShootURL",url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+tsURL);//prefix the integrated product's server URL
						}

					}
				
				// Hashtable rejects null values, which is why a missing server list and absent
				// last-collection times are stored as "-".
				scheduleHistoryDetails.put("SCHEDULE_NAME", ScheduledDetails.getString(rb,scheduleName));
				scheduleHistoryDetails.put("EXECUTION_STATUS", scheduleExecutionStatus);	
				scheduleHistoryDetails.put("SELECTED_SERVERS", (sourceServers == null ? "-" :sourceServers));
				scheduleHistoryDetails.put("EXECUTION_STATUS_MESSAGE",tempStatus);
				scheduleHistoryDetails.put("SCHEDULE_START_TIME", scheduleStartTime);
				scheduleHistoryDetails.put("SCHEDULE_FINISH_TIME", scheduleFinishTime);
				scheduleHistoryDetails.put("DURATION", scheduleDurationString);
				scheduleHistoryDetails.put("scheduleId", rs.getLong("SCHEDULE_ID"));
				// The last-collection columns are the time-zone-converted expressions selected
				// above; they are null when no TaskGenerationAudit row was joined.
				Timestamp lastColllectionStartTime= rs.getTimestamp("LAST_COLLECTION_START_TIME");
				scheduleHistoryDetails.put("LAST_COLLECTION_START_TIME", lastColllectionStartTime!=null ? new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(lastColllectionStartTime):"-");
				Timestamp lastCollectionEndTime= rs.getTimestamp("LAST_COLLECTION_END_TIME");
				scheduleHistoryDetails.put("LAST_COLLECTION_END_TIME", lastCollectionEndTime!=null ? new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(lastCollectionEndTime):"-");
				
				// A row without a message gets the localized gathering_failed_text, as in
				// getScheduleAuditList.
				if(!scheduleFailedMessages.equalsIgnoreCase("")){
					scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
				}
				else{
					scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				scheduleHistoryList.add(scheduleHistoryDetails);
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread() + " scheduleHistoryDetails : " + scheduleHistoryDetails);
			}			
		}
		catch(Exception e){
			throw e;
		}
		finally{
			DBUtil.safeClose(rs,stmt,connection);
		}
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread() + " scheduleHistoryList : " + scheduleHistoryList);
		return scheduleHistoryList;
	
	}
	
	
	/**
	 * Maps each task input instance id to a comma-separated list of its gathering servers' names,
	 * by joining schedule, task_input, gatheringservers and servers. With null input every mapping
	 * is returned. Otherwise the array-like value is stripped and split: several values are
	 * matched exactly with IN, and a single value with LIKE '%value%'. Exceptions are rethrown
	 * after closing.
	 */
	public static HashMap<Long, String> getScheduleIdServerSearch(String searchServerValue) throws Exception{
		Connection connection = null;
		ResultSet rst = null;
		Statement stmt = null;
		HashMap<Long, String> scheduleServerMap = new HashMap<>(); 
		StringBuilder whereCriteria = new StringBuilder();
		ArrayList<String> queryParams = new ArrayList<>();
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// Example: ["a","b"] gives " where servers.server_name IN (?,?)" with parameters a and
			// b, and "mx" gives " where servers.server_name like ?" with "%mx%". "[]" leaves one
			// empty value, so the pattern "%%" matches every server name.
			if(searchServerValue != null) {
			searchServerValue = searchServerValue.replace("[", "").replace("]", "").replaceAll("\"", "");
			String[] searchValueArray = searchServerValue.split(",");
			if (searchValueArray.length > 1) {
				whereCriteria.append(" where servers.server_name IN (");
				for (String server : searchValueArray) {
					// length 31 means nothing has been appended after the opening "IN ("
					if (whereCriteria.length() == 31) {
						whereCriteria.append("?");
					} else {
						whereCriteria.append(",").append("?");
					}
					queryParams.add(server.trim());
				}
				whereCriteria.append(")");
			} else {
				for (String server : searchValueArray) {
					if (whereCriteria.length() == 0) {
						whereCriteria.append(" where servers.server_name like ?");
					} else {
						whereCriteria.append(" OR ").append(" servers.server_name like ?");
					}
					queryParams.add("%" + server.trim() + "%");
				}
			}
			}
			String query = "select schedule.schedule_id, task_input.instance_id, servers.server_id, servers.server_name from schedule inner join task_input on (schedule.schedule_id = task_input.schedule_id)"
					+ " inner join gatheringservers on (gatheringservers.instance_id = task_input.instance_id)"
					+ " inner join servers on (gatheringservers.server_id = servers.server_id)" + whereCriteria;
			PreparedStatement preparedStatement = connection.prepareStatement(query);
			stmt = preparedStatement;
			setQueryParameters(preparedStatement, queryParams);
			rst = preparedStatement.executeQuery();
			// The map key is INSTANCE_ID despite the variable name. A later row for the same
			// instance is placed in front, so rows (7, A) then (7, B) give "B, A".
			while(rst.next()){
				Long scheduleID = rst.getLong("INSTANCE_ID");
				String serverName = rst.getString("SERVER_NAME");	
				if(scheduleServerMap.containsKey(scheduleID)){	
					serverName = serverName +", "+ scheduleServerMap.get(scheduleID);
				}
				scheduleServerMap.put(scheduleID, serverName);
			}
		}
		catch(Exception e){
			throw e;
		}
		finally{
			if(stmt != null) {
				stmt.close();
			}
			if(connection != null) {
				connection.close();
			}
			if(rst != null) {
				rst.close();
			}
		}
		return scheduleServerMap;
	}
	
/**
 * Returns true when sourceServer, trimmed, equals one entry of the comma-separated searchValue
 * after that value is lowercased and each entry trimmed. Only searchValue is lowercased, so
 * callers pass sourceServer already in lower case, as getScheduleHistoryList does. A null argument
 * ends in an exception that is printed, and false is returned.
 */
public static boolean checkServerValue(String searchValue, String sourceServer){
		
		try {
		
			String[] searchValueArray = searchValue.toLowerCase().split(",");
			for(String searchVal : searchValueArray){
				if(searchVal.trim().equals(sourceServer.trim())){
					return true;
				}
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
		
	}

	// binds the collected search values to the placeholders of the statement, in order
	private static void setQueryParameters(PreparedStatement preparedStatement, ArrayList<String> queryParams) throws SQLException{
		// JDBC indexes are one-based, so value i binds placeholder i+1; every value is bound with
		// setString, including dates written as text.
		for (int i = 0; i < queryParams.size(); i++) {
			preparedStatement.setString(i + 1, queryParams.get(i));
		}
	}
}
