/*
 * Collects mailbox audit logs for one Exchange server and stores how far each mailbox has been
 * read. canRunTask gates the work on the license, on no other run holding the server's running
 * flag, and on .NET and PowerShell being installed. run loads mailbox rows and builds
 * index-aligned lists for each mailbox that has a PowerShellMailbox row. It then has
 * PSNativeHandler run Search-MailboxAuditLog with the registered callbacks and writes the returned
 * identity and time back through updatePowerShellMailbox. The running flag on the shared server
 * object blocks overlapping runs, and isTaskCompleted exposes when a run has finished.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class PowerShellCollector implements Runnable{
	
	private PowerShellServer logServer = null;
	/**
	 * Set to true on normal finish or on exception. On a refused run it is set by the finally
	 * block instead.
	 */
	boolean isCompleted;
	public PowerShellCollector(PowerShellServer logServer) {
		this.logServer = logServer;
		isCompleted = false;
	}

	/**
	 * The running check comes before the installation checks, so a refused run on a busy server
	 * writes no status. Only the .NET and PowerShell failures update the server's status.
	 */
	public boolean canRunTask() throws Exception {
		if(!LicenseUtil.isAuditEnabledLicense()) {
			EmpUtil.log(Level.INFO,"PowerShellCollector.run license not available...");
			return false;
		}
		if(logServer.getIsRunning()) {
			EmpUtil.log(Level.INFO,"PowerShellCollector.run already a instance running...");
			return false;
		}

		if(!PowerShellServerDBHandler.updateDotNetInstalled()) {
			EmpUtil.log(Level.INFO,"PowerShellCollector.run Dot Net Not Installed...");
	    	Hashtable errorTable = new Hashtable();
	    	errorTable.put("STATUS", "DOT NET NOT INSTALLED");
	    	errorTable.put("ERROR_CODE", "400");
	    	logServer.updateServerStatus(errorTable);
	    	return false;
	    }
		if(!PowerShellServerDBHandler.updatePowerShellInstalled()){
			EmpUtil.log(Level.INFO,"PowerShellCollector.run PowerShell Not Installed...");
	    	Hashtable errorTable = new Hashtable();
	    	errorTable.put("STATUS", "PowerShell NOT INSTALLED");
	    	errorTable.put("ERROR_CODE", "401");
	    	logServer.updateServerStatus(errorTable);
	    	return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		Hashtable status = new Hashtable();
		try {
			EmpUtil.log(Level.INFO,"PowerShellCollector.run starts..." + logServer.getServerID());
	    	if(canRunTask()) {
	    		// Set before any work so that an overlapping run for the same server object is
	    		// refused by canRunTask. The finally block clears it again.
	    		logServer.setIsRunning(true);
	    		EmpUtil.log(Level.INFO,"PowerShellCollector.run going to start update status...");
	    		logServer.updateStatus("Processing");
	    		ArrayList<Long> mailboxList = logServer.getMailboxIds();
	    		DataObject mailboxInfoDO = null;
	    		// An explicit mailbox ID list takes precedence. A null or empty list falls back to
	    		// every mailbox of the server. For example, IDs 5 and 9 become {"5", "9"} for the
	    		// IN criteria.
	    		if(mailboxList != null && mailboxList.size() > 0) {
	    			int mbxSize = mailboxList.size();
	    			String[] mbxIds = new String[mbxSize];
	    			for(int i=0; i < mbxSize; i++) {
	    				mbxIds[i] = mailboxList.get(i).toString();
	    			}
	    			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds, QueryConstants.IN);
	    			mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);	    			
	    		}else {	    			
	    			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), logServer.getServerID(), QueryConstants.EQUAL);
	    			mailboxInfoDO = PowerShellServerDBHandler.getMailboxInformation(criteria);
	    		}	    		
	    		if(mailboxInfoDO != null && mailboxInfoDO.size("Mailbox") > 0) {
		    		int i = 0;
		    		int size = mailboxInfoDO.size("Mailbox");
		    		// Sized for every Mailbox row, but i advances only for rows that have a
		    		// PowerShellMailbox row. The filled slots therefore line up by index with
		    		// mbxNames, startDates and mailboxDetails.
		    		String[] identities = new String[size];
		    		String columns[] ={"Operation", "OperationResult", "LogonType", "FolderPathName", "ClientInfoString", "ClientIPAddress", "MailboxOwnerUPN", "OriginatingServer", "Identity", "LastAccessed", "LogonUserSid", "LogonUserDisplayName", "MailboxResolvedOwnerName", "SourceItemSubjectsList", "DestFolderPathName", "SourceItemFolderPathNamesList"};
		    		ArrayList mailboxDetails = new ArrayList();
		    		ArrayList mbxNames = new ArrayList();
		    		ArrayList startDates = new ArrayList();
					String command = "Search-MailboxAuditLog -ShowDetails" ;
					// The end date is the current time, and each mailbox's start date comes from
					// its stored collection time below.
					String endDate = TimeUtil.getDateFromTimeStamp(System.currentTimeMillis());
					command += " -EndDate \"" + endDate + "\" ";
					Iterator<Row> iterator = mailboxInfoDO.getRows("Mailbox");
					while (iterator.hasNext()) {
						Row mailboxRow = iterator.next();
						Long mbxId = (Long) mailboxRow.get("MAILBOX_ID");
						String upn = (String) mailboxRow.get("MAILBOX_UPN");
						Criteria criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mbxId, QueryConstants.EQUAL);
						// The PowerShellMailbox row is read from the same DataObject, so
						// getMailboxInformation has to return both tables for a mailbox to be
						// included.
						Row pwrShellRow = mailboxInfoDO.getRow("PowerShellMailbox",criteria);
						if(pwrShellRow != null){
							String mbxName = (String) mailboxRow.get("MAILBOX_ALIAS_NAME");
							String oldIdentity = (String) pwrShellRow.get("LAST_IDENTITY");
							mbxNames.add(mbxName);
							// A null time adds an empty placeholder and an all-digit value adds a
							// formatted date. Any other value also adds an empty placeholder.
							if(pwrShellRow.get("COLLECTION_TIME") != null) {
								String startDate = pwrShellRow.get("COLLECTION_TIME").toString();
								if(startDate.trim().matches("\\d+")){
									String formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(startDate));
									startDates.add(formatedStartDate);
								}else {
									startDates.add("");
								}
							}else {
								startDates.add("");
							}			
							identities[i] = oldIdentity;
							i++;
							// These lowercased strings are the keys later used against
							// newIdentities and the org's UPN map, so a lookup hits only an entry
							// stored under the lowercase form.
							mailboxDetails.add(upn.toLowerCase());
						}
						else {
							EmpUtil.log(Level.FINE, "valid mailbox not added in powershellmailbox "+ mbxId);
						}
					}
					EmpUtil.log(Level.FINE,"PowerShellCollector: cmdLet: " + command );
					NativeException ne = new NativeException();
					EmpUtil.log(Level.INFO,"GOING TO CALL executeSearchMailboxCommand...");
					Hashtable<String, Hashtable> newIdentities = PSNativeHandler.executeSearchMailboxCommand(logServer.getServerName(), 
							logServer.getConnectionUri(), 
							logServer.getCredential(), identities, columns, mailboxDetails, ne, PowerShellCollectionManager.getInstance().getCallBackList(), mbxNames, startDates, command);
					// Only the "POWERSHELL" severity is checked here. The status text is generic,
					// and the code is taken from the critical error.
					String severity = ne.getSeverityLevel("POWERSHELL");
    				if(severity != null && severity.equals("SEVERE")) {
    					EmpUtil.log(Level.INFO,"PowerShellCollector.run - severe error");
    					Hashtable hash = ne.getCriticalError();
    					status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
    					status.put("STATUS", "Remote PowerShell Issue");
    					EmpUtil.log(Level.FINE,"PowerShellCollector.run - severe error " + status);
    				}
    				// Write-back is skipped when nothing is returned, but the status below is
    				// still reported.
    				if(newIdentities != null) {
    					updatePowerShellMailbox(mailboxInfoDO,newIdentities,mailboxDetails, logServer.getPowerShellServerOrgID());
    				}
	    		}
	    		// Also reached when no mailbox rows were found, in which case an empty status
	    		// table is sent.
	    		isCompleted = true;
	    		EmpUtil.log(Level.INFO,"PowerShellCollector.run ends..." + logServer.getServerID());
	    		logServer.updateServerStatus(status);
	    	}
		}catch(Exception ex){
			// Reports whatever the status table held when the exception hit, which is empty if no
			// severe error was recorded.
			logServer.updateServerStatus(status);	
			isCompleted = true;
			ex.printStackTrace();
		}finally {
			// When canRunTask refused, isCompleted is still false here. The running flag is then
			// left alone, which matters because it may belong to another run of this server. The
			// task is only marked completed.
			if(isCompleted) {
				logServer.setIsRunning(false);
			}
			else {
				isCompleted = true;
			}
		}
		
	}
	
	/**
	 * For each lowercased UPN, finds the mailbox ID in the org's UPN map and then its
	 * PowerShellMailbox row, and copies LAST_IDENTITY and COLLECTION_TIME from that UPN's result
	 * table. A UPN missing from the map, the rows or the results is skipped. Exceptions are logged
	 * and not thrown.
	 */
	private void updatePowerShellMailbox(DataObject mailboxInfo, Hashtable<String, Hashtable> newIdentities, ArrayList mailboxDetails, Long orgId) {
		try {
			EmpUtil.log(Level.INFO,"PowerShellCollector.run came to update");	
			Row mbxRow = null;
			String latestIdentity;
			Map<String, Long> upnIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxUPNMailboxIdMap();
			for(Iterator iterator = mailboxDetails.iterator(); iterator.hasNext();){	
				String mailboxUPN = (String) iterator.next();
				Long mailboxId = upnIdMap.get(mailboxUPN);
				if(mailboxId != null){
					Criteria criteria = new Criteria(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
					mbxRow = mailboxInfo.getRow("PowerShellMailbox", criteria);
					if(mbxRow != null){
						Hashtable fillDetails = newIdentities.get(mailboxUPN);
						if(fillDetails != null){
							latestIdentity = (String) fillDetails.get("LAST_IDENTITY");
							String endTime = (String) fillDetails.get("COLLECTION_TIME");
							// The next run uses this stored value as a start date only if it is
							// all digits.
							mbxRow.set("COLLECTION_TIME",endTime);
							mbxRow.set("LAST_IDENTITY", latestIdentity);
							mailboxInfo.updateRow(mbxRow);
						}
					}
				}
			}
			// All changed rows are persisted in one call after the loop.
			CommonUtil.getPersistence().update(mailboxInfo);
			EmpUtil.log(Level.INFO,"PowerShellCollector.run completed update");	
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public boolean isTaskCompleted(){
		return isCompleted;
	}
}
