/*
 * Collects server metrics over WMI for the data-provider framework. getVolume reads connection
 * details from a Hashtable, asks DefaultGatheringUtil for volume size and free space, and stages a
 * ServersDaily row for the given date. getCpuUsage moves a PowerShellCommand through a Running
 * status, then a CPU or memory collection chosen by command prefix, then a final status taken from
 * the NativeException filled during collection. getProviderID finds this provider's key in
 * Providers under the name WMI, which getProviderName also returns; the other interface methods
 * return false or do nothing.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * <code>WMIDataProvider</code>, provides WMI data through the <code>IDataProvider</code> interface.
 * 
 */

public class WMIDataProvider extends Provider implements IDataProvider {

	/**
	 * Collects the volume size and free space of the requesting server and stores them in ServersDaily.
	 * <p><b>Parameter</b><br>  Hashtable containing information about requesting server.
	 * @return <code>true</code> if <code>getVolume</code> is successful <code>false</code> otherwise
	 *
	 */
	public boolean getVolume(Hashtable inputParams)
	{
		// Starts true and is cleared when gathering returns no data or any step throws, so the
		// caller only learns pass or fail.
		boolean retVal  = true;
		Persistence per = CommonUtil.getPersistence();
		try
		{
			String domainName = (String)inputParams.get("DOMAIN_NAME");
			String userName = (String)inputParams.get("USER_NAME");
			String password = (String)inputParams.get("PASSWORD");
			// DRIVE_NAME must hold a String array; any other type raises ClassCastException, which
			// the catch below turns into false.
			String[] driveName = (String[])(String[])inputParams.get("DRIVE_NAME");
			String serverName = (String)inputParams.get("SERVER_NAME");
			String serverIP = (String)inputParams.get("SERVER_IP");
			Long serverID = (Long)inputParams.get("SERVER_ID");
			java.sql.Timestamp date = (java.sql.Timestamp)inputParams.get("DATE");

			DataObject writableDao = (DataObject)new WritableDataObject();
			// Fetches the ServersDaily rows whose DATE equals the requested date, so setRow is
			// given both this set and the empty writable object.
			Criteria c = new Criteria(Column.getColumn("ServersDaily","DATE"),date, QueryConstants.EQUAL);
			DataObject dao = (DataObject)per.get("ServersDaily", c); 

			//Order of fields
			//SERVER_ID
			//DATE
			//TOTAL_VOLUME_SIZE
			//FREE_SPACE
			String[] serverDailyColumns = {"SERVER_ID","DATE","TOTAL_VOLUME_SIZE","FREE_SPACE"};
			// Credentials are filled only when a user name is supplied; otherwise getVolumeSize
			// gets an empty Properties. With a user name, a null domain or password makes
			// Properties.put throw, ending in false.
			Properties credentials = new Properties();
			if(userName != null)
			{
				credentials.put("USER_NAME", userName);
				credentials.put("DOMAIN_NAME", domainName);
				credentials.put("PASSWORD", password);
			}
			EmpUtil.log(Level.INFO, "WMIDataProvider::getVolume starts for -"+serverName);
			Properties prop = DefaultGatheringUtil.getVolumeSize(credentials, serverName, serverIP, driveName);
			// An empty result is the only failure signal checked here. On success TOTAL_VOLUME and
			// FREE_SPACE go through Long.parseLong ("500" becomes 500), and a missing or
			// non-numeric value throws NumberFormatException, caught below as false.
			if(!prop.isEmpty())
			{
				EmpUtil.log(Level.INFO, "WMIDataProvider::getVolume Volume: "+prop.getProperty("TOTAL_VOLUME"));
				EmpUtil.log(Level.INFO, "WMIDataProvider::getVolume Free Space: "+prop.getProperty("FREE_SPACE"));
				//Order of values
				//SERVER_ID
				//DATE
				//TOTAL_VOLUME_SIZE
				//FREE_SPACE
				Object[] serverDailyValues = {serverID,date,Long.parseLong(prop.getProperty("TOTAL_VOLUME")),Long.parseLong(prop.getProperty("FREE_SPACE"))};

				// The values match serverDailyColumns position by position.
				DefaultGatheringUtil.setRow(writableDao, dao, "ServersDaily", serverDailyColumns, serverDailyValues);
			}
			else
			{
				EmpUtil.log(Level.INFO, "Problem in retrieving Volume info");
				retVal = false;
			}

			// Runs on both branches: add persists whatever was staged in writableDao, and update
			// persists changes made to dao.
			per.add(writableDao);
			per.update(dao);
		}
		catch(Exception ex)
		{
			retVal = false;
			ex.printStackTrace();
		}
		return retVal;
	}


