/*
 * Builds the JSON that a report-scheduling client screen needs: a list of reports grouped by
 * sub-category, and the saved state of an existing schedule merged onto the report's own input,
 * filter and period definitions. editSchedule is the main path. It collects the schedule's stored
 * values and the report's defaults, then passes them to getFilterDetailsWithSelectedVals,
 * getPeriodValues and getInputElementsWithSelectedVals, each of which writes the saved selections
 * onto definition JSON. getReportsEmber runs its own query over the report tables and decides for
 * each report whether the client should show filter controls. The helper methods print and swallow
 * most failures, so callers may get partial arrays rather than exceptions.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.reports.ReportInputUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerEdit;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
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
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles operations relating to Report Scheduling
 */
public class ReportSchedulingUtil {

	protected static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * volatile lets another thread reading the field without the lock see either null or a fully
	 * constructed instance, never a partly built one.
	 */
	private volatile static ReportSchedulingUtil instance = null;

	/**
	 * Double-checked lazy creation. The outer check skips locking once the instance exists. The
	 * inner check, made under the class lock, stops two threads that both passed the outer check
	 * from each building an instance.
	 */
	public static ReportSchedulingUtil getInstance()
	{
	    if (instance == null)
	    {
	        synchronized(ReportSchedulingUtil.class)
	        {
	            if (instance == null)
	            {
	                instance = new ReportSchedulingUtil();
	            }
	        }
	    }
	    return instance;
	}
	
	private ReportSchedulingUtil()
	{
		//restrict instantiation
	}
	
	/**
	 * Gets the details of a schedule stored in the database and returns JSON Object containing all the properties in a map format to the client.
	 * @param scheduleID the scheduleId
	 * @param rb ResourceBundle for i18n support
	 */
	public static JSONObject editSchedule(Long scheduleID, Hashtable schedulerDetails, ResourceBundle rb, HttpServletRequest request, Long reportId) throws Exception{
		JSONObject retVal=new JSONObject();

		// These are the schedule's stored input values. The putAll further down lays them over the
		// report's default inputs, so a stored value replaces a default with the same key.
		Hashtable inputDetails = ReportSchedulerView.getInputElementDetails(scheduleID, true, true, reportId);
		
		HttpSession session = request.getSession();
		// A missing session attribute gives a null login id, and that null is passed on to the
		// export-password lookup.
		Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
		
		boolean gdprneeded = UserHandler.isGDPREnbaled();
		retVal.put("gdprneeded", gdprneeded);
		
		String exportPassword = CommonUtil.getExportPassword(loginId);
		// A null password counts as empty, so the flag is true only for a non-empty password. Only
		// the flag goes to the client, not the password.
		exportPassword = exportPassword != null ? exportPassword : "";
		boolean ispasswordset = false;
		if (!exportPassword.equals("")) {
			ispasswordset = true;
		}
		retVal.put("IS_EXPORT_PASSWORD_SET", ispasswordset);
		
		// organizationID must be present, because orgId.toString() is called below and a null here
		// throws out of editSchedule.
		Long orgId = (Long) schedulerDetails.get("organizationID");
		Map<String,String> inputValues = ReportSchedulerUtil.getReportInputValues(reportId, rb,request);
		
		DataObject reportDataObject = ReportAPI.getReportDataObject(reportId);
		Map<String,Object> reportMap=ReportAPI.getReportDetails(reportDataObject);
		
		// IS_MULTIPLE_TABLE must be in the report details, or toString() on null throws.
		Boolean isMultipleTable=(Boolean) reportMap.get("IS_MULTIPLE_TABLE");
		inputValues.put("isMultipleTable", isMultipleTable.toString());
		// This runs after isMultipleTable is set, so a stored entry with that key would overwrite
		// it.
		inputValues.putAll(inputDetails);
		JSONObject inputValuesJSONObj = new JSONObject(inputValues);
		// objectName is removed only from the JSON copy when userName is also present. The
		// inputValues map still holds it when it is passed to the input-element builder below.
		if(inputValuesJSONObj.has("objectName") && inputValuesJSONObj.has("userName")) 
		{
			inputValuesJSONObj.remove("objectName");
		}
		retVal.put("inputValues", inputValuesJSONObj);
		Map<String,String> inputPeriodValues = ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleID,reportId);
		JSONObject inputPeriodValuesJSONObj = new JSONObject(inputPeriodValues);
		retVal.put("INPUT_PERIOD_VALUES", inputPeriodValuesJSONObj);
		DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
		Map<String,Map<String,String>> filterInputs = new HashMap<String, Map<String,String>>();
		// The list form, read with the true flag, is used to look up this schedule's saved filter
		// inputs. The Ember-shaped array below is the definition the client renders. Both are
		// built from the same filter DataObject.
		List<Map<String,Object>> filterList = FilterUtil.getFilterDetails(filterDataObject, orgId.toString(), schedulerDetails.get("O365AccountId"),true);
		filterInputs = ReportSchedulerEdit.getFilterInputValues(scheduleID, filterList,reportId);
		JSONArray filterDetails = FilterUtil.getFilterDetailsEmber(filterDataObject, orgId.toString(), schedulerDetails.get("O365AccountId"));
		retVal.put("filterDetails", ReportSchedulingUtil.getFilterDetailsWithSelectedVals(filterInputs,filterDetails));
		// org.json removes a key when it is put with a null value, so defaultFilter is absent when
		// the report has no filter definitions.
		retVal.put("defaultFilter", filterDetails.length()>0?filterDetails.getJSONObject(0):null);
		retVal.put("PERIOD_VALUES", getPeriodValues(inputValuesJSONObj, rb));
		DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao(reportId, true);
		JSONObject inputEle = ReportInputUtil.getInputElementsJSON(rb,elementDataObject, inputValues, true);
		JSONArray arr = inputEle.getJSONArray("inputElements");
		// inputElements is set only when the builder returns at least one row, so the client may
		// find the key missing.
		if(arr.length()>0) {
			retVal.put("inputElements",ReportSchedulingUtil.getInputElementsWithSelectedVals(arr, inputValuesJSONObj));
		}
		
