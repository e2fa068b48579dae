/*
 * Collects every Office 365 mailbox of one account on its own thread and writes it through the
 * shared queue into O365Mailboxes and O365MailboxProperties. The constructor reads settings and
 * starts the thread. run() registers, describes both target tables to queuePreInvoke, and runs
 * Get-Mailbox, whose rows come back one by one through updateData. It then polls until the queue
 * finishes and post-invokes with O365Mailboxes. Success and failure both set isCompleted, notify
 * any status updater and close the registration; PowerShell results also report the O365
 * dependency status.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Serves as both the worker thread and the NativeListener that PSNativeHandler calls back for each
 * mailbox row.
 */
public class O365MailBoxListener extends Thread implements NativeListener {

	private Long registrationID;
	private Long accountId;
	private QueueFactory qf = null;
	private Properties credentials = null;
	/**
	 * Volatile, so a thread polling isCompleted() sees the write made at the end of run().
	 */
	private volatile boolean isCompleted = false; 
	private Long genId = 0L;
	private Long loginId = 0L;
	private StatusUpdater statusUpdater = null;
	
	/**
	 * Reads CREDENTIALS and ACCOUNT_ID always; GENERATION_ID and LOGIN_ID only when a
	 * STATUS_UPDATER is supplied. The thread is started only after all fields are set.
	 */
	public O365MailBoxListener(Properties props) {
		qf = QueueFactory.getInstance();
		credentials = (Properties) props.get("CREDENTIALS");
		accountId = (Long) props.get("ACCOUNT_ID");
		if(props.get("STATUS_UPDATER") != null) {
			statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
			genId = (Long) props.get("GENERATION_ID");
			loginId = (Long) props.get("LOGIN_ID");
			statusUpdater.setIsCompleted(false);
		}
		this.start();
	}

