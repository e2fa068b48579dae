/*
 * Keeps system ACL (SACL) audit entries for domains in step between the SACLSettings and
 * SACLStatus tables and the directory. Configuration entries come from getSACLStatusAndSettings,
 * which joins each domain's status rows to their settings rows by ACL_ID. When a domain with a
 * naming context has no status rows, it first seeds one status row per settings row. setSACL hands
 * those entries to DefaultGatheringUtil.manageSystemACL and records per-entry success from its
 * result codes. updateSACLStatus instead reads the domain's live SACL back and marks each entry by
 * matching it against the live ACEs. Both paths end in the static updateSACLStatus, which writes
 * only the STATUS column, and isSACLConfigured reports whether any entry of a domain is marked
 * true.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class SACLConfigurator
{
    
    /**
     * SACLSettings columns copied into each configuration entry; the security principal is absent
     * because it lives on the SACLStatus row instead.
     */
    private static String[] saclSettingsColumns = { "ACCESS_MASK", "ACE_TYPE", "ACE_FLAGS", "FLAGS", "OBJECT_TYPE", "INHERITED_OBJECT_TYPE" };
    /**
     * Keys of each ACE Hashtable returned by DefaultGatheringUtil.getSACL; entry i is compared
     * with the entry key at the same index of saclStatusProps, so the three index-aligned arrays
     * must keep seven entries in matching order.
     */
    private static String[] saclSettingsProps = { "AccessMask", "AceType", "AceFlags", "Flags", "Trustee", "ObjectType", "InheritedObjectType" };
    //If the order of the below array is changed, need to assign proper data type and the linked property in saclSettingsProps
    private static String[] saclStatusProps = { "ACCESS_MASK", "ACE_TYPE", "ACE_FLAGS", "FLAGS", "SECURITY_PRINCIPAL_NAME", "OBJECT_TYPE", "INHERITED_OBJECT_TYPE" };
    
    /**
     * Selects, per index, how checkStatus compares: INTEGER values as bit masks, STRING values as
     * case-insensitive text.
     */
    private static String[] saclDataType = { "INTEGER", "INTEGER", "INTEGER", "INTEGER", "STRING",
            "STRING", "STRING" };
    
    /**
     * Keys of the JSON object are domain IDs as decimal strings; their values are not read. Each
     * domain is configured with the add operation; one try wraps the whole loop, so the first
     * domain that fails stops the rest and the exception is only printed.
     */
    public static void setSACL(JSONObject domains) {
        try {
            Iterator<String> domainIterator = domains.keys();
            while (domainIterator.hasNext()) {
                setSACL(Long.valueOf(Long.parseLong(domainIterator.next())), "add");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs the same apply path as setSACL with delete as the OPERATION stored in every entry; a
     * non-numeric ID or any failure is printed, not thrown.
     */
    public static void unconfigureSACL(String domainID) {
        try {
            setSACL(Long.valueOf(Long.parseLong(domainID)), "delete");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Verifies entries against what the directory actually holds rather than relying on
     * manageSystemACL's result codes. Fetching the entries with add can also seed status rows for
     * a domain that has none.
     */
    public void updateSACLStatus(Long domainID) {
        try {
            
            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(domainID, true, domainDetails);
            String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList domainSACList = DefaultGatheringUtil.getSACL(domainDetails, defaultNamingContext);
            ArrayList delegSacList = getSACLStatusAndSettings(domainID, defaultNamingContext, "add");
            // When the live SACL cannot be read, the method returns before anything is written, so
            // stored STATUS values stay as they were.
            if (domainSACList == null || domainSACList.isEmpty()) {
                EmpUtil.logging(Level.WARNING, "Not able to get SACL for Domain", "audit");
                return;
            }
            for (final Object object2 : delegSacList) {
                // Copied into a HashMap because Properties, being a Hashtable, rejects null
                // values, and the generic variant below stores null object types.
                HashMap sacMap = new HashMap((Properties) object2);
                EmpUtil.logging(Level.INFO, "Started SACL check for  " + sacMap, "audit");
                boolean status = checkStatus(sacMap, domainSACList);
                if (!status) {
                    // Fallback check: an ACE with no object types and fixed type and flag values
                    // also counts, provided access mask and trustee name still match.
                    HashMap genericSacMap = (HashMap) sacMap.clone();
                    genericSacMap.put("INHERITED_OBJECT_TYPE", null);
                    genericSacMap.put("OBJECT_TYPE", null);
                    genericSacMap.put("ACE_TYPE", new Integer(2));
                    genericSacMap.put("ACE_FLAGS", new Integer(66));
                    genericSacMap.put("FLAGS", new Integer(0));
                    EmpUtil.logging(Level.INFO, "Started Alternate Generic SACL check for" + genericSacMap, "audit");
                    status = checkStatus(genericSacMap, domainSACList);
                }
                sacMap.put("IS_DELEGATED", status);
                ((Properties) object2).put("STATUS", status);
                EmpUtil.logging(Level.INFO, "SACL check Status is :" + status, "audit");
            }
            updateSACLStatus(domainID, delegSacList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true as soon as one live ACE matches the entry on all seven properties, and false
     * for an empty list. An integer matches when every bit stored for the entry is also set in the
     * live value, so extra live bits are allowed: stored 0x10 against live 0x30 gives 0x10 & 0x30
     * = 0x10, a match, while live 0x20 gives 0, a mismatch. A missing integer or a wrong type
     * throws, which is caught and yields false.
     */
    private boolean checkStatus(HashMap sacMap, ArrayList domainSACList) {
        boolean flag = false;
        try {
            for (final Object object : domainSACList) {
                Hashtable aceTable = (Hashtable) object;
                for (int i = 0; i < SACLConfigurator.saclSettingsProps.length; ++i) {
                    Object propertyValue = aceTable.get(SACLConfigurator.saclSettingsProps[i]);
                    int value;
                    int valueFromDB;
                    if (SACLConfigurator.saclDataType[i].equalsIgnoreCase("INTEGER")) {
                        value = ((Integer) propertyValue).intValue();
                        valueFromDB = ((Integer) sacMap.get(SACLConfigurator.saclStatusProps[i])).intValue();
                        if ((valueFromDB & value) == valueFromDB) {
                            flag = true;
                        }
                        else {
                            flag = false;
                            // A mismatch abandons this ACE with flag false and moves on to the
                            // next live ACE.
                            break;
                        }
                    }
                    else {
                        String textValue = (String) propertyValue;
                        String textValueFromDB = (String) sacMap.get(SACLConfigurator.saclStatusProps[i]);
                        // Two nulls count as equal; exactly one null is a mismatch, handled first
                        // so equalsIgnoreCase never runs on a null receiver.
                        if (textValueFromDB == null && textValue == null) {
                            flag = true;
                        }
                        else {
                            if ((textValueFromDB == null && textValue != null) || (textValueFromDB != null && textValue == null)) {
                                flag = false;
                                break;
                            }
                            if (textValueFromDB.equalsIgnoreCase(textValue)) {
                                flag = true;
                            }
                            else {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    return flag;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }
    
    /**
     * Pushes the domain's entries to the directory for each trustee and stores which ones
     * succeeded. Throws when the domain has no naming context, when manageSystemACL returns
     * nothing, or when no result exists for a trustee.
     */
    public static void setSACL(Long domainID, String operation) throws Exception {
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(domainID, true, domainDetails);
        String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
        // This call also seeds the status rows when the domain has none and has a naming context,
        // before the naming-context check below.
        ArrayList aceList = getSACLStatusAndSettings(domainID, defaultNamingContext, operation);
        if (defaultNamingContext == null) {
            EmpUtil.logging(Level.INFO, "Error while applying SystemACL - defaultNamingContext is null", "audit");
            throw new Exception("Error while applying SystemACL for OU & GPO auditing");
        }
        ArrayList trusteeList = new ArrayList();
        // Only the SID that addSACLStatus stores under the name Everyone is applied, though the
        // loops below handle a list of trustees.
        trusteeList.add("S-1-1-0");
        NativeException ne = new NativeException();
        // Each element of the result is a Hashtable keyed by trustee SID whose value maps an
        // ACL_ID to a result code string.
        ArrayList resultList = DefaultGatheringUtil.manageSystemACL(domainDetails, aceList, trusteeList, defaultNamingContext, ne);
        if (resultList == null || resultList.size() == 0 || resultList.isEmpty()) {
            EmpUtil.logging(Level.INFO, "Error while applying SystemACL", "audit");
            throw new Exception("Error while applying SystemACL for OU & GPO auditing");
        }
        for (int i = 0; i < trusteeList.size(); ++i) {
            String trusteeSid = (String) trusteeList.get(i);
            Properties resultProp = null;
            for (int j = 0; j < resultList.size(); ++j) {
                Hashtable resultHashtable = (Hashtable) resultList.get(j);
                resultProp = (Properties) resultHashtable.get(trusteeSid);
                if (resultProp != null) {
                    // Removing the matched result keeps a later trustee in the list from claiming
                    // the same element.
                    resultList.remove(j);
                    break;
                }
            }
            if (resultProp == null) {
                EmpUtil.logging(Level.INFO, "resultProp is null. so properties is found for trustee" + trusteeSid, "audit");
                throw new Exception("Error while applying SystemACL for OU & GPO auditing");
            }
            for (int k = 0; k < aceList.size(); ++k) {
                Properties aceProp = (Properties) aceList.get(k);
                Long aceId = (Long) aceProp.get("ACL_ID");
                String resultValue = (String) resultProp.get(aceId);
                EmpUtil.logging(Level.INFO, "ACE_ID is" + aceId, "audit");
                EmpUtil.logging(Level.INFO, "Value of AceID is" + resultValue, "audit");
                if (resultValue != null) {
                    // Codes 3, 4 and 5 and a missing code all mark the entry failed; any other
                    // code marks it applied. For example, a code of 4 under ACL_ID 7 stores STATUS
                    // false for that entry.
                    if (resultValue.equals("4") || resultValue.equals("3") || resultValue.equals("5")) {
                        aceProp.put("STATUS", false);
                    }
                    else {
                        aceProp.put("STATUS", true);
                    }
                }
                else {
                    aceProp.put("STATUS", false);
                }
            }
            EmpUtil.logging(Level.INFO, "aceList value is:" + aceList, "audit");
            // STATUS is persisted after each trustee, so a later trustee overwrites the values
            // written for an earlier one.
            updateSACLStatus(domainID, aceList);
            EmpUtil.logging(Level.INFO, "finished trustee", "audit");
        }
    }
    
    /**
     * Builds one Properties per status row of the domain, merged with its settings row by ACL_ID
     * and tagged with the operation. Rows are seeded only when none exist and a naming context is
     * known; with a null context, a domain without rows yields an empty list.
     */
    private static ArrayList getSACLStatusAndSettings(final Long domainID, final String defaultNamingContext, final String operation) throws Exception {
        final ArrayList retVal = new ArrayList();
        DataObject saclStatusDO = getSACLStatusDO(domainID);
        if (saclStatusDO.isEmpty() && defaultNamingContext != null) {
            addSACLStatus(domainID, defaultNamingContext);
        }
        // Reloaded so that rows just added by addSACLStatus are included in the result.
        saclStatusDO = getSACLStatusDO(domainID);
        Iterator iterator = saclStatusDO.getRows("SACLStatus");
        while (iterator.hasNext()) {
            Row delegationRow = (Row) iterator.next();
            Long aclId = (Long) delegationRow.get("ACL_ID");
            Criteria aclCriteria = new Criteria(Column.getColumn("SACLSettings", "ACL_ID"), aclId, QueryConstants.EQUAL);
            Row aclRow = saclStatusDO.getRow("SACLSettings", aclCriteria);
            Properties sacMap = new Properties();
            sacMap.put("ACL_ID", aclId);
            String[] saclSettingsColumns;
            for (int length = (saclSettingsColumns = SACLConfigurator.saclSettingsColumns).length, i = 0; i < length; ++i) {
                final String columnName = saclSettingsColumns[i];
                // Null columns are skipped because Properties cannot hold null values; checkStatus
                // then reads them back as null.
                if (aclRow.get(columnName) != null) {
                    sacMap.put(columnName, aclRow.get(columnName));
                }
            }
            sacMap.put("SACLSTATUS_ID", delegationRow.get("SACLSTATUS_ID"));
            sacMap.put("PATH", delegationRow.get("PATH"));
            sacMap.put("SECURITY_PRINCIPAL", delegationRow.get("SECURITY_PRINCIPAL"));
            sacMap.put("SECURITY_PRINCIPAL_NAME", delegationRow.get("SECURITY_PRINCIPAL_NAME"));
            sacMap.put("STATUS", delegationRow.get("STATUS"));
            sacMap.put("OPERATION", operation);
            retVal.add(sacMap);
        }
        return retVal;
    }
    
    /**
     * Fetches SACLStatus and SACLSettings together under the DOMAIN_ID criterion, so callers can
     * look up a settings row by ACL_ID in the same DataObject.
     */
    private static DataObject getSACLStatusDO(final Long domainID) throws Exception {
        final Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        final ArrayList tableList = new ArrayList();
        tableList.add("SACLStatus");
        tableList.add("SACLSettings");
        return CommonUtil.getPersistence().get(tableList, criteria);
    }
    
    /**
     * Adds one status row per settings row, for Everyone, at the domain's naming context. STATUS
     * is not set here. Errors are printed and rethrown.
     */
    private static void addSACLStatus(final Long domainID, final String defaultNamingContext) throws Exception {
        try {
            final ArrayList saclSettings = getSACLSettings();
            final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (final Object object : saclSettings) {
                final HashMap saclMap = (HashMap) object;
                final Long aceId = (Long) saclMap.get("ACL_ID");
                final Row row = new Row("SACLStatus");
                row.set("ACL_ID", aceId);
                row.set("DOMAIN_ID", domainID);
                row.set("PATH", defaultNamingContext);
                row.set("SECURITY_PRINCIPAL", "S-1-1-0");
                row.set("SECURITY_PRINCIPAL_NAME", "Everyone");
                dataObject.addRow(row);
            }
            // All rows built in the loop go to the store in a single add call.
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Reads every SACLSettings row with no criterion; a HashMap is used so null column values are
     * kept as keys with null values.
     */
    private static ArrayList getSACLSettings() throws Exception {
        final ArrayList sacList = new ArrayList();
        final DataObject dataObject = CommonUtil.getPersistence().get("SACLSettings", (Row) null);
        final Iterator iterator = dataObject.getRows("SACLSettings");
        while (iterator.hasNext()) {
            final HashMap sacMap = new HashMap();
            final Row row = (Row) iterator.next();
            final Long aclId = (Long) row.get("ACL_ID");
            sacMap.put("ACL_ID", aclId);
            String[] saclSettingsColumns;
            for (int length = (saclSettingsColumns = SACLConfigurator.saclSettingsColumns).length, i = 0; i < length; ++i) {
                final String columnName = saclSettingsColumns[i];
                sacMap.put(columnName, row.get(columnName));
            }
            sacList.add(sacMap);
        }
        return sacList;
    }
    
    /**
     * Writes only STATUS, matching each entry to its row by SACLSTATUS_ID in a freshly read
     * DataObject. Entries without a matching row are skipped, and all changes go out in one update
     * call.
     */
    private static void updateSACLStatus(final Long domainID, final ArrayList saclList) throws Exception {
        final DataObject dataObject = getSACLStatusDO(domainID);
        for (final Object object : saclList) {
            final Properties sacMap = (Properties) object;
            EmpUtil.logging(Level.FINE, "sacMap :" + sacMap, "audit");
            final Long statusId = (Long) sacMap.get("SACLSTATUS_ID");
            EmpUtil.logging(Level.FINE, "SACLSTATUS_ID :" + statusId, "audit");
            final Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "SACLSTATUS_ID"), statusId, QueryConstants.EQUAL);
            final Row row = dataObject.getRow("SACLStatus", criteria);
            if (row != null) {
                row.set("STATUS", (Boolean) sacMap.get("STATUS"));
                dataObject.updateRow(row);
            }
        }
        CommonUtil.getPersistence().update(dataObject);
    }
    
    /**
     * True as soon as any domain has a confirmed entry; a non-numeric key throws
     * NumberFormatException to the caller.
     */
    public static boolean isSACLConfigured(final JSONObject domains) throws Exception {
        final Iterator<String> domainIterator = domains.keys();
        while (domainIterator.hasNext()) {
            if (isSACLConfigured(Long.valueOf(Long.parseLong(domainIterator.next())))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when the domain has at least one SACLStatus row with STATUS true; rows whose STATUS is
     * false or unset do not count.
     */
    public static boolean isSACLConfigured(final Long domainID) throws Exception {
        boolean retVal = false;
        final Criteria audPolicyCriteria = new Criteria(Column.getColumn("SACLStatus", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        final Criteria statusCriteria = new Criteria(Column.getColumn("SACLStatus", "STATUS"), true, QueryConstants.EQUAL);
        final DataObject polDO = CommonUtil.getPersistence().get("SACLStatus", audPolicyCriteria.and(statusCriteria));
        final Iterator polIterator = polDO.getRows("SACLStatus");
        if (polIterator.hasNext()) {
            retVal = true;
        }
        return retVal;
    }
}
