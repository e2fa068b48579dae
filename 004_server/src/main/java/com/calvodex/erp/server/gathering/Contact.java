/*
 * Builds a contact record from a Properties map in which every directory attribute is an ArrayList
 * whose first element is used, plus an "orgId" Long. The constructor derives the braced GUID, the
 * address after the first colon, the domain part of the distinguished name, an organizational-unit
 * ID looked up through OUUtil, and a GMT creation-time string. The deleted flag, dateTime, domain
 * ID and registration ID start null and are filled only through their setters.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class Contact{
	
	private String guid = null;
	private String displayName = null;
	private String mail = null;
	private String legacyExchDN = null;
	private String targetAddress = null;
	private String domainName = null;
	private Long orgID = null;
	private Long domain_id = null;
	private String dateTime = null;
	private Integer deleted = null;	
    private Long registration_ID =null;
    private Object contactCreationTime = null;
    private String dn = null;
    private Long ouID = null;
    
    /**
     * Every attribute key read here must be present with a non-empty list; a missing key gives a
     * null list, and calling get on it throws NullPointerException, so the object is never built.
     */
    public Contact(Properties prop) {
        this.orgID = (Long) prop.get("orgId");        
        this.guid = (String) ((ArrayList) prop.get("objectGUID")).get(0);
        // Wraps the first objectGUID value in braces, so "abc" is stored as "{abc}", and getGuid
        // returns this wrapped form.
        this.guid = "{"+this.guid+"}";
        this.displayName = (String) ((ArrayList) prop.get("displayName")).get(0);
        this.mail = (String) ((ArrayList) prop.get("mail")).get(0);
        this.legacyExchDN = (String) ((ArrayList) prop.get("legacyExchangeDN")).get(0);
        String temp = (String) ((ArrayList) prop.get("targetAddress")).get(0);
        int index = temp.indexOf(":");
        this.targetAddress = temp.substring(index + 1);
        temp = (String) ((ArrayList) prop.get("distinguishedName")).get(0);
        this.dn = temp;
        // The lookup passes orgID, so orgId must be read from prop before this line.
        this.ouID = OUUtil.getInstance().getOrganizationalUnitID(StringUtil.getOUName(temp),this.orgID);
        // The domain name is the DN from the first case-sensitive "DC=" component onward, so
        // "CN=A,OU=B,DC=ex,DC=com" gives "DC=ex,DC=com". With no "DC=" component, substring(-1)
        // throws StringIndexOutOfBoundsException.
        index = temp.startsWith("DC=") ? 0 : temp.indexOf(",DC=");
        // Index 0 means the DN itself starts with "DC=" and is kept whole; a positive index points
        // at the comma, so one is added to drop it.
        this.domainName = temp.substring(index < 1 ? index : index + 1);
        
        // whenCreated must hold only digits, or parseLong throws NumberFormatException; TimeUtil's
        // result is used as epoch milliseconds for Date, and the stored value is text in the form
        // yyyy-MM-dd HH:mm:ss.
        Long creationTime = Long.parseLong((String) ((ArrayList) prop.get("whenCreated")).get(0));
        SimpleDateFormat cDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A zero-offset zone makes the formatted text independent of the server's default time
        // zone.
        cDateTime.setTimeZone(new SimpleTimeZone(0,"GMT"));
        Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
        this.contactCreationTime = cDateTime.format(crD);
    } 
	
	public void setDeleted(Integer deleted)	{
		this.deleted = deleted;
	}
	
	public Integer getDeleted()	{
		return this.deleted;
	}
	
	public String getDateTime(){
		return this.dateTime;
	}
	
	public void setDateTime(String dateTime){
		this.dateTime = dateTime;
	}
	
	public Long getOrgID() {
		return this.orgID;
	}
	
	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}
	public Long getDomainID() {
		return this.domain_id;
	}
	
	public void setDomainID(Long domainID) {
		this.domain_id = domainID;
	}
	
	public String getGuid() {
		return this.guid;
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
	
	public String getTargetAddress() {
		return this.targetAddress;
	}
	
	public String getDomainName() {
		return this.domainName;
	}
	public Long getRegistrationID(){
		return this.registration_ID;
	}
	public void setRegistrationID(Long registrationID){
		this.registration_ID = registrationID;
	}
   	
   	/**
   	 * Takes Object, so a caller may replace the formatted string with another type;
   	 * getCreationTime returns whatever was set last.
   	 */
   	public void setCreationTime(Object creationTime){
		this.contactCreationTime = creationTime;
	}
	public Object getCreationTime(){
		return this.contactCreationTime;
    	}
    	public void setDN(String dn){
    	    this.dn = dn;
    	}
    	public String getDN(){
    	    return this.dn;
    	}  
    	public void setOuID(Long ouID){
    	    this.ouID = ouID;
    	}
    	public Long getOuID(){
    	    return this.ouID;
    	}
	    	
}
