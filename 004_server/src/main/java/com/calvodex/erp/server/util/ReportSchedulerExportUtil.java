/*
 * Exports a scheduled report into a storage folder and records how each run ended in the
 * ReportAuditMapping table. Each public method builds the output in one of several ways: Jasper
 * print files handed to ReportSchedulerExporter, an XLS workbook, or ExportContent's
 * Elasticsearch, in-memory, result-set or sub-report routines. It may then zip the output and
 * settles the final file name. Each public method catches any exception and turns it into a
 * Failure status with a message. Both methods always finish by calling updateReportFolderDetails.
 * That method rewrites the path through getURL and then updates or inserts the audit row for the
 * audit and report IDs.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.export.ReportJRDataSource;
import com.calvodex.erp.server.export.XlsExporter;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.mail.SendFailedException;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

import org.json.JSONObject;

/**
 * <p> Utility class for exporting scheduled reports and recording the result of each run.
 **/
public class ReportSchedulerExportUtil {
	/**
	 * Fetched once when the class loads; exportReport asks it whether the report is served from
	 * Elasticsearch, which picks the export route.
	 */
	private static final ESDataHandler ES_DATA_HANDLER = ESDataHandler.getInstance();
	/**
	 * <p>Method used for Organization Traffic Report.
	 * 
	 * @param resourceBundle
	 * @param inputDataMap
	 * @param inputValues
	 * @param reportType
	 * @param storagePath
	 * @param reportFileName
	 * @param auditID
	 * @param reportId
	 * @throws Exception
	 */
	
