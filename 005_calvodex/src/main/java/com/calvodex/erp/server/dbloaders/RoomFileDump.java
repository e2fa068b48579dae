package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes rooms or equipment mailboxes to the RoomDetails or EquipmentDetails temp table, one line per
 * room with the given columns.
 */
public class RoomFileDump extends FileDumpWriter {

	public RoomFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList rooms, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = rooms.iterator();
		while (iterator.hasNext()) {
			Room room = (Room) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getRoomFieldValue(columns.get(i), room);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getRoomFieldValue(String fieldName, Room room) {
		Object value = null;
		if (fieldName.equals("EQUIPMENT_ID") || fieldName.equals("ROOM_ID")) {
			value = room.getRoomID();
		} else if (fieldName.equals("EQUIPMENT_NAME") || fieldName.equals("ROOM_NAME")) {
			value = room.getRoomName();
		} else if (fieldName.equals("EQUIPMENT_DISPLAYNAME") || fieldName.equals("ROOM_DISPLAYNAME")) {
			value = room.getRoomDisplayName();
		} else if (fieldName.equals("BOOKING_WINDOW")) {
			value = room.getbookingwindow();
		} else if (fieldName.equals("MAXIMUM_DURATION")) {
			value = room.getmaximumduration();
		} else if (fieldName.equals("MAXIMUM_CONFLICT_INSTANCES")) {
			value = room.getmaximumconflictinstances();
		} else if (fieldName.equals("CONFLICT_PERCENTAGES_ALLOWED")) {
			value = room.getconflictpercentagesallowed();
		} else if (fieldName.equals("EQUIPMENT_CAPACITY") || fieldName.equals("ROOM_CAPACITY")) {
			value = room.getroomcapacity();
		} else if (fieldName.equals("RESOURCE_BOOKING_AGENT")) {
			value = room.getresourcebookingagent();
		} else if (fieldName.equals("ALLOW_CONFLICTS")) {
			value = room.getallowconflicts();
		} else if (fieldName.equals("ALLOW_REPEAT_REQUESTS")) {
			value = room.getallowrepeatrequests();
		} else if (fieldName.equals("SCHDL_DURING_WORKING_HRS")) {
			value = room.getschdlduringworkinghrs();
		} else if (fieldName.equals("DELETE_ATTACHMENTS")) {
			value = room.getdeleteattachments();
		} else if (fieldName.equals("DELETE_COMMENTS")) {
			value = room.getdeletecomments();
		} else if (fieldName.equals("DELETE_SUBJECT")) {
			value = room.getdeletesubject();
		} else if (fieldName.equals("DELETE_NON_CALENDAR_ITEMS")) {
			value = room.getdeletenoncalendaritems();
		} else if (fieldName.equals("ADD_ORGANIZER_NAME_TO_SUBJECT")) {
			value = room.getaddorganizernametosubject();
		} else if (fieldName.equals("ORG_ID")) {
			value = room.getOrgID();
		} else if (fieldName.equals("MAILBOX_ID")) {
			value = room.getMailboxID();
		} else if (fieldName.equals("DELETED")) {
			value = "0";
		} else if (fieldName.equals("TIMESTAMP")) {
			value = room.gettimestamp();
		} else if (fieldName.equals("CITY")) {
			value = room.getroomlocatedcity();
		} else if (fieldName.equals("COUNTRY")) {
			value = room.getroomlocatedcountry();
		}
		// Any other column the room does not carry is written as NULL.
		if (value == null) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
