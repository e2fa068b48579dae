package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Writes room delegates to the RoomDelegates or EquipmentDelegates temp table. Each item is a Properties with the
 * keys delegateid, roomid, roomdelegates, datetime and orgid.
 */
public class RoomDelegatesFileDump extends FileDumpWriter {

	public RoomDelegatesFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList delegates, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = delegates.iterator();
		while (iterator.hasNext()) {
			Properties delegate = (Properties) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getDelegateFieldValue(columns.get(i), delegate);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getDelegateFieldValue(String fieldName, Properties delegate) {
		Object value = null;
		if (fieldName.equals("DELEGATE_ID")) {
			value = delegate.get("delegateid");
		} else if (fieldName.equals("EQUIPMENT_ID") || fieldName.equals("ROOM_ID")) {
			value = delegate.get("roomid");
		} else if (fieldName.equals("EQUIPMENT_DELEGATES") || fieldName.equals("ROOM_DELEGATES")) {
			value = delegate.get("roomdelegates");
		} else if (fieldName.equals("DELETED")) {
			value = "0";
		} else if (fieldName.equals("TIMESTAMP")) {
			value = delegate.get("datetime");
		} else if (fieldName.equals("ORG_ID")) {
			value = delegate.get("orgid");
		}
		if (value == null) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
