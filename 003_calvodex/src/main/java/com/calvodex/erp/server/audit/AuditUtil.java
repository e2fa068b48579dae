/*
 * Gathers the database table names used by the audit code into one place, so queries refer to a
 * constant rather than a literal.
 */
package com.calvodex.erp.server.audit;

/**
 * This currently holds the table names in Audit Policy Server. 
 *
 */
public class AuditUtil {
    
    /**
     * Category definitions and their parent categories.
     */
    public static final String AUD_CATEGORY_TABLE = "AUDCategories";
    public static final String AUD_PARENT_CATEGORY_TABLE = "AUDParentCategories";
    /**
     * Archive table details, the archive policy and per-table archived data details.
     */
    public static final String AUD_ARCHIVE_TABLE = "ArchiveTableDetails";
    public static final String AUD_ARCHIVE_POLICY_TABLE = "ArchivePolicy";
    public static final String AUD_ARCHIVE_DATE_TABLE = "ArchiveTableDataDetails";
    /**
     * Backup configuration, plus the files and tables that were backed up.
     */
    public static final String AUD_BACKUP_CONFIG_TABLE = "AUDBackupDataConfig";
    public static final String AUD_BACKUP_FILE_TABLE = "AUDBackupedFileDetails";
    public static final String AUD_BACKUP_TABLE = "AUDBackupedTableDetails";
    /**
     * Constant names do not always match the table they resolve to; for example AUD_MONITOR_TABLE
     * resolves to AUDReportConfig, so trace queries by the string value.
     */
    public static final String AUD_MONITOR_TABLE = "AUDReportConfig";
    public static final String AUD_REPORT_TABLE = "Reports";
    /**
     * Actions, the monitor-to-action map and monitor inputs.
     */
    public static final String AUD_ACTION_TABLE = "AUDAction";
    public static final String AUD_MON_ACT_MAP_TABLE = "AUDMonitorActionsMap";
    public static final String AUD_MON_INP_TABLE = "AUDMonitorInputs";
    /**
     * CategoryInputMap holds the input objects selected for a category.
     */
    public static final String AUD_CATEGORY_SEL_OBJ_TABLE = "CategoryInputMap";
    public static final String AUD_GROUP_TABLE = "AUDGroup";
    public static final String AUD_RULE_TABLE = "AUDRule";
    public static final String AUD_RULE_VAR_TABLE = "AUDRuleVariables";
    public static final String AUD_CATEGORY_VAR_TABLE  = "AUDCategoryVariables";
    /**
     * Correlation rules, alert profiles, alert mail ids, the alert-to-monitor map and the alerts
     * themselves.
     */
    public static final String CORRELATION_RULES_TABLE = "AUDCorrelationRules";
    public static final String AUD_ALERT_PROFILE_TABLE = "AUDAlertProfile";
    public static final String AUD_ALERT_MAILS_TABLE   = "AUDAlertMailIds";
    public static final String AUD_MON_ALERT_MAP_TABLE = "AUDAlertMonitorsMap";
    public static final String AUD_ALERTS   = "AUDAlerts";
    /**
     * Read by DumpValueGenerator through its EVENT_ID, CATEGORY_ID, COLUMN_NAME and HASH_COLUMN
     * columns.
     */
    public static final String AUD_EVT_VAR_MAP_TABLE   = "AUDEvtVarMapping";
    public static final String AUD_SUB_REPORT_COL_TABLE = "AUDSubReportColName";
    public static final String AUD_SUB_REPORT_DISPLAY_COL_TABLE = "AUDSubReportDisplayCols";
    /**
     * Cmdlet parameters, their values, the monitor-to-cmdlet map and mailbox credentials.
     */
    public static final String AUD_CMDLET_PARAMS = "AUDCmdletParams";
    public static final String AUD_CMDLET_PARAM_VALUE = "AUDCmdletParamValue";
    /**
     * Mailbox, mailbox property and private store tables.
     */
    public static final String MAILBOX_TABLE = "Mailbox";
    public static final String MAILBOXPROP_TABLE = "MailboxProperties";
    public static final String PRIVATESTORES_TABLE = "PrivateStores";
    public static final String AUD_MONITOR_CMDLET_MAP = "AUDMonitorCmdletMap";
    public static final String AUD_MBX_CREDENTIALS = "AudMbxCredentials";    

    /**
     * Table holding the conflicting cmdlet parameter map.
     */
    public static final String AUD_CMDLET_CONFICT_PARAM_MAP = "AUDConflictParamMap";
}
