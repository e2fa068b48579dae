/*
 * Holds one mailbox's directory attributes. It is filled from a Properties map whose values are
 * strings, or lists of strings for multi-valued attributes, with "-1" marking an absent value. The
 * Properties constructor reads identity, policy, retention and template data. setProperties reads
 * identity again, plus archive, protocol, delivery-limit, quota, restriction, delegate, forwarding
 * and proxy-address data, packing several of these into bit flags and joined strings.
 * setExpirationDate reads only the GUID and account expiry. Database ids and managed status are
 * assigned through setters afterwards, and updateCache then writes them into shared CacheManager
 * hashtables keyed by lower-cased GUID and legacy DN.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Implements ADObject, whose updateCache override below publishes this mailbox's ids into named
 * caches; the remaining members are parsed values and plain accessors.
 */
public class Mailbox implements ADObject {

	protected String guid;
	private String sid;
	protected String aliasName;
	private String canonicalName;
	protected String distinguishedName;
	protected String mail;
	protected String uPN;
	protected String displayName;
	private String samAccountName;
	protected String legacyExchDN;
	private String department;
	protected String domainName;
	private String privateStoreDN;
	private String serverLegacyExchDN;
	private String accountExpires;
	/**
	 * Holds the raw policy link only briefly while the constructor runs; it is then overwritten
	 * with the policy name looked up for policyId.
	 */
	private String policyLink;
	private Date expirationDate;
	private Long policyId;
	/**
	 * Raw accountExpires value kept by setExpirationDate; expirationDate is derived from it only
	 * when it is positive and not Long.MAX_VALUE.
	 */
	private long expirationTime;

	private int userAccountControl;

	/**
	 * Five-bit mask built by setProperties: it starts at 31 (bits 1, 2, 4, 8 and 16 set) and each
	 * disabling entry clears one bit.
	 */
	private int protocolSettingsFlag;
	/**
	 * Bits 1, 2 and 4 are set when the sending size, receiving size or recipient limit,
	 * respectively, was read as -1.
	 */
	private int msgDelivSettingsFlag;

	/**
	 * These three limits keep -1 as read; their getters report -1 as null.
	 */
	private int resSendingSize;
	private int resReceivingSize;
	private int resRecipientLimit;

	/**
	 * Bit 1 is set only when mDBUseDefaults equals 1; no other bit is used.
	 */
	private int defStorageQuotaFlag;
	private int storageQuotaLimit;
	private int overQuotaLimit;
	private int hardQuotaLimit;

	protected boolean isHidden;

	/**
	 * Bit 1 marks authentication required to send, 2 marks no accept or reject entries at all, 4
	 * marks accept entries present, 8 marks reject entries present.
	 */
	private int msgRestrictionsFlag;
	/**
	 * Starts as an empty string so the joins in setProperties can concat onto it; it becomes null
	 * when no entry was added.
	 */
	private String acceptFrom = new String();
	private String acceptExcept = new String();

	/**
	 * Semicolon-joined delegate list, built in setProperties and set to null when no delegate was
	 * read.
	 */
	private String delegate = new String();

	protected String forwardTo;

	protected Long orgID;
	protected Long mailbox_ID;
	private Long privatestore_ID;
	private Long registration_ID;
	private Long domain_ID;
	private Long departmentID;
	private Object storage_ID;
	private String dateTime;
	private Long server_id;
	private Long admin_id;
	private Integer deleted;
	private String uniqueValue;
	private String last_Mail_sent_On;
	private String last_Mail_Received_On;
	private String mailboxLastLogonUser;
	protected String mailboxLastLogonTime;
	private String mapiMailboxLegacyExchangeDN;
	private String mapiUNC;
	private Object mailboxCreationTime;
	/**
	 * Set to 1 by the Properties constructor; updateCache unboxes it, so it must be non-null
	 * before a cache update.
	 */
	protected Integer managedStatus;

	protected String recipientTypeDetails;

	private int isAuditEnabled;

	private Integer elcMailboxFlags;
	/**
	 * Holds "-1" rather than null when the template attribute is missing.
	 */
	private String mailboxTemplateLink = new String();
	/**
	 * Accumulates braced, upper-cased GUIDs with no duplicates; entries are only ever added, never
	 * removed.
	 */
	private ArrayList<String> mbxPoliciesIncluded = new ArrayList<String>();
	private Timestamp retenHoldStart = null;
	private Timestamp retenHoldEnd = null;

	protected String archGuid;
	private String archDisableGuid;
	private String archDatabase;
	protected Long archQuota;
	protected Long archWarnQuota;
	private String archDomainName;
	/**
	 * Stays null unless at least one archive name is read, so a null value means no name and not
	 * an empty one.
	 */
	protected String archName = null;
	protected String archState;
	protected Long archSize;
	
	private String databaseName;
	private String disconnectDate;
	private String disconnectReason;
	protected int itemCount;
	private String legacyDN;
	protected String totalItemSize;
	
	/**
	 * Semicolon-joined proxy address list; it stays null when the attribute list is empty.
	 */
	private String proxyAddresses = null;
	private String name = null;

	public Mailbox() {

	}

