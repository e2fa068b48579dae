/*
 * Holds the integer codes that the module exception classes store in their type and errorType
 * fields and switch on in getMessage, plus the severity levels ERROR, WARNING and INFO. Codes are
 * grouped by dependency or monitoring area, and the same number is reused from group to group. A
 * value therefore has meaning only together with the exception class that reads it: 0, for
 * instance, is ERROR, MAPI_NOT_INSTALLED, EMC_ERROR and REMOTE_POWERSHELL_NOT_INSTALLED at once.
 * Every member is a public static final int set from a literal, so each is a compile-time constant
 * that can serve as a switch case label.
 */
package com.calvodex.erp.server.exception.moduleexception;

/**
 * Every member is a compile-time constant, so its value is copied into the code that uses it, such
 * as the case labels of getMessage. A changed value reaches those classes only after they are
 * compiled again.
 */
public class ModuleExceptionType {
    /**
     * Severity levels kept in an exception's severity field. ERROR is 0, the default of an int
     * field, so an exception whose severity is never assigned reports ERROR.
     */
    public static final int ERROR=0;
    public static final int WARNING=1;
    public static final int INFO=2;
    
    
    /**
     * These codes overlap the MAPI groups that follow: 0 and 1 recur there, and 5 is also
     * MAPI_2003_64 and ACCESS_DENIED, so the reading class decides which meaning applies.
     */
    public static final int MAPI_INSTALLATION_ERROR=0;
    public static final int MAPI_CREDENTIAL_ERROR=1;   
    public static final int IIS_METABASEPATH_ERROR=5;
    public static final int IIS_LOGPROP_ERROR=6;
    public static final int IIS_SETPROP_ERROR=7;
    
    //new mapi dependency
    public static final int MAPI_NOT_INSTALLED=0;
    public static final int MAPI_CDO_REQUIRED = 1;
    public static final int OUTLOOK_NOT_DEFAULT_CLIENT =2;
    public static final int MAPI_CDO_OLD_API_DETECTED =3;
    public static final int MAPI_NOT_INSTALLED_2010=4;
    public static final int MAPI_2003_64=5; 
    
    //legacy mapi 
    
    public static final int INVALID_CREDENTIAL=0;
    /**
     * The legacy group runs from 0 to 23 with no gaps, with separate constants for the 2003, 2007
     * and 2010 forms of logon, access and credential failures.
     */
    public static final int MAILBOX_NOT_ENABLED_CREDENTIAL=1;
    public static final int UNAUTHORIZED_CREDENTIAL=2;
    public static final int MAPI_INSTALLATION=3;
    public static final int MAILBOX_HIDDEN=4;
    public static final int ACCESS_DENIED=5;
    public static final int MAPI_STORE_DOWN=6;
    public static final int MAPI_STORE_UNAVAILABLE=7;
    public static final int MAILBOX_NOT_ACCESSIBLE=8;
    public static final int MAPI_LOGON_FAILED=9;
    public static final int MAPI_NO_ACCESS=10;
    public static final int MAPI_LOGON_FAILED_2003=11;
    public static final int MAPI_LOGON_FAILED_2007=12;
    public static final int MAPI_LOGON_FAILED_2010=13;
    public static final int MAPI_NO_ACCESS_2003=14;
    public static final int MAPI_NO_ACCESS_2007=15;
    public static final int MAPI_NO_ACCESS_2010=16;
    public static final int UNAUTHORIZED_CREDENTIAL_2003=17;
    public static final int UNAUTHORIZED_CREDENTIAL_2007=18;
    public static final int UNAUTHORIZED_CREDENTIAL_2010=19;
    public static final int MAPI_REINSTALL = 20;
    public static final int MAILBOX_AMBIGIOUS =21;
    public static final int MAPI_NOT_RESTARTED = 22;
    public static final int MAPI_NETWORK_ISSUE=23;
    
    //EMC Dependencies
    public static final int EMC_ERROR=0;
    public static final int BIT_VERSION_ERROR=1;
    public static final int ESM_ERROR=2;
    public static final int EMC_CREDENTIAL_ERROR=3;
    public static final int NEED_32BIT_EXE_ERROR=4;
    public static final int EMC_REMOTEPOWERSHELL=5;
    public static final int EMC_STOREDOWN=6;
    
