/*
 * Gathers archive mailbox sizes for one organisation on its own thread, which the constructor
 * starts. run first checks that the organisation has at least one ArchiveMailbox row. If so, it
 * registers a "Mailbox" queue and sends it a staging-table description. It then asks data
 * providers in turn until one reports success. While a provider runs, it calls back updateData,
 * which turns each record into a Mailbox and queues it under the registration. run then waits for
 * the queue to drain, closes the registration, and sets isCompleted in all cases.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ArchiveMailboxSizeListener extends Thread implements NativeListener 
{
	private QueueFactory qf = null;
	private Long serverID = null;
	private Long sizeRegID = null;
	private Long mailboxRegID = null;
	private String userName = null;
	private String password = null;
	private String domainName = null;
	private String serverVersion = null;
	private volatile boolean isCompleted = false;
	private String serverDN = null;
	private String currentDateTime;
	private IDataProvider iDataProvider;
	private Long orgId;
	private String mapiUNC;
	private String tabName;
	private String archiveValue;
	private ProviderInfo providerInfo;
	
    /**
     * The constructor looks up serverVersion and orgId on the caller's thread, and start() comes
     * last so that run sees every field already assigned.
     */
    public ArchiveMailboxSizeListener(Long serverID,String serverDN,String userName, String password, String domainName, String currentDateTime, String tabName, String archiveValue) 
	{
		qf = QueueFactory.getInstance();
		this.serverID = serverID;
		this.serverDN = serverDN;
		this.userName = userName; 
		this.password = password;
		this.domainName = domainName;
		isCompleted = false;
		serverVersion = ExchangeServerUtil.getServerVersion(serverID);
		this.currentDateTime = currentDateTime;
		this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
		this.mapiUNC = this.domainName + "\\" + this.userName;
		this.tabName = tabName;
		this.archiveValue = archiveValue;
		start() ;
    }

	/**
	 * Called back by the active provider during getArchiveMailboxSize. It relies on iDataProvider
	 * already being set by run's loop, because formatData is called on it. Records with a
	 * non-empty DisconnectDate, or with no ArchiveGuid, are dropped. The Long cast needs
	 * TotalItemSize to be a Long once formatData has run.
	 */
	public void updateData(Object data) 
	{
		Hashtable prop = (Hashtable) data;
		if(((prop.get("DisconnectDate") == null) || (prop.get("DisconnectDate").equals(""))) && (prop.get("ArchiveGuid")!=null)) 
		{
			iDataProvider.formatData(prop);
			Mailbox mb = new Mailbox();
			mb.setArchGuid((String) prop.get("ArchiveGuid"));
			mb.setArchDatabase((String) prop.get("DatabaseName"));			
			mb.setArchState((String) prop.get("ArchiveState"));			
			mb.setArchSize((Long) prop.get("TotalItemSize"));				 
			mb.setServerID(serverID);
			mb.setOrgID(orgId);
			mb.setRegistrationID(mailboxRegID);						
			qf.updateData(mailboxRegID,mb);
		}
	}

	/**
	 * providerInfo is assigned only inside run, so a call made before run reaches that point
	 * passes null.
	 */
	public String getDependencyType(){
	    return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
	}
	
	public void run()
	{
    	try
		{
    		setName(getClass().getSimpleName()+"_"+orgId);
    		EmpUtil.log(2,"ArchiveMailboxSizeListener:run starts");

    		// Skip the collection when the organisation has no archive mailbox at all
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ArchiveMailbox"));
    		sq.addSelectColumn(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"));
    		sq.addSelectColumn(Column.getColumn("ArchiveMailbox", "ORG_ID"));
    		Criteria crit = new Criteria(Column.getColumn("ArchiveMailbox", "ORG_ID"),orgId,QueryConstants.EQUAL);
    		sq.setCriteria(crit);
    		// Only existence matters here, so a single row (the highest MAILBOX_ID) is fetched.
    		sq.setRange(new Range(0, 1));
    		SortColumn sortcolumn = new SortColumn(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), false);
    		sq.addSortColumn(sortcolumn);
    		DataObject archiveDO = CommonUtil.getPersistence().get(sq);
    		if(archiveDO.isEmpty())
    		{
    			EmpUtil.log(2," ArchiveMailboxSizeListener - no archive mailboxes found for the organisation, hence skipping archivemailboxsizelistener");
    			// The throw jumps to the catch while mailboxRegID is still null, so no queue
    			// post-invoke or deregistration is attempted.
    			throw new Exception("No archive mailboxes found....NOT AN ISSUE");
    		}
    		EmpUtil.log(2," ArchiveMailboxSizeListener - starting archivemailboxsizelistener");
			   			
			// The queue must be registered and given its pre-invoke details before any provider
			// can push data through updateData.
			mailboxRegID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2,"ArchiveMailboxSizeListener:run Mailbox Queue Registered: Reg ID " + mailboxRegID);
		    qf.queuePreInvoke(getArchiveMailboxPreInvokeDetails(),mailboxRegID);

    		providerInfo=new ProviderInfo("Archive_Mailbox_Properties",serverVersion,serverID,ProviderType.SERVER);
			
			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			inputParams.put("SERVER_ID", serverID);
			inputParams.put("SERVER_DN", serverDN);
			inputParams.put("DOMAIN_NAME", domainName);
			inputParams.put("TAB_NAME", tabName);
			if(userName != null)
			{
				inputParams.put("USER_NAME", userName);
			    inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CALLBACK_OBJ", this);	    		
			inputParams.put("SERVER_VERSION", serverVersion);
			inputParams.put("CLIENT_NAME", providerInfo.getClientName());			
			// Any value other than WITH_ARCHIVE_DATA, in any case, gives false. A null
			// archiveValue throws here and ends in the catch block.
			if(archiveValue.equalsIgnoreCase("WITH_ARCHIVE_DATA")) 
			{
				inputParams.put("ARCHIVE_VALUE", true);
			}
			else
			{
				inputParams.put("ARCHIVE_VALUE", false);
			}			
   			 
    		List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
    		 Iterator<IDataProvider> iterator = providerList.iterator();
    		
    		 int count = 0;
    		 while(iterator.hasNext())
    		 {     			 
    			  count++;
    			  iDataProvider = iterator.next();
    			  // Providers are tried in list order, and each result is reported back to the
    			  // manager. The loop stops at the first success. If every provider fails, or the
    			  // list is empty, the code still goes on to wait for the queue.
    			  boolean dataCollected = iDataProvider.getArchiveMailboxSize(inputParams);     			 
    			 DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(), dataCollected, null);     			 
    			 if(dataCollected)
    			 {
    				 break;
    			 }
    		 }    		 
    		// Polls every 100 ms with no timeout until the queue reports the registration
    		// finished.
    		while(!qf.isCompleted(mailboxRegID))
            {
                Thread.sleep(100);
            }
            qf.queuePostInvoke(mailboxRegID);
            qf.deRegister(mailboxRegID);
			EmpUtil.log(2,"ArchiveMailboxSizeListener:run ends");
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			try
			{
				if(mailboxRegID != null)
				{
					// On the failure path, the post-invoke is called with true before
					// deregistering.
					qf.queuePostInvoke(mailboxRegID,true);
					qf.deRegister(mailboxRegID);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// isCompleted is set here whether run succeeded, was skipped or failed.
			isCompleted=true;
		}
	}
	
	/**
	 * Describes a staging table keyed on ARCHIVE_GUID whose four columns are matched on
	 * ARCHIVE_GUID to update ArchiveMailbox. The name suffix is the sum of the time and a random
	 * integer, not the two joined: for example 1000 + 42 gives archivemailbox_temp_1042.
	 */
	private Hashtable getArchiveMailboxPreInvokeDetails(){
		Hashtable retVal = new Hashtable();
		Hashtable archive_mailbox = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();	
		tempTableDetails.put("TableName","archivemailbox_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey",new String[]{"ARCHIVE_GUID"});

			
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","ArchiveMailbox");
		
		archive_mailbox.put("TempTableDetails",tempTableDetails);
		archive_mailbox.put("TargetTableDetails",targetTableDetails);
		String[] mb_columns = new String[]{"ARCHIVE_GUID","ARCHIVE_SIZE","ARCHIVE_STATE","ARCHIVE_DATABASE"};
		archive_mailbox.put("Columns",Arrays.asList(mb_columns));
		archive_mailbox.put("UpdateQueryCriteriaField",new String[]{"ARCHIVE_GUID"});
		
		retVal.put("ArchiveMailboxSize",archive_mailbox);
		return retVal;
	}

	public boolean isCompleted() 
	{
		return isCompleted;
	}
}