	/**
	 * Fills the fields needed for identity, mobile policy, recipient type, retention hold and
	 * included policies. Every step runs inside one try, so an exception leaves all later fields
	 * at their defaults and the stack trace is only printed.
	 */
	public Mailbox(Properties prop) {

		try {

			this.guid = prop.getProperty("objectGUID");
			this.sid = prop.getProperty("objectSid");
			this.aliasName = prop.getProperty("mailNickname");
			this.canonicalName = prop.getProperty("canonicalName");
			this.mail = prop.getProperty("mail");
			this.uPN = prop.getProperty("userPrincipalName");
			this.displayName = prop.getProperty("displayName");
			this.samAccountName = prop.getProperty("sAMAccountName");
			this.name=prop.getProperty("name");

			this.legacyExchDN = prop.getProperty("legacyExchangeDN");

			if (this.legacyExchDN != null) {
				// The legacy DN is stored upper-cased, and updateCache lower-cases it again to
				// build cache keys.
				this.legacyExchDN = this.legacyExchDN.toUpperCase();
			}

			if (prop.getProperty("department") != null) {
				this.department = prop.getProperty("department");

				// A department of "-1" means none and is stored as null; a missing department
				// attribute leaves the field untouched.
				if (this.department.equals("-1")) {
					this.department = null;
				}
			}

			this.distinguishedName = prop.getProperty("distinguishedName");
			this.policyLink = prop.getProperty("msExchMobileMailboxPolicyLink");
			// Without a policy link the default policy is used.
			if (policyLink == null || policyLink.equals("-1"))
				policyId = MbxPolicyHandler.getDefaultId();
			else
				policyId = MbxPolicyHandler.getPolicyId(policyLink);
			// Whichever branch chose the id, policyLink now holds the name MbxPolicyHandler
			// returns for that id.
			policyLink = MbxPolicyHandler.getPolicyName(policyId);

			// The domain is everything from the first "DC=" onward; for
			// "CN=a,OU=b,DC=corp,DC=example" it is "DC=corp,DC=example". A DN without "DC=" makes
			// substring throw, which ends the set-up through the catch.
			int index = this.distinguishedName.indexOf("DC=");
			this.domainName = this.distinguishedName.substring(index);

			this.privateStoreDN = prop.getProperty("homeMDB");
			this.serverLegacyExchDN = prop.getProperty("msExchHomeServerName");

			// A missing or non-numeric userAccountControl throws here, so the recipient, retention
			// and policy fields below are not set.
			this.userAccountControl = Integer.parseInt(prop.getProperty("userAccountControl"));

			// Managed status defaults to 1, and recipientTypeDetails defaults to "1" unless the
			// attribute holds something other than "-1"; the attribute must be present, because
			// equals is called on it directly.
			this.managedStatus = 1;
			this.recipientTypeDetails = "1";
			if (!prop.getProperty("msExchRecipientTypeDetails").equals("-1")) {
				this.recipientTypeDetails = prop.getProperty("msExchRecipientTypeDetails");
			}
			String elcflag = prop.getProperty("msExchELCMailboxFlags");
			// A missing or "-1" ELC flag value is stored as 0, so the getter returns 0 and not
			// null for this case.
			if (elcflag == null || elcflag.equals("-1")) {
				this.elcMailboxFlags = 0;
			} else {
				this.elcMailboxFlags = Integer.parseInt(elcflag);
			}
			String strVal = prop.getProperty("msExchELCExpirySuspensionStart");
			if (strVal != null && !strVal.equals("-1")) {
				// The value is trimmed before parsing because Long.parseLong rejects surrounding
				// spaces; TimeUtil then converts the parsed number to milliseconds for the
				// Timestamp.
				Long fileTime = Long.parseLong(strVal.trim());
				Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
				this.retenHoldStart = new Timestamp(lVal.longValue());
			}
			strVal = prop.getProperty("msExchELCExpirySuspensionEnd");
			if (strVal != null && !strVal.equals("-1")) {
				Long fileTime = Long.parseLong(strVal.trim());
				Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
				this.retenHoldEnd = new Timestamp(lVal.longValue());
			}
			this.mailboxTemplateLink = prop.getProperty("msExchMailboxTemplateLink");
			// A missing template link is stored as "-1" so later readers see a non-null value.
			if (mailboxTemplateLink == null)
				this.mailboxTemplateLink = "-1";
			// The attribute must be a non-null ArrayList; each entry is split, braced and added
			// without duplicates by setMbxPoliciesIncluded.
			setMbxPoliciesIncluded((ArrayList<String>) prop.get("msExchPoliciesIncluded"));
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers receive a partly filled object
			// instead of an error.
			e.printStackTrace();
		}

	}

