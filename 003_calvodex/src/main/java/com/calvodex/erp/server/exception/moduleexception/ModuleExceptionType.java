/*
 * Holds the integer codes that the module exception classes store in their type, errorType and
 * severity fields, plus the three severity levels. Constants sit in loose groups, and the groups
 * reuse numbers, so a value has meaning only together with the class that reads it.
 * MonitorClientAccessServerException and MonitorDAGException turn a module name string into one of
 * these codes in their constructors, then switch on it in getMessage to pick a bundle key. A Java
 * switch rejects two case labels with the same value, so one switch can only use constants whose
 * numbers differ.
 */
package com.calvodex.erp.server.exception.moduleexception;

public class ModuleExceptionType {

	/**
	 * Severity levels go in a severity field, not in type. A severity field that is never assigned
	 * holds 0, which reads as ERROR.
	 */
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;

	//MAPI Error
	public static final int MAPI_INSTALLATION_ERROR = 0;
	public static final int MAPI_CREDENTIAL_ERROR = 1;

	/**
	 * These sit at 5 to 7, so they equal ACCESS_DENIED, MAPI_STORE_DOWN and MAPI_STORE_UNAVAILABLE
	 * from the credential group.
	 */
	public static final int IIS_METABASEPATH_ERROR = 5;
	public static final int IIS_LOGPROP_ERROR = 6;
	public static final int IIS_SETPROP_ERROR = 7;

	//other

	public static final int MAPI_NOT_INSTALLED = 0;						
	public static final int MAPI_CDO_REQUIRED = 1;						
	public static final int OUTLOOK_NOT_DEFAULT_CLIENT = 2; 					
	public static final int MAPI_CDO_OLD_API_DETECTED = 3; 	
	public static final int MAPI_NOT_INSTALLED_2010 = 4;

	public static final int MAPI_2003_64 = 5;


	/**
	 * Credential and logon codes run from 0 to 23 without gaps; the versioned variants take 11 to
	 * 19.
	 */
	public static final int INVALID_CREDENTIAL = 0;						
	public static final int MAILBOX_NOT_ENABLED_CREDENTIAL = 1;			
	public static final int UNAUTHORIZED_CREDENTIAL = 2; 					
	public static final int MAPI_INSTALLATION = 3; 
	public static final int MAILBOX_HIDDEN = 4;

	public static final int ACCESS_DENIED = 5; 
	public static final int MAPI_STORE_DOWN = 6; 
	public static final int MAPI_STORE_UNAVAILABLE = 7;
	public static final int MAILBOX_NOT_ACCESSIBLE = 8;

	public static final int MAPI_LOGON_FAILED = 9;
	public static final int MAPI_NO_ACCESS = 10;


	public static final int MAPI_LOGON_FAILED_2003 = 11;
	public static final int MAPI_LOGON_FAILED_2007 = 12;
	public static final int MAPI_LOGON_FAILED_2010 = 13;
	public static final int MAPI_NO_ACCESS_2003 = 14;
	public static final int MAPI_NO_ACCESS_2007 = 15;
	public static final int MAPI_NO_ACCESS_2010 = 16;

	public static final int UNAUTHORIZED_CREDENTIAL_2003 = 17;
	public static final int UNAUTHORIZED_CREDENTIAL_2007 = 18;
	public static final int UNAUTHORIZED_CREDENTIAL_2010 = 19;


	public static final int MAPI_REINSTALL = 20;
	public static final int MAILBOX_AMBIGIOUS = 21;

	public static final int MAPI_NOT_RESTARTED =22;

	public static final int MAPI_NETWORK_ISSUE =23;

	/**
	 * Console and snap-in codes run from 0 to 6, again overlapping the groups above.
	 */
	public static final int EMC_ERROR  				 = 0;
	public static final int BIT_VERSION_ERROR  			 = 1;
	public static final int ESM_ERROR  					 = 2;
	public static final	int EMC_CREDENTIAL_ERROR 		 	 = 3;
	public static final	int	NEED_32BIT_EXE_ERROR	 		 = 4;
	public static final int EMC_REMOTEPOWERSHELL        	 = 5;
	public static final int EMC_STOREDOWN                = 6;

	public static final int IIS_GETPATH_ERROR  			 = 0;
	public static final int IIS_GETPROP_ERROR  			 = 1;
	public static final int IIS_SETLOG_ERROR 			 = 2;
	public static final	int IIS_SETFIELD_ERROR 			 = 3;

