/*
 * Holds one directory distribution group. It is filled from a Properties of directory attributes,
 * through the constructor or setProps, or field by field through setters. Parsing turns groupType
 * bit flags into type and scope key strings, formats the creation time in GMT, treats "-1" as no
 * manager, and cuts the domain name from the distinguished name. updateCache publishes the common
 * name and domain id into the GroupSIDCache, keyed by lower-case SID.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class DistributionGroup implements ADObject {

	private String guid;
	private String sid;
	private String dn;
	private String commonName;
	private String displayName;
	private String mail;
	private String mNick;
	private String legacyExchDN;
	private String canonicalName;
	private String groupType;
	private String groupScope;
	private String groupManager;
	private String groupOwner;
	private String serverExchDN;
	private String domainName;
	/**
	 * Member entries stored as given under "member"; setProps and setMembers set it, the
	 * Properties constructor does not.
	 */
	private List<Properties> members;
	private Long registrationID;
	private Long domain_ID;
	private Long org_ID;
	private String dateTime;
	private Long nestedDLCount;
	private Integer totalRecipients;
	private Integer deleted;
	private String uniqueValue;
	private String last_Mail_Received_On;
	/**
	 * The Properties path stores a "yyyy-MM-dd HH:mm:ss" GMT string, while setCreationTime accepts
	 * any object.
	 */
	private Object groupCreationTime;
	private Boolean requireAuthToSendTo;

	/**
	 * All fields stay null until setters or setProps fill them.
	 */
	public DistributionGroup() {
	}

	/**
	 * Parses like setProps but leaves members unset. whenCreated, groupType, managedBy and
	 * distinguishedName must be present: a missing one throws from parsing or from a method call
	 * on null.
	 */
	public DistributionGroup(Properties prop) {
		this.guid = prop.getProperty("objectGUID");
		this.sid = prop.getProperty("objectSid");
		this.displayName = prop.getProperty("displayName");
		this.commonName = prop.getProperty("cn");
		this.mail = prop.getProperty("mail");
		this.mNick = prop.getProperty("mailNickname");
		this.legacyExchDN = prop.getProperty("legacyExchangeDN");
		this.canonicalName = prop.getProperty("canonicalName");

		String tempstr = prop.getProperty("msExchRequireAuthToSendTo");
		// Only "1", ignoring surrounding whitespace, gives true; an absent or any other value
		// gives false.
		if (tempstr != null && tempstr.trim().equalsIgnoreCase("1")) {
			this.requireAuthToSendTo = true;
		} else {
			this.requireAuthToSendTo = false;
		}

		// The numeric whenCreated text is passed through TimeUtil.getSystemTimeFromLong, and the
		// result is used as epoch milliseconds for the Date.
		Long creationTime = Long.parseLong((String) prop.get("whenCreated"));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Fixing GMT makes the stored text independent of the server's time zone.
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime).longValue());
		this.groupCreationTime = simpleDateFormat.format(crD);

		int groupFlag = Integer.parseInt(prop.getProperty("groupType"));
		fillScopeType(groupFlag);

		this.groupManager = prop.getProperty("managedBy");
		// "-1" marks a group with no manager and is stored as null.
		if (this.groupManager.equals("-1")) {
			this.groupManager = null;
		}
		this.groupOwner = prop.getProperty("groupOwner");
		this.serverExchDN = prop.getProperty("msExchExpansionServerName");
		String temp = prop.getProperty("distinguishedName");
		this.dn = temp;
		// Keeps everything from the first "DC=", so "CN=g,OU=x,DC=corp,DC=com" gives
		// "DC=corp,DC=com". Without "DC=", substring(-1) throws.
		int index = temp.indexOf("DC=");
		this.domainName = temp.substring(index);
	}

	/**
	 * Integer.MIN_VALUE is the sign bit 0x80000000: when set, the type is the security key,
	 * otherwise the distribution key. Scope bits are tested in the order 0x2, 0x4, 0x8, and the
	 * first match wins. For example, 0x80000002 (-2147483646) gives security and global. If none
	 * of the three bits is set, groupScope keeps its previous value, which is null on a fresh
	 * object.
	 */
	public void fillScopeType(int groupFlag) {
		if ((groupFlag & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
			this.groupType = new String("erp.report.distributionLists.distList.type_security");
		} else {
			this.groupType = new String("erp.report.distributionLists.distList.type_distribution");
		}
		if ((groupFlag & 0x2) == 2) {
			this.groupScope = new String("erp.report.distributionLists.distList.scope_global");
		} else if ((groupFlag & 0x4) == 4) {
			this.groupScope = new String("erp.report.distributionLists.distList.scope_domain_local");
		} else if ((groupFlag & 0x8) == 8) {
			this.groupScope = new String("erp.report.distributionLists.distList.scope_universal");
		}
	}

	/**
	 * Overwrites every property-derived field under the same rules as the constructor and also
	 * takes the member list, so an existing instance can be refilled.
	 */
	public void setProps(Properties prop) {
		this.guid = prop.getProperty("objectGUID");
		this.sid = prop.getProperty("objectSid");
		this.displayName = prop.getProperty("displayName");
		this.commonName = prop.getProperty("cn");
		this.mail = prop.getProperty("mail");
		this.mNick = prop.getProperty("mailNickname");
		this.legacyExchDN = prop.getProperty("legacyExchangeDN");
		this.canonicalName = prop.getProperty("canonicalName");

		String tempstr = prop.getProperty("msExchRequireAuthToSendTo");
		if (tempstr != null && tempstr.trim().equalsIgnoreCase("1")) {
			this.requireAuthToSendTo = true;
		} else {
			this.requireAuthToSendTo = false;
		}

		Long creationTime = Long.parseLong((String) prop.get("whenCreated"));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime).longValue());
		this.groupCreationTime = simpleDateFormat.format(crD);

		int groupFlag = Integer.parseInt(prop.getProperty("groupType"));
		fillScopeType(groupFlag);

		this.groupManager = prop.getProperty("managedBy");
		if (this.groupManager.equals("-1")) {
			this.groupManager = null;
		}
		this.groupOwner = prop.getProperty("groupOwner");
		this.serverExchDN = prop.getProperty("msExchExpansionServerName");
		String temp = prop.getProperty("distinguishedName");
		this.dn = temp;
		int index = temp.indexOf("DC=");
		this.domainName = temp.substring(index);

		// The cast checks only that the value is a List (null passes); element types are not
		// checked here, so a wrong element type fails later at use.
		this.members = (List<Properties>) prop.get("member");
	}

	/**
	 * Changes only guid and members; every other field keeps its value.
	 */
	public void setMembers(Properties prop) {
		this.guid = prop.getProperty("objectGUID");
		this.members = (List<Properties>) prop.get("member");
	}

	public void setMailNick(String mNick) {
		this.mNick = mNick;
	}

	public String getMailNick() {
		return mNick;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public void setCommonName(String cn) {
		this.commonName = cn;
	}

	public String getCommonName() {
		return commonName;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setUniqueValue(String value) {
		this.uniqueValue = value;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public void setRequireAuthToSendTo(Boolean requireAuthToSendTo) {
		this.requireAuthToSendTo = requireAuthToSendTo;
	}

	public Boolean getRequireAuthToSendTo() {
		return requireAuthToSendTo;
	}

	public void setLastMailReceivedOn(String last_mail_received_On) {
		this.last_Mail_Received_On = last_mail_received_On;
	}

	public String getLastMailReceivedOn() {
		return last_Mail_Received_On;
	}

	public void settotalRecipients(Integer totalRecipients) {
		this.totalRecipients = totalRecipients;
	}

	public Integer gettotalRecipients() {
		return totalRecipients;
	}

	public void setNestedDLCount(Long nestedDLCount) {
		this.nestedDLCount = nestedDLCount;
	}

	public Long getNestedDLCount() {
		return nestedDLCount;
	}

	public Long getDomainID() {
		return domain_ID;
	}

	public String getDN() {
		return dn;
	}

	public void setDomainID(Long domain_ID) {
		this.domain_ID = domain_ID;
	}

	public Long getOrgID() {
		return org_ID;
	}

	public void setOrgID(Long orgID) {
		this.org_ID = orgID;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public Long getRegistrationID() {
		return registrationID;
	}

	public void setRegistrationID(Long registrationID) {
		this.registrationID = registrationID;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getSid() {
		return this.sid;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getMail() {
		return this.mail;
	}

	public String getLegacyExchDN() {
		return this.legacyExchDN;
	}

	public String getCanonicalName() {
		return this.canonicalName;
	}

	public String getGroupType() {
		return this.groupType;
	}

	public String getGroupScope() {
		return this.groupScope;
	}

	public String getGroupManager() {
		return this.groupManager;
	}

	public String getGroupOwner() {
		return this.groupOwner;
	}

	public String getServerExchDN() {
		return this.serverExchDN;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public List<Properties> getMembers() {
		return this.members;
	}

	public void setCreationTime(Object creationTime) {
		this.groupCreationTime = creationTime;
	}

	public Object getCreationTime() {
		return this.groupCreationTime;
	}

	/**
	 * Only "GroupSIDCache" has an effect; other names are ignored. The entry holds COMMON_NAME
	 * ("-" when null) and DOMAIN_ID. Hashtable rejects nulls, so a null domain id or SID throws
	 * NullPointerException. The modified table is handed back through CacheManager.updateCache.
	 */
	@Override
	public void updateCache(String cacheName) {
		CacheManager cm = CacheManager.getInstance();
		if (cacheName.equals("GroupSIDCache")) {
			Hashtable groupCache = cm.getCache("GroupSIDCache");
			Hashtable ht = new Hashtable();
			if (getCommonName() == null) {
				ht.put("COMMON_NAME", "-");
			} else {
				ht.put("COMMON_NAME", getCommonName());
			}
			ht.put("DOMAIN_ID", getDomainID());
			groupCache.put(getSid().toLowerCase(), ht);
			cm.updateCache("GroupSIDCache", groupCache);
		}
	}
}
