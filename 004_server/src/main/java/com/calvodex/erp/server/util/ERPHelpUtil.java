/*
 * Holds help-page paths, relative to the server root, for the troubleshooting and migration help.
 * Each task constant either names a path directly or points at another constant, so tasks in the
 * same group share one page anchor. A path changed on a primary constant therefore carries over to
 * every constant that refers to it.
 */
package com.calvodex.erp.server.util;

/**
 * This is a thin wrapper for Help url usage
 *
 *
 */
public class ERPHelpUtil
{

    //URL for Active directory Help
    public static final String ESSENTIAL_DATA_GATHERING_TASK_HELP = "/help/troubleshooting/troubleshooting-tips.html#adrelated";
    /**
     * Points at the Active Directory anchor through the constant above.
     */
    public static final String DISTRIBUTION_LIST_MEMBERSHIP_TASK_HELP = ESSENTIAL_DATA_GATHERING_TASK_HELP;

    //URL for MAPI Help
    public static final String MAILBOX_ACCOUNT_PROPERTIES_TASK_HELP = "/help/troubleshooting/troubleshooting-tips.html#mapirelated";
    /**
     * The three constants below all share the MAPI anchor.
     */
    public static final String MAILBOX_CONTENT_GATHERING_TASK_HELP = MAILBOX_ACCOUNT_PROPERTIES_TASK_HELP;
    public static final String PUBLIC_FOLDER_PROPERTIES_TASK_HELP = MAILBOX_ACCOUNT_PROPERTIES_TASK_HELP;
    public static final String PUBLIC_FOLDER_CONTENT_TASK_HELP = MAILBOX_ACCOUNT_PROPERTIES_TASK_HELP;

    //URL for Log
    public static final String MESSAGE_TRACKING_LOGS_TASK_HELP = "/help/troubleshooting/troubleshooting-tips.html#logsrelated";
    public static final String OWA_LOGS_TASK_HELP = MESSAGE_TRACKING_LOGS_TASK_HELP;

    //URL for Permission
    public static final String MAILBOX_PERMISSION_TASK_HELP = "/help/troubleshooting/troubleshooting-tips.html#permissionrelated";
    public static final String DISTRIBUTION_GROUP_PERMISSION_TASK_HELP = MAILBOX_PERMISSION_TASK_HELP;

    //URL for Exchange Web Services
    public static final String EWS_HELP = "/help/troubleshooting/troubleshooting-tips.html#ewsrelated";
    /**
     * Resolves through DISTRIBUTION_LIST_MEMBERSHIP_TASK_HELP to the Active Directory anchor, not
     * to the permission or Exchange Web Services anchor.
     */
    public static final String BASIC_MAILBOX_PERMISSION_TASK_HELP = DISTRIBUTION_LIST_MEMBERSHIP_TASK_HELP;
    
     //Migration
    public static final String MIGRATION_TASK_HELP ="/help/migration/troubleshooting-tips.html";
}