	/**
	 * To initialise the values of the mailbox
	 * 
	 * @param prop
	 */
	public void setProperties(Properties prop) {

		// Re-reads identity, then the archive, protocol, delivery, quota, hiding, audit,
		// restriction, delegate, forwarding, retention, template, policy and proxy data. All steps
		// share one try, so the first failing parse or missing list stops everything after it.
		try {

			// Separator character placed between a protocol name and its "0" in the
			// protocolSettings entries matched below.
			String special = new String("\u00a7");

			this.guid = prop.getProperty("objectGUID");
			this.sid = prop.getProperty("objectSid");
			EmpUtil.log(1, "Object Guid : " + this.guid);
			this.serverLegacyExchDN = prop.getProperty("msExchHomeServerName");

			this.aliasName = prop.getProperty("mailNickname");
			this.canonicalName = prop.getProperty("canonicalName");
			this.mail = prop.getProperty("mail");
			this.uPN = prop.getProperty("userPrincipalName");
			this.displayName = prop.getProperty("displayName");
			this.samAccountName = prop.getProperty("sAMAccountName");
			
			this.name=prop.getProperty("name");

			this.legacyExchDN = prop.getProperty("legacyExchangeDN");

			if (this.legacyExchDN != null) {
				this.legacyExchDN = this.legacyExchDN.toUpperCase();
			}

			if (prop.getProperty("department") != null) {
				this.department = prop.getProperty("department");

				if (this.department.equals("-1")) {
					this.department = null;
				}
			}

			this.distinguishedName = prop.getProperty("distinguishedName");

			// Same domain derivation as the constructor: the substring of the DN from its first
			// "DC=".
			int index = this.distinguishedName.indexOf("DC=");
			this.domainName = this.distinguishedName.substring(index);

			this.privateStoreDN = prop.getProperty("homeMDB");

			this.userAccountControl = Integer.parseInt(prop.getProperty("userAccountControl"));

			// Archive Mailbox Details
			this.archGuid = prop.getProperty("msExchArchiveGUID");
			this.archDisableGuid = prop.getProperty("msExchDisabledArchiveGUID");
			this.archDatabase = prop.getProperty("msExchArchiveDatabaseLink");
			this.archDomainName = prop.getProperty("msExchArchiveAddress");
			// Both archive quotas must be numeric strings; "-1" parses to -1 and is kept as is.
			this.archQuota = Long.parseLong(prop.getProperty("msExchArchiveQuota"));
			this.archWarnQuota = Long.parseLong(prop.getProperty("msExchArchiveWarnQuota"));

			// Archive Name - Multi Value
			List<String> archiveName = (List<String>) prop.get("msExchArchiveName");

			// Archive names are trimmed and joined with ";", so [" a", "b "] gives "a;b"; an empty
			// list leaves archName null.
			if (!archiveName.isEmpty()) {
				String[] accept = (String[]) archiveName.toArray(new String[archiveName.size()]);
				for (int i = 0; i < accept.length; i++) {
					if (archName == null) {
						archName = "";
					}
					archName = archName.concat(accept[i].trim());
					if (i != accept.length - 1) {
						archName = archName.concat(";");
					}
				}
			}

			// An entry containing either of these markers clears the same bit.
			String httpDisable = new String("HTTP" + special + "0");
			String owaDisable = new String("OWA" + special + "0");

			List<String> ltemp = (List<String>) prop.get("protocolSettings");
			EmpUtil.log(1, "Values Present in Attribute : " + ltemp);

			// Every protocol starts enabled; each disabled entry clears its bit.
			this.protocolSettingsFlag = 31;
			if (!ltemp.isEmpty()) {
				String[] protocol = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for (int i = 0; i < protocol.length; i++) {
					EmpUtil.log(1, "Protocol Value : " + protocol[i]);
					// The branches are exclusive per entry: an entry matching the HTTP or OWA
					// marker is not checked for POP3 or IMAP4.
					if (protocol[i].indexOf(httpDisable) != -1 || protocol[i].indexOf(owaDisable) != -1) {
						EmpUtil.log(1, "Going to disable OWA");

						// 30 clears bit value 1, so 31 becomes 30.
						this.protocolSettingsFlag &= 30;

					} else if (protocol[i].indexOf("POP3" + special + "0") != -1) {
						EmpUtil.log(1, "Going to disable POP3");
						// 27 clears bit value 4, so 31 becomes 27.
						this.protocolSettingsFlag &= 27;

					} else if (protocol[i].indexOf("IMAP4" + special + "0") != -1) {
						EmpUtil.log(1, "Going to disable IMAP4");
						// 23 clears bit value 8, so 31 becomes 23.
						this.protocolSettingsFlag &= 23;
					}
					EmpUtil.log(1, "Protocol Settings Flag : " + this.protocolSettingsFlag);
				}
			}
			// The value must parse as an integer; -1 skips both checks, and otherwise bits 2 and 4
			// of it are tested separately.
			int itemp = Integer.parseInt(prop.getProperty("msExchOmaAdminWirelessEnable"));

			if (itemp != -1 && (itemp & 2) == 2) {
				EmpUtil.log(1, "Going to disable OMA");
				// 29 clears bit value 2 of the protocol mask. Example: with POP3 disabled (27) and
				// itemp 6, the mask becomes 27 & 29 = 25, then 25 & 15 = 9.
				this.protocolSettingsFlag &= 29;
			}
			if (itemp != -1 && (itemp & 4) == 4) {
				EmpUtil.log(1, "Going to disable Async");
				// 15 clears bit value 16, the highest bit of the 31 start value.
				this.protocolSettingsFlag &= 15;
			}

			EmpUtil.log(1, "Final Protocol Settings Flag : " + this.protocolSettingsFlag);

			// Reset before the three limits are read, so only this call's values decide the bits.
			this.msgDelivSettingsFlag = 0;

			this.resSendingSize = Integer.parseInt(prop.getProperty("submissionContLength"));
			if (this.resSendingSize == -1) {
				this.msgDelivSettingsFlag |= 1;
			}

			this.resReceivingSize = Integer.parseInt(prop.getProperty("delivContLength"));
			if (this.resReceivingSize == -1) {
				this.msgDelivSettingsFlag |= 2;
			}

			this.resRecipientLimit = Integer.parseInt(prop.getProperty("msExchRecipLimit"));
			if (this.resRecipientLimit == -1) {
				this.msgDelivSettingsFlag |= 4;
			}

			this.defStorageQuotaFlag = 0;

			// Only the exact value 1 sets the flag; 0, -1 or any other number leave
			// defStorageQuotaFlag at 0.
			itemp = Integer.parseInt(prop.getProperty("mDBUseDefaults"));
			if (itemp == 1) {
				this.defStorageQuotaFlag |= 1;
			}
			// The three quota limits are stored raw, including -1, which their getters turn into
			// null.
			this.storageQuotaLimit = Integer.parseInt(prop.getProperty("mDBStorageQuota"));
			this.overQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverQuotaLimit"));
			this.hardQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverHardQuotaLimit"));
			itemp = Integer.parseInt(prop.getProperty("msExchHideFromAddressLists"));

			if (itemp == 1) {
				this.isHidden = true;
			} else {
				this.isHidden = false;
			}

			itemp = Integer.parseInt(prop.getProperty("msExchMailboxAuditEnable"));
			if (itemp == 1) {
				this.isAuditEnabled = 1;
			} else {
				this.isAuditEnabled = 0;
			}

			// Example: require-auth 1, no accept entries and one reject entry give 1 | 8 = 9; with
			// no entries of either kind the result is 1 | 2 = 3.
			msgRestrictionsFlag = 0;

			itemp = Integer.parseInt(prop.getProperty("msExchRequireAuthToSendTo"));
			if (itemp == 1) {
				this.msgRestrictionsFlag |= 1;
			}

			ltemp = (List<String>) prop.get("authOrig");
			// Accept entries are trimmed and joined with ";;", so ["a", "b"] gives "a;;b".
			if (!ltemp.isEmpty()) {

				String[] accept = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for (int i = 0; i < accept.length; i++) {
					if (i != 0) {
						this.acceptFrom = acceptFrom.concat(";;");
					}

					this.acceptFrom = this.acceptFrom.concat(accept[i].trim());

				}
			}

			ltemp = (List<String>) prop.get("dLMemSubmitPerms");
			if (!ltemp.isEmpty()) {
				String[] accept = (String[]) ltemp.toArray(new String[ltemp.size()]);

				// A ";;" joins the submit-permission entries to any entries already taken from
				// authOrig; with none there, no leading separator is added.
				if (this.acceptFrom.length() > 0) {
					this.acceptFrom = this.acceptFrom.concat(";;");
				}

				for (int i = 0; i < accept.length; i++) {

					this.acceptFrom = this.acceptFrom.concat(accept[i].trim());
					if (i != accept.length - 1) {
						this.acceptFrom = this.acceptFrom.concat(";;");
					}
				}
			}

			// Reject entries follow the same ";;" joining as the accept list, built from
			// unauthOrig and then dLMemRejectPerms.
			ltemp = (List<String>) prop.get("unauthOrig");
			if (!ltemp.isEmpty()) {
				String[] accept = (String[]) ltemp.toArray(new String[ltemp.size()]);

				for (int i = 0; i < accept.length; i++) {

					if (i != 0) {
						this.acceptExcept = this.acceptExcept.concat(";;");
					}

					this.acceptExcept = this.acceptExcept.concat(accept[i].trim());
				}
			}

			ltemp = (List<String>) prop.get("dLMemRejectPerms");
			if (!ltemp.isEmpty()) {
				String[] accept = (String[]) ltemp.toArray(new String[ltemp.size()]);

				if (this.acceptExcept.length() > 0) {
					this.acceptExcept = this.acceptExcept.concat(";;");
				}

				for (int i = 0; i < accept.length; i++) {

					this.acceptExcept = this.acceptExcept.concat(accept[i].trim());
					if (i != accept.length - 1) {
						this.acceptExcept = this.acceptExcept.concat(";;");
					}
				}
			}
			// Bit 2 must be tested before the empty strings are turned into null below, because
			// length() is called on them here.
			if (this.acceptFrom.length() == 0 && this.acceptExcept.length() == 0) {
				this.msgRestrictionsFlag |= 2;
			}

			// An empty accept list is stored as null; a non-empty one sets bit 4 of the
			// restriction flag.
			if (this.acceptFrom.length() == 0) {
				this.acceptFrom = null;
			} else {
				this.msgRestrictionsFlag |= 4;
			}
			if (this.acceptExcept.length() == 0) {
				this.acceptExcept = null;
			} else {
				this.msgRestrictionsFlag |= 8;
			}

			ltemp = (List<String>) prop.get("publicDelegates");
			// Delegates are trimmed and joined with a single ";", unlike the ";;" used for the
			// accept and reject lists.
			if (!ltemp.isEmpty()) {

				String[] dels = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for (int i = 0; i < dels.length; i++) {
					this.delegate = this.delegate.concat(dels[i].trim());

					if (i != dels.length - 1) {
						this.delegate = this.delegate.concat(";");
					}
				}
			}

			if (this.delegate.length() == 0) {
				this.delegate = null;
			}

			this.forwardTo = prop.getProperty("altRecipient");

			// altRecipient must be present, since equals is called on it; "-1" is stored as null.
			if (this.forwardTo.equals("-1")) {
				this.forwardTo = null;
			}

			String elcflag = prop.getProperty("msExchELCMailboxFlags");
			if (elcflag == null || elcflag.equals("-1")) {
				this.elcMailboxFlags = 0;
			} else {
				this.elcMailboxFlags = Integer.parseInt(elcflag);
			}
			String strVal = prop.getProperty("msExchELCExpirySuspensionStart");
			if (strVal != null && !strVal.equals("-1")) {
				Long fileTime = Long.parseLong(strVal.trim());
				Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
				this.retenHoldStart = new Timestamp(lVal.longValue());
			}
			strVal = prop.getProperty("msExchELCExpirySuspensionEnd");
			if (strVal != null && !strVal.equals("-1")) {
				Long fileTime = Long.parseLong(strVal.trim());
				Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
				this.retenHoldEnd = new Timestamp(lVal.longValue());
			}
			this.mailboxTemplateLink = prop.getProperty("msExchMailboxTemplateLink");
			if (mailboxTemplateLink == null)
				this.mailboxTemplateLink = "-1";
			setMbxPoliciesIncluded((ArrayList<String>) prop.get("msExchPoliciesIncluded"));

			// The proxyAddresses attribute must be a non-null list; its trimmed entries are joined
			// with ";".
			List<String> proxyaddrList = (List<String>) prop.get("proxyAddresses");

			if (!proxyaddrList.isEmpty()) {
				String[] proxy = (String[]) proxyaddrList.toArray(new String[proxyaddrList.size()]);
				for (int i = 0; i < proxy.length; i++) {
					if (proxyAddresses == null)
						proxyAddresses = "";
					proxyAddresses = proxyAddresses.concat(proxy[i].trim());
					if (i != proxy.length - 1) {
						proxyAddresses = proxyAddresses.concat(";");
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Sets the GUID and derives expirationDate from accountExpires. Zero, negative or
	 * Long.MAX_VALUE leave expirationDate null, and a non-numeric value is caught and printed,
	 * leaving the field as it was.
	 */
	public void setExpirationDate(Properties prop) {

		try {
			this.guid = prop.getProperty("objectGUID");

			EmpUtil.log(1, "Object Guid : " + this.guid);

			this.accountExpires = prop.getProperty("accountExpires");
			expirationTime = Long.parseLong(accountExpires);

			if (expirationTime > 0
					&& expirationTime != Long.parseLong("9223372036854775807")) {
				// TimeUtil converts the raw file-time value into milliseconds for java.util.Date.
				long javaTime = TimeUtil.getSystemTimeFromFileTime(expirationTime);
				

				Date date = new Date(javaTime);

				// The date is formatted with the configured pattern and parsed back by
				// Timestamp.valueOf, which accepts only the yyyy-mm-dd hh:mm:ss form, so the
				// pattern must produce that layout or valueOf throws into the catch.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TimeUtil.getDateTimePattern());
				expirationDate = Timestamp.valueOf(simpleDateFormat.format(date));

			} else {
				this.expirationDate = null;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public String getGuid() {
		return this.guid;
	}

	public String getSid() {
		return this.sid;
	}

	public String getAliasName() {
		return this.aliasName;
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	public void setCanonicalName(String canonicalName) {
		this.canonicalName = canonicalName;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * To get the DN of the mailbox
	 * 
	 * @return the distinguished name
	 */
	public String getDN() {
		return this.distinguishedName;
	}

	public String getMail() {
		return this.mail;
	}

	public String getUPN() {
		return this.uPN;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public String getSAMAccountName() {
		return this.samAccountName;
	}

	public String getLegacyExchDN() {
		return this.legacyExchDN;
	}

	public void setLegacyExchDN(String legacyExchDN) {
		// Upper-cases the value as the parsing methods do; a null argument throws.
		this.legacyExchDN = legacyExchDN.toUpperCase();
	}

	public String getDepartment() {
		return this.department;
	}

	public Long getDepartmentID() {
		return this.departmentID;
	}

	public void setDepartmentID(Long departmentID) {
		this.departmentID = departmentID;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public int getUserAccountControl() {
		return this.userAccountControl;
	}

	public String getPolicyLink() {
		return this.policyLink;
	}

	public Long getPolicyId() {
		return this.policyId;
	}

	public String getPrivateStoreDN() {
		return this.privateStoreDN;
	}

	public String getServerLegacyExchDN() {
		return this.serverLegacyExchDN;
	}

	public int getProtocolSettingsFlag() {
		return this.protocolSettingsFlag;
	}

	public int getMsgDelivSettingsFlag() {
		return this.msgDelivSettingsFlag;
	}

	public String getRecipientTypeDetails() {
		return this.recipientTypeDetails;
	}

	/**
	 * The size and quota getters map the stored -1 to null and return any other value boxed.
	 */
	public Integer getResSendingSize() {
		if (this.resSendingSize == -1) {
			return null;
		}

		return this.resSendingSize;
	}

	public Integer getResReceivingSize() {
		if (this.resReceivingSize == -1) {
			return null;
		}

		return this.resReceivingSize;
	}

	public Integer getResRecipientLimit() {
		if (this.resRecipientLimit == -1) {
			return null;
		}

		return this.resRecipientLimit;
	}

	public int getDefStorageQuotaFlag() {
		return this.defStorageQuotaFlag;
	}

	public Integer getStorageQuotaLimit() {
		if (this.storageQuotaLimit == -1) {
			return null;
		}

		return this.storageQuotaLimit;
	}

	public Integer getOverQuotaLimit() {
		if (this.overQuotaLimit == -1) {
			return null;
		}

		return this.overQuotaLimit;
	}

	public Integer getHardQuotaLimit() {
		if (this.hardQuotaLimit == -1) {
			return null;
		}

		return this.hardQuotaLimit;
	}

	public boolean getIsHidden() {
		return this.isHidden;
	}

	public int getIsAuditEnabled() {
		return isAuditEnabled;
	}

	public int getMsgRestrictionsFlag() {
		return this.msgRestrictionsFlag;
	}

	public String getAcceptFrom() {
		return this.acceptFrom;
	}

	public String getAcceptExcept() {
		return this.acceptExcept;
	}

	public String getDelegate() {
		return this.delegate;
	}

	public String getForwardTo() {
		return this.forwardTo;
	}

	public Date getExpirationDate() {
		return this.expirationDate;
	}

	public Long getOrgID() {
		return this.orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public Long getDomainID() {
		return this.domain_ID;
	}

	public void setDomainID(Long domainID) {
		this.domain_ID = domainID;
	}

	public Long getPrivateStoreID() {
		return this.privatestore_ID;
	}

	public void setPrivateStoreID(Long privateStoreID) {
		this.privatestore_ID = privateStoreID;
	}

	public Object getStorageID() {
		return this.storage_ID;
	}

	public void setStorageID(Object storageID) {
		this.storage_ID = storageID;
	}

	public Long getRegistrationID() {
		return this.registration_ID;
	}

	public void setRegistrationID(Long registrationID) {
		this.registration_ID = registrationID;
	}

	/*
	 * @return the dateTime
	 */
	public String getDateTime() {
		return this.dateTime;
	}

	/*
	 * @param dateTime the dateTime to set
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setMailboxID(Long mailbox_id) {
		this.mailbox_ID = mailbox_id;
	}

	/**
	 * @return the mailbox_ID
	 */
	public Long getMailboxID() {
		return this.mailbox_ID;
	}

	/**
	 * @param server_id
	 *            the serverid to set
	 */
	public void setServerID(Long server_id) {
		this.server_id = server_id;
	}

	/**
	 * @return the serverid
	 */
	public Long getServerID() {
		return this.server_id;
	}

	/**
	 * @param admin_id
	 *            the admin_id to set
	 */

	public void setAdminID(Long admin_id) {
		this.admin_id = admin_id;
	}

	/**
	 * @return the admin_id
	 */
	public Long getAdminID() {
		return this.admin_id;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public Integer getDeleted() {
		return this.deleted;
	}

	public void setManaged(Integer managed) {
		this.managedStatus = managed;
	}

	public Integer getManaged() {
		return this.managedStatus;
	}

	public void setUniqueValue(String value) {
		this.uniqueValue = value;
	}

	public String getUniqueValue() {
		return this.uniqueValue;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setLastMailSentOn(String last_mail_sent_On) {
		this.last_Mail_sent_On = last_mail_sent_On;
	}

	public String getLastMailsentOn() {
		return this.last_Mail_sent_On;
	}

	public void setMailboxLastLogonUser(String mailboxLastLogonUser) {
		this.mailboxLastLogonUser = mailboxLastLogonUser;
	}

	public void setMailboxLastLogonTime(String mailboxLastLogonTime) {
		this.mailboxLastLogonTime = mailboxLastLogonTime;
	}

	public String getMailboxLastLogonUser() {
		return this.mailboxLastLogonUser;
	}

	public String getMailboxLastLogonTime() {

		return this.mailboxLastLogonTime;
	}

	public String getmapiMailboxLegacyExchangeDN() {

		return this.mapiMailboxLegacyExchangeDN;
	}

	public void setmapiMailboxLegacyExchangeDN(String mapiMailboxLegacyExchangeDN) {
		this.mapiMailboxLegacyExchangeDN = mapiMailboxLegacyExchangeDN;
	}

	public String getmapiUNC() {

		return this.mapiUNC;
	}

	public void setmapiUNC(String mapiUNC) {
		this.mapiUNC = mapiUNC;
	}

	public void setMailboxCreationTime(Object mailboxCreationTime) {
		this.mailboxCreationTime = mailboxCreationTime;
	}

	public Object getMailboxCreationTime() {
		return this.mailboxCreationTime;
	}

	/**
	 * Writes this mailbox into caches chosen by cacheName; unknown names do nothing. Each branch
	 * reads a Hashtable from CacheManager, changes it and stores it back with updateCache. The
	 * GUID, legacy DN, mailbox id and, where used, org id and managed status must all be set,
	 * because they are dereferenced without checks.
	 */
	@Override
	public void updateCache(String cacheName) {

		CacheManager cm = CacheManager.getInstance();

		if (cacheName.equals("MailboxGUIDCache")) {

			Hashtable mailboxGUIDCache = (Hashtable) cm.getCache(cacheName);
			Hashtable ht = new Hashtable();
			ht.put("MAILBOX_ID", this.getMailboxID());

			// The GUID key is lower-cased, so lookups must lower-case their GUID as well.
			mailboxGUIDCache.put(this.getGuid().toLowerCase(), ht);
			cm.updateCache(cacheName, mailboxGUIDCache);

			// ===================================================================
			// legacy DN cache is keyed by the lower-cased legacy DN and the org id
			Hashtable mailboxLegacyDNCache = (Hashtable) cm.getCache("MailboxLegacyDNCache");
			// The key is the lower-cased legacy DN, "|**|" and the org id; for example
			// "/O=ORG/CN=X" with org 7 gives "/o=org/cn=x|**|7".
			Hashtable cachedLegacyExchDN = (Hashtable) mailboxLegacyDNCache.get(this.getLegacyExchDN().toLowerCase()
					+ "|**|" + this.getOrgID().toString());
			// An existing entry is kept as it is, so values added later, such as LAST_LOGON_USER,
			// are not wiped by a repeat GUID update.
			if (cachedLegacyExchDN == null) {
				Hashtable ht_MailboxLegacyDNCache = new Hashtable();

				ht_MailboxLegacyDNCache.put("MAILBOX_ID", this.getMailboxID());
				ht_MailboxLegacyDNCache.put("MAILBOX_DISPLAY_NAME", this.getDisplayName());
				ht_MailboxLegacyDNCache.put("MAILBOX_EMAIL", this.getMail());

				mailboxLegacyDNCache.put(
						this.getLegacyExchDN().toLowerCase() + "|**|" + this.getOrgID().toString(),
						ht_MailboxLegacyDNCache);
			}

			cm.updateCache("MailboxLegacyDNCache", mailboxLegacyDNCache);
			// ===================================================================

			Hashtable mailboxInputCache = (Hashtable) cm.getCache("MailboxInputCache");
			Hashtable guidDetails = (Hashtable) mailboxInputCache.get(this.getMailboxID().toString());

			if (guidDetails == null) {
				guidDetails = new Hashtable();
			}

			// Any managed status other than 0 is cached as true; a null status would throw while
			// unboxing.
			Boolean bool = (this.managedStatus != 0);

			guidDetails.put("MANAGED", bool);
			mailboxInputCache.put(this.getMailboxID().toString(), guidDetails);

			cm.updateCache("MailboxInputCache", mailboxInputCache);

		} else if (cacheName.equals("MailboxLegacyDNCache")) {

			// Runs only when a last-logon user is set, and it only updates an entry that already
			// exists; it never creates one.
			if (this.getMailboxLastLogonUser() != null) {
				Hashtable mailboxLegacyDNCache = (Hashtable) cm.getCache(cacheName);
				Hashtable cachedLegacyExchDN = (Hashtable) mailboxLegacyDNCache.get(this.getLegacyExchDN()
						.toLowerCase() + "|**|" + this.getOrgID().toString());

				if (cachedLegacyExchDN != null) {
					cachedLegacyExchDN.put("LAST_LOGON_USER", this.getMailboxLastLogonUser());
					mailboxLegacyDNCache.put(this.getLegacyExchDN().toLowerCase() + "|**|"
							+ this.getOrgID().toString(), cachedLegacyExchDN);
				}

				cm.updateCache(cacheName, mailboxLegacyDNCache);
			}

		} else if (cacheName.equals("o365MailboxGUIDCache")) {

			Hashtable mailboxGUIDCache = (Hashtable) cm.getCache(cacheName);
			Hashtable ht = new Hashtable();
			ht.put("O365MAILBOX_ID", this.getMailboxID());

			mailboxGUIDCache.put(this.getGuid().toLowerCase(), ht);
			cm.updateCache(cacheName, mailboxGUIDCache);

			// ===================================================================
			Hashtable mailboxLegacyDNCache = (Hashtable) cm.getCache("o365MailboxLegacyDNCache");
			Hashtable dnTable = new Hashtable();

			dnTable.put("O365MAILBOX_ID", this.getMailboxID());

			// Unlike the on-premises branch, this key is just the lower-cased legacy DN with no
			// org id, and it is replaced on every call.
			mailboxLegacyDNCache.put(this.getLegacyExchDN().toLowerCase(), dnTable);
			cm.updateCache("o365MailboxLegacyDNCache", mailboxLegacyDNCache);

			Hashtable mailboxManagedCache = (Hashtable) cm.getCache("o365MailboxManagedCache");
			Hashtable managedDetails = (Hashtable) mailboxManagedCache.get(this.getMailboxID().toString());

			if (managedDetails == null) {
				managedDetails = new Hashtable();
			}

			Boolean bool = (this.managedStatus != 0);

			managedDetails.put("MANAGED", bool);
			mailboxManagedCache.put(this.getMailboxID().toString(), managedDetails);

			cm.updateCache("o365MailboxManagedCache", mailboxManagedCache);

		}

	}

	public void setMailboxTemplateLink(String mailboxTemplateLink) {
		this.mailboxTemplateLink = mailboxTemplateLink;
	}

	public String getMailboxTemplateLink() {
		return mailboxTemplateLink;
	}

	/**
	 * Returns a new array holding the GUIDs in the order they were first added.
	 */
	public String[] getMbxPoliciesIncluded() {
		if (mbxPoliciesIncluded != null)
			return (String[]) mbxPoliciesIncluded.toArray(new String[mbxPoliciesIncluded.size()]);
		else
			return null;
	}

	/**
	 * Adds the GUIDs from every non-null entry after formatGUID has normalised them, skipping any
	 * already held; it never clears earlier values, so repeated calls merge.
	 */
	public void setMbxPoliciesIncluded(ArrayList<String> mbxPolicies) {
		for (int i = 0; i < mbxPolicies.size(); i++) {

			String guidStr = (String) mbxPolicies.get(i);
			if (guidStr != null) {
				String[] formatedGuids = formatGUID(guidStr);
				for (int j = 0; j < formatedGuids.length; j++) {
					if (!this.mbxPoliciesIncluded.contains(formatedGuids[j])) {
						this.mbxPoliciesIncluded.add(formatedGuids[j]);
					}
				}
			}

		}
	}

	/**
	 * Adds a brace only where one is missing: "abc" becomes "{abc}", "{abc" becomes "{abc}", and
	 * "{abc}" is unchanged.
	 */
	public String appendBraces(String s) {

		if (!s.startsWith("{")) {
			s = "{" + s;
		}
		if (!s.endsWith("}")) {
			s = s.concat("}");
		}

		return s;

	}

	/**
	 * Upper-cases and braces the whole string, then splits on commas and braces each part.
	 * Example: "a1,b2" becomes "{A1,B2}", splits to "{A1" and "B2}", and ends as "{A1}" and
	 * "{B2}".
	 */
	public String[] formatGUID(String guidStr) {
		String[] retVal = null;
		guidStr = guidStr.toUpperCase();
		guidStr = appendBraces(guidStr);

		// Bracing before the split gives only the first and last parts their outer braces, which
		// is why the loop below braces every part again.
		if (guidStr.contains(",")) {
			retVal = guidStr.split(",");
			for (int i = 0; i < retVal.length; i++) {
				if (!retVal[i].startsWith("{")) {
					retVal[i] = "{" + retVal[i];
				}
				if (!retVal[i].endsWith("}")) {
					retVal[i] = retVal[i].concat("}");
				}
			}

		} else {
			retVal = new String[1];
			retVal[0] = guidStr;
		}

		return retVal;
	}

	public void setELCMailboxFlags(Integer elcMailboxFlags) {
		this.elcMailboxFlags = elcMailboxFlags;
	}

	public Integer getELCMailboxFlags() {
		return elcMailboxFlags;
	}

	public void setRetentionHoldStartTime(Timestamp retenHoldStart) {
		this.retenHoldStart = retenHoldStart;
	}

	public Timestamp getRetentionHoldStartTime() {
		return retenHoldStart;
	}

	public void setRetentionHoldEndTime(Timestamp retenHoldEnd) {
		this.retenHoldEnd = retenHoldEnd;
	}

	public Timestamp getRetentionHoldEndTime() {
		return retenHoldEnd;
	}

	public void setArchGuid(String archGuid) {
		this.archGuid = archGuid;
	}

	public String getArchGuid() {
		return this.archGuid;
	}

	public String getArchDisableGuid() {
		return this.archDisableGuid;
	}

	public void setArchDisableGuid(String archDisableGuid) {
		this.archDisableGuid = archDisableGuid;
	}

	public void setArchDatabase(String archDatabase) {
		this.archDatabase = archDatabase;
	}

	public String getArchDatabase() {
		return this.archDatabase;
	}

	public void setArchDomainName(String archDomainName) {
		this.archDomainName = archDomainName;
	}

	public String getArchDomainName() {
		return this.archDomainName;
	}

	public void setArchQuota(Long archQuota) {
		this.archQuota = archQuota;
	}

	public Long getArchQuota() {
		return this.archQuota;
	}

	public void setArchWarnQuota(Long archWarnQuota) {
		this.archWarnQuota = archWarnQuota;
	}

	public Long getArchWarnQuota() {
		return this.archWarnQuota;
	}

	public String getArchName() {
		return this.archName;
	}
	
	public String getArchState() {
		return this.archState;
	}
	
	public void setArchState(String state) {
		this.archState = state;
	}
	
	public Long getArchSize() {
		return this.archSize;
	}
	
	public void setArchSize(Long size) {
		this.archSize = size;
	}

	public String getOrphDBName() {
		return this.databaseName;
	}

	public void setOrphDBName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getOrphDisDate() {
		return this.disconnectDate;
	}

	public void setOrphDisDate(String disconnectDate) {
		this.disconnectDate = disconnectDate;
	}

	public String getOrphDisReason() {
		return this.disconnectReason;
	}

	public void setOrphDisReason(String disconnectReason) {
		this.disconnectReason = disconnectReason;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setOrphItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public String getOrphSize() {
		return this.totalItemSize;
	}

	public void setOrphSize(String totalItemSize) {
		this.totalItemSize = totalItemSize;
	}

	public String getproxyAddresses() {

		return this.proxyAddresses;
	}

	public void setLastMailReceivedOn(String last_mail_Received_On) {
		this.last_Mail_Received_On = last_mail_Received_On;
	}

	public String getLastMailReceivedOn() {
		return this.last_Mail_Received_On;
	}

}
