/*
 * Collects equipment resource details from an organization's managed servers on its own thread and
 * feeds them into a registered update queue. The constructor reads credentials and domain from the
 * properties, resolves the org ID and starts the thread. run registers with the queue, passes it
 * the table layout from getEquipmentPreInvokeDetails, then asks each server's data providers in
 * turn until one succeeds. Providers push each record back through updateData, which builds a Room
 * and queues it under the same registration ID. run then waits for the queue to finish, closes the
 * registration and sets the flag that isCompleted reports.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class EquipmentListener extends Thread implements NativeListener
{
	private QueueFactory qf = null;
	private Long sizeRegID;
	/**
	 * Registration ID from the queue factory; it stays null until run registers, which is how the
	 * error path knows whether there is a registration to close.
	 */
	private Long mailboxRegID;
	private Long serverID;
	private String userName;
	private String password;
	private String domainName;
	private String serverVersion; 
	private String serverDN;
	private boolean isCompleted;
	private String currentDateTime;
	/**
	 * Provider currently being tried in run; updateData formats incoming records with it, so
	 * callbacks rely on run having assigned it first.
	 */
	private IDataProvider iDataProvider;
	private Long orgId;
	private String mapiUNC;
	private String mapiMailboxLegacyExchangeDN;
	/**
	 * Holds the last server tried, or a generic server-type entry if no server matched; it is null
	 * until run reaches the server loop, and getDependencyType reads it.
	 */
	private ProviderInfo providerInfo;
	
	public EquipmentListener(Properties props)
	{
		this.qf = QueueFactory.getInstance();
		this.userName = (String)props.get("USERNAME");
		this.password = (String)props.get("PASSWORD");
		this.domainName = (String)props.get("DOMAINNAME");
		this.currentDateTime = (String)props.get("CURRENTDATETIME");
		this.isCompleted = false;
		// The org ID is looked up from the domain name and scopes both the server filter and every
		// queued row.
		this.orgId = OrgSettingsUtil.getOrgId(domainName);
		// start() runs run on a new thread, so it must stay the last step, after every field that
		// run reads has been set.
		start();
	}

	@Override
	public String getDependencyType() {
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}
	
	@Override
	public void run()
	{
		try
		{
			mailboxRegID = qf.registerForUpdation("Equipment");
        	EmpUtil.log(2, "EquipmentListener:run Room Queue Registered: Reg ID " + mailboxRegID);
			// The layout must reach the queue right after registration and before any provider
			// pushes data, since it names the temp and target tables the records land in.
			qf.queuePreInvoke(getEquipmentPreInvokeDetails(),mailboxRegID);

			Table servers = Table.getTable("Servers");
			SelectQuery sqservers =  new SelectQueryImpl(servers);
			sqservers.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));
			sqservers.addSelectColumn(Column.getColumn("Servers","ORG_ID"));
			sqservers.addSelectColumn(Column.getColumn("Servers","STATUS"));
			sqservers.addSelectColumn(Column.getColumn("Servers","DELETED"));
			sqservers.addSelectColumn(Column.getColumn("Servers","SERVER_DN"));

			// The query has no criteria, so every server row is fetched and the org, not-deleted
			// and Managed filter below is applied in memory by getRows.
			DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
			Criteria c = new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("Servers","STATUS"),"Managed",QueryConstants.EQUAL));

			Iterator<Row> serverItr = serversDO.getRows("Servers",c);
			boolean dataCollected = false;
			while(serverItr.hasNext())
			{
				Row serverRow = serverItr.next();
				serverID = (Long) serverRow.get("SERVER_ID");
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = serverRow.get("SERVER_DN").toString();
				providerInfo = new ProviderInfo("Equipment_Details", serverVersion, serverID, ProviderType.SERVER);
				Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
				inputParams.put("SERVER_ID", serverID);
				inputParams.put("SERVER_DN", serverDN);
				inputParams.put("DOMAIN_NAME", domainName);

				// Credentials are added only when a user name was supplied; otherwise the params
				// carry no USER_NAME or PASSWORD keys at all.
				if(userName != null)
				{
					inputParams.put("USER_NAME", userName);
					inputParams.put("PASSWORD", password);
				}

				inputParams.put("ORG_ID", orgId);
				// Passing this lets the provider call updateData for each record it collects.
				inputParams.put("CALLBACK_OBJ", this);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("CLIENT_NAME", providerInfo.getClientName());
				// Providers are tried in list order and each attempt's result is reported to
				// updateProvider; with providers A and B, if A returns false and B true, A is
				// recorded as failed, B as successful, and both loops stop.
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
				Iterator iterator = providerList.iterator();
				while(iterator.hasNext()){
					this.iDataProvider = (IDataProvider)iterator.next();
					
					// 32 selects equipment details
					dataCollected = this.iDataProvider.getRoomDetails(inputParams,32);
					DataProviderManager.getInstance().updateProvider(providerInfo	,iDataProvider.getProviderID(), dataCollected);
					if(dataCollected){
						break;
					}
				}
				
				// Collection stops at the first server that yielded data; later servers are not
				// queried.
				if(dataCollected){
					break;
				}
			} //End of While
			// With no matching server the loop never ran, so a generic entry is made to keep
			// getDependencyType from working on null.
			if(providerInfo == null){
				providerInfo = new ProviderInfo("Equipment_Details", ProviderType.SERVER);
			}


			// Blocks, polling every 100 ms, until the queue reports that all queued data for this
			// registration is processed.
			while(!qf.isCompleted(mailboxRegID))
			{
				Thread.sleep(100);  
			}
			// The true flag is used whenever nothing was collected, the same call the error path
			// makes.
			if(dataCollected)
				qf.queuePostInvoke(mailboxRegID); // To handle post data collection activities
			else
				qf.queuePostInvoke(mailboxRegID,true); // To handle post data collection activities
			qf.deRegister(mailboxRegID);
			EmpUtil.log(2, "EquipmentListener:run ends");
		}
		catch(Exception ex)
		{
			// Any failure still closes an existing registration with the true-flag post-invoke;
			// errors during that cleanup are only printed.
			ex.printStackTrace();
			if(mailboxRegID != null)
			{
				try
				{
					qf.queuePostInvoke(mailboxRegID,true); // To handle post data collection activities
					qf.deRegister(mailboxRegID);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			// Runs on success and failure alike, so pollers of isCompleted are released either
			// way.
			isCompleted = true;
		}
	}	

	/**
	 * Queueing Data
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void updateData(Object data) 
	{
		try
		{
			EmpUtil.log(2, "EquipmentListener:updatedata starts");
			// Data must be a Hashtable; any other type throws, is caught below and the record is
			// dropped.
			Hashtable prop = (Hashtable) data;
			EmpUtil.log(2, "EquipmentListener:creating room object");

			// The provider formats the table in place before any key is read, so the keys below
			// must match what formatData leaves.
			this.iDataProvider.formatData(prop);
			
			// A missing key yields null; a value of the wrong type throws on the cast and the
			// whole record is skipped.
			Room rm = new Room((String)prop.get("Identity"),(Long)prop.get("BookingWindowInDays"),(Long)prop.get("MaximumDurationInMinutes"),
					(Long)prop.get("MaximumConflictInstances"),(Long)prop.get("ConflictPercentageAllowed"),
					(String)prop.get("AutomateProcessing"),(String)prop.get("AllowConflicts"),(String)prop.get("AllowRecurringMeetings"),
					(String)prop.get("ScheduleOnlyDuringWorkHours"),(String)prop.get("DeleteAttachments"),(String)prop.get("DeleteComments"),
					(String)prop.get("DeleteSubject"),(String)prop.get("DeleteNonCalendarItems"),(String)prop.get("AddOrganizerToSubject"),
					(String)prop.get("roomdelegates"),(Long)prop.get("roomcapacity"),(String)prop.get("roomdisplayname"),orgId,(String)prop.get("legacydn"),
					(String)prop.get("city"),(String)prop.get("country"));

			EmpUtil.log(2, "Created room object");
			// Tagging the Room with the registration ID ties it to the table layout sent in run.
			rm.setRegistrationID(mailboxRegID);
			qf.updateData(mailboxRegID, rm);
			EmpUtil.log(2, "EquipmentListener:updatedata ends");
		}
		catch(Exception ex)
		{
			// A bad record is only printed; the provider keeps calling back with later records.
			ex.printStackTrace();
		}
	}

	/*
	 * Preparing Streaming Data
	 */
	@SuppressWarnings("unchecked")
	private Hashtable getEquipmentPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();
		try
		{
			EmpUtil.log(2, "EquipmentListener:getEquipmentPreInvokeDetails starts");
			Hashtable equipProp =  new Hashtable();
			Hashtable tempTableDetails = new Hashtable();
			// The suffix is the numeric sum of the milliseconds and a random integer, for example
			// 1000 + 42 gives EquipmentDetails_temp_1042, which makes it unlikely that two runs
			// share a temp table.
			tempTableDetails.put("TableName","EquipmentDetails_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
			tempTableDetails.put("PrimaryKey",new String[]{"EQUIPMENT_ID"});
			equipProp.put("TempTableDetails", tempTableDetails);
			Hashtable targetTableDetails = new Hashtable();
			targetTableDetails.put("TableName","EquipmentDetails");
			Hashtable eqDelHndlr = new Hashtable();
			// Gives the queue the delete-handler type, the time column, the current time and the
			// org ID it needs to handle rows of this table.
			eqDelHndlr.put("DeleteHandlerType","UpdateDeleteField");
			eqDelHndlr.put("TableName","EquipmentDetails");
			eqDelHndlr.put("TimeFieldName","TIMESTAMP");
			eqDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
			eqDelHndlr.put("OrgID",orgId);
			targetTableDetails.put("DeleteHandler", eqDelHndlr);
			equipProp.put("TargetTableDetails", targetTableDetails);
			String[] equipCol = {"EQUIPMENT_ID","EQUIPMENT_NAME","EQUIPMENT_DISPLAYNAME","BOOKING_WINDOW",
					"MAXIMUM_DURATION","MAXIMUM_CONFLICT_INSTANCES","CONFLICT_PERCENTAGES_ALLOWED",
					"EQUIPMENT_CAPACITY","RESOURCE_BOOKING_AGENT","ALLOW_CONFLICTS","ALLOW_REPEAT_REQUESTS","SCHDL_DURING_WORKING_HRS",
					"DELETE_ATTACHMENTS","DELETE_COMMENTS","DELETE_SUBJECT","DELETE_NON_CALENDAR_ITEMS","ADD_ORGANIZER_NAME_TO_SUBJECT",
					"ORG_ID","MAILBOX_ID","DELETED","TIMESTAMP","CITY","COUNTRY"};
			equipProp.put("Columns",Arrays.asList(equipCol));
			// With InsertOrUpdate set, rows are matched on EQUIPMENT_ID for update and inserted
			// when no match exists.
			equipProp.put("UpdateQueryCriteriaField",new String[]{"EQUIPMENT_ID"});
			equipProp.put("InsertOrUpdate",true);
			retVal.put("EquipDetails", equipProp);

			Hashtable equipmentDelegates = new Hashtable();
			Hashtable tempTableDelegates = new Hashtable();
			tempTableDelegates.put("TableName","EquipmentDelegates_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
			// The composite key allows one row for each delegate of each equipment item.
			tempTableDelegates.put("PrimaryKey",new String[]{"EQUIPMENT_ID","EQUIPMENT_DELEGATES"});
			equipmentDelegates.put("TempTableDetails", tempTableDelegates);
			Hashtable targetTableDelegates = new Hashtable();
			targetTableDelegates.put("TableName","EquipmentDelegates");
			Hashtable eqDelegatesDelHndlr = new Hashtable();
			eqDelegatesDelHndlr.put("DeleteHandlerType","UpdateDeleteField");
			eqDelegatesDelHndlr.put("TableName","EquipmentDelegates");
			eqDelegatesDelHndlr.put("TimeFieldName","TIMESTAMP");
			eqDelegatesDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
			eqDelegatesDelHndlr.put("OrgID",orgId);
			targetTableDelegates.put("DeleteHandler", eqDelegatesDelHndlr);
			equipmentDelegates.put("TargetTableDetails", targetTableDelegates);
			String[] roomdelCol = new String[]{"DELEGATE_ID","EQUIPMENT_ID","EQUIPMENT_DELEGATES",
					"DELETED","TIMESTAMP","ORG_ID"};
			equipmentDelegates.put("Columns",Arrays.asList(roomdelCol));
			equipmentDelegates.put("UpdateQueryCriteriaField",new String[]{"EQUIPMENT_ID","EQUIPMENT_DELEGATES"});
			equipmentDelegates.put("InsertOrUpdate",true);
			retVal.put("EquipDelegates",equipmentDelegates);
			EmpUtil.log(2, "EquipmentListener:getEquipmentPreInvokeDetails ends");
		}
		catch(Exception ex)
		{
			// On failure the partly built table is still returned, so the queue may receive only
			// the equipment entry or nothing.
			ex.printStackTrace();
		}
		return retVal;  
	}

	@Override
	public boolean isCompleted()
	{
		// Becomes true once run has finished, whether collection succeeded or failed.
		return isCompleted;
	}
}
