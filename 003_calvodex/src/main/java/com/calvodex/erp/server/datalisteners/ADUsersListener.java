/*
 * Collects Active Directory users through the native getADUsers call and streams each one into a
 * QueueFactory registration that syncs the ADUsers table for one organisation. Constructing the
 * object starts the thread. run registers a queue and hands it the table layout from
 * getPreInvokeDetails. It then triggers collection either once against the given global catalog or
 * once for each configured domain of the org. The native side calls updateData for each User,
 * which stamps the org and registration IDs and enqueues it; after the queue drains, run finishes
 * the sync normally or aborts it, depending on the collection result, and deregisters.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.gathering.User;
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

/*
 * ADUsersListener is used as JNI Callback
 */
public class ADUsersListener extends Thread implements NativeListener {

	/**
	 * Set by run before any native collection starts; updateData relies on it when stamping and
	 * enqueuing users.
	 */
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private native boolean getADUsers(String gc, Properties domainCredentials, NativeListener nl);
	// GC Details
	private String gc = null;
	private java.util.Properties domainCredentials  = null;
	private boolean isCompleted = false;
	private boolean isFirstTime = true;
	/**
	 * Read from the GC_DECIDER credential entry; "true" in any case selects a single collection
	 * against gc, and any other value selects collection for each domain.
	 */
	private String isGcDecider = "true";
	
	public ADUsersListener(String gc, Properties domainCredentials,long orgID){
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		this.isGcDecider = (String) domainCredentials.get("GC_DECIDER");
		// The thread starts as the last step, after every field is assigned, so run sees the
		// complete configuration.
		start();
	}

	public void updateData(Object data){
		//To reset the user sid cache during every fetching
		if(isFirstTime){
			CacheManager cm = CacheManager.getInstance();
			cm.resetCache("UserSIDCache");
			isFirstTime=false;
		}
		// data is expected to be a User; the cast throws ClassCastException for any other type.
		User user = (User)data;
		user.setOrgID(orgId);
		user.setRegistrationID(registrationID);
		qf.updateData(registrationID, user);
	}
	
	public Hashtable getPreInvokeDetails(){
		//Hashtable for passing parameters (Table Names, Columns, Values) to the Queue Factory
		Hashtable retVal = new Hashtable();
		Hashtable userPreInvokeDetails = new Hashtable();
		
		//Temporary Table details content
		Hashtable tempTableDetails = new Hashtable();
		// The millisecond clock and the random integer are added numerically before concatenation,
		// e.g. 5000 + 7 gives ADUsers_temp_5007, so each run gets its own temp table name.
		tempTableDetails.put("TableName", "ADUsers_temp_"+(System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey",new String[]{"ADUSER_ID"});
		userPreInvokeDetails.put("TempTableDetails",tempTableDetails);
		
		//Target Table details content
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "ADUsers");
		
		//Delete Handler details content for UpdateDeleteField Type
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "ADUsers");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		// The time is captured when the details are built, just before collection, and is passed
		// with the org ID to the UpdateDeleteField handler.
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", orgId);
		targetTableDetails.put("DeleteHandler",deleteHandler);
		userPreInvokeDetails.put("TargetTableDetails",targetTableDetails);
		
		// ADUSER_ID is both the temp table key and the field used to match existing rows when
		// InsertOrUpdate is set.
		userPreInvokeDetails.put("UpdateQueryCriteriaField",new String[]{"ADUSER_ID"});
		userPreInvokeDetails.put("InsertOrUpdate",true);
		
		
		String[] user_columns = {"ADUSER_ID","NAME","USER_GUID","USER_SID","CANONICAL_NAME",
									"DISTINGUISHED_NAME","BYPASS_AUDITING","DOMAIN_NETBIOS_NAME", 
									"DOMAIN_ID" ,"DELETED","TIMESTAMP","ORG_ID"};
		userPreInvokeDetails.put("Columns", Arrays.asList(user_columns));
		
		retVal.put("Users", userPreInvokeDetails);
		return retVal;
	}
	
	public boolean isCompleted(){
		return isCompleted;
	}
	public String getDependencyType(){
		// This native collection reports no provider dependency.
		return null;
	}
	public void run(){
		try{
			// Registration has to come before queuePreInvoke and getADUsers, because updateData
			// enqueues with this ID.
			registrationID = qf.registerForUpdation("ADUsers");
			EmpUtil.log(2, "ADUsersListener:run ADUsers Queue Registered: Reg ID "+registrationID);
			//call the preInvoke here
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
			if(isGcDecider.equalsIgnoreCase("true")){
				EmpUtil.log(2, "ADUsersListener:run ADUsers GCBased Collection");
				isCompleted = getADUsers(gc,domainCredentials,this);
			}else{
				EmpUtil.log(2, "ADUsersListener:run ADUsers Domain Based Collection");
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgId,0);
				Iterator iterator = domainList.getRows("Domains",c);
				while(iterator.hasNext()) {
					Row r = (Row) iterator.next();
					// Each domain of the org gets its own DC lookup; a domain with no valid DC is
					// logged and skipped.
					gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
					if(gc == null){
						EmpUtil.log(2, "ADUsersListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
						continue;
					}
					// Each call overwrites isCompleted, so the final flag follows the last domain
					// that had a valid DC; if none had one, it stays false and the sync is
					// aborted.
					this.isCompleted = getADUsers(gc,domainCredentials,this);
				}
			}
			//Thread waits till all the users get updated into the DB and then the queue is activatated to update the Database
			while(!qf.isCompleted(registrationID)){
				try{
					Thread.sleep(100);
				}
				catch(Exception e){
					e.printStackTrace();
					}
			}
			if(isCompleted){
				//call the postInvoke here
				qf.queuePostInvoke(registrationID);
			}else{
				//Incase data collection fails abort the Syncing
				qf.queuePostInvoke(registrationID,true);
			}
			qf.deRegister(registrationID);
			EmpUtil.log(2, "ADUsersListener:run Ends");
		}catch(Exception e){
			e.printStackTrace();
			// Cleanup applies only if registration succeeded; the sync is aborted here without
			// waiting for the queue to drain.
			if(registrationID != null){
				try{
					//Abort the Syncing and release the queue registration
					qf.queuePostInvoke(registrationID,true);
					qf.deRegister(registrationID);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}	
	}
}