	/**
	 * These continue after MAPI_NETWORK_ISSUE at 23, so they do not clash with the credential
	 * group.
	 */
	public static final int IIS_FRT_NOT_CONFIGURED       = 24;
	public static final int IIS_FRT_GATHERING_ERROR      = 25;
	public static final int IIS_SETROP_ERROR   	         = 26;

	/**
	 * DC_CREDENTIAL_ERROR at 705 stands apart from the small domain codes around it.
	 * ATLEAST_ONE_DOMAIN_CONFIGURED shares 1 with OBJECT_INACCESSIBLE, and SACL_GPO_ERROR shares 2
	 * with OBJECT_NOT_OPERATIONAL.
	 */
	public static final int CREDENTIAL_ERROR  			 = 0;
	public static final int OBJECT_INACCESSIBLE  		 = 1;
	public static final int OBJECT_NOT_OPERATIONAL             = 2;
	public static final int DC_CREDENTIAL_ERROR   = 705;
	public static final int ATLEAST_ONE_DOMAIN_CONFIGURED = 1;
	public static final int SACL_GPO_ERROR  =  2;
	public static final int GPO_ERROR    =  3;
	public static final int SACL_ERROR	=		4	;
	public static final int DOMAIN_NOT_INCLUDED =	5;
	public static final int NO_DOMAIN_INCLUDED  = 7;
	public static final int CONFIG_PARTITION_SACL_ERROR = 99;

	public static final int EXCHANGE_CREDENTIAL_ERROR  = 100;

	public static final int ATLEAST_ONE_SERVER_CONFIGURED  = 102;
	public static final int DIAGNOSTIC_LOGGING_ERROR = 106;
	public static final int SERVER_NOT_INCLUDED 		 = 107;
	public static final int NO_SERVER_INCLUDED  		 = 108;

	public static final  int AUDIT_INVALID_CREDENTIAL = 0;	

	/**
	 * Both monitor exception classes map the module names BOTH_NET_PS, POWER_SHELL and DOT_NET to
	 * these three codes. That gives 505, 506 and 2 as both type and errorType.
	 */
	public static final int BOTH_NOT_INSTALLED                 = 505;      	 //Both power shell and .net not installed
	public static final int DOTNET_NOT_INSTALLED               = 2;      	     //Dot net not installed
	public static final int POWERSHELL_NOT_INSTALLED		   = 506;            //Power shell not installed
	public static final int REMOTE_POWERSHELL_ISSUE			   = 6;

	public static final int INSUFFICIENT_PRIVILEGE = 7;

	public static final int ADMIN_AUDIT_LOG_NOT_CONFIGURED = 101;

	public static final int OBJECT_ERROR = 200;
	public static final int MONITOR_NO_DATA = 201;
	public static final int SERVERS_NOT_CONFIGURED =103;
	public static final int DEFAULT_MBX_AUDIT_SETTING_NOT_SET = 104;
	public static final int GATHERING_RUNNING  = 202;

	/**
	 * MonitorClientAccessServerException stores NO_DATA, 601, with INFO severity for the module
	 * name EMPTY_DATA_TABLE.
	 */
	public static final int NO_DATA =601;
	public static final int DATA_NOT_GATHERED =602;
	public static final int MONITOR_EXCEPTION =603;
	public static final int DATA_UNAVAILABLE =604;

	/**
	 * MonitorDAGException stores REMOTE_POWERSHELL_NOT_INSTALLED, which is 0, for the module name
	 * POWERSHELL_NOT_INSTALLED. The rest of this group mixes small numbers with values in the
	 * 600s.
	 */
	public static final int REMOTE_POWERSHELL_NOT_INSTALLED               =0; 	
	public static final int REMOTE_POWERSHELL_LOGON_FAILURE               =1;
	public static final int REMOTE_POWERSHELL_NETWORK_ERROR               =2;
	public static final int  DOT_NET_NOT_INSTALLED               		  =605; 	
	public static final int RPS_DOT_NET_NOT_INSTALLED                     =4;
	public static final int REMOTE_POWERSHELL_ORPHAN_NETWORK_ERROR		  =5;
	public static final int REMOTE_POWERSHELL_INSUFFICIENT_PRIVILEGE	  =6;
	public static final int NO_CONNECTION_SERVER_AVAILABLE 				  =13;
	public static final int CANNOT_GATHER_PFADMIN_DATA					  =16;
	public static final int CANNOT_GATHER_PFCLIENT_DATA					  =606;
	public static final int  PFADMIN_DATA_NOT_SUPPORTED					  =607;
	public static final int  PFCLIENT_DATA_NOT_SUPPORTED				  =608;

