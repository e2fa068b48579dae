/*
 * Reads the saved inputs of one report schedule from the ReportSchedulerInput table and returns
 * them as maps for editing. Each method queries rows that match the schedule id and one
 * PARAM_TYPE: INPUT_ELEMENT, FILTER or INPUTPERIOD. Input elements and periods map PARAM_NAME to
 * PARAM_VALUE directly, and multi-value elements are resolved through ReportSchedulerView. Filter
 * rows are grouped by the number after the first underscore in their names, and their stored
 * values are turned into id-to-name JSON using the filter definitions the caller passes in.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public class ReportSchedulerEdit{
    private static Logger logger = Logger.getLogger("ERPLogger");
    
    public static Map getScheduleReportInputs(Long scheduleID) throws Exception{
        // A TreeMap keeps the result sorted by parameter name, and a repeated PARAM_NAME
        // overwrites the earlier value.
        Map<String,String> inputElementDetails = new TreeMap<String,String>();
        Persistence persistence = CommonUtil.getPersistence();
        Row row = new Row();
        Row multiVal = new Row();
        String inputElement = new String("INPUT_ELEMENT");
        Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleID, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"), inputElement, 0);
        Criteria criteria = criteria1.and(criteria2);
        DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput", criteria);
        if (reportSchedulerInputDataObject.size("ReportSchedulerInput") > 0) {
            Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput"); 
            while(reportSchedulerInputIterator.hasNext()){
                row = reportSchedulerInputIterator.next();
                // IS_MULTI_VALUE must be non-null because it is read with toString, and it is
                // compared to "true" without regard to case.
                if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true")) {
                    // Multi-value rows take their value from
                    // ReportSchedulerView.getMultiValueInputs rather than from their own
                    // PARAM_VALUE.
                    String multiValue = ReportSchedulerView.getMultiValueInputs(scheduleID, (String)row.get("PARAM_NAME"));
                    inputElementDetails.put((String)row.get("PARAM_NAME"),multiValue);
                } else {
                    inputElementDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));   
                }
            }
        }
        // When the schedule has no matching rows, the map is returned empty.
        return inputElementDetails;
    }

    // Returns a map from filter index to that filter's fields. For example, rows
    // filterName_1=Mailbox and filterInputValue_1=a,b give the entry "1" mapped to
    // {filterName=Mailbox, filterValue={id:name,...}}.
    public static Map<String,Map<String,String>> getFilterInputValues(Long scheduleID,List<Map<String,Object>> filterList) throws Exception{
        Map<String,Map<String,String>> filterInputs = new HashMap<String,Map<String,String>>();
        Persistence persistence = CommonUtil.getPersistence();
        Row row = new Row();
        String filterString = new String("FILTER");
        Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleID, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"), filterString, 0);
        Criteria criteria = criteria1.and(criteria2);
        DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput", criteria);
        if (reportSchedulerInputDataObject.size("ReportSchedulerInput") > 0) {
            // First pass: map each index to its filter name, so that the second pass can find the
            // matching filter definition in filterList.
            HashMap<String,String> filterIndexNameMap = new HashMap<String,String>();
            String filterName = "filterName";
            Criteria cri = new Criteria(Column.getColumn("ReportSchedulerInput","PARAM_NAME"),filterName,12,false);
            Iterator<Row> filterNameIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput",cri); 
            while(filterNameIterator.hasNext()){
                row = filterNameIterator.next();
                String ftrName = (String)row.get("PARAM_NAME");
                String ftrValue = (String)row.get("PARAM_VALUE");
                // The index is the text after the first underscore; for example, "filterName_2"
                // gives "2".
                int ftrIndex = ftrName.indexOf("_");
                String ftrIdxString = ftrName.substring(ftrIndex+1);
                filterIndexNameMap.put(ftrIdxString,ftrValue);
            }
            
            Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput"); 
            while(reportSchedulerInputIterator.hasNext()){
                row = reportSchedulerInputIterator.next();
                String name = (String)row.get("PARAM_NAME");
                String value = (String)row.get("PARAM_VALUE");
                int index = name.indexOf("_");
                String idxString = name.substring(index+1);
                // The parsed number is discarded, but a suffix that is not an integer throws
                // NumberFormatException and aborts the whole method.
                Integer.parseInt(idxString);
                // All rows that share an index merge into one map.
                Map<String,String> indexMap = filterInputs.get(idxString);
                if(indexMap == null) {
                    indexMap = new HashMap<String,String>();
                }
                if(name.startsWith("filterInputValue")) {
                    // The value "all", in any case, is stored as the fixed JSON with key "0" and
                    // no matching is done.
                    if(value.equalsIgnoreCase("all")) {
                        indexMap.put("filterValue","{\"0\":\"\"}");
                    } else {
                        JSONObject json = new JSONObject();
                        Iterator itr=filterList.iterator();
                        while(itr.hasNext()){
                            Map<String,Object> filter = (Map<String,Object>)itr.next();
                            String fName = (String)filter.get("filterName");
                            String fType = (String)filter.get("filterType");
                            // If no filterName row exists for this index, this is null, so no
                            // definition matches and the JSON stays empty.
                            String filterNameMap = filterIndexNameMap.get(idxString);
                            if(fName.equalsIgnoreCase(filterNameMap)) {
                                List<Map<String,Object>> filterValues = (List<Map<String,Object>>)filter.get("filterValues");
                                String values[];
                                // Values of non-SINGLE filters are split on commas, so "x,y" is
                                // matched as two values; a SINGLE value is matched whole even if
                                // it contains commas.
                                if(!fType.equalsIgnoreCase("SINGLE")) {
                                    values = value.split(",");
                                } else {
                                    values = new String[] {value};
                                }
                                for(int k=0; k<values.length; k++) {
                                    Iterator itr1=filterValues.iterator();
                                    while(itr1.hasNext()){
                                        Map<String,Object> val = (Map<String,Object>)itr1.next();
                                        String valId = val.get("id").toString();
                                        String valName = (String)val.get("name");
                                        String tempValName = valName;
                                        // For OrganizationalUnits and Mailbox, the stored value is
                                        // compared with the entry's id; otherwise it is compared
                                        // with the name. Either way, the output pairs id with
                                        // name.
                                        if(filterNameMap.equalsIgnoreCase("OrganizationalUnits") || filterNameMap.equalsIgnoreCase("Mailbox")) {
                                            tempValName = valId;
                                        }
                                        if(values[k].equalsIgnoreCase(tempValName)) {
                                            json.put(valId,valName);
                                            // Only the first matching entry per stored value is
                                            // added.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // If nothing matched, this stores "{}".
                        indexMap.put("filterValue",json.toString());
                    }
                } else {
                    // Other rows are keyed by the text before the first underscore; for example,
                    // "filterName_1" gives "filterName".
                    indexMap.put(name.substring(0,index),value);   
                }
                filterInputs.put(idxString,indexMap);
            }
        }
        return filterInputs;
    }

    // Same query pattern for INPUTPERIOD rows, with values copied as stored and no multi-value
    // handling.
    public static Map getScheduleReportInputPeriod(Long scheduleID) throws Exception{
        Map<String,String> inputPeriodDetails = new TreeMap<String,String>();
        Persistence persistence = CommonUtil.getPersistence();
        Row row = new Row();
        String inputElement = new String("INPUTPERIOD");
        Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleID, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"), inputElement, 0);
        Criteria criteria = criteria1.and(criteria2);
        DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput", criteria);
        if (reportSchedulerInputDataObject.size("ReportSchedulerInput") > 0) {
            Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput"); 
            while(reportSchedulerInputIterator.hasNext()){
                row = reportSchedulerInputIterator.next();
                inputPeriodDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));   
            }
        }
        return inputPeriodDetails;
    }
}
