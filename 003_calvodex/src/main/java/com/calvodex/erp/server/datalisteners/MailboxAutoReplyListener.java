/*
 * Gathers auto-reply settings for the mailboxes on an organization's managed Exchange servers and
 * writes them through the shared queue, on a thread that each constructor starts. run registers
 * with QueueFactory under "Mailbox" and sends a description of the temp and target
 * MailboxAutoReply tables. It then queries each non-deleted, managed server of the org through its
 * registered "Mailbox_Auto_Reply" providers, passing this listener as the callback. Each record
 * reaches updateData, is formatted by the current provider, stamped with server, time and
 * registration, and queued. The optional StatusUpdater receives every record and is closed out
 * together with the report generation entry when run finishes.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxAutoReplyListener extends Thread implements NativeListener
{
  private QueueFactory qf = null;
  private Long replyRegID;
  private Long serverID;
  private String userName;
  private String password;
  private String domainName;
  private String serverVersion;
  private String serverDN;
  /**
   * Set in the finally block of run, so it reads true however run ends.
   */
  private boolean isCompleted;
  private String currentDateTime;
  private IDataProvider iDataProvider;
  private Long orgId;
  /**
   * genId and loginId stay 0 unless the progress-reporting constructor supplies them; they are
   * read only when statusUpdater is non-null.
   */
  private Long genId = 0L;
  private Long loginId = 0L;
  private StatusUpdater statusUpdater = null;
  private ProviderInfo providerInfo;
  
  public MailboxAutoReplyListener(String userName, String password, String domainName, String currentDateTime)
  {
    this.qf = QueueFactory.getInstance();
    this.userName = userName;
    this.password = password;
    this.domainName = domainName;
    this.isCompleted = false;
    this.currentDateTime = currentDateTime;
    // The org is resolved from the domain name and limits both the server query and the delete
    // handler.
    this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
    start();
  }
  
  /**
   * Progress-reporting variant: the updater is marked incomplete before the thread starts,
   * receives every record, and is completed and removed from ReportController when run ends.
   */
  public MailboxAutoReplyListener(String userName, String password, String domainName, String currentDateTime, StatusUpdater statupd, Long genId, Long loginId)
  {
    this.qf = QueueFactory.getInstance();
    this.userName = userName;
    this.password = password;
    this.domainName = domainName;
    
    this.currentDateTime = currentDateTime;
    this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
    this.statusUpdater = statupd;
    this.genId = genId;
    this.loginId = loginId;
    this.statusUpdater.setIsCompleted(false);
    start();
  }
  
  public void updateData(Object data)
  {
    Hashtable prop = (Hashtable)data;
    this.iDataProvider.formatData(prop);
    MailboxAutoReply mbReply = new MailboxAutoReply((String)prop.get("AutoReplyState"), (String)prop.get("StartTime"), (String)prop.get("EndTime"), (String)prop.get("ExternalAudience"), (String)prop.get("Identity"), this.orgId);
    // serverID holds whatever run set for the server being queried, so a record is attributed to
    // the right server only while that server's provider call is running.
    mbReply.setServerID(this.serverID);
    mbReply.setCurrentDateTime(this.currentDateTime);
    mbReply.setRegistrationID(this.replyRegID);
    // The status updater sees each record before it is handed to the queue.
    if (this.statusUpdater != null) {
      this.statusUpdater.updateStatus(mbReply);
    }
    this.qf.updateData(this.replyRegID, mbReply);
  }
  
  public String getDependencyType()
  {
    return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
  }
  
  public void run()
  {
    try
    {
      EmpUtil.log(2, "MailboxAutoReplyListener:run starts");
      // Registration must come before queuePreInvoke and before any provider call, because
      // updateData stamps records with this ID.
      this.replyRegID = this.qf.registerForUpdation("Mailbox");
      EmpUtil.log(2, "MailboxAutoReplyListener:run Mailbox Queue Registered: Reg ID " + this.replyRegID);
      this.qf.queuePreInvoke(getMailboxAutoReplyPreInvokeDetails(), this.replyRegID);
      Table servers = Table.getTable("Servers");
      SelectQuery sqservers = new SelectQueryImpl(servers);
      sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
      sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
      sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
      sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
      sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_DN"));
      // All server rows are read through the cached persistence and then filtered in memory, so
      // only this org's servers that are not deleted and have status "Managed" are queried; e.g. a
      // managed server flagged deleted is skipped.
      DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
      Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), this.orgId, 0);
      c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), 0));
      c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));
      Iterator<Row> serverItr = serversDO.getRows("Servers", c);
      while (serverItr.hasNext())
      {
        Row serverRow = serverItr.next();
        this.serverID = ((Long)serverRow.get("SERVER_ID"));
        this.serverVersion = ExchangeServerUtil.getServerVersion(this.serverID);
        this.serverDN = serverRow.get("SERVER_DN").toString();
        this.providerInfo = new ProviderInfo("Mailbox_Auto_Reply", this.serverVersion, this.serverID, ProviderType.SERVER);
        Hashtable<String, Object> inputParams = new Hashtable();
        inputParams.put("SERVER_ID", this.serverID);
        inputParams.put("SERVER_DN", this.serverDN);
        inputParams.put("DOMAIN_NAME", this.domainName);
        // Credentials are passed only when a user name was given.
        if (this.userName != null)
        {
          inputParams.put("USER_NAME", this.userName);
          inputParams.put("PASSWORD", this.password);
        }
        inputParams.put("ORG_ID", this.orgId);
        // This listener is passed as the callback so the provider can push each auto-reply record
        // into updateData.
        inputParams.put("CALLBACK_OBJ", this);
        inputParams.put("SERVER_VERSION", this.serverVersion);
        inputParams.put("CLIENT_NAME", this.providerInfo.getClientName());
        List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
        // Each provider's outcome is recorded with the manager, and the first that reports data
        // ends the loop; an empty list leaves that server without data.
        for (IDataProvider provider : providerList)
        {
          // updateData callbacks format rows through the current provider
          this.iDataProvider = provider;
          boolean dataCollected = this.iDataProvider.getMailboxAutoReply(inputParams);
          DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected);
          if (dataCollected) {
            break;
          }
        }
      }
      // Providers only enqueue records, so this waits in 100 ms steps until the queue reports the
      // registration complete.
      while (!this.qf.isCompleted(this.replyRegID)) {
        Thread.sleep(100L);
      }
      EmpUtil.log(2, "MailboxAutoReplyListener:post invoke" + this.replyRegID);
      // The success path passes the "MailboxAutoReply" key used in the pre-invoke details; the
      // failure path below passes true instead.
      this.qf.queuePostInvoke(this.replyRegID, "MailboxAutoReply");
      this.qf.deRegister(this.replyRegID);
      if (this.statusUpdater != null)
      {
        this.statusUpdater.setIsCompleted(true);
        // The report generation entry is updated with a completion message, and the updater is
        // then removed from ReportController.
        ReportController.updateReportGenerationDetails(this.genId, 1, "Completed Gathering auto reply status for Mailboxes", this.loginId);
        ReportController.getInstance().removeStatusUpdater(this.genId);
      }
      EmpUtil.log(2, "MailboxAutoReplyListener:run ends" + this.isCompleted);
    }
    catch (Exception ex)
    {
      // The error path closes the status updater and the report entry with an error message before
      // finalizing the queue, so progress reporting always ends.
      if (this.statusUpdater != null)
      {
        this.statusUpdater.setIsCompleted(true);
        ReportController.updateReportGenerationDetails(this.genId, 1, "Error - Completed Gathering auto reply status Mailboxes", this.loginId);
        ReportController.getInstance().removeStatusUpdater(this.genId);
      }
      this.qf.queuePostInvoke(this.replyRegID, true);
      this.qf.deRegister(this.replyRegID);
      this.isCompleted = true;
      ex.printStackTrace();
    }
    finally
    {
      // Also runs after the success path, which does not set the flag itself.
      this.isCompleted = true;
    }
  }
  
  /**
   * Builds the queue's table description under the "MailboxAutoReply" key: a uniquely named temp
   * table, the target table with its delete handler, the column list, and insert-or-update
   * matching.
   */
  private Hashtable getMailboxAutoReplyPreInvokeDetails()
  {
    Hashtable retVal = new Hashtable();
    Hashtable mailboxAutoReply = new Hashtable();
    Hashtable tempTableDetails = new Hashtable();
    // The parenthesized sum is computed numerically before concatenation, e.g. 1000 plus 7 yields
    // "MailboxAutoReply_temp_1007".
    tempTableDetails.put("TableName", 
      "MailboxAutoReply_temp_" + 
      (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
    tempTableDetails.put("PrimaryKey", new String[] { "IDENTITY" });
    
    Hashtable targetTableDetails = new Hashtable();
    targetTableDetails.put("TableName", "MailboxAutoReply");
    
    Hashtable deleteHndlr = new Hashtable();
    // The delete handler is of type UpdateDeleteField and works on the TIMESTAMP field, limited to
    // this org and to the time at which this description is built.
    deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
    deleteHndlr.put("TableName", "MailboxAutoReply");
    deleteHndlr.put("TimeFieldName", "TIMESTAMP");
    deleteHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
    deleteHndlr.put("OrgID", this.orgId);
    targetTableDetails.put("DeleteHandler", deleteHndlr);
    
    mailboxAutoReply.put("TempTableDetails", tempTableDetails);
    mailboxAutoReply.put("TargetTableDetails", targetTableDetails);
    
    String[] mbColumnsAutoReply = { "AUTOREPLYSTATE", "STARTTIME", "ENDTIME", 
      "EXTERNALAUDIENCE", "IDENTITY", "TIMESTAMP", "ORG_ID", "DELETED", 
      "AUTOREPLY_SETTINGS_FLAG" };
    mailboxAutoReply.put("Columns", Arrays.asList(mbColumnsAutoReply));
    
    // IDENTITY is both the temp table key and the field used to match target rows for
    // insert-or-update.
    mailboxAutoReply.put("UpdateQueryCriteriaField", new String[] { "IDENTITY" });
    mailboxAutoReply.put("InsertOrUpdate", true);
    retVal.put("MailboxAutoReply", mailboxAutoReply);
    
    return retVal;
  }
  
  public boolean isCompleted()
  {
    return this.isCompleted;
  }
}
