package com.calvodex.erp.client.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.client.ember.api.graph.GraphDataProvider;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.archive.Backup;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerCreator;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an API class which provides the service to get response over Compliance reports based on the request from Log360
 * It provides a method to get report data which searches the report name from input and provides the count along with data if count > 0
 */
public class Log360ComplianceReportsHandler {
	private static final String LOG360_REPORT_MAPPING_TABLE = "Log360ComplianceReports";
	private static final String REPORT_NAME_COLUMN = "LOG360_COMPLIANCE_REPORT_NAME";
	private static final String REPORT_ID_COLUNN = "REPORT_ID";
	private static final String CV_ID_COLUNN = "CV_ID";
	private static final String GRAPH_OPT_ID_COLUNN = "GRAPH_OPT_ID";
	private static final String SEARCH_CRITERIA = "SEARCH_CRITERIA";
	private static final Long ADVANCE_AUDIT_REPORT_CATEGORY = 9L;
	private static final Logger LOGGER = Logger.getLogger(Log360ComplianceReportsHandler.class.getName());
	private static HashMap<Long, ArrayList<HashMap<String, String>>> exportStatusMap = new HashMap<>();
	private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd H:mm:ss");
	
	/**
	 * This method takes the request in JSON form, fills the report inputs from it and sends back the report data,
	 * the graph data or the organization criteria of the report
	 * @param request
	 * @param response
	 * @param loginId
	 * 					To get the details from the user
	 */
	public static void getReportData(HttpServletRequest request, HttpServletResponse response, Long loginId){
		JSONObject responseJSON = new JSONObject();
		JSONObject jsonString = new JSONObject();
		JSONObject inputValues = new JSONObject();
		String requestParameter = request.getParameter("request");
		try {
			if (requestParameter != null) {
				JSONObject requestJSON = new JSONObject(requestParameter);
				if (requestJSON.has("REPORT_CRITERIA") && !requestJSON.optBoolean("GET_CRITERIA")) {
					//Adding default values to jsonString and inputValues
					JSONObject criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
					if (criteriaJSON.has("SELECTED_ELEMENTS")) {
						String organizationName = criteriaJSON.getJSONArray("SELECTED_ELEMENTS").optString(0, null);
						Long orgId = OrgSettingsUtil.getOrganizationID(organizationName);
						jsonString.put("orgId", String.valueOf(orgId));
						Long fromIndex = 1L;													//Default value is 1 for start from if from index is not set in the request...
						Long limit = 25L;														// Default value is 25 if limit is not set in the request...
						if(requestJSON.has("STARTFROM")){
							fromIndex = requestJSON.optLong("STARTFROM",1L);
						}
						jsonString.put("fromIndex", fromIndex);									// Putting the details in the jsonString for report parsing
						if (requestJSON.has("LIMIT")) {
							limit = requestJSON.optLong("LIMIT");
						}
						jsonString.put("range", limit);
						JSONObject dateJSON = requestJSON.getJSONObject("DATE");
						Long startDate = dateJSON.getLong("startDate");
						Long endDate = dateJSON.getLong("endDate");
						String startTime = dateFormat.format(startDate);
						String endTime = dateFormat.format(endDate);
						inputValues.put("inputDaysWithTime", "customPeriod");
						inputValues.put("startTime", startTime);
						inputValues.put("endTime", endTime);
						String timeZone = requestJSON.optString("Timezone", CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE"));
						inputValues.put("QUERY_TIME_ZONE",TimeUtil.getOffsetForTimeZone(timeZone));
						inputValues.put("timeZone", timeZone);
						Timestamp FROM = TimeUtil.getTime(startTime,timeZone);
						Timestamp TO = TimeUtil.getTime(endTime,timeZone);
						inputValues.put("FROM", FROM.toString());
						inputValues.put("TO", TO.toString());
						inputValues.put("orgId", String.valueOf(orgId));
						inputValues.put("businessHoursCri", "1=1");	
						inputValues.put("businessHours", "all");
					}
				} else if (requestJSON.has("GET_CRITERIA") && requestJSON.getBoolean("GET_CRITERIA")) {
					JSONObject criteriaJSON = new JSONObject();
					if (requestJSON.has("REPORT_CRITERIA")) {
						criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
					}
					responseJSON.put("REPORT_CRITERIA", getInitialOrganizationCriteria(criteriaJSON, loginId));
					JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
					return;
				}
				if (requestJSON.has("GROUP_ID")) {
					if (requestJSON.has("REPORT_LIST")) {
						JSONArray details = new JSONArray();
						JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
						boolean isGroupData = true;
						for (int i = 0; i < reportList.length(); i++) {
							JSONObject report = (JSONObject) reportList.get(i);
							getReport(responseJSON, report, jsonString, new JSONObject(inputValues.toString()), isGroupData, request);	 //Fetches the count of each report in the group
							details.put(report);
						}
						responseJSON.put("RESPONSE_DATA", details);
						
					}
				} else if (requestJSON.has("REPORT_ID")) {
					boolean isGroupData = false;
					if(requestJSON.optBoolean("GET_GRAPH_DATA")) {
						getReportGraph(responseJSON, requestJSON, jsonString, inputValues, isGroupData,request);
					}else {
						getReport(responseJSON, requestJSON, jsonString, inputValues, isGroupData,request);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
	}
	
	/**
	 * It takes the ReportName as input and fetch report details from the {@link GraphDataProvider} and stores it in the {@link JSONObject responseJSON} 
	 * @param responseJSON
	 * @param report
	 * @param jsonString
	 * @param inputValues
	 * @param isGroupData
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private static void getReportGraph(JSONObject responseJSON, JSONObject report, JSONObject jsonString, JSONObject inputValues, boolean isGroupData, HttpServletRequest request) throws Exception {
		String reportName = report.optString("PRODUCT_REPORT_NAME", null);
		JSONObject reportDetails = getReportDetails(reportName);
		if (reportDetails != null) {
			report.put("IS_REPORT_EXISTS", true);
			Long cvId = reportDetails.getLong(CV_ID_COLUNN);
			jsonString.put("cvId", cvId);
			Long reportId = reportDetails.getLong(REPORT_ID_COLUNN);
			jsonString.put("reportId", String.valueOf(reportId));
			inputValues.put("reportId", String.valueOf(reportId));
			// Get the graph details and set the input data to provider class
			Long graphId = reportDetails.has(GRAPH_OPT_ID_COLUNN) ? Long.valueOf(reportDetails.optLong(GRAPH_OPT_ID_COLUNN)) : null;
			if (graphId != null) {
				jsonString.put("graphId", graphId);
			}
			jsonString.put("filterInputs", new JSONObject());
			inputValues.put("taskDependency", ReportCategoryHandler.getTaskDependency(reportId));
			inputValues.put("graphTable", "GraphTable");
			inputValues.put("isEmberAPI","true");
			inputValues.put("isMultipleTable", "false");
			jsonString.put("inputValues", inputValues);
			// Setting all the details to get the Graph Data model
			GraphDataProvider gd = new GraphDataProvider();
			JSONObject dataModel = gd.getDataModel(request, jsonString);
			if (dataModel.has("repData")) {
				JSONArray dataArray = dataModel.getJSONArray("repData");
				try {
					if (dataArray != null) {
						JSONArray responseData = new JSONArray();
						JSONObject reportObject = dataArray.optJSONObject(0);
						if (reportObject != null && reportObject.has("data")) {
							JSONArray responseDataArray = reportObject.optJSONArray("data");
							for (int j = 0; j < responseDataArray.length(); j++) {
								JSONArray receivedData = responseDataArray.optJSONArray(j);
								if(receivedData!=null && receivedData.length()==2) {
									JSONObject responseCount = new JSONObject();
									responseCount.put("FIELD",receivedData.optString(0,""));
									responseCount.put("COUNT",(receivedData.opt(1)));
									responseData.put(responseCount);
									if(!responseJSON.has("DATA_EXISTS")) {
										responseJSON.put("DATA_EXISTS",true);
									}
								}
							}
						}
						responseJSON.put("RESPONSE_DATA",responseData);
					}
				}catch(JSONException jse) {
					jse.printStackTrace();
				}
			}
			responseJSON.put("COLUMN_NAME",dataModel.optString("GRAPH_COLUMN_NAME",null));
		}
	}
	
	/**
	 * It will take the ReportName and fetch the details about the report from the Log360ComplianceReports table and stores it in the {@link JSONObject report}.
	 * It fetches the ReportData and stores the rows and count in the {@link JSONObject responseJSON}
	 * For group data of summary reports it compares the Count of each column with the previous Count and puts the highest Count 
	 * @param responseJSON
	 * @param report
	 * @param jsonString
	 * @param inputValues
	 * @param isGroupData
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused" })
	private static void getReport(JSONObject responseJSON, JSONObject report, JSONObject jsonString, JSONObject inputValues, boolean isGroupData, HttpServletRequest request) throws Exception {
		String reportName = report.optString("PRODUCT_REPORT_NAME", null);
		JSONObject reportDetails = getReportDetails(reportName);
		String searchCriteria = null;
		if (reportDetails != null) {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
			report.put("IS_REPORT_EXISTS", true);
			int responseCount = 0;
			Long cvId = reportDetails.getLong(CV_ID_COLUNN);
			jsonString.put("cvId", cvId);
			Long reportId = reportDetails.getLong(REPORT_ID_COLUNN);
			searchCriteria = reportDetails.optString(SEARCH_CRITERIA, null);
			DataObject dataObject = ReportAPI.getReportDataObject(reportId, true);
			jsonString.put("reportId", reportId);
			inputValues.put("reportId", reportId);
			jsonString.put("inputValues",inputValues);
			try {
				JSONObject reportReqData = jsonString;
				reportReqData.put("isEmberAPI", true);
				ReportParams reportparams = new ReportParams(reportReqData);// creating reportparams with request JSON
				Map<String, Object> reportMap = ReportAPI.getReportDetails(dataObject);
				Boolean isMultipleTable = (Boolean) reportMap.get("IS_MULTIPLE_TABLE");
				inputValues.put("isMultipleTable", isMultipleTable.toString());
				//Adding the default values to inputValues for Reporting Query...
				Map<String, String> defaultInputValues = ReportParamsAPI.getInputParams(dataObject);
				for(Map.Entry<String, String> defaultInputValuesEntry : defaultInputValues.entrySet()) {
					String key = defaultInputValuesEntry.getKey();
					if(!inputValues.has(key)) {
						String value = defaultInputValuesEntry.getValue();
						inputValues.put(key, value);
					}
				}
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
				cvId = reportparams.getCurrentCvId();
				String sortOrder = null;
				String sortColumn = null;
				sortColumn = reportparams.getSortColumn();
				sortOrder = reportparams.getSortOrder();
				List<Map<String,Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId, sortColumn, sortOrder, true, true);
				if(!isGroupData) {
					JSONArray viewFieldsArray = report.optJSONArray("VIEW_FIELDS");
					HashSet<String> viewFieldsSet = new HashSet<>();
					if (viewFieldsArray != null && viewFieldsArray.length() > 0) {
						viewFieldsSet = new HashSet<>();
						for (int i = 0; i < viewFieldsArray.length(); i++) {
							viewFieldsSet.add(viewFieldsArray.optString(i, null));
						}
					}
					String[] viewFieldArray = new String[viewFieldsSet.size()];
					viewFieldArray = viewFieldsSet.toArray(viewFieldArray);
				}
				Map<String, Map<String, String>> filterInputs = reportparams.getFilterInputs();
				JSONObject parameterizedTable = new JSONObject();
				String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject,filterInputs,true,parameterizedTable);
				inputValues.put("parameterizedTable",parameterizedTable.toString());
				reportparams.setFilterCriteria(filterCriteria);
				HashMap<String, Object> resultMap = new HashMap<String,Object>();
				Map<String, String> inputValuesMap = reportparams.getInputValues();
				inputValuesMap.put("loginId",loginId.toString());
				inputValuesMap.put("isEmberAPI", "true");
				inputValuesMap.put("Log360Request","true");
				inputValuesMap.put("selectView", "");
				reportparams.setInputValues(inputValuesMap);
				if(ESDataHandler.getInstance().isESEnabledReport(reportId)) {
					responseCount = ESQueryAPI.getRowsCountEmber(cvId,reportparams);
				}
				else {
					responseCount = ReportAPI.getRowsCount(dataObject, cvId, searchCriteria, inputValuesMap, filterCriteria, columnList);// getting the rows in the report/To check the report has data or not
				}
				if (responseCount != 0) {
					if (isGroupData) {
						if(reportName.endsWith("_SUMMARY")) {
							List<JSONObject> reportsList = new ArrayList<JSONObject>();
							if(ESDataHandler.getInstance().isESEnabledReport(reportId)) {
								resultMap = ReportAPI.getESReportRows(resourceBundle, dataObject, reportId, cvId, searchCriteria, 
										inputValuesMap, filterCriteria, columnList, reportparams.getSortColumn(), reportparams.getSortOrder(),
										reportparams.getFromIndex(), reportparams.getRange(),reportparams);
								reportsList = (List<JSONObject>)resultMap.get("resultList");
								if(resultMap.get("afterKey")!=null)
									responseJSON.put("afterKey", resultMap.get("afterKey"));
							}
							else {
								reportsList = ReportAPI.getReportRowsEmber(resourceBundle, dataObject, reportId, cvId, searchCriteria, 
										inputValuesMap, filterCriteria, columnList, reportparams.getSortColumn(), reportparams.getSortOrder(), 
										reportparams.getFromIndex(), reportparams.getRange());
							}
							if(reportsList!=null && reportsList.size()>0) {
								JSONObject reportRow = reportsList.get(0);
								Iterator keys = reportRow.keys();
								while(keys.hasNext()) {
									String key = (String) keys.next();
									String countString = reportRow.getJSONObject(key).opt("value").toString();
									if(countString.contains(".")) {  //Summary values containing a decimal point are read as Double
										Double count = reportRow.getJSONObject(key).optDouble("value");
										if(report.has("COUNT") && report.getDouble("COUNT") < count) {
											report.put("COUNT",count);
										}else {
											if(!report.has("COUNT")) {
												report.put("COUNT",count);
											}
										}
									} 
									else {
										Long count = reportRow.getJSONObject(key).optLong("value");
										if(report.has("COUNT") && report.getDouble("COUNT") < count) {
											report.put("COUNT",count);
										}else {
											if(!report.has("COUNT")) {
												report.put("COUNT",count);
											}
										}
									}
								}
								if(report.getDouble("COUNT") > 0) {
									responseJSON.put("DATA_EXISTS", true);
								}
							}		
						} 
						else {
							report.put("COUNT", responseCount);
							responseJSON.put("DATA_EXISTS", true);
						}
	                } else {
	                    List<JSONObject> reportsList = new ArrayList<JSONObject>();
	                    JSONArray reportArray = new JSONArray();
	                    if (responseCount > 0) {
	                        if (ESDataHandler.getInstance().isESEnabledReport(reportId)) {
	                            resultMap = ReportAPI.getESReportRows(resourceBundle, dataObject, reportId, cvId, searchCriteria,
	                                    inputValuesMap, filterCriteria, columnList, reportparams.getSortColumn(), reportparams.getSortOrder(),
	                                    reportparams.getFromIndex(), reportparams.getRange(), reportparams);
	                            reportsList = (List<JSONObject>) resultMap.get("resultList");
	                        }
	                        else {
	                        	reportsList = ReportAPI.getReportRowsEmber(resourceBundle, dataObject, reportId, cvId, searchCriteria,
	                        			inputValuesMap, filterCriteria, columnList, reportparams.getSortColumn(), reportparams.getSortOrder(),
	                        			reportparams.getFromIndex(), reportparams.getRange());
	                        }
	                        	responseJSON.put("DATA_EXISTS", true);
								if(reportsList!=null && reportsList.size()>0) {
	                        	if (resultMap.get("afterKey") != null)
	                        		responseJSON.put("afterKey", resultMap.get("afterKey"));
	                    
								for(JSONObject reportJSON : reportsList) {
									JSONObject formattedRow = new JSONObject();
									Iterator keys = reportJSON.keys();
									while(keys.hasNext()) {
										String columnName = (String) keys.next();
										JSONObject columnObject = reportJSON.getJSONObject(columnName);
										String columnData = String.valueOf(columnObject.opt("value"));
										formattedRow.put("ComplianceTableData_"+columnName, columnData);		//Prefix each column name with ComplianceTableData_
									}
									reportArray.put(formattedRow);
								}
							}
						}
						responseJSON.put("COUNT", responseCount);
						responseJSON.put("ROWS", reportArray);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	
	/**
	 * This method fetches the Organization names from the database and creates the response with the organizations as elements and the selected elements of the report criteria
	 * @param criteriaJSON
	 * @param loginId
	 * @return JSONObject - Containing the organization names and the selected elements
	 */
	private static JSONObject getInitialOrganizationCriteria(JSONObject criteriaJSON, Long loginId) {
		JSONObject organizationDetails = null;
		try {
			JSONArray organizationNames = new JSONArray();
			List orgDetails = OrgSettingsUtil.getOrgDetails();
			JSONArray selectedElements = new JSONArray();
			JSONArray selectedElementsFromRequest = new JSONArray();
			if (criteriaJSON.has("SELECTED_ELEMENTS")) {
				selectedElementsFromRequest = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
			}
			List<String> selectedElementsFromRequestList = new ArrayList<>();
			for (int i = 0; i < selectedElementsFromRequest.length(); i++) {
				selectedElementsFromRequestList.add(selectedElementsFromRequest.optString(i, null));
			}
			for (int i = 0; i < orgDetails.size(); i++) {
				Map<String, Object> map = (Map) orgDetails.get(i);
				String orgName = (String) map.get("OrgName");
				if (selectedElementsFromRequestList.contains(orgName)) {
					selectedElements.put(orgName);
				}
				JSONObject orgObject = new JSONObject();
				orgObject.put("ELEMENT_DISPLAY_NAME", orgName);
				orgObject.put("ELEMENT_ID", orgName);
				orgObject.put("ELEMENT_BACKUP_ID", orgName);
				organizationNames.put(orgObject);
			}
			if (organizationNames != null) {
				organizationDetails = new JSONObject();  //Returning the details of the organization as JSON Object
				JSONObject groupObject = new JSONObject();
				groupObject.put("ELEMENTS", organizationNames);
				JSONArray groupArray = new JSONArray();
				groupArray.put(groupObject);
				organizationDetails.put("GROUP_DATA", groupArray);
				if (selectedElements.length() > 0) {
					organizationDetails.put("SELECTED_ELEMENTS", selectedElements);
				}
				organizationDetails.put("CRITERIA_NAME", "exchange");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return organizationDetails;
	}

	/**
	 * Get the details of the report from the Reporting DB and stores it in a {@link JSONObject reportDetails}. In this it will also get the GraphId of the report using {@link #getGraphIdfromCVid(Long)}
	 * @param productReportName - Report Name present in the Log360ComplianceReports table under LOG360_COMPLIANCE_REPORT_NAME
	 * @return JSONObject - Including the details REPORT_ID, CV_ID and GRAPH_OPT_ID of the report
	 */
	private static JSONObject getReportDetails(String productReportName){
		JSONObject reportDetails = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(LOG360_REPORT_MAPPING_TABLE, REPORT_NAME_COLUMN), productReportName, QueryConstants.EQUAL);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(LOG360_REPORT_MAPPING_TABLE, criteria);
			if (dataObject != null && dataObject.containsTable(LOG360_REPORT_MAPPING_TABLE)) {
				Row reportRow = dataObject.getFirstRow(LOG360_REPORT_MAPPING_TABLE);
				reportDetails = new JSONObject();
				Long reportId = (Long) reportRow.get(REPORT_ID_COLUNN);
				Long cvId = null;
				Long graphId = null;
				if (reportId != null) {
					reportDetails.put(REPORT_ID_COLUNN, reportId);
				}
				cvId = ReportAPI.getCvId(reportId);
				reportDetails.put(CV_ID_COLUNN, cvId);
				graphId = getGraphIdfromCVid(cvId);			//graph id 
				if (graphId != null) {
					reportDetails.put(GRAPH_OPT_ID_COLUNN, graphId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportDetails;
	}

	/**
	 * Get the graph id (if any) of the report from the reporting DB  and returns it as a {@link Long} value
	 * @param cvID -  CV_ID of the report for which the graph id needs to be searched
	 * @return Long value of Graph ID of the report. Null will be returned if no graph ID exists for the cvID
	 */
	private static Long getGraphIdfromCVid(Long cvID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("GraphOptions", CV_ID_COLUNN), cvID, QueryConstants.EQUAL);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get("GraphOptions", criteria);
			if ((dataObject != null) && dataObject.containsTable("GraphOptions")) {
				Row row = dataObject.getFirstRow("GraphOptions");
				if (row.get(GRAPH_OPT_ID_COLUNN) != null) {
					return (Long) row.get(GRAPH_OPT_ID_COLUNN);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * It will set the file details to the HTTP ServletResponse header in order to export the file be downloaded
	 * @param file - Object which contains the details of the file to be exported
	 * @param request - Get ServletContext details from that request and set it to ServletResponse object
	 * @param response - Set the Header details in the response object
	 * @param type - Content-Disposition type of the file
	 */
	private static void setResponseHeaders(File file,HttpServletRequest request, HttpServletResponse response, String type) {
		try{
			response.setHeader("Content-Disposition", type +
					";filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
			response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
			ServletContext context = request.getSession().getServletContext();
			String mimeType = context.getMimeType(file.getAbsolutePath());
			LOGGER.info("MIME type from ServletContext : " + mimeType);
			response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
			if (mimeType == null) {
				response.setContentType("application/octet-stream");
			}else {
				response.setContentType(mimeType);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * This method writes the file content to the output stream of the httpResponse object
	 * @param file - The file that needs to be downloaded
	 * @param response - HttpServletResponse object to which the file content should be written. 
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	private static void fillServletresponse(File file, HttpServletResponse response) throws IOException, BaseStatusCode {
		OutputStream outStream = null;
		FileInputStream inStream = null;
		try {
			outStream = response.getOutputStream();
			inStream = SecurityFileUtil.getFileInputStream(file, CommonUtil.getWhiteListedPaths());
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		} finally {
			closeOutputsStream(inStream, outStream);
		}
	}

	/**
	 * Method to close the input stream and output stream of a file in order not to cause any Resource leak.
	 * @param input
	 * @param outPut
	 */
	private static void closeOutputsStream(InputStream input, OutputStream outPut) {
		if (outPut != null) {
			try {
				outPut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the exported files as a ZIP file. It does the following operations in the code
	 * 1.Takes the directory where the exported files of the schedules are stored.
	 * 2.Creates a ZIP File at the same location.
	 * 3.Sends the ZIP File as an attachment
	 * 4.Delete the directory from which ZIP file is created
	 * @param exportId - used in the name of the zip file
	 * @param response - set the response to be downloaded as a zip file
	 * @param requestHandler
	 * @param directory - folder location used to create Zip File and delete directory after sending this response
	 */
	private static void sendFileResponse(Long exportId, HttpServletResponse response,HttpServletRequest requestHandler, String directory) {
		String fileLocation = null;
		if(directory!=null) {
			try {
			String fileName = exportId+"_REPORT_EXPORT";
			fileLocation = System.getProperty("server.dir")+File.separator+"temp"+File.separator;
			ArrayList<File> fileLocations = new ArrayList<File>();
			Backup.createZipFile(directory, fileName, fileLocations,true);
			fileLocation = directory+File.separator+fileName+".zip";
			}catch(Exception ze) {
				LOGGER.log(Level.INFO, "Exception while creating zip : "+ze.getMessage());
				fileLocation = null;
				ze.printStackTrace();
			}
		}
		if (fileLocation != null) {
            File file = new File(fileLocation);
            if (file.exists()) {
                setResponseHeaders(file, requestHandler, response, "attachment");
                response.setContentLength((int) file.length());
                try {
                    fillServletresponse(file, response);
                } catch (IOException | BaseStatusCode exp) {
                    exp.printStackTrace();
                }
                finally {
                    try {
                        FileUtils.deleteDirectory(new File(directory)); //Delete the export directory once it has been sent
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}
	
	/**
	 * Handles the export requests from Log360.
	 * For EXPORT_REPORT it fetches the details of each report in REPORT_LIST using {@link #getReportDetails(String)} and creates a one time schedule for it using
	 * {@link ReportSchedulerCreator}. The schedule ids are stored in {@link #exportStatusMap} under the EXPORT_ID.
	 * For GET_STATUS it checks the status of each schedule of the EXPORT_ID using {@link ReportSchedulerView#checkStatusOfSchedule(Long)} and sends the exported files once none of them is processing.
	 * Location of files : server.dir/temp/Log360Exports/EXPORTID_<EXPORT_ID>
	 * @param request - To get the details of the report from the request, with PRODUCT_REPORT_NAME and orgId
	 * @param response - To set the export status and write the exported files
	 * @param loginId - Owner of the created schedules
	 */
	public static void exportFromReportsForLog360(HttpServletRequest request, HttpServletResponse response, Long loginId) {
		String requestParameter = request.getParameter("request");
		if (requestParameter != null) {
			try {
				JSONObject requestJSON = new JSONObject(requestParameter);
				String exportOperation = requestJSON.optString("EXPORT_OPERATION","EXPORT_REPORT");
				switch(exportOperation) {
					case "GET_STATUS": {
						if(requestJSON.has("EXPORT_ID")) {
							Long exportId = requestJSON.optLong("EXPORT_ID",0l);
							if(exportId!=0) {
								ArrayList<HashMap<String,String>> exportStatusList;
								synchronized (exportStatusMap) {
									exportStatusList = exportStatusMap.get(exportId);
								}
								Boolean isOverallExportCompleted = true;
								ArrayList<File> filesList = null;
								String directory = null;
								/*Checks the status of the schedule of each report in the export.
								 If any schedule is still processing the status NOT_COMPLETED is sent, else the exported files are sent with the status COMPLETED.
	*/					
								for(HashMap<String,String> exportStatus : exportStatusList) {
									Long Schedulerid = Long.parseLong(exportStatus.get("shedule_id"));
									String status = ReportSchedulerView.checkStatusOfSchedule(Schedulerid);
									directory = exportStatus.get("filelocation");
									if(status.equals("PROCESSING")) {
										isOverallExportCompleted = false;
										break;
									}else {
										if(filesList == null) {
											filesList = new ArrayList<File>();
										}
									}
								}
								if(isOverallExportCompleted) {
									response.setHeader("EXPORT_STATUS","COMPLETED");
									synchronized (exportStatusMap) {
										exportStatusMap.remove(exportId);
									}
									sendFileResponse(exportId,response,request,directory);  
								}
								else {
									response.setHeader("EXPORT_STATUS","NOT_COMPLETED");
								}
							}
						}
						break;
					}
					case "EXPORT_REPORT" :
					default:{
				if (requestJSON != null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")) {
					JSONObject dateJSON = new JSONObject();
					if (requestJSON.has("DATE")) {
						dateJSON = requestJSON.optJSONObject("DATE");
					}
					JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
					if (reportArray != null) {
						Long exportId = requestJSON.getLong("EXPORT_ID");
						synchronized (exportStatusMap) {
							exportStatusMap.put(exportId, new ArrayList<HashMap<String,String>>());
						}
						for (int i = 0; i< reportArray.length(); i++) {
							try {
								JSONObject reportJSON = reportArray.getJSONObject(i);
								String organisationName = null;
								if (reportJSON.has("REPORT_CRITERIA")) {
									JSONObject criteriaJSON = reportJSON.getJSONObject("REPORT_CRITERIA");
									if (criteriaJSON.has("SELECTED_ELEMENTS")) {
										JSONArray selectedorganisations = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
										organisationName = selectedorganisations.get(0).toString();
									}
								}
								if (reportJSON != null) {
									String reportName = reportJSON.optString("PRODUCT_REPORT_NAME", null);
									Long orgId = OrgSettingsUtil.getOrganizationID(organisationName);
									reportJSON.put("orgId", orgId);
									reportJSON.put("DATE", dateJSON);
									reportJSON.put("FORMAT",requestJSON.optString("FORMAT", "PDF"));
									if (reportName != null &&  reportName.length()>0 && exportId > 0) {
										JSONObject reportDetails = getReportDetails(reportName);
										Long reportId = reportDetails.getLong(REPORT_ID_COLUNN);
										reportJSON.put("reportId",reportId);
										getExportDetails(request,reportJSON);
										HashMap<String, String> reportexportData = new HashMap<String,String>();
										reportexportData.put("reportId", reportId.toString());
										reportexportData.put("status", "process");
										Hashtable<String, Object> executionTimeInput = new Hashtable();
										ReportSchedulerCreator reportSchedulerCreator = new ReportSchedulerCreator();
										Hashtable<String, Object> reportSchedulerInputs = new Hashtable();
										Hashtable<String, Object> reportSchedulerInputElements = new Hashtable();
										reportSchedulerInputs.put("reportId", reportId);
										reportSchedulerInputs.put("orgId",orgId);
										reportSchedulerInputs.put("scheduleFrequency", "onlyOnce"); 
										reportSchedulerInputs.put("owner", loginId);
										String accountId = null;
										String reportType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
										if(reportType.equalsIgnoreCase("O365")) {
											accountId = reportJSON.optString("O365AccountId",null);
											reportSchedulerInputs.put("O365AccountId", accountId != null ? accountId : requestJSON.optString("O365AccountId",null));
										}
										String storagePath = System.getProperty("server.dir")+ File.separator +"temp"+File.separator+"Log360Exports"+File.separator+"EXPORTID_"+exportId;
										reportexportData.put("filelocation", storagePath);
										reportSchedulerInputs.put("reportType", reportType);
										reportSchedulerInputs.put("storagePath", storagePath);
										reportSchedulerInputs.put("reportFormat", reportJSON.optString("FORMAT",null));
										reportSchedulerInputs.put("emailNotification", false);
										reportSchedulerInputs.put("reportInput","inputPeriodReport");
										reportSchedulerInputElements.put("reportInput","inputPeriodReport");
										JSONObject inputValues = reportJSON.getJSONObject("inputValues");
										Long startDate = dateJSON.getLong("startDate");
										Long endDate = dateJSON.getLong("endDate");
										String startTime = dateFormat.format(startDate);
										String endTime = dateFormat.format(endDate);
										inputValues.put("inputDaysWithTime", "customPeriod");
										inputValues.put("startTime", startTime);
										inputValues.put("endTime", endTime);
										String timeZone = requestJSON.optString("Timezone", CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE"));
										inputValues.put("QUERY_TIME_ZONE",TimeUtil.getOffsetForTimeZone(timeZone));
										inputValues.put("timeZone", timeZone);
										inputValues.put("log360Request",true);
										Timestamp FROM = TimeUtil.getTime(startTime,timeZone);
										Timestamp TO = TimeUtil.getTime(endTime,timeZone);
										inputValues.put("FROM", FROM.toString());
										inputValues.put("TO", TO.toString());			
										inputValues.put("selectView", "");
										if(reportDetails.has(SEARCH_CRITERIA)) {
											inputValues.put("Log360searchCriteria", reportDetails.optString(SEARCH_CRITERIA,null));
										}
										inputValues.put("businessHoursCri", "1=1");	
										inputValues.put("businessHours", "all");
										inputValues.put("trafficDomain", "1=1");
										inputValues.put("filterName_0","Reason");
										JSONArray filterInputs = new JSONArray("[{\"filterName\":\"Administrative Group\",\"filterInputValue\":\"{\\\"0\\\":\\\"\\\"}\",\"relOperator\":\"equals\",\"isInheritChild\":\"\"}]");
										for(int j=0;j<filterInputs.length();j++) {
											JSONObject filter = filterInputs.getJSONObject(j);
											Iterator itr = filter.keys();
											while(itr.hasNext()) {
												String filterKey = (String)itr.next();
												Object filterVal = filter.get(filterKey);
												reportSchedulerInputElements.put((filterKey+"_"+j), (String) filterVal);
											}
										}
										Iterator itr = inputValues.keys();
										while (itr.hasNext()) {
											String key = (String)itr.next();
											Object value = inputValues.get(key);
											if(value!=null && key != null && reportSchedulerInputElements.get(key)==null) {
												reportSchedulerInputElements.put(key, value.toString());
											}
										}
										if(inputValues.has("businessHours")) {
											if(inputValues.get("businessHours")!=null) {
												reportSchedulerInputElements.put("userId",loginId.toString());
											}
										}
										Calendar calendar = Calendar.getInstance();  //The schedule runs 5 seconds after the current time
										executionTimeInput.put("hours", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
								        executionTimeInput.put("seconds", String.valueOf(calendar.get(Calendar.SECOND)+5));
								        executionTimeInput.put("minutes", String.valueOf(calendar.get(Calendar.MINUTE)));
								        executionTimeInput.put("dateOfMonth", String.valueOf(calendar.get(Calendar.DATE)));
								        executionTimeInput.put("monthOfYear", String.valueOf(calendar.get(Calendar.MONTH)+1));
								        executionTimeInput.put("yearOfDecade", String.valueOf(calendar.get(Calendar.YEAR)));
								        executionTimeInput.put("scheduleFrequency",  "onlyOnce");
										String scheduleName = reportName+String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))+String.valueOf(calendar.get(Calendar.MINUTE)+1)+String.valueOf(calendar.get(Calendar.SECOND)+5)+String.valueOf(calendar.get(Calendar.MILLISECOND))+String.valueOf(calendar.get(Calendar.DATE))+String.valueOf(calendar.get(Calendar.MONTH))+String.valueOf(calendar.get(Calendar.YEAR));
								        DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
										List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(filterDataObject, orgId.toString(), accountId, true);
										Long scheduleId = reportSchedulerCreator.createSchedule(orgId , scheduleName , "Log360 request" , executionTimeInput , reportSchedulerInputs , reportSchedulerInputElements, filterList);
										LOGGER.info("Schedule created For log360 : Schedule ID - "+scheduleId);
										reportexportData.put("shedule_id", scheduleId.toString());
										synchronized (exportStatusMap) {
											exportStatusMap.get(exportId).add(reportexportData);
										}
									}
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
					}
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * This method fetches the filter details and input values required for creating the report Scheduler and stores them in the params
	 * @param request -  additional parameters are fetched from it
	 * @param params : Parameters which will use to fetch the required param for the report params
	 * @return JSONObject - contains the details of filters and inputValues
	 */
	public static JSONObject getExportDetails(HttpServletRequest request,JSONObject params) 
	{
		try{
			String accountId = null;
			String reportId = params.optString("reportId", null);
			Long orgId = params.getLong("orgId");
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			if(params.has("accountId")  && !"".equals(params.get("accountId")))
			{
				accountId =  (String) params.get("accountId");
			}
			DataObject filterDataObject = ReportAPI.getFilterDao(new Long(reportId));
			JSONArray filterDetails = FilterUtil.getFilterDetailsEmber(filterDataObject, orgId.toString(),accountId);
			params.put("filterDetails",filterDetails);
			DataObject dataObject = ReportAPI.getReportDataObject(new Long(reportId), true);
			Map<String, String> inputValues = ReportSchedulerUtil.getReportInputValues(new Long(reportId), rb, request, true);
			if(inputValues.containsKey("mailboxFeatures"))
			{
				inputValues.put("mailboxFeatures", "MailboxProperties.ELC_MAILBOX_FLAGS_LITIGATION & 8 != 8");
			}
			Map<String, Object> reportMap = ReportAPI.getReportDetails(dataObject);
			Boolean isMultipleTable = (Boolean) reportMap.get("IS_MULTIPLE_TABLE");
			inputValues.put("isMultipleTable", isMultipleTable.toString());
			JSONObject jsonInputValues = new JSONObject(inputValues);
			params.put("inputValues", jsonInputValues);
		}
		catch(Exception e)
		{
			LOGGER.info("Exception Occured while getting export data Reason : "+e);
		}
		return params;
	}
}
