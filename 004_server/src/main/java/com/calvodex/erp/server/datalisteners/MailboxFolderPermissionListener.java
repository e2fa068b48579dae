/*
 * Collects mailbox folder permission data for one organisation on its own thread and feeds it to a
 * queue that dumps rows into a per-report table. The constructor reads credentials and report
 * identifiers, then starts the thread. run registers with the queue, groups the selected mailboxes
 * by server, and tries the data providers for each server until one succeeds, passing this
 * listener as CALLBACK_OBJ. updateData clears the target table on its first call, formats each
 * batch and queues it. run then waits for the queue to drain, deregisters, and sets the flag that
 * isCompleted reports.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MailboxFolderPermissionListener extends Thread implements NativeListener {
    private QueueFactory qf = null;
    private Long mailboxfolderpermissionRegID;
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    /**
     * Volatile because it is set by this thread and read through isCompleted from other threads.
     */
    private volatile boolean isCompleted;
    /**
     * Holds the provider currently being tried; updateData formats incoming batches with whichever
     * provider is assigned here at that moment.
     */
    private IDataProvider iDataProvider;
    private Long orgId;
    private ProviderInfo providerInfo;
    private Long reportConfId;
    private Long categoryId;
    private Persistence persistence;
    /**
     * Makes the table delete in updateData happen on the first batch only, so later batches add to
     * the fresh table instead of wiping it.
     */
    private boolean isOldDatadeleted = false;

    /**
     * Every field is assigned before start(), so run sees them set; if the Persistence lookup
     * fails, the error is printed and the thread still starts.
     */
    public MailboxFolderPermissionListener(Properties props) {
        this.qf = QueueFactory.getInstance();
        this.userName = (String)props.get("USERNAME");
        this.password = (String)props.get("PASSWORD");
        this.domainName = (String)props.get("DOMAINNAME");
        this.reportConfId = (Long)props.get("REPORTCONFIGID");
        this.categoryId = (Long)props.get("CATID");
        this.orgId = (Long)props.get("ORGID");
        this.isCompleted = false;
        try {
            this.persistence = (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.start();
    }

    @Override
    public String getDependencyType() {
        // providerInfo stays null until run assigns it, so a call made before then passes null to
        // the manager.
        return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run() {
        try {
            // For an orgId of 5 the thread is named MailboxFolderPermissionListener_5.
            this.setName(this.getClass().getSimpleName()+"_"+this.orgId);
            EmpUtil.log(2, "MailboxFolderPermissionListener : run() starts");
            this.mailboxfolderpermissionRegID = this.qf.registerForUpdation("MailboxFolderPermission");
            EmpUtil.log(2, "MailboxFolderPermissionListener : run() MailboxFolderPermission Queue Registered: Reg ID " + this.mailboxfolderpermissionRegID);
            // The dump target and columns are registered before any provider runs, so the queue
            // knows where batches go before updateData is first called.
            this.qf.queuePreInvoke(getMailboxFolderPermissionPreInvokeDetails(), this.mailboxfolderpermissionRegID);
            boolean dataCollected = false;
            Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", this.domainName);
            // Credentials are put in only when a user name was supplied; otherwise the USER_NAME
            // and PASSWORD keys are absent.
            if(userName != null) {
            	inputParams.put("USER_NAME", this.userName);
                inputParams.put("PASSWORD", this.password);
            }
            inputParams.put("ORG_ID", this.orgId);
            inputParams.put("CALLBACK_OBJ", this);
            Long inputID= AuditCategoryHandler.getinputid(reportConfId);
			Long inputDataId= AuditCategoryHandler.getinputdataid(inputID,9L);
			ArrayList<String> mailboxIDs = new ArrayList<String>();
			Table mbxinput = Table.getTable("MailboxInputs");
			SelectQuery sqdata = new SelectQueryImpl(mbxinput);
			sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "INPUT_DATA_ID"));
        	sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "MAILBOX_ID"));
        	// Every MailboxInputs row is loaded, and the rows are then filtered in memory by the
        	// input data ID of type 9.
        	DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
        	Criteria cr = new Criteria(Column.getColumn("MailboxInputs", "INPUT_DATA_ID"), inputDataId,QueryConstants.EQUAL);
        	Iterator<Row> configItor = mbxDO.getRows("MailboxInputs", cr);
    		while (configItor.hasNext()) {
    			Row configRow = configItor.next();
    			mailboxIDs.add(configRow.get("MAILBOX_ID").toString());
    		}
    		String dataSources = "";
        	// Joins the IDs with commas, so 12, 40 and 7 give "12,40,7"; with no mailboxes the
        	// string stays empty.
        	if(mailboxIDs.size()!=0){
        		for (Iterator<String> iterator = mailboxIDs.iterator(); iterator.hasNext();) {
        			dataSources+=iterator.next();
        			if(iterator.hasNext()){
        				dataSources+=",";
        			}
        		}
        	}
			// Input data of type 13 is preferred for the providers, and type 9 is used when no
			// type 13 entry exists.
			inputDataId= AuditCategoryHandler.getinputdataid(inputID,13L);
			if( inputDataId==null ){
				inputDataId= AuditCategoryHandler.getinputdataid(inputID,9L);
			}
			inputParams.put("INPUT_DATA_ID", inputDataId);
			HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
			// Maps each server ID to the IDs of the selected mailboxes it hosts; every key drives
			// one pass of the loop below.
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
        	Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
        	EmpUtil.log(1,"MailboxFolderPermissionListener, serverSourcesMap is "+serverSourcesMap.toString());
        	while(serverIDsIterator.hasNext()) {
                serverID = serverIDsIterator.next();
        		serverVersion = ExchangeServerUtil.getServerVersion(serverID);
        		ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID); 
                // The same inputParams table is reused for every server, so these keys are
                // overwritten on each pass.
                inputParams.put("SERVER_ID",   serverID);
                inputParams.put("SERVER_VERSION",serverVersion);
                inputParams.put("MAILBOX_ID_LIST",mbxIDs);
                providerInfo = new ProviderInfo("Mailbox_Folder_Permission", serverVersion, serverID, ProviderType.SERVER);
                // When the organisation has no server whose version starts with 14. or 15., a
                // NoConnectionServer status is sent to the POWERSHELL handler and this server is
                // skipped.
                if(!ExchangeServerUtil.isServerVersionExist(this.orgId, "14.") && !ExchangeServerUtil.isServerVersionExist(this.orgId, "15.")){
					HashMap<String,String> inputs =new HashMap<String, String>();
					String moduleName="MailboxFolderPermission";
					String apiName="NoConnectionServer";
					String errorCode="-1";
					inputs.put("orgId",orgId.toString());
					inputs.put("moduleName",moduleName);
					inputs.put("apiName",apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					inputs.put("serverId", serverID.toString());
					DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
					continue;
                }
                else if(!ExchangeServerUtil.isServerVersionExist(this.orgId, "14.") && serverVersion.startsWith("8.")){
                	HashMap<String,String> inputs =new HashMap<String, String>();
					String moduleName="MailboxFolderPermission";
					String apiName="NoConnectionServer";
					String errorCode="-1";
					inputs.put("orgId",orgId.toString());
					inputs.put("moduleName",moduleName);
					inputs.put("apiName",apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					inputs.put("serverId", serverID.toString());
					DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
					continue;
                }
                // Providers are tried in list order, each result is reported to the manager, and
                // the loop stops at the first provider that reports data collected.
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo, null);
                Iterator iterator = providerList.iterator();
                while(iterator.hasNext()) {
                	this.iDataProvider = (IDataProvider)iterator.next();
                	dataCollected = this.iDataProvider.getMailboxFolderPermission(inputParams);
                	DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected, null);
                	if(dataCollected) {
                		break;
                	}
                }
            }
            // Gives getDependencyType a non-null providerInfo even when the server map was empty
            // and the loop never ran.
            if(this.providerInfo == null) {
				this.providerInfo = new ProviderInfo("Mailbox_Folder_Permission", ProviderType.SERVER);
			}
            // Wait until the queue has processed all collected data before deregistering
            while(true) {
                // Checks every 100 ms with no timeout, so run ends only once the queue says this
                // registration is done.
                if(!this.qf.isCompleted(this.mailboxfolderpermissionRegID)) {
                    Thread.sleep(100L);
                    continue;
                }
                this.qf.deRegister(this.mailboxfolderpermissionRegID);
                break;
            }
            EmpUtil.log(2, "MailboxFolderPermissionListener : run() ends");
        } catch (Exception ex) {
            // The failure path calls queuePostInvoke before deregistering; the normal path only
            // deregisters.
            this.qf.queuePostInvoke(this.mailboxfolderpermissionRegID);
            this.qf.deRegister(this.mailboxfolderpermissionRegID);
            ex.printStackTrace();
        }finally{
        	// Set on success and on failure alike, so isCompleted turns true whichever way run
        	// ends.
        	this.isCompleted = true;
        }
    }

    private Hashtable getMailboxFolderPermissionPreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        try {
            EmpUtil.log(2, "MailboxFolderPermissionListener : getMailboxFolderPermissionPreInvokeDetails() starts");
            Hashtable mailboxFolderPermission = new Hashtable();
            Hashtable targetTableDetails = new Hashtable();
            // The table name joins the category and report IDs, e.g. category 3 and report 21 give
            // FolderPermissions321, the same table updateData clears.
            targetTableDetails.put("TableName", "FolderPermissions"+this.categoryId+this.reportConfId);
            mailboxFolderPermission.put("TargetTableDetails",targetTableDetails);
            // The column list gives the dump its columns in this order.
            String pfColumns[] = {"UNIQUE_ID","FOLDER_NAME","MAILBOX_ID","USER_MAILBOXFOLDERPERMISSION","ACCESS_RIGHTS"};
            mailboxFolderPermission.put("Columns", Arrays.asList(pfColumns));
            retVal.put("FileDump", mailboxFolderPermission);
            EmpUtil.log(2, "MailboxFolderPermissionListener : getMailboxFolderPermissionPreInvokeDetails() ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    @Override
    public void updateData(Object data) {
        try {
            // The first batch deletes every existing row of the report table before anything new
            // is queued.
            if(!this.isOldDatadeleted){
                this.isOldDatadeleted = true;
                EmpUtil.log(2,"MailboxFolderPermissionListener::run() Going to delete data from MailboxFolderPermission"+this.categoryId+this.reportConfId);
                String deleteQuery="delete from FolderPermissions"+this.categoryId+this.reportConfId;
                DBUtil.executeQuery(deleteQuery, true);
           }
            Hashtable prop = (Hashtable)data;
            // Formatting uses the provider assigned in run at the time of the call, so batches
            // follow whichever provider is currently being tried.
            this.iDataProvider.formatData(prop);
            // Each batch is tagged with the queue registration and the organisation before it is
            // queued under that registration.
            prop.put("registrationId", this.mailboxfolderpermissionRegID);
            prop.put("orgId_mbfp", this.orgId);
            Object obj = prop;
            this.qf.updateData(this.mailboxfolderpermissionRegID, obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public boolean isCompleted() {
		return this.isCompleted;
	}
}
