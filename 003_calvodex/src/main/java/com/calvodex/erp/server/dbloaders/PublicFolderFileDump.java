package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.PublicFolder;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Writes mail-enabled public folders (from the directory) to the PublicFolders temp table.
 */
public class PublicFolderFileDump extends FileDumpWriter {

	public PublicFolderFileDump(String tableName) {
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
		if (fieldName.equals("PUB_FOLDER_ID")) {
			value = pf.getPublicFolderID();
		} else if (fieldName.equals("PUB_FOLDER_GUID")) {
			value = pf.getGuid();
		} else if (fieldName.equals("PUB_FOLDER_DISPLAY_NAME")) {
			value = pf.getDisplayName();
		} else if (fieldName.equals("PUB_FOLDER_EMAIL")) {
			value = pf.getMail();
		} else if (fieldName.equals("LEGACY_EXCHANGE_DN")) {
			value = pf.getLegacyExchDN() == null ? null : DBUtil.trimLengthyCharacters(pf.getLegacyExchDN(), 255);
		} else if (fieldName.equals("PUB_FOLDER_HOMEMDB")) {
			value = pf.getHomeMDB();
		} else if (fieldName.equals("DELETED")) {
			value = pf.getDeleted() != null ? pf.getDeleted() : Integer.valueOf(0);
		} else if (fieldName.equals("TIMESTAMP")) {
			value = pf.getDateTime();
		} else if (fieldName.equals("ORG_ID")) {
			value = pf.getOrgID();
		} else if (fieldName.equals("DISTINGUISHED_NAME")) {
			value = pf.getDN() == null ? null : DBUtil.trimLengthyCharacters(pf.getDN(), 1000);
		} else if (fieldName.equals("OU_ID")) {
			value = pf.getOuID();
		} else if (fieldName.equals("DOMAIN_ID")) {
			value = pf.getDomainID();
		}
		// "-1" and "-" mark attributes the folder does not have.
		if (value == null || value.equals("-1") || value.equals("-")) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
