/*
 * Builds one member record of a distribution group from gathered attributes. It ties the member's
 * GUID to the braced GUID of its parent group and derives a type resource key, a domain suffix and
 * an OU ID. Unlike the group record, attribute values arrive here as single strings, and
 * constructor failures are rethrown instead of swallowed. setProps offers a second, unguarded fill
 * from plain string properties, and updateCache does nothing for members.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.Properties;

public class DistributionGroupMember implements ADObject {
    
    private String memberType;
	private String mail;
	private String displayName;
	private String commonName;
	private String sid;
    private String dn;
	private String guid;          // The member's (e.g., contact, DL, mailbox) unique guid

	private String groupguid;     // A guid of a distribution group to which the member belongs
	private Long registrationID;
	private Long domain_ID;
	private Long org_ID;
    private String domainName;
	private Integer deleted;
	private String dateTime;
	private Long ouID;

	public DistributionGroupMember() {

	}
	
	/**
	 * Only checks for null; values here are single objects, so an empty string still counts as
	 * present.
	 */
	private boolean isValuePresent(Properties value, String columnName){
    	if(value.get(columnName) == null ){
    		return false;
    	}
    	return true;
    }
    
	/**
	 * Each missing attribute defaults to "-1". Any exception, such as a non-String value failing a
	 * cast, is printed and then rethrown wrapped in a RuntimeException, so no half-built member
	 * reaches the caller.
	 */
	public DistributionGroupMember(Properties prop) {

            ResourceBundleMgr.getInstance().getBundle();
            try{
                // orgId must already be a Long; it is used for the OU lookup below.
                this.org_ID = (Long) prop.get("orgId");
                this.guid= isValuePresent(prop, "objectGUID")  ? (String)prop.get("objectGUID") : "-1";
                this.groupguid= isValuePresent(prop, "groupguid")  ? (String)prop.get("groupguid") : "-1";
                // Only the parent group's GUID gets braces, so that it matches the braced GUID
                // stored on DistributionGroup; the member's own GUID is kept as given.
                this.groupguid = "{" + this.groupguid + "}";
                this.sid = isValuePresent(prop, "objectSid")  ? (String)prop.get("objectSid") : "-1";
                this.displayName = isValuePresent(prop, "displayName")  ? (String)prop.get("displayName") : "-1";
                this.commonName = isValuePresent(prop, "cn")  ? (String)prop.get("cn") : "-1";
                this.mail = isValuePresent(prop, "mail")  ? (String)prop.get("mail") : "-1";
                this.memberType = isValuePresent(prop, "type")  ? (String)prop.get("type") : "-1";
                // Three known object types map to resource keys; any other type, including the
                // "-1" default, is kept as given.
                if( this.memberType.equals("group") ) {
                    this.memberType = "erp.report.distributionLists.distListMember.type_group";
                }
                else if( this.memberType.equals("msExchDynamicDistributionList") ) {
                    this.memberType = "erp.report.distributionLists.distListMember.type_dynamic_distribution_group";
                }
                else if( this.memberType.equals("publicFolder") ) {
                    this.memberType = "erp.report.distributionLists.distListMember.type_public_folder";
                }
                if( this.mail.equals("-1") ) {
                    this.mail = null;
                }
                // The "-1" default contains no "DC=", so it leads to a null domainName below. A DN
                // such as "CN=Ann,OU=Staff,DC=corp,DC=local" gives "DC=corp,DC=local".
                String temp = isValuePresent(prop, "distinguishedName")  ? (String)prop.get("distinguishedName") : "-1";
                this.dn = temp;

                // Looks up the OU ID from the OU name in the DN together with the org ID set
                // above.
                this.ouID=OUUtil.getInstance().getOrganizationalUnitID(StringUtil.getOUName(temp),this.org_ID);

                int index = temp.indexOf("DC=");
                if(index!=-1){
                    this.domainName = temp.substring(index);
                }else{
                    this.domainName = null;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

    /**
     * Requires mail and a distinguishedName containing "DC=", since neither is guarded and any
     * exception reaches the caller. The type is stored raw without the key mapping, and sid and
     * ouID are left unchanged.
     */
    public void setProps(Properties prop){
        this.guid= prop.getProperty("objectGUID");
        this.groupguid= prop.getProperty("groupguid");
        this.displayName = prop.getProperty("displayName");
        this.commonName = prop.getProperty("cn");
        this.mail = prop.getProperty("mail");
        this.memberType = prop.getProperty("type");
        if( this.mail.equals("-1") ) {
            this.mail = null;
        }
        String temp = prop.getProperty("distinguishedName");
        this.dn = temp;

        int index = temp.indexOf("DC=");
        this.domainName = temp.substring(index);
	}	
    
    
    public void setMail(String mail) {
         this.mail = mail;
    }

    public void setMemberType(String type) {
         this.memberType = type;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setCommonName(String cn) {
        this.commonName = cn;
    }

    public void setDomainID(Long domain_ID) {
        this.domain_ID = domain_ID;
    }

    public void setOrgID(Long org_ID) {
        this.org_ID = org_ID;
    }

    public void setRegistrationID(Long registrationID) {
        this.registrationID = registrationID;
    }

    public void setGroupGuid(String guid) {
        this.groupguid = guid;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setOuID(Long ouID) {
        this.ouID = ouID;
    }

    public String getMail() {
        return this.mail;
    }

    public String getMemberType() {
        return this.memberType;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public Long getDomainID() {
        return this.domain_ID;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDN() {
       return dn;
    }
    public String getSid(){
        return sid;
    }
    public Long getOrgID() {
       return org_ID;
    }

    public Long getRegistrationID() {
       return registrationID;
    }

    public String getGroupGuid() {
       return groupguid;
    }

    public Integer getDeleted() {
         return deleted;
    }

    public String getDateTime() {
        return dateTime;
    }

    public Long getOuID() {
		return ouID;
	}

	/**
	 * Members do not feed any cache, so every value of forWhat is ignored.
	 */
	@Override
	public void updateCache(String forWhat) {
	}
}
