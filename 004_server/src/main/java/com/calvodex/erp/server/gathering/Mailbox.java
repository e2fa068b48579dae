/*
 * Turns one directory object's attributes into a mailbox record and pushes that record's
 * identifiers into shared lookup caches. The attributes arrive as a Properties map in which each
 * attribute name maps to an ArrayList of string values. The constructor fills a basic set of
 * fields, or only custom LDAP values when custom gathering is requested. setProperties fills a
 * wider set, including archive fields, proxy addresses and the packed protocol, delivery, quota
 * and restriction flags, while setExpirationDate reads a differently shaped map holding plain
 * strings. A missing attribute becomes "-1" or null, and any exception is printed and swallowed,
 * so a failed parse leaves the later fields at their earlier values.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Mailbox record for one directory entry. Its identity, address-book, policy, archive and
 * orphan-mailbox fields are read from directory attributes, and it holds database ids set from
 * outside, which updateCache needs before it can publish the record to CacheManager.
 */
public class Mailbox implements ADObject {

    /**
     * Stored wrapped in braces by the constructor and setProperties, so a missing objectGUID
     * becomes "{-1}". setExpirationDate stores it unwrapped.
     */
    protected String guid;
    protected String exchGuid;
    /**
     * Read only by the constructor; any value other than null or exactly "false" switches it to
     * custom-attribute mode. setProperties overwrites it with "false".
     */
    protected String customGathering;
    private String sid;
    protected String aliasName;
    private String canonicalName;
    protected String distinguishedName;
    protected String mail;
    protected String uPN;
    protected String displayName;
    protected String firstName;
    protected String lastName;
    protected String initials;
    protected String city;
    protected String title;
    protected String company;
    protected String telephoneNumber;
    protected String mobile;
    protected String homePhone;
    protected String faxNumber;
    protected String pagerNumber;
    protected String streetAddress;
    protected String state;
    protected String country;
    protected String postalCode;
    protected String office;
    private String samAccountName;
    protected String legacyExchDN;
    private String department;
    protected String domainName;
    private String privateStoreDN;
    private String serverLegacyExchDN;
    private String accountExpires;
    /**
     * After the constructor this holds the policy name returned by MbxPolicyHandler.getPolicyName,
     * not the raw link attribute.
     */
    private String policyLink;
    private Date expirationDate;
    private Long policyId;
    /**
     * Raw accountExpires number, kept after setExpirationDate parses it; only expirationDate is
     * exposed.
     */
    private long expirationTime;
    private int userAccountControl;
    /**
     * Bit set that starts at 31 (bits 1, 2, 4, 8 and 16 all on), from which setProperties clears
     * one bit per disabled protocol.
     */
    private int protocolSettingsFlag;
    /**
     * Bits 1, 2 and 4 are set when the send size, receive size or recipient limit attribute is
     * absent.
     */
    private int msgDelivSettingsFlag;
    private int resSendingSize;
    private int resReceivingSize;
    private int resRecipientLimit;
    /**
     * Bit 1 is set only when mDBUseDefaults parses to exactly 1.
     */
    private int defStorageQuotaFlag;
    private int storageQuotaLimit;
    private int overQuotaLimit;
    private int hardQuotaLimit;
    protected boolean isHidden;
    /**
     * Bits: 1 for authenticated senders only, 2 for no accept or reject lists, 4 for a non-empty
     * accept list, 8 for a non-empty reject list.
     */
    private int msgRestrictionsFlag;
    /**
     * Starts as an empty string so concat works during setProperties, which turns it to null when
     * nothing was collected; acceptExcept follows the same rule.
     */
    private String acceptFrom = new String();
    private String acceptExcept = new String();
    /**
     * Joined with ";" during setProperties and set to null when empty; sendAs follows the same
     * rule.
     */
    private String delegate = new String();
    private String sendAs = new String();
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
     * The constructor sets this to 1. updateCache unboxes it, so it must be non-null before a GUID
     * cache refresh, and any non-zero value caches MANAGED as true.
     */
    protected Integer managedStatus;
    protected String recipientTypeDetails;
    private int isAuditEnabled;
    private Integer elcMailboxFlags;
    private String mailboxTemplateLink = new String();
    /**
     * Each call to the constructor or to setProperties appends one entry, either the first
     * msExchPoliciesIncluded value or "-1". setMbxPoliciesIncluded appends further unique
     * formatted GUIDs.
     */
    private ArrayList<String> mbxPoliciesIncluded = new ArrayList<String>();
    /**
     * Filled only in custom-gathering mode; otherwise it stays an empty map.
     */
    private Map<String, Object> customLdapValues = new HashMap<String, Object>();
    /**
     * Stays null unless the suspension-start attribute is present and not "-1"; retenHoldEnd
     * follows the same rule for the end attribute.
     */
    private Timestamp retenHoldStart = null;
    private Timestamp retenHoldEnd = null;


    /*-------- Below variables are declared for Archive Mailbox -------------*/
    protected String archGuid;
    private String archDisableGuid;
    private String archDatabase;
    protected Long archQuota;
    protected Long archWarnQuota;
    private String archDomainName;
    /**
     * Null until setProperties finds msExchArchiveName. Values are then appended to whatever it
     * already holds, because it is not cleared first.
     */
    protected String archName = null;
    protected String archState;
    protected Long archSize;

    /*--------- Below variables are declared for Orphan Mailbox -------------*/
    private String databaseName;
    private String disconnectDate;
    private String disconnectReason;
    protected int itemCount;
    private String legacyDN;
    protected String totalItemSize;
    /**
     * Null until setProperties finds proxyAddresses, then every value is joined with ";;;".
     */
    private String proxyAddresses = null;
    private String name = null;

    /**
     * Leaves every field at its declared default; the record can then be filled through
     * setProperties, setExpirationDate or the setters.
     */
    public Mailbox() {

    }

