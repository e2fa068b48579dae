/*
 * Turns an in-memory report's parameters into the values that named SQL query templates need, runs
 * those templates, and cuts the finished list down to the rows wanted. constructTemplateValues
 * builds the substitution map from InMemoryParams and ReportParams. executeQueryTemplate runs a
 * query key with that map. getInnerJoinValues then uses the result to collect the join-table keys.
 * getUniqueInteger gives each distinct upper-cased key a small numeric string. It shares the
 * caller's key-to-id map, so join keys and report rows that hold the same value get the same id.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.ObjectUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This util is used by the GroupingHandlers for the in memory report.
 */
public class InMemoryGroupByUtil {

    /**
     * Only executeQueryTemplate writes to this logger; it has the same name as the logger in
     * InMemoryUtil, so both classes write to one Logger instance.
     */
    public static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Returns a map used as a set. Each key is the id that getUniqueInteger gives a join-criteria
     * column value, and each value is the marker "1". reportsListArray is filled in as a side
     * effect, so it must be the same map the caller uses to number the report rows.
     */
    public static HashMap<String, String> getInnerJoinValues(InMemoryParams inMemoryObj, HashMap templateValues, HashMap<String, String> reportsListArray, Connection conn) {
        HashMap<String, String> innerJoinValues = null;
        DataSet joinTableDataset = null;
        try {
            innerJoinValues = new HashMap<String, String>();
            joinTableDataset = executeQueryTemplate(conn, inMemoryObj.getInnerJoinQueryKey(), templateValues);
            while (joinTableDataset.next()) {
                // The value is converted with toString and upper-cased inside getUniqueInteger, so
                // "abc" and "ABC" collapse to one id.
                innerJoinValues.put(getUniqueInteger(joinTableDataset.getValue(inMemoryObj.getJoinTableCriteriaColumn()).toString(), reportsListArray), "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Without an inner join table there is no join query, and the empty map is meant.
            if (inMemoryObj.getJoinTableName() != null) {
                throw new RuntimeException("Error in reading the join table values.", e);
            }
        } finally {
            try {
                if (joinTableDataset != null) {
                    // The DataSet is closed in finally, so the result cursor is released on
                    // success, on a swallowed failure and on a rethrown failure alike.
                    joinTableDataset.close();
                    joinTableDataset = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return innerJoinValues;

    }

    /**
     * Builds the page specific list from the given reports list.
     */
    public static List<List<Object>> constructFinalReportsList(InMemoryParams inMemoryObj, List<List<Object>> reportsList, ReportParams reportObj) {
        List<List<Object>> finalReportsList = new ArrayList<List<Object>>();
        try {
            Integer fromIndex = new Integer(0);
            if (!reportObj.isForExport() && (!reportObj.isForSchedule())) {
                fromIndex = reportObj.getFromIndex() - 1;
            }
            else {
                fromIndex = 0;
            }

            for (int index = fromIndex; index < reportsList.size(); index++) {
                finalReportsList.add(reportsList.get(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalReportsList;
    }

    /**
     * Every template gets "1=1" as its criteria when no search or filter criteria are given, so
     * WHERE clauses stay valid. Any failure, including a Timestamp that cannot be parsed, becomes
     * a RuntimeException.
     */
    public static HashMap constructTemplateValues(InMemoryParams inMemoryObj, ReportParams reportObj) {
        HashMap templateValues = new HashMap();
        try {
            String baseTableSearchCriteria = null;
            String joinTableSearchCriteria = null;
            if (reportObj.getSearchCriteriaInMemory() != null) {
                baseTableSearchCriteria = (String) reportObj.getSearchCriteriaInMemory().get(inMemoryObj.getBaseTableName());
                joinTableSearchCriteria = (String) reportObj.getSearchCriteriaInMemory().get(inMemoryObj.getJoinTableName());
            }
            if (baseTableSearchCriteria == null) {
                baseTableSearchCriteria = "1=1";
            }
            if (joinTableSearchCriteria == null) {
                joinTableSearchCriteria = "1=1";
            }

            Map<String, String> inputValues = reportObj.getInputValues();
            if(inputValues.get("QUERY_TIME_ZONE") != null) {
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The QUERY_TIME_ZONE entry is overwritten in the map returned by getInputValues.
                // The converted zone is what gets copied into templateValues below.
                inputValues.put("QUERY_TIME_ZONE",queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE")));
            }
            String outputColumns = inMemoryObj.getOutputColumnsForSql();
            // Each ${key} is replaced with the input value of that name until no "${" remains. For
            // example, "SUM(${col})" with col=size becomes "SUM(size)". The end index is the first
            // "}" in the whole string.
            while (outputColumns.indexOf("${") != -1) {
                int startIndex = outputColumns.indexOf("${");
                int endIndex = outputColumns.indexOf("}");
                String inputKey = outputColumns.substring(startIndex + 2, endIndex);
                String inputValue = inputValues.get(inputKey);
                outputColumns = outputColumns.replace("${" + inputKey + "}", inputValue);
            }
            templateValues.put("baseTableColumns", outputColumns);
            if (reportObj.getFilterCriteria() != null) {
                templateValues.put("joinTableFilter", reportObj.getFilterCriteria());
            } else {
                templateValues.put("joinTableFilter", "1=1");
            }
            templateValues.put("joinTableCriteria", joinTableSearchCriteria);
            templateValues.put("baseTableCriteria", baseTableSearchCriteria);

            Iterator it = inputValues.keySet().iterator();
            while (it.hasNext()) {
                String inputKey = it.next().toString();
                String inputValue = inputValues.get(inputKey);
                // Single quotes are doubled only for these two names, so a'b becomes a''b inside a
                // SQL string literal. Other input values are copied unchanged.
                if (inputKey.equalsIgnoreCase("senderObjectName") || inputKey.equalsIgnoreCase("receiverObjectName")) {
                    if (inputValue.contains("'")) {
                        inputValue = inputValue.replace("'", "''");
                    }
                }
                templateValues.put(inputKey, inputValue);
            }
            if (inputValues.get("FROM") != null) {
                // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other text
                // throws IllegalArgumentException, which the catch below rethrows wrapped.
                templateValues.put("from", Timestamp.valueOf(inputValues.get("FROM")));
            }
            if (inputValues.get("TO") != null) {
                templateValues.put("to", Timestamp.valueOf(inputValues.get("TO")));
            }
            // Missing or empty ids fall back to the literal text "null". The template then gets
            // SQL null text instead of an empty value.
            String senderObjectId = "null";
            String receiverObjectId = "null";
            String externalDomainName = "null";
            String objectId = "null";
            if (inputValues.get("senderObjectId") != null) {

                if (inputValues.get("senderObjectId").toString().length() != 0) {
                    senderObjectId = inputValues.get("senderObjectId");
                }
            }

            if (inputValues.get("receiverObjectId") != null) {

                if (inputValues.get("receiverObjectId").toString().length() != 0) {
                    receiverObjectId = inputValues.get("receiverObjectId");
                }
            }
            if (inputValues.get("externalDomainName") != null) {

                if (inputValues.get("externalDomainName").toString().length() != 0) {
                    externalDomainName = inputValues.get("externalDomainName").replace("'", "''");
                }
            }
            if (inputValues.get("objectId") != null) {

                if (inputValues.get("objectId").toString().length() != 0) {
                    objectId = inputValues.get("objectId");
                }
            }         

            if(inputValues.get("mailboxId") != null) {    
            	// Only values that start with "All" are replaced, by the result of
            	// ObjectUtil.getMailboxIds. This requires an orgId input that parses as a long,
            	// and otherwise a NumberFormatException ends the method.
            	if(inputValues.get("mailboxId").toString().startsWith("All"))
            	{
            		//it is all users 
                    templateValues.put("mailboxId",ObjectUtil.getMailboxIds(Long.parseLong(inputValues.get("orgId")),inputValues.get("mailboxId").toString()));
            	}
             }
             if(inputValues.get("businessHours") != null) {
                // businessHoursCri is read only when businessHours is present, and it is expanded
                // with the same ${key} substitution as the output columns.
                String businessHoursCri = (String) inputValues.get("businessHoursCri");
                while(businessHoursCri.indexOf("${") != -1) {
                    int startIndex = businessHoursCri.indexOf("${");
                    int endIndex = businessHoursCri.indexOf("}");
                    String inputKey = businessHoursCri.substring(startIndex+2, endIndex);
                    String inputValue = inputValues.get(inputKey);
                    businessHoursCri = businessHoursCri.replace("${"+inputKey+"}",inputValue);
                }
                 templateValues.put("businessHoursCri",businessHoursCri);

             }

            // These four puts run after the copy loop, so they replace the raw values copied from
            // inputValues. For example, externalDomainName ends up with its quotes doubled, or as
            // "null".
            templateValues.put("senderObjectId", senderObjectId);
            templateValues.put("receiverObjectId", receiverObjectId);
            templateValues.put("externalDomainName", externalDomainName);
            templateValues.put("objectId", objectId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in constructing the template values.", e);
        }
        return templateValues;
    }

    /**
     * Logs the query key and the full template map at SEVERE before rethrowing. Callers always get
     * either a DataSet or a RuntimeException, never null from a failure.
     */
    public static DataSet executeQueryTemplate(Connection conn, String queryKey, HashMap templateValues) {
        try {
            return RelationalAPI.getInstance().executeQueryWithKey(queryKey, templateValues, conn);
        } catch (Exception e) {
            logger.log(Level.SEVERE, Thread.currentThread() + "Error in executing the query.");
            logger.log(Level.SEVERE, Thread.currentThread() + "QueryKey: " + queryKey);
            logger.log(Level.SEVERE, Thread.currentThread() + "TemplateValues: " + templateValues);
            e.printStackTrace();
            throw new RuntimeException("Error in executing the query for key " + queryKey, e);
        }
    }

    /**
     * Ids are handed out in the order keys are first seen: the first new key gets "0", the next
     * "1", and so on, because the id is the map size before insertion. Keys are upper-cased first,
     * so lookups ignore case.
     */
    public static String getUniqueInteger(String key, HashMap<String, String> criteriaColumnIdMap) {
        key = key.toUpperCase();

        if (criteriaColumnIdMap.containsKey(key)) {
            return criteriaColumnIdMap.get(key);
        } else {
            int index = criteriaColumnIdMap.size();
            criteriaColumnIdMap.put(key, Integer.toString(index));
            return Integer.toString(index);
        }
    }
}
