/*
 * Measures mail response time for a set of mailboxes on its own thread, which the constructor
 * starts from the given Properties. run assembles a parameter table with credentials, org,
 * category, report config and an optional date range, then groups the selected mailboxes by the
 * server that hosts them. For each server it looks up the registered data providers for
 * "Mailbox_Mapi_Ews" and calls getMailRespTime on them in order, stopping at the first that
 * collects data. When a server has no provider, a MAPI CDO provider is registered and dependency
 * status is updated in its place. isCompleted turns true when run ends, whether it succeeds or
 * fails.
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
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class MailResTimeListener extends Thread implements NativeListener
{
  private String userName;
  private String password;
  private String domainName;
  /**
   * Volatile so a thread polling isCompleted sees the write from the finally block of run.
   */
  private volatile boolean isCompleted;
  private Long serverID;
  private String serverVersion;
  private String serverDN;
  private Long orgId;
  private Long reportConfigId;
  private Long catId;
  private IDataProvider iDataProvider;
  private ProviderInfo providerInfo;
  Map<String, Long> emailIdMap;
  private Long inputID;
  
  public MailResTimeListener(Properties props)
  {
    this.userName = ((String)props.get("USERNAME"));
    this.password = ((String)props.get("PASSWORD"));
    this.domainName = ((String)props.get("DOMAINNAME"));
    this.isCompleted = false;
    this.reportConfigId = ((Long)props.get("REPORTCONFIGID"));
    this.catId = ((Long)props.get("CATID"));
    this.orgId = ((Long)props.get("ORGID"));
    this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxEmailMailboxIdMap();
    this.inputID = ((Long)props.get("INPUTID"));
    start();
  }
  
  /**
   * Callbacks delivered to this listener are discarded.
   */
  public void updateData(Object paramObject)
  {
    
  }
  
  /**
   * Uses the providerInfo of the server run processed most recently; before run assigns it,
   * providerInfo is null.
   */
  public String getDependencyType()
  {
    return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
  }
  
  public void run()
  {
    try
    {
      EmpUtil.log(2, "MailResTimeListener::run() Started..");
      Properties credentials = new Properties();
      Hashtable<String, Object> inputParams = new Hashtable();
      inputParams.put("DOMAIN_NAME", this.domainName);
      // Credentials, including the mailbox UPN looked up for this user, are supplied only when a
      // user name was given; otherwise an empty Properties goes under CREDENTIALS.
      if (this.userName != null)
      {
        inputParams.put("USER_NAME", this.userName);
        inputParams.put("PASSWORD", this.password);
        String mailboxUPN = CustomReport.getmailboxupn(this.userName, this.orgId, this.domainName);
        credentials.put("USER_NAME", this.userName);
        credentials.put("DOMAIN_NAME", this.domainName);
        credentials.put("PASSWORD", this.password);
        credentials.put("MAILBOX_UPN", mailboxUPN);
      }
      inputParams.put("CREDENTIALS", credentials);
      inputParams.put("ORG_ID", this.orgId);
      inputParams.put("CATEGORY_ID", this.catId);
      inputParams.put("REPORT_CONFIG_ID", this.reportConfigId);
      
      Long inputDataId = AuditCategoryHandler.getinputdataid(this.inputID, 9L);
      
      inputParams.put("INPUT_DATA_ID", inputDataId);
      Hashtable<String, String> dates = new Hashtable();
      // The empty table created above is replaced; the range comes from the stored input data,
      // where "All" means unrestricted.
      dates = CustomReport.getstartenddate(inputDataId, "All");
      
      String startdate = dates.get("START_DATE");
      String enddate = dates.get("END_DATE");
      // Date keys are added only when both bounds are concrete, e.g. START_DATE "All" with a real
      // END_DATE sets neither key, so providers get no range.
      if ((!startdate.equalsIgnoreCase("All")) && (!enddate.equalsIgnoreCase("All")))
      {
        inputParams.put("START_DATE", startdate);
        inputParams.put("END_DATE", enddate);
      }
      ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
      // This string covers every selected mailbox and is used only to build the per-server map;
      // inside the loop it is replaced by each server's own mailbox list.
      String dataSources = StringUtil.getString(mailboxIDs);
      HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap();
      serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, this.orgId);
      Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
      while (serverIDsIterator.hasNext())
      {
        // inputParams is one table reused across servers: server keys and dataSources are
        // overwritten on each pass, while org, category, credential and date keys carry over.
        this.serverID = serverIDsIterator.next();
        this.serverVersion = ExchangeServerUtil.getServerVersion(this.serverID);
        this.serverDN = ExchangeServerUtil.getServerDN(this.serverID);
        ArrayList<Long> mbxIDs = serverSourcesMap.get(this.serverID);
        inputParams.put("SERVER_ID", this.serverID);
        inputParams.put("SERVER_VERSION", this.serverVersion);
        inputParams.put("SERVER_DN", this.serverDN);
        dataSources = StringUtil.getString(mbxIDs);
        inputParams.put("dataSources", dataSources);
        EmpUtil.log(Level.INFO, "MailResTimeListener::getMailRespTime() - Number of mailboxes initially:" + mbxIDs.size());
        this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", this.serverVersion, this.serverID, ProviderType.SERVER);
        List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
        // With no provider for this server, a MAPI CDO provider is recorded as the one to use and
        // the dependency status is updated, but this pass collects nothing for the server.
        if (providerList.isEmpty())
        {
          EmpUtil.log(2, "MailResTimeListener - providerList is null");
          MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
          DependencyDBHandler.updateStatus("MailboxMAPI", this.orgId, Integer.valueOf(1), "MAPI", "2003_64_BIT", "-1", this.userName, this.domainName);
          DataProviderManager.getInstance().updateProvider(this.providerInfo, mapiDataProvider.getProviderID(), true);
          DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", this.orgId, true);
        }
        else
        {
          EmpUtil.log(2, "MailResTimeListener:providerList-" + providerList.toString());
          // Providers are tried in list order and each outcome is recorded with the manager; the
          // first provider that reports data ends the loop for this server.
          for (IDataProvider provider : providerList)
          {
            this.iDataProvider = provider;
            EmpUtil.log(2, "MailResTimeListener:providerName->" + getDependencyType());
            boolean dataCollected = this.iDataProvider.getMailRespTime(inputParams);
            
            DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected);
            if (dataCollected)
            {
              EmpUtil.log(2, "MailResTimeListener::datacollected true. Breaking loop");
              break;
            }
          }
        }
      }
      EmpUtil.log(2, "MailResTimeListener::run() ends..");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // Runs on success and on failure alike, so a caller polling isCompleted sees completion even
      // after an exception.
      this.isCompleted = true;
    }
  }
  
  public boolean isCompleted()
  {
    return this.isCompleted;
  }
}
