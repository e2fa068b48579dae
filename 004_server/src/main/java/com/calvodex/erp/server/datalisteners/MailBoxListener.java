/*
 * Gathers mailbox records for one organization on a thread of its own and passes them to a shared
 * queue under a registration ID. The parameterized constructors store the catalog name, domain
 * credentials and organization, then start the thread. run registers with QueueFactory, hands over
 * the table mapping built by getPreInvokeDetails, and runs directory synchronization for each
 * configured domain with this object as the listener, then waits for the queue to finish before
 * posting, deregistering and setting isCompleted. During synchronization, updateData and addRow
 * stamp and enqueue Mailbox objects, while updateRow writes changed attributes directly into the
 * Mailbox, MailboxProperties, MailboxRetentionPolicies and ArchiveMailbox tables. An optional
 * StatusUpdater receives each mailbox and the final report status.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler;
import com.calvodex.erp.server.scheduler.ERPLicenseManagementTask;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Runs as a thread, so constructing it with either parameterized constructor is enough to begin
 * gathering. Other threads poll isCompleted to learn when the whole run, including
 * post-processing, has ended.
 */
public class MailBoxListener extends Thread implements NativeListener
{

	/**
	 * Assigned only in run by qf.registerForUpdation. Every queue call and every enqueued Mailbox
	 * is tagged with it, so it has no value until run has reached that point.
	 */
	private Long registrationID;
	private Long orgId;
	/**
	 * Set by both parameterized constructors. The no-argument constructor leaves it null.
	 */
	private QueueFactory qf= null; 
	/**
	 * Starts as the catalog name given to the constructor. getMailboxes overwrites it with a valid
	 * domain controller name for each domain it visits.
	 */
	private String gc = null;
	private Properties domainCredentials = null;
	/**
	 * Volatile because run writes it on the gathering thread while isCompleted is read from other
	 * threads. It becomes true after the normal post-invoke and in both catch blocks, so waiters
	 * are released on failure too.
	 */
	private volatile boolean isCompleted = false;
	/**
	 * Copied from the GC_DECIDER credential. getMailboxes uses the catalog-based path only when
	 * this equals "true", ignoring case, and otherwise collects domain by domain.
	 */
	private String isGcDecider = "true";
	/**
	 * reportId is used in run's finally block on every run. genId and loginId are read only on the
	 * status updater branches of run.
	 */
	private Long reportId = 0L;
	private Long genId = 0L;
	private Long loginId = 0L;
	/**
	 * Null when the four-argument constructor is used. Every use in this class is guarded by a
	 * null check.
	 */
	private StatusUpdater statusUpdater = null;
	
	private boolean isFirstTime = false;
	/**
	 * Rewritten for each domain inside run, so the value left after the last domain decides
	 * whether setMailboxDisplayName does any work. It starts as true, so an organization with no
	 * domains skips that step.
	 */
	private boolean isFullSync = true;
	/**
	 * Filled by getPreInvokeDetails and later changed in place by updatePreInvokeDetails, so the
	 * first call must happen before the second.
	 */
	private Hashtable retVal;

	/**
	 * Creates an instance without a queue, credentials or organization, and does not start the
	 * thread.
	 */
	public MailBoxListener(){
		
	}
  /**
   * 
   * @param gcName GC name from which the Mailbox details have to be fetched
   * @param credentials Properties object of the Domain for which the Mailbox details have to be fetched
   * @param orgID ID of the organization
   * @param isFirstTime Boolean for denoting if fetch is going to be done for the first time
   */
	public MailBoxListener(String gcName, Properties credentials, long orgID, boolean isFirstTime)
	{
		qf = QueueFactory.getInstance();
		gc = gcName;
		orgId = orgID;
		domainCredentials = credentials;
		// credentials must be non-null here. A missing GC_DECIDER key leaves isGcDecider null.
		isGcDecider = (String)credentials.get("GC_DECIDER");
		this.isFirstTime = isFirstTime;
		// start is the last statement, so run sees every field this constructor sets.
		this.start();
	}
	
	/**
	 * Report-driven variant. It also records which report generation and login to update, and
	 * routes each mailbox to the status updater.
	 */
	public MailBoxListener(String gcName, Properties credentials, long orgID, StatusUpdater statupd, Long reportId, Long genId, Long loginId)
	{
		qf = QueueFactory.getInstance();
		gc = gcName;
		orgId = orgID;
		domainCredentials = credentials;
		isGcDecider = (String)credentials.get("GC_DECIDER");
		statusUpdater = statupd;
		this.reportId = reportId;
		this.genId = genId;
		this.loginId = loginId;
		// statupd is dereferenced here, so this constructor needs a non-null status updater. The
		// updater is marked incomplete before the thread starts, so nobody sees a stale completed
		// state.
		statusUpdater.setIsCompleted(false);
		this.start();
	}
	
	/**
	 * Builds four entries keyed MailBox, MailboxProperties, MailboxRetentionPolicies and
	 * ArchiveMailbox. Each entry gives a temporary table name and primary key, the target table,
	 * the column list, an insert-or-update flag and the key columns used for updates. The result
	 * is kept in retVal as well as returned, so updatePreInvokeDetails can add full-sync settings
	 * to the same MailBox entry later.
	 */
	private Hashtable getPreInvokeDetails(){
		retVal = new Hashtable();
		Hashtable mbxPreInvokeDet = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The suffix is the current milliseconds plus a random integer, added as numbers. For
		// example, 1000 and 7 give mailbox_temp_1007, which keeps concurrent runs from sharing a
		// temporary table name.
		tempTableDetails.put("TableName", "mailbox_temp_"+(System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]{"MAILBOX_ID"});
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "Mailbox");
		// The delete handler settings are passed as plain values for the queue to interpret.
		// updatePreInvokeDetails later adds the IsFullSync, TimeFieldName, CurrentDateTime and
		// DomainIdList keys to this same Hashtable.
		Hashtable deleteHndlr = new Hashtable();
		deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHndlr.put("TableName","Mailbox");
		deleteHndlr.put("Criteria", "RECIPIENT_TYPE_DETAILS");
		deleteHndlr.put("CriteriaValue", "null");
		deleteHndlr.put("OrgID", orgId);
		targetTableDetails.put("DeleteHandler", deleteHndlr);
		mbxPreInvokeDet.put("TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put("TargetTableDetails",targetTableDetails);
		// Columns the queue fills for the Mailbox target, with MAILBOX_ID as both the temporary
		// key and the update key.
		String[] mb_columns = {"MAILBOX_ID","MAILBOX_GUID","MAILBOX_EXCH_GUID","MAILBOX_ALIAS_NAME","MAILBOX_DN","CANONICAL_NAME","MAILBOX_EMAIL","MAILBOX_UPN","MAILBOX_DISPLAY_NAME","MAILBOX_FIRST_NAME",
				"MAILBOX_LAST_NAME","MAILBOX_CITY","MAILBOX_TITLE","MAILBOX_COMPANY","MAILBOX_TELEPHONE_NUMBER","MAILBOX_MOBILE","MAILBOX_FAX_NUMBER","MAILBOX_STREET_ADDRESS","MAILBOX_STATE",
				"MAILBOX_COUNTRY","MAILBOX_POSTAL_CODE","MAILBOX_OFFICE","SAM_ACCOUNT_NAME","LEGACY_EXCHANGE_DN","DEPARTMENT_ID","USER_ACCOUNT_CONTROL","DOMAIN_ID","DELETED","TIMESTAMP","PRIVATE_STORE_ID",
				"STORAGE_ID","MBX_POLICY_LINK","MBX_POLICY_ID","SERVER_ID","ADMIN_ID","ORG_ID","MANAGED","RECIPIENT_TYPE_DETAILS","AUDIT_LOGGING_STATUS","PROXY_ADDRESS","NAME"};
		mbxPreInvokeDet.put("Columns", Arrays.asList(mb_columns));
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField", new String[]{"MAILBOX_ID"});
		// Counts the organization's existing Mailbox rows once, when the details are built. Rows
		// added during this run are not reflected in it.
		mbxPreInvokeDet.put("MailboxCount",new Integer(CommonUtil.getCount("Mailbox", new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL))));
		retVal.put("MailBox", mbxPreInvokeDet);
		