	public static void exportOrgSummaryTraf(ResourceBundle resourceBundle,Map<String, Object> inputDataMap,Map<String,String> inputValues,String reportType,String storagePath, String reportFileName, Long auditID, Long reportId) throws Exception {
	
		// Status starts as Success and is overwritten only by the catch blocks below. The specific
		// catches store the raw message key, while the generic catch stores the text resolved from
		// the bundle.
		ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();		
		String message=rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
	    String scheduleStatus = "Success";
		try {
			
			// The storage folder must exist before either branch writes into it.
			FileUtil.makeDirectory(storagePath);
			// Only xls and xlsx use the XlsExporter branch; every other type, such as pdf, csv or
			// html, is rendered through a Jasper print.
			if(!reportType.equals("xls") && !reportType.equals("xlsx"))
			{
				String productHome= System.getProperty("server.dir") ;
				String jasperTempDir=productHome+File.separator+"temp"+File.separator+"jaspertemp";
				FileUtil.makeDirectory(jasperTempDir);
				
				JasperPrint orgTrafficPrint=ExportContent.orgTrafficPrint(resourceBundle, reportType, inputDataMap,inputValues);
				if(reportType.equals("html")){
					// HTML output gets a fixed page height of 869 before it is saved.
					orgTrafficPrint.setPageHeight(869);
				}
				// The print is saved to a uniquely named .jrprint temp file, because the exporter
				// takes a list of file names rather than print objects.
				String tempJRReportFileName=File.createTempFile("ExportReport_", ".jrprint", new File(jasperTempDir)).getAbsolutePath();
				JRSaver.saveObject(orgTrafficPrint, tempJRReportFileName);
				
				JRArrayList jrReportList=new JRArrayList();
				jrReportList.add(tempJRReportFileName);
				
				try {
			    ReportSchedulerExporter.getInstance().export(jrReportList,reportFileName, reportType,storagePath);
				} finally {
					jrReportList.deleteJRFiles();
				}
			
				String filePath=storagePath;
				// For html, filePath stays the folder itself, whose contents are swept after
				// zipping; other types point at the single file storagePath/name.type.
				if(!reportType.equalsIgnoreCase("html")) {
					filePath=filePath+File.separator+reportFileName+"."+reportType;
				}
				String contentType=reportType.toLowerCase();
				String exportPassword="";
				if(inputValues.get("ExportPassword")!=null) {
					exportPassword = inputValues.get("ExportPassword");
				}
				
				if(filePath != null) {					
					contentType = reportType;					
					if(inputValues.get("ExportPassword")!=null) {
						exportPassword = inputValues.get("ExportPassword");
					}
					// Zips when a password is set, or for html runs whose inputs lack
					// isSingleSchedule. Example: html with no password and no isSingleSchedule key
					// gives a plain zip; pdf with password "p" gives a protected zip that also
					// receives the type.
					if(!exportPassword.equalsIgnoreCase("") || (!inputValues.containsKey("isSingleSchedule") && (reportType.equalsIgnoreCase("html")))) {
						if(exportPassword.equalsIgnoreCase("")) {
							ZipUtil.addToZip(0l,storagePath,reportFileName);
						}
						else {
							ZipUtil.addToZip(0l,storagePath,reportFileName,reportType,exportPassword);
						}
						File jrFile=new File(filePath);
						// For html, every subdirectory and every file not ending in .zip is
						// removed, so only the archive stays in the folder. For other types, the
						// single exported file is deleted once it is inside the zip.
						if(contentType.indexOf("html")!=-1){
							File[] tempFiles=jrFile.listFiles();
							for(File tempFile:tempFiles){
								if (tempFile.isDirectory()) {
									FileUtil.deleteDirectory(tempFile.getAbsolutePath());											
								
								}
								//removing everything except the zip file
								else if(tempFile.getName().lastIndexOf(".zip")!=tempFile.getName().length()-4){
									tempFile.delete();
								}
							}
						}							
						else{
							if(jrFile.exists()){
								jrFile.delete();
							}
						}
					}
				}
							
				// Sets the name stored in the audit row: name.type when there is no password and
				// the type is not html, otherwise name.zip. Example: "Traffic" as pdf without a
				// password gives Traffic.pdf; as html it gives Traffic.zip.
				if(exportPassword.equals("") && contentType.indexOf("html") == -1) {
					reportFileName = reportFileName+"."+reportType;	
				}
				else {
					reportFileName = reportFileName+".zip";
				}

					 		
			}
			else
			{
			// Fills inputDataMap with the traffic data that the workbook export below reads.
			ExportContent.setOrgTraffic(resourceBundle,inputDataMap,inputValues);
			String path = storagePath+File.separator+reportFileName+"."+reportType;
			
			
			XlsExporter xlsExporter=new XlsExporter(8, resourceBundle);
			// The title rows are written first, and the row count they return is passed to
			// orgTrafficExport with the traffic rows.
			int rowcount = xlsExporter.exportReportTitle(inputDataMap, path);
			xlsExporter.orgTrafficExport(inputDataMap,rowcount);
			// The workbook is closed only after all rows are written.
			xlsExporter.closeWorkbook();
			}
			  
			
				
		  } catch (FileNotFoundException ex) {			
				// Each catch sets Failure and a message key chosen by exception type.
				// IndexOutOfBoundsException and IllegalArgumentException both map to the no-data
				// message.
				scheduleStatus = "Failure";	
				message="erp.admin.reportScheduling.file_not_found";			
				EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		   }catch (NullPointerException ex) {
			  	scheduleStatus = "Failure";	
		    	message="erp.admin.reportScheduling.schedule_run_failed";
                EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message+" : "+ex);
		  } catch (IndexOutOfBoundsException ex) {
			  	scheduleStatus = "Failure";	
			  	message="erp.admin.reportScheduling.schedule_run_no_data_available";							
				EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
          } catch (SendFailedException ex) {
        	    scheduleStatus = "Failure";	
        	    message="erp.admin.reportScheduling.schedule_run_mail_sending_failed";							
				EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
          }catch (IllegalArgumentException ex) {
        	    scheduleStatus = "Failure";	
          	    message="erp.admin.reportScheduling.schedule_run_no_data_available";							
  				EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
          }catch(Exception ex) {
        	    scheduleStatus = "Failure";	
        	    message = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
				
				EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message+" : "+ex);
		  } 
		// Runs after success and after any caught failure, so every run leaves an audit entry. The
		// name carries an extension only if the non-XLS branch reached its naming step.
		updateReportFolderDetails(storagePath+File.separator+reportFileName, message, auditID, reportId, scheduleStatus);
	}
	
	
/**
 * <p> This method is used for generating reports according to the report type for the given custom view
 * <p> and records the result of the run in the report audit mapping.
 * @param resourceBundle 
 * @param dataObject
 * @param cvList
 * @param inputDataMap
 * @param inputValues
 * @param reportType 
 * @param filterInputs
 * @param filterList
 * @param storagePath
 * @param reportFileName
 * @param auditID
 * @param reportId
 * @throws Exception
 */
