/*
 * Gathers mailbox permissions for a given set of mailboxes on one server, on a thread the
 * constructor starts. The constructor opens a "MailboxPermission" queue registration before the
 * thread starts. run builds the provider input, including both mailbox arrays and this object as
 * callback, and tries the server's providers in order until one reports success. Each result
 * arrives through the three-argument updateData; its first call deletes the server's stored
 * permissions, and every call converts the result into permission rows and queues them. run waits
 * for the queue to drain and deregisters; finally sets isCompleted whether or not gathering
 * succeeded.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listening to POWER SHELL gathering of Mailbox Permissions
 */
public class MBXPermissionDataListener extends Thread implements PowerShellNativeListener {

    /**
     * Both arrays are passed to providers unchanged. The ID array's length sets totalTaskCount.
     */
    private String[] mailboxEmailArray = null;
    private String[] mailboxIdArray = null;

    private Long serverID = 0l;
    private Long orgID = 0l;
    private boolean isCompleted = false;
    /**
     * Ensures the server's stored permissions are deleted only once, on the first result, so later
     * results add to the fresh set.
     */
    private boolean isServerDataDeleted = false;

    /**
     * Records the source reported by the first result only; it stays null until a result arrives.
     */
    private String dataCollectingFrom = null;
    private String functionName;
    private Long registrationId;
    private QueueFactory qf = null;
    private String serverVersion;
    private String domainName;
    private String userName;
    private String password;
    private String tabName;
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    /**
     * Set in run to the number of mailbox IDs.
     */
    long totalTaskCount;
    long completedTaskCount = 0;
    
	/**
	 * This Method Prepare the Data to update using PowerShell Then get the Data from the PowerShell and update the same into Product
	 * @param mailboxemailArray - Mailbox Email Array
	 * @param mailboxidArray - Mailbox Id
	 * @param serverID - Server Id
	 * @param credentialInputsMap - credentials
	 * @param tabName -  tabname
	 */
    public MBXPermissionDataListener(String[] mailboxemailArray, String[] mailboxidArray, Long serverID, Hashtable credentialInputsMap, String tabName) {
        this.mailboxEmailArray = mailboxemailArray;
        this.mailboxIdArray = mailboxidArray;
        this.serverID = serverID;
        this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
        this.isCompleted = false;
		// The "orgID" entry must be a decimal String. Otherwise parsing fails here, before the
		// thread starts.
		this.orgID = Long.parseLong((String)credentialInputsMap.get("orgID"));
		this.domainName = (String)credentialInputsMap.get("domainName");
	    this.userName = (String)credentialInputsMap.get("userName");
	   	this.password = (String)credentialInputsMap.get("password");
	   	this.tabName = tabName;
	   	qf = QueueFactory.getInstance();
	   	// Registered before start, so registrationId is ready for both run and any updateData
	   	// callback.
	   	this.registrationId = qf.registerForUpdation("MailboxPermission");
	    this.start();
    }

    /**
     * This method will acts as a Thread run method which gather the mailbox permission details
     */
    @Override
    public void run() {
    	try{
    		logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - MBXPermissionDataListener Method Begin...");
	    	providerInfo=new ProviderInfo("Mailbox_Permission",serverVersion,serverID,ProviderType.SERVER);
	    	Hashtable<String, Object> inputParams = new Hashtable<>();
			inputParams.put("SERVER_ID", serverID);
			inputParams.put("DOMAIN_NAME", domainName);
			if(userName != null){
				inputParams.put("USER_NAME",userName);
				inputParams.put("PASSWORD",password);
			}
			inputParams.put("ORG_ID",orgID);
			inputParams.put("CALLBACK_OBJ",this);
			inputParams.put("SERVER_VERSION",serverVersion);
			inputParams.put("mailboxEmailArray",mailboxEmailArray);
			inputParams.put("mailboxIdArray",mailboxIdArray);
			inputParams.put("CLIENT_NAME",providerInfo.getClientName());
			inputParams.put("TAB_NAME",tabName);
			totalTaskCount = mailboxIdArray.length;
			
			
			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
			// With no provider for this server, the "EMC" dependency handler gets a NEED_32BIT_EXE
			// status. The loop below then does nothing, and run only waits and deregisters.
			if(providerList.size()<1){
				HashMap<String,String> inputs = new HashMap<String,String>(); 
    			inputs.put("orgId", orgID.toString());
    			inputs.put("moduleName", "NEED_32BIT_EXE");
    			inputs.put("apiName", "NEED_32BIT_EXE_API");
    			inputs.put("errorCode", "-1" );
    			inputs.put("status", "1");
    			inputs.put("userName", userName);
    			inputs.put("domainName", domainName);
    			inputs.put("serverId", serverID.toString());
    			DependencyChecker.getInstance().getHandler("EMC").updateStatus(inputs);
			}
			// Each provider's outcome is recorded with DataProviderManager. The first one
			// returning true ends the loop.
			for(Iterator i = providerList.iterator(); i.hasNext();)
			{
				iDataProvider =(IDataProvider) i.next();
			    boolean dataCollected=iDataProvider.getMailboxPermission(inputParams);
			    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(),dataCollected);
			    if(dataCollected) {
			    	
			    	break;
			    	}
		   }

			// Polls every 100 ms until the queue reports the registration processed.
			while (!qf.isCompleted(registrationId)){
				Thread.sleep(100);
			}
			qf.deRegister(registrationId);
			logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - MBXPermissionDataListener Method End...");
    	}catch (Exception e) {
			e.printStackTrace();
			try {
				// Deregisters on failure as well, with its own catch so that isCompleted is still
				// set.
				qf.deRegister(registrationId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}finally{
			isCompleted = true;
		}
    }
    
    /**
     * This method used for upadte the Data retrieved from PowerShell to product 
     */
    @Override
    public void updateData(Object mailboxId, Object result, Object from) {
        try {
            if (!isServerDataDeleted) {
                // Clears this server's existing permissions before the first rows are queued.
                MailboxPermUtil.deleteMailboxPermission(serverID);
                isServerDataDeleted = true;
                dataCollectingFrom = from.toString();
            }
                // The mailbox ID is parsed from its string form. A non-numeric ID or a conversion
                // error is caught below, and that result is dropped.
                ArrayList mbxermissionStringList = MailboxPermissionHandler.populateMailboxPermission(result, Long.parseLong(mailboxId.toString()), serverID,orgID, from.toString());
                qf.updateData(registrationId, mbxermissionStringList);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public String getDependencyType() {
    	// Relies on providerInfo, which run assigns at its start.
    	return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }
    
    /**
	 * Method to get Gathering status
	 */
    public boolean isCompleted() {
        return isCompleted;
    }


    /**
     * Null until the first updateData call records its source.
     */
    public String getDataCollectingFrom() {
        return dataCollectingFrom;
    }
}
