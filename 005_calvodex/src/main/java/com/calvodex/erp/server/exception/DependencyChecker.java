/*
 * Resolves a requested dependency type to a DependencyHandler for each organization, and turns a
 * DependencyException into JSON that describes the error for display. getDependencyType maps
 * composite types such as MAPI_POWERSHELL onto one handler type, using the data provider's setting
 * or the organization's server versions. getHandler then creates that handler and caches it in a
 * map shared by every caller of the singleton. isDataCollectedOnce asks the provider, per type,
 * whether data was collected once. getDeDetails reads the exception, its module map and localized
 * bundle strings, and builds a dependencyError part, only once data was collected, and a
 * dependencyChecker part with type-specific hints.
 */
package com.calvodex.erp.server.exception;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionType;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DependencyChecker {
	/**
	 * All log lines go to the logger named GatheringLogger: FINE on entry, INFO for resolved types
	 * and created handlers.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Created lazily by getInstance and held for the life of the class.
	 */
	private static DependencyChecker instance = null;
	/**
	 * Keyed by type name and read or written only inside the synchronized getHandler methods; it
	 * can hold null values for names createHandler does not know.
	 */
	private HashMap<String, DependencyHandler> handlerMap = null;

	public static DependencyChecker getInstance() 
	{
		// Every call takes the class lock, so concurrent first calls still create exactly one
		// instance.
		synchronized (DependencyChecker.class) 
		{
			if (instance == null) 
			{
				instance = new DependencyChecker();
			}
		}
		return instance;
	}

	private DependencyChecker() 
	{
		handlerMap = new HashMap<String, DependencyHandler>();
	}

	/**
	 * Handlers are cached by the exact string passed, although createHandler matches
	 * case-insensitively, so "mapi" and "MAPI" get separate instances. An unknown type caches
	 * null, and later calls return that null without retrying.
	 */
	public synchronized DependencyHandler getHandler(String type) 
	{
		logger.log(Level.FINE, "Entering getHandler: " + type);
		DependencyHandler handler = null;
		if (handlerMap.containsKey(type)) 
		{

			return handlerMap.get(type);

		} else {
			handler = createHandler(type);
			handlerMap.put(type, handler);
		}
		return handler;
	}

	/**
	 * Resolves the type before the cache lookup and keys the cache by the resolved name.
	 * MAPI_POWERSHELL falling back to "POWERSHELL" therefore shares the instance returned by
	 * getHandler("POWERSHELL"). A null resolution, such as CREATION_TIME on an org where
	 * isUniqueServers is true, returns null and caches nothing.
	 */
	public synchronized DependencyHandler getHandler(String type,Long orgID) 
	{
		logger.log(Level.FINE, "Entering getHandler: " + type);
		DependencyHandler handler = null;
		type =getDependencyType(type,orgID);
		if(type==null)
		{
			return null;
		}
		if (handlerMap.containsKey(type)) 
		{
			return handlerMap.get(type);
		} else 
		{
			handler = createHandler(type);
			handlerMap.put(type, handler);
		}
		return handler;
	}
	
	/** As getHandler(type, orgID), or getHandler(type) without an organization (the caller's getHandler(type, gatheringType)); gatheringType only names the log of the caller. */
	public DependencyHandler getHandler(String type, Long orgID, String gatheringType)
	{
		return orgID == null ? getHandler(type) : getHandler(type, orgID);
	}

	/** As getDependencyType(type, orgID); gatheringType only names the log of the caller. */
	public String getDependencyType(String type, Long orgID, String gatheringType)
	{
		return getDependencyType(type, orgID);
	}

	/**
	 * Composite names consult the provider setting for a related data set and fall back to a fixed
	 * handler name when none is stored; every other name is returned unchanged. A null type throws
	 * at the first comparison.
	 */
	public String getDependencyType(String type,Long orgID)
	{
		logger.log(Level.FINE, "Going to getDependencyType for:" + type);
		String retVal=null;
		if(type.equalsIgnoreCase("MAPI_POWERSHELL"))
		{
			retVal=DataProviderManager.getInstance().getDependencyType("Mailbox_Account_Properties",ProviderType.SERVER,orgID);
			if(retVal==null)
			{
				// The provider has no stored setting for this data set, so the PowerShell handler
				// is used.
				retVal="POWERSHELL";
			}
		}else if(type.equalsIgnoreCase("PFMAPI_POWERSHELL"))
		{
			retVal=DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties",ProviderType.SERVER,orgID);
			if(retVal==null)
			{
				retVal="POWERSHELL";
			}
		}else if(type.equalsIgnoreCase("MAPI_EWS"))
		{
			retVal=DataProviderManager.getInstance().getDependencyType("Mailbox_Mapi_Ews",ProviderType.SERVER,orgID);
			if(retVal==null)
			{
				// With no provider setting, an org that has a server of version "6" gets MAPI and
				// any other org gets EWS.
				if(ExchangeServerUtil.isServerVersionExist(orgID, "6")){
					retVal="MAPI"	;
				}else{
					retVal = "EWS";
				}
			}
		}else if(type.equalsIgnoreCase("CREATION_TIME"))
		{
			//===========TO CHECK THE MODEL FROM DATA-PROVIDER===========
			boolean ex2k13Env=ExchangeServerUtil.isUniqueServers(orgID, "15.");
			// When isUniqueServers is true, retVal stays null and callers receive no handler type.
			if(!ex2k13Env)
				retVal=DataProviderManager.getInstance().getDependencyType("Mailbox_Account_Properties",ProviderType.SERVER,orgID);
  				
		}else if(type.equalsIgnoreCase("EMC"))
		{
			retVal=DataProviderManager.getInstance().getDependencyType("Mailbox_Permission",ProviderType.SERVER,orgID);
			if(retVal==null)
			{
				retVal="POWERSHELL";
			}
		}
		else
		{
			// Unmatched names pass through even when createHandler has no handler for them, in
			// which case getHandler yields null.
			retVal=type;
		}
		logger.log(Level.INFO, "DependencyType for:" + type +" is: "+retVal);
		return retVal;
	}
	
	/**
	 * CREATION_TIME tests isUniqueServers here, as getDependencyType does for the same "15."
	 * prefix, so both methods classify an org alike.
	 */
	public boolean isDataCollectedOnce(DependencyException de, String type,Long orgID) {
		// The initial true is overwritten by every branch below.
		boolean retVal = true;
		if (type.equalsIgnoreCase("CREATION_TIME")) 
		{
				//===========TO CHECK THE MODEL FROM DATA-PROVIDER===========
				boolean ex2k13=ExchangeServerUtil.isUniqueServers(orgID,"15.");
				if(ex2k13)
					retVal=true;
				else
					retVal=DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Account_Properties",ProviderType.SERVER,orgID);;
				
		}
		else if (type.equalsIgnoreCase("MAPI_POWERSHELL")) 
		{
			retVal=DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Account_Properties",ProviderType.SERVER,orgID);
		} else if (type.equalsIgnoreCase("PFMAPI_POWERSHELL")) 
		{
			retVal=DataProviderManager.getInstance().isDataCollectedOnce("Public_Folder_Properties",ProviderType.SERVER,orgID);;
		} else if (type.equalsIgnoreCase("MAPI_EWS")) 
		{
			retVal=DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Mapi_Ews",ProviderType.SERVER,orgID);
		} else {
			// The only branch that reads de, so the named types above work even when de is null.
			retVal = de.getDataCollectedOnce();
		}
		return retVal;
	}

	/**
	 * Matches names case-insensitively and builds a new instance on each call; the caching is left
	 * to getHandler. Composite names such as MAPI_POWERSHELL match nothing here and give null, so
	 * they must be resolved with getDependencyType first.
	 */
	private DependencyHandler createHandler(String type) 
	{
		logger.log(Level.INFO, "Entering createHandler:" + type);
		DependencyHandler handler = null;
		if (type.equalsIgnoreCase("MAPI")) 
		{
			handler = new MapiDependencyHandler();
		} 
		else if (type.equalsIgnoreCase("EMC")) 
		{
			handler = new ExchangeDependencyHandler();
		} 
		else if (type.equalsIgnoreCase("OWA")) 
		{
			handler = new OwaDependencyHandler();
		} 
		else if (type.equalsIgnoreCase("AUDIT_DC")) 
		{
			handler = new AuditDCDependencyHandler();
		}
		else if (type.equalsIgnoreCase("AUDIT_DC_AUDIT_EXCHANGE")) 
		{
			handler = new AuditDCExchangeDependencyHandler();
		}
		else if (type.equalsIgnoreCase("AUDIT_EXCHANGE")) 
		{
			handler = new AuditExchangeDependencyHandler();
		}
		else if (type.equalsIgnoreCase("POWERSHELL")) 
		{
			handler = new PowerShellDependencyHandler();
		}
		else if (type.equalsIgnoreCase("AUDIT_POWERSHELL")) 
		{
			handler = new AuditPowerShellDependencyHandler();
		}
		else if (type.equalsIgnoreCase("MONITOR_POWERSHELL")) 
		{
			handler = new MonitorPowerShellDependencyHandler();
		}
		else if (type.equalsIgnoreCase("MTL")) 
		{
			handler = new MtlDependencyHandler();
		}

		else if (type.equalsIgnoreCase("AUDIT_POWERSHELL_ORG")) 
		{
			handler = new AuditPowerShellOrgDependencyHandler();
		}
		else if (type.equalsIgnoreCase("DAG_EXCHANGE")) 
		{
			handler = new MonitorDAGDependencyHandler();
		}
		else if (type.equalsIgnoreCase("CLIENT_ACCESS")) 
		{
			handler = new MonitorClientAccessServerHandler();
		}
		else if (type.equalsIgnoreCase("O365")) 
		{
			handler = new O365DependencyHandler();
		}
		else if (type.equalsIgnoreCase("EWS")) 
		{
			handler = new EwsDependencyHandler();
		}
		else if (type.equalsIgnoreCase("OWA_FAILED_LOGON")) 
		{
			handler = new FailedOwaDependencyHandler();
		}
		else if (type.equalsIgnoreCase("MONITOR_STORAGE")) 
		{
			handler = new StorageMonitorDependencyHandler();
		}
		return handler;
	}

	/** As getDeDetails(de, dependencyDetails); gatheringType only names the log of the caller. */
	public JSONObject getDeDetails(DependencyException de, JSONObject dependencyDetails, String gatheringType) {
		return getDeDetails(de, dependencyDetails);
	}

	/**
	 * Builds the JSON in two passes over the message. The first pass fills dependencyError only
	 * when dataCollectedOnce is true. The second starts again from the original message, adds a
	 * severity prefix and a server or domain suffix, and fills dependencyChecker.
	 * dependencyDetails must hold dependencyType, orgId and dataCollectedOnce; it may hold
	 * taskDependency and reportId.
	 */
	public JSONObject getDeDetails(DependencyException de, JSONObject dependencyDetails) {
		JSONObject exceptionDetails = new JSONObject();
		try {
			// A missing dependencyType key throws here; the catch at the end then returns an empty
			// object.
			String dependencyType = (String) dependencyDetails.get("dependencyType");
			String taskDependency = "";
			String dispServer = "<servername>";
			// taskDependency defaults to "", so the equals checks below never see null from this
			// source.
			if(dependencyDetails.has("taskDependency")){
				taskDependency = (String)dependencyDetails.get("taskDependency");
			}
			int type = de.getType();
			exceptionDetails.put("type", type);
			int errorType = de.getErrorType();
			exceptionDetails.put("errorType", errorType);
			int severity = de.getSeverity();
			exceptionDetails.put("severity", severity);
			String className = de.getClass().getName();
			exceptionDetails.put("className", className);
			Long orgId = Long.parseLong(dependencyDetails.get("orgId").toString());
			// Must be stored as a Boolean; any other type fails the cast and ends the method
			// through the catch.
			boolean dataCollectedOnce = (Boolean) dependencyDetails.get("dataCollectedOnce");
			// 0 means no report, which the EWS filter treats as keeping the message.
			Long reportId=0L;
			if(dependencyDetails.has("reportId")){
				reportId = (Long) dependencyDetails.get("reportId");

			}

			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			TreeMap<ModuleException ,String > moduleExceptionMap = de.getExceptionMap();
			// servers is the value for the first key in the TreeMap's ordering. An empty map makes
			// firstKey throw, and the catch then leaves only the fields already put.
			String servers = moduleExceptionMap.get(moduleExceptionMap.firstKey());
			String msg = de.getMessage(resourceBundle);
			// message is the working copy edited below; msg keeps the original text for the second
			// pass and for errorMsg.
			String message = msg;
			
			ModuleExceptionType moduleExType = new ModuleExceptionType();
			// getFields returns public fields, inherited ones included; each name is written with
			// its value on this instance. A read failure prints a trace and keeps the fields
			// already copied.
			Field[] fields = moduleExType.getClass().getFields();
			JSONObject moduleExceptionTypes = new JSONObject();
			try {
				for (Field field : fields) {
					moduleExceptionTypes.put(field.getName(), field.get(moduleExType));
				}
			} catch (Exception met) {
				met.printStackTrace();
			}
			exceptionDetails.put("moduleExceptionTypes", moduleExceptionTypes);
			Hashtable additionalInfoMap = de.getAdditionalInfoMap();
			JSONObject additionalInfoObj = new JSONObject();
			// Copies every Hashtable entry, using each key's toString as the JSON name.
			Enumeration e = additionalInfoMap.keys();
			while (e.hasMoreElements()) {

				String key = e.nextElement().toString();
				additionalInfoObj.put(key, additionalInfoMap.get(key));

			}
			exceptionDetails.put("additionalInfoMap", additionalInfoObj);
			exceptionDetails.put("errorMsg",msg);
			if (dataCollectedOnce) 
			{
				JSONObject dependencyError = new JSONObject();
				
				if (servers != null) 
				{
						// Strings longer than 25 characters are cut for display; a 30-character
						// server list becomes its first 22 characters plus "...".
						String displayServer = trimColumnDisplayString(servers);
						if (dependencyType.equalsIgnoreCase("OWA") || dependencyType.equalsIgnoreCase("OWA_FAILED_LOGON")) 
						{
							String serverList = MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"), servers, displayServer);
							if(dependencyType.equalsIgnoreCase("OWA_FAILED_LOGON") && errorType > 0){
								// Keeps only the text before the first '#', and only when it
								// appears at index 2 or later. For example, "Logon failed#code"
								// becomes "Logon failed", while "#x" is left whole.
								message = message.indexOf("#")>1 ?message.substring(0,message.indexOf("#")) : message;
								message = message + ((servers != null && !servers.equals("")) ? serverList : "");
							} 
							else
							{
								// For other OWA cases the bundle message holds a placeholder, so
								// the server list is substituted as argument {0}.
								message = MessageFormat.format(message,serverList);
							}
						} else if(dependencyType.equalsIgnoreCase("AUDIT_POWERSHELL")||type==607||type==608)
						{
							message += MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"), servers, displayServer);
						}
				}
				dependencyError.put("message", message);
				
			
				 // These comparisons are case-sensitive, unlike the equalsIgnoreCase checks above.
				 if(dependencyType.equals("MONITOR_POWERSHELL")){
					// The escaped copy is stored beside the plain message for use inside script
					// text.
					String escapedMsg=scriptEscape(message);
					 dependencyError.put("escapedMsg", escapedMsg);
				 }else if(dependencyType.equals("MONITOR_STORAGE")){
					// MONITOR_STORAGE carries the mailbox-size category id and the report's
					// category id alongside the message.
					Long mailboxSizecatid= AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
					Long categoryId= AuditCategoryHandler.getCategoryId(reportId);;
				 	dependencyError.put("mailboxSizecatid", mailboxSizecatid);
				 	dependencyError.put("categoryId", categoryId);
				 }else if(dependencyType.equals("EWS")){
					 // For EWS types 5–9, 11 and 12 with a report, the message is kept only when
					 // the report's category fits the type: room-usage categories with 5 or 6,
					 // mailbox-content categories with 7, 8, 11 or 12, and public-folder content
					 // with 9. Other EWS types keep the message unchanged.
					 if(type== 5 || type == 6 || type == 11|| type == 12 || type == 7 || type == 8 || type== 9){
						 String permission=null;
						 if(reportId == 0){
							 permission=message;
						}else{
							 Long categoryId= AuditCategoryHandler.getCategoryId(reportId);
							 Long roomusagecatid= AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
							 Long appointmentcatid= AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
							 Long noofbookingscatid= AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
							 Long mailboxfoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
							 Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
 							 Long publicfoldercontentcatid= AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");	
 							 Long unreadcatid = AuditCategoryHandler.getcategoryid("erp.audit.categories.category_name.Unread_Mails");
 							 Long ageOfMessageCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.age_of_msg");
 							 Long emailTrafficcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_email_response_time");
							 if((categoryId.equals(roomusagecatid) || categoryId.equals(noofbookingscatid) || categoryId.equals(appointmentcatid)) && (type == 5 || type == 6)){
								 permission=message;
							 }
							 if((categoryId.equals(mailboxfoldercatid) || categoryId.equals(mailboxcontentcatid) || categoryId.equals(unreadcatid) || categoryId.equals(ageOfMessageCatId) || categoryId.equals(emailTrafficcatid)) && (type == 7 || type == 8 || type == 11|| type == 12)){
								 permission=message;
							 }
							 if(categoryId.equals(publicfoldercontentcatid) && type == 9){
								 permission=message;
							 }
						}
						 // permission is still null when no category rule matched, so the message
						 // is dropped from dependencyError.
						 message=permission;
					 }
					 if(message!=null){
						 dependencyError.put("message", message);
					 }else{
						 dependencyError.remove("message");
					 }
				 } else if ((type == 20 && !taskDependency.equals("Mailbox Account Properties")) || (type == 17 && !taskDependency.equals("Custom"))) {
					 message = null;	
					 dependencyError.remove("message");
				 } else if ((type == 16 || type == 607) && !taskDependency.equals("Public Folder Admin Permissions")) {
					 message = null;	
					 dependencyError.remove("message");
				 } else if ((type == 606 || type == 608) && !taskDependency.equals("Public Folder Permissions")) {
					 message = null;	
					 dependencyError.remove("message");
				 } else if(taskDependency != null && (taskDependency.equals("Mailbox Account Properties") || taskDependency.equals("Public Folder Properties")) && errorType == 5){
					 message = null;
					 dependencyError.remove("message");
				 }
				// Writes back the message that survived the checks; a suppressed message stays
				// removed.
				if (message != null) 
				{
					dependencyError.put("message", message);
				}
				exceptionDetails.put("dependencyError", dependencyError);
			}

			// The second pass rebuilds message from msg, so edits from the dependencyError pass do
			// not carry over. Severity 0 adds an "error occurred" prefix, in the plural form when
			// the module map has more than one entry.
			if (severity == 0) 
			{
				if (moduleExceptionMap.size() > 1) 
				{
					message = resourceBundle.getString("erp.report.dependency_checker.error_occured_plural") + msg;
				} 
				else 
				{
					message = resourceBundle.getString("erp.report.dependency_checker.error_occured") + msg;
				}
			} 
			else
			{
				message = msg;
			}
			if (servers != null) 
			{
				
				dispServer = trimColumnDisplayString(servers);
				// The suffix depends on dependencyType: a domain suffix for AUDIT_DC, the OWA
				// handling repeated from the first pass, none for EWS or for POWERSHELL with types
				// 17 or 20, and a server suffix for every other type.
				if (dependencyType.equalsIgnoreCase("AUDIT_DC")) 
				{
					message += MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_domain"), servers, dispServer);
				} 
				else if (dependencyType.equalsIgnoreCase("OWA") || dependencyType.equalsIgnoreCase("OWA_FAILED_LOGON")) 
				{
					
					String serverList = MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"), servers, dispServer);
					if(dependencyType.equalsIgnoreCase("OWA_FAILED_LOGON") && errorType > 0){
						message = message.indexOf("#")>1 ?message.substring(0,message.indexOf("#")) : message;
						message = message + ((servers != null && !servers.equals("")) ? serverList : "");
					} 
					else
					{
						message = MessageFormat.format(message,serverList);
					}
					// A DEFAULT_TASK_ID entry in the additional info adds a schedule warning
					// naming that task.
					String defaultTaskId = (String) additionalInfoMap.get("DEFAULT_TASK_ID");
					if(defaultTaskId != null){
						message +=  MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.owa.schedule_default_warning_msg"), defaultTaskId);
					}
				} 
				else if (dependencyType.equalsIgnoreCase("EWS")) // EWS messages get no server suffix
				{	
				}
				else if(dependencyType.equalsIgnoreCase("POWERSHELL") && (type == 20 || type == 17))
				{
				}
				else {
					message += MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"), servers, dispServer);
				}
				// The placeholder is restored when trimming gives an empty or blank name;
				// dispServer is written out only for EWS below.
				if (dispServer == null || dispServer.equals("") || dispServer.equals(" ")) 
				{
					dispServer = "<servername>";
				}

			}
			/** Append Dependency Checker together with exception **/
			JSONObject dependencyChecker = new JSONObject();
			// Types 901 and 501 skip both the type-specific hints and the message suppression that
			// follows.
			if (type != 901 && type != 501)
			{
				if (moduleExceptionMap.size()>1 || !dependencyType.equalsIgnoreCase("OWA_FAILED_LOGON")) 
				{

				} else
				{
					if (type == 25)
					{

					}
								
				}
				// Adds the same two category ids that the first pass put into dependencyError.
				if(dependencyType.equalsIgnoreCase("MONITOR_STORAGE")){
					Long mailboxSizecatid= AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
					Long categoryId= AuditCategoryHandler.getCategoryId(reportId);;
				 	dependencyChecker.put("mailboxSizecatid", mailboxSizecatid);
				 	dependencyChecker.put("categoryId", categoryId);
				}
				else if(dependencyType.equals("MTL")){
					// Both MTL hints are formatted with USER_NAME from the additional info.
					dependencyChecker.put("prevmessage", MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mtl.user_doesnot_have_privilege_access_adminshare"),additionalInfoMap.get("USER_NAME")));
					dependencyChecker.put("foldermessage", MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mtl.share_mtl_folder_with_user"),additionalInfoMap.get("USER_NAME")));
					
				}else if(dependencyType.equals("POWERSHELL")||dependencyType.equals("EMC")){
					// Obtains the EMC handler through the synchronized cache, creating it on first
					// use, and reports its system bit-version check.
					boolean machineStatus =this.getHandler("EMC").checkActions("checkSystemBitVersion", null);
					dependencyChecker.put("machineStatus", machineStatus);
				}else if (dependencyType.equals("MAPI")) 
				{
					String userName = (String)additionalInfoMap.get("USER_NAME");
					String groupName = (String)additionalInfoMap.get("GROUP_NAME");
					String loginCredentialUsed = (String)additionalInfoMap.get("LOGIN_CREDENTIALS_USED");
					String generalString ="";
					// A "true" LOGIN_CREDENTIALS_USED selects the bundle keys with the "_general"
					// suffix. Each hint is formatted with the user name as {0} and the group name
					// as {1}.
					if(loginCredentialUsed.equals("true"))
						{
						generalString ="_general";
					}
					dependencyChecker.put("logonFailureMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.logon_failed"+generalString),userName,groupName));
					dependencyChecker.put("noAccessMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.no_access"+generalString),userName,groupName));
					dependencyChecker.put("addgroupMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.no_access.add_user_to_group"+generalString),userName,groupName));
					dependencyChecker.put("credMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.no_access.provide_alternate_credential"+generalString),userName,groupName));
					dependencyChecker.put("cmdMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.access_denied.cmdlet_text"+generalString),userName,groupName));
					dependencyChecker.put("cmdFailureMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.no_access.cmdlet_reason"+generalString),userName,groupName));
					dependencyChecker.put("groupCheckMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.no_access.ensure_user_is_in_group"+generalString),userName,groupName));
					dependencyChecker.put("cmd2Msg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.access_denied.cmdlet_text_2"+generalString),userName,groupName));
					dependencyChecker.put("loggedMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mailbox_never_logged_text"+generalString),userName));
					dependencyChecker.put("mbxMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.mailbox_not_enabled"+generalString),userName,groupName));
					dependencyChecker.put("mbxHideMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.mailbox_hidden"+generalString),userName,groupName));
					dependencyChecker.put("mapiMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.store_not_available"+generalString),userName,groupName));
					dependencyChecker.put("credMsg2",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.mapi.invalid_credentials"+generalString),userName,groupName));
					dependencyChecker.put("memMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.user_not_admin_member"+generalString),userName,groupName));
					dependencyChecker.put("adminGrpMsg",MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.make_sure_user_member_of_admin_group"+generalString),userName,groupName));
					dependencyChecker.put("cmdMsg2",resourceBundle.getString("erp.report.dependency_checker.access_denied.cmdlet_to_execute_text"+generalString));
					dependencyChecker.put("recheckMsg",resourceBundle.getString("erp.report.dependency_checker.ews.errormsg.run_the_below_commandlet_issue_persist"+generalString));
					dependencyChecker.put("ambMsg",resourceBundle.getString("erp.report.dependency_checker.ambigious_recp_general"+generalString));

				} 
				// Only the type 20 and 17 rules and the errorType 5 rule are repeated here; the
				// 16, 606, 607 and 608 rules from the first pass do not apply to
				// dependencyChecker.
				if ((type == 20 && !taskDependency.equals("Mailbox Account Properties")) || (type == 17 && !taskDependency.equals("Custom"))) {
					message = null;				
				 }
				if(taskDependency != null && (taskDependency.equals("Mailbox Account Properties") || taskDependency.equals("Public Folder Properties")) && errorType == 5){
					 message = null;
				 }
				
			}
			if(dependencyType.equalsIgnoreCase("EWS")){
				exceptionDetails.put("displayServer", dispServer);
			}
			// dependencyChecker is new and holds no message yet, so a suppressed message simply
			// stays absent.
			if (message != null) {
				dependencyChecker.put("message", message);
			}else{
				dependencyChecker.remove("message");
			}
			
			exceptionDetails.put("dependencyChecker", dependencyChecker);
			
		} 
		catch (Exception e) 
		{
			// Any failure prints a trace and returns whatever fields were put before it, so
			// callers can receive a partial object.
			e.printStackTrace();

		}
		
		return exceptionDetails;
	}


	/**
	 * Null and empty strings come back unchanged. Anything longer than 25 characters is cut to 22
	 * and given "...", so the result is never longer than 25.
	 */
	private static String trimColumnDisplayString(String str) 
	{
		if (str != null && !str.equalsIgnoreCase("")) 
		{
			if (str.length() <= 25) 
			{
				return str;
			}
			str = str.substring(0, 22) + "...";
		}
		return str;
	}

	/**
	 * Prefixes backslashes, double quotes and single quotes with a backslash and removes newlines,
	 * so the text can sit inside a quoted script string. For example, a"b becomes a\"b.
	 */
	private static String scriptEscape(String str) {
		if (str == null) {
			return null;
		}

		
		String[] chars = {"\\","\"","'","\n"};
		String ret = str;
		for (String s: chars) {
			if (ret.contains(s)) {
				// Backslashes are handled first, so the backslashes added for quotes later are not
				// doubled again.
				if(s.equalsIgnoreCase("\\"))
					ret = ret.replaceAll("\\\\", "\\\\\\\\");
				else if(s.equalsIgnoreCase("\n"))
					ret=ret.replaceAll(s, "");
				else
					ret = ret.replaceAll(s, "\\\\"+s);

			}
		}
		return ret;


	}
}
