/*
 * Runs a thread, started by the constructor, that collects mailbox response times for the
 * mailboxes of one report input. run builds a parameter table from the constructor properties and
 * the report's date range. It groups the selected mailbox IDs by Exchange server and, for each
 * server, asks DataProviderManager for the Mailbox_Mapi_Ews providers that match that server's
 * version. Providers are tried in list order until one reports data collected, and each outcome is
 * recorded with updateProvider. The providerInfo left from the last server is what
 * getDependencyType reports, and isCompleted is set in finally so pollers see completion even
 * after a failure.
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
import java.util.Properties;
import java.util.logging.Level;

public class MailResTimeListener extends Thread implements NativeListener {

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
	/**
	 * Hold the last provider tried and its lookup key; getDependencyType reads providerInfo, which
	 * stays null until run sets it.
	 */
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	private Long inputID;

	public MailResTimeListener(Properties props)
	{
		userName = (String)props.get("USERNAME");
		password = (String)props.get("PASSWORD");
		domainName = (String)props.get("DOMAINNAME");
		isCompleted = false;
		reportConfigId= (Long) props.get("REPORTCONFIGID");
		catId= (Long) props.get("CATID");
		orgId=(Long) props.get("ORGID");
		inputID=(Long) props.get("INPUTID");
		this.start();
	}

	public void updateData(Object data)
	{

	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	@Override
	public String getDependencyType() {
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}

	public void run() 
	{
		try
		{
			setName(getClass().getSimpleName() + "_" + orgId);
			EmpUtil.log(2,"MailResTimeListener::run() Started..");
			Hashtable inputParams = new Hashtable();
			inputParams.put("DOMAIN_NAME", domainName);
			// Credentials are added only when a user name was given; otherwise they are left out.
			if (userName != null) {
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			String dataSources = null;

			inputParams.put("ORG_ID",orgId);
			inputParams.put("CATEGORY_ID", catId);
			inputParams.put("REPORT_CONFIG_ID", reportConfigId);

			Long inputDataId  = AuditCategoryHandler.getinputdataid(inputID, 9L);


			inputParams.put("INPUT_DATA_ID", inputDataId);
			Hashtable<String,String> dates = new Hashtable<String, String>() ;
			dates=CustomReport.getstartenddate(inputDataId,"All");
			String startdate = dates.get("START_DATE");
			String enddate = dates.get("END_DATE");
			// The range is passed only when neither bound is "All", so an unbounded report sends
			// no dates.
			if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")){
				inputParams.put("START_DATE", startdate);
				inputParams.put("END_DATE", enddate);
			}

			ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);	
			dataSources = StringUtil.getString(mailboxIDs);

			HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources,orgId);

			// inputParams is reused across servers, and the server keys and dataSources are
			// overwritten on each pass.
			Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
			while(serverIDsIterator.hasNext())
			{
				serverID = (Long)serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = ExchangeServerUtil.getServerDN(serverID);

				ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
				inputParams.put("SERVER_ID", (Long)serverID);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("SERVER_DN", serverDN);
				// Narrows dataSources to the mailboxes on this server only.
				dataSources = StringUtil.getString(mbxIDs);
				inputParams.put("dataSources", dataSources);

				EmpUtil.log(Level.INFO,"MailResTimeListener::getMailRespTime() - Number of mailboxes initially:" + mbxIDs.size());

				//get mailbox response time provider
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,serverID,ProviderType.SERVER);
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo,null);
				// With no provider found, the MAPI provider is recorded as successful for this key
				// and the dependency marked collected once. The server is then skipped without
				// collecting.
				if (providerList.isEmpty()) {
					EmpUtil.log(2,"MailResTimeListener - providerList is null");
					MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI",orgId,1,"MAPI","2003_64_BIT","-1",userName,domainName);
					DataProviderManager.getInstance().updateProvider(providerInfo,mapiDataProvider.getProviderID(),true,null);
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI",orgId,true);
					continue;
				}
				EmpUtil.log(2,"MailResTimeListener:providerList-"+providerList.toString());
				// Each provider's result is recorded before the check, so a failed attempt is
				// stored too and the next one is tried.
				for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
					iDataProvider = (IDataProvider) iterator.next();
					EmpUtil.log(2,"MailResTimeListener:providerName->" +this.getDependencyType());
					boolean dataCollected = iDataProvider.getMailRespTime(inputParams);

					DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(),dataCollected,null);
					if (dataCollected) {
						EmpUtil.log(2,"MailResTimeListener::datacollected true. Breaking loop");
						break;
					}
				}
			}

			// providerInfo is still null when no server was found, so this sets a default key for
			// getDependencyType.
			if(providerInfo == null)
			{
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",ProviderType.SERVER);
			}

			EmpUtil.log(2,"MailResTimeListener::run() ends..");
		}

		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			isCompleted = true;
		}
	}
}
