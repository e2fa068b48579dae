/*
 * Builds a report model of a directory distribution group from a Properties map of attribute
 * values and serves it through getters and setters. The constructor and setProps apply the same
 * mapping. A "-1" placeholder becomes null or is skipped, the creation time becomes GMT text,
 * groupType bits become resource keys through fillScopeType, missing message-restriction pairs get
 * localized defaults, and the manager and co-managers merge into one list. Only setProps also
 * loads the member list. updateCache then publishes the common name and domain ID under the
 * lowercased SID, so the domain ID must be set first.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;

public class DistributionGroup implements ADObject {
	private String guid;
	private String sid;
	private String dn;
	private String commonName;
	private String displayName;
	private String mail;
	private List<String> mailProxy ;
	private String mNick;
	private String legacyExchDN;
	private String canonicalName;
	/**
	 * Holds a resource-bundle key, not display text, chosen by fillScopeType from the groupType
	 * bits.
	 */
	private String groupType;
	private List<String> authOrig ; 
	private List<String> dLMemSubmitPerms;
	private List<String> unauthOrig ;
	private List<String> dLMemRejectPerms;
	/**
	 * Resource key for global, domain-local or universal scope; it keeps its earlier value when
	 * none of those bits is set.
	 */
	private String groupScope;
	private String groupManager;
	private List<String> groupCoManager ;
	/**
	 * Lists managedBy first, then the co-managers; when managedBy is "-1" this field is the
	 * co-manager list object itself and may be null.
	 */
	private List<String> managers ;
	private String groupOwner;
	private String serverExchDN;
	private String domainName;
	/**
	 * Each member as its own Properties map; only setProps and setMembers fill it, so after the
	 * Properties constructor it is null.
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
	private Object groupCreationTime;
	private Boolean requireAuthToSendTo;
	
	public DistributionGroup() {
		
	}
	
	/**
	 * mail, managedBy, whenCreated, groupType and distinguishedName must be present, because each
	 * is used directly through equals, parsing or indexOf.
	 */
	public DistributionGroup(Properties prop) {
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		
		guid = prop.getProperty("objectGUID");
		sid = prop.getProperty("objectSid");
		displayName = prop.getProperty("displayName");
		commonName = prop.getProperty("cn");
        
        mail = prop.getProperty("mail");
        mailProxy = (List<String>)prop.get("proxyAddresses");
        // "-1" marks a group without a primary address, and it is stored as null so getMail
        // returns null.
        if(mail.equals("-1")){
        	mail=null;
        }
        mNick = prop.getProperty("mailNickname");
        
        legacyExchDN = prop.getProperty("legacyExchangeDN");
        canonicalName = prop.getProperty("canonicalName");
        
        String tempstr = prop.getProperty("msExchRequireAuthToSendTo");
        // Only the value 1, ignoring surrounding spaces, turns the flag on; absent, "0" or any
        // other text gives false, so the field is never null after this mapping.
        if(tempstr != null && tempstr.trim().equalsIgnoreCase("1")){
        	requireAuthToSendTo=true;
        }else{
        	requireAuthToSendTo=false;
        }
        
        // whenCreated arrives as a numeric string; TimeUtil's result is used as the millisecond
        // value Date needs, and the GMT zone keeps the printed text independent of the server's
        // default zone.
        Long creationTime = Long.parseLong((String)prop.get("whenCreated"));
       	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       	simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
		groupCreationTime = simpleDateFormat.format(crD);
        
        
        // parseInt accepts the negative text that a set top bit produces, since 0x80000000 is the
        // int sign bit.
        int groupFlag = Integer.parseInt((prop.getProperty("groupType")));
        fillScopeType(groupFlag);
                
        authOrig = (List<String>)prop.get("authOrig");
        dLMemSubmitPerms = (List<String>)prop.get("dLMemSubmitPerms");
        
        // Defaults apply only when both accept lists are missing; if just one is present, the
        // other stays null. When applied, both lists hold the same localized accept-from-everyone
        // text, and the reject pair below follows the same rule with reject-from-none.
        if (authOrig == null && dLMemSubmitPerms == null)
        {
        	authOrig = new ArrayList<String>();
        	authOrig.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        	dLMemSubmitPerms = new ArrayList<String>();
        	dLMemSubmitPerms.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        }
        
        unauthOrig = (List<String>)prop.get("unauthOrig");
        dLMemRejectPerms = (List<String>)prop.get("dLMemRejectPerms");
        
        if (unauthOrig == null && dLMemRejectPerms == null)
        {
        	unauthOrig = new ArrayList<String>();
        	unauthOrig.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        	dLMemRejectPerms = new ArrayList<String>();
        	dLMemRejectPerms.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        }
        
        groupManager = prop.getProperty("managedBy");
        groupCoManager = (List<String>)prop.get("msExchCoManagedByLink");
        managers = new ArrayList<String>() ;
        
        // With managedBy "-1" there is no primary manager, and managers becomes the co-manager
        // list itself. Otherwise, managedBy A with co-managers [B, C] gives [A, B, C], and a null
        // co-manager list gives [A].
        if(groupManager.equals("-1"))
        {
        	managers = groupCoManager;
        }
        else
        {
        	managers.add(groupManager);
        	if(groupCoManager != null) managers.addAll(groupCoManager);
        }
        
        groupOwner = prop.getProperty("groupOwner");
        serverExchDN = prop.getProperty("msExchExpansionServerName");
        String temp = (prop.getProperty("distinguishedName"));
        dn = temp;
        // The domain name is the tail from the first DC= component. For example,
        // CN=Sales,OU=Groups,DC=ab,DC=cd gives DC=ab,DC=cd, so the DN is expected to contain DC=.
        int index = temp.indexOf("DC=") ;
        domainName = temp.substring(index);
	}//end of parameterised constructor.
	
	/**
	 * Bit 0x80000000 selects security, otherwise distribution. Scope checks bit 2, then 4, then 8,
	 * and the first match wins. For example, 0x80000002, parsed from -2147483646, gives security
	 * and global, and 8 gives distribution and universal.
	 */
	public void fillScopeType(int groupFlag)
	{
		if ((groupFlag & 0x80000000) == 0x80000000)
			groupType = new String("erp.report.distributionLists.distList.type_security");
		else
			groupType = new String("erp.report.distributionLists.distList.type_distribution");
			
        if ((groupFlag & 2) == 2)
        	groupScope = new String("erp.report.distributionLists.distList.scope_global");
        else if ((groupFlag & 4) == 4)		
        	groupScope = new String("erp.report.distributionLists.distList.scope_domain_local");
        else if ((groupFlag & 8) == 8)
        	groupScope = new String("erp.report.distributionLists.distList.scope_universal");
	}//end of fillScopeType()
	
	/**
	 * Refills the mapped fields from a new attribute map with the constructor's rules and also
	 * reads member. Earlier values are replaced, except groupScope when no scope bit is set.
	 */
	public void setProps(Properties prop) {
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		guid = prop.getProperty("objectGUID");
		sid = prop.getProperty("objectSid");
        
		displayName = prop.getProperty("displayName");
        
		commonName = prop.getProperty("cn");
        
       mail = prop.getProperty("mail");
        mailProxy = (List<String>)prop.get("proxyAddresses");
        if(mail.equals("-1")){
        	mail=null;
        }
        mNick = prop.getProperty("mailNickname");
        
        legacyExchDN = prop.getProperty("legacyExchangeDN");
        canonicalName = prop.getProperty("canonicalName");
        
        String tempstr = prop.getProperty("msExchRequireAuthToSendTo");
        if(tempstr != null && tempstr.trim().equalsIgnoreCase("1")){
        	requireAuthToSendTo=true;
        }else{
        	requireAuthToSendTo=false;
        }
        
        
        //retrieving the creation time of the group.
        Long creationTime = Long.parseLong((String)prop.get("whenCreated"));
        //changing the creation time format into string(yyyy-MM-dd HH:mm:ss).
       SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
		groupCreationTime = simpleDateFormat.format(crD);
        
        
        int groupFlag = Integer.parseInt((prop.getProperty("groupType")));
        fillScopeType(groupFlag);
        
        
        authOrig = (List<String>)prop.get("authOrig");
		dLMemSubmitPerms = (List<String>)prop.get("dLMemSubmitPerms");
        
        if (authOrig == null && dLMemSubmitPerms == null)
        {
        	authOrig = new ArrayList<String>();
        	authOrig.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        	dLMemSubmitPerms = new ArrayList<String>();
        	dLMemSubmitPerms.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        }
        
        unauthOrig = (List<String>)prop.get("unauthOrig");
        dLMemRejectPerms = (List<String>)prop.get("dLMemRejectPerms");
        
        if (unauthOrig == null && dLMemRejectPerms == null)
        {	
        	unauthOrig = new ArrayList<String>();
        	unauthOrig.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        	dLMemRejectPerms = new ArrayList<String>();
        	dLMemRejectPerms.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        }
        
        groupManager = prop.getProperty("managedBy");
        groupCoManager = (List<String>)prop.get("msExchCoManagedByLink");
        managers = new ArrayList<String>() ;
        
        if(groupManager.equals("-1"))
        {
        	managers = groupCoManager;
        }
        else
        {
        	managers.add(groupManager);
        	if(groupCoManager != null) managers.addAll(groupCoManager);
        }
        
        groupOwner = prop.getProperty("groupOwner");
        
        serverExchDN = prop.getProperty("msExchExpansionServerName");
        String temp = (prop.getProperty("distinguishedName"));
                
        dn = temp;
        int index = temp.indexOf("DC=") ;
        domainName = temp.substring(index);
        members = (List<Properties>)prop.get("member");
	}

	/**
	 * Refreshes only guid and members; every other field keeps its value.
	 */
	public void setMembers(Properties prop) {
		guid = prop.getProperty("objectGUID");
		members = (List<Properties>)prop.get("member");
	}
	
	public void setMailNick(String mNick) {
		this.mNick = mNick;
	}
	public String getMailNick() {
		return mNick;
	}
	
	public void setDeleted(Integer deleted){
		this.deleted = deleted;
	}
	/**
	 * These four setters store the raw list without the accept-everyone or reject-none defaults
	 * that the full mapping adds, so each can leave its field null.
	 */
	public void setAuthOrig(Properties prop) {
		authOrig = (List<String>)prop.get("authOrig");
	}
	public void setUnAuthOrig(Properties prop) {
		unauthOrig = (List<String>)prop.get("unauthOrig");
	}
	public void setDLMemSubmitPerms(Properties prop) {
		dLMemSubmitPerms = (List<String>)prop.get("dLMemSubmitPerms");
	}
	public void setDLMemRejectPerms(Properties prop) {
		dLMemRejectPerms = (List<String>)prop.get("dLMemRejectPerms");
	}
	
	public List<String> getAuthOrig() {
		return authOrig;
	}
	public List<String> getUnAuthOrig() {
		return unauthOrig;
	}
	public List<String> getDLMemSubmitPerms() {
		return dLMemSubmitPerms;
	}
	public List<String> getDLMemRejectPerms() {
		return dLMemRejectPerms;
	}
	public void setCommonName(String cn) {
		commonName = cn;
	}
	public String getCommonName() {
		return commonName;
	}
	public Integer getDeleted(){
		return deleted;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public void setMailProxy(Properties prop) {
		mailProxy = (List<String>)prop.get("proxyAddresses");
	}
	public List<String> getMailProxy() {
		return mailProxy;
	}	
	public void setUniqueValue(String value){
		this.uniqueValue = value;
	}
	public String getUniqueValue(){
		return uniqueValue;
	}
	
	public void setRequireAuthToSendTo(Boolean requireAuthToSendTo) {
		this.requireAuthToSendTo = requireAuthToSendTo;
	}
	public Boolean getRequireAuthToSendTo(){
		return requireAuthToSendTo;
	}
	
	public void setLastMailReceivedOn(String last_mail_received_On) {
		this.last_Mail_Received_On = last_mail_received_On;
	}
	public String getLastMailReceivedOn(){
		return last_Mail_Received_On;
	}
	public void settotalRecipients(Integer totalRecipients){
		this.totalRecipients = totalRecipients;
	}
	public Integer gettotalRecipients(){
		return totalRecipients;
	}
	
	public void setNestedDLCount(Long nestedDLCount){
		this.nestedDLCount = nestedDLCount;
	}
	public Long getNestedDLCount(){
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
		return sid;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getMail() {
		return mail;
	}
	public String getLegacyExchDN() {
		return legacyExchDN;
	}
	public String getCanonicalName() {
		return canonicalName;
	}
	public String getGroupType() {
		return groupType;
	}
	public String getGroupScope() {
		return groupScope;
	}
	public List<String> getManagers() {
		return managers;
	}
	public String getGroupOwner() {
		return groupOwner;
	}
	public String getServerExchDN() {
		return serverExchDN;
	}
	public String getDomainName() {
		return domainName;
	}	
	public List<Properties> getMembers() {
		return members;
	}
	
	public void setCreationTime(Object creationTime){
		this.groupCreationTime = creationTime;
	}
	
	public Object getCreationTime(){
		return groupCreationTime;
	}	
	
	/**
	 * Acts only for the exact name GroupSIDCache, and any other name does nothing. It reads the
	 * shared table, adds an entry keyed by the lowercased SID that holds COMMON_NAME and
	 * DOMAIN_ID, and writes the table back.
	 */
	public void updateCache(String cacheName)
	{
		CacheManager cm = CacheManager.getInstance();
		if(cacheName.equals("GroupSIDCache"))
		{
			Hashtable groupCache = cm.getCache("GroupSIDCache");
			Hashtable ht = new Hashtable();
			
			// Hashtable rejects null values, so a missing common name is stored as "-". DOMAIN_ID
			// has no such substitute and must be set through setDomainID beforehand.
			if ( getCommonName() == null) ht.put("COMMON_NAME", "-");
			else ht.put("COMMON_NAME", getCommonName());
			
			ht.put("DOMAIN_ID",      getDomainID() );
			
			groupCache.put(getSid().toLowerCase(), ht);
			
			cm.updateCache("GroupSIDCache", groupCache);
		}
		
	}//end of updateCache method()
	
}
