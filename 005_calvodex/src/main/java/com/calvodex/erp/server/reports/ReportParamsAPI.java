/*
 * Static helpers that read a report's form definition out of a DataObject already holding Element,
 * ElementAttr, SelectElementAttr, ReportCVMapping, CVConfig and report-to-element mapping rows.
 * One method collects default values of input elements, another builds a map per form element with
 * its type, UI creator, row layout and attributes, including ordered option lists, and a third
 * lists the names of mandatory elements. The isEmberAPI flag swaps which mapping table is read.
 * While building options, processServerValues replaces a stored option value with database query
 * text from the cached ElementDBQueryMap table. Exceptions are printed and the partly built result
 * is returned.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class ReportParamsAPI {
	
	public static Map<String, String> getInputParams(DataObject dataObject) {
		
		Map<String, String> inputMap = new HashMap<String, String>();
		try { 
			Row inputRow = null;
			// Only elements flagged as input elements contribute defaults.
			Criteria criteria = new Criteria(Column.getColumn("Element", "IS_INPUT_ELEMENT"), true, QueryConstants.EQUAL);
			
			if(dataObject.size("Element") > 0) {
				
				Iterator<?> iterator = dataObject.getRows("Element", criteria);
				while(iterator.hasNext()) {
					
					inputRow = (Row) iterator.next();
					// If two rows share a NAME, the later row's default overwrites the earlier
					// one.
					inputMap.put((String)inputRow.get("NAME"), (String)inputRow.get("DEFAULT_INPUT_VALUE"));
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return inputMap;
	}
	
	public static List<Map<String, Object>> getReportFormElements(DataObject dataObject) {
		return getReportFormElements(dataObject, false);
	}
	
	public static List<Map<String, Object>> getReportFormElements(DataObject dataObject, boolean isEmberAPI) {
		
		List<Map<String, Object>> elementList = new ArrayList<Map<String,Object>>();
		String tableName = "ReportElementMap";
		// Ember forms keep their element layout in a separate mapping table; the Element rows they
		// point to are shared.
		if(isEmberAPI) {
			tableName = "EmberReportElementMap";
		}
		try {
			
			Row reportElementRow = null;
			if(dataObject.size(tableName) > 0) {
				Iterator<?> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()) {
					Map<String, Object> elementMap = new HashMap<String, Object>();
					reportElementRow = (Row) iterator.next();
					Long elementId = (Long) reportElementRow.get("ELEMENT_ID");
					
					elementMap.put("priorityId", (Long) reportElementRow.get("PRIORITY_ID"));
					Row elementRow = null;
					Criteria criteria1 = new Criteria(Column.getColumn("Element", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
					Iterator<?> iterator1 = dataObject.getRows("Element", criteria1);
					// If no Element row matches, the map holds only priorityId. If several match,
					// the last one's keys overwrite the others.
					while(iterator1.hasNext()) {
						elementRow = (Row) iterator1.next();
						elementMap.put("elementType", (String)elementRow.get("TYPE"));	
						elementMap.put("UICreator", (String)elementRow.get("UICREATOR"));
						elementMap.put("new_row", (Boolean)elementRow.get("NEW_ROW"));	
						
						Row attributeRow = null;
						Criteria criteria2 = new Criteria(Column.getColumn("ElementAttr", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						Properties attributeProps = new Properties();
						Iterator<?> iterator2 = dataObject.getRows("ElementAttr", criteria2);
						while(iterator2.hasNext()) {
							attributeRow = (Row) iterator2.next();
							// Attribute names are unique keys, so a repeated ATTRNAME keeps the
							// last value read.
							attributeProps.setProperty((String) attributeRow.get("ATTRNAME"), (String) attributeRow.get("ATTRVALUE") );
						}
						
						Criteria criteria3 = new Criteria(Column.getColumn("SelectElementAttr", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						Row elementRows = null;
						List<String> serverValues = new ArrayList<String>();
						List<String> clientValues = new ArrayList<String>();
						Iterator<?> iterator3 = dataObject.getRows("SelectElementAttr", criteria3);
						// The TreeMap orders options by PRIORITY_ID ascending, so priorities 3, 1,
						// 2 come out as 1, 2, 3. Two rows with the same priority keep only the
						// later one.
						Map<Integer,Row> sortedSelectElementMap = new TreeMap<Integer,Row>();
						if(iterator3.hasNext()){
							while(iterator3.hasNext()) {
								elementRows = (Row)iterator3.next();
								sortedSelectElementMap.put((Integer) elementRows.get("PRIORITY_ID"), elementRows);
							}
							Set keys = sortedSelectElementMap.keySet();
			                Iterator itr = keys.iterator();
	
			                Integer id;
			                while(itr.hasNext()) {
			                    id = (Integer)itr.next();
			                    elementRows = sortedSelectElementMap.get(id);
								// The lookup key is the parent element's NAME paired with each
								// option's stored value, so the same value can map to different
								// queries for different elements.
								serverValues.add(processServerValues((String)elementRow.get("NAME"), (String)elementRows.get("SERVER_VALUE")));
								clientValues.add((String)elementRows.get("CLIENT_VALUE"));
							}
						} else if((String)elementRow.get("NAME")!=null && (elementRow.get("NAME").equals("selectView") || elementRow.get("NAME").equals("CustomView"))){
							Iterator<?> itr1 = dataObject.getRows("ReportCVMapping");
							while(itr1.hasNext()){
								Row row = (Row)itr1.next();
								sortedSelectElementMap.put((Integer)row.get("PRIORITY"), dataObject.getRow("CVConfig", new Criteria(Column.getColumn("CVConfig", "CV_ID"), (Long)row.get("CV_ID"), QueryConstants.EQUAL)));
							}
							Set keys = sortedSelectElementMap.keySet();
			                Iterator itr = keys.iterator();
	
			                Integer id;
			                while(itr.hasNext()) {
			                    id = (Integer)itr.next();
			                    Row row = sortedSelectElementMap.get(id);
			                    // A CVConfig row that was not found is skipped, keeping the two
			                    // value lists aligned.
			                    if(row == null) {
			                    	continue;
			                    }
								serverValues.add( row.get("CV_ID").toString());
								ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
								// CV_DISPLAY_NAME is used as a resource bundle key for the label;
								// without it the raw CV_NAME is shown.
								String cilentData = ((String)row.get("CV_DISPLAY_NAME")==null)?(String)row.get("CV_NAME"):rb.getString((String)row.get("CV_DISPLAY_NAME"));
								clientValues.add(cilentData);
							}
						}
						// Both lists go into the Properties as List objects, paired by index. They
						// are left out entirely when there are no options.
						if(serverValues.size() > 0){
							attributeProps.put("serverValues", serverValues);
							attributeProps.put("clientValues", clientValues);
						}
						elementMap.put("attributeProps", attributeProps);
					}
					
					// The list follows the mapping table's iteration order; priorityId is passed
					// along for callers and is not used for sorting here.
					elementList.add(elementMap);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return elementList;
	}

	public static String processServerValues(String elementName, String elementValue){
		try{
			// The whole table is fetched from the cached persistence on every call, that is, once
			// per option.
			DataObject elementQueryMapDO = CommonUtil.getCachedPersistence().get("ElementDBQueryMap", (Criteria)null);
			Criteria nameCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementName, QueryConstants.EQUAL);
			Criteria valueCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_VALUE"), elementValue, QueryConstants.EQUAL);
			
			Iterator<?> rowIt = elementQueryMapDO.getRows("ElementDBQueryMap", nameCri.and(valueCri));
			// Only the first matching row is used; without a match the value is returned
			// unchanged.
			if(rowIt.hasNext()){
				Row row = (Row)rowIt.next();
				String dbQuery = (String)row.get("ELEMENT_DBQUERY");
				elementValue = dbQuery;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return elementValue;
	}
	
	public static List<String> getMandatoryInputParams(DataObject dataObject) {
		return getMandatoryInputParams(dataObject, false);
	}
	
	public static List<String> getMandatoryInputParams(DataObject dataObject, boolean isEmberAPI) {
		
		List<String> elementList = new ArrayList<String>();
		String tableName = "ReportElementMap";
		if(isEmberAPI) {
			tableName = "EmberReportElementMap";
		}
		try {
			Row elementRow = null;
			Row reportElementRow = null;
			if(dataObject.size(tableName) > 0) {
				// Mandatory is a property of the element's place on this report, so the flag is
				// read from the mapping table, not from Element.
				Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, QueryConstants.EQUAL);
				Iterator<?> iterator = dataObject.getRows(tableName, criteria);
				while(iterator.hasNext()) {
					reportElementRow = (Row) iterator.next();
					Long elementId = (Long) reportElementRow.get("ELEMENT_ID");
					criteria = new Criteria(Column.getColumn("Element", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
					// An element id with no Element row ends the loop through the catch, and only
					// the names gathered before it are returned.
					elementRow = dataObject.getRow("Element", criteria);
					elementList.add((String)elementRow.get("NAME"));
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return elementList;
	}
}
