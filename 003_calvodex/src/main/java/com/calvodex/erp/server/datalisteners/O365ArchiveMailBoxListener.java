/*
 * Gathers archive-mailbox details for one Office 365 account on its own thread, started from the
 * constructor. run registers a Mailbox queue stream that targets O365ArchiveMailboxes.
 * getArchiveMailboxes then selects the account's managed, non-deleted mailboxes with a local
 * archive and runs a PowerShell "Archive" command for them with this object as callback, so each
 * result row reaches updateData and is enqueued. When the queue drains, run post-invokes,
 * deregisters, sets the completion flag and, if a StatusUpdater was supplied, closes the report
 * generation entry. Failures release the queue the same way and record an error message in the
 * report.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class O365ArchiveMailBoxListener extends Thread implements NativeListener {

	private Long registrationID;
	private Long accountId;
	private QueueFactory qf = null;
	private Properties credentials = null;
	private boolean isCompleted = false;
	private Long genId = 0l;
	private Long loginId = 0l;
	private StatusUpdater statusUpdater = null;

	public O365ArchiveMailBoxListener(Properties props) {
		this.qf = QueueFactory.getInstance();
		this.credentials = (Properties) props.get("CREDENTIALS");
		this.accountId = (Long) props.get("ACCOUNT_ID");
		// The status updater, generation ID and login ID are read only when STATUS_UPDATER is
		// supplied; otherwise genId and loginId stay 0 and no report updates are made.
		if(props.get("STATUS_UPDATER")!=null){
			this.statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
		this.genId = (Long)props.get("GENERATION_ID");
		this.loginId = (Long)props.get("LOGIN_ID");
		this.statusUpdater.setIsCompleted(false);
		}
		start();

	}

	@Override
	public void updateData(Object hashtable) {
		O365Mailbox mb = new O365Mailbox((Hashtable) hashtable);
		mb.setRegistrationID(registrationID);
		mb.setAccountId(accountId);
		if(this.statusUpdater!=null){
			
		statusUpdater.updateStatus(mb);
		}
		qf.updateData(registrationID, mb);
	}

	@Override
	public String getDependencyType() {
		return null;
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable mbxPreInvokeDet = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName", "officearchivemailbox_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "O365MAILBOX_ID" });

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365ArchiveMailboxes");
		// The UpdateDeleteField delete handler is bound to O365ArchiveMailboxes through its
		// TIMESTAMP field, the time at which this layout was built, and this account's ID.
		Hashtable deleteHndlr = new Hashtable();
		deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHndlr.put("TableName", "O365ArchiveMailboxes");
		deleteHndlr.put("TimeFieldName", "TIMESTAMP");
		deleteHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHndlr.put("AccountId", this.accountId);
		targetTableDetails.put("DeleteHandler", deleteHndlr);

		mbxPreInvokeDet.put("TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put("TargetTableDetails", targetTableDetails);

		String mb_columns[] = { "O365MAILBOX_ID", "ARCHIVE_NAME", "ARCHIVE_SIZE", "ARCHIVE_GUID", "DELETED", "TIMESTAMP", "APP_CONFIG_ID" };
		mbxPreInvokeDet.put("Columns", Arrays.asList(mb_columns));

		// Rows keyed by O365MAILBOX_ID are inserted or updated in O365ArchiveMailboxes.
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField", new String[] { "O365MAILBOX_ID" });
		retVal.put("O365ArchiveMailboxes", mbxPreInvokeDet);

		return retVal;
	}

	public void run() {
		try {
			this.registrationID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2, "O365ArchiveMailBoxListener:run Mailbox Queue Starts Registered: Reg ID " + registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

			getArchiveMailboxes();

			while (!qf.isCompleted(registrationID)) {
				// An interrupted sleep is only printed, and polling continues until the stream
				// completes.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Post-invoke here names the target table, while both failure paths below pass true
			// instead.
			qf.queuePostInvoke(registrationID, "O365ArchiveMailboxes");

			qf.deRegister(registrationID);

			this.isCompleted = true;

			if(this.statusUpdater!=null){
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(this.genId, 1,
						"Completed Gathering O365 Archive Mailboxes",loginId);
			ReportController.getInstance().removeStatusUpdater(this.genId);
			}

			EmpUtil.log(2, "O365ArchiveMailBoxListener:run Mailbox Queue Ends Registered: Reg ID " + registrationID);
		} catch (NativeException ne) {
			if(this.statusUpdater!=null){
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(this.genId, 1,
						"Error - Completed Gathering O365 Archive Mailboxes",loginId);
			ReportController.getInstance().removeStatusUpdater(this.genId);
			}
			
			qf.queuePostInvoke(registrationID, true);

			qf.deRegister(registrationID);

			this.isCompleted = true;

			// The critical-error details go to the O365 dependency handler with status "1",
			// whereas the success path in getArchiveMailboxes sends status "0" with null error
			// fields.
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String) hash.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");
			HashMap<String, String> inputs = new HashMap<>();
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
			ne.printStackTrace();
		} catch (Exception e) {
			if(this.statusUpdater!=null){
				
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(this.genId, 1,
						"Error - Completed Gathering O365 Archive Mailboxes",loginId);
			ReportController.getInstance().removeStatusUpdater(this.genId);
			}
			qf.queuePostInvoke(registrationID, true);

			qf.deRegister(registrationID);

			this.isCompleted = true;
			e.printStackTrace();
		}

	}

	public void getArchiveMailboxes() throws Exception {
		String[] columnList = { "DisplayName", "TotalItemSize", "MailboxGuid", "LegacyDN", "ServerName" };
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "LEGACY_EXCHANGE_DN"));

		// Only this account's mailboxes with ARCHIVE_STATE "Local", MANAGED true and DELETED false
		// are selected, and only their legacy DNs are used.
		Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "APP_CONFIG_ID"), this.accountId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "ARCHIVE_STATE"), "Local", QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
		sq.setCriteria(c);

		DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
		ArrayList<String> mailboxDNArrayList = new ArrayList<>();
		for (Iterator<Row> iterator = mailboxDO.getRows("O365Mailboxes"); iterator.hasNext();) {
			Row row = iterator.next();
			mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));

		}

		if (mailboxDNArrayList.size() != 0) {
			String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);

			// PowerShell errors are collected into ne rather than thrown; only a SEVERE POWERSHELL
			// level is rethrown, and run's NativeException handler reports it.
			NativeException ne = new NativeException();
			PSNativeHandler.executePSCommand(mbxarray, "Archive", columnList, this.credentials, this, ne);
			String severity = ne.getSeverityLevel("POWERSHELL");
			if (severity != null && severity.equals("SEVERE")) {

				throw ne;
			}
			HashMap<String, String> inputs = new HashMap<>();
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			inputs.put("status", "0");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
		} else {
			// With no matching mailbox, no command runs and the dependency status is left
			// unchanged, though run still waits on and closes the stream.
			EmpUtil.log(2, "O365ArchiveMailBoxListener::getArchiveMailboxes - mailboxDNArrayList.size() = 0");
		}
	}
}
