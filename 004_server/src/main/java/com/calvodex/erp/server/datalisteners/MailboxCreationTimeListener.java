/*
 * Runs as a background thread, started by its own constructor, that loads mailbox creation times
 * into the Mailbox table. run() first registers with the shared QueueFactory under "Mailbox" and
 * sends it a temp-table plan keyed on LEGACY_EXCHANGE_DN. It then starts an AD sync of
 * "mailboxcreationtime" for each configured domain of the organisation. The sync's callbacks
 * (updateData, addRow, updateRow) turn each record into a Mailbox or a direct row update, using
 * the registration ID that run() obtained. After the queue reports completion, run() post-invokes,
 * deregisters and sets isCompleted, which callers poll.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class MailboxCreationTimeListener extends Thread implements NativeListener
{
	/**
	 * Assigned only in run() by registerForUpdation; every record this class queues is tagged with
	 * it, so it is still null for any callback made before registration.
	 */
	private Long mailboxRegID;
	private String serverVersion;
	private QueueFactory qf;
	private Long orgId;
	private Long serverID;
	private String tabName;
	/**
	 * Set to true on both the success and the failure path of run(), so a poller always sees
	 * completion even after an exception.
	 */
	private boolean isCompleted = false;
	private boolean nativeGathering;
	/**
	 * Only used when non-null, letting a provider reformat the raw properties before any value is
	 * read from them.
	 */
	IDataProvider iDataProvider;
	/**
	 * Decided per domain from that domain's FULL_REFRESHED_TIME and passed both to the sync
	 * implementation and to synchronizeData.
	 */
	private boolean isFullSync=false;

	/**
	 * start() is the last statement, so every field is set before run() reads it on the new
	 * thread.
	 */
	public MailboxCreationTimeListener(Long orgId,Long serverID,boolean nativeGathering,String tabName)
	{
		qf = QueueFactory.getInstance();
		this.orgId=orgId;
		this.serverID = serverID;
		this.tabName=tabName;
		if(serverID!=null)
		{
			// The version lookup is skipped when no server ID is given, leaving serverVersion
			// null.
			this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
		}
		this.nativeGathering=nativeGathering;
		this.iDataProvider=null;
		start();
	}

	@Override
	public void updateData(Object data){
		// Expects a Hashtable with single String values, unlike addRow, which receives a list for
		// each attribute.
		Hashtable prop =  (Hashtable) data;
		Mailbox mb = new Mailbox();
		if(iDataProvider !=null)
		{
			iDataProvider.formatData(prop);
		}
		if(nativeGathering){
			// If the attribute is absent, parseLong receives null and throws
			// NumberFormatException; addRow falls back to 0 instead.
			Long creationTime =Long.parseLong(((String)prop.get("msExchWhenMailboxCreated")));
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A zero-offset zone makes the text the same whatever the host's time zone, in the
			// form "yyyy-MM-dd HH:mm:ss".
			simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
			Date crD= new Date(TimeUtil.getSystemTimeFromLong(creationTime));
			// In native mode the computed value replaces any WhenCreatedUTC already present;
			// otherwise that key must already be supplied.
			prop.put("WhenCreatedUTC", simpleDateFormat.format(crD));
		} 
		mb.setRegistrationID(mailboxRegID);
		mb.setLegacyExchDN((String)prop.get("legacyExchangeDN"));
		mb.setMailboxCreationTime((String)prop.get("WhenCreatedUTC"));
		mb.setDisplayName((String)prop.get("displayName"));
		qf.updateData(mailboxRegID, mb);
	}
	
	/**
	 * Each attribute arrives as an ArrayList and only element 0 is used; a missing legacy DN or
	 * display name is simply left unset on the Mailbox.
	 */
	public void addRow(Properties prop)
	{
		Mailbox mb = new Mailbox();
		if(iDataProvider !=null)
		{
			iDataProvider.formatData(prop);
		}
		if(nativeGathering){
			// With no creation attribute the value stays 0 and is still converted and formatted,
			// so a time is always written in native mode.
			Long creationTime = 0L;
			if(prop.get("msExchWhenMailboxCreated") != null) {
				creationTime = Long.parseLong((String)(((java.util.ArrayList)prop.get("msExchWhenMailboxCreated")).get(0)));
			}
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
			Date crD= new Date(TimeUtil.getSystemTimeFromLong(creationTime));
			prop.put("WhenCreatedUTC", simpleDateFormat.format(crD));
		} 
		mb.setRegistrationID(mailboxRegID);
		if(prop.get("legacyExchangeDN") != null) {
			mb.setLegacyExchDN((String)(((java.util.ArrayList)prop.get("legacyExchangeDN")).get(0)));
		}
		// WhenCreatedUTC is read as a plain String here, not as a list, because the native branch
		// above stores it that way.
		mb.setMailboxCreationTime((String)prop.get("WhenCreatedUTC"));
		if(prop.get("displayName") != null) {
			mb.setDisplayName((String)(((java.util.ArrayList)prop.get("displayName")).get(0)));
		}
		qf.updateData(mailboxRegID, mb);
	}
	
	/**
	 * Keys of hm are mailbox GUIDs. One IN query fetches every matching Mailbox row, and only rows
	 * with a creation attribute get CREATION_TIME set. Everything is persisted in one update at
	 * the end. GUIDs with no row in the table are ignored, and any exception is printed and
	 * swallowed.
	 */
	public void updateRow(HashMap<String, Properties> hm){
		try
		{
			ArrayList<String> strList =new ArrayList<String>(hm.keySet());
			String[] guidArray = strList.toArray(new String[strList.size()]);
			// comparator 8: IN
			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), guidArray, QueryConstants.IN);
			DataObject distDAO = CommonUtil.getPersistence().get("Mailbox", criteria);
			Iterator rowIterator = distDAO.getRows("Mailbox");
			while(rowIterator.hasNext()){
				Row row = (Row)rowIterator.next();
				Properties prop = hm.get(row.get("MAILBOX_GUID"));
				Long creationTime = 0L;
				if(prop!=null && prop.containsKey("msExchWhenMailboxCreated") && prop.get("msExchWhenMailboxCreated") != null) {
					creationTime = Long.parseLong((String)(((java.util.ArrayList)prop.get("msExchWhenMailboxCreated")).get(0)));
					SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
					Date crD= new Date(TimeUtil.getSystemTimeFromLong(creationTime));
					prop.put("WhenCreatedUTC", simpleDateFormat.format(crD));
					row.set("CREATION_TIME",prop.get("WhenCreatedUTC"));
					// Marks the row as changed inside distDAO; nothing reaches the database until
					// the single update call after the loop.
					distDAO.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(distDAO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isCompleted()
	{
		return this.isCompleted;
	}
	
	/**
	 * Builds the plan passed to queuePreInvoke. Queued rows go into a temp table whose primary key
	 * is LEGACY_EXCHANGE_DN and whose LEGACY_EXCHANGE_DN and CREATION_TIME columns reference
	 * Mailbox. The target is Mailbox itself, with updates matched on LEGACY_EXCHANGE_DN.
	 */
	private Hashtable getMailboxPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();
		Hashtable mailboxMapiProps = new Hashtable();
		String[] mbColumnsMapiProps = {"LEGACY_EXCHANGE_DN","CREATION_TIME"};
		Hashtable tempTableDetailsMapiProps = new Hashtable();
		// The suffix is the sum of the current millis and a random integer (for example 1000 + 42
		// gives 1042), which makes the name vary between runs.
		tempTableDetailsMapiProps.put("TableName","mailboxcreationtime_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiProps.put("PrimaryKey",new String[]{"LEGACY_EXCHANGE_DN"});
		ArrayList<Hashtable> creationTimeColumnReferences = new ArrayList<Hashtable>();
		Hashtable creationTimeMbxTableReference = new Hashtable();
		creationTimeMbxTableReference.put("TableName","Mailbox");
		creationTimeMbxTableReference.put("Columns",mbColumnsMapiProps);
		creationTimeColumnReferences.add(creationTimeMbxTableReference);
		tempTableDetailsMapiProps.put("ColumnReferences", creationTimeColumnReferences);
		Hashtable targetTableDetailsMapiProps = new Hashtable();
		targetTableDetailsMapiProps.put("TableName","Mailbox");
		mailboxMapiProps.put("TempTableDetails", tempTableDetailsMapiProps);
		mailboxMapiProps.put("TargetTableDetails", targetTableDetailsMapiProps);
		mailboxMapiProps.put("Columns", java.util.Arrays.asList(mbColumnsMapiProps));
		mailboxMapiProps.put("UpdateQueryCriteriaField", new String[] {"LEGACY_EXCHANGE_DN"});
		retVal.put("MailboxMapiProps", mailboxMapiProps);
		return retVal;
	}

	public void run()
	{
		try
		{
			// Registration comes first because the pre-invoke and every queued record need this
			// ID.
			this.mailboxRegID = qf.registerForUpdation("Mailbox");
			setName(this.getClass().getSimpleName() + "_" + this.orgId);
			EmpUtil.log(2,"MailboxCreationTimeListener:run Mailbox Queue Registered: Reg ID "+this.mailboxRegID);
			
			// The temp table is declared before any sync starts, so the structure exists before
			// the first record is queued.
			qf.queuePreInvoke(this.getMailboxPreInvokeDetails(),this.mailboxRegID);
			String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";
			Class classToInvoke = Class.forName(className.trim());
			ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();
			ADSyncImple imple = adsyncErp;
				
				DataObject domainList = DomainUtil.getConfiguredDomain();
				// comparator 0: EQUAL
				Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"),this.orgId, QueryConstants.EQUAL);
				Iterator iterator =domainList.getRows("Domains", c);
				while (iterator.hasNext())
				{
					Row r = (Row)iterator.next();
					Properties domainDetails = new Properties();
					DomainUtil.getDomainDetails(((Long)r.get("DOMAIN_ID")).longValue(),true, domainDetails);
					DataObject SyncDAO = null;
					Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"), domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "mailboxcreationtime", QueryConstants.EQUAL));
					SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults",criteria);
					Row row = SyncDAO.getRow("ADSAdSyncResults");
					// With no sync record for the domain, isFullSync keeps its current value,
					// which is false for the first domain.
					if(row!=null)
					{
						long lastTime = (long)row.get("FULL_REFRESHED_TIME");
						isFullSync = CommonUtil.isFullSync(lastTime);
					}
					// The sync implementation receives this listener and the mode before each
					// domain's sync.
					adsyncErp.updateListener(this,isFullSync);
					ADSyncHandler.synchronizeData(domainDetails,new String[]{"mailboxcreationtime"},false,isFullSync,false,(ADSyncInterface)imple,0,null);
				}
			// Polls every 100 ms until the queue has processed everything for this registration;
			// post-invoke must not run before that.
			while(!qf.isCompleted(this.mailboxRegID))
			{
				Thread.sleep(100);
			}
			qf.queuePostInvoke(this.mailboxRegID);
			qf.deRegister(mailboxRegID);
			this.isCompleted = true;
			EmpUtil.log(2,"MailboxCreationTimeListener:run end");
		}
		catch(Exception e){
			e.printStackTrace();
			// Cleanup runs only if registration succeeded and the normal end was not reached; on
			// this path queuePostInvoke is called with the extra true argument.
			if(mailboxRegID != null && !isCompleted){
				try{
					qf.queuePostInvoke(mailboxRegID,true);
					qf.deRegister(mailboxRegID);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			this.isCompleted = true;
		}
	}

	/**
	 * Alternative gathering path through the organisation's global catalog. Credentials are added
	 * only when a user name is stored, and failures are printed and swallowed.
	 */
	private void gatherMailboxCreationTime(){
		try{
			EmpUtil.log(java.util.logging.Level.INFO,"MailboxCreationTimeListener.gatherMailboxCreationTime starts");
			NativeException ne = new NativeException();
			Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			Properties domainCredentials = new Properties();
			if (credentialMap.get("userName") != null) {
				domainCredentials.put("USER_NAME", credentialMap.get("userName"));
				domainCredentials.put("PASSWORD", credentialMap.get("password"));
				domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
				domainCredentials.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(orgId));
			}
			DefaultGatheringUtil.gatherMailboxCreationTime(OrgSettingsUtil.getGlobalCatalog(orgId),domainCredentials,this,ne);
			EmpUtil.log(java.util.logging.Level.INFO,"MailboxCreationTimeListener.gatherMailboxCreationTime ends");
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public String getDependencyType(){return null;}
}
