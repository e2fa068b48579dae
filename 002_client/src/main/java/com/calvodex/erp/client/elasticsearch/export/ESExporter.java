/*
 * Exports Elasticsearch-backed reports. The first export method has ExportContent write the report
 * file and then streams it through ReportExporter. When the user has an export password, or the
 * report type is html, it zips the output and streams the zip instead. The second method loads the
 * report rows and column list, then fills inputDataMap with graph elements, filter text and input
 * data. It then builds a JasperPrint from those rows. The three calls that fill inputDataMap must
 * run before getJasperPrint, which reads the map.
 */
package com.calvodex.erp.client.elasticsearch.export;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.export.ReportExporter;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.ReportJRDataSource;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperPrint;

public class ESExporter {
    public static void export(HttpServletRequest request, HttpServletResponse response, ResourceBundle resourceBundle, DataObject dataObject, ReportParams reportParams,
                              long reportId, long cvId, Map<String, String> inputValues, String filterCriteria, Map<String, Object> inputDataMap, String reportType,
                              Map<String, Object> addionalSQLPropsMap, Map<Long, List<Long>> cvGraphIdMap, String storagePath, String reportFileName) {
        try {
            String filePath = null;
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            // The password is per login ID. A null value is turned into "" so the empty check
            // below can decide on the zip path.
            String exportPassword = CommonUtil.getExportPassword(loginId);
            String contentType = "";
            exportPassword = (exportPassword != null) ? exportPassword : "";
            filePath = ExportContent.esExport(resourceBundle, dataObject, reportParams, reportId, cvId, inputValues, filterCriteria, inputDataMap, reportType, addionalSQLPropsMap, cvGraphIdMap, storagePath, reportFileName);
            // For example, a "pdf" report with no password is sent as written, while "pdf" with a
            // password, or any "html" report, goes to the zip branch. In the direct branch a null
            // filePath means nothing is sent.
            if (!reportType.equals("html") && exportPassword.equalsIgnoreCase("")) {
                if (filePath != null) {
                    ReportExporter.getInstance().exportReport(filePath, response, reportFileName, reportType, request, contentType);
                }
            } else {
                // The zip is written under storagePath with the report file name and a ".zip"
                // extension. For storagePath "/tmp/exp" and name "r1" it becomes "/tmp/exp/r1.zip"
                // on a system whose separator is "/". That is the path streamed below with content
                // type "zip".
                ZipUtil.addToZip(0L, storagePath, reportFileName, reportType, exportPassword);
                contentType = "zip";
                ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + "." + "zip", response, reportFileName, reportType, request, contentType);
            }
        } catch (Exception ex) {
            // Errors are printed and passed on to the caller.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    /**
     * Rows and their total come from getESReportRows as the "result" and "count" entries. Graph
     * IDs for the view are looked up in cvGraphIdMap by cvId and used both for the graph elements
     * and in getJasperPrint.
     */
    public static JasperPrint export(ResourceBundle resourceBundle, String filterCriteria, String searchCriteria, Map<String, String> inputValues, Long cvId, DataObject dataObject, Map<String, Object> inputDataMap, Map<String, Object> addionalSQLPropsMap, Map<Long, List<Long>> cvGraphIdMap, Map<String, Map<String, String>> filterInputs, List<Map<String, Object>> filterList, String reportType, ReportParams reportObj, boolean isForSchedule) throws Exception {
        List<Map<String, Object>> selectPropertiesList = CustomViewAPI.getColumnList(dataObject, cvId);
        Map resultObj = ExportContent.getESReportRows(resourceBundle, cvId, dataObject, reportObj, inputValues);
        final int totalRecordCount = (Integer) resultObj.get("count");
        List<List<Object>> reportsList = (ArrayList<List<Object>>) resultObj.get("result");

        final List<Long> graphIds = cvGraphIdMap.get(cvId);
        ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIds);
        ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
        ExportContent.getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
        ReportJRDataSource dataSource = new ReportJRDataSource(reportsList);
        final JasperPrint jasperPrint = ExportContent.getJasperPrint(-1, dataSource,resourceBundle, selectPropertiesList, reportType, inputDataMap, graphIds, cvId);

        return jasperPrint;
    }

}
