/*
 * Reshapes report-parameter rows that are already loaded in a DataObject into maps and lists for
 * building and checking a report's input form. That DataObject must hold ReportElementMap,
 * Element, ElementAttr and SelectElementAttr rows, as ReportAPI.getReportDataObject assembles. No
 * query runs here; each method filters those rows in memory by element id or by a boolean flag.
 * Exceptions are printed, and the partly built result is returned instead of being thrown.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/***
 * Provides the API to deal with the elements in the report params
 *
 */

public class ReportParamsAPI {

    /**
     * Returns the map of all the input parameters for the report
     * @param dataObject
     * @return Map containing input params and their default values 
     */
    public static Map<String, String> getInputParams(DataObject dataObject){
        Map<String, String> inputMap = new HashMap<String, String>();
        try {
            // Only Element rows whose IS_INPUT_ELEMENT matches true are kept. If two input
            // elements share a NAME, the later one overwrites the earlier entry. A null
            // DEFAULT_INPUT_VALUE is stored as a null value.
            Criteria criteria = new Criteria(Column.getColumn("Element","IS_INPUT_ELEMENT"),true,0);
            if(dataObject.size("Element")>0){
                Iterator<Row> iterator = dataObject.getRows("Element",criteria);
                while(iterator.hasNext()) {
                    Row inputRow = iterator.next();
                    inputMap.put((String)inputRow.get("NAME"),(String) inputRow.get("DEFAULT_INPUT_VALUE"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return inputMap;
    }

    /**
     * Returns the report form elements Info
     * @param dataObject
     * @return Report Form Element Info
     */
    public static List<Map<String, Object>> getReportFormElements(DataObject dataObject){
            
        List<Map<String,Object>> elementList = new ArrayList<Map<String, Object>>();
        try{
            // One map is produced per ReportElementMap row, in the order getRows yields those
            // rows. They are not sorted by PRIORITY_ID here; that value is only passed along as
            // priorityId.
            if(dataObject.size("ReportElementMap")>0){
                Iterator<Row> iterator = dataObject.getRows("ReportElementMap");
                while(iterator.hasNext()) {
                    Map<String,Object> elementMap = new HashMap<String, Object>();
                    Row reportElementRow = iterator.next();
                    Long elementId = (Long)reportElementRow.get("ELEMENT_ID");
                    elementMap.put("priorityId",(Long)reportElementRow.get("PRIORITY_ID"));
                    Criteria criteria1 = new Criteria(Column.getColumn("Element","ELEMENT_ID"),elementId,0);
                    // If no Element row matches this ELEMENT_ID, the map holds only priorityId and
                    // has no elementType or attributeProps.
                    Iterator<Row> elementIterator = dataObject.getRows("Element",criteria1);
                    while(elementIterator.hasNext()) {
                        Row elementRow = elementIterator.next();
                        elementMap.put("elementType",(String)elementRow.get("TYPE"));
                        elementMap.put("UICreator",(String)elementRow.get("UICREATOR"));
                        elementMap.put("new_row",(Boolean)elementRow.get("NEW_ROW"));
                        Criteria criteria2 = new Criteria(Column.getColumn("ElementAttr","ELEMENT_ID"),elementId,0);
                        Properties attributeProps = new Properties();
                        Iterator<Row> attributeIterator =  dataObject.getRows("ElementAttr",criteria2);
                        while(attributeIterator.hasNext()) {
                            Row attributeRow = attributeIterator.next();
                            // Attribute rows become string properties keyed by ATTRNAME. A
                            // repeated ATTRNAME keeps the value from the last row read.
                            attributeProps.setProperty((String)attributeRow.get("ATTRNAME"),(String)attributeRow.get("ATTRVALUE"));
                        }
                        Criteria criteria3 = new Criteria(Column.getColumn("SelectElementAttr","ELEMENT_ID"),elementId,0);
                        List<String> serverValues = new ArrayList<String>();
                        List<String> clientValues = new ArrayList<String>(); 
                        // The TreeMap orders select options by PRIORITY_ID. For example, rows with
                        // priorities 3, 1 and 2 come out as 1, 2, 3. Two rows with the same
                        // PRIORITY_ID collapse into one, and the last row read wins.
                        Map<Integer,Row> sortedSelectElementMap = new TreeMap<Integer, Row>();
                        Iterator<Row> selectIterator = dataObject.getRows("SelectElementAttr",criteria3);
                        while(selectIterator.hasNext()) {
                            Row elementRows = selectIterator.next();
                            sortedSelectElementMap.put((Integer)elementRows.get("PRIORITY_ID"),elementRows);
                        }
                        Set keys = sortedSelectElementMap.keySet();
                        for (Iterator i = keys.iterator(); i.hasNext();) {
                            int id = (Integer) i.next();
                            Row elementRows = sortedSelectElementMap.get(id);
                            // serverValues and clientValues are filled from the same sorted row in
                            // one pass, so index i in both lists describes the same option.
                            serverValues.add((String)elementRows.get("SERVER_VALUE"));
                            clientValues.add((String)elementRows.get("CLIENT_VALUE"));
                        }
                        // The lists are added with put, not setProperty, so they are List values
                        // that getProperty will not return. They are present only when the element
                        // has at least one select option.
                        if(serverValues.size()>0){
                            attributeProps.put("serverValues",serverValues);
                            attributeProps.put("clientValues",clientValues);
                        }
                        elementMap.put("attributeProps",attributeProps);
                    }
                    elementList.add(elementMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return elementList;
    }
    
    /**
     * Returns the List of mandatory input elements
     * @param dataObject
     * @return List of mandatory input elements
     */
    public static List<String> getMandatoryInputParams(DataObject dataObject) {
        List<String> elementList = new ArrayList<String>();
        try {
            if(dataObject.size("ReportElementMap")>0){
                // Only ReportElementMap rows flagged IS_MANDATORY true are considered. Each row's
                // element name is looked up in the Element rows by ELEMENT_ID.
                Criteria criteria = new Criteria(Column.getColumn("ReportElementMap","IS_MANDATORY"),true,0);
                Iterator<Row> iterator = dataObject.getRows("ReportElementMap",criteria);
                while(iterator.hasNext()) {
                    Row reportElementRow = iterator.next();
                    Long elementId = (Long)reportElementRow.get("ELEMENT_ID");
                    criteria = new Criteria(Column.getColumn("Element","ELEMENT_ID"),elementId,0);
                    // getRow returns the Element row matching this ELEMENT_ID. Names are added in
                    // the order getRows yields the mandatory mapping rows.
                    Row elementRow = dataObject.getRow("Element",criteria);
                    elementList.add((String)elementRow.get("NAME"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return elementList;
    }
}
