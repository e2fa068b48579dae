/*
 * Deletes expired data and orphaned rows for the scheduler. executeTask runs cleanup first and
 * cleanupTraffic second. cleanup reads each configured table and its expiry period in days from
 * CleanupTables, finds lookup tables in ERP_MetaTable whose end_time is at or before that cutoff,
 * drops them and removes their metadata rows. cleanupTraffic then runs a fixed series of DELETE
 * with LEFT JOIN statements that remove traffic and daily rows whose parent row is gone. Both
 * methods share the conn and stmt fields, and each opens its own connection and closes it in
 * finally, so the two must not run at the same time on one instance.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupTask implements Task
{
 /**
  * Shared by cleanup and cleanupTraffic; each assigns a fresh connection and closes it before
  * returning, so the field holds a usable connection only during one of those calls.
  */
 private Connection conn;
 /**
  * cleanup needs three statements because JDBC closes a statement's open ResultSet when that
  * statement runs another query: stmt holds the CleanupTables rows, stmt1 the metadata rows for
  * the current table, and stmt2 runs the drops and deletes, while cleanupTraffic only uses stmt.
  */
 private Statement stmt, stmt1, stmt2;
 private static Logger logger = Logger.getLogger("ERPLogger");

 /**
  * This function stops the task,
  * once it is kicked off
  */
 public void stopTask() throws TaskExecutionException 
 {
  // Only logs; executeTask checks no flag that this method sets, so a cleanup already running goes
  // on to its end.
  logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - Stopped");
 }

 /**
  * This function is the string representation for the task
  */
 public String tostring() { return new String("Data Clenaup Task"); }

 /**
  * This function is invoked when the task is executed
  */
 public void executeTask(TaskContext taskContext) throws TaskExecutionException
 {
  Long scheduleID   = taskContext.getScheduleID();
  Long taskID       = taskContext.getTaskID();
  Long taskInstanceID = taskContext.getID();

  logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Schedule ID : " + scheduleID);
  logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Task ID     : " + taskID);
  logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Instance ID : " + taskInstanceID);

  /***
  * Call the cleanup functions
  * which in turn perform the cleanup
  */ 
  cleanup();
  // Runs only if cleanup returned normally; an exception there skips the traffic cleanup for this
  // run.
  cleanupTraffic();
 }

 /**
  * This function deletes all
  * the expired data
  */
 public void cleanup() throws TaskExecutionException
 {
  logger.log(Level.INFO, "Starting Data Cleanup Task...");
  try
  {
   /**
    * Get the connection
    * and the MetaData Statement
    */
   this.conn = RelationalAPI.getInstance().getConnection();
   this.stmt = conn.createStatement();

   /**
    * Another set of statements
    */
   this.stmt1 = conn.createStatement();
   this.stmt2 = conn.createStatement();

   /**
    * The query to be executed
    * for fetching the details
    * about the tables
    * to cleanup
    */
   String tablesSQL = "select table_name,expiry_period,date_column_name from CleanupTables";

   // Each row gives table_name in column 1 and expiry_period in days in column 2.
   ResultSet rs = this.stmt.executeQuery(tablesSQL);
   while(rs.next())
   {
    /**
    * Get the currentDate
    * and subtract the expiry period
    * to find the date range
    * to be deleted
    */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
    // The cutoff is recomputed for every row from the current instant, so tables with different
    // expiry periods get different cutoffs.
    Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
    // The period is negated to move the calendar back that many days, e.g. an expiry_period of 30
    // moves it back 30 days; the long is narrowed to int first.
    expiryDate.add(Calendar.DAY_OF_MONTH, -Long.valueOf(rs.getLong(2)).intValue());
    // The pattern keeps only the date fields and appends the literal 23:59:59, so the cutoff is
    // the last second of that day and a row at any time on the cutoff day counts as expired.
    String expiryTime = df.format(expiryDate.getTime());

    /**
     * Get the list of lookup tables,
     * which start or end on or before
     * the expiry date
     */
    ResultSet resultSet = stmt1.executeQuery("select table_name,lookup_table_name,end_time from ERP_MetaTable where table_name='"+rs.getString(1)+"' and (end_time <= '"+expiryTime+"' or start_time <= '"+expiryTime+"')");   

    /**
     * For the tables,
     * which have expired,
     * delete the entire table
     */
    while(resultSet.next())
    {
     // start_time only widens the SQL match; this end_time check decides whether a table is
     // dropped, so a table that began before the cutoff but ends after it is kept.
     Timestamp endTime         = resultSet.getTimestamp(3);
     // Parsing the formatted string back gives a Timestamp at 23:59:59 of the cutoff day for the
     // comparison below.
     Timestamp expiryTimesamp  = Timestamp.valueOf(expiryTime);
     String tableName          = resultSet.getString(1);
     String lookupTableName    = resultSet.getString(2);

     // Inclusive test: an end_time exactly equal to the cutoff is dropped as well.
     if(endTime.equals(expiryTimesamp) || endTime.before(expiryTimesamp))
     {
      // A metadata row whose lookup table name equals its own table name, ignoring case, is never
      // dropped, so the base table survives while its separate lookup tables are removed.
      if(!tableName.equalsIgnoreCase(lookupTableName)) 
      {
       // The drop comes before the metadata delete; if the drop fails the metadata row stays and
       // the exception ends the whole run.
       stmt2.executeUpdate("drop table "+lookupTableName);
       logger.log(Level.INFO, "Dropped Table "+lookupTableName+" As The Entire Data In The Table Has Expired");
       /**
        * Delete the information
        * about the table
        * from metatable
        */
       stmt2.executeUpdate("delete from ERP_MetaTable where lookup_table_name='"+lookupTableName+"'");
      }
     }
    }
   }
  }
  catch (Exception e)
  { 
   // Only the message is carried over; the original exception and its stack trace are not
   // attached.
   throw new TaskExecutionException(e.getMessage()); 
  }
  finally
  {
   // Statements are closed before the connection, and an exception thrown here replaces any
   // exception already leaving the try block.
   try
   {
    /**
     * Close the statements,
     * and the connection
     */
    if(this.stmt2 != null)
	stmt2.close();
    if(this.stmt1 != null)
	stmt1.close();
    if(this.stmt != null)
     stmt.close();
    if(this.conn != null)
     conn.close();
   }
   catch(Exception e)
   { throw new TaskExecutionException(e.getMessage()); }
  }
  // Reached only when the loop and the closing both succeed.
  logger.log(Level.INFO, "Finished Data Cleanup Task...");
 }

 /**
  * This function deletes
  * the traffic and daily rows
  * which no longer have
  * a matching parent row
  */
 public void cleanupTraffic() throws TaskExecutionException
 {
  logger.log(Level.INFO, "Starting Data Cleanup Traffic Task...");
   try
   {
    /**
    * Get the connection
    * and the MetaData Statement
    */
    this.conn = RelationalAPI.getInstance().getConnection();
    // One statement is enough here because every step is an update with no ResultSet kept open; it
    // replaces the statement that cleanup already closed.
    this.stmt = conn.createStatement();

  // The LEFT JOIN matches a server on either the source or the destination id, so a traffic row is
  // deleted only when neither id has a Servers row; a row whose source still exists but whose
  // destination was removed is kept.
  int numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE ServerToServerTraf FROM ServerToServerTraf "+
     "LEFT JOIN Servers ON ((ServerToServerTraf.SOURCE_SERVER_ID = Servers.SERVER_ID) OR "+
     "(ServerToServerTraf.DESTINATION_SERVER_ID = SERVER_ID)) "+
     "WHERE Servers.SERVER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From ServerToServerTraf : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE ServerRcvdTraf FROM ServerRcvdTraf "+
     "LEFT JOIN Servers ON (ServerRcvdTraf.SERVER_ID = Servers.SERVER_ID) "+
     "WHERE Servers.SERVER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From ServerRcvdTraf : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE ServerSentTraf FROM ServerSentTraf "+
     "LEFT JOIN Servers ON (ServerSentTraf.SERVER_ID = Servers.SERVER_ID) "+
     "WHERE Servers.SERVER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From ServerSentTraf : "+numberOfRowsDeleted);

  // DistGroupTraf is matched by the group's email address rather than an id, so a traffic row
  // whose DIST_GROUP no longer equals any DIST_EMAIL is deleted.
  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE DistGroupTraf FROM DistGroupTraf "+
     "LEFT JOIN DistributionGroups ON (DistGroupTraf.DIST_GROUP = DistributionGroups.DIST_EMAIL) "+
     "WHERE DistributionGroups.DIST_EMAIL IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From DistGroupTraf : "+numberOfRowsDeleted);

  // CustomRecpTraf is pruned twice, each pass checking both MailEnabledUsers and Contacts. A row
  // survives if its recipient appears in either.
  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE CustomRecpTraf FROM CustomRecpTraf "+
     "LEFT JOIN MailEnabledUsers ON (CustomRecpTraf.CUSTOM_RECP = MailEnabledUsers.MAILENABLE_EMAIL) "+
     "LEFT JOIN Contacts ON (CustomRecpTraf.CUSTOM_RECP = Contacts.CONTACT_EMAIL) "+
     "WHERE MailEnabledUsers.MAILENABLE_EMAIL IS NULL AND Contacts.CONTACT_EMAIL IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From CustomRecpTraf : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE CustomRecpTraf FROM CustomRecpTraf "+
     "LEFT JOIN Contacts ON (CustomRecpTraf.CUSTOM_RECP = Contacts.CONTACT_EMAIL) "+
     "LEFT JOIN MailEnabledUsers ON (CustomRecpTraf.CUSTOM_RECP = MailEnabledUsers.MAILENABLE_EMAIL) "+
     "WHERE Contacts.CONTACT_EMAIL IS NULL AND MailEnabledUsers.MAILENABLE_EMAIL IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From CustomRecpTraf : "+numberOfRowsDeleted);

  // Like each statement here, rows are removed when the LEFT JOIN finds no parent, which shows up
  // as the parent key being NULL.
  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE OrgSummaryTraf FROM OrgSummaryTraf "+
     "LEFT JOIN Organizations ON (OrgSummaryTraf.ORG_ID = Organizations.ORG_ID) "+
     "WHERE Organizations.ORG_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From OrgSummaryTraf : "+numberOfRowsDeleted);

  // Daily rows are removed when their parent mailbox, public folder, server or store no longer
  // exists.
  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE MailboxDaily FROM MailboxDaily "+
     "LEFT JOIN Mailbox ON MailboxDaily.MAILBOX_ID = Mailbox.MAILBOX_ID "+
     "WHERE Mailbox.MAILBOX_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From MailboxDaily : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE PublicFoldersDaily FROM PublicFoldersDaily "+
     "LEFT JOIN PublicFolderProperties ON PublicFoldersDaily.PUBLIC_FOLDER_ID = PublicFolderProperties.PUBLIC_FOLDER_ID "+
     "WHERE PublicFolderProperties.PUBLIC_FOLDER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From PublicFoldersDaily : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE ServersDaily FROM ServersDaily "+
     "LEFT JOIN Servers ON ServersDaily.SERVER_ID = Servers.SERVER_ID "+
     "WHERE Servers.SERVER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From ServersDaily : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE PrivateStoresDaily FROM PrivateStoresDaily "+
     "LEFT JOIN PrivateStores ON PrivateStoresDaily.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID "+
     "WHERE PrivateStores.PRIVATE_STORE_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From PrivateStoresDaily : "+numberOfRowsDeleted);

  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE PublicStoresDaily FROM PublicStoresDaily "+
     "LEFT JOIN PublicStores ON PublicStoresDaily.PUBLIC_STORE_ID = PublicStores.PUBLIC_STORE_ID "+
     "WHERE PublicStores.PUBLIC_STORE_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From PublicStoresDaily : "+numberOfRowsDeleted);

  // Log file records are checked against Servers through LOG_GATHERING_SERVER_ID, so they go once
  // the server that gathered them is removed.
  numberOfRowsDeleted 
    = this.stmt.executeUpdate
    (
     "DELETE GatheredLogFiles FROM GatheredLogFiles "+
     "LEFT JOIN Servers ON GatheredLogFiles.LOG_GATHERING_SERVER_ID = Servers.SERVER_ID "+
     "WHERE Servers.SERVER_ID IS NULL"
    );
  logger.log(Level.INFO, "Number Of Rows Deleted From GatheredLogFiles : "+numberOfRowsDeleted);

  }
  catch(Exception e) 
  {
   // A failure stops the sequence, so the statements after the failing one do not run in this
   // call.
   throw new TaskExecutionException(e.getMessage());
  }
  finally
  {
   // Only stmt and conn are closed here, since stmt1 and stmt2 are used only by cleanup.
   try
   {
    /**
     * Close the statements,
     * and the connection
     */
    if(this.stmt != null)
     stmt.close();
    if(this.conn != null)
     conn.close();
   }
   catch(Exception e)
   { throw new TaskExecutionException(e.getMessage()); }
  }

 logger.log(Level.INFO, "Finished Data Cleanup Traffic Task...");
 }
}
