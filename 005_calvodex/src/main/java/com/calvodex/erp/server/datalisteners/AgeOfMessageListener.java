/*
 * Builds an age-of-message report for a set of mailboxes on a background thread started by the
 * constructor. run gathers the credentials, mailbox ids, date range and folder filter tied to the
 * report input, clears the report table named from the category and report config ids, and groups
 * the mailboxes by server. For each server it asks DataProviderManager for providers matching that
 * server's version. It tries them in order until one returns true from getAgeOfMessage, recording
 * each outcome. When no provider is listed, it records a MAPI dependency status and provider
 * instead. isCompleted becomes true when run exits, whether or not it succeeded.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.providers.providercollection.MAPICDODataProvider;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class AgeOfMessageListener extends Thread implements NativeListener
{
	private String userName;
	private String password;
	private String domainName;
	private boolean isCompleted;
	private Long serverID;
	private String serverVersion;
	private String serverDN;
	private Long orgId;
	private Long reportConfigId;
	private Long catId;
	private Long inputId;
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	Map<String, Long>  emailIdMap;
	/**
	 * Expects String values for USERNAME, PASSWORD and DOMAINNAME and Long values for
	 * REPORTCONFIGID, CATID, ORGID and INPUTID; a value of another type fails the cast here.
	 * Starting the thread is the last step.
	 */
	public AgeOfMessageListener(Properties props)
	{
		this.userName = (String)props.get("USERNAME");
		this.password = (String)props.get("PASSWORD");
		this.domainName = (String)props.get("DOMAINNAME");
		this.isCompleted=false;
		this.reportConfigId = (Long)props.get("REPORTCONFIGID");
		this.catId = (Long)props.get("CATID");
		this.orgId = (Long)props.get("ORGID");
		this.inputId=(Long)props.get("INPUTID");
		this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxEmailMailboxIdMap();
		this.start();

	}	
	
	@Override
	public void updateData(final Object data)
	{
	}

	@Override
	public boolean isCompleted()
	{
		return this.isCompleted;
	}
	
	@Override
	public String getDependencyType()
	{
		// Depends on providerInfo, which run sets per server; before the first server it is null,
		// and afterwards it reflects the last server processed.
		return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
	}
	
	@Override
	public void run() {
	       
        	try
        	{        		
        		
			EmpUtil.log(2,"AgeOfMessageListener::run() AgeOfMessage Queue Registered: Reg ID ");
			Hashtable< String , Object > inputParams = new Hashtable< String , Object >();
			inputParams.put("DOMAIN_NAME", this.domainName);
			Properties credentials = new Properties();
              
	        	// Credentials are added only when a user name is given; otherwise the CREDENTIALS
	        	// entry is an empty Properties.
	        	if(this.userName!=null){
	        		inputParams.put("USER_NAME", this.userName);
		            inputParams.put("PASSWORD", this.password);
	   	            String mailboxUPN = CustomReport.getmailboxupn(userName , orgId , domainName);
			    credentials.put("USER_NAME", this.userName);
			    credentials.put("DOMAIN_NAME", this.domainName);
			    credentials.put("PASSWORD", this.password);
			    credentials.put("MAILBOX_UPN", mailboxUPN);
			}
			inputParams.put("CREDENTIALS", credentials);
	        	inputParams.put("ORG_ID", this.orgId);
	        	inputParams.put("CATEGORY_ID", this.catId);
	        	inputParams.put("REPORT_CONFIG_ID", this.reportConfigId);
	        	// Resolves the input data id from inputId with the fixed argument 9; the same id
	        	// then drives the mailbox list, dates and folder text below.
	        	Long inputDataId = AuditCategoryHandler.getinputdataid(this.inputId, 9L);
			inputParams.put("INPUT_DATA_ID", inputDataId);
	        	ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId); //get the list of mailbox ids
	        	// String form of the full mailbox list, used only to build the server map; each
	        	// server later gets a string of its own mailboxes.
	        	String dataSources = StringUtil.getString(mailboxIDs);
	        	
	        	//get the start date and end date
	    		Hashtable<String,String> dates = new Hashtable<String, String>();
	    		dates = CustomReport.getstartenddate(inputDataId,"All");
	    		String startdate = dates.get("START_DATE");
	    		String enddate = dates.get("END_DATE");
	    		// Dates are passed on only when neither is "All"; if one side is "All", no date
	    		// range is sent at all.
	    		if (!(startdate.equalsIgnoreCase("All")) && !(enddate.equalsIgnoreCase("All"))){
	    		inputParams.put("START_DATE", startdate);
	    		inputParams.put("END_DATE", enddate);
	    		}
	    	
	    		String folderString = CustomReport.getTextInputs(inputDataId); 	
		    		
	        	// The folder filter is skipped when the text is null, empty or "All Folders
	        	// Selected". A leading comma is dropped before splitting, so ",Inbox,Sent" becomes
	        	// ["Inbox", "Sent"].
	        	if (folderString!=null && (!(folderString.equals("")) && !(folderString.equalsIgnoreCase("All Folders Selected")))) {
	    			if (folderString.startsWith(",")) folderString = folderString.substring(1);
	    	    	String[] folderArray = folderString.split(",");
	    	    	inputParams.put("FOLDER_ARRAY", folderArray);
	    		}
	        
	        	// The name is "AgeOfMessage" followed by catId and then reportConfigId, so catId 4
	        	// and reportConfigId 12 give AgeOfMessage412. Its rows are deleted first so the
	        	// table holds only this run's results.
	        	String tableName = "AgeOfMessage"+catId+reportConfigId;
	        	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	        	queryGenerator.executeQuery("DELETE FROM "+tableName, true);
	        	HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
	        	serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources,this.orgId);
	        	Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
	        	// inputParams is reused across servers; server-specific keys are overwritten on
	        	// each pass, while keys such as FOLDER_ARRAY and the dates persist.
	        	while(serverIDsIterator.hasNext()) {	
	        		this.serverID = serverIDsIterator.next();
	        		this.serverVersion = ExchangeServerUtil.getServerVersion(this.serverID);
	        		this.serverDN = ExchangeServerUtil.getServerDN(this.serverID);
	        		ArrayList<Long> mbxIDs = serverSourcesMap.get(this.serverID);
				inputParams.put("SERVER_ID", this.serverID);  	 
				inputParams.put("SERVER_VERSION", this.serverVersion);
				inputParams.put("SERVER_DN", this.serverDN);
				 dataSources = StringUtil.getString(mbxIDs);
				inputParams.put("dataSources", dataSources);
				EmpUtil.log(Level.INFO,"AgeOfMessageListener::getAgeOfMessage() - Number of mailboxes initially:"+mbxIDs.size());
				// Provider lookup is keyed by the fixed provider name, this server's version and
				// its id.
				this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",this.serverVersion,this.serverID,ProviderType.SERVER);
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
			
				// With no provider listed, nothing is collected for this server; instead the MAPI
				// dependency status and the MAPI provider's id are recorded, with true as the
				// collected flag.
				if(providerList.isEmpty())
				{
					EmpUtil.log(2,"AgeOfMessageListener - providerList is null");
					final MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI", this.orgId, Integer.valueOf(1), "MAPI", "2003_64_BIT", "-1", this.userName, this.domainName);
					DataProviderManager.getInstance().updateProvider(this.providerInfo, mapiDataProvider.getProviderID(), true);
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", this.orgId, true);
				}
				else 
				{
					EmpUtil.log(2,"AgeOfMessageListener:providerList-"+providerList.toString());
					Iterator iterator = providerList.iterator();
					while(iterator.hasNext())
					{
						iDataProvider = (IDataProvider) iterator.next();
						EmpUtil.log(2,"AgeOfMessageListener::providerName->"+this.getDependencyType());
						// Each provider's result is recorded; the first success stops further
						// attempts for this server, and a failure moves on to the next provider.
						boolean dataCollected = iDataProvider.getAgeOfMessage(inputParams);
						DataProviderManager.getInstance().updateProvider(this.providerInfo, iDataProvider.getProviderID(), dataCollected);
						if(dataCollected){
							EmpUtil.log(2,"AgeOfMessageListener::datacollected true. Breaking loop");
							break;
						}
					}
				}
	        	} //while
			EmpUtil.log(2,"AgeOfMessageListener::run() ends");
		}	
	 	catch(Exception ex)
	 	{
	 		ex.printStackTrace();			
	    }
	    finally
	    {
	    	// Set in finally so that callers polling isCompleted see the run end even after an
	    	// exception.
	    	this.isCompleted = true;
	    }
	}
}
