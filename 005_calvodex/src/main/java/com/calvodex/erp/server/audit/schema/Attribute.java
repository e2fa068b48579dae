package com.calvodex.erp.server.audit.schema;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

public class Attribute {
	
	private String systemIdGuid = null;
	private String ldapDisplayName = null;
	private String commonName = null;
	
	public Attribute(Row attributeRow) {
		CalvoDexResourceBundle rb =	ResourceBundleMgr.getInstance().getBundle();
		this.systemIdGuid = (String)attributeRow.get("SYSTEM_ID_GUID");
		this.ldapDisplayName = (String)attributeRow.get("LDAP_DISPLAY_NAME");
		this.commonName = rb.getString((String)attributeRow.get("COMMON_NAME"));
	}
	
	/**
	 * @return the systemIdGuid
	 */
	public String getSystemIdGuid() {
		return systemIdGuid;
	}
	/**
	 * @param systemIdGuid the systemIdGuid to set
	 */
	public void setSystemIdGuid(String systemIdGuid) {
		this.systemIdGuid = systemIdGuid;
	}
	/**
	 * @return the ldapDisplayName
	 */
	public String getLdapDisplayName() {
		return ldapDisplayName;
	}
	/**
	 * @param ldapDisplayName the ldapDisplayName to set
	 */
	public void setLdapDisplayName(String ldapDisplayName) {
		this.ldapDisplayName = ldapDisplayName;
	}
	/**
	 * @return the commonName
	 */
	public String getCommonName() {
		return commonName;
	}
	/**
	 * @param commonName the commonName to set
	 */
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

}