		return retVal;
	}
	
	
	/**
	 * Returns an array of {group, option} objects, one for each sub-category of the given report
	 * category, where option lists that group's reports as name/label/value entries.
	 * delegatedReports limits which rows the query returns. When returnObj is given, it receives
	 * defaultReport, the id of the first report added. Any exception is printed and rethrown
	 * wrapped in a RuntimeException.
	 */
	public static JSONArray getReportsEmber(ResourceBundle rb, long reportCategoryId,Long lorgId,ArrayList delegatedReports, JSONObject returnObj){
		JSONArray retval= new JSONArray();
		// Flips to 1 after the first report is added, so defaultReport is written once, for the
		// first report of the first non-empty group.
		int flag =0;
		try{
			//Constructing query
	        Table table1 = Table.getTable("Reports");
	        SelectQuery sq = new SelectQueryImpl(table1);
	        // Selects all columns of every joined table, so the single result DataObject holds
	        // rows for both ReportsSubCategory and Reports, which the loops below read back by
	        // table.
	        Column col=Column.getColumn(null, "*");
	        sq.addSelectColumn(col);
	        Criteria c=new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"),reportCategoryId,QueryConstants.EQUAL);
	        
	        // Categories 11 and 14 reach ReportsSubCategory through AUDReportConfig and
	        // AUDCategories, and delegatedReports is matched against AUDCategories CATEGORY_ID.
	        // Every other category joins ReportsSubCategory on the category id, and
	        // delegatedReports is matched against REPORT_ID. An empty delegatedReports gives an
	        // empty IN list.
	        if (reportCategoryId == 11  ||  reportCategoryId == 14) {
	            Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), Column.getColumn("AUDReportConfig", "REPORT_ID"), QueryConstants.EQUAL);
	            Join join = new Join("Reports", "AUDReportConfig", criteria, Join.INNER_JOIN);
	            sq.addJoin(join);
	            Criteria criteria2 = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), Column.getColumn("AUDCategories", "CATEGORY_ID"), QueryConstants.EQUAL);
	            Join join2 = new Join("AUDReportConfig", "AUDCategories", criteria2, Join.INNER_JOIN);
	            sq.addJoin(join2);
	            Criteria criteria3 = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), QueryConstants.EQUAL);
	            Join join3 = new Join("AUDCategories", "ReportsSubCategory", criteria3, Join.INNER_JOIN);
	            sq.addJoin(join3);
	            c = c.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedReports.toArray(), QueryConstants.IN));
	        }
	        else{
	        Criteria c1=new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"),Column.getColumn("Reports", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
	        Join join1 = new Join("Reports", "ReportsSubCategory", c1, Join.INNER_JOIN);	        
	        c = c.and(new Criteria(Column.getColumn("Reports", "REPORT_ID"), delegatedReports.toArray(), QueryConstants.IN));
	        sq.addJoin(join1);
	        }
	        sq.setCriteria(c);
	        sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), true));
	        DataObject dataObject =  CommonUtil.getPersistence().get(sq);
	        // Sub-categories of this category come first; for each one, the reports with its
	        // SUB_CATEGORY_ID are read from the same result. A sub-category with no listed reports
	        // still produces a group, with an empty option array.
	        Criteria c2=new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"),reportCategoryId,QueryConstants.EQUAL);
    		Iterator<Row> iterator=dataObject.getRows("ReportsSubCategory",c2);
    		while(iterator.hasNext()){
    			JSONObject reportList = new JSONObject();
        		Row reportRow = iterator.next();
        		// SUB_CATEGORY_NAME is used as a bundle key. A missing key makes getString throw,
        		// which ends the whole call with a RuntimeException.
        		String subReportName=  rb.getString((String)(reportRow.get("SUB_CATEGORY_NAME")));
        		reportList.put("group", subReportName);
        		Long  subCategoryId = (Long)(reportRow.get("SUB_CATEGORY_ID"));
        		Criteria c3=new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
        		Iterator<Row> iterator2 =  dataObject.getRows("Reports",c3);
        		JSONArray reports = new JSONArray();
        		while (iterator2.hasNext()) {
        			JSONObject reportObj = new JSONObject();
        			Row reportRow1 = iterator2.next();
        			String name = ScheduledDetails.getString(rb,(String)reportRow1.get("TITLE"));
        			Long reportId = (Long) reportRow1.get("REPORT_ID");
        			// Reports for which isCustomreport returns false are skipped before any filter
        			// or input lookups, so they neither appear nor become defaultReport.
        			boolean isCustom = ReportSchedulerUtil.isCustomreport(reportId,lorgId);	
        			if(!isCustom){
        				continue;
        			}
        			reportObj.put("name", name);
        			reportObj.put("label",name);
        			reportObj.put("value",reportId);
        			Boolean filterFlag = false;
        			 Boolean inputValuesFlag = false;
        			 Boolean inputElementsFlag = false;
        			DataObject filterDataObject = ReportAPI.getFilterDao(new Long(reportId));
    				JSONArray filterDetails = FilterUtil.getFilterDetailsEmber(filterDataObject, lorgId.toString(),null);
    				// Default inputs are read without a request, so no per-user values apply, and
    				// are then passed through ReportUtil's processing before the flags are worked
    				// out.
    				Map<String,String> inputValues = ReportSchedulerUtil.getReportInputValues(new Long(reportId), rb, null,true);
    				inputValues=ReportUtil.getProcessedInputValues(inputValues);
    				JSONObject inputValuesJSONObj = new JSONObject(inputValues);
    				DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao(new Long(reportId), true);
    				JSONObject inputEle = ReportInputUtil.getInputElementsJSON(rb, elementDataObject, inputValues, true);
    				
    				// showFilers is true when any one of three checks holds: a non-empty filter
    				// definition, an inputDays or inputDaysWithTime key, or a first input-element
    				// row with at least one entry. For example, a report with no filters but an
    				// inputDays input gets true.
    				filterFlag =(filterDetails!=null && filterDetails.length()>0);
    				
    				inputValuesFlag = inputValues.containsKey("inputDays") || inputValues.containsKey("inputDaysWithTime");
    				
    				if(inputEle.has("inputElements")) {
    					JSONArray arr = inputEle.getJSONArray("inputElements");
    					if(arr.length()>0 && (arr.getJSONArray(0)).length()>0)
    						inputElementsFlag = true;
    				}
    				
    				// A report whose title contains this resource key always gets false, whatever
    				// the three flags are.
    				if(String.valueOf(reportRow1.get("TITLE")).contains("erp.audit.audmonitor.monitor_name.instant_search")) {
    					reportObj.put("showFilers", false);
    				}else {
    					reportObj.put("showFilers", filterFlag || inputValuesFlag || inputElementsFlag);
    				}
    				reports.put(reportObj);
        			// A null returnObj means no default is recorded, though reports are still
        			// listed.
        			if(flag==0 && returnObj!=null){
        				returnObj.put("defaultReport", reportId);
        				flag=1;
        			}		
        		}
        		reportList.put("option", reports);
        		retval.put(reportList);
    		}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return retval;
	}
	
	/**
	 * For each saved filter in filterInputs, in the map's key order, builds one client filter
	 * object. Each object combines the available filter definitions, taken from the first
	 * element's filtersList, with the saved filter name, operator and selected keys and values. A
	 * filter that throws is printed and left out. The index counts only filters that succeed, so
	 * the labels stay numbered without gaps.
	 */
	public static JSONArray getFilterDetailsWithSelectedVals(Map<String,Map<String,String>> filterInputs, JSONArray filterDetails){
		JSONArray filterDetailsWithSelectedVals = new JSONArray();
		
		try {
			ResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle();
			
			JSONArray filtersList = new JSONArray();
			
			// With null or empty definitions, filtersList stays empty, so no saved filter gets
			// selectedFilterOptions or filterType.
			if(filterDetails!=null && filterDetails.length()>0) {
				filtersList = filterDetails.getJSONObject(0).getJSONArray("filtersList");
			}
			
			int i = 0;
			for (String key : filterInputs.keySet())
			{
				try {
				JSONObject filter = new JSONObject();
				Map<String,String> filterMap = filterInputs.get(key);	
				String selectedFilterName = filterMap.get("filterName");
				JSONArray selectedFilterKeys = new JSONArray();
				JSONArray selectedFilterValues = new JSONArray();
				// filterValue holds a JSON object mapping each selected key to its display value.
				// A missing or malformed string throws, and that filter is left out.
				JSONObject value = new JSONObject(filterMap.get("filterValue"));
							
				Iterator keysToCopyIterator = value.keys();
				while(keysToCopyIterator.hasNext()) {
				    String k = (String)keysToCopyIterator.next();
				    // Digit-only keys become Long, so "42" gives 42L while "ab" stays "ab". A
				    // digit run beyond the long range throws, and that filter is left out.
				    selectedFilterKeys.put(k.matches("\\d+")?(Long.parseLong(k)):k);
				    selectedFilterValues.put(value.get(k));
				}
				
				// i grows only after a filter is added, so if the first filter fails, the next one
				// still gets filter_0, filterValue_0 and index 0.
				filter.put("labelName", "filter_"+i);
				filter.put("filterValueName", "filterValue_"+i);
				filter.put("filtersList", filtersList);
				filter.put("index", i);
				filter.put("rerender", true);
				filter.put("selectedName", selectedFilterName);
				filter.put("selectedValue", selectedFilterKeys);
				JSONArray operataorList = new JSONArray();
				JSONObject operator = new JSONObject();
				operator.put("id", "0");
				operator.put("name", rb.getString("erp.report.condition.common.text_equals"));
				operator.put("value", "equals");
				operataorList.put(operator);
				operator = new JSONObject();
				operator.put("id", "1");
				operator.put("name", rb.getString("erp.report.condition.common.text_not_equals"));
				operator.put("value", "not equals");
				operataorList.put(operator);
				
				filter.put("operatorList",operataorList);			
				
				// Any relOperator other than equals, ignoring case, maps to "not equals". A
				// missing relOperator throws, and that filter is left out.
				if(filterMap.get("relOperator").equalsIgnoreCase("equals")) {
					filter.put("selectedOperator", "equals");
				}else {
					filter.put("selectedOperator", "not equals");
				}
				
				
				// Becomes true only when the stored string is "true" in any case. Otherwise it is
				// an empty string, not false.
				if(filterMap.containsKey("isInheritChild")) filter.put("isInheritChild", (filterMap.get("isInheritChild").equalsIgnoreCase("true")?true:""));
				else filter.put("isInheritChild", "");
				
				// The first definition whose value matches the saved filter name, ignoring case,
				// supplies the options and type, and the loop stops there. With no match, the
				// filter carries neither.
				for(int j=0;j<filtersList.length();j++) {
					JSONObject tempFilter = filtersList.getJSONObject(j);
					if(tempFilter.get("value").toString().equalsIgnoreCase(selectedFilterName)) {
						filter.put("selectedFilterOptions", tempFilter.getJSONArray("filterValues"));
						String filterType = tempFilter.optString("filterType", null);
						filter.put("filterType", filterType);
						
						// A matched definition without filterType gives null here, the comparison
						// throws, and that filter is left out.
						if(filterType.equalsIgnoreCase("POPUP")) {
							filter.put("prevPopupRemovedFromDOM", true);
							filter.put("selectedIds", selectedFilterKeys);
							filter.put("selectedNames",selectedFilterValues);
							// Builds ids from the definition's objectType and the index. For
							// example, objectType "User" at index 1 gives objectId "Userpopup_1"
							// and objectType "User_1".
							filter.put("objectId", tempFilter.optString("objectType", null)+"popup_"+i);
							filter.put("objectType", tempFilter.optString("objectType", null)+"_"+i);
							
							// OrganizationalUnits popups load through getOUs and carry no popupId.
							// Every other popup uses getPopupData with popupId sent as a string,
							// and a definition without popupId throws.
							if(tempFilter.optString("filterName", null).equalsIgnoreCase("OrganizationalUnits")) {
								filter.put("methodName", "getOUs");
							}else {
								filter.put("methodName", "getPopupData");
								filter.put("popupId", String.valueOf(tempFilter.getLong("popupId")));
							}
						}
						break;
					}
				}	
				filterDetailsWithSelectedVals.put(filter);
				i++;
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return filterDetailsWithSelectedVals;
	}
	
	/**
	 * Walks the rows of input-element definitions and writes saved selections from inputValues
	 * onto each element, changing the element objects in place and keeping row and element order.
	 * An element that throws is printed and kept with whatever was written before the failure.
	 */
	public static JSONArray getInputElementsWithSelectedVals(JSONArray inputElements, JSONObject inputValues) {
		JSONArray inputElementsWithSelectedVals = new JSONArray();
		try {
			
			for(int i=0;i<inputElements.length();i++) {
				JSONArray row = inputElements.getJSONArray(i);
				for(int j=0;j<row.length();j++) {
					JSONObject obj = row.getJSONObject(j);
					try {
					// Elements with objectType are pickers. Their objectName and objectId name the
					// inputValues keys that hold comma-separated display names and ids.
					if(obj.has("objectType")){
						String name = obj.get("objectName").toString();
						String id = obj.get("objectId").toString();
						// Both the name key and the id key must be present in inputValues. A
						// missing key throws, and that element is left without saved values.
						String names = inputValues.get(name).toString();
						String ids = inputValues.get(id).toString();
						// Names and ids are paired only by position, and their counts are not
						// checked. For example, names "A,B" with ids "10,20" give selectedNames
						// ["A","B"] and selectedIds ["10","20"], or [10.0, 20.0] for the listed id
						// keys.
						String[] selNames = names.split(",");
						String[] selIds = ids.split(",");
						JSONArray selNamesJSON = new JSONArray(Arrays.asList(selNames));
						JSONArray selIdsJSON = new JSONArray(Arrays.asList(selIds));
						for(int k=0;k<selIdsJSON.length();k++) {
							// For these id keys, each id is stored as a float number rather than a
							// string. A non-numeric id throws before selectedIds is set.
							if(id.equalsIgnoreCase("mailboxId")||id.equalsIgnoreCase("ExternalDomainList")||id.equalsIgnoreCase("DepartmentList")||id.equalsIgnoreCase("RetentionPoliciesList")||id.equalsIgnoreCase("UserList")||id.equalsIgnoreCase("SharedMailboxPermissionList")) {
								float idObj = Float.parseFloat(selIdsJSON.optString(k, null));
								selIdsJSON.put(k,idObj);
							}else {
								String idObj = selIdsJSON.optString(k, null);
								selIdsJSON.put(k,idObj);
							}
						}
						obj.put("selectedIds", selIdsJSON);
						obj.put("selectedNames", selNamesJSON);
					}else {
						// Elements that carry PREFIX_TEXT are left as they are. For the others,
						// the element's id is looked up in inputValues; org.json get throws on a
						// missing key, and a non-string value fails the cast.
						if(!obj.has("PREFIX_TEXT")) {
							String id = (String) obj.get("id");
							String val = (String) inputValues.get(id);
							
							// A TextBox receives the saved value under value. Every other element
							// type receives it under selectedValue.
							if(obj.has("type") && obj.get("type").toString().equalsIgnoreCase("TextBox")) {
								obj.put("value", val);
							}else {
								obj.put("selectedValue", val);
							}
						}
					}
					}catch(Exception e) {
						e.printStackTrace();
					}
					row.put(j, obj);
				}
				inputElementsWithSelectedVals.put(row);
			}
		}catch(Exception e ) {
			e.printStackTrace();
		}
		return inputElementsWithSelectedVals;
	}
	
	/**
	 * Uses the default bundle from ResourceBundleMgr for the labels.
	 */
	public static JSONObject getPeriodValues(JSONObject jsonInputValues) throws Exception{	
		return getPeriodValues(jsonInputValues, ResourceBundleMgr.getInstance().getBundle());
	}

	/**
	 * Builds option lists of {CLIENT_VALUE label, SERVER_VALUE code} for the period pickers.
	 * Day-range inputs (inputDays or inputDaysWithTime) produce dailyPeriod, weeklyPeriod,
	 * monthlyPeriod and onlyOncePeriod. A businessHours key adds bHoursValues. Input with neither
	 * gives an empty object.
	 */
	private static JSONObject getPeriodValues(JSONObject jsonInputValues, ResourceBundle rb) throws Exception{	
		JSONObject periods = new JSONObject();
		// Failures inside the try only print and return what was built.
		try {
			if(jsonInputValues.has("inputDays") || jsonInputValues.has("inputDaysWithTime")){
				
				String[] dailyPeriodValues = {"yesterday","today"};
				String[] dailyPeriodLabels = {rb.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"),rb.getString("erp.admin.reportScheduling.schedulecreation.text_today")}; 
				// inputDays together with startDate turns the daily choice into the single option
				// thisWeek, and the same case removes today and yesterday from the one-time list
				// below.
				if(jsonInputValues.has("inputDays") && jsonInputValues.has("startDate")) {
					dailyPeriodValues = new String[] {"thisWeek"};
					dailyPeriodLabels = new String[] {rb.getString("erp.admin.reportScheduling.schedulecreation.text_this_week")};
				}
				
				JSONArray options = new JSONArray();
				for(int i=0;i<dailyPeriodLabels.length;i++) {
					JSONObject obj = new JSONObject();
					obj.put("CLIENT_VALUE", dailyPeriodLabels[i]);
					obj.put("SERVER_VALUE", dailyPeriodValues[i]);
					options.put(obj);
				}
				periods.put("dailyPeriod", options);
				
				options = new JSONArray();
				ArrayList<String> weeklyPeriodValues = new ArrayList<>();
				weeklyPeriodValues.add("lastWeek");
				weeklyPeriodValues.add("last7Days");
				ArrayList<String> weeklyPeriodLabels = new ArrayList<>();
				weeklyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"));
				weeklyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days"));
				// isAppointment adds forward-looking options (next 7 or 30 days) alongside the
				// past ones.
				if(jsonInputValues.has("isAppointment")) {
					weeklyPeriodValues.add("next7Days");
					weeklyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_7_days"));
				}
				for(int i=0;i<weeklyPeriodLabels.size();i++) {
					JSONObject obj = new JSONObject();
					obj.put("CLIENT_VALUE", weeklyPeriodLabels.get(i));
					obj.put("SERVER_VALUE", weeklyPeriodValues.get(i));
					options.put(obj);
				}
				periods.put("weeklyPeriod", options);
				
				options = new JSONArray();
				ArrayList<String> monthlyPeriodValues = new ArrayList<>();
				monthlyPeriodValues.add("lastMonth");
				monthlyPeriodValues.add("last30Days");
				ArrayList<String> monthlyPeriodLabels = new ArrayList<>();
				monthlyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"));
				monthlyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days"));
				if(jsonInputValues.has("isAppointment")) {
					monthlyPeriodValues.add("next30Days");
					monthlyPeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_30_days"));
				}
				for(int i=0;i<monthlyPeriodLabels.size();i++) {
					JSONObject obj = new JSONObject();
					obj.put("CLIENT_VALUE", monthlyPeriodLabels.get(i));
					obj.put("SERVER_VALUE", monthlyPeriodValues.get(i));
					options.put(obj);
				}
				periods.put("monthlyPeriod", options);
				
				ArrayList<String> onlyOncePeriodValues = new ArrayList<>();
				onlyOncePeriodValues.add("today");
				onlyOncePeriodValues.add("yesterday");
				onlyOncePeriodValues.add("lastWeek");
				onlyOncePeriodValues.add("last7Days");
				onlyOncePeriodValues.add("lastMonth");
				onlyOncePeriodValues.add("last30Days");
				
				ArrayList<String> onlyOncePeriodLabels = new ArrayList<>();
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_today"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"));
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days"));
				if(jsonInputValues.has("isAppointment")) {
					onlyOncePeriodValues.add("next7Days");
					onlyOncePeriodValues.add("next30Days");
					onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_7_days"));
					onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_next_30_days"));
				}
				onlyOncePeriodValues.add("custom");
				onlyOncePeriodLabels.add(rb.getString("erp.admin.reportScheduling.schedulecreation.text_customize"));
				
				// Values and labels are removed as matching pairs, so both lists stay the same
				// length. The one-time list has 7 options, or 9 with isAppointment, and this
				// removal brings those to 5 or 7.
				if(jsonInputValues.has("inputDays") && jsonInputValues.has("startDate")) {
					onlyOncePeriodValues.remove("today");
					onlyOncePeriodValues.remove("yesterday");
					onlyOncePeriodLabels.remove(rb.getString("erp.admin.reportScheduling.schedulecreation.text_today"));
					onlyOncePeriodLabels.remove(rb.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"));
				}
				
				options = new JSONArray();
				// Labels and values are paired by index, so the two lists must be kept in the same
				// order.
				for(int i=0;i<onlyOncePeriodLabels.size();i++) {
					JSONObject obj = new JSONObject();
					obj.put("CLIENT_VALUE", onlyOncePeriodLabels.get(i));
					obj.put("SERVER_VALUE", onlyOncePeriodValues.get(i));
					options.put(obj);
				}
				periods.put("onlyOncePeriod", options);
			}
			
			// Always the same three choices: all hours, business hours and non-business hours.
			if(jsonInputValues.has("businessHours")) {
				JSONArray options = new JSONArray();
				JSONObject obj = new JSONObject();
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
		}catch(Exception e) {
			e.printStackTrace();
		}
		return periods;
	}
}
