/*
 * Runs a per-report mailbox content search on its own thread, which the constructor starts as soon
 * as it has read its settings from a Properties object. run() gathers the report's date range,
 * folder list and mailbox IDs into one parameter table, groups the mailboxes by server, and asks
 * each server's data providers in turn for a content search until one reports that data was
 * collected. When the report's filter rules need regex evaluation and no body column is given, run
 * first registers with the queue factory and passes this listener in as CALLBACK_OBJ. Each
 * pipe-delimited mail row passed to updateData is parsed, checked against the postfix filter
 * pattern and queued as a ContentSearch record. The finally block of run waits for that queue to
 * drain, post-invokes and deregisters it, and only then sets isCompleted, which other threads
 * poll.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.gathering.ContentSearch;
import com.calvodex.erp.server.gathering.ews.FilterRule;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.providers.providercollection.MAPICDODataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSearchListener extends Thread implements NativeListener
{
	private String userName;
	private String password;
       	private String domainName;
        private String bodyColumn;
        private String id;
	/**
	 * Written by the worker thread at the very end of run and read by other threads through
	 * isCompleted(), so it is volatile to make the final write visible to them.
	 */
	private volatile boolean isCompleted;
	private Long serverID;
	private String serverVersion;
	private String serverDN;
	private Long orgId;
	private Long reportConfigId;
	private Long catId;
	private Long reportId;
	/**
	 * The provider currently being asked for data; updateData calls formatData on it, so a
	 * callback arriving before the first provider is set would fail inside updateData's catch.
	 */
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	private QueueFactory qf = null;
	/**
	 * Set only on the regex path; a non-null value is what makes the finally block of run wait
	 * for, post-invoke and deregister the queue.
	 */
	private Long mailboxRegID;
	/**
	 * Holds the filter pattern in postfix form so each updateData call can validate a row without
	 * converting it again.
	 */
	private String pattern;
	private JSONArray rules;

	/**
	 * Keyed by report ID and shared by all listeners; updateData stores true when pattern matching
	 * times out or exceeds its iteration limit, and run resets an existing entry to false.
	 */
	public static ConcurrentHashMap<Long,Boolean> skippedMailboxMap = new ConcurrentHashMap<>();

	/**
	 * Reads every setting before calling start(), so the new thread sees fully assigned fields;
	 * the organisation ID is looked up from the domain name rather than read from the properties.
	 */
	public ContentSearchListener(Properties props)
	{
		qf = QueueFactory.getInstance();

		this.userName = (String)props.get("USERNAME");
		this.password = (String)props.get("PASSWORD");
		this.domainName = (String)props.get("DOMAINNAME");
		this.isCompleted = false;
		this.reportConfigId=(Long)props.get("REPORTCONFIGID");
		this.catId=(Long)props.get("CATID");
		this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
		this.reportId = (Long)props.get("REPORTID");
               this.bodyColumn = (String)props.get("bodyColumn");
		this.id = (String)props.get("id");

		this.start();
	}

	@Override
	public String getDependencyType() 
	{
		// providerInfo stays null until run reaches a server or its end, so calling this earlier
		// passes null to the provider manager.
		return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
	}

	@Override
	public void run() 
	{
		try {
			// Only an entry that already exists is reset; a report that was never flagged gets no
			// entry here.
			if (skippedMailboxMap.containsKey(this.reportId))
				skippedMailboxMap.put(this.reportId, false);
			
			setName(getClass().getSimpleName()+"_"+this.orgId);
			EmpUtil.log(2, "ContentSearchListener::run() started..");
			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			inputParams.put("DOMAIN_NAME", this.domainName);
			inputParams.put("ORG_ID", this.orgId);
			inputParams.put("CATEGORY_ID", this.catId);
			inputParams.put("REPORT_ID",this.reportId);
			inputParams.put("REPORT_CONFIG_ID",this.reportConfigId);
			
			Long reportId = (Long) inputParams.get("REPORT_ID");
           // getCollectionType fetches the pattern and rules itself, so the regex branch below
           // fetches them a second time.
           String type = getCollectionType(reportId,orgId);
           // Rows are only filtered here when no body column is supplied; with a body column the
           // column name and id are passed to the provider instead.
           if(type.equals("regex") && this.bodyColumn == null)
           {
               inputParams.put("CALLBACK_OBJ", this);

        		JSONObject patt=FilterRule.getPattern(reportId);
        		this.pattern=patt.getString("pattern");
        		this.pattern=FilterRule.infixToPostfix(pattern);
        		String groupId=patt.getString("groupId");
        		this.rules=FilterRule.getRules(groupId);


				this.mailboxRegID =	this.qf.registerForUpdation("ContentSearch");
				// The target table name is built by plain concatenation, so category 3 with config
				// 12 gives "AllMails312".
				String tableName =  "AllMails"+inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");
                // The pre-invoke details must be queued before any provider runs, because
                // updateData pushes rows under this registration ID.
                this.qf.queuePreInvoke(getContentTablePreInvokeDetails(tableName),mailboxRegID);
           }
           if(this.bodyColumn != null)
           {
               inputParams.put("bodyColumn",this.bodyColumn);
               inputParams.put("id",this.id);
           }
           
			if(this.userName!=null)
			{
				inputParams.put("USER_NAME", this.userName);
				inputParams.put("PASSWORD", this.password);
			}
			
			Long inputID=AuditCategoryHandler.getinputid(this.reportConfigId);
			Long inputDataId=AuditCategoryHandler.getinputdataid(inputID,9L);
			inputParams.put("INPUT_DATA_ID",inputDataId);
			Hashtable<String, String> dates = new Hashtable<String, String>();
			dates = com.calvodex.erp.server.reports.CustomReport.getstartenddate(inputDataId,"All");
			String startdate = dates.get("START_DATE");
			String enddate = dates.get("END_DATE");
			// Dates are added only when both ends are real values; if either is "All", neither key
			// is set and the search is unbounded.
			if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All"))
			{
				inputParams.put("START_DATE", startdate);
				inputParams.put("END_DATE", enddate);
			}	
			
			String folderString = com.calvodex.erp.server.reports.CustomReport.getTextInputs(inputDataId);
			if((folderString != null) && (!folderString.equals("")))
			{
				if(!folderString.equalsIgnoreCase("All Folders Selected"))
				{
					// Without this step a stored value such as ",Inbox,Sent" would split into an
					// empty first folder; stripped, it gives ["Inbox", "Sent"].
					if (folderString.startsWith(","))
						folderString = folderString.substring(1);
					
					String[] folderArray = folderString.split(",");				
					inputParams.put("FOLDER_ARRAY", folderArray);
				}
			}

			ArrayList<String> mailboxIDs = com.calvodex.erp.server.reports.CustomReport.getmailboxids(inputDataId);
			String dataSources = StringUtil.getString(mailboxIDs);
			HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
			// Maps each server ID to the mailbox IDs it hosts; the loop below handles one server
			// at a time.
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
			Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
			boolean dataCollected = false;
			while (serverIDsIterator.hasNext())
			{
				serverID = serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = ExchangeServerUtil.getServerDN(serverID);
				ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);

				// The same parameter table is reused for every server, so these keys are
				// overwritten on each pass rather than accumulated.
				inputParams.put("SERVER_ID", serverID);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("SERVER_DN", serverDN);
				inputParams.put("dataSources", dataSources);
				EmpUtil.log(Level.INFO, "ContentSearchListener::getMailboxContent() - Number of mailboxes initially:"+mbxIDs.size());

				this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,serverID,ProviderType.SERVER);
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo,null);
				
				// With no provider for this server, a MAPI dependency status is recorded and the
				// provider is marked as having collected data, then the server is skipped without
				// a search.
				if(providerList.isEmpty()){
					EmpUtil.log(2, "ContentSearchListener - providerList is null");
					MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI", orgId, Integer.valueOf(1),  "MAPI", "2003_64_BIT", "-1",  this.userName, this.domainName);
					DataProviderManager.getInstance().updateProvider(this.providerInfo, mapiDataProvider.getProviderID(), true, null);
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
					continue;
				}
					Iterator iterator=providerList.iterator();
				while(iterator.hasNext())
				{
					this.iDataProvider = (IDataProvider)iterator.next();
					// Providers are tried in list order, and each result is recorded through
					// updateProvider whether it succeeded or not.
					dataCollected = this.iDataProvider.getContentSearch(inputParams);
					DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected, null);
					if(dataCollected)
					{
						EmpUtil.log(2, "ContentSearchListener::datacollected true. Breaking loop");
						break;
					}
				}
				// The first successful provider ends the whole search, so servers later in the map
				// are not searched in that run.
				if (dataCollected)
					break;
			}
			// When no server was processed, a default provider info is set so getDependencyType
			// has something to report.
			if(this.providerInfo == null){
				this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",ProviderType.SERVER);
			}
			EmpUtil.log(2, "ContentSearchListener::run() ends");

		}catch(Exception ex) {
			// Any failure is only printed; the finally block still releases the queue and marks
			// the listener completed.
			ex.printStackTrace();
		}finally{
			if (this.mailboxRegID != null) {
				try {
					// wait until the queued mail rows have been processed
					while(!this.qf.isCompleted(this.mailboxRegID)) {
						// Polls every 100 ms with no time limit, so run ends only once the queue
						// reports the registration finished.
						Thread.sleep(100);
					}
					this.qf.queuePostInvoke(this.mailboxRegID);
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Deregistration sits in its own finally so it happens even if waiting or
						// post-invoke throws.
						this.qf.deRegister(this.mailboxRegID);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Set last, so isCompleted() turns true only after any queue work has been drained and
			// released.
			isCompleted = true;
		}
	}

	/**
	 * Scans the report's rules in order and returns "regex" at the first rule whose operation code
	 * is "17" or "18", whose column is one of the listed flag or Bcc columns, or whose column is
	 * Conversation Id while a server version starting "14." exists; otherwise it returns "native".
	 */
	public String getCollectionType(Long reportId, Long orgId)
	{
		String type="native";

		JSONObject patt=FilterRule.getPattern(reportId);
		String groupId=patt.getString("groupId");
		JSONArray rules=FilterRule.getRules(groupId);
		for(int i=0;i<rules.length();i++)
		{
			JSONObject rule = rules.getJSONObject(i);
			String Rel_operator =(String)rule.get("operations");
			if(Rel_operator.equalsIgnoreCase("17") || Rel_operator.equalsIgnoreCase("18"))
			{
				return "regex";
			}
			String variableName = rule.get("columns").toString();
			if(variableName.equalsIgnoreCase("Bcc Recipient") || variableName.equalsIgnoreCase("is Associated") || variableName.equalsIgnoreCase("is Resend") || variableName.equalsIgnoreCase("is From me") || variableName.equalsIgnoreCase("is ReadReceipt Requested"))
			{
				return "regex";
			}
			if(variableName.equalsIgnoreCase("Conversation Id") && ExchangeServerUtil.isServerVersionExist(orgId, "14."))
			{
				return "regex";
			}
		}

		return type;
	}

	/**
	 * Each row arrives as a Hashtable whose "mailData" value is one delimited mail record; rows
	 * that fail parsing or validation are silently dropped.
	 */
	@Override
	public void updateData(Object data)
	{
try{
		boolean isValid = false;
		EmpUtil.log(2,"ContentSearchListener:updatedata starts");
		Hashtable prop=(Hashtable)data;
		String mailData = prop.get("mailData").toString();
		

		Hashtable hash=convertToHash(mailData);

		// A null map means the row could not be split into all columns, so isValid stays false and
		// nothing is queued.
		if(hash!=null)
			isValid=FilterRule.Validate(pattern,rules,hash);

		if(isValid)
		{
			// formatData is applied to the parsed map before its values are copied into the
			// ContentSearch constructor.
			this.iDataProvider.formatData(hash);
			 ContentSearch cs = new ContentSearch((String)hash.get("Folder Name"),
			 String.valueOf(hash.get("id")),

					 (String)hash.get("Msg Id"),
					 String.valueOf(hash.get("Mailbox Id")),

					 String.valueOf(hash.get("Internet Msg Id")),
					 String.valueOf(hash.get("Internet Msg Headers")),
					 String.valueOf(hash.get("Message Subject")),
					 String.valueOf(hash.get("Body")),
					 String.valueOf(hash.get("From Recipient")),
					 String.valueOf(hash.get("To Recipient")),

					 String.valueOf(hash.get("Cc Recipient")),
					 String.valueOf(hash.get("Bcc Recipient")),
					 String.valueOf(hash.get("Message Size (KB)")),
					 String.valueOf(hash.get("Message Class")),
					 String.valueOf(hash.get("In Reply To")),
					 String.valueOf(hash.get("Allowed Response Actions")),
					 String.valueOf(hash.get("Effective Rights")),
					 String.valueOf(hash.get("Conversation Id")),
					 String.valueOf(hash.get("Conversation Index")),
					 String.valueOf(hash.get("Conversation Topic")),
					 String.valueOf(hash.get("Is Read")),
					 String.valueOf(hash.get("is Draft")),
					 String.valueOf(hash.get("is From me")),
					 String.valueOf(hash.get("is ReadReceipt Requested")),
					 String.valueOf(hash.get("is Resend")),
					 String.valueOf(hash.get("is Submitted")),
					 String.valueOf(hash.get("is Associated")),
					 String.valueOf(hash.get("is Unmodified")),
					 String.valueOf(hash.get("Importance")),
					 String.valueOf(hash.get("Sensitivity")),
					 String.valueOf(hash.get("Flag")),
					 String.valueOf(hash.get("WebClientReadFormQueryString")),
					 String.valueOf(hash.get("Message Created Date")),
					 String.valueOf(hash.get("Message Received Date")),
					 String.valueOf(hash.get("Message Sent Date")),
					 String.valueOf(hash.get("has Attachment")),
					 String.valueOf(hash.get("Attachement File Name")),
					 String.valueOf(hash.get("Attachement File Extension")),
					 String.valueOf(hash.get("Attachement Content Location")),

					 String.valueOf(hash.get("Attachement File Id")),
					 String.valueOf(hash.get("Attachement Size")));
             // The registration ID ties the record to the queue opened in run.
             cs.setRegistrationID(this.mailboxRegID);
			this.qf.updateData(this.mailboxRegID, cs);
		EmpUtil.log(2,"ContentSearchListener:date added");
	}

	EmpUtil.log(2,"ContentSearchListener:updatedata ends");
} catch(Exception e) {
	// Only the pattern-matcher timeout and iteration-limit messages flag the report in
	// skippedMailboxMap; every other error is printed and the row is lost.
	if (e.getMessage() != null
			&& (e.getMessage().contains("PATTERN_MATCHER_TIMEDOUT") || e.getMessage().contains("PATTERN_MATCHER_ITERATION_LIMIT_EXCEEDED"))) {
		ContentSearchListener.skippedMailboxMap.put(this.reportId, true);
	} else {
		e.printStackTrace();
	}
}
}

/**
 * Splits a row on five consecutive pipe characters and maps the i-th piece to the i-th of 42
 * column names. The -1 limit keeps trailing empties, so "a|||||" yields ["a", ""]. A row with
 * fewer than 42 pieces throws an index error that is caught, and the method returns null; pieces
 * beyond the 42nd are ignored.
 */
private Hashtable convertToHash(String mailData){
	Hashtable hash = new Hashtable();
	try{
        
		String dbServerName=PersistenceInitializer.getConfigurationValue("DBName");
		// This preallocated array is replaced by the result of split, so its length does not limit
		// the row.
		String[] mailDataArr=new String[42];

       boolean isMSSQL= dbServerName.equalsIgnoreCase("mssql");
        
                                             
	String[] columns={
			"Msg Id", "Mailbox Id", "Folder Name", "Internet Msg Id",
			"Internet Msg Headers", "Message Subject", "Body",
			"From Recipient", "To Recipient", "Cc Recipient", "Bcc Recipient",
			"Message Size (KB)", "Message Class", "In Reply To", "Allowed Response Actions",
			"Effective Rights", "Conversation Id", "Conversation Index", "Conversation Topic",
			"Is Read", "is Draft", "is From me", "is ReadReceipt Requested", "is Resend", "is Submitted",
			"is Associated", "is Unmodified", "Importance", "Sensitivity", "Flag", "WebClientReadFormQueryString",
			"Message Created Date", "Message Received Date", "Message Sent Date", "has Attachment",
			"id", "Attachement File Name", "Attachement File Extension", "Attachement Content Location",
			"Attachement File Id", "Attachement Size", "Attachement Downloaded Path"};
        

            
            if(isMSSQL){
            
            		String splitByChar="\\|\\|\\|\\|\\|";
                	mailDataArr=mailData.split(splitByChar, -1);

            }
            else
            {
            
            String splitByChar="\\|\\|\\|\\|\\|";
            // A negative limit keeps trailing empty fields, so a row whose last columns are empty
            // still yields every piece.
            mailDataArr=mailData.split(splitByChar, -1);
            
            }
        
        
    	
    
	

		// Looping over columns rather than the split result means every column key is present in a
		// successful map.
		for(int i=0;i<columns.length;i++)
		{
			String data;
            
            if(mailDataArr[i].length()>=2)
                {
                data=mailDataArr[i];
                    
                }
            else
                {
                  data=mailDataArr[i];
                  
                }
			
			hash.put(columns[i],data);
		}

	}catch(Exception e)
	{
		e.printStackTrace();
		return null;
	}

	return hash;

}

/**
 * Builds the nested Hashtable, keyed "allmails", that the queue receives before rows arrive. It
 * names a fresh temp table keyed on MSG_ID, the target table, the column list, and ID as the
 * update criterion, with insert-or-update enabled. A failure is printed and an empty or partial
 * map is returned.
 */
private Hashtable getContentTablePreInvokeDetails(String tableName)
	{
		Hashtable retVal=new Hashtable();
		try
		{
			EmpUtil.log(2,"ContentSearchListener:getContentTablePreInvokeDetails starts");
			Hashtable contentSearchProp = new Hashtable();

			Hashtable	tempTableDetails = new Hashtable();
			tempTableDetails.put("TableName",
					"allmails_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
			tempTableDetails.put("PrimaryKey", new String[]{"MSG_ID"});
			contentSearchProp.put("TempTableDetails",  tempTableDetails);

			Hashtable targetTableDetails = new Hashtable();
			targetTableDetails.put("TableName",tableName);
			contentSearchProp.put("TargetTableDetails",targetTableDetails);

			String[] colName = {
					"ID", "FOLDER_NAME", "MSG_ID", "MAILBOX_ID", "INTERNET_MESSAGE_ID", "INTERNET_MESSAGE_HEADERS", "SUBJECT", "BODY", "FROM_RECIPIENTS",
					"TO_RECIPIENTS", "CC_RECIPIENTS", "BCC_RECIPIENTS", "MESSAGE_SIZE", "MESSAGE_CLASS", "IN_REPLYTO", "ALLOWED_RESPONSE_ACTIONS",
					"EFFECTIVE_RIGHTS", "CONVERSATION_ID", "CONVERSATION_INDEX", "CONVERSATION_TOPIC", "IS_READ", "IS_DRAFT", "IS_FROM_ME", "IS_READRECIPT_REQUESTED", "IS_RESEND",
					"IS_SUBMITTED", "IS_ASSOCIATED", "IS_UNMODIFIED", "IMPORTANCE", "SENSITIVITY", "FLAG", "WEBCLIENT_READ_FORM_QUERYSTRING", "DATETIME_CREATED",
					"DATETIME_RECEIVED", "DATATIME_SENT", "HAS_ATTACHMENT", "FILE_NAME", "FILE_EXTENSION", "FILE_ID", "FILE_CONTENT_LOCATION", "FILE_SIZE"
			};
			contentSearchProp.put("Columns",Arrays.asList(colName));
			contentSearchProp.put("UpdateQueryCriteriaField",new String[]{"ID"});
			contentSearchProp.put("InsertOrUpdate", true);

			retVal.put("allmails", contentSearchProp);
			EmpUtil.log(2,"ContentSearchListener:getContentTablePreInvokeDetails ends");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Stays false until run's finally block finishes, including any wait on the queue.
	 */
	@Override
	public boolean isCompleted() 
	{
		return this.isCompleted;
	}


}
