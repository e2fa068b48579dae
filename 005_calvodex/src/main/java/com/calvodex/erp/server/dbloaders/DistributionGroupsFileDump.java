package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DistributionGroupsFileDump extends FileDumpWriter {

    public DistributionGroupsFileDump(String tableName) {
        super(tableName);
    }

    public void writeData(ArrayList distributionGroupsList, List<String> columns) {
        String fieldDelimiter = DBUtil.getFieldDelimiter();
        // Iterate through distributionGroups
        Iterator distributionGroupsIterator = distributionGroupsList.iterator();
        while (distributionGroupsIterator.hasNext()) {
            DistributionGroup dg = (DistributionGroup) distributionGroupsIterator.next();
            String writeToFile = "";

            for (int i = 0; i < columns.size(); i++) {
                writeToFile += getDistributionGroupFieldValue(columns.get(i), dg);
                if (i != columns.size() - 1) {
                    writeToFile += fieldDelimiter;
                }
            }
            // keep each record on a single line
            writeToFile = writeToFile.replaceAll("\\u000A", " ");
            writer.println(writeToFile);
        }
    }

    /**
     * Writes the custom LDAP attribute columns of each group, keyed by DIST_GUID, one line per
     * group.
     */
    public void writeCustomData(ArrayList distributionGroupsList, List<String> columns) {
        String fieldDelimiter = DBUtil.getFieldDelimiter();
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        Iterator distributionGroupsIterator = distributionGroupsList.iterator();
        while (distributionGroupsIterator.hasNext()) {
            DistributionGroup dg = (DistributionGroup) distributionGroupsIterator.next();
            String writeToFile = "";
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equals("DIST_GUID")) {
                    writeToFile += getDistributionGroupFieldValue("DIST_GUID", dg);
                } else {
                    String value = CustomAttributeUtil.getCustomReturnValue(columns.get(i), dg.getCustomLdapValues());
                    writeToFile += value.equals(nullChar) ? value : queryGenerator.getEscapedString(value);
                }
                if (i != columns.size() - 1) {
                    writeToFile += fieldDelimiter;
                }
            }
            writeToFile = writeToFile.replaceAll("\\u000A", " ");
            writer.println(writeToFile);
        }
    }

    private String getDistributionGroupFieldValue(String fieldName, DistributionGroup dg) {
        String retVal = "";
        String[] ESCAPE_CHARACTERS = {"\\"};
        List<String> temp;

        if (fieldName.equals("DIST_GUID")) {
            retVal = dg.getGuid();
        } else if (fieldName.equals("DIST_SID")) {
            retVal = dg.getSid();
        } else if (fieldName.equals("COMMON_NAME")) {
            if (dg.getCommonName() != null) {
                retVal = dg.getCommonName();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("DISTINGUISHED_NAME")) {
            retVal = dg.getDN();
        } else if (fieldName.equals("NESTED_DL_COUNT")) {
            retVal = (dg.getNestedDLCount()).toString();
        } else if (fieldName.equals("TOTAL_RECIPIENTS")) {
            retVal = dg.gettotalRecipients().toString();
        } else if (fieldName.equals("CANONICAL_NAME")) {
            if (dg.getCanonicalName() != null) {
                retVal = DBUtil.trimLengthyCharacters(dg.getCanonicalName(), 1000);
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("DISPLAY_NAME")) {
            if (dg.getDisplayName() != null && !(dg.getDisplayName().equals("-1"))) {
                retVal = dg.getDisplayName();
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("DIST_EMAIL")) {
            if (dg.getMail() != null && !(dg.getMail().equals("-1"))) {
                retVal = dg.getMail();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("DIST_EMAIL_PROXY")) {
            temp = dg.getMailProxy();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat((temp.get(j)).trim());
                }
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("MAIL_NICK_NAME")) {
            if (dg.getMailNick() != null) {
                retVal = dg.getMailNick();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("ACCEPT_FROM_USER")) {
            temp = dg.getAuthOrig();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat(temp.get(j).trim());
                }
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("ACCEPT_FROM_GROUP")) {
            temp = dg.getDLMemSubmitPerms();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat(temp.get(j).trim());
                }
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("REJECT_FROM_USER")) {
            temp = dg.getUnAuthOrig();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat(temp.get(j).trim());
                }
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("REJECT_FROM_GROUP")) {
            temp = dg.getDLMemRejectPerms();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat(temp.get(j).trim());
                }
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("LAST_MAIL_RECEIVED_ON")) {
            if (dg.getLastMailReceivedOn() != null) {
                retVal = dg.getLastMailReceivedOn();
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("LEGACY_EXCHANGE_DN")) {
            if (dg.getLegacyExchDN() != null && !dg.getLegacyExchDN().equals("-1")) {
                retVal = DBUtil.trimLengthyCharacters(dg.getLegacyExchDN(), 500);
            } else {
                retVal = nullChar;
            }
        } else if (fieldName.equals("GROUP_TYPE")) {
            if (dg.getGroupType() != null) {
                retVal = dg.getGroupType();
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("GROUP_SCOPE")) {
            if (dg.getGroupScope() != null) {
                retVal = dg.getGroupScope();
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("GROUP_MANAGER")) {
            temp = dg.getManagers();
            if (temp != null) {
                for (int j = 0; j < temp.size(); j++) {
                    if (!(j == 0)) {
                        retVal = retVal.concat(";;");
                    }
                    retVal = retVal.concat(temp.get(j).trim());
                }
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("GROUP_OWNER")) {
            if (dg.getGroupOwner() != null) {
                retVal = dg.getGroupOwner();
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("EXPANSION_SERVER_EXCH_DN")) {
            if (dg.getServerExchDN() != null) {
                retVal = dg.getServerExchDN();
            } else {
                retVal = nullChar;
            }

        } else if (fieldName.equals("DOMAIN_ID")) {
            retVal = (dg.getDomainID()).toString();

        } else if (fieldName.equals("DELETED")) {
            retVal = (dg.getDeleted()).toString();

        } else if (fieldName.equals("TIMESTAMP")) {
            retVal = dg.getDateTime();

        } else if (fieldName.equals("ORG_ID")) {
            retVal = (dg.getOrgID()).toString();
        } else if (fieldName.equals("CREATION_TIME")) {
            retVal = (dg.getCreationTime()).toString();
        } else if (fieldName.equals("SAM_ACCOUNT_NAME")) {
            retVal = dg.getSamAccountName() == null ? nullChar : dg.getSamAccountName();
        } else if (fieldName.equals("OU_ID")) {
            retVal = dg.getOuID() == null ? nullChar : dg.getOuID().toString();
        } else if (fieldName.equals("AUTH_TO_SENDTO")) {
            if (dg.getRequireAuthToSendTo()) {
                retVal = "1";
            } else {
                retVal = "0";
            }
        }
        // Escape any characters that need to be escaped
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        retVal = queryGenerator.getEscapedString(retVal);
        return retVal;
    }
}
