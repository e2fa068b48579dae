/*
 * Stores the advanced audit policy of a domain GPO in AUDAdvancedAuditPolicyEntries and compares
 * it with the expected settings kept in AUDAdvancedAuditPolicy for a machine type. Policy text,
 * read from a CSV file or passed in, is split into rows and stored with a POLICY_SET flag per
 * sub-category. getAuditPolicy then checks those flags, and getAdvancedAuditPolicies renders the
 * expected policy as CSV, followed by stored entries that the expected table does not list. The
 * expected DC sub-category GUIDs are loaded once, at class initialization, into a shared static
 * array. The database methods catch their own exceptions, print them and return a default or
 * partial result instead of throwing.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.util.AuditGPOCsvWriter;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class AdvancedGpoHandler {
    private static final String ADVANCEGPOTABLE = "AUDAdvancedAuditPolicyEntries";

    private static AdvancedGpoHandler advancedGpoHandler = null;
    /**
     * Filled once from the "DC" rows of AUDAdvancedAuditPolicy; rows added to that table later are
     * not seen until the class is loaded again.
     */
    public static String advancedSubGpoGuids[] = null;

    static {
        // getGpoSubGuids runs two queries here, one for the contents and one for the array size;
        // if the query fails the array is empty.
        advancedSubGpoGuids = getGpoSubGuids("DC").toArray(new String[getGpoSubGuids("DC").size()]);
    }

    /**
     * Lazily created instance, needed only for getAdvancedAuditPolicies, the one non-static
     * method.
     */
    public static AdvancedGpoHandler getInstance() {
        if (advancedGpoHandler == null) {
    	    synchronized(AdvancedGpoHandler.class){
    	        advancedGpoHandler = new AdvancedGpoHandler();
    	    }
        }
        return advancedGpoHandler;
    }

    /**
     * Replaces the stored entries for one GPO and domain with the lines of policyString; an empty
     * string changes nothing.
     */
    public static void constructAdvancedPolicyEntries(String policyString, String gpoGUID, String domainName, String machineType) {
        try {
            String headers[] = {"MACHINE_NAME","POLICY_TARGET","SUB_CATEGORY","SUB_CATEGORY_GUID","INCLUSION_SETTING","EXCLUSION_SETTING","SETTING_VALUE"};
            if(!policyString.equalsIgnoreCase("")) {
            // Each line must split into at least seven comma-separated parts, because the header
            // loop below indexes all seven; a shorter line throws, and the catch at the end then
            // skips the update for every line.
            String policyRow[] = policyString.split("\n");
            Criteria crit = new Criteria(Column.getColumn(ADVANCEGPOTABLE,"GPO_GUID"),gpoGUID,QueryConstants.EQUAL);
		    crit=crit.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
		    DataObject polDO = CommonUtil.getPersistence().get(ADVANCEGPOTABLE,crit);
            if(!polDO.isEmpty()) {
                // Old entries for this GPO and domain are deleted first, so reloading the same
                // policy does not duplicate rows.
                CommonUtil.getPersistenceLite().delete(crit);
            }
		    HashMap<String, Integer> policySettingsMap = getPolicySettingsValue(machineType);
            for(int i=0; i<policyRow.length; i++) {
                String rowString = policyRow[i];
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row(ADVANCEGPOTABLE);
                String rowStringPolicy[] = rowString.split(",");
                row.set("AUDITING_TYPE", machineType);
                row.set("GPO_GUID", gpoGUID);
                row.set("DOMAIN_NAME",domainName);
                for(int i1=0; i1<headers.length;i1++) {
                    // Empty CSV fields are stored as "-". If that happens to SETTING_VALUE of a
                    // GUID that has an expected value, the parseInt below throws.
                    row.set(headers[i1] , rowStringPolicy[i1].length() > 0 ? rowStringPolicy[i1] : "-");
                }
                    // a sub category is unset only if its value differs from the expected one and is not 3
                    boolean policyValue = true;
                        // A GUID with no expected value stays flagged as set. Example: expected 1
                        // with CSV 2 gives false; expected 1 with CSV 3 or 1 gives true.
                        if(policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID")) != null){
                            int settingsValue = policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID"));
                            int configuredCsvValue = Integer.parseInt((String)row.get("SETTING_VALUE"));
                            if(settingsValue != configuredCsvValue && configuredCsvValue != 3){
                                policyValue = false;
                            }
                        }
                    row.set("POLICY_SET", policyValue);
                polDO.addRow(row);
            }
            CommonUtil.getPersistence().update(polDO);
        }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Maps each expected sub-category GUID to its integer setting for rows whose AUDITING_TYPE
     * contains machineType; with a duplicate GUID the later row wins.
     */
    public static HashMap<String, Integer> getPolicySettingsValue(String machineType){
                HashMap<String, Integer> policySettingsMap = new HashMap<String, Integer>();
                try{
                    Criteria criteria = new Criteria(Column.getColumn("AUDAdvancedAuditPolicy", "AUDITING_TYPE"),"*"+machineType+"*",QueryConstants.LIKE);
                    DataObject polDO = CommonUtil.getPersistence().get("AUDAdvancedAuditPolicy",criteria);
                        if(!polDO.isEmpty()){
                            Iterator ie = polDO.getRows("AUDAdvancedAuditPolicy");
                            while(ie.hasNext()) {
                                Row rw = (Row)ie.next();
                                policySettingsMap.put((String)rw.get("SUB_CATEGORY_GUID"), Integer.parseInt((String)rw.get("SETTING_VALUE")));
                            }
                    }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                return policySettingsMap;
    }

    /**
     * True only when the number of stored entries flagged as set, among the DC GUIDs, equals the
     * number of those GUIDs. Example: 10 expected GUIDs with 9 set rows gives false.
     */
    public static boolean getAuditPolicy(String domainName, String gpoGUID, String machineType) {
        boolean policyset = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn(ADVANCEGPOTABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "GPO_GUID"), gpoGUID, QueryConstants.EQUAL));
            String[] guidArray = advancedSubGpoGuids;
            criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "SUB_CATEGORY_GUID"), guidArray ,QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "POLICY_SET"), true,QueryConstants.EQUAL));
            DataObject polDO = CommonUtil.getPersistence().get(ADVANCEGPOTABLE,criteria);
            // An empty GUID array gives no rows, so the result is false.
            if(!polDO.isEmpty() && polDO.size(ADVANCEGPOTABLE) == guidArray.length) {
                return true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return policyset;
    }
    /**
     * Reads the CSV text at filePath and stores it through constructAdvancedPolicyEntries; read
     * errors are printed and leave the table unchanged.
     */
    public static void loadAudAuditPolicyEntries(String auditingType,String filePath, String domainName, String gpoGuid) {
        try{
            String policyString = com.calvodex.erp.server.datacollection.eventlog.util.AuditGPOCsvWriter.readFromCsv(filePath);
            constructAdvancedPolicyEntries(policyString,gpoGuid,domainName,auditingType);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

        /**
         * Reloads the stored entries from the CSV file first. It then lists the expected policy
         * for the auditing type with localized sub-category and inclusion names. Each line starts
         * with a comma, leaving Machine Name empty, and also leaves Exclusion Setting empty.
         * SETTING_VALUE here is the expected value from AUDAdvancedAuditPolicy, not the stored
         * one.
         */
        public String getAdvancedAuditPolicies(String auditingType,String filePath, String domainName, String gpoGuid){
            String auditPolicyString = "Machine Name,Policy Target,Subcategory,Subcategory GUID,Inclusion Setting,Exclusion Setting,Setting Value";
            Properties properties = new Properties();
            CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            try {
                    loadAudAuditPolicyEntries(auditingType,filePath,domainName,gpoGuid);
                    String tableName = "AUDAdvancedAuditPolicy";
                    Criteria crit = new Criteria(Column.getColumn(tableName, "AUDITING_TYPE"), "*"+auditingType+"*", QueryConstants.LIKE);
                    DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
                    Iterator ie = obj.getRows("AUDAdvancedAuditPolicy");
                    while(ie.hasNext()) {
                        Row row = (Row)ie.next();
                         auditPolicyString+= "\n,"+(String)row.get("POLICY_TARGET")+","+rb.getString((String)row.get("SUB_CATEGORY"))+","+(String)row.get("SUB_CATEGORY_GUID")+","+rb.getString((String)row.get("INCLUSION_SETTING"))+",,"+(String)row.get("SETTING_VALUE");
                    }
                    // Adds the stored entries whose GUIDs the expected table lacks; these come out
                    // unlocalized.
                    auditPolicyString += getPolicyString("AUDAdvancedAuditPolicyEntries", "AUDAdvancedAuditPolicy", auditingType, domainName, gpoGuid);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return auditPolicyString;
        }
        /**
         * Collects expected GUIDs in query order, keeping duplicates; on failure it returns
         * whatever was gathered.
         */
        public static List<String> getGpoSubGuids(String machineType){
            List<String> subGuidList = new ArrayList<String>();
            try {
                String tableName = "AUDAdvancedAuditPolicy";
                Criteria crit = new Criteria(Column.getColumn(tableName, "AUDITING_TYPE"), "*"+machineType+"*",QueryConstants.LIKE);
                DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
                Iterator ie = obj.getRows("AUDAdvancedAuditPolicy");
                while (ie.hasNext())
                {
                    Row row = (Row) ie.next();
                    subGuidList.add((String) row.get("SUB_CATEGORY_GUID"));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return subGuidList;
        }



        /**
         * Returns one line per stored entry of the domain and GPO whose sub-category GUID is not
         * expected for the auditing type. These lines are not localized.
         */
        public static String getPolicyString(String table1, String table2, String auditingType, String domainName, String gpoGuid) {

            String auditPolicyString = "";

            auditPolicyString = table1.equalsIgnoreCase("AUDAdvancedAuditpolicy") ? auditPolicyString : "";

            // escape quotes so the value cannot break out of the SQL literal
            String safeAuditingType = auditingType == null ? null : auditingType.replace("'", "''");

            StringBuilder queryBuilder = new StringBuilder();

            // The inner select limits the results to stored entries of this auditing type whose
            // GUID is missing from its expected list.
            queryBuilder.append("select * from AUDAdvancedAuditpolicyEntries where sub_category_guid not in (select sub_category_guid from AUDAdvancedAuditpolicy where auditing_type like '%"+safeAuditingType+"%' ) and auditing_type like '%"+safeAuditingType+"%'");
            // Only the entries of this domain and GPO, both bound as parameters
            queryBuilder.append(" and domain_name = '$$domainName$$' and gpo_guid = '$$gpoGuid$$'");
            HashMap<String, String> inputValues = new HashMap<String, String>();
            // The JSON gives QueryUtil.executeQuery each $$ placeholder name with its value and
            // type String.
            inputValues.put("parameterizedTable", new JSONObject().put("domainName", domainName).put("domainName_type", "String").put("gpoGuid", gpoGuid).put("gpoGuid_type", "String").toString());

            Connection connection = null;
            Statement statement = null;
            ResultSet resultSet = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                statement = connection.createStatement();
                String query = queryBuilder.toString();
                resultSet = QueryUtil.executeQuery("Getting ReportId From CvName", connection, query, inputValues, statement);
                HashMap<String, String> advancedAuditMap = new HashMap<String, String>();
                while (resultSet.next()) {
                    auditPolicyString+= "\n,"+resultSet.getString("POLICY_TARGET")+","+resultSet.getString("SUB_CATEGORY")+","+resultSet.getString("SUB_CATEGORY_GUID")+","+resultSet.getString("INCLUSION_SETTING")+",,"+resultSet.getString("SETTING_VALUE");
                    // Keyed by SUB_CATEGORY, so of two entries with the same sub-category only the
                    // later line is kept.
                    advancedAuditMap.put(resultSet.getString("SUB_CATEGORY"),auditPolicyString);
                    // Cleared so that each map value holds only its own line.
                    auditPolicyString="";
                }
                Set keyset = advancedAuditMap.keySet();
                // Lines come out in HashMap iteration order, not query order.
                for (Object string : keyset) {
                    auditPolicyString+=advancedAuditMap.get((String)string);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closes the result set, statement and connection on every path, including after
                // an exception.
                DBUtil.safeClose(resultSet, statement, connection);
               }
            return auditPolicyString;
        }
}
