/*
 * Collects directory user records on a background thread and streams them into a queue registered
 * under the name "ADUsers". The constructor starts the thread. run registers with the queue,
 * passes it the temp-table and target-table layout from getPreInvokeDetails, and then calls the
 * native getADUsers, which feeds records back through updateData. Collection goes either through
 * the single gc server or through each configured domain of the org, with a controller picked per
 * domain. Once the queue reports it has drained, run sends the finish call, adding true as an
 * extra flag when collection did not succeed, and then deregisters.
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

public class ADUsersListener extends Thread implements NativeListener {
	/**
	 * Assigned only in run, from registerForUpdation; updateData stamps it on each record, so
	 * records must not arrive before registration.
	 */
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	/**
	 * Server name passed to the native call; in per-domain mode run overwrites it with each
	 * domain's controller name, so the last one remains afterwards.
	 */
	private String gc = null;
	private Properties domainCredentials = null;
	private boolean isCompleted = false;
	/**
	 * Guards a one-time reset of the "UserSIDCache" cache on the first record received.
	 */
	private boolean isFirstTime = true;
	/**
	 * Read from the "GC_DECIDER" credential property; "true" in any case selects single-server
	 * collection, and any other value selects per-domain collection.
	 */
	private String isGcDecider = "true";

	/**
	 * Implemented in native code; receives this object as the listener whose updateData takes each
	 * User, and its return value is used as the success result.
	 */
	private native boolean getADUsers(String gc, Properties domainCredentials, NativeListener listener);

	public ADUsersListener(String gc, Properties domainCredentials, long orgID) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		isGcDecider = (String) domainCredentials.get("GC_DECIDER");
		// The thread starts from the constructor, so every field run reads is assigned before this
		// call.
		this.start();
	}

	@Override
	public void updateData(final Object data) {
		// The cache is cleared only when a record actually arrives, so a collection that yields no
		// users leaves the previous cache contents.
		if (isFirstTime) {
			final CacheManager cm = CacheManager.getInstance();
			cm.resetCache("UserSIDCache");
			isFirstTime = false;
		}
		final User user = (User) data;
		// Each record carries this listener's org and registration so the queue can associate it
		// with this collection.
		user.setOrgID(this.orgId);
		user.setRegistrationID(this.registrationID);
		this.qf.updateData(this.registrationID, user);
	}

	public Hashtable getPreInvokeDetails() {
		final Hashtable retVal = new Hashtable();
		final Hashtable userPreInvokeDetails = new Hashtable();
		final Hashtable tempTableDetails = new Hashtable();
		// The temp table name is suffixed with current millis plus a random integer, which keeps
		// separate runs from sharing one table.
		tempTableDetails.put("TableName", "ADUsers_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "ADUSER_ID" });
		userPreInvokeDetails.put("TempTableDetails", tempTableDetails);
		final Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "ADUsers");
		final Hashtable deleteHandler = new Hashtable();
		// Delete handling uses the UpdateDeleteField strategy, with TIMESTAMP as the time column,
		// this run's current time and this org.
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "ADUsers");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", this.orgId);
		targetTableDetails.put("DeleteHandler", deleteHandler);
		userPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		// Rows are matched on ADUSER_ID for insert-or-update into ADUsers.
		userPreInvokeDetails.put("UpdateQueryCriteriaField", new String[] { "ADUSER_ID" });
		userPreInvokeDetails.put("InsertOrUpdate", true);
		final String[] user_columns = { "ADUSER_ID", "NAME", "USER_GUID", "USER_SID", "CANONICAL_NAME", "DISTINGUISHED_NAME", "BYPASS_AUDITING", "DOMAIN_NETBIOS_NAME", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID", "USER_PRINCIPAL_NAME" };
		userPreInvokeDetails.put("Columns", Arrays.asList(user_columns));
		retVal.put("Users", userPreInvokeDetails);
		return retVal;
	}

	@Override
	public boolean isCompleted() {
		return this.isCompleted;
	}

	@Override
	public void run() {
		try {
			this.registrationID = this.qf.registerForUpdation("ADUsers");
			EmpUtil.log(2, "ADUsersListener:run ADUsers Queue Registered: Reg ID " + this.registrationID);
			// The pre-invoke must happen before collection starts, since records are queued under
			// this registration.
			this.qf.queuePreInvoke(this.getPreInvokeDetails(), this.registrationID);
			if (isGcDecider.equalsIgnoreCase("true")) {
				EmpUtil.log(2, "ADUsersListener:run ADUsers GCBased Collection");
				this.isCompleted = this.getADUsers(this.gc, this.domainCredentials, this);
			}
			else {
				EmpUtil.log(2, "ADUsersListener:run ADUsers Domain Based Collection");
				final DataObject domainList = DomainUtil.getConfiguredDomain();
				final Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
				final Iterator iterator = domainList.getRows("Domains", c);
				boolean failed = false;
				while (iterator.hasNext()) {
					final Row r = (Row) iterator.next();
					gc = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));
					if (gc == null) {
						EmpUtil.log(2, "ADUsersListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
						continue;
					}
					// failed sticks once any domain fails, so isCompleted ends true only if every
					// attempted domain succeeded; results true, false, true leave it false. If no
					// domain is attempted, isCompleted stays false.
					failed = !this.getADUsers(this.gc, this.domainCredentials, this) || failed;
					isCompleted = !failed;
				}
			}
			// Polls every 100 ms until the queue has processed everything sent under this
			// registration.
			while (!this.qf.isCompleted(this.registrationID)) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (this.isCompleted) {
				this.qf.queuePostInvoke(this.registrationID);
			}
			else {
				this.qf.queuePostInvoke(this.registrationID, true);
			}
			this.qf.deRegister(this.registrationID);
			EmpUtil.log(2, "ADUsersListener:run Ends");
		}
		catch (Exception e3) {
			e3.printStackTrace();
			// Cleanup runs only if registration happened; an exception from registerForUpdation
			// leaves registrationID null.
			if (this.registrationID != null) {
				this.qf.queuePostInvoke(this.registrationID, true);
				this.qf.deRegister(this.registrationID);
			}
		}
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
