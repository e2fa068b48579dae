/*
 * Prepares the key-value input map used to run a report, plus checks and a header built from it.
 * initializeInputValues seeds defaults from the report row, its params, custom audit-category
 * period settings, the user's time zone, the org, the data-collected date, a random graph table
 * name and an attachment-size text. It then calls getInputValues, which overlays request values
 * and passes the map to getProcessedInputValues. That method derives FROM/TO, granularity and
 * table fields through ReportParamsUtil. getHeaderString and checkForMandatoryInputs read the
 * resulting map, so the header depends on FROM/TO or inputDate already being set.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ReportUtil {

	/**
	 * Gets the values of input elements as key value pairs
	 * @param inputValues : current input values of the report
	 * @param requestMap : request parameters
	 * @return Map : key value pairs of input elements
	 * @throws Exception Exception
	 */
	public static Map<String,String> getInputValues(Map<String,String> inputValues,Map<String,String> requestMap) throws Exception{
		// Every key in the inputValues JSON is copied, and a JSON null is stored as a null value.
		if(requestMap.containsKey("inputValues")) {
			JSONObject obj = new JSONObject(requestMap.get("inputValues"));
			for (Iterator<String> names = obj.keys(); names.hasNext();) {
				String elementName = names.next();
				inputValues.put(elementName, obj.optString(elementName, null));
			}
		}
		// keys is a live view of the map, so the placeholder keys added just below are included in
		// the loop that follows.
		Set<String> keys = inputValues.keySet();
		// Empty start/end placeholders let the loop below pick up startTime/endTime or
		// startDate/endDate from the request, since only keys already in the map are read from it.
		if(inputValues.containsKey("inputDaysWithTime") && !inputValues.containsKey("startTime")){
			inputValues.put("startTime", "");
			inputValues.put("endTime", "");
		}else if(inputValues.containsKey("inputDays") && !inputValues.containsKey("startDate")){
			inputValues.put("startDate", "");
			inputValues.put("endDate", "");
		}
		// A non-null request parameter overrides the map value, including values taken from the
		// JSON above. Request parameters with no matching key are ignored.
		for(Object object:keys){
			String inputName=(String)object;
			String value=requestMap.get(inputName);
			if(value!=null){
				inputValues.put(inputName, value);
			}
		}
		if(requestMap.containsKey("isEmberAPI")){
			inputValues.put("isEmberAPI","true");
		}
		inputValues = getProcessedInputValues(inputValues);
		return inputValues;
	}
	/**
	 * The steps run in a fixed order: FROM/TO are set from the day range first, then the
	 * granularity and table handlers run on the map as it stands.
	 */
	public static Map<String,String> getProcessedInputValues(Map<String,String> inputValues) throws Exception{
		if(inputValues.containsKey("inputDays") || inputValues.containsKey("inputDaysWithTime")){
			ReportParamsUtil.setFromTo(inputValues);
		}
		if(inputValues.containsKey("inactivePeriod")) {
			String inactivePeriodValue = inputValues.get("inactivePeriod");
			// A key that is present with a null value falls back to the MAILBOX_INACTIVE
			// parameter.
			if(inactivePeriodValue == null) {
				inputValues.put("inactivePeriod", CommonUtil.getSymParameter("MAILBOX_INACTIVE"));
			}
		}
		if(inputValues.containsKey("granularity")){
			ReportParamsUtil.granularityHandler(inputValues);
		}
		if(inputValues.containsKey("tableName")){
			ReportParamsUtil.dailyTableHandler(inputValues);
		}
		return inputValues;
	}

	/**
	 * Defaults isEmberAPI to false.
	 */
	public static boolean checkForMandatoryInputs(DataObject reportRow,Map<String,String> inputValues){
		return checkForMandatoryInputs(reportRow,inputValues,false);
	}

	/**
	 * To find mandatory inputs
	 * @param reportRow : DataObject of the selected row
	 * @param inputValues : Input parameters of the selected row
	 * @return boolean if mandatory inputs are present
	 */
	public static boolean checkForMandatoryInputs(DataObject reportRow,Map<String,String> inputValues,boolean isEmberAPI){
		boolean mandatoryInputsAvailable=true;
		List<String> mandatoryElementList = ReportParamsAPI.getMandatoryInputParams(reportRow,isEmberAPI);
		for (Iterator it = mandatoryElementList.iterator(); it.hasNext();) {
			String elementName = (String) it.next();
			// A key that is absent or mapped to null counts as missing, while an empty string
			// counts as present. The check stops at the first missing key.
			if(inputValues.get(elementName)==null){
				mandatoryInputsAvailable=false;
				break;
			}
		}
		return mandatoryInputsAvailable;
	}

	/**
	 * The Header for the reports will be shown above the report elements in the client
	 * @param resourceBundle used to resolve localized header texts
	 * @param inputValues input values of the report
	 * @return the header text, empty if no period or date is given
	 */
	public static String getHeaderString(ResourceBundle resourceBundle,Map<String,String> inputValues){
		String headingString = "";
		try{
			// Builds a period header when TO is set, reading the range from inputDaysWithTime when
			// that key exists and from inputDays otherwise. If neither is set, the exception is
			// caught and the header stays empty.
			if((String)inputValues.get("TO")!=null){
				int offset = TimeUtil.getOffset(inputValues.get("timeZone"));
				String inputDays;
				if(inputValues.containsKey("inputDaysWithTime"))
					inputDays = inputValues.get("inputDaysWithTime");
				else
					inputDays = inputValues.get("inputDays");
				// today and yesterday show a single date taken from FROM. Every other range shows
				// FROM to TO in the header format.
				if(inputDays.equals("today") || inputDays.equals("yesterday")){
					headingString = java.text.MessageFormat.format(resourceBundle.getString("erp.report.common.report_header_text_on"),TimeUtil.formatDate(inputValues.get("FROM"), offset,"MMM dd,yyyy"));
				}else{
					headingString = java.text.MessageFormat.format(resourceBundle.getString("erp.report.common.report.header_text_from_to"), 
							TimeUtil.formatDate(inputValues.get("FROM"), offset, TimeUtil.getHeaderStringFormat()),
							TimeUtil.formatDate(inputValues.get("TO"), offset, TimeUtil.getHeaderStringFormat()));
				}
			}else if((String)inputValues.get("inputDate")!=null && !inputValues.get("inputDate").equalsIgnoreCase("")){
				String defaultTime = TimeUtil.getDefaultTime("GMT", "yyyy-MM-dd").toString();
				String inputDate = inputValues.get("inputDate");
				Date date = null;
				// An inputDate equal to the GMT default date from TimeUtil is replaced by the
				// current local date.
				if(inputDate.equalsIgnoreCase(defaultTime)){
					date = TimeUtil.parseString(TimeUtil.getCurrentLocalDate(), "yyyy-MM-dd");
				}else{
					date = TimeUtil.parseString(inputDate, "yyyy-MM-dd");
				}
				headingString = java.text.MessageFormat.format(resourceBundle.getString("erp.report.common.report_header_text_on"),
						TimeUtil.formatDate(date,"MMM dd,yyyy"));
			}
		}catch(Exception e){
			// A failure leaves headingString empty, because it is only assigned after formatting
			// succeeds.
			e.printStackTrace();
		}
		return headingString;
	}


	public static Map<String, String> initializeInputValues(ResourceBundle resourceBundle,long reportId, String orgId,Row reportRow, DataObject reportDO, Map<String, String> requestMap, HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession();
		session.getServletContext();
		Map<String,String> inputValues = new HashMap<String,String>();
		// When no input is needed, the map starts empty and only the general fields below are
		// added.
		if((Boolean)reportRow.get("IS_INPUT_NEEDED")){  
			// Get and initialize the inputs for the report
			inputValues=ReportParamsAPI.getInputParams(reportDO); 
			String taskDependency=(String)reportRow.get("TASK_DEPENDENCY");
			// For Custom dependency, the period comes from the audit monitor's stored input data
			// and is mapped to an inputDays key.
			if(taskDependency!=null && taskDependency.equalsIgnoreCase("Custom")){
				Long categoryId=AuditCategoryHandler.getCategoryId(reportId);
				if(categoryId != null){

					Long monitorId=AuditCategoryHandler.getMonitorId(reportId);
					Long inputId=AuditCategoryHandler.getinputid(monitorId);
					Long inputdataId=AuditCategoryHandler.getinputdataid(inputId,3L);
					String periodInput=AuditCategoryHandler.getPeriodInput(inputdataId);
					Long appointmentcatid=AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");

					// A single space means no period is stored. In that case only the room usage,
					// bookings and appointment categories default to Last_30_Days.
					if(!periodInput.equals(" ")){

						if(periodInput.equalsIgnoreCase("last30days")){
							inputValues.put("inputDays", "Last_30_Days");
						}
						else if(periodInput.equalsIgnoreCase("lastmonth")){
							inputValues.put("inputDays", "lastMonth");
						}
						else if(periodInput.equalsIgnoreCase("lastweek")){
							inputValues.put("inputDays", "lastWeek"); 
						}
						else if(periodInput.equalsIgnoreCase("last7days")){
							inputValues.put("inputDays", "Last_7_Days"); 
						}
						else if(periodInput.equalsIgnoreCase("next7days")){
							inputValues.put("inputDays", "next7days"); 
						}
						else if(periodInput.equalsIgnoreCase("next30days")){
							inputValues.put("inputDays", "next30days");
						}
						else if(periodInput.startsWith("customize")){

							// Expects "customize;start;end", and start and end are stored as-is.
							// Fewer parts throw out of this method.
							String[] customdates = periodInput.split(";");
							String start = customdates[1];
							String end = customdates[2];
							inputValues.put("inputDays", "customPeriod");
							inputValues.put("startTime", start);
							inputValues.put("endTime", end);

						}

					}
					else{
						Long roomusagecatid=AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
						Long noofbookingscatid=AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
						if(categoryId.equals(roomusagecatid) || categoryId.equals(noofbookingscatid) || categoryId.equals(appointmentcatid) ){

							inputValues.put("inputDays", "Last_30_Days");
						}

					}
					// The appointment category always gets maxDate 180, whichever period branch
					// ran.
					if(categoryId.equals(appointmentcatid)){
						inputValues.put("maxDate", "180");
					}
				}

			}
		}

		String reportName = (String)reportRow.get("REPORT_NAME");
		// IS_MULTIPLE_TABLE is read later by changeValues to decide whether the 35-day cut-off
		// applies.
		inputValues.put("isMultipleTable", ((Boolean)reportRow.get("IS_MULTIPLE_TABLE")).toString());
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		inputValues.put("timeZone", CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE")); 
		String queryTimeZone = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
		if(queryTimeZone.equalsIgnoreCase("GMT")){
			inputValues.put("QUERY_TIME_ZONE", "GMT");
		}
		else{
			inputValues.put("QUERY_TIME_ZONE",TimeUtil.getOffsetForTimeZone(queryTimeZone));
		}
		inputValues.put("orgId", orgId);
		String date = ReportAPI.getDataCollectedDate(reportId,Long.parseLong(orgId)); 
		String inputDate = inputValues.get("inputDate");
		// An inputDate already set by the report params is kept. Otherwise the data-collected date
		// is used, or today's date in the JVM's default zone.
		if(inputDate == null) {
			if(date == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date = sdf.format(new Date(System.currentTimeMillis()));
			}
			inputValues.put("inputDate", date);
		}
		inputValues.put("graphTable", "GraphTable"+Math.abs(new SecureRandom().nextLong()));
		String tableName = null;
		if(reportName.equalsIgnoreCase("Messages By Attachment File Size")){
			tableName = new String("MailboxAttachFileSizeKeys");
		}
		else if(reportName.equalsIgnoreCase("Attachments By File Size")){
			tableName = new String("PublicAttachFileSizeKeys");
		}
		if(tableName != null){
			DataObject dao = null;
			String value = null;
			// The whole keys table is read and only its first row is used.
			dao=CommonUtil.getPersistence().get(tableName,(Criteria)null);
			if(!dao.isEmpty()){
				Row fileSizeRow = dao.getRow(tableName);
				String relationalOperator = (String)fileSizeRow.get("RELATION_KEYWORD");
				Long fileSize = (Long)fileSizeRow.get("SIZE_KEYWORD");
				// Integer division by 1048576 bytes per MB truncates, so 5242880 gives 5 and
				// 1500000 gives 1.
				fileSize/=1048576;
				value = relationalOperator + "  " +fileSize.toString()+" "+resourceBundle.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
			}
			else{
				value = new String(":  - ");
			}
			inputValues.put("attachFileSize", value);
		}
		inputValues.put("taskDependency", (String)reportRow.get("TASK_DEPENDENCY"));
		// getInputValues runs last, so request values override the defaults set above, and the
		// processing step runs once on the final map.
		inputValues = getInputValues(inputValues,requestMap);
		return inputValues;
	}

}
