/*
 * Rooms from one queue batch are split by registration ID, and each registration goes through up
 * to two steps. First, RoomProcess gives every room a timestamp, a mailbox id and a room id,
 * writes the rooms to the temp table and passes the rooms to the RoomCache listeners. Then
 * RoomdelegatesProcess reads those room ids back from the same Room objects to build the delegate
 * rows. The steps do not throw: each prints its own exception and returns, and any other failure
 * stops the loop over the remaining registrations.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The "Room" queue RoomListener feeds: groups its Room records by registration ID and writes, for the
 * "RoomDetails" and "RoomDelegates" process types of the registration, the room and delegate temp tables,
 * as EquipmentQueue does for equipment.
 */
public class RoomQueue extends AbstractQueue {

	public void process(ArrayList cl) {
		Hashtable registrationIDDataMAP = new Hashtable();
		try {
			EmpUtil.log(2, "RoomQueue process() starts");
			Iterator iterator = cl.iterator();
			while (iterator.hasNext()) {
				Room rm = (Room) iterator.next();
				// The first record of a registration starts a new list. Putting the list back
				// again for later records stores the same list, so nothing is lost.
				ArrayList rmList = (ArrayList) registrationIDDataMAP.get(rm.getRegistrationID());
				if (rmList == null) {
					rmList = new ArrayList();
				}
				rmList.add(rm);
				registrationIDDataMAP.put(rm.getRegistrationID(), rmList);
			}
			Enumeration registrationIDs = registrationIDDataMAP.keys();
			while (registrationIDs.hasMoreElements()) {
				Long registrationID = (Long) registrationIDs.nextElement();
				// The process types configured for this registration decide which of the two steps
				// run.
				Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
				ArrayList rooms = (ArrayList) registrationIDDataMAP.get(registrationID);
				// the rooms get their ids before their delegates are written
				if (preInvokeInfo.containsKey("RoomDetails")) {
					RoomProcess(rooms, preInvokeInfo);
				}
				if (preInvokeInfo.containsKey("RoomDelegates")) {
					RoomdelegatesProcess(rooms, preInvokeInfo);
				}
				// The rooms of a registration are dropped from the map once both steps are done.
				registrationIDDataMAP.remove(registrationID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Resolves each room's mailbox and room id (a new one for a room not seen before), writes the rooms' temp table, then updates RoomCache. */
	public void RoomProcess(ArrayList list, Hashtable processDetails) {
		try {
			EmpUtil.log(2, "RoomQueue:RoomProcess starts count= " + list.size());
			CacheManager cm = CacheManager.getInstance();
			DataObject idDataObject = CommonUtil.getPersistence().constructDataObject();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Room room = (Room) it.next();
				room.settimestamp(TimeUtil.getCurrentDateTime());
				// The cache key joins the room's legacy DN and its org id with "|**|", for example
				// "dnX|**|5" for org 5. A miss leaves MAILBOX_ID null, which the room dump writes
				// as NULL.
				room.setMailboxID((Long) cm.getCacheValue("MailboxLegacyDNCache", room.getroomlegacydn() + "|**|" + room.getOrgID().toString(), "MAILBOX_ID"));
				// Room names are lower-cased for the lookup, so names differing only in case share
				// one ROOM_ID. A null result means the cache has no entry for this room yet.
				Object rmid = cm.getCacheValue("RoomCache", room.getRoomName().toLowerCase(), "ROOM_ID");
				if (rmid == null) {
					// The row is added to an in-memory DataObject only so that fillGeneratedValues
					// assigns a ROOM_ID. This method never persists that DataObject.
					Row roomRow = new Row("RoomDetails");
					idDataObject.addRow(roomRow);
					DBUtil.fillGeneratedValues(roomRow);
					rmid = roomRow.get("ROOM_ID");
				}
				room.setRoomID((Long) rmid);
			}
			Hashtable hashdets = (Hashtable) processDetails.get("RoomDetails");
			Hashtable tempTableDetails = (Hashtable) hashdets.get("TempTableDetails");
			RoomFileDump rmFileDump = new RoomFileDump((String) tempTableDetails.get("TableName"));
			rmFileDump.writeData(list, (List) hashdets.get("Columns"));
			rmFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			// Passing the rooms to the RoomCache listeners lets a later batch find these ids
			// instead of generating new ones.
			notifyListeners(null, list, "RoomCache");
			EmpUtil.log(2, "RoomQueue:RoomProcess ends");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Writes one row per delegate of each room (each with a new DELEGATE_ID) to the delegates' temp table. */
	public void RoomdelegatesProcess(ArrayList list, Hashtable processDetails) {
		try {
			EmpUtil.log(2, "RoomQueue:RoomdelegatesProcess starts count= " + list.size());
			DataObject idDataObject = CommonUtil.getPersistence().constructDataObject();
			String dateTime = TimeUtil.getCurrentDateTime();
			ArrayList data = new ArrayList();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Room room = (Room) it.next();
				// A room with an empty delegate list adds no lines.
				for (String delegate : room.getroomdelegates()) {
					Row delegateRow = new Row("RoomDelegates");
					idDataObject.addRow(delegateRow);
					DBUtil.fillGeneratedValues(delegateRow);
					Properties delegateProp = new Properties();
					delegateProp.setProperty("delegateid", delegateRow.get("DELEGATE_ID").toString());
					// The room id was set by RoomProcess earlier in the same registration pass.
					delegateProp.setProperty("roomid", room.getRoomID().toString());
					delegateProp.put("roomdelegates", delegate);
					// All delegates in one call share a single timestamp, while RoomProcess stamps
					// each room separately.
					delegateProp.put("datetime", dateTime);
					delegateProp.put("orgid", room.getOrgID().toString());
					data.add(delegateProp);
				}
			}
			Hashtable hashdets = (Hashtable) processDetails.get("RoomDelegates");
			Hashtable tempTableDetails = (Hashtable) hashdets.get("TempTableDetails");
			RoomDelegatesFileDump rmdelFileDump = new RoomDelegatesFileDump((String) tempTableDetails.get("TableName"));
			rmdelFileDump.writeData(data, (List) hashdets.get("Columns"));
			rmdelFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			EmpUtil.log(2, "RoomQueue:RoomdelegatesProcess ends");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
