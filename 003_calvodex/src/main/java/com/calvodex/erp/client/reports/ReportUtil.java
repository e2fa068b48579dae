package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class contains the functionalities for initilize the iput values and format them as needed.
 *
 */
public class ReportUtil {

	/**
	 * This method overrides the known input values with the values present in the request parameters
	 * and then processes them.
	 * 
	 * @param	inputValues The Input values
	 * @param	requestMap RequestMap The Request Parameters
	 * 
	 * @return	inputValues The input parameters and its values based on report
	 */
	public static Map<String, String> getInputValues(Map<String, String> inputValues, Map<String, String> requestMap ) throws Exception{
		Set<String> keys = inputValues.keySet(); 
		for(Object inputName : keys ){
			String value = (String) requestMap.get(inputName); 
			if(value != null){
				inputValues.put((String)inputName,value);
			}
		}
		inputValues = getProcessedInputValues(inputValues);
		return inputValues;
	}

	/**
	 * This method gets the values of the input fields provided. Time Range processing is handled.
	 * 
	 * @param	inputValues The input parameters and its values based on report
	 * 
	 * @return	inputValues The input parameters and its values based on report.
	 */
	public static Map<String, String> getProcessedInputValues(Map<String, String> inputValues) throws Exception{

		if(inputValues.containsKey("inputDays")){
			ReportParamsUtil.setFromTo(inputValues);
		}
		if(inputValues.containsKey("inactivePeriod")){
			String inactivePeriodValue = inputValues.get("inactivePeriod");
			if(inactivePeriodValue == null){
				inputValues.put("inactivePeriod", CommonUtil.getSymParameter("MAILBOX_INACTIVE"));
			}
		}
		if(inputValues.containsKey("granularity")) {

			ReportParamsUtil.granularityHandler(inputValues);
		}
		if(inputValues.containsKey("tableName")){
			ReportParamsUtil.dailyTableHandler(inputValues);
		}
		return inputValues;
	}


	/**
	 * This handles the Mandatory Inputs needed. If the all the mandatory inputs are filled out then the mandatoryInputsAvailable is true otherwise false.
	 * 
	 * @param	dataObject
	 * @param	inputValues 
	 * 
	 * @return	mandatoryInputsAvailable Whether mandatory inputs are present or not
	 */
	public static boolean checkForMandatoryInputs(DataObject dataObject , Map<String, String> inputValues){
		boolean mandatoryInputsAvailable = true;
		List<String> mandatoryElementList = ReportParamsAPI.getMandatoryInputParams(dataObject);
		Iterator<String> it = mandatoryElementList.iterator();
		while(it.hasNext()){
			String elementName = it.next();
			if(inputValues.get(elementName) == null){
				mandatoryInputsAvailable = false;
				break;
			}
		}
		return mandatoryInputsAvailable;
	}

