/*
 * Holds the database table and column names used by the mailbox migration feature, plus numeric
 * codes for migration types, schedule kinds, Exchange kinds, user matching and status. Three
 * object-count limits are read from server parameters once, when the class is first loaded. There
 * are no methods; other classes such as MigrationHandler read these static fields directly, so
 * changing a string here changes which table or column every caller queries.
 */
package com.calvodex.erp.server.migration;

import com.calvodex.erp.server.util.CommonUtil;

/**
 *
 * Contains all the tables and column names that is used in the mailbox migration
 * feature.
 */
public class MigrationConstants {

    /**
     * Parsed once during class initialization; if the parameter is not a decimal long,
     * Long.parseLong throws and class initialization fails, so no constant in this class can be
     * read. These three limits are not final, so code elsewhere may reassign them at runtime.
     */
    public static long migrationScheduleCountLimit = Long.parseLong(CommonUtil.getSymParameter("MIGRATION_SCHEDULE_COUNT_LIMIT"));

    /**
     * Read the same way as the schedule count limit, from the MIGRATION_OBJECT_COUNT_LIMIT
     * parameter.
     */
    public static long migrationObjectCountLimit = Long.parseLong(CommonUtil.getSymParameter("MIGRATION_OBJECT_COUNT_LIMIT"));

    /**
     * Read the same way from MIGRATION_ITEMS_COUNT_LIMIT; like the other two limits, it keeps its
     * value until reassigned or the class is reloaded.
     */
    public static long migrationItemsCountLimit = Long.parseLong(CommonUtil.getSymParameter("MIGRATION_ITEMS_COUNT_LIMIT"));

    /**
     * The ID value for the single migration type defined here; it pairs with the display name on
     * the next constant.
     */
    public static final Long SERVER_TO_ONLINE_MIGRATION_TYPE = 1L;

    public static final String SERVER_TO_ONLINE_MIGRATION_TYPE_NAME = "Exchange Server to Online Migration";

    /**
     * Kept as an unexplained int code; callers compare against this exact value.
     */
    public static final int MAILBOX_TYPE = 14;

    /**
     * Each pool name below pairs with the count on the same row: five threads for mailbox work,
     * and one each for user creation and folder migration.
     */
    public static final int MAILBOX_THREAD_POOL_COUNT = 5;
    public static final int USER_CREATION_THREAD_POOL_COUNT = 1;
    public static final int FOLDER_MIGRATION_THREAD_POOL_COUNT = 1;

    /**
     * Pool names are plain strings, so they must match the names the pools were registered under
     * exactly.
     */
    public static final String MAILBOX_THREAD_POOL = "MailboxThreadPool";
    public static final String USER_CREATION_THREAD_POOL = "UserCreationThreadPool";
    public static final String FOLDER_MIGRATION_THREAD_POOL = "FolderMigrationThreadPool";

    /**
     * Primary and foreign key column names that are shared across the migration tables listed
     * below.
     */
    public static final String MIGRATION_TYPE_ID = "MIGRATION_TYPE_ID";
    public static final String MIGRATION_ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public static final String MIGRATION_ID = "MIGRATION_ID";
    public static final String MIGRATION_SCHEDULE_ID = "SCHEDULE_ID";
    public static final String MIGRATION_GENERATION_ID = "GENERATION_ID";
    public static final String MIGRATION_PARAM_ID = "MIGRATION_PARAM_ID";
    public static final String MIGRATION_OBJECT_ID = "MIGRATION_OBJECT_ID";
    public static final String MIGRATION_AUDIT_ID = "AUDIT_ID";

    /**
     * MigrationTypes table: each row names a type, describes it and gives the handler class for
     * it.
     */
    public static final String MIGRATION_TYPE_TABLE = "MigrationTypes";
    public static final String MIGRATION_TYPE_NAME = "NAME";
    public static final String MIGRATION_TYPE_DESCRIPTION = "DESCRIPTION";
    public static final String MIGRATION_TYPE_HANDLER_CLASS = "HANDLER_CLASS";
    /**
     * Listed with the MigrationTypes columns, although its name does not follow the
     * MIGRATION_TYPE_ prefix.
     */
    public static final String MIGRATION_MAX_SIZE = "MIGRATION_MAX_SIZE";


