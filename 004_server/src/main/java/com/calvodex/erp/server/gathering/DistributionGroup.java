/*
 * Builds one distribution-group record from the directory attributes gathered for it, and turns
 * raw values into report-ready fields: localized message-restriction placeholders, a GMT creation
 * timestamp, type and scope resource keys, a merged manager list, a domain suffix and an OU. The
 * Properties constructor reads each attribute as an ArrayList of values and catches any failure,
 * while setProps reads the same names as single strings or ready-made lists and lets failures
 * reach the caller. Both paths call fillScopeType to decode the groupType flag, and a later
 * sAMAccountName check can then override its result. updateCache copies the group's common name
 * and domain ID into the shared GroupSIDCache keyed by SID.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;

public class DistributionGroup implements ADObject {
    private String guid;
    /**
     * Raw customGathering property; when it is set and is anything other than "false"
     * (case-insensitive), the constructor fills only customLdapValues and leaves the standard
     * fields null.
     */
    protected String customGathering;
    private String sid;
    private String dn;
    private String commonName;
    private String displayName;
    private String mail;
    private List<String> mailProxy;
    private String mNick;
    private String legacyExchDN;
    private String canonicalName;
    private String groupType;
    private List<String> authOrig;
    private List<String> dLMemSubmitPerms;
    private List<String> unauthOrig;
    private List<String> dLMemRejectPerms;
    private String groupScope;
    private String groupManager;
    private List<String> groupCoManager;
    /**
     * managedBy comes first, followed by any co-managers; when managedBy is absent this is the
     * co-manager list itself, which may be null.
     */
    private List<String> managers;
    private String groupOwner;
    private String serverExchDN;
    private String domainName;
    /**
     * Only setProps and setMembers set this from the "member" property; the Properties constructor
     * leaves it null.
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
    private String last_Mail_Sent_On;
    /**
     * Both builders store a "yyyy-MM-dd HH:mm:ss" GMT string here, but setCreationTime accepts any
     * object.
     */
    private Object groupCreationTime;
    private Boolean requireAuthToSendTo;
    /**
     * Holds a resource key rather than display text, chosen from msExchRequireAuthToSendTo.
     */
    private String sender;
    private List<String> publicDelegates;
    private Map<String, Object> customLdapValues = new HashMap<>();
    private String samAccountName;
    private String organizationalUnit;
    private Long ouID;

    public DistributionGroup() {
    }
    
    /**
     * Counts an attribute as present only if it maps to a non-empty list; a value of another type
     * makes the ArrayList cast throw, and the constructor's catch absorbs that.
     */
    private boolean isValuePresent(Properties value, String columnName){
    	if(value.get(columnName) == null || ((ArrayList)value.get(columnName)).size() == 0){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Expects every directory attribute as an ArrayList whose first element is the single value,
     * and uses "-1" as the default for missing single values. Any exception is printed and
     * swallowed, so the object keeps whatever fields were set before the failure.
     */
    public DistributionGroup(Properties prop) {
        
    	ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        try{
            
            // orgId must already be a Long; it is later passed to the OU lookup.
            this.org_ID = (Long) prop.get("orgId");
            this.guid= isValuePresent(prop, "objectGUID")  ? ((ArrayList<String>)prop.get("objectGUID")).get(0) : "-1";
            // The GUID is always wrapped in braces, so a missing objectGUID becomes "{-1}".
            this.guid = "{" + this.guid + "}";
            if(prop.get("customGathering")!=null)
            {
            	this.customGathering=prop.getProperty("customGathering");
            }
            // The standard attribute mapping runs when customGathering is absent or equals
            // "false"; any other value takes the custom branch below.
            if(this.customGathering==null || prop.getProperty("customGathering").equalsIgnoreCase("false"))
            { 
            this.sid = isValuePresent(prop,"objectSid")  ? ((ArrayList<String>)prop.get("objectSid")).get(0) : "-1";
            this.displayName = isValuePresent(prop, "displayName")  ? ((ArrayList<String>)prop.get("displayName")).get(0) : "-1";
            this.commonName = isValuePresent(prop, "name")  ?  ((ArrayList<String>)prop.get("name")).get(0) : "-1";
            this.mail = isValuePresent(prop, "mail")  ? ((ArrayList<String>)prop.get("mail")).get(0) : "-1";
            // The "-1" default is turned back into null so that a group without a mail address
            // reports no address.
            if(this.mail.equals("-1")) {
                this.mail=null;
            }
            boolean isPresent = isValuePresent(prop, "proxyAddresses");
            if(isPresent){
	            this.mailProxy = (ArrayList<String>) prop.get("proxyAddresses");
	        }
            this.mNick = isValuePresent(prop,"mailNickname") ? ((ArrayList<String>)prop.get("mailNickname")).get(0) : "-1";
            this.legacyExchDN = isValuePresent(prop, "legacyExchangeDN")  ? ((ArrayList<String>)prop.get("legacyExchangeDN")).get(0) : "-1";
            this.canonicalName = isValuePresent(prop, "canonicalName")  ? ((ArrayList<String>)prop.get("canonicalName")).get(0) : "-1";
            // A group with no name attribute falls back to its mail nickname, which can itself be
            // "-1".
            if(this.commonName.equals("-1"))this.commonName = this.mNick;
            if(this.canonicalName.equals("-1"))this.canonicalName =StringUtil.getCanonicalName(((ArrayList<String>)prop.get("distinguishedName")).get(0));
            
            String tempstr = isValuePresent(prop, "msExchRequireAuthToSendTo")  ? ((ArrayList< String>) prop.get("msExchRequireAuthToSendTo")).get(0) : null;
            // Only the value "1", after trimming, restricts senders to inside the organization; a
            // missing or any other value allows senders both inside and outside.
            if( tempstr!=null && tempstr.trim().equalsIgnoreCase("1") )
            {
            	this.requireAuthToSendTo=true;
            	this.sender="erp.report.distributionLists.distList.senders_only_inside";
            }
            else
            {
            	this.requireAuthToSendTo=false;
            	this.sender="erp.report.distributionLists.distList.senders_inside_and_outside";
            }
            isPresent = isValuePresent(prop, "whenCreated");
            if(isPresent)
            {
            	// whenCreated must parse as a long. TimeUtil converts it to epoch milliseconds for
            	// Date, and it is then formatted in GMT so the stored text does not depend on the
            	// server's time zone.
            	Long creationTime = Long.parseLong(((ArrayList<String>) prop.get("whenCreated")).get(0));
            	SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	sd.setTimeZone(new SimpleTimeZone(0,"GMT"));
            	java.util.Date crD = new java.util.Date( TimeUtil.getSystemTimeFromLong(creationTime).longValue());
            	this.groupCreationTime =sd.format(crD);
            } else this.groupCreationTime=null;
            isPresent = isValuePresent(prop, "groupType");
            
            if(isPresent) {
                // groupType is parsed as a signed int; see fillScopeType for how the bits are
                // read.
                int groupFlag = Integer.parseInt(((ArrayList<String>) prop.get("groupType")).get(0));
                fillScopeType(groupFlag);
                
            }   
            this.authOrig = isValuePresent(prop, "authOrig")  ? (ArrayList<String>)prop.get("authOrig") : null;
            this.dLMemSubmitPerms = isValuePresent(prop, "dLMemSubmitPerms")  ? (ArrayList<String>)prop.get("dLMemSubmitPerms") : null;
            
            // Placeholders are inserted only when both accept lists are absent; if one of them is
            // present, the other stays null.
            if( this.authOrig == null && this.dLMemSubmitPerms == null )
            {
            	this.authOrig=new ArrayList<>();
            	this.authOrig.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
            	this.dLMemSubmitPerms=new ArrayList<>();
            	this.dLMemSubmitPerms.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
            }
            
            this.unauthOrig =isValuePresent(prop, "unauthOrig")  ? (ArrayList<String>) prop.get("unauthOrig") : null;
            this.dLMemRejectPerms = isValuePresent(prop, "dLMemRejectPerms")  ? (ArrayList<String>)prop.get("dLMemRejectPerms") : null;
            // Same rule as the accept lists: a reject-from-none placeholder goes into both lists
            // only when neither reject attribute is present.
            if( this.unauthOrig == null && this.dLMemRejectPerms == null )
            {
            	this.unauthOrig=new ArrayList<>();
            	this.unauthOrig.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
            	this.dLMemRejectPerms=new ArrayList<>();
            	this.dLMemRejectPerms.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
            }
            
            this.groupManager = isValuePresent(prop, "managedBy")  ?  ((ArrayList<String>)prop.get("managedBy")).get(0) : "-1";
            this.groupCoManager = isValuePresent(prop, "msExchCoManagedByLink")  ? (ArrayList<String>)prop.get("msExchCoManagedByLink") : null;
            this.managers = new ArrayList();
            // Without managedBy the co-manager list is shared by reference rather than copied, so
            // later changes to one are seen through the other.
            if(this.groupManager.equals("-1")) this.managers = this.groupCoManager;
            
            else {
                    this.managers.add(this.groupManager);
                    if(this.groupCoManager != null) {
                        this.managers.addAll(groupCoManager);
                    }
            }
            
            isPresent = isValuePresent(prop, "publicDelegates");
            if(isPresent){
            	this.publicDelegates = (ArrayList<String>)prop.get("publicDelegates");
            }
            this.groupOwner = isValuePresent(prop, "groupOwner")  ? ((ArrayList<String>) prop.get("groupOwner")).get(0) : null;
            this.serverExchDN = isValuePresent(prop, "msExchExpansionServerName")  ? ((ArrayList<String>) prop.get("msExchExpansionServerName")).get(0) : null;
            // Built from the first distinguishedName value, e.g.
            // "CN=Sales,OU=Groups,DC=corp,DC=local" gives domainName "DC=corp,DC=local". The "-1"
            // default contains no "DC=", so domainName becomes null.
            String temp = isValuePresent(prop, "distinguishedName")  ? (String)((ArrayList)prop.get("distinguishedName")).get(0) : "-1";
            this.dn = temp;
            // Looks up the OU ID from the OU name taken from the DN together with the org ID set
            // above.
            this.ouID=OUUtil.getInstance().getOrganizationalUnitID(StringUtil.getOUName(temp),this.org_ID);
            int index = temp.indexOf("DC=");
            if(index!=-1){
                this.domainName = temp.substring(index);
            }else{
                this.domainName = null;
            }
            this.samAccountName=isValuePresent(prop, "sAMAccountName")  ? ((ArrayList<String>)prop.get("sAMAccountName")).get(0) : "-";
            // When sAMAccountName is absent, the "-" default marks the group as a dynamic
            // distribution list and clears the scope set by fillScopeType.
            if(this.samAccountName=="-"){
            	this.groupType="erp.report.distributionLists.distList.type_dynamicdistribution";
            	this.groupScope=null;
            }
            // When the "-1" default DN is in use no OU is derived; otherwise the OU name is taken
            // from the DN.
            if(this.dn!="-1")
            	this.organizationalUnit=StringUtil.getOUName(dn);
            else
            	this.organizationalUnit=null;
            }
            else
            {
            	// custom gathering only collects the configured custom LDAP attributes
            	String objectClass = "Distribution List(group)";
            	// Only the attributes configured for the "Distribution List(group)" object class
            	// are copied into customLdapValues.
            	ArrayList<String> customLdapList = CustomAttributeUtil.getCustomLdapList(objectClass);
            	this.customLdapValues = CustomAttributeUtil.fillCustomValues(customLdapList, prop);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The sign bit (-2147483648) selects a security group, otherwise a distribution group; bits 2,
     * 4 and 8 set the scope. For example, -2147483646 has the sign bit and bit 2 set, so it gives
     * a security group with global scope.
     */
    public void fillScopeType(int groupFlag) {
        if( ( groupFlag & -2147483648 ) == -2147483648 ) {
                this.groupType = "erp.report.distributionLists.distList.type_security";
        } else {
            this.groupType = "erp.report.distributionLists.distList.type_distribution";
        }
        // The scope bits are tested in the order 2, 4, 8 and the first match wins; if none is set,
        // groupScope keeps its previous value.
        if( ( groupFlag & 2 ) == 2 ) {
            this.groupScope = "erp.report.distributionLists.distList.scope_global";
        } else if( ( groupFlag & 4 ) == 4 ) {
            this.groupScope = "erp.report.distributionLists.distList.scope_domain_local";
        }else if( ( groupFlag & 8 ) == 8 ) {
            this.groupScope = "erp.report.distributionLists.distList.scope_universal";
        }
    }

    /**
     * Reads single values as plain strings and multi-valued attributes as ready-made lists. mail,
     * whenCreated and managedBy must be present, and distinguishedName must contain "DC=", because
     * nothing here guards them and any exception reaches the caller. ouID and org_ID are not
     * touched.
     */
    public void setProps(Properties prop){
    	ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        this.guid= prop.getProperty("objectGUID");
        // A missing SID becomes "-" here, not "-1" as in the constructor.
        this.sid = (prop.getProperty("objectSid")  != null) ? prop.getProperty("objectSid") : "-";
        this.displayName = prop.getProperty("displayName");
        this.commonName = prop.getProperty("cn");
        this.mail = prop.getProperty("mail");
        // Taken as given, so it may be null; no presence check applies, unlike in the constructor.
        this.mailProxy = (List<String>) prop.get("proxyAddresses");
        if(this.mail.equals("-1")) {
                this.mail=null;
        }
        this.mNick = prop.getProperty("mailNickname");
        this.legacyExchDN = prop.getProperty("legacyExchangeDN");
        this.canonicalName = prop.getProperty("canonicalName");
        String tempstr = prop.getProperty("msExchRequireAuthToSendTo") ;
        if( tempstr!=null && tempstr.trim().equalsIgnoreCase("1") )
        {
        	this.requireAuthToSendTo=true;
        	this.sender="erp.report.distributionLists.distList.senders_only_inside";
        }
        else
        {
        	this.requireAuthToSendTo=false;
        	this.sender="erp.report.distributionLists.distList.senders_inside_and_outside";
        }
        // whenCreated must be a String that parses as a long, otherwise parsing throws.
        Long creationTime=Long.parseLong((String)prop.get("whenCreated"));
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sd.setTimeZone(new SimpleTimeZone(0,"GMT"));
        java.util.Date crD = new java.util.Date( TimeUtil.getSystemTimeFromLong(creationTime).longValue() );
        this.groupCreationTime=sd.format(crD);
        if(prop.getProperty("groupType") != null) {
            int groupFlag = Integer.parseInt(prop.getProperty("groupType"));
            fillScopeType(groupFlag);
        }
        // The same both-absent placeholder rule as the constructor applies to the accept and
        // reject lists below.
        this.authOrig =  (List<String>)prop.get("authOrig");
        this.dLMemSubmitPerms =  (List<String>)prop.get("dLMemSubmitPerms");
        if( this.authOrig == null && this.dLMemSubmitPerms == null )
        {
        	this.authOrig=new ArrayList<>();
        	this.authOrig.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        	this.dLMemSubmitPerms=new ArrayList<>();
        	this.dLMemSubmitPerms.add(RB.getString("erp.report.common.dlmessagerestriction.accept_from_everyone"));
        }
        
        this.unauthOrig = (List<String>) prop.get("unauthOrig");
        this.dLMemRejectPerms = (List<String>)prop.get("dLMemRejectPerms");
        if( this.unauthOrig == null && this.dLMemRejectPerms == null )
        {
        	this.unauthOrig=new ArrayList<>();
        	this.unauthOrig.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        	this.dLMemRejectPerms=new ArrayList<>();
        	this.dLMemRejectPerms.add(RB.getString("erp.report.common.dlmessagerestriction.reject_from_none"));
        }
        this.groupManager =  prop.getProperty("managedBy");
        this.groupCoManager = (List<String>)prop.get("msExchCoManagedByLink");
        this.managers = new ArrayList();
        // In this path managedBy must hold "-1", not be missing, for the co-manager-only case to
        // apply.
        if(this.groupManager.equals("-1")) this.managers = this.groupCoManager;
        else {
                this.managers.add(this.groupManager);
                if(this.groupCoManager != null) {
                    this.managers.addAll(groupCoManager);
                }
        }
        if(prop.get("publicDelegates")!=null){
        	this.publicDelegates = (List<String>)prop.get("publicDelegates");
        }
        this.groupOwner = prop.getProperty("groupOwner");
        this.serverExchDN = prop.getProperty("msExchExpansionServerName");
        String temp = prop.getProperty("distinguishedName");
        this.dn = temp;
        int index = temp.indexOf("DC=");
        // Keeps the DN from the first "DC=" onward; a DN without "DC=" makes the substring call
        // throw.
        this.domainName = temp.substring(index);
        this.members = (List<Properties>)prop.get("member");
        this.samAccountName=(prop.getProperty("sAMAccountName")!= null) ?prop.getProperty("sAMAccountName") : "-";
        // An absent sAMAccountName turns the group into a dynamic distribution list, overriding
        // the type from groupType.
        if("-".equals(this.samAccountName)){
        	this.groupType="erp.report.distributionLists.distList.type_dynamicdistribution";
        	this.groupScope=null;
        }
        // Unlike the constructor, this path treats only a null DN as having no OU.
        if(this.dn!=null)
        	this.organizationalUnit=StringUtil.getOUName(dn);
        else
        	this.organizationalUnit=null;

    }
    /**
     * Replaces only the GUID and member list, so it can fill in members on a group built
     * elsewhere. The GUID is stored as given, without the braces the constructor adds.
     */
    public void setMembers(Properties prop) {
        this.guid = prop.getProperty("objectGUID");
        this.members = (List<Properties>)prop.get("member");
    }
    
    public void setMailNick(String mNick) {
        this.mNick = mNick;
    }
    
    public String getMailNick() {
        return this.mNick;
    }
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
    
    /**
     * This setter and the three below replace the list with the raw property value, which is null
     * if the property is absent; no placeholder is added.
     */
    public void setAuthOrig(Properties prop) {
        this.authOrig = (List<String>)prop.get("authOrig");
    }
    public void setUnAuthOrig(Properties prop) {
        this.unauthOrig = (List<String>)prop.get("unauthOrig");
    }
    public void setDLMemSubmitPerms(Properties prop) {
         this.dLMemSubmitPerms = (List<String>)prop.get("dLMemSubmitPerms");
    }
    public void setDLMemRejectPerms(Properties prop) {
         this.dLMemRejectPerms = (List<String>)prop.get("dLMemRejectPerms");
    }
    public List<String> getAuthOrig() {
        return this.authOrig;
    }
    public List<String> getUnAuthOrig() {
        return this.unauthOrig;
    }
    public List<String> getDLMemSubmitPerms() {
         return this.dLMemSubmitPerms;
    }
    public List<String> getDLMemRejectPerms() {
         return this.dLMemRejectPerms;
    }
    
    public void setCommonName(String cn){
    	this.commonName = cn;
    }
    
    public String getCommonName(){
    	return this.commonName;
    }
    
    public Integer getDeleted() {
        return this.deleted;
    }
    
    public void setMail(String mail) {
        this.mail = mail;
    }
    public void setMailProxy(Properties prop) {
        this.mailProxy = (List<String>)prop.get("proxyAddresses");
    }
    public List<String> getMailProxy() {
        return this.mailProxy;
    }
    public void setUniqueValue(String value) {
        this.uniqueValue = value;
    }
    public String getUniqueValue() {
        return this.uniqueValue;
    }
    
    public void setRequireAuthToSendTo(Boolean requireAuthToSendTo) {
    	this.requireAuthToSendTo=requireAuthToSendTo;
    }
    
    public Boolean getRequireAuthToSendTo() {
        return this.requireAuthToSendTo;
    }
    
    public String getSender() {
        return this.sender;
    }
    
    
    public void setLastMailReceivedOn(String last_mail_received_On) {
        this.last_Mail_Received_On = last_mail_received_On;
    }
    
    public void setLastMailSentOn(String last_mail_sent_On) {
        this.last_Mail_Sent_On = last_mail_sent_On;
    }
    
    /**
     * Raw List parameter, so element types are not checked when the value is stored.
     */
    public void setPublicDelegates(List publicDelegates){
    	this.publicDelegates=publicDelegates;
    }
    
    public List getPublicDelegates(){
    	return this.publicDelegates;
    }
    public String getLastMailReceivedOn() {
        return this.last_Mail_Received_On;
    }
    
    public String getLastMailSentOn() {
        return this.last_Mail_Sent_On;
    }
    public void settotalRecipients(Integer totalRecipients) {
        this.totalRecipients = totalRecipients;
    }
    public Integer gettotalRecipients() {
        return this.totalRecipients;
    }
    
    public void setNestedDLCount(Long nestedDLCount) {
        this.nestedDLCount = nestedDLCount;
    }
    public Long getNestedDLCount() {
        return this.nestedDLCount;
    }
    
    public Long getDomainID() {
        return domain_ID;
    }
    
    public String getDN() {
        return dn;
    }
    public String getOrganizationalUnit() {
		return organizationalUnit;
	}
    public void setDomainID(Long domain_ID) {
        this.domain_ID = domain_ID;
    }

    public Long getOrgID() {
        return org_ID;
    }

    public void setOrgID(Long org_ID) {
        this.org_ID = org_ID;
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
    
    public String getCustomGathering() {
        return customGathering;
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
    
    /**
     * Overrides the formatted timestamp with any object, which getCreationTime returns unchanged.
     */
    public void setCreationTime(Object creationTime)
    {
    	this.groupCreationTime=creationTime;
    }
    
    public Object getCreationTime()
    {
    	return groupCreationTime;
    }
    public Map<String, Object> getCustomLdapValues() {
        return customLdapValues;
    }
    public void setOuID(Long ouID) {
		this.ouID = ouID;
	}

	public Long getOuID() {
		return ouID;
	}
    /**
     * Only "GroupSIDCache" is handled; any other value does nothing. The shared cache table is
     * changed in place and then written back through the cache manager.
     */
    @Override
    public void updateCache(String forWhat)
    {
    	CacheManager cm=CacheManager.getInstance();
    	if( forWhat.equals("GroupSIDCache") )
        {
        	Hashtable groupCache=cm.getCache("GroupSIDCache");
        	Hashtable ht=new Hashtable();
        	// A missing common name is stored as "-" because Hashtable refuses null values.
        	if(this.getCommonName()==null)
        		ht.put("COMMON_NAME", "-");
        	else
        		ht.put("COMMON_NAME", this.getCommonName());
        	// The domain ID must be set before this call, since Hashtable.put throws on a null
        	// value.
        	ht.put("DOMAIN_ID", this.getDomainID());
    		// The key is the lower-cased SID, so the SID must be non-null.
    		groupCache.put(this.getSid().toLowerCase(), ht);
    		cm.updateCache("GroupSIDCache", groupCache);
        }
    }

	public void setSamAccountName(String samAccountName) {
		this.samAccountName = samAccountName;
	}

	public String getSamAccountName() {
		return samAccountName;
	}
}
