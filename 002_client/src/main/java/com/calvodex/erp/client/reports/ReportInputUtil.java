/*
 * Builds the input form of a report from the element definitions that the report params layer
 * returns, either as rendered HTML cells or as JSON descriptions. Both builders read each
 * element's creator class name, attribute properties, priority id and new_row flag, and fill in
 * the current value from inputValues. Results are keyed by priority id in a TreeMap, so elements
 * come out in ascending priority order. A granularity element is first passed through
 * changeValues, which replaces its option lists according to the FROM/TO span. changeValues may
 * also remove or set tableName in the caller's inputValues map, so the caller sees that map
 * changed.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.admin.reportscheduling.ScheduleReportUtil;
import com.calvodex.erp.client.components.UICreator;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.APIUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInputUtil {


	/**
	 * Creates a map of priority id to TD html text for each input element of the report
	 * @param resourceBundle used to resolve localized texts
	 * @param reportRow the DataObject of the report
	 * @param inputValues Map which stores Elements name and its values
	 * @return inputElements - Map with TD html items keyed by priority id
	 * @throws Exception exception
	 */
	public static Map<Long,Map<String,Object>> getInputElements(ResourceBundle resourceBundle,DataObject reportRow, Map<String,String> inputValues) throws Exception{
		// A TreeMap keeps the cells sorted by priority id, and a second element with the same
		// priority id replaces the first.
		Map<Long,Map<String,Object>> inputElement=new TreeMap<Long, Map<String,Object>>();
		try {				
			List<Map<String,Object>> elementList = ReportParamsAPI.getReportFormElements(reportRow);
			for(Iterator<Map<String,Object>> itr=elementList.iterator();itr.hasNext();){
				Map<String,Object> elementMap=itr.next();
				String value=null;
				String uiCreatorClass=(String)elementMap.get("UICreator");	
				// The creator is loaded by class name and built through its no-argument
				// constructor, so an unknown class name stops the whole form build.
				Class classToInvoke=Class.forName(uiCreatorClass.trim());
				UICreator creator=(UICreator)classToInvoke.getDeclaredConstructor().newInstance();	
				Long priorityId=(Long)elementMap.get("priorityId");
				Properties attributeProps=(Properties)elementMap.get("attributeProps");
				String inputName=(String)attributeProps.get("name");
				if(inputName!=null && inputName.equals("granularity")){
					// changeValues returns the same Properties it was given, after changing it in
					// place when a granularity span applies.
					attributeProps = changeValues(attributeProps,inputValues);
				}
				// With no known values, value stays null and the creator renders the element
				// without a current value.
				if(!inputValues.isEmpty())				
					value=inputValues.get(inputName);
				String htmlText=creator.constructCell(resourceBundle,attributeProps, value);
				Map<String,Object> tdMap=new HashMap<String,Object>();
				tdMap.put("htmlText", htmlText);
				tdMap.put("new_row", (Boolean)elementMap.get("new_row"));
				inputElement.put(priorityId,tdMap);
			}
		} catch (Exception e) {
			// Any failure ends the loop and is passed on to the caller.
			e.printStackTrace();
			throw e;
		}
		return inputElement;
	}
	/**
	 * Picks the granularity options from the span between FROM and TO, and only does anything when
	 * TO is present. FROM must then also parse as a Timestamp.
	 */
	public static Properties changeValues(Properties attributeProps,Map<String,String> inputValues){
		if(inputValues.get("TO")!=null){
			Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
			Timestamp to = Timestamp.valueOf(inputValues.get("TO"));
			// Span in whole seconds. For example, 36 hours gives 129600, which is within the
			// two-day limit of 172800, so Summary and Hourly are offered. 72 hours gives 259200,
			// so Summary and Daily are offered.
			long difference = (to.getTime())/1000 - (from.getTime()/1000);
			List<String> serverValues = new ArrayList<String>();
			List<String> clientValues = new ArrayList<String>();
			String isMultipleTable = inputValues.get("isMultipleTable");
			if(isMultipleTable != null && isMultipleTable.equalsIgnoreCase("true")){
				// Digits, colons and dots are literal text in this pattern, so it yields the date
				// 35 days back with the time fixed at 23:59:59.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59.0000");
				Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
				expiryDate.add(Calendar.DATE, -35);
				String expiryTime = df.format(expiryDate.getTime());
				Timestamp expiry = Timestamp.valueOf(expiryTime);
				// Any earlier tableName is dropped, so tableName is only present afterwards when
				// the period reaches the expiry cut-off.
				if(inputValues.containsKey("tableName")){
					inputValues.remove("tableName");
				}

				// If either end of the period is on or before the cut-off, only Summary and Daily
				// are offered and tableName is set to Daily, whatever the span.
				if(to.before(expiry) || to.equals(expiry) || from.before(expiry) || from.equals(expiry)){
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
					inputValues.put("tableName","Daily");
				}else if(difference > 0 && difference <= 2*24*3600){
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				}else if(difference > 2*24*3600){
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
				}
			}else{
				// A zero or negative span adds nothing, so attributeProps keeps whatever option
				// lists it already had.
				if(difference>0 && difference <= 2*24*3600){
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				}
				else if(difference>2*24*3600){
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
				}
			}
			// The option lists are replaced only when one of the span cases matched.
			if(serverValues.size()>0){
				attributeProps.put("serverValues",serverValues);
				attributeProps.put("clientValues",clientValues);
			}
		}
		return attributeProps;
	}

	/**
	 * Produces the same form as JSON. The result is {"inputElements": rows}, where each row is an
	 * array of element objects and hidden elements are skipped. isScheduling selects the schedule
	 * form elements. Errors are printed, and whatever retVal holds at that point is returned.
	 */
	public static JSONObject getInputElementsJSON(ResourceBundle resourceBundle,DataObject reportRow, Map<String,String> inputValues,Boolean isScheduling) throws Exception{
		JSONObject retVal = new JSONObject();
		Map<Long,Map<String,Object>> inputElement=new TreeMap<Long, Map<String,Object>>();
		try {				
			List<Map<String,Object>> elementList = new ArrayList<Map<String,Object>>();
			if(isScheduling){
				elementList = ScheduleReportUtil.getScheduleReportFormElements(reportRow, true);
			}else{
				elementList = ReportParamsAPI.getReportFormElements(reportRow,true);
			}
			for(int i=0;i<elementList.size();i++){
				Object object	=	elementList.get(i);
				Map<String,Object> elementMap=(Map<String, Object>)object;
				String value=null;
				String uiCreatorClass=(String)elementMap.get("UICreator");
				Boolean isNewRow=(Boolean)elementMap.get("new_row");
				Properties attributeProps=(Properties)elementMap.get("attributeProps");
				String elementType = (String)attributeProps.get("elementType");
				if(elementType==null || !elementType.equalsIgnoreCase("hidden")){
					Long priorityId=(Long)elementMap.get("priorityId");
					String inputName=(String)attributeProps.get("name");
					if(inputName!=null && inputName.equals("granularity")){
						attributeProps = changeValues(attributeProps,inputValues);
					}
					if(!inputValues.isEmpty()){
						value=inputValues.get(inputName);
					}
					Map<String,Object> tdMap=new HashMap<String,Object>();
					// stringPropertyNames copies only String-valued properties, so list values
					// such as serverValues and clientValues stay out and are handled below.
					for(String attrib : attributeProps.stringPropertyNames()){
						tdMap.put(attrib, attributeProps.getProperty(attrib));
					}
					tdMap.put("isNewRow", isNewRow);
					if(uiCreatorClass.equals("com.calvodex.erp.client.components.SpanTextCreator")){
						tdMap.put("elementName","span");
					}else if(uiCreatorClass.equals("com.calvodex.erp.client.components.SelectElementCreator")){
						// Day-range selectors go out as an input carrying its ranges list instead
						// of select options.
						if(inputName!=null && (inputName.equalsIgnoreCase("inputDays") || inputName.equalsIgnoreCase("inputDaysWithTime"))){
							tdMap.put("selectedValue",value);
							tdMap.put("ranges", APIUtil.getInstance().listToJSONArray((List)attributeProps.remove("serverValues")));
							tdMap.put("elementName","input");
						}else{
							JSONArray opts=new JSONArray();
							List<String> serverValue = (List<String>)attributeProps.remove("serverValues");
							List<String> clientValue = (List<String>)attributeProps.remove("clientValues");
							// Without separate labels, the server values also serve as the bundle
							// keys for the option names.
							if(clientValue == null) {
								clientValue = serverValue;
							}
							for(int count=0;count<serverValue.size();count++) {
								JSONObject obj = new JSONObject();
								obj.put("name", resourceBundle.getString(clientValue.get(count)));
								obj.put("value", serverValue.get(count));
								opts.put(obj);
								// For a matching option, selectedText keeps the localized label.
								// Because a match needs a non-null value, selectedValue is then
								// overwritten with the raw value below.
								if(serverValue.get(count).equals(value)){
									tdMap.put("selectedValue",resourceBundle.getString(serverValue.get(count)));
									tdMap.put("selectedText",resourceBundle.getString(clientValue.get(count)));
								}
							}
							if(value != null){
								tdMap.put("selectedValue",value);
							}
							tdMap.put("options",opts);
							tdMap.put("elementName","select");
						}
					}else if(uiCreatorClass.equals("com.calvodex.erp.client.components.InputElementCreator")){
						inputName = (inputName == null )? "" : inputName;
						if(inputName.equalsIgnoreCase("inputDate")){
							tdMap.put("elementName","input");
						}else if(inputName.equalsIgnoreCase("objectType")){
							tdMap.put("objectType", attributeProps.get("value"));
							tdMap.put("popupId", attributeProps.get("popupId"));
							tdMap.put("elementName","input");
							// the following element holds the object id and name for this object type
							i++;
							object	=	elementList.get(i);
							elementMap=(Map<String, Object>)object;
							attributeProps=(Properties)elementMap.get("attributeProps");
							tdMap.put("objectId", attributeProps.get("id"));
							tdMap.put("objectName", attributeProps.get("name"));
						}else if(inputName.equalsIgnoreCase("Generate Now")) {
							tdMap.put("value", resourceBundle.getString((String)attributeProps.get("value")));
						}
					}
					inputElement.put(priorityId,tdMap);
				}
			}
			// Groups entries into rows in priority order, where an entry flagged isNewRow starts a
			// new row unless the current row is empty. For example, flags false, true, false, true
			// give rows [a], [b, c], [d].
			Iterator it = inputElement.entrySet().iterator();
			JSONArray allElements = new JSONArray();
			JSONArray arr = new JSONArray();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				if((Boolean)(((Map)pair.getValue()).get("isNewRow")) && arr.length() >0){
					allElements.put(arr);
					arr = new JSONArray();
				}
				arr.put(new JSONObject((Map)pair.getValue()));
				it.remove();
			}
			// The last row is always added, so an empty element list yields a single empty row.
			allElements.put(arr);
			retVal.put("inputElements", allElements);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

}