    /**
     * Maps each migration type to its attributes, with source and target attribute names and the
     * column each is stored in.
     */
    public static final String MIGRATION_ATTRIBUTES_TABLE = "MigrationTypeVsAttributes";
    public static final String ATTRIBUTE_DISPLAY_NAME = "ATTRIBUTE_DISPLAY_NAME";
    public static final String SOURCE_ATTRIBUTE = "SOURCE_ATTRIBUTE";
    public static final String TARGET_ATTRIBUTE = "TARGET_ATTRIBUTE";
    public static final String COLUMN_NAME = "COLUMN_NAME";

    /**
     * Default folders per migration type; several tables below reuse the column name UNIQUE_ID, so
     * the table constant decides which one a query means.
     */
    public static final String MIGRATION_FOLDERS_TABLE = "MigrationTypeVsFolders";
    public static final String FOLDER_UNIQUE_ID = "UNIQUE_ID";
    public static final String FOLDER_NAME = "FOLDER_NAME";

    /**
     * One row per migration, linking a source account to a target account.
     */
    public static final String MIGRATION_TABLE = "Migration";
    public static final String SOURCE_ACCOUNT = "SOURCE_ACCOUNT";
    public static final String TARGET_ACCOUNT = "TARGET_ACCOUNT";

    /**
     * Name and value pairs for a migration; the four constants after the two column names are
     * grouped with this table.
     */
    public static final String MIGRATION_PARAMS_TABLE = "MigrationParams";
    public static final String MIGRATION_PARAMS_NAME = "PARAM_NAME";
    public static final String MIGRATION_PARAMS_VALUE = "PARAM_VALUE";
    public static final String LICENSE_DETAILS = "LICENSE_DETAILS";
    public static final String USAGE_LOCATION = "USAGE_LOCATION";
    public static final String MIGRATION_CRITERIA = "MIGRATION_CRITERIA";
    public static final String PASSWORD_DETAILS = "PASSWORD_DETAILS";

    /**
     * Folders left out of a migration, keyed by FOLDER_ID.
     */
    public static final String MIGRATION_EXCLUDED_FOLDERS_TABLE = "MigrationVsExcludedFolders";
    public static final String EXCLUDED_FOLDERS_UNIQUE_ID = "UNIQUE_ID";
    public static final String EXCLUDED_FOLDERS_ID = "FOLDER_ID";

    /**
     * Attributes chosen for a migration; its ATTRIBUTE_ID column has the same name as
     * MIGRATION_ATTRIBUTE_ID.
     */
    public static final String MIGRATION_SELECTED_ATTRIBUTES_TABLE = "MigrationVsSelectedAttributes";
    public static final String SELECTED_ATTRIBUTES_UNIQUE_ID = "UNIQUE_ID";
    public static final String SELECTED_ATTRIBUTES_ID = "ATTRIBUTE_ID";

    /**
     * One row per source object, with its matched target, action type and whether it is selected.
     */
    public static final String MIGRATION_OBJECT_TABLE = "MigrationObjects";
    public static final String SOURCE_OBJECT_ID = "SOURCE_OBJECT_ID";
    public static final String TARGET_OBJECT_ID = "TARGET_OBJECT_ID";
    public static final String ACTION_TYPE = "ACTION_TYPE";
    public static final String MATCHED = "MATCHED";
    public static final String IS_SELECTED = "IS_SELECTED";

    /**
     * Per-object user attribute values, password settings and an override flag.
     */
    public static final String MIGRATION_OBJECT_ATTRIBUTES_TABLE = "MigrationObjectsAttributeValues";
    public static final String MIGRATION_OBJECT_ATTRIB_VALUE_ID = "MIGRATION_OBJECT_ATTRIB_VALUE_ID";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
    public static final String HAS_OVERRIDDEN = "HAS_OVERRIDDEN";
    public static final String IS_RANDOM = "IS_RANDOM";
    public static final String PASSWORD = "PASSWORD";
    public static final String FORCE_RESET_PASSWORD = "FORCE_RESET_PASSWORD";

