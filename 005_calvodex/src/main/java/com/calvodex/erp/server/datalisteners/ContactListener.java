/*
 * Collects mail-enabled contacts on a background thread and queues them under a "Contact"
 * registration, reporting native errors through a NativeException object. The constructor starts
 * the thread. run registers, sends the table layout from getPreInvokeDetails and calls the
 * no-argument getMailEnabledContacts, which invokes the native method either once against gc or
 * per configured domain. Records arrive through updateData and are queued with the org and
 * registration ids. A SEVERE contact-gathering severity makes collection throw, and run then sends
 * the finish call with true as the extra flag. Each normal and catch path of run sets isCompleted.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.Contact;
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

public class ContactListener extends Thread implements NativeListener {
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;
	private boolean isCompleted = false;
	private String isGcDecider = "true";

	/**
	 * Native collection; receives this object as the listener and records problems in the passed
	 * NativeException instead of returning a result.
	 */
	private native void getMailEnabledContacts(String gc, Properties domainCredentials, NativeListener listener, NativeException nativeException);

	public ContactListener(String gc, Properties domainCredentials, long orgID) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		// A GC_DECIDER value of "true" in any case selects single-server collection; other values
		// select per-domain collection.
		isGcDecider = (String) domainCredentials.get("GC_DECIDER");
		this.start();
	}

	@Override
	public void updateData(final Object data) {
		final Contact ct = (Contact) data;
		ct.setOrgID(this.orgId);
		ct.setRegistrationID(this.registrationID);
		this.qf.updateData(this.registrationID, ct);
	}

	@Override
	public boolean isCompleted() {
		return this.isCompleted;
	}

	public Hashtable getPreInvokeDetails() {
		final Hashtable retVal = new Hashtable();
		final Hashtable contactPreInvokeDetails = new Hashtable();
		final Hashtable tempTableDetails = new Hashtable();
		// The temp table name is suffixed with current millis plus a random integer, which keeps
		// one run's temp table apart from others.
		tempTableDetails.put("TableName", "Contacts_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "CONTACT_GUID" });
		contactPreInvokeDetails.put("TempTableDetails", tempTableDetails);
		final Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "Contacts");
		final Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "Contacts");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", this.orgId);
		targetTableDetails.put("DeleteHandler", deleteHandler);
		contactPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		// CONTACT_GUID is both the temp table key and the match field for insert-or-update into
		// Contacts.
		contactPreInvokeDetails.put("UpdateQueryCriteriaField", new String[] { "CONTACT_GUID" });
		contactPreInvokeDetails.put("InsertOrUpdate", true);
		final String[] contact_columns = { "CONTACT_GUID", "CONTACT_DISPLAY_NAME", "CONTACT_EMAIL", "TARGET_ADDRESS", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID", "CREATION_TIME" };
		contactPreInvokeDetails.put("Columns", Arrays.asList(contact_columns));
		retVal.put("Contacts", contactPreInvokeDetails);
		return retVal;
	}

	@Override
	public void run() {
		try {
			this.registrationID = this.qf.registerForUpdation("Contact");
			EmpUtil.log(2, "ContactListener:run Contact Queue Registered: Reg ID " + this.registrationID);
			this.qf.queuePreInvoke(this.getPreInvokeDetails(), this.registrationID);
			// Throws NativeException when collection ends with a SEVERE severity, and the first
			// catch handles it.
			this.getMailEnabledContacts();
			while (!this.qf.isCompleted(this.registrationID)) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			this.qf.queuePostInvoke(this.registrationID);
			this.qf.deRegister(this.registrationID);
			this.isCompleted = true;
			EmpUtil.log(2, "ContactListener:run Ends");
		}
		catch (NativeException ne2) {
			// registrationID is already set here, because the native exception can only arise
			// after registration.
			this.qf.queuePostInvoke(this.registrationID, true);
			this.qf.deRegister(this.registrationID);
			this.isCompleted = true;
			ne2.printStackTrace();
		}
		catch (Exception e) {
			// Registration may be null if registerForUpdation itself threw.
			if (this.registrationID != null) {
				this.qf.queuePostInvoke(this.registrationID, true);
				this.qf.deRegister(this.registrationID);
			}
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	public void getMailEnabledContacts() throws Exception {
		// One exception object collects native errors; in per-domain mode it is replaced after
		// each SEVERE domain, so that domain's failure is logged and collection continues.
		NativeException ne = new NativeException();
		String severity = null;
		if (isGcDecider.equalsIgnoreCase("true")) {
			EmpUtil.log(2, "ContactListener:run Contact GCBased Collection");
			this.getMailEnabledContacts(this.gc, this.domainCredentials, this, ne);
		}
		else {
			EmpUtil.log(2, "ContactListener:run Contact Domain Based Collection");
			final DataObject domainList = DomainUtil.getConfiguredDomain();
			final Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			final Iterator iterator = domainList.getRows("Domains", c);
			while (iterator.hasNext()) {
				final Row r = (Row) iterator.next();
				// gc is overwritten with each domain's controller; a domain without a valid one is
				// skipped.
				gc = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));
				if (gc == null) {
					EmpUtil.log(2, "ContactListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
					continue;
				}
				this.getMailEnabledContacts(this.gc, this.domainCredentials, this, ne);
				severity = ne.getSeverityLevel("ContactGathering");
				if (severity != null && severity.equals("SEVERE")) {
					EmpUtil.log(2, "ContactListener:Domain Based Collection Error - " + r.get("DOMAIN_ID") + ":" + ne);
					ne = new NativeException();
				}
			}
		}
		// In GC mode this is the only severity check; in per-domain mode, SEVERE results were
		// already logged and cleared domain by domain.
		severity = ne.getSeverityLevel("ContactGathering");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
