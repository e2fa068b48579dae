/*
 * Writes scheduled reports to files under a storage directory, in the format named by reportType.
 * exportOrgSummaryTraf builds one organization traffic JasperPrint, saves it as a temporary
 * .jrprint file and hands that file to ReportSchedulerExporter, deleting it afterwards.
 * exportReport builds a ReportParams from the first custom view's TableViewConfig and the filters.
 * It then delegates to one of three ExportContent paths: in-memory rows, sub-reports, or a result
 * set. Both methods print and rethrow any exception.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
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

public class ReportSchedulerExportUtil {

	/**
	 * reportType is matched by substring, not equality, and is also used unchanged as the file
	 * extension. Matching order is pdf, xls, csv, then html. A value containing none of these
	 * exports nothing, but the temp file is still removed.
	 */
	public static void exportOrgSummaryTraf(ResourceBundle resourceBundle, Map<String, Object> inputDataMap,
			Map<String, String> inputValues, String reportType, String storagePath, String reportFileName)
			throws Exception {
		JRArrayList jrReportList = new JRArrayList();
		try {
			// Check if Directory Exists if not create new Directory
			FileUtil.makeDirectory(storagePath);
			// Check if Directory Exists if not create new Directory
			String jasperTempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator
					+ "jaspertemp";
			FileUtil.makeDirectory(jasperTempDir);
			// The file name is unique within the temp directory.
			String tempJRReportFileName = File.createTempFile("ExportReport_", ".jrprint", new File(jasperTempDir))
					.getAbsolutePath();
			// Registering the file before it is written lets deleteJRFiles in finally remove it
			// even if building or saving the print fails.
			jrReportList.add(tempJRReportFileName);
			JasperPrint print = ExportContent.orgTrafficPrint(resourceBundle, reportType, inputDataMap, inputValues);
			String lowerReportType = reportType.toLowerCase();
			// The page height is changed only for HTML-only output. For "HTML" the lowercase value
			// contains html but none of pdf, xls or csv, so the height is set and the file is
			// named reportFileName + ".HTML".
			if (lowerReportType.indexOf("html") != -1 && lowerReportType.indexOf("pdf") == -1
					&& lowerReportType.indexOf("xls") == -1 && lowerReportType.indexOf("csv") == -1) {
				print.setPageHeight(869);
			}
			// The print must be saved before export, since the exporters receive only the file
			// names in jrReportList.
			JRSaver.saveObject(print, tempJRReportFileName);
			if (reportType.toLowerCase().indexOf("pdf") != -1) {
				ReportSchedulerExporter.getInstance().exportAsPdf(jrReportList, reportFileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("xls") != -1) {
				ReportSchedulerExporter.getInstance().exportAsXls(jrReportList, reportFileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("csv") != -1) {
				ReportSchedulerExporter.getInstance().exportAsCsv(jrReportList, reportFileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("html") != -1) {
				ReportSchedulerExporter.getInstance().exportAsHtml(jrReportList, reportFileName + "." + reportType,
						storagePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jrReportList.deleteJRFiles();
		}

	}

	/**
	 * cvList must not be empty, because only its first entry's cvID is exported. dataObject is
	 * expected to hold a TableViewConfig row for that CV_ID, whose SORTCOLUMN and SORTORDER set
	 * the export's sort.
	 */
	public static void exportReport(ResourceBundle resourceBundle, DataObject dataObject,
			List<Map<String, Object>> cvList, Map<String, Object> inputDataMap,
			Map<String, String> inputValues, String reportType, Map<String,
			Map<String, String>> filterInputs, List<Map<String, Object>> filterList,
			String storagePath, String reportFileName) throws Exception {
		try {
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
			Map<Long, List<Long>> cvGraphIdMap = ReportChartUtil.getInstance().getGraphIdList(dataObject, cvList);
			Map<String, Object> cvMap = cvList.get(0);
			// cvID is read through toString, so any stored type whose text parses as a long works,
			// such as Long 42 or the string "42".
			Long cvId = Long.parseLong(cvMap.get("cvID").toString());
			Row tableViewConfig = dataObject.getRow("TableViewConfig",
					new Criteria(Column.getColumn("TableViewConfig", "CV_ID"), cvId, 0));//No I18n

			// The sort settings go both into this map, which all three export paths receive, and
			// into reportObj.
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", (String) tableViewConfig.get("SORTCOLUMN"));
			addionalSQLPropsMap.put("sortOrder", (String) tableViewConfig.get("SORTORDER"));//No I18n


			ReportParams reportObj = new ReportParams();
			reportObj.setFilterCriteria(filterCriteria);
			reportObj.setSearchCriteria(null);
			reportObj.setSearchCriteriaInMemory(null);
			reportObj.setInputValues(inputValues);
			reportObj.setSortColumn((String) tableViewConfig.get("SORTCOLUMN"));
			reportObj.setSortOrder((String) tableViewConfig.get("SORTORDER"));

			reportObj.setRange(-1);
			reportObj.setFromIndex(-1);
			reportObj.setForSchedule(true);
			// The graph table name reuses the session number already in reportObj when it is not
			// -1; otherwise a new number is set first. Either way, reportObj's input values get
			// graphTable set to "GraphTable" followed by that number, for example
			// GraphTable123456.
			if (reportObj.getSessionRandomNumber() != -1) {
				reportObj.getInputValues().put("graphTable",
						"GraphTable" + Long.toString(reportObj.getSessionRandomNumber())); //No I18n
			} else {
				reportObj.setsessionRandonNumber();
				String sessionId = Long.toString(reportObj.getSessionRandomNumber());
				reportObj.getInputValues().put("graphTable", "GraphTable" + sessionId); //No I18n
			}
			// Paths are tried in order: in-memory views first, then views with sub-reports, and
			// otherwise a result-set export. All three pass the same 50000 and true arguments.
			if (ExportContent.checkInMemory(dataObject, cvId)) {
				List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
				List<List<Object>> reportRowsList = ExportContent.getReportRows(cvId, dataObject, reportObj, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList, resourceBundle);
				// graphIdList is null when cvGraphIdMap has no entry for cvId.
				List<Long> graphIdList = cvGraphIdMap.get(cvId);
				// These three calls each take inputDataMap and run before splitAndExport, which
				// receives that same map.
				ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
				ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
				ExportContent.getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
				ExportContent.splitAndExport(reportRowsList, columnList, graphIdList, storagePath, cvId, resourceBundle, inputDataMap, reportType, reportFileName,
						50000, true);
			} else if (JRDesignUtil.containsSubReports(cvId)) {
				ExportContent.exportForSubReport(storagePath, cvId, dataObject, null, inputValues,
						filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap,
						reportType, reportFileName, filterInputs, cvGraphIdMap, filterList,
						50000, true);
			} else {	 
				ExportContent.exportFromResultSet(storagePath, cvId, dataObject,
						reportObj,  null, inputValues, filterCriteria,
						addionalSQLPropsMap, resourceBundle, inputDataMap,
						reportType, reportFileName, filterInputs, cvGraphIdMap, filterList,
						50000, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
