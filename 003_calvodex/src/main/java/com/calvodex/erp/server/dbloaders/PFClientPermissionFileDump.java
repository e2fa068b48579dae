package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Writes public folder client permissions to the PFClientPermission temp table. Each item is a
 * Properties keyed by column name (PERM_ID, PUBLIC_FOLDER_ID, USER_PFCLIENTPERMISSION, RIGHTS_ID,
 * ORG_ID, SERVER_ID, TIMESTAMP); DELETED is written as 0.
 */
public class PFClientPermissionFileDump extends FileDumpWriter {

	public PFClientPermissionFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList permissions, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		Iterator iterator = permissions.iterator();
		while (iterator.hasNext()) {
			Properties permission = (Properties) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				String value = columns.get(i).equals("DELETED") ? "0" : permission.getProperty(columns.get(i));
				writeToFile += value == null ? nullChar : queryGenerator.getEscapedString(value);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}
}