	@Override
	public void updateData(Object hashtable) {
		// Unlike the inactive-mailbox listener, each row also gets the account id, so stored
		// mailboxes carry APP_CONFIG_ID.
		O365Mailbox mb = new O365Mailbox((Hashtable) hashtable);
		mb.setRegistrationID(registrationID);
		mb.setAccountId(accountId);
		if(statusUpdater != null) {
			statusUpdater.updateStatus(mb);
		}
		qf.updateData(registrationID, mb);
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	/**
	 * Returns two entries, O365Mailboxes and O365MailboxProperties. Each has its own uniquely
	 * suffixed temp table keyed and matched on O365MAILBOX_ID, with InsertOrUpdate set so new
	 * mailboxes are inserted and existing ones updated.
	 */
	private Hashtable getPreInvokeDetails() {

		Hashtable retVal = new Hashtable();

		// For Mailboxes

		Hashtable mbxPreInvokeDet = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// Suffix is the numeric sum of the current millis and a random integer, e.g. 1000 + 5
		// gives officemailbox_temp_1005.
		tempTableDetails.put("TableName", "officemailbox_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "O365MAILBOX_ID" });

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365Mailboxes");
		
		// The UpdateDeleteField handler is given the TIMESTAMP column, the time captured here and
		// the account id, for rows of this account in O365Mailboxes.
		Hashtable deleteHndlr = new Hashtable();
		deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHndlr.put("TableName", "O365Mailboxes");
		deleteHndlr.put("TimeFieldName", "TIMESTAMP");
		// Captured once when the pre-invoke details are built, before any mailbox is fetched.
		deleteHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHndlr.put("AccountId", accountId);
		targetTableDetails.put("DeleteHandler",deleteHndlr);

		mbxPreInvokeDet.put("TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put("TargetTableDetails", targetTableDetails);

		// Nineteen columns, including APP_CONFIG_ID, DELETED, TIMESTAMP and MANAGED, copied from
		// each queued mailbox into O365Mailboxes.
		String[] mb_columns = new String[] { "O365MAILBOX_ID","MAILBOX_GUID",
				"MAILBOX_EMAIL", "MAILBOX_DISPLAY_NAME", "MAILBOX_DN",
				"MAILBOX_UPN", "MAILBOX_ALIAS_NAME", "LEGACY_EXCHANGE_DN",
				"RECIPIENT_TYPE_DETAILS", "SERVER_NAME",
				"O365_DATABASE_NAME", "O365_DOMAIN_ID", "APP_CONFIG_ID", "DELETED", "TIMESTAMP",
				"ARCHIVE_QUOTA", "ARCHIVE_WARNING_QUOTA",
				"ARCHIVE_STATE", "MANAGED" };

		mbxPreInvokeDet.put("Columns", Arrays.asList(mb_columns));
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField",
				new String[] { "O365MAILBOX_ID" });

		retVal.put("O365Mailboxes", mbxPreInvokeDet);

		// For Mailbox Properties
		Hashtable mbxProp = new Hashtable();
		Hashtable mbxPropTempTable = new Hashtable();
		mbxPropTempTable.put("TableName", "O365MailboxProperties_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		mbxPropTempTable.put("PrimaryKey", new String[] { "O365MAILBOX_ID" });

		Hashtable mbxPropTargTable = new Hashtable();
		mbxPropTargTable.put("TableName", "O365MailboxProperties");

		mbxProp.put("TempTableDetails", mbxPropTempTable);
		mbxProp.put("TargetTableDetails", mbxPropTargTable);

		// Hidden, send-on-behalf and forwarding values go to a separate table sharing the same
		// O365MAILBOX_ID key.
		String[] mbxPropColumns = new String[] { "O365MAILBOX_ID",
				"HIDDEN", "SEND_ON_BEHALF", "FORWARD_TO"};

		mbxProp.put("Columns", Arrays.asList(mbxPropColumns));
		mbxProp.put("InsertOrUpdate", true);
		mbxProp.put("UpdateQueryCriteriaField",
				new String[] { "O365MAILBOX_ID" });

		retVal.put("O365MailboxProperties", mbxProp);
		return retVal;
	}

	@Override
	public void run() {
		try {
			registrationID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(
					2,
					"O365MailBoxListener:run Mailbox Queue Starts Registered: Reg ID "
							+ registrationID);
			// Both table descriptions must be registered before getMailboxes starts feeding rows
			// through updateData.
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
			getMailboxes();
			// Waits in 100 ms steps until the queue has processed every mailbox queued for this
			// registration.
			while (!qf.isCompleted(registrationID)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Success passes the table name O365Mailboxes to queuePostInvoke, while the error
			// paths pass true instead.
			qf.queuePostInvoke(registrationID, "O365Mailboxes");
			qf.deRegister(registrationID);
			isCompleted = true;
			if(statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering O365 Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			EmpUtil.log(2,
					"O365MailBoxListener:run Mailbox Queue Ends Registered: Reg ID "
							+ registrationID);
		} catch (NativeException ne) {
			if(statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering O365 Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			this.isCompleted = true;
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String) hash.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");
			HashMap<String, String> inputs = new HashMap<String, String>();
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
			ne.printStackTrace();
		} catch (Exception e) {
			if(statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering O365 Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	/**
	 * Runs Get-Mailbox for all mailboxes without a result limit, reporting each row to updateData.
	 * It throws the collected NativeException only at SEVERE level and otherwise records status 0
	 * for the account.
	 */
	public void getMailboxes() throws Exception {
		String command = "Get-Mailbox -ResultSize unlimited | select ExchangeGuid, PrimarySmtpAddress, WhenMailboxCreated, DisplayName, Alias, UserPrincipalName, LegacyExchangeDN, DistinguishedName, RecipientTypeDetails, ServerName, Database, ArchiveQuota, ArchiveWarningQuota, ArchiveState, HiddenFromAddressListsEnabled, ForwardingAddress, GrantSendOnBehalfTo";
		// These seventeen names match the select list of the command, in the same order; each
		// becomes a key in the row Hashtable given to updateData.
		String[] columnList = new String[] { "ExchangeGuid", "PrimarySmtpAddress",
				"WhenMailboxCreated", "DisplayName", "Alias",
				"UserPrincipalName", "LegacyExchangeDN", "DistinguishedName",
				"RecipientTypeDetails", "ServerName", 
				"Database",  "ArchiveQuota",
				"ArchiveWarningQuota", "ArchiveState", "HiddenFromAddressListsEnabled", "ForwardingAddress", "GrantSendOnBehalfTo"  };
		NativeException ne = new NativeException();
		PSNativeHandler.executePSCommand(command, columnList,
				credentials, this, ne);
		String severity = ne.getSeverityLevel("POWERSHELL");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		HashMap<String, String> inputs = new HashMap<String, String>();
		inputs.put("moduleName", null);
		inputs.put("apiName", null);
		inputs.put("errorCode", null);
		inputs.put("status", "0");
		inputs.put("accountId", accountId.toString());
		DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
	}

	@Override
	public String getDependencyType() {
		return null;
	}

}
