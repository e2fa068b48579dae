package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.InboxRule;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes mailboxes to the temp tables of Mailbox, MailboxProperties, ArchiveMailbox,
 * OrphanMailboxes, the last logon, creation time, last mail and account expiry updates, and the
 * Office 365 mailbox tables (O365Mailbox items). The line of a mailbox holds the given columns in
 * order; a column the mailbox has no value for is written as NULL. Columns of a custom gathering
 * (custom LDAP attributes) are read through CustomAttributeUtil.
 */
public class MailBoxFileDump extends FileDumpWriter {

	public MailBoxFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList mailboxes, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = mailboxes.iterator();
		while (iterator.hasNext()) {
			Mailbox mb = (Mailbox) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getMailboxFieldValue(columns.get(i), mb);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	/**
	 * Writes inbox rules: RULE_ID, MAILBOX_ID, DISPLAY_NAME, ENABLED, FORWARD_TO, REDIRECT_TO,
	 * DELETED, TIMESTAMP, ORG_ID.
	 */
	public void writeInbxRuleData(ArrayList inboxRules, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = inboxRules.iterator();
		while (iterator.hasNext()) {
			InboxRule rule = (InboxRule) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				String column = columns.get(i);
				Object value;
				if (column.equals("RULE_ID")) {
					value = rule.getRuleID();
				} else if (column.equals("ENABLED")) {
					value = DBUtil.getDBBooleanValue(String.valueOf(rule.getIsRuleEnabled()));
				} else if (column.equals("REDIRECT_TO")) {
					value = rule.getRedirectTo();
				} else if (column.equals("TIMESTAMP")) {
					value = rule.getTimestamp();
				} else if (column.equals("DELETED")) {
					value = "0";
				} else {
					value = getMailboxValue(column, rule);
				}
				writeToFile += format(value);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getMailboxFieldValue(String fieldName, Mailbox mb) {
		if ("true".equals(mb.getCustomGathering()) && !fieldName.equals("MAILBOX_GUID")) {
			String value = CustomAttributeUtil.getCustomReturnValue(fieldName, mb.getCustomLdapValues());
			return value.equals(nullChar) ? value : format(value);
		}
		return format(getMailboxValue(fieldName, mb));
	}

	private Object getMailboxValue(String fieldName, Mailbox mb) {
		if (mb instanceof O365Mailbox) {
			O365Mailbox o365mb = (O365Mailbox) mb;
			switch (fieldName) {
			case "O365MAILBOX_ID": return mb.getMailboxID();
			case "SERVER_NAME": return o365mb.getServerName();
			case "O365_DATABASE_NAME": return o365mb.getDatabaseName();
			case "O365_DOMAIN_ID": return mb.getDomainID();
			case "APP_CONFIG_ID": return o365mb.getAccountID();
			case "SEND_ON_BEHALF": return o365mb.getSendOnBehalf();
			default: break;
			}
		}
		switch (fieldName) {
		case "MAILBOX_ID": return mb.getMailboxID();
		case "ORPHAN_MAILBOX_ID": return mb.getMailboxID();
		case "MAILBOX_GUID": return mb.getGuid();
		case "MAILBOX_EXCH_GUID": return mb.getExchGuid();
		case "MAILBOX_ALIAS_NAME": return mb.getAliasName();
		case "MAILBOX_DN": return trim(mb.getDN(), 1000);
		case "CANONICAL_NAME": return mb.getCanonicalName();
		case "MAILBOX_EMAIL": return mb.getMail();
		case "MAILBOX_UPN": return mb.getUPN();
		case "MAILBOX_DISPLAY_NAME": return mb.getDisplayName();
		case "DISPLAY_NAME": return mb.getDisplayName();
		case "MAILBOX_FIRST_NAME": return mb.getFirstName();
		case "MAILBOX_LAST_NAME": return mb.getLastName();
		case "MAILBOX_INITIALS": return mb.getInitials();
		case "MAILBOX_CITY": return mb.getCity();
		case "MAILBOX_TITLE": return mb.getTitle();
		case "MAILBOX_COMPANY": return mb.getCompany();
		case "MAILBOX_TELEPHONE_NUMBER": return mb.getTelephoneNumber();
		case "MAILBOX_MOBILE": return mb.getMobile();
		case "MAILBOX_HOME_PHONE": return mb.getHomePhone();
		case "MAILBOX_FAX_NUMBER": return mb.getFaxNumber();
		case "MAILBOX_PAGER_NUMBER": return mb.getPagerNumber();
		case "MAILBOX_STREET_ADDRESS": return mb.getStreetAddress();
		case "MAILBOX_STATE": return mb.getState();
		case "MAILBOX_COUNTRY": return mb.getCountry();
		case "MAILBOX_POSTAL_CODE": return mb.getPostalCode();
		case "MAILBOX_OFFICE": return mb.getOffice();
		case "SAM_ACCOUNT_NAME": return mb.getSAMAccountName();
		case "LEGACY_EXCHANGE_DN": return trim(mb.getLegacyExchDN(), 255);
		case "DEPARTMENT_ID": return mb.getDepartmentID();
		case "USER_ACCOUNT_CONTROL": return mb.getUserAccountControl();
		case "DOMAIN_ID": return mb.getDomainID();
		case "DELETED": return mb.getDeleted() != null ? mb.getDeleted() : Integer.valueOf(0);
		case "TIMESTAMP": return mb.getDateTime();
		case "PRIVATE_STORE_ID": return mb.getPrivateStoreID();
		case "STORAGE_ID": return mb.getStorageID();
		case "MBX_POLICY_LINK": return mb.getPolicyLink();
		case "MBX_POLICY_ID": return mb.getPolicyId();
		case "SERVER_ID": return mb.getServerID();
		case "ADMIN_ID": return mb.getAdminID();
		case "ORG_ID": return mb.getOrgID();
		case "MANAGED": return mb.getManaged();
		case "RECIPIENT_TYPE_DETAILS": return mb.getRecipientTypeDetails();
		case "AUDIT_LOGGING_STATUS": return mb.getIsAuditEnabled();
		case "PROXY_ADDRESS": return mb.getproxyAddresses();
		case "NAME": return mb.getName();
		// MailboxProperties
		case "PROTOCOL_SETTINGS_FLAG": return mb.getProtocolSettingsFlag();
		case "ELC_MAILBOX_FLAGS_LITIGATION": return mb.getELCMailboxFlags();
		case "MSG_DELIVERY_SETTINGS_FLAG": return mb.getMsgDelivSettingsFlag();
		case "RESTRICTED_SENDING_SIZE": return mb.getResSendingSize();
		case "RESTRICTED_RECEIVING_SIZE": return mb.getResReceivingSize();
		case "RESTRICTED_RECIPIENT_LIMIT": return mb.getResRecipientLimit();
		case "DEFAULT_STORAGE_QUOTA_FLAG": return mb.getDefStorageQuotaFlag();
		case "STORAGE_QUOTA_LIMIT": return mb.getStorageQuotaLimit();
		case "OVER_QUOTA_LIMIT": return mb.getOverQuotaLimit();
		case "HARD_QUOTA_LIMIT": return mb.getHardQuotaLimit();
		case "HIDDEN": return DBUtil.getDBBooleanValue(String.valueOf(mb.getIsHidden()));
		case "MSG_RESTRICTIONS_FLAG": return mb.getMsgRestrictionsFlag();
		case "ACCEPT_FROM": return mb.getAcceptFrom();
		case "ACCEPT_EXCEPT": return mb.getAcceptExcept();
		case "PUBLIC_DELEGATES": return mb.getDelegate();
		case "SEND_AS": return mb.getSendAs();
		case "FORWARD_TO": return mb.getForwardTo();
		// logon, creation, mail flow and expiry updates
		case "LAST_LOGON_USER": return mb.getMailboxLastLogonUser();
		case "LAST_LOGON_TIME": return mb.getMailboxLastLogonTime();
		case "LAST_LOGED_ON_TIME": return mb.getMailboxLastLogonTime();
		case "CREATION_TIME": return mb.getMailboxCreationTime();
		case "LAST_MAIL_SENT_ON": return mb.getLastMailsentOn();
		case "LAST_MAIL_RECEIVED_ON": return mb.getLastMailReceivedOn();
		case "ACCOUNT_EXPIRATION": return mb.getExpirationDate();
		// archive mailboxes
		case "ARCHIVE_GUID": return mb.getArchGuid();
		case "ARCHIVE_DISABLE_GUID": return mb.getArchDisableGuid();
		case "ARCHIVE_DATABASE_LINK": return mb.getArchDatabase();
		case "ARCHIVE_DATABASE": return mb.getArchDatabase();
		case "ARCHIVE_DOMAIN": return mb.getArchDomainName();
		case "ARCHIVE_NAME": return mb.getArchName();
		case "ARCHIVE_QUOTA": return mb.getArchQuota();
		case "ARCHIVE_WARNING_QUOTA": return mb.getArchWarnQuota();
		case "ARCHIVE_STATE": return mb.getArchState();
		case "ARCHIVE_SIZE": return mb.getArchSize();
		// disconnected (orphan) mailboxes and mailbox statistics
		case "COUNT": return mb.getItemCount();
		case "SIZE": return mb.getOrphSize();
		case "DISCONNECTED_TIME": return mb.getOrphDisDate();
		case "DISCONNECTED_REASON": return mb.getOrphDisReason();
		default: return null;
		}
	}

	private static String trim(String value, int length) {
		return value == null ? null : DBUtil.trimLengthyCharacters(value, length);
	}

	private String format(Object value) {
		if (value == null) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
