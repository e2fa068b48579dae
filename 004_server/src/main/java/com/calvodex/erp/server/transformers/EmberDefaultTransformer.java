package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * This class deals with transformation of report data with value to hide if the input value is date stamp to convert it in date format and 
 * if the input value is for drill downs to show the column value as links to the target report.
 */
public class EmberDefaultTransformer implements Transformer {
	
	/**
	 * This method handles the rendering logic of link column values from the report and converting them to drill down columns
	 */
	 @Override
	 public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		 // A null cell is returned unchanged, so no date, boolean or link handling is applied to
		 // it.
		 if(value != null) {
			 Object finalValue=value;
			 String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
			 String format = null;
			 if(dateFormatDB != null) {
				 // loginId must be present and numeric, because Long.parseLong throws on null or
				 // non-numeric text and this is outside any try.
				 Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
				 format = DateTimeFormatUtil.getUIFormat(dateFormatDB,loginId.get());
				 String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
				 // The raw value must match "yyyy-MM-dd HH:mm:ss" to be parsed here.
				 Timestamp ts = TimeUtil.getTimeStamp(value.toString(), "yyyy-MM-dd HH:mm:ss");
				 // A timestamp equal to the default time for the user's zone counts as "no date",
				 // so the cell renders as null. The zone value is appended to "GMT" as it stands.
				 if(ts.toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT" + userTimeZone)))
				 {
					 return null;
				 }
				 finalValue = CommonUtil.formatDate(ts, format, userTimeZone);
			 }
			
			 String viewName = (String) columnMap.get("VIEWNAME");
			 // Only the exact text "1" gives "True"; anything else, including "true", gives
			 // "False". This overrides any date formatting done above.
			 if(viewName != null && viewName.equalsIgnoreCase("BOOLEAN")) {
				 if(value.toString().equalsIgnoreCase("1")) {
					 finalValue="True";
				 }
				 else {
					 finalValue="False";
				 }
			 	 }else if(!isForExporting && viewName != null && viewName.equalsIgnoreCase("htmlentities")) {
			 		finalValue =  CommonUtil.htmlEscape(value.toString());
			 	 }
				 else if(viewName != null && !isForExporting && isLinkNeeded && !value.toString().equals("0")) { //no i18n
			 		 try {
			 			 
			 			 // The JSONObject contains the reportId, the optional cvId, filterString and inputObj, and the value.
						 JSONObject retVal = new JSONObject();
						 int index2 = -1;
						 // The template is escaped before any substitution, and the code below
						 // expects parameters separated by "&amp;". Values substituted later are
						 // inserted as they are.
						 viewName = CommonUtil.htmlEscape(viewName);
						 // LINK_REPORT_ID takes precedence over REPORT_ID. Only one of them sets
						 // reportId.
						 if(viewName.indexOf("${LINK_REPORT_ID}") != -1) {
							 viewName = viewName.replace("${LINK_REPORT_ID}", columnMap.get("LINK_REPORT_ID").toString());
							 retVal.put("reportId",columnMap.get("LINK_REPORT_ID").toString());
							 index2 = viewName.indexOf("&amp;",viewName.indexOf("${LINK_REPORT_ID}"));
							 // cvId is set only when the template has ${CV_INDEX}. The placeholder
							 // itself stays and is filled by the column loop below.
							 if(viewName.indexOf("${CV_INDEX}") != -1) {
								 retVal.put("cvId", columnMap.get("CV_INDEX").toString());
							 }
						 }
						 else if(viewName.indexOf("${REPORT_ID}") != -1) {
							 viewName =viewName.replace("${REPORT_ID}",inputValues.get("reportId").toString());
							 retVal.put("reportId",inputValues.get("reportId").toString());
							 index2 = viewName.indexOf("&amp;",viewName.indexOf("${REPORT_ID}"));
						 }
						try {
							// Each pass replaces every occurrence of one ${alias}, so the loop
							// ends when none remain. An unclosed "${" makes substring throw, and
							// the cell falls back to the plain value.
							for (int index = viewName.indexOf("${"); index != -1; index = viewName.indexOf("${")) {
								boolean isColumnFound =false;
								int lastIndex = viewName.indexOf("}",index);
								String columnAlias = viewName.substring(index+2,lastIndex);

								 ResultSetMetaData rsData =resultSet.getMetaData();
								 int colCount = rsData.getColumnCount();
								 for(int i=1;i<colCount+1;i++) { //no i18n
									 int colindex = columnAlias.indexOf("."); //no i18n
									 // Only the part after the first dot is matched against column
									 // names, ignoring case. For example, "${Emp.NAME}" matches
									 // column "NAME". An alias without a dot is used whole.
									 String columnName =  columnAlias.substring(colindex+1,columnAlias.length());
									 if(rsData.getColumnName(i).equalsIgnoreCase(columnName)) {
										 isColumnFound =true;
										 break;
									 }
								 }
								 if(isColumnFound) {
									int colindex = columnAlias.indexOf("."); //no i18n
									String columnName =  columnAlias.substring(colindex+1,columnAlias.length());
									// An unknown column or an SQL null is inserted as the literal
									// text "null".
									String columnValue = "null"; //no i18n
									//resultSet.getString method returns null, so loop through the resultSet.getObject
									if(resultSet.getObject(columnName) != null)
									{
										columnValue = resultSet.getObject(columnName).toString();
									}
									viewName = viewName.replace("${"+columnAlias+"}",columnValue); //no i18n
								 }
								 else {
									 viewName = viewName.replace("${"+columnAlias+"}","null"); //no i18n
								 }
								
								
							}
						}
				       catch (SQLException e1) {
				    	   e1.printStackTrace();
				    	   throw e1;
					}

						// The four keys must appear in the order filterName, relOperator,
						// filterValue, isMultiFilter, and a "&" must follow isMultiFilter;
						// otherwise substring or indexing throws. Each key is searched within its
						// piece because pieces after the first start with "amp;". For example,
						// "filterName=A&amp;relOperator=B&amp;filterValue=C&amp;isMultiFilter=true&amp;"
						// gives filterName A, relOperator B, filterValue {"C":""} and
						// isMultiFilter true.
						if(viewName.indexOf("filterName") != -1) { //no i18n
							int index1 = viewName.indexOf("filterName"); //no i18n
							index2 = viewName.indexOf("&",viewName.indexOf("isMultiFilter")); //no i18n
							String filterString = viewName.substring(index1,index2);
							String[] keys = filterString.split("&"); //no i18n
							JSONObject filter = new JSONObject();
							JSONObject filterObj = new JSONObject();
							filterObj.put("filterName", keys[0].substring(keys[0].indexOf("filterName")+"filterName".length()+1)); //no i18n
							filterObj.put("relOperator", keys[1].substring(keys[1].indexOf("relOperator")+"relOperator".length()+1)); //no i18n
							JSONObject filterValueObj = new JSONObject();
							filterValueObj.put(keys[2].substring(keys[2].indexOf("filterValue")+"filterValue".length()+1), ""); //no i18n
							filterObj.put("filterValue",filterValueObj); //no i18n
							// Boolean.valueOf yields true only for "true" in any case.
							filterObj.put("isMultiFilter", Boolean.valueOf(keys[3].substring(keys[3].indexOf("isMultiFilter")+"isMultiFilter".length()+1)));
							filter.put("0",filterObj);
							retVal.put("filterString",filter);
						}
						
						//if need to keep input values as they are in the report  
						for (int atIndex = viewName.indexOf("@{"); atIndex != -1; atIndex = viewName.indexOf("@{")) {
							
							int lastIndex = viewName.indexOf("}",atIndex);
							String inputName = viewName.substring(atIndex+2,lastIndex);
							if(inputName.equals("FROM") || inputName.equals("TO")) {
								String timeZone=inputValues.get("timeZone");
								//To display the date part of offset
								int offset = TimeUtil.getOffset(timeZone);
								// Timestamp.valueOf requires "yyyy-mm-dd hh:mm:ss[.f]" and throws
								// otherwise. The offset is added to epoch milliseconds, so it must
								// be in milliseconds; for example, 19800000 shifts by 5h30m.
								Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
								Date date = new Date(time.getTime()+offset);
								// Two spaces between date and time, matching the appended
								// startTime and endTime below.
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 	
								//if not calendar date input 
							}else if(inputName.equals("startDate")) {
								String timeZone=inputValues.get("timeZone");
								int offset = TimeUtil.getOffset(timeZone);
								Timestamp time = Timestamp.valueOf(inputValues.get("FROM"));
								Date date = new Date(time.getTime()+offset);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 	
							}else if(inputName.equals("endDate")) {
								String timeZone=inputValues.get("timeZone");
								int offset = TimeUtil.getOffset(timeZone);
								Timestamp time = Timestamp.valueOf(inputValues.get("TO"));
								Date date = new Date(time.getTime()+offset);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 
							}else {
								// A missing input gives a null replacement, which makes
								// String.replace throw, and the cell falls back to the plain
								// value.
								viewName = viewName.replace("@{"+inputName+"}",inputValues.get(inputName));
							}
						}

						//if it is anything apart from normal input, then use this.
						if(value instanceof Date){
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
							String date = simpleDateFormat.format(value); 
							String StartTime = date.concat("  00:00");  	//no i18n									
							String FROM = date.concat(" 00:00:00"); //no i18n
							String EndTime = date.concat("  23:59");	//no i18n
							String TO = date.concat(" 23:59:59");	//no i18n
							viewName = viewName.concat("startTime="+StartTime+"&amp;endTime="+EndTime+"&amp;FROM="+FROM+"&amp;TO="+TO+"&amp;inputDaysWithTime=customPeriod"); //no i18n
						}

						//if need to keep currently clicked row values
						for (int startIndex = viewName.indexOf("$#{"); startIndex != -1; startIndex = viewName.indexOf("$#{")) { //no i18n
							int lastIndex = viewName.indexOf("}",startIndex);
							String inputName = viewName.substring(startIndex+3,lastIndex);
							// The current row's column value is used. An SQL null makes replace
							// throw, and the cell falls back to the plain value.
							viewName = viewName.replace("$#{"+inputName+"}",resultSet.getString(inputName)); //no i18n
						}

						if(viewName.indexOf("inputFlag") != -1) { //no i18n
							int index1 = viewName.indexOf("inputFlag"); //no i18n
							// Everything from 5 characters past "inputFlag" is read as
							// "&amp;"-separated key=value pairs. A pair without "=" makes
							// keyValue[1] throw, and a value containing "=" keeps only the text up
							// to the next "=".
							String inputStr = viewName.substring(index1+"inputFlag".length()+5); //no i18n
							String[] keys = inputStr.split("&amp;");  //no i18n
							JSONObject inputObj = new JSONObject();
							for (int i = 0; i < keys.length; i++) {
								String inputEle = keys[i]; //no i18n
								String[] keyValue = inputEle.split("=");
								inputObj.put(keyValue[0], keyValue[1]);
							}
							if(inputValues.get("businessHours") != null) {
								inputObj.put("businessHours", inputValues.get("businessHours"));
							}
							retVal.put("inputObj",inputObj);
						}

						// On success a JSONObject is returned instead of the display value.
						// Callers must handle both types.
						retVal.put("value",finalValue);  //no i18n
						return retVal;
					} catch (Exception e) {
						e.printStackTrace();						
					}
			 	}
			return finalValue;
		 }
		 else {
			return value;	 
		 }
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		if(value != null) {
			 Object finalValue=value;
			 String dateFormatDB = columnConfiguration.getDateFormat();
			 String format = null;
			 if(dateFormatDB != null) {
				 Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
				 format = DateTimeFormatUtil.getUIFormat(dateFormatDB,loginId.get());
				 String userTimeZone = inputValues.get("timeZone");
				 //value is long, format explicitly.
				 Timestamp ts = new Timestamp(Long.parseLong(value.toString()));
				 if(ts.toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT" + userTimeZone)))
				 {
					 return null;
				 }
				 finalValue = CommonUtil.formatDate(ts, format, userTimeZone);
			 }
			
			 String viewName = columnConfiguration.getViewName();
			 if(viewName != null && viewName.equalsIgnoreCase("BOOLEAN")) {
				 if(value.toString().equalsIgnoreCase("1")) {
					 finalValue="True";
				 }
				 else {
					 finalValue="False";
				 }
			 	 }else if(!isForExporting && viewName != null && viewName.equalsIgnoreCase("htmlentities")) {
			 		finalValue =  CommonUtil.htmlEscape(value.toString());
			 	 }
				 else if(viewName != null && !isForExporting && isLinkNeeded && !value.toString().equals("0")) { //no i18n
			 		 try {
			 			 
			 			 // The JSONObject contains the reportId, the optional cvId, filterString and inputObj, and the value.
						 JSONObject retVal = new JSONObject();
						 int index2 = -1;
						 viewName = CommonUtil.htmlEscape(viewName);
						 if(viewName.indexOf("${LINK_REPORT_ID}") != -1) {
							 viewName = viewName.replace("${LINK_REPORT_ID}", columnConfiguration.getLinkReportId().toString());
							 retVal.put("reportId",columnConfiguration.getLinkReportId().toString());
							 index2 = viewName.indexOf("&amp;",viewName.indexOf("${LINK_REPORT_ID}"));
							 if(viewName.indexOf("${CV_INDEX}") != -1) {
								 retVal.put("cvId", columnConfiguration.getCvIndex().toString());
							 }
						 }
						 else if(viewName.indexOf("${REPORT_ID}") != -1) {
							 viewName =viewName.replace("${REPORT_ID}",inputValues.get("reportId").toString());
							 retVal.put("reportId",inputValues.get("reportId").toString());
							 index2 = viewName.indexOf("&amp;",viewName.indexOf("${REPORT_ID}"));
						 }
						try {
							for (int index = viewName.indexOf("${"); index != -1; index = viewName.indexOf("${")) {
								boolean isColumnFound =false;
								int lastIndex = viewName.indexOf("}",index);
								String columnAlias = viewName.substring(index+2,lastIndex);

								 
								 int colCount = columnConfigurationList.size();
								 for(int i=0;i<colCount;i++) { //no i18n
									 int colindex = columnAlias.indexOf("."); //no i18n
									 String columnName =  columnAlias.substring(colindex+1,columnAlias.length());
									 if(columnConfigurationList.get(i).getColumnName().equalsIgnoreCase(columnName)) {
										 isColumnFound =true;
										 break;
									 }
								 }
								 // Of the matched columns, only a non-null MAIL_ADDRESS gets a
								 // real value. Every other placeholder becomes "null".
								 if(isColumnFound) {
									int colindex = columnAlias.indexOf("."); //no i18n
									String columnName =  columnAlias.substring(colindex+1,columnAlias.length());
									String columnValue = "null"; //no i18n
									// Mail addresses are replaced by the mailbox id, looked up in deleted mailboxes when allowed
									if(resultMap.get(columnName) != null && columnName.equalsIgnoreCase("MAIL_ADDRESS"))
									{
										Long orgId = Long.parseLong(inputValues.get("orgId"));
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
							    		// Recipients are keyed by the upper-cased address. If none
							    		// is found and deleted mailboxes are allowed, the
							    		// deleted-mailbox cache is tried, otherwise "null" stays.
							    		Recipient recipient = exchObjMap.getRecipientMailMap().get(resultMap.get(columnName).toString().toUpperCase());
							    		if(recipient != null) {
							    			columnValue = recipient.getId();
							    		}
							    		else if(CommonUtil.allowDeletedMailbox()) {
											 CacheManager cm = CacheManager.getInstance();
													Object colVal = cm.getCacheValue("MailboxDeletedIDCache", resultMap.get(columnName).toString(), "MAILBOX_ID");
													if (colVal != null) {
														columnValue= colVal.toString();
													}
							    		}
									}
									viewName = viewName.replace("${"+columnAlias+"}",columnValue); //no i18n
								 }
								 else {
									 viewName = viewName.replace("${"+columnAlias+"}","null"); //no i18n
								 }
								
								
							}
						}
				       catch (Exception e1) {
				    	   e1.printStackTrace();
				    	   throw e1;
					}

						if(viewName.indexOf("filterName") != -1) { //no i18n
							int index1 = viewName.indexOf("filterName"); //no i18n
							index2 = viewName.indexOf("&",viewName.indexOf("isMultiFilter")); //no i18n
							String filterString = viewName.substring(index1,index2);
							String[] keys = filterString.split("&"); //no i18n
							JSONObject filter = new JSONObject();
							JSONObject filterObj = new JSONObject();
							filterObj.put("filterName", keys[0].substring(keys[0].indexOf("filterName")+"filterName".length()+1)); //no i18n
							filterObj.put("relOperator", keys[1].substring(keys[1].indexOf("relOperator")+"relOperator".length()+1)); //no i18n
							JSONObject filterValueObj = new JSONObject();
							filterValueObj.put(keys[2].substring(keys[2].indexOf("filterValue")+"filterValue".length()+1), ""); //no i18n
							filterObj.put("filterValue",filterValueObj); //no i18n
							filterObj.put("isMultiFilter", Boolean.valueOf(keys[3].substring(keys[3].indexOf("isMultiFilter")+"isMultiFilter".length()+1)));
							filter.put("0",filterObj);
							retVal.put("filterString",filter);
						}
						
						//if need to keep input values as they are in the report  
						for (int atIndex = viewName.indexOf("@{"); atIndex != -1; atIndex = viewName.indexOf("@{")) {
							
							int lastIndex = viewName.indexOf("}",atIndex);
							String inputName = viewName.substring(atIndex+2,lastIndex);
							if(inputName.equals("FROM") || inputName.equals("TO")) {
								String timeZone=inputValues.get("timeZone");
								//To display the date part of offset
								int offset = TimeUtil.getOffset(timeZone);
								Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
								Date date = new Date(time.getTime()+offset);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 	
								//if not calendar date input 
							}else if(inputName.equals("startDate")) {
								String timeZone=inputValues.get("timeZone");
								int offset = TimeUtil.getOffset(timeZone);
								Timestamp time = Timestamp.valueOf(inputValues.get("FROM"));
								Date date = new Date(time.getTime()+offset);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 	
							}else if(inputName.equals("endDate")) {
								String timeZone=inputValues.get("timeZone");
								int offset = TimeUtil.getOffset(timeZone);
								Timestamp time = Timestamp.valueOf(inputValues.get("TO"));
								Date date = new Date(time.getTime()+offset);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
								String startTime = simpleDateFormat.format(date);
								viewName = viewName.replace("@{"+inputName+"}",startTime); 
							}else {
								viewName = viewName.replace("@{"+inputName+"}",inputValues.get(inputName));
							}
						}

						//if it is anything apart from normal input, then use this.
						if(value instanceof Date || columnConfiguration.getDateFormat() != null){
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //no i18n
							String date = simpleDateFormat.format(value); 
							String StartTime = date.concat("  00:00");  	//no i18n									
							String FROM = date.concat(" 00:00:00"); //no i18n
							String EndTime = date.concat("  23:59");	//no i18n
							String TO = date.concat(" 23:59:59");	//no i18n
							viewName = viewName.concat("startTime="+StartTime+"&amp;endTime="+EndTime+"&amp;FROM="+FROM+"&amp;TO="+TO+"&amp;inputDaysWithTime=customPeriod"); //no i18n
						}

						//if need to keep currently clicked row values
						for (int startIndex = viewName.indexOf("$#{"); startIndex != -1; startIndex = viewName.indexOf("$#{")) { //no i18n
							int lastIndex = viewName.indexOf("}",startIndex);
							String inputName = viewName.substring(startIndex+3,lastIndex);
							// A key missing from resultMap, or a null value, throws, and the cell
							// falls back to the plain value.
							viewName = viewName.replace("$#{"+inputName+"}",resultMap.get(inputName).toString()); //no i18n
						}

						if(viewName.indexOf("inputFlag") != -1) { //no i18n
							int index1 = viewName.indexOf("inputFlag"); //no i18n
							String inputStr = viewName.substring(index1+"inputFlag".length()+5); //no i18n
							String[] keys = inputStr.split("&amp;");  //no i18n
							JSONObject inputObj = new JSONObject();
							for (int i = 0; i < keys.length; i++) {
								String inputEle = keys[i]; //no i18n
								String[] keyValue = inputEle.split("=");
								inputObj.put(keyValue[0], keyValue[1]);
							}
							if(inputValues.get("businessHours") != null) {
								inputObj.put("businessHours", inputValues.get("businessHours"));
							}
							retVal.put("inputObj",inputObj);
						}

						retVal.put("value",ESUtils.parseNonDecimalValueIntoInteger(finalValue));  //no i18n
						return retVal;
					} catch (Exception e) {
						e.printStackTrace();						
					}
			 	}
			return finalValue;
		 }
		 else {
			return value;	 
		 }
	}

}
