/*
 * Builds the JSON the client needs to edit a saved report schedule. editSchedule is the entry
 * point: it gathers the stored schedule details, the report's input values and period, its filter
 * definitions and the category's report list. It then calls getFilterDetailsWithSelectedVals,
 * getPeriodValues and getInputElementsWithSelectedVals to mark the saved choices on each option
 * list. Those helpers catch and print their own exceptions and return what they have built so far,
 * while editSchedule lets failures propagate to its caller. Every method is static, and the
 * singleton holds no state.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.reports.ReportInputUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerEdit;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSchedulingUtil {

	protected static Logger logger = Logger.getLogger("ERPLogger");

	private volatile static ReportSchedulingUtil instance = null;

	public static ReportSchedulingUtil getInstance() {

		if (instance == null) {
			synchronized (ReportSchedulingUtil.class) {
				if (instance == null) {
					instance = new ReportSchedulingUtil();
				}
			}
		}

		return instance;

	}

	private ReportSchedulingUtil() {

	}

	/**
	 * The reply holds SCHEDULER_DETAILS, inputValues, INPUT_PERIOD_VALUES, filterDetails,
	 * defaultFilter, PERIOD_VALUES, reports, and inputElements when there are any.
	 * schedulerDetails must hold organizationID, reportId and reportCategoryId as Long values; a
	 * missing one throws NullPointerException when unboxed or converted.
	 */
	public static JSONObject editSchedule(Long scheduleId, Hashtable schedulerDetails,ResourceBundle rb, HttpServletRequest request) throws Exception {

		JSONObject retVal = new JSONObject();

		
		Hashtable inputDetails = ReportSchedulerView.getInputElementDetails(scheduleId, true);
			
		JSONObject schedulerDetailsJSONObj = APIUtil.getInstance().hashtableToJsonObj(schedulerDetails);
		// A schedule saved without sendingOptions gets the bundle's default mail subject and
		// content, ATTACHMENT sending and notifications off, so the form always has mail fields to
		// show.
		if(!schedulerDetailsJSONObj.has("sendingOptions")){
			schedulerDetailsJSONObj.put("mailSubject",rb.getString("erp.admin.reportScheduling.default_message_subject"));
			schedulerDetailsJSONObj.put("mailContent", rb.getString("erp.admin.reportScheduling.default_message_content"));
			schedulerDetailsJSONObj.put("sendingOptions", "ATTACHMENT");
			schedulerDetailsJSONObj.put("isMailNotificationEnabled", false);
		}
		retVal.put("SCHEDULER_DETAILS", schedulerDetailsJSONObj);
		Long orgId=(Long) schedulerDetails.get("organizationID");
		Long reportId = (Long) schedulerDetails.get("reportId");
		String scheduleType = (String) schedulerDetails.get("scheduleType");
		Map<String, String> inputValues = ReportSchedulerUtil.getReportInputValues(reportId,rb,request);

		DataObject reportDataObject = ReportAPI.getReportDataObject(reportId);
		Map<String, Object> reportMap = ReportAPI.getReportDetails(reportDataObject);
		
		// IS_MULTIPLE_TABLE must be present, or toString throws. It is stored as the text "true"
		// or "false" because inputValues maps strings to strings.
		Boolean isMultipleTable = (Boolean)reportMap.get("IS_MULTIPLE_TABLE");
		inputValues.put("isMultipleTable", isMultipleTable.toString());
		
		// The schedule's saved input details are added after the report's defaults, so for a
		// shared key putAll lets the saved value replace the default.
		inputValues.putAll(inputDetails);
		JSONObject inputValuesJSONObj = new JSONObject(inputValues);
		retVal.put("inputValues", inputValuesJSONObj);
		Map<String, String> inputPeriodValues = ReportSchedulerEdit
				.getScheduleReportInputPeriod(scheduleId);
		JSONObject inputPeriodValuesJSONObj = new JSONObject(inputPeriodValues);
		retVal.put("INPUT_PERIOD_VALUES", inputPeriodValuesJSONObj);
		DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
		Map< String,Map<String, String>> filterInputs = new HashMap<>();
    	// This list, built with the trailing true flag, is used only to read back the saved filter
    	// inputs. The client receives the form-ready filterDetails built just below.
    	List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(filterDataObject,orgId.toString(),schedulerDetails.get("O365AccountId"),true);
		filterInputs = ReportSchedulerEdit.getFilterInputValues(scheduleId,filterList);
		
		JSONArray filterDetails = FilterUtil.getFilterDetailsEmber(filterDataObject,orgId.toString(),schedulerDetails.get("O365AccountId"));
		
		retVal.put("filterDetails", getFilterDetailsWithSelectedVals(filterInputs,filterDetails));	
		// defaultFilter is the first filter group. When the report has no filters the value is
		// null, which org.json's put treats as removing the key.
		retVal.put("defaultFilter",filterDetails.length()>0?filterDetails.getJSONObject(0):null);		
		
	
		// Which period lists appear depends on keys in the merged input values, such as inputDays
		// or businessHours.
		retVal.put("PERIOD_VALUES", getPeriodValues(inputValuesJSONObj, rb));
		DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao(reportId.longValue(), true);
		

		JSONObject inputEle = ReportInputUtil.getInputElementsJSON(rb, elementDataObject, inputValues, true);
		JSONArray arr = inputEle.getJSONArray("inputElements"); 
		retVal.put("reports", ReportSchedulerUtil.getReportsEmber(rb, ((Long) schedulerDetails.get("reportCategoryId")).longValue(),orgId));	
	
		if(arr.length()>0){
			retVal.put("inputElements", getInputElementsWithSelectedVals(arr, inputValuesJSONObj)); 
		}
		
		return retVal;
	}
	
	/**
	 * Produces one entry per saved filter, in the key order of filterInputs. Every entry offers
	 * the filtersList of the first filter group as its options. The index i names labels filter_0,
	 * filter_1 and so on, and is advanced only after a filter succeeds, so a filter that throws is
	 * skipped and the next one reuses its index.
	 */
	public static JSONArray getFilterDetailsWithSelectedVals(
			Map<String, Map<String, String>> filterInputs, JSONArray filterDetails) {
		JSONArray filterDetailsWithSelectedVals = new JSONArray();
		try{
			
		
			JSONArray filtersList = new JSONArray();
			if(filterDetails!=null){
				if(filterDetails.length()>0){
					filtersList = filterDetails.getJSONObject(0).getJSONArray("filtersList");
				}
			}
			int i=0;
			for (String key : filterInputs.keySet()) {
				try{
				JSONObject filter = new JSONObject();
				Map<String, String> filterMap = filterInputs.get(key);
				String selectedFilterName = filterMap.get("filterName");
				JSONArray selectedFilterKeys = new JSONArray();
				JSONArray selectedFilterValues= new JSONArray();
				// filterValue is a JSON object mapping the selected keys to display names. Keys
				// made only of digits become Long, so {"12":"Sales","x":"Y"} gives selectedValue
				// [12,"x"] and names ["Sales","Y"].
				JSONObject value = new JSONObject(filterMap.get("filterValue"));
				
				Iterator keysToCopyIterator = value.keys();
			    while(keysToCopyIterator.hasNext()) {
			        String k = (String) keysToCopyIterator.next();			       
			        selectedFilterKeys.put(k.matches("\\d+") ?Long.parseLong(k):k);
			    	selectedFilterValues.put(value.get(k));
			    }
			    
			    filter.put("labelName", "filter_"+i);
			    filter.put("filterValueName", "filterValue_"+i);
			    filter.put("filtersList", filtersList);
			    filter.put("index", i);
			    filter.put("rerender", true);
			    filter.put("selectedName", selectedFilterName);
			    filter.put("selectedValue", selectedFilterKeys);
			    
			    // A missing relOperator throws and the filter is skipped. Any value other than
			    // equals, compared without case, marks the not-equal button active.
			    if(filterMap.get("relOperator").equalsIgnoreCase("equals")){
			    	filter.put("equalCls", "active");
			    }
			    else{
			    	filter.put("notEqualCls", "active");
			    }
			    if(filterMap.containsKey("isInheritChild")){
			    	// Only the text "true" becomes boolean true; any other value, or a missing
			    	// key, gives an empty string.
			    	filter.put("isInheritChild", filterMap.get("isInheritChild").equalsIgnoreCase("true") ?true:"");
			    }
			    else{
			    	filter.put("isInheritChild", "");
			    }
				
				// The first option whose value matches the saved filter name, ignoring case,
				// supplies the choices and the type. If none matches, the entry has no filterType
				// or options.
				for(int j=0;j<filtersList.length();j++){
					JSONObject tempFilter = filtersList.getJSONObject(j);
					if(tempFilter.get("value").toString().equalsIgnoreCase(selectedFilterName)){
						filter.put("selectedFilterOptions", tempFilter.getJSONArray("filterValues"));
						String filterType = tempFilter.getString("filterType");
						filter.put("filterType", filterType);
						if(filterType.equalsIgnoreCase("POPUP")){
							filter.put("prevPopupRemovedFromDOM",true);
							filter.put("selectedIds", selectedFilterKeys);
							filter.put("selectedNames", selectedFilterValues);	
							// The index suffix keeps several popups of one type apart: objectType
							// "user" at index 2 gives objectId "userpopup_2" and objectType
							// "user_2".
							filter.put("objectId", tempFilter.getString("objectType") +"popup_"+i);
							filter.put("objectType", tempFilter.getString("objectType") +"_"+i);
							// OrganizationalUnits popups load through getOUs. Every other popup
							// loads through getPopupData with its popupId.
							if(tempFilter.getString("filterName").equalsIgnoreCase("OrganizationalUnits")){
								filter.put("methodName", "getOUs");
							}
							else{
								filter.put("methodName", "getPopupData");
								filter.put("popupId", String.valueOf(tempFilter.getLong("popupId")));	
							}	
						}
						break;
					}
				}	
				filterDetailsWithSelectedVals.put(filter);	
				i++;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return filterDetailsWithSelectedVals;
		
	}

	/**
	 * Writes the saved values into each element object in place, so the caller's array changes
	 * too, and returns the same rows in a new outer array. An element that throws is kept as it
	 * was.
	 */
	public static JSONArray getInputElementsWithSelectedVals(
			JSONArray inputElements, JSONObject inputValues) {
		
		JSONArray inputElementsWithSelectedVals = new JSONArray();
	
		try{
			for(int i=0;i<inputElements.length();i++){
				JSONArray row = inputElements.getJSONArray(i);
				
				for(int j=0;j<row.length(); j++){
					JSONObject obj = row.getJSONObject(j);
					try{
					
					// Picker elements keep comma-separated names under objectName and ids under
					// objectId. "A,B" and "3,7" split into parallel arrays ["A","B"] and
					// ["3","7"].
					if(obj.has("objectType")){
						
						String id = "";
						String names = "";
						String ids = "";
						String name = obj.get("objectName").toString();
						id = obj.get("objectId").toString();
						names = inputValues.get(name).toString();
						ids = inputValues.get(id).toString();
					
						String[] selNames = names.split(",");
						String[] selIds = ids.split(",");
						
						JSONArray selNamesJSON = new JSONArray(Arrays.asList(selNames));
						JSONArray selIdsJSON = new JSONArray(Arrays.asList(selIds));
						
						obj.put("selectedIds", selIdsJSON);
						obj.put("selectedNames", selNamesJSON);
					}
					else{
						// Elements with PREFIX_TEXT are plain labels and take no value.
						if(obj.has("PREFIX_TEXT"))
							continue;
						String id = (String) obj.get("id");
						String val = (String) inputValues.get(id);
						if(obj.has("type")){
							// Text boxes take the saved text as value. Every other element, typed
							// or untyped, takes it as selectedValue.
							if (obj.get("type").toString().equalsIgnoreCase("TextBox")){
								obj.put("value", val);
							}
							else{
								obj.put("selectedValue", val);
							}
						}
						else{
							obj.put("selectedValue", val);
						}
					}
					
					}catch(Exception e){
						e.printStackTrace();
					}
					row.put(j,obj);
				}
				inputElementsWithSelectedVals.put(row);               
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return inputElementsWithSelectedVals;
		
	}

	/**
	 * Uses the bundle from ResourceBundleMgr's no-argument getBundle, while editSchedule passes
	 * the request's bundle to the private overload.
	 */
	public static JSONObject getPeriodValues(JSONObject jsonInputValues) throws Exception {
		return getPeriodValues(jsonInputValues, ResourceBundleMgr.getInstance().getBundle());
	}

	/**
	 * Each option pairs a localized CLIENT_VALUE label with a SERVER_VALUE code, taken by the same
	 * index from parallel arrays. The daily, weekly, monthly and one-time lists are built only
	 * when inputDays or inputDaysWithTime is present. bHoursValues is built only when
	 * businessHours is present; with neither key the result is an empty object.
	 */
	private static JSONObject getPeriodValues(JSONObject jsonInputValues, ResourceBundle rb) throws Exception {

		JSONObject periods = new JSONObject();
		String[] dailyPeriodValues;
		String[] dailyPeriodLabels;

		String[] weeklyPeriodValues;
		String[] weeklyPeriodLabels;

		String[] monthlyPeriodValues;
		String[] monthlyPeriodLabels;
		JSONObject obj;
		JSONArray options;
		try {
			
			if(jsonInputValues.has("inputDays")||jsonInputValues.has("inputDaysWithTime")){
				
			
				dailyPeriodValues = new String[] { "yesterday", "today" };


				dailyPeriodLabels = new String[] { rb.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"),
					rb.getString("erp.admin.reportScheduling.schedulecreation.text_today") };

			
				options = new JSONArray();
				for (int i = 0; i < dailyPeriodLabels.length; i++) {
					obj = new JSONObject();
					obj.put("CLIENT_VALUE", dailyPeriodLabels[i]);
					obj.put("SERVER_VALUE", dailyPeriodValues[i]);

					options.put(obj);
				}
				periods.put("dailyPeriod", options);

				options = new JSONArray();

				weeklyPeriodValues = new String[] { "lastWeek", "last7Days" };

				weeklyPeriodLabels = new String[] { rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"),
					rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days") };

				for (int i = 0; i < weeklyPeriodLabels.length; i++) {
					obj = new JSONObject();

					obj.put("CLIENT_VALUE", weeklyPeriodLabels[i]);
					obj.put("SERVER_VALUE", weeklyPeriodValues[i]);

					options.put(obj);
				}

				periods.put("weeklyPeriod", options);

				options = new JSONArray();

				monthlyPeriodValues = new String[] { "lastMonth", "last30Days" };

				monthlyPeriodLabels = new String[] { rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"),
					rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days") };

				for (int i = 0; i < monthlyPeriodLabels.length; i++) {
					obj = new JSONObject();
					obj.put("CLIENT_VALUE", monthlyPeriodLabels[i]);
					obj.put("SERVER_VALUE", monthlyPeriodValues[i]);

					options.put(obj);
				}

				periods.put("monthlyPeriod", options);

				// The one-time list has the six past periods, then next7Days and next30Days when
				// isAppointment is present, then custom last: 7 or 9 options in all.
				ArrayList<String> onlyOncePeriodValues = new ArrayList<String>();

				onlyOncePeriodValues.add("today");
				onlyOncePeriodValues.add("yesterday");
				onlyOncePeriodValues.add("lastWeek");
				onlyOncePeriodValues.add("last7Days");
				onlyOncePeriodValues.add("lastMonth");
				onlyOncePeriodValues.add("last30Days");

				ArrayList<String> onlyOncePeriodLabels = new ArrayList<String>();
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_today"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days"));
				if (jsonInputValues.has("isAppointment")) {

					onlyOncePeriodValues.add("next7Days");
					onlyOncePeriodValues.add("next30Days");

					onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_7_days"));
					onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_30_days"));
				}

				onlyOncePeriodValues.add("custom");
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_customize"));

				options = new JSONArray();

				for (int i = 0; i < onlyOncePeriodLabels.size(); i++) {
					obj = new JSONObject();
					obj.put("CLIENT_VALUE", onlyOncePeriodLabels.get(i));
					obj.put("SERVER_VALUE", onlyOncePeriodValues.get(i));
					options.put(obj);
				}

				periods.put("onlyOncePeriod", options);
			
			}
			
			if (jsonInputValues.has("businessHours")) {
				
				options = new JSONArray();
				obj = new JSONObject();

				obj.put("CLIENT_VALUE", rb.getString("erp.report.select_element_client_text_all_hours"));
				obj.put("SERVER_VALUE", "all");
				options.put(obj);

				obj = new JSONObject();

				obj.put("CLIENT_VALUE", rb.getString("erp.report.select_element_client_text_business_hours"));
				obj.put("SERVER_VALUE", "businessHours");
				options.put(obj);

				obj = new JSONObject();

				obj.put("CLIENT_VALUE", rb.getString("erp.report.select_element_client_text_non_business_hours"));
				obj.put("SERVER_VALUE", "nonbusinessHours");
				options.put(obj);

				periods.put("bHoursValues", options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return periods;
	}
}
