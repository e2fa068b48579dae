/*
 * Gathers account expiration data for an organisation's mailboxes through a native call and feeds
 * it to a QueueFactory registration targeting the Mailbox table. run registers for the Mailbox
 * queue and passes it a dump description: a temp table keyed by MAILBOX_GUID that carries only the
 * expiration column. It then calls the native getExpirationDate once per DOMAIN_NAME row of the
 * org, passing itself as listener, and Mailbox objects arrive through updateData. After the queue
 * drains, run finishes the queue step, deregisters and sets isCompleted.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class MailBoxAccountExpirationListener extends Thread implements NativeListener {

	private native void getExpirationDate(String dnsDomainName, Properties lDAPProperties, NativeListener listener);

	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;

	private boolean isCompleted = false;

	public MailBoxAccountExpirationListener(String gc, Properties domainCredentials, long orgID) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		start();

	}

	@Override
	public void updateData(Object mailBox) {
		Mailbox mb = (Mailbox) mailBox;
		// Stamps the registration on each Mailbox before posting it. registrationID is assigned
		// only at the top of run, so it is null until then.
		mb.setRegistrationID(registrationID);
		qf.updateData(registrationID, mb);
	}

	@SuppressWarnings("rawtypes")
	private Hashtable GetPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable advancefiledump_accountExp = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The parentheses make this a numeric sum of the millisecond time and a random integer.
		// For example, 1000 + 7 gives mailbox_temp_1007.
		tempTableDetails.put("TableName", "mailbox_temp_"
				+ (System.currentTimeMillis() + com.calvodex.erp.server.util.RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "MAILBOX_GUID" });

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "Mailbox");
		targetTableDetails.put("IndexColumn", "MAILBOX_GUID");

		advancefiledump_accountExp.put("TempTableDetails", tempTableDetails);
		advancefiledump_accountExp.put("TargetTableDetails", targetTableDetails);
		// Only MAILBOX_GUID and ACCOUNT_EXPIRATION are dumped, and MAILBOX_GUID serves as temp
		// key, index column and update criterion.
		String mb_columns[] = { "MAILBOX_GUID", "ACCOUNT_EXPIRATION" };
		advancefiledump_accountExp.put("Columns", Arrays.asList(mb_columns));
		advancefiledump_accountExp.put("UpdateQueryCriteriaField", new String[] { "MAILBOX_GUID" });

		retVal.put("AdvanceFileDump", advancefiledump_accountExp);
		return retVal;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public String getDependencyType() {
		return null;
	}

	public void run() {
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			registrationID = qf.registerForUpdation("Mailbox");
			this.setName(this.getClass().getSimpleName() + "_" + orgId);
			EmpUtil.log(2, "MailBoxAccountExpirationListener:run Mailbox Queue Registered: Reg ID " + registrationID);
			// Runs before any native call, since those calls are what drive updateData.
			qf.queuePreInvoke(GetPreInvokeDetails(), registrationID);

			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			// One native call is made per domain row of this org. With no rows, no calls are made
			// and the wait below sees nothing posted.
			rs = statement.executeQuery("Select DOMAIN_NAME from DOMAINS where ORG_ID=" + orgId);
			while (rs.next()) {
				String dnsName = rs.getString("DOMAIN_NAME");
				getExpirationDate(dnsName, domainCredentials, this);
			}

			while (qf.isCompleted(registrationID) == false) {
				Thread.sleep(100);
			}

			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			// Also set in the catch block when anything above throws, so waiters are released.
			isCompleted = true;
			EmpUtil.log(2, "MailBoxAccountExpirationListener:run Mailbox Queue ends");
		} catch (Exception ex) {
			ex.printStackTrace();
			// registrationID is still null when registerForUpdation itself threw, so there is
			// nothing to deregister.
			if (registrationID != null) {
				try {
					qf.deRegister(registrationID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isCompleted = true;
		} finally {
			// Closes the result set, statement and connection on every path.
			DBUtil.safeClose(rs, statement, connection);
		}

	}
}
