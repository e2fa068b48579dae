/*
 * Gathers send-as permissions for a given set of distribution groups on its own thread. The
 * constructor registers with the QueueFactory under "DistributionList" and starts the thread. run
 * tries each Exchange server of the org and, for each server, the data providers that
 * DataProviderManager offers, stopping at the first provider that reports success. This listener
 * is passed as CALLBACK_OBJ, and updateData hands each result to MailboxPermissionHandler for the
 * DistributionGroups table. run then waits for the queue, deregisters and sets isCompleted, even
 * after an error.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionListPermissionListener extends Thread implements PowerShellNativeListener
{
	
	private  String[] distributionGroupIdArray=null;
	private  String[] distributionGroupDnArray=null;
	private Long serverID=0L;
	private Long orgID=0L;
    private volatile boolean isCompleted = false;
    private String dataCollectingFrom = null;
    private String functionName;
    private Long registrationId;
    private QueueFactory qf=null;
    private String serverVersion;
    private String domainName;
    private String userName;
    private String password;
    private String tabName;
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    long totalTaskCount;
    long completedTaskCount =0;
    /**
     * Registers with the distribution list queue and starts the gathering thread.
     * 
     * @param distributionGroupDnArray
     * @param distributionGroupIdArray
     * @param orgId
     * @param credentialInputsMap
     * @param tabName
     * 
     */
    public DistributionListPermissionListener(String[] distributionGroupDnArray, String[] distributionGroupIdArray, Long orgId,
    										Hashtable credentialInputsMap, String tabName) 
    {
    	this.distributionGroupIdArray = distributionGroupIdArray;
    	this.distributionGroupDnArray = distributionGroupDnArray;
    	isCompleted = false;
    	orgID = orgId;
    	domainName = (String)credentialInputsMap.get("domainName");
    	userName = (String)credentialInputsMap.get("userName");
	    password = (String)credentialInputsMap.get("password");
	    this.tabName = tabName;
	    qf = QueueFactory.getInstance();
	    // Registration happens before start(), so run can rely on registrationId from its first
	    // step.
	    registrationId=qf.registerForUpdation("DistributionList");
	    start();
    }
    /**
     * Stores the send-as permission result for a distribution group.
     * @param guid
     * @param result
     * @param from
     */
    public void updateData(Object guid,Object result,Object from)
	{
    	// Exceptions are printed and not rethrown, so the caller sees no failure for a single
    	// group.
    	try{
			MailboxPermissionHandler.populateSendAsProperty(result,guid.toString(),"DistributionGroups","DIST_GUID", orgID, from.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    public String getDependencyType(){
		// Uses whichever ProviderInfo run built last; before run assigns it, providerInfo is null.
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}

    public boolean isCompleted()
    {
    	return this.isCompleted;
    }   
    /**
	 * @return data getting from
	 */
	public String getDataCollectingFrom()
	{
		return dataCollectingFrom;
	}

    /**
     * Method used to provide thread start functionality
     */
    public void run()
    {
    	boolean dataCollected=false;
    	try
		{
    		logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - DistributionGroupPermissonListener Method Begin...");
    		// Built before the server loop with serverVersion null and serverID 0, so
    		// getDependencyType has a value even when the org has no servers.
    		providerInfo = new ProviderInfo("Mailbox_Permission",serverVersion, serverID, ProviderType.SERVER);
    		Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
    		inputParams.put("DOMAIN_NAME", domainName);
    		// Credentials are added only when a user name is present; Hashtable.put rejects null
    		// values.
    		if(userName != null){
	    		inputParams.put("USER_NAME", userName);
	    		inputParams.put("PASSWORD", password);
			}
    		inputParams.put("ORG_ID", orgID);
    		inputParams.put("CALLBACK_OBJ", this);
    		inputParams.put("mailboxIdArray", distributionGroupIdArray);
    		inputParams.put("mailboxDnArray", distributionGroupDnArray);
    		inputParams.put("GATHERING_TYPE", "DistributionGroup SendAs Permission");
    		inputParams.put("TAB_NAME", tabName);
    		totalTaskCount = distributionGroupIdArray.length;
    		// Maps each Exchange server ID to its version; for example, 15.0f becomes the string
    		// "15.0" below.
    		Map<Long, Float> servers = ExchangeServerUtil.getServers((Criteria)null, orgID, null);
    		Iterator<Long> serversIDs = servers.keySet().iterator();
    		while(serversIDs.hasNext()){
    			serverID = serversIDs.next();
    			serverVersion = servers.get(serverID).toString();
    			inputParams.put("SERVER_ID", serverID);
        		inputParams.put("SERVER_VERSION", serverVersion);
        		providerInfo = new ProviderInfo("Mailbox_Permission",serverVersion, serverID, ProviderType.SERVER);
        		inputParams.put("CLIENT_NAME", providerInfo.getClientName());
    			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
    	    	// When no provider exists for this server, a NEED_32BIT_EXE status is recorded
    	    	// through the EMC dependency handler, and the empty loop below moves on to the
    	    	// next server.
    	    	if(providerList.size() < 1){
    	    		HashMap<String , String> inputs = new HashMap<String, String>();
    	    		inputs.put("orgId",orgID.toString() );
    	    		inputs.put("moduleName","NEED_32BIT_EXE" );
    	    		inputs.put("apiName","NEED_32BIT_EXE_API" );
    	    		inputs.put("errorCode","-1");
    	    		inputs.put("status","1");
    	    		inputs.put("userName",userName);
    	    		inputs.put("domainName",domainName);
    	    		inputs.put("serverId",serverID.toString());
    	    		DependencyChecker.getInstance().getHandler("EMC", null).updateStatus(inputs);
    	    	}
    			Iterator iterator = providerList.iterator();
				while(iterator.hasNext()){
					iDataProvider = (IDataProvider)iterator.next();
					// Each provider's outcome is recorded with DataProviderManager; the first true
					// result ends both the provider loop and the server loop.
					dataCollected = iDataProvider.getSendAsProperty(inputParams);
					DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(), dataCollected, null);
					if(dataCollected){
						break;
					}
				}
				if(dataCollected){
					break;
				}
    		}
    		// Waits in 100 ms steps until the queue reports this registration complete.
    		while(!qf.isCompleted(registrationId))
			{
				Thread.sleep(100);
			}	
			qf.deRegister(registrationId);
			logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - DistributionGroupPermissonListener Method End...");
    	}catch(Exception e)
		{
			e.printStackTrace();
			qf.deRegister(registrationId);
		}finally
		{
			// Set in finally so watchers stop waiting whether gathering succeeded or failed.
			isCompleted = true;
		}
	
    }
}
