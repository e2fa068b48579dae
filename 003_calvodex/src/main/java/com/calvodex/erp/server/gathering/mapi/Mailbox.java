/*
 * Holds one mailbox's gathered statistics (display name, legacy Exchange DN, size, message count,
 * last logon user and time) together with database identifiers and date strings that are filled in
 * later through setters. The six-argument constructor takes the gathered values as they are. The
 * no-argument constructor starts size and count at zero and leaves the strings null.
 * getMailboxLastLogonUser is the only getter that changes its value: it returns an empty string in
 * place of null.
 */
package com.calvodex.erp.server.gathering.mapi;

/*
Holds the properties of one mailbox gathered from an MS Exchange Server.
*/

public class Mailbox
{
    private String mailboxDisplayName;
    private String mailboxLegacyExchangeDN;
    /**
     * Boxed Long. The six-argument constructor stores whatever it is given, including null.
     * Unboxing a null here, as populateDB does with `long mailboxSize = getMailboxSize()`, throws
     * NullPointerException.
     */
    private Long mailboxSize;
    private Long mailboxMessageCount;
    private String  mailboxLastLogonUser;
    private String mailboxLastLogonTime;
    /**
     * Neither constructor sets this field or any of the fields below it, so each stays null until
     * its setter is called.
     */
    private Long mailbox_id;
    private String date_mailboxdaily;
    private String current_datetime;
    private Long server_id;
    private Long orgId;
    private Long registration_ID;

    /**
     * Size and count start at zero, so getMailboxSize and getMailboxMessageCount can be unboxed
     * safely on a default instance.
     */
    public Mailbox(){
        mailboxDisplayName = null;
        mailboxLegacyExchangeDN = null;    
        mailboxSize = 0L;
        mailboxMessageCount = 0L;
        mailboxLastLogonUser = null;
        mailboxLastLogonTime = null;
    }
    
    public Mailbox(String mailboxDisplayName, 
                    String mailboxLegacyExchangeDN, 
                    Long mailboxSize, 
                    Long mailboxMessageCount, 
                    String mailboxLastLogonUser, 
                    String mailboxLastLogonTime)
    {
        this.mailboxDisplayName = mailboxDisplayName;
        this.mailboxLegacyExchangeDN = mailboxLegacyExchangeDN;    
        this.mailboxSize = mailboxSize;
        this.mailboxMessageCount = mailboxMessageCount;
        this.mailboxLastLogonUser = mailboxLastLogonUser;
        this.mailboxLastLogonTime = mailboxLastLogonTime;
    }
    
    public String getMailboxDisplayName()
    {
        return mailboxDisplayName;
    }

    public String getMailboxLegacyExchangeDN()
    {
        return mailboxLegacyExchangeDN;
    }
    
    public Long getMailboxSize()
    {
        return mailboxSize;
    }
    
    public Long getMailboxMessageCount()
    {
        return mailboxMessageCount;
    }
    
    /**
     * A null user comes back as "". This undoes on read the "" to null conversion that
     * setOneUserProps makes on write, so populateDB has to test for both null and "".
     */
    public String getMailboxLastLogonUser()
    {
        if(mailboxLastLogonUser == null) {
            return "";
        }
        return mailboxLastLogonUser;
    }

    public Long getOrgID(){
        return orgId;
    }
    
    public void setOrgID(Long orgId){
        this.orgId= orgId;
    }

    public String getMailboxLastLogonTime()
    {
        return mailboxLastLogonTime;
    }
    
    public void setMailboxDisplayName(String mailboxDisplayName)
    {
        this.mailboxDisplayName = mailboxDisplayName;
    }
    
    public void setMailboxLegacyExchangeDN(String mailboxLegacyExchangeDN)
    {
        this.mailboxLegacyExchangeDN = mailboxLegacyExchangeDN;
    }
    
    /**
     * Takes a primitive long, which is autoboxed. This setter and setMailboxMessageCount therefore
     * cannot store null, while the constructor can.
     */
    public void setMailboxSize(long mailboxSize)
    {
        this.mailboxSize = mailboxSize;
    }
    
    public void setMailboxMessageCount(long mailboxMessageCount)
    {
        this.mailboxMessageCount = mailboxMessageCount;
    }
    
    public void setMailboxLastLogonUser(String mailboxLastLogonUser)
    {
        this.mailboxLastLogonUser = mailboxLastLogonUser;
    }
    
    public void setMailboxLastLogonTime(String mailboxLastLogonTime)
    {
        this.mailboxLastLogonTime = mailboxLastLogonTime;
    }
    
    public void setMailboxID(Long mailbox_id){
        this.mailbox_id = mailbox_id;
    }
    
    public Long getMailboxID() {
        return mailbox_id;
    }
    
    /**
     * Stored exactly as passed; no date format is checked or enforced.
     */
    public void setDateMailboxDaily(String date_mailboxdaily){
        this.date_mailboxdaily = date_mailboxdaily;
    }
    
    public String getDateMailboxDaily() {
        return date_mailboxdaily;
    }
    
    /**
     * The parameter spelling differs from the field, but it is still assigned to current_datetime.
     */
    public void setCurrentDateTime(String current_dateTime){
        this.current_datetime = current_dateTime;
    }
    
    public String getCurrentDateTime() {
        return current_datetime;
    }
    
    public Long getServerID(){
        return server_id;
    }
    
    public void setServerID( Long server_id){
        this.server_id=server_id;
    }
    public Long getRegistrationID(){
       return registration_ID;
    }
        
    public void setRegistrationID(Long registrationID){
        this.registration_ID = registrationID;
    }
}