  //IIS Metabase Path Dependencies
    public static final int IIS_GETPATH_ERROR=0;
    public static final int IIS_GETPROP_ERROR=1;
    public static final int IIS_SETLOG_ERROR=2;
    public static final int IIS_SETFIELD_ERROR=3;
    /**
     * The last three IIS codes start at 24, one past the highest legacy MAPI code, while 0 to 3
     * above still coincide with other groups.
     */
    public static final int IIS_FRT_NOT_CONFIGURED=24;
    public static final int IIS_FRT_GATHERING_ERROR=25;
    public static final int IIS_SETROP_ERROR=26;
    
//    Domain Controller Dependencies    
    public static final int CREDENTIAL_ERROR=0;
    public static final int OBJECT_INACCESSIBLE=1;
    public static final int OBJECT_NOT_OPERATIONAL=2;
    public static final int DC_CREDENTIAL_ERROR=705;
//        domain exception types used in active directory section
    public static final int ATLEAST_ONE_DOMAIN_CONFIGURED=1;
    public static final int SACL_GPO_ERROR=2;
    public static final int GPO_ERROR=3;
    public static final int SACL_ERROR=4;
    public static final int DOMAIN_NOT_INCLUDED=5;
    public static final int NO_DOMAIN_INCLUDED=7;
    public static final int CONFIG_PARTITION_SACL_ERROR=99;
    public static final int EXCHANGE_CREDENTIAL_ERROR=100;
        
//        server exception type used in special tasks section
    public static final int ATLEAST_ONE_SERVER_CONFIGURED=102;
    /**
     * The server codes 102 and 106 to 108 share the 100s with EXCHANGE_CREDENTIAL_ERROR (100) and
     * with the audit codes 101, 103 and 104 declared further down.
     */
    public static final int DIAGNOSTIC_LOGGING_ERROR=106;
    public static final int SERVER_NOT_INCLUDED=107;
    public static final int NO_SERVER_INCLUDED=108;
// Audit Dependency Errors
    public static final int AUDIT_INVALID_CREDENTIAL=0;
    /**
     * The monitor exceptions store BOTH_NOT_INSTALLED (505) for the module name BOTH_NET_PS and
     * POWERSHELL_NOT_INSTALLED (506) for POWER_SHELL. DOTNET_NOT_INSTALLED keeps 2 and is stored
     * for DOT_NET.
     */
    public static final int BOTH_NOT_INSTALLED=505;
    public static final int DOTNET_NOT_INSTALLED=2;
    public static final int POWERSHELL_NOT_INSTALLED=506;
    public static final int REMOTE_POWERSHELL_ISSUE=6;
    public static final int INSUFFICIENT_PRIVILEGE=7;
//    audit exception type used in access and diagnostic log settings section
    public static final int ADMIN_AUDIT_LOG_NOT_CONFIGURED=101;

//        audit exception type used in mailbox retention section
    public static final int OBJECT_ERROR=200;
    public static final int MONITOR_NO_DATA=201;
    public static final int SERVERS_NOT_CONFIGURED=103;
    public static final int DEFAULT_MBX_AUDIT_SETTING_NOT_SET=104;
    public static final int GATHERING_RUNNING=202;
    /**
     * MonitorClientAccessServerException stores NO_DATA (601) for the module name
     * EMPTY_DATA_TABLE.
     */
    public static final int NO_DATA=601;
    public static final int DATA_NOT_GATHERED=602;
    public static final int MONITOR_EXCEPTION=603;
    public static final int DATA_UNAVAILABLE=604;
//    Monitoring  exception type used in all sections of archiving monitoring
    //compiance area related exception type
    public static final int REMOTE_POWERSHELL_NOT_INSTALLED=0;
    /**
     * REMOTE_POWERSHELL_NOT_INSTALLED shares 0 with ERROR. MonitorDAGException stores it for the
     * module name POWERSHELL_NOT_INSTALLED and has a getMessage case for it.
     */
    public static final int REMOTE_POWERSHELL_LOGON_FAILURE=1;
    public static final int REMOTE_POWERSHELL_NETWORK_ERROR=2;
    /**
     * DOT_NET_NOT_INSTALLED (605) is a different value from DOTNET_NOT_INSTALLED (2) in the audit
     * group, and the monitor exceptions use the latter.
     */
    public static final int DOT_NET_NOT_INSTALLED=605;
    public static final int RPS_DOT_NET_NOT_INSTALLED=4;
    public static final int REMOTE_POWERSHELL_ORPHAN_NETWORK_ERROR=5;
    public static final int REMOTE_POWERSHELL_INSUFFICIENT_PRIVILEGE=6;
    public static final int NO_CONNECTION_SERVER_AVAILABLE=13;
    public static final int CANNOT_GATHER_PFADMIN_DATA=16;
    public static final int CANNOT_GATHER_PFCLIENT_DATA=606;
    public static final int PFADMIN_DATA_NOT_SUPPORTED = 607;
    public static final int PFCLIENT_DATA_NOT_SUPPORTED = 608;
    
    //Migration Module Exception
    