	/**
	 * This method handles the need for the header and its format as needed for the page.
	 * 
	 * @param	resourceBundle The Resource Bundle
	 * @param	inputValues The Input Values
	 * 
	 * @return	headingString The heading string needed for the page
	 */
	public static String getHeaderString(ResourceBundle resourceBundle, Map<String,String> inputValues){
		String headingString = "";
		try{
			if((String)inputValues.get("TO") != null){
				int offset = TimeUtil.getOffset(inputValues.get("timeZone"));
				String inputDays = inputValues.get("inputDays");
				if((inputDays.equals("today")) || (inputDays.equals("yesterday"))){
					headingString = MessageFormat.format(resourceBundle.getString("erp.report.common.report_header_text_on"), 
							TimeUtil.formatDate(inputValues.get("FROM"),offset,"MMM dd,yyyy"));
				}
				else{
					headingString = MessageFormat.format(resourceBundle.getString("erp.report.common.report.header_text_from_to"), 
							TimeUtil.formatDate(inputValues.get("FROM"),offset,TimeUtil.getHeaderStringFormat()),
							TimeUtil.formatDate(inputValues.get("TO"),offset,TimeUtil.getHeaderStringFormat()));
				}
			}else if((String)inputValues.get("inputDate") != null && !inputValues.get("inputDate").equalsIgnoreCase("")){
				String defaultTime = TimeUtil.getDefaultTime("GMT","yyyy-MM-dd").toString();
				String inputDate = inputValues.get("inputDate");
				Date date = null;
				if(inputDate.equalsIgnoreCase(defaultTime)){
					date = TimeUtil.parseString(TimeUtil.getCurrentLocalDate(),"yyyy-MM-dd");
				}
				else{
					date = TimeUtil.parseString(inputDate,"yyyy-MM-dd");
				}
				headingString = MessageFormat.format(resourceBundle.getString("erp.report.common.report_header_text_on"), 
						TimeUtil.formatDate(date,"MMM dd,yyyy"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return headingString;
	}

	/**
	 * This method fetches input parameters and its values based on report <code>reportId</code>.
	 * 
	 * @param	resourceBundle RESOURCE BUNDLE.
	 * @param	reportId REPORT ID.
	 * @param	orgId ORGANISTION ID.
	 * @param	dataObject DATAOBJECT.
	 * @param	reportRow REPORT ROW
	 * @param	requestMap MAP HOLDING IMPORTANT INFORMATIONS.
	 * @param	request HTTP REQUEST.
	 * 
	 * @return	inputValues THE MAP CONTAINING INPUT PARAMETER AND ITS CORRESPONDING VALUE.
	 */
	public static Map<String,String> initializeInputValues(ResourceBundle resourceBundle, long reportId, String orgId, Row reportRow, DataObject dataObject, Map<String,String> requestMap,HttpServletRequest request) throws Exception{

		HttpSession session = request.getSession();
		ServletContext context = session.getServletContext();	
		Map<String, String> inputValues = new HashMap<String, String>();
		if((Boolean)reportRow.get("IS_INPUT_NEEDED")){
			inputValues = ReportParamsAPI.getInputParams(dataObject);
			String taskDependency = (String)reportRow.get("TASK_DEPENDENCY");
			if(taskDependency != null && (taskDependency.equalsIgnoreCase("Custom"))){
				Long categoryId = AuditCategoryHandler.getCategoryId(reportId);
				if(categoryId != null){					
					Long monitorId = AuditCategoryHandler.getMonitorId(reportId);
					Long inputId = AuditCategoryHandler.getinputid(monitorId);
					Long dependentdataid = 3L;
					Long inputdataId = AuditCategoryHandler.getinputdataid(inputId, dependentdataid);
					String periodInput = new String(); 
					periodInput = AuditCategoryHandler.getPeriodInput(inputdataId);
					if(!periodInput.equals(" ")){
						if(periodInput.equalsIgnoreCase("last30days")){
							inputValues.put("inputDays", "Last_30_Days");
						}else if(periodInput.equalsIgnoreCase("lastmonth")){
							inputValues.put("inputDays", "lastMonth");
						}else if(periodInput.equalsIgnoreCase("lastweek")){
							inputValues.put("inputDays", "lastWeek");
						}else if(periodInput.equalsIgnoreCase("last7days")){
							inputValues.put("inputDays", "Last_7_Days");
						}else if(periodInput.startsWith("customize")){
							String[] customdates = periodInput.split(";");
							String start = customdates[1];
							String end = customdates[2];
							inputValues.put("inputDays", "customPeriod");
							inputValues.put("startTime", start);
							inputValues.put("endTime",end);
						}

					}else{
						Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
						Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
						Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");

						if((categoryId.equals(roomusagecatid)) || categoryId.equals(noofbookingscatid) || categoryId.equals(appointmentcatid)){
							inputValues.put("inputDays", "Last_30_Days");
						}			       
					}
				}	
			}
		}
		String reportName = (String)reportRow.get("REPORT_NAME");
		inputValues.put("isMultipleTable", ((Boolean)reportRow.get("IS_MULTIPLE_TABLE")).toString());
		inputValues.put("timeZone",  (String)context.getAttribute("selectedTimeZone"));

		String queryTimeZone = CommonUtil.getSymParameter("TIMEZONE");
		if(queryTimeZone.equalsIgnoreCase("GMT")){
			inputValues.put("QUERY_TIME_ZONE", "GMT");

		}else{
			inputValues.put("QUERY_TIME_ZONE", CommonUtil.getLocalTimeZone());

		}
		inputValues.put("orgId", orgId);
		String date = ReportAPI.getDataCollectedDate(reportId, Long.parseLong(orgId));

		String inputDate = inputValues.get("inputDate");
		if(inputDate == null){
			if(date == null){

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date = sdf.format(new Date(System.currentTimeMillis()));

			}
			inputValues.put("inputDate",date);
		}
		inputValues.put("graphTable","GraphTable"+Double.doubleToLongBits(Math.random()));
		String tableName = null;
		if(reportName.equalsIgnoreCase("Messages By Attachment File Size")){
			tableName = new String("MailboxAttachFileSizeKeys");
		}else if(reportName.equalsIgnoreCase("Attachments By File Size")){
			tableName = new String("PublicAttachFileSizeKeys");
		}
		if(tableName != null){
			String value= null;
			DataObject dao = CommonUtil.getPersistence().get(tableName,(Criteria)null);
			if(!(dao.isEmpty())){
				Row fileSizeRow = dao.getRow(tableName);
				String relationalOperator = (String)fileSizeRow.get("RELATION_KEYWORD");
				Long fileSize = (Long)fileSizeRow.get("SIZE_KEYWORD");	
				fileSize=fileSize/(1024*1024);
				value = relationalOperator+"  "+fileSize.toString()+" "+resourceBundle.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
			}else{
				value = new String(":  - ");
			}
			inputValues.put("attachFileSize",value);
		}
		inputValues.put("taskDependency", (String)reportRow.get("TASK_DEPENDENCY"));
		inputValues = getInputValues(inputValues,requestMap);

		return inputValues;
	}
}
