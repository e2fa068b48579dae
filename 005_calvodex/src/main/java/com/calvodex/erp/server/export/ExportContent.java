/*
 * Builds JasperReports prints for report exports. Each path loads a JRXML design from the server's
 * webapps/erp/jrxml folder and strips or rearranges title, header, footer and graph elements
 * according to the export type string. It then compiles the design and fills it from report rows
 * and from the parameters held in inputDataMap. Rows come from a ready list (export,
 * splitAndExport) or from SQL result sets read in chunks (exportFromResultSet,
 * exportForSubReport). The chunked paths save each chunk as a temporary .jrprint file, and
 * ReportSchedulerExporter merges those files into a single output file under storagePath. The
 * public entry points fill inputDataMap through setGraphElements, setFilterString and
 * getInputDataMap before any fill, because the design's parameters are read from that map.
 */
package com.calvodex.erp.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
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
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

/**
 * Only static members; the one piece of shared state is transformerList, which every caller of
 * checkForAdvanceExport reads.
 */
public class ExportContent {
    
    /**
     * Fully qualified transformer class names. checkForAdvanceExport refuses the AdvanceExporter
     * route when any report column's TRANSFORMER value appears here, so such columns always go
     * through the Jasper design path.
     */
    public static  ArrayList transformerList = null;
    
