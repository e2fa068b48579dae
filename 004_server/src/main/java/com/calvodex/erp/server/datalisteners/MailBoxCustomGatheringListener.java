/*
 * Gathers custom LDAP attributes of an organisation's mailboxes and writes them to the Mailbox
 * table through a QueueFactory registration. run registers for the Mailbox queue and sets up an
 * insert-or-update temp-table dump when category 1 has custom attributes. For each configured
 * domain of the org, it chooses full or incremental sync and runs ADSyncHandler.synchronizeData
 * with an ADSyncImple pointed back at this listener. Rows come in through updateData or addRow,
 * which stamp registration and org before posting. run then waits for the queue, finishes the
 * AdvanceFileDump step and deregisters. getMailboxCustomAttributes is a separate per-domain LDAP
 * path that throws on a SEVERE error.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class MailBoxCustomGatheringListener extends Thread implements NativeListener {

	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;

	private boolean isCompleted = false;
	/**
	 * Recomputed for each domain in run's loop. After the loop it holds the last domain's value.
	 */
	private boolean isFullSync = false;

	public MailBoxCustomGatheringListener(String gc, Properties domainCredentials, long orgID) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		start();

	}
	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		// Custom attributes are looked up for category 1 only.
		Long categoryId = 1L;
		ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);
		// With no custom attributes for category 1 the returned table is empty, so no
		// "AdvanceFileDump" entry (the one MailboxQueue dumps) is set up.
		if (customAttribList.size() != 0) {
			Hashtable mbxCustomDetails = new Hashtable();

			Hashtable mbxCustomDetailsTempTable = new Hashtable();
			// Same numeric sum of millisecond time and random integer as a name suffix, e.g. 1000
			// + 7 gives Mailbox_temp_1007.
			mbxCustomDetailsTempTable
					.put("TableName",
							"Mailbox" + "_temp_"
									+ (System.currentTimeMillis() + RandomNumberGenerator
											.GetRandomInteger()));
			mbxCustomDetailsTempTable.put("PrimaryKey", new String[] { "MAILBOX_GUID" });

			Hashtable mbxCustomDetailsTargTable = new Hashtable();
			mbxCustomDetailsTargTable.put("TableName", "Mailbox");

			mbxCustomDetails.put("TempTableDetails", mbxCustomDetailsTempTable);
			mbxCustomDetails.put("TargetTableDetails", mbxCustomDetailsTargTable);

			// Adds the matching key to the dumped columns. The add changes the list object
			// returned by getCustomAttributeList.
			customAttribList.add("MAILBOX_GUID");
			mbxCustomDetails.put("Columns", customAttribList);
			// Rows are inserted or updated, matched on MAILBOX_GUID.
			mbxCustomDetails.put("InsertOrUpdate", true);
			mbxCustomDetails.put("UpdateQueryCriteriaField", new String[] { "MAILBOX_GUID" });

			retVal.put("AdvanceFileDump", mbxCustomDetails);
		}
		return retVal;
	}

	
	public void updateData(Object mailBox) {
		Mailbox mb = (Mailbox) mailBox;
		mb.setRegistrationID(registrationID);
		// registrationID is null until run registers, so calls made before that carry a null
		// registration.
		mb.setOrgID(orgId);
		qf.updateData(registrationID, mb);
	}
	
	public void addRow(Properties properties)
	{
		// The flag is set on the caller's own Properties object before the Mailbox is built from
		// it.
		properties.setProperty("customGathering", "true");
		Mailbox mb=new Mailbox(properties);
		mb.setRegistrationID(registrationID);
		mb.setOrgID(orgId);
		qf.updateData(registrationID, mb);

	}

	public void updateRow(HashMap<String, Properties> hm)
	{
		try
		{

			// Fetches the Mailbox rows whose MAILBOX_GUID is among the map keys and takes each
			// row's Properties from the map. Exceptions are printed and not rethrown.
			ArrayList<String> strList=new ArrayList(hm.keySet());
			String[] str=strList.toArray(new String[strList.size()]);
			// 8: IN comparison
			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"),str, QueryConstants.IN);
			DataObject distDAO=CommonUtil.getPersistence().get("Mailbox", criteria);
			Iterator rowIterator = distDAO.getRows("Mailbox");
			while(rowIterator.hasNext()) {
				Row row=(Row)rowIterator.next();
				Properties properties= hm.get(row.get("MAILBOX_GUID"));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void run() {
		try {
			registrationID = qf.registerForUpdation("Mailbox");
			this.setName(this.getClass().getSimpleName() + "_" + orgId);
			EmpUtil.log(2,
					"MailBoxCustomGatheringListener:run " + "ERPMailboxCustomDetails" + " Queue Registered: Reg ID "
							+ registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

			// The sync implementation is loaded by name through reflection. adsyncErp and imple
			// refer to the same object.
			String className="com.calvodex.erp.server.datalisteners.ADSyncImple";
			Class classToInvoke = Class.forName(className.trim());
			ADSyncImple adsyncErp=(ADSyncImple) classToInvoke.newInstance();
			ADSyncImple imple=adsyncErp;

			DataObject domainList=DomainUtil.getConfiguredDomain();
			// 0: EQUAL comparison
			Criteria c=new Criteria(com.adventnet.ds.query.Column.getColumn("Domains","ORG_ID"), orgId, QueryConstants.EQUAL);

			Iterator iterator = domainList.getRows("Domains", c);
			while (iterator.hasNext()) {
				Row r=(Row)iterator.next();
				Properties domainDetails=new Properties();
				DomainUtil.getDomainDetails((Long) r.get("DOMAIN_ID"), true, domainDetails);

				DataObject SyncDAO=null;
				// The stored sync record for this domain's naming context and the
				// mailboxcustomattribute type decides the mode. With no record, sync is full.
				// Otherwise CommonUtil.isFullSync decides from FULL_REFRESHED_TIME.
				Criteria criteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ADSAdSyncResults","BASE_DN"), domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ADSAdSyncResults","OBJECT_TYPE"),"mailboxcustomattribute",QueryConstants.EQUAL));
				SyncDAO=CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
				Row row=SyncDAO.getRow("ADSAdSyncResults");
				if(row==null){
					isFullSync=true;
				}
				else if(row!=null){
					// Unboxing a null FULL_REFRESHED_TIME throws a NullPointerException, which
					// ends run through the generic catch.
					long lastTime=(Long) row.get("FULL_REFRESHED_TIME");
					isFullSync=CommonUtil.isFullSync(lastTime);
				}
				String ENABLE_MAILBOX_FULL_SYNC=CommonUtil.getCustomProp("ERP.ENABLE_MAILBOX_FULL_SYNC");
				// The ERP.ENABLE_MAILBOX_FULL_SYNC custom property set to true, in any letter
				// case, forces full sync for every domain whatever the sync record says.
				if(ENABLE_MAILBOX_FULL_SYNC!=null && ENABLE_MAILBOX_FULL_SYNC.equalsIgnoreCase("true")){
					EmpUtil.log(2," Full Sync triggered for mailbox collection using custom params.");
					isFullSync=true;
				}
				// The listener and this domain's mode are set on the implementation before each
				// synchronizeData call.
				adsyncErp.updateListener(this, isFullSync);
				ADSyncHandler.synchronizeData(domainDetails, new String[]{"mailboxcustomattribute"}, false, isFullSync, false, imple,0 ,null);
			}
			
			// Waits in 100 ms steps with no timeout. An interrupt is printed and the wait
			// continues.
			while (qf.isCompleted(registrationID) == false) {
				try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
			}
			// Names the AdvanceFileDump entry built by getPreInvokeDetails.
			qf.queuePostInvoke(registrationID,"AdvanceFileDump");
			qf.deRegister(registrationID);
			isCompleted = true;
			EmpUtil.log(2,
					"MailBoxCustomGatheringListener:run " + "ERPMailboxCustomDetails" + " Queue Registered: Reg ID "
							+ registrationID);
		} catch (NativeException ne) {
			// Any exception closes the registration and sets isCompleted.
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			isCompleted = true;
			ne.printStackTrace();
		} catch (Exception e) {
			// On both error paths the post-invoke step gets true instead of the dump name.
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			isCompleted = true;
			e.printStackTrace();
		}
	}

	public void getMailboxCustomAttributes() throws Exception {
		// ne collects errors for the current domain. A SEVERE one is kept in severeNe, and ne is
		// replaced so the next domain starts with a fresh collector.
		NativeException ne = new NativeException();
		NativeException severeNe = null;
		String severity = null;

		String objectClass = "Mailbox(msExchSystemMailbox)";
		ArrayList<String> customLdapList = CustomAttributeUtil.getCustomLdapList(objectClass);
		// objectGUID is added before the size check, so the list has at least one entry there.
		customLdapList.add("objectGUID");

		if (customLdapList.size() > 0) {
			EmpUtil.log(2, "MailBoxCustomGatheringListener:run Mailbox Domain Based Collection - CustomAttribute");
			DataObject domainList=DomainUtil.getConfiguredDomain();
			Criteria c=new Criteria(com.adventnet.ds.query.Column.getColumn("Domains","ORG_ID"), orgId, QueryConstants.EQUAL);

			Iterator iterator = domainList.getRows("Domains", c);
			while (iterator.hasNext()) {
				Row r=(Row)iterator.next();
				gc = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));
				// Domains without a valid domain controller are logged and skipped, adding nothing
				// to ne.
				if (gc == null) {
					EmpUtil.log(2,
							"MailBoxCustomGatheringListener:Domain Based Collection Error - valid DC not found - CustomAttribute: "
									+ r.get("DOMAIN_ID"));
					continue;
				}

				DefaultGatheringUtil.getMailboxCustomAttributes(gc, domainCredentials, customLdapList, this, ne);
				severity = ne.getSeverityLevel("MailboxGathering");
				if (severity != null && severity.equals("SEVERE")) {
					EmpUtil.log(2,
							"MailBoxCustomGatheringListener:Domain Based Collection Error - CustomAttribute - " + r.get("DOMAIN_ID")
									+ ":" + ne);
					severeNe = ne;
					ne = new NativeException();
				}
			}
		}
		// The last SEVERE collector wins: SEVERE on domains 1 and 3 keeps domain 3's. With none,
		// the single shared collector is checked below.
		if (severeNe != null) {
			ne = severeNe;
		}
		severity = ne.getSeverityLevel("MailboxGathering");
		if (severity != null && severity.equals("SEVERE")) {
			// Only SEVERE is thrown. Any other level returns normally.
			throw ne;
		}

	}
	@Override
	public String getDependencyType() {
		return null;
	}
}
