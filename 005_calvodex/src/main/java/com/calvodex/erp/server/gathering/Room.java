/*
 * Holds one room or equipment resource's booking settings, delegates, location and IDs for
 * reports. The constructor takes the settings in one call and turns the delegate string into a
 * list. Room ID, mailbox ID, timestamp and registration ID come through setters afterwards.
 * updateCache then stores the ID under the lowercased room name in a room or equipment cache, so
 * setRoomID must be called before it.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Booking options are kept as the strings or Longs passed in, with no parsing or range check, and
 * may be null.
 */
public class Room implements ADObject {
	
	private String roomname;
	private ArrayList<String> roomdelegates; //split from a semicolon delimited string
	private Long bookingwindow;
	private Long maximumduration;
	private Long maximumconflictinstances;
	private Long orgID;
	/**
	 * Serves as both the room and the equipment ID; updateCache picks the key name from the cache
	 * name.
	 */
	private Long roomid;
	private Long mailboxid;
	private String dateTime;
	private Long conflictpercentagesallowed;
	private Long roomcapacity;
	private String  resourcebookingagent;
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
	private String city;
	private String country;
	
	/**
	 * froomdelegates is a semicolon-delimited list, with "-" or null meaning none. Exceptions are
	 * only printed.
	 */
	public Room(String fidentity, Long fbookingwindow, Long fmaximumduration, Long fmaximumconflictinstances, Long fconflictpercentagesallowed, 
			    String fresourcebookingagent, String fallowconflicts, String fallowrepeatrequests, String fschdlduringworkinghrs,
			    String fdeleteattachments, String fdeletecomments, String fdeletesubject, String fdeletenoncalendaritems,
			    String faddorganizernametosubject, String froomdelegates, Long froomcapacity, String froomdisplayname, Long orgid, 
			    String flegacydn, String fcity, String fcountry ) {
		try{
		 this.roomname = fidentity;
		 
		 // "-" and null both mean no delegates and give an empty, modifiable list.
		 if(froomdelegates == null || froomdelegates.equals("-")){
			 this.roomdelegates = new ArrayList< String>();
		 }else{
			 // split drops trailing empty pieces, so "a;b;" gives [a, b] while "a;;b" keeps an
			 // empty middle entry, and spaces around names are kept. Copying into an ArrayList
			 // makes the list resizable, unlike the fixed-size Arrays.asList view.
			 this.roomdelegates = new ArrayList<String>(Arrays.asList((froomdelegates.split(";"))));
		 }
	
		 this.bookingwindow = fbookingwindow;
		 this.maximumduration = fmaximumduration;
		 this.maximumconflictinstances = fmaximumconflictinstances;
		 this.conflictpercentagesallowed = fconflictpercentagesallowed;
		 this.roomcapacity = froomcapacity;
		 this.roomdisplayname = froomdisplayname;
		 this.resourcebookingagent = fresourcebookingagent;
		 this.allowconflicts = fallowconflicts;
		 this.allowrepeatrequests = fallowrepeatrequests;
		 this.schdlduringworkinghrs = fschdlduringworkinghrs;
		 this.deleteattachments = fdeleteattachments;
		 this.deletecomments = fdeletecomments;
		 this.deletesubject = fdeletesubject;
		 this.deletenoncalendaritems = fdeletenoncalendaritems;
		 this.addorganizernametosubject = faddorganizernametosubject;
		 this.orgID = orgid;
		 this.legacydn = flegacydn;
		 this.city = fcity;
		 this.country = fcountry;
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
		this.roomname = roomname;
	}
	
	public String getRoomDisplayName(){
		return roomdisplayname;
	}
	
	public void setRoomDisplayName(String roomdisplayname){
		this.roomdisplayname = roomdisplayname;
	}
	
	public Long getRegistrationID() {
		return registrationID;
	}

	public void setRegistrationID(Long registrationID) {
		this.registrationID = registrationID;
	}
	
	public Long getbookingwindow(){
		return this.bookingwindow;
	}
	
	public Long getmaximumduration(){
		return this.maximumduration;
	}
	
	public Long getmaximumconflictinstances(){
		return this.maximumconflictinstances;
	}
	
	public Long getconflictpercentagesallowed(){
		return this.conflictpercentagesallowed;
	}
	
	public Long getroomcapacity(){
		return this.roomcapacity;
	}
	
	public String getresourcebookingagent(){
		return this.resourcebookingagent;
	}
	
	public String getallowconflicts(){
		return this.allowconflicts;
	}
	public String getallowrepeatrequests(){
		return this.allowrepeatrequests;
	}
	
	public String getschdlduringworkinghrs(){
		return this.schdlduringworkinghrs;
	}
	
	public String getdeleteattachments(){
		return this.deleteattachments;
	}
	
	public String getdeletecomments(){
		return this.deletecomments;
	}
	
	public String getdeletesubject(){
		return this.deletesubject;
	}
	
	public String getdeletenoncalendaritems(){
		return this.deletenoncalendaritems;
	}
	
	public String getaddorganizernametosubject(){
		return this.addorganizernametosubject;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes alter this room's delegates.
	 */
	public ArrayList<String> getroomdelegates(){
		return roomdelegates;
	}
	
	public String getroomlegacydn(){
		return this.legacydn;
	}
	
	public void setroomdelegates(ArrayList<String> delegates){
		this.roomdelegates = delegates;
	}
	
	public void setbookingwindow(Long bookingwindow){
		this.bookingwindow = bookingwindow;
	}
	
	public void setmaximumduration(Long maximumduration){
		this.maximumduration = maximumduration;
	}
	
	public void setmaximumconflictinstances(Long maximumconflictinstances){
		this.maximumconflictinstances = maximumconflictinstances;
	}
	
	public void setroomlegacydn(String legacydn){
		this.legacydn = legacydn;
	}

	public void setconflictpercentagesallowed(Long conflictpercentagesallowed){
		this.conflictpercentagesallowed = conflictpercentagesallowed;
	}
	
	public void setroomcapacity(Long roomcapacity){
		this.roomcapacity = roomcapacity;
	}
	
	public void setresourcebookingagent(String resourcebookingagent){
		this.resourcebookingagent = resourcebookingagent;
	}
	
	public void setallowconflicts(String allowconflicts){
		this.allowconflicts = allowconflicts;
	}
	
	public void setallowrepeatrequests(String allowrepeatrequests){
		this.allowrepeatrequests = allowrepeatrequests;
	}
	
	public void setschdlduringworkinghrs(String schdlduringworkinghrs){
		this.schdlduringworkinghrs = schdlduringworkinghrs;
	}
	
	public void setdeleteattachemnts(String deleteattachments){
		this.deleteattachments = deleteattachments;
	}
	
	public void setdeletecomments(String deletecomments){
		this.deletecomments = deletecomments;
	}
	
	public void setdeletesubject(String deletesubject){
		this.deletesubject = deletesubject;
	}
	
	public void setdeletenoncalendaritems(String deletenoncalendaritems){
		this.deletenoncalendaritems = deletenoncalendaritems;
	}
	
	public void setaddorganizernametosubject(String addorganizernametosubject){
		this.addorganizernametosubject = addorganizernametosubject;
	}
	public String getroomlocatedcity(){
		return this.city;
	}
	
	public String getroomlocatedcountry(){
		return this.country;
	}
	public void setroomlocatedcity(String city){
		this.city = city;
	}

	public void setroomlocatedcountry(String country){
		this.country = country;
	}

	/**
	 * Works on the cache named by the argument. RoomCache and EquipmentCache, matched in any
	 * letter case, put the ID under ROOM_ID or EQUIPMENT_ID; any other name stores an empty entry.
	 */
	public void updateCache(String cacheName)
	{
		CacheManager cm = CacheManager.getInstance();
		Hashtable roomCache = cm.getCache(cacheName);
		Hashtable ht = new Hashtable();
		if(cacheName.equalsIgnoreCase("RoomCache")){
			// Hashtable rejects null values, so the room ID must be set before this runs for
			// either known cache.
			ht.put("ROOM_ID", getRoomID());
		}
		else if(cacheName.equalsIgnoreCase("EquipmentCache")){
			ht.put("EQUIPMENT_ID", getRoomID());
		}
		// The key is the lowercased room name, so Room-1 and ROOM-1 share one entry and the later
		// call replaces the earlier. The room name must therefore be non-null.
		roomCache.put(getRoomName().toLowerCase(), ht);
		// Writes the whole table back after adding the entry, so the manager holds the updated
		// map.
		cm.updateCache(cacheName, roomCache);
	}
	
	public Long getOrgID(){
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
	
	public void settimestamp(String timestamp){
		this.rmtimestamp = timestamp;
	}
	
	public String gettimestamp(){
		return this.rmtimestamp;
	}
	
}//end of class Room
