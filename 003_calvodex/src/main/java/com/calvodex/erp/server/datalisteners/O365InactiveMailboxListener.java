/*
 * Gathers the last logon time of one account's managed, non-deleted Office 365 mailboxes on its
 * own thread and hands each result to the shared queue. The constructor reads settings from the
 * properties and starts the thread. run() registers with the queue and passes a temp-table and
 * target-table description to queuePreInvoke. It then has PowerShell report each mailbox back
 * through updateData, polls until the queue finishes, and closes the registration. Success and
 * failure both end by setting isCompleted, notifying any status updater and reporting the O365
 * dependency status with this account's id.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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

/**
 * Runs as a thread and is also the NativeListener that PSNativeHandler calls back for each mailbox
 * it returns.
 */
public class O365InactiveMailboxListener extends Thread implements NativeListener {

	/**
	 * Assigned in run() before any PowerShell call, so every updateData callback tags its mailbox
	 * with the current registration.
	 */
	private Long registrationID;
	private Long accountId;
	private QueueFactory qf = null;
	private Properties credentials = null;
	/**
	 * Set to true on both success and error paths of run(); callers poll it through isCompleted().
	 */
	private boolean isCompleted = false; 
	/**
	 * genId and loginId keep 0 unless a status updater is supplied; they are used only when
	 * reporting to ReportController.
	 */
	private Long genId = 0L;
	private Long loginId = 0L;
	private StatusUpdater statusUpdater = null;

	/**
	 * Expects CREDENTIALS as Properties and ACCOUNT_ID as Long; GENERATION_ID and LOGIN_ID are
	 * read only when STATUS_UPDATER is present.
	 */
	public O365InactiveMailboxListener(Properties props) {
		qf = QueueFactory.getInstance();
		credentials = (Properties) props.get("CREDENTIALS");
		accountId = (Long) props.get("ACCOUNT_ID");
		if(props.get("STATUS_UPDATER") != null) {
			statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
			genId = (Long) props.get("GENERATION_ID");
			loginId = (Long) props.get("LOGIN_ID");
			// Marks the updater unfinished before the thread starts, so observers never see a
			// stale completed state from an earlier run.
			statusUpdater.setIsCompleted(false);
		}
		// Starts the thread last, after every field is assigned, because run() reads credentials
		// and accountId.
		this.start();
	}

	@Override
	public void updateData(Object hashtable) {
		// Wraps one PowerShell result row, keyed by the column names passed to executePSCommand,
		// as an O365Mailbox for the queue.
		O365Mailbox mb = new O365Mailbox((Hashtable) hashtable);
		mb.setRegistrationID(registrationID);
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
	 * Builds the description the queue needs before data arrives: a uniquely named temp table
	 * keyed on MAILBOX_GUID, the target table O365Mailboxes, and the columns to copy. Rows are
	 * matched on MAILBOX_GUID.
	 */
	private Hashtable getPreInvokeDetails() {

		Hashtable retVal = new Hashtable();

		// For Mailboxes

		Hashtable advancefiledump_mailboxes = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The suffix is a numeric sum, not two strings joined: a time of 1000 ms plus a random 5
		// gives o365MBXLastLongonTime_temp_1005. This keeps parallel runs from sharing a temp
		// table.
		tempTableDetails.put("TableName", "o365MBXLastLongonTime_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "MAILBOX_GUID" });

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365Mailboxes");

		advancefiledump_mailboxes.put("TempTableDetails", tempTableDetails);
		advancefiledump_mailboxes.put("TargetTableDetails", targetTableDetails);

		// Only MAILBOX_GUID and LAST_LOGON_TIME are carried to the target, so the other mailbox
		// columns stay as they are.
		String[] mb_columns = new String[] { "MAILBOX_GUID", "LAST_LOGON_TIME" };

		advancefiledump_mailboxes.put("Columns", Arrays.asList(mb_columns));
		advancefiledump_mailboxes.put("UpdateQueryCriteriaField",
				new String[] { "MAILBOX_GUID" });
		
		retVal.put("AdvanceFileDump", advancefiledump_mailboxes);
		return retVal;
	}

	@Override
	public void run() {
		try {
			registrationID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(
					2,
					"O365InactiveMailboxListener:run Mailbox Queue Starts Registered: Reg ID "
							+ registrationID);
			// The pre-invoke setup must be in place before getMailboxLastLogonTime starts
			// producing rows through updateData.
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
			getMailboxLastLogonTime();
			
			// Polls every 100 ms until the queue reports that all queued mailboxes for this
			// registration are processed.
			while (!qf.isCompleted(registrationID)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The success path calls queuePostInvoke without the error flag; both catch blocks
			// pass true instead.
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			if(statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering O365 Inactive Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			
			// Runs after completion has already been reported. Any LAST_LOGON_TIME still null gets
			// the UTC default time. The criteria is limited to this account's rows.
			try {
				UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
				updateQuery.setUpdateColumn("LAST_LOGON_TIME", TimeUtil.getDefaultTime("UTC"));
				// The account filter keeps this update from touching other accounts' mailboxes.
				Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "LAST_LOGON_TIME"), null, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL));
				updateQuery.setCriteria(c);
				
				CommonUtil.getPersistence().update(updateQuery);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			EmpUtil.log(
					2,
					"O365InactiveMailboxListener:run Mailbox Queue Ends Registered: Reg ID "
							+ registrationID);
		} catch (NativeException ne) {
			if(statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering O365 Inactive Mailboxes", loginId);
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
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering O365 Inactive Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	/**
	 * Reads the LEGACY_EXCHANGE_DN of every mailbox of this account with MANAGED true and DELETED
	 * false. It asks PowerShell's Inactive handling for their last logon data, whose rows come
	 * back through updateData. It then reports status 0 unless the result is SEVERE.
	 */
	public void getMailboxLastLogonTime() throws Exception {
		// PowerShell property names read from each result row; they become the keys of the
		// Hashtable passed to updateData.
		String[] columnList = new String[] { "MailboxGuid",
				"LastLogonTime", "DisplayName", "ServerName" };
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "LEGACY_EXCHANGE_DN"));
		Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL));
		sq.setCriteria(c);
		DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
		
		ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
		Iterator<Row> iterator = mailboxDO.getRows("O365Mailboxes");
		while(iterator.hasNext()) {
			Row row = iterator.next();
			mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
		}
		// With no matching mailboxes nothing is sent to PowerShell and no dependency status is
		// reported. run() still waits for the queue and then applies the default time.
		if(mailboxDNArrayList.size() != 0){
			String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
			NativeException ne = new NativeException();
			PSNativeHandler.executePSCommand(mbxarray, "Inactive", columnList,
					credentials, this, ne);
			// The NativeException is filled in by executePSCommand; only a SEVERE level for
			// POWERSHELL aborts, and lower levels continue to the success report.
			String severity = ne.getSeverityLevel("POWERSHELL");
			if (severity != null && severity.equals("SEVERE")) {
				throw ne;
			}
			// Status 0 with null module, API and error code records a successful O365 call for
			// this account.
			HashMap<String, String> inputs = new HashMap<String, String>();
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			inputs.put("status", "0");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
		}else{
			EmpUtil.log(2,
					"O365InactiveMailBoxListener::getMailboxLastLogonTime - mailboxDNArrayList.size() = 0");
		}
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
