package com.calvodex.erp.server.audit.schema;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class SchemaClass {
	
	private String schemaIdGuid = null;
	private String ldapDisplayName = null;
	private String commonName = null;
	private String commonDisplayName = null;
	private ArrayList<String> attributeList = null;
	
	public SchemaClass(Row schemaRow, ArrayList<String> attributeList) {
		this.schemaIdGuid = (String)schemaRow.get("SCHEMA_ID_GUID");
		this.ldapDisplayName = (String)schemaRow.get("LDAP_DISPLAY_NAME");
		this.commonName = (String)schemaRow.get("COMMON_NAME");
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		this.commonDisplayName = rb.getString((String)schemaRow.get("COMMON_DISPLAY_NAME"));
		this.attributeList = attributeList;
	}
	
	/**
	 * @return the schemaIdGuid
	 */
	public String getSchemaIdGuid() {
		return schemaIdGuid;
	}
	/**
	 * @param schemaIdGuid the schemaIdGuid to set
	 */
	public void setSchemaIdGuid(String schemaIdGuid) {
		this.schemaIdGuid = schemaIdGuid;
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
	/**
	 * @return the commonDisplayName
	 */
	public String getCommonDisplayName() {
		return commonDisplayName;
	}
	/**
	 * @param commonDisplayName the commonDisplayName to set
	 */
	public void setCommonDisplayName(String commonDisplayName) {
		this.commonDisplayName = commonDisplayName;
	}
	/**
	 * @return the attributeList
	 */
	public ArrayList<String> getAttributeList() {
		return attributeList;
	}
	/**
	 * @param attributeList the attributeList to set
	 */
	public void setAttributeList(ArrayList<String> attributeList) {
		this.attributeList = attributeList;
	}
	

}