	/**
	 * Returns false without collecting anything; in this class WMI data arrives only through
	 * getVolume and getCpuUsage.
	 */
	public boolean getMailboxSize(Hashtable inputParams)
	{
		return false;
	}
	public boolean getArchiveMailboxSize(Hashtable inputParams)
	{
		return false;
	}
	public boolean getPublicFolderSize(Hashtable inputParams)
	{
		return false;
	}

	@SuppressWarnings("unused")
	public void formatData(Hashtable data)
	{

	}

	public boolean getOrphanMailboxesData(Hashtable inputParams)
	{
		return false;
	}

	public boolean getCreationTime(Hashtable inputParams)
	{
		return false;
	}

	public boolean getInboxRuleData(Hashtable inputParams)
	{
		return false;
	}

	public boolean getRoomDetails(Hashtable inputParams, int type) {
		return false;
	}

	public boolean getPFAdminPermission(Hashtable inputParams) {
		return false;
	}

	public boolean getPFClientPermission(Hashtable inputParams) {
		return false;
	}
	
	public boolean getRoomUsage(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getUnreadMails(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getMailboxAutoReply(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getMailboxContent(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getMailboxFolder(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getPublicFolderContent(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getMailboxPermission(Hashtable inputParams)
	{
		return false;
	}

	public boolean getAgeOfMessage(Hashtable inputParams)
	{
		return false;
	}
	public boolean getMailRespTime(Hashtable inputParams)
	{
		return false;
	}
	public boolean getMailboxFolderPermission(Hashtable inputParams)
	{
		return false;
	}

	public Long getProviderID() {
		// Stays 0 when no Providers row is named WMI or the lookup throws, so 0 means not found;
		// otherwise PROVIDER_ID of the first matching row is returned.
		Long retVal = new Long(0);
		try
		{
			Criteria c1 = new Criteria(Column.getColumn("Providers","PROVIDER_NAME"), "WMI", QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
			Row row = dao.getRow("Providers");
			if(row != null)
			{
				retVal = (Long)row.get("PROVIDER_ID");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	public String getProviderName() {
		return "WMI";
	}

	public String getDependencyType() {
		return "WMI";
	}

	/**
	 * Calls psCmd.updateStatus twice: first Running with code 0, then the final map. Returns false
	 * on a SEVERE WMIGathering error or an exception.
	 */
	public boolean getCpuUsage(PowerShellCommand psCmd) {
		HashMap<String, Object> status = new HashMap<String, Object>();
		boolean retVal = true;
		try {
			
			HashMap<String, Object> runStatus = new HashMap<String,Object>();
			runStatus.put("STATUS", "Running");
			runStatus.put("ERROR_CODE", "0");
			psCmd.updateStatus(runStatus);
			
			String commandLet         = psCmd.getcommandLet();
			EmpUtil.log(Level.FINE, "WMIDataProvider.run can Run...");
			NativeException ne        = new NativeException();
			status                    = new HashMap<String, Object>();
			ne                        = new NativeException();			
			Hashtable successHash = null;
			
			// The command name picks the collector by prefix, e.g. memoryUtilizationDtls_srv1 runs
			// getMemoryDetails; a name matching neither prefix collects nothing.
			if(commandLet.startsWith("cpuUtilizationDtls")){
				// Target name and IP come from the send-back details map, which is also passed on
				// together with ne for error reporting and the command's callback listener.
				DefaultGatheringUtil.getCPUDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), (String)psCmd.getSendBackDetails().get("SERVER_IP"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());
			}
			else if(commandLet.startsWith("memoryUtilizationDtls")){
				DefaultGatheringUtil.getMemoryDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), (String)psCmd.getSendBackDetails().get("SERVER_IP"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());
			}

			String severity = ne.getSeverityLevel("WMIGathering");
			// Only SEVERE counts as failure; any other level leaves status empty, so the second
			// updateStatus sends an empty map.
			if(severity!=null && severity.equals("SEVERE"))
			{
				Hashtable hash  = ne.getCriticalError();
				status.put("ERROR_CODE", hash.get("ERROR_CODE"));
				// STATUS joins MODULE_NAME and API_NAME with no separator: module X and API Y give
				// XY.
				status.put("STATUS", (String)hash.get("MODULE_NAME")+(String)hash.get("API_NAME"));
				EmpUtil.log(Level.INFO, "WMIDataProvider.getCpuUsage - severe error "+status);
				retVal = false;
			}
			psCmd.updateStatus(status);
		}
		catch(Exception ex)
		{
			// Any exception, including a null commandLet or send-back map, replaces the running
			// status with code 515 and a generic message.
			status.put("ERROR_CODE", "515");
			status.put("STATUS", "Some Exception");
			psCmd.updateStatus(status);
			retVal = false;
			ex.printStackTrace();
		}
		return retVal;
	}
	
	
}
