/*
 * Collects mail-enabled user records through a native method and streams each one into the shared
 * queue on a thread of its own, which the constructor starts. The run method first registers with
 * QueueFactory under "MailEnabledUser" and sends a table description. It then starts collection,
 * and the native code delivers each record back through updateData, which stamps it with the org
 * and registration IDs. Once the queue reports the registration complete, run post-invokes and
 * deregisters it, then sets isCompleted. Collection runs against a single global catalog or once
 * per configured domain of the org, as GC_DECIDER selects.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.MailEnabledUser;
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

public class MailEnabledUserListener extends Thread implements NativeListener {
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;
	/**
	 * Set only at the end of run, on every exit path; it is volatile so another thread polling
	 * isCompleted sees the final write.
	 */
	private volatile boolean isCompleted = false;
	/**
	 * Defaults to GC-based collection; the constructor replaces it with the GC_DECIDER credential
	 * property when present, and any value other than "true" (case ignored) selects the per-domain
	 * path.
	 */
	private String isGcDecider = "true";

	/**
	 * Delivers records through nlobj's updateData and reports errors in nexp, which callers
	 * inspect with getSeverityLevel.
	 */
	private native void getMailEnabledUsers(String gcFQDN, Properties domainCredentials , NativeListener nlobj ,NativeException nexp);
	
	public MailEnabledUserListener(final String gc, final Properties domainCredentials, final long orgID) {
		this.qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		isGcDecider = domainCredentials.getProperty("GC_DECIDER", isGcDecider);
		// Starting here means every field must already be assigned above; all collection then
		// happens asynchronously in run.
		start();
	}

	@Override
	public void updateData(final Object data) {
		final MailEnabledUser mu = (MailEnabledUser) data;
		mu.setOrgID(this.orgId);
		// run assigns registrationID before collection begins, so each record arriving here
		// carries the registration that run opened.
		mu.setRegistrationID(this.registrationID);
		this.qf.updateData(this.registrationID, mu);
	}

	public boolean isCompleted() {
		return this.isCompleted;
	}

	public Hashtable getPreInvokeDetails() {
		final Hashtable retVal = new Hashtable();
		final Hashtable mailEnabledUserPreInvokeDetails = new Hashtable();
		final Hashtable tempTableDetails = new Hashtable();
		// The parenthesized sum is computed numerically before concatenation, e.g. 1000 plus 7
		// gives "MailEnabledUsers_temp_1007", so each run gets its own temp table name.
		tempTableDetails.put("TableName", "MailEnabledUsers_temp_" + (System.currentTimeMillis() +
			RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "MAILENABLE_GUID" });
		mailEnabledUserPreInvokeDetails.put("TempTableDetails", tempTableDetails);
		final Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "MailEnabledUsers");
		final Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "MailEnabledUsers");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", this.orgId);
		targetTableDetails.put("DeleteHandler", deleteHandler);
		mailEnabledUserPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		mailEnabledUserPreInvokeDetails.put("UpdateQueryCriteriaField", new String[] { "MAILENABLE_GUID" });
		mailEnabledUserPreInvokeDetails.put("InsertOrUpdate", true);
        final String[] mailEnabledUsers_columns = {"MAILENABLE_GUID","MAILENABLE_DISPLAY_NAME","MAILENABLE_EMAIL","TARGET_ADDRESS","LEGACY_EXCHANGE_DN","DOMAIN_ID","DELETED","TIMESTAMP","ORG_ID"};
		mailEnabledUserPreInvokeDetails.put("Columns", Arrays.asList(mailEnabledUsers_columns));
		retVal.put("MailEnabledUsers", mailEnabledUserPreInvokeDetails);
		return retVal;
	}

	@Override
	public void run() {
		try {
			// Registration must come before queuePreInvoke and collection, because the pre-invoke
			// details and every updateData call are tied to this ID.
			this.registrationID = this.qf.registerForUpdation("MailEnabledUser");
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser Queue Registered: Reg ID " + this.registrationID);
			this.qf.queuePreInvoke(this.getPreInvokeDetails(), this.registrationID);
			getMailEnabledUsers();
			// Collection only enqueues records, so this polls every 100 ms until the queue reports
			// this registration complete before finalizing it.
			while (!this.qf.isCompleted(this.registrationID)) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.qf.queuePostInvoke(this.registrationID);
			this.qf.deRegister(this.registrationID);
			this.isCompleted = true;
			EmpUtil.log(2, "MailEnabledUserListener:run Ends");
		} catch (NativeException ne) {
			// Failure paths pass true to queuePostInvoke; the success path calls it without the
			// flag.
			this.qf.queuePostInvoke(this.registrationID, true);
			this.qf.deRegister(this.registrationID);
			this.isCompleted = true;
			ne.printStackTrace();
		} catch (Exception e) {
			// Registration itself may have failed and left registrationID null, so the queue is
			// finalized only when an ID exists.
			if (this.registrationID != null) {
				this.qf.queuePostInvoke(this.registrationID, true);
				this.qf.deRegister(this.registrationID);
			}
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	public void getMailEnabledUsers() throws Exception {
		NativeException ne = new NativeException();
		String severity = null;
		//true for GC based fetch
		if(isGcDecider.equalsIgnoreCase("true")) {
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser GCBased Collection");
			getMailEnabledUsers(gc, domainCredentials, this, ne);
		}
		else {
			//domain based fetch
			EmpUtil.log(2, "MailEnabledUserListener:run mailEnabledUser Domain Based Collection");
			DataObject domainList = DomainUtil.getConfiguredDomain();
			// Only this org's domain rows are visited, and the shared gc field is overwritten with
			// each domain's valid controller name.
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), this.orgId, 0);
			Iterator iterator = domainList.getRows("Domains", c);
			while(iterator.hasNext()) {
				Row r = (Row)iterator.next();
				gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
				// A domain with no valid controller is logged and skipped instead of ending the
				// loop.
				if(gc == null) {
					EmpUtil.log(2, "MailEnabledUserListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
					continue;
				}
				getMailEnabledUsers(gc, domainCredentials, this, ne);
				severity = ne.getSeverityLevel("MailEnabledUserGathering");
				if (severity != null && severity.equals("SEVERE")) {
					EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - "+ r.get("DOMAIN_ID") + ":" + ne);
					// A fresh exception object clears the SEVERE state, so the next domain is
					// judged on its own result and one failing domain does not stop the rest.
					ne = new NativeException();
				}
			}
		}
		// Throws only if ne still holds a SEVERE result; in the domain path such results were
		// already replaced, so this surfaces a failed GC-based fetch, which run handles in its
		// NativeException branch.
		severity = ne.getSeverityLevel("MailEnabledUserGathering");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
	}

	@Override
	public String getDependencyType() {
		// This listener reports no dependency type.
		return null;
	}
}