public static void exportReport(ResourceBundle resourceBundle,DataObject dataObject,List<Map<String,Object>> cvList,
		Map<String,Object> inputDataMap,Map<String,String> inputValues, String reportType, Map<String,Map<String,String>> filterInputs, List<Map<String,Object>> filterList, String storagePath, String reportFileName, Long auditID, Long reportId) throws Exception {
	
	ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();		
	String message=rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
    String scheduleStatus = "Success";			
	String exportPassword = "";			
	String filePath = null;
	String contentType = "";
	exportPassword = exportPassword!=null? exportPassword:"";
	// Computed from the initial empty value; the ExportPassword input is read only later, at the
	// zip step after the export.
	boolean isPasswordAvailable = !"".equals(exportPassword);
	
	try {
		
		JSONObject parameterizedTable = new JSONObject();
		// Builds the filter criteria string from filterInputs. The JSON the call fills in is
		// passed on to the export routines through inputValues as text.
		String filterCriteria=FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, false, parameterizedTable);
		inputValues.put("parameterizedTable", parameterizedTable.toString());
		Map<Long,List<Long>> cvGraphIdMap=new HashMap<Long,List<Long>>();
		
			// Only the first custom view in cvList is exported. An empty list throws
			// IndexOutOfBoundsException, which the catch reports as no data.
			Map<String,Object> cvMap = cvList.get(0);
			Long cvId = Long.parseLong(cvMap.get("cvID").toString());	
			// export false tells splitAndExport not to finish the output yet, because more batches
			// follow. isOneTimeExport false marks a run that needs several fetches.
			boolean export = true;
			boolean isOneTimeExport = true;
			boolean isSingleExport = true;
			List<Map<String,Object>> columnList = null;	
			
			// The view's TableViewConfig row supplies the sort column and order for both the SQL
			// properties and ReportParams. A missing row ends in a NullPointerException, reported
			// as a failed run.
			Row tableViewConfig=dataObject.getRow("TableViewConfig", new Criteria(Column.getColumn("TableViewConfig","CV_ID"),cvId,QueryConstants.EQUAL));
			
			Map<String,Object> addionalSQLPropsMap = new HashMap<String,Object>();
			addionalSQLPropsMap.put("sortColumn", (String)tableViewConfig.get("SORTCOLUMN"));
			addionalSQLPropsMap.put("sortOrder", (String)tableViewConfig.get("SORTORDER"));
			
			
			ReportParams reportObj = new ReportParams();
			reportObj.setReportId(reportId);
			reportObj.setFilterCriteria(filterCriteria);
			reportObj.setSearchCriteria(null);
			reportObj.setSearchCriteriaInMemory(null);
			reportObj.setInputValues(inputValues);
			reportObj.setSortColumn((String)tableViewConfig.get("SORTCOLUMN"));
			reportObj.setSortOrder((String)tableViewConfig.get("SORTORDER"));
			reportObj.setRange(-1);
			reportObj.setOrgId(Long.parseLong(inputValues.get("orgId")));
			reportObj.setFromIndex(-1);
			reportObj.setForSchedule(true);
					
			// When the params report -1 as the session number, a random one is generated; either
			// way the graph table name becomes GraphTable plus that number, e.g. 4711 gives
			// GraphTable4711.
			if(Long.valueOf(-1).equals(reportObj.getSessionRandomNumber())){
				reportObj.setsessionRandonNumber();
				String sessionId = Long.toString(reportObj.getSessionRandomNumber());
				reportObj.getInputValues().put("graphTable","GraphTable" +sessionId);					
			}
			else{
				reportObj.getInputValues().put("graphTable","GraphTable" +Long.toString(reportObj.getSessionRandomNumber()));
			}
			
			// Picks one of three routes: the Elasticsearch export, in-memory batch export, or the
			// result-set or sub-report export below.
			if(ES_DATA_HANDLER.isESEnabledReport(reportObj.getReportId())) {
				filePath = ExportContent.esExport(resourceBundle,dataObject, reportObj,reportId, cvId, inputValues, filterCriteria, inputDataMap, reportType, addionalSQLPropsMap, cvGraphIdMap,storagePath, reportFileName);
			}
			else {
				if(ExportContent.checkInMemory(dataObject, cvId)) {
					// Integer arithmetic gives 100000 rows per fetch and 50000 rows per Jasper
					// print file.
					long splitCount = 1000001/10;
					int jsprSplitLimit = 500000/10;
					int count = 0,jasperSplitCount;
					
					columnList=CustomViewAPI.getColumnList(dataObject, cvId);
					
					reportObj.setExportRange(splitCount);
					reportObj.setInMemory(true);
					HashMap resultValues=ExportContent.getReportRows(cvId, dataObject, reportObj, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList);
					List<List<Object>> reportRowsList=(List<List<Object>>)resultValues.get("reportsList");
					long repRowCount=(long) resultValues.get("reportsCount");
					
					// Example: a reportsCount of 250000 exceeds 100000, so both flags turn false
					// and further fetches follow.
					if(repRowCount > splitCount) {
						export = false;
						isOneTimeExport = false;
					}
					
					JRArrayList tempJRReportList=new JRArrayList();
					
					List<Long> graphIdList=cvGraphIdMap.get(cvId);
					ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
					ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
					ExportContent.getInputDataMap(resourceBundle,dataObject, inputDataMap, inputValues);

					// An empty first batch raises IllegalArgumentException, which the catch
					// reports as no data.
					if(reportRowsList.size()<1)
						throw new IllegalArgumentException();
					// Any type containing "xls" gets the total row count, the query objects and
					// the criteria through inputDataMap for the exporter.
					if(reportType.toLowerCase().indexOf("xls") != -1) {
						inputDataMap.put("repRowCount",repRowCount);
						inputDataMap.put("dataObject", dataObject);
						inputDataMap.put("report", reportObj);
						inputDataMap.put("inputValues", inputValues);
						inputDataMap.put("filterCriteria", filterCriteria);
						inputDataMap.put("addionalSQLPropsMap", addionalSQLPropsMap);							
					}
					filePath=ExportContent.splitAndExport(reportRowsList, columnList, graphIdList, storagePath, cvId, resourceBundle, inputDataMap, reportType, reportFileName, jsprSplitLimit, isPasswordAvailable, isSingleExport, export, isOneTimeExport, tempJRReportList);
					
					if (!export) {
						long expFromIndex = 0l;
						// Number of further fetches, e.g. 250000 / 100000 = 2, starting at indexes
						// 100000 and 200000.
						count = (int) (repRowCount/splitCount);
							// For graph views, html or xls, the first batch is also written as
							// Jasper print files of at most jsprSplitLimit rows. The count is a
							// ceiling: 120000 rows give 2 full files plus 1 for the remainder, so
							// 3.
							if(graphIdList != null && graphIdList.size()>0 || reportType.equalsIgnoreCase("html") || reportType.equalsIgnoreCase("xls"))
							{
								// fill the rows into jasper print files in pages of jsprSplitLimit rows
								jasperSplitCount = reportRowsList.size()/jsprSplitLimit;									
								
								if(reportRowsList.size()%jsprSplitLimit!=0){
									jasperSplitCount++;
								}								
								int splitIndex=0;
								int printCount=0;								
								// Falls back to the server.home property when product.home is not
								// set.
								String productHome = System.getProperty("product.home");
								if(productHome == null){
									productHome = System.getProperty("server.home");//No I18N
								}											
								String jasperTempDir = productHome + File.separator + "temp" + File.separator + "jaspertemp";
								FileUtil.makeDirectory(storagePath);
								FileUtil.makeDirectory(jasperTempDir);						
								// A random integer in the prefix keeps this batch's print files
								// apart from other files in the shared jasper temp folder.
								String tmpJRReportFilePrefix = jasperTempDir + File.separator + "ExportReport_" + RandomNumberGenerator.GetRandomInteger() + "_";	//No I18N
								String tempFileName;
								while(splitIndex < jasperSplitCount){
									// The ++splitIndex inside subList both advances the loop and
									// sets the slice end, and Math.min caps the last slice. With
									// 120000 rows the slices are 0-50000, 50000-100000 and
									// 100000-120000.
									ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsList.subList(splitIndex * jsprSplitLimit,Math.min(reportRowsList.size(), (++splitIndex * jsprSplitLimit))));
									printCount++;
									tempFileName=ExportContent.writeExternalDataToJasperPrintFile(printCount, tmpJRReportFilePrefix,dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
									tempJRReportList.add(tempFileName);
								}								
							}
							// The last iteration switches export to true so that the final
							// splitAndExport call completes the output. With count 2, the first
							// pass keeps export false and the second sets it true.
							while (count > 0) {
								if (--count == 0) {
									export = true;
								}
								// Each fetch starts splitCount rows after the previous one.
								expFromIndex += splitCount;
								reportObj.setExpFromIndex(expFromIndex);
								HashMap resultValuesNew=ExportContent.getReportRows(cvId, dataObject, reportObj, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList);
								List<List<Object>> reportRowsListNew=(List<List<Object>>)resultValuesNew.get("reportsList");
								if(graphIdList != null && graphIdList.size()>0 || reportType.equalsIgnoreCase("html") || reportType.equalsIgnoreCase("xls"))
								{
									// fill the rows into jasper print files in pages of jsprSplitLimit rows
									jasperSplitCount = reportRowsListNew.size()/jsprSplitLimit;									
									
									if(reportRowsListNew.size()%jsprSplitLimit!=0){
										jasperSplitCount++;
									}								
									int splitIndex=0;
									int printCount=0;								
									String productHome = System.getProperty("product.home");
									if(productHome == null){
										productHome = System.getProperty("server.home");//No I18N
									}											
									String jasperTempDir = productHome + File.separator + "temp" + File.separator + "jaspertemp";
									FileUtil.makeDirectory(storagePath);
									FileUtil.makeDirectory(jasperTempDir);						
									String tmpJRReportFilePrefix = jasperTempDir + File.separator + "ExportReport_" + RandomNumberGenerator.GetRandomInteger() + "_";	//No I18N
									String tempFileName;
									while(splitIndex < jasperSplitCount){
										ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsListNew.subList(splitIndex * jsprSplitLimit,Math.min(reportRowsListNew.size(), (++splitIndex * jsprSplitLimit))));
										printCount++;
										tempFileName=ExportContent.writeExternalDataToJasperPrintFile(printCount, tmpJRReportFilePrefix,dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
										tempJRReportList.add(tempFileName);
									}								
								}
								// Later batches are passed with isSingleExport false and with the
								// same tempJRReportList, which collects the print files from every
								// batch.
								filePath=ExportContent.splitAndExport(reportRowsListNew, columnList, graphIdList, storagePath, cvId, resourceBundle, inputDataMap, reportType, reportFileName, jsprSplitLimit, isPasswordAvailable, false, export, isOneTimeExport, tempJRReportList);
							}						
						}
					
				}
				else if(!JRDesignUtil.containsSubReports(cvId) || reportType.equals("csv") || reportType.equals("xls") || reportType.equals("xlsx")) {
						filePath = ExportContent.exportFromResultSet(storagePath, cvId, dataObject, reportObj, null, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000, isPasswordAvailable);						
				}
				else{						
					filePath = ExportContent.exportForSubReport(storagePath, cvId, dataObject, inputValues.containsKey("Log360searchCriteria") ? inputValues.get("Log360searchCriteria") : null, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000, isPasswordAvailable);						
				}	
			}
					
		// Zipping and clean-up follow the same rules as in exportOrgSummaryTraf; a null filePath
		// skips them.
		if(filePath != null) {	
			contentType=reportType;		
			
			if(inputValues.get("ExportPassword")!=null) {
				exportPassword = inputValues.get("ExportPassword");
			}
			
			if(!exportPassword.equalsIgnoreCase("") || (!inputValues.containsKey("isSingleSchedule") && (reportType.equalsIgnoreCase("html")))) {		
				if(exportPassword.equalsIgnoreCase("")) {
					ZipUtil.addToZip(0l,storagePath,reportFileName);
				}
				else {
					ZipUtil.addToZip(0l,storagePath,reportFileName,reportType,exportPassword);
				}
				File jrFile=new File(filePath);
				if(contentType.indexOf("html")!=-1){
					File[] tempFiles=jrFile.listFiles();
					for(File tempFile:tempFiles){
						if (tempFile.isDirectory()) {
							FileUtil.deleteDirectory(tempFile.getAbsolutePath());											
						}
						//removing everything except the zip file
						else if(tempFile.getName().lastIndexOf(".zip")!=tempFile.getName().length() - 4) {
							tempFile.delete();
						}
					}
				}
				else{
					if(jrFile.exists()) {
						jrFile.delete();
					}
				}					
			}	
		}	
			
		// The same naming rule as above; it is reached only when no exception was thrown.
		if(exportPassword.equals("") && contentType.indexOf("html") == -1) {
			reportFileName = reportFileName+"."+reportType;
		}
		else {
			reportFileName = reportFileName+".zip";
		}
	  } catch (FileNotFoundException ex) {			
			scheduleStatus = "Failure";	
			message="erp.admin.reportScheduling.file_not_found";			
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
	  }catch (NullPointerException ex) {
		  	scheduleStatus = "Failure";	
	    	message="erp.admin.reportScheduling.schedule_run_failed";
         	EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message+" : "+ex);
	  } catch (IndexOutOfBoundsException ex) {
		  	scheduleStatus = "Failure";	
		  	message="erp.admin.reportScheduling.schedule_run_no_data_available";							
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
      } catch (SendFailedException ex) {
    	    scheduleStatus = "Failure";	
    	    message="erp.admin.reportScheduling.schedule_run_mail_sending_failed";							
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
      }catch (IllegalArgumentException ex) {
    	    scheduleStatus = "Failure";	
      	    message="erp.admin.reportScheduling.schedule_run_no_data_available";							
  			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
      }catch(Exception ex) {
    	    scheduleStatus = "Failure";	
    	    message = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message+" : "+ex);
	  } 
	
	// Records the outcome of every run, successful or failed, with the bare name when the export
	// failed.
	updateReportFolderDetails(storagePath+File.separator+reportFileName, message, auditID, reportId, scheduleStatus);
	
}