	/**
	 * This group fills 7 to 20. The group above already takes 13 and 16, and
	 * CANNOT_OPEN_MAILBOX_ERROR below takes 17.
	 */
	public static final int EMC_NOT_INSTALLED			=7  ;
	public static final int BIT_VERSION_NOT_SUPPORTED 	 =8 				 ;
	public static final int ESM_NOT_INSTALLED			 = 9;
	public static final int EMC_INSUFFICIENT_CREDENTIALS =10 ;
	public static final int NEED_32BIT_EXE 				 = 11;
	public static final int UNABLE_TO_LOAD_SNAPIN		 = 12;
	public static final int EMC_REMOTEPOWERSHELL_ERROR   = 14;
	public static final int EMC_STOREDOWN_ERROR     	 = 15;
	public static final int DB_NOT_MOUNTED_ERROR         = 20;

	public static final int CANNOT_OPEN_MAILBOX_ERROR	 = 17;

	/**
	 * Log path codes start over at 0 and run to 6.
	 */
	public static final int NETWORK_PATH_NOT_FOUND 		=  0; 			
	public static final int INVALID_LOG_PATH 			=  1;	
	public static final int SPECIFIED_PATH_INVALID  	=  2;  	
	public static final int NO_LOG_FILES_FOUND 			=  3;    			
	public static final int ACCESS_DENIED_TO_LOG_PATH 	=  4;  	
	public static final int MTL_LOGON_FAILURE 			=  5;        		
	public static final int WRONG_FORMAT_LOG_FILES		=  6;

	/**
	 * NO_DAG_AVALIABLE equals CANNOT_EXECUTE_COMMANDS_USING_TEST_USER at 411. MonitorDAGException
	 * reaches it only through the module name EMPTY_DAG.
	 */
	public static final int NO_DAG_AVALIABLE    = 411;
	public static final int NO_DAG_DATA_AVALIABLE  = 412;

	/**
	 * The monitor classes receive these 400s codes as numeric module name strings, for example
	 * "402" becomes POWERSHELL_ISSUE and "404" becomes PREVILEGE_ISSUE. For these the string
	 * equals the constant's value.
	 */
	public static final int POWERSHELL_ISSUE = 402;
	public static final int PREVILEGE_ISSUE = 404;	
	public static final int QUEUE_PREVILEGE_ISSUE = 407;
	public static final int WRONG_CREDENTIALS = 405;
	public static final int CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE = 410;
	public static final int CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING = 409;
	public static final int CANNOT_EXECUTE_COMMANDS_USING_TEST_USER = 411;

	/**
	 * The monitor classes store DATA_GATHERING_RUNNING, 65, with INFO severity for the module name
	 * "0".
	 */
	public static final int DATA_GATHERING_RUNNING=65;

	public static final int PS_REMOTING_TRANSPORT_EXCEPTION = 451;
	public static final int CREATE_TEST_USER = 452;
	public static final int CREATE_TEST_USER_FAIL = 453;
	/**
	 * MonitorClientAccessServerException maps the module name "412" to TEST_USER_CREATED, 454, not
	 * to a constant valued 412.
	 */
	public static final int TEST_USER_CREATED = 454;
	public static final int REMOTE_POWERSHELL_TIMEOUT_ISSUE = 499;		//Remote powershell timedout
	/**
	 * This has the same value as WRONG_CREDENTIALS, 405, so a switch cannot list both.
	 */
	public static final int MONITORING_INVALID_CREDENTIAL = 405;
	public static final int MONITORING_OTHER_EXCEPTION	= 455;

	public static final int NOT_CONFIGURED =901;

	
	/**
	 * EWS codes start over at 0 and run to 12.
	 */
	public final static int EWS_NOT_AVAILABLE= 0;		
	public final static int EWS_NO_2007_SERVER=1;		
	public final static int EWS_LOGON_FAILURE=2;		
	public final static int EWS_NOT_INSTALLED=3;		
	public final static int EWS_DOTNET_NOT_INSTALLED=4; 
	
	public final static int EWS_NOT_ENOUGH_PERMISSION=5;
	public final static int EWS_NOT_ENOUGH_PERMISSION_FAILURE=6;
	public final static int EWS_NO_FULL_ACCESS_PERMISSION=7;
	public final static int EWS_NO_FULL_ACCESS_PERMISSION_FAILURE=8;
	public final static int EWS_NO_FULL_ACCESS_PERMISSION_PF=9;
	public final static int EWS_NO_VALID_MAILBOX=10;
	public final static int EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE =11;
	public final static int EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE =12;
	
	public static final int NOT_SCHEDULED = 501;
}
