/*
 * Runs one mailbox migration job from a source organization into a target organization whose
 * mailboxes are recorded in the O365Mailboxes table, reporting progress through MigrationUtil
 * audit and per-mapping status steps. Callers call initializer first and then run. run optionally
 * creates target users through UserCreationTask jobs on a one-thread pool, and then
 * startMailboxMigration connects to both organizations. It builds the shared filter properties and
 * hands each mapping to migrateMailboxes, which queues MailboxMigrationTask jobs on a five-thread
 * pool and blocks until they finish. The pools, the running-task lists and the isCompleted flag
 * are instance state shared with the tasks, each of which receives this object.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.migration.jni.ERPExchangeManagedNative;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.Property;

public class ServerToOnlineMigration implements Migration {

  private static Logger logger = Logger.getLogger("ERPMigrationLogger");

  public MigrationScheduleTaskHandler migrationScheduleTaskClass;

  Long scheduleId;

  /**
   * When this is null and there are user mappings, run creates users before migrating mailboxes;
   * it is also handed unchanged to every UserCreationTask.
   */
  Long userCreationScheduleID = null;

  /**
   * Read in migrateMailboxes: the "isRetry" entry is unboxed to boolean, so it must be present,
   * and when it is true the "failedItemDetails" HashMap is passed to every mailbox task.
   */
  HashMap failedItemDetailsMap = new HashMap();

  JSONObject accountDetails;

  JSONObject migrationDetails;

  /**
   * Filled from the "userMigrationDetails" entry; run, startUserCreation, updateObjectStatus and
   * startMailboxMigration all call length() on it, so the entry must exist.
   */
  JSONArray userMigrationDetails;

  /**
   * Filled from the "migrationMappingDetails" entry and used as the first batch given to
   * migrateMailboxes and by updateObjectStatus.
   */
  JSONArray mailboxMigrationDetails;

  Long auditPK;

  Long migrationAuditID;

  Long migrationID;

  /**
   * Converted to Properties in startMailboxMigration, so the object must carry sourceID, UserName
   * and, for a usable run, password.
   */
  JSONObject sourceAccountDetails;

  /**
   * Also passed as JSON to every UserCreationTask; its "targetID" is cast to Long for
   * updateO365Gathering and parsed from text for the target connection.
   */
  JSONObject targetAccountDetails;

  /**
   * Replaced by a new pool on every migrateMailboxes call, so it only refers to the most recent
   * batch.
   */
  MigrationThreadPool mbxThreadPool;

  MigrationThreadPool userThreadPool;

  /**
   * Copy-on-write lists tolerate changes from pool threads while other threads read them; this
   * class only clears them after the matching pool has terminated.
   */
  public List<MailboxMigrationTask> runningMailboxMigrationTasks = new CopyOnWriteArrayList<MailboxMigrationTask>();

  public List<UserCreationTask> runningUserCreationTask = new CopyOnWriteArrayList<UserCreationTask>();

  /**
   * Null before run, false while run is working, and true once run returns, including after an
   * exception.
   */
  Boolean isCompleted;

  @Override
  public void initializer(JSONObject accountDetails, JSONObject migrationDetails, HashMap<String, JSONArray> migrationObjectDetails, Long scheduleId, Long userCreationScheduleID, Long auditPK, Long migrationAuditID, HashMap failedItemDetailsMap, MigrationScheduleTaskHandler migrationScheduleTaskHandler) {
    logger.log(Level.FINE, "ServerToOnlineMigration initialize... ");
    this.accountDetails = accountDetails;
    this.migrationDetails = migrationDetails;
    this.userMigrationDetails = migrationObjectDetails.get("userMigrationDetails");
    this.mailboxMigrationDetails = migrationObjectDetails.get("migrationMappingDetails");
    this.auditPK = auditPK;
    this.migrationID = (Long) migrationDetails.get("MIGRATION_ID");
    this.migrationAuditID = migrationAuditID;
    this.migrationScheduleTaskClass = migrationScheduleTaskHandler;
    this.scheduleId = scheduleId;
    this.sourceAccountDetails = (JSONObject) this.accountDetails.get("sourceAccountDetails");
    this.targetAccountDetails = (JSONObject) this.accountDetails.get("targetAccountDetails");
    this.userCreationScheduleID = userCreationScheduleID;
    this.failedItemDetailsMap = failedItemDetailsMap;
  }

  @Override
  public void run() {
    logger.log(Level.INFO, "ServerToOnlineMigration run starts...");
    this.isCompleted = false;
    try {
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.starts_mailbox_migration", MigrationConstants.RUNNING, null);
      // Stays 0 when user creation is skipped; startMailboxMigration then passes 0 to
      // isScheduleCompleted as the gathering schedule ID.
      Long newScheduleID = 0L;
      // User creation runs only when no user-creation schedule was supplied and at least one user
      // mapping exists; with a schedule ID given, or an empty array, mailboxes are migrated
      // straight away.
      if (this.userCreationScheduleID == null && this.userMigrationDetails.length() > 0) {
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.starts_user_creation", MigrationConstants.RUNNING, null);
        newScheduleID = startUserCreation();
      }
      startMailboxMigration(newScheduleID);
    } catch (Exception e) {
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.failed_unexpectedly", MigrationConstants.FAILED, e.getMessage());
      logger.log(Level.INFO, "ServerToOnlineMigration:  got an Exception : ", e);
    }
    this.isCompleted = true;
    logger.log(Level.INFO, "ServerToOnlineMigration run ends...");
  }

  /**
   * Builds one UserCreationTask per user mapping on a single-thread pool, so users are created one
   * after another. It waits for all of them, then asks for a target gathering run and returns its
   * schedule ID.
   */
  private Long startUserCreation() {
    logger.log(Level.INFO, "ServerToOnlineMigration startUserCreation starts...");
    this.userThreadPool = new MigrationThreadPool(1, "UserCreationThreadPool");
    for (int ite = 0; ite < this.userMigrationDetails.length(); ite++) {
      JSONObject mappingDetails = (JSONObject) this.userMigrationDetails.get(ite);
      Long sourceMBXId = mappingDetails.getLong("SOURCE_MBX_ID");
      Long actionType = mappingDetails.getLong("ACTION_TYPE");
      Long mailboxMapID = mappingDetails.getLong("MIGRATION_OBJECT_ID");
      Long migMapStatusID = mappingDetails.getLong("migMapStatusID");

      Row sourceMbxRow = MigrationSchedulerUtil.getMailboxDetails("Mailbox", "MAILBOX_ID", sourceMBXId.toString());
      // The source row must exist in the Mailbox table with a MANAGED boolean, since the value is
      // unboxed directly.
      boolean sourceManaged = (boolean) sourceMbxRow.get("MANAGED");

      // Unmanaged source mailboxes are marked failed and get no task; mappings with action types
      // other than 3 or 4 are passed over with no status change.
      if (!sourceManaged) {
        MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.mailbox_not_managed", MigrationConstants.FAILED, null);
      }
      else if (actionType == 3L || actionType == 4L) {
        JSONObject userCreationDetails = new JSONObject();
        userCreationDetails.put("migMapStatusID", migMapStatusID);
        userCreationDetails.put("sourceMbxID", sourceMBXId);
        userCreationDetails.put("licenseMap", this.migrationDetails.get("licenseMap"));
        userCreationDetails.put("usageLocation", this.migrationDetails.get("usageLocation"));
        userCreationDetails.put("generationID", this.migrationDetails.get("generationID"));
        JSONObject userDetails = (JSONObject) mappingDetails.get("userDetails");
        String upn = null;
        // Action 4 only sends a user principal name. It is taken from the target row looked up by
        // OBJECT_ID, else from userDetails' UPN, and stays null if neither exists. Action 3 sends
        // the full userDetails and attributesMap instead.
        if (actionType == 4L) {
          String targetMBXId = mappingDetails.getString("TARGET_MBX_ID");
          Row targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "OBJECT_ID", targetMBXId);
          if (targetMbxRow != null) {
            upn = (String) targetMbxRow.get("MAILBOX_UPN");
          }
          else if (userDetails.has("UPN")) {
            upn = (String) userDetails.get("UPN");
          }
          userCreationDetails.put("userPrincipalName", upn);
        }
        else {
          userCreationDetails.put("userDetails", userDetails);
          userCreationDetails.put("attributesMap", mappingDetails.get("attributesMap"));
        }
        logger.log(Level.INFO, "ServerToOnlineMigration start UserCreationTask for user upn = ");
        UserCreationTask userCreationTask = new UserCreationTask(this.targetAccountDetails, this.auditPK, this.migrationAuditID, this.userCreationScheduleID, this.scheduleId, mailboxMapID, actionType, userCreationDetails, this);
        this.userThreadPool.runTask(userCreationTask);
      }
    }
    // After shutDown no new tasks are queued; the loop polls every 3 seconds and writes a running
    // audit step on each pass. An interrupt is only logged and waiting continues.
    this.userThreadPool.shutDown();
    while (!this.userThreadPool.isTerminated()) {
      try {
        Thread.sleep(3000);
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.user_creation_is_running", MigrationConstants.RUNNING, null);
      } catch (InterruptedException e) {
        logger.log(Level.INFO, "ServerToOnlineMigration:  startUserCreation, userThreadPool Exception : ", e);
      }
    }
    this.runningUserCreationTask.clear();
    // Runs only after every user task has finished; the returned ID is what startMailboxMigration
    // later checks with isScheduleCompleted.
    Long newScheduleID = MigrationHandler.updateO365Gathering((Long) this.targetAccountDetails.get("targetID"), this.scheduleId);
    MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.user_creation_is_completed", MigrationConstants.RUNNING, null);
    logger.log(Level.INFO, "ServerToOnlineMigration startUserCreation Ends...");
    return newScheduleID;
  }


  /**
   * Marks every mailbox mapping and every user mapping FAILED with the same message and error
   * text. User mappings go through the updateSteps overload with a trailing true. Called when a
   * whole-run step such as a connection fails, so no mapping is left without a status.
   */
  public void updateObjectStatus(String message, String errorMsg) {
    for (int ite = 0; ite < this.mailboxMigrationDetails.length(); ite++) {
      JSONObject mappingDetails = (JSONObject) this.mailboxMigrationDetails.get(ite);
      Long migMapStatusID = mappingDetails.getLong("migMapStatusID");
      MigrationUtil.updateSteps(migMapStatusID, this.auditPK, message, MigrationConstants.FAILED, errorMsg);
    }
    for (int ite = 0; ite < this.userMigrationDetails.length(); ite++) {
      JSONObject mappingDetails = (JSONObject) this.userMigrationDetails.get(ite);
      Long migMapStatusID = mappingDetails.getLong("migMapStatusID");
      MigrationUtil.updateSteps(migMapStatusID, this.auditPK, message, MigrationConstants.FAILED, errorMsg, true);
    }
  }

  /**
   * Connects to both organizations, stopping at the first failure with every mapping marked
   * failed. It then builds the filters and migrates the mapped mailboxes. When user mappings
   * exist, it makes further passes over mappings whose targets may now resolve, or schedules a
   * rerun.
   */
  public void startMailboxMigration(Long o365GatheringScheduleID) {
    HashMap sourceConnection = new HashMap();
    HashMap targetConnection = new HashMap();
    String message = null;
    String errorMsg = null;
    logger.log(Level.INFO, "ServerToOnlineMigration MailboxMigration Starts...");
    Properties sourceAccountProps = Property.toProperties(this.sourceAccountDetails);
    Properties targetAccountProps = Property.toProperties(this.targetAccountDetails);
    // Picks USER_NAME if present, else APPLICATION_NAME, else "-". With only APPLICATION_NAME
    // "app1", ACCOUNT_NAME, IMPERSONATION_USERNAME and BACKUP_MAILBOX_SMTP all become "app1".
    String userOrAppName = targetAccountProps.containsKey("USER_NAME") ? targetAccountProps.getProperty("USER_NAME") : targetAccountProps.getProperty("APPLICATION_NAME", "-");
    // Properties rejects null values, so targetID must be present here; PASSWORD falls back to "-"
    // when absent.
    targetAccountProps.put("accountID", targetAccountProps.getProperty("targetID"));
    targetAccountProps.put("ACCOUNT_NAME", userOrAppName);
    targetAccountProps.put("PASSWORD", targetAccountProps.getProperty("PASSWORD", "-"));
    targetAccountProps.put("IMPERSONATION_USERNAME", userOrAppName);
    targetAccountProps.put("BACKUP_MAILBOX_SMTP", userOrAppName);
    targetAccountProps.put("EWS_END_POINT", MigrationUtil.getEwsEndPoint(targetAccountProps.getProperty("AZURE_ENVIRONMENT")));

    // sourceID and UserName must both be present, because a null value cannot be put into
    // Properties.
    sourceAccountProps.put("accountID", sourceAccountProps.getProperty("sourceID"));
    sourceAccountProps.put("ACCOUNT_NAME", sourceAccountProps.getProperty("UserName"));
    // Without a password key the run stops before any connection is tried. The audit and every
    // mapping are marked failed with a null error message.
    if (sourceAccountProps.containsKey("password")) {
      sourceAccountProps.put("PASSWORD", sourceAccountProps.getProperty("password"));
      sourceAccountProps.put("IMPERSONATION_USERNAME", "-");
      sourceAccountProps.put("BACKUP_MAILBOX_SMTP", "-");
    }
    else { // Error in source basic account
      message = "erp.migration.update_source_organization_password";
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, message, MigrationConstants.FAILED, errorMsg);
      updateObjectStatus(message, errorMsg);
      return;
    }
    Long sourceID = Long.parseLong(sourceAccountProps.getProperty("sourceID"));
    // The source connects with an empty endpoint and mode 2, the target with its EWS endpoint and
    // mode 1. The returned map must hold "status" and, on failure, "errorMsg".
    sourceConnection = ERPExchangeManagedNative.connectToOrganization(sourceAccountProps, "", sourceID, 2);
    if (Boolean.parseBoolean(sourceConnection.get("status").toString())) {
      logger.log(Level.INFO, "MailboxMigrationTask: got sourceConnection successfully...");
      // A failure to look up or store the source EWS URL is only logged; the migration continues.
      try {
        String ewsUrl = (String) MigrationHandler.getExchangeServer(sourceID).get("EWS_URL");
        ExchangeServerUtil.updateEWSUrlIfNotExists(ewsUrl, sourceID);
      } catch (Exception e) {
        logger.log(Level.INFO, "ServerToOnlineMigration: Exception while updating EWS url: ", e);
      }
    }
    else {
      errorMsg = sourceConnection.get("errorMsg").toString();
      message = "erp.migration.connect_source_organization_failure";
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, message, MigrationConstants.FAILED, errorMsg);
      updateObjectStatus(message, errorMsg);
      return;
    }
    MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.connect_source_organization_success", MigrationConstants.RUNNING, null);

    targetConnection = ERPExchangeManagedNative.connectToOrganization(targetAccountProps, targetAccountProps.getProperty("EWS_END_POINT"), Long.parseLong(targetAccountProps.getProperty("targetID")), 1);
    if (Boolean.parseBoolean(targetConnection.get("status").toString())) {
      logger.log(Level.INFO, "MailboxMigrationTask: got targetConnection successfully...");
    }
    else {
      errorMsg = targetConnection.get("errorMsg").toString();
      message = "erp.migration.connect_target_organization_failure";
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, message, MigrationConstants.FAILED, errorMsg);
      updateObjectStatus(message, errorMsg);
      return;
    }
    MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.connect_target_organization_success", MigrationConstants.RUNNING, null);

    // Must be stored as a Long, since it is unboxed for the comparison. 0 means no time filter,
    // and filterValue then stays empty.
    Long filterType = (Long) this.migrationDetails.get("TIME_BASED_FILTER_ACTION");
    String filterValue = "";
    if (filterType != 0) { // If timebased filter has enabled
      filterValue = (String) this.migrationDetails.get("TIME_BASED_FILTER");
      // Parses a 12-hour value with AM/PM, read as UTC, and rewrites it in 24-hour form without
      // the comma, so 02:30:00 PM is written as 14:30:00. On a parse failure the raw input string
      // is kept.
      DateFormat df = new SimpleDateFormat("dd-MM-yyyy, hh:mm:ss aa");
      DateFormat outputformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
      Date date = null;
      String output = null;
      try {
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = df.parse(filterValue);
        output = outputformat.format(date);
        filterValue = output;
        logger.log(Level.INFO, "MailboxMigrationTask: Time based filterValue " + filterValue);
      } catch (ParseException pe) {
        logger.log(Level.INFO, "ServerToOnlineMigration:  startMailboxMigration Exception : ", pe);
      }
    }
    Properties filters = new Properties();
    filters.put("filterValue", filterValue);
    filters.put("filterType", filterType);

    // Every mailbox task receives this same filters object.
    Integer maxsize = (Integer)this.migrationDetails.getInt("MAX_ITEM_SIZE");
    filters.put("maxSize", maxsize);

    JSONArray excludedFolders = (JSONArray) this.migrationDetails.get("EXCLUDED_FOLDERS_IDS");

    String licenseType = LicenseUtil.getLicenseTypeString();
    // A null license type, or anything other than Enterprise or Professional in any letter case,
    // adds the item-count limit. A type such as "Trial" would set isMigrationLimited.
    if ((licenseType == null) || (!licenseType.equalsIgnoreCase("Enterprise") && !licenseType.equalsIgnoreCase("Professional"))) {
      filters.put("isMigrationLimited", true);
      filters.put("migrationLimitItemsCount", MigrationConstants.migrationItemsCountLimit);
    }

    // Each element must be stored as an Integer, or the cast fails.
    List<Integer>  excludedFolderIds = new ArrayList<Integer>();
    for (int i = 0; i < excludedFolders.length(); i++) {
      int value = ((Integer) excludedFolders.get(i)).intValue();
      excludedFolderIds.add(Integer.valueOf(value));
    }

    // The first pass covers the mappings supplied to initializer and blocks until all their tasks
    // finish.
    migrateMailboxes(sourceAccountProps, targetAccountProps, this.mailboxMigrationDetails, filters, excludedFolderIds);

    // User mappings mean some targets may have been created only in this run. Mappings whose
    // target now resolves are migrated, and the mapping query is then repeated. Any rows it
    // returns either get a further pass or cause a rerun schedule with a waiting state.
    if (userMigrationDetails.length() > 0) {
      JSONArray updatedMigrationDetails = new JSONArray();

      try {
        JSONArray objectsCanMigrate = new JSONArray();
        objectsCanMigrate = this.getObjectsCanBeMigrate(sourceID);
        if (objectsCanMigrate.length() > 0) {
          migrateMailboxes(sourceAccountProps, targetAccountProps, objectsCanMigrate, filters, excludedFolderIds);
        }

        updatedMigrationDetails = MigrationSchedulerUtil.getMigrationMappingDetails(this.migrationID, sourceID, this.auditPK, (Long)this.migrationDetails.get("generationID"), "Exchange Server to Online Migration", new String[]{String.valueOf(5L)}, null);
      }
      catch (Exception e) {
        logger.log(Level.INFO, "ServerToOnlineMigration:  updatedMigrationDetails Exception : ", e);
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.failed_unexpectedly", MigrationConstants.FAILED, e.getMessage());
        return;
      }

      // The repeated query's rows are migrated only when the gathering schedule has completed and
      // no O365_MAILBOXES report job is running for the source account ID. Otherwise a
      // run-immediately schedule is created and the audit set to waiting.
      if (updatedMigrationDetails.length() > 0 && MigrationSchedulerUtil.isScheduleCompleted(o365GatheringScheduleID)) {
        String[] reportNames = new String[] {"O365_MAILBOXES"};
        Long userReport = ReportHandler.getReportId(reportNames[0]);
        List<Long> reportIds = new ArrayList<Long>();
        reportIds.add(userReport);
        boolean isReportsRunning = MigrationHandler.getReportJob(reportIds, Long.parseLong(sourceAccountProps.getProperty("accountID")));
        if (!isReportsRunning) {
          migrateMailboxes(sourceAccountProps, targetAccountProps, updatedMigrationDetails, filters, excludedFolderIds);
        }
        else {
          MigrationHandler.createRunImmediatelySchedule(this.scheduleId, this.auditPK);
          MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.migration_is_in_waiting_state", MigrationConstants.WAITING_STATE, null);
        }
      }
      else if (updatedMigrationDetails.length() > 0) {
        MigrationHandler.createRunImmediatelySchedule(this.scheduleId, this.auditPK);
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.migration_is_in_waiting_state", MigrationConstants.WAITING_STATE, null);
      } else
      {
        // Reached only when the repeated query returns nothing.
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.migration_completed_successfully", MigrationConstants.SUCCESSFUL, null);
      }
    }
    else {
      MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.migration_completed_successfully", MigrationConstants.SUCCESSFUL, null);
    }

    logger.log(Level.INFO, "ServerToOnlineMigration MailboxMigration Ends...");
  }

  /**
   * Returns the mappings from the same query whose TARGET_MBX_ID matches an O365Mailboxes row by
   * EXT_OBJECT_ID, or failing that by OBJECT_ID. Mappings without a target ID are dropped. An
   * exception is logged and the mappings collected so far are returned, which is an empty array if
   * the query itself failed.
   */
  private JSONArray getObjectsCanBeMigrate(Long sourceID) {
    JSONArray updatedMappingDetails = new JSONArray();
    try {
      JSONArray migrationMappingDetails = MigrationSchedulerUtil.getMigrationMappingDetails(this.migrationID, sourceID, this.auditPK, (Long)this.migrationDetails.get("generationID"), "Exchange Server to Online Migration", new String[]{String.valueOf(5L)}, null);

      for (int ite = 0; ite < migrationMappingDetails.length(); ite++) {
        JSONObject mappingDetails = (JSONObject) migrationMappingDetails.get(ite);
        String targetMBXId = null;
        if (mappingDetails.has("TARGET_MBX_ID")) {
          targetMBXId = mappingDetails.getString("TARGET_MBX_ID");
        }
        if (targetMBXId != null) {
          Row targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "EXT_OBJECT_ID", targetMBXId);
          if (targetMbxRow == null) {
            targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "OBJECT_ID", targetMBXId);
          }
          if (targetMbxRow != null) {
            updatedMappingDetails.put(mappingDetails);
          }
        }
      }

    } catch (Exception e) {
      logger.log(Level.INFO, "ServerToOnlineMigration:  getObjectsCanBeMigrate Exception : ", e);
    }
    return updatedMappingDetails;
  }

  /**
   * Queues one MailboxMigrationTask per usable mapping on a new five-thread pool and blocks until
   * every task has finished. Mappings that cannot be used get a FAILED step and are skipped.
   */
  private void migrateMailboxes(Properties sourceAccountProps, Properties targetAccountProps, JSONArray migrationMappingDetails, Properties filters, List<Integer> excludedFolderIds) {
    this.mbxThreadPool = new MigrationThreadPool(5, "MailboxThreadPool");
    for (int ite = 0; ite < migrationMappingDetails.length(); ite++) {

      JSONObject mappingDetails = (JSONObject) migrationMappingDetails.get(ite);
      Long sourceMBXId = mappingDetails.getLong("SOURCE_MBX_ID");
      Row sourceMbxRow = MigrationSchedulerUtil.getMailboxDetails("Mailbox", "MAILBOX_ID", sourceMBXId.toString());
      boolean sourceManaged = (boolean) sourceMbxRow.get("MANAGED");
      Long migMapStatusID = mappingDetails.getLong("migMapStatusID");
      if (!sourceManaged) {
        MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.mailbox_not_managed", MigrationConstants.FAILED, null);
        continue;
      } else {
        Long actionType = mappingDetails.getLong("ACTION_TYPE");
        Long mailboxMapID = mappingDetails.getLong("MIGRATION_OBJECT_ID");
        // Mappings not yet bound to a target mailbox: resolve the target first
        if (actionType != 1L && actionType != 2L && actionType != 6L) {
          String targetMBXId = null;
          if (mappingDetails.has("TARGET_MBX_ID")) {
            targetMBXId = mappingDetails.getString("TARGET_MBX_ID");
          }
          if (targetMBXId == null) {
            MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.targeted_user_not_present_in_mailbox_users", MigrationConstants.FAILED, null);
            continue;
          }
          Row targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "EXT_OBJECT_ID", targetMBXId);
          if (targetMbxRow == null) {
            targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "OBJECT_ID", targetMBXId);
          }
          if (targetMbxRow == null) {
            // An unresolved action-5 mapping is rewritten to action 7 with the same target ID
            // before being marked failed, so a later run resolves it again here.
            if (actionType == 5L) {
              MigrationUtil.updateMappingAction(mailboxMapID, 7L, targetMBXId);
              MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.targeted_user_not_present_in_mailbox_users", MigrationConstants.FAILED, null);
              continue;
            }
            else {
              MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.targeted_user_not_present_in_mailbox_users", MigrationConstants.FAILED, null);
              continue;
            }
          }
          else {
            // A resolved action 5 or 7 becomes action 6 bound to the row's OBJECT_ID. For example,
            // target "X" found by EXT_OBJECT_ID with OBJECT_ID "Y" is stored as 6/"Y" and then
            // migrated below. The JSON object is changed in place, so the shared array sees the
            // change. A resolved mapping of any other type keeps its action and gets no task or
            // status update.
            if (actionType == 5L || actionType == 7L) {
              String objId = (String) targetMbxRow.get("OBJECT_ID");
              MigrationUtil.updateMappingAction(mailboxMapID, 6L, objId);
              mappingDetails.put("TARGET_MBX_ID", objId);
              actionType = 6L;
            }
          }
        }
        if (actionType == 1L || actionType == 2L || actionType == 6L) {
          String targetMBXId = mappingDetails.getString("TARGET_MBX_ID");
          // Bound targets are looked up by OBJECT_ID only, and the row must exist with a MANAGED
          // boolean.
          Row targetMbxRow = MigrationSchedulerUtil.getMailboxDetails("O365Mailboxes", "OBJECT_ID", targetMBXId);
          boolean targetManaged = (boolean) targetMbxRow.get("MANAGED");
          if (!targetManaged) {
            MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.mailbox_not_managed", MigrationConstants.FAILED, null);
            continue;
          }

          // Each task gets its own copies of the account properties, so the per-mailbox keys set
          // below do not carry over between tasks. Properties rejects null values, so each row
          // field copied in must be non-null.
          Properties sourceAccountPropsCloned = (Properties) sourceAccountProps.clone();
          Properties targetAccountPropsCloned = (Properties) targetAccountProps.clone();
          String sourceMailboxEmail = (String) sourceMbxRow.get("MAILBOX_EMAIL");
          Long sourceMailboxType = (Long) sourceMbxRow.get("RECIPIENT_TYPE_DETAILS");
          String sourceMailboxName = (String) sourceMbxRow.get("MAILBOX_DISPLAY_NAME");
          Boolean sourceIsDeleted = (Boolean) sourceMbxRow.get("DELETED");
          String targetMailboxEmail = (String) targetMbxRow.get("MAILBOX_EMAIL");
          String targetMailboxType = (String) targetMbxRow.get("RECIPIENT_TYPE_DETAILS");
          String targetMailboxName = (String) targetMbxRow.get("MAILBOX_DISPLAY_NAME");
          Boolean targetIsDeleted = (Boolean) targetMbxRow.get("DELETED");
          sourceAccountPropsCloned.put("MAILBOX_ID", sourceMBXId);
          sourceAccountPropsCloned.put("MAILBOX_EMAIL", sourceMailboxEmail);
          sourceAccountPropsCloned.put("MAILBOX_DISPLAY_NAME", sourceMailboxName);
          sourceAccountPropsCloned.put("RECIPIENT_TYPE_DETAILS", sourceMailboxType);
          sourceAccountPropsCloned.put("IS_DELETED", sourceIsDeleted);

          // Impersonation and backup addresses switch from the account-level values to this
          // mailbox's own email on each side.
          sourceAccountPropsCloned.put("IMPERSONATION_USERNAME", sourceMailboxEmail);
          sourceAccountPropsCloned.put("BACKUP_MAILBOX_SMTP", sourceMailboxEmail);

          targetAccountPropsCloned.put("MAILBOX_ID", targetMBXId);
          targetAccountPropsCloned.put("MAILBOX_EMAIL", targetMailboxEmail);
          targetAccountPropsCloned.put("MAILBOX_DISPLAY_NAME", targetMailboxName);
          targetAccountPropsCloned.put("RECIPIENT_TYPE_DETAILS", targetMailboxType);
          targetAccountPropsCloned.put("IS_DELETED", targetIsDeleted);

          targetAccountPropsCloned.put("IMPERSONATION_USERNAME", targetMailboxEmail);
          targetAccountPropsCloned.put("BACKUP_MAILBOX_SMTP", targetMailboxEmail);

          logger.log(Level.INFO, "MailboxMigrationTask starts for source mailbox = " + sourceMailboxEmail + " and target mailbox = " + targetMailboxEmail);
          boolean isRetry = (boolean) this.failedItemDetailsMap.get("isRetry");
          HashMap failedItemDetails = new HashMap();
          if (isRetry) {
            failedItemDetails = (HashMap) this.failedItemDetailsMap.get("failedItemDetails");
          }
          // On a retry, every task receives the same failedItemDetails map; otherwise each task
          // gets a new empty one.
          MailboxMigrationTask mailboxBackupThread = new MailboxMigrationTask(sourceAccountPropsCloned, targetAccountPropsCloned, this.auditPK, this.migrationAuditID, migMapStatusID, this.scheduleId, this.migrationID, filters, mailboxMapID, excludedFolderIds, isRetry, failedItemDetails, this);
          this.mbxThreadPool.runTask(mailboxBackupThread);
          // The in-queue status is written after the task has been handed to the pool.
          MigrationUtil.updateSteps(migMapStatusID, this.auditPK, "erp.migration.mailbox_migration_inQueue", MigrationConstants.IN_QUEUE, null);
        }
      }
    }
    // Same wait as for users: poll every 3 seconds with a running audit step, and only log
    // interrupts.
    this.mbxThreadPool.shutDown();
    while (!this.mbxThreadPool.isTerminated()) {
      try {
        Thread.sleep(3000);
        MigrationUtil.updateAuditSteps(this.migrationAuditID, this.auditPK, "erp.migration.mailbox_migration_is_running", MigrationConstants.RUNNING, null);
      } catch (InterruptedException e) {
        logger.log(Level.INFO, "ServerToOnlineMigration:  migrateMailboxes mbxThreadPool Exception : ", e);
      }
    }
    this.runningMailboxMigrationTasks.clear();
  }
}