    /**
     * Audit rows holding item counts, sizes, mailbox count, messages and status for a migration
     * run.
     */
    public static final String MIGRATION_AUDIT_TABLE = "MigrationAudit";
    public static final String MIGRATION_AUDIT_MAP_ID = "UNIQUE_ID";
    public static final String MIGRATION_AUDIT_ITEM_COUNT = "ITEM_COUNT";
    public static final String MIGRATION_AUDIT_PROCESSED_ITEM_COUNT = "PROCESSED_ITEM_COUNT";
    public static final String MIGRATION_AUDIT_MIGRATED_ITEM_COUNT = "MIGRATED_ITEM_COUNT";
    public static final String MIGRATION_AUDIT_MIGRATED_ITEM_SIZE = "MIGRATED_ITEM_SIZE";
    public static final String MIGRATION_AUDIT_NO_OF_MAILBOXES = "NO_OF_MAILBOXES";
    public static final String MIGRATION_AUDIT_MESSAGE = "MESSAGE";
    public static final String MIGRATION_AUDIT_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String MIGRATION_AUDIT_STATUS = "STATUS";

    /**
     * Per-object progress: total, processed and migrated item counts, migrated data size, messages
     * and status.
     */
    public static final String MIGRATION_OBJECT_STATUS_TABLE = "MigrationObjectStatus";
    public static final String MIGRATION_OBJECT_STATUS_ID = "UNIQUE_ID";
    public static final String MIGRATION_OBJECT_TOTAL_ITEMS = "TOTAL_ITEMS";
    public static final String MIGRATION_OBJECT_PROCESSED_ITEM_COUNT = "PROCESSED_ITEM_COUNT";
    public static final String MIGRATION_OBJECT_TOTAL_ITEMS_MIGRATED = "TOTAL_ITEMS_MIGRATED";
    public static final String MIGRATION_OBJECT_TOTAL_DATA_MIGRATED = "TOTAL_DATA_MIGRATED";
    public static final String MIGRATION_OBJECT_MESSAGE = "MESSAGE";
    public static final String MIGRATION_OBJECT_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String MIGRATION_OBJECT_STATUS = "STATUS";

    /**
     * The folder tree of each mailbox, with parent links, path, change key, child count, sync
     * state and item total.
     */
    public static final String MIGRATION_MAILBOX_FOLDERS_TABLE = "MigrationMailboxFolders";
    public static final String MIGRATION_FOLDERS_UNIQUE_ID = "UNIQUE_ID";
    public static final String MIGRATION_FOLDER_ID = "FOLDER_ID";
    public static final String MIGRATION_PARENT_FOLDER_ID = "PARENT_FOLDER_ID";
    public static final String MIGRATION_FOLDER_CLASS = "FOLDER_CLASS";
    public static final String MIGRATION_FOLDER_TYPE = "FOLDER_TYPE";
    public static final String MIGRATION_FOLDER_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String MIGRATION_PARENT_PATH_NAME = "PARENT_PATH_NAME";
    public static final String MIGRATION_FOLDER_CHANGE_KEY = "CHANGE_KEY";
    public static final String MIGRATION_CHILD_FOLDER_COUNT = "CHILD_FOLDER_COUNT";
    public static final String MIGRATION_FOLDER_SYNC_STATE = "SYNC_STATE";
    public static final String MIGRATION_FOLDER_TOTAL_COUNT = "TOTAL_COUNT";

    /**
     * Per-folder progress split into success, failure and skipped counts and sizes, plus the audit
     * ID of a failure.
     */
    public static final String MIGRATION_MAILBOX_FOLDER_STATUS_TABLE = "MigrationMailboxFoldersStatus";
    public static final String MIGRATION_FOLDER_STATUS_UNIQUE_ID = "UNIQUE_ID";
    public static final String MIGRATION_FOLDER_STATUS_FOLDER_ID = "FOLDER_ID";
    public static final String MIGRATION_FOLDER_STATUS_TOTAL_COUNT = "TOTAL_COUNT";
    public static final String MIGRATION_FOLDER_STATUS_PROCESSED_ITEM_COUNT = "PROCESSED_ITEM_COUNT";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_SUCCESS_COUNT = "ITEM_SUCCESS_COUNT";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_SUCCESS_SIZE = "ITEM_SUCCESS_SIZE";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_FAILURE_COUNT = "ITEM_FAILURE_COUNT";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_FAILURE_SIZE = "ITEM_FAILURE_SIZE";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_SKIPPED_COUNT = "ITEM_SKIPPED_COUNT";
    public static final String MIGRATION_FOLDER_STATUS_ITEM_SKIPPED_SIZE = "ITEM_SKIPPED_SIZE";
    public static final String MIGRATION_FOLDER_STATUS_FAILURE_AUDIT_ID = "FAILURE_AUDIT_ID";
    public static final String MIGRATION_FOLDER_STATUS_MESSAGE = "MESSAGE";
    public static final String MIGRATION_FOLDER_STATUS_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String MIGRATION_FOLDER_STATUS = "STATUS";