/**
 * Looks up the audit mapping row by both audit and report ID. It overwrites the first match with
 * the path, message and status, or adds a new row when nothing matches. The path is first passed
 * through getURL with a null URL string, so paths under the default storage folder are stored in
 * relative exchange form.
 */
private static void updateReportFolderDetails(String filePath, String message, Long auditId, Long reportId, String scheduleStatus) throws Exception {
	filePath = getURL(filePath, null);
	Criteria criteria = new Criteria(Column.getColumn("ReportAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
	Criteria criteria1 = new Criteria(Column.getColumn("ReportAuditMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
	criteria = criteria.and(criteria1);
	
	// The result is empty when nothing matches, and the add branch then reuses that object to hold
	// the new row.
	DataObject dataObject = CommonUtil.getPersistence().get("ReportAuditMapping", criteria);
	
	if(!dataObject.isEmpty()) {			
		Row row = dataObject.getFirstRow("ReportAuditMapping");
		row.set("AUDIT_ID", auditId);
		row.set("REPORT_ID", reportId);
		row.set("DIRECTORY_NAME", filePath);
		row.set("MESSAGE", message);
		row.set("STATUS", scheduleStatus);
		
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject); 
	}
	else {
		Row row = new Row("ReportAuditMapping");
		row.set("AUDIT_ID", auditId);
		row.set("REPORT_ID", reportId);
		row.set("DIRECTORY_NAME", filePath);
		row.set("MESSAGE", message);
		row.set("STATUS", scheduleStatus);
		
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}
}

private static String getURL(String storagePath,String urlStr) throws  Exception {

	if(!storagePath.startsWith("\\")) {
		JSONObject productSettings=CommonUtil.getPortSettings();
		String currentSecurityLevel=productSettings.optString("enableHTTPS", null);
		Integer portNumber=new Integer(productSettings.optString("portNumber", null));
		String hostName=InetAddress.getLocalHost().getHostName();
		// When enableHTTPS is "true", the HTTPS port and the https scheme replace the plain port.
		if(currentSecurityLevel.equalsIgnoreCase("true")){		
			portNumber=new Integer(productSettings.optString("httpsPortNumber", null));
			currentSecurityLevel="https";	
		}
		String filePath=ReportSchedulerUtil.getDefaultStoragePath();
		
		if(storagePath.startsWith(filePath)){
			int index = storagePath.indexOf("schedule-reports");
			String storagePath2 = ".."+File.separator+"exchange"+File.separator+storagePath.substring(index);
			
			if(urlStr != null){			
				storagePath = currentSecurityLevel.toLowerCase()+"://"+hostName+":"+portNumber+storagePath2;
			}
			else
			    storagePath= storagePath2;
			
			storagePath=storagePath.replace("\\", "/");
		}
						
	}
	return storagePath;
}
	
}