    public static final int EMC_NOT_INSTALLED=7;
    public static final int BIT_VERSION_NOT_SUPPORTED=8;
    public static final int ESM_NOT_INSTALLED=9;
    public static final int EMC_INSUFFICIENT_CREDENTIALS=10;
    public static final int NEED_32BIT_EXE=11;
    public static final int UNABLE_TO_LOAD_SNAPIN=12;
    public static final int EMC_REMOTEPOWERSHELL_ERROR=14;
    public static final int EMC_STOREDOWN_ERROR=15;
    public static final int DB_NOT_MOUNTED_ERROR = 20;
    public static final int CANNOT_OPEN_MAILBOX_ERROR = 17;
    
    
    //Exchnage Server Audit PowerShell Error
    public static final int REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS = 18;
    //Retrieving archive state 
    public static final int  RETRIEVING_ARCHIVE_STATE_DISABLED = 502;
    // SmartIngest Exceptions
    public static final int  NETWORK_PATH_NOT_FOUND = 0;
    public static final int  INVALID_LOG_PATH = 1;
    public static final int  SPECIFIED_PATH_INVALID = 2;
    public static final int  NO_LOG_FILES_FOUND = 3;
    public static final int  ACCESS_DENIED_TO_LOG_PATH = 4;
    public static final int  MTL_LOGON_FAILURE = 5;
    public static final int WRONG_FORMAT_LOG_FILES = 6;
    
    //No DAG data  
    public static final int  NO_DAG_AVALIABLE =411;
    /**
     * MonitorDAGException stores NO_DAG_DATA_AVALIABLE (412) for the module name
     * EMPTY_DAG_DATA_TABLE and NO_DAG_AVALIABLE (411) for EMPTY_DAG.
     */
    public static final int  NO_DAG_DATA_AVALIABLE =412;
    
    //Monitor Mailbox-Exceptions
    public static final int POWERSHELL_ISSUE = 402;
    /**
     * Codes 402 to 411 and 451 equal the numeric module-name strings the monitor constructors
     * accept, so "404" gives PREVILEGE_ISSUE and "405" gives WRONG_CREDENTIALS. The strings "0"
     * and "412" instead give DATA_GATHERING_RUNNING (65) and TEST_USER_CREATED (454).
     */
    public static final int PREVILEGE_ISSUE= 404;
    public static final int QUEUE_PREVILEGE_ISSUE= 407;
    public static final int WRONG_CREDENTIALS = 405;
    public static final int CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE = 410;
    public static final int CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING = 409;
    /**
     * CANNOT_EXECUTE_COMMANDS_USING_TEST_USER shares 411 with NO_DAG_AVALIABLE. Java rejects two
     * case labels of equal value in one switch, so a single getMessage can handle only one of
     * them; the client access server exception uses this one.
     */
    public static final int CANNOT_EXECUTE_COMMANDS_USING_TEST_USER = 411;
    
    
    public static final int DATA_GATHERING_RUNNING = 65;      
    public static final int PS_REMOTING_TRANSPORT_EXCEPTION = 451;  
    public static final int CREATE_TEST_USER = 452;
    public static final int CREATE_TEST_USER_FAIL = 453;
    public static final int TEST_USER_CREATED = 454;
    public static final int REMOTE_POWERSHELL_TIMEOUT_ISSUE = 499;
    
    //Monitor Archiving - MonitorClientAccessServers
    
    public static final int MONITORING_INVALID_CREDENTIAL = 405;
   
    /**
     * In both monitor exceptions, MONITORING_OTHER_EXCEPTION is the code whose message comes from
     * the apiName passed at construction rather than from a bundle. MONITORING_INVALID_CREDENTIAL
     * above equals WRONG_CREDENTIALS (405), so a switch on either name matches the same case.
     */
    public static final int MONITORING_OTHER_EXCEPTION = 455;
    public static final int NOT_CONFIGURED = 901;
    
    //EWS Dependency.
    public static final int EWS_NOT_AVAILABLE = 0;
    public static final int EWS_NO_2007_SERVER = 1;
    public static final int EWS_LOGON_FAILURE = 2;
    public static final int EWS_NOT_INSTALLED = 3;
    public static final int EWS_DOTNET_NOT_INSTALLED = 4;
    public static final int EWS_NOT_ENOUGH_PERMISSION = 5;

    public static final int EWS_NOT_ENOUGH_PERMISSION_FAILURE = 6;
    public static final int EWS_NO_FULL_ACCESS_PERMISSION = 7;
    public static final int EWS_NO_FULL_ACCESS_PERMISSION_FAILURE = 8;
   
    public static final int EWS_NO_FULL_ACCESS_PERMISSION_PF = 9; 
    public static final int EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE = 11;
    public static final int EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE = 12;
    public static final int EWS_NO_VALID_MAILBOX = 10;
    
    //EWS TLS Issue
    public static final int EWS_TLS_ISSUE = 1999;
    
    //Used for dependency checker null mailbox list
    public static final int NO_MAILBOX_SELECTED = 2000;
    
    /**
     * NOT_SCHEDULED (501) and RETRIEVING_ARCHIVE_STATE_DISABLED (502) sit just below
     * BOTH_NOT_INSTALLED (505), so the 500s are shared by several groups as well.
     */
    public static final int NOT_SCHEDULED = 501;
    
    
}