    /**
     * Items that failed, with their audit ID, folder ID, error and modification time; the last
     * four constants are grouped with this table.
     */
    public static final String MIGRATION_FAILED_ITEMS_TABLE = "MigrationFailedItems";
    public static final String MIGRATION_FAILED_UNIQUE_ID = "UNIQUE_ID";
    public static final String MIGRATION_FAILED_AUDIT_ID = "AUDIT_ID";
    public static final String MIGRATION_FAILED_FOLDER_ID = "FOLDER_ID";
    public static final String MIGRATION_FAILED_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String LAST_MODIFICATION_TIME = "LAST_MODIFICATION_TIME";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String PREVIOUS_SYNC_STATE = "PREVIOUS_SYNC_STATE";
    public static final String  ITEM_MIGRATED = "ITEM_MIGRATED";

    /**
     * Links a schedule to the base schedule it depends on, with JSON params and a schedule type.
     */
    public static final String MIGRATION_SCHEDULE_DEPENDENCY_TABLE = "MigrationScheduleDependency";
    public static final String MIGRATION_DEPENDENCY_UNIQUE_ID = "UNIQUE_ID";
    public static final String MIGRATION_BASE_SCHEDULE_ID = "BASE_SCHEDULE_ID";
    public static final String MIGRATION_DEPENDENCY_PARAMS = "PARAMS";
    public static final String MIGRATION_DEPENDENCY_SCHEDULE_TYPE = "SCHEDULE_TYPE";


    /**
     * MigrationHandler passes 1 and 3 as the last argument of
     * MigrationUtil.populateDependencyTable, from createRunImmediatelySchedule and
     * updateO365Gathering.
     */
    public static final long CREATED_USER_MIGRATION_SCHEDULE = 1;
    public static final long FAILED_ITEMS_MIGRATION_SCHEDULE = 2;
    public static final long USER_CREATED_GATHER_O365_MAILBOX = 3;



    /**
     * Item category names compared as plain strings, so case matters.
     */
    public static final String TASK = "Task";
    public static final String CALENDAR = "Calendar";
    public static final String CONTACT = "Contact";
    public static final String MAIL = "Mail";

    /**
     * Codes for online (1) and on-premises (2) Exchange.
     */
    public static final int EXCHANGE_ONLINE =1;
    public static final int EXCHANGE_ONPREMISE =2;

    /**
     * Codes 1 to 7 describing how a source object is matched to a target user and how far user
     * creation or licensing has progressed; each value is distinct.
     */
    public static final long AUTO_MATCHED=1;
    public static final long EXISTING_USER_SELECTED =2;
    public static final long USER_CREATION_SELECTED =3;
    public static final long APPLY_LICENSE=4;
    public static final long USER_CREATED_OR_LICENSE_APPLIED =5;
    public static final long USER_PRESENT_IN_TARGET_TABLE=6;
    public static final long USER_NOT_PRESENT_IN_TARGET_TABLE=7;

    /**
     * A status code kept apart from the 0 to 7 sequence that follows.
     */
    public static final Long RUNNING = 5L;

    /**
     * Status codes 0 to 7; they are Long objects, so compare them with equals or as unboxed long
     * values.
     */
    public static final Long FAILED = 0L;
    public static final Long SUCCESSFUL = 1L;
    public static final Long WARNING = 2L;
    public static final Long IN_QUEUE = 3L;
    public static final Long WAITING_STATE = 4L;
    public static final Long YET_TO_START = 5L;
    public static final Long YET_TO_START_WAITING_SCHEDULE = 6L;
    public static final Long PARTIALLY_COMPLETED = 7L;

}
