/*
 * Builds JasperReports prints and merged export files for report views and for the organization
 * traffic summary. Each print loads a JRXML design from webapps/erp/jrxml under the server.dir
 * property, removes or moves title, header and footer elements to suit the report type and
 * printable-view flag, lays out the columns, then compiles and fills the design. The helpers share
 * one mutable parameter map, inputDataMap, putting graph image paths and titles, filter text,
 * input headings and IS_IGNORE_PAGINATION into it before the fill. Large exports are filled in
 * chunks, each saved as a temporary .jrprint file; ReportSchedulerExporter merges the chunk list
 * into one pdf, xls, csv or html file under storagePath, and the temp files are then deleted.
 * Report types are matched by substring on the lowercased type, so the order of the checks decides
 * which format wins.
 */
package com.calvodex.erp.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

/**
 * Static-only helper with no fields. The only synchronized member is getJasperPrint, which locks
 * on the class.
 */
public class ExportContent {

	/**
	 * Fills the organization traffic summary for the orgId, FROM and TO entries of inputValues,
	 * using an empty data source, so every value shown comes from inputDataMap parameters. Design
	 * choice: html or xls uses HTMLOrgSummaryDesign.xml, csv uses CSVOrgSummaryDesign.xml, and any
	 * other type uses OrgSummaryDesign.xml.
	 */
	public static JasperPrint orgTrafficPrint(ResourceBundle resourceBundle, String reportType,
			Map<String, Object> inputDataMap, Map<String, String> inputValues) throws Exception {

		// Root for both the graph images and the design files; if the property is unset, string
		// concatenation makes every path start with "null".
		String path = System.getProperty("server.dir");
		String orgIdParam = inputValues.get("orgId");
		String fromParam = inputValues.get("FROM");
		String toParam = inputValues.get("TO");
		HashMap<String, String> orgTrafficMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgIdParam, fromParam,
				toParam);
		String reportName = null;
		// The null and empty checks short-circuit before parsing, so parseLong only sees a
		// populated map. A missing or non-numeric count throws NumberFormatException. Example:
		// sent "0" and received "3" passes; sent "0" and received "0" falls through to the
		// IllegalArgumentException.
		if ((orgTrafficMap != null) && (!orgTrafficMap.isEmpty()) && (Long.parseLong(orgTrafficMap.get("NO_OF_MSGS_SENT")) >= 1 || Long.parseLong(orgTrafficMap.get("NO_OF_MSGS_RCVD")) >= 1)) {
			// Labels and values go into the map before the graph paths, which add their own keys
			// alongside them.
			setOrgTraffic(resourceBundle, orgTrafficMap, inputDataMap);

			// set graphs title
			inputDataMap.put("graphTitle", resourceBundle.getString(
					"erp.report.organizationTraffic.orgTrafSummary.graph_title_total_number_of_messages"));
			inputDataMap.put("graphTitle1", resourceBundle.getString(
					"erp.report.organizationTraffic.orgTrafSummary.graph_title_total_volume_of_messages_MB"));

			// set graphs
			String noTaggraphFilePath = OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(resourceBundle,
					orgIdParam.toString(), new Long(1), fromParam, toParam, (boolean) false, inputValues, 170L, 290L);
			// The generator returns a web-relative path such as "graphs/abc.html". This rewrites
			// it to the matching .png under webapps/erp, so "graphs/abc.html" becomes
			// <server.dir>/webapps/erp/graphs/abc.png. Only the first "/" is split on, and a path
			// lacking "/" or ".html" gives index -1 and makes substring throw.
			int noTaggraphFilePathIndex = noTaggraphFilePath.indexOf("/");
			int noTaggraphFilePathIndex1 = noTaggraphFilePath.indexOf(".html");
			inputDataMap.put("graphImagePath", path + File.separator + "webapps" + File.separator + "erp"
					+ File.separator + noTaggraphFilePath.substring(0, noTaggraphFilePathIndex) + File.separator
					+ noTaggraphFilePath.substring(noTaggraphFilePathIndex + 1, noTaggraphFilePathIndex1) + ".png");
			String volTaggraphFilePath = OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(resourceBundle,
					orgIdParam.toString(), new Long(2), fromParam, toParam, (boolean) false, inputValues, 170L, 290L);
			// Same rewrite for the volume graph, stored under graphImagePath1 so that both graphs
			// can appear in one print.
			int volTaggraphFilePathIndex = volTaggraphFilePath.indexOf("/");
			int volTaggraphFilePathIndex1 = volTaggraphFilePath.indexOf(".html");
			inputDataMap.put("graphImagePath1", path + File.separator + "webapps" + File.separator + "erp"
					+ File.separator + volTaggraphFilePath.substring(0, volTaggraphFilePathIndex) + File.separator
					+ volTaggraphFilePath.substring(volTaggraphFilePathIndex + 1, volTaggraphFilePathIndex1) + ".png");

			// Loading report design file
			JasperDesign jasperDesign = null;
			String tempJrxmlFile = null;
			// "xls" and "html" share the HTML design; because the test is a substring match, a
			// type such as "xlsx" also lands here.
			if ((reportType.toLowerCase().indexOf("html") != -1) || (reportType.toLowerCase().indexOf("xls") != -1)) {
				tempJrxmlFile = new String(path + File.separator + "webapps" + File.separator + "erp" + File.separator
						+ "jrxml" + File.separator + "HTMLOrgSummaryDesign.xml");
			} else if ((reportType.toLowerCase().indexOf("csv") != -1)) {
				tempJrxmlFile = new String(path + File.separator + "webapps" + File.separator + "erp" + File.separator
						+ "jrxml" + File.separator + "CSVOrgSummaryDesign.xml");
			} else {
				tempJrxmlFile = new String(path + File.separator + "webapps" + File.separator + "erp" + File.separator
						+ "jrxml" + File.separator + "OrgSummaryDesign.xml");
			}

			reportName = tempJrxmlFile;
			// The design is loaded from the file on every call, so the element removals below
			// change only this call's copy.
			jasperDesign = JRXmlLoader.load(reportName);

			// Precondition for html and xls types: inputDataMap must hold a Boolean
			// isPrintableView, because it is unboxed in the test below.
			Boolean isPrintableView = (Boolean) inputDataMap.get("isPrintableView");

			/**
			 * If the report type is html or xls and not a printable view, remove the Print elements in the title band.
			 */
			if ((reportType.toLowerCase().indexOf("html") != -1) || (reportType.toLowerCase().indexOf("xls") != -1)) {
				if (!isPrintableView) {
					removePrintElements(jasperDesign);
				}
			}

			/**
			 * Remove the Page header and Page footer for CSV and XLS report type and set the pagination.
			 */
			pageHeaderFooter(inputDataMap, reportType, jasperDesign);

			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, inputDataMap, new JREmptyDataSource());
			return jasperPrint;
		} else {
			// Thrown without a message whenever the summary has no traffic in either direction or
			// could not be built.
			throw new IllegalArgumentException();
		}

	}

	/**
	 * For xls or csv, every element of the page header and footer is removed and both band heights
	 * are set to 0, then IS_IGNORE_PAGINATION is set true so output runs as one long page. For
	 * html or pdf the flag is set false and the bands are kept. Other types leave both the design
	 * and the map unchanged. xls and csv are tested first.
	 */
	private static void pageHeaderFooter(Map<String, Object> inputDataMap, String reportType,
			JasperDesign jasperDesign) {
		if ((reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1)) {
			JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
			JRElement[] jrPageHeaderBandElements = pageHeaderBand.getElements();
			// Removes every element that getElements listed for the header band; the footer loop
			// below does the same.
			for (int i = 0; i < jrPageHeaderBandElements.length; i++) {
				pageHeaderBand.removeElement((JRDesignElement) jrPageHeaderBandElements[i]);
			}
			// With all elements gone, a zero height stops the empty band from reserving space on
			// each page.
			pageHeaderBand.setHeight(0);
			JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
			JRElement[] jrPageFooterBandElements = pageFooterBand.getElements();
			for (int i = 0; i < jrPageFooterBandElements.length; i++) {
				pageFooterBand.removeElement((JRDesignElement) jrPageFooterBandElements[i]);
			}
			pageFooterBand.setHeight(0);
			// IS_IGNORE_PAGINATION is the built-in JasperReports parameter that fillReport reads
			// to decide whether to break output into pages.
			inputDataMap.put("IS_IGNORE_PAGINATION", true);
		} else if ((reportType.toLowerCase().indexOf("html") != -1) || (reportType.toLowerCase().indexOf("pdf") != -1)) {
			inputDataMap.put("IS_IGNORE_PAGINATION", false);
		}
	}

	/**
	 * Copies localized labels and the summary values into inputDataMap. Values keep the string
	 * form from the summary map and are not converted. When the map is null or empty nothing is
	 * put, and the caller has already excluded both cases.
	 */
	private static void setOrgTraffic(ResourceBundle resourceBundle, HashMap<String, String> orgTrafficMap,
			Map<String, Object> inputDataMap) {
		if ((orgTrafficMap != null) && (!orgTrafficMap.isEmpty())) {
			// Set the Title

			inputDataMap.put("sent", resourceBundle.getString("erp.common.text_sent"));
			inputDataMap.put("received", resourceBundle.getString("erp.common.text_received"));
			inputDataMap.put("totalNoOfMsgs_text", resourceBundle.getString("erp.common.text_total_no_of_mails"));
			inputDataMap.put("totalVolOfMsgs_text",
					resourceBundle.getString("erp.common.text_total_volume_of_mails_MB"));
			inputDataMap.put("internal_text", resourceBundle.getString("erp.common.text_internal"));
			inputDataMap.put("external_text", resourceBundle.getString("erp.common.text_external"));
			inputDataMap.put("internalMB_text", resourceBundle.getString("erp.common.text_internal_MB"));
			inputDataMap.put("externalMB_text", resourceBundle.getString("erp.common.text_external_MB"));
			inputDataMap.put("total_text",
					resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.total"));
			inputDataMap.put("size_text",
					resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.size_MB"));
			inputDataMap.put("count_text",
					resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.count"));

			// End of Title

			// Set the value

			inputDataMap.put("totalNoOfMsgsSent", orgTrafficMap.get("NO_OF_MSGS_SENT"));

			inputDataMap.put("totalVolOfMsgsSent", orgTrafficMap.get("VOL_OF_MSGS_SENT"));

			inputDataMap.put("totalNoOfMsgsRcvd", orgTrafficMap.get("NO_OF_MSGS_RCVD"));

			inputDataMap.put("totalVolOfMsgsRcvd", orgTrafficMap.get("VOL_OF_MSGS_RCVD"));

			inputDataMap.put("internal_sent_no", orgTrafficMap.get("NO_OF_INT_MSGS_SENT"));

			inputDataMap.put("external_sent_no", orgTrafficMap.get("NO_OF_EXT_MSGS_SENT"));

			inputDataMap.put("internal_sent_vol", orgTrafficMap.get("VOL_OF_INT_MSGS_SENT"));

			inputDataMap.put("external_sent_vol", orgTrafficMap.get("VOL_OF_EXT_MSGS_SENT"));

			inputDataMap.put("internal_rcvd_no", orgTrafficMap.get("NO_OF_INT_MSGS_RCVD"));

			inputDataMap.put("external_rcvd_no", orgTrafficMap.get("NO_OF_EXT_MSGS_RCVD"));

			inputDataMap.put("internal_rcvd_vol", orgTrafficMap.get("VOL_OF_INT_MSGS_RCVD"));

			inputDataMap.put("external_rcvd_vol", orgTrafficMap.get("VOL_OF_EXT_MSGS_RCVD"));

			// ENd of Value

		}
	}

	/**
	 * Single-pass export: all rows are loaded into memory through getReportRows and filled into
	 * one print, with no chunking or temp files. Positionally, subQuery fills getReportRows'
	 * sqlCmd slot and sqlCmd fills its searchKey slot, and setGraphElements also receives sqlCmd
	 * as its search key.
	 */
	public static JasperPrint export(ResourceBundle resourceBundle, String sqlCmd, String subQuery,
			Map<String, String> inputValues, Long cvId, DataObject dataObject, Map<String, Object> inputDataMap,
			Map<String, Object> addionalSQLPropsMap, Map<Long, List<Long>> cvGraphIdMap,
			Map<String, Map<String, String>> filterInputs, List<Map<String, Object>> filterList, String reportType,
			ReportParams reportObj, boolean isForSchedule) throws Exception {

		List<Map<String, Object>> cvColumnList = CustomViewAPI.getColumnList(dataObject, cvId);
		List rows = getReportRows(cvId, dataObject, reportObj, subQuery, inputValues, sqlCmd, addionalSQLPropsMap,
				cvColumnList, resourceBundle);

		// Null when cvGraphIdMap has no entry for cvId; setGraphElements and removeGraphElements
		// both accept a null list.
		List<Long> graphIdList = cvGraphIdMap.get(cvId);
		setGraphElements(resourceBundle, dataObject, cvId, inputValues, sqlCmd, inputDataMap, graphIdList);
		setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
		// The graph, filter and input keys are all put into inputDataMap before the fill, because
		// the fill reads parameters only once.
		getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
		ReportJRDataSource jrDataSource = new ReportJRDataSource(rows);

		// printCount -1 keeps the "csv and printCount > 1" guard in getJasperPrint false, so a
		// single csv print always has its page header and footer stripped.
		JasperPrint jasperPrint = getJasperPrint(-1, jrDataSource, resourceBundle, cvColumnList, reportType,
				inputDataMap, graphIdList, cvId);

		return jasperPrint;
	}

	/**
	 * Loads ExportDesign.xml fresh, adjusts pagination, graphs and print buttons, lays out the
	 * column header and detail bands, then compiles and fills with the given data source. Because
	 * it is static synchronized, one call runs at a time across all threads, including the write
	 * of the fixed SubReportDesign.jasper path.
	 */
	private synchronized static JasperPrint getJasperPrint(int printCount, JRDataSource jrDataSource,
			ResourceBundle resourceBundle, List<Map<String, Object>> cvColumnList, String reportType,
			Map<String, Object> inputDataMap, List<Long> graphIdList, Long cv_id) throws Exception {

		JasperDesign jasperDesign = null;
		JasperPrint jasperPrint = null;
		String reportName = new String(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
				+ "erp" + File.separator + "jrxml" + File.separator + "ExportDesign.xml");

		jasperDesign = JRXmlLoader.load(reportName);

		// Set the pagination and page header/footer (CSV only for the first print)
		if (inputDataMap != null) {
			// For csv, only the first chunk (printCount 1, or -1 from export) is stripped.
			// Example: in a three-chunk csv export, chunk 1 loses its header and footer while
			// chunks 2 and 3 keep them, but IS_IGNORE_PAGINATION stays true in the shared map from
			// chunk 1.
			if (!((reportType.toLowerCase().indexOf("csv") != -1) && (printCount > 1))) {
				pageHeaderFooter(inputDataMap, reportType, jasperDesign);
			}
		}

		// Graph removal and layout happen before fillBand, and can change the title band height
		// and page height.
		removeGraphElements(reportType, graphIdList, jasperDesign);

		// Unlike the guarded block above, this reads inputDataMap directly, and isPrintableView
		// must be present to unbox.
		Boolean isPrintableView = (Boolean) inputDataMap.get("isPrintableView");

		if (!isPrintableView) {
			removePrintElements(jasperDesign);
		}

		JRDesignBand jrHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
		JRDesignBand designBand = (JRDesignBand) jasperDesign.getDetail();
		// These widths come from the main view columns and are used only in the branch without
		// subreports.
		Hashtable<String, Integer> columnWidthHashtable = JRDesignUtil.calculateWidth(resourceBundle, cvColumnList,
				reportType);

		// When the view has subreports, html output ignores pagination. The subreport design is
		// filled with the subreport columns and compiled to SubReportDesign.jasper under jrxml
		// before the master bands are laid out, so that file is overwritten on each such call. The
		// master fill here is given the subreport column widths together with the subreport
		// design.
		if (JRDesignUtil.containsSubReports(cv_id)) {
			
			if((reportType.toLowerCase().indexOf("html") != -1)){
				inputDataMap.put("IS_IGNORE_PAGINATION", true);	
			}
			
			List<Map<String, Object>> subcolumnlist = JRDesignUtil.getSubColumnList(cv_id, resourceBundle);
			String subJrxmlFileName = null;
			JasperDesign subjasperDesign = null;

			subJrxmlFileName = new String(System.getProperty("server.dir") + File.separator + "webapps"
					+ File.separator + "erp" + File.separator + "jrxml" + File.separator + "SubReportDesign.xml");

			String compiledReport = new String(System.getProperty("server.dir") + File.separator + "webapps"
					+ File.separator + "erp" + File.separator + "jrxml" + File.separator + "SubReportDesign.jasper");
			subjasperDesign = JRXmlLoader.load(subJrxmlFileName);

			JRDesignBand subcolumnHeaderBand = (JRDesignBand) subjasperDesign.getColumnHeader();
			JRDesignBand subdetailBand = (JRDesignBand) subjasperDesign.getDetail();
			Hashtable<String, Integer> subcolumnWidthHashtable = JRDesignUtil.calculateWidth(resourceBundle,
					subcolumnlist, reportType);
			subjasperDesign = JRDesignUtil.fillBandSubReport(resourceBundle, subcolumnWidthHashtable, subjasperDesign,
					subcolumnHeaderBand, subdetailBand, subcolumnlist, reportType);
			JasperCompileManager.compileReportToFile(subjasperDesign, compiledReport);

			// Fill the Master Report
			JRDesignUtil.fillBand(resourceBundle, subcolumnWidthHashtable, jasperDesign, jrHeaderBand, designBand,
					subjasperDesign, cvColumnList, reportType, cv_id);
		} else {
			JRDesignUtil.fillBand(resourceBundle, columnWidthHashtable, jasperDesign, jrHeaderBand, designBand,
					cvColumnList, reportType);
		}

		// Compile only after every design edit; fillReport then reads rows from jrDataSource,
		// which the chunking callers inspect afterwards through getSize.
		JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
		jasperPrint = JasperFillManager.fillReport(jasperReport, inputDataMap, jrDataSource);
		return jasperPrint;
	}

	/**
	 * Fills one chunk and serializes it with JRSaver. The file name is the prefix followed by the
	 * count, so prefix ".../ExportReport_42_" and count 3 give ".../ExportReport_42_3.jrprint".
	 * The path is returned so the caller can queue it for merging.
	 */
	private static String writeDataToJasperPrintFile(int printCount, String tmpJRReportFilePrefix,
			JRDataSource jrDataSource, ResourceBundle resourceBundle, List<Map<String, Object>> cvColumnList,
			String reportType, Map<String, Object> inputDataMap, List<Long> graphIdList, Long cv_id) throws Exception {

		JasperPrint jasperPrint = getJasperPrint(printCount, jrDataSource, resourceBundle, cvColumnList, reportType,
				inputDataMap, graphIdList, cv_id);
		String tempJRReportFileName = tmpJRReportFilePrefix + printCount + ".jrprint";
		JRSaver.saveObject(jasperPrint, tempJRReportFileName);
		return tempJRReportFileName;
	}

	/**
	 * Exports rows that are already in memory in chunks of splitCount. An empty list throws
	 * IllegalArgumentException, and splitCount 0 throws ArithmeticException from the division.
	 * Returns the merged file path, or null for an html type that is not being scheduled.
	 */
	public static String splitAndExport(List<List<Object>> rows, List<Map<String, Object>> cvColumnList,
			List<Long> graphIdList, String storagePath, Long cvId, ResourceBundle resourceBundle,
			Map<String, Object> inputDataMap, String reportType, String fileName, int splitCount,
			boolean isForReportScheduling) throws Exception {
		String filePath = null;
		try {
			ReportJRDataSource jrDataSource = null;
			if (rows.size() < 1) {
				throw new IllegalArgumentException();
			}

			int startCount = 0;
			int endCount = 0;
			// Rounds the chunk count up. Example: 250 rows with splitCount 100 gives 2, plus 1 for
			// the remainder, so 3 chunks covering [0,100), [100,200) and [200,250).
			int count = rows.size() / splitCount;
			if (rows.size() % splitCount != 0) {
				count++;
			}
			List splittedRowsList = null;

			// The temp folder uses product.home when set and falls back to server.home.
			String str = System.getProperty("product.home");
			if (str == null) {
				str = System.getProperty("server.home");
			}

			String exportTemp = str + File.separator + "temp" + File.separator + "jaspertemp";

			FileUtil.makeDirectory(storagePath);
			FileUtil.makeDirectory(exportTemp);
			// A random number from RandomNumberGenerator is placed in the prefix to tell this
			// export's temp files apart from other runs in the same jaspertemp folder.
			String tmpJRReportFilePrefix = exportTemp + File.separator + "ExportReport_"
					+ RandomNumberGenerator.GetRandomInteger() + "_";
			String tempFileName = null;
			JRArrayList tempJRReportList = new JRArrayList();
			// xlsCount starts at 1 and rises with j, so the first chunk is print 1; getJasperPrint
			// relies on that numbering for the csv header rule.
			for (int j = 0, xlsCount = 1; j < count; j++, xlsCount++) {
				startCount = j * splitCount;
				endCount = Math.min(rows.size(), (j + 1) * splitCount);
				// subList returns a view backed by rows rather than a copy; the end index is
				// capped at rows.size() for the final, shorter chunk.
				splittedRowsList = rows.subList(startCount, endCount);
				jrDataSource = new ReportJRDataSource(splittedRowsList);
				tempFileName = writeDataToJasperPrintFile(xlsCount, tmpJRReportFilePrefix, jrDataSource,
						resourceBundle, cvColumnList, reportType, inputDataMap, graphIdList, cvId);
				// Files are added in chunk order, which sets the page order of the merged output.
				tempJRReportList.add(tempFileName);
			}

			// Formats are tried in the order pdf, xls, csv, html. A type matching none writes no
			// merged file, yet a non-html type still gets a returned path.
			if (reportType.toLowerCase().indexOf("pdf") != -1) {
				ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("xls") != -1) {
				ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("csv") != -1) {
				ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("html") != -1) {
				ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, fileName + "." + reportType,
						storagePath);
			}

			tempJRReportList.deleteJRFiles();
			// html output is returned as null unless the export is for report scheduling; every
			// other type returns storagePath/fileName.reportType.
			if (isForReportScheduling || !(reportType.toLowerCase().indexOf("html") != -1)) {
				filePath = storagePath + File.separator + fileName + "." + reportType;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return filePath;
	}

	/**
	 * Streams rows from the database in windows of 50000, set through startIndex and noOfObjects
	 * in addionalSQLPropsMap. Each window's result set is filled into chunks of up to splitCount
	 * rows. When a window query returns no rows, all chunks so far are merged and the path is
	 * returned. If the very first window is empty, IllegalArgumentException is thrown.
	 */
	public static String exportFromResultSet(String storagePath, Long cvId, DataObject dataObject, ReportParams reportObj,
			String sqlCmd, Map<String, String> inputValues, String searchKey, Map<String, Object> addionalSQLPropsMap,
			ResourceBundle resourceBundle, Map<String, Object> inputDataMap, String reportType, String fileName,
			Map<String, Map<String, String>> filterInputs, Map<Long, List<Long>> cvGraphIdMap,
			List<Map<String, Object>> filterList, int splitCount, boolean isForReportScheduling) throws Exception {
		String filePath = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			JasperPrint jasperPrint = null;
			int size = 0;
			List<Map<String, Object>> cvColumnList = CustomViewAPI.getColumnList(dataObject, cvId);

			ReportJRResultSetDataSource jrDataSource = null;
			// An empty search key is treated the same as no search key when the SQL is built.
			if (searchKey != null && searchKey.equals("")) {
				searchKey = null;
			}

			List<Map<String, Object>> subQIN = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
			List<Long> graphIdList = cvGraphIdMap.get(cvId);
			setGraphElements(resourceBundle, dataObject, cvId, inputValues, searchKey, inputDataMap, graphIdList);
			setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
			getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);

			int k = 0;

			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			// A scrollable statement is needed because the emptiness probe below calls
			// rs.previous(), which a forward-only result set rejects.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(0);
			String sqlString = null;
			// Windows start at row 1 and advance by 50000, so successive windows start at 1,
			// 50001, 100001 and so on.
			Integer startIndex = 1;
			Integer noOfObjcts = 50000;
			String str = System.getProperty("product.home");
			String exportTemp;
			if (str == null) {
				str = System.getProperty("server.home");
			}

			exportTemp = str + File.separator + "temp" + File.separator + "jaspertemp";
			FileUtil.makeDirectory(storagePath);
			FileUtil.makeDirectory(exportTemp);

			JRArrayList tempJRReportList = new JRArrayList();

			int subCount = 0;
			while (true) {
				// These puts change the caller's map, so after the export it still holds the last
				// window's startIndex and noOfObjects.
				addionalSQLPropsMap.put("startIndex", startIndex);
				addionalSQLPropsMap.put("noOfObjects", noOfObjcts);

				// Each window gets a new prefix from Random.nextInt(1000), a value from 0 to 999,
				// while subCount keeps counting across windows, so file names stay in sequence.
				String tmpJRReportFilePrefix = exportTemp + File.separator + "ExportReport_"
						+ new Random().nextInt(1000) + "_";
				sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, sqlCmd, inputValues, searchKey, addionalSQLPropsMap,
						subQIN);

				rs = QueryUtil.executeQuery("Report Result ", stmt, sqlString);
				jrDataSource = new ReportJRResultSetDataSource(rs, cvColumnList, inputValues, splitCount);
				String tempFileName = null;

				// The probe consumes the first row, and rs.previous() in the else branch steps
				// back before it so the data source starts at the first row. An empty window ends
				// the loop; if no chunk has been written yet (k == 0), the report is empty and
				// IllegalArgumentException is thrown.
				if (!rs.next()) {
					if (k == 0) {
						throw new IllegalArgumentException();
					}

					if (reportType.toLowerCase().indexOf("pdf") != -1) {
						ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, fileName + "." + reportType,
								storagePath);
					} else if (reportType.toLowerCase().indexOf("xls") != -1) {
						ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, fileName + "." + reportType,
								storagePath);
					} else if (reportType.toLowerCase().indexOf("csv") != -1) {
						ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, fileName + "." + reportType,
								storagePath);
					} else if (reportType.toLowerCase().indexOf("html") != -1) {
						ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, fileName + "." + reportType,
								storagePath);
					}

					tempJRReportList.deleteJRFiles();
					// As in splitAndExport, html returns null unless scheduling; the other types
					// return the merged file path.
					if (!isForReportScheduling && (reportType.toLowerCase().indexOf("html") != -1)) {
						return filePath;
					}

					filePath = storagePath + File.separator + fileName + "." + reportType;
					return filePath;
				} else {
					rs.previous();
				}

				// Writes prints while getSize() comes back exactly equal to splitCount; any other
				// value ends this window. Example: with splitCount 100, sizes 100, 100 and 37 give
				// three prints for the window.
				do {
					jrDataSource.resetSize();
					k++;
					subCount++;
					tempFileName = writeDataToJasperPrintFile(subCount, tmpJRReportFilePrefix, jrDataSource,
							resourceBundle, cvColumnList, reportType, inputDataMap, graphIdList, cvId);
					tempJRReportList.add(tempFileName);
					size = jrDataSource.getSize();
					// k counts prints across all windows, so this check applies only to the very
					// first print: a size of 1 there throws IllegalArgumentException.
					if (size == 1 && k == 1) {
						throw new IllegalArgumentException();
					}
				} while (size == splitCount);
				// Moves to the next 50000-row window; the next pass rebuilds the SQL with the new
				// startIndex.
				startIndex += noOfObjcts;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on every exit, including the returns inside the loop, and closes the current
			// result set, the statement and the connection.
			DBUtil.safeClose(rs, stmt, conn);
		}
	}

	/**
	 * One-query variant for views with subreports. It uses a forward-only statement, since no
	 * probe or previous() is needed, and a SubReportJRResultSetDataSource that is also given the
	 * report type, parameter map, graph ids and cvId. It writes chunks until getSize() differs
	 * from splitCount, then merges them. No row windowing is applied, so any startIndex or
	 * noOfObjects already in addionalSQLPropsMap pass through to the SQL.
	 */
	public static String exportForSubReport(String storagePath, Long cvId, DataObject dataObject, String sqlCmd,
			Map<String, String> inputValues, String searchKey, Map<String, Object> addionalSQLPropsMap,
			ResourceBundle resourceBundle, Map<String, Object> inputDataMap, String reportType, String fileName,
			Map<String, Map<String, String>> filterInputs, Map<Long, List<Long>> cvGraphIdMap,
			List<Map<String, Object>> filterList, int splitCount, boolean isForReportScheduling) throws Exception {
		String filePath = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			int size = 0;
			List<Map<String, Object>> cvColumnList = CustomViewAPI.getColumnList(dataObject, cvId);

			SubReportJRResultSetDataSource jrDataSource = null;
			if (searchKey != null && searchKey.equals("")) {
				searchKey = null;
			}

			List<Map<String, Object>> subQIN = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
			List<Long> graphIdList = cvGraphIdMap.get(cvId);
			setGraphElements(resourceBundle, dataObject, cvId, inputValues, searchKey, inputDataMap, graphIdList);
			setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
			getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);

			int k = 0;

			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(0);
			String sqlString = null;

			String str = System.getProperty("product.home");
			String exportTemp;
			if (str == null) {
				str = System.getProperty("server.home");
			}

			exportTemp = str + File.separator + "temp" + File.separator + "jaspertemp";
			FileUtil.makeDirectory(exportTemp);

			String tmpJRReportFilePrefix = exportTemp + File.separator + "ExportReport_"
					+ new Random().nextInt(1000) + "_";
			String tempFileName = null;
			JRArrayList tempJRReportList = new JRArrayList();

			sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, sqlCmd, inputValues, searchKey, addionalSQLPropsMap,
					subQIN);
			rs = QueryUtil.executeQuery("Report Result ", stmt, sqlString);
			jrDataSource = new SubReportJRResultSetDataSource(rs, cvColumnList, inputValues, splitCount, reportType,
					inputDataMap, graphIdList, cvId);

			// The storage folder is created only after the query has run, so a failing query
			// leaves no new folder behind.
			FileUtil.makeDirectory(storagePath);

			int subCount = 0;
			do {
		
				jrDataSource.resetSize();
				k++;
				subCount++;
				tempFileName = writeDataToJasperPrintFile(subCount, tmpJRReportFilePrefix, jrDataSource, resourceBundle,
						cvColumnList, reportType, inputDataMap, graphIdList, cvId);
				tempJRReportList.add(tempFileName);
				size = jrDataSource.getSize();
				// As in exportFromResultSet, a first print of size 1 throws
				// IllegalArgumentException.
				if (size == 1 && k == 1) {
					throw new IllegalArgumentException();
				}
			} while (size == splitCount);

			if (reportType.toLowerCase().indexOf("pdf") != -1) {
				ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("xls") != -1) {
				ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("csv") != -1) {
				ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, fileName + "." + reportType,
						storagePath);
			} else if (reportType.toLowerCase().indexOf("html") != -1) {
				ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, fileName + "." + reportType,
						storagePath);
			}

			tempJRReportList.deleteJRFiles();
			// html returns null unless scheduling.
			if (isForReportScheduling || !(reportType.toLowerCase().indexOf("html") != -1)) {
				filePath = storagePath + File.separator + fileName + "." + reportType;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtil.safeClose(rs, stmt, conn);
		}
		return filePath;
	}

	/**
	 * Returns true only when the CVConfig row for cvId has REPORT_TYPE equal to "inMemory",
	 * ignoring case. An empty dataObject returns false without any lookup.
	 */
	public static boolean checkInMemory(DataObject dataObject, Long cvId) throws Exception {
		if (!dataObject.isEmpty()) {
			// 0 is the "equal" comparator
			Criteria criteria = new Criteria(Column.getColumn("CVConfig", "CV_ID"), (Object) cvId, 0);
			Row row = dataObject.getRow("CVConfig", criteria);
			if (row.get("REPORT_TYPE").toString().equalsIgnoreCase("inMemory")) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the rows of view cvId as a list of per-row lists. In-memory views flag reportObj for
	 * export and take the "reportsList" entry from InMemoryUtil. Other views build SQL with the
	 * search key and run it through QueryUtil.getRows. For views with subreports, each String cell
	 * in a subreport column is then replaced with an empty ArrayList.
	 */
	public static List getReportRows(Long cvId, DataObject dataObject, ReportParams reportObj, String sqlCmd,
			Map<String, String> inputValues, String searchKey, Map<String, Object> addionalSQLPropsMap,
			List<Map<String, Object>> cvColumnList, ResourceBundle resourceBundle) throws Exception {
		List exportedData = null;

		if (searchKey != null && searchKey.equals("")) {
			searchKey = null;
		}

		// setForExport(true) is applied before getResultValues, and it stays set on the caller's
		// reportObj afterwards.
		if (checkInMemory(dataObject, cvId)) {
			reportObj.setForExport(true);
			HashMap eachdata = InMemoryUtil.getResultValues(dataObject, cvId, reportObj);
			exportedData = (List) eachdata.get("reportsList");
		} else {
			List<Map<String, Object>> subQIN = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
			String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, sqlCmd, inputValues, searchKey,
					addionalSQLPropsMap, subQIN);
			exportedData = QueryUtil.getRows(resourceBundle, sqlString, cvColumnList, inputValues, true, false);

			List<String> subReportColList = JRDesignUtil.getColListContainingSubReport(cvId);

			if (JRDesignUtil.containsSubReports(cvId)) {
				for (int k = 0; k < exportedData.size(); k++) {
					List onerow = (List) exportedData.get(k);
					int p = 0;
					// len and p advance together, so the scan stops at whichever is shorter, the
					// row or cvColumnList. Example: columns [A, B] with B a subreport column and
					// row ["x", "y"] becomes ["x", []]. A non-String cell in a subreport column is
					// left as it is.
					for (int len = 0; len < onerow.size() && p < cvColumnList.size();) {
						if (subReportColList.contains(cvColumnList.get(len).get("COLUMNNAME"))
								&& onerow.get(len).getClass().equals(String.class)) {

							onerow.set(len, new ArrayList());
							len++;
							p++;

						} else {
							len++;
							p++;
						}
					}
				}
			}

		}
		return exportedData;
	}

	/**
	 * For each graph id, in list order, generates the graph and puts graphImagePathN and
	 * graphTitleN with N counting from 1, matching the graph_image1 and graphTitle1 design keys.
	 * The graph's title value is used as a resource bundle key. Returns the same map it was given,
	 * and a null or empty list adds nothing.
	 */
	public static Map setGraphElements(ResourceBundle resourceBundle, DataObject dataObject, Long cvId,
			Map<String, String> inputValues, String searchKey, Map<String, Object> inputDataMap, List<Long> graphIdList)
			throws Exception {

		if (graphIdList != null && graphIdList.size() > 0) {
			Iterator itr = graphIdList.iterator();
			Long graphId = null;
			int graphIndex = 0;
			while (itr.hasNext()) {
				Map<String, Object> graphMap = null;
				graphIndex++;
				graphId = (Long) itr.next();
				// Each graph receives its own HashMap copy of inputValues, so changes made while
				// building one graph do not reach the next graph or the caller's map.
				Map<String, String> inputValuesClone = new HashMap<String, String>(inputValues);
				graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphId, inputValuesClone,
						null, searchKey);

				String noTaggraphFilePath = DefaultGraphGenerator.generateGraph(resourceBundle, graphMap, false,
						inputValuesClone);

				// Same rewrite as in orgTrafficPrint: "dir/name.html" becomes
				// <server.dir>/webapps/erp/dir/name.png.
				int noTaggraphFilePathIndex = noTaggraphFilePath.indexOf("/");
				int noTaggraphFilePathIndex1 = noTaggraphFilePath.indexOf(".html");
				inputDataMap.put("graphImagePath" + graphIndex,
						System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "erp"
								+ File.separator
								+ noTaggraphFilePath.substring(0, noTaggraphFilePathIndex) + File.separator
								+ noTaggraphFilePath.substring(noTaggraphFilePathIndex + 1, noTaggraphFilePathIndex1)
								+ ".png");
				inputDataMap.put("graphTitle" + graphIndex,
						resourceBundle.getString(((String) graphMap.get("graphTitle"))));
			}
		}
		return inputDataMap;
	}

	/**
	 * Puts the localized "filters" label and the filter summary only when filterInputs is
	 * non-empty and getFilters returns text; otherwise both keys stay absent and the map is
	 * returned unchanged.
	 */
	public static Map setFilterString(ResourceBundle resourceBundle, Map<String, Map<String, String>> filterInputs,
			List<Map<String, Object>> filterList, Map<String, Object> inputDataMap) {
		if (filterInputs != null && !filterInputs.isEmpty()) {
			String filterStr = getFilters(resourceBundle, filterInputs, filterList);
			if (filterStr != null) {
				inputDataMap.put("filter_text",
						resourceBundle.getString("erp.report.common.input_element_for_export_text_filters"));
				inputDataMap.put("filters", filterStr);
			}
		}
		return inputDataMap;
	}

	/**
	 * Removes the Print_Button, Close_Button and PipeLine elements from the title band.
	 */
	public static void removePrintElements(JasperDesign jasperDesign) {

		JRDesignBand jrTitleBand = (JRDesignBand) jasperDesign.getTitle();

		JRElement[] titleBandEle = jrTitleBand.getElements();
		JRDesignElement printEle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "Print_Button");
		JRDesignElement closeEle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "Close_Button");
		JRDesignElement pipeLineEle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "PipeLine");

		jrTitleBand.removeElement(printEle);
		jrTitleBand.removeElement(closeEle);
		jrTitleBand.removeElement(pipeLineEle);

	}

	/**
	 * Three independent steps. With no graphs, or for csv, both graph title and image pairs are
	 * removed and the title band is set to 240. For csv, the title, organization, time period,
	 * filter and input elements are removed. For html or xls, the logo is widened and any
	 * remaining graphs are laid out.
	 */
	public static void removeGraphElements(String reportType, List<Long> graphIdList, JasperDesign jasperDesign) {
		if (graphIdList == null || graphIdList.size() <= 0 || reportType.toLowerCase().indexOf("csv") != -1) {
			JRDesignBand jrTitleBand = (JRDesignBand) jasperDesign.getTitle();

			JRElement[] titleBandEle = jrTitleBand.getElements();
			JRDesignElement graphTitle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "graphTitle1");
			JRDesignElement graphImage = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "graph_image1");
			jrTitleBand.removeElement(graphTitle);
			jrTitleBand.removeElement(graphImage);

			graphTitle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "graphTitle2");
			graphImage = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "graph_image2");
			jrTitleBand.removeElement(graphTitle);
			jrTitleBand.removeElement(graphImage);

			// After both graph pairs are removed, 240 is the title band height used for the
			// remaining elements.
			jrTitleBand.setHeight(240);
		}
		if (reportType.toLowerCase().indexOf("csv") != -1) {
			JRDesignBand jrTitleBand = (JRDesignBand) jasperDesign.getTitle();

			JRElement[] titleBandEle = jrTitleBand.getElements();
			JRDesignElement reporttitle = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "report_title");
			JRDesignElement organizationtext = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
					"organization_text");
			JRDesignElement organization = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "organization");
			JRDesignElement timeperiodtext = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
					"time_period_text");
			JRDesignElement timeperiod = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "time_period");
			JRDesignElement taskTimeHeading = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
					"task_collected_time_heading");
			JRDesignElement taskTimeValue = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "input-1");

			JRDesignElement filterText = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "filter_text");
			JRDesignElement filter = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "filters");
			JRDesignElement input = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "input");
			JRDesignElement inputHeading = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "input_heading");
			JRDesignElement inputb = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "input_b");
			JRDesignElement inputBHeading = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
					"input_b_heading");

			jrTitleBand.removeElement(reporttitle);
			jrTitleBand.removeElement(organizationtext);
			jrTitleBand.removeElement(organization);
			jrTitleBand.removeElement(timeperiod);
			jrTitleBand.removeElement(timeperiodtext);
			jrTitleBand.removeElement(taskTimeHeading);
			jrTitleBand.removeElement(taskTimeValue);
			jrTitleBand.removeElement(timeperiodtext);
			jrTitleBand.removeElement(filterText);
			jrTitleBand.removeElement(filter);
			jrTitleBand.removeElement(input);
			jrTitleBand.removeElement(inputHeading);
			jrTitleBand.removeElement(inputb);
			jrTitleBand.removeElement(inputBHeading);

		}
		if ((reportType.toLowerCase().indexOf("html") != -1) || (reportType.toLowerCase().indexOf("xls") != -1)) {
			JRDesignBand jrTitleBand = (JRDesignBand) jasperDesign.getTitle();

			JRElement[] titleBandEle = jrTitleBand.getElements();
			JRDesignElement logoImage = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle, "logo_image");
			// Sets the logo width to 595, the layout width used for html and xls output.
			logoImage.setWidth(595);

			// With an empty non-null list, the first step has already removed the graph elements,
			// and these elements are read after that removal, so getElementByKey finds no
			// graphTitle1 and the layout is skipped.
			if (graphIdList != null) {

				JRDesignTextField graphTitle = (JRDesignTextField) JRDesignBand.getElementByKey(titleBandEle,
						"graphTitle1");
				if (graphTitle != null) {
					// Graph 1 layout: the title sits at y 195 with height 25, ending at 220 where
					// the image starts. The image is 225 high and ends at 445. The band height 454
					// leaves 9 units below it.
					graphTitle.setX(30);
					graphTitle.setY(195);
					graphTitle.setWidth(450);
					graphTitle.setHeight(25);
					JRFont graphTitleFont = graphTitle.getFont();
					graphTitleFont.setFontSize(10);

					JRDesignElement graphImage = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
							"graph_image1");
					graphImage.setX(30);
					graphImage.setY(220);
					graphImage.setWidth(450);
					graphImage.setHeight(225);
					jrTitleBand.setHeight(454);

				}
				JRDesignTextField graphTitle1 = (JRDesignTextField) JRDesignBand.getElementByKey(titleBandEle,
						"graphTitle2");

				if (graphTitle != null) {
					// Graph 2 stacks directly under graph 1: the title runs from 445 to 470, and
					// the image from 470 to 695. The band grows to 704, and the page height is
					// raised to 1092 to fit the taller title.
					graphTitle1.setX(30);
					graphTitle1.setY(445);
					graphTitle1.setWidth(450);
					graphTitle1.setHeight(25);
					JRFont graph1TitleFont = graphTitle1.getFont();
					graph1TitleFont.setFontSize(10);

					JRDesignElement graphImage = (JRDesignElement) JRDesignBand.getElementByKey(titleBandEle,
							"graph_image2");
					graphImage.setX(30);
					graphImage.setY(470);
					graphImage.setWidth(450);
					graphImage.setHeight(225);
					jrTitleBand.setHeight(704);
					jasperDesign.setPageHeight(1092);

				}
			}

		}
	}

	/**
	 * Builds a "; "-separated summary, each part being "<display name> <equals|not equals>
	 * <values>", plus a bracketed note when isInheritChild is "true". An "equals" entry is skipped
	 * when its value JSON is empty or has key "0" or "". Any exception, such as unparsable JSON,
	 * is printed and whatever was built so far is returned, which is null if nothing was built.
	 */
	private static String getFilters(ResourceBundle resourceBundle, Map<String, Map<String, String>> filterInputs,
			List<Map<String, Object>> filterList) {
		String filters = null;
		String filterVal = null;
		String filterDisplayName = null;
		String relOperator = null;

		try {
			Iterator<String> itr = filterInputs.keySet().iterator();
			while (itr.hasNext()) {
				Object temp = itr.next();
				Map<String, String> temp_map = filterInputs.get(temp);
				filterVal = temp_map.get("filterValue");
				// filterValue is parsed as a JSON object whose keys are then used as value ids or
				// as the "0" and "" markers.
				JSONObject filterValJSON = new JSONObject(filterVal);
				if ((!filterValJSON.has("0") && !filterValJSON.has("") && filterValJSON.length() != 0)
						|| !temp_map.get("relOperator").equals("equals")) {
					if (temp_map.get("relOperator").equals("equals")) {
						relOperator = resourceBundle.getString("erp.report.common.text_equals");
					} else {
						relOperator = resourceBundle.getString("erp.report.common.text_not_equals");
					}

					filterVal = "";
					for (int i = 0; i < filterList.size(); i++) {
						Map map = filterList.get(i);
						String filterName = (String) map.get("filterName");
						if (filterName.equals(temp_map.get("filterName"))) {
							filterDisplayName = resourceBundle.getString(((String) map.get("filterDisplayName")));
							List filterValues = (List) map.get("filterValues");

							// With key "0", the name of every entry in filterValues is listed,
							// separated by ", ", regardless of the other keys.
							if (filterValJSON.has("0")) {

								for (int j = 0; j < (filterValues).size(); j++) {
									Map valueMap = (Map) filterValues.get(j);
									if (filterVal == null || filterVal.isEmpty()) {
										filterVal = new String();
									} else {
										filterVal = filterVal.concat(", ");
									}
									filterVal = filterVal + resourceBundle.getString(((String) valueMap.get("name")));
								}
							} else {
								// Otherwise each JSON key is matched to a value id, ignoring case.
								// Example: keys "3" and "5" matching ids 3 and 5 whose name keys
								// are k3 and k5 give "<k3 text>, <k5 text>".
								Iterator keyItr = filterValJSON.keys();
								while (keyItr.hasNext()) {
									String keyValue = (String) keyItr.next();
									filterVal = (!filterVal.equalsIgnoreCase("")) ? filterVal + ", " : filterVal;
									for (int j = 0; j < (filterValues).size(); j++) {
										Map valueMap = (Map) filterValues.get(j);
										if (keyValue.equalsIgnoreCase(valueMap.get("id").toString())) {
											filterVal = filterVal
													+ resourceBundle.getString(((String) valueMap.get("name")));
											break;
										}
									}
								}

							}
						}
					}

					if (filters == null) {
						filters = new String();
					} else {
						filters = filters.concat("; ");
					}
					filters = filters + filterDisplayName + " " + relOperator + " " + filterVal;
					// The note is appended only when isInheritChild equals "true", ignoring case.
					filters = filters + (temp_map.get("isInheritChild").equalsIgnoreCase("true")
							? " [ " + resourceBundle.getString("erp.popup.common.Dont_include_child_ous_mailbox_text")
									+ " ]"
							: "");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return filters;
	}

	/**
	 * Sets the heading and value parameters (input_heading, input, input_b_heading, input_b) shown
	 * in the report title. The first auto parameter present in inputValues, in the order written
	 * below, wins; its display value comes from the report form elements. Only when none is
	 * present are the traffic domain, object name, external domain and sender or receiver branches
	 * tried, in that order. Returns the same map.
	 */
	public static Map<String, Object> getInputDataMap(ResourceBundle resourceBundle, DataObject dataObject,
			Map<String, Object> inputDataMap, Map<String, String> inputValues) {

		String autoParam = null; // automatically taken based on param send
		String value = null;

		if ((String) inputValues.get("mailboxFeatures") != null) {
			autoParam = new String("mailboxFeatures");
			value = inputValues.get("mailboxFeatures");
			inputDataMap.put("input_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_mailbox_feature")/* Mailbox features */);
		}

		else if ((String) inputValues.get("distributionlistFeatures") != null) {
			autoParam = new String("distributionlistFeatures");
			value = inputValues.get("distributionlistFeatures");
			inputDataMap.put("input_heading", resourceBundle.getString(
					"erp.report.common.input_element_prefix_text_Distribution_List_Features")/*
																							 * Distribution List
																							 * features
																							 */);
		}

		else if ((String) inputValues.get("archiveState") != null) {
			autoParam = new String("archiveState");
			value = inputValues.get("archiveState");
			inputDataMap.put("input_heading",
					resourceBundle.getString("erp.report.common.input_element_prefix_text_archive_state") /*
																											 * Archive
																											 * state
																											 */);
		}

		else if ((String) inputValues.get("groupBy") != null) {
			autoParam = new String("groupBy");
			value = inputValues.get("groupBy");
			inputDataMap.put("input_heading",
					resourceBundle.getString("erp.report.common.input_element_prefix_text_groupby") /* Group By */);
		}

		else if ((String) inputValues.get("msgdelivSettings") != null) {
			autoParam = new String("msgdelivSettings");
			value = inputValues.get("msgdelivSettings");
			inputDataMap.put("input_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_message_delivery_setting")/*
																									 * Message delivery
																									 * settings
																									 */);
		}

		else if ((String) inputValues.get("mailboxSizeLimit") != null) {
			autoParam = new String("mailboxSizeLimit");
			value = inputValues.get("mailboxSizeLimit");
			inputDataMap.put("input_heading",
					resourceBundle.getString("erp.report.common.input_element_prefix_text_size_restrictions") /*
																											 * size
																											 * restrictions
																											 */);
		}

		else if ((String) inputValues.get("msgSettings") != null) {
			autoParam = new String("msgSettings");
			value = inputValues.get("msgSettings");
			inputDataMap.put("input_heading",
					resourceBundle.getString("erp.report.common.input_element_prefix_text_message_settings") /*
																											 * Message
																											 * settings
																											 */);
		}

		else if ((String) inputValues.get("allotedSizeParam") != null) {
			autoParam = new String("allotedSizeParam");
			value = inputValues.get("allotedSizeParam");
			inputDataMap.put("input_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_comparison_parameter")/* Comparison Parameter */);
		}

		else if ((String) inputValues.get("distributionlistFeatures") != null) {
			autoParam = new String("distributionlistFeatures");
			value = inputValues.get("distributionlistFeatures");
			inputDataMap.put("input_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_Distribution_List_Features")/* Distribution List features */);
		}

		else if ((String) inputValues.get("autoReply") != null) {
			autoParam = new String("autoReply");
			value = inputValues.get("autoReply");
			inputDataMap.put("input_heading",
					resourceBundle.getString("erp.report.common.export_name_autoreply") /* Autoreply */);
		}

		else if ((String) inputValues.get("response") != null) {
			autoParam = new String("response");
			value = inputValues.get("response");
			inputDataMap.put("input_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_scheduleresponse")/* Schedule Response */);
		}

		// Unescapes objectName in the caller's inputValues map in place, so both the branches
		// below and later callers see the unescaped value.
		if (inputValues.get("objectName") != null) {
			inputValues.put("objectName", CommonUtil.unEscapeHtml(inputValues.get("objectName").toString()));
		}

		// resolve the display value of the auto param from the report form elements
		if (autoParam != null) {

			List<Map<String, Object>> reportFormlist = ReportParamsAPI.getReportFormElements(dataObject);
			Map<String, Object> autoParamData = null;

			// Uses only the first form element whose attributeProps name equals the auto
			// parameter. The value is matched against serverValues, and the clientValues entry at
			// the same index is a bundle key. Example: serverValues ["a", "b"], clientValues
			// ["k.a", "k.b"] and value "b" give input = text of "k.b". If nothing matches, input
			// is not set.
			for (int i = 0; i < reportFormlist.size(); i++) {
				autoParamData = reportFormlist.get(i);
				Properties attrib = (Properties) autoParamData.get("attributeProps");
				if (autoParam.equals(attrib.get("name"))) {
					List<String> clientValuesList = (List) attrib.get("clientValues");
					List<String> serverValuesList = (List) attrib.get("serverValues");
					for (int j = 0; j < serverValuesList.size(); j++) {
						if (serverValuesList.get(j).equals(value)) {
							inputDataMap.put("input", resourceBundle.getString(clientValuesList.get(j)));
							break;
						}
					}
					break;
				}
			}

		}
		// traffic domain filter
		else if ((String) inputValues.get("trafficDomain") != null) {
			// "1=1" adds no domain entry, while "internal=1" and "internal=0" pick the internal or
			// external mails text, compared ignoring case. With an objectType, the heading reads
			// "Domain Filter" and the object name goes to input_b. Without one, the heading reads
			// "Mails from/to".
			String objType = inputValues.get("objectType");
			String domainFilter = inputValues.get("trafficDomain");
			if (objType != null) {

				if (objType.equals("group")) {
					inputDataMap.put("input_b_heading", resourceBundle
							.getString("erp.report.common.input_element_prefix_text_distribution_list_name")/*
																											 * /Distribution
																											 * List name
																											 */);
				} else if ((objType.equals("mailbox")) || (objType.equals("mailboxlist"))) {
					inputDataMap.put("input_b_heading",
							resourceBundle.getString("erp.report.common.input_element_prefix_text_mailbox") /* Mailbox */);
				}
				inputDataMap.put("input_b", (String) inputValues.get("objectName"));
				if (!domainFilter.equalsIgnoreCase("1=1")) {
					if (domainFilter.equalsIgnoreCase("internal=1")) {
						inputDataMap.put("input_heading", resourceBundle
								.getString("erp.report.common.input_element_prefix_text_domain_filter")/* Domain Filter */);
						inputDataMap.put("input", resourceBundle
								.getString("erp.report.common.input_element_prefix_text_internal_mails")/* Internal mails */);
					} else if (domainFilter.equalsIgnoreCase("internal=0")) {
						inputDataMap.put("input_heading", resourceBundle
								.getString("erp.report.common.input_element_prefix_text_domain_filter")/* Domain Filter */);
						inputDataMap.put("input", resourceBundle
								.getString("erp.report.common.input_element_prefix_text_external_mails")/* External mails */);
					}
				}

			} else if (!domainFilter.equalsIgnoreCase("1=1")) {
				if (domainFilter.equalsIgnoreCase("internal=1")) {
					inputDataMap.put("input_heading", resourceBundle
							.getString("erp.report.common.input_element_prefix_text_mails_from_to")/* Mails from/to */);
					inputDataMap.put("input", resourceBundle
							.getString("erp.report.common.input_element_prefix_text_internal_mails")/* Internal mails */);
				} else if (domainFilter.equalsIgnoreCase("internal=0")) {
					inputDataMap.put("input_heading", resourceBundle
							.getString("erp.report.common.input_element_prefix_text_mails_from_to")/* Mails from/to */);
					inputDataMap.put("input", resourceBundle
							.getString("erp.report.common.input_element_prefix_text_external_mails")/* External mails */);
				}
			}

		} else if ((String) inputValues.get("objectName") != null) {
			// Expects objectType alongside objectName, because equals is called on it. Types other
			// than those listed leave input_heading unset, while input still receives the object
			// name.
			String objType = inputValues.get("objectType");
			if (objType.equals("group")) {
				inputDataMap.put("input_heading", resourceBundle
						.getString("erp.report.common.input_element_prefix_text_distribution_list_name")/*
																										 * Distribution
																										 * List name
																										 */);
			} else if ((objType.equals("mailbox")) || (objType.equals("mailboxlist"))) {
				inputDataMap.put("input_heading",
						resourceBundle.getString("erp.report.common.input_element_prefix_text_mailbox") /* Mailbox */);
			} else if (objType.equals("RetentionPoliciesList")) {
				inputDataMap.put("input_heading",
						resourceBundle.getString("erp.report.common.input_element_prefix_text_retention_policy") /*
																															 * Retention
																															 * policy
																															 */);
			} else if (objType.equals("userlist")) {
				inputDataMap.put("input_heading",
						resourceBundle.getString("erp.report.common.input_element_prefix_text_user") /* User */);
			} else if (objType.equals("ExternalUserList")) {
				inputDataMap.put("input_heading", resourceBundle
						.getString("erp.report.common.input_element_prefix_text_external_user")/* External user */);
			}
			inputDataMap.put("input", (String) inputValues.get("objectName"));

		}

		else if ((String) inputValues.get("externalDomainName") != null) {
			// external domain name and (sender or receiver) name
			if (inputValues.get("senderObjectName") != null) {
				inputDataMap.put("input_heading",
						resourceBundle.getString("erp.report.common.input_element_prefix_text_sender_address") /*
																												 * Sender
																												 * Address
																												 */);
				inputDataMap.put("input", (String) inputValues.get("senderObjectName"));

			} else if (inputValues.get("receiverObjectName") != null) {
				inputDataMap.put("input_heading", resourceBundle
						.getString("erp.report.common.input_element_prefix_text_recipient_address") /*
																													 * Recipient
																													 * Address
																													 */);
				inputDataMap.put("input", (String) inputValues.get("receiverObjectName"));
			}
			inputDataMap.put("input_b_heading", resourceBundle
					.getString("erp.report.common.input_element_prefix_text_external_domain")/* External domain */);
			inputDataMap.put("input_b", (String) inputValues.get("externalDomainName"));

		}

		else if (((String) inputValues.get("senderObjectName") != null)
				|| ((String) inputValues.get("receiverObjectName") != null)) {
			// sender and receiver object name
			if (inputValues.get("senderObjectName") != null) {
				inputDataMap.put("input_heading",
						resourceBundle.getString("erp.report.common.input_element_prefix_text_sender_address") /*
																												 * Sender
																												 * Address
																												 */);
				inputDataMap.put("input", (String) inputValues.get("senderObjectName"));
			}

			if (inputValues.get("receiverObjectName") != null) {
				inputDataMap.put("input_b_heading", resourceBundle
						.getString("erp.report.common.input_element_prefix_text_recipient_address") /*
																													 * Recipient
																													 * Address
																													 */);
				inputDataMap.put("input_b", (String) inputValues.get("receiverObjectName"));
			}
		}

		return inputDataMap;
	}

}
