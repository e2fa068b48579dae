/*
 * When the license reports demo mode, shifts the date and time columns of stored demo data by
 * whole days so that the newest rows of each table land on the current reference date. executeTask
 * computes that midnight reference, opens one connection kept in a field, and calls the per-area
 * shift methods in a fixed order before closing the connection. Each shift method asks getInterval
 * for the day gap between a column's maximum and the reference, then builds SQL that adds that
 * many days. Both fields are set only by executeTask, and each shift method catches and prints its
 * own exceptions, so one failing area does not stop the later ones.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DemoTask implements Task {

	/**
	 * Both fields below are written by executeTask and read by every other method, so the helpers
	 * depend on executeTask having set them first.
	 */
	private static Logger logger = Logger.getLogger("DemoTask");
	/**
	 * Shared by all helpers and closed in executeTask's finally block; helpers called after that
	 * point would use a closed connection.
	 */
	private Connection con;
	/**
	 * Target day for every interval; if it is still null, the subtraction in getInterval throws,
	 * the exception is caught there, and the interval comes back as 0.
	 */
	private Timestamp currentDate;

	public void executeTask(TaskContext taskContext) {
		try {
			if(LicenseUtil.isDemo()) {

				logger.log(Level.INFO, "Starting demoTask");
				Calendar cal = Calendar.getInstance();
		        // Sum of the zone and daylight offsets in milliseconds; at a +05:30 zone this is
		        // 19,800,000, so the timestamp below is moved back five and a half hours.
		        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		        Timestamp currentTime = new Timestamp(System.currentTimeMillis() - offset);
				// getInterval passes each column maximum through the same setZero call, so both
				// sides of the day difference are normalised the same way.
				currentDate = TimeUtil.setZero(currentTime);
				logger.log(Level.INFO, "currentDate = "+currentDate);
				RelationalAPI relAPI = RelationalAPI.getInstance();
				con = relAPI.getConnection();
				// Shift the stored demo data so that its latest records fall on the current date
				skypeDump();
				owaDump();
				emailTrafficDump();
				auditMonitorDump();
				alertsDumps();
				mailboxDataDump();
				messagesDump();
				additionalChanges();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// The connection is opened only in demo mode, so the end message is logged only when a
			// demo run actually started.
			if(con != null) {
				try {
					con.close();
				}
				catch(Exception e) {
					con = null;
				}
				logger.log(Level.INFO, "Ending demoTask");
			}
		}
	}

	public void stopTask() throws TaskExecutionException {
		try {
			logger.log(Level.INFO, "stopTask");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the three-argument form with no WHERE filter.
	 */
	public long getInterval(String tableName, String dateColumn) {
		return getInterval(tableName, dateColumn, null);
	}

	/**
	 * Runs "select max(column) from table [where condition]" on the shared connection and returns
	 * the whole days from that maximum to currentDate, positive when the data is older. A newest
	 * row ten days old gives 10; one two days in the future gives -2. Any exception is caught and
	 * 0 is returned, so callers then add a zero-day interval.
	 */
	public long getInterval(String tableName, String dateColumn, String condition) {

		Statement stmt = null;
		ResultSet rs = null;

		try {
			String query = "select max("+dateColumn+") from "+tableName;

			if (condition != null) {
				// The condition is appended as raw SQL text, so callers must pass a complete,
				// valid predicate.
				query += " where "+condition;
			}
			query += " ;";
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);

			if (rs.next()) {
				logger.log(Level.INFO, "tableName = "+tableName);
				logger.log(Level.INFO, "dateColumn = "+dateColumn);
				Timestamp maxTime = TimeUtil.setZero(rs.getTimestamp(1));
				long interval = currentDate.getTime() - maxTime.getTime();
				// Rounded to the nearest whole day: 3 days 5 hours (277,200,000 ms) gives 3.
				long daysDiff = Math.round((double) interval / (1000L * 60 * 60 * 24));
				logger.log(Level.INFO, "daysDiff = "+daysDiff);
				return daysDiff;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
		}
		return 0;
	}

	/**
	 * Reads the lookup table names from skype_metatable and chooses the columns to shift by
	 * substring match on each name; names that match no branch are skipped. Every getInterval call
	 * runs while the batch is being built, so all intervals are measured on the unshifted data
	 * before any update executes.
	 */
	private void skypeDump() {
		Statement stmt = null;
		ResultSet rs = null;
		Statement stmt1 = null;

		try {
			logger.log(Level.INFO, "skype Dump starts");
			String sq="select * from skype_metatable";
			stmt=con.createStatement();
			rs=stmt.executeQuery(sq);
			stmt1=con.createStatement();

			while(rs.next()){
				String table_name=rs.getString("lookup_table_name");
				if(table_name.contains("SkypeConferenceDetails")){
					// In this branch session_id_time is moved by the start_time interval, not by
					// its own maximum.
					stmt1.addBatch("update "+table_name+ " set start_time=start_time+ INTERVAL '"+getInterval(table_name, "start_time")+" day',end_time=end_time+ INTERVAL '"+getInterval(table_name, "end_time")+" day',"
							+"session_id_time=session_id_time + INTERVAL '"+getInterval(table_name, "start_time")+" day'");
				}else if(table_name.contains("SkypeConferenceSessionDetails")||(table_name.contains("SkypeVoipDetails"))||(table_name.contains("SkypeIMActivity"))){
					stmt1.addBatch("update "+table_name+" set invite_time=invite_time+ INTERVAL '"+getInterval(table_name, "invite_time")+" day',end_time=end_time+ INTERVAL '"+getInterval(table_name, "end_time")+" day',"
							+"response_time=response_time+ INTERVAL '"+getInterval(table_name, "response_time")+" day',session_id_time=session_id_time + INTERVAL '"+getInterval(table_name, "session_id_time")+" day'");
				}else if(table_name.contains("SkypeFailedVoipDetails")){
					stmt1.addBatch("update "+table_name+" set invite_time=invite_time+ INTERVAL '"+getInterval(table_name, "invite_time")+" day',end_time=end_time+ INTERVAL '"+getInterval(table_name, "end_time")+" day',"
							+"response_time=response_time+ INTERVAL '"+getInterval(table_name, "response_time")+" day',session_id_time=session_id_time+ INTERVAL '"+getInterval(table_name, "session_id_time")+" day',error_time=error_time+INTERVAL '"+getInterval(table_name, "error_time")+" day'");
				}else if(table_name.contains("SkypeFileTransfers")){
					stmt1.addBatch("update "+table_name+" set session_id_time=session_id_time+ INTERVAL '"+getInterval(table_name, "session_id_time")+" day'");
				}
			}
			// The updates run together only after all rows are read; an exception before this
			// point leaves every Skype table unchanged.
			stmt1.executeBatch();
			stmt1.close();
			logger.log(Level.INFO, "Skype dump ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
	}

	/**
	 * Shifts the coltime column of four fixed tables in one batch, each by its own interval.
	 */
	public void owaDump() {

		Statement stmt1 = null;

		try {
			logger.log(Level.INFO, "owaDump Starts");
			stmt1 = con.createStatement();
			String[] tableNames = {"OWA_DATA", "FAILED_OWA_DATA", "ACTIVESYNC_DATA", "IIS_Outlook_Data"};

			for (String tableName : tableNames) {
				stmt1.addBatch("update "+tableName+" set coltime = coltime + interval '"+getInterval(tableName, "coltime")+" day';");
			}
			stmt1.executeBatch();
			logger.log(Level.INFO, "owaDump ends");

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
	}

	/**
	 * Handles day-partitioned tables whose names are a template name followed by an eight-digit
	 * yyyyMMdd suffix. For each template it moves each partition's rows, rewrites its
	 * erp_metatable entry and renames the table so the suffix matches the shifted day. It then
	 * shifts a fixed list of aggregate tables by their own intervals.
	 */
	public void emailTrafficDump() {

		ResultSet rs = null;
		Statement stmt = null;
		Statement stmt1 = null;

		try {
			stmt = con.createStatement();
			stmt1 = con.createStatement();

			String templateTableNems[] = {"RawSentTraf", "RawRcvdTraf"};
			logger.log(Level.INFO, "emailTrafficDump Dump starts");

			for (String tableName : templateTableNems) {
				// Newest partitions come first, so the interval below is measured on the most
				// recent table and then reused for the older ones.
				String selectSql = "select * from erp_metatable where table_name = '"+tableName+"' and lookup_table_name != '"+tableName+"' order by start_time desc;";

				rs = stmt.executeQuery(selectSql);
				int interval = 0;
				String condition = "table_name = '"+tableName+"'";
				// Metadata intervals are measured once per template before any metadata row is
				// changed, and every partition row of that template gets the same shift.
				Long metaStartTimeInterval = getInterval("erp_metatable", "start_time", condition);
				Long metaEndTimeInterval = getInterval("erp_metatable", "end_time", condition);

				SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyyMMdd");
				while (rs.next()) {
					String oldLookupTableName = rs.getString("lookup_table_name").trim();
					Calendar cal = Calendar.getInstance();
					// Removing the template name leaves only the date suffix; if that suffix is
					// not a date, parse throws outside the inner try, and the method ends without
					// running either batch.
					cal.setTime(dbDateFormat.parse(oldLookupTableName.replace(tableName, "")));

					// Computed from the first partition; a zero result is recomputed on the next
					// one, so the first non-zero gap is used for the rest.
					if (interval == 0) {
						interval = (int)getInterval(oldLookupTableName, "date");
					}
					cal.add(Calendar.DAY_OF_MONTH, interval);
					String newDate = dbDateFormat.format(cal.getTime());
					String newLookupTableName = tableName + newDate;

					try {
						// The three statements must stay in this order: the row update and the
						// metadata lookup both use the old table name, which the ALTER then
						// changes.
						String updateTableContent = "update "+oldLookupTableName+" set \"date\" = \"date\" + interval '"+interval+" day';";
						stmt1.addBatch(updateTableContent);
						String updateErpMeta = "update erp_metatable set start_time  = (start_time + interval '"+metaStartTimeInterval+" day'), end_time = (end_time + interval '"+metaEndTimeInterval
								+" day'), lookup_table_name = '"+newLookupTableName+"' where table_name = '"+tableName+"' and lookup_table_name = '"+oldLookupTableName+"';";
						stmt1.addBatch(updateErpMeta);
						String alterTableName = "ALTER TABLE "+oldLookupTableName+" RENAME TO "+newLookupTableName+";";
						stmt1.addBatch(alterTableName);
					} catch (Exception exp) {
						logger.log(Level.INFO, "Exception in update of statements for "+oldLookupTableName);
						exp.printStackTrace();
					}
				}
			}
			// Holds the statements for both templates; nothing is renamed until the loops have
			// finished.
			stmt1.executeBatch();
			String tableNames [] = { "mailboxsenttraf", "MailboxRcvdTraf", "MailboxRcvdTrafDaily", "MailboxSentTrafDaily",
					"OrgSummaryTraf", "ServerToServerTraf", "ServerRcvdTraf", "ServerSentTraf", "CustomRecpTraf", "NdrTraf",
					"MailboxtoMailboxDelay", "DistGroupSentTraf", "DistGroupRcvdTraf"};

			for (String tableName : tableNames) {
				stmt1.addBatch("update "+tableName+" set \"date\" =  \"date\" + interval '"+getInterval(tableName, "date")+" day';");
			}
			stmt1.executeBatch();
			logger.log(Level.INFO, "emailTrafficDump dump ends");

		} catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
		logger.log(Level.INFO, "emailTrafficDump ends");
	}

	/**
	 * Lists archive policy tables whose policy name starts with Audit and shifts their
	 * time_generated column. Tables whose lowercased name contains any listed substring are left
	 * out; messagesDump separately shifts the RoomUsage, AgeOfMessage and MailResponseTime tables
	 * listed in erp_metatable, using their own columns.
	 */
	public void auditMonitorDump(){
		ResultSet rs = null;
		Statement stmt = null;
		Statement stmt1 = null;
		try{
			logger.log(Level.INFO, "auditMonitorDump Dump starts");
			String sq="Select * from archivepolicy where archive_policy_name like 'Audit%';";
			stmt=con.createStatement();
			rs=stmt.executeQuery(sq);
			stmt1=con.createStatement();

			while(rs.next()){
				String table_name=rs.getString("tablename").toLowerCase();

				if(!(table_name.contains("roomusage") || table_name.contains("allmails") || table_name.contains("folderpermissions") || table_name.contains("mailresponsetime") ||table_name.contains("publicfoldermessage") || table_name.contains("ageofmessage") || table_name.contains("mailboxmessage") || table_name.contains("mailboxfolder"))){
					stmt1.addBatch("update "+table_name+" set time_generated=time_generated+ INTERVAL '"+getInterval(table_name, "time_generated")+" day';");
				}
			}
			stmt1.executeBatch();
			stmt1.close();
			logger.log(Level.INFO, "auditMonitorDump dump ends");
		}catch(Exception e){
			logger.log(Level.INFO, "Exception at auditMonitorDump");
			e.printStackTrace();
		}
		finally
		{
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
		logger.log(Level.INFO, "auditMonitorDump ends");
	}

	/**
	 * For each daily table it collects the distinct days present, newest first, gets one interval
	 * before any update, and shifts the rows slice by slice. With days d3, d2, d1, pass 0 moves
	 * rows on or after d3, pass 1 rows from d2 up to d3, and pass 2 rows from d1 up to d2. Each
	 * slice runs at once, and a failing slice is logged and skipped.
	 */
	public void mailboxDataDump() {
		ResultSet rs = null;
		Statement stmt = null;
		Statement stmt1 = null;

		try{
			logger.log(Level.INFO, "mailboxDataDump Dump starts");
			String[] tableNames = {"PrivateStoresDaily","PublicStoresDaily","ServersDaily","MailboxDaily","DistGroupTraf","RawDistGroupTraf","RawPFTraf","PublicFoldersDaily"};
			stmt = con.createStatement();
			for (String tableName : tableNames) {
				String dateColumn = "date";
				// PublicFoldersDaily keeps its day in gathering_date; the other tables use date.
				if(tableName.equals("PublicFoldersDaily")) {
					dateColumn = "gathering_date";
				}
				String sq = "select DISTINCT to_char("+dateColumn+", 'YYYY-MM-DD') as format_date from "+tableName+" order by format_date desc";
				rs=stmt.executeQuery(sq);
				Date date = null;
				ArrayList datesArray = new ArrayList();
				while(rs.next()){
					datesArray.add(rs.getString("format_date"));
				}
				// Measured once, before the slices run, so every slice of the table moves by the
				// same amount even though the first update changes the maximum.
				long interval = getInterval(tableName, dateColumn);

				for (int i = 0; i < datesArray.size(); i++) {
					try {
						if(i == 0) {
							String updateSql = "update "+tableName+" set "+dateColumn+" = "+dateColumn+" + interval '"+interval+" day' where "+dateColumn+" >= '"+datesArray.get(i)+" 00:00:00' :: date ";
							stmt.executeUpdate(updateSql);
						}
						else {
							String updateSql = "update "+tableName+" set "+dateColumn+" = "+dateColumn+" + interval '"+interval+" day' where "+dateColumn+" >= '"+datesArray.get(i)+" 00:00:00' :: date "
									+ "and "+dateColumn+" <= '"+datesArray.get(i-1)+" 00:00:00' :: date";
							stmt.executeUpdate(updateSql);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "mailboxDataDump failure for table = >  "+tableName);
						e.printStackTrace();
					}
				}
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception at mailboxDataDump");
			exp.printStackTrace();
		} 
		finally
		{
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
		logger.log(Level.INFO, "mailboxDataDump Ends");
	}

	/**
	 * For the AgeOfMessage, RoomUsage and MailResponseTime families listed in erp_metatable,
	 * collects the lookup table names and then shifts each table's own date columns with a
	 * separate update. A failure on one table is logged and the loop moves on to the next.
	 */
	public void messagesDump() {

		ResultSet rs = null;
		Statement stmt = null;
		Statement stmt1 = null;

		try {

			logger.log(Level.INFO, "messagesDump Dump starts");
			stmt = con.createStatement();
			stmt1 = con.createStatement();
			ArrayList<String> tableNames = new ArrayList();
			String erpMetaTable = "Select * from erp_metatable where table_name like 'AgeOfMessage%';";
			rs = stmt.executeQuery(erpMetaTable);

			// Names are gathered before any update so that stmt can be reused for the next
			// metadata query while stmt1 runs the updates.
			while (rs.next()) {
				tableNames.add(rs.getString("lookup_table_name"));
			}

			for(int i = 0; i < tableNames.size(); i++) {

				String tableName = tableNames.get(i);
				try {
					String updateQuery = "update "+tableName+" set DATE_TIME_CREATED = DATE_TIME_CREATED + interval '"+getInterval(tableName, "DATE_TIME_CREATED")+" day';";
					stmt1.executeUpdate(updateQuery);
				} catch (Exception e) {
					logger.log(Level.INFO, "messagesDump failure for AgeOfMessage table = >  "+tableName);
					e.printStackTrace();
				}
			}
			tableNames.clear();
			erpMetaTable = "Select * from erp_metatable where table_name like 'RoomUsage%';";
			rs = stmt.executeQuery(erpMetaTable);

			while (rs.next()) {
				tableNames.add(rs.getString("lookup_table_name"));
			}

			for(int i = 0; i < tableNames.size(); i++) {

				String tableName = tableNames.get(i);
				try {
					String updateQuery = "update "+tableName+" set start_time = start_time + interval '"+getInterval(tableName, "start_time")+" day', "
							+ "end_time = end_time + interval '"+getInterval(tableName, "end_time")+" day', "
							+ "time_generated=time_generated+ INTERVAL '"+getInterval(tableName, "time_generated")+" day';";
					stmt1.executeUpdate(updateQuery);
				} catch (Exception e) {
					logger.log(Level.INFO, "messagesDump failure for RoomUsage table = >  "+tableName);
					e.printStackTrace();
				}
			}
			tableNames.clear();
			erpMetaTable = "Select * from erp_metatable where table_name like 'MailResponseTime%';";
			rs = stmt.executeQuery(erpMetaTable);

			while (rs.next()) {
				tableNames.add(rs.getString("lookup_table_name"));
			}

			for(int i = 0; i < tableNames.size(); i++) {

				String tableName = tableNames.get(i);
				try {
					String updateQuery = "update "+tableName+" set DATE_TIME_SENT = DATE_TIME_SENT + interval '"+getInterval(tableName, "DATE_TIME_SENT")+" day', "
							+ "\tDATE_TIME_RCVD = DATE_TIME_RCVD + interval '"+getInterval(tableName, "DATE_TIME_RCVD")+" day';";
					stmt1.executeUpdate(updateQuery);
				} catch (Exception e) {
					logger.log(Level.INFO, "messagesDump failure for MailResponseTime table = >  "+tableName);
					e.printStackTrace();
				}
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception at messagesDump");
			exp.printStackTrace();
		} 
		finally
		{
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt1 = null;
				}
			}
		}
		logger.log(Level.INFO, "messagesDump ends");
	}

	/**
	 * Makes no date changes: it resets the serverdependencystatus row with dependency_id 7 to
	 * status 0 with empty module, API and error fields, and clears the deleted flag on all
	 * organizational units.
	 */
	private void additionalChanges() {
		Statement stmt = null;
		try {
			logger.log(Level.INFO, "additionalChanges starts");
			stmt = con.createStatement();
			stmt.executeUpdate("update serverdependencystatus set status = 0, module_name = null, api_name = null, error_code = null where dependency_id = 7;");
			stmt.executeUpdate("update organizationalunits set deleted = false;");

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		finally {
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
		}
		logger.log(Level.INFO, "additionalChanges end");
	}

	/**
	 * Shifts AudAlerts timestamps by one interval and rewrites the timestamp text embedded in
	 * alert messages that contain a hyphen. The bulk update is queued first but runs only at
	 * executeBatch, so the select reads the old timestamps and these still match the text in the
	 * messages.
	 */
	private void alertsDumps() {
		Statement stmt = null;
		Statement stmt1 = null;
		ResultSet rs = null;
		try {
			logger.log(Level.INFO, "alertsDumps starts");
			stmt = con.createStatement();
			stmt1 = con.createStatement();

			long interval = getInterval("AudAlerts", "timestamp");
			String audAlertsUpdate = null;

			// The negative branch subtracts the absolute value, which has the same effect as
			// adding the negative interval.
			if (interval < 0) {
				audAlertsUpdate = "update AudAlerts set \"timestamp\" = \"timestamp\" - interval '"+Math.abs(interval)+" day';";

			} else {
				audAlertsUpdate = "update AudAlerts set \"timestamp\" = \"timestamp\" + interval '"+interval+" day';";
			}
			stmt1.addBatch(audAlertsUpdate);

			String selectSql = "select * from AudAlerts where alert_message like '%-%';";
			rs = stmt.executeQuery(selectSql);
			SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			while (rs.next()) {
				// Parsed with the same pattern used to format the shifted value, so the new text
				// keeps the old layout before it replaces the old timestamp in the message.
				String oldTimeStamp = rs.getString("timestamp").trim();
				Calendar cal = Calendar.getInstance();
				cal.setTime(dbDateFormat.parse(oldTimeStamp));
				cal.add(Calendar.DAY_OF_MONTH, (int)interval);
				String newTimeStamp = dbDateFormat.format(cal.getTime());
				String message = rs.getString("ALERT_MESSAGE").trim();
				String newMessage = message.replace(oldTimeStamp, newTimeStamp);
				// Doubling single quotes keeps the message a valid SQL string literal inside the
				// update below.
				newMessage = newMessage.replace("'", "''");
				String alert_id = rs.getString("ALERT_ID");
				logger.log(Level.INFO, "alertsDumps alert_id "+alert_id);
				String audAlerts = null;
				audAlerts = "update AudAlerts set alert_message = '"+newMessage+"' where ALERT_ID ="+alert_id+";";
				stmt1.addBatch(audAlerts);
				logger.log(Level.INFO, "alertsDumps SQLQuery "+audAlertsUpdate);
			}
			stmt1.executeBatch();
			stmt1.close();
			stmt.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		finally {
			if(rs != null) {
				try {
					rs.close();
				}
				catch(Exception e) {
					rs = null;
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
			if(stmt1 != null) {
				try {
					stmt1.close();
				}
				catch(Exception e) {
					stmt = null;
				}
			}
		}
		logger.log(Level.INFO, "alertsDumps end");
	}
}
