package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.User;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Writes directory users to the ADUsers temp table.
 */
public class UserFileDump extends FileDumpWriter {

	public UserFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(List users, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = users.iterator();
		while (iterator.hasNext()) {
			User user = (User) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getUserFieldValue(columns.get(i), user);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getUserFieldValue(String fieldName, User user) {
		Object value = null;
		if (fieldName.equals("ADUSER_ID")) {
			value = user.getUserId();
		} else if (fieldName.equals("USER_DISPLAY_NAME")) {
			value = user.getDisplayName();
		} else if (fieldName.equals("NAME")) {
			value = user.getSAMAccountName();
		} else if (fieldName.equals("USER_GUID")) {
			value = user.getGuid();
		} else if (fieldName.equals("USER_SID")) {
			value = user.getSid();
		} else if (fieldName.equals("CANONICAL_NAME")) {
			value = user.getCannName() == null ? null : DBUtil.trimLengthyCharacters(user.getCannName(), 1000);
		} else if (fieldName.equals("USER_EMAIL")) {
			value = user.getMail();
		} else if (fieldName.equals("USER_TYPE")) {
			value = user.getType();
		} else if (fieldName.equals("DISTINGUISHED_NAME")) {
			value = user.getDN() == null ? null : DBUtil.trimLengthyCharacters(user.getDN(), 1000);
		} else if (fieldName.equals("BYPASS_AUDITING")) {
			value = DBUtil.getDBBooleanValue(String.valueOf(user.getIsByPassAudit()));
		} else if (fieldName.equals("DOMAIN_NETBIOS_NAME")) {
			value = user.getDomainName();
		} else if (fieldName.equals("DOMAIN_ID")) {
			value = user.getDomainID();
		} else if (fieldName.equals("DELETED")) {
			value = user.getDeleted() != null ? user.getDeleted() : Integer.valueOf(0);
		} else if (fieldName.equals("TIMESTAMP")) {
			value = user.getDateTime();
		} else if (fieldName.equals("ORG_ID")) {
			value = user.getOrgID();
		} else if (fieldName.equals("USER_PRINCIPAL_NAME")) {
			value = user.getUserPrincipalName();
		} else if (fieldName.equals("OU_ID")) {
			value = user.getOuID();
		}
		if (value == null || value.equals("-1")) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
