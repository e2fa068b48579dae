/*
 * Holds one directory user for the gathering code. It is built either from a Properties map of
 * attribute name to ArrayList of values, or from a Mailbox. The Properties constructor takes the
 * first value of each attribute, fills in "-1" defaults, and derives the domain DN, OU ID,
 * audit-bypass flag and a numeric type. updateCache then indexes the user's ID by GUID, domain
 * plus sAMAccountName, SID and UPN in the shared CacheManager caches.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class User implements ADObject {
	private String guid;
	private String sid;
	private String domainName;
	private String domainDN;
	private String samAccnt;
	private String dn;
	private boolean isByPassAudit;
	private String cannName;
	private Long orgID;
	private Long user_id;
	private Long regId;
	private Long domain_id;
	private String dateTime;
	private Integer deleted;
	private String userPrincipalName;
	private String mail;
	/**
	 * Set by the Properties constructor: 1 when neither homeMDB nor targetAddress has values, 3
	 * when homeMDB has values, and 2 when only targetAddress does.
	 */
	private Integer type;
	private String displayName;
	private String name;
	private Long ouID;

	/**
	 * Each attribute is read only when isValuePresent finds a non-empty list, and only element 0
	 * is used.
	 */
	public User(Properties prop) {
		orgID = (Long) prop.get("orgId");
		mail = isValuePresent(prop, "mail") ? (String) ((ArrayList) prop.get("mail")).get(0) : null;
		guid = isValuePresent(prop, "objectGUID") ? (String) ((ArrayList) prop.get("objectGUID")).get(0) : "-1";
		// The GUID is always wrapped in braces, so a missing objectGUID becomes "{-1}".
		guid = "{" + guid + "}";
		sid = isValuePresent(prop, "objectSid") ? (String) ((ArrayList) prop.get("objectSid")).get(0) : "-1";
		samAccnt = isValuePresent(prop, "sAMAccountName") ? (String) ((ArrayList) prop.get("sAMAccountName")).get(0) : "-1";
		userPrincipalName = isValuePresent(prop, "userPrincipalName") ? (String) ((ArrayList) prop.get("userPrincipalName")).get(0) : "-1";
		cannName = isValuePresent(prop, "canonicalName") ? (String) ((ArrayList) prop.get("canonicalName")).get(0) : "-1";
		name = isValuePresent(prop, "name") ? (String) ((ArrayList) prop.get("name")).get(0) : "-1";
		displayName = isValuePresent(prop, "displayName") ? (String) ((ArrayList) prop.get("displayName")).get(0) : "-1";
		// Falls back to name, which may itself be the "-1" default.
		if (displayName.equals("-1"))
			displayName = name;
		if (cannName.equals("-1"))
			cannName = StringUtil.getCanonicalName((String) ((ArrayList) prop.get("distinguishedName")).get(0));

		String temp = (isValuePresent(prop, "distinguishedName") ? (String) ((ArrayList) prop.get("distinguishedName")).get(0) : "-1");
		dn = temp;

		// The OU ID is resolved from the OU part of the DN for this org, using the orgID read
		// above.
		ouID = OUUtil.getInstance().getOrganizationalUnitID(StringUtil.getOUName(temp), orgID);

		// The domain DN is the tail from the first "DC=" on, e.g. "CN=A,OU=B,DC=x,DC=com" gives
		// "DC=x,DC=com"; it stays null when the DN has no DC component.
		int index = (temp.indexOf("DC="));
		if (index != -1) {
			domainDN = temp.substring(index);
		} else {
			domainDN = null;
		}
		// The flag is true only when the first value parses to 1; a non-numeric value throws
		// NumberFormatException out of the constructor.
		int itemp = isValuePresent(prop, "msExchBypassAudit") ? Integer.parseInt((String) ((ArrayList) prop.get("msExchBypassAudit")).get(0)) : -1;
		if (itemp == 1) {
			isByPassAudit = true;
		} else {
			isByPassAudit = false;
		}

		if (!prop.containsKey("homeMDB") && !prop.containsKey("targetAddress")) {
			type = 1;
		} else if (prop.get("homeMDB") != null && prop.get("targetAddress") != null) {
			if (((ArrayList) prop.get("homeMDB")).size() > 0) {
				type = 3;
			} else if (((ArrayList) prop.get("targetAddress")).size() > 0) {
				type = 2;
			} else {
				type = 1;
			}
		} else if (prop.get("homeMDB") != null) {
			if (((ArrayList) prop.get("homeMDB")).size() > 0) {
				type = 3;
			} else {
				type = 1;
			}
		} else if (prop.get("targetAddress") != null) {
			if (((ArrayList) prop.get("targetAddress")).size() > 0) {
				type = 2;
			} else {
				type = 1;
			}
		}
	}

	/**
	 * False when the attribute is absent or its list is empty; the value must be an ArrayList, or
	 * the cast fails.
	 */
	private boolean isValuePresent(Properties value, String columnName) {
		if (value.get(columnName) == null || ((ArrayList) value.get(columnName)).size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Copies only GUID, sAMAccountName, SID and domain ID from the mailbox; every other field
	 * stays unset.
	 */
	public User(Mailbox mbx) {
		guid = mbx.getGuid();
		samAccnt = mbx.getSAMAccountName();
		sid = mbx.getSid();
		domain_id = mbx.getDomainID();
	}

	public void setSAMAccountName(String sam) {
		samAccnt = sam;
	}

	public void setRegistrationID(Long regId) {
		this.regId = regId;
	}

	public Long getRegistrationID() {
		return this.regId;
	}

	public String getDomainDN() {
		return domainDN;
	}

	public String getSAMAccountName() {
		return samAccnt;
	}

	public void setCannName(String cann) {
		cannName = cann;
	}

	public String getCannName() {
		return cannName;
	}

	public void setUserPrincipalName(String userPrncplName) {
		userPrincipalName = userPrncplName;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public String getDN() {
		return dn;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public Long getUserId() {
		return user_id;
	}

	public void setUserID(Long userID) {
		user_id = userID;
	}

	public Long getDomainID() {
		return domain_id;
	}

	public void setDomainID(Long domainID) {
		domain_id = domainID;
	}

	public String getGuid() {
		return guid;
	}

	public String getSid() {
		return sid;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean getIsByPassAudit() {
		return isByPassAudit;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMail() {
		return mail;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getType() {
		return type;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setOuID(Long ouID) {
		this.ouID = ouID;
	}

	public Long getOuID() {
		return ouID;
	}

	@Override
	public void updateCache(String cacheName) {
		CacheManager cm = CacheManager.getInstance();
		if (cacheName.equals("AllUserCaches")) {
			Hashtable ht = null;
			Hashtable usersCache = cm.getCache("UserGUIDCache");
			ht = new Hashtable();
			ht.put("ADUSER_ID", getUserId());
			usersCache.put(getGuid().toLowerCase(), ht);
			cm.updateCache("UserGUIDCache", usersCache);

			Hashtable usersInputCache = cm.getCache("UserInputCache");
			ht = new Hashtable();
			ht.put("ADUSER_ID", getUserId());
			// The key joins domain name and sAMAccountName with "|**|" and lower-cases both, e.g.
			// "Corp|**|JDoe" becomes "corp|**|jdoe".
			String key = getDomainName() + "|**|" + getSAMAccountName();
			key = key.toLowerCase();
			usersInputCache.put(key, ht);
			cm.updateCache("UserInputCache", usersInputCache);

			String userSid = getSid();
			// The SID and UPN entries are skipped when those values are null; the GUID and
			// domain/account entries are always written.
			if (userSid != null) {
				Hashtable usersSidCache = cm.getCache("UserSIDCache");
				ht = new Hashtable();
				ht.put("NAME", getSAMAccountName());
				ht.put("ADUSER_ID", getUserId());
				ht.put("DOMAIN_ID", getDomainID());
				usersSidCache.put(userSid.toLowerCase(), ht);
				cm.updateCache("UserSIDCache", usersSidCache);
			}

			if (getUserPrincipalName() != null) {
				Hashtable upnCache = cm.getCache("UserUPNCache");
				ht = new Hashtable();
				ht.put("ADUSER_ID", getUserId());
				upnCache.put(getUserPrincipalName().toLowerCase(), ht);
				cm.updateCache("UserUPNCache", upnCache);
			}
		}
	}
}
