package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.DataSet;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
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

import org.json.JSONObject;

public class InMemoryGroupByUtil {

    public static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Runs the inner JOIN-TABLE query by executing the query key associated with it and returns the values obtained from the JOIN-TABLE as a HashMap.
     * Each value of the join table criteria column is mapped to its unique integer in searchParamsMap, and that integer is used as the key of the result.
     * @param inMemoryObj
     * @param templateValues
     * @param searchParamsMap
     * @param conn
     * @return HashMap
     */
    public static HashMap<String, String> getInnerJoinValues(InMemoryParams inMemoryObj, HashMap templateValues, HashMap<String, String> searchParamsMap, Connection conn){
        HashMap<String, String> innerJoinValues = null;
        DataSet joinTableDataset = null;

        try{
            innerJoinValues = new HashMap<String, String>();
            joinTableDataset = executeQueryTemplate(conn, inMemoryObj.getInnerJoinQueryKey(), templateValues);

                    while(joinTableDataset.next()){
                        innerJoinValues.put(getUniqueInteger(joinTableDataset.getValue(inMemoryObj.getJoinTableCriteriaColumn()).toString(), searchParamsMap), "1"); //map of df_criteria_column.
                    }
        } catch(Exception e){
            e.printStackTrace();
            // Without an inner join table there is no join query, and the empty map is meant.
            if (inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") != null) throw new RuntimeException(e);
            return innerJoinValues;
        } finally{
            try{
                if (joinTableDataset != null){
                    joinTableDataset.close();
                    joinTableDataset = null;
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }


        return innerJoinValues;
    }
    
    /**
     * This method skips the first (long)'fromIndex-1' elements and returns the rest of the elements from the list.
     * Exports and scheduled reports start from the first element, except in-memory exports, which start from the export from-index.
     * @param inMemoryObj
     * @param reportsList
     * @param reportObj
     * @return
     */
    public static List<List<Object>> constructFinalReportsList(InMemoryParams inMemoryObj, List<List<Object>> reportsList, ReportParams reportObj){
    	List<List<Object>> finalReportsList = new ArrayList<List<Object>>();
        try{
            long fromIndex = 0;        	
            if(reportObj.isForExport() || reportObj.isForSchedule()){
                fromIndex = 0;
            } else {
                fromIndex = reportObj.getFromIndex()-1;
            }
            
            if(reportObj.getInMemory() && reportObj.isForExport()) {
            	fromIndex = reportObj.getExpFromIndex()-1;
            }
            
            for(long index=fromIndex; index<reportsList.size(); index++){
            	finalReportsList.add(reportsList.get((int)index));
            }            
        } catch(Exception e){
            e.printStackTrace();
        }
        return finalReportsList;
    }
    
    /**
     * This method constructs the templateValues to execute the query template.
     * @param inMemoryObj - InMemoryParams
     * @param reportObj - ReportParams
     * @return templateValues
     */
    public static HashMap constructTemplateValues(InMemoryParams inMemoryObj, ReportParams reportObj){

        // The join table and base table columns for searching
        // And also other input values
        HashMap templateValues = new HashMap();
        String baseTableCriteria = null;
        String joinTableCriteria = null;
        try {
            Map searchParamsMap = reportObj.getSearchCriteriaInMemory();
            if(searchParamsMap != null) {
                baseTableCriteria = (String) searchParamsMap.get(inMemoryObj.getBaseTableName());
                joinTableCriteria = (String) searchParamsMap.get(inMemoryObj.getJoinTableName());
            }

            if (baseTableCriteria == null) {
                baseTableCriteria = "1=1";
            }

            if (joinTableCriteria == null) {
                joinTableCriteria = "1=1";
            }

            Map<String, String> inputValues = reportObj.getInputValues();
            if (inputValues.get("QUERY_TIME_ZONE") != null) {
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                inputValues.put("QUERY_TIME_ZONE", queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE")));
            }
            String baseTableColumns = inMemoryObj.getOutputColumnsForSql();

            // Replace each ${key} placeholder with its input value
            while (baseTableColumns.indexOf("${") != -1){
                int bindex = baseTableColumns.indexOf("${");
                int eindex = baseTableColumns.indexOf("}");
                String key = baseTableColumns.substring(bindex+2, eindex);
                Object keyObject = inputValues.get(key);
                baseTableColumns = baseTableColumns.replace("${"+key +"}", (String)keyObject);
            }
            templateValues.put("baseTableColumns", baseTableColumns);
            if (reportObj.getFilterCriteria() != null) {
                String filterCriteria = reportObj.getFilterCriteria();
                //Lets get standard filter Criteria here.
                if (!inputValues.containsKey("parameterizedTable")) {
                    inputValues.put("parameterizedTable", new JSONObject().toString());
                }
                JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
                ArrayList macroslist = QueryUtil.extractQueryMacros(filterCriteria);
                filterCriteria = QueryUtil.replaceQueryMacros(filterCriteria, new JSONObject(inputValues.get("parameterizedTable")));
                filterCriteria = QueryUtil.getMssqlStatement(filterCriteria,parameterizedTable,macroslist);
                templateValues.put("joinTableFilter", filterCriteria);
            } else {
                templateValues.put("joinTableFilter", "1=1");
            }
            templateValues.put("joinTableCriteria", joinTableCriteria);
            templateValues.put("baseTableCriteria", baseTableCriteria);

            // Copy all the inputValues into the templateValues map, escaping quotes in the sender and receiver object names.
            Iterator it = inputValues.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next().toString();
                String value = inputValues.get(key);
                if((key.equalsIgnoreCase("senderObjectName") || key.equalsIgnoreCase("receiverObjectName")) && value.contains("'")){
                    value = value.replace("'", "''");
                }
                templateValues.put(key, value);
            }
            if (inputValues.get("FROM") != null) {
                templateValues.put("from", Timestamp.valueOf(inputValues.get("FROM")));
            }
            if (inputValues.get("TO") != null) {
                templateValues.put("to", Timestamp.valueOf(inputValues.get("TO")));
            }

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
                    externalDomainName = (String) inputValues.get("externalDomainName");
                    externalDomainName = externalDomainName.replace("'", "''").toString();
                }
            }
            if (inputValues.get("objectId") != null) {
                if (inputValues.get("objectId").toString().length() != 0) {
                    objectId = inputValues.get("objectId");
                    if(objectId.contains("}")){
                        objectId = objectId.replace("'", "''");
                        objectId = objectId.replaceAll(",","','");
                        objectId="'"+objectId+"'";
                    }
                }
            }

            if ((inputValues.get("mailboxId") != null) && ((String)inputValues.get("mailboxId")).startsWith("All")) {
                templateValues.put("mailboxId", ObjectUtil.getMailboxIds(Long.parseLong(inputValues.get("orgId")),inputValues.get("mailboxId").toString(),true));
            }
            if ((inputValues.get("mailboxId") != null) && !inputValues.get("mailboxId").isEmpty()) {
                receiverObjectId = inputValues.get("mailboxId");   //Assigning mailbox id to reciever object id so if mailbox id is there it takes precedence over reciever object id
            }

            if(inputValues.get("businessHours") != null) {
                String baseTableColumns1 = (String) inputValues.get("businessHoursCri");
                while (baseTableColumns1.indexOf("${") != -1) {
                    int bindex1 = baseTableColumns1.indexOf("${");
                    int eindex1 = baseTableColumns1.indexOf("}");
                    String key1 = baseTableColumns1.substring(bindex1 + 2, eindex1);
                    Object keyObject1 = inputValues.get(key1);
                    baseTableColumns1 = baseTableColumns1.replace("${" + key1 + "}", (String) keyObject1);
                }
                templateValues.put("businessHoursCri", baseTableColumns1);
            }


            templateValues.put("senderObjectId", senderObjectId);
            templateValues.put("receiverObjectId", receiverObjectId);
            templateValues.put("externalDomainName", externalDomainName);
            templateValues.put("objectId", objectId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return templateValues;
    }
    
    public static DataSet executeQueryTemplate(Connection conn, String queryKey, HashMap templateValues){
    	
    	try{
    	    if(CommonUtil.allowDeletedMailbox() && queryKey.equalsIgnoreCase("joinTableQueryKey_1100")) {
                RelationalAPI relapi = RelationalAPI.getInstance();
                relapi.getDBAdapter().getSQLGenerator().fillUserDataRange(templateValues);
                String query = SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, templateValues);
                if(!CommonUtil.isMSSQL()){
                    query = query.replace("MAILBOX.MANAGED=true","1=1");
                    query = query.replace("MAILBOX.MANAGED = true","1=1");
            	} else {
                    query = query.replace("MAILBOX.MANAGED=1","1=1");
                    query = query.replace("MAILBOX.MANAGED = 1","1=1");
                }
                return relapi.executeQuery(query, conn);
            }
            return RelationalAPI.getInstance().executeQueryWithKey(queryKey, templateValues, conn);
    	} catch(Exception e){
            logger.log(Level.SEVERE, Thread.currentThread() +"Error in executing the query.");
            logger.log(Level.SEVERE, Thread.currentThread() +"QueryKey: "+queryKey);
            logger.log(Level.SEVERE, Thread.currentThread() +"TemplateValues: "+templateValues);
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * This method accepts a key value and checks if it is present in the map. If so, value map's value is returned.
     * If not present, value map's new value is created and the same value is returned.
     * @param key
     * @param valueMap
     * @return
     */
    public static String getUniqueInteger(String key, HashMap<String, String> valueMap){
        String finalKey = key.toUpperCase();
        if(valueMap.containsKey(finalKey)){
            return valueMap.get(finalKey);
        }

        int index = valueMap.size();
        valueMap.put(finalKey, Integer.toString(index));
        return Integer.toString(index);
    }
}
