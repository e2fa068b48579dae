/*
 * Holds one room resource's booking settings, delegates and identity, all passed to the
 * constructor, plus IDs, a mailbox link and timestamps that are set afterwards. Numeric limits are
 * Longs, and the option values are kept as the strings passed in. updateCache publishes the room
 * ID into the shared "RoomCache" keyed by the lowercased room name. setRoomID should therefore run
 * before it, and the room name must not be null.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/* This class is used to store the details about the 
    Exchange Room
 */
public class Room implements ADObject   {
    private String roomname;
    /**
     * After the constructor this is an empty list when the delegates text was "-".
     * setroomdelegates can replace it with any list, including null.
     */
    private ArrayList<String> roomdelegates;
    /**
     * The Long limits below are stored as given, with no range check and no null handling.
     */
    private Long bookingwindow;
    private Long maximumduration;
    private Long maximumconflictinstances;
    private Long orgID;
    private Long roomid;
    private Long mailboxid;
    /**
     * Separate from rmtimestamp: setDateTime and getDateTime use this field, while settimestamp
     * and gettimestamp use rmtimestamp.
     */
    private String dateTime;
    private Long conflictpercentagesallowed;
    private Long roomcapacity;
    private String resourcebookingagent;
    private String allowconflicts;
    private String allowrepeatrequests;
    private String roomdisplayname;
    private String schdlduringworkinghrs;
    private String deleteattachments;
    private String deletecomments;
    private String deletesubject;
    private String deletenoncalendaritems;
    private String addorganizernametosubject;
    private Long registrationID;
	private Integer deleted;
	private String legacydn;
	private String rmtimestamp;
    /**
     * Copies each argument into its field in order and sets nothing else, so roomid, mailboxid,
     * registrationID and both timestamps stay null until their setters run. Any exception is
     * printed and swallowed, so the object is still returned, with every field after the failing
     * step left null. A null froomdelegates, for example, leaves everything but roomname null.
     */
    public Room(String fidentity,Long fbookingwindow,Long fmaximumduration,Long fmaximumconflictinstances,Long fconflictpercentagesallowed,String fresourcebookingagent,String fallowconflicts,String fallowrepeatrequests,String fschdlduringworkinghrs,String fdeleteattachments,String fdeletecomments,String fdeletesubject,String fdeletenoncalendaritems,String faddorganizernametosubject,String froomdelegates,Long froomcapacity,String froomdisplayname,Long orgid,String flegacydn)
	{
		try
		{
		roomname = fidentity;
		// The "-" marker means no delegates. Otherwise the text is split on ";": "a;b" gives [a,
		// b], "a;;b" keeps an empty middle entry, and a trailing ";" adds nothing. Wrapping the
		// result in ArrayList makes the list growable, since Arrays.asList returns a fixed-size
		// view.
		if(froomdelegates.equals("-"))
		{
			roomdelegates = new ArrayList<String>();
		}
		else
		{
		roomdelegates = new ArrayList<String>(Arrays.asList(froomdelegates.split(";")));
		}	
		bookingwindow = fbookingwindow;
		maximumduration = fmaximumduration;
		maximumconflictinstances = fmaximumconflictinstances;
		conflictpercentagesallowed = fconflictpercentagesallowed;
		roomcapacity = froomcapacity;
		roomdisplayname = froomdisplayname;
		resourcebookingagent = fresourcebookingagent;
		allowconflicts = fallowconflicts;
		allowrepeatrequests = fallowrepeatrequests;
		schdlduringworkinghrs = fschdlduringworkinghrs;
		deleteattachments = fdeleteattachments;
		deletecomments = fdeletecomments;
		deletesubject = fdeletesubject;
		deletenoncalendaritems = fdeletenoncalendaritems;
		addorganizernametosubject = faddorganizernametosubject;
		orgID = orgid;
		legacydn = flegacydn;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    public void setRoomID(Long roomid) {
        this.roomid = roomid;
    }
    
    public Long getRoomID() {
        return roomid;
    }
    
     public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
    
    public String getDateTime() {
        return dateTime;
    }
    
    public String getRoomName() {
        return roomname;
    }
    
    public void setRoomName(String roomname) {
       this.roomname=roomname;
    }
  
    public String getRoomDisplayName() {
        return roomdisplayname;
    }
    
    public void setRoomDisplayName(String roomdisplayname) {
        this.roomdisplayname = roomdisplayname;
    }
    
    public Long getRegistrationID() {
        return registrationID;
    }
    
    public void setRegistrationID(Long registrationID) {
        this.registrationID = registrationID;
    }
    
    public Long getbookingwindow() {
		return bookingwindow;
    }

    public Long getmaximumduration() {
		return maximumduration;
    }
    
    public Long getmaximumconflictinstances() {
		return  maximumconflictinstances;
    }
	
	public Long getconflictpercentagesallowed() {
		return  conflictpercentagesallowed;
    }
	
	public Long getroomcapacity() {
		return  roomcapacity;
    }
	
	public String getresourcebookingagent() {
		return resourcebookingagent;
    }
	
	public String getallowconflicts() {
		return allowconflicts;
    }
	
	public String getallowrepeatrequests() {
		return allowrepeatrequests;
    }
	
	public String getschdlduringworkinghrs() {
		return schdlduringworkinghrs;
    }
	
	public String getdeleteattachments() {
		return deleteattachments;
    }
	
	public String getdeletecomments() {
		return  deletecomments;
    }
	
	public String getdeletesubject() {
		return deletesubject;
    }
	
	public String getdeletenoncalendaritems() {
		return deletenoncalendaritems;
    }
	
	public String getaddorganizernametosubject() {
		return addorganizernametosubject;
    }
	
	
	public ArrayList<String> getroomdelegates() {
		return roomdelegates; 
	}
	
	public String getroomlegacydn() {
		return legacydn;
	}
	
	/**
	 * Stores the given list itself, so the caller's later changes show in getroomdelegates.
	 */
	public void setroomdelegates(ArrayList<String> delegates)   {
		this.roomdelegates = delegates;
    }
  
    public void  setbookingwindow(Long bookingwindow)  {
        this.bookingwindow = bookingwindow;
    }

     public void  setmaximumduration(Long maximumduration)  {
        this.maximumduration = maximumduration;
    }
  
    public void  setmaximumconflictinstances(Long maximumconflictinstances)  {
        this.maximumconflictinstances = maximumconflictinstances;
    }
	
	 public void setroomlegacydn(String legacydn)   {
        this.legacydn = legacydn;
    }
	
	 public void  setconflictpercentagesallowed(Long conflictpercentagesallowed)  {
        this.conflictpercentagesallowed = conflictpercentagesallowed;
    }
	
	 public void  setroomcapacity(Long roomcapacity)  {
        this.roomcapacity = roomcapacity;
    }
	
	 public void  setresourcebookingagent(String resourcebookingagent)  {
        this.resourcebookingagent = resourcebookingagent;
    }
	
	public void  setallowconflicts(String allowconflicts)  {
        this.allowconflicts = allowconflicts;
    }
	
	public void  setallowrepeatrequests(String allowrepeatrequests)  {
        this.allowrepeatrequests = allowrepeatrequests;
    }
	
	public void  setschdlduringworkinghrs(String schdlduringworkinghrs)  {
        this.schdlduringworkinghrs = schdlduringworkinghrs;
    }
	
	public void  setdeleteattachemnts(String deleteattachments)  {
        this.deleteattachments = deleteattachments;
    }
	
	 public void  setdeletecomments(String deletecomments)  {
        this.deletecomments = deletecomments;
    }
	
	 public void  setdeletesubject(String deletesubject)  {
        this.deletesubject = deletesubject;
    }
	
	public void  setdeletenoncalendaritems(String deletenoncalendaritems)  {
        this.deletenoncalendaritems = deletenoncalendaritems;
    }
	
	public void  setaddorganizernametosubject(String addorganizernametosubject)  {
        this.addorganizernametosubject = addorganizernametosubject;
    }

   /**
    * cacheName is not used. The table is fetched from CacheManager, given one entry holding
    * ROOM_ID, and passed back to updateCache. Two rooms whose names differ only in letter case
    * share a key, so the later call wins. A null room name throws NullPointerException.
    */
   public void updateCache(String cacheName) {
	 CacheManager cm = CacheManager.getInstance();
        Hashtable roomCache = cm.getCache("RoomCache");
        Hashtable ht = new Hashtable();
        ht.put("ROOM_ID",this.getRoomID());
        roomCache.put((this.getRoomName()).toLowerCase(),ht);
        cm.updateCache("RoomCache",roomCache);
    }
    public Long getOrgID() {
        return orgID;
    }
    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }
    
    
    
    public void setMailboxID(Long mailboxid) {
        this.mailboxid = mailboxid;
    }
    
    public Long getMailboxID() {
        return mailboxid;
    }
    
    /**
     * Writes rmtimestamp, not dateTime.
     */
    public void settimestamp(String timestamp) {
	    rmtimestamp = timestamp;
    }
    
    public String gettimestamp() {
	    return rmtimestamp;
    }
    

}
