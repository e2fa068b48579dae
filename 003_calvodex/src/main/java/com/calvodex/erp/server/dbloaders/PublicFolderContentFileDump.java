package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes public folder content items to their temp table. Each item is a Hashtable holding its
 * values under the column names; a column the item lacks is written as NULL.
 */
public class PublicFolderContentFileDump extends FileDumpWriter {

	public PublicFolderContentFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList items, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			Map item = (Map) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				Object value = item.get(columns.get(i));
				writeToFile += value == null ? nullChar : queryGenerator.getEscapedString(value.toString());
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}
}
