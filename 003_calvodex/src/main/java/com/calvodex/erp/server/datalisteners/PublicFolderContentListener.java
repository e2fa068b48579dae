package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.providers.providercollection.MAPICDODataProvider;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Thread that starts itself on construction and asks a provider for the content of the public
 * folders tied to a report input. updateData is empty, so this class queues no rows itself.
 */
public class PublicFolderContentListener extends Thread implements NativeListener {
    private String userName;
    private String password;
    private String domainName;
    private volatile boolean isCompleted;
    private Long serverID;
    private String serverVersion;
    private String serverDN;
    private Long orgId;
    private Long reportConfigId;
    private Long catId;
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;
    private Long inputID;
    
    public PublicFolderContentListener(final Properties props) {
        this.userName = (String)props.get("USERNAME");
        this.password = (String)props.get("PASSWORD");
        this.domainName = (String)props.get("DOMAINNAME");
        this.isCompleted = false;
        this.reportConfigId = (Long)props.get("REPORTCONFIGID");
        this.catId = (Long)props.get("CATID");
        // The org is looked up from the domain name, not read from props.
        this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
        this.inputID = (Long) props.get("INPUTID");
        this.start();
    }
    
    /**
     * providerInfo is null until run() reaches the first server.
     */
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
    }

    public void updateData(final Object prop) {
    }
    
    public void run() {
        try {
            EmpUtil.log(2, "PublicFolderContentListener::run() PublicFolderContent starts...");
            final Hashtable inputParams = new Hashtable();
            inputParams.put("DOMAIN_NAME", this.domainName);
            if (this.userName != null) {
                inputParams.put("USER_NAME", this.userName);
                inputParams.put("PASSWORD", this.password);
            }
            inputParams.put("ORG_ID", this.orgId);
            inputParams.put("CALLBACK_OBJ", this);
            inputParams.put("CATEGORY_ID", this.catId);
            inputParams.put("REPORT_CONFIG_ID", this.reportConfigId);
            // The resolved input data ID selects both the folder IDs and the date range used
            // below.
            final Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 10L);
            inputParams.put("INPUT_DATA_ID", inputDataId);
			final Long[] pfIDs = CustomReport.getPfIds(inputDataId);
			final HashMap<String, ArrayList> pfIdEntryMap = ContentUtil.getContentUtilInstance().getPfIdEntyMap(pfIDs, this.orgId);
			final ArrayList<String> pfIdList = pfIdEntryMap.get("PF_ID_LIST");
			final ArrayList<String> entryIdList = pfIdEntryMap.get("ENTRY_ID_LIST");
			// With no entry IDs, no server is queried; isCompleted is still set in finally.
			if (entryIdList == null || entryIdList.isEmpty()) {
				EmpUtil.log(Level.INFO,
						"EwsDataProvider::No pfs available to gather data. Either mailbox not managed, or deleted");
			} else {
				Hashtable<String, String> dates = new Hashtable<String, String>();
				dates = CustomReport.getstartenddate(inputDataId, "All");
				final String startdate = dates.get("START_DATE");
				final String enddate = dates.get("END_DATE");
				// The range is passed only when neither date is "All". Otherwise the provider gets
				// no START_DATE or END_DATE keys.
				if (!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")) {
					inputParams.put("START_DATE", startdate);
					inputParams.put("END_DATE", enddate);
				}
				  final Table servers = Table.getTable("Servers");
			        final SelectQuery sqservers = new SelectQueryImpl(servers);
			        sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_DN"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			        sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_LEGACY_EXCH_DN"));
			        Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
			        c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			        // Only managed, non-deleted servers of the org are used; the same criteria is
			        // applied again when reading rows.
			        c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			        sqservers.setCriteria(c);
			        final DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
			        final Iterator<Row> serverItr = serversDO.getRows("Servers", c);
			        boolean dataCollected = false;
			        while (serverItr.hasNext()) {
			            final Row row = serverItr.next();
			            this.serverID = (Long) row.get("SERVER_ID");
			            this.serverVersion = (String) row.get("SERVER_VERSION");
						this.serverDN = (String) row.get("SERVER_LEGACY_EXCH_DN");
			            // inputParams is shared across servers, so each pass overwrites the server
			            // keys and re-puts the same folder lists.
			            inputParams.put("SERVER_ID", this.serverID);
			            inputParams.put("SERVER_VERSION", this.serverVersion);
						inputParams.put("SERVER_DN", this.serverDN);
						inputParams.put("PF_ID_LIST", pfIdList);
						inputParams.put("ENTRY_ID_LIST", entryIdList);
			            this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", this.serverVersion,  this.serverID, ProviderType.SERVER);
			            final List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
			            // With no provider, MAPICDODataProvider is recorded as successful for this
			            // server and the MAPI dependency is updated. No content is gathered for
			            // it, and the loop goes on to the next server.
			            if (providerList.isEmpty()) {
			                EmpUtil.log(2, "PublicFolderContentListener - providerList is null");
			                final MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
			                DependencyDBHandler.updateStatus("MailboxMAPI", this.orgId, 1, "MAPI", "2003_64_BIT", "-1", this.userName, this.domainName);
			                DataProviderManager.getInstance().updateProvider(this.providerInfo,mapiDataProvider.getProviderID(), true);
			                DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", this.orgId, true);
			            }
			            else {
			                final Iterator iterator = providerList.iterator();
			                // The first provider that collects data ends both loops, so content
			                // comes from at most one server.
			                while (iterator.hasNext()) {
			                    this.iDataProvider = (IDataProvider)iterator.next();
			                    dataCollected = this.iDataProvider.getPublicFolderContent(inputParams);
			                    DataProviderManager.getInstance().updateProvider(this.providerInfo,this.iDataProvider.getProviderID(), dataCollected);
			                    if (dataCollected) {
			                        EmpUtil.log(2, "PublicFolderContentListener::datacollected true. Breaking inner loop");
			                        break;
			                    }
			                }
			                if (dataCollected) {
			                    EmpUtil.log(2, "PublicFolderContentListener::datacollected true. Breaking outer loop");
			                    break;
			                }
			                // A server where every provider failed moves on to the next server.
			                continue;
			            }
			        }
			}
        
            EmpUtil.log(2, "PublicFolderContentListener::run() ends...");
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            this.isCompleted = true;
        }
    }
    
    
    public boolean isCompleted() {
        return this.isCompleted;
    }
}
