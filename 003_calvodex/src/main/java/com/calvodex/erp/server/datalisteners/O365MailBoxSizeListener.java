/*
 * Collects Office 365 mailbox sizes and item counts for one account and stages them into the
 * O365MailboxSize table through a shared queue. The constructor reads the settings and starts the
 * thread. run() registers a "Mailbox" queue, sends the temp/target table layout, then runs a
 * PowerShell "MailboxSize" command over the legacy Exchange DNs of managed, non-deleted mailboxes.
 * The command feeds rows back through updateData, which forwards them to the queue. run() then
 * waits for the queue to drain, finishes and deregisters it, and reports completion or error to
 * the status updater and the dependency checker.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class O365MailBoxSizeListener extends Thread implements NativeListener
{
	private Long registrationID = null;
	private Long accountId = null;
	private QueueFactory qf = null;
	private Properties credentials = null;
	private boolean isCompleted = false;
	/**
	 * genId and loginId stay 0 unless a STATUS_UPDATER is supplied, since they are only read from
	 * the properties together with it.
	 */
	private Long genId = 0l;
	private Long loginId = 0l;
	private StatusUpdater statusUpdater = null;

	public O365MailBoxSizeListener(Properties props)
	{
		qf = QueueFactory.getInstance();
		credentials = (Properties) props.get("CREDENTIALS");
		accountId = (Long) props.get("ACCOUNT_ID");
		if (props.get("STATUS_UPDATER") != null) {
			statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
			genId = (Long) props.get("GENERATION_ID");
			loginId = (Long) props.get("LOGIN_ID");
			// The status updater is marked incomplete here, before the thread starts, so callers
			// polling it never see a stale "completed" state from an earlier run.
			statusUpdater.setIsCompleted(false);
		}
		// start() is the last step so run() sees every field already assigned.
		this.start();
	}

	@Override
	public void updateData(Object hashtable)
	{
		// Invoked per result row while getMailboxSize runs; registrationID was set at the start of
		// run(), so rows arriving from the command carry the queue's id.
		O365Mailbox mb = new O365Mailbox((Hashtable) hashtable);

		mb.setRegistrationID(registrationID);
		mb.setAccountId(accountId);
		if (statusUpdater != null) {
			statusUpdater.updateStatus(mb);
		}
		qf.updateData(registrationID, mb);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calvodex.erp.server.model.NativeListener#isCompleted()
	 */
	public boolean isCompleted()
	{
		return isCompleted;
	}

	private Hashtable getPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		Hashtable mbxPreInvokeDet = new Hashtable();
		// Start, Temp Table Details
		Hashtable tempTableDetails = new Hashtable();
		// The suffix is the numeric sum of the clock and a random integer, not their
		// concatenation; e.g. 1000 ms plus 5 gives "officemailboxsize_temp_1005".
		tempTableDetails.put("TableName", "officemailboxsize_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]
		{"O365MAILBOX_ID"});
		// End, Temp Table Details

		// Start, Target Table Details
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365MailboxSize");
		// End, Target Table Details

		// Start, Main Table Details
		mbxPreInvokeDet.put("TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put("TargetTableDetails", targetTableDetails);
		// End , Main Table Details

		String[] mb_columns =
		{"O365MAILBOX_ID", "SIZE", "COUNT"};
		mbxPreInvokeDet.put("Columns", Arrays.asList(mb_columns));

		// Rows are inserted or updated by matching O365MAILBOX_ID, the same key used as the temp
		// table's primary key.
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField", new String[]
		{"O365MAILBOX_ID"});

		retVal.put("O365MailboxSize", mbxPreInvokeDet);
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		try
		{
			// Must happen before queuePreInvoke and the PowerShell call, because both and every
			// updateData callback need this id.
			registrationID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2, "O365MailBoxSizeListener:run Mailbox Queue Starts Registered: Reg ID " + registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

			getMailboxSize();

			// Polls every 100 ms until the queue reports all pushed rows processed; only then is
			// it correct to post-invoke and deregister.
			while (!qf.isCompleted(registrationID))
			{
				try
				{
					sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Normal completion: post-invoke without the error flag, then release the
			// registration.
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			if (statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering O365 Mailboxes", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			EmpUtil.log(2, "O365MailBoxSizeListener:run Mailbox Queue Ends Registered: Reg ID " + registrationID);
		}
		catch (NativeException ne)
		{
			if (statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Error - Completed Gathering O365 Mailbox Size", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			// The true argument marks the post-invoke as a failed run; deregistration and
			// isCompleted still follow so waiters are released.
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			isCompleted = true;
			// The critical-error details from the PowerShell layer are passed on to the O365
			// dependency handler with status "1".
			Hashtable hash = ne.getCriticalError();
			String moduleName=(String)hash.get("MODULE_NAME");
			String apiName=(String)hash.get("API_NAME");
			String errorCode=(String)hash.get("ERROR_CODE");
			HashMap<String,String> inputs=new HashMap<String,String>();
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
			ne.printStackTrace();
		}
		catch (Exception e)
		{
			if (statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering O365 Mailbox Size", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			isCompleted = true;
			e.printStackTrace();
		}
	}

	/**
	 * Throws the NativeException returned by PowerShell when its POWERSHELL severity is SEVERE,
	 * which run() turns into a failed queue post-invoke.
	 */
	public void getMailboxSize() throws Exception {
		String columnList[] = {	"DisplayName", "TotalItemSize", "ItemCount",
				"ServerName", "LegacyDN" };
		
		// select query on the legacy exchange DN of all managed and not deleted mbxs
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes")); 
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes",	"LEGACY_EXCHANGE_DN"));
		
		// Only rows for this account that are managed and not deleted are measured.
		Criteria c = new Criteria(Column.getColumn("O365Mailboxes",	"APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes",	"MANAGED"), true, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365Mailboxes",	"DELETED"), false, QueryConstants.EQUAL));
		sq.setCriteria(c);
		DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
		ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
		Iterator<Row> iterator = mailboxDO.getRows("O365Mailboxes");
		while(iterator.hasNext()) {
			Row row = iterator.next();
			mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
		}
		// if size of mailboxDNs list is not 0, execute powershell command
		if(mailboxDNArrayList.size()!=0){
		// The PowerShell call receives this listener, so result rows come back through updateData
		// on this object.
		String mbxarray []= mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
		NativeException ne = new NativeException();
		PSNativeHandler.executePSCommand(mbxarray,"MailboxSize", columnList,credentials, this,ne);
		// Any severity other than SEVERE, including none, counts as success and resets the O365
		// dependency status to "0" with null error fields.
		String severity = ne.getSeverityLevel("POWERSHELL");
		if(severity != null && severity.equals("SEVERE")) {
		throw ne;}
		else{
			HashMap<String,String> inputs=new HashMap<String,String>();
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			inputs.put("status", "0");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
		}
		}
		else{
			// With no mailboxes no command runs and no dependency status is written; run() still
			// waits on the queue and completes normally.
			EmpUtil.log(2, "O365MailBoxSizeListener::getMailboxSize - mailboxDNArrayList.size() = 0");
		}
	}
	@Override
	public String getDependencyType() {
		return null;
	}
}
