package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * This class exports reports into an output format (eg csv, pdf, etc) and
 * stores the output file at the required location
 * 
 */
public class ReportSchedulerExportUtil {

	
	/**
	 * This method is used to 
	 * export the SummaryReport of OrgviewType
	 * @param resourceBundle
	 * @param inputDataMap
	 * @param inputValues
	 * @param reportType
	 * @throws Exception
	 */
	public static void exportOrgSummaryTraf(ResourceBundle resourceBundle,Map<String,Object>inputDataMap,Map<String,String> inputValues,String reportType,
			String storagePath,String reportFileName) throws Exception{
		try {
			// if directory does not exist then create one
			FileUtil.makeDirectory(storagePath);
			
			String jasperTempDir = System.getProperty("server.dir") + File.separator + "temp" +
									File.separator + "jaspertemp";
			//jasper temp directory, creation of directory if not present
			FileUtil.makeDirectory(jasperTempDir);
			//temporary jrprint file
			String tempJRReportFileName = File.createTempFile("ExportReport_", ".jrprint", new File(jasperTempDir)).getAbsolutePath();
			//build the print object
			JasperPrint print=ExportContent.orgTrafficPrint(resourceBundle, reportType,inputDataMap, inputValues);
			JRSaver.saveObject(print, tempJRReportFileName);
			JRArrayList jrReportList=new JRArrayList();
			 // add output file name to the list which is used for exporting JRPRINTs
			jrReportList.add(tempJRReportFileName);
			// The format is picked by substring, tested in the order pdf, xls, csv, html. A
			// reportType matching none writes no output file. The output file name keeps
			// reportType as its extension.
			if(reportType.toLowerCase().indexOf("pdf") != -1){
				// stores generated pdf file in the output directory
				ReportSchedulerExporter.getInstance().exportAsPdf(jrReportList, reportFileName+"."+reportType, storagePath);
			}else if(reportType.toLowerCase().indexOf("xls") != -1){
				// stores generated xls file in the output directory
				ReportSchedulerExporter.getInstance().exportAsXls(jrReportList, reportFileName+"."+reportType , storagePath);
			}else if(reportType.toLowerCase().indexOf("csv") != -1){
				// stores generated csv file in the output directory
				ReportSchedulerExporter.getInstance().exportAsCsv(jrReportList, reportFileName+"."+reportType , storagePath);
			}else if(reportType.toLowerCase().indexOf("html") != -1){
					//fixed page height for html
					print.setPageHeight(869);
					JRSaver.saveObject(print, tempJRReportFileName);
				// stores generated html file in the output directory
				ReportSchedulerExporter.getInstance().exportAsHtml(jrReportList, reportFileName+"."+reportType , storagePath);
			}  
			// deleting the intermediate jrprint files
			jrReportList.deleteJRFiles();
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed and then rethrown, so the scheduler still sees the failure.
			throw e;
		}
	}
	
	/**
	 * Export Report to particular folder
	 * @param resourceBundle
	 * @param dataObject
	 * @param cvList
	 * @param inputDataMap
	 * @param inputValues
	 * @param reportType
	 * @param filterInputs
	 * @param filterList
	 * @throws Exception
	 */
	public static void exportReport(ResourceBundle resourceBundle,
			DataObject dataObject, List<Map<String, Object>> cvList,
			Map<String, Object> inputDataMap, Map<String, String> inputValues,
			String reportType, Map<String, Map<String, String>> filterInputs,
			List<Map<String, Object>> filterList,String storagePath,String reportFileName) throws Exception {
		try {
			// filterCriteria
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
			Map<Long,List<Long>> cvGraphIdMap = new HashMap<Long,List<Long>>();
			// Only the first entry of cvList is used. An empty list throws
			// IndexOutOfBoundsException.
			Map<String, Object> cvMap = cvList.get(0);
			// CVID
			Long cvId = Long.parseLong(cvMap.get("cvID").toString());

			// A TableViewConfig row for this CV_ID must exist, or reading the sort settings throws
			// a NullPointerException. The same sort column and order feed both the SQL props map
			// and reportObj.
			Row tableViewConfig = dataObject.getRow("TableViewConfig",
					new Criteria(Column.getColumn("TableViewConfig", "CV_ID"),
							cvId, 0));
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", (String) tableViewConfig.get("SORTCOLUMN")) ;
			addionalSQLPropsMap.put("sortOrder", (String) tableViewConfig.get("SORTORDER") );

			// Report params object used to get report rows and column list
			ReportParams reportObj = new ReportParams();
			reportObj.setFilterCriteria(filterCriteria);
			// to export complete data from DB or from view
			reportObj.setSearchCriteria(null);
			// to export complete data from memory
			reportObj.setSearchCriteriaInMemory(null);
			reportObj.setInputValues(inputValues);
			reportObj.setSortColumn((String) tableViewConfig.get("SORTCOLUMN"));
			reportObj.setSortOrder((String) tableViewConfig.get("SORTORDER"));
			reportObj.setRange(-1);
			reportObj.setFromIndex(-1);
			//mark this object as a scheduler object
			reportObj.setForSchedule(true);
			
			
			// A session number other than -1 is reused as it is. Otherwise one is generated first.
			// Either way, graphTable becomes "GraphTable" followed by that number.
			if (reportObj.getSessionRandomNumber().longValue() != -1) {
				reportObj.getInputValues().put("graphTable","GraphTable" + Long.toString(reportObj.getSessionRandomNumber().longValue()));
			} else {
				reportObj.setsessionRandonNumber();
				String sessionId = Long.toString(reportObj.getSessionRandomNumber().longValue());
				reportObj.getInputValues().put("graphTable","GraphTable" + sessionId);
			}
			
			//Check for whether its a In memory Report
			 if (ExportContent.checkInMemory(dataObject, cvId)) {
				//.............Start logic for retrieving In Memory Data.................................. // 
				 
				List<Map<String, Object>> columnList = CustomViewAPI
						.getColumnList(dataObject, cvId);

				// fetch the rows
				List<List<Object>> reportRowsList = ExportContent
						.getReportRows(cvId, dataObject, reportObj, null,
								inputValues, filterCriteria, addionalSQLPropsMap,
								columnList, resourceBundle);
				//fetch the graph ids
				List<Long> graphIdList = cvGraphIdMap.get(cvId);
				//set graph details
				ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
				// set filter string
				ExportContent.setFilterString(resourceBundle, filterInputs,
						filterList, inputDataMap);
				// set input data map from input values
				ExportContent.getInputDataMap(resourceBundle, dataObject,
						inputDataMap, inputValues);

				ExportContent.splitAndExport(reportRowsList, columnList,
						graphIdList, storagePath, cvId, resourceBundle,
						inputDataMap, reportType,reportFileName,50000,true);
				
				//.............End logic for retrieving In Memory Data...............................//
				
			  } else if (JRDesignUtil.containsSubReports(cvId)) {
							 
							 ExportContent.exportForSubReport(storagePath, cvId, dataObject, null, inputValues, filterCriteria,
									 addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName,
									 filterInputs, cvGraphIdMap, filterList,50000,true);
							
					  
			} else {
					 ExportContent.exportFromResultSet(storagePath, cvId, dataObject, reportObj, null,
							 inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap,
							 reportType, reportFileName, filterInputs, cvGraphIdMap, filterList,50000,true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
