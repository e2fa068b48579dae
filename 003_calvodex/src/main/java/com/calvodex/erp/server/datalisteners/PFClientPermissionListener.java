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
import com.calvodex.erp.server.gathering.PFClientPermission;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Thread that starts itself on construction. It registers a "PFClientPermission" queue, asks each
 * admin-enabled, non-deleted server of the org for public folder client permissions, and receives
 * rows back through updateData.
 */
public class PFClientPermissionListener extends Thread implements NativeListener {
    private QueueFactory qf = null;
    private Long pfclientpermissionRegID;
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    private boolean isCompleted;
    private IDataProvider iDataProvider;
    private Long orgId;
    private ProviderInfo providerInfo;

    /**
     * ORGID must hold a Long because of the cast. start() is the last call so that every field is
     * set before run() reads it.
     */
    public PFClientPermissionListener(final Properties props) {
        qf = QueueFactory.getInstance();
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");
        this.orgId = (Long) props.get("ORGID");
        this.isCompleted = false;
        this.start();
    }

    @Override
    public void run() {
        try {
            EmpUtil.log(2, "PFClientPermissionListener : run() starts");
            // Registration comes first because queuePreInvoke and every row passed to updateData
            // use this ID.
            this.pfclientpermissionRegID = this.qf.registerForUpdation("PFClientPermission");
            EmpUtil.log(2, "PFClientPermissionListener : run() Mailbox Queue Registered: Reg ID " + this.pfclientpermissionRegID);
            this.qf.queuePreInvoke(this.getPFClientPermissionPreInvokeDetails(), this.pfclientpermissionRegID);
            boolean dataCollected = false;
            boolean allServersCollected = true;
        
            final Table servers = Table.getTable("Servers");
            final SelectQuery sqservers = new SelectQueryImpl(servers);
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            // Only servers of this org that are not deleted and are admin-enabled are read.
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            sqservers.setCriteria(c);
            final DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
        	Iterator<Row> serverItr = serversDO.getRows("Servers");
			// Providers are tried only if the org has some server with a "14." or "15." version.
			// Otherwise only servers matched by the "6." or "8." version criteria get a
			// CannotGatherData status, and the rest get nothing.
			if(ExchangeServerUtil.isServerVersionExist(this.orgId, "14.") || ExchangeServerUtil.isServerVersionExist(this.orgId, "15." )){
				serverItr = serversDO.getRows("Servers");
			    while (serverItr.hasNext()) {
			        final Row serverRow = serverItr.next();
			        // serverID is a field that each server overwrites, and updateData stamps rows
			        // with whatever server the loop last set.
			        this.serverID = (Long) serverRow.get("SERVER_ID");
			        serverVersion = (String) serverRow.get("SERVER_VERSION");
			        this.providerInfo = new ProviderInfo("PF_Client_Permission", serverVersion, serverID,  ProviderType.SERVER);
			        final Hashtable inputParams = new Hashtable();
			        inputParams.put("SERVER_ID", this.serverID);
			        inputParams.put("DOMAIN_NAME", this.domainName);
			        // Credentials are passed only when a user name was supplied; otherwise the
			        // USER_NAME and PASSWORD keys are absent.
			        if (this.userName != null) {
			            inputParams.put("USER_NAME", this.userName);
			            inputParams.put("PASSWORD", this.password);
			        }
			        inputParams.put("ORG_ID", this.orgId);
			        // Providers deliver each permission entry back to updateData through this
			        // object.
			        inputParams.put("CALLBACK_OBJ", this);
			        inputParams.put("SERVER_VERSION", serverVersion);
			        inputParams.put("CLIENT_NAME", this.providerInfo.getClientName());
			        final List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
			        final Iterator iterator = providerList.iterator();
			        // An "8." server is sent to the provider loop only if the org also has a "14."
			        // server. In an org whose servers are all "15.", such a server falls through
			        // to NotSupported. It does the same when the provider list is empty.
			        if (providerList.size() >= 1 && (ExchangeServerUtil.isServerVersionExist(this.orgId, "14.") || !serverVersion.startsWith("8."))) {
			            // Providers are tried in list order until one reports success, and each
			            // outcome is recorded with updateProvider.
			            while (iterator.hasNext()) {
			                this.iDataProvider = (IDataProvider)iterator.next();
			                dataCollected = this.iDataProvider.getPFClientPermission(inputParams);
			                DataProviderManager.getInstance().updateProvider(this.providerInfo,this.iDataProvider.getProviderID(), dataCollected);
			                if (dataCollected) {
			                    break;
			                }
			            }
			            if (!dataCollected) {
			                allServersCollected = false;
			            }
						// Skips the NotSupported status once providers were tried, whether or not
						// any succeeded.
						continue;
			        }
			        // No usable provider for this server: report it as not supported
			        HashMap<String,String> inputs = new HashMap<String,String>();
			        inputs.put("orgId",this.orgId.toString());
			        inputs.put("moduleName","PFClientPermission");
			        inputs.put("apiName","NotSupported");
			        inputs.put("errorCode","-1");
			        inputs.put("status","1");
			        inputs.put("userName",this.userName);
			        inputs.put("domainName",this.domainName);
			        inputs.put("serverId",this.serverID.toString());
			        DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
		        }
			}else{
		    	c = new  Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.", QueryConstants.CONTAINS);
		    	c = c.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "8.", QueryConstants.CONTAINS));
		        serverItr = serversDO.getRows("Servers", c);
		        while (serverItr.hasNext()) {
	             final Row serverRow = serverItr.next();
	             this.serverID = (Long) serverRow.get("SERVER_ID");
	        	   HashMap<String,String> inputs = new HashMap<String,String>();
				   inputs.put("orgId",this.orgId.toString());
				   inputs.put("moduleName","PFClientPermission");
				   inputs.put("apiName","CannotGatherData");
				   inputs.put("errorCode","-1");
				   inputs.put("status","1");
				   inputs.put("userName",this.userName);
				   inputs.put("domainName",this.domainName);
				   inputs.put("serverId",this.serverID.toString());
				   DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
			}
		}
			// Polls every 100 ms until the queue has finished all rows for this registration, and
			// only then runs post-invoke.
			while (!this.qf.isCompleted(this.pfclientpermissionRegID)) {
					Thread.sleep(100L);
				}
				// The one-argument post-invoke runs only when every server tried with providers
				// collected its data; otherwise the two-argument post-invoke is used.
				if (dataCollected && allServersCollected) {
					this.qf.queuePostInvoke(this.pfclientpermissionRegID);
				} else {
					this.qf.queuePostInvoke(this.pfclientpermissionRegID, true);
				}
				this.qf.deRegister(this.pfclientpermissionRegID);
				EmpUtil.log(2, "PFClientPermissionListener : run() ends");
		}
		catch (final Exception ex) {
            // The registration ID is still null here if registerForUpdation itself threw.
            this.qf.queuePostInvoke(this.pfclientpermissionRegID, true);
            this.qf.deRegister(this.pfclientpermissionRegID);
            ex.printStackTrace();
        } finally {
        	// Set in finally so callers polling isCompleted() see completion after a failure too.
        	this.isCompleted = true;
        }
    }
    
    /**
     * Describes the queue load: a temp table keyed on PERM_ID, merged into PFClientPermission with
     * an UpdateDeleteField delete handler. If building fails, the table returned is empty or only
     * partly filled.
     */
    private Hashtable getPFClientPermissionPreInvokeDetails() {
        final Hashtable retVal = new Hashtable();
        try {
            EmpUtil.log(2, "PFClientPermissionListener : getPFClientPermissionPreInvokeDetails() starts ");
            final Hashtable pfClientPermission = new Hashtable();
            final Hashtable tempTableDetails = new Hashtable();
            // The suffix is the numeric sum, not a concatenation: a millisecond value of 1000 plus
            // a random 7 gives "PFClientPermission_temp_1007".
            tempTableDetails.put("TableName", "PFClientPermission_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
            tempTableDetails.put("PrimaryKey", new String[] { "PERM_ID" });
            pfClientPermission.put("TempTableDetails", tempTableDetails);
            final Hashtable targetTableDetails = new Hashtable();
            targetTableDetails.put("TableName", "PFClientPermission");
            final Hashtable rmDelHndlr = new Hashtable();
            rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelHndlr.put("TableName", "PFClientPermission");
            rmDelHndlr.put("TimeFieldName", "TIMESTAMP");
            // The time is taken when the descriptor is built, which happens before any server is
            // queried.
            rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelHndlr.put("OrgID", this.orgId);
            targetTableDetails.put("DeleteHandler", rmDelHndlr);
            pfClientPermission.put("TargetTableDetails", targetTableDetails);
            final String[] pfColumns = { "PERM_ID", "PUBLIC_FOLDER_ID", "USER_PFCLIENTPERMISSION", "RIGHTS_ID" , "ORG_ID" , "SERVER_ID", "DELETED" , "TIMESTAMP"};
            pfClientPermission.put("Columns", Arrays.asList(pfColumns));
            pfClientPermission.put("InsertOrUpdate", true);
            // Existing rows are matched on folder, user, rights and server, not on PERM_ID.
            pfClientPermission.put("UpdateQueryCriteriaField", new String[] {"PUBLIC_FOLDER_ID", "USER_PFCLIENTPERMISSION", "RIGHTS_ID" , "SERVER_ID"});
            retVal.put("PFClientPermission",pfClientPermission);
            EmpUtil.log(2, "PFClientPermissionListener : getPFClientPermissionPreInvokeDetails() ends");
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Called by the current provider once per permission entry. Exceptions are printed and
     * swallowed, so one bad entry does not stop the rest.
     */
    public void updateData(final Object data) {
        try {
            EmpUtil.log(1, "PFClientPermissionListener : updateData() starts");
            final Hashtable prop =(Hashtable) data;
            // The provider formats the hashtable before any field is read from it.
            this.iDataProvider.formatData(prop);
            final PFClientPermission clientper = new PFClientPermission();
            clientper.setIdentity((String) prop.get("clientIdentity"));
            clientper.setUser((String) prop.get("clientUser"));
            // clientAccessRights must be an ArrayList, or the cast throws and the entry is
            // dropped.
            clientper.setAccessRights((ArrayList) prop.get("clientAccessRights"));
            clientper.setServerID(this.serverID);
            clientper.setOrgID(this.orgId);
            clientper.setsourcekey((String) prop.get("sourcekey"));
            clientper.setRegistrationID(this.pfclientpermissionRegID);
            EmpUtil.log(1, "PFClientPermissionListener : updateData() - Identity : " + (String) prop.get("clientIdentity") + " User : " +(String) prop.get("clientUser") +" AccessRights : " + (ArrayList) prop.get("clientAccessRights") +" sourcekey : " +(String) prop.get("sourcekey"));
            this.qf.updateData(this.pfclientpermissionRegID, clientper);
            EmpUtil.log(1, "PFClientPermissionListener : updateData() ends");
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public String getDependencyType() {
        return null;
    }
}
