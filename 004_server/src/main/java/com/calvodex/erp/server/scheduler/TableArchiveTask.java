/*
 * Starts table archiving for each archive policy whose name begins with "Audit", holding the
 * "MultiReport" queue lock for the whole pass. For each policy it first repairs the policy's
 * table. A table absent from the database has its definition removed, and a table present in the
 * database but without a TableDetails row is dropped; in both cases the report table is rebuilt
 * when an AUDReportConfig row refers to the policy. It then drops any leftover table named with a
 * leading underscore. Finally it starts the archiver for the policy, reloading the archiver's
 * policies first if the archiver does not know this one.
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

public class TableArchiveTask implements Task
{
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " TableArchiveTask Task - Stopped");
	}
	
	public String tostring()
	{
		return new String("TableArchiveTask Task");
	}
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			// Getting the queue sits outside the inner try, so a failure here is only printed.
			// Failures after this point are rethrown as TaskExecutionException once the finally
			// has run.
			QueueFactory qf = QueueFactory.getInstance();
			Queue queue = qf.getQueue("MultiReport");
			try
			{
				// The finally below releases the lock, so every exit from the loop, including a
				// thrown query failure, unlocks the queue.
				queue.lockQueue();
				Criteria cri = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_NAME"), "Audit",
						QueryConstants.STARTS_WITH);
				DataObject arcDO = CommonUtil.getPersistence().get("ArchivePolicy", cri);
				Iterator iterator = arcDO.getRows("ArchivePolicy");
				while (iterator.hasNext())
				{
					// Reset for each policy. It is set when the table had to be removed, so that
					// its schema is recreated further down.
					boolean tableMissing = false;
					Row row = (Row) iterator.next();
					// Errors for one policy are printed by the catch at the end of this block, and
					// the loop moves to the next policy, so one bad table does not stop the
					// others.
					try
					{
						Long policyID = (Long) row.get("ARCHIVE_POLICY_ID");
						String tableName = (String) row.get("TABLENAME");
						// Tables with these eight prefixes are left untouched. Their policies get
						// no repair, no temp-table cleanup and no archive start.
						if (tableName.startsWith("MailboxFolder"))
						{
							// Mailbox Folder contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("UnreadMails"))
						{
							// Unread Mails contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("MailboxMessage"))
						{
							// Mailbox Message contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("PublicFolderMessage"))
						{
							// Public Folder Message contents are generated
							// newly
							// everytime
							continue;
						}
						if (tableName.startsWith("AgeOfMessage"))
						{
							// Age Of Message contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("MailResponseTime"))
						{
							// Mail Response Time contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("FolderPermissions"))
						{
							// Folder Permissions contents are generated newly
							// everytime
							continue;
						}
						if (tableName.startsWith("RoomUsage"))
						{
							// Room Usage Table contents are generated newly
							// everytime
							continue;
						}
						
						// A failed lookup throws, so this policy is skipped and its table kept.
						if (checkTableExists(tableName) == null)
						{
							// Delete mickey entry from TableDetails table
							deleteMickeyTables(tableName);
							// The table is absent from the database, so deleteMickeyTables has
							// cleared it and the table is flagged for recreation.
							tableMissing = true;
						}
						else if (checkMickeyTables(tableName))
						{
							// The table is present in the database but has no TableDetails row, so
							// it is dropped and rebuilt like a missing table.
							dropTable(tableName);
							tableMissing = true;
						}
						
						if (tableMissing)
						{
							// So data corresponding to that table is not
							// there. create the table schema.
							Pattern pattern = Pattern.compile("([A-Z,a-z]+)");
							// The first run of letters (commas are also in the class) becomes the
							// schema name; for example "AuditLogon2" gives "AuditLogon". A name
							// with no letters at all skips this policy entirely, including
							// archiving.
							Matcher matcher = pattern.matcher(tableName);
							String schemaTable = "";
							if (matcher.find())
							{
								schemaTable = matcher.group(1);
							}
							else
							{
								EmpUtil.log(Level.INFO, "Unable to proceed without table : " + tableName);
								continue;
							}
							Criteria arcCriteria = new Criteria(Column.getColumn("AUDReportConfig",
									"ARCHIVE_POLICY_ID"), policyID, QueryConstants.EQUAL);
							// The table is recreated only when some AUDReportConfig row points at
							// this policy. Otherwise it stays missing and archiving still starts.
							if (CommonUtil.getPersistence().get("AUDReportConfig", arcCriteria).size(
									"AUDReportConfig") > 0)
							{
								AuditCategoryHandler.getInstance().createReportTable(schemaTable, tableName);
							}
						}
						
						// Now verify the tmp table as well. If found, drop that
						// table.
						String tmpTable = checkTableExists("_" + tableName);
						if (tmpTable != null)
						{
							EmpUtil.log(Level.INFO, "Check TMP DB Table Details - Found Entry, now dropped : "
									+ tmpTable);
							// tmpTable is the name as information_schema returns it, not the
							// caller's "_" + tableName.
							dropTable(tmpTable);
						}
						
						logger.log(Level.INFO, "Archive Policy ::: {0}", row);
						// When the archiver holds no policy for this ID, a full reinitialisation
						// runs first, so that startArchive is called after the archiver has
						// reloaded its policies.
						if (TableArchiverUtil.getPolicy(policyID) == null)
						{
							TableArchiverUtil.reinitialiseArchive();
						}
						TableArchiverUtil.startArchive(policyID);
					}
					catch (Exception er)
					{
						er.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Failures outside the per-policy catch, such as the ArchivePolicy query itself,
				// abort the whole pass. They reach the scheduler as TaskExecutionException after
				// the queue is unlocked.
				throw new TaskExecutionException(ex.getMessage());
			}
			finally
			{
				queue.unlockQueue();
			}
		}
		catch (TaskExecutionException tee)
		{
			// Rethrown as is, so that the generic catch below does not swallow it.
			throw tee;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the table through the persistence layer. When that fails with SQLException, only the
	 * table definition is removed from the metadata instead. Other exceptions are printed and
	 * nothing more is done, and the caller cannot tell which path ran.
	 */
	private void deleteMickeyTables(String tableName)
	{
		try
		{
			EmpUtil.log(Level.INFO, "Delete mickey Table Details : " + tableName);
			CommonUtil.getPersistence().dropTable(tableName);
			EmpUtil.log(Level.INFO, "Check mickey Table Details - removed : " + tableName);
		}
		catch (SQLException se)
		{
			se.printStackTrace();
			try
			{
				MetaDataUtil.removeTableDefinition(tableName);
			}
			catch (Exception ie)
			{
				ie.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the TableDetails query succeeds and finds no row with this
	 * TABLE_NAME. A found row, a null result or any exception gives false, and the table is then
	 * kept.
	 */
	private boolean checkMickeyTables(String tableName)
	{
		boolean retVal = false;
		try
		{
			EmpUtil.log(Level.INFO, "Check mickey Table Details : " + tableName);
			Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName,
					QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("TableDetails", criteria);
			if (dataObject != null && dataObject.isEmpty())
			{
				retVal = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns the name as stored in information_schema, or null when the table is absent. A failed
	 * query throws.
	 */
	private String checkTableExists(String tableName)
	{
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try
		{
			EmpUtil.log(Level.INFO, "Check DB Table Details : " + tableName);
			conn = RelationalAPI.getInstance().getConnection();
			String query = "select table_name from information_schema.tables where table_name=?";
			preparedStatement = conn.prepareStatement(query);
			// The lowercased name is bound as the parameter, and the value from the first matching
			// row is returned.
			preparedStatement.setString(1, tableName.toLowerCase());
			rs = preparedStatement.executeQuery();
			if (rs.next())
			{
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			DBUtil.safeClose(rs, preparedStatement, conn);
		}
		return null;
	}
	
	private void dropTable(String tableName)
	{
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String query;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			// The table name is placed directly in the SQL text. Failures are printed and not
			// reported, so a caller marks the table missing whether or not the drop took effect.
			query = "drop table " + tableName + ";";
			stmt = conn.prepareStatement(query);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.safeClose(rs, stmt, conn);
		}
	}
}
