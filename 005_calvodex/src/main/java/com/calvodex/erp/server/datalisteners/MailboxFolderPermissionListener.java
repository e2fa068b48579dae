/*
 * Collects mailbox folder permissions for one report configuration on a thread the constructor
 * starts, and routes the resulting rows through a QueueFactory registration. run() registers with
 * the queue and announces a file-dump target table and its columns. It then reads the report's
 * selected mailbox ids, groups them by server, and on each server lets data providers try in turn
 * until one succeeds. Providers hand rows back through updateData, because the listener passes
 * itself as CALLBACK_OBJ; updateData formats each row with the current provider and forwards it to
 * the queue under the registration id. run() then waits for the queue to finish before
 * deregistering, and isCompleted becomes true either way.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MailboxFolderPermissionListener extends Thread implements NativeListener  {
	private QueueFactory qf = null;
	/**
	 * Set at the start of run(); updateData and both cleanup paths need it, so callbacks are only
	 * valid after registration.
	 */
	private Long mailboxfolderpermissionRegID;
	private Long serverID;
	private String userName;
	private String password;
	private String domainName;
	private String serverVersion;
	/**
	 * Volatile because this thread sets it while other threads poll isCompleted().
	 */
	private volatile boolean isCompleted;
	/**
	 * Holds the provider currently collecting; updateData formats incoming rows with it, so rows
	 * must arrive while that provider's call is running.
	 */
	private IDataProvider iDataProvider;
	private Long orgId;
	private ProviderInfo providerInfo;
	private Long reportConfId;
	private Long categoryId;
	private Persistence persistence;

	public MailboxFolderPermissionListener(Properties props) {
		qf = QueueFactory.getInstance();
		userName = (String)props.get("USERNAME");
        password = (String)props.get("PASSWORD");
        domainName = (String)props.get("DOMAINNAME");
        reportConfId = (Long)props.get("REPORTCONFIGID");
        categoryId = (Long)props.get("CATID");
        orgId = (Long)props.get("ORGID");
        isCompleted = false;
        try {
        	persistence = (Persistence)BeanUtil.lookup("Persistence");
        }catch (Exception e) {
			e.printStackTrace();
		}
        start();
	}
	
	@Override
    public String getDependencyType() {
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}
	
	@Override
	public void run()
	{  
			try{
				EmpUtil.log(2, "MailboxFolderPermissionListener : run() starts");
				// Registration must come first, because the pre-invoke call and every updateData
				// call are keyed by this id.
				mailboxfolderpermissionRegID = qf.registerForUpdation("MailboxFolderPermission");
				EmpUtil.log(2, "MailboxFolderPermissionListener : run() MailboxFolderPermission Queue Registered: Reg ID "+mailboxfolderpermissionRegID);
				
				// Tells the queue which table and columns the rows will fill before any provider
				// can push data.
				qf.queuePreInvoke(getMailboxFolderPermissionPreInvokeDetails(),mailboxfolderpermissionRegID);

				boolean dataCollected = false;

				Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
				inputParams.put("DOMAIN_NAME",domainName);
				if(userName != null){
					inputParams.put("USER_NAME", userName);
					inputParams.put("PASSWORD", password);
				}
				inputParams.put("ORG_ID",orgId);
				// Providers call back into updateData with rows through this reference.
				inputParams.put("CALLBACK_OBJ",this);
				Long inputID = AuditCategoryHandler.getinputid(reportConfId);
	       	    Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
	            
	       	    ArrayList<String> mailboxIDs = new ArrayList<String>();
				Table mbxinput = Table.getTable("MailboxInputs");
				SelectQuery sqdata = new SelectQueryImpl(mbxinput);
				sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "INPUT_DATA_ID"));
				sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "MAILBOX_ID"));
				DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
				Criteria cr = new Criteria(Column.getColumn("MailboxInputs","INPUT_DATA_ID"),inputDataId, 0);
		        // All MailboxInputs rows are loaded, then narrowed in memory by the Criteria on
		        // INPUT_DATA_ID.
		        Iterator<Row> configItor = mbxDO.getRows("MailboxInputs",cr);

	            while (configItor.hasNext()) {
	            	Row configRow = configItor.next();
	            	mailboxIDs.add(configRow.get("MAILBOX_ID").toString());
	            }

	       	    // Joins the ids with commas and no trailing comma, so ["12", "40"] gives "12,40";
	       	    // with no mailboxes it stays "".
	       	    String dataSources = "";
	       	    if(mailboxIDs.size() != 0) {
	       	    	Iterator<String> it = mailboxIDs.iterator();
				    while(it.hasNext()) {
				    	dataSources += it.next();
				      	if (it.hasNext()) {
				      		dataSources +=  ",";
				      	}
				    }
	       	    }
	       	    
	       	    // Prefers the input data stored under 13L for the providers, and falls back to the
	       	    // entry under 9L when none exists.
	       	    inputDataId = AuditCategoryHandler.getinputdataid(inputID, 13L);

	       	    if(inputDataId == null) {
	       	    	inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
	       	    }
	       	    
	       	    inputParams.put("INPUT_DATA_ID",inputDataId);
	       		HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
	       	    serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,orgId); 
	       
	       	 Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
	       	EmpUtil.log(1,"MailboxFolderPermissionListener, serverSourcesMap is "+serverSourcesMap.toString());
	            while(serverIDsIterator.hasNext()){
	                serverID = serverIDsIterator.next();
	                serverVersion = ExchangeServerUtil.getServerVersion(serverID);
	                ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
	                inputParams.put("SERVER_ID",serverID);
					inputParams.put("SERVER_VERSION",serverVersion);
					// Each server receives only the mailbox ids grouped under it.
					inputParams.put("MAILBOX_ID_LIST",mbxIDs);
					providerInfo = new ProviderInfo("Mailbox_Folder_Permission",serverVersion,serverID,ProviderType.SERVER);
					
					// If the org has no server whose version starts with "14." or "15.", a
					// POWERSHELL dependency status is recorded with apiName NoConnectionServer and
					// this server is skipped.
					if(!ExchangeServerUtil.isServerVersionExist(orgId,"14.") && !ExchangeServerUtil.isServerVersionExist(orgId,"15.")){
	                    HashMap<String, String> inputs = new HashMap<String, String>();
	                    String moduleName = "MailboxFolderPermission";
	                    String apiName = "NoConnectionServer";
	                    String errorCode = "-1";
	                    inputs.put("orgId", orgId.toString());
	                    inputs.put("moduleName", moduleName);
	                    inputs.put("apiName", apiName);
	                    inputs.put("errorCode", errorCode);
	                    inputs.put("status", "1");
	                    inputs.put("userName", userName);
	                    inputs.put("domainName", domainName);
	                    inputs.put("serverId",serverID.toString());
	                    DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
	                    continue;
	                }
	                else if(!ExchangeServerUtil.isServerVersionExist(orgId,"14.") && serverVersion.startsWith("8.")){
	                    HashMap<String, String> inputs = new HashMap<String, String>();
	                    String moduleName = "MailboxFolderPermission";
	                    String apiName = "NoConnectionServerFor";
	                    String errorCode = "-1";
	                    inputs.put("orgId", orgId.toString());
	                    inputs.put("moduleName", moduleName);
	                    inputs.put("apiName", apiName);
	                    inputs.put("errorCode", errorCode);
	                    inputs.put("status", "1");
	                    inputs.put("userName", userName);
	                    inputs.put("domainName", domainName);
	                    inputs.put("serverId",serverID.toString());
	                    DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
	                    continue;
	                }
					
					List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
					// Unlike the content listener, an empty list is not handled: the server is
					// simply left without data.
					Iterator iterator = providerList.iterator();
		
					while(iterator.hasNext()){
						iDataProvider =  (IDataProvider ) iterator.next();
						dataCollected = iDataProvider.getMailboxFolderPermission(inputParams);
						DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(),dataCollected);
						if(dataCollected){
							break;
						}
					}
	            }
	          
					// providerInfo is null only when no server was found, and a generic one is set
					// here so getDependencyType still has a value.
					if(providerInfo == null){
						providerInfo = new ProviderInfo("Mailbox_Folder_Permission",ProviderType.SERVER);
					}

            		// Polls every 100 ms until the queue reports that this registration's data is
            		// processed; there is no timeout, so a queue that never completes blocks this
            		// thread.
            		while (!qf.isCompleted(mailboxfolderpermissionRegID)) {
            			Thread.sleep(100);
            		}
           
        		qf.deRegister(mailboxfolderpermissionRegID);
        		EmpUtil.log(2, "MailboxFolderPermissionListener : run() ends");
			}catch(Exception ex) {
				// On failure the queue is told the run is over and the registration is dropped
				// before the error is printed.
				qf.queuePostInvoke(mailboxfolderpermissionRegID);
	            qf.deRegister(mailboxfolderpermissionRegID);
				ex.printStackTrace();
			}finally{
				isCompleted = true;
			}
	}

	/**
	 * Builds {"FileDump": {"TargetTableDetails": {"TableName": ...}, "Columns": [...]}}; category
	 * 3 with report config 17 gives table "FolderPermissions317". If an error occurs, the table is
	 * returned empty or partly filled.
	 */
	private Hashtable getMailboxFolderPermissionPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		try {
			EmpUtil.log(2, "MailboxFolderPermissionListener : getMailboxFolderPermissionPreInvokeDetails() starts");
			Hashtable mailboxFolderPermission = new Hashtable();
            Hashtable targetTableDetails = new Hashtable();
			targetTableDetails.put("TableName", "FolderPermissions"+categoryId+reportConfId);
			
			mailboxFolderPermission.put("TargetTableDetails", targetTableDetails);
			
			String[] pfColumns = new String[] { "UNIQUE_ID","FOLDER_NAME", "MAILBOX_ID", "USER_MAILBOXFOLDERPERMISSION","ACCESS_RIGHTS"};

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
		try{
			// The row must be a Hashtable. It is formatted in place by the current provider, then
			// tagged with the registration and org ids the queue expects; any failure is printed
			// and that row is dropped.
			Hashtable prop = (Hashtable)data;
			iDataProvider.formatData(prop);
			prop.put("registrationId",mailboxfolderpermissionRegID);
			prop.put("orgId_mbfp",orgId);
			Object obj = prop;
			qf.updateData(mailboxfolderpermissionRegID,obj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
    public boolean isCompleted() {
		return isCompleted;
	}
}
