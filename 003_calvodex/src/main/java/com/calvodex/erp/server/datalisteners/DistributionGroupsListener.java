/*
 * Collects distribution groups for one organization on its own thread, which the constructor
 * starts. run registers with the queue, sends it a staging-table and merge description, and then
 * calls the native collector, which calls back updateData once per group. updateData stamps each
 * group with the registration and org IDs and queues it. After the queue reports the registration
 * drained, run post-invokes and deregisters; isCompleted is then set on the success path and on
 * both error paths. Collection either makes one global-catalog call or loops over the org's
 * configured domains, using a valid domain controller for each.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DistributionGroupsListener extends Thread implements NativeListener{
	/**
	 * Assigned in run before the native call starts, so every updateData callback sees the
	 * registration ID.
	 */
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;;
	private String gc = null;
	private Properties domainCredentials = null;
	private boolean isCompleted = false;
	/**
	 * Counts only groups whose mail nick is non-null, non-empty and not "-1". It is updated from
	 * callbacks and read through GetGroupsCount.
	 */
	private Integer groupsCount = 0;
	/**
	 * Taken from the GC_DECIDER credential entry. "true" in any case selects the single
	 * global-catalog call; any other value selects the per-domain loop.
	 */
	private String isGcDecider = "true";
	/**
	 * Starts equal to gc. In domain mode it is overwritten with each domain's controller name
	 * before that domain's native call.
	 */
	private String gatheringServer = null;

	public DistributionGroupsListener(String gc, Properties domainCredentials,long orgID) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.gatheringServer = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		this.isGcDecider = (String) domainCredentials.get("GC_DECIDER");
		// run begins before the constructor returns, so every field above must already be
		// assigned.
		this.start();
	}
	
	/**
	 * Reports each group through updateData on the passed listener. Its errors are read back
	 * afterwards from ne's "GroupsGathering" severity.
	 */
	private native void getDistributionGroups(String gc, String gatheringServer, Properties credentials, NativeListener distributionGroupsListener, NativeException ne);

	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.model.NativeListener#updateData(java.lang.Object)
	 */
	public void updateData(Object distributionGroup) {
		DistributionGroup dg = (DistributionGroup)distributionGroup;
		// The registration ID routes the group into the staging table that run described to the
		// queue.
		dg.setRegistrationID(registrationID);
		dg.setOrgID(orgId) ;
		qf.updateData(registrationID, dg);
		
		// A group with mail nick "-1" or "" is still queued, but it is not counted.
		if(dg.getMailNick() != null && !dg.getMailNick().equals("-1") && !dg.getMailNick().equals("")){
			groupsCount++;
		}
	}

	 public Integer GetGroupsCount ()
	 {
		 return groupsCount;
	 }
	 
	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.model.NativeListener#getDependencyType()
	 */
	public String getDependencyType() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.model.NativeListener#isCompleted()
	 */
	public boolean isCompleted() {
		return isCompleted;
	}
	
	
	/**
	 * Builds the pre-invoke description: a staging table keyed on DIST_GUID, the
	 * DistributionGroups target with an UpdateDeleteField delete handler on TIMESTAMP for this
	 * org, the column list, and insert-or-update by DIST_GUID.
	 */
	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable distributionGroups = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// Adds current millis plus a random integer to the name, which keeps staging tables
		// distinct between runs.
		tempTableDetails.put("TableName", "distributionGroups_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey",new String[] {"DIST_GUID" });
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","DistributionGroups");
		
		distributionGroups.put("TempTableDetails",tempTableDetails);
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "DistributionGroups");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("OrgID", orgId);
		// The time is captured when the description is built, before any group arrives.
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		
		targetTableDetails.put("DeleteHandler", deleteHandler);
		distributionGroups.put("TargetTableDetails",targetTableDetails);
		
		String[] dg_columns = { "DIST_GUID", "COMMON_NAME", "MAIL_NICK_NAME", "DISPLAY_NAME", 
				"DIST_SID", "DISTINGUISHED_NAME", "CANONICAL_NAME", "DIST_EMAIL", "LEGACY_EXCHANGE_DN",
				"GROUP_TYPE", "GROUP_SCOPE", "GROUP_MANAGER", "GROUP_OWNER", "EXPANSION_SERVER_EXCH_DN", "DOMAIN_ID", "DELETED", 
				"TIMESTAMP", "ORG_ID", "CREATION_TIME", "AUTH_TO_SENDTO" };
		
		distributionGroups.put("Columns", Arrays.asList(dg_columns));
		distributionGroups.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});
		distributionGroups.put("InsertOrUpdate", "TRUE");		
		retVal.put("DistributionGroups", distributionGroups);
		
		return retVal;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			// Registration must come before pre-invoke and the native call, because both the queue
			// calls and updateData use this ID.
			this.registrationID = qf.registerForUpdation("DistributionList");
			EmpUtil.log(2, "DistributionGroupsListener:run DistributionList Queue Registered: Reg ID "+registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
			getDistributionGroups();
			// Polls every 100 ms until the queue reports this registration processed.
			while (!qf.isCompleted(registrationID)){
				try {Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
			}
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			EmpUtil.log(2,"DistributionGroupsListener:run Ends");
		}catch(NativeException ne){
			// On a native failure, post-invoke runs with the flag set, and the listener still
			// deregisters and reports completion. Any other exception does the same.
			qf.queuePostInvoke(registrationID,true);
			qf.deRegister(registrationID);
			isCompleted = true;
			ne.printStackTrace();
		}catch(Exception e) {
			// A null ID means registration itself failed, so there is nothing to post-invoke or
			// deregister.
			if (registrationID != null) {
				qf.queuePostInvoke(registrationID,true);
				qf.deRegister(registrationID);
			}
			isCompleted = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * @throws Exception
	 */
	public void getDistributionGroups() throws Exception {
		// One NativeException collects errors across native calls. Its "GroupsGathering" severity
		// decides whether to throw.
		NativeException ne = new NativeException();
		String severity = null;
		
		if(isGcDecider.equalsIgnoreCase("true"))
		{
			EmpUtil.log(2, "DistributionGroupsListener:run DistributionList GCBased Collection");
			getDistributionGroups(gc, gatheringServer, domainCredentials, this, ne);
		} else {
			
			EmpUtil.log(2, "DistributionGroupsListener:run DistributionList Domain Based Collection");
			
			DataObject domainList = DomainUtil.getConfiguredDomain();
			// Restricts the configured domain rows to this organization's ORG_ID.
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			
			Iterator iterator = domainList.getRows("Domains", c);
			while(iterator.hasNext()) {
				Row r = (Row) iterator.next();
				
				gatheringServer = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
				// A domain with no valid controller is logged and skipped, with no native call for
				// it.
				if(gatheringServer == null){
					EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
					continue;
				}
				getDistributionGroups(gc, gatheringServer, domainCredentials, this, ne);
				
				severity = ne.getSeverityLevel("GroupsGathering");
				// A SEVERE result from one domain is logged and ne is replaced, so the remaining
				// domains are still gathered.
				if(severity != null && severity.equals("SEVERE")) {
					EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - "+r.get("DOMAIN_ID") + ":"+ne);
					ne = new NativeException();
				}
				
			}
		}
		
		// In domain mode every SEVERE result was already reset inside the loop, so this throw
		// fires only after the global-catalog call. run then takes its NativeException path.
		severity = ne.getSeverityLevel("GroupsGathering");
		if(severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
	}
}
