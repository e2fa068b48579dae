/*
 * Names the database tables and the columns that the management code uses in queries and when
 * reading rows. ManagementTaskHandler implements this interface so it can use these names without
 * qualifying them.
 */
package com.calvodex.o365.server.management;

/**
 * Fields declared in an interface are implicitly public static final, so an implementing class
 * reads them as plain names.
 */
public interface DBConstants {

    public static final String O365_CMDLETS = "O365Cmdlets";

    public static final String O365_ATTRIBUTES = "O365AttributeDetails";

    public static final String O365_MGMT_OPERATIONS = "O365MgmtOperations";

    public static final String O365_MGMT_OPS_VS_INPUT_ATTRIBS = "O365MgmtOpsVsInputParams";

    public static final String O365_MGMT_OPS_VS_OUTPUT_ATTRIBS = "O365MgmtOpsVsOutputAttribs";

    public static final String O365_MGMT_OPS_VS_CMDLETS = "O365MgmtOpsVsCmdlets";

    public static final String O365_MGMT_TASKS = "O365MgmtTasks";

    public static final String O365_MGMT_TASKS_VS_OPERATIONS = "O365MgmtTasksVsOperations";

    public static final String O365_MGMT_TASKS_VS_DEPENDANT_REPORT = "O365MgmtTasksVsDependantReport";

    public static final String O365_MGMT_PANEL_MENUS = "O365MgmtLHSPanelMenus";

    public static final String O365_REPORT_COL_VS_ATTRIB_MAPPING = "O365ReportColVsAttribMapping";

    /**
     * ManagementTaskHandler looks up rows in this table by TASK_EXECUTION_ID. Each row also
     * supplies the TASK_ID, O365_ACCOUNT_ID and USER_ID values used to build a task.
     */
    public static final String O365_TASK_EXECUTION_DETAILS = "O365TaskExecutionDetails";

    public static final String O365_MGMT_TASK_UI_INPUT_DETAILS = "O365MgmtTaskUIInputDetails";

    public static final String O365_MGMT_TASK_INPUT_VS_OBJS = "O365MgmtTaskInputVsObjs";

    public static final String O365_REPORT_COLUMN_DETAILS = "O365ReportColumnDetails";

    public static final String O365_PARAMETERS = "O365Parameters";

    public static final String O365_MGMT_USER_MODIFICATION = "O365MgmtUserModification";

    public static final String O365_MGMT_MAILBOX_MODIFICATION = "O365MgmtMailboxModification";

    public static final String O365_MGMT_CONTACTS_MODIFICATION = "O365MgmtContactsModification";

    public static final String O365_MGMT_PUBLIC_FOLDER_MODIFICATION = "O365MgmtFolderModification";

    public static final String O365_MGMT_GROUP_MODIFICATION = "O365MgmtGroupModification";

    /**
     * The constants from here on are column names. ManagementTaskHandler also uses
     * TASK_EXECUTION_ID, USER_ID and O365_ACCOUNT_ID as keys in the task details JSON, and
     * ManagementTask reads those keys back as literal strings.
     */
    public static final String TASK_EXECUTION_ID = "TASK_EXECUTION_ID";

    public static final String TASK_ID = "TASK_ID";

    public static final String USER_ID = "USER_ID";

    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";

    public static final String GENERATION_TIME = "GENERATION_TIME";

    public static final String STATUS_CODE = "STATUS_CODE";

    public static final String STATUS_MSG = "STATUS_MSG";

    public static final String DATA_TABLE_NAME = "DATA_TABLE_NAME";

    public static final String OBJECT_GENERATION_ID = "OBJECT_GENERATION_ID";

    public static final String IS_PROCESSED = "IS_PROCESSED";

    public static final String ERROR = "ERROR";

    public static final String OBJECT_NAME = "OBJECT_NAME";
    
    public static final String PARM_NAME = "PARM_NAME";
    
    public static final String PARM_VALUE = "PARM_VALUE";
    
    public static final String PARM_DISPLAY_NAME = "PARM_DISPLAY_NAME";

    public static final String TASK_NAME = "TASK_NAME";
    
    public static final String OPERATION_ID = "OPERATION_ID";
}