    /**
     * True only when the attribute maps to a non-empty list whose first element is non-null. A
     * value that is not an ArrayList throws ClassCastException, which the callers' catch blocks
     * absorb.
     */
    private boolean isValuePresent(final Properties value, final String columnName) {
        if (value.get(columnName) != null && ((ArrayList) value.get(columnName)).size() != 0 && (((ArrayList) value.get(columnName)).get(0) != null)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Fills identity fields first, then either custom LDAP values or the standard attributes,
     * depending on customGathering. Any exception is printed, and every field after the failing
     * line keeps its default.
     */
    public Mailbox(final Properties prop) {
        try {

            // Only the first list element is used for single-valued attributes; this pattern
            // repeats for every field below.
            this.guid = (isValuePresent(prop, "objectGUID")) ? (String)((ArrayList)prop.get("objectGUID")).get(0) : "-1";
            this.guid = "{" + this.guid + "}";

            // The mailbox GUID is passed through CommonUtil.convertHexToGUID, while objectGUID is
            // used as given.
            this.exchGuid = (isValuePresent(prop, "msExchMailboxGuid")) ? CommonUtil.convertHexToGUID((String)((ArrayList)prop.get("msExchMailboxGuid")).get(0)) : "-1";

            // getProperty returns null when the stored value is not a String, so customGathering
            // must be a plain string rather than a list to take effect.
            this.customGathering = prop.getProperty("customGathering");

            // The comparison is case-sensitive, so "False" selects custom mode just as "true"
            // does.
            if (this.customGathering != null && !this.customGathering.equals("false")) {
                String objectClass = "Mailbox(msExchSystemMailbox)";
                // The custom attribute list is looked up under a fixed object-class key, then its
                // values are copied out of the same Properties map.
                ArrayList<String> customLdapList = CustomAttributeUtil.getCustomLdapList(objectClass);
                this.customLdapValues = CustomAttributeUtil.fillCustomValues(customLdapList, prop);
            }
            else {
                // Identity fields default to "-1" when missing, while personal and address fields
                // below default to null.
                this.sid = (isValuePresent(prop, "objectSid")) ? (String)((ArrayList)prop.get("objectSid")).get(0) : "-1";

                this.aliasName = (isValuePresent(prop, "mailNickname")) ? (String)((ArrayList)prop.get("mailNickname")).get(0) : "-1";

                this.canonicalName = (isValuePresent(prop, "canonicalName")) ? (String)((ArrayList)prop.get("canonicalName")).get(0) : "-1";
                // Falls back to deriving the canonical name from distinguishedName. If that
                // attribute is also missing, prop.get returns null, the cast value throws
                // NullPointerException, and the catch abandons the rest of the constructor.
                if (this.canonicalName.equals("-1")) {
                    this.canonicalName = StringUtil.getCanonicalName((String)((ArrayList)prop.get("distinguishedName")).get(0));
                }

                this.mail = (isValuePresent(prop, "mail")) ? (String)((ArrayList)prop.get("mail")).get(0) : "-1";

                this.uPN = (isValuePresent(prop, "userPrincipalName")) ? (String)((ArrayList)prop.get("userPrincipalName")).get(0) : "-1";

                this.displayName = (isValuePresent(prop, "displayName")) ? (String)((ArrayList)prop.get("displayName")).get(0) : "-1";

                this.firstName = (isValuePresent(prop, "givenName")) ? (String)((ArrayList)prop.get("givenName")).get(0) : null;

                this.lastName = (isValuePresent(prop, "sn")) ? (String)((ArrayList)prop.get("sn")).get(0) : null;

                this.initials = (isValuePresent(prop, "initials")) ? (String)((ArrayList)prop.get("initials")).get(0) : null;

                this.city = (isValuePresent(prop, "l")) ? (String)((ArrayList)prop.get("l")).get(0) : null;

                this.title = (isValuePresent(prop, "title")) ? (String)((ArrayList)prop.get("title")).get(0) : null;

                this.company = (isValuePresent(prop, "company")) ? (String)((ArrayList)prop.get("company")).get(0) : null;

                this.mobile = (isValuePresent(prop, "mobile")) ? (String)((ArrayList)prop.get("mobile")).get(0) : null;

                this.telephoneNumber = (isValuePresent(prop, "telephoneNumber")) ? (String)((ArrayList)prop.get("telephoneNumber")).get(0) : null;

                this.homePhone = (isValuePresent(prop, "homePhone")) ? (String)((ArrayList)prop.get("homePhone")).get(0) : null;

                this.faxNumber = (isValuePresent(prop, "facsimileTelephoneNumber")) ? (String)((ArrayList)prop.get("facsimileTelephoneNumber")).get(0) : null;

                this.pagerNumber = (isValuePresent(prop, "pager")) ? (String)((ArrayList)prop.get("pager")).get(0) : null;

                this.streetAddress = (isValuePresent(prop, "StreetAddress")) ? (String)((ArrayList)prop.get("StreetAddress")).get(0) : null;

                this.state = (isValuePresent(prop, "st")) ? (String)((ArrayList)prop.get("st")).get(0) : null;

                this.country = (isValuePresent(prop, "co")) ? (String)((ArrayList)prop.get("co")).get(0) : null;

                this.postalCode = (isValuePresent(prop, "postalCode")) ? (String)((ArrayList)prop.get("postalCode")).get(0) : null;

                this.office = (isValuePresent(prop, "physicalDeliveryOfficeName")) ? (String)((ArrayList)prop.get("physicalDeliveryOfficeName")).get(0) : null;

                this.samAccountName = (isValuePresent(prop, "sAMAccountName")) ? (String)((ArrayList)prop.get("sAMAccountName")).get(0) : "-1";

                this.name = (isValuePresent(prop, "name")) ? (String)((ArrayList)prop.get("name")).get(0) : "-1";

                // Upper-cases the DN so cache keys built from it are stable. A missing attribute
                // becomes "-1", and upper-casing leaves that unchanged.
                this.legacyExchDN = (isValuePresent(prop, "legacyExchangeDN")) ? (String)((ArrayList)prop.get("legacyExchangeDN")).get(0) : "-1";
                if (this.legacyExchDN != null) {
                    this.legacyExchDN = this.legacyExchDN.toUpperCase();
                }

                this.department = (isValuePresent(prop, "department")) ? (String)((ArrayList)prop.get("department")).get(0) : "-1";

                this.distinguishedName = (isValuePresent(prop, "distinguishedName")) ? (String)((ArrayList)prop.get("distinguishedName")).get(0) : null;

                // The policy is resolved in two steps: link to id through MbxPolicyHandler, with
                // the default id when the link is absent; then id back to a name, which replaces
                // policyLink.
                this.policyLink = (isValuePresent(prop, "msExchMobileMailboxPolicyLink")) ? (String)((ArrayList)prop.get("msExchMobileMailboxPolicyLink")).get(0) : "-1";

                if (this.policyLink != null && !this.policyLink.equals("-1")) {
                    this.policyId = MbxPolicyHandler.getPolicyId(this.policyLink);
                }
                else {
                    this.policyId = MbxPolicyHandler.getDefaultId();
                }

                this.policyLink = MbxPolicyHandler.getPolicyName(this.policyId);

                // domainName is the suffix starting at the first "DC=". For
                // "CN=a,OU=b,DC=corp,DC=local" it is "DC=corp,DC=local". With no "DC=" the index
                // is -1 and substring throws; with no distinguishedName indexOf throws
                // NullPointerException.
                int index = this.distinguishedName.indexOf("DC=");
                this.domainName = this.distinguishedName.substring(index);

                this.privateStoreDN = (isValuePresent(prop, "homeMDB")) ? (String)((ArrayList)prop.get("homeMDB")).get(0) : null;

                this.serverLegacyExchDN = (isValuePresent(prop, "msExchHomeServerName")) ? (String)((ArrayList)prop.get("msExchHomeServerName")).get(0) : null;

                // Integer.parseInt throws on a non-numeric value, which stops the remaining fields
                // from being read.
                this.userAccountControl = (isValuePresent(prop, "userAccountControl")) ? Integer.parseInt((String)((ArrayList)prop.get("userAccountControl")).get(0)) : -1;

                // Mailboxes built here are always marked managed; setProperties leaves
                // managedStatus untouched.
                this.managedStatus = 1;

                // The "-1" default is assigned again by the next line's ternary when the attribute
                // is absent.
                this.recipientTypeDetails = "-1";
                this.recipientTypeDetails = (isValuePresent(prop, "msExchRecipientTypeDetails")) ? (String)((ArrayList)prop.get("msExchRecipientTypeDetails")).get(0) : "-1";

                // A missing ELC flag attribute becomes 0 rather than "-1".
                this.elcMailboxFlags = (isValuePresent(prop, "msExchELCMailboxFlags")) ? Integer.parseInt((String)((ArrayList)prop.get("msExchELCMailboxFlags")).get(0)) : 0;

                // The retention-hold start is converted with TimeUtil.getSystemTimeFromLong after
                // trimming. A non-numeric value throws NumberFormatException into the catch.
                String strVal = (isValuePresent(prop, "msExchELCExpirySuspensionStart")) ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionStart")).get(0) : "-1";
                if (strVal != null && !strVal.equals("-1")) {
                    Long fileTime = Long.parseLong(strVal.trim());
                    Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
                    this.retenHoldStart = new Timestamp(lVal);
                }

                strVal = (isValuePresent(prop, "msExchELCExpirySuspensionEnd")) ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionEnd")).get(0) : "-1";
                if (strVal != null && !strVal.equals("-1")) {
                    Long fileTime = Long.parseLong(strVal.trim());
                    Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
                    this.retenHoldEnd = new Timestamp(lVal);
                }

                // Only the first msExchPoliciesIncluded value is kept, and "-1" is stored when the
                // attribute is absent.
                this.mbxPoliciesIncluded.add((isValuePresent(prop, "msExchPoliciesIncluded")) ? (String)((ArrayList)prop.get("msExchPoliciesIncluded")).get(0) : "-1");

            }
        }
        catch (Exception e) {
            // Exceptions are not rethrown, so callers receive a partly filled object and get no
            // signal of the failure.
            e.printStackTrace();
        }
    }

    /**
     * Fuller attribute load than the constructor. It fills identity, address, archive, protocol,
     * delivery, quota, visibility, audit, restriction, delegate, send-as, retention and
     * proxy-address fields in that order, and a parse failure at any step leaves the later fields
     * untouched.
     */
    public void setProperties(final Properties prop) {
        try {
                // Same brace wrapping as the constructor, and the result is logged.
                this.guid = (isValuePresent(prop, "objectGUID")) ? (String)((ArrayList)prop.get("objectGUID")).get(0) : "-1";
                this.guid = "{"+this.guid+"}";
                EmpUtil.log(1,"Object Guid : "+this.guid);

                // customGathering is set to "false" here, so the standard-attribute branch below
                // always runs for this method.
                this.customGathering = "false";
                if (this.customGathering.equalsIgnoreCase("false")) {
                    // Separator expected between a protocol name and its state inside
                    // protocolSettings values.
                    String special = "§";
                    this.sid = (isValuePresent(prop, "objectSid")) ? (String)((ArrayList)prop.get("objectSid")).get(0) : "-1";
                                                 
                    // Unlike the constructor, a missing home server defaults to "-1" here rather
                    // than null.
                    this.serverLegacyExchDN = (isValuePresent(prop, "msExchHomeServerName")) ? (String)((ArrayList)prop.get("msExchHomeServerName")).get(0) : "-1";

                    this.aliasName = (isValuePresent(prop, "mailNickname")) ? (String)((ArrayList)prop.get("mailNickname")).get(0) : "-1";

                    this.canonicalName = (isValuePresent(prop, "canonicalName")) ? (String)((ArrayList)prop.get("canonicalName")).get(0) : "-1";
                    if (this.canonicalName.equals("-1")) {
                        this.canonicalName = StringUtil.getCanonicalName((String)((ArrayList)prop.get("distinguishedName")).get(0));
                    }

                    this.mail = (isValuePresent(prop, "mail")) ? (String)((ArrayList)prop.get("mail")).get(0) : "-1";

                    this.uPN = (isValuePresent(prop, "userPrincipalName")) ? (String)((ArrayList)prop.get("userPrincipalName")).get(0) : "-1";

                    this.displayName = (isValuePresent(prop, "displayName")) ? (String)((ArrayList)prop.get("displayName")).get(0) : "-1";

                    this.firstName = (isValuePresent(prop, "givenName")) ? (String)((ArrayList)prop.get("givenName")).get(0) : null;

                    this.lastName = (isValuePresent(prop, "sn")) ? (String)((ArrayList)prop.get("sn")).get(0) : null;

                    this.initials = (isValuePresent(prop, "initials")) ? (String)((ArrayList)prop.get("initials")).get(0) : null;

                    this.city = (isValuePresent(prop, "l")) ? (String)((ArrayList)prop.get("l")).get(0) : null;

                    this.title = (isValuePresent(prop, "title")) ? (String)((ArrayList)prop.get("title")).get(0) : null;

                    this.company = (isValuePresent(prop, "company")) ? (String)((ArrayList)prop.get("company")).get(0) : null;

                    this.mobile = (isValuePresent(prop, "mobile")) ? (String)((ArrayList)prop.get("mobile")).get(0) : null;

                    this.telephoneNumber = (isValuePresent(prop, "telephoneNumber")) ? (String)((ArrayList)prop.get("telephoneNumber")).get(0) : null;

                    this.homePhone = (isValuePresent(prop, "homePhone")) ? (String)((ArrayList)prop.get("homePhone")).get(0) : null;

                    this.faxNumber = (isValuePresent(prop, "facsimileTelephoneNumber")) ? (String)((ArrayList)prop.get("facsimileTelephoneNumber")).get(0) : null;

                    this.pagerNumber = (isValuePresent(prop, "pager")) ? (String)((ArrayList)prop.get("pager")).get(0) : null;

                    this.streetAddress = (isValuePresent(prop, "StreetAddress")) ? (String)((ArrayList)prop.get("StreetAddress")).get(0) : null;

                    this.state = (isValuePresent(prop, "st")) ? (String)((ArrayList)prop.get("st")).get(0) : null;

                    this.country = (isValuePresent(prop, "co")) ? (String)((ArrayList)prop.get("co")).get(0) : null;

                    this.postalCode = (isValuePresent(prop, "postalCode")) ? (String)((ArrayList)prop.get("postalCode")).get(0) : null;

                    this.office = (isValuePresent(prop, "physicalDeliveryOfficeName")) ? (String)((ArrayList)prop.get("physicalDeliveryOfficeName")).get(0) : null;

                    this.samAccountName = (isValuePresent(prop, "sAMAccountName")) ? (String)((ArrayList)prop.get("sAMAccountName")).get(0) : "-1";

                    this.name = (isValuePresent(prop, "name")) ? (String)((ArrayList)prop.get("name")).get(0) : "-1";

                    this.legacyExchDN = (isValuePresent(prop, "legacyExchangeDN")) ? (String)((ArrayList)prop.get("legacyExchangeDN")).get(0) : "-1";
                    if (this.legacyExchDN != null) {
                        this.legacyExchDN = this.legacyExchDN.toUpperCase();
                    }

                    // Unlike the constructor, a missing department defaults to null here rather
                    // than "-1".
                    this.department = (isValuePresent(prop, "department")) ? (String)((ArrayList)prop.get("department")).get(0) : null;

                    this.distinguishedName = (isValuePresent(prop, "distinguishedName")) ? (String)((ArrayList)prop.get("distinguishedName")).get(0) : null;

                    // Same "DC=" suffix rule as the constructor, with the same exceptions for a
                    // missing distinguishedName or a DN without "DC=".
                    int index = this.distinguishedName.indexOf("DC=");
                    this.domainName = this.distinguishedName.substring(index);

                    this.privateStoreDN = (isValuePresent(prop, "homeMDB")) ? (String)((ArrayList)prop.get("homeMDB")).get(0) : null;

                    this.userAccountControl = (isValuePresent(prop, "userAccountControl")) ? Integer.parseInt((String)((ArrayList)prop.get("userAccountControl")).get(0)) : -1;

                    // Archive identifiers and links default to "-1" when absent.
                    this.archGuid = (isValuePresent(prop, "msExchArchiveGUID")) ? (String)((ArrayList)prop.get("msExchArchiveGUID")).get(0) : "-1";

                    this.archDisableGuid = (isValuePresent(prop, "msExchDisabledArchiveGUID")) ? (String)((ArrayList)prop.get("msExchDisabledArchiveGUID")).get(0) : "-1";

                    this.archDatabase = (isValuePresent(prop, "msExchArchiveDatabaseLink")) ? (String)((ArrayList)prop.get("msExchArchiveDatabaseLink")).get(0) : "-1";

                    this.archDomainName = (isValuePresent(prop, "msExchArchiveAddress")) ? (String)((ArrayList)prop.get("msExchArchiveAddress")).get(0) : "-1";

                    // Archive quotas are parsed as long, so large values fit; a missing quota
                    // becomes -1L.
                    this.archQuota = (isValuePresent(prop, "msExchArchiveQuota")) ? Long.parseLong((String)((ArrayList)prop.get("msExchArchiveQuota")).get(0)) : -1L;

                    this.archWarnQuota = (isValuePresent(prop, "msExchArchiveWarnQuota")) ? Long.parseLong((String)((ArrayList)prop.get("msExchArchiveWarnQuota")).get(0)) : -1L;

                    // Joins every trimmed archive name with ";", so ["Arch ", "Old"] becomes
                    // "Arch;Old".
                    boolean isPresent = isValuePresent(prop, "msExchArchiveName");
                    if (isPresent) {
                        final List<String> archiveName = (ArrayList)prop.get("msExchArchiveName");
                        if (!archiveName.isEmpty()) {
                            final String[] accept = archiveName.toArray(new String[archiveName.size()]);
                            for (int i = 0; i < accept.length; ++i) {
                                if (this.archName == null) {
                                    this.archName = "";
                                }
                                this.archName = this.archName.concat(accept[i].trim());
                                if (i != accept.length - 1) {
                                    this.archName = this.archName.concat(";");
                                }
                            }
                        }
                    }                  

                    // An entry containing "HTTP§0" or "OWA§0" counts as an OWA disable. Other
                    // entries are checked for POP3 or IMAP4 disables.
                    final String httpDisable = new String("HTTP" + special + "0");
                    final String owaDisable = new String("OWA" + special + "0");
                    this.protocolSettingsFlag = 31;
                    isPresent = isValuePresent(prop, "protocolSettings");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("protocolSettings");
                        EmpUtil.log(1,"Values Present in Attribute : "+ltemp);
                        // Resets to all five bits before scanning the protocol list, so earlier
                        // bits from a previous call are not carried over.
                        this.protocolSettingsFlag = 31;
                        if (!ltemp.isEmpty()) {
                            final String[] protocol = ltemp.toArray(new String[ltemp.size()]);
                            for (int i = 0; i < protocol.length; ++i) {
                                EmpUtil.log(1,"Protocol Value : "+protocol[i]);
                                // Each entry clears at most one bit, and the else-if means an
                                // entry naming both POP3 and IMAP4 disables clears only the POP3
                                // bit.
                                if (protocol[i].indexOf(httpDisable) == -1 && protocol[i].indexOf(owaDisable) == -1) {
                                	// Masking with 27 clears the 4 bit; masking with 23 on the
                                	// IMAP4 branch clears the 8 bit.
                                	if (protocol[i].indexOf("POP3" + special + "0") != -1) {
                                		EmpUtil.log(1,"Going to disable POP3");
                                		this.protocolSettingsFlag &= 27;
                                	}
                                	else if (protocol[i].indexOf("IMAP4" + special + "0") != -1) {
                                		EmpUtil.log(1,"Going to disable IMAP4");
                                		this.protocolSettingsFlag &= 23;
                                	}
                                }
                                else {
                                	// Masking with 30 clears the 1 bit. For example, entries
                                	// "POP3§0…" and "HTTP§0…" give 31&27=27 and then 27&30=26.
                                	EmpUtil.log(1,"Going to disable OWA");
                                    this.protocolSettingsFlag &= 30;
                                }                               
                                EmpUtil.log(1,"Protocol Settings Flag : "+this.protocolSettingsFlag);
                            }
                        }
                    }

                    // Bit 2 of this attribute clears the 2 bit and bit 4 clears the 16 bit. The !=
                    // -1 test matters because -1 has every bit set and would otherwise clear both.
                    // For value 6 after the flag reached 26: 26&29=24, then 24&15=8.
                    isPresent = isValuePresent(prop, "msExchOmaAdminWirelessEnable");
                    if (isPresent) {
                       final int itemp = Integer.parseInt((String)((ArrayList)prop.get("msExchOmaAdminWirelessEnable")).get(0));
                       if (itemp != -1 && (itemp & 2) == 2) {
                    	   EmpUtil.log(1,"Going to disable OMA");
                    	   this.protocolSettingsFlag &= 29;
                       }
                       if (itemp != -1 && (itemp & 0x4) == 0x4) {
                    	   EmpUtil.log(1,"Going to disable Async");
                    	   this.protocolSettingsFlag &= 15;
                       }
                    }
                    EmpUtil.log(1,"Final Protocol Settings Flag : "+this.protocolSettingsFlag);
                    
                    // Each absent limit sets one bit. With only delivContLength present the flag
                    // is 1|4=5. An attribute whose value is literally "-1" is treated the same as
                    // absent.
                    this.msgDelivSettingsFlag = 0;
                    this.resSendingSize = (isValuePresent(prop, "submissionContLength")) ? Integer.parseInt((String)((ArrayList)prop.get("submissionContLength")).get(0)) : -1;
                    if (this.resSendingSize == -1) {
                        this.msgDelivSettingsFlag |= 0x1;
                    }
                    this.resReceivingSize = (isValuePresent(prop, "delivContLength")) ? Integer.parseInt((String)((ArrayList)prop.get("delivContLength")).get(0)) : -1;
                    if (this.resReceivingSize == -1) {
                        this.msgDelivSettingsFlag |= 0x2;
                    }
                    this.resRecipientLimit = (isValuePresent(prop, "msExchRecipLimit")) ? Integer.parseInt((String)((ArrayList)prop.get("msExchRecipLimit")).get(0)) : -1;
                    if (this.resRecipientLimit == -1) {
                        this.msgDelivSettingsFlag |= 0x4;
                    }
                    // Only an exact parsed value of 1 sets the bit; a value that does not parse as
                    // an int throws and ends the load.
                    this.defStorageQuotaFlag = 0;
                    int itemp = (isValuePresent(prop, "mDBUseDefaults")) ? Integer.parseInt((String)((ArrayList)prop.get("mDBUseDefaults")).get(0)) : 0;
                    if (itemp == 1) {
                        this.defStorageQuotaFlag |= 0x1;
                    }
                    // Quota limits are parsed as int, so a value beyond the int range throws
                    // NumberFormatException. Absent limits stay -1, and the getters report them as
                    // null.
                    this.storageQuotaLimit = (isValuePresent(prop, "mDBStorageQuota")) ? Integer.parseInt((String)((ArrayList)prop.get("mDBStorageQuota")).get(0)) : -1;
                    this.overQuotaLimit = (isValuePresent(prop, "mDBOverQuotaLimit")) ? Integer.parseInt((String)((ArrayList)prop.get("mDBOverQuotaLimit")).get(0)) : -1;
                    this.hardQuotaLimit = (isValuePresent(prop, "mDBOverHardQuotaLimit")) ? Integer.parseInt((String)((ArrayList)prop.get("mDBOverHardQuotaLimit")).get(0)) : -1;
                    // Hidden only when the attribute parses to exactly 1; a missing attribute
                    // means not hidden.
                    itemp = (isValuePresent(prop, "msExchHideFromAddressLists")) ? Integer.parseInt((String)((ArrayList)prop.get("msExchHideFromAddressLists")).get(0)) : 0;
                    if (itemp == 1) {
                        this.isHidden = true;
                    }
                    else {
                        this.isHidden = false;
                    }
                    // Stored as 1 or 0 rather than a boolean, using the same exact-1 test.
                    itemp = (isValuePresent(prop, "msExchMailboxAuditEnable")) ? Integer.parseInt((String)((ArrayList)prop.get("msExchMailboxAuditEnable")).get(0)) : 0;
                    if (itemp == 1) {
                        this.isAuditEnabled = 1;
                    }
                    else {
                        this.isAuditEnabled = 0;
                    }
                    // Bit 1 is set when the require-authentication attribute parses to 1.
                    this.msgRestrictionsFlag = 0;
                    itemp = (isValuePresent(prop, "msExchRequireAuthToSendTo")) ? Integer.parseInt((String)((ArrayList)prop.get("msExchRequireAuthToSendTo")).get(0)) : 0;
                    if (itemp == 1) {
                        this.msgRestrictionsFlag |= 0x1;
                    }
                    // Accepted senders are joined with ";;". authOrig values come first and
                    // dLMemSubmitPerms values are appended after a ";;" separator. For example
                    // authOrig [a, b] with dLMemSubmitPerms [c] gives "a;;b;;c".
                    isPresent = isValuePresent(prop, "authOrig");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("authOrig");
                        if (!ltemp.isEmpty()) {
                            final String[] accept = ltemp.toArray(new String[ltemp.size()]);
                            for (int i = 0; i < accept.length; ++i) {
                                if (i != 0) {
                                    this.acceptFrom = this.acceptFrom.concat(";;");
                                }
                                this.acceptFrom = this.acceptFrom.concat(accept[i].trim());
                            }
                        }
                    }
                    isPresent = isValuePresent(prop, "dLMemSubmitPerms");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("dLMemSubmitPerms");
                        if (!ltemp.isEmpty()) {
                            final String[] accept = ltemp.toArray(new String[ltemp.size()]);
                            // The separator is added only when authOrig already contributed text,
                            // so a list from dLMemSubmitPerms alone does not start with ";;".
                            if (this.acceptFrom.length() > 0) {
                                this.acceptFrom = this.acceptFrom.concat(";;");
                            }
                            for (int i = 0; i < accept.length; ++i) {                               
                                this.acceptFrom = this.acceptFrom.concat(accept[i].trim());                              
                                if (i != accept.length - 1) {
                                    this.acceptFrom = this.acceptFrom.concat(";;");
                                }
                            }
                        }
                    }
                    // Rejected senders are built the same way, from unauthOrig and then
                    // dLMemRejectPerms, into acceptExcept.
                    isPresent = isValuePresent(prop, "unauthOrig");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("unauthOrig");
                        if (!ltemp.isEmpty()) {
                            final String[] accept = ltemp.toArray(new String[ltemp.size()]);
                            for (int i = 0; i < accept.length; ++i) {
                                if (i != 0) {
                                    this.acceptExcept = this.acceptExcept.concat(";;");
                                }
                                this.acceptExcept = this.acceptExcept.concat(accept[i].trim());
                            }
                        }
                    }
                    isPresent = isValuePresent(prop, "dLMemRejectPerms");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("dLMemRejectPerms");
                        if (!ltemp.isEmpty()) {
                            final String[] accept = ltemp.toArray(new String[ltemp.size()]);
                            if (this.acceptExcept.length() > 0) {
                                this.acceptExcept = this.acceptExcept.concat(";;");
                            }
                            for (int i = 0; i < accept.length; ++i) {                               
                                this.acceptExcept = this.acceptExcept.concat(accept[i].trim());                               
                                if (i != accept.length - 1) {
                                    this.acceptExcept = this.acceptExcept.concat(";;");
                                }
                            }
                        }
                    }
                    // The restriction bits are derived before empty lists become null.
                    // RequireAuth=1 with both lists present gives 1|4|8=13; no lists at all gives
                    // 2.
                    if (this.acceptFrom.length() == 0 && this.acceptExcept.length() == 0) {
                        this.msgRestrictionsFlag |= 0x2;
                    }
                    if (this.acceptFrom.length() == 0) {
                        this.acceptFrom = null;
                    }
                    else {
                        this.msgRestrictionsFlag |= 0x4;
                    }
                    if (this.acceptExcept.length() == 0) {
                        this.acceptExcept = null;
                    }
                    else {
                        this.msgRestrictionsFlag |= 0x8;
                    }
                    // Delegates are joined with a single ";", and the field becomes null when none
                    // were found.
                    isPresent = isValuePresent(prop, "publicDelegates");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("publicDelegates");
                        if (!ltemp.isEmpty()) {
                            final String[] dels = ltemp.toArray(new String[ltemp.size()]);
                            for (int i = 0; i < dels.length; ++i) {                                
                                this.delegate = this.delegate.concat(dels[i].trim());
                                if (i != dels.length - 1) {
                                    this.delegate = this.delegate.concat(";");
                                }
                            }
                        }
                    }
                    if (this.delegate.length() == 0) {
                        this.delegate = null;
                    }
                    // Send-as entries are joined with ";" in the same way. The null check on the
                    // list is redundant after isValuePresent but harmless.
                    isPresent = isValuePresent(prop, "sendAs");
                    if (isPresent) {
                        final List<String> ltemp = (ArrayList)prop.get("sendAs");
                        if (ltemp != null && !ltemp.isEmpty()) {
                            final String[] dels = ltemp.toArray(new String[ltemp.size()]);
                            for (int i = 0; i < dels.length; ++i) {
                                this.sendAs = this.sendAs.concat(dels[i].trim());
                                if (i != dels.length - 1) {
                                    this.sendAs = this.sendAs.concat(";");
                                }
                            }
                        }
                    }
                    if (this.sendAs.length() == 0) {
                        this.sendAs = null;
                    }
                    // Only the first forwarding target is kept; null when absent.
                    this.forwardTo = (isValuePresent(prop, "altRecipient")) ? (String)((ArrayList)prop.get("altRecipient")).get(0) : null;

                    // A literal "-1" and a missing attribute both give ELC flags 0.
                    String elcflag = (isValuePresent(prop, "msExchELCMailboxFlags")) ? (String)((ArrayList)prop.get("msExchELCMailboxFlags")).get(0) : null;
                    if (elcflag != null && !elcflag.equals("-1")) {
                        elcMailboxFlags = Integer.parseInt(elcflag);
                    }
                    else {
                        elcMailboxFlags = 0;
                    }

                    // Retention hold times are converted as in the constructor, but the fields are
                    // left unchanged when the attribute is missing. A previous value therefore
                    // survives a later call.
                    String strVal = (isValuePresent(prop, "msExchELCExpirySuspensionStart")) ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionStart")).get(0) : null;
                    if (strVal != null && !strVal.equals("-1")) {
                        Long fileTime = Long.parseLong(strVal.trim());
                        Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
                        this.retenHoldStart = new Timestamp(lVal);
                    }

                    strVal = (isValuePresent(prop, "msExchELCExpirySuspensionEnd")) ? (String)((ArrayList)prop.get("msExchELCExpirySuspensionEnd")).get(0) : null;
                    if (strVal != null && !strVal.equals("-1")) {
                        Long fileTime = Long.parseLong(strVal.trim());
                        Long lVal = TimeUtil.getSystemTimeFromLong(fileTime);
                        this.retenHoldEnd = new Timestamp(lVal);
                    }
                    
                    // Template link defaults to "-1" and replaces the empty-string initial value.
                    this.mailboxTemplateLink = (isValuePresent(prop, "msExchMailboxTemplateLink")) ? (String)((ArrayList)prop.get("msExchMailboxTemplateLink")).get(0) : "-1";

                    // Appends the first included policy, or "-1", so repeated calls grow the list
                    // by one entry each time.
                    this.mbxPoliciesIncluded.add((isValuePresent(prop, "msExchPoliciesIncluded")) ? (String)((ArrayList)prop.get("msExchPoliciesIncluded")).get(0) : "-1");

                    // Proxy addresses are trimmed and joined with ";;;", so ["smtp:a@x", "
                    // SMTP:b@x"] becomes "smtp:a@x;;;SMTP:b@x".
                    isPresent = isValuePresent(prop, "proxyAddresses");
                    if (isPresent) {
                        final List proxyaddrList = (ArrayList)prop.get("proxyAddresses");
                        if (!proxyaddrList.isEmpty()) {
                            final String[] proxy = (String[])proxyaddrList.toArray(new String[proxyaddrList.size()]);
                            for (int i = 0; i < proxy.length; ++i) {
                                if (this.proxyAddresses == null) {
                                    this.proxyAddresses = "";
                                }
                                this.proxyAddresses = this.proxyAddresses.concat(proxy[i].trim());
                                if (i != proxy.length - 1) {
                                    this.proxyAddresses = this.proxyAddresses.concat(";;;");
                                }
                            }
                        }
                    }
                }
            
        } catch (Exception e) {
            // As in the constructor, failures are only printed, and fields after the failing
            // attribute keep their prior values.
            e.printStackTrace();
        }
    }



    /**
     * Reads objectGUID and accountExpires as plain strings, not lists, and turns the expiry into a
     * timestamp. The GUID here is stored without braces, unlike in the other loaders.
     */
    public void setExpirationDate(final Properties prop) {
        try {
            this.guid = prop.getProperty("objectGUID");
            EmpUtil.log(1,"Object Guid : "+this.guid);

            this.accountExpires = prop.getProperty("accountExpires");
            // A missing accountExpires reaches Long.parseLong as null and throws
            // NumberFormatException, which leaves expirationDate unchanged.
            expirationTime = Long.parseLong(this.accountExpires);

            // Zero, negative values and Long.MAX_VALUE all yield a null expirationDate; only other
            // positive values are converted.
            if ((expirationTime > 0) && (expirationTime != (Long.parseLong("9223372036854775807")))) {
                long javaTime = TimeUtil.getSystemTimeFromFileTime(expirationTime);
                Date date = new Date(javaTime);
                // The Java time is formatted with the project pattern and parsed back by
                // Timestamp.valueOf. That round trip drops any precision the pattern omits, and
                // throws IllegalArgumentException if the pattern does not produce the JDBC
                // timestamp form.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TimeUtil.getDateTimePattern());
                this.expirationDate = Timestamp.valueOf(simpleDateFormat.format(date));
            }
            else {
                this.expirationDate = null;
            }
            
        }
        catch (Exception e) {
            // A parse failure leaves expirationDate as it was before this call.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the GUID in whatever form the last loader or setter stored: braced from the
     * constructor and setProperties, unbraced from setExpirationDate.
     */
    public String getGuid() {
        return this.guid;
    }

    public String getExchGuid() {
        return this.exchGuid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setExchGuid(String exchGuid) {
        this.exchGuid = exchGuid;
    }
    
    public String getCustomGathering() {
        return this.customGathering;
    }

    public String getSid() {
        return this.sid;
    }

    public String getAliasName() {
        return this.aliasName;
    }

    public String getCanonicalName() {
        return this.canonicalName;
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
    
    public String getDN() {
        return this.distinguishedName;
    }

    public String getMail() {
        return this.mail;
    }

    public String getUPN() {
        return this.uPN;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getInitials() {
        return this.initials;
    }

    public String getCity() {
        return this.city;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCompany() {
        return this.company;
    }

    public String getTelephoneNumber() {
        return this.telephoneNumber;
    }
    
    public String getMobile() {
        return this.mobile;
    }

    public String getHomePhone() {
        return this.homePhone;
    }
    
    public String getFaxNumber() {
        return this.faxNumber;
    }

    public String getPagerNumber() {
        return this.pagerNumber;
    }

    public String getStreetAddress() {
        return this.streetAddress;
    }

    public String getState() {
        return this.state;
    }

    public String getCountry() {
        return this.country;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getOffice() {
        return this.office;
    }

    public String getDisplayName() {
        return this.displayName;
    }
    
    public void setDisplayName(final String name) {
        this.displayName = name;
    }

    public String getSAMAccountName() {
        return this.samAccountName;
    }

    public String getLegacyExchDN() {
        return this.legacyExchDN;
    }
    
    /**
     * Upper-cases to match the loaders; a null argument throws NullPointerException.
     */
    public void setLegacyExchDN(final String legacyExchDN) {
        this.legacyExchDN = legacyExchDN.toUpperCase();
    }
    
    public String getDepartment() {
        return this.department;
    }
    
    public Long getDepartmentID() {
        return this.departmentID;
    }
    
    public void setDepartmentID(final Long departmentID) {
        this.departmentID = departmentID;
    }
    
    public String getDomainName() {
        return this.domainName;
    }

    public int getUserAccountControl() {
        return this.userAccountControl;
    }

    /**
     * After the constructor this is the resolved policy name; it stays null when only
     * setProperties was used.
     */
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
     * The internal -1 sentinel for an absent attribute is reported as null; the receive-size,
     * recipient-limit and three quota getters below follow the same rule.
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
        return this.isAuditEnabled;
    }

    public int getMsgRestrictionsFlag() {
        return this.msgRestrictionsFlag;
    }

    /**
     * Accepted senders joined with ";;", or null when there are none; the restriction flag bits
     * describe the same state.
     */
    public String getAcceptFrom() {
        return this.acceptFrom;
    }

    public String getAcceptExcept() {
        return this.acceptExcept;
    }

    public String getDelegate() {
        return this.delegate;
    }

    public String getSendAs() {
        return this.sendAs;
    }

    public String getForwardTo() {
        return this.forwardTo;
    }
    
    /**
     * Null when the account never expires, when the value was out of range, or when
     * setExpirationDate was never called.
     */
    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public Long getOrgID() {
        return this.orgID;
    }

    public void setOrgID(final Long orgID) {
        this.orgID = orgID;
    }
    
    public Long getDomainID() {
        return this.domain_ID;
    }

    public void setDomainID(final Long domainID) {
        this.domain_ID = domainID;
    }

    public Long getPrivateStoreID() {
        return this.privatestore_ID;
    }
    
    public void setPrivateStoreID(final Long privateStoreID) {
        this.privatestore_ID = privateStoreID;
    }

    /**
     * Typed as Object, so callers must cast to whatever type they stored through setStorageID.
     */
    public Object getStorageID() {
        return this.storage_ID;
    }

    public void setStorageID(final Object storageID) {
        this.storage_ID = storageID;
    }
    
    public Long getRegistrationID() {
        return this.registration_ID;
    }

    public void setRegistrationID(final Long registrationID) {
        this.registration_ID = registrationID;
    }
    
    public String getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }
    
    public void setMailboxID(Long mailbox_id) {
        this.mailbox_ID = mailbox_id;
    }

    public Long getMailboxID() {
        return this.mailbox_ID;
    }
    
    public void setServerID(Long server_id) {
        this.server_id = server_id;
    }

    public Long getServerID() {
        return this.server_id;
    }

    public void setAdminID(Long admin_id) {
        this.admin_id = admin_id;
    }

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

    public void setLastMailSentOn(final String last_mail_sent_On) {
        this.last_Mail_sent_On = last_mail_sent_On;
    }

    public String getLastMailsentOn() {
        return this.last_Mail_sent_On;
    }
    
    public void setMailboxLastLogonUser(final String mailboxLastLogonUser) {
        this.mailboxLastLogonUser = mailboxLastLogonUser;
    }
    
    public void setMailboxLastLogonTime(final String mailboxLastLogonTime) {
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
    
    public void setmapiMailboxLegacyExchangeDN(final String mapiMailboxLegacyExchangeDN) {
        this.mapiMailboxLegacyExchangeDN = mapiMailboxLegacyExchangeDN;
    }
   
    public String getmapiUNC() {
        return this.mapiUNC;
    }
    
    public void setmapiUNC(final String mapiUNC) {
        this.mapiUNC = mapiUNC;
    }
    
    public void setMailboxCreationTime(final Object mailboxCreationTime) {
        this.mailboxCreationTime = mailboxCreationTime;
    }
    
    public Object getMailboxCreationTime() {
        return this.mailboxCreationTime;
    }
    
    /**
     * Publishes this mailbox's ids into CacheManager tables chosen by cacheName. Each table is
     * fetched, modified and passed back to updateCache. The GUID, legacy DN, org id, mailbox id
     * and managed status that a branch uses must be set first, or it throws NullPointerException.
     * An unknown cacheName does nothing.
     */
    @Override
    public void updateCache(String cacheName) {
       CacheManager cm = CacheManager.getInstance();
       // Three tables are touched: GUID to mailbox id, legacy DN plus org to mailbox details, and
       // mailbox id to managed flag.
       if(cacheName.equals("MailboxGUIDCache")) {
           Hashtable mailboxGUIDCache = cm.getCache(cacheName);
           Hashtable ht = new Hashtable();
           ht.put("MAILBOX_ID", getMailboxID());
           // GUID keys are lower-cased, so lookups must lower-case the braced GUID too.
           mailboxGUIDCache.put(getGuid().toLowerCase(), ht);
           cm.updateCache(cacheName, mailboxGUIDCache);
           
           Hashtable mailboxLegacyDNCache = cm.getCache("MailboxLegacyDNCache");
           // The key joins the lower-cased legacy DN and the org id with "|**|". For "/O=ORG/CN=X"
           // and org 7 the key is "/o=org/cn=x|**|7".
           Hashtable cachedLegacyExchDN = (Hashtable)mailboxLegacyDNCache.get(getLegacyExchDN().toLowerCase()+"|**|"+ getOrgID().toString());
           // An existing entry is left as it is, so a changed display name or email is not
           // refreshed here.
           if(cachedLegacyExchDN == null) {
               Hashtable ht_MailboxLegacyDNCache = new Hashtable();
               ht_MailboxLegacyDNCache.put("MAILBOX_ID", getMailboxID());
               ht_MailboxLegacyDNCache.put("MAILBOX_DISPLAY_NAME", getDisplayName());
               ht_MailboxLegacyDNCache.put("MAILBOX_EMAIL", getMail());
               mailboxLegacyDNCache.put(getLegacyExchDN().toLowerCase() + "|**|"+getOrgID().toString(), ht_MailboxLegacyDNCache);
           }
           // The table is written back even when no entry was added.
           cm.updateCache("MailboxLegacyDNCache" ,mailboxLegacyDNCache);
           
           Hashtable mailboxInputCache = cm.getCache("MailboxInputCache");
           // Existing details for this mailbox id are reused, so other keys stored there survive;
           // only MANAGED is replaced.
           Hashtable guidDetails = (Hashtable)mailboxInputCache.get(getMailboxID().toString());
           if(guidDetails == null) {
        	   guidDetails = new Hashtable();
           }
           Boolean bool = (managedStatus.intValue() != 0);
           guidDetails.put("MANAGED", bool);
           mailboxInputCache.put(getMailboxID().toString(), guidDetails);
           cm.updateCache("MailboxInputCache" ,mailboxInputCache);
       }	
       
       else if(cacheName.equals("MailboxLegacyDNCache")) {
    	   // Does nothing unless a last-logon user is set. It only updates an existing legacy-DN
    	   // entry and never creates one.
    	   if(getMailboxLastLogonUser()!=null){
    		   Hashtable mailboxLegacyDNCache = cm.getCache(cacheName);
    		   Hashtable cachedLegacyExchDN = (Hashtable)mailboxLegacyDNCache.get(getLegacyExchDN().toLowerCase() + "|**|"+ getOrgID().toString());
    		   if(cachedLegacyExchDN != null) {
    			   cachedLegacyExchDN.put("LAST_LOGON_USER", getMailboxLastLogonUser());
    			   mailboxLegacyDNCache.put(getLegacyExchDN().toLowerCase() + "|**|"+ getOrgID().toString(), cachedLegacyExchDN);
    		   }
    		   cm.updateCache(cacheName, mailboxLegacyDNCache);
    	   }
       }
       else if(cacheName.equals("o365MailboxGUIDCache")) {
           Hashtable mailboxGUIDCache = cm.getCache(cacheName);
           Hashtable ht = new Hashtable();
           ht.put("O365MAILBOX_ID", getMailboxID());
           mailboxGUIDCache.put(getGuid().toLowerCase(), ht);
           cm.updateCache(cacheName, mailboxGUIDCache);
           
           Hashtable mailboxLegacyDNCache = cm.getCache("o365MailboxLegacyDNCache");
           Hashtable dnTable = new Hashtable();
           dnTable.put("O365MAILBOX_ID", getMailboxID());
           mailboxLegacyDNCache.put(getLegacyExchDN().toLowerCase(), dnTable);
           cm.updateCache("o365MailboxLegacyDNCache" ,mailboxLegacyDNCache);
           
           Hashtable mailboxManagedCache = cm.getCache("o365MailboxManagedCache");
           // As in MailboxInputCache, an existing details table is kept and only MANAGED is
           // replaced.
           Hashtable managedDetails = (Hashtable)mailboxManagedCache.get(getMailboxID().toString());
           if(managedDetails == null) {
        	   managedDetails = new Hashtable();
           }
           Boolean bool = (managedStatus.intValue() != 0);
           managedDetails.put("MANAGED", bool);
           mailboxManagedCache.put(getMailboxID().toString(), managedDetails);
           cm.updateCache("o365MailboxManagedCache" ,mailboxManagedCache);
       }
    }    
    
    public void setMailboxTemplateLink(String mailboxTemplateLink) {
        this.mailboxTemplateLink = mailboxTemplateLink;
    }
 
    public String getMailboxTemplateLink() {
        return this.mailboxTemplateLink;
    }
 
    /**
     * Returns a new array snapshot, so changes to it do not affect the stored list.
     */
    public String[] getMbxPoliciesIncluded() {
        if (this.mbxPoliciesIncluded != null) {
            return this.mbxPoliciesIncluded.toArray(new String[this.mbxPoliciesIncluded.size()]);
        }
        return null;
    }

    public Map<String, Object> getCustomLdapValues() {
        return this.customLdapValues;
    }
    
    /**
     * Each non-null entry is split and braced by formatGUID, and only pieces not already stored
     * are added. Null entries are skipped, and the earlier "-1" placeholder stays in the list.
     */
    public void setMbxPoliciesIncluded(ArrayList<String> mbxPolicies) {
        for (int i = 0; i < mbxPolicies.size(); i++) {
            String guidStr = mbxPolicies.get(i);
            if (guidStr != null) {
                String formatedGuids[] = formatGUID(guidStr);
                for (int j = 0; j < formatedGuids.length; j++) {
                    if (!this.mbxPoliciesIncluded.contains(formatedGuids[j])) {
                        this.mbxPoliciesIncluded.add(formatedGuids[j]);
                    }
                }
            }
        }
    }

    /**
     * Adds a missing leading "{" or trailing "}" independently. "abc}" becomes "{abc}", and an
     * empty string becomes "{}".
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
     * Upper-cases and braces the whole string, then splits on commas and braces each piece.
     * "a1,b2" becomes "{A1,B2}" and then ["{A1}", "{B2}"]. Spaces after commas are kept, as in "{
     * B2}".
     */
    public String[] formatGUID(String guidStr) {
        String[] retVal = null;
        guidStr = guidStr.toUpperCase();
        guidStr = appendBraces(guidStr);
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
        }
        else {
            // A string without a comma gives a single-element array holding the braced,
            // upper-cased value.
            retVal = new String[1];
            retVal[0] = guidStr;
        }
        return retVal;
    }

    public void setELCMailboxFlags(Integer elcMailboxFlags) {
        this.elcMailboxFlags = elcMailboxFlags;
    }
    
    public Integer getELCMailboxFlags() {
        return this.elcMailboxFlags;
    }
    
    public void setRetentionHoldStartTime(Timestamp retenHoldStart) {
        this.retenHoldStart = retenHoldStart;
    }
    
    public Timestamp getRetentionHoldStartTime() {
        return this.retenHoldStart;
    }
    
    public void setRetentionHoldEndTime(Timestamp retenHoldEnd) {
        this.retenHoldEnd = retenHoldEnd;
    }
    
    public Timestamp getRetentionHoldEndTime() {
        return this.retenHoldEnd;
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

    public void setArchState(String archState) {
        this.archState = archState;
    }

    public Long getArchSize() {
        return this.archSize;
    }

    public void setArchSize(Long archSize) {
        this.archSize = archSize;
    }

    public String getOrphDBName() {
        return databaseName;
    }

    public void setOrphDBName(String databaseName){
        this.databaseName = databaseName;
    }    

    public String getOrphDisDate(){
        return disconnectDate;
    }

    public void setOrphDisDate(String disconnectDate){
        this.disconnectDate = disconnectDate;
    }
    
    public String getOrphDisReason(){
        return disconnectReason;
    }

    public void setOrphDisReason(String disconnectReason){
        this.disconnectReason = disconnectReason;
    }

    /**
     * Returns the orphan item count; it is 0 unless setOrphItemCount was called.
     */
    public int getItemCount(){
        return itemCount;
    }    

    public void setOrphItemCount(int itemCount){
        this.itemCount = itemCount;
    }

    public String getOrphSize(){
        return totalItemSize;
    }
    
    public void setOrphSize(String totalItemSize){
        this.totalItemSize = totalItemSize;
    }
    
    /**
     * Proxy addresses joined with ";;;" by setProperties, or null when none were loaded.
     */
    public String getproxyAddresses(){
        return this.proxyAddresses;
    }

    public void setLastMailReceivedOn(final String last_mail_Received_On) {
        this.last_Mail_Received_On = last_mail_Received_On;
    }

    public String getLastMailReceivedOn() {
        return this.last_Mail_Received_On;
    }    
}
