/*
 * Builds a report export for an HTTP request and streams it back as a file or as a printable HTML
 * page. exportReport reads the request parameters, picks the DataObject and custom view id, and
 * swaps the %TABLE_NAME% placeholder in that view's SQL. It then fills inputDataMap with header
 * values and hands off to either exportOrgSummaryTraf or exportReports. Both of those write into a
 * per-request directory under server.dir/temp, send the result through ReportExporter and then
 * delete the directory. Exceptions are printed rather than thrown, and exportReport returns 1 on
 * every path.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.export.ReportExporter;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

import org.json.JSONObject;

/**
 * All members are static and the class holds no fields, so calls share state only through the
 * request, the response and the maps passed between them.
 */
public class ExportUtil {

	
	/**
	 * Reads the request parameters params (JSON), cvId, reportType, reportList and isForPrintView.
	 * A missing or malformed cvId or orgId throws NumberFormatException, which the catch at the
	 * end prints, so nothing is written to the response.
	 */
	public static int exportReport(HttpServletRequest request, HttpServletResponse response ){
		
		// This bundle uses the default locale and supplies only the collected-time heading; every
		// other label comes from resourceBundle, which uses the request locale.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Map<String,Object> inputDataMap = new HashMap<String,Object>();
		String paramString = request.getParameter("params");
		String viewName = "GROUPING";
		try {

			JSONObject json = new JSONObject(paramString);
			Long catId = -1L;
			Long repConId = -1L;
			String schemaTableName = null;
			String tableName = null;
			long cvId = Long.parseLong(request.getParameter("cvId"));
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams report = new ReportParams(json);
			long reportId = report.getReportId();
			DataObject dataObject = null;
			Long uniqueID;
			// A non-zero id means a grouping view exists for cvId. In that case the export
			// DataObject is tried first and cvId is replaced with its export view id. When the
			// export DataObject reports -1 for Reports, the plain report DataObject is used
			// instead and cvId is kept.
			uniqueID = AuditCVGenerator.getInstance().getGroupingViewRow(cvId, viewName);
			if(uniqueID != 0)	{
				dataObject = ReportAPI.getExportDataObject(reportId);
				if(dataObject.size("Reports") == -1)	{
					dataObject = ReportAPI.getReportDataObject(reportId);
				}
				else	{
					cvId = AuditCVGenerator.getInstance().getExportCvId(uniqueID);
				}
			}	else	{
				dataObject = ReportAPI.getReportDataObject(reportId);
			}
			
			
			// Every AUDReportConfig row is loaded from the cached persistence and then filtered in
			// memory by REPORT_ID.
			final Table audRepConfig = Table.getTable("AUDReportConfig");
			final SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			final DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
			
			Criteria c = new  Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			
			Iterator configItr = configDO.getRows("AUDReportConfig", c);
			// If several rows match, the last one wins; if none match, both ids stay -1 and the
			// table-name substitution below is skipped.
			while(configItr.hasNext()){
				Row configRow = (Row) configItr.next();
				repConId = (Long) configRow.get("REPORT_CONFIG_ID");
				catId = (Long) configRow.get("CATEGORY_ID");
			}
			if(repConId != -1 && catId!= -1){
				final Table table = Table.getTable("AUDCategories");
		        final SelectQuery query = new SelectQueryImpl(table);
		        query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
		        query.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
		        final DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
		        
		        c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),catId, QueryConstants.EQUAL);
		        
		        // Like the config loop, this keeps the SCHEMA_TABLE of the last matching category
		        // row.
		        Iterator audCatItr = audCategoriesDO.getRows("AUDCategories", c);
		        while(audCatItr.hasNext()){
		        	Row audCatRow = (Row) audCatItr.next();
		        	schemaTableName = (String) audCatRow.get("SCHEMA_TABLE");
		        }
		        
		        if(schemaTableName != null ){
		        	// The table name is built by string concatenation, so SCHEMA_TABLE "AUD_X_",
		        	// category 5 and config 12 give "AUD_X_512".
		        	tableName = schemaTableName + catId + repConId;
		        	if(tableName != null){
		        		// The SQLQuery row is looked up by the possibly swapped cvId. Both the
		        		// data SQL and the count SQL get the same table name, so the row counts
		        		// and the rows come from one table.
		        		Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, QueryConstants.EQUAL);
		        		final Row sqlRow = dataObject.getRow("SQLQuery", criteria);
		        		sqlRow.set("SQL_STRING",AuditCVGenerator.replaceValue((String) sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
		        		sqlRow.set("COUNT_SQL_STRING",AuditCVGenerator.replaceValue((String) sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
		        		dataObject.updateRow(sqlRow);
		        	}
		        }
			}
			
			
			
			Map<String,String> inputValues = report.getInputValues();
			Long orgId = Long.parseLong(inputValues.get("orgId"));
			Row reports  = dataObject.getFirstRow("Reports");
			String taskDependency = (String)reports.get("TASK_DEPENDENCY");
			// When no collected time is found, neither collected-time key is put into
			// inputDataMap.
			Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId,taskDependency);
			if(taskCollectedTime != null)	{
				String queryTimeZone = inputValues.get("QUERY_TIME_ZONE");
				// The timestamp is converted only when a zone is given and it is not GMT; when
				// QUERY_TIME_ZONE is missing, the stored value is shown unchanged.
				if(queryTimeZone != null && !queryTimeZone.equalsIgnoreCase("GMT")) {
					taskCollectedTime = taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);		//To Convert Time to User's Time Zone 
				}
				// inputDataMap is read by key, so these two keys must keep their exact spelling,
				// including the differing case of "collected".
				inputDataMap.put("task_collected_time_heading", rb.getString("erp.report.common.export.data_collected_time"));								//No I18N
				inputDataMap.put("task_Collected_time_value", (TimeUtil.formatTimeStamp((TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat()), taskCollectedTime)).toString());	//No I18N
			}
			String reportType = request.getParameter("reportType");
			// A client may send the literal text "null"; it is treated as no report type.
			if("null".equals(reportType)) reportType = "";
			String basepath = request.getSession().getServletContext().getRealPath("/");
			inputDataMap.put("logoImagePath",basepath+"images"+File.separator+"export_logo.jpg");
			// TITLE holds a resource key that is resolved in the request locale, and a missing key
			// throws into the outer catch. Spaces become underscores for the file name, so "Logon
			// Activity" becomes "Logon_Activity".
			String reportTitle = resourceBundle.getString((String)dataObject.getFirstRow("Reports").get("TITLE"));
			inputDataMap.put("report_title",reportTitle);
			String reportFileName = reportTitle.replace(" ", "_");
			request.setAttribute("reportFileName", reportFileName);
			String tZone = inputValues.get("timeZone");
			
			String reportCategoryType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			String orgText = "";
			String orgName= "";
			// O365 reports label the header with the account USER_NAME looked up by accountId; all
			// other categories use the OrgName looked up by orgId.
			if(reportCategoryType.equalsIgnoreCase("O365")){
				orgText = resourceBundle.getString("erp.report.0365.reportscheduling.text_officeaccount");
				orgName = (String)O365AccountUtil.getAccountDetails(Long.parseLong(inputValues.get("accountId"))).get("USER_NAME");
			} else {
				orgText = resourceBundle.getString("erp.report.common.input_element_for_export_text_organization");
				orgName = (String)OrgSettingsUtil.getOrganizationDetails(Long.parseLong(inputValues.get("orgId"))).get("OrgName");  	
			}
			
			inputDataMap.put("organization_text",orgText );
			inputDataMap.put("organization", orgName);
			
			// sdf formats range ends with their time; sdf1 formats a single day.
			SimpleDateFormat sdf =  new SimpleDateFormat("MMM dd,yyyy hh:mm a");
			SimpleDateFormat sdf1 =  new SimpleDateFormat("MMM dd,yyyy");
			String period =null;
			if(inputValues.get("TO")!=null)
	    	{
				String timeZone = inputValues.get("timeZone");
				int offset =0;
				// For "Local", the JVM zone offset plus its DST offset, in milliseconds, is added
				// to both ends. For example, a zone at UTC+5:30 with no DST adds 19,800,000 ms.
				if(timeZone.equals("Local")){
					Calendar cal = Calendar.getInstance();
					offset = cal.get(Calendar.ZONE_OFFSET)  + cal.get(Calendar.DST_OFFSET) ;
				}
				String inputDays =  inputValues.get("inputDays");
		   	 	// Timestamp.valueOf requires the yyyy-mm-dd hh:mm:ss[.f] form and throws
		   	 	// IllegalArgumentException otherwise, which ends in the outer catch.
		   	 	Timestamp timeFrom = Timestamp.valueOf((String)inputValues.get("FROM"));
		   	 	Timestamp timeTo = Timestamp.valueOf((String)inputValues.get("TO"));
		   	 	Date FROM = new Date(timeFrom.getTime()+offset);
		   	 	Date TO = new Date(timeTo.getTime()+offset);
		   	 	// Ranges other than today and yesterday print both ends followed by a zone name,
		   	 	// and "local" is replaced by CommonUtil.getTimeZone(). For today and yesterday
		   	 	// only the FROM day is printed.
		   	 	if(!inputDays.equals("today") && !inputDays.equals("yesterday")){
		   	 	period = resourceBundle.getString("erp.common.text_from")+ "  "+sdf.format(FROM)+"  "+resourceBundle.getString("erp.common.text_to")+"  "+sdf.format(TO);
		   	 	if(tZone.equalsIgnoreCase("local")){
		   	 		tZone = CommonUtil.getTimeZone();
		   	 	}
		   	 	period += " "+tZone;
		   	 	}else{
		   	 		period = sdf1.format(FROM);
		   	 	}
	    	}
	    	else if((String)inputValues.get("inputDate")!=null && !inputValues.get("inputDate").equalsIgnoreCase(""))
	    	{
	    	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd"); 
	    	Date date = dateFormat.parse(inputValues.get("inputDate"));
	    	period = sdf1.format(date);
	    	}
	    	// When neither branch set a period, both period keys are left out of inputDataMap.
	    	if(period != null)
	    	{
		    	inputDataMap.put("time_period_text",resourceBundle.getString("erp.report.common.input_element_for_export_text_period"));
		    	inputDataMap.put("time_Period", period);
	    	}
			
			String reportList = request.getParameter("reportList");
			
			String reportName = (String)dataObject.getFirstRow("Reports").get("REPORT_NAME");
			
			
			String printableView =  request.getParameter("isForPrintView");
			Boolean isForPrintableView = false;
			if(printableView !=null && printableView.equalsIgnoreCase("true"))
			{
				isForPrintableView = true;
			}
			// A missing reportList parameter throws NullPointerException here and ends in the
			// catch. The organization traffic summary has its own export path and returns before
			// the general one.
			if( reportList.equals("false") && reportName.equalsIgnoreCase("Organization Traffic Summary")){
				exportOrgSummaryTraf(request, response, resourceBundle, inputDataMap, inputValues,isForPrintableView);
				return 1;
			}
			// The printable view takes priority whatever reportList says. Otherwise only
			// reportList "true" exports; any other value writes nothing to the response.
			if(isForPrintableView)	{
				exportReports(resourceBundle, reportType, dataObject, cvId, inputValues, inputDataMap, request, response, reportFileName, report, isForPrintableView);
			}
			else if(reportList.equals("true")){
				
				exportReports(resourceBundle, reportType, dataObject, cvId, inputValues, inputDataMap, request, response, reportFileName, report, false);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return 1;	
	}
	
	/**
	 * Counts the rows the export would produce, either in memory or through the count query with
	 * the same search and filter criteria, and answers with JSON. The status is true only above
	 * 50000 rows: 50000 gives false and 50001 gives true.
	 */
	private static void checkForHTMLExport(DataObject dataObject,Long cvId, Map<String,String> inputValues, HttpServletRequest request, HttpServletResponse response, ReportParams report){
		try{
			String searchCriteria = report.getSearchCriteria();
			Map<String, Map<String,String>> filterInputs = report.getFilterInputs();
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
			report.setFilterCriteria(filterCriteria);		
			Integer count = 0;
			if(report.getInMemory()){
				HashMap result = InMemoryUtil.getResultValues(dataObject, cvId, report);
				count = Integer.parseInt(result.get("reportsCount").toString()); 
			}else{
				List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
				count = ReportAPI.getRowsCount(dataObject, cvId, searchCriteria, inputValues, filterCriteria,columnList);    
			}
			Boolean status = count > 50000 ? true : false; 
			JSONObject json = new JSONObject();
			json.put("status", status);
			response.setContentType("application/json");   //No I18N
			PrintWriter writer = response.getWriter(); 
			writer.print(json.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Resolves the filters, views, graphs and sort settings once, then either renders a printable
	 * view straight into the response or writes export files into a temp directory and streams
	 * them. It expects the system property server.dir to be set.
	 */
	private static void exportReports(ResourceBundle resourceBundle, String reportType, DataObject dataObject,Long cvId, Map<String,String> inputValues, Map<String,Object> inputDataMap ,HttpServletRequest request,HttpServletResponse response, String reportFileName, ReportParams report, Boolean isPrintableView){
		try {
			Map<String, Map<String,String>> filterInputs = report.getFilterInputs();
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
			report.setFilterCriteria(filterCriteria);
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, inputValues);
			// Maps each view id to its graph ids; the file branch later reads the entry for cvId,
			// which is null when that view has no entry.
			Map<Long, List<Long>> cvGraphIdMap = ReportChartUtil.getInstance().getGraphIdList(dataObject, cvList);
			report.getReportId();
			List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(dataObject, inputValues.get("orgId"), null, true);
			//Retrieving search queries
			String searchCriteria = report.getSearchCriteria();
			HashMap<String, String> searchCriteriaInMemory = report.getSearchCriteriaInMemory();
			report.setSearchCriteriaInMemory(searchCriteriaInMemory);
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", report.getSortColumn());
			addionalSQLPropsMap.put("sortOrder", report.getSortOrder());
			
			
			// The directory name is reportFileName followed by the millisecond clock, so two
			// exports of the same report get separate directories unless they start in the same
			// millisecond.
			String directoryName = reportFileName + System.currentTimeMillis();
			String tempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator;
			try {
				String filePath =null;
				String storagePath = tempDir + directoryName;
				inputDataMap.put("isPrintableView", isPrintableView); //No I18N
				
				// The printable branch builds one JasperPrint in memory and writes HTML to the
				// response; it does not use storagePath.
				if(isPrintableView){
					JasperPrint print = ExportContent.export(resourceBundle, filterCriteria, searchCriteria, inputValues, cvId, dataObject, inputDataMap, addionalSQLPropsMap, cvGraphIdMap, filterInputs, filterList, reportType, report, false);
					exportPrintableView(request, response, print, reportType, reportFileName);
				}else{
					// The requested type becomes part of a file name, so a reportType that
					// resolves outside storagePath is rejected before any file is written.
					if(!isInsideFolder(storagePath, reportFileName + "." + reportType)){
						throw new IllegalArgumentException("Invalid report type");	//No I18N
					}
					// Exactly one of three strategies produces the file: rows held in memory, a
					// view with subreports, or a direct result set. Each returns the path of the
					// written file.
					if(ExportContent.checkInMemory(dataObject, cvId)){
						List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
						List<List<Object>> reportRowsList = ExportContent.getReportRows(cvId, dataObject, report, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList, resourceBundle);
						List<Long> graphIdList = cvGraphIdMap.get(cvId);
						ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
						ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
						ExportContent.getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
						filePath =ExportContent.splitAndExport(reportRowsList, columnList, graphIdList, storagePath, cvId, resourceBundle, inputDataMap, reportType, reportFileName, 50000,false);
					} else if(JRDesignUtil.containsSubReports(cvId))	{
						filePath =ExportContent.exportForSubReport(storagePath, cvId, dataObject, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000,false);
					} else {
						filePath =ExportContent.exportFromResultSet(storagePath, cvId, dataObject, report, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000,false);
						
					}
					    
					// An HTML export can produce several files, so the whole storage directory is
					// zipped and the zip is sent. The other types send filePath, and nothing is
					// sent when it is null.
					if(reportType.equalsIgnoreCase("html")){
						ZipUtil.addToZip(0L, storagePath, reportFileName);
						ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + ".zip", response, reportFileName + ".zip", reportType);
						}else{
							if(filePath != null)
								ReportExporter.getInstance().exportReport(filePath, response, reportFileName + "."+reportType, reportType);
						}
						
						// The temp directory is removed only after the response is written. An
						// exception above removes it in the catch below.
						FileUtil.deleteDirectory(tempDir, directoryName);
					}
				} catch(Exception e){
					e.printStackTrace();
					FileUtil.deleteDirectory(tempDir, directoryName);
					// Once any bytes have been committed, the status can no longer change, so a
					// 500 is sent only before that point.
					if(!response.isCommitted()){
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
							
				}
		}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	
	
	
	/**
	 * Renders the organization traffic summary as a JasperPrint. For file exports the print is
	 * saved as a .jrprint file, converted by ReportSchedulerExporter into storagePath and
	 * streamed. The finally block removes both the .jrprint file and storagePath on every path.
	 */
	private static void exportOrgSummaryTraf(HttpServletRequest request,HttpServletResponse response, ResourceBundle resourceBundle,Map<String,Object> inputDataMap, Map<String,String> inputValues,Boolean isForPrintableView) {
			String storagePath = null;
			String tempJRReportFileName = null;
			try {
			
				String reportType = "";
				String filePath = null;
				reportType = request.getParameter("reportType");
				if("null".equals(reportType))
					reportType = "";
				// report_title must already be in inputDataMap, as exportReport puts it there
				// before calling this method.
				String reportFileName = inputDataMap.get("report_title").toString();
				reportFileName = reportFileName.replace(" ", "_");
				storagePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + reportFileName + System.currentTimeMillis();
				FileUtil.makeDirectory(storagePath);
				String jasperTempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator +  "jaspertemp";
			    FileUtil.makeDirectory(jasperTempDir);
			    // A uniquely created temp file name separates concurrent .jrprint files.
			    tempJRReportFileName = File.createTempFile("ExportReport_", ".jrprint", new File(jasperTempDir)).getPath();
				inputDataMap.put("isPrintableView", isForPrintableView);
				JasperPrint print = ExportContent.orgTrafficPrint(resourceBundle, reportType, inputDataMap, inputValues);
				if(isForPrintableView){
					exportPrintableView(request, response, print, reportType, reportFileName);
				}else{
						if(!isInsideFolder(storagePath, reportFileName + "." + reportType)){
							throw new IllegalArgumentException("Invalid report type");	//No I18N
						}
						// The print is saved first because the scheduler exporters read it from
						// the file path held in jrReportList.
						JRSaver.saveObject(print, tempJRReportFileName);
						JRArrayList jrReportList = new JRArrayList();
						jrReportList.add(tempJRReportFileName);
						// The type is matched by case-insensitive substring in the order pdf, xls,
						// csv, html, so "xlsx" takes the xls branch. A type matching none of these
						// writes no file before the send below.
						if(reportType.toLowerCase().indexOf("pdf") != -1)	{
							// Resetting clears any buffered body and headers before the PDF is
							// produced.
							response.reset();
							ReportSchedulerExporter.getInstance().exportAsPdf(jrReportList, (reportFileName+"."+reportType), storagePath);
						}
						else if(reportType.toLowerCase().indexOf("xls") != -1)	{
							ReportSchedulerExporter.getInstance().exportAsXls(jrReportList, (reportFileName+"."+reportType), storagePath);
						}
						else if(reportType.toLowerCase().indexOf("csv") != -1)	{
							ReportSchedulerExporter.getInstance().exportAsCsv(jrReportList, (reportFileName+"."+reportType), storagePath);
						}
						else if(reportType.toLowerCase().indexOf("html") !=-1){
							// The page height is changed on the in-memory print, so the file is
							// saved again for the HTML exporter to read the new height.
							print.setPageHeight(869);
							JRSaver.saveObject(print, tempJRReportFileName);
							ReportSchedulerExporter.getInstance().exportAsHtml(jrReportList, (reportFileName+"."+reportType), storagePath);
						}
						
						jrReportList.deleteJRFiles();
						// HTML output is zipped from the whole storage directory; other types are
						// sent by their expected file name in storagePath.
						if(reportType.equalsIgnoreCase("html")){
							ZipUtil.addToZip(-1L, storagePath, reportFileName);
							ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + ".zip", response, reportFileName + ".zip", reportType);
							}else{
								ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName+"."+reportType, response, reportFileName + "."+reportType, reportType);
							}
							FileUtil.deleteDirectory(storagePath,"");
					
				}
			request.setAttribute("reportFileName", reportFileName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Deleting a file already removed by deleteJRFiles just returns false. This
				// cleanup also runs when an exception skipped the deletions above.
				try {
					if(tempJRReportFileName != null){
						new File(tempJRReportFileName).delete();
					}
					if(storagePath != null){
						FileUtil.deleteDirectory(storagePath,"");
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	
	
	/**
	 * Resolves both paths canonically, so ".." segments and links are followed before comparing.
	 * For example, base /s/temp/R1 with "R.pdf" gives /s/temp/R1/R.pdf, which starts with
	 * "/s/temp/R1/" and returns true. A name that climbs to /s/temp/x returns false.
	 */
	private static boolean isInsideFolder(String baseDir, String fileName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	/**
	 * Sets the page height on the print, then writes it as HTML straight into the response,
	 * passing along the request's session.
	 */
	public static void exportPrintableView(HttpServletRequest request, HttpServletResponse response, JasperPrint print, String reportType, String reportFileName) throws Exception{
			print.setPageHeight(869);
			ReportExporter.getInstance().exportAsHtml(print, reportFileName, response, request.getSession());
	}
	
	
}
