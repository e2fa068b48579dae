/*
 * Gathers public-folder admin permission entries for one organization on a thread started by the
 * constructor, feeding them through a "PFAdminPermission" queue into the PFAdminPermission table.
 * run registers the queue, supplies the temp and target layout, and selects the org's undeleted,
 * admin-enabled servers. When ExchangeServerUtil reports a "14." server version for the org, each
 * server's providers are tried until one succeeds, and each entry found comes back through
 * updateData as a PFAdminPermission record; servers with no provider are reported as not
 * supported. Otherwise nothing is gathered and each server without "14." in its version is
 * reported as unable to gather. run then waits for the queue, post-invokes it according to the
 * outcome, and deregisters.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.gathering.PFAdminPermission;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class PFAdminPermissionListener extends Thread implements NativeListener
{
        private QueueFactory qf=null;
        /**
         * Registration ID from run; updateData tags each record with it, and run uses it for
         * waiting, post-invoke and deregistration.
         */
        private Long pfadminpermissionRegID; 
        /**
         * Set per server by run and read by updateData, so each callback record carries the server
         * being gathered at that moment.
         */
        private Long serverID;
        private String userName;
        private String password;
        private String domainName;
        private String serverVersion;
        private boolean isCompleted;
        /**
         * Provider currently being tried; updateData calls its formatData on each callback's
         * properties.
         */
        private IDataProvider iDataProvider;
        private Long orgId;
        private ProviderInfo providerInfo;
                        
        /**
         * Reads USERNAME, PASSWORD, DOMAINNAME and ORGID from the properties, where ORGID must
         * hold a Long or the cast throws, and starts the thread as its last step.
         */
        public PFAdminPermissionListener(Properties props) 
        {
            qf=QueueFactory.getInstance();
            this.userName= (String) props.get("USERNAME");
            this.password= (String) props.get("PASSWORD");
            this.domainName= (String) props.get("DOMAINNAME");
            this.orgId = (Long) props.get("ORGID");
            this.isCompleted = false;
            start();
        }
        
	@Override
	public void run()
        {
            try
            {
                EmpUtil.log(2,"PFAdminPermissionListener : run() starts");
                // Registration comes first because every later queue call, and updateData, needs
                // its ID.
                this.pfadminpermissionRegID= qf.registerForUpdation("PFAdminPermission");
                EmpUtil.log(2,"PFAdminPermissionListener : run() PFAdminPermission Queue Registered: Reg ID "+this.pfadminpermissionRegID);
                qf.queuePreInvoke(getPFAdminPermissionPreInvokeDetails(),this.pfadminpermissionRegID);
                // One flag serves all servers. Each provider call overwrites it, so after the
                // loops it holds the result of the last call made, and it stays false when no
                // provider ran. allServersCollected turns false once a server's providers all fail.
                boolean dataCollected = false;
                boolean allServersCollected = true;
                
                Table servers = Table.getTable("Servers");
                SelectQuery sqservers = new SelectQueryImpl(servers);
                sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
                
                //for filtering specific server details.
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), this.orgId,QueryConstants.EQUAL);
                c=c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false,QueryConstants.EQUAL));
                c=c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true,QueryConstants.EQUAL));
                // The criteria are set on the query itself, so serversDO holds only the org's
                // undeleted, admin-enabled servers.
                sqservers.setCriteria(c);
                DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
                // Which branch runs depends only on this org-wide check; both branches reuse the
                // rows fetched above.
                if(ExchangeServerUtil.isServerVersionExist(orgId, "14."))
                {
                    //get server details
                    Iterator<Row> serverItr = serversDO.getRows("Servers");
                    while (serverItr.hasNext())
                    {
                            Row serverRow = serverItr.next();
                            serverID = (Long) serverRow.get("SERVER_ID");
                            serverVersion = (String) serverRow.get("SERVER_VERSION");
                            // The version comes straight from the server row and, with the server
                            // ID, keys the provider lookup.
                            providerInfo = new ProviderInfo("PF_Admin_Permission", serverVersion, serverID, ProviderType.SERVER);
                            Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
                            inputParams.put("SERVER_ID", serverID);
                            inputParams.put("DOMAIN_NAME", domainName);
                            // Credentials are added only when a user name exists.
                            if(userName != null){
                                inputParams.put("USER_NAME", userName);
                                inputParams.put("PASSWORD", password);
                            }
                            inputParams.put("ORG_ID", orgId);
                            inputParams.put("CALLBACK_OBJ", this);
                            inputParams.put("SERVER_VERSION", serverVersion);
                            inputParams.put("CLIENT_NAME", providerInfo.getClientName());
                            List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                            // With no provider for this server, a NotSupported status with
                            // errorCode -1 and status 1 goes to the POWERSHELL dependency handler,
                            // and the server leaves both collection flags untouched.
                            if(providerList.size() < 1){
                                HashMap<String, String> inputs = new HashMap<String, String>();
                                inputs.put("orgId", orgId.toString());
                                inputs.put("moduleName", "PFAdminPermission");
                                inputs.put("apiName", "NotSupported");
                                inputs.put("errorCode", "-1");
                                inputs.put("status", "1");
                                inputs.put("userName", userName);
                                inputs.put("domainName", domainName);
                                inputs.put("serverId", serverID.toString());
                                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                            } else{
                                Iterator iterator = providerList.iterator();
                                // Providers are tried in list order; each result is reported to
                                // DataProviderManager and the first success stops the loop.
                                while (iterator.hasNext()) {
                                    iDataProvider = (IDataProvider) iterator.next();
                                    dataCollected = iDataProvider.getPFAdminPermission(inputParams);
                                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                                    if(dataCollected){
                                        break;
                                    }
                                }
                                // Reached only when providers existed, so a server whose every
                                // provider returned false marks the whole run as not fully
                                // collected.
                                if(!dataCollected){
                                    allServersCollected = false;
                                }
                            }
                    }
                }
                else
                {
                    // Narrows the fetched servers to those whose SERVER_VERSION does not contain
                    // "14."; each gets a CannotGatherData status and no provider is called, so
                    // dataCollected stays false.
                    c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.NOT_CONTAINS);
                    Iterator<Row> serverItr = serversDO.getRows("Servers", c);
                    while (serverItr.hasNext())
                    {
                            Row serverRow = serverItr.next();
                            serverID = (Long) serverRow.get("SERVER_ID");
                            
                                HashMap<String, String> inputs = new HashMap<String, String>();
                                inputs.put("orgId", orgId.toString());
                                inputs.put("moduleName", "PFAdminPermission");
                                inputs.put("apiName", "CannotGatherData");
                                inputs.put("errorCode", "-1");
                                inputs.put("status", "1");
                                inputs.put("userName", userName);
                                inputs.put("domainName", domainName);
                                inputs.put("serverId", serverID.toString());
                                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                            
                    }
                }
                    
                // Polls every 100 ms until the queue has handled all records queued by the
                // callbacks.
                while(!qf.isCompleted(this.pfadminpermissionRegID)){
                    Thread.sleep(100);
                }

                // The one-argument post-invoke runs only when every server tried with providers
                // collected its data; otherwise the extra true argument is passed.
                if(dataCollected && allServersCollected){
                    // E.g. server A collects and server B has no provider: dataCollected is true
                    // from A and allServersCollected is still true, so this one-argument call is
                    // made.
                    qf.queuePostInvoke(this.pfadminpermissionRegID);
                }else{
                    qf.queuePostInvoke(this.pfadminpermissionRegID, true);
                }
                // Deregistration follows post-invoke on both the normal and the failure path.
                qf.deRegister(this.pfadminpermissionRegID);
                EmpUtil.log(2,"PFAdminPermissionListener : run() ends");
            }
            catch(Exception ex)
            {
            	// Any exception ends with the two-argument post-invoke and deregistration before
            	// the trace is printed; isCompleted is still set in finally.
            	qf.queuePostInvoke(this.pfadminpermissionRegID, true);
                qf.deRegister(this.pfadminpermissionRegID);
                ex.printStackTrace();
            } finally{
                this.isCompleted = true;
            }
        }

        private Hashtable getPFAdminPermissionPreInvokeDetails()
        {
            // Builds the layout keyed by "PFAdminPermission"; if an exception is thrown before the
            // final put it is printed and the returned table is empty.
            Hashtable retVal = new Hashtable();
        
            try
            {
                EmpUtil.log(2,"PFAdminPermissionListener : getPFAdminPermissionPreInvokeDetails() starts");
                //Queue Details for PFAdminPermission
                Hashtable pfAdminPermission = new Hashtable();
                //Storage Details
                //starts
            
                Hashtable tempTableDetails = new Hashtable();
                // The suffix is a numeric sum: millis 1000 plus random 25 gives
                // PFAdminPermission_temp_1025.
                tempTableDetails.put("TableName","PFAdminPermission_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
                tempTableDetails.put("PrimaryKey", new String[] {"PERM_ID"});

                pfAdminPermission.put("TempTableDetails",tempTableDetails);

                Hashtable targetTableDetails = new Hashtable();
                targetTableDetails.put("TableName","PFAdminPermission");

                // The target gets a delete handler of type UpdateDeleteField over the TIMESTAMP
                // field, scoped to this org, with the current date-time taken when this layout is
                // built, before any record is gathered.
                Hashtable rmDelHndlr = new Hashtable();
                rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
                rmDelHndlr.put("TableName", "PFAdminPermission");
                rmDelHndlr.put("TimeFieldName", "TIMESTAMP");
                rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
                rmDelHndlr.put("OrgID", this.orgId);

                targetTableDetails.put("DeleteHandler",rmDelHndlr);

                pfAdminPermission.put("TargetTableDetails",targetTableDetails);
                //ends

                //Sync Details
                //starts
                String[] pfColumns={"PERM_ID","PUBLIC_FOLDER_ID","USER_PFADMINPERMISSION","RIGHTS_ID","IS_INHERITED","DENY","ORG_ID","SERVER_ID","DELETED","TIMESTAMP"};

                pfAdminPermission.put("Columns",Arrays.asList(pfColumns));
                
                pfAdminPermission.put("InsertOrUpdate",true);
                // For insert-or-update, existing target rows are matched on these four columns
                // together.
                pfAdminPermission.put("UpdateQueryCriteriaField",new String[]{"PERM_ID","PUBLIC_FOLDER_ID","USER_PFADMINPERMISSION","RIGHTS_ID"});
                //ends
                retVal.put("PFAdminPermission", pfAdminPermission);
                EmpUtil.log(2,"PFAdminPermissionListener : getPFAdminPermissionPreInvokeDetails() ends");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return retVal;
        }

        @Override
        public void updateData(Object data)
        {
            try
            {
                 EmpUtil.log(1,"PFAdminPermissionListener : updateData() starts");
                 Hashtable prop = (Hashtable) data;
                 // Properties are normalised by the provider run is currently trying before any
                 // field is read.
                 iDataProvider.formatData(prop);
                 PFAdminPermission adminper = new PFAdminPermission();
                 adminper.setIdentity((String)prop.get("Identity"));
                 adminper.setUser((String)prop.get("User"));
                 // AccessRights, Deny and IsInherited are cast to Long, so any other type throws
                 // ClassCastException; it is caught below and that record is not queued.
                 adminper.setAccessRights((Long)prop.get("AccessRights"));
                 adminper.setDeny((Long)prop.get("Deny"));
                 adminper.setIsInherited((Long)prop.get("IsInherited"));
                 // Server, org and registration ID come from the listener's fields, not from the
                 // callback data.
                 adminper.setServerID(serverID);
                 adminper.setOrgID(orgId);
                 adminper.setsourcekey((String)prop.get("sourcekey"));
                 adminper.setRegistrationID(this.pfadminpermissionRegID);
                 // Logged at level 1 for each record, with every field that is queued.
                 EmpUtil.log(1,"PFAdminPermissionListener : updateData() - Identity : "+(String)prop.get("Identity") + " User : "+(String)prop.get("User") + " AccessRights : "+(Long)prop.get("AccessRights") + " Deny : "+(Long)prop.get("Deny") + " IsInherited : "+(Long)prop.get("IsInherited") + " sourcekey : "+(String)prop.get("sourcekey") + " Registeration ID : "+this.pfadminpermissionRegID);
                 qf.updateData(this.pfadminpermissionRegID,adminper);
                 EmpUtil.log(1,"PFAdminPermissionListener : updateData() ends");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        @Override
        public boolean isCompleted()
        {
            // True only after run's finally block has executed, on success or failure.
            return this.isCompleted;
        }

        @Override
        public String getDependencyType() {
            // Always reports no dependency type.
            return null;
        }
       
}
