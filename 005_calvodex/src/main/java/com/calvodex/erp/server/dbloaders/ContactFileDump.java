package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.Contact;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

public class ContactFileDump extends FileDumpWriter {

    public ContactFileDump(String tableName) {
        super(tableName);
    }

    public void writeData(List<Contact> contacts_AL, List<String> columns) {
        Iterator contacts_iterator = contacts_AL.iterator();
        String fieldDelimiter = DBUtil.getFieldDelimiter();

        // write contacts
        while (contacts_iterator.hasNext()) {
            Contact ct = (Contact) contacts_iterator.next();
            String writeToFile = "";
            for (int i = 0; i < columns.size(); i++) {
                writeToFile += getContactFieldValue(columns.get(i), ct);
                if (i != columns.size() - 1) {
                    writeToFile += fieldDelimiter;
                }
            }
            // keep each record on a single line
            writeToFile = writeToFile.replaceAll("\\u000A", " ");
            writer.println(writeToFile);
        }
    }

    private String getContactFieldValue(String fieldName, Contact ct) {
        String retVal = "";
        if (fieldName.equals("CONTACT_GUID")) {
            retVal = ct.getGuid();
        } else if (fieldName.equals("CONTACT_DISPLAY_NAME")) {
            if (ct.getDisplayName() != null) {
                retVal = ct.getDisplayName();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("CONTACT_EMAIL")) {
            if (ct.getMail() != null) {
                retVal = ct.getMail();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("TARGET_ADDRESS")) {
            retVal = DBUtil.trimLengthyCharacters(ct.getTargetAddress(), 255);
        } else if (fieldName.equals("LEGACY_EXCHANGE_DN")) {
            if (ct.getLegacyExchDN() != null) {
                retVal = DBUtil.trimLengthyCharacters(ct.getLegacyExchDN(), 255);
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("DOMAIN_ID")) {
            retVal = (ct.getDomainID()).toString();
        } else if (fieldName.equals("DELETED")) {
            retVal = (ct.getDeleted()).toString();
        } else if (fieldName.equals("TIMESTAMP")) {
            retVal = ct.getDateTime();
        } else if (fieldName.equals("ORG_ID")) {
            retVal = (ct.getOrgID()).toString();
        } else if (fieldName.equals("CREATION_TIME")) {
            retVal = (ct.getCreationTime()).toString();
        } else if (fieldName.equals("DISTINGUISHED_NAME")) {
            retVal = ct.getDN();
        } else if (fieldName.equals("OU_ID")) {
            retVal = (ct.getOuID()).toString();
        }
        // Escape any characters that need to be escaped
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        retVal = queryGenerator.getEscapedString(retVal);
        return retVal;
    }
}
