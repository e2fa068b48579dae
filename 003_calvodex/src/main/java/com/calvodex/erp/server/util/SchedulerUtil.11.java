package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil
{
    private static Logger logger = Logger.getLogger("ERPLogger");
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    /**
     * Returns true when at least one Schedule row matches the given SCHEDULE_NAME criteria.
     */
    public static boolean checkIfScheduleNameExists(String scheduleName) throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		boolean scheduleNameExitstFlag = true;
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject scheduleDataObject = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
		if(scheduleDataObject.size("Schedule") > 0)
		{
			scheduleNameExitstFlag = true;
		}
		else
		{
			scheduleNameExitstFlag = false;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleNameExitstFlag : " + scheduleNameExitstFlag);
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		return scheduleNameExitstFlag;
	}
   
    /**
     * Joins IDs with commas and no spaces. For example, [3, 7, 12] gives "3,7,12", and an empty
     * list gives "".
     */
    public static String convertToCommaSeparatedString(ArrayList<Long> serverIDs) throws Exception {

		String dataSources = "";
		for (int i = 0; i < serverIDs.size(); i++) {
			if (i > 0) {
				dataSources = dataSources + "," + serverIDs.get(i);
			} else {
				dataSources = dataSources + serverIDs.get(i);
			}
		}
		return dataSources;
	}

	/**
	 * Returns the user name, decrypted password and domain of the credential linked to the
	 * schedule. The map is empty, not null, when no credential row joins. Only the first row is
	 * used.
	 */
	public static Hashtable<String, String> getCredentialsMap(Long scheduleID) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		Hashtable<String, String> credentialsMap = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT Credentials.USER_NAME, Credentials.PASSWORD, Credentials.DOMAIN_NAME FROM Credentials INNER JOIN ScheduleInfo ON ScheduleInfo.CREDENTIAL_ID = Credentials.CREDENTIAL_ID WHERE ScheduleInfo.SCHEDULE_ID="+ scheduleID);
			credentialsMap = new Hashtable<String, String>();
			if(rs.next())
			{
				credentialsMap.put("userName", rs.getString("USER_NAME"));
				credentialsMap.put("password", CommonUtil.getDecryptedString(rs.getString("PASSWORD")));
				credentialsMap.put("domainName", rs.getString("DOMAIN_NAME"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the statement also closes its ResultSet under JDBC, so rs needs no separate
			// close.
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return credentialsMap;
	}
	
	/**
	 * Builds MAPI profile data for one mailbox, found by SAM account name and domain NetBIOS name.
	 * Only the first matching row is used. A hidden mailbox or no match throws, and the message
	 * ends with DOMAIN\account.
	 */
	public static Map<String,Object> getMapiProfileData(String domainNetBiosName, String samAccountName)throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " getMapiProfileData Method Begin...");
		Map<String,Object> mapiProfileData = new HashMap<String,Object>();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		List<String> casList = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("SELECT Mailbox.MAILBOX_EMAIL as MAILBOX_EMAIL, MailboxProperties.HIDDEN as IS_HIDDEN, Servers.SERVER_NAME as SERVER_NAME," +
					" Servers.SERVER_VERSION as SERVER_VERSION, Servers.ORG_ID as ORG_ID FROM Mailbox INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID INNER JOIN Servers ON Mailbox.SERVER_ID = Servers.SERVER_ID " +
					" INNER JOIN MailboxProperties ON Mailbox.MAILBOX_ID=MailboxProperties.MAILBOX_ID " +
					"WHERE Mailbox.SAM_ACCOUNT_NAME=? AND Domains.DOMAIN_NETBIOS_NAME=?");
			statement.setString(1, samAccountName);
			statement.setString(2, domainNetBiosName);
			resultSet = statement.executeQuery();
			if(resultSet.next())
			{
				// JDBC getBoolean returns false for SQL NULL, so a missing HIDDEN value counts as
				// not hidden.
				boolean isHidden = resultSet.getBoolean("IS_HIDDEN");
				if(!isHidden)
				{
					String mailboxEmail = resultSet.getString("MAILBOX_EMAIL");
					String serverName = resultSet.getString("SERVER_NAME");
					String serverVersion = "";
					// SERVER_VERSION must be non-null, because startsWith is called on it. A
					// version matching none of the prefixes leaves serverVersion as an empty
					// string.
					String tempServerVersion = resultSet.getString("SERVER_VERSION");
					if(tempServerVersion.startsWith("14."))
					{
						serverVersion = "2010";
						// ORG_ID is read as a string and parsed, so a non-numeric value throws
						// NumberFormatException. Client access servers are looked up only for
						// "14." versions.
						long orgId = Long.parseLong(resultSet.getString("ORG_ID"));
						casList =getCASServers(orgId);
					}
					else if(tempServerVersion.startsWith("8."))
					{
						serverVersion = "2007";
					}
					else if(tempServerVersion.startsWith("6.5"))
					{
						serverVersion = "2003";
					}
					else if(tempServerVersion.startsWith("6.0"))
					{
						serverVersion = "2000";
					}
					mapiProfileData.put("mailboxEmail", mailboxEmail);
					mapiProfileData.put("serverName", serverName);
					mapiProfileData.put("serverVersion", serverVersion);
					// The key is always present. Its value is null when there is no list or the
					// list is empty.
					if(casList != null && !casList.isEmpty()){
						
						mapiProfileData.put("clientAccessServerList", casList);
					}else{
						mapiProfileData.put("clientAccessServerList", null);
					}
				}
				else
				{
					throw new Exception(rb.getString("erp.taskScheduling.getMAPIProfileData.mapi_profile_user_mailbox_is_hidden_text")+" : "+domainNetBiosName+"\\"+samAccountName);
				}
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.getMAPIProfileData.no_mailbox_for_the_mapi_user_given_text")+" : "+domainNetBiosName+"\\"+samAccountName);
			}
			logger.log(Level.CONFIG, Thread.currentThread() + " mapiProfileData : " + mapiProfileData);
			logger.log(Level.CONFIG, Thread.currentThread() + " getMapiProfileData Method End...");
			return mapiProfileData;
		}
		catch(Exception exe)
		{
			throw exe;
		}
		finally
		{
			if(resultSet != null)
			{
				resultSet.close();
			}
			if(statement != null)
			{
				statement.close();
			}
			if(connection != null)
			{
				connection.close();
			}
		}
	}
	/**
	 * Returns the names of servers in the organization whose SERVER_ROLE has the bit with value 4
	 * set. For example, a role of 6 (4+2) matches and 2 does not. Returns an empty list when none
	 * match.
	 */
	public static List<String> getCASServers(long orgId)throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread() + " getCASServers Method Begin...");
		List<String> CASList = new ArrayList<String>();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT Servers.SERVER_NAME as SERVER_NAME FROM Servers " +
					"WHERE Servers.ORG_ID="+orgId+" AND Servers.SERVER_ROLE & 4 = 4");
			while(resultSet.next()){
				CASList.add(resultSet.getString("SERVER_NAME"));
			}
			logger.log(Level.CONFIG, Thread.currentThread() + " getCASServers Method End...");
		}catch(Exception e){
			throw e;
		}finally{
			if(resultSet != null)
			{
				resultSet.close();
			}
			if(statement != null)
			{
				statement.close();
			}
			if(connection != null)
			{
				connection.close();
			}
		}
		return CASList;
	}

	/**
	 * Creates an organization's default schedules. First come the Run Immediately ones, then the
	 * daily ones, and last the default schedule is recorded. One gatheringTaskInput map is mutated
	 * between calls, so each task sees whatever earlier steps left in it. Reordering the calls
	 * changes the input each task receives.
	 */
	public static void createDefaultSchedules(Long organizationID) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method Begin...");
		// Daily Schedule inputs
		SchedulerUtil schedulerUtil = new SchedulerUtil();
		Hashtable scheduleTypeInputDaily = new Hashtable();
		Hashtable scheduleTypeInputImmediately = new Hashtable();
		Hashtable gatheringTaskInput = new Hashtable();
		gatheringTaskInput.put("scheduleTypeChangedFlag", false);
		gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
		gatheringTaskInput.put("credentialsChangedFlag", false);
		gatheringTaskInput.put("rangeDateType", "Yesterday");
		gatheringTaskInput.put("dataSourceType", "servers");
	
		// The daily base time is 00:01:00. Later steps change only the minutes.
		scheduleTypeInputDaily.put("scheduleHours", "0");// 12:00
		scheduleTypeInputDaily.put("scheduleMinutes", "1");// 12:01
		scheduleTypeInputDaily.put("scheduleSeconds", new Integer(0));// 12:01:00
		scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	
		String organizationName = getOrganizationName(organizationID);
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		String dataSources = "";
	
		// Creating The Run Immediately Schedules (Except Essential Data Gathering)
		logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Run Immediately Schedules...");
		try {
			String distributionListRunImmediatelyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String mailboxPropsRunImmediatelyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String msgTrackingRunImmediatelyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String owaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			// Run Immediately Schedule inputs
			gatheringTaskInput.put("dataSourceType", "");
			gatheringTaskInput.put("dataSources", "");
	
			// Run Immediately Schedule ,setting current start run time
			Calendar currentTime = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added. For example, March is 2 and is stored
			// as "3".
			scheduleTypeInputImmediately.put("scheduleMonthOfYear",	"" + (currentTime.get(Calendar.MONTH) + 1));
			scheduleTypeInputImmediately.put("scheduleDateOfMonth",	"" + currentTime.get(Calendar.DAY_OF_MONTH));
			scheduleTypeInputImmediately.put("scheduleYearOfDecade", "" + currentTime.get(Calendar.YEAR));
			scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
			// Start is set five seconds past the current second.
			scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
			// The time fields come from Calendar.getInstance(), which uses the default zone, so
			// the same zone ID is stored alongside them. The daily schedules instead use fixed GMT
			// times.
			scheduleTypeInputImmediately.put("timeZone", TimeZone.getDefault().getID());
			scheduleTypeInputImmediately.put("scheduleType", "Run Immediately");
	
			// Run Immediately Distribution List Gathering Task
			schedulerUtil.createDistributionListGatheringSchedule(organizationID, organizationName + " - " + distributionListRunImmediatelyName, distributionListRunImmediatelyName,
					"Distribution List Membership", scheduleTypeInputImmediately, gatheringTaskInput);
	
			//Run Immediatley Mailbox Properties Gathering Task set the default servers
			gatheringTaskInput.put("dataSourceType", "servers");
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Mailbox Account Properties", "", "");
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("serverIDs", serverIDs);
			// The current time is read again before each later Run Immediately task, so each one
			// starts about five seconds after its own creation. The year, month and day keys keep
			// the values from the first read.
			currentTime = Calendar.getInstance();
			scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
			scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
			schedulerUtil.createMailboxPropertiesGatheringSchedule(organizationID, organizationName + " - " + mailboxPropsRunImmediatelyName, mailboxPropsRunImmediatelyName,
					"Mailbox Account Properties", scheduleTypeInputImmediately, gatheringTaskInput);
	
			// Run Immediately Message Tracking Logs Gathering Task set the default
			// servers
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Message Tracking Logs", "", "");
			// A log gathering task is created only if at least one server is a data source for it.
			// Otherwise no such schedule exists for the organization.
			if (serverIDs.size() > 0) {
				dataSources = convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs", serverIDs);
				currentTime = Calendar.getInstance();
				scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
				schedulerUtil.createMsgLogGatheringSchedule(organizationID, organizationName + " - " + msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName,
						"Message Tracking Logs", scheduleTypeInputImmediately, gatheringTaskInput);
			}
	
			// Run Immediately OWA Logs Gathering Task set the default servers
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "OWA Logs", "", "");
			if (serverIDs.size() > 0) {
				dataSources = convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs", serverIDs);
				currentTime = Calendar.getInstance();
				scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
	
				schedulerUtil.createOWALogGatheringSchedule(organizationID, organizationName + " - " + owaRunImmediatelyName, owaRunImmediatelyName, "OWA Logs",
						scheduleTypeInputImmediately, gatheringTaskInput);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Creating The Daily Schedules
		logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Daily Schedules...");
		String essentialDailyName = rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String distributionListDailyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String mailboxPropsDailyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String msgTrackingDailyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String owaDailyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		// Daily Schedule inputs set empty
		gatheringTaskInput.put("dataSourceType", "");
		gatheringTaskInput.put("dataSources", "");
		scheduleTypeInputDaily.put("scheduleType", "Daily");
		// The default zone set earlier is replaced. From here, daily times are GMT.
		scheduleTypeInputDaily.put("timeZone", "GMT");
	
		// Essential Data Gathering Task daily at 12:01 GMT
		schedulerUtil.createDefaultGatheringSchedule(organizationID, organizationName + " - " + essentialDailyName, essentialDailyName, "Essential Data Gathering", scheduleTypeInputDaily, gatheringTaskInput);
	
		// Distribution Membership Task daily at 12:02 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "2");// 12:02
		scheduleTypeInputDaily.put("timeZone", "GMT");
		schedulerUtil.createDistributionListGatheringSchedule(organizationID, organizationName + " - " + distributionListDailyName, distributionListDailyName, "Distribution List Membership",
				scheduleTypeInputDaily, gatheringTaskInput);
	
		// Mailbox Properties Task set the default servers, daily at 12:10 GMT
		gatheringTaskInput.put("dataSourceType", "servers");
		scheduleTypeInputDaily.put("scheduleMinutes", "10");// 12:10
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Mailbox Account Properties", "", "");
		dataSources = convertToCommaSeparatedString(serverIDs);
		gatheringTaskInput.put("dataSources", dataSources);
		gatheringTaskInput.put("serverIDs", serverIDs);
		schedulerUtil.createMailboxPropertiesGatheringSchedule(organizationID, organizationName + " - " + mailboxPropsDailyName, mailboxPropsDailyName, "Mailbox Account Properties",
				scheduleTypeInputDaily, gatheringTaskInput);
	
		// Message Tracking Log Task set the default servers, daily at 12:30 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "30");// 12:30;
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Message Tracking Logs", "", "");
		if (serverIDs.size() > 0) {
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("logServerIDs", serverIDs);
			schedulerUtil.createMsgLogGatheringSchedule(organizationID, organizationName + " - " + msgTrackingDailyName, msgTrackingDailyName, "Message Tracking Logs",
					scheduleTypeInputDaily, gatheringTaskInput);
		}
	
		// OWA Log Task set the default servers, daily at 12:30 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "30");// 12:30;
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "OWA Logs", "", "");
		if (serverIDs.size() > 0) {
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("logServerIDs", serverIDs);
			schedulerUtil.createOWALogGatheringSchedule(organizationID, organizationName + " - " + owaDailyName, owaDailyName, "OWA Logs", scheduleTypeInputDaily, gatheringTaskInput);
		}
	
		// Record the Essential Data Gathering schedule as the organization's default schedule
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			// A single Statement serves both the query and the insert. JDBC closes a statement's
			// open ResultSet when the statement runs again, so SCHEDULE_ID must be read before
			// executeUpdate. If no Essential Data Gathering schedule exists for the organization,
			// no OrgScheduleInfo row is written. Only the first match is used.
			resultSet = statement.executeQuery("select scheduleInfo.SCHEDULE_ID from ScheduleInfo inner join Scheduled_Task on ScheduleInfo.SCHEDULE_ID=Scheduled_Task.SCHEDULE_ID inner join TaskEngine_Task on Scheduled_Task.TASK_ID=TaskEngine_Task.TASK_ID where TaskEngine_Task.TASK_NAME='Essential Data Gathering' and ScheduleInfo.ORG_ID="+ organizationID);
			if (resultSet.next()) {
				Long scheduleId = resultSet.getLong(1);
				statement.executeUpdate("insert into OrgScheduleInfo(ORG_ID,DEFAULT_SCHEDULE_ID) values(" + organizationID + "," + scheduleId + ")");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	
		logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Daily Schedules...");
		logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Run Immediately Schedules...");
		logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method End...");
	}
    
    /**
     * Passes every Schedule row's SCHEDULE_ID to disableSchedule in turn. An exception stops the
     * loop and leaves later schedules as they were. An empty table does nothing.
     */
    public static void disableAllSchedules() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method Begin...");
		Persistence persistence = CommonUtil.getPersistence();
        DataObject scheduleDataObject = persistence.get("Schedule", (Criteria)null);
        for(Iterator<Row> scheduleRows = scheduleDataObject.getRows("Schedule"); scheduleRows.hasNext();)
        {
            Row scheduleRow = (Row)scheduleRows.next();
            disableSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
        }

        logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method End...");
    }
    
}
