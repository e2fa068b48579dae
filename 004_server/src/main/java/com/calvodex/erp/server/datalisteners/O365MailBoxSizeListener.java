/*
 * Gathers mailbox size and item count for the managed, non-deleted Office 365 mailboxes of one
 * account and queues them for the O365MailboxSize table. The constructor reads credentials, the
 * account id and an optional status updater from the given Properties, then starts the thread at
 * once. run registers a "Mailbox" queue and sets up a temporary table that is merged into
 * O365MailboxSize. It then calls getMailboxSize, which looks up the mailboxes' legacy Exchange DNs
 * and passes them to a PowerShell command that calls updateData for each result row. After the
 * queue drains, run post-invokes and deregisters it and reports completion or the error to the
 * status updater and the O365 dependency handler.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class O365MailBoxSizeListener extends Thread implements NativeListener {
	
	private Long registrationID;
	private Long accountId;
	private QueueFactory qf = null;
	private Properties credentials = null;
	/**
	 * Set to true at the end of run's success path and in both catch blocks, so a caller polling
	 * isCompleted sees the end of gathering.
	 */
	private boolean isCompleted = false;
	/**
	 * genId and loginId stay 0 unless a STATUS_UPDATER is supplied; they are only used for
	 * report-generation updates.
	 */
	private Long genId = 0L;
        private Long loginId = 0L;
	private StatusUpdater statusUpdater = null;

	public O365MailBoxSizeListener(Properties props) {
		this.qf = QueueFactory.getInstance();
		this.credentials = (Properties) props.get("CREDENTIALS");
		this.accountId = (Long) props.get("ACCOUNT_ID");
		// Status reporting is optional; when an updater is given, GENERATION_ID and LOGIN_ID are
		// read as well, and the updater is marked incomplete before the thread starts.
		if(props.get("STATUS_UPDATER") != null){
			statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
			genId = (Long) props.get("GENERATION_ID");
                                loginId = (Long) props.get("LOGIN_ID");
			statusUpdater.setIsCompleted(false);
		}
		
		// The thread starts inside the constructor, so every field must be assigned before this
		// call.
		start();
	}

	/**
	 * Called back by the PowerShell handler once per mailbox row. It wraps the row in an
	 * O365Mailbox tagged with this run's registration and account, feeds the status updater if
	 * there is one, and queues the object. registrationID is assigned in run before getMailboxSize
	 * starts the command, so callbacks see it set.
	 */
	public void updateData(Object hashtable) {
		O365Mailbox mb = new O365Mailbox((Hashtable) hashtable);		
		mb.setRegistrationID(this.registrationID);
		mb.setAccountId(this.accountId);
		if(statusUpdater != null){
			statusUpdater.updateStatus(mb);
		}
		qf.updateData(registrationID, mb);
	}
	
	public String getDependencyType() {
		return null;
	}


	public boolean isCompleted() {
		return this.isCompleted;
	}
        
	/**
	 * Stages rows keyed by O365MAILBOX_ID with SIZE and COUNT in a temporary table, then inserts
	 * or updates them in O365MailboxSize by matching O365MAILBOX_ID. The temporary name adds the
	 * current milliseconds to a random integer, so each run gets its own table name.
	 */
	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable mbxPreInvokeDet = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName", "officemailboxsize_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]{"O365MAILBOX_ID"});
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365MailboxSize");
		mbxPreInvokeDet.put("TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put("TargetTableDetails", targetTableDetails);
		String[] mb_columns = new String[]{"O365MAILBOX_ID", "SIZE", "COUNT"};
		mbxPreInvokeDet.put("Columns", Arrays.asList(mb_columns));
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField", new String[] {"O365MAILBOX_ID"});

		retVal.put("O365MailboxSize", mbxPreInvokeDet);

		return retVal;		
	}
	
	public void run() {
		try {
			this.registrationID = qf.registerForUpdation("Mailbox");
                        this.setName(this.getClass().getSimpleName());
			EmpUtil.log(2, "O365MailBoxSizeListener:run Mailbox Queue Starts "
					+ "Registered: Reg ID " + registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), this.registrationID);

			getMailboxSize();

			// Waits until the queue has processed every mailbox handed to updateData; an
			// interrupted sleep is printed and the loop keeps polling.
			while(!qf.isCompleted(registrationID)) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			this.isCompleted = true;
			if(statusUpdater != null){
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId,1,"Completed Gathering O365 Mailboxes",loginId);
                                ReportController.getInstance().removeStatusUpdater(genId);
			}
			EmpUtil.log(2, "O365MailBoxSizeListener:run Mailbox Queue Ends "
					+ "Registered: Reg ID " + registrationID);
		} catch(NativeException ne) {
				if(statusUpdater != null){                                        
                                        statusUpdater.setIsCompleted(true);
                                        ReportController.updateReportGenerationDetails(genId,1,"Error - Error - Completed Gathering O365 Mailbox Size",loginId);
                                        ReportController.getInstance().removeStatusUpdater(genId);
                                }
				qf.queuePostInvoke(registrationID, true);
                                qf.deRegister(registrationID);
                                this.isCompleted = true;
                                //Need to update the dependency status
                                Hashtable hash = ne.getCriticalError();
                                String moduleName = (String) hash.get("MODULE_NAME");
                                String apiName = (String) hash.get("API_NAME");
                                String errorCode = (String) hash.get("ERROR_CODE");
                                HashMap<String,String> inputs = new HashMap<String, String>();
                                inputs.put("moduleName", moduleName);
                                inputs.put("apiName", apiName);
                                inputs.put("errorCode", errorCode);
                                inputs.put("status", "1");
                                inputs.put("accountId", this.accountId.toString());
                                DependencyChecker.getInstance().getHandler("O365",null).updateStatus(inputs);
				ne.printStackTrace();
		} catch(Exception e) {
			if(statusUpdater != null){
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId,1,"Error - Completed Gathering O365 Mailbox Size",loginId);
                                ReportController.getInstance().removeStatusUpdater(genId);
			}
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	/**
	 * Reads the legacy Exchange DNs of this account's managed, non-deleted mailboxes and runs the
	 * "MailboxSize" PowerShell command on them, requesting the listed columns.
	 */
	public void getMailboxSize() throws Exception {
		String[] columnList = {"DisplayName","TotalItemSize","ItemCount", "ServerName", "LegacyDN"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes","O365MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes","LEGACY_EXCHANGE_DN"));
		Criteria c = new Criteria(Column.getColumn ("O365Mailboxes","APP_CONFIG_ID"),this.accountId,0);
		c = c.and(new Criteria(Column.getColumn ("O365Mailboxes","MANAGED"),true,0));
		c = c.and(new Criteria(Column.getColumn ("O365Mailboxes","DELETED"),false,0));
		sq.setCriteria(c);

		DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
		ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
		Iterator<Row> iterator = mailboxDO.getRows("O365Mailboxes");
		while(iterator.hasNext())
		{
			Row row = iterator.next();
			mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
		}

		// When no mailboxes match, no command runs and the dependency status is left as it was.
		if(mailboxDNArrayList.size() != 0) {
			String[] mbxarray = new String[mailboxDNArrayList.size()];
			mbxarray = mailboxDNArrayList.toArray(mbxarray);

			// The handler records errors into ne instead of throwing them. Only a SEVERE
			// POWERSHELL severity aborts; otherwise the account's O365 dependency is marked
			// healthy with status "0".
			NativeException ne = new NativeException();
			PSNativeHandler.executePSCommand(mbxarray, "MailboxSize", columnList, this.credentials, this, ne);
			String severity = ne.getSeverityLevel("POWERSHELL");
			if (severity != null && severity.equals("SEVERE")) {
				throw ne;
			}
			
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			inputs.put("status", "0");
			inputs.put("accountId", this.accountId.toString());
			DependencyChecker.getInstance().getHandler("O365",null).updateStatus(inputs);
                        
		} else {
			EmpUtil.log(2, "O365MailBoxSizeListener::getMailboxSize - mailboxDNArrayList.size() = 0");
		}
	}
}