    static {
        // Filled once when the class loads. Matching uses List.contains, an exact and
        // case-sensitive string comparison, so each entry must be spelled exactly as the column
        // metadata spells it, including RoomUsagetransformer.
        transformerList = new ArrayList();
        transformerList.add("com.calvodex.erp.server.transformers.ServerRoleTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.AlertMessageTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.AttributesModifiedTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.ColumnTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.PermissionTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.PFPermissionTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.MailboxSizeStatusTransformer");
        transformerList.add("com.calvodex.erp.server.transformers.RoomUsagetransformer");
    }
    
    
    /**
     * Builds the single-page organization traffic summary. inputValues must hold orgId, FROM and
     * TO, and inputDataMap must hold isPrintableView as a Boolean. Every field is a report
     * parameter, so the fill uses an empty data source.
     */
    public static JasperPrint orgTrafficPrint(ResourceBundle resourceBundle,String reportType,Map<String, Object> inputDataMap,Map<String, String> inputValues) throws Exception{
        
        JasperReport jasperReport = null;
        JasperPrint print = null;
        JasperDesign jasperDesign = null;
        Boolean isPrintableView = false;
        String reportDesignFileName = null;
        String serverHome = System.getProperty("server.dir");
        
        String orgId = (String)inputValues.get("orgId");
        String fromValue = (String)inputValues.get("FROM");
        String toValue = (String)inputValues.get("TO");
        String businessHoursQuery = "";
        // The business-hours clause is read from businessHoursCri only after
        // ReportParamsUtil.processBusinessHours has run on the same map. The clause stays empty
        // when no businessHours key is present.
        if(inputValues.containsKey("businessHours"))
        {
            ReportParamsUtil.processBusinessHours(inputValues);
            businessHoursQuery = inputValues.get("businessHoursCri");
            // String.replace swaps every occurrence of the placeholder for the time-zone
            // expression that the active QueryGenerator produces from the QUERY_TIME_ZONE input.
            String qTimeZone = "${QUERY_TIME_ZONE}";
            if(businessHoursQuery.contains("${QUERY_TIME_ZONE}"))
            {
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
                businessHoursQuery = businessHoursQuery.replace(qTimeZone, value);
            }
        }
        // The summary values are strings, and the counts are parsed as longs below, so
        // NO_OF_MSGS_SENT and NO_OF_MSGS_RCVD must be numeric whenever the map is non-empty.
        HashMap<String,String> organizationTrafficMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId,fromValue,toValue,businessHoursQuery);
        if(organizationTrafficMap!=null && !organizationTrafficMap.isEmpty()){
         // Only when both counts are below 1 is there nothing to show. For example, sent "0" and
         // received "5" gives false && true and the report is built; "0" and "0" throws the
         // IllegalArgumentException that the other export paths also throw for empty results.
         if((Long.parseLong(organizationTrafficMap.get("NO_OF_MSGS_SENT")) < 1) && (Long.parseLong(organizationTrafficMap.get("NO_OF_MSGS_RCVD")) < 1)) { 
            throw new IllegalArgumentException();
        }
        // Label and value parameters must be in inputDataMap before fillReport runs, because the
        // design reads them only as parameters.
        setOrgTraffic(resourceBundle,organizationTrafficMap,inputDataMap);
        
        String imageRelativePath="";
        String imageWebappPath="/";
        int index= imageRelativePath.indexOf(imageWebappPath);
        int rreport = imageRelativePath.indexOf(".html");
        imageRelativePath="";
        index= imageRelativePath.indexOf(imageWebappPath);
        rreport = imageRelativePath.indexOf(".html");
        // The design is chosen by substring tests on the lowercased type. A type containing html
        // or xls uses the HTML design, one containing csv uses the CSV design, and anything else,
        // such as pdf, uses the default. Because these are substring tests, "xlsx" also picks the
        // HTML design.
        if(!(reportType.toLowerCase().indexOf("html")== -1) || !(reportType.toLowerCase().indexOf("xls")==-1)){
            reportDesignFileName = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"HTMLOrgSummaryDesign.xml");
        }else if(!(reportType.toLowerCase().indexOf("csv")==-1)){
            reportDesignFileName = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"CSVOrgSummaryDesign.xml"); 
        }else{
            reportDesignFileName = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"OrgSummaryDesign.xml");   
        }        
        jasperDesign = JRXmlLoader.load(reportDesignFileName);
        // The cast value is unboxed in the comparison below, so a missing isPrintableView entry
        // makes that comparison fail.
        isPrintableView = (Boolean)inputDataMap.get("isPrintableView");
        // Print and close buttons are removed only from html/xls output that is not a printable
        // view. CSV and PDF keep their design's title elements at this point.
        if(((!(reportType.toLowerCase().indexOf("html")== -1)) || (!(reportType.toLowerCase().indexOf("xls")==-1)))==true && isPrintableView == false)
        {
            removePrintElements(jasperDesign);
        }
        // This must run after the design is loaded and before it is compiled. It edits the bands
        // and sets IS_IGNORE_PAGINATION, which fillReport reads from the same map.
        pageHeaderFooter(inputDataMap,reportType,jasperDesign);
        jasperReport = JasperCompileManager.compileReport(jasperDesign);
        print =  JasperFillManager.fillReport(jasperReport,inputDataMap,new JREmptyDataSource());
        }else{
            throw new IllegalArgumentException();
        }
        return print;    
    }
    
    /**
     * For xls or csv types, this empties the page header and footer bands, sets their height to 0,
     * and turns on IS_IGNORE_PAGINATION so the output runs as one continuous page. For html or pdf
     * it sets the flag to false. Any other type leaves the map untouched. Because xls/csv is
     * tested first, a type containing both "xls" and "pdf" follows the xls rule.
     */
    private static void pageHeaderFooter(Map inputDataMap, String reportType, JasperDesign jasperDesign)
    {
        if((!(reportType.toLowerCase().indexOf("xls")==-1)==true)|| (!(reportType.toLowerCase().indexOf("csv")==-1)==true))
        {
            JRDesignBand jasperPageHeader = (JRDesignBand) jasperDesign.getPageHeader();
            JRElement[] reportHeaderBandElements = jasperPageHeader.getElements();
            // The loop walks the array returned by getElements before any removal, so removing
            // elements from the band does not shift the indices being visited.
            for(int i =0; i<reportHeaderBandElements.length;i++)
            {
                JRDesignElement designElement = (JRDesignElement)reportHeaderBandElements[i];
                jasperPageHeader.removeElement(designElement);
            }
            jasperPageHeader.setHeight(0);
            
            JRDesignBand jasperPageFooter = (JRDesignBand) jasperDesign.getPageFooter();
            JRElement[] reportFooterBandElements = jasperPageFooter.getElements();
            for(int i =0; i<reportFooterBandElements.length;i++)
            {
                JRDesignElement designElement = (JRDesignElement)reportFooterBandElements[i];
                jasperPageFooter.removeElement(designElement);
            }
            jasperPageFooter.setHeight(0);
            inputDataMap.put("IS_IGNORE_PAGINATION",true);
        }
        else if(!(reportType.toLowerCase().indexOf("html")==-1)==true || !(reportType.toLowerCase().indexOf("pdf")==-1)==true)
        {
            inputDataMap.put("IS_IGNORE_PAGINATION",false);
        }
    }
    /**
     * Copies localized labels and the summary's traffic figures into inputDataMap under the
     * parameter names used by the organization summary designs. Figures keep the string form that
     * OrgTrafficSummaryUtil returned. A null or empty map adds nothing.
     */
    private static void setOrgTraffic(ResourceBundle resourceBundle,HashMap organizationTrafficMap,Map inputDataMap)
    {
       if(organizationTrafficMap!=null && !organizationTrafficMap.isEmpty()){
            inputDataMap.put("sent",resourceBundle.getString("erp.common.text_sent"));
            inputDataMap.put("received",resourceBundle.getString("erp.common.text_received"));
            inputDataMap.put("totalNoOfMsgs_text",resourceBundle.getString("erp.common.text_total_no_of_mails"));
            inputDataMap.put("totalVolOfMsgs_text",resourceBundle.getString("erp.common.text_total_volume_of_mails_MB"));
            inputDataMap.put("internal_text",resourceBundle.getString("erp.common.text_internal"));
            inputDataMap.put("external_text",resourceBundle.getString("erp.common.text_external"));
            inputDataMap.put("internalMB_text",resourceBundle.getString("erp.common.text_internal_MB"));
            inputDataMap.put("externalMB_text",resourceBundle.getString("erp.common.text_external_MB"));
            inputDataMap.put("total_text",resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.total"));
            inputDataMap.put("size_text",resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.size_MB"));
            inputDataMap.put("count_text",resourceBundle.getString("erp.report.organization_traffic.org_traf_summary.count"));
            inputDataMap.put("totalNoOfMsgsSent",organizationTrafficMap.get("NO_OF_MSGS_SENT"));
            inputDataMap.put("totalVolOfMsgsSent",organizationTrafficMap.get("VOL_OF_MSGS_SENT"));
            inputDataMap.put("totalNoOfMsgsRcvd",organizationTrafficMap.get("NO_OF_MSGS_RCVD"));
            inputDataMap.put("totalVolOfMsgsRcvd",organizationTrafficMap.get("VOL_OF_MSGS_RCVD"));
            inputDataMap.put("internal_sent_no",organizationTrafficMap.get("NO_OF_INT_MSGS_SENT"));
            inputDataMap.put("external_sent_no",organizationTrafficMap.get("NO_OF_EXT_MSGS_SENT"));
            inputDataMap.put("internal_sent_vol",organizationTrafficMap.get("VOL_OF_INT_MSGS_SENT"));
            inputDataMap.put("external_sent_vol",organizationTrafficMap.get("VOL_OF_EXT_MSGS_SENT"));
            inputDataMap.put("internal_rcvd_no",organizationTrafficMap.get("NO_OF_INT_MSGS_RCVD"));
            inputDataMap.put("external_rcvd_no",organizationTrafficMap.get("NO_OF_EXT_MSGS_RCVD"));
            inputDataMap.put("internal_rcvd_vol",organizationTrafficMap.get("VOL_OF_INT_MSGS_RCVD"));
            inputDataMap.put("external_rcvd_vol",organizationTrafficMap.get("VOL_OF_EXT_MSGS_RCVD"));
        }   
                
    }
    
    /**
     * Method to create JasperPrint Object which is used to export report.
     * @return JasperPrint Object to export
     */
    public static JasperPrint export(ResourceBundle resourceBundle, String filterCriteria , String searchCriteria, Map<String, String> inputValues, Long cvId, DataObject dataObject, Map<String, Object> inputDataMap, Map<String, Object> addionalSQLPropsMap, Map<Long, List<Long>> cvGraphIdMap, Map<String, Map<String, String>> filterInputs, List<Map<String, Object>> filterList,String reportType,ReportParams reportObj, boolean isForSchedule) throws Exception {
        
        List<Map<String,Object>> columnList = null;
        List<List<Object>> reportRowsList = null;
        List<Long> graphIdList = null;

        // The column list is fetched first because getReportRows uses it to find sub-report
        // columns and the design uses it to build header and detail bands.
        columnList = CustomViewAPI.getColumnList(dataObject, cvId);
        reportRowsList = getReportRows(cvId, dataObject ,reportObj,searchCriteria,inputValues,filterCriteria,addionalSQLPropsMap,columnList,resourceBundle);
        
        // graphIdList is null when the custom view has no graphs; setGraphElements and
        // removeGraphElements both accept null.
        graphIdList = (List<Long>) cvGraphIdMap.get(cvId);
        setGraphElements(resourceBundle,dataObject,cvId,inputValues,filterCriteria,inputDataMap,graphIdList);

        setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);

        // getInputDataMap also writes back into inputValues (the expanded businessHoursCri and an
        // unescaped objectName), so this call changes the caller's map.
        getInputDataMap(resourceBundle, dataObject,inputDataMap, inputValues);

        ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsList);
        // All rows go into a single print. A printCount of -1 never exceeds 1, so getJasperPrint
        // always applies pageHeaderFooter here, CSV included.
        JasperPrint print = getJasperPrint(-1, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
        
        return print;        
    }
    
    /**
     * Loads ExportDesign.xml, shapes it for the type and columns, compiles it and fills it from
     * dataSource. The method is static synchronized, so only one print is built at a time in the
     * JVM; concurrent calls therefore also cannot interleave their writes of the shared
     * SubReportDesign.jasper file with another call's compile and fill.
     */
    private static synchronized JasperPrint getJasperPrint(int printCount, JRDataSource dataSource, ResourceBundle resourceBundle, List<Map<String, Object>> columnList, String reportType, Map<String, Object> inputDataMap, List<Long> graphIdList, Long cvId) throws Exception
    {
        JasperPrint print = null;
        JasperReport jasperReport = null;
        String serverHome = System.getProperty("server.dir");

        String reportDesignFileName = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"ExportDesign.xml");
        JasperDesign jasperDesign = JRXmlLoader.load(reportDesignFileName);
        if(inputDataMap != null)
        {
            // pageHeaderFooter is skipped only for CSV chunks after the first. With printCount 1
            // it runs; with printCount 2 and type csv it does not, so those chunks keep the
            // design's page bands and the IS_IGNORE_PAGINATION value the first chunk left in the
            // shared map.
            if(!((reportType.toLowerCase().indexOf("csv")==-1)==false && printCount >1))
            {
                pageHeaderFooter(inputDataMap,reportType,jasperDesign);
            }
        }
        // Graph and title elements are removed or repositioned before fillBand adds the column
        // elements, and before compilation.
        removeGraphElements(reportType, graphIdList, jasperDesign);
        // isPrintableView must be present as a Boolean, because it is unboxed for the comparison.
        Boolean isPrintableView = (Boolean)inputDataMap.get("isPrintableView");
        if(isPrintableView == false)
        {
        removePrintElements(jasperDesign);
        }
        JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
        JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
        // Column widths for the main columns come from JRDesignUtil using the resource bundle, the
        // column list and the export type.
        Hashtable<String, Integer> columnWidths = JRDesignUtil.calculateWidth(resourceBundle, columnList, reportType);
        // For views with sub-report columns, HTML output is not paginated, and a separate
        // sub-report design is built, compiled to SubReportDesign.jasper and passed to fillBand
        // with the sub-report column widths.
        if(JRDesignUtil.containsSubReports(cvId))
        {
          if(!(reportType.toLowerCase().indexOf("html")==-1))
          {
                inputDataMap.put("IS_IGNORE_PAGINATION",true);
          }  
            List<Map<String, Object>> subcolumnlist = JRDesignUtil.getSubColumnList(cvId,resourceBundle);
            String subreportDesignFileName = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"SubReportDesign.xml");
            String reportjasperdesign = new String(serverHome+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"SubReportDesign.jasper");
            JasperDesign subjasperDesign = JRXmlLoader.load(subreportDesignFileName);
            JRDesignBand subheaderBand = (JRDesignBand) subjasperDesign.getColumnHeader();
            JRDesignBand subdetailBand = (JRDesignBand) subjasperDesign.getDetail();
            Hashtable<String,Integer> subcolumnWidths = JRDesignUtil.calculateWidth(resourceBundle, subcolumnlist, reportType);
            subjasperDesign = JRDesignUtil.fillBandSubReport(resourceBundle, subcolumnWidths, subjasperDesign, subheaderBand, subdetailBand, subcolumnlist,reportType);            
            // The compiled sub-report is written to a fixed path in the jrxml folder, and each
            // call with sub-reports overwrites it.
            JasperCompileManager.compileReportToFile(subjasperDesign,reportjasperdesign);
            JRDesignUtil.fillBand(resourceBundle, subcolumnWidths, jasperDesign, headerBand, detailBand,subjasperDesign,columnList,reportType,cvId);    
        }
        else{
            JRDesignUtil.fillBand(resourceBundle, columnWidths, jasperDesign, headerBand, detailBand,columnList,reportType);
        }
        // Only PDF output switches the title band's text fields to the larger font from
        // setTitleBandFont.
        if(reportType.toLowerCase().indexOf("pdf")!= -1)
        {
            setTitleBandFont(jasperDesign);
        }
        // The design is compiled on every call because it has just been edited for this type,
        // column list and chunk. The fill consumes dataSource, so each data source serves only one
        // print.
        jasperReport = JasperCompileManager.compileReport(jasperDesign);
        print = JasperFillManager.fillReport(jasperReport,inputDataMap,dataSource);
        
        return print;
    }
    
    /**
     * Applies one report font, built by JRDesignUtil from the arguments shown, to thirteen keyed
     * text fields in the title band. Each key must exist in the design's title band, because
     * setFont is called on every lookup result without a null check.
     */
    private static void setTitleBandFont(JasperDesign jasperDesign)
    {
        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
        JRDesignReportFont columnFont = JRDesignUtil.getJRDesignReportFont("Arial_Column", "Verdana", 20, true, false);
        JRDesignTextField tf1 = (JRDesignTextField)titleBand.getElementByKey("report_title");
        JRDesignTextField tf2 = (JRDesignTextField)titleBand.getElementByKey("organization_text");
        JRDesignTextField tf3 = (JRDesignTextField)titleBand.getElementByKey("organization");
        JRDesignTextField tf6 = (JRDesignTextField)titleBand.getElementByKey("time_period_text");
        JRDesignTextField tf7 = (JRDesignTextField)titleBand.getElementByKey("time_period");
        JRDesignTextField tf8 = (JRDesignTextField)titleBand.getElementByKey("task_collected_time_heading");
        JRDesignTextField tf9 = (JRDesignTextField)titleBand.getElementByKey("input-1");
        JRDesignTextField tf10 = (JRDesignTextField)titleBand.getElementByKey("filter_text");
        JRDesignTextField tf11 = (JRDesignTextField)titleBand.getElementByKey("filters");
        JRDesignTextField tf12 = (JRDesignTextField)titleBand.getElementByKey("input");
        JRDesignTextField tf13 = (JRDesignTextField)titleBand.getElementByKey("input_heading");
        JRDesignTextField tf14 = (JRDesignTextField)titleBand.getElementByKey("input_b");
        JRDesignTextField tf15 = (JRDesignTextField)titleBand.getElementByKey("input_b_heading");
        tf1.setFont(columnFont);
        tf2.setFont(columnFont);
        tf3.setFont(columnFont);
        tf6.setFont(columnFont);
        tf7.setFont(columnFont);
        tf8.setFont(columnFont);
        tf9.setFont(columnFont);
        tf10.setFont(columnFont);
        tf11.setFont(columnFont);
        tf12.setFont(columnFont);
        tf13.setFont(columnFont);
        tf14.setFont(columnFont);
        tf15.setFont(columnFont);
    }
    
    /**
     * Fills one print and saves it under prefix + printCount + ".jrprint". For example, prefix
     * "/opt/x/temp/jaspertemp/ExportReport_42_" with printCount 3 gives
     * ".../ExportReport_42_3.jrprint". The returned path is what JRArrayList collects for the
     * later merge.
     */
    private static String writeDataToJasperPrintFile(int printCount, String tmpJRReportFilePrefix, JRDataSource dataSource, ResourceBundle resourceBundle, List<Map<String, Object>> columnList, String reportType, Map<String, Object> inputDataMap, List<Long> graphIdList, Long cvId) throws Exception
    {
        JasperPrint print = getJasperPrint(printCount, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
        String tempJRReportFileName = tmpJRReportFilePrefix+ printCount +".jrprint";
        JRSaver.saveObject(print, tempJRReportFileName);
        return tempJRReportFileName;
    }
    
    /**
     * Exports an in-memory row list to storagePath/reportFileName.reportType. It uses
     * AdvanceExporter when there are no graphs and the type is neither html nor xls; otherwise it
     * writes Jasper prints in chunks of splitCount rows and merges them. An empty row list throws
     * IllegalArgumentException.
     */
    public static String splitAndExport(List<List<Object>> reportRowsList, List<Map<String, Object>> columnList, List<Long> graphIdList, String storagePath, Long cvId, ResourceBundle resourceBundle, Map<String, Object> inputDataMap, String reportType, String reportFileName, int splitCount, boolean isForReportScheduling) throws Exception
    {
        String filePath = null;
        try
        {
            if(reportRowsList.size() < 1)
            {
                throw new IllegalArgumentException();
            }
            // Unlike the substring tests elsewhere, these checks use case-insensitive whole-string
            // equality, so "HTML" is excluded but "xlsx" is not.
            if(!(graphIdList != null && graphIdList.size()>0) && !reportType.equalsIgnoreCase("html") && !reportType.equalsIgnoreCase("xls")) {
                    JSONObject exportObject = new JSONObject();
                    exportObject.put("exportType", reportType);
                    exportObject.put("reportName", reportFileName);
                    exportObject.put("storagePath", storagePath);
                    exportObject.put("columnList", columnList);
                    AdvanceExporter adExport = new AdvanceExporter();
                    adExport.processExport(exportObject, inputDataMap, reportRowsList);
            }
            else
            {
                // The number of chunks is the ceiling of rows / splitCount. For example, 120001
                // rows with splitCount 50000 gives 2, and the remainder of 20001 raises it to 3.
                // splitCount must be positive; a zero splitCount makes the division throw
                // ArithmeticException.
                int count = reportRowsList.size()/splitCount;
                count = reportRowsList.size() % splitCount == 0 ? count : count+1;
                // Temporary prints live under product.home, or under server.home when product.home
                // is not set.
                String productHome = System.getProperty("product.home");
                if(productHome == null)
                {
                    productHome = System.getProperty("server.home");
                }
                String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
                FileUtil.makeDirectory(storagePath);
                FileUtil.makeDirectory(jasperTempDir);
                // The random number from RandomNumberGenerator separates this export's temporary
                // file names from those of other exports in the shared jaspertemp folder.
                String tmpJRReportFilePrefix = jasperTempDir+File.separator+"ExportReport_"+RandomNumberGenerator.GetRandomInteger()+"_";
                JRArrayList tempJRReportList = new JRArrayList();
                int printCount = 0;
                for (int i = 0; i < count;) {
                    // The lower bound is evaluated before ++i, so each pass covers [i*splitCount,
                    // (i+1)*splitCount) and advances the loop counter. With 120001 rows and 50000
                    // the slices are [0,50000), [50000,100000) and [100000,120001), the last one
                    // clipped by Math.min.
                    ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsList.subList(i*splitCount, Math.min(reportRowsList.size(), ++i*splitCount)));
                    // printCount starts at 1, which is the only value for which getJasperPrint
                    // applies pageHeaderFooter to CSV output.
                    printCount++;
                    String tempFileName = writeDataToJasperPrintFile(printCount, tmpJRReportFilePrefix, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
                    tempJRReportList.add(tempFileName);
                }
                // The merge format is chosen by substring, in the order pdf, xls, csv, html. A
                // type matching none of them produces no output file, but the temporary prints are
                // still deleted afterwards.
                if(reportType.toLowerCase().indexOf("pdf") != -1)
                {
                    ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, reportFileName+"."+reportType, storagePath);
                }
                else if(reportType.toLowerCase().indexOf("xls") != -1)
                {
                    ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, reportFileName+"."+reportType, storagePath);
                }
                else if(reportType.toLowerCase().indexOf("csv") != -1)
                {
                    ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, reportFileName+"."+reportType, storagePath);
                }
                else if(reportType.toLowerCase().indexOf("html") != -1)
                {
                    ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, reportFileName+"."+reportType, storagePath);
                }
                // The temporary .jrprint files are deleted only after the merge has written the
                // final file.
                tempJRReportList.deleteJRFiles();
            }
            // The path is returned for scheduled exports and for non-HTML types; an on-demand HTML
            // export returns null.
            if(isForReportScheduling || (reportType.toLowerCase().indexOf("html") == -1))
            {
                filePath = storagePath+File.separator+reportFileName+"."+reportType;
            }
            return filePath;
        }
        catch(Exception e)
        {
            // The trace is printed and the same exception is rethrown, so callers still see the
            // original failure.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Exports a custom view straight from SQL. Queries are run in pages of 50000 rows. Each page's
     * result set is read through a ReportJRResultSetDataSource in chunks of splitCount rows, one
     * temporary print per chunk, and all chunks are merged at the end. When checkForAdvanceExport
     * approves, the SQL is handed to AdvanceExporter instead.
     */
    public static String exportFromResultSet(String storagePath, Long cvId, DataObject dataObject , ReportParams report, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap,ResourceBundle resourceBundle, Map<String, Object> inputDataMap, String reportType, String reportFileName, Map<String, Map<String, String>> filterInputs, Map<Long, List<Long>> cvGraphIdMap, List<Map<String, Object>> filterList, int splitCount, boolean isForReportScheduling) throws Exception
    {
        
        String filePath = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        int i = 0;
        int size = 0;
        List<Map<String,Object>> columnList = null;
        List<Map<String, Object>> sqlColumnList = null;
        List<Long> graphIdList = null;
        
        JRArrayList tempJRReportList = null;
        try
        {
            columnList = CustomViewAPI.getColumnList(dataObject, cvId);
            // An empty filter string is turned into null, so SQLQueryAPI and setGraphElements
            // receive the same value as when no filter is given.
            if(filterCriteria != null &&  filterCriteria.equals("") ) {
                filterCriteria = null;
            }
            // sqlColumnList drives the SQL text, while columnList drives the data source and the
            // design's columns.
            sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
            graphIdList = (List<Long>) cvGraphIdMap.get(cvId);
            // Graph paths, the filter summary and the input headings must be in inputDataMap
            // before the first chunk is filled, because every chunk's fill reads the same map.
            setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
            setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
            getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);

            if(!checkForAdvanceExport(graphIdList,reportType,sqlColumnList)) {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    // A scrollable result set is needed because the code calls next() to test for
                    // rows and then previous() to step back before the data source reads.
                    statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    statement.setFetchSize(0);//set to JDBC default fetch size
                    // startIndex is 1-based and advances by limit per page. Both values reach
                    // SQLQueryAPI through addionalSQLPropsMap, which is the caller's map and is
                    // changed in place.
                    Integer startIndex = 1;//rows start with index 1
                    Integer limit = 50000;
                    String productHome = System.getProperty("product.home");
                    if(productHome == null)
                    {
                        productHome = System.getProperty("server.home");
                    }
                    String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
                    FileUtil.makeDirectory(storagePath);
                    FileUtil.makeDirectory(jasperTempDir);
                    tempJRReportList = new JRArrayList();
                    int printCount = 0;
                    addionalSQLPropsMap.put("noOfObjects", limit);
                    while (true){
                        addionalSQLPropsMap.put("startIndex", startIndex);
                        // Each page gets a new UUID-based prefix; printCount keeps counting across
                        // pages, so every chunk's file name is distinct.
                        String tmpJRReportFilePrefix = jasperTempDir+File.separator+"ExportReport_"+java.util.UUID.randomUUID().toString()+"_";
                        String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, sqlColumnList);
                        resultSet = QueryUtil.executeQuery("Report Result ", statement, sqlString);
                        ReportJRResultSetDataSource dataSource = new ReportJRResultSetDataSource(resultSet, columnList,inputValues,splitCount);
                        // next() is only a probe for rows. With no rows on the first page (i still
                        // 0), the storage folder is deleted and IllegalArgumentException is
                        // thrown. On any later empty page, the chunks gathered so far are merged
                        // and the loop ends.
                        if(!resultSet.next())
                        {
                            if(i==0)
                            {
                                FileUtil.deleteDirectory(storagePath);
                                throw new IllegalArgumentException();
                            }
                            if(reportType.toLowerCase().indexOf("pdf") != -1)
                            {
                                ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, reportFileName+"."+reportType, storagePath);
                            }
                            else if(reportType.toLowerCase().indexOf("xls") != -1)
                            {
                                ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, reportFileName+"."+reportType, storagePath);
                            }
                            else if(reportType.toLowerCase().indexOf("csv") != -1)
                            {
                                ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, reportFileName+"."+reportType, storagePath);
                            }
                            else if(reportType.toLowerCase().indexOf("html") != -1)
                            {
                                ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, reportFileName+"."+reportType, storagePath);
                            }
                            tempJRReportList.deleteJRFiles();
                            break;
                        }
                        else
                        {
                            // Stepping back puts the cursor before the first row again, so the
                            // data source's own next() starts with that row.
                            resultSet.previous();
                            // A page is cut into chunks until one comes back short. For example,
                            // with splitCount 20000 and a full page of 50000 rows, the chunks
                            // report 20000, 20000 and 10000, and the 10000 stops the loop.
                            // resetSize runs before each fill so that getSize reflects that chunk
                            // alone.
                            do {               
                                dataSource.resetSize();
                                i++;
                                printCount++;
                                String tempFileName = writeDataToJasperPrintFile(printCount, tmpJRReportFilePrefix, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
                                tempJRReportList.add(tempFileName);
                                size = dataSource.getSize();
                                // A first chunk whose size is reported as 1 is rejected with the
                                // same IllegalArgumentException used for an empty result.
                                if(size == 1 && i == 1) {
                                    throw new IllegalArgumentException();
                                }
                            }while (size == splitCount);
                            // The next page starts right after this one. For example, 1 becomes
                            // 50001 and then 100001, and the loop repeats until a page returns no
                            // rows.
                            startIndex += limit;
                        }   
                    }
            }
            else {
                 // The AdvanceExporter route builds its SQL from the full column list and hands
                 // over the query text itself rather than rows, together with the type, name and
                 // storage folder.
                 List<Map<String, Object>> columnList1 = CustomViewAPI.getColumnList(dataObject, cvId);
                 String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, columnList1);
                 JSONObject exportObject = new JSONObject();
                 exportObject.put("exportType", reportType);
                 exportObject.put("reportName", reportFileName);
                 exportObject.put("storagePath", storagePath);
                 exportObject.put("sqlString", sqlString);
                 exportObject.put("columnList", columnList1);
                 AdvanceExporter adExport = new AdvanceExporter();
                 adExport.processExport(exportObject, cvId, inputValues, inputDataMap);
            }
            // As in splitAndExport, only scheduled exports and non-HTML types get a returned file
            // path.
            if(isForReportScheduling || (reportType.toLowerCase().indexOf("html") == -1))
            {
                filePath = storagePath+File.separator+reportFileName+"."+reportType;
            }
        }
        catch(Exception e)
        {
            // On any failure, temporary prints already written are deleted before the exception is
            // rethrown.
            if(tempJRReportList != null)
            {
                tempJRReportList.deleteJRFiles();
            }
            e.printStackTrace();
            throw e;
        }
        finally{
            // The result set, statement and connection are closed on every exit. In the
            // AdvanceExporter branch they are still null when safeClose receives them.
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return filePath;
    }
    /**
     * Returns true only when there are no graphs, the type is neither html nor xls
     * (case-insensitive whole-string match), and no column's TRANSFORMER is in transformerList.
     * For example, a pdf export with no graphs and a column using ColumnTransformer returns false.
     * Each column map must be a HashMap, because of the cast.
     */
    public static boolean checkForAdvanceExport(List<Long> graphIdList,String reportType,List<Map<String, Object>> columnList) {
        if((!(graphIdList != null && graphIdList.size() > 0)) && (!reportType.equalsIgnoreCase("html")) && (!reportType.equalsIgnoreCase("xls"))){
            for(int j=0;j<columnList.size();j++)
            {
            	HashMap columnMap =(HashMap) columnList.get(j);
            	String transformerclass = (String)columnMap.get("TRANSFORMER");
            	if(transformerclass != null && transformerList.contains(transformerclass))
            	{
            	    return false;
            	}
            }
            return true;
        }
        return false;
    }

    /**
     * Exports a view with sub-reports through one forward-only query without paging. A
     * SubReportJRResultSetDataSource, which also receives the type, parameter map, graphs and view
     * id, is read in chunks of splitCount rows, and the chunks are merged into
     * storagePath/reportFileName.reportType.
     */
    public static String exportForSubReport(String storagePath, Long cvId, DataObject dataObject , String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap,ResourceBundle resourceBundle, Map<String, Object> inputDataMap, String reportType, String reportFileName, Map<String, Map<String, String>> filterInputs, Map<Long, List<Long>> cvGraphIdMap, List<Map<String, Object>> filterList, int splitCount, boolean isForReportScheduling) throws Exception
    {
        
        String filePath = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        int i = 0;
        int size = 0;
        List<Map<String,Object>> columnList = null;
        List<Map<String, Object>> sqlColumnList = null;
        List<Long> graphIdList = null;
        try
        {
            columnList = CustomViewAPI.getColumnList(dataObject, cvId);
            if(filterCriteria != null &&  filterCriteria.equals("") ) {
                filterCriteria = null;
            }
            sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
            graphIdList = (List<Long>) cvGraphIdMap.get(cvId);
            setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
            setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
            getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            // Forward-only is enough here, because this path never probes and steps back the way
            // exportFromResultSet does.
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(0);//set to JDBC default fetch size
            String productHome = System.getProperty("product.home");
            if(productHome == null)
            {
                productHome = System.getProperty("server.home");
            }
            String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
            FileUtil.makeDirectory(jasperTempDir);
            // A single UUID-based prefix serves all chunks, since printCount alone tells them
            // apart.
            String tmpJRReportFilePrefix = jasperTempDir+File.separator+"ExportReport_"+java.util.UUID.randomUUID().toString()+"_";
            JRArrayList tempJRReportList = new JRArrayList();
            String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, sqlColumnList);
            resultSet = QueryUtil.executeQuery("Report Result ", statement, sqlString);
            SubReportJRResultSetDataSource dataSource = new SubReportJRResultSetDataSource(resultSet, columnList,inputValues,splitCount,reportType,inputDataMap,graphIdList,cvId);
            FileUtil.makeDirectory(storagePath);
            int printCount = 0;
            // The do-while writes at least one chunk. Further chunks follow only while a chunk
            // reports exactly splitCount rows, and a first chunk reported as size 1 throws
            // IllegalArgumentException.
            do {                	
            		dataSource.resetSize();
            		i++;
            		printCount++;
                    String tempFileName = writeDataToJasperPrintFile(printCount, tmpJRReportFilePrefix, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
                    tempJRReportList.add(tempFileName);
            		size = dataSource.getSize();
            		if(size == 1 && i == 1) {
            			throw new IllegalArgumentException();
            		}
            	}while (size == splitCount);
	            // The merge format is chosen by the same substring order as the other chunked
	            // paths, and the temporary prints are deleted after the merge.
	            if(reportType.toLowerCase().indexOf("pdf") != -1)
	            {
	                ReportSchedulerExporter.getInstance().exportAsPdf(tempJRReportList, reportFileName+"."+reportType, storagePath);
	            }
	            else if(reportType.toLowerCase().indexOf("xls") != -1)
	            {
	                ReportSchedulerExporter.getInstance().exportAsXls(tempJRReportList, reportFileName+"."+reportType, storagePath);
	            }
	            else if(reportType.toLowerCase().indexOf("csv") != -1)
	            {
	                ReportSchedulerExporter.getInstance().exportAsCsv(tempJRReportList, reportFileName+"."+reportType, storagePath);
	            }
	            else if(reportType.toLowerCase().indexOf("html") != -1)
	            {
	                ReportSchedulerExporter.getInstance().exportAsHtml(tempJRReportList, reportFileName+"."+reportType, storagePath);
	            }
	            tempJRReportList.deleteJRFiles();
            
            // Path rule as in the other exports: null for on-demand HTML.
            if(isForReportScheduling || (reportType.toLowerCase().indexOf("html") == -1))
            {
                filePath = storagePath+File.separator+reportFileName+"."+reportType;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally{
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return filePath;
    }
    
    /**
     * Returns true when the CVConfig row matching cvId has REPORT_TYPE equal to "inMemory",
     * ignoring case, and false for an empty DataObject. A non-empty DataObject must contain that
     * row with a non-null REPORT_TYPE, because both are dereferenced.
     */
    public static boolean checkInMemory(DataObject dataObject,Long cvId) throws Exception{
    	if (!dataObject.isEmpty()) {
            Criteria cvCriteria = new Criteria(Column.getColumn("CVConfig","CV_ID"), cvId, 0);
            Row configRow = dataObject.getRow("CVConfig", cvCriteria);
            if (configRow.get("REPORT_TYPE").toString().equalsIgnoreCase("inMemory")){
            	return true;
            }else
                return false;
    	}
    	return false;   	
    }
    
    /**
     * Returns the report rows for one view. In-memory views read the "reportsList" entry of
     * InMemoryUtil's result after marking reportObj as an export. Other views run the generated
     * SQL through QueryUtil.getRows. For views with sub-reports, String values in sub-report
     * columns are replaced by empty lists.
     */
    public static List getReportRows(Long cvId, DataObject dataObject ,ReportParams reportObj, String searchCriteria, Map<String, String> inputValues, String filterCriteria, Map<String, Object> addionalSQLPropsMap,List<Map<String, Object>> columnList,ResourceBundle resourceBundle)throws Exception{  	
    	List<List<Object>> reportRowsList = new ArrayList<List<Object>>();
    	List<Map<String, Object>> sqlColumnList = null;
        if(filterCriteria != null &&  filterCriteria.equals("") ) {
            filterCriteria = null;
        }
    	if (checkInMemory(dataObject,cvId)) {
    		reportObj.setForExport(true);
			HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, reportObj);
			reportRowsList = (List) resultValues.get("reportsList");
    	}else{
            sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
    		String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, sqlColumnList);
    		reportRowsList = (List<List<Object>>) QueryUtil.getRows(resourceBundle, sqlString, columnList, inputValues, true, false);
    		List<String> subReportColList = JRDesignUtil.getColListContainingSubReport(cvId);
    		if(JRDesignUtil.containsSubReports(cvId))
                {

                    int j=0;
                    // Index i walks the row and columnList together, stopping at the shorter of
                    // the two. For example, with columns [NAME, MEMBERS] where MEMBERS is a
                    // sub-report column, the row ["a","x"] becomes ["a", []]. Rows must be
                    // mutable, and values must be non-null in columns whose name is a sub-report
                    // column, since getClass is called on them.
                    for (List row : reportRowsList) {
                        int i=0;
                        j=0;
                        while (i < row.size() && j < columnList.size() ) {
                            if (subReportColList.contains((String) columnList.get(i).get("COLUMNNAME")) && row.get(i).getClass().equals(String.class))
                            row.set(i,new ArrayList<String>());
                         i++;
                         j++;
                        }

                }
            }
    	}
		return reportRowsList;
    }
    
    /**
     * For each graph id, in order, renders the chart and stores the image path under
     * graphImagePath1, graphImagePath2, … and the localized title under graphTitle1, graphTitle2,
     * …. The numbering starts at 1 and matches the graph_image and graphTitle keys that
     * removeGraphElements places.
     */
    public static Map setGraphElements(ResourceBundle resourceBundle, DataObject dataObject, Long cvId, Map<String, String> inputValues, String filterCriteria, Map<String, Object> inputDataMap,List<Long> graphIdList) throws Exception
    {
        if(graphIdList != null && graphIdList.size()>0)
        {
            Map<String,Object> graphMap;
                        
            int graphCounter = 0;
            for (Iterator iterator = graphIdList.iterator(); iterator.hasNext(); ) {
                graphCounter++;
                Long graphId = (Long)iterator.next();
                // Each graph gets its own copy of inputValues, so entries the chart utilities add
                // or change stay out of the caller's map and out of the next graph.
                Map<String, String> shallowCopy = new HashMap<String, String>(inputValues);
                graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphId, shallowCopy, null, filterCriteria);
                String relativePath = DefaultGraphGenerator.generateGraph(resourceBundle, graphMap, false, shallowCopy);
                String graphResourcePath="/";
                int index = relativePath.indexOf(graphResourcePath);
                int rreport = relativePath.indexOf(".html");
                // The PNG path is built from the generated relative path by cutting at its first
                // "/" and at ".html". For example, "graphs/chart12.html" gives index 6 and rreport
                // 17, producing serverDir/webapps/erp/graphs/chart12.png. Both markers must be
                // present, with "/" first, or substring throws.
                inputDataMap.put("graphImagePath"+graphCounter, System.getProperty("server.dir") + File.separator + "webapps"+File.separator+"erp"+File.separator+ relativePath.substring(0,index)+File.separator+relativePath.substring(index+1,rreport)+".png");
                inputDataMap.put("graphTitle"+graphCounter, resourceBundle.getString((String)graphMap.get("graphTitle")));
            }
        }
        return inputDataMap;
    }
    
    /**
     * Adds the filter label and the readable filter summary only when filterInputs is non-empty
     * and getFilters builds a string. Otherwise the map is returned unchanged, and the design gets
     * no filters parameter.
     */
    public static Map setFilterString(ResourceBundle resourceBundle,Map<String, Map<String, String>> filterInputs,List<Map<String, Object>> filterList,Map<String, Object> inputDataMap)
    {
        String filterStr = null;
        if(filterInputs != null && !filterInputs.isEmpty())
        {
            filterStr = getFilters(resourceBundle,filterInputs,filterList);
            if(filterStr != null)
            {
                inputDataMap.put("filter_text",resourceBundle.getString("erp.report.common.input_element_for_export_text_filters"));
                inputDataMap.put("filters",filterStr); 
            }
        }
        return inputDataMap;
    }
    
    /**
     * Removes the Print_Button, Close_Button and PipeLine elements from the title band.
     * orgTrafficPrint calls this for html/xls exports that are not a printable view, and
     * getJasperPrint calls it for every non-printable export.
     */
    public static void removePrintElements(JasperDesign jasperDesign)
    {
        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
        JRElement[] bandElements1 = titleBand.getElements();
        JRDesignElement de1 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements1,"Print_Button");
        JRDesignElement de2 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements1,"Close_Button");
        JRDesignElement de3 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements1,"PipeLine");
        titleBand.removeElement(de1);
        titleBand.removeElement(de2);
        titleBand.removeElement(de3);
    }
    
    /**
     * Shapes the title band in three independent steps. Graph slots are dropped when there are no
     * graphs or the type is csv. All descriptive title fields are also dropped for csv. For html
     * or xls, the logo is widened and the graph slots are stacked vertically.
     */
    public static void removeGraphElements(String reportType, List<Long> graphIdList, JasperDesign jasperDesign)
    {
        // Graph title and image slots 1 and 2 are removed together, and the title band shrinks to
        // 240. CSV always takes this step, so CSV output never carries graphs.
        if(!(graphIdList != null && graphIdList.size()>0) || !(reportType.toLowerCase().indexOf("csv")==-1))
        {
            JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
            JRElement[] bandElements = titleBand.getElements();
            JRDesignElement de = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graphTitle1");
            JRDesignElement de2 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graph_image1");
            titleBand.removeElement(de);
            titleBand.removeElement(de2);
            JRDesignElement de3 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graphTitle2");
            JRDesignElement de4 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graph_image2");
            titleBand.removeElement(de3);
            titleBand.removeElement(de4);
            titleBand.setHeight(240);
        }
        // For CSV, the report title, organization, time period, input and filter fields are
        // removed as well, so the CSV carries column data with no descriptive title fields.
        if(!((reportType.toLowerCase().indexOf("csv")==-1)==true))
        {
                        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                        JRElement[] bandElements = titleBand.getElements();
                        JRDesignElement de = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"report_title");
                        JRDesignElement de2 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"organization_text");
                        JRDesignElement de3 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"organization");
                        JRDesignElement de6 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"time_period_text");
                        JRDesignElement de7 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"time_period");
                        JRDesignElement de8 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"task_collected_time_heading");
                        JRDesignElement de9 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"input-1");
                        JRDesignElement de10 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"filter_text");
                        JRDesignElement de11 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"filters");
                        JRDesignElement de12 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"input");
                        JRDesignElement de13 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"input_heading");
                        JRDesignElement de14 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"input_b");
                        JRDesignElement de15 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"input_b_heading");
                        titleBand.removeElement(de);
                        titleBand.removeElement(de2);
                        titleBand.removeElement(de3);
                        titleBand.removeElement(de7);
                        titleBand.removeElement(de6);
                        titleBand.removeElement(de8);
                        titleBand.removeElement(de9);
                        titleBand.removeElement(de6);
                        titleBand.removeElement(de10);
                        titleBand.removeElement(de11);
                        titleBand.removeElement(de12);
                        titleBand.removeElement(de13);
                        titleBand.removeElement(de14);
                        titleBand.removeElement(de15);
         }
        // The band elements are read again here, so elements removed above are not found. Both
        // layout steps run only when graphTitle1 is still present, which requires a non-empty
        // graph list.
        if((!(reportType.toLowerCase().indexOf("html")==-1)) || (!(reportType.toLowerCase().indexOf("xls")==-1)))
        {
            JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
            JRElement[] bandElements = titleBand.getElements();
            JRDesignElement logoImage = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"logo_image");
            logoImage.setWidth(595);
            if(graphIdList != null)
            {
                JRDesignElement de = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graphTitle1");
                if(de != null)
                {
                 // The graph 1 title sits at y 195 with height 25, and its image starts right
                 // below at 220 with height 225. The band height of 454 covers 220 + 225 = 445
                 // plus a margin.
                 de.setX(30);
                 de.setY(195);
                 de.setWidth(450);
                 de.setHeight(25);
                 JRFont font = ((JRDesignTextField)de).getFont();
                 font.setFontSize(10);
                 JRDesignElement de1 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graph_image1");
                 de1.setX(30);
                 de1.setY(220);
                 de1.setWidth(450);
                 de1.setHeight(225);
                 titleBand.setHeight(454);                 

                }
                 JRDesignElement de2 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graphTitle2");
                if(de != null)
                {
                 // The graph 2 title starts at 445, exactly where image 1 ends, and its image
                 // spans 470 to 695. The band grows to 704 and the page to 1092 so the title band
                 // still fits on one page.
                 de2.setX(30);
                 de2.setY(445);
                 de2.setWidth(450);
                 de2.setHeight(25);
                 JRFont font = ((JRDesignTextField)de2).getFont();
                 font.setFontSize(10);
                 JRDesignElement de3 = (JRDesignElement)JRDesignBand.getElementByKey(bandElements,"graph_image2");
                 de3.setX(30);
                 de3.setY(470);
                 de3.setWidth(450);
                 de3.setHeight(225);
                 titleBand.setHeight(704);
                 jasperDesign.setPageHeight(1092);
                }

            }
        }
    }
    
    /**
     * Builds a readable filter summary such as "Status equals Active, Disabled; Type not equals
     * X". Each filter contributes its display name, an operator label and the localized names of
     * the selected values. An entry is skipped when its operator is "equals" and its JSON value is
     * empty or has the key "0" or an empty key. Any exception is printed and whatever was built so
     * far is returned, which may be null.
     */
    private static String getFilters(ResourceBundle resourceBundle,Map<String, Map<String, String>> filterInputs,List<Map<String, Object>> filterList){
        String filters = null;
        String filterName,filterDispName,filterValue,operator;
        Map filterInputMap = null;
        Map valueMap = null;
        String keyValue = null;
        Map filterDispMap = null;
        List filterValues = null;
        Object key = null;
        filterName = filterDispName = operator = null;
        try{
            Iterator iterator = filterInputs.keySet().iterator();
            while(iterator.hasNext()){
                key = iterator.next();
                filterInputMap = filterInputs.get(key);
                filterValue = (String)filterInputMap.get("filterValue");
                JSONObject json = new JSONObject(filterValue);
                // filterValue is parsed as a JSON object whose keys are the selected values. For
                // example, {"3":1,"5":1} selects the filter values with id 3 and 5.
                if ((!json.has("0") && !json.has("") && json.length()!=0) || !((String)filterInputMap.get("relOperator")).equalsIgnoreCase("equals")) {
                	// Any relOperator other than "equals" is shown with the not-equals label.
                	if (((String)filterInputMap.get("relOperator")).equalsIgnoreCase("equals")) {
                        operator = resourceBundle.getString("erp.report.common.text_equals");
                    } else {
                        operator = resourceBundle.getString("erp.report.common.text_not_equals");
                    }
                    filterValue = "";
                    for(int i=0;i<filterList.size();i++){
                        filterDispMap = (Map)filterList.get(i);
                        filterName = (String)filterDispMap.get("filterName");
                        // Display data comes from the filterList entry whose filterName matches,
                        // ignoring case. Without a match, filterValue stays empty and the display
                        // name is whatever the earlier loop left in filterDispName.
                        if(filterName.equalsIgnoreCase((String)filterInputMap.get("filterName"))){
                            filterDispName = resourceBundle.getString((String)filterDispMap.get("filterDisplayName"));
                            filterValues = (List)filterDispMap.get("filterValues");
                            // When the key "0" is present, every value defined for the filter is
                            // listed, joined with ", ".
                            if (json.has("0")) {                        	
                                for(int j=0;j<filterValues.size();j++){
                                    valueMap = (Map)filterValues.get(j);
                                    if(filterValue==null || filterValue.equals("")){
                                        filterValue = new String();
                                    }else{
                                        filterValue = filterValue.concat(", ");
                                    }
                                    filterValue += resourceBundle.getString((String)valueMap.get("name"));
                                }
                            }else if (filterName.equalsIgnoreCase("LicenseStatus")) {
                                Iterator keyItr =  json.keys();
                                while (keyItr.hasNext()) {
                                    keyValue = (String) keyItr.next();
                                    filterValue = !filterValue.equalsIgnoreCase("") ? filterValue + ", " : filterValue;
                                    for(int j=0;j<filterValues.size();j++){
                                        valueMap = (Map)filterValues.get(j);
                                        if(keyValue.equalsIgnoreCase(valueMap.get("value").toString())){
                                            filterValue += resourceBundle.getString((String)valueMap.get("name"));
                                            break;
                                        }
                                    }
                                }
                            }
                            else{
                                Iterator keyItr =  json.keys();
                                while (keyItr.hasNext()) {
                                	keyValue = (String) keyItr.next();
                                    filterValue = !filterValue.equalsIgnoreCase("") ? filterValue + ", " : filterValue;
                                    for(int j=0;j<filterValues.size();j++){
                                        valueMap = (Map)filterValues.get(j);
                                        if(keyValue.equalsIgnoreCase(valueMap.get("id").toString())){
                                            filterValue += resourceBundle.getString((String)valueMap.get("name"));
                                            break;
                                        }
                                    }
                                }
                            }
                           
                        }
                    }
                    // Filters are joined with "; ". Each entry's isInheritChild must be present,
                    // and "true" appends the bracketed localized child-exclusion text.
                    if(filters==null){
                        filters = new String();
                    }else{
                        filters = filters.concat("; ");
                    }
                    filters += filterDispName+" "+operator+" "+filterValue;
                    filters += (((String)filterInputMap.get("isInheritChild")).equalsIgnoreCase("true") ? " [ "+resourceBundle.getString("erp.popup.common.Dont_include_child_ous_mailbox_text")+" ]" : "");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return filters;
    }
    
    /**
     * Sets the input_heading/input and input_b_heading/input_b parameters that describe the
     * report's selection. It also writes back into inputValues: an expanded businessHoursCri and
     * an unescaped objectName. The map passed in is the one returned.
     */
    public static Map<String, Object> getInputDataMap(ResourceBundle resourceBundle, DataObject dataObject,Map<String, Object> inputDataMap, Map<String, String> inputValues)
    {
        List<Map<String, Object>> elementList = null;
        List<String> clientValue = null;
        List<String> serverValue = null;
        String elementName = null;
        String value = null;
        int count = 0;
        Map<String, Object> elementMap;
        Properties attributeProps;

        // The first of these selection keys found in inputValues decides the heading and the form
        // element whose client label is looked up further down; later keys in the chain are
        // ignored.
        if((String)inputValues.get("mailboxFeatures")!=null)
        {
            elementName = new String("mailboxFeatures");
            value = (String)inputValues.get("mailboxFeatures");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_mailbox_feature"));
        }
        else if((String)inputValues.get("distributionlistFeatures")!=null)
        {
            elementName = new String("distributionlistFeatures");
            value = (String)inputValues.get("distributionlistFeatures");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_Distribution_List_Features"));
        }
        else if((String)inputValues.get("archiveState")!=null)
        {
            elementName = new String("archiveState");
            value = (String)inputValues.get("archiveState");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_archive_state"));
        }
        else if((String)inputValues.get("groupBy")!=null)
        {
            elementName = new String("groupBy");
            value = (String)inputValues.get("groupBy");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_groupby"));
        }
        else if((String)inputValues.get("msgdelivSettings")!=null)
        {
            elementName = new String("msgdelivSettings");
            value = (String)inputValues.get("msgdelivSettings");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_message_delivery_setting"));
        }
        else if((String)inputValues.get("mailboxSizeLimit")!=null)
        {
            elementName = new String("mailboxSizeLimit");
            value = (String)inputValues.get("mailboxSizeLimit");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_size_restrictions"));
        }
        else if((String)inputValues.get("msgSettings")!=null)
        {
            elementName = new String("msgSettings");
            value = (String)inputValues.get("msgSettings");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_message_settings"));
        }
        else if((String)inputValues.get("allotedSizeParam")!=null)
        {
            elementName = new String("allotedSizeParam");
            value = (String)inputValues.get("allotedSizeParam");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_comparison_parameter"));
        }
        else if((String)inputValues.get("distributionlistFeatures")!=null)
        {
            elementName = new String("distributionlistFeatures");
            value = (String)inputValues.get("distributionlistFeatures");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_Distribution_List_Features"));
        }
        else if((String)inputValues.get("autoReply")!=null)
        {
            elementName = new String("autoReply");
            value = (String)inputValues.get("autoReply");
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.export_name_autoreply"));
        }
        else if((String)inputValues.get("response")!=null)
        {
        	elementName = new String("response");
        	value = (String)inputValues.get("response");
        	inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_scheduleresponse"));
        }    
        // A business-hours heading is added only when no earlier key produced a heading. Each
        // "${key}" is replaced with inputValues' value for that key, and QUERY_TIME_ZONE is
        // converted through the QueryGenerator. For example, START=9 turns "h >= ${START}" into "h
        // >= 9". Every placeholder key must be present, because String.replace does not accept a
        // null replacement.
        if(inputValues.get("businessHours")!=null && inputDataMap.get("input_heading")==null)
        {
            String businessHoursCri = inputValues.get("businessHoursCri");
            int startIndex = -1;
            int endIndex = -1;
            String key;
            String keyValue;
            // Each pass takes the first "${" and the first "}" in the string. The loop ends once
            // no "${" is left, since each pass removes the placeholder it found.
            while((startIndex=businessHoursCri.indexOf("${"))!=-1)
            {
        		endIndex = businessHoursCri.indexOf("}");
        		key = businessHoursCri.substring(startIndex+2, endIndex);
        		keyValue = inputValues.get(key);
        		if(key.equals("QUERY_TIME_ZONE"))
                {
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator(); 
                    keyValue = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
                }
        		businessHoursCri = businessHoursCri.replace("${"+key+"}", keyValue);
            }
            inputValues.put("businessHoursCri",businessHoursCri);
            inputDataMap.put("input_heading",resourceBundle.getString("erp.report.select_element_client_text_business_hours")+":");
            // "all" and "businessHours" get their own labels; any other value is shown as
            // non-business hours.
            if(inputValues.get("businessHours").equals("all"))
            {
                inputDataMap.put("input",resourceBundle.getString("erp.report.select_element_client_text_all_hours"));
            }
            else if(inputValues.get("businessHours").equals("businessHours"))
            {
                inputDataMap.put("input",resourceBundle.getString("erp.report.select_element_client_text_business_hours"));
            }
            else
            {
                inputDataMap.put("input",resourceBundle.getString("erp.report.select_element_client_text_non_business_hours"));
            }
        }
        // objectName is HTML-unescaped in place. When only userName is given, its unescaped value
        // is stored as objectName, so the objectName branches below also cover user names.
        if(inputValues.get("objectName")!= null || (String)inputValues.get("userName")!=null){
            if(inputValues.get("objectName")!= null){
            	inputValues.put("objectName", CommonUtil.unEscapeHtml(inputValues.get("objectName").toString()));
            }else{
            	inputValues.put("objectName", CommonUtil.unEscapeHtml(inputValues.get("userName").toString()));
            }
         
        }
 
        // serverValues and clientValues are parallel lists. The selected server value picks the
        // resource key at the same index. For example, serverValues ["1","2"], clientValues
        // [kA,kB] and value "2" set input to the text of kB. The method returns at the first
        // element whose name matches, whether or not a value matched.
        if(elementName!=null)
        {
            elementList = ReportParamsAPI.getReportFormElements(dataObject, true);
            for(int i = 0; i < elementList.size(); i++) {
                    elementMap = (Map<String, Object>)elementList.get(i);
                    attributeProps = (Properties)elementMap.get("attributeProps");
                    if(elementName.equalsIgnoreCase((String)attributeProps.get("name")))
                    {
                        clientValue = (List<String>)attributeProps.get("clientValues");
                        serverValue = (List<String>)attributeProps.get("serverValues");
                        for(count = 0 ;count < serverValue.size(); count++)
                        {
                                if(serverValue.get(count).equalsIgnoreCase(value))
                                {
                                        inputDataMap.put("input",resourceBundle.getString(clientValue.get(count)));
                                        return inputDataMap;
                                }
                        }
                        return inputDataMap;
                    }
            }
        }
        else if((String)inputValues.get("trafficDomain")!= null)
        {
            String objectType = (String)inputValues.get("objectType");
            String trafficDomain = (String)inputValues.get("trafficDomain");
            if(objectType!= null)
            {
               if(objectType.equalsIgnoreCase("group"))
               {
                   inputDataMap.put("input_b_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_distribution_list_name"));
               }
               else if(objectType.equalsIgnoreCase("mailbox") || objectType.equalsIgnoreCase("mailboxlist"))
               {
                   inputDataMap.put("input_b_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_mailbox"));
               }
               inputDataMap.put("input_b",(String)inputValues.get("objectName"));
                if(!trafficDomain.equalsIgnoreCase("1=1"))
                {
                    if(trafficDomain.equalsIgnoreCase("internal=1"))
                    {
                        inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_domain_filter"));
                        inputDataMap.put("input",resourceBundle.getString("erp.report.common.input_element_prefix_text_internal_mails"));
                    }
                    else if(trafficDomain.equalsIgnoreCase("internal=0"))
                    {
                        inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_domain_filter"));
                        inputDataMap.put("input",resourceBundle.getString("erp.report.common.input_element_prefix_text_external_mails"));
                    }
                }
            }
            else if(!trafficDomain.equalsIgnoreCase("1=1"))
            {
                if(trafficDomain.equalsIgnoreCase("internal=1"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_mails_from_to"));
                    inputDataMap.put("input",resourceBundle.getString("erp.report.common.input_element_prefix_text_internal_mails"));
                }
                else if(trafficDomain.equalsIgnoreCase("internal=0"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_mails_from_to"));
                    inputDataMap.put("input",resourceBundle.getString("erp.report.common.input_element_prefix_text_external_mails"));
                }
            }
        }
        else
        {
            // objectType must be present whenever objectName is, because it is compared without a
            // null check. The name is always shown as input, but only the listed object types get
            // a heading.
            if((String)inputValues.get("objectName")!= null)
            {
                String objectType = (String)inputValues.get("objectType");
                if(objectType.equalsIgnoreCase("group"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_distribution_list_name"));
                }
                else if(objectType.equalsIgnoreCase("mailbox") || objectType.equalsIgnoreCase("mailboxlist") || objectType.equalsIgnoreCase("PermissionMailboxList"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_mailbox"));
                }
                else if(objectType.equalsIgnoreCase("RetentionPoliciesList"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_retention_policy"));
                }
				else if(objectType.equalsIgnoreCase("userlist"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_user"));
                }
				else if(objectType.equalsIgnoreCase("ExternalUserList"))
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_external_user"));
                }
                    
                inputDataMap.put("input",(String)inputValues.get("objectName"));
            }
            else if((String)inputValues.get("externalDomainName")!= null)
            {
                if(inputValues.get("senderObjectName")!= null)
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_sender_address"));
                    inputDataMap.put("input",(String)inputValues.get("senderObjectName"));
                }
                else if(inputValues.get("receiverObjectName")!= null)
                {
                    inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_recipient_address"));
                    inputDataMap.put("input",(String)inputValues.get("receiverObjectName"));
                }
                inputDataMap.put("input_b_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_external_domain"));
                inputDataMap.put("input_b",(String)inputValues.get("externalDomainName"));
            }
            else if((String)inputValues.get("senderObjectName")!= null || (String)inputValues.get("receiverObjectName")!= null)
            {    
                    if(inputValues.get("senderObjectName")!= null)
                    {
                        inputDataMap.put("input_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_sender_address"));
                        inputDataMap.put("input",(String)inputValues.get("senderObjectName"));
                    }
                    if(inputValues.get("receiverObjectName")!= null)
                    {
                        inputDataMap.put("input_b_heading",resourceBundle.getString("erp.report.common.input_element_prefix_text_recipient_address"));
                        inputDataMap.put("input_b",(String)inputValues.get("receiverObjectName"));
                    }
                
            }
        }
        return inputDataMap;
    }
}
