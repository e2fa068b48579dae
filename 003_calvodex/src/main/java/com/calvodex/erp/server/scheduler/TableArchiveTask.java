/*
 * Runs every archive policy in ArchivePolicy while the MultiReport queue is locked. For each
 * policy it skips a fixed set of table-name prefixes and checks the target table against both the
 * database catalogue and TableDetails. If the table is missing from either one, it is removed from
 * the other and recreated through AuditCategoryHandler. A leftover table with an underscore prefix
 * is then dropped, and TableArchiverUtil archives the table by policy ID. An error in one policy
 * is printed and the loop moves on. A failure to load the policies becomes a
 * TaskExecutionException, and the queue is unlocked before that exception leaves the method.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.model.Queue;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableArchiveTask implements Task{

	private static Logger logger = Logger.getLogger("ERPLogger");

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" TableArchiveTask Task - Stopped");
	}

	public String tostring() {
		return new String("TableArchiveTask Task");
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
			// the MultiReport queue stays locked while the archive policies run
			QueueFactory qf = QueueFactory.getInstance();
			Queue queue = qf.getQueue("MultiReport");
			try{
				// The finally block below unlocks the queue on every exit after this point,
				// including the rethrow.
				queue.lockQueue();
				// A null criteria fetches every ArchivePolicy row.
				DataObject arcDO = CommonUtil.getPersistence().get("ArchivePolicy", (Criteria)null);
				Iterator iterator = arcDO.getRows("ArchivePolicy");

				while (iterator.hasNext()) {
					// Reset for each policy, so that only this row's checks decide whether the
					// table is recreated.
					boolean tableNotFound = false;
					Row row = (Row) iterator.next();
					try{
						Long policyID = (Long) row.get("ARCHIVE_POLICY_ID");
						// A null TABLENAME throws at the prefix check and is caught per row, so
						// only that policy is skipped.
						String tableName = (String)row.get("TABLENAME");
						// these tables are not archived by this task
						if(tableName.startsWith("MailboxFolder") || tableName.startsWith("UnreadMails")
								|| tableName.startsWith("MailboxMessage") || tableName.startsWith("PublicFolderMessage")
								|| tableName.startsWith("AgeOfMessage") || tableName.startsWith("MailResponseTime")
								|| tableName.startsWith("FolderPermissions") || tableName.startsWith("RoomUsage")){
							continue;
						}
						// A failed catalogue query throws RuntimeException, which the per-row
						// catch absorbs, so the policy is not archived this run.
						String tmpTable = checkTableExists(tableName);
						// missing in the DB: drop its definition; present but without TableDetails entry: drop the table
						if(tmpTable == null) {
							deleteMickeyTables(tableName);
							tableNotFound = true;
						}else {
							if(checkMickeyTables(tableName)){
								dropTable(tableName);
								tableNotFound = true;
							}
						}
						// recreate the table as a report table so that the archive can run on it
						if(tableNotFound){
							// Takes the first run of letters (commas included) from the name, e.g.
							// "Audit2024Log" gives "Audit"; a name with no letters at all, such as
							// "2024", is skipped.
							Pattern pattern = Pattern.compile("([A-Z,a-z]+)");
							Matcher matcher = pattern.matcher(tableName);
							String schemaTable = "";
							if(matcher.find()){
								schemaTable = matcher.group(1);
							}else {
								EmpUtil.log(Level.INFO, "Unable to proceed without table : "+tableName);
								continue;
							}
							AuditCategoryHandler.getInstance();
							// schemaTable is the letter prefix found above; the full tableName is
							// passed alongside it.
							AuditCategoryHandler.createReportTable(schemaTable,tableName);
						}
						// The name found is the stored one (lower case for unquoted names), and
						// that exact name is passed to dropTable.
						tmpTable = checkTableExists("_"+tableName);
						if(tmpTable != null) { // leftover temporary table
							EmpUtil.log(Level.INFO, "Check TMP DB Table Details - Found Entry, now dropped : "+tmpTable);
							dropTable(tmpTable);
						}

						logger.log(Level.INFO, "Archive Policy ::: {0}", row);
						// Runs only after the table has been confirmed or recreated and any
						// underscore-prefixed copy has been dropped.
						TableArchiverUtil.startArchive(policyID);

					}catch(Exception er){
						// A failed policy is only printed, so the remaining policies still run.
						er.printStackTrace();
					}
				}
			}
			catch(Exception exception){
				exception.printStackTrace();            		
				// Reached when the policies cannot be read or iterated; the finally block unlocks
				// the queue before this propagates.
				throw new TaskExecutionException(exception.getMessage());
			}
			finally{
				queue.unlockQueue();
			}
		}         
		catch(TaskExecutionException tee){
			// Rethrown as-is so the generic catch below does not swallow it.
			throw tee;
		}
		catch(Exception ex){
			// Failures before the lock, such as getting the queue, are only printed.
			ex.printStackTrace();            	
		}

	}
	// Drops the table; if that fails with an SQL error, its metadata definition is removed instead
	private void deleteMickeyTables(String tableName){
		try{
			EmpUtil.log(Level.INFO, "Delete mickey Table Details : "+tableName);
			CommonUtil.getPersistence().dropTable(tableName);
			EmpUtil.log(Level.INFO, "Check mickey Table Details - removed : "+tableName);
		}catch(SQLException se){
			se.printStackTrace();
			try{
				MetaDataUtil.removeTableDefinition(tableName);
			}catch(Exception ie){
				ie.printStackTrace();
			}
		}
		catch(Exception e){
			// Errors other than SQLException are only printed, and the metadata fallback is not
			// tried.
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when TableDetails has no row for the name; a null result or a query error
	 * gives false, and the table is left in place.
	 */
	private boolean checkMickeyTables(String tableName){
		boolean retVal = false;
		try{
			EmpUtil.log(Level.INFO, "Check mickey Table Details : "+tableName);
			Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"),
					tableName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("TableDetails", criteria);
			if(dataObject != null && dataObject.isEmpty()){
				retVal = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	// Returns the table name as stored in the database, or null if there is no such table
	private String checkTableExists(String tableName){
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stm = null;
		String query = "";
		try{
			EmpUtil.log(Level.INFO, "Check DB Table Details : "+tableName);
			conn = RelationalAPI.getInstance().getConnection();
			// compared in lower case, as unquoted table names are stored that way
			query = "select table_name from information_schema.tables where table_name=?";
			stm = conn.prepareStatement(query);
			stm.setString(1, tableName.toLowerCase());

			rs = stm.executeQuery();
			// Returns on the first matching row; with no rows, control falls through and null is
			// returned.
			while (rs.next()) {
				return rs.getString(1);  // 1 indicates table_name
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			DBUtil.safeClose( rs, stm, conn);
		}
		return null;
	}
	/**
	 * Errors are only printed, so the caller carries on as if the table had been dropped.
	 */
	private void dropTable(String tableName){
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try{
			EmpUtil.log(Level.INFO, "Dropped Table "+tableName+" As Archive is not working");
			conn = RelationalAPI.getInstance().getConnection();
			// The name is added to the SQL text directly, because a table name cannot be bound as
			// a parameter.
			String delQuery = "drop table "+tableName;
			stmt=conn.prepareStatement(delQuery);
			stmt.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose( rs, stmt, conn);
		}
	}
}
