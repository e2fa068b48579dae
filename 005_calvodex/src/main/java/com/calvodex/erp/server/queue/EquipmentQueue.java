/*
 * Groups incoming Room records by registration ID and, for each group, runs the process types
 * listed in that registration's pre-invoke info. Equipment details run first, so each room's ID is
 * resolved or generated before delegate rows read it. Room data is written to one temp-table file
 * dump, and delegate entries to another. Both dumps replace their previous contents. Equipment
 * listeners are notified with the processed rooms.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.RoomDelegatesFileDump;
import com.calvodex.erp.server.dbloaders.RoomFileDump;
import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Relies on the inherited queuePrePostInvoke and notifyListeners members; the helper methods below
 * are public but expect the maps and Room objects that process() builds.
 */
public class EquipmentQueue extends AbstractQueue
{
	
	
	public void process(ArrayList cl)
	{
		// Registration ID (Long) mapped to the list of rooms carrying it, kept in input order
		// within each list.
		Hashtable registrationIDDataMAP = new Hashtable();
		try{
			
	    	EmpUtil.log(2, "EquipmentQueue process() starts");

	    	Iterator iterator = cl.iterator();
	    	Room mb = null;
	    	ArrayList mbarrayList = null;
	    	while(iterator.hasNext())
	    	{
	    		mb = (Room)iterator.next();
	    		// Example: rooms A(reg 1), B(reg 2), C(reg 1) give 1 -> [A, C] and 2 -> [B].
	    		mbarrayList = (ArrayList)registrationIDDataMAP.get(mb.getRegistrationID());
	    		if(mbarrayList == null)
	    		{
	    			mbarrayList =new ArrayList();
	    		}
	    		mbarrayList.add(mb);
	    		registrationIDDataMAP.put(mb.getRegistrationID(), mbarrayList);
	    	}

	    	
	    	Enumeration enumerateregistrationIDDataMAP = registrationIDDataMAP.keys();
	    	Long registrationID = null;
	    	Hashtable preInvokeInfo = null;
	    	while(enumerateregistrationIDDataMAP.hasMoreElements())
	    	{
	    		registrationID = (Long)enumerateregistrationIDDataMAP.nextElement();
	    		// The keys of preInvokeInfo are process type names; each maps to that type's
	    		// details table.
	    		preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

	    		ArrayList processTypes = new ArrayList(preInvokeInfo.keySet());
	    		// EquipDetails is moved to the front because the delegates step reads
	    		// room.getRoomID(), which only EquipmentProcess sets on these same Room objects.
	    		if (processTypes.remove("EquipDetails")) { processTypes.add(0, "EquipDetails"); }
	    		Enumeration enumeratepreInvokeInfo = Collections.enumeration(processTypes);
	    		String processType = null;
	    		Hashtable processDetails = null;
	    		
	    		while(enumeratepreInvokeInfo.hasMoreElements())
	    		{
	    			processType = (String)enumeratepreInvokeInfo.nextElement();
	    			processDetails = (Hashtable)preInvokeInfo.get(processType);

	    			if (processType.equals("EquipDetails"))
	    			{
	    				// The whole preInvokeInfo map is passed; EquipmentProcess looks up its own
	    				// "EquipDetails" entry in it.
	    				EquipmentProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo );
	    			}
	    			else if (processType.equals("EquipDelegates"))
	    			{
	    				EquipmentdelegatesProcess((ArrayList)registrationIDDataMAP.get(registrationID), preInvokeInfo);
	    			}

	    			else
	    			{

	    				// Process types other than the two handled here are only logged and
	    				// skipped.
	    				EmpUtil.log(2, "Error in EquipmentQueue");
	    			}

	    		}
	    		// Drops the group once all its process types have run.
	    		registrationIDDataMAP.remove(registrationID);
	    	}

	    }
		catch (Exception e)
	    {
	    	// EquipmentProcess rethrows its failures as RuntimeException, so they land here and
	    	// stop every registration ID not yet enumerated; delegate failures are caught inside
	    	// their own method instead.
	    	e.printStackTrace();
	    }
	}
	
	 /**
	  * Sets timestamp, mailbox ID and room ID on each room, then dumps all rooms to the temp table
	  * named under the "EquipDetails" entry of processDetails.
	  */
	 public void EquipmentProcess(ArrayList list, Hashtable processDetails )
	    {
		 try{
		 	EmpUtil.log(2, "EquipmentQueue:RoomProcess starts count= "+list.size());
		     DataObject idDataObject = null;

		     CacheManager cm = CacheManager.getInstance();
		     
		         idDataObject = CommonUtil.getPersistence().constructDataObject();
		         
		         Room room;
		         
		         ArrayList rooms = new ArrayList();
		         
		         String dateTime;
		         
		         Iterator it = list.iterator();

		         Object mailboxid ;
		         Object rmid = null;
		         while(it.hasNext())
		         {
		        	 room = (Room) it.next();
		        	     
		             // Mailbox IDs are cached by legacy DN and org ID joined with "|**|", e.g.
		             // legacy DN "cn=r1" and org 7 give "cn=r1|**|7"; a cache miss sets a null
		             // mailbox ID.
		             mailboxid = cm.getCacheValue("MailboxLegacyDNCache", room.getroomlegacydn() + "|**|"+room.getOrgID().toString() ,"MAILBOX_ID");
		             
		             // Taken per room, so rooms in one batch can carry slightly different
		             // timestamps.
		             dateTime = TimeUtil.getCurrentDateTime();
		             
		             room.settimestamp(dateTime);
		             room.setMailboxID((Long)mailboxid);
		             
		             //-----EQUIPMENT DETAILS-----//
		             
		            
		             rmid = cm.getCacheValue("EquipmentCache", room.getRoomName().toLowerCase(),
		                                   "EQUIPMENT_ID");

		             // Equipment IDs are looked up by lower-cased room name only, so names
		             // differing just in case share one ID regardless of org.
		             if (rmid != null)
		             {
		            	 EmpUtil.log(2, "EquipmentQueue:RoomProcess rmid"+rmid);
		            	    room.setRoomID((Long)rmid);
		             
		             }
		             else
		             {
		            	 // unknown equipment: take a newly generated id
		                 Row equipmentRow = new Row("EquipmentDetails");
		                 // The row is added to idDataObject and filled only so the generated EQUIPMENT_ID can
		                 // be read back from it.
		                 idDataObject.addRow(equipmentRow);
		                 // Fills the row's generated EQUIPMENT_ID; idDataObject is never written
		                 // out in this method, so the row serves only to obtain a fresh ID.
		                 DBUtil.fillGeneratedValues(equipmentRow);
		                 
		                 Long generatedRmid = (Long)equipmentRow.get("EQUIPMENT_ID");
		                 room.setRoomID(generatedRmid);
		                 EmpUtil.log(2, "EquipmentQueue:RoomProcess generatedrmid"+generatedRmid);
		            }
		                rooms.add(room);
		         }

		         // Expects the "EquipDetails" entry to hold a "TempTableDetails" table with
		         // "TableName" and a "Columns" list.
		         Hashtable hashdets = (Hashtable) processDetails.get("EquipDetails");
		         Hashtable tempTableDetails = (Hashtable)hashdets.get("TempTableDetails");

		         RoomFileDump mbFileDump = new RoomFileDump((String) tempTableDetails.get("TableName"));
		         mbFileDump.writeData(rooms,(List)hashdets.get("Columns"));
		         // REPLACE overwrites any earlier dump for this temp table with this batch.
		         mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

		         // Listeners receive every room of the batch, including those whose IDs were just
		         // generated.
		         notifyListeners(null, rooms,"EquipmentCache");

		         EmpUtil.log(2, "EquipmentQueue:RoomProcess ends");

		 }catch(Exception ex){
		 	// Wrapping makes the failure reach process(), whose catch ends the whole run.
		 	throw new RuntimeException(ex);
		 }
	 
	    }
	 /**
	  * Builds one Properties record per delegate entry of each room and dumps them to the temp
	  * table named under "EquipDelegates".
	  */
	 public void EquipmentdelegatesProcess(ArrayList list, Hashtable processDetails)
	 {
		 try{
		 EmpUtil.log(2, "EquipmentQueue:EquipmentdelegatesProcess starts count= "+list.size());
	    	 DataObject idDataObject = null;
		     idDataObject = CommonUtil.getPersistence().constructDataObject();


		     Row delegateRow;
		     String dateTime;

		     Iterator it = list.iterator();

		     ArrayList data = new ArrayList();

		     Room room;

		     // One timestamp is shared by every delegate record in the batch.
		     dateTime = TimeUtil.getCurrentDateTime();
		     while(it.hasNext())
		     {
		         room = (Room) it.next();

		         ArrayList<String>  roomdelegates=room.getroomdelegates();
		         Long orgid=room.getOrgID();  
		         // Rooms without delegates add no records; an empty batch still flushes an empty
		         // dump.
		         if(roomdelegates.isEmpty()){continue;}
		         for(int i=0;i<roomdelegates.size();i++){
		             Properties delegateProp = new Properties();
		             delegateRow = new Row("EquipmentDelegates");
		             idDataObject.addRow(delegateRow);
		             // Each delegate entry gets its own generated DELEGATE_ID, so a delegate
		             // listed twice yields two records.
		             DBUtil.fillGeneratedValues(delegateRow);
		             Long delegateID =(Long)delegateRow.get("DELEGATE_ID");
		             delegateProp.setProperty("delegateid", delegateID.toString());
		             // Needs the room ID set earlier by EquipmentProcess.
		             delegateProp.setProperty("roomid",room.getRoomID().toString());
		             EmpUtil.log(2, "EquipmentQueue:EquipmentDelegatessnull"+roomdelegates.get(i).toString());
		             delegateProp.put("roomdelegates",roomdelegates.get(i).toString());
		             delegateProp.put("datetime",dateTime);
		             delegateProp.put("orgid", orgid.toString());
		             data.add(delegateProp);
		         }
		     }
		     Hashtable hashdets = (Hashtable) processDetails.get("EquipDelegates");
		     Hashtable tempTableDelegates = (Hashtable)hashdets.get("TempTableDetails");
		     RoomDelegatesFileDump mbdelFileDump = new RoomDelegatesFileDump((String) tempTableDelegates.get("TableName"));
		     mbdelFileDump.writeData(data,(List)hashdets.get("Columns"));
		     // REPLACE overwrites the previous delegate dump for this temp table.
		     mbdelFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
		     EmpUtil.log(2, "EquipmentQueue:EquipmentdelegatesProcess ends");

	    
	    }catch(Exception ex){
		 	// Failures here are only printed, so process() goes on with the next process type.
		 	ex.printStackTrace();
		 }
	 
	 }
}
