/*
 * Runs a thread, started by the constructor, that gathers mail-enabled user records for one
 * organization and feeds them into a shared queue under a registration ID. run registers with the
 * queue and sends pre-invoke details that describe a temp table and the MailEnabledUsers target.
 * For each configured domain of the organization it then picks a full or incremental sync from the
 * ADSAdSyncResults row and calls ADSyncHandler.synchronizeData with an ADSyncImple bound to this
 * listener. addRow and updateData queue records stamped with the org and registration IDs, while
 * updateRow writes changed attributes straight to persistence. run then waits for the queue to
 * drain, post-invokes, deregisters and sets isCompleted; getMailEnabledUsers is a separate native
 * collection path.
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
import com.calvodex.erp.server.gathering.MailEnabledUser;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class MailEnabledUserListener extends Thread implements NativeListener {

	/**
	 * Null until run registers with the queue, so records queued before that carry a null
	 * registration.
	 */
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;
	private volatile boolean isCompleted = false;
	/**
	 * Defaults to "true" (global catalog collection) unless the credentials carry a GC_DECIDER
	 * property.
	 */
	private String isGcDecider = "true";
	private boolean isFullSync=true;
	/**
	 * Filled by getPreInvokeDetails and read again in run, which adds domain details to it for
	 * full-sync domains.
	 */
	private Hashtable retVal;

	private native void getMailEnabledUsers(String gc, Properties domainCredentials, NativeListener listener, NativeException ne);

	/**
	 * start() is the last call so that every field is assigned before run begins;
	 * p_domainCredentials must be non-null because it is read at once.
	 */
	public MailEnabledUserListener(String p_gc, Properties p_domainCredentials ,long orgID)
	{
		qf = QueueFactory.getInstance();
		gc              = p_gc;
		orgId = orgID;
		domainCredentials = p_domainCredentials;
		isGcDecider = domainCredentials.getProperty("GC_DECIDER", isGcDecider);
		this.start();
	}

	public void updateData(Object data)
	{
		// Any object other than a MailEnabledUser throws ClassCastException here, and nothing in
		// this method catches it.
		MailEnabledUser mu = (MailEnabledUser) data;
		mu.setOrgID(orgId);
		mu.setRegistrationID(registrationID);
		qf.updateData(registrationID, mu);
	}

	/**
	 * A record that fails to build or queue is printed and dropped, so one bad entry does not stop
	 * the caller.
	 */
	public void addRow(Properties properties)
	{	
		try
		{
			MailEnabledUser mu = new MailEnabledUser(properties);
			mu.setOrgID(orgId);
			mu.setRegistrationID(registrationID);
			qf.updateData(registrationID, mu);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * True whenever the key is mapped, whatever its value; a null prop map throws instead.
	 */
	private boolean isValuePresent(Properties value, String columnName)
	{
		if(value.get(columnName)== null)
		{
			return false;
		}
		return true;
	}

	// Updates the MAILENABLEDUSERS rows keyed by GUID with the changed attributes
	public void updateRow(HashMap<String,Properties> hm)
	{
		try
		{
			// The GUID keys become an IN filter, so only rows already stored are fetched and GUIDs
			// with no row are ignored.
			ArrayList <String> strList = new ArrayList<String>(hm.keySet());
			String [] guids = strList.toArray(new String[strList.size()]);
			Criteria criteria = new Criteria(
					Column.getColumn("MAILENABLEDUSERS", "MAILENABLE_GUID"),
					guids, QueryConstants.IN);

			DataObject mailContactDAO = CommonUtil.getPersistence().get("MAILENABLEDUSERS",criteria);

			Iterator rowIterator = mailContactDAO.getRows("MAILENABLEDUSERS");

			while(rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				Properties prop = hm.get(row.get("MAILENABLE_GUID"));

				//Display Name.
				String mailenable_display_name = isValuePresent(prop, "displayName")?(String)((ArrayList)prop.get("displayName")).get(0):null;
				if(mailenable_display_name != null) {
					row.set("MAILENABLE_DISPLAY_NAME", mailenable_display_name);
				}

				// Email Address.
				String mailenable_email = isValuePresent(prop, "mail")?(String)((ArrayList)prop.get("mail")).get(0):null;
				if(mailenable_email != null) {
					row.set("MAILENABLE_EMAIL", mailenable_email);
				}
				String target_address = isValuePresent(prop, "targetAddress") ? (String)((ArrayList)prop.get("targetAddress")).get(0):null;
				if(target_address != null) {
					int index = target_address.indexOf(":");
					target_address = target_address.substring(index+1);
					row.set("TARGET_ADDRESS", target_address);
				}

				// Rows are only marked here; a single persistence update after the loop writes
				// them all, and any exception drops the whole batch.
				mailContactDAO.updateRow(row);
			}
			CommonUtil.getPersistence().update(mailContactDAO);

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	public Hashtable getPreInvokeDetails() {
		retVal= new Hashtable();
		Hashtable mailEnabledUserPreInvokeDetails = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// Current time plus a random integer gives each run its own temp table name.
		tempTableDetails.put("TableName", "MailEnabledUsers_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger())); 
		tempTableDetails.put("PrimaryKey", new String[]{"MAILENABLE_GUID"});
		mailEnabledUserPreInvokeDetails.put("TempTableDetails", tempTableDetails);

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "MailEnabledUsers");
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "MailEnabledUsers");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", orgId);
		mailEnabledUserPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		mailEnabledUserPreInvokeDetails.put("UpdateQueryCriteriaField", new String[]{"MAILENABLE_GUID"});
		mailEnabledUserPreInvokeDetails.put("InsertOrUpdate", true);
		// The column list the queue uses for the rows it writes.
		String[] mailEnabledUsers_columns = {"MAILENABLE_GUID", "MAILENABLE_DISPLAY_NAME", "MAILENABLE_EMAIL", "TARGET_ADDRESS", "LEGACY_EXCHANGE_DN","DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID"};
		mailEnabledUserPreInvokeDetails.put("Columns", Arrays.asList(mailEnabledUsers_columns));
		retVal.put("MailEnabledUsers", mailEnabledUserPreInvokeDetails);
		return retVal;
	}

	public void run() 
	{
		try
		{
			// Every later queue call uses this ID, and every exit path closes it.
			registrationID = qf.registerForUpdation("MailEnabledUser");
			setName(getClass().getSimpleName() + "_" + orgId);
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser Queue Registered: Reg ID "+registrationID);

			qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
			String className ="com.calvodex.erp.server.datalisteners.ADSyncImple";
			Class classToInvoke = Class.forName(className.trim());
			ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();
			ADSyncImple imple = adsyncErp;

			DataObject domainList = DomainUtil.getConfiguredDomain();
			// Only domains belonging to this listener's organization are synced.
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgId,QueryConstants.EQUAL);
			Iterator i = domainList.getRows("Domains", c);
			while(i.hasNext())
			{
				Row r = (Row)i.next();

				Properties domainDetails = new Properties();
				DomainUtil.getDomainDetails( (Long)r.get("DOMAIN_ID"), true, domainDetails);

				DataObject SyncDAO=null;
				Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"),domainDetails.get("DEFAULT_NAMING_CONTEXT") ,QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"),"mailusercontact" ,QueryConstants.EQUAL));
				
				SyncDAO= CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
				Row row=SyncDAO.getRow("ADSAdSyncResults");
				// Reset for each domain so that one domain's result does not carry over to the
				// next.
				isFullSync=true;
				if(row!=null)
				{
					// A domain with no sync-result row gets a full sync.
					long lastTime= (Long) row.get("FULL_REFRESHED_TIME");
					// The decision rests on the time of the last full refresh for this naming
					// context.
					isFullSync=CommonUtil.isFullSync(lastTime);
				}

				// Passes this listener and the sync mode to the ADSyncImple before the sync for
				// this domain starts.
				adsyncErp.updateListener(this, isFullSync);
				if(isFullSync)
					CommonUtil.updatePreInvokeDetails((Long) r.get("DOMAIN_ID"), (Hashtable)retVal.get("MailEnabledUsers"), "MailEnabledUsers");

        		// Syncs only the "mailusercontact" object type for this domain through the
        		// ADSyncImple bound above.
        		ADSyncHandler.synchronizeData(domainDetails, new String[] { "mailusercontact" }, false, isFullSync, false, (ADSyncInterface) imple, 0,null);   
			}
			// Polls every 100 ms until the queue reports this registration done; an interrupted
			// sleep is printed and polling goes on.
			while(!qf.isCompleted(registrationID))
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Post-invoke runs before deregistering, while the registration is still valid.
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			EmpUtil.log(2, "MailEnabledUserListener:run Ends");
		}
		catch(NativeException ne)
		{
			// The true flag marks the post-invoke as a failed run.
			qf.queuePostInvoke(registrationID,true);
			qf.deRegister(registrationID);
			isCompleted = true;
			ne.printStackTrace();
		}
		catch(Exception e)
		{
			// On any other exception the registration is closed too, passing true, and the
			// listener marked completed.
			e.printStackTrace();
			try
			{
				// registrationID is null if registration itself failed, and then there is nothing
				// to close.
				if(registrationID != null)
				{
					qf.queuePostInvoke(registrationID,true);
					qf.deRegister(registrationID);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			isCompleted = true;
		}
	}
	/**
	 * With the GC decider set to "true" (case ignored), one native call runs against the global
	 * catalog. Otherwise the call runs once per organization domain against a domain controller
	 * stored into gc. A SEVERE result left at the end is thrown.
	 */
	public void getMailEnabledUsers() throws Exception {
		NativeException ne=new NativeException();
		String severity = null;
		if(isGcDecider.equalsIgnoreCase("true"))
		{
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser GCBased Collection");
			getMailEnabledUsers(gc, domainCredentials, this,ne);
		}
		else
		{
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser Domain Based Collection");

			DataObject domainList = DomainUtil.getConfiguredDomain();

			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgId,QueryConstants.EQUAL);
			Iterator i = domainList.getRows("Domains", c);
			while(i.hasNext())
			{
				Row r = (Row)i.next();
				gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
				// Domains with no usable domain controller are logged and skipped.
				if(gc == null)
				{
					EmpUtil.log(2, "MailEnabledUserListener:Domain Based Collection Error - valid DC not found : " +  r.get("DOMAIN_ID"));
					continue;
				}
				getMailEnabledUsers(gc, domainCredentials, this,ne);
				severity = ne.getSeverityLevel("MailEnabledUserGathering");
				// A SEVERE domain failure is logged and replaced with a fresh exception, so
				// collection moves on to the next domain.
				if (severity!= null && severity.equals("SEVERE")) {
					EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - " +r.get("DOMAIN_ID")+":"+ne);
					ne = new NativeException();
				}
			}
		}
		severity = ne.getSeverityLevel("MailEnabledUserGathering");
		if (severity!= null && severity.equals("SEVERE"))
			throw ne;
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
