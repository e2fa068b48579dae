/*
 * Gathers the mailbox records of one organization on a background thread and feeds them into a
 * shared update queue. Each constructor starts the thread, and run then follows a fixed order. It
 * registers with the queue and hands it the staging and target table layout. It collects
 * mailboxes, either through one catalog server or domain by domain, and each mailbox comes back
 * through updateData and is queued under the registration. It then polls until the queue is
 * drained, finalizes, deregisters and sets the completion flag. The error paths do the same
 * cleanup but flag the failure, and progress is reported only when a status updater was supplied.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class MailBoxListener extends Thread implements NativeListener
{
   

    /**
     * Assigned at the start of run; updateData stamps every mailbox with it, so collection must
     * begin only after registration, which run guarantees by calling getMailboxes afterwards.
     */
    private Long registrationID ;
   	
   	private Long orgId ;
	
	private QueueFactory qf = null;
	
	private String gc = null;
	
	private Properties domainCredentials = null;
	
	/**
	 * Volatile so threads polling isCompleted see the value written at the end of run.
	 */
	private volatile boolean isCompleted = false;
	
	/**
	 * Read from GC_DECIDER; the value "true" in any case selects collection through the single gc,
	 * any other value selects per-domain collection.
	 */
	private  String  isGcDecider = "true";
	
    /**
     * genId and loginId are used only for ReportController calls, which happen only when a status
     * updater is present.
     */
    private Long genId = 0L;
    
    private Long loginId = 0L;
    
    private StatusUpdater statusUpdater = null;
	
	/**
	 * All fields are assigned before start(), so the new thread sees them; the caller gets a
	 * listener that is already running and reports no progress.
	 */
	public MailBoxListener( String gc ,Properties domainCredentials,long orgID)
	{
        qf = QueueFactory.getInstance();
        this.gc = gc;	
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		isGcDecider = (String) domainCredentials.get("GC_DECIDER");
		start();
				
	}	
   
    /**
     * Marks the status updater as not completed before the thread starts, so observers see the
     * work as in progress until run reaches one of its completion paths; statupd must be non-null
     * here.
     */
    public MailBoxListener( String gc ,Properties domainCredentials,long orgID,StatusUpdater statupd,Long genId1,Long loginId1)
    {
        qf = QueueFactory.getInstance();
        this.gc = gc;   
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        isGcDecider = (String) domainCredentials.get("GC_DECIDER");
        statusUpdater = statupd;
        genId = genId1;
        loginId = loginId1;
        statusUpdater.setIsCompleted(false);
        start();
                
    }
	
	/**
	 * Builds the queue configuration keyed by section: MailBox, MailboxProperties,
	 * MailboxRetentionPolicies and ArchiveMailbox. Each section names a temp table with its key, a
	 * target table, a column list and an insert-or-update key. Every section except
	 * MailboxProperties adds an UpdateDeleteField delete handler scoped to orgId and stamped with
	 * the current time.
	 */
	private Hashtable getPreInvokeDetails( )
	{
		Hashtable retVal = new Hashtable();

		Hashtable mbxPreInvokeDet = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		// The suffix is the numeric sum of the millisecond time and a random integer, not a
		// concatenation; for example, time 5000 and random 7 give mailbox_temp_5007.
		tempTableDetails.put ( "TableName", "mailbox_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put ( "PrimaryKey" ,  new String [] { "MAILBOX_ID"  } );
		
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put( "TableName"     ,"Mailbox" );
		Hashtable deleteHndlr=new Hashtable();
		deleteHndlr.put( "DeleteHandlerType", "UpdateDeleteField" );
		deleteHndlr.put( "TableName", "Mailbox" );
		deleteHndlr.put( "TimeFieldName", "TIMESTAMP" );
		deleteHndlr.put( "CurrentDateTime", TimeUtil.getCurrentDateTime());	
		deleteHndlr.put( "OrgID", orgId );	
		targetTableDetails.put( "DeleteHandler", deleteHndlr );
		// set for the final output hash

		mbxPreInvokeDet.put( "TempTableDetails", tempTableDetails);
		mbxPreInvokeDet.put( "TargetTableDetails", targetTableDetails );

		String [] mb_columns = { "MAILBOX_ID", "MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "CANONICAL_NAME", "MAILBOX_EMAIL", "MAILBOX_UPN", "MAILBOX_DISPLAY_NAME", "SAM_ACCOUNT_NAME", "LEGACY_EXCHANGE_DN" ,
					"DEPARTMENT_ID", "USER_ACCOUNT_CONTROL", "DOMAIN_ID", "DELETED", "TIMESTAMP", "PRIVATE_STORE_ID", "STORAGE_ID", "MBX_POLICY_LINK", "MBX_POLICY_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID", "MANAGED", "RECIPIENT_TYPE_DETAILS" , "AUDIT_LOGGING_STATUS" , "PROXY_ADDRESS" , "NAME"};

		mbxPreInvokeDet.put( "Columns" , Arrays.asList(mb_columns) );
		mbxPreInvokeDet.put("InsertOrUpdate", true);
		mbxPreInvokeDet.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_ID"});
		// The existing Mailbox row count for this organization, taken once before any collection
		// begins.
		mbxPreInvokeDet.put( "MailboxCount" , new Integer( CommonUtil.getCount("Mailbox" , new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId  , 0))) );


		retVal.put( "MailBox", mbxPreInvokeDet );

		Hashtable mbxProp = new Hashtable();
		Hashtable mbxPropTempTable = new Hashtable();
		mbxPropTempTable.put ( "TableName", "MailboxProperties_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
		mbxPropTempTable.put ( "PrimaryKey", new String[] {"MAILBOX_ID"} );

		Hashtable mbxPropTargTable = new Hashtable();
		mbxPropTargTable.put( "TableName"     , "MailboxProperties" );
		
		mbxProp.put( "TempTableDetails", mbxPropTempTable);
		mbxProp.put( "TargetTableDetails", mbxPropTargTable );
		String[] mbxPropColumns = { "MAILBOX_ID", "PROTOCOL_SETTINGS_FLAG" , "ELC_MAILBOX_FLAGS_LITIGATION", "MSG_DELIVERY_SETTINGS_FLAG",
				"RESTRICTED_SENDING_SIZE", "RESTRICTED_RECEIVING_SIZE", "RESTRICTED_RECIPIENT_LIMIT", "DEFAULT_STORAGE_QUOTA_FLAG", "STORAGE_QUOTA_LIMIT","OVER_QUOTA_LIMIT" , 
				"HARD_QUOTA_LIMIT" , "HIDDEN" , "MSG_RESTRICTIONS_FLAG" , "ACCEPT_FROM" , "ACCEPT_EXCEPT", "PUBLIC_DELEGATES" , "FORWARD_TO"};

		mbxProp.put( "Columns" ,  Arrays.asList(mbxPropColumns) );
		mbxProp.put("InsertOrUpdate", true);
		mbxProp.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_ID"});

		retVal.put( "MailboxProperties", mbxProp );



		Hashtable mbxRetention = new Hashtable();
		Hashtable mbxRetentionTempTable = new Hashtable();
		mbxRetentionTempTable.put ( "TableName", "MailboxRetentionPolicies_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
		// Retention rows are keyed by the mailbox and policy pair, so one mailbox may hold several
		// policies, and the same pair drives updates.
		mbxRetentionTempTable.put ( "PrimaryKey", new String[] {"MAILBOX_ID","POLICY_ID" } );

		Hashtable mbxRetentionTargTable = new Hashtable();
		mbxRetentionTargTable.put( "TableName"     , "MailboxRetentionPolicies" );
		Hashtable retenDeleteHndlr=new Hashtable();
		retenDeleteHndlr.put( "DeleteHandlerType", "UpdateDeleteField" );
		retenDeleteHndlr.put( "TableName", "MailboxRetentionPolicies" );
		retenDeleteHndlr.put( "TimeFieldName", "TIMESTAMP" );
		retenDeleteHndlr.put( "CurrentDateTime", TimeUtil.getCurrentDateTime());	
		retenDeleteHndlr.put( "OrgID", orgId );	
		mbxRetentionTargTable.put( "DeleteHandler", retenDeleteHndlr );


		// set for the final output hash

		mbxRetention.put( "TempTableDetails", mbxRetentionTempTable);
		mbxRetention.put( "TargetTableDetails", mbxRetentionTargTable );
		String[] mbxRetentionColumns = { "MAILBOX_ID" ,"POLICY_ID" , "ELC_MAILBOX_FLAGS" , "RETENTION_HOLD_START", "RETENTION_HOLD_END" , "DELETED","TIMESTAMP" , "ORG_ID" };

		mbxRetention.put( "Columns" , Arrays.asList(mbxRetentionColumns) );
		mbxRetention.put("InsertOrUpdate", true);
		mbxRetention.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_ID","POLICY_ID"});

		retVal.put( "MailboxRetentionPolicies", mbxRetention );

		Hashtable archivembx = new Hashtable();		
		Hashtable archivembxTempTable = new Hashtable();
		archivembxTempTable.put ( "TableName", "ArchiveMailbox_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
		archivembxTempTable.put ( "PrimaryKey", new String[] {"MAILBOX_ID" } );

		Hashtable archivembxTargTable = new Hashtable();
		Hashtable archiveDeleteHndlr=new Hashtable();
		archiveDeleteHndlr.put( "DeleteHandlerType", "UpdateDeleteField" );
		archiveDeleteHndlr.put( "TableName", "ArchiveMailbox" );
		archiveDeleteHndlr.put( "TimeFieldName", "TIMESTAMP" );
		archiveDeleteHndlr.put( "CurrentDateTime", TimeUtil.getCurrentDateTime());	
		archiveDeleteHndlr.put( "OrgID", orgId );	
		archivembxTargTable.put( "TableName"     , "ArchiveMailbox" );
		archivembxTargTable.put( "DeleteHandler", archiveDeleteHndlr );


		// set for the final output hash

		archivembx.put( "TempTableDetails", archivembxTempTable);
		archivembx.put( "TargetTableDetails", archivembxTargTable );
		String[] archivembxColumns = { "MAILBOX_ID" ,"ARCHIVE_GUID" , "ARCHIVE_DISABLE_GUID" , "ARCHIVE_DATABASE_LINK", "ARCHIVE_DOMAIN" , "ARCHIVE_NAME",
				"ARCHIVE_QUOTA" ,"ARCHIVE_WARNING_QUOTA" , "DELETED","TIMESTAMP" , "ORG_ID" };

		archivembx.put( "Columns" ,  Arrays.asList(archivembxColumns) );
		archivembx.put("InsertOrUpdate", true);
		archivembx.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_ID"});

		retVal.put( "ArchiveMailbox", archivembx );

		return retVal;

	}
	
	/**
	 * Callback invoked by the gathering code for each mailbox; the argument must be a Mailbox or
	 * the cast throws. It stamps the registration and org ids, lets the status updater see the
	 * mailbox, then queues it.
	 */
	public void updateData(Object mailBox) 
	{
	    Mailbox mb = (Mailbox)mailBox;
	    mb.setRegistrationID(registrationID);
	    mb.setOrgID(orgId);  
	    if(statusUpdater != null)
        {
             statusUpdater.updateStatus(mb);
        }
	
	    qf.updateData(registrationID, mb);

		
	}
	
	public boolean isCompleted() 
	{
		return isCompleted;
	}
	
	public String getDependencyType() 
	{
		return null;
	}
	
	/**
	 * The order is required: registration produces the id that pre-invoke, updateData and the
	 * completion poll all use.
	 */
	public void run()
	{
		try	
		{
			registrationID = qf.registerForUpdation("Mailbox");
			
			EmpUtil.log(2,"MailBoxListener:run Mailbox Queue Registered: Reg ID "+registrationID);
			qf.queuePreInvoke(getPreInvokeDetails( ), registrationID);
		
			getMailboxes();   
			  
	        /* wait until the queue is completely processed */
			while( ! qf.isCompleted( registrationID ) )
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}	
			
			// The success path finalizes by section name, while both error paths call the overload
			// with true instead.
			qf.queuePostInvoke( registrationID,"MailBox" );
			qf.deRegister(registrationID);
			isCompleted = true;
			if(statusUpdater != null )
            {
			    statusUpdater.setIsCompleted(true);
                ReportController.updateReportGenerationDetails(genId,1,"Completed Gathering Mailboxes",loginId);
                ReportController.getInstance().removeStatusUpdater(genId);
                // The mailbox count snapshot is refreshed only on success and only when a status
                // updater was supplied.
                DefaultGatheringUtil.populateMailboxCount(orgId,TimeUtil.getCurrentDate());
            }
                
			EmpUtil.log(2,"MailBoxListener:run Mailbox Queue Registered: Reg ID "+registrationID); 
		}
		catch( NativeException ne )
		{
			// Same cleanup as the success path, but the queue is told of the failure and no
			// mailbox count is recorded.
			qf.queuePostInvoke(registrationID,true);
			qf.deRegister(registrationID);
			isCompleted = true;
			if(statusUpdater != null )
            {
                statusUpdater.setIsCompleted(true);
                ReportController.updateReportGenerationDetails(genId,1,"Native Error - Completed Gathering Mailboxes",loginId);
                ReportController.getInstance().removeStatusUpdater(genId);
            }
			ne.printStackTrace();
		}
		catch(Exception e)
		{
			qf.queuePostInvoke(registrationID,true);
			qf.deRegister(registrationID);
			isCompleted = true;
			if(statusUpdater != null )
            {
			    statusUpdater.setIsCompleted(true);
                ReportController.updateReportGenerationDetails(genId,1,"Error - Completed Gathering Mailboxes",loginId);                
                ReportController.getInstance().removeStatusUpdater(genId);
            }
			e.printStackTrace();
		}
	}
	
	/**
	 * In catalog mode, one call gathers through the stored gc. Otherwise each configured domain of
	 * this organization is resolved to a valid domain controller and gathered separately, and
	 * domains without one are skipped. One NativeException collects the errors, and it is thrown
	 * if its MailboxGathering severity ends at SEVERE.
	 */
	public void getMailboxes() throws Exception
	{		
        NativeException ne = new NativeException();
        String severity = null;
		if(isGcDecider.equalsIgnoreCase("true"))
		{
			EmpUtil.log(2,"MailBoxListener:run Mailbox GCBased Collection");
			
			DefaultGatheringUtil.getMailboxes(gc,domainCredentials,this,ne);
		}
		else
		{
			EmpUtil.log(2,"MailBoxListener:run Mailbox Domain Based Collection");
			DataObject domainList = DomainUtil.getConfiguredDomain();
			Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,0);
			Iterator iterator = domainList.getRows("Domains",c);
			
			while(iterator.hasNext())
			{				
				Row r = (Row) iterator.next();	
				// Overwrites the gc field, so after domain mode it holds the controller of the
				// last domain that resolved.
				gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
				
				if(gc == null)
				{
					EmpUtil.log(2,"MailBoxListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
					continue;
				}
					
				DefaultGatheringUtil.getMailboxes(gc,domainCredentials,this,ne);
				severity = ne.getSeverityLevel("MailboxGathering");
				// a severe error in one domain is logged and does not stop the other domains
				if(severity != null && severity.equals("SEVERE"))
				{
					EmpUtil.log(2,"MailBoxListener:Domain Based Collection Error - "+r.get("DOMAIN_ID")+":"+ne);
					// Replacing the exception clears the severe state. For example, if domain A is
					// SEVERE and domain B is fine, the final check sees nothing and no exception
					// is thrown.
					ne = new NativeException();
				}
			}
		}
        
		// In catalog mode this is the only severity check; in domain mode it sees only severity
		// raised after the last reset.
		severity = ne.getSeverityLevel("MailboxGathering");
        if(severity != null && severity.equals("SEVERE"))
        {
            throw ne;
        }
	}
	
}