		Hashtable mbxProp = new Hashtable();
		Hashtable mbxPropTempTable = new Hashtable();
		// Uses the same time-plus-random suffix rule as the Mailbox temporary table. Each of the
		// four names is computed separately, so their suffixes can differ.
		mbxPropTempTable.put("TableName", "MailboxProperties_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		mbxPropTempTable.put("PrimaryKey",new String[]{"MAILBOX_ID"});
		Hashtable mbxPropTargTable = new Hashtable();
		mbxPropTargTable.put("TableName","MailboxProperties");
		mbxProp.put("TempTableDetails",mbxPropTempTable);
		mbxProp.put("TargetTableDetails",mbxPropTargTable);
		
		
		String[] mbxPropColumns =  {"MAILBOX_ID", "PROTOCOL_SETTINGS_FLAG", "ELC_MAILBOX_FLAGS_LITIGATION", "MSG_DELIVERY_SETTINGS_FLAG","RESTRICTED_SENDING_SIZE",
				"RESTRICTED_RECEIVING_SIZE", "RESTRICTED_RECIPIENT_LIMIT", "DEFAULT_STORAGE_QUOTA_FLAG", "STORAGE_QUOTA_LIMIT", "OVER_QUOTA_LIMIT","HARD_QUOTA_LIMIT","HIDDEN","MSG_RESTRICTIONS_FLAG",
				"ACCEPT_FROM","ACCEPT_EXCEPT","PUBLIC_DELEGATES","FORWARD_TO"};
		mbxProp.put("Columns",Arrays.asList(mbxPropColumns));
		mbxProp.put("InsertOrUpdate",true);
		mbxProp.put("UpdateQueryCriteriaField",new String[]{"MAILBOX_ID"});
		retVal.put("MailboxProperties", mbxProp);
		
		
		Hashtable mbxRetention = new Hashtable();
		Hashtable mbxRetentionTempTable = new Hashtable();
		mbxRetentionTempTable.put("TableName", "MailboxRetentionPolicies_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		// The key is MAILBOX_ID plus POLICY_ID, so one mailbox may hold several retention rows.
		// The update key below lists the same pair so that updates match one row.
		mbxRetentionTempTable.put("PrimaryKey",new String[]{"MAILBOX_ID", "POLICY_ID"});
		Hashtable mbxRetentionTargTable = new Hashtable();
		mbxRetentionTargTable.put("TableName","MailboxRetentionPolicies");
		mbxRetention.put("TempTableDetails",mbxRetentionTempTable);
		mbxRetention.put("TargetTableDetails",mbxRetentionTargTable);
		
		
		String[] mbxRetentionColumns =  {"MAILBOX_ID", "POLICY_ID", "ELC_MAILBOX_FLAGS", "RETENTION_HOLD_START",
				"RETENTION_HOLD_END","DELETED","TIMESTAMP","ORG_ID"};
		mbxRetention.put("Columns",Arrays.asList(mbxRetentionColumns));
		mbxRetention.put("InsertOrUpdate",true);
		mbxRetention.put("UpdateQueryCriteriaField",new String[]{"MAILBOX_ID", "POLICY_ID"});
		retVal.put("MailboxRetentionPolicies", mbxRetention);
		
		Hashtable archivembx = new Hashtable();
		Hashtable archivembxTempTable = new Hashtable();
		// The archive table is keyed by MAILBOX_ID alone, so each mailbox has at most one archive
		// row in the temporary table.
		archivembxTempTable.put("TableName", "ArchiveMailbox_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		archivembxTempTable.put("PrimaryKey",new String[]{"MAILBOX_ID"});
		Hashtable archivembxTargTable = new Hashtable();
		archivembxTargTable.put("TableName","ArchiveMailbox");
		archivembx.put("TempTableDetails",archivembxTempTable);
		archivembx.put("TargetTableDetails",archivembxTargTable);
		
		
		String[] archivembxColumns =  {"MAILBOX_ID", "ARCHIVE_GUID", "ARCHIVE_DISABLE_GUID", "ARCHIVE_DATABASE_LINK","ARCHIVE_DOMAIN",
				"ARCHIVE_NAME","ARCHIVE_QUOTA","ARCHIVE_WARNING_QUOTA","DELETED","TIMESTAMP","ORG_ID"};
		archivembx.put("Columns",Arrays.asList(archivembxColumns));
		archivembx.put("InsertOrUpdate",true);
		archivembx.put("UpdateQueryCriteriaField",new String[]{"MAILBOX_ID"});
		retVal.put("ArchiveMailbox", archivembx);
		
		return retVal;
	}
	/**
	 * 
	*Overriden method inherited from NativeListener
	 */
	@Override
	public void updateData(Object mailBox)
	{
		// Any object that is not a Mailbox raises ClassCastException here. The mailbox is stamped
		// with this run's registration and organization before it reaches the status updater and
		// the queue.
		Mailbox mb  = (Mailbox)mailBox;
		mb.setRegistrationID(registrationID);
		mb.setOrgID(orgId);
		if(statusUpdater!=null)
			statusUpdater.updateStatus(mb);
		qf.updateData(registrationID, mb);
	}

	/**
	 * Queues a newly gathered Mailbox
	 * @param properties Contains BasicRow data for Mailbox
	 */
	public void addRow(Properties properties) 
	{
		// The customGathering flag is set before the Mailbox is built, so the constructor sees it.
		// Any failure while building or queueing is printed and that row is dropped without
		// telling the caller.
		try
		{
		    properties.setProperty("customGathering","false");
			Mailbox mb = new Mailbox(properties);
			mb.setProperties(properties);
			mb.setRegistrationID(registrationID);
			mb.setOrgID(orgId);
			if(statusUpdater!=null)
				statusUpdater.updateStatus(mb);
			qf.updateData(registrationID, mb);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Updates the stored Mailboxes with changed attributes
	 * @param hm Changed attributes of the Mailboxes keyed by Mailbox GUID
	 */
	public void updateRow(HashMap<String, Properties> hm)
	{
		// Works on three DataObjects: Mailbox rows matching the GUID keys, every MailboxProperties
		// row, and a joined result holding the retention and archive rows. Each mailbox's rows are
		// edited in memory, and all three objects are saved only after the loop ends. An exception
		// anywhere in the loop therefore jumps to the catch before any save runs.
		try
		{
			int i =0;
			// The map keys, which are mailbox GUIDs, become the array for the IN criteria used by
			// both the plain and the joined Mailbox queries.
			ArrayList<String> strList = new ArrayList<>(hm.keySet());
			String[] guids = strList.toArray(new String[strList.size()]);
			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), guids, QueryConstants.IN);
			DataObject mailboxDAO = CommonUtil.getPersistence().get("Mailbox", criteria);
			// A null criteria fetches all MailboxProperties rows. The loop then picks each
			// mailbox's row from this object by MAILBOX_ID.
			DataObject propertiesDao = CommonUtil.getPersistence().get("MailboxProperties", (Criteria)null);
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Mailbox"));
			selectQuery.addSelectColumn(Column.getColumn("Mailbox", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MailboxProperties", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MailboxRetentionPolicies", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ArchiveMailbox","*"));
			// The joins are LEFT joins, so a mailbox with no properties, retention or archive row
			// still appears, and the lookups below then return null for the missing tables.
			Join propertiesJoin = new Join("Mailbox", "MailboxProperties", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.LEFT_JOIN);
			Join retentionJoin = new Join("Mailbox", "MailboxRetentionPolicies", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.LEFT_JOIN);
			Join archiveJoin = new Join("Mailbox", "ArchiveMailbox", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(propertiesJoin);
			selectQuery.addJoin(retentionJoin);
			selectQuery.addJoin(archiveJoin);
			Criteria joinedGuidCriteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), guids, QueryConstants.IN);
			selectQuery.setCriteria(joinedGuidCriteria);
			DataObject mailboxobject = CommonUtil.getPersistence().get(selectQuery);
			Iterator rowIterator = mailboxDAO.getRows("Mailbox");
			while(rowIterator.hasNext()) 
			{
				Row row = (Row)rowIterator.next() ;
				// Each value in prop is expected to be an ArrayList of strings. isValuePresent and
				// the get(0) reads below depend on that shape.
				Properties prop = hm.get(row.get("MAILBOX_GUID"));
				// MAILBOX_ID is parsed through its string form to an int. It is boxed again as an
				// Integer in every per-mailbox criteria below.
				int mailboxId = Integer.parseInt(row.get("MAILBOX_ID").toString());

				Timestamp retenHoldStart= null;
				Timestamp retenHoldEnd= null;
				// -1 marks an absent flag. An attribute whose first value is "3" gives 3L.
				Long elcMailboxFlags = isValuePresent(prop,"msExchELCMailboxFlags") ? (long)Integer.parseInt((String)((ArrayList)prop.get("msExchELCMailboxFlags")).get(0)) : -1;
				String strVal = isValuePresent(prop,"msExchELCExpirySuspensionStart") ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionStart")).get(0) : null;
				// The text "-1" is treated the same as no value. Otherwise the value is trimmed,
				// parsed as a long, and turned into epoch milliseconds for the Timestamp by
				// TimeUtil.getSystemTimeFromLong.
				if(strVal!=null && (!strVal.equals("-1")))
				{
					Long fileTime = Long.parseLong(strVal.trim());
					Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
					retenHoldStart = new Timestamp(lVal.longValue());
				}
				String strValend = isValuePresent(prop,"msExchELCExpirySuspensionEnd") ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionEnd")).get(0) : null;
				if(strValend!=null && (!strValend.equals("-1")))
				{
					Long fileTime = Long.parseLong(strValend.trim());
					Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
					retenHoldEnd = new Timestamp(lVal.longValue());
				}
				String templateLink = isValuePresent(prop,"msExchMailboxTemplateLink") ? (String)((ArrayList)prop.get("msExchMailboxTemplateLink")).get(0) : null;
				Criteria retentionCriteria = new Criteria(Column.getColumn("MailboxRetentionPolicies", "MAILBOX_ID"), Integer.valueOf(mailboxId), QueryConstants.EQUAL);
				Row retentionRow = mailboxobject.getRow("MailboxRetentionPolicies", retentionCriteria);
				// An existing retention row is changed only when at least one of the three ELC
				// values is present. Only the present values are overwritten, and the timestamp is
				// refreshed.
				if((retentionRow!=null) && (elcMailboxFlags != -1 || (strVal!=null && (!strVal.equals("-1"))) || (strValend!=null && (!strValend.equals("-1"))))){
					if(elcMailboxFlags != -1)
						retentionRow.set("ELC_MAILBOX_FLAGS", elcMailboxFlags);
					if(strVal!=null && (!strVal.equals("-1")))
						retentionRow.set("RETENTION_HOLD_START", retenHoldStart);
					if(strValend!=null && (!strValend.equals("-1")))
						retentionRow.set("RETENTION_HOLD_END", retenHoldEnd);
					retentionRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
					mailboxobject.updateRow(retentionRow);
				}
				// When a template link is present, it is matched against the POLICY_DN of this
				// organization's RetentionPolicies. An existing row is repointed to that policy
				// and undeleted; otherwise a new row is added using the values gathered above,
				// with -1 or null for absent ones. When no policy matches, nothing changes.
				if(templateLink != null){
					DataObject retentionPoliciesDao = CommonUtil.getPersistence().get("RetentionPolicies", new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL));
					Row retRow = retentionPoliciesDao.getRow("RetentionPolicies", new Criteria(Column.getColumn("RetentionPolicies", "POLICY_DN"), templateLink, QueryConstants.EQUAL));
					if(retRow!=null){
						Long policyId = ((Long)retRow.get("POLICY_ID")).longValue();
						Row existingRetentionRow = mailboxobject.getRow("MailboxRetentionPolicies", retentionCriteria);
						if(existingRetentionRow!=null){
							existingRetentionRow.set("POLICY_ID", policyId);
							existingRetentionRow.set("DELETED", Boolean.valueOf(false));
							existingRetentionRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
							existingRetentionRow.set("ORG_ID", orgId);
							mailboxobject.updateRow(existingRetentionRow);
						}else{						
							Row newRetentionRow = new Row("MailboxRetentionPolicies");
							newRetentionRow.set("MAILBOX_ID", Integer.valueOf(mailboxId));
							newRetentionRow.set("POLICY_ID", policyId);
							newRetentionRow.set("ELC_MAILBOX_FLAGS", elcMailboxFlags);
							newRetentionRow.set("RETENTION_HOLD_START", retenHoldStart);
							newRetentionRow.set("RETENTION_HOLD_END", retenHoldEnd);
							newRetentionRow.set("DELETED", Boolean.valueOf(false));
							newRetentionRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
							newRetentionRow.set("ORG_ID", orgId);
							mailboxobject.addRow(newRetentionRow);
						}
					}
				}else{
					// This branch is reached when the key exists but its list is empty, because
					// isValuePresent was false. That case marks the mailbox's existing retention
					// row as deleted.
					if(prop.get("msExchMailboxTemplateLink")!=null){
						Row existingRetentionRow = mailboxobject.getRow("MailboxRetentionPolicies", retentionCriteria);
						if(existingRetentionRow!=null){
							existingRetentionRow.set("DELETED", Boolean.valueOf(true));
							mailboxobject.updateRow(existingRetentionRow);
						}
					}
				}

				String archGuid = isValuePresent(prop,"msExchArchiveGUID") ? (String)((ArrayList)prop.get("msExchArchiveGUID")).get(0) : null;
				String archDisableGuid = isValuePresent(prop,"msExchDisabledArchiveGUID") ? (String)((ArrayList)prop.get("msExchDisabledArchiveGUID")).get(0) : null;
				String archDatabase = isValuePresent(prop,"msExchArchiveDatabaseLink") ? (String)((ArrayList)prop.get("msExchArchiveDatabaseLink")).get(0) : null;
				String archDomainName = isValuePresent(prop,"msExchArchiveAddress") ? (String)((ArrayList)prop.get("msExchArchiveAddress")).get(0) : null;
				// Both quotas use -1 to mean absent. A value that does not parse as a long throws
				// and ends the whole call.
				Long archQuota = isValuePresent(prop,"msExchArchiveQuota") ? Long.parseLong((String)((ArrayList)prop.get("msExchArchiveQuota")).get(0)) : -1;
				Long archWarnQuota = isValuePresent(prop,"msExchArchiveWarnQuota") ? Long.parseLong((String)((ArrayList)prop.get("msExchArchiveWarnQuota")).get(0)) : -1;
				String archName = null;
				boolean hasPresent = isValuePresent(prop,"msExchArchiveName");
				// Archive name values are trimmed and joined with ";". For example, [" A ", "B"]
				// gives "A;B". An empty list leaves archName null.
				if(hasPresent){
					List archiveName = (ArrayList)prop.get("msExchArchiveName");
					if(!archiveName.isEmpty())
					{
						String[] accept = (String[])archiveName.toArray(new String[archiveName.size()]);
						for(int j=0;j<accept.length;j++)
						{
							if(archName == null){
								archName = "";
							}
							archName = archName.concat(accept[j].trim());
							if(j!=accept.length-1)
							{
								archName = archName.concat(";");
							}
						}
					}
				}
				Criteria archiveCriteria = new Criteria(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), Integer.valueOf(mailboxId), QueryConstants.EQUAL);
				Row archiveRow = mailboxobject.getRow("ArchiveMailbox", archiveCriteria);
				// An existing archive row takes only the values that are present, and its
				// timestamp is refreshed.
				if(archiveRow!=null && (archGuid!=null || archName!=null || archQuota!=-1 || archWarnQuota!=-1 || archDomainName!=null || archDatabase!=null)){
					if(archGuid!=null)
						archiveRow.set("ARCHIVE_GUID", archGuid);
					if(archName!=null)
						archiveRow.set("ARCHIVE_NAME", archName);
					if(archQuota!=-1)
						archiveRow.set("ARCHIVE_QUOTA", archQuota);
					if(archWarnQuota!=-1)
						archiveRow.set("ARCHIVE_WARNING_QUOTA", archWarnQuota);
					if(archDomainName!=null)
						archiveRow.set("ARCHIVE_DOMAIN", archDomainName);
					if(archDatabase!=null)
						archiveRow.set("ARCHIVE_DATABASE_LINK", archDatabase);
					archiveRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
					mailboxobject.updateRow(archiveRow);
				}
				// A disabled-archive GUID marks the existing row deleted and records that GUID. No
				// row is created when none exists.
				if(archDisableGuid!=null){
					Row existingArchiveRow = mailboxobject.getRow("ArchiveMailbox", archiveCriteria);
					if(existingArchiveRow!=null){
						existingArchiveRow.set("DELETED", Boolean.valueOf(true));
						existingArchiveRow.set("ARCHIVE_DISABLE_GUID", archDisableGuid);
						mailboxobject.updateRow(existingArchiveRow);
					}
				}

				// This block runs after the disabled-GUID block. When both GUIDs are present, the
				// row ends up undeleted, and a missing row is inserted with the gathered values.
				if(archGuid!=null){
					Row existingArchiveRow = mailboxobject.getRow("ArchiveMailbox", archiveCriteria);
					if(existingArchiveRow!=null){					
						existingArchiveRow.set("DELETED", Boolean.valueOf(false));
						existingArchiveRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
						existingArchiveRow.set("ORG_ID", orgId);
						mailboxobject.updateRow(existingArchiveRow);
					}else{
						Row newArchiveRow = new Row("ArchiveMailbox");
						newArchiveRow.set("MAILBOX_ID", Integer.valueOf(mailboxId));
						newArchiveRow.set("ARCHIVE_GUID", archGuid);
						newArchiveRow.set("ARCHIVE_DATABASE_LINK", archDatabase);
						newArchiveRow.set("ARCHIVE_DOMAIN", archDomainName);
						newArchiveRow.set("ARCHIVE_NAME", archName);
						newArchiveRow.set("ARCHIVE_QUOTA", archQuota);
						newArchiveRow.set("ARCHIVE_WARNING_QUOTA", archWarnQuota);
						newArchiveRow.set("DELETED", Boolean.valueOf(false));
						newArchiveRow.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
						newArchiveRow.set("ORG_ID", orgId);
						mailboxobject.addRow(newArchiveRow);
					}
				}


///////////////////////////////////////////////////Mailbox Updation////////////////////////////////////////////////////

				//Updating Mailbox Alias Name in Mailboxes Table
				String aliasName = isValuePresent(prop,"mailNickname") ? (String)((ArrayList)prop.get("mailNickname")).get(0) : null;
				if(aliasName != null)
					row.set("MAILBOX_ALIAS_NAME", aliasName);

				//Updating Mailbox Display Name in Mailboxes Table
				String mailbox_display_name = isValuePresent(prop,"displayName") ? (String)((ArrayList)prop.get("displayName")).get(0) : null;
				if(mailbox_display_name != null)
					row.set("MAILBOX_DISPLAY_NAME", mailbox_display_name);

				//Updating Mailbox First Name in Mailboxes Table
				String firstName = isValuePresent(prop,"givenName") ? (String)((ArrayList)prop.get("givenName")).get(0) : null;
				if(firstName != null)
					row.set("MAILBOX_FIRST_NAME", firstName);

				//Updating Mailbox Last Name in Mailboxes Table
				String lastName = isValuePresent(prop,"sn") ? (String)((ArrayList)prop.get("sn")).get(0) : null;
				if(lastName != null)
					row.set("MAILBOX_LAST_NAME", lastName);

				//Updating Mailbox Initials in Mailboxes Table
				String initials = isValuePresent(prop,"initials") ? (String)((ArrayList)prop.get("initials")).get(0) : null;
				if(initials != null)
					row.set("MAILBOX_INITIALS", initials);

				//Updating Mailbox City in Mailboxes Table
				String city = isValuePresent(prop,"l") ? (String)((ArrayList)prop.get("l")).get(0) : null;
				if(city != null)
					row.set("MAILBOX_CITY", city);

				//Updating Mailbox Title in Mailboxes Table
				String title = isValuePresent(prop,"title") ? (String)((ArrayList)prop.get("title")).get(0) : null;
				if(title != null)
					row.set("MAILBOX_TITLE", title);

				//Updating Mailbox Company in Mailboxes Table
				String company = isValuePresent(prop,"company") ? (String)((ArrayList)prop.get("company")).get(0) : null;
				if(company != null)
					row.set("MAILBOX_COMPANY", company);

				//Updating Mailbox Mobile in Mailboxes Table
				String mobile = isValuePresent(prop,"mobile") ? (String)((ArrayList)prop.get("mobile")).get(0) : null;
				if(mobile != null)
					row.set("MAILBOX_MOBILE", mobile);

				//Updating Mailbox Telephone Number in Mailboxes Table
				String telephoneNumber = isValuePresent(prop,"telephoneNumber") ? (String)((ArrayList)prop.get("telephoneNumber")).get(0) : null;
				if(telephoneNumber != null)
					row.set("MAILBOX_TELEPHONE_NUMBER", telephoneNumber);

				// Like the fields above, only the first value is copied, and an absent or empty
				// attribute leaves the column as it was.
				String homePhone = isValuePresent(prop, "homePhone") ? (String)((ArrayList)prop.get("homePhone")).get(0): null;
				if(homePhone!=null)
					row.set("MAILBOX_HOME_PHONE", homePhone);

				String faxNumber = isValuePresent(prop,"facsimileTelephoneNumber") ? (String)((ArrayList)prop.get("facsimileTelephoneNumber")).get(0) : null;
				if(faxNumber != null)
					row.set("MAILBOX_FAX_NUMBER", faxNumber);

				String pagerNumber = isValuePresent(prop, "pager") ? (String)((ArrayList)prop.get("pager")).get(0) : null;
				if(pagerNumber!=null)
					row.set("MAILBOX_PAGER_NUMBER", pagerNumber);

				String streetAddress = isValuePresent(prop,"StreetAddress") ? (String)((ArrayList)prop.get("StreetAddress")).get(0) : null;
				if(streetAddress != null)
					row.set("MAILBOX_STREET_ADDRESS", streetAddress);

				String state = isValuePresent(prop,"st") ? (String)((ArrayList)prop.get("st")).get(0) : null;
				if(state != null)
					row.set("MAILBOX_STATE", state);

				String country = isValuePresent(prop,"co") ? (String)((ArrayList)prop.get("co")).get(0) : null;
				if(country != null)
					row.set("MAILBOX_COUNTRY", country);

				String postalCode = isValuePresent(prop,"postalCode") ? (String)((ArrayList)prop.get("postalCode")).get(0) : null;
				if(postalCode != null)
					row.set("MAILBOX_POSTAL_CODE", postalCode);

				String office = isValuePresent(prop,"physicalDeliveryOfficeName") ? (String)((ArrayList)prop.get("physicalDeliveryOfficeName")).get(0) : null;
				if(office != null)
					row.set("MAILBOX_OFFICE", office);

				String name = isValuePresent(prop,"name") ? (String)((ArrayList)prop.get("name")).get(0) : null;
				if(name != null)
					row.set("NAME", name);

				//Updating Mailbox DN in Mailboxes Table
				String mailbox_dn = isValuePresent(prop,"distinguishedName") ? (String)((ArrayList)prop.get("distinguishedName")).get(0) : null;
				// The canonical name is always derived from the same DN by
				// StringUtil.getCanonicalName, so the two columns change together.
				if(mailbox_dn != null)
				{
					row.set("MAILBOX_DN", mailbox_dn);
					row.set("CANONICAL_NAME", StringUtil.getCanonicalName(mailbox_dn));
				}

				//Updating Mailbox Email Id in Mailboxes Table
				String mailbox_email = isValuePresent(prop,"mail") ? (String)((ArrayList)prop.get("mail")).get(0) : null;
				if(mailbox_email != null)
					row.set("MAILBOX_EMAIL", mailbox_email);

				//Updating Mailbox UPN in Mailboxes Table
				String mailbox_upn = isValuePresent(prop,"userPrincipalName") ? (String)((ArrayList)prop.get("userPrincipalName")).get(0) : null;
				if(mailbox_upn != null)
					row.set("MAILBOX_UPN", mailbox_upn);

				//Updating Mailbox Sam Account Name in Mailboxes Table
				String sam_account_name = isValuePresent(prop,"sAMAccountName") ? (String)((ArrayList)prop.get("sAMAccountName")).get(0) : null;
				if(sam_account_name != null)
					row.set("SAM_ACCOUNT_NAME", sam_account_name);

				//Updating Mailbox Department in Mailboxes Table
				String department = isValuePresent(prop,"department") ? (String)((ArrayList)prop.get("department")).get(0) : null;
				// The department name is converted to a stored ID for this organization by
				// DepartmentHandler.
				if(department != null)
					row.set("DEPARTMENT_ID", Long.valueOf(DepartmentHandler.getInstance().getDepartmentID(department, orgId)));

				//Updating Mailbox Home MDB in Mailboxes Table
				boolean isPresent = isValuePresent(prop,"homeMDB");
				if(isPresent)
				{
					// Every PrivateStores row is read through the cached persistence layer. The
					// row matching the homeMDB DN, this organization and DELETED false is then
					// picked in memory. Without a match, the store and storage IDs stay as they
					// were.
					Table privateStoreTable = Table.getTable("PrivateStores");
					SelectQuery sqPrivateStore = new SelectQueryImpl(privateStoreTable);
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "STORAGE_ID"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "ADMIN_ID"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "ORG_ID"));
					sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "DELETED"));
					
					DataObject privatestoreDO = CommonUtil.getCachedPersistence().get(sqPrivateStore);
					
					Criteria c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"),isValuePresent(prop,"homeMDB") ? (String)((ArrayList)prop.get("homeMDB")).get(0) : null,QueryConstants.EQUAL, false);
					Criteria c1 = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, QueryConstants.EQUAL);
					c = c.and(c1);    
					Criteria c2 = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL); 
					c = c.and(c2);
					
					Row priStoreRow = privatestoreDO.getRow("PrivateStores", c);
					if(priStoreRow != null){
						row.set("PRIVATE_STORE_ID" , (Long)(priStoreRow.get("PRIVATE_STORE_ID")));
						row.set("STORAGE_ID", priStoreRow.get("STORAGE_ID"));
					}
				}
				String proxyAddresses = null;
				// Proxy addresses are trimmed and joined with ";;;". For example, ["a", " b "]
				// gives "a;;;b". This reuses the loop counter i declared at the top of the method.
				isPresent = isValuePresent(prop,"proxyAddresses");
				if(isPresent)
				{
					List proxyaddrList = (ArrayList)prop.get("proxyAddresses");
					if(!proxyaddrList.isEmpty())
					{
						String[] proxy = (String[])proxyaddrList.toArray(new String[proxyaddrList.size()]);
						for(i=0;i<proxy.length;i++)
						{
							if(proxyAddresses == null){
								proxyAddresses = "";
							}
							proxyAddresses = proxyAddresses.concat(proxy[i].trim());
							if(i!=proxy.length-1)
								proxyAddresses = proxyAddresses.concat(";;;");
						}
					}
				}
				if(proxyAddresses!=null)
					row.set("PROXY_ADDRESS", proxyAddresses);
				// containsKey and isValuePresent together split three cases. A missing key leaves
				// the column alone, a key with an empty list writes -1, and a key with a value
				// writes the parsed value. The audit flag and recipient type below follow the same
				// pattern, writing 0 and null respectively.
				if(prop.containsKey("userAccountControl")){
					int userAccountControl = isValuePresent(prop,"userAccountControl") ? Integer.parseInt((String)((ArrayList)prop.get("userAccountControl")).get(0)) : -1;
					row.set("USER_ACCOUNT_CONTROL", Integer.valueOf(userAccountControl));
				}
				if(prop.containsKey("msExchMailboxAuditEnable"))
				{
					int itemp = isValuePresent(prop,"msExchMailboxAuditEnable") ? Integer.parseInt((String)((ArrayList)prop.get("msExchMailboxAuditEnable")).get(0)) : 0;
					row.set("AUDIT_LOGGING_STATUS", Integer.valueOf(itemp));
				}
				if(prop.containsKey("msExchRecipientTypeDetails")){
					String recipientTypeDetails = isValuePresent(prop,"msExchRecipientTypeDetails") ? (String)((ArrayList)prop.get("msExchRecipientTypeDetails")).get(0) : null;
					row.set("RECIPIENT_TYPE_DETAILS" , recipientTypeDetails);
				}
				// A missing link or the text "-1" selects MbxPolicyHandler's default policy;
				// otherwise the link is looked up. MBX_POLICY_LINK then stores whatever
				// getPolicyName returns for the resulting ID, not the raw directory value.
				if(prop.containsKey("msExchMobileMailboxPolicyLink")){
					String policyLink = isValuePresent(prop,"msExchMobileMailboxPolicyLink") ? (String)((ArrayList)prop.get("msExchMobileMailboxPolicyLink")).get(0) : null;
					Long policyId;
					if(policyLink==null || policyLink.equals("-1"))
						policyId = MbxPolicyHandler.getDefaultId();
					else
						policyId = MbxPolicyHandler.getPolicyId(policyLink);
					policyLink = MbxPolicyHandler.getPolicyName(policyId);
					row.set("MBX_POLICY_ID", policyId);
					row.set("MBX_POLICY_LINK", policyLink);
				}
				// This only records the change in mailboxDAO. The database write happens after the
				// loop.
				mailboxDAO.updateRow(row);
						
				//Updating MailboxProperties
					Criteria propertiesCriteria = new Criteria(Column.getColumn("MailboxProperties", "MAILBOX_ID"), Integer.valueOf(mailboxId), QueryConstants.EQUAL);
					// The properties row is taken from the preloaded propertiesDao by MAILBOX_ID.
					Row propertieRow = propertiesDao.getRow("MailboxProperties", propertiesCriteria);
						
					//Updating Hidden From Exchange Address Lists  in MailboxProperties
					try
					{
						// A first value of 1 sets HIDDEN true and any other number sets it false;
						// a missing key leaves it unchanged. A key with an empty list throws on
						// get(0), and the catch then stores false.
						int itemp = prop.get("msExchHideFromAddressLists") != null ? Integer.parseInt((String)((ArrayList)prop.get("msExchHideFromAddressLists")).get(0)) : -1;
						if(itemp!=-1){
							if(itemp == 1)
								propertieRow.set("HIDDEN", Boolean.valueOf(true));
							else
								propertieRow.set("HIDDEN", Boolean.valueOf(false));
						}
					}catch(Exception e){
						propertieRow.set("HIDDEN", Boolean.valueOf(false));
					}
						
					//Updating Outgoing Messages Restriction Flag in MailboxProperties
					try
					{
						// The raw value stored here is reduced by updateMessageRestrictionFlag a
						// few lines later, which keeps only bit 0x1 of it. Parse errors leave the
						// column as it was.
						int itemp = prop.get("msExchRequireAuthToSendTo") != null ? Integer.parseInt((String)((ArrayList)prop.get("msExchRequireAuthToSendTo")).get(0)) : -1;
						if(itemp!=-1)
							propertieRow.set("MSG_RESTRICTIONS_FLAG" , Integer.valueOf(itemp));
					}catch(Exception e)
					{
					}
						
					//Updating Accept Messages From in MailboxProperties
					isPresent = prop.containsKey("authOrig");
					if(isPresent)
						updateAcceptMessages(prop,"authOrig","ACCEPT_FROM",propertieRow);
						
					//Updating Accept Messages Except in MailboxProperties
					isPresent = prop.containsKey("unauthOrig");
					if(isPresent)
						updateAcceptMessages(prop,"unauthOrig","ACCEPT_EXCEPT",propertieRow);
					// Must come after both accept-list updates, because it reads ACCEPT_FROM and
					// ACCEPT_EXCEPT from the row.
					updateMessageRestrictionFlag(propertieRow);
					
					//Updating Message Delivery Settings In MailboxProperties
					if(prop.containsKey("submissionContLength") || prop.containsKey("delivContLength") || prop.containsKey("msExchRecipLimit"))
					{
						// The flag starts at 0. It gets bit 0x1 if any of the three limits is -1,
						// whether that value is new or already stored; a null stored value also
						// counts as -1. For example, sending 10240, receiving stored as null and
						// recipients 500 give 1. Three limits other than -1 give 0.
						int msgDelivSettingsFlag = 0;
						
						int resSendingSize = propertieRow.get("RESTRICTED_SENDING_SIZE") != null ? ((Integer)propertieRow.get("RESTRICTED_SENDING_SIZE")).intValue() : -1;
						if(isValuePresent(prop,"submissionContLength"))
						{
							resSendingSize = Integer.parseInt((String)((ArrayList)prop.get("submissionContLength")).get(0));
							propertieRow.set("RESTRICTED_SENDING_SIZE", Integer.valueOf(resSendingSize));
						}
						if(resSendingSize == -1)
							msgDelivSettingsFlag = msgDelivSettingsFlag | 0x1;
						int resReceivingSize = propertieRow.get("RESTRICTED_RECEIVING_SIZE") != null ? ((Integer)propertieRow.get("RESTRICTED_RECEIVING_SIZE")).intValue() : -1;
						if(isValuePresent(prop,"delivContLength"))
						{
							resReceivingSize = Integer.parseInt((String)((ArrayList)prop.get("delivContLength")).get(0));
							propertieRow.set("RESTRICTED_RECEIVING_SIZE", Integer.valueOf(resReceivingSize));
						}
						if(resReceivingSize == -1)
							msgDelivSettingsFlag = msgDelivSettingsFlag | 0x1;
						int resRecipientLimit = propertieRow.get("RESTRICTED_RECIPIENT_LIMIT") != null ? ((Integer)propertieRow.get("RESTRICTED_RECIPIENT_LIMIT")).intValue() : -1;
						if(isValuePresent(prop,"msExchRecipLimit"))
						{
							resRecipientLimit = Integer.parseInt((String)((ArrayList)prop.get("msExchRecipLimit")).get(0));
							propertieRow.set("RESTRICTED_RECIPIENT_LIMIT", Integer.valueOf(resRecipientLimit));
						}
						if(resRecipientLimit == -1)
							msgDelivSettingsFlag = msgDelivSettingsFlag | 0x1;
						propertieRow.set("MSG_DELIVERY_SETTINGS_FLAG", Integer.valueOf(msgDelivSettingsFlag));
					}
								
					//Updating Protocol Settings In MailboxProperties
					isPresent = isValuePresent(prop,"protocolSettings");
					// Starts from the stored flag, which must be non-null. For each
					// protocolSettings entry, only the first matching test applies: HTTP or OWA
					// disabled clears 0x1, POP3 clears 0x4, IMAP4 clears 0x8. After each entry,
					// every protocol not yet seen as disabled has its bit set again. For example,
					// stored 0 with one POP3-disabled entry gives 0 & 0x1b = 0, then 0 | 0x1 | 0x8
					// = 9.
					int protocolSettingsFlag=((Integer)propertieRow.get("PROTOCOL_SETTINGS_FLAG")).intValue();
					if(isPresent)
					{
						List<String> ltemp=(ArrayList)prop.get("protocolSettings");
						EmpUtil.log(1,"Values Present in Attribute : "+ltemp);
						// The marker placed between each protocol name and its "0" digit in the
						// tests below.
						String special = "\u00a7";
						if(!ltemp.isEmpty())
						{
							String httpDisable = new String("HTTP"+special+"0");
							String owaDisable = new String("OWA"+special+"0");
							String protocol[] = ltemp.toArray(new String[ltemp.size()]);
							boolean owa = true;
							boolean pop = true;
							boolean imap = true;
							for(i=0;i<protocol.length;i++)
							{
								EmpUtil.log(1,"Protocol Value : "+protocol[i]);
								if((protocol[i].indexOf(httpDisable) != -1) || (protocol[i].indexOf(owaDisable) != -1))
								{
									owa = false;
									EmpUtil.log(1,"Going to disable OWA");
										protocolSettingsFlag = protocolSettingsFlag & 0x1e;
									}
									else if((protocol[i].indexOf("POP3"+special+"0") != -1) )
									{
										pop = false;
										EmpUtil.log(1,"Going to disable POP3");
										protocolSettingsFlag = protocolSettingsFlag & 0x1b;
									}
									else if((protocol[i].indexOf("IMAP4"+special+"0") != -1))
									{
										imap = false;
										EmpUtil.log(1,"Going to disable IMAP4");
										protocolSettingsFlag = protocolSettingsFlag & 0x17;
									}
									if(owa)
										protocolSettingsFlag = protocolSettingsFlag | 0x1;
									if(pop)
										protocolSettingsFlag = protocolSettingsFlag | 0x4;
									if(imap)
										protocolSettingsFlag = protocolSettingsFlag | 0x8;
									EmpUtil.log(1,"Protocol Settings Flag : " +protocolSettingsFlag);
								}
							}
						}
							//Updating OMA and Async
						isPresent = prop.containsKey("msExchOmaAdminWirelessEnable");
						// When the key exists, bit 0x2 of the value clears 0x2 in the flag and bit
						// 0x4 of the value clears 0x10; otherwise those bits are set. A key with
						// an empty list leaves itemp at -1, which sets both. For example, value 6
						// with flag 31 gives 31 & 0x1d = 29, then 29 & 0xf = 13.
						if(isPresent)
						{
							boolean oma = true;
							boolean active = true;
							int itemp = -1;
							 
							if(isValuePresent(prop,"msExchOmaAdminWirelessEnable"))
							{
								itemp = prop.get("msExchOmaAdminWirelessEnable") != null ? Integer.parseInt((String)((ArrayList)prop.get("msExchOmaAdminWirelessEnable")).get(0)) : -1;
							}
							if((itemp!=-1) && ((itemp & 0x2) == 2) )
							{
									oma = false;
									EmpUtil.log(1,"Going to disable OMA");
									protocolSettingsFlag = protocolSettingsFlag & 0x1d;
								}
								if((itemp!=-1) && ((itemp & 0x4) == 4))
								{
									active = false;
									EmpUtil.log(1,"Going to disable Async");
									protocolSettingsFlag = protocolSettingsFlag & 0xf;
								}
								if(oma)
									protocolSettingsFlag = protocolSettingsFlag | 0x2;
								if(active)
									protocolSettingsFlag = protocolSettingsFlag | 0x10;
							}
					// Written back even when no protocol attribute came in, in which case the
					// stored value is unchanged.
					propertieRow.set("PROTOCOL_SETTINGS_FLAG", Integer.valueOf(protocolSettingsFlag));
					//Updating Litigation Hold Flag in MailboxProperties
					String elcflag =isValuePresent(prop,"msExchELCMailboxFlags") ? (String)((ArrayList)prop.get("msExchELCMailboxFlags")).get(0) : null;
					if(elcflag!=null)
						propertieRow.set("ELC_MAILBOX_FLAGS_LITIGATION", Integer.valueOf(Integer.parseInt(elcflag)));
					//Updating Forward To in MailboxProperties
					isPresent = prop.containsKey("altRecipient");
					if(isPresent)
					{
						String forwardTo = isValuePresent(prop,"altRecipient") ? (String)((ArrayList)prop.get("altRecipient")).get(0) : null;
						propertieRow.set("FORWARD_TO" , forwardTo);
					}
					//Updating Use Mailbox Store Defaults Status Mailbox Properties Table
					int defStorageQuotaFlag = 0;
					// Written only when a value is present. An empty list leaves the stored flag
					// untouched, unlike the quotas below.
					if(isValuePresent(prop,"mDBUseDefaults"))
					{
						defStorageQuotaFlag = Integer.parseInt((String)((ArrayList)prop.get("mDBUseDefaults")).get(0));
						propertieRow.set("DEFAULT_STORAGE_QUOTA_FLAG", Integer.valueOf(defStorageQuotaFlag));
					}			
					//Updating Issue Warning at(KB) in Mailbox Properties Table
					int storageQuotaLimit = -1;
					// For each quota, a key with an empty list writes -1 and a missing key leaves
					// the column as it was.
					if(prop.containsKey("mDBStorageQuota")){
						storageQuotaLimit = isValuePresent(prop,"mDBStorageQuota") ? Integer.parseInt((String)((ArrayList)prop.get("mDBStorageQuota")).get(0)) : -1;
						propertieRow.set("STORAGE_QUOTA_LIMIT", Integer.valueOf(storageQuotaLimit));
					}			
					//Updating Prohibit Send at(KB) in Mailbox Properties Table
					int overQuotaLimit = -1;
					if(prop.containsKey("mDBOverQuotaLimit")){
						overQuotaLimit = isValuePresent(prop,"mDBOverQuotaLimit") ? Integer.parseInt((String)((ArrayList)prop.get("mDBOverQuotaLimit")).get(0)) : -1;
						propertieRow.set("OVER_QUOTA_LIMIT", Integer.valueOf(overQuotaLimit));
					}			
					//Updating Prohibit Send and Receive at(KB) in Mailbox Properties Table
					int hardQuotaLimit = -1;
					if(prop.containsKey("mDBOverHardQuotaLimit")){
						hardQuotaLimit = isValuePresent(prop,"mDBOverHardQuotaLimit") ? Integer.parseInt((String)((ArrayList)prop.get("mDBOverHardQuotaLimit")).get(0)) : -1;
						propertieRow.set("HARD_QUOTA_LIMIT", Integer.valueOf(hardQuotaLimit));
					}
					//Updating Delegates in MailboxProperties Table
					if(prop.containsKey("publicDelegates")){
						isPresent = isValuePresent(prop,"publicDelegates");
						if(isPresent)
						{
							String delegate = new String();
							List<String> ltemp=(ArrayList)prop.get("publicDelegates");
							if(!ltemp.isEmpty())
							{
								String[] dels = ltemp.toArray(new String[ltemp.size()]);
								for(int j=0;j<dels.length;j++)
								{
									delegate = delegate.concat(dels[j].trim());
									if(j!=dels.length-1)
										delegate = delegate.concat(";");
								}
							}
							if(delegate.length()==0)
								delegate = null;
							propertieRow.set("PUBLIC_DELEGATES", delegate);
						}else{
							propertieRow.set("PUBLIC_DELEGATES", null);
						}
					}
					// Recorded only in propertiesDao until the saves after the loop.
					propertiesDao.updateRow(propertieRow);
					
}
					
			// Saved in order: Mailbox rows, then properties, then the joined object with the
			// retention and archive changes. Each is a separate update call, so a failure in a
			// later one does not undo an earlier one.
			CommonUtil.getPersistence().update(mailboxDAO);
			CommonUtil.getPersistence().update(propertiesDao);
			CommonUtil.getPersistence().update(mailboxobject);

				
		} catch (Exception e)
			{
				// An exception in the loop lands here before any of the three saves, so none of
				// that call's edits reach the database.
				e.printStackTrace();
			}

	}

	
 /**
     * Sets the Message Restricions Flag in MailboxProperties
     * @param propertieRow Row of MailboxProperties
     * 
     */
    private void updateMessageRestrictionFlag(Row propertieRow)
    {
    	// MSG_RESTRICTIONS_FLAG must be non-null here. Only bit 0x1 of the stored flag survives;
    	// the other bits restart at 0. Then 0x2 is added when both accept lists
    	// are empty, 0x4 when ACCEPT_FROM is set, and 0x8 when ACCEPT_EXCEPT is set. For example,
    	// stored 1 with only ACCEPT_FROM set gives 5, and stored 4 with both lists empty gives 2.
    	int msgRestrictionsFlag= ((Integer)propertieRow.get("MSG_RESTRICTIONS_FLAG")).intValue();
    	// Null columns become empty strings, so the length checks below treat null and empty
    	// alike.
    	String acceptFrom =new String();
    	String acceptExcept =  new String();
    	if(propertieRow.get("ACCEPT_FROM") != null){
    		acceptFrom = (String)propertieRow.get("ACCEPT_FROM");
    	}
    	if(propertieRow.get("ACCEPT_EXCEPT") != null){
    		acceptExcept = (String)propertieRow.get("ACCEPT_EXCEPT");
    	}
    	if((msgRestrictionsFlag & 0x1) == 0x1){
    		msgRestrictionsFlag = 0x1;
    	}
    	else{
    		msgRestrictionsFlag = 0;
    	}if((acceptFrom.length()==0) && (acceptExcept.length() ==0)){
    		msgRestrictionsFlag = msgRestrictionsFlag | 0x2;
    	}if(acceptFrom.length()!=0){
    		msgRestrictionsFlag = msgRestrictionsFlag | 0x4;
    	}if(acceptExcept.length() != 0){
    		msgRestrictionsFlag = msgRestrictionsFlag | 0x8;
    	}
    	propertieRow.set("MSG_RESTRICTIONS_FLAG", Integer.valueOf(msgRestrictionsFlag));
    }
    
    /**
     * Updates the Accept Messages attribute in MailboxProperties for the given Row
     * @param prop Contains Data for Mailbox
     * @param authOrUnAuth Contains Attribute Name
     * @param columnName Contains Column Name
     * @param propertieRow Row of MailboxProperties Table
     * 
     */
    private void updateAcceptMessages(Properties prop, String authOrUnAuth, String columnName, Row propertieRow) 
    {
    	// List values are joined with ";;", so ["a","b"] gives "a;;b" and an empty list gives "".
    	// The else branch writes null to the column.
    	if(prop.get(authOrUnAuth)!=null){
    		ArrayList acceptFromList = (ArrayList)prop.get(authOrUnAuth);
    		String value = String.join(";;", acceptFromList);
    		propertieRow.set(columnName, value);
    	}else{
    		propertieRow.set(columnName, null);
    	}
    }
    
    /**
     * True only when the key maps to a non-empty list. Callers pair it with containsKey to tell
     * "attribute not sent" from "attribute sent empty". A value that is not an ArrayList raises
     * ClassCastException.
     */
    private boolean isValuePresent(Properties value, String columnName)
    {
      if(value.get(columnName)==null)
        return false;
      else if(((ArrayList)value.get(columnName)).size()==0)
        return false;
      else
        return true;
    }

  /**
   * Reflects the volatile field, so a caller on another thread sees the value run last wrote.
   */
  @Override
  public boolean isCompleted()
  {
    return this.isCompleted;
  }

  /**
   * 
   *invoked when the thread is started.
   */
  @Override
  public void run()
  {
      try
      {
      	//Registering for mailbox Data Listener
		registrationID = qf.registerForUpdation("Mailbox");
		// The thread name carries the organization ID, for example MailBoxListener_5 for
		// organization 5.
		setName(getClass().getSimpleName()+"_"+orgId);
		EmpUtil.log(2,"MailBoxListener:run Mailbox Queue Registered: Reg ID "+registrationID);
		qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
	
		// The sync implementation is loaded by class name and used two ways: as ADSyncImple to
		// receive this listener, and as ADSyncInterface for synchronizeData.
		String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";
		Class classToInvoke = Class.forName(className.trim());
		ADSyncImple adsyncErp = (ADSyncImple) classToInvoke.newInstance();
		ADSyncInterface imple = (ADSyncInterface) adsyncErp;
		DataObject domainList = DomainUtil.getConfiguredDomain();
		// Only domains of this organization are synchronized, one after another on this thread.
		Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
		Iterator iterator = domainList.getRows("Domains", c);
		while(iterator.hasNext()){
			Row r = (Row)iterator.next();
			Properties domainDetails = new Properties();
			// The DOMAIN_ID is unboxed and boxed again before the details lookup. The filled
			// Properties supply the DEFAULT_NAMING_CONTEXT used to find this domain's sync record.
			DomainUtil.getDomainDetails(Long.valueOf(((Long)r.get("DOMAIN_ID")).longValue()), true, domainDetails);
			DataObject SyncDAO=null;
			Criteria criteria = new  Criteria(Column.getColumn("ADSAdSyncResults","BASE_DN"),domainDetails.get("DEFAULT_NAMING_CONTEXT"),QueryConstants.EQUAL);
			criteria=criteria.and(new  Criteria(Column.getColumn("ADSAdSyncResults","OBJECT_TYPE"),"mailbox",QueryConstants.EQUAL));
			SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults",criteria);
			// When no sync result row exists for this domain, isFullSync is true. The custom
			// property below forces true regardless.
			Row row = SyncDAO.getRow("ADSAdSyncResults");
			if(row != null){
				// FULL_REFRESHED_TIME must be non-null here. CommonUtil.isFullSync decides from
				// that time whether this domain needs a full pass.
				long lastTime = ((Long)row.get("FULL_REFRESHED_TIME")).longValue();
				isFullSync = CommonUtil.isFullSync(lastTime);
			}else{
				isFullSync = true;
			}
			if(CommonUtil.getCustomProp("ERP.ENABLE_MAILBOX_FULL_SYNC")!=null  && CommonUtil.getCustomProp("ERP.ENABLE_MAILBOX_FULL_SYNC").equalsIgnoreCase("true")){
				EmpUtil.log(2,"Collecting mailbox using full sync; custom-enabled mailbox full sync");
				isFullSync = true;
			}
			// The listener and the sync mode are given to the implementation before
			// synchronization starts, so callbacks for this domain use this instance.
			adsyncErp.updateListener(this,isFullSync);
			if(isFullSync){
				// Only full-sync domains are added to the Mailbox delete handler's domain list in
				// retVal.
				updatePreInvokeDetails(((Long)r.get("DOMAIN_ID")).longValue());
			}
			ADSyncHandler.synchronizeData(domainDetails, new String[]{"mailbox"},false,isFullSync,false,imple,0,null);
		}
      	// Polls every 100 ms until the queue has processed everything for this registration. An
      	// interrupt is printed and polling goes on.
      	while (!qf.isCompleted(registrationID))
	  	{
    		try
    		{
    			Thread.sleep(100);
    		}catch (Exception e)
    		{
    			e.printStackTrace();
    		}
	  	}

		// The "MailBox" key matches the entry built in getPreInvokeDetails. Deregistration
		// follows, so no further data is accepted under this ID.
		qf.queuePostInvoke(registrationID,"MailBox");
      	qf.deRegister(registrationID);

      	this.isCompleted = true;
      	
	  	// isCompleted is already true here. The license task runs only when automatic license
	  	// management is DISABLE and the license type is not Enterprise.
	  	if (this.isCompleted && CommonUtil.getAutoLicenseMangeStatus().equalsIgnoreCase("DISABLE") && !(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")))
	  	{
      		ERPLicenseManagementTask.runNow(orgId, true);
      	}
	  	
	  	if(statusUpdater != null)
	  	{
	  		statusUpdater.setIsCompleted(true);
	  		// Report completion, updater removal and the mailbox count snapshot happen only on the
	  		// report-driven path.
	  		ReportController.updateReportGenerationDetails(genId,1,"Completed Gathering Mailboxes",loginId);
	  	    ReportController.getInstance().removeStatusUpdater(genId);
	  	    DefaultGatheringUtil.populateMailboxCount(orgId, TimeUtil.getCurrentDate());
	  	}
	  	EmpUtil.log(2,"MailBoxListener:run Mailbox Queue Registered: Reg ID "+registrationID);
      }
      catch (NativeException ne)
      {
		// Both catch blocks post, deregister and set completion so that waiters are released, and
		// record a failure message on the report. The license task and the mailbox count snapshot
		// are skipped on these paths.
		qf.queuePostInvoke(registrationID,true);
      	qf.deRegister(registrationID);
      	this.isCompleted = true;
      	if(statusUpdater != null)
	  	{
	  		statusUpdater.setIsCompleted(true);
	  		ReportController.updateReportGenerationDetails(genId,1,"Native Error - Completed Gathering Mailboxes",loginId);
	  		ReportController.getInstance().removeStatusUpdater(genId);
	  	}
      	ne.printStackTrace();
      }
      catch (Exception e)
      {
		qf.queuePostInvoke(registrationID,true);
      	qf.deRegister(registrationID);
      	isCompleted = true;
      	if(statusUpdater != null)
      	{
      		statusUpdater.setIsCompleted(true);
      		ReportController.updateReportGenerationDetails(genId,1,"Error - Completed Gathering Mailboxes",loginId);
      		ReportController.getInstance().removeStatusUpdater(genId);
      	}
      	e.printStackTrace();
      }finally
      {
      	// Runs after success and after failure, so the generation entry is always removed and the
      	// display-name pass is always attempted.
      	ReportController.getInstance().removeGenerationId(reportId, orgId);
      	setMailboxDisplayName();
      }
    } 
      
   public  void updatePreInvokeDetails(Long domainID){
	   // Requires retVal from getPreInvokeDetails. The first call adds IsFullSync, the time field
	   // name, a timestamp and a list holding the domain; later calls only append. For example,
	   // full syncs of domains 3 and 7 give DomainIdList [3, 7] with the timestamp taken for
	   // domain 3.
	   Hashtable mailbox = (Hashtable)retVal.get("MailBox");
	   Hashtable targetTableDetails = (Hashtable)mailbox.get("TargetTableDetails");
	   Hashtable deleteHandler = (Hashtable)targetTableDetails.get("DeleteHandler");
	   if (deleteHandler.containsKey("IsFullSync")) {
		    ArrayList<Long> domainIdList = (ArrayList)deleteHandler.get("DomainIdList");
		    domainIdList.add(domainID);
		   }
	   else {
	    ArrayList<Long> domainIdList = new ArrayList();
	    deleteHandler.put("IsFullSync", Boolean.valueOf(true));
	    deleteHandler.put("TimeFieldName", "TIMESTAMP");
	    deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
	    domainIdList.add(domainID);
	    deleteHandler.put("DomainIdList", domainIdList);
	   }
   }
   public void setMailboxDisplayName(){
    
	   try{
		   // Only an incremental final sync runs this pass. It targets mailboxes whose display
		   // name is "-1" and whose SAM account name is "-", joined by GUID to Adusers, and fills
		   // their UPN, display name and SAM account name from the matching user.
		   if(!isFullSync){
			   EmpUtil.log(2, "MailBoxListener: Entering setMailboxDisplayName ");
			   DataObject dao = null;
			   SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
			   query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			   query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_GUID"));
			   query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_UPN"));
			   query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
			   query.addSelectColumn(Column.getColumn("Mailbox", "NAME"));
			   query.addSelectColumn(Column.getColumn("Adusers","ADUSER_ID"));
			   query.addSelectColumn(Column.getColumn("Adusers", "USER_GUID"));
			   query.addSelectColumn(Column.getColumn("Adusers", "NAME"));
			   query.addSelectColumn(Column.getColumn("Adusers", "USER_PRINCIPAL_NAME"));
			   query.addSelectColumn(Column.getColumn("Adusers", "USER_DISPLAY_NAME"));
			   
			   Criteria criteria = new Criteria(Column.getColumn("Mailbox","MAILBOX_DISPLAY_NAME"),"-1",QueryConstants.EQUAL);
			   criteria=criteria.and(new Criteria(Column.getColumn("Mailbox","SAM_ACCOUNT_NAME"),"-",QueryConstants.EQUAL));
			   query.setCriteria(criteria);
			   query.addJoin(new Join("Mailbox", "Adusers",
						new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"),
								Column.getColumn("Adusers", "USER_GUID"), QueryConstants.EQUAL, false), Join.INNER_JOIN));
			   // The count is taken once, before any update, and the page total is computed from
			   // it.
			   int totalCount = DBUtil.getQueryResultCount(query);
			   if(totalCount>0){
			   int batchCount = 500;
			   int batchNav = 1;
			   int startCount = 0;
			   int maxPage=0;
			   
				  	if( totalCount==0 || totalCount%batchCount !=0)
				  	{
				  		maxPage = totalCount/batchCount + 1;
				  	}else
				  	{
				  		maxPage = totalCount/batchCount;  
				  	}
		
			   EmpUtil.emplog(2,"Going to set DisplayName for "+ totalCount +" mailboxes for Organization :"+orgId);
			   	while(batchNav <= maxPage) 
			   	{
				  // Updated rows drop out of the selection, so every batch starts at 1.
				  // maxPage rounds up: 1200 rows give 3 pages and 1000 rows give 2.
				  startCount = (totalCount == 0) ? 0 : 1;
				  startCount = (startCount < 0) ? 0 : startCount;
				  
				  batchNav++;
				  query.setRange(new Range(startCount, batchCount));
			
				  // Each batch is read straight through DataAccess with the current range.
				  dao = DataAccess.get(query);
			
				  Iterator mailboxrows = dao.getRows("Mailbox");
				  while(mailboxrows.hasNext()){
					  Row mailboxrow = (Row)mailboxrows.next();
					  // The user row is found inside the same batch result by matching USER_GUID
					  // to the mailbox GUID. Mailboxes without a match are left unchanged.
					  Row adrow = dao.getRow("Adusers", new Criteria(Column.getColumn("Adusers", "USER_GUID"), mailboxrow.get("MAILBOX_GUID"), QueryConstants.EQUAL));
					  if(adrow!=null){
						  mailboxrow.set("MAILBOX_UPN", adrow.get("USER_PRINCIPAL_NAME"));
						  mailboxrow.set("MAILBOX_DISPLAY_NAME", adrow.get("USER_DISPLAY_NAME"));
						  mailboxrow.set("SAM_ACCOUNT_NAME", adrow.get("NAME"));
						  dao.updateRow(mailboxrow);
					  }
					 
				  }
				  // Each batch is saved before the next query. That save is what removes the
				  // updated rows from the selection, as the counting above relies on.
				  CommonUtil.getPersistence().update(dao);
			   	}
			   }
			   EmpUtil.log(2, "MailBoxListener: Leaving setMailboxDisplayName ");
		   }else{
			   EmpUtil.log(2, "MailBoxListener: Skipped setMailboxDisplayName due to FullSync");
		   }

	   }catch(Exception ex){
		   ex.printStackTrace();
	   }
   }
   
  /**
   * 
  *Gathering called in separately when not from ADsync
   */
  public void getMailboxes() throws Exception
  {
    // One NativeException collects errors across the gathering calls, and each found mailbox comes
    // back through this listener.
    NativeException ne = new NativeException();
    String severity = null;
    ArrayList<String> attributesList = getMailboxAttributes();
    if (this.isGcDecider.equalsIgnoreCase("true")) {
      EmpUtil.log(2, "MailBoxListener:run Mailbox GCBased Collection");
      DefaultGatheringUtil.getMailboxes(this.gc, this.domainCredentials, attributesList, this, ne);
    } else {
      EmpUtil.log(2, "MailBoxListener:run Mailbox Domain Based Collection");
      DataObject domainList = DomainUtil.getConfiguredDomain();
      Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
      Iterator iterator = domainList.getRows("Domains", c);
      while (iterator.hasNext())
      {
        
          Row r = (Row)iterator.next();
          // this.gc is replaced for each domain. A domain without a valid controller is logged and
          // skipped.
          this.gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
          if (this.gc == null)
          {
            EmpUtil.log(2, "MailBoxListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
          } else {
            DefaultGatheringUtil.getMailboxes(this.gc, this.domainCredentials, attributesList, this, ne);
            
            // A SEVERE state is logged and replaced by a fresh collector after each domain, so one
            // failing domain does not stop the rest.
            severity = ne.getSeverityLevel("MailboxGathering");
            if ((severity != null) && (severity.equals("SEVERE")))
            {
              EmpUtil.log(2, "MailBoxListener:Domain Based Collection Error - " + r.get("DOMAIN_ID") + ":" + ne);
              ne = new NativeException();
            }
          }
      }
    }
    // Throws the collector when it still reports SEVERE for MailboxGathering, which on the catalog
    // path reflects its single gathering call.
    severity = ne.getSeverityLevel("MailboxGathering");
    if ((severity != null) && (severity.equals("SEVERE"))) {
      throw ne;
    }
  }
  
  public ArrayList<String> getMailboxAttributes() 
  {
  	String[] attribs = {"objectGUID","mailNickname","mail","userPrincipalName","displayName","canonicalName","legacyExchangeDN","homeMDB","distinguishedName","department","sAMAccountName","userAccountControl","msExchHomeServerName","protocolSettings",
  			"msExchOmaAdminWirelessEnable","submissionContLength","delivContLength","msExchRecipLimit","mDBUseDefaults","mDBStorageQuota","mDBOverQuotaLimit","mDBOverHardQuotaLimit","msExchHideFromAddressLists","msExchRequireAuthToSendTo",
  	    "authOrig","unauthOrig","dLMemSubmitPerms","dLMemRejectPerms","altRecipient","publicDelegates","msExchRecipientTypeDetails","msExchMobileMailboxPolicyLink","msExchMailboxAuditEnable","objectSid","msExchPoliciesIncluded","msExchMailboxTemplateLink",
		"msExchELCMailboxFlags","msExchELCExpirySuspensionStart","msExchELCExpirySuspensionEnd","msExchArchiveAddress","msExchArchiveDatabaseLink","msExchArchiveGUID","msExchArchiveName","msExchArchiveQuota","msExchArchiveWarnQuota","msExchDisabledArchiveGUID","proxyAddresses","name"};
  	// A new mutable list is built on each call, so a caller may change it without affecting later
  	// calls.
  	ArrayList<String> attributesList = new ArrayList();
  	for (int i = 0; i < attribs.length; i++) {
  		attributesList.add(attribs[i]);
  	}
  	return attributesList;
  }

	@Override
	public String getDependencyType() {
		// Returns null, so this listener declares no dependency type.
		return null;
	}
  
 
}
