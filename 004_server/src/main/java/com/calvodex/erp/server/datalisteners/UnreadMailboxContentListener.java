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
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads the unread messages in the mailboxes selected for a report, server by server. The same
 * gathering as ReadMailboxContentListener, with OnlyUnread instead of OnlyRead: the provider loads
 * the report's MailboxMessage table itself, so no data comes back through updateData.
 */
public class UnreadMailboxContentListener extends Thread implements NativeListener {

    private String userName;
    private String password;
    private String domainName;
    private boolean isCompleted;
    private Long orgId;
    private Long reportConfigId;
    private Long catId;
    private ProviderInfo providerInfo;

    public UnreadMailboxContentListener(Properties props) {
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");
        this.isCompleted = false;
        this.reportConfigId = (Long) props.get("REPORTCONFIGID");
        this.catId = (Long) props.get("CATID");
        this.orgId = OrgSettingsUtil.getOrgId(domainName);
        start();
    }

    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run() {
        try {
            setName(this.getClass().getSimpleName() + "_" + this.orgId);
            Hashtable inputParams = new Hashtable();
            inputParams.put("DOMAIN_NAME", domainName);
            inputParams.put("ORG_ID", orgId);
            inputParams.put("CATEGORY_ID", catId);
            inputParams.put("REPORT_CONFIG_ID", reportConfigId);
            if (this.userName != null) {
                inputParams.put("USER_NAME", userName);
                inputParams.put("PASSWORD", password);
            }
            Long inputID = AuditCategoryHandler.getinputid(reportConfigId);
            Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
            inputParams.put("INPUT_DATA_ID", inputDataId);
            Hashtable<String, String> dates = CustomReport.getstartenddate(inputDataId, "last 30 days");
            String startdate = dates.get("START_DATE");
            String enddate = dates.get("END_DATE");
            if (!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")) {
                inputParams.put("START_DATE", startdate);
                inputParams.put("END_DATE", enddate);
            }
            String folderString = CustomReport.getTextInputs(inputDataId);
            if (folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected")) {
                if (folderString.startsWith(",")) {
                    folderString = folderString.substring(1);
                }
                inputParams.put("FOLDER_ARRAY", folderString.split(","));
            }

            ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
            HashMap<Long, ArrayList<Long>> serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, StringUtil.getString(mailboxIDs), orgId);
            Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
            while (serverIDsIterator.hasNext()) {
                Long serverID = serverIDsIterator.next();
                String serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_VERSION", serverVersion);
                inputParams.put("SERVER_DN", ExchangeServerUtil.getServerDN(serverID));
                inputParams.put("dataSources", StringUtil.getString(serverSourcesMap.get(serverID)));
                inputParams.put("OnlyUnread", true);

                providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", serverVersion, serverID, ProviderType.SERVER);
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                if (providerList.isEmpty()) {
                    EmpUtil.log(2, "UnreadMailboxContentListener - providerList is null");
                    MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
                    DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName, domainName);
                    DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true);
                    DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
                    continue;
                }
                for (IDataProvider iDataProvider : providerList) {
                    boolean dataCollected = iDataProvider.getMailboxContent(inputParams);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                    if (dataCollected) {
                        break;
                    }
                }
            }
            if (this.providerInfo == null) {
                this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", ProviderType.SERVER);
            }
            EmpUtil.log(2, "UnreadMailboxContentListener::run() ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.isCompleted = true;
        }
    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * This listener takes no callback data.
     */
    @Override
    public void updateData(Object data) {
    }
}
