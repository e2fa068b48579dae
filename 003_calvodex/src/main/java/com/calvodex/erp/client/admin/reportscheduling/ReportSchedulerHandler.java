/*
 * Builds and reads report schedules for the admin scheduling screens, moving data between HTTP
 * requests, a ReportSchedulerBean and the server-side scheduler classes. changes and editSchedule
 * load a report's input values, input elements and filter list into the bean, and changes also
 * renders them as JSON for the page. setBean later rebuilds the bean's input values and filter
 * inputs from request parameters, using the keys already in the bean as prefixes. schedule then
 * flattens the bean and request into three Hashtables and creates or updates the schedule.
 * runNowSchedule copies a stored schedule into a one-off schedule and blocks, polling its status,
 * until it leaves PROCESSING.
 */
package com.calvodex.erp.client.admin.reportscheduling;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.reports.ReportFilterUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerCreator;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerEdit;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every method is static and passes state only through its arguments, chiefly the
 * bean.
 */
public class ReportSchedulerHandler
{
    /**
     * Collects the schedule form into three maps for ReportSchedulerCreator: executionTimeInput
     * (when to run), reportSchedulerInputs (report, owner, output and mail settings) and
     * reportSchedulerInputElements (report inputs, reporting period and flattened filter values).
     * With update false a new schedule is created. With update true the request must carry a
     * numeric "scheduleId" parameter naming the schedule to overwrite. The bean must already hold
     * its filter list, input values and filter inputs, as set by changes, editSchedule or setBean.
     */
    public static void schedule(final ReportSchedulerBean bean,final HttpServletRequest request,final Boolean update) throws Exception{

        final List<Map<String, Object>> filterList = bean.getFilterList();
        final Map<String,String> inputValues = bean.getInputValues();

        final Long reportId = (Long) bean.get("reportId");
        final Long orgId = (Long) bean.get("organizationId");

        final ReportSchedulerCreator  reportSchedulerCreator = new ReportSchedulerCreator();
        final Hashtable <String, Object> executionTimeInput = new Hashtable<String, Object>();
        final Hashtable <String, Object> reportSchedulerInputs = new Hashtable<String, Object>();
        final Hashtable <String, Object> reportSchedulerInputElements = new Hashtable<String, Object>();

        reportSchedulerInputs.put("reportId", reportId);
        reportSchedulerInputs.put("orgId", orgId);
        // The owner is the login id of the user in the current authentication context, not a value
        // from the form.
        reportSchedulerInputs.put("owner", AuthUtil.getUserCredential().getLoginId());
        reportSchedulerInputs.put("scheduleFrequency", (String) bean.get("scheduleFrequency"));
        // The report category decides reportType; only O365 category reports take the
        // O365AccountId request parameter, which other types ignore.
        final String reportType =(String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
        if(reportType.equalsIgnoreCase("O365")){
            reportSchedulerInputs.put("O365AccountId",request.getParameter("O365AccountId"));
        }
        reportSchedulerInputs.put("reportType",reportType);

        executionTimeInput.put("scheduleFrequency", (String) bean.get("scheduleFrequency"));
        // Hours and minutes are stored as strings whatever type the bean holds, since toString is
        // applied to them.
        executionTimeInput.put("hours", bean.get("hours").toString().toString());
        executionTimeInput.put("minutes", bean.get("minutes").toString().toString());

        // reportInput goes into both maps; its value "inputPeriodReport" is what switches on the
        // reporting period entries in each frequency branch below.
        final String reportInput = request.getParameter("reportInput");
        reportSchedulerInputs.put("reportInput", reportInput);
        reportSchedulerInputElements.put("reportInput", reportInput);

        String scheduleFrequency = (String) bean.get("scheduleFrequency");

        // Each frequency adds its own timing key: weekly adds weekDay, monthly adds monthDay,
        // onlyOnce adds a split date, and daily needs only hours and minutes. The reporting period
        // comes from the matching dailyPeriod, weeklyPeriod, monthlyPeriod or onlyOncePeriod
        // field. A frequency matching none of these adds no timing key beyond hours and minutes.
        if(scheduleFrequency.equalsIgnoreCase("daily"))
        {
            if(reportInput.equalsIgnoreCase("inputPeriodReport"))
                reportSchedulerInputElements.put("reportingPeriod",(String) bean.get("dailyPeriod"));
        }
        else if(scheduleFrequency.equalsIgnoreCase("weekly"))
        {
            executionTimeInput.put("weekDay", bean.get("weekDay"));
            if(reportInput.equalsIgnoreCase("inputPeriodReport"))
                reportSchedulerInputElements.put("reportingPeriod", (String) bean.get("weeklyPeriod"));
        }
        else if(scheduleFrequency.equalsIgnoreCase("monthly"))
        {
            executionTimeInput.put("monthDay", bean.get("monthDay"));
            if(reportInput.equalsIgnoreCase("inputPeriodReport"))
                reportSchedulerInputElements.put("reportingPeriod", (String) bean.get("monthlyPeriod"));

        }
        else if(scheduleFrequency.equalsIgnoreCase("onlyOnce"))
        {
            // The date is split on its first two hyphens as year-month-day: for "Y-M-D" the text
            // before the first hyphen is the year, the text between the hyphens is the month, and
            // the text after the second is the day. A date with fewer than two hyphens makes
            // substring throw.
            final String date = (String) bean.get("date");
            int index = date.indexOf("-");
            final String yearSelected = date.substring(0, index);
            final String monthSelected = date.substring(index + 1, date.indexOf("-", index + 1));
            final String daySelected = date.substring(date.indexOf("-", index + 1) + 1);
            executionTimeInput.put("dateOfMonth", daySelected);
            executionTimeInput.put("monthOfYear", monthSelected);
            executionTimeInput.put("yearOfDecade", yearSelected);
            final String period = (String) bean.get("onlyOncePeriod");
            if(reportInput.equalsIgnoreCase("inputPeriodReport"))
            {
                reportSchedulerInputElements.put("reportingPeriod",(String) bean.get("onlyOncePeriod"));
                // Only a custom one-off period carries explicit bounds, taken from
                // customInputFromDate and customInputToDate.
                if(reportInput.equals("inputPeriodReport") && period.equalsIgnoreCase("custom"))
                {
                    reportSchedulerInputElements.put("reportFrom",(String) bean.get("customInputFromDate"));
                    reportSchedulerInputElements.put("reportTo",(String) bean.get("customInputToDate"));
                }
            }
        }
        reportSchedulerInputs.put("storagePath", (String) bean.get("storagePath"));
        reportSchedulerInputs.put("reportFormat", (String) bean.get("reportFormat"));

        // The emailNotification flag is always stored; the address, subject, content and sending
        // options are added only when it is true.
        Boolean emailNotification = (Boolean) bean.get("emailNotification");
        if(emailNotification)
        {
            reportSchedulerInputs.put("emailNotification", emailNotification);
            reportSchedulerInputs.put("toAddress", (String) bean.get("mailAddress"));
            reportSchedulerInputs.put("mailSubject", (String) bean.get("mailSubject"));
            reportSchedulerInputs.put("mailContent", (String) bean.get("mailContent"));
            reportSchedulerInputs.put("sendingOptions", (String) bean.get("sendingOptions"));
            String sendingOptions = (String) bean.get("sendingOptions");
            // isZipFile is recorded only for ATTACHMENT sending, and a missing bean value counts
            // as false.
            if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
            {
                Boolean isZipFile = (Boolean) bean.get("isZipFile");
                if(isZipFile!=null && isZipFile)
                    reportSchedulerInputs.put("isZipFile",true);
                else
                    reportSchedulerInputs.put("isZipFile", false);
            }

        }
        else
            reportSchedulerInputs.put("emailNotification", emailNotification);


        // Filter inputs are flattened into single keys made of the inner key, an underscore and
        // the outer key. An outer key "F" with inner entries "op" and "val" gives "op_F" and
        // "val_F".
        final Map<String, Map<String, String>> filterInputs = bean.getFilterInputs();
        Iterator itr = filterInputs.keySet().iterator();
        while(itr.hasNext())
        {
            Object key = itr.next();
            Map<String, String> filterMap = filterInputs.get(key);

            Iterator filterKeyIterator = filterMap.keySet().iterator();
            while(filterKeyIterator.hasNext())
            {
                Object filterKey = filterKeyIterator.next();
                reportSchedulerInputElements.put((String) filterKey + "_" +(String)key, (String) filterMap.get(filterKey));
            }
        }

         itr = inputValues.keySet().iterator();
        while(itr.hasNext())
        {
            final String key = (String) itr.next();
            final String value = inputValues.get(key);
            // Entries with a null key or value are skipped because Hashtable.put rejects nulls
            // with a NullPointerException.
            if(value != null && key!=null)
                reportSchedulerInputElements.put(key, value.toString());
        }

        if(!update)
        {
            // The creator receives the filter list unchanged alongside the flattened filter
            // values.
            reportSchedulerCreator.createSchedule(orgId,(String) bean.get("scheduleName"),(String) bean.get("scheduleDescription"),executionTimeInput,reportSchedulerInputs,reportSchedulerInputElements,filterList);
        }
        else if(update)
        {
            // scheduleId comes from the request, not the bean; a missing or non-numeric value
            // makes parseLong throw before anything is updated.
            final Long scheduleId= Long.parseLong(request.getParameter("scheduleId"));
            reportSchedulerCreator.updateSchedule(scheduleId,(String) bean.get("scheduleName"),(String) bean.get("scheduleDescription"),executionTimeInput,reportSchedulerInputs,reportSchedulerInputElements,filterList);
        }

    }

    /**
     * Fills reportElements with JSON arrays for the schedule form and stores the same data in the
     * bean. The arrays are inputValues, inputElements, filterList and filterValues, plus
     * dailyPeriod and onlyOncePeriod for some reports. The passed reportElements object is changed
     * in place and also returned. orgId arrives as a string and goes to the filter lookup as is.
     */
    public static JSONObject changes(final String orgId, final Long reportId,final JSONObject reportElements, final ResourceBundle resourceBundle, final HttpServletRequest request, final ReportSchedulerBean bean) throws Exception {
        JSONArray jsonInputElements = new JSONArray();
        JSONArray jsonInputValues = new JSONArray();
        JSONArray jsonFilterList = new JSONArray();
        JSONArray jsonFilterInputs = new JSONArray();
        JSONArray jsonOnlyOncePeriod = new JSONArray();
        JSONArray jsonDailyPeriod = new JSONArray();

        Map<String, String> inputValues = ReportSchedulerUtil.getReportInputValues(reportId,resourceBundle,request);

        // Processed values replace the raw ones before anything else reads them. isMultipleTable
        // is added as the string "true" or "false" from the report's IS_MULTIPLE_TABLE flag.
        inputValues = ReportUtil.getProcessedInputValues(inputValues);
        final DataObject reportDataObject = ReportAPI.getReportDataObject(reportId);
        final Map<String, Object> reportMap = ReportAPI.getReportDetails(reportDataObject);
        final Boolean isMultipleTable = (Boolean)reportMap.get("IS_MULTIPLE_TABLE");
        inputValues.put("isMultipleTable", isMultipleTable.toString());
        bean.setInputValues(inputValues);


        Set inpValues = inputValues.keySet();
        Iterator itr = inpValues.iterator();
        while(itr.hasNext()){
            JSONObject jsonInputValue = new JSONObject();

            String inpValueId = (String) itr.next();
            String inpValue = inputValues.get(inpValueId);
            // Each value becomes its own one-key object. A null becomes the text "NULL" because
            // org.json's JSONObject.put removes the key when given a null value, so the entry
            // would otherwise vanish.
            if(inpValue == null){
                jsonInputValue.put(inpValueId,"NULL");
            }
            else {
                jsonInputValue.put(inpValueId,inpValue);
            }
            jsonInputValues.put(jsonInputValue);
        }
        reportElements.put("inputValues", jsonInputValues);

        final DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao(reportId);
        // Elements are built from the report's element definitions and the processed input values,
        // with no custom values and the last flag false, where editSchedule and setBean pass true.
        // Only htmlText and newRow of each element reach the JSON.
        final Map<Long, Map<String, Object>> inputElements = ScheduleReportUtil.getScheduleInputElements(resourceBundle,elementDataObject,inputValues,null,false);
        bean.setInputElements(inputElements);
        Set inputElementIds = inputElements.keySet();
        itr = inputElementIds.iterator();
        while(itr.hasNext()){
            JSONObject jsonInputElement = new JSONObject();
            Long id = (Long)itr.next();
            Map inputElement = (Map)inputElements.get(id);
            String htmlText = (String)inputElement.get("htmlText");
            Boolean newRow = (Boolean)inputElement.get("newRow");
            jsonInputElement.put("htmlText",htmlText);
            jsonInputElement.put("newRow",newRow);
            jsonInputElements.put(jsonInputElement);
        }
        reportElements.put("inputElements", jsonInputElements);

        // Without an accountId request parameter, the default O365 account id is used for the
        // filter lookup.
        String accountId = request.getParameter("accountId");
        if(accountId == null){
            accountId=O365AccountUtil.getDefaultAccountId().toString();
        }
        DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
        List<Map<String, Object>>  filterList = FilterUtil.getFilterDetails(filterDataObject, orgId, accountId, true);
        bean.setFilterList(filterList);
        for(int i = 0 ; i < filterList.size() ; i++){
            JSONObject jsonFilter = new JSONObject();
            JSONArray jsonFilterValue = new JSONArray();
            Map filterMap = filterList.get(i);
            String filterName = (String) filterMap.get("filterName");
            String filterDisplayName = (String) filterMap.get("filterDisplayName");
            // The display name and every value name are resource bundle keys, translated here; a
            // key missing from the bundle makes getString throw MissingResourceException.
            filterDisplayName = resourceBundle.getString(filterDisplayName);
            List filterValues = (List) filterMap.get("filterValues");
            for(int j = 0 ; j < (filterValues).size() ; j++){
                JSONObject jsonFilterValueInfo = new JSONObject();
                Map valueMap = (Map)filterValues.get(j);
                String value = (String) valueMap.get("name");
                value = resourceBundle.getString(value);
                // The value id passes through untranslated, beside the translated name.
                jsonFilterValueInfo.put("id",valueMap.get("id"));
                jsonFilterValueInfo.put("name",value);
                jsonFilterValue.put(jsonFilterValueInfo);
            }
            jsonFilter.put("filterName",filterName);
            jsonFilter.put("filterDisplayName",filterDisplayName);
            jsonFilter.put("filterValues",jsonFilterValue);
            jsonFilter.put("filterType", filterMap.get("filterType"));
            jsonFilter.put("popupId",filterMap.get("popupId"));
            jsonFilterList.put(jsonFilter);
        }
        reportElements.put("filterList", jsonFilterList);

        Map<String, Map<String, String>> filterInputs = new HashMap<String, Map<String, String>>();
        // The bean gets a fresh empty filter-input map, dropping any filter inputs it held before.
        bean.setFilterInputs(filterInputs);
        if(!filterInputs.isEmpty())
        {
            Set filterInputIds = filterInputs.keySet();
            itr = filterInputIds.iterator();
            while(itr.hasNext()){
                JSONObject jsonFilterInput = new JSONObject();
                Long id = (Long)itr.next();
                Map filMap = (Map)inputElements.get(id);
                String filterName = (String)filMap.get("filterName");
                String relOperator = (String)filMap.get("relOperator");
                String filterValue = (String)filMap.get("filterValue");
                jsonFilterInput.put("filterName",filterName);
                jsonFilterInput.put("relOperator",relOperator);
                jsonFilterInput.put("filterValue",filterValue);
                jsonFilterInputs.put(jsonFilterInput);
            }
        }
        reportElements.put("filterValues", jsonFilterInputs);

        String[] onlyOncePeriodValues = null;
        String[] onlyOncePeriodLabels = null;
        String[] dailyPeriodValues = null;
        String[] dailyPeriodLabels = null;
        // The period choices on offer depend on the report's inputs. inputDays with startTime
        // offers today and yesterday for daily runs and seven one-off choices. inputDays with
        // startDate offers this week and five one-off choices. Reports matching neither get no
        // dailyPeriod or onlyOncePeriod key at all.
        if(inputValues.containsKey("inputDays") && inputValues.containsKey("startTime")){
            // Values and labels are parallel arrays: the entry at index i pairs value i with label
            // i, so both must change together.
            dailyPeriodValues = new String[]{"yesterday", "today"};
            dailyPeriodLabels = new String[]{
                    resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"),
                    resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_today")};
            onlyOncePeriodValues = new String[]{"today", "yesterday", "lastWeek", "last7Days","lastMonth","last30Days","custom"};
            onlyOncePeriodLabels = new String[]
                    {
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_today"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_yesterday"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_customize")};
            // Each choice becomes an object with label and value, in array order. Here the one-off
            // list starts with today, while the daily list starts with yesterday.
            for(int i= 0 ; i < onlyOncePeriodValues.length ; i++){
                JSONObject jsonOnlyOncePeriodElement = new JSONObject();
                jsonOnlyOncePeriodElement.put("label", onlyOncePeriodLabels[i]);
                jsonOnlyOncePeriodElement.put("value", onlyOncePeriodValues[i]);
                jsonOnlyOncePeriod.put(jsonOnlyOncePeriodElement);
            }
            for(int i= 0 ; i < dailyPeriodValues.length ; i++){
                JSONObject jsonDailyPeriodElement = new JSONObject();
                jsonDailyPeriodElement.put("label", dailyPeriodLabels[i]);
                jsonDailyPeriodElement.put("value", dailyPeriodValues[i]);
                jsonDailyPeriod.put(jsonDailyPeriodElement);
            }
            reportElements.put("dailyPeriod", jsonDailyPeriod);
            reportElements.put("onlyOncePeriod", jsonOnlyOncePeriod);
        }

        else if(inputValues.containsKey("inputDays") && inputValues.containsKey("startDate")){
            dailyPeriodValues = new String[]{"thisWeek"};
            dailyPeriodLabels = new String[]{
                    resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_this_week")};
            onlyOncePeriodValues = new String[]{"lastWeek", "last7Days","lastMonth","last30Days", "custom"};
            onlyOncePeriodLabels = new String[]
                    {
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_week"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_7_days"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_month"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_last_30_days"),
                            resourceBundle.getString("erp.admin.reportScheduling.schedulecreation.text_customize")};
            for(int i= 0 ; i < onlyOncePeriodValues.length ; i++){
                JSONObject jsonOnlyOncePeriodElement = new JSONObject();
                jsonOnlyOncePeriodElement.put("label", onlyOncePeriodLabels[i]);
                jsonOnlyOncePeriodElement.put("value", onlyOncePeriodValues[i]);
                jsonOnlyOncePeriod.put(jsonOnlyOncePeriodElement);
            }
            for(int i= 0 ; i < dailyPeriodValues.length ; i++){
                JSONObject jsonDailyPeriodElement = new JSONObject();
                jsonDailyPeriodElement.put("label", dailyPeriodLabels[i]);
                jsonDailyPeriodElement.put("value", dailyPeriodValues[i]);
                jsonDailyPeriod.put(jsonDailyPeriodElement);
            }
            reportElements.put("dailyPeriod", jsonDailyPeriod);
            reportElements.put("onlyOncePeriod", jsonOnlyOncePeriod);
        }
        return reportElements;

    }
    /**
     * Loads an existing schedule into the bean for editing: its details, input values, input
     * elements, filter list, saved filter inputs and selected input period.
     */
    public static void editSchedule(final Long scheduleId, final Hashtable schedulerDetails, final String action, final ReportSchedulerBean bean, final ResourceBundle rb, final HttpServletRequest request) throws Exception{

        final Hashtable inputDetails = ReportSchedulerView.getInputElementDetails(scheduleId, true);

        bean.setScheduleDetails(schedulerDetails,rb,request);

        final Long orgId = (Long)schedulerDetails.get("organizationID");
        final Long reportId = (Long)schedulerDetails.get("reportId");

        String scheduleType = (String) schedulerDetails.get("scheduleType");
        final Map<String,String> inputValues= ReportSchedulerUtil.getReportInputValues(reportId,rb,request);
        final Map<String,String> customValues = new HashMap();
        final DataObject reportDataObject = ReportAPI.getReportDataObject(reportId);
        final Map<String, Object> reportMap = ReportAPI.getReportDetails(reportDataObject);
        final Boolean isMultipleTable = (Boolean)reportMap.get("IS_MULTIPLE_TABLE");
        inputValues.put("isMultipleTable", isMultipleTable.toString());
        // The schedule's saved inputs are merged over the report's defaults; because putAll runs
        // last, the stored value wins on any shared key.
        inputValues.putAll(inputDetails);
        bean.setInputValues(inputValues);

        final Map<String,String> inputPeriodValues = ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleId,-1L);
        // customValues takes the schedule details first and the saved input period second, so
        // period values override details on any shared key. The element builder then receives them
        // with the flag true.
        customValues.putAll(schedulerDetails);
        customValues.putAll(inputPeriodValues);


        final DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao(reportId);
        final Map<Long, Map<String, Object>> inputElements = ScheduleReportUtil.getScheduleInputElements(rb,elementDataObject,inputValues,customValues,true);
        bean.setInputElements(inputElements);

        final DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
        // The filter list uses the schedule's saved O365AccountId, not a request parameter.
        final List<Map<String, Object>>  filterList = FilterUtil.getFilterDetails(filterDataObject, orgId.toString(), schedulerDetails.get("O365AccountId"), true);

        bean.setFilterList(filterList);

        Map<String, Map<String, String>> filterInputs = new HashMap<String, Map<String, String>>();
        // Saved filter inputs replace the empty map, so the bean ends up with the values stored
        // for this schedule.
        filterInputs = ReportSchedulerEdit.getFilterInputValues(scheduleId,filterList,-1L);
        bean.setFilterInputs(filterInputs);

        // reportType is "inputDays" when that input exists, otherwise "inputDate" when that one
        // does, otherwise the empty string. It is passed with the details and the period to set
        // the bean's input period after resetScheduleType.
        String reportType = new String("");
        if(inputValues.containsKey("inputDays"))
        {
            reportType = "inputDays";
        }
        else if(inputValues.containsKey("inputDate"))
        {
            reportType = "inputDate";
        }
        bean.resetScheduleType(rb);
        bean.setScheduleInputPeriod(schedulerDetails, inputPeriodValues, reportType,scheduleType);



    }

    /**
     * Rebuilds the bean's input values, filter inputs and input elements from the submitted
     * request. It needs input values already in the bean, because their keys serve as prefixes for
     * the request parameters to keep.
     */
    public static void setBean(final ReportSchedulerBean bean, final ResourceBundle resourceBundle,final HttpServletRequest request) throws Exception {

        bean.getFilterList();
        Map<String,String> inputValues = bean.getInputValues();
        Enumeration<String> enumeration =request.getParameterNames();
        // Filter inputs are parsed from all request parameter names and replace those in the bean.
        final Map<String,Map<String, String>> filterInputs = ReportFilterUtil.getFilterInputs(enumeration,request);
        bean.setFilterInputs(filterInputs);

        final Set inputVal = inputValues.keySet();
        // The keys are copied into a list before inputValues may be replaced below, so the prefix
        // match still sees every original key.
        final List<String> propsList = new ArrayList<String>();

        Iterator itr = inputVal.iterator();
        while(itr.hasNext())
        {
            final String value = (String) itr.next();
            propsList.add(value);
        }

        // With inputDays, the bean's own map is kept and updated in place, keeping all its old
        // entries. With inputDate, a new map holds only inputDate. Otherwise a new empty map
        // starts. In every case, matching request parameters are added next.
        if(inputValues.containsKey("inputDays"))
        {
            String inputDays=null;
            if(inputValues.get("inputDays")!=null)
                inputDays= new String(inputValues.get("inputDays").toString());
            inputValues.put("inputDays", inputDays);
        }
        else if(inputValues.containsKey("inputDate"))
        {
            String inputDate=null;
            if(inputValues.get("inputDate")!=null)
                inputDate=new String(inputValues.get("inputDate").toString());
            final Map<String,String> map = new HashMap();
            inputValues = map;
            inputValues.put("inputDate", inputDate);
        }
        else
        {
            final Map<String,String> map = new HashMap();
            inputValues = map;
        }
        // keep request parameters whose names start with a known input key
        enumeration =request.getParameterNames();
        // Every request parameter whose name starts with any original key is stored under its full
        // name; a key "inputDays" keeps both "inputDays" and a parameter such as "inputDays_1". A
        // name matching several keys is simply stored again with the same value.
        while(enumeration.hasMoreElements())
        {
            String key = enumeration.nextElement();
            for(Object object : propsList)
            {
                String inputKey = (String) object;
                if(key.startsWith(inputKey))
                    inputValues.put(key, request.getParameter(key).toString());

            }
        }


        bean.setInputValues(inputValues);
        final Map<String,String> customValues = new HashMap();

        // customValues starts with the schedule type; only onlyOnce schedules add the custom
        // range, the split date and the reporting period.
        customValues.put("scheduleType", (String) bean.get("scheduleFrequency"));

        // setting custom values for onlyOnce schedule
        if((bean.get("scheduleFrequency").toString()).equalsIgnoreCase("onlyOnce"))
        {
            customValues.put("reportFrom", (String) bean.get("customInputFromDate"));
            customValues.put("reportTo", (String) bean.get("customInputToDate"));
            // The date is split on its first two hyphens exactly as in schedule: year first, then
            // month, then day.
            final String date = (String) bean.get("date");
            int index = date.indexOf("-");
            final String yearSelected = date.substring(0, index);
            final String monthSelected = date.substring(index + 1, date.indexOf("-", index + 1));
            final String daySelected = date.substring(date.indexOf("-", index + 1) + 1);
            customValues.put("dateOfMonth", daySelected);
            customValues.put("monthOfYear", monthSelected);
            customValues.put("yearOfDecade", yearSelected);
            customValues.put("reportingPeriod", (String) bean.get("onlyOncePeriod"));
        }

        final DataObject elementDataObject = ReportSchedulerUtil.getScheduleElementDao((Long) bean.get("reportId"));
        // Elements are regenerated from the rebuilt input values, with the custom values and the
        // flag true, and replace those in the bean.
        final Map<Long, Map<String, Object>> inputElements = ScheduleReportUtil.getScheduleInputElements(resourceBundle,elementDataObject,inputValues,customValues,true);
        bean.setInputElements(inputElements);

    }
    
    /**
     * Runs an existing schedule at once by copying it into a new one-off schedule that starts
     * about five seconds from now. It then blocks the calling thread, checking every five seconds,
     * until that schedule leaves PROCESSING. It returns the new schedule id, or null if creation
     * did not complete.
     */
    public static Long runNowSchedule(final Long scheduleId)
    {
        Long newscheduleId=null;
        String status = null;
        Hashtable schedulerDetails = new Hashtable();
        try
        {
            final ReportSchedulerCreator  reportSchedulerCreator = new ReportSchedulerCreator();
            final Hashtable <String, Object> executionTimeInput = new Hashtable<String, Object>();
            final Hashtable <String, Object> reportSchedulerInputs = new Hashtable<String, Object>();
            Hashtable <String, Object> reportSchedulerInputElements = new Hashtable<String, Object>();
            schedulerDetails = ReportSchedulerView.getScheduleDetails(scheduleId,false);
            final Long orgId = (Long)schedulerDetails.get("organizationID");
            final String scheduleDiscription = (String) schedulerDetails.get("scheduleDescription");
            executionTimeInput.put("scheduleFrequency", "onlyOnce");
    
            // Hour, minute, day, month and year come from one Calendar read of the current time.
            // Calendar.MONTH counts from zero, hence the +1 for monthOfYear. Seconds is the
            // current second plus five.
            final Calendar calendar = Calendar.getInstance();
            executionTimeInput.put("hours", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
            executionTimeInput.put("seconds", String.valueOf(calendar.get(Calendar.SECOND)+5));
            executionTimeInput.put("minutes", String.valueOf(calendar.get(Calendar.MINUTE)));
            
            executionTimeInput.put("dateOfMonth", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            executionTimeInput.put("monthOfYear", String.valueOf(calendar.get(Calendar.MONTH)+1));
            executionTimeInput.put("yearOfDecade", String.valueOf(calendar.get(Calendar.YEAR)));
            // The new name is the old name followed by the hour, minute plus one, second plus
            // five, day, zero-based month and year, joined without separators. At hour 14, minute
            // 7, second 30, day 9 and month index 2, the appended text begins "14835" "9" "2",
            // then the year.
            String scheduleName = (String) schedulerDetails.get("scheduleName") + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + String.valueOf(calendar.get(Calendar.MINUTE)+1) + String.valueOf(calendar.get(Calendar.SECOND)+5) + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + String.valueOf(calendar.get(Calendar.MONTH)) + String.valueOf(calendar.get(Calendar.YEAR));
            reportSchedulerInputs.put("reportId", (Long) schedulerDetails.get("reportId"));
            reportSchedulerInputs.put("orgId", orgId);
            reportSchedulerInputs.put("owner", AuthUtil.getUserCredential().getLoginId());
    
            // O365AccountId is passed on as a string only when the original schedule has one.
            final Long O365AccountId = (Long) schedulerDetails.get("O365AccountId");
            if(O365AccountId != null)
            {
                reportSchedulerInputs.put("O365AccountId",O365AccountId.toString());
            }
            reportSchedulerInputs.put("scheduleFrequency", "onlyOnce");
            reportSchedulerInputs.put("storagePath", schedulerDetails.get("storagePath"));
            reportSchedulerInputs.put("reportFormat", schedulerDetails.get("reportFormat"));
    
            final Boolean emailNotification = (Boolean) schedulerDetails.get("isMailNotificationEnabled");
            List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
    
            // Filters are loaded with no account id, and the original schedule's stored input
            // elements are read against that filter list.
            final DataObject filterDataObject = ReportAPI.getFilterDao((Long)schedulerDetails.get("reportId"));
            filterList = FilterUtil.getFilterDetails(filterDataObject, orgId.toString(), null, true);
            reportSchedulerInputElements = ReportSchedulerView.getInputElementDetails(scheduleId,filterList);
            // Mail settings are copied the same way as in schedule, but from the stored details
            // instead of the bean.
            if(emailNotification)
            {
                reportSchedulerInputs.put("emailNotification", emailNotification);
                reportSchedulerInputs.put("toAddress", (String) schedulerDetails.get("toMailAddress"));
                reportSchedulerInputs.put("mailSubject", (String) schedulerDetails.get("mailSubject"));
                reportSchedulerInputs.put("mailContent", (String) schedulerDetails.get("mailContent"));
                reportSchedulerInputs.put("sendingOptions", (String) schedulerDetails.get("sendingOptions"));
                String sendingOptions = (String) schedulerDetails.get("sendingOptions");
                if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
                {
                    Boolean isZipFile = (Boolean) schedulerDetails.get("isZipFile");
                    if(isZipFile!=null && isZipFile)
                        reportSchedulerInputs.put("isZipFile",true);
                    else
                        reportSchedulerInputs.put("isZipFile", false);
                }
    
            }
            else
                reportSchedulerInputs.put("emailNotification", emailNotification);
    
            newscheduleId = reportSchedulerCreator.createSchedule(orgId, scheduleName, scheduleDiscription, executionTimeInput, reportSchedulerInputs, reportSchedulerInputElements, filterList);
            // The exporter records the link from the original id to the new one before polling
            // starts.
            ReportSchedulerExporter.getInstance().setRunNowScheduleId(scheduleId, newscheduleId);
    
            // poll until the one-off schedule has finished processing
            do
            {
                // The sleep comes first, so the status is never checked sooner than five seconds
                // after creation. Once the status is anything other than PROCESSING, it is stored
                // as the original schedule's completion status and the run-now link is removed, in
                // that order, and the loop exits.
                Thread.sleep(5000);
                status = ReportSchedulerView.checkStatusOfSchedule(newscheduleId);
                if(!status.equals("PROCESSING"))
                {
                    ReportSchedulerExporter.getInstance().setCompletedScheduleId(scheduleId, status);
                    ReportSchedulerExporter.getInstance().deleteRunNowScheduleId(scheduleId);
                }
            }
            while(status.equals("PROCESSING"));
    
            // Only after completion are the original schedule's id mapping and report URL pointed
            // at the new schedule.
            ReportSchedulerView.updateScheduleId(scheduleId,newscheduleId);
            ReportSchedulerExporter.getInstance().setreportURL(scheduleId,newscheduleId);
        }
        catch (final Exception e)
        {
            // Exceptions are printed and any run-now link is removed. The caller gets null, or the
            // new id if the failure came after creation.
            e.printStackTrace();
            // Removing the link is tried only if the new schedule was created, since the link is
            // set just after creation; a failure there is printed and not rethrown.
            if(newscheduleId != null)
            {
                try
                {
                    ReportSchedulerExporter.getInstance().deleteRunNowScheduleId(scheduleId);
                }
                catch (final Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return newscheduleId;
    
    }
}
