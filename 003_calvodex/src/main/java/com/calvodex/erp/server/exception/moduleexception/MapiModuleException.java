/*
 * Turns a failure reported by a mailbox-access step into a numeric type and errorType pair, then
 * renders that pair as a localized message. The failure arrives as a module name, an API name and
 * an error code. The second constructor does the classification once. getMessage(ResourceBundle)
 * later picks a bundle key from the pair, fills the {CREDENTIALS}, {GROUP_MEMBER} and {ERROR_CODE}
 * placeholders, and records the same values in additionalInfo. Because getMessage also rewrites
 * userName, domainName and message, additionalInfo stays empty until getMessage has run at least
 * once.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapiModuleException extends ModuleException {
	
	/**
	 * Category of the failure: 0 and 1 each select their own key group in getMessage, and -1, the
	 * constructor's default when nothing matches, falls to the generic key.
	 */
	protected int type;
	/**
	 * Sub-code within type; a value with no case in getMessage gets that type's default key.
	 */
	protected int errorType;
	protected int severity;

	/**
	 * Set only by getMessage, holding the last rendered text.
	 */
	protected String message;
	protected String domainName;
	protected String userName;
	/**
	 * getMessage fills this with USER_NAME, GROUP_NAME, SERVER_2010, SERVER_2003 and
	 * LOGIN_CREDENTIALS_USED, all as strings.
	 */
	protected Hashtable additionalInfo;
	protected Long orgId;
	protected String errorCode;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Takes the pair as given; userName, domainName, orgId and errorCode stay null, so
	 * {ERROR_CODE} is later replaced with an empty string.
	 */
	public MapiModuleException(int type, int errorType, int severity) {
		additionalInfo = new Hashtable();
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	/**
	 * Classifies by moduleName first, then apiName, then errorCode, all compared ignoring case;
	 * moduleName and apiName must be non-null because methods are called on them. Any path with no
	 * matching branch keeps type and errorType at -1. For example, module CreateProfile, API
	 * ConfigureMessageService and code 80040700 give type 1 and errorType 21, which getMessage
	 * maps to the ambigious_recp key.
	 */
	public MapiModuleException(String moduleName, String apiName, String errorCode, String userName, String domainName, Long orgId) {
		this.additionalInfo = new Hashtable();
		int type = -1;
		int errorType = -1;
		int severity = 0;
		// A null code becomes empty so the equalsIgnoreCase checks below cannot throw, and the
		// empty string is what the errorCode field then keeps.
		errorCode = errorCode==null?"":errorCode;
		logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
		if (moduleName.equalsIgnoreCase("MAPI_Init")) {
			// The two directory APIs give 1/2, MAPIInitialize gives 0/0, and any other API leaves
			// -1/-1.
			if (!apiName.equalsIgnoreCase("GetCurrentDirectory") && !apiName.equalsIgnoreCase("SetCurrentDirectory")) {
				if (apiName.equalsIgnoreCase("MAPIInitialize")) {
					type = 0;
					errorType = 0;
				}
			} else {
				type = 1;
				errorType = 2;
			}
		} else if (moduleName.equalsIgnoreCase("MAPI_Logon")) {
			if (!apiName.equalsIgnoreCase("GetCurrentDirectory") && !apiName.equalsIgnoreCase("SetCurrentDirectory")) {
				if (apiName.equalsIgnoreCase("MAPILogonEx")) {
					type = 1;
					errorType = 9;
				}
			} else {
				type = 1;
				errorType = 2;
			}
		} else if (moduleName.equalsIgnoreCase("CreateProfile")) {
			if (apiName.equalsIgnoreCase("ConfigureMessageService")) {
				if (errorCode.equalsIgnoreCase("81002746")) {
					type = 1;
					errorType = 4;
				} else if (errorCode.equalsIgnoreCase("80040700")) {
					type = 1;
					errorType = 21;
				}else if (errorCode.equalsIgnoreCase("80040115")) {
					type = 1;
					errorType = 23;
				}  else {
					type = 1;
					errorType = 1;
				}
			} else if (apiName.equalsIgnoreCase("CreateProfile")) {
				if (errorCode.equalsIgnoreCase("80004005")) {
					type = 0;
					errorType = 20;
				} else {
					type = 1;
					errorType = 2;
				}
			}else if (apiName.equalsIgnoreCase("CreateMsgService")) {
				if (errorCode.equalsIgnoreCase("8004010f")) {
					type = 1;
					errorType = 22;
				} else {
					type = 1;
					errorType = 2;
				}
			} else if (apiName.equalsIgnoreCase("CAS Servers failed")){
				if (errorCode.equalsIgnoreCase("80040115")) {
					type = 1;
					errorType = 23;
				}	else {
					type = 1;
					errorType = 2;
				}
			} else {
				type = 1;
				errorType = 2;
			}
		} else if (moduleName.equalsIgnoreCase("getMailboxProperties")) {
			if (apiName.equalsIgnoreCase("GetMailboxTable")) {
				if (errorCode.equalsIgnoreCase("80070005")) {
					type = 1;
					errorType = 10;
				}else if (errorCode.equalsIgnoreCase("80040115")){
					type = 1;
					errorType = 23;
				} else {
					type = 1;
					errorType = 2;
				}
			}
		} else if (moduleName.equalsIgnoreCase("searchMailboxContents")) {
			if (apiName.equalsIgnoreCase("GetMailboxTable")) 
			{
				if (errorCode.equalsIgnoreCase("80070005")) {
					type = 1;
					errorType = 10;
				}else if (errorCode.equalsIgnoreCase("80040115")){
					type = 1;
					errorType = 23;
				}else {
					type = 1;
					errorType = 2;
				}
			}
		} else if (moduleName.equalsIgnoreCase("openProfileStore") || moduleName.equalsIgnoreCase("openProfileMailboxStore")) 
		{
			if (apiName.equalsIgnoreCase("openMsgStore")) 
			{
				if (errorCode.equalsIgnoreCase("8004011D")) 
				{
					type = 1;
					errorType = 8;
				} 
				else
				{
					type = 1;
					errorType = 7;
				}
			} else
			{
				type = 1;
				errorType = 7;
			}
		} else if (moduleName.equalsIgnoreCase("GetMailBoxEnabledUsers")) 
		{
			if (apiName.equalsIgnoreCase("ADsOpenObject")) 
			{
				if (errorCode.equalsIgnoreCase("8007052e")) 
				{
					type = 1;
					errorType = 0;
				} 
				else 
				{
					type = 1;
					errorType = 2;
				}
			} else if (apiName.equalsIgnoreCase("Mailbox_Check")) {
				type = 1;
				errorType = 1;
			} 
			else
			{
				type = 1;
				errorType = 1;
			}
		} 
		else if (moduleName.equalsIgnoreCase("MAPI"))
		{
			if (apiName.equalsIgnoreCase("MAPI_API"))
			{
				type = 0;
				errorType = 0;
			}
			else if (apiName.equalsIgnoreCase("MAPI_OLD_API"))
			{
				type = 0;
				errorType = 3;
			}
			else if (apiName.equalsIgnoreCase("MAPI_CLIENT"))
			{
				type = 0;
				errorType = 2;
			}
			else if(apiName.equalsIgnoreCase("MAPI_2010_OUTLOOK"))
			{
				type = 0;
				errorType = 1;
			}
			
			else if(apiName.equalsIgnoreCase("2003_64_BIT"))
			{
				type = 0;
				errorType = 5;
			}
			
		}
		// Severity is always 0 from this constructor.
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
		this.domainName = domainName;
		this.userName = userName;
		this.orgId = orgId;
		this.errorCode = errorCode;
	}

	public Hashtable getAdditionalInfoMap() {
		return additionalInfo;
	}

	public int getType() {
		return type;
	}

	public int getErrorType() {
		return errorType;
	}

	public int getSeverity() {
		return severity;
	}

	/**
	 * Builds the text in stages: choose a key from type and errorType, maybe add _general, resolve
	 * user and group, substitute placeholders, then record the values in additionalInfo. For
	 * example, type 1 with errorType 9, when the organisation's stored credentials have no user
	 * name, yields the key logon_failed_general.
	 */
	public String getMessage(ResourceBundle rb) {
		String messageString = null;
		String loginCredentialsUsed = "false";
		switch (type) {
		case 0:
			switch (errorType) {
			case 0:
				messageString = "erp.report.dependency_checker.mapi_not_installed";
				break;
			case 1:
				messageString = "erp.report.dependency_checker.install_cdo";
				break;
			case 2:
				messageString = "erp.report.dependency_checker.outlook_not_default_client";
				break;
			case 3:
				messageString = "erp.report.dependency_checker.install_latest_mapi";
				break;
			case 5:
				messageString = "erp.report.dependency_checker.report_not_supported_2003_env";
				break;	
			case 20:
				messageString = "erp.report.dependency_checker.mapi_installation";
				break;
			default:
				messageString = "erp.report.dependency_checker.mapi_not_installed";
				break;
			}
			break;
		case 1:
			switch (errorType) {
			case 0:
				messageString = "erp.report.dependency_checker.invalid_credential";
				break;
			case 1:
				messageString = "erp.taskScheduling.getMAPIProfileData.no_mailbox_for_the_mapi_user_given_text";
				break;
			case 2:
				messageString = "erp.report.dependency_checker.unauthorized_credential";
				break;
			case 4:
				messageString = "erp.report.dependency_checker.hidden_mailbox";
				break;
			case 6:
				messageString = "erp.report.dependency_checker.information_store_down";
				break;
			case 7:
				messageString = "erp.report.dependency_checker.store_is_unavailable";
				break;
			case 8:
				messageString = "erp.report.dependency_checker.mailbox_not_accessible";
				break;
			case 9:
				messageString = "erp.report.dependency_checker.logon_failed";
				break;
			case 10:
				messageString = "erp.report.dependency_checker.access_denied";
				break;
			case 21:
				messageString = "erp.report.dependency_checker.ambigious_recp";
				break;
			case 22:
				messageString = "erp.native.mapi.unable_to_create_mapi_profile";
				break;
			case 23:
				messageString = "erp.native.mapi.unable_to_create_mapi_profile_network_error";
				break;
			default:
				messageString = "erp.report.dependency_checker.mapi_profile_creation_error";
				break;
			}
			break;
		default:
			messageString = "erp.report.dependency_checker.unable_fetch_data";
			break;
		}
		// loginCredentialsUsed becomes "true" when the organisation's stored credentials carry no
		// userName; if the lookup throws, it stays "false".
		Hashtable<String,String> credentialMap = null;
		try {
			credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			if (credentialMap.get("userName")==null) {
				loginCredentialsUsed = "true";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Type 0 keys never get the suffix, so each other key used with this flag needs a _general
		// twin in the bundle, or getString throws MissingResourceException.
		if(loginCredentialsUsed.equals("true") && type!=0){
			messageString += "_general";
		}
		// Stored credentials supply the user and domain only when none was given and the stored
		// map has a user.
		if (this.userName == null && loginCredentialsUsed.equals("false") && credentialMap != null) {
			this.userName = credentialMap.get("userName");
			this.domainName = credentialMap.get("domainName");
		}
		this.message = rb.getString(messageString);
		String memberGroup = "";
		// The server version chooses the group that fills {GROUP_MEMBER}, with prefixes tested in
		// order; a version starting "15." takes the same group as "14.".
		String serverVersion = ExchangeServerUtil.getServerVersion(this.userName, this.domainName, this.orgId);
		if (serverVersion.startsWith("14.") || serverVersion.startsWith("15.")) {
			memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
		}else if (serverVersion.startsWith("8.")) {
			memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
		}else if (serverVersion.startsWith("6.")) {
			memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
		}else {
			// populate the group_member only if we don't know the server version
			HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(this.orgId);
			// If no entry in the set matches, memberGroup stays empty and {GROUP_MEMBER} is simply
			// removed.
			if (availableServerVersions.contains("2010") || availableServerVersions.contains("2013")) {
				memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
			}else if (availableServerVersions.contains("2007")) {
				memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
			}else if (availableServerVersions.contains("2003")) {
				memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
			}
		} 
		// These write the fields, so later calls and additionalInfo see empty strings instead of
		// null.
		userName = userName==null?"":userName;
		domainName = domainName==null?"":domainName;
		String errorCodeStr ="";
		// A code of "-1" is treated like no code, so {ERROR_CODE} becomes empty.
		if(errorCode!=null && !errorCode.equals("-1")) {
			errorCodeStr="("+errorCode+")";
		}
		this.message = this.message.replace("{CREDENTIALS}", domainName.toLowerCase()+"\\"+userName.toLowerCase());
		this.message = this.message.replace("{GROUP_MEMBER}", memberGroup);
		this.message = this.message.replace("{ERROR_CODE}", errorCodeStr);
		String server2010 = "false", server2003 = "false";
		try {
			// Flags whether any Servers row has a SERVER_VERSION matching "14." or "15.", and
			// separately "6."; a DataAccessException leaves both flags at "false".
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
			Criteria c1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10);
			DataObject d = CommonUtil.getPersistence().get("Servers", c.or(c1));
			if(d.getRow("Servers") != null) {
				server2010 = "true";
			}

			c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.", 10);
			d = CommonUtil.getPersistence().get("Servers", c);
			if(d.getRow("Servers") != null) {
				server2003 = "true";
			}
			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		// All values are strings, so readers of the map compare against "true" and "false" text.
		this.additionalInfo.put("USER_NAME", domainName.toLowerCase()+"\\"+userName.toLowerCase());
		this.additionalInfo.put("GROUP_NAME", memberGroup);
		this.additionalInfo.put("SERVER_2010", server2010);
		this.additionalInfo.put("SERVER_2003", server2003);
		this.additionalInfo.put("LOGIN_CREDENTIALS_USED", loginCredentialsUsed);
		return this.message;
	}
}
