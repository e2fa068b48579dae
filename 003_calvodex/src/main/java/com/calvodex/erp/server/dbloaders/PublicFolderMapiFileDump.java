package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Writes public folders read from the public folder store to the temp tables of
 * PublicFolderProperties, PublicFoldersDaily and PublicFolderReplicas.
 */
public class PublicFolderMapiFileDump extends FileDumpWriter {

	public PublicFolderMapiFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(List publicFolders, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = publicFolders.iterator();
		while (iterator.hasNext()) {
			PublicFolder pf = (PublicFolder) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getPublicFolderFieldValue(columns.get(i), pf);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getPublicFolderFieldValue(String fieldName, PublicFolder pf) {
		Object value = null;
		if (fieldName.equals("PUBLIC_FOLDER_ID")) {
			value = pf.getPublicFolderID();
		} else if (fieldName.equals("FOLDER_SOURCE_KEY")) {
			value = pf.getPublicFolderSourceKey();
		} else if (fieldName.equals("FOLDER_NAME")) {
			value = pf.getPublicFolderName();
		} else if (fieldName.equals("FOLDER_PATH")) {
			value = pf.getPublicFolderPath();
		} else if (fieldName.equals("FOLDER_TYPE")) {
			value = pf.getFolderType();
		} else if (fieldName.equals("LAST_MODIFICATION_TIME")) {
			value = pf.getLastModificationTime();
		} else if (fieldName.equals("DELETED")) {
			value = pf.getDeleted() != null ? pf.getDeleted() : Integer.valueOf(0);
		} else if (fieldName.equals("GATHER_TIMESTAMP")) {
			value = pf.getDateTime();
		} else if (fieldName.equals("ORG_ID")) {
			value = pf.getOrgID();
		} else if (fieldName.equals("SERVER_ID")) {
			value = pf.getServerID();
		} else if (fieldName.equals("ENTRYID")) {
			value = pf.getEntryID();
		} else if (fieldName.equals("PROVIDER_ID")) {
			value = pf.getProviderID();
		} else if (fieldName.equals("GATHERING_DATE")) {
			value = pf.getPfDailyGatheringDate();
		} else if (fieldName.equals("FOLDER_SIZE")) {
			value = pf.getPublicFolderSize();
		} else if (fieldName.equals("FOLDER_MESSAGE_COUNT")) {
			value = pf.getPublicFolderMessageCount();
		} else if (fieldName.equals("REPLICA_SERVER_ID")) {
			value = pf.getReplicaServerID();
		}
		if (value == null) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
