/*
 * Builds report exports in html, pdf, csv, xls and xlsx form. It loads JasperReports XML designs
 * from the server's webapps/erp/jrxml directory, edits their bands to suit the output type, and
 * fills them with parameters from inputDataMap and rows from a data source. Each entry point
 * (export, exportFromResultSet, exportForSubReport, esExport, orgTrafficPrint) first loads the
 * shared inputDataMap with graph images, filter text and input headings, then fetches rows. It
 * then either compiles and fills a design through getJasperPrint, streams rows into XlsExporter,
 * or hands a JSON description to AdvanceExporter. Large results are cut into chunks saved as
 * .jrprint files under a jaspertemp directory, collected in a JRArrayList and merged by
 * ReportSchedulerExporter. getJasperPrint and orgTrafficPrint are synchronized on the class, so
 * design loading, compiling and filling run one call at a time across threads.
 */
package com.calvodex.erp.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ESQueryAPI;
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
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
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
import java.util.ResourceBundle;
import java.util.UUID;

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

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportContent 
{

	/**
	 * Fully qualified transformer class names. checkForAdvanceExport returns false as soon as any
	 * column's TRANSFORMER entry equals one of these, which keeps such reports on the Jasper route
	 * instead of the advance exporter. The list is public, static and mutable, so any change made
	 * elsewhere affects every later export.
	 */
	public static ArrayList transformerList = null;
	/**
	 * Extension used in place of ".html" when a chart path is turned into the PNG file name, so a
	 * chart path "charts/X_1.html" becomes the image file "charts/X_1.png" under the server's erp
	 * directory.
	 */
	public static String imageExtension = ".png";

	/**
	 * Fills transformerList once, when the class is loaded, before any export method can consult
	 * it.
	 */
	static
	{
		transformerList = new ArrayList();
		transformerList.add("com.calvodex.erp.server.transformers.ServerRoleTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.AlertMessageTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.AttributesModifiedTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.ColumnTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.PermissionTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.PFPermissionTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.MailboxSizeStatusTransformer");
		transformerList.add("com.calvodex.erp.server.transformers.RoomUsagetransformer");
		transformerList.add("com.calvodex.erp.server.transformers.IDTypeTransformer");
	}
	/**
	 * Produces the organization traffic summary print. setOrgTraffic puts the counts, volumes and
	 * labels into inputDataMap and throws IllegalArgumentException when neither sent nor received
	 * mail reached 1. When svg is present, two graph images are rendered. A design is then chosen
	 * by report type, edited, compiled and filled with JREmptyDataSource, since every value
	 * reaches the report as a parameter rather than as row data.
	 */
	public static synchronized JasperPrint orgTrafficPrint(ResourceBundle reportBundle,String reportType,Map<String,Object> inputDataMap,Map<String,String> inputValues)throws Exception
	{
		  // When present, svg is expected to hold at least two SVG strings: entry 0 is rendered as
		  // the message-count graph and entry 1 as the message-volume graph. With fewer entries,
		  // svg.get throws JSONException.
		  JSONArray svg=(JSONArray)inputDataMap.get("svg");
		  setOrgTraffic(reportBundle,inputDataMap,inputValues);

			// Root of the erp web application, ending in a separator; the chart images and the
			// jrxml designs are both resolved against it.
			String basePath=System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator;
			if(svg != null)
			{
				inputDataMap.put("graphTitle", reportBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_number_of_messages"));
				inputDataMap.put("graphTitle1", reportBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_volume_of_messages_MB"));
				
	            // The PNG path is derived by cutting the chart path at the first "/" and at
	            // ".html". For example, "charts/Oragnization_traffic_summary_1.html" becomes
	            // basePath + "charts" + separator + "Oragnization_traffic_summary_1" + ".png". The
	            // name is fixed, so every call overwrites the image written by the previous call.
	            String graphFilePath = "charts/Oragnization_traffic_summary_1.html";
	            int slashIndex = graphFilePath.indexOf("/");
	            int htmlIndex = graphFilePath.indexOf(".html");
	            String path = basePath + graphFilePath.substring(0, slashIndex)  + File.separator + graphFilePath.substring(slashIndex+1, htmlIndex) + imageExtension;
	            ExportContent.exportSVGAsImage((String)svg.get(0), path);
	           	// The parameter receives the same string just computed into path, so the fill uses
	           	// the file that exportSVGAsImage has just written.
	           	inputDataMap.put("graphImagePath",basePath + graphFilePath.substring(0, slashIndex)  + File.separator + graphFilePath.substring(slashIndex+1, htmlIndex) + imageExtension);
		           	
	            graphFilePath = "charts/Oragnization_traffic_summary_2.html";
	            slashIndex = graphFilePath.indexOf("/");
	            htmlIndex = graphFilePath.indexOf(".html");
	            path = basePath + graphFilePath.substring(0, slashIndex)  + File.separator + graphFilePath.substring(slashIndex+1, htmlIndex) + imageExtension;
	            ExportContent.exportSVGAsImage((String)svg.get(1), path);
	           	inputDataMap.put("graphImagePath1",basePath + graphFilePath.substring(0, slashIndex)  + File.separator + graphFilePath.substring(slashIndex+1, htmlIndex) + imageExtension);
	            
			}
			// html uses HTMLOrgSummaryDesign.xml and csv uses CSVOrgSummaryDesign.xml; every other
			// type, pdf, xls and xlsx included, falls through to OrgSummaryDesign.xml.
			String reportDesignFileName = null;
			if(reportType.equals("html"))
			{
			  reportDesignFileName = new String(basePath+"jrxml"+File.separator+"HTMLOrgSummaryDesign.xml");
			}
			else if(reportType.equals("csv"))
			{
			  reportDesignFileName = new String(basePath+"jrxml"+File.separator+"CSVOrgSummaryDesign.xml");
			}
			else
			{
				reportDesignFileName = new String(basePath+"jrxml"+File.separator+"OrgSummaryDesign.xml");
			}
              JasperDesign jasperDesign = JRXmlLoader.load(reportDesignFileName);
              // For html requests isPrintableView must be present in inputDataMap, because
              // unboxing a null Boolean throws NullPointerException. For other types the && stops
              // before the unboxing, so the entry may be missing.
              Boolean isPrintableView = (Boolean)inputDataMap.get("isPrintableView"); 
              if(reportType.equals("html") && !isPrintableView) {
            	  ExportContent.removePrintElements(jasperDesign);
              }
              // Must run on the design before compileReport. It empties the page header and footer
              // for spreadsheet and csv output and sets IS_IGNORE_PAGINATION in inputDataMap,
              // which the fill below reads.
              ExportContent.pageHeaderFooter(inputDataMap,reportType,jasperDesign);
              JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
              // JREmptyDataSource with no arguments supplies one empty record, so the report is
              // filled once from the parameters alone.
              JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport,inputDataMap,new JREmptyDataSource()); 
			return jasperPrint;   
	}
	
	/**
	 * For xls, xlsx and csv, removes every element from the page header and page footer bands,
	 * sets both heights to 0 and sets IS_IGNORE_PAGINATION to true, so the output is one
	 * continuous page with no repeated headers. For html and pdf it sets the flag to false. Any
	 * other type leaves the design and the map untouched.
	 */
	private static void pageHeaderFooter(Map<String,Object> inputDataMap,String reportType,JasperDesign jasperDesign) {
		if(reportType.equals("xls") || reportType.equals("xlsx") || reportType.equals("csv")) {
			JRDesignBand designBand = (JRDesignBand)jasperDesign.getPageHeader();
		    JRElement[] pagelist = designBand.getElements();
		    // pagelist is taken from the band once, before any removal, so each removeElement call
		    // works from that fixed array rather than from a list that shrinks while the loop
		    // walks it.
		    for(int i=0; i<pagelist.length; i++) {
		    	designBand.removeElement((JRDesignElement)pagelist[i]);
		    }
		    designBand.setHeight(0);
			
		    designBand = (JRDesignBand)jasperDesign.getPageFooter();
		    pagelist = designBand.getElements();
		    for(int i=0; i<pagelist.length; i++) {
		    	designBand.removeElement((JRDesignElement)pagelist[i]);
		    }
		    designBand.setHeight(0);
		    inputDataMap.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
		} else if(reportType.equals("html") || reportType.equals("pdf")) {
			inputDataMap.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
		}
	}
	
	/**
	 * Reads orgId, FROM and TO from inputValues and fetches the summary map from
	 * OrgTrafficSummaryUtil. It then copies labels from the bundle and the figures from the map
	 * into inputDataMap under the parameter names the fill uses. The business-hours criteria, when
	 * requested, is prepared first so the summary query can use it.
	 */
	public static void setOrgTraffic(ResourceBundle reportBundle,Map<String,Object> inputDataMap,Map<String,String> inputValues)
	{
		 String orgId = inputValues.get("orgId");
		 String fromValue=inputValues.get("FROM");
		 String toValue=inputValues.get("TO");
		 // Stays an empty string, not null, when businessHours is absent, and is passed that way
		 // to getOrganizationSummaryMap.
		 String businessHoursQuery="";
		 if(inputValues.containsKey("businessHours")){
			 // processBusinessHours writes businessHoursCri into inputValues, which is read back
			 // on the next line; without businessHours in the input that key is not prepared.
			 ReportParamsUtil.processBusinessHours(inputValues);
			 businessHoursQuery=inputValues.get("businessHoursCri");
			 String qTimeZone = "${QUERY_TIME_ZONE}";
	         // The QueryGenerator is consulted only when the placeholder appears; replace swaps
	         // every occurrence of ${QUERY_TIME_ZONE} for the generator's time-zone expression
	         // built from the QUERY_TIME_ZONE input.
	         if(businessHoursQuery.contains("${QUERY_TIME_ZONE}")) {
	             QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	             String value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
	             businessHoursQuery = businessHoursQuery.replace(qTimeZone, value);
	         }
		 }
		 HashMap<String,String> organizationTrafficMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId, fromValue, toValue, businessHoursQuery,inputValues);
		 // No data means a null or empty map, or both NO_OF_MSGS_SENT and NO_OF_MSGS_RCVD below 1.
		 // Parsing as double accepts "0", "0.0" or "12". For example, sent "0" and received "0"
		 // throws, while sent "0" and received "3" continues. A missing key makes parseDouble
		 // throw NullPointerException. An IllegalArgumentException with no message is how this
		 // class signals that there is nothing to export.
		 if(organizationTrafficMap == null || organizationTrafficMap.isEmpty() || ((Double.parseDouble(organizationTrafficMap.get("NO_OF_MSGS_SENT")) < 1) && (Double.parseDouble(organizationTrafficMap.get("NO_OF_MSGS_RCVD")) < 1)))
		 {
		   	 throw new IllegalArgumentException();
		 }
		 if(organizationTrafficMap != null && !organizationTrafficMap.isEmpty())
		 {
			 // Localized labels for the summary table, looked up from the bundle; a missing key
			 // makes getString throw MissingResourceException.
			 inputDataMap.put("sent",reportBundle.getString("erp.common.text_sent"));
			 inputDataMap.put("received",reportBundle.getString("erp.common.text_received"));
			 
			 inputDataMap.put("totalNoOfMsgs_text",reportBundle.getString("erp.common.text_total_no_of_mails"));
			 inputDataMap.put("totalVolOfMsgs_text",reportBundle.getString("erp.common.text_total_volume_of_mails_MB"));
			 inputDataMap.put("internal_text",reportBundle.getString("erp.common.text_internal"));
			 inputDataMap.put("external_text",reportBundle.getString("erp.common.text_external"));
			 inputDataMap.put("internalMB_text",reportBundle.getString("erp.common.text_internal_MB"));
			 inputDataMap.put("externalMB_text",reportBundle.getString("erp.common.text_external_MB"));
	         
	         inputDataMap.put("total_text",reportBundle.getString("erp.report.organization_traffic.org_traf_summary.total"));
	         inputDataMap.put("size_text",reportBundle.getString("erp.report.organization_traffic.org_traf_summary.size_MB"));
	         inputDataMap.put("count_text",reportBundle.getString("erp.report.organization_traffic.org_traf_summary.count")); 
	         
             
             // Totals and the internal/external split for sent and received mail, copied as the
             // strings held in the summary map under the parameter names passed to the fill.
             inputDataMap.put("totalNoOfMsgsSent", organizationTrafficMap.get("NO_OF_MSGS_SENT"));
             inputDataMap.put("totalVolOfMsgsSent", organizationTrafficMap.get("VOL_OF_MSGS_SENT"));
             inputDataMap.put("totalNoOfMsgsRcvd", organizationTrafficMap.get("NO_OF_MSGS_RCVD"));
             inputDataMap.put("totalVolOfMsgsRcvd", organizationTrafficMap.get("VOL_OF_MSGS_RCVD"));
             
             inputDataMap.put("internal_sent_no", organizationTrafficMap.get("NO_OF_INT_MSGS_SENT"));
             inputDataMap.put("external_sent_no", organizationTrafficMap.get("NO_OF_EXT_MSGS_SENT"));
             inputDataMap.put("internal_sent_vol", organizationTrafficMap.get("VOL_OF_INT_MSGS_SENT"));
             inputDataMap.put("external_sent_vol", organizationTrafficMap.get("VOL_OF_EXT_MSGS_SENT"));

             inputDataMap.put("internal_rcvd_no", organizationTrafficMap.get("NO_OF_INT_MSGS_RCVD"));
             inputDataMap.put("external_rcvd_no", organizationTrafficMap.get("NO_OF_EXT_MSGS_RCVD"));
             inputDataMap.put("internal_rcvd_vol", organizationTrafficMap.get("VOL_OF_INT_MSGS_RCVD"));
             inputDataMap.put("external_rcvd_vol", organizationTrafficMap.get("VOL_OF_EXT_MSGS_RCVD"));	
		 }
		    // Set whether or not business hours were requested; business_hours is null when the
		    // input has no businessHours entry.
		    inputDataMap.put("business_hours_heading",reportBundle.getString("erp.report.common.input_element_business_hours"));
            inputDataMap.put("business_hours",inputValues.get("businessHours"));
	}
	/**
	 * Fills one report entirely in memory. It loads the view's columns, writes graph images,
	 * filter text and input headings into inputDataMap, fetches every row through the
	 * nine-argument getReportRows, and fills ExportDesign.xml once through getJasperPrint. The
	 * result is a single JasperPrint for the caller to export.
	 */
	public static JasperPrint export(ResourceBundle reportBundle,String ENV_FILTER_CRITERIA,String searchCriteria,Map<String,String> inputValues,Long cvId,DataObject dataObject,Map<String,Object> inputDataMap,Map<String,Object> addionalSQLPropsMap,Map<Long,List<Long>> cvGraphIdMap,Map<String,Map<String,String>> filterInputs,List<Map<String,Object>> filterList,String reportType,ReportParams reportObj,boolean isForSchedule) throws Exception
	{     
     	     List<Map<String,Object>> columnList=CustomViewAPI.getColumnList(dataObject,cvId);
     	        
     	     // Null when the view has no graphs; setGraphElements and removeGraphElements both
     	     // treat null the same as an empty list.
     	     List<Long> graphIdList = cvGraphIdMap.get(cvId);
             setGraphElements(reportBundle,dataObject,cvId,inputValues,ENV_FILTER_CRITERIA,inputDataMap,graphIdList);
             setFilterString(reportBundle,filterInputs,filterList,inputDataMap);
             getInputDataMap(reportBundle,dataObject,inputDataMap,inputValues);
             List<List<Object>> reportRowsList = getReportRows(cvId,dataObject,reportObj,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,columnList,reportBundle);
             ReportJRDataSource jrDataSource = new ReportJRDataSource(reportRowsList);
             // A printCount of -1 satisfies the printCount <= 1 test in getJasperPrint, so a csv
             // export here gets its header and footer handling just like the first chunk of a
             // split export.
             JasperPrint jasperPrint = ExportContent.getJasperPrint(-1,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
             return jasperPrint;
	}	
	
	/**
	 * Loads ExportDesign.xml afresh on every call, so the edits below never carry over between
	 * calls. It strips the page header and footer, the graph elements and the print buttons as the
	 * report type requires, and builds the column header and detail bands from columnList. The
	 * edited design is then compiled and filled from ds with inputDataMap as parameters. Split
	 * exports call it once per chunk with an increasing printCount.
	 */
	public static synchronized JasperPrint getJasperPrint(int printCount,JRDataSource ds,ResourceBundle reportBundle,List<Map<String,Object>> columnList,String reportType,Map<String,Object> inputDataMap,List<Long> graphIdList,Long cvId ) throws Exception
	{
		String reportDesignFileName = new String(System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"ExportDesign.xml");
		  
     	JasperDesign jasperDesign = JRXmlLoader.load(reportDesignFileName);
     	
		// For csv only the first chunk (printCount 1, or -1 from export) has its page header and
		// footer removed. Later csv chunks keep the design's bands but reuse the
		// IS_IGNORE_PAGINATION value already left in the shared map by the first chunk. Every
		// other type is processed on every call.
		if(inputDataMap != null && ((!reportType.equals("csv") || printCount <= 1))){ 
			ExportContent.pageHeaderFooter(inputDataMap,reportType,jasperDesign);
		}

     	// Runs before the bands are filled so that the title band height it sets (240, 510 or 810)
     	// is in place when the page layout is computed.
     	removeGraphElements(reportType, graphIdList,jasperDesign);		
     	
     	// isPrintableView is unboxed for every report type here, so inputDataMap must hold it or
     	// NullPointerException is thrown.
     	Boolean isPrintableView = (Boolean)inputDataMap.get("isPrintableView"); 
     	if(!isPrintableView) {
     		ExportContent.removePrintElements(jasperDesign);
        }
     	
     	JRDesignBand columnHeaderbandNew = (JRDesignBand)jasperDesign.getColumnHeader();
     	JRDesignBand detailBandNew= (JRDesignBand)jasperDesign.getDetail();
     	
     	// Width per column, computed by JRDesignUtil from the localized headings, the column list
     	// and the report type.
     	Hashtable<String,Integer> columnSizes = JRDesignUtil.calculateWidth(reportBundle,columnList,reportType);
		
		// Views with more than six columns get a page wide enough for all of them: the sum of the
		// widths, plus 10 per column, plus 60. For example, eight columns whose widths add up to
		// 900 give 900 + 80 + 60 = 1040.
		if(columnSizes.size() > 6) {
			int totalWidth = JRDesignUtil.calculateTotalWidth(columnSizes)+(columnList.size()*5*2)+60;
			jasperDesign.setPageWidth(totalWidth);
		}
		
		                    //to implement the subreport into the pdf
	     	if(JRDesignUtil.containsSubReports(cvId) && !reportType.equals("csv") && !reportType.equals("xls") && !reportType.equals("xlsx"))
			{
				
				
				// Reached only for views with sub-reports when the type is neither csv, xls nor
				// xlsx. For html the fill is then unpaginated, overriding the false that
				// pageHeaderFooter placed in inputDataMap.
				if(reportType.equals("html")) {
					inputDataMap.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				}
				
				// Column definitions of the nested report, sized and laid into SubReportDesign.xml
				// the same way the main columns are laid into ExportDesign.xml.
				List<Map<String,Object>> subcolumnlist=JRDesignUtil.getSubColumnList(cvId,reportBundle);
				
				String subreportDesignFileName = new String(System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"SubReportDesign.xml");
				// The compiled sub-report is written to this fixed path on every call and replaces
				// the previous file; the class-level lock on getJasperPrint keeps two exports from
				// writing it at the same time.
				String reportjasperdesign = new String(System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"SubReportDesign.jasper");
				JasperDesign subjasperDesign = JRXmlLoader.load(subreportDesignFileName);
		     	
		     	JRDesignBand subcolumnHeaderband = (JRDesignBand)subjasperDesign.getColumnHeader();
		     	JRDesignBand subdetailBand= (JRDesignBand)subjasperDesign.getDetail();
		     	Hashtable subcolumnSizes = JRDesignUtil.calculateWidth(reportBundle,subcolumnlist,reportType);
		     	
		     	subjasperDesign=JRDesignUtil.fillBandSubReport(reportBundle,subcolumnSizes,subjasperDesign,subcolumnHeaderband,subdetailBand,subcolumnlist,reportType);
				
				// Compiled to file before the main design is filled, using the sub-report design
				// already modified by fillBandSubReport.
				JasperCompileManager.compileReportToFile(subjasperDesign, reportjasperdesign);
				
				JRDesignUtil.fillBand(reportBundle,subcolumnSizes,jasperDesign,columnHeaderbandNew,detailBandNew,subjasperDesign,columnList,reportType,cvId);
			}
			else
			{
			// Without sub-reports, the column header and detail bands of the main design are built
			// directly from columnList and the computed widths.
			JRDesignUtil.fillBand(reportBundle,columnSizes,jasperDesign,columnHeaderbandNew,detailBandNew,columnList,reportType);
			}
     	
        // set the font size for pdf file.
		if (reportType.equals("pdf")){
			// Only pdf output gets the larger title font; for csv the same title elements have
			// already been removed by removeGraphElements.
			setTitleBandFont(jasperDesign);
		} 	
     	
     	
     	// Compiled only after every design edit above; edits made to jasperDesign after this point
     	// would not reach the compiled report.
     	JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
    	
     	JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport,inputDataMap,ds);
     	 
     	return jasperPrint;
	}
	
	/**
	 * Looks up thirteen text fields of the title band by key and gives each the same report font,
	 * built by JRDesignUtil from "Arial_Column", "Verdana", size 20 and two flags. Every key must
	 * exist in the title band as a text field: a missing key returns null and setFont then throws
	 * NullPointerException, and an element of another type fails the cast.
	 */
	private static void setTitleBandFont(JasperDesign jasperDesign) {
		JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
		
		JRDesignReportFont columnFont = JRDesignUtil.getJRDesignReportFont("Arial_Column","Verdana",20,true,false);
		
		JRDesignTextField reportTitle = (JRDesignTextField) titleBand.getElementByKey("report_title");
		JRDesignTextField orgTextTitle = (JRDesignTextField) titleBand.getElementByKey("organization_text");
		JRDesignTextField orgTitle = (JRDesignTextField) titleBand.getElementByKey("organization");
		JRDesignTextField timeTextTitle = (JRDesignTextField) titleBand.getElementByKey("time_period_text");
		JRDesignTextField timeTitle = (JRDesignTextField) titleBand.getElementByKey("time_period");
		JRDesignTextField taskTimeHeadingTitle = (JRDesignTextField) titleBand.getElementByKey("task_collected_time_heading");
		JRDesignTextField taskTimeValueTitle = (JRDesignTextField) titleBand.getElementByKey("input-1");
		JRDesignTextField filterTextTitle = (JRDesignTextField) titleBand.getElementByKey("filter_text");
		JRDesignTextField filterTitle = (JRDesignTextField) titleBand.getElementByKey("filters");
		JRDesignTextField inputTitle = (JRDesignTextField) titleBand.getElementByKey("input");
		JRDesignTextField inputHeadingTitle = (JRDesignTextField) titleBand.getElementByKey("input_heading");
		JRDesignTextField inputBTitle = (JRDesignTextField) titleBand.getElementByKey("input_b");
		JRDesignTextField inputBHeadingTitle = (JRDesignTextField) titleBand.getElementByKey("input_b_heading");
		
		reportTitle.setFont(columnFont);
	    orgTextTitle.setFont(columnFont);
	    orgTitle.setFont(columnFont);
		timeTextTitle.setFont(columnFont);
		timeTitle.setFont(columnFont);
		taskTimeHeadingTitle.setFont(columnFont);
		taskTimeValueTitle.setFont(columnFont);
		filterTextTitle.setFont(columnFont);
		filterTitle.setFont(columnFont);
		inputTitle.setFont(columnFont);
		inputHeadingTitle.setFont(columnFont);
		inputBTitle.setFont(columnFont);
		inputBHeadingTitle.setFont(columnFont);
	}

	
	/**
	 * Fills one chunk through getJasperPrint and serializes the result with JRSaver to prefix +
	 * printCount + ".jrprint". For example, printCount 3 with prefix "<dir>/ExportReport_7_" gives
	 * "<dir>/ExportReport_7_3.jrprint". The returned name is added to a JRArrayList, from which
	 * ReportSchedulerExporter later merges the chunks.
	 */
	private static String writeDataToJasperPrintFile(int printCount,String fileNamePrefix,JRDataSource jrDataSource,ResourceBundle reportBundle,List<Map<String,Object>> columnList,String reportType,Map<String,Object> inputDataMap,List<Long> graphIdList,Long cvId ) throws Exception
	{
		JasperPrint jasperPrint = ExportContent.getJasperPrint(printCount,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
		String tempJRReportFileName = fileNamePrefix + printCount + ".jrprint";
		JRSaver.saveObject(jasperPrint,tempJRReportFileName);
		return tempJRReportFileName;
	}
	/**
	 * Same steps and file naming as writeDataToJasperPrintFile, but public; esExport uses it for
	 * its own chunked pass.
	 */
	public static String writeExternalDataToJasperPrintFile(int printCount,String fileNamePrefix,JRDataSource jrDataSource,ResourceBundle reportBundle,List<Map<String,Object>> columnList,String reportType,Map<String,Object> inputDataMap,List<Long> graphIdList,Long cvId) throws Exception
	{
		JasperPrint jasperPrint = ExportContent.getJasperPrint(printCount,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
		String tempJRReportFileName = fileNamePrefix + printCount + ".jrprint";
		JRSaver.saveObject(jasperPrint,tempJRReportFileName);
		return tempJRReportFileName;
	}
	
	/**
	 * Exports rows already held in memory. xls and xlsx are streamed through XlsExporter,
	 * re-fetching further batches of 1,000,000 rows when repRowCount exceeds that. Non-html types
	 * either skip transformers for csv or have no graphs, and go to AdvanceExporter. Everything
	 * else becomes Jasper chunks of LIMIT rows, merged when isAdvance is set. The return value is
	 * storagePath/prefix.type, or storagePath alone for html when isForReport is false.
	 */
	public static String splitAndExport(List<List<Object>> reportRowsList,List<Map<String,Object>> columnList,List<Long> graphIdList,String storagePath,Long cvId,ResourceBundle reportBundle,Map<String,Object> inputDataMap,String reportType,String fileNamePrefix,int LIMIT,boolean isForReport,boolean isSingleExport,boolean isAdvance,boolean isSplit,JRArrayList tempJRReportList) throws Exception {
		String filePath = null;
		try {
			// An empty row list is reported as IllegalArgumentException, the no-data signal used
			// across this class.
			if(reportRowsList.size() < 1) {
				throw new IllegalArgumentException();
			}
			if(reportType.equals("xls") || reportType.equals("xlsx")) {
				// For xls and xlsx, inputDataMap must carry repRowCount as a Long, which esExport
				// puts there; without it the unboxing throws NullPointerException.
				long repRowCount = (Long)inputDataMap.get("repRowCount");
				// The first 1,000,000 rows are already in reportRowsList; each further full
				// million is fetched with expFromIndex moved on by split. For example, repRowCount
				// 2,500,000 gives count 2, so batches are fetched from 1,000,000 and from
				// 2,000,000, the last returning the remaining 500,000.
				long split = 1000000;
				long expFromIndex = 0;
				FileUtil.makeDirectory(storagePath);
				List<String> heading= new ArrayList<String>();
				String path = storagePath + File.separator + fileNamePrefix + "." + reportType;
				for(Map<String,Object> columnMap : columnList){
					String displayName = reportBundle.getString((String)columnMap.get("DISPLAYNAME"));
					// Headings are localized display names with any "<br>" removed, because the
					// spreadsheet cells show the text as is.
					displayName = displayName.replace("<br>", "");
					heading.add(displayName);
				}
				XlsExporter xlsexporter = new XlsExporter(heading.size(),reportBundle);
				// Title rows, then the heading row, then data: each call returns the next free row
				// index, which the following call continues from, so the order cannot change.
				int rowcount = xlsexporter.exportReportTitle(inputDataMap,path);
				rowcount = xlsexporter.exportReportHead(heading,rowcount);
				rowcount = xlsexporter.exportReportData(reportRowsList,rowcount,heading,null);
					if(repRowCount > split) {
						// These entries are placed in inputDataMap by esExport so that the extra
						// batches can be fetched here with the same view, parameters and filters.
						DataObject dataObject=(DataObject)inputDataMap.get("dataObject");
						ReportParams report=(ReportParams)inputDataMap.get("report");
						Map<String,String> inputValues=(Map<String,String>)inputDataMap.get("inputValues");
						String filterCriteria=(String)inputDataMap.get("filterCriteria");
						Map<String,Object> addionalSQLPropsMap=(Map<String,Object>)inputDataMap.get("addionalSQLPropsMap");
						// A failure while fetching a later batch is printed and swallowed, so the
						// workbook is still closed and its path returned with the rows written so
						// far.
						try {
							int count = (int)(repRowCount/split);
							while(count > 0) {
								count--;
								expFromIndex = expFromIndex+split;
								report.setExpFromIndex(expFromIndex);
								// The eight-argument getReportRows fetches only for in-memory
								// views; for any other view it returns an empty map, so
								// reportsList is null for that batch.
								HashMap resultValuesNew = getReportRows(cvId,dataObject,report,null,inputValues,filterCriteria,addionalSQLPropsMap,columnList);
								List<List<Object>> reportRowsListNew = (List<List<Object>>) resultValuesNew.get("reportsList");
								rowcount = xlsexporter.exportReportData(reportRowsListNew,rowcount,heading,null);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				// Closes the workbook before its path is returned.
				xlsexporter.closeWorkbook();
				return path;
			}
			else if(((Boolean.valueOf(CommonUtil.getSymParameter("SKIP_TRANSFORMER_STATUS")) && reportType.equals("csv")) || graphIdList == null || !(graphIdList.size() > 0)) && !reportType.equals("html"))
			{
				// Reached for non-html types when csv runs with SKIP_TRANSFORMER_STATUS set to
				// true, or when the view has no graphs. The exporter gets type, name, storage path
				// and columns in one JSONObject, and the rows, flags and inputDataMap as
				// arguments.
				JSONObject exportObject = new JSONObject();
				
				exportObject.put("exportType", reportType);
				exportObject.put("reportName", fileNamePrefix);
				exportObject.put("storagePath", storagePath);
				exportObject.put("columnList", columnList);
				 
				AdvanceExporter adExport = new AdvanceExporter();
				adExport.processExport(exportObject, inputDataMap, reportRowsList, isAdvance, isSingleExport);
			}else
			{
	        	if(isSplit) {
	        		// Number of chunks, rounded up. For example, 120,000 rows with LIMIT 50,000
	        		// give 2 full chunks plus a remainder, so jasperSplitCount is incremented to 3
	        		// and the chunks cover [0,50000), [50000,100000) and [100000,120000). The
	        		// increment also changes jasperSplitCount itself, which the loop below uses.
	        		int jasperSplitCount = reportRowsList.size()/LIMIT;
	        		int count = (reportRowsList.size()%LIMIT==0?jasperSplitCount:++jasperSplitCount);
					String productHome = System.getProperty("product.home");
					productHome = (productHome==null)?System.getProperty("server.home"):productHome;
					// Chunk files go under product.home, or under server.home when product.home is
					// unset, in temp/jaspertemp.
					String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
					
					FileUtil.makeDirectory(storagePath);
					FileUtil.makeDirectory(jasperTempDir);
					
					// The random integer separates the chunk files of one export from those of
					// another running in the same directory.
					String tmpJRReportFilePrefix = jasperTempDir+File.separator+"ExportReport_"+(RandomNumberGenerator.GetRandomInteger())+"_";
					
					int splitIndex=0;
					int printCount = 0;
					while(splitIndex<jasperSplitCount)
					{
						// The start index is evaluated before ++splitIndex inside the end
						// argument, because Java evaluates arguments left to right; this increment
						// is also what advances the loop. Moving it would shift every chunk
						// boundary.
						JRDataSource jrDataSource = new ReportJRDataSource(reportRowsList.subList((splitIndex*LIMIT),Math.min(reportRowsList.size(),(++splitIndex*LIMIT))));
						printCount++;
						String tempFileName = ExportContent.writeDataToJasperPrintFile(printCount,tmpJRReportFilePrefix,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
						tempJRReportList.add(tempFileName);
					}
	        	}
				// Chunks are merged into the final file only when isAdvance is set; otherwise
				// their names stay in tempJRReportList for the caller.
				if(isAdvance) ReportSchedulerExporter.getInstance().export(tempJRReportList, fileNamePrefix, reportType, storagePath);
			}
			// The same path is computed for every route, including the AdvanceExporter one, whose
			// output is expected at storagePath/prefix.type.
			if(isForReport || !reportType.equals("html")) {
				filePath = storagePath + File.separator + fileNamePrefix + "." + reportType;
			} else if(reportType.equals("html") && !isForReport) {
				filePath = storagePath;
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		return filePath;
	}
	
	/**
	 * Exports straight from the database. If checkForAdvanceExport refuses the advance route, xls
	 * and xlsx are written in SQL pages of 50,000 rows through XlsExporter. Other types page the
	 * SQL by startIndex and cut each page into LIMIT-row Jasper prints until an empty page comes
	 * back, then merge them. Otherwise the SQL text and localized columns go to AdvanceExporter.
	 * Chunk files are deleted on failure, and the connection is closed in finally on every path.
	 */
	public static String exportFromResultSet(String storagePath,Long cvId,DataObject dataObject,ReportParams report,String searchCriteria,Map<String,String> inputValues,String ENV_FILTER_CRITERIA,Map<String,Object> addionalSQLPropsMap,ResourceBundle reportBundle,Map<String,Object> inputDataMap,String reportType,String fileNamePrefix,Map<String,Map<String,String>> filterInputs,Map<Long,List<Long>> cvGraphIdMap, List<Map<String,Object>> filterList,int LIMIT,boolean isForReport) throws Exception
	{
		reportBundle.getLocale();

		String filePath = null;
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		JRArrayList tempJRReportList = null;

		try
		{
			JasperPrint jasperPrint = null;

			// reportType is added to inputValues before any SQL is built, so the query builders
			// and data sources called below receive it.
			inputValues.put("reportType", reportType);
			int size=0;

			List<Map<String,Object>> columnList=CustomViewAPI.getColumnList(dataObject,cvId);
			// An empty filter string is turned into null before it reaches getSQLString, so both
			// cases build the same query.
			if(ENV_FILTER_CRITERIA!=null && ENV_FILTER_CRITERIA.equals("")) ENV_FILTER_CRITERIA=null;
			List<Map<String,Object>> sqlColumnList=CustomViewAPI.getColumnListForSQL(dataObject,cvId,inputValues);
			List<Long> graphIdList = cvGraphIdMap.get(cvId);

			setGraphElements(reportBundle,dataObject,cvId,inputValues,ENV_FILTER_CRITERIA,inputDataMap,graphIdList);         	
			setFilterString(reportBundle,filterInputs,filterList,inputDataMap);

			getInputDataMap(reportBundle,dataObject,inputDataMap,inputValues);
			// In the csv skip-transformer case this call also rewrites sqlColumnList in place,
			// dropping some columns and every TRANSFORMER entry, so the list used later reflects
			// that.
			boolean checkv = ExportContent.checkForAdvanceExport(graphIdList, reportType,sqlColumnList,dataObject,reportBundle);
			if(!checkv) {
				int i=0;
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();

				// A scroll-insensitive result set is needed because each page is probed with
				// next() and then rewound with previous() before the data source reads it.
				statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				statement.setFetchSize(0);
				// rows are fetched in pages of "limit" rows starting at startIndex
				Integer startIndex=1;
				// Page size of the SQL paging; it is passed to the query builder as noOfObjects,
				// with startIndex moving by the same amount.
				Integer limit=50000;
				String productHome = System.getProperty("product.home");
				productHome = (productHome==null)?System.getProperty("server.home"):productHome;
				String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
				FileUtil.makeDirectory(storagePath);
				FileUtil.makeDirectory(jasperTempDir);
				tempJRReportList = new JRArrayList();
				int printCount = 0;
				// Must be in the map before the first getSQLString call, which reads it together
				// with startIndex.
				addionalSQLPropsMap.put("noOfObjects",limit);
				if(reportType.equals("xls") || reportType.equals("xlsx")) {
					List<String> heading= new ArrayList<String>();
					List<List<Object>> datalist= new ArrayList<List<Object>>();
					String path = storagePath + File.separator + fileNamePrefix + "." + reportType;
					for(Map<String,Object> columnMap : columnList){
						String displayName = reportBundle.getString((String)columnMap.get("DISPLAYNAME"));
						displayName = displayName.replace("<br>", "");
						heading.add(displayName);
					}
					XlsExporter xlsexporter = new XlsExporter(heading.size(),reportBundle);
					int rowcount = xlsexporter.exportReportTitle(inputDataMap,path);
					rowcount = xlsexporter.exportReportHead(heading,rowcount);
					// An empty first page means no data: the workbook already created is closed,
					// its file deleted and IllegalArgumentException thrown. An empty later page
					// just ends the loop.
					boolean isFirstTime = true;
					do{
						addionalSQLPropsMap.put("startIndex", startIndex);
						String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,sqlColumnList); 
						datalist = QueryUtil.getRows(reportBundle,sqlString,columnList,inputValues,true,false);
						if(datalist.size() == 0 && isFirstTime) {
							xlsexporter.closeWorkbook();
							File temp = new File(path);
							temp.delete();
							throw new IllegalArgumentException();
						}
						isFirstTime= false;
						rowcount = xlsexporter.exportReportData(datalist,rowcount,heading,null);
						startIndex+=limit;
					}while(datalist.size()==50000);
					xlsexporter.closeWorkbook();
					// The xls route returns from inside the try, so the connection and statement
					// are closed here as well as in finally.
					DBUtil.safeClose(resultSet, statement, connection);
					return path;
				}
				while(true) {
					addionalSQLPropsMap.put("startIndex", startIndex);
					// A random UUID in the prefix keeps chunk files of separate exports apart.
					// printCount keeps growing across pages, so chunk names stay distinct even if the prefix repeats.
					String fileNamePrefix1 = jasperTempDir+File.separator+"ExportReport_"+(UUID.randomUUID().toString())+"_";
					String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,sqlColumnList); 
					// Each page is a new query on the same statement, which replaces the result
					// set of the previous page.
					resultSet=QueryUtil.executeQuery("Report Result ",connection,sqlString,inputValues,statement);
					
					// Reads at most LIMIT rows per fill from the shared result set and leaves the
					// cursor where it stopped, so successive fills continue through the same page.
					ReportJRResultSetDataSource jrDataSource = new ReportJRResultSetDataSource(resultSet,columnList,inputValues,LIMIT);
					// An empty first page (i still 0) is the no-data case. An empty later page
					// means every row has been read, so the chunks are merged into the final file
					// and the loop ends; that branch is the loop's only normal exit.
					if(!resultSet.next()) {
						if(i==0) throw new IllegalArgumentException();
						ReportSchedulerExporter.getInstance().export(tempJRReportList, fileNamePrefix, reportType, storagePath);
						break;
					}else {
						// Undoes the probe so that the data source starts at the first row of the
						// page.
						resultSet.previous();
						do{
							// Clears the row count of the previous fill so getSize reports only
							// the rows read by the next fill.
							jrDataSource.resetSize();
							i++;
							printCount++;
							String tempFileName = ExportContent.writeDataToJasperPrintFile(printCount,fileNamePrefix1,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
							tempJRReportList.add(tempFileName);
							size=jrDataSource.getSize();
							// A first fill that read exactly one row is treated as no data and
							// ends the export with IllegalArgumentException.
							if(size==1 && i==1)
							{
								throw new IllegalArgumentException();
							}
						}while(size==LIMIT);
						// The next page starts limit rows further on, however many rows this page
						// held; only an empty page stops the outer loop.
						startIndex=startIndex+limit;
					}
				}
			}  else {
				// The advance route builds its own SQL from the full column list rather than the
				// SQL-specific one, with display names localized and "<br>" replaced by ", ".
				List<Map<String,Object>> sqlColumnListExport = CustomViewAPI.getColumnList(dataObject,cvId);
				String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,sqlColumnListExport);
				JSONObject exportObject = new JSONObject();
				
				exportObject.put("exportType", reportType);
				exportObject.put("reportName", fileNamePrefix);
				exportObject.put("storagePath", storagePath);
				
				exportObject.put("sqlString", sqlString);
				for(Map<String,Object> columnMap : sqlColumnListExport){
					String displayName = reportBundle.getString((String)columnMap.get("DISPLAYNAME"));
					displayName = displayName.replace("<br>", ", ");
					// The localized name is written back into each column map, so the exporter
					// gets headings ready to print.
					columnMap.put("DISPLAYNAME", displayName);
				}
				exportObject.put("columnList", sqlColumnListExport);
				AdvanceExporter adExport = new AdvanceExporter();
				adExport.processExport(exportObject, cvId, inputValues, inputDataMap);
			}
			if(isForReport || !reportType.equals("html")) {
				filePath = storagePath + File.separator + fileNamePrefix + "." + reportType;
			}
			else if(reportType.equals("html") && !isForReport) {
				filePath = storagePath;
			}
		}catch(Exception e) {
			// tempJRReportList exists only once the Jasper route has started; its chunk files are
			// deleted before the exception is printed and rethrown.
			if(tempJRReportList != null) {
				tempJRReportList.deleteJRFiles();
			}
			e.printStackTrace();
			throw e;
		} finally{
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return filePath;
	}
	
	/**
	 * Decides whether the advance exporter can take the report. For csv with
	 * SKIP_TRANSFORMER_STATUS set to true and a Reports row whose SUB_CATEGORY_ID is 72, it
	 * rewrites columnList and returns true. Otherwise it returns true only when there are no
	 * graphs, the type is not html, xls or xlsx, and no column names a transformer listed in
	 * transformerList. Every other case returns false.
	 */
	public static boolean checkForAdvanceExport(List<Long> graphIdList, String reportType,List<Map<String,Object>> columnList,DataObject dataObject,ResourceBundle resourceBundle) throws DataAccessException {
		boolean status = false;
		if(reportType.equals("csv") && Boolean.valueOf(CommonUtil.getSymParameter("SKIP_TRANSFORMER_STATUS"))) {
			Criteria sub = new Criteria(Column.getColumn("Reports","SUB_CATEGORY_ID"),72,QueryConstants.EQUAL);
			Row report = dataObject.getRow("Reports",sub);
			if(report!= null) {
				List<Map<String,Object>> columnListTemp = new ArrayList<Map<String,Object>>();
				// DOMAIN_ID, ATTRIBUTES_OLD_VALUE and ATTRIBUTES_NEW_VALUE, compared ignoring
				// case, are dropped. Every other column is kept with its localized name ("<br>"
				// replaced by ", ") and its TRANSFORMER entry removed.
				for(Map<String,Object> columnMap : columnList) {
					String columnName = (String)columnMap.get("COLUMNNAME");
					// DOMAIN_ID and the attribute value columns are left out of the export
					if(columnName.equalsIgnoreCase("DOMAIN_ID") || columnName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || columnName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE")){
						
					}
					else{
						String displayName = resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
						displayName = displayName.replace("<br>", ", ");
						columnMap.remove("TRANSFORMER");
						columnMap.put("DISPLAYNAME", displayName);
						columnListTemp.add(columnMap);	
					}
				}
				// The caller's list is cleared and refilled rather than replaced, so the caller
				// sees the rewritten columns through its own reference.
				columnList.clear();
				columnList.addAll(columnListTemp);
				return true;
			}
		}
		if((graphIdList == null || !(graphIdList.size() > 0)) && !reportType.equals("html") && !reportType.equals("xls") && !reportType.equals("xlsx")) 
		{
			for(int j=0;j<columnList.size();j++) {
				// Each column map must be a HashMap for this cast to succeed.
				HashMap columnMap = (HashMap)columnList.get(j);
				String transformerclass=(String)columnMap.get("TRANSFORMER");
				// The first listed transformer found makes the whole report ineligible; a column
				// with no TRANSFORMER entry never blocks it.
				if((transformerclass != null) && transformerList.contains(transformerclass)){
					return false;
				}
			}
			status = true;
		}
		return status;
	}
	/**
	 * Exports a view with sub-reports by running one forward-only query and feeding it to
	 * SubReportJRResultSetDataSource. The result is cut into prints of LIMIT rows saved under a
	 * UUID prefix, and ReportSchedulerExporter merges them into storagePath/prefix.type. There is
	 * no SQL paging and no advance route here, so the whole result is read from a single result
	 * set.
	 */
	public static String exportForSubReport(String storagePath,Long cvId,DataObject dataObject,String searchCriteria,Map<String,String> inputValues,String ENV_FILTER_CRITERIA,Map<String,Object> addionalSQLPropsMap,ResourceBundle reportBundle,Map<String,Object> inputDataMap,String reportType,String fileNamePrefix,Map<String,Map<String,String>> filterInputs,Map<Long,List<Long>> cvGraphIdMap, List<Map<String,Object>> filterList,int LIMIT,boolean isForReport) throws Exception
	{

		String filePath = null;
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;

		try
		{

			int size=0;

			List<Map<String,Object>> columnList=CustomViewAPI.getColumnList(dataObject,cvId);
			if(ENV_FILTER_CRITERIA!=null && ENV_FILTER_CRITERIA.equals("")) ENV_FILTER_CRITERIA=null;
			List<Map<String,Object>> sqlColumnList=CustomViewAPI.getColumnListForSQL(dataObject,cvId,inputValues);
			List<Long> graphIdList = cvGraphIdMap.get(cvId);

			setGraphElements(reportBundle,dataObject,cvId,inputValues,ENV_FILTER_CRITERIA,inputDataMap,graphIdList);         	
			setFilterString(reportBundle,filterInputs,filterList,inputDataMap);

			getInputDataMap(reportBundle,dataObject,inputDataMap,inputValues);

			int i=0;
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();

			// Forward-only is enough here because, unlike exportFromResultSet, the rows are never
			// probed and rewound.
			statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			statement.setFetchSize(0);

			String productHome = System.getProperty("product.home");
			productHome = (productHome==null)?System.getProperty("server.home"):productHome;

			inputValues.put("reportType", reportType);

			String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
			FileUtil.makeDirectory(jasperTempDir);

			// One UUID prefix serves the whole export, since all its prints come from the same
			// query and are told apart by printCount.
			String fileNamePrefix1 = jasperTempDir+File.separator+"ExportReport_"+(UUID.randomUUID().toString())+"_";

			JRArrayList tempJRReportList=new JRArrayList();
			String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,sqlColumnList); 
			resultSet=QueryUtil.executeQuery("Report Result ",connection,sqlString,inputValues,statement);
			SubReportJRResultSetDataSource jrDataSource = new SubReportJRResultSetDataSource(resultSet,columnList,inputValues,LIMIT,reportType,inputDataMap,graphIdList,cvId);

			FileUtil.makeDirectory(storagePath);
			int printCount = 0;
			// Same chunk loop as in exportFromResultSet: each fill reads up to LIMIT rows, a
			// single row on the first fill is treated as no data, and filling stops after the
			// first fill that reads fewer than LIMIT rows.
			do{
				jrDataSource.resetSize();

				i++;
				printCount++;

				String tempFileName = ExportContent.writeDataToJasperPrintFile(printCount,fileNamePrefix1,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
				tempJRReportList.add(tempFileName);

				size=jrDataSource.getSize();
				if(size==1 && i==1)
				{

					throw new IllegalArgumentException();
				}
			}while(size==LIMIT);


			// Merges the listed prints into the final file in the order they were added.
			ReportSchedulerExporter.getInstance().export(tempJRReportList, fileNamePrefix, reportType, storagePath);
			if(isForReport || !reportType.equals("html")) {
				filePath = storagePath + File.separator + fileNamePrefix + "." + reportType;
			} else if(reportType.toLowerCase().indexOf("html") != -1 && !isForReport) {
				filePath = storagePath;
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally{
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return filePath;
	}
	
	/**
	 * Returns true when the view's CVConfig row has REPORT_TYPE equal to "inMemory", ignoring
	 * case. An empty dataObject returns false without looking further. A non-empty dataObject must
	 * contain a CVConfig row for cvId with a REPORT_TYPE value, or the calls on row throw
	 * NullPointerException.
	 */
	public static boolean checkInMemory(DataObject dataObject,Long cvId) throws Exception
	{
		boolean status = false;
		
		if(!dataObject.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("CVConfig","CV_ID"),cvId,QueryConstants.EQUAL);
				Row row = dataObject.getRow("CVConfig",crit);
				if ((row.get("REPORT_TYPE").toString()).equalsIgnoreCase("inMemory")) {
					status = true;
				}
		}
		return status;
	}
	
	/**
	 * Returns every row of the view as lists of cell values. In-memory views are served by
	 * InMemoryUtil with the export flag set on reportObj. Other views run their SQL through
	 * QueryUtil.getRows, and then, when the view has sub-reports, any sub-report column whose cell
	 * is a String is replaced by an empty ArrayList.
	 */
	public static List getReportRows(Long cvId,DataObject dataObject,ReportParams reportObj,String searchCriteria,Map<String,String> inputValues,String ENV_FILTER_CRITERIA,Map<String,Object> addionalSQLPropsMap,List<Map<String,Object>> columnList,ResourceBundle resourceBundle) throws Exception
	{
            List<List<Object>> reportRowsList = new ArrayList<List<Object>>();
     	  if(ENV_FILTER_CRITERIA!=null && ENV_FILTER_CRITERIA.equals("")) ENV_FILTER_CRITERIA=null;
     	  if (checkInMemory(dataObject,cvId)) {
     		  reportObj.setForExport(true);
    	  	  HashMap resultValues = InMemoryUtil.getResultValues(dataObject,cvId,reportObj);
	          reportRowsList = (List<List<Object>>) resultValues.get("reportsList");     		
     	  } else {
     		  List<Map<String,Object>> sqlColumnList=CustomViewAPI.getColumnListForSQL(dataObject,cvId,inputValues);
              String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,ENV_FILTER_CRITERIA,addionalSQLPropsMap,sqlColumnList); 
              reportRowsList = (List<List<Object>>) QueryUtil.getRows(resourceBundle,sqlString,columnList,inputValues,true,false);
              
              // sub-report columns that came back as plain strings get an empty list instead
              List<String> subReportColList = JRDesignUtil.getColListContainingSubReport(cvId);
              if(JRDesignUtil.containsSubReports(cvId))
     		{
              for(List row:reportRowsList)
     	      {
                int j=0;
     		    // i and j advance together, and the loop stops at whichever ends first, the row or
     		    // the column list, so a row longer than the column list leaves its extra cells
     		    // untouched.
     		    for(int i=0; i<row.size() && j<columnList.size(); i++,j++)
     		    {
     		    	// A cell is replaced only when its column name is in the sub-report list and
     		    	// the cell's class is exactly String.
     		    	if(subReportColList.contains((String)columnList.get(i).get("COLUMNNAME")) && row.get(i).getClass().equals(String.class))
     		    	{
     		    		row.set(i, new ArrayList<String>());
     		    	}
     		    }
     		 }
     		}
     	  }
     	  return reportRowsList;
	}
	
	/**
	 * Fetches rows only for in-memory views, returning InMemoryUtil's map with the rows under
	 * "reportsList". Any other view gets an empty HashMap, so callers reading "reportsList"
	 * receive null.
	 */
	public static HashMap getReportRows(Long cvId,DataObject dataObject,ReportParams reportObj,String searchCriteria,Map<String,String> inputValues,String ENV_FILTER_CRITERIA,Map<String,Object> addionalSQLPropsMap,List<Map<String,Object>> columnList) throws Exception
	{
            HashMap resultValues = new HashMap();
     	  if(ENV_FILTER_CRITERIA!=null && ENV_FILTER_CRITERIA.equals("")) ENV_FILTER_CRITERIA=null;
     	  if (checkInMemory(dataObject,cvId)) {
     		  reportObj.setForExport(true);
    	  	  resultValues = InMemoryUtil.getResultValues(dataObject,cvId,reportObj);
     	  }
     	  return resultValues;
	}
	
	/**
	 * For each graph of the view, numbered from 1, looks up the graph's details and stores its
	 * localized title as graphTitleN. It writes the matching SVG from inputDataMap's "svg" array
	 * as a PNG and stores the path as graphImagePathN. Nothing happens without graphs or without
	 * svg. The svg array must have at least as many entries as graphIdList, or svg.get throws
	 * JSONException.
	 */
	public static Map setGraphElements(ResourceBundle resourceBundle,DataObject dataObject,Long cvId,Map<String,String> inputValues,String ENV_FILTER_CRITERIA,Map<String,Object> inputDataMap,List<Long> graphIdList) throws Exception {
		if (graphIdList != null && graphIdList.size() > 0){
			int count = 0;
			Iterator<Long> it = graphIdList.iterator();
			
			JSONArray svg=(JSONArray)inputDataMap.get("svg");
			if(svg != null) {
				while(it.hasNext()) { 
					count++;
					Long graphId = it.next();
					// getGraphDetails receives a copy, so entries it adds or replaces do not leak
					// into the inputValues used by the later query steps.
					Map shallowCopy = new HashMap(inputValues);
					Map<String,Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject,cvId,graphId,shallowCopy,null,ENV_FILTER_CRITERIA);
					// The file name comes from the report title and the graph's position. For
					// example, report_title "Mail Traffic" and the second graph give "charts/Mail
					// Traffic_2.html", written as <erp dir>/charts/Mail Traffic_2.png.
					String graphFilePath = "charts/"+inputDataMap.get("report_title")+"_"+count+".html";
		            int slashIndex = graphFilePath.indexOf("/");
		            int htmlIndex = graphFilePath.indexOf(".html");
					inputDataMap.put("graphTitle"+count, resourceBundle.getString((String)graphMap.get("graphTitle")));
		            String filepaths = System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator +graphFilePath.substring(0, slashIndex)  + File.separator + graphFilePath.substring(slashIndex+1, htmlIndex) + imageExtension;
		            ExportContent.exportSVGAsImage((String)svg.get(count-1), filepaths);
		           	inputDataMap.put("graphImagePath"+count, filepaths);
				}
			}
		}
		return inputDataMap;
	}

	/**
	 * Transcodes an SVG string to a PNG file with Batik's PNGTranscoder; a null svg does nothing.
	 * Before transcoding, a three-character sequence is turned into "...", three nearly
	 * transparent fills become "none", and clip-path attributes that reference url(...) are
	 * renamed to an attribute SVG does not define, so those clips are not applied. The
	 * three-character replacement must run before the removal of its two-character prefix, or a
	 * stray character would be left in the text.
	 */
	public static void exportSVGAsImage(String svg,String file) throws Exception
	{
		if(svg !=null)
		{
			FileOutputStream fos =null;
			try {
				Transcoder transcoder = new PNGTranscoder();
				StringReader svgStringReader = new StringReader(
				svg.replace("\u00e2\u0080\u00a6","...")
				   .replace("rgba(249, 249, 249, .85)","none")
				   .replace("rgba(247,247,247,0.85)","none")
				   .replace("rgba(192,192,192,0.0001)","none")
				   .replace("clip-path=\"url(","clip-path-dummy=\"url(")
				   .replace("clip-path='url(","clip-path-dummy='url(")
				   .replace("\u00e2\u0080","")
				);
				TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
				// Creates or truncates the target file; the stream is flushed and closed in
				// finally even when transcoding throws.
				fos = new FileOutputStream(file);
				TranscoderOutput transcoderOutput = new TranscoderOutput(fos);
				transcoder.transcode(transcoderInput, transcoderOutput);
				svgStringReader.close();
			} finally{
				if(fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
			}
		}
	}
	
	/**
	 * Adds the filter label and the filter summary built by getFilters to inputDataMap, but only
	 * when there are filter inputs and getFilters returns non-null; otherwise the map is left as
	 * it was.
	 */
	public static Map setFilterString(ResourceBundle reportBundle,Map<String,Map<String,String>> filterInputs,List<Map<String,Object>> filterList,Map<String,Object> inputDataMap)
	{
		if(filterInputs !=null && !filterInputs.isEmpty())
		{
			String filterStr = ExportContent.getFilters(reportBundle,filterInputs,filterList);
			if(filterStr != null)
			{
				inputDataMap.put("filter_text",reportBundle.getString("erp.report.common.input_element_for_export_text_filters"));
				inputDataMap.put("filters",filterStr);
			}
		}
		return inputDataMap;
	}
	
	/**
	 * Removes the elements keyed Print_Button, Close_Button and PipeLine from the title band, so
	 * only printable views keep them.
	 */
	public static void removePrintElements(JasperDesign jasperDesign)
	{


		JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
		JRElement[] titleList = titleBand.getElements();
		JRDesignElement printButtonJRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "Print_Button");
		JRDesignElement closeButtonJRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "Close_Button");
		JRDesignElement pipeLineJRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "PipeLine");
		titleBand.removeElement(printButtonJRDesignElement);
		titleBand.removeElement(closeButtonJRDesignElement);
		titleBand.removeElement(pipeLineJRDesignElement);

	}

	/**
	 * Adjusts the title band in three independent steps. Without graphs, or for csv, both graph
	 * title and image pairs are removed and the band height set to 240. For csv, the report
	 * heading texts are removed too. For html, xls, xlsx and pdf, the logo is widened to 595, and
	 * when graphIdList is non-null any graph elements still present are repositioned.
	 */
	public static void removeGraphElements(String reportType, List<Long> graphIdList,JasperDesign jasperDesign) {


		if(graphIdList == null || !(graphIdList.size() > 0) || reportType.equals("csv")) 
		{
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			JRElement[] titleList = titleBand.getElements();
			JRDesignElement graphTitle1JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graphTitle1");
			JRDesignElement graphImage1JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graph_image1");

			titleBand.removeElement(graphTitle1JRDesignElement);
			titleBand.removeElement(graphImage1JRDesignElement);
			JRDesignElement graphTitle2JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graphTitle2");
			JRDesignElement graphImage2JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graph_image2");

			titleBand.removeElement(graphTitle2JRDesignElement);     
			titleBand.removeElement(graphImage2JRDesignElement);
			titleBand.setHeight(240);
		}
		if(reportType.equals("csv")){
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			JRElement[] titleList = titleBand.getElements();
			JRDesignElement reportTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "report_title");
			JRDesignElement orgTextTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "organization_text");
			JRDesignElement orgTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "organization");
			JRDesignElement orgdisplatTextTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "organization_Displaytext");
			JRDesignElement orgdisplayTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "organization_Displayname");
			JRDesignElement timetextTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "time_period_text");
			JRDesignElement timeTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "time_period");
			JRDesignElement taskTimeHeadingTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "task_collected_time_heading");
			JRDesignElement taskTimeValueTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "input-1");
			JRDesignElement filtertextTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "filter_text");
			JRDesignElement filterTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "filters");
			JRDesignElement inputTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "input");
			JRDesignElement inputHeadingTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "input_heading");
			JRDesignElement inputbTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "input_b");
			JRDesignElement inputbHeadingTitleElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "input_b_heading");
			titleBand.removeElement(reportTitleElement);  
			titleBand.removeElement(orgTextTitleElement);
			titleBand.removeElement(orgTitleElement);
			titleBand.removeElement(orgdisplatTextTitleElement);
			titleBand.removeElement(orgdisplayTitleElement);
			titleBand.removeElement(timeTitleElement);
			titleBand.removeElement(timetextTitleElement);
			titleBand.removeElement(taskTimeHeadingTitleElement);
			titleBand.removeElement(taskTimeValueTitleElement);
			titleBand.removeElement(timetextTitleElement);
			titleBand.removeElement(filtertextTitleElement);
			titleBand.removeElement(filterTitleElement);
			titleBand.removeElement(inputTitleElement);
			titleBand.removeElement(inputHeadingTitleElement);   
			titleBand.removeElement(inputbTitleElement);
			titleBand.removeElement(inputbHeadingTitleElement);
		}
		if(reportType.equals("html") || reportType.equals("xls") || reportType.equals("xlsx") || reportType.equals("pdf")){
			
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			// titleList is read again after the first step, so with a non-null but empty
			// graphIdList the graph elements are already gone, graphTitle1 is null and no
			// repositioning happens.
			JRElement[] titleList = titleBand.getElements();
			JRDesignElement logoImage = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "logo_image");
			logoImage.setWidth(595);
			if(graphIdList != null){
				JRDesignTextField graphTitle1JRDesignElement = (JRDesignTextField)JRDesignBand.getElementByKey(titleList, "graphTitle1");
				if(graphTitle1JRDesignElement!= null){
					
					// The first graph title sits at y 225 with its image at y 250, height 250,
					// ending at 500, where the second title begins; the band height of 510 covers
					// one graph.
					graphTitle1JRDesignElement.setX(30);
					graphTitle1JRDesignElement.setY(225);
					graphTitle1JRDesignElement.setWidth(450);
					graphTitle1JRDesignElement.setHeight(25);
					JRFont  font= graphTitle1JRDesignElement.getFont();
				    font.setFontSize(10);
					
					
					JRDesignElement graphImage1JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graph_image1");
					graphImage1JRDesignElement.setX(30);
					graphImage1JRDesignElement.setY(250);
					graphImage1JRDesignElement.setWidth(500);
					graphImage1JRDesignElement.setHeight(250);
					
					titleBand.setHeight(510);
				}
				JRDesignTextField graphTitle2JRDesignElement = (JRDesignTextField)JRDesignBand.getElementByKey(titleList, "graphTitle2");
				if(graphTitle1JRDesignElement!= null){
					
					// The second pair sits at y 500 and 525; the image ends at 775 inside a band
					// of 810, and the page height is raised to 1092 to fit it.
					graphTitle2JRDesignElement.setX(30);
					graphTitle2JRDesignElement.setY(500);
					graphTitle2JRDesignElement.setWidth(450);
					graphTitle2JRDesignElement.setHeight(25);
					JRFont  font= graphTitle2JRDesignElement.getFont();
				    font.setFontSize(10);
					
					
					JRDesignElement graphImage2JRDesignElement = (JRDesignElement)JRDesignBand.getElementByKey(titleList, "graph_image2");
					graphImage2JRDesignElement.setX(30);
					graphImage2JRDesignElement.setY(525);
					graphImage2JRDesignElement.setWidth(500);
					graphImage2JRDesignElement.setHeight(250);
					
					titleBand.setHeight(810);
					jasperDesign.setPageHeight(1092);
				}
			}
		}
	}
	/**
	 * Builds text such as "Name operator values; Name operator values" from the applied filters.
	 * Values come from filterValues: every value's name when the JSON has a "0" key, names matched
	 * by "value" for LicenseStatus, and names matched by "id" for other filters, each joined with
	 * ", ". Any exception is printed, and the text built so far is returned, which is null when no
	 * filter was added.
	 */
	private static String getFilters(ResourceBundle reportBundle,Map<String,Map<String,String>> filterInputs,List<Map<String,Object>> filterList) {
		String filters=null ;
		String filterDisplayName=null;
		String operator =null;

		try{
			Iterator<String> iterator = filterInputs.keySet().iterator();
			JSONObject json;
			while(iterator.hasNext()) {
				Object key=iterator.next();
				Map<String,String> filterInputMap=filterInputs.get(key);
				String value = (String)filterInputMap.get("filterValue");
				// filterValue must be JSON text; a parse error lands in the catch and stops the
				// remaining filters.
				json = new JSONObject(value);
				// An "equals" filter is skipped when its JSON has a "0" key, an empty key or no
				// keys at all; a filter with any other operator is always shown.
				if(!((!json.has("0") && !json.has("") && json.length() !=0) || !filterInputMap.get("relOperator").equalsIgnoreCase("equals"))) {
					continue;
				} else {
					if (filterInputMap.get("relOperator").equalsIgnoreCase("equals")) {
						operator = reportBundle.getString("erp.report.common.text_equals");
					}else {
						operator = reportBundle.getString("erp.report.common.text_not_equals");
					}
					value = "";
					// The filter's definition is found by filterName, ignoring case, and supplies
					// the localized display name and the list of possible values.
					for(int i=0;i<filterList.size();i++) {
						Map filterValueMap =  filterList.get(i);
						String filterName = (String)filterValueMap.get("filterName");
						
						if(filterName.equalsIgnoreCase((String)filterInputMap.get("filterName"))) {
							filterDisplayName = reportBundle.getString((String)filterValueMap.get("filterDisplayName"));
							
							List filterValues = (List)filterValueMap.get("filterValues");
							if(json.has("0")) {
								for(int j=0;j<filterValues.size();j++) {
									Map valueMap = (Map)filterValues.get(j);
									if(value.isEmpty()) {
										value = new String();
									}else {
										value = value.concat(", ");
									}
									value += reportBundle.getString((String)valueMap.get("name"));
								}
							} else  if(filterName.equalsIgnoreCase("LicenseStatus")){
								Iterator keyItr = json.keys();
								while (keyItr.hasNext()) {
									String keyValue = (String) keyItr.next();
									value = value.equalsIgnoreCase("")? value : value + ", ";
									for (int j = 0; j < filterValues.size(); j++) {
										Map valueMap = (Map)filterValues.get(j);
										if (keyValue.equalsIgnoreCase(valueMap.get("value").toString())) {
											value += reportBundle.getString((String) valueMap.get("name"));
											break;
										}
									}
								}
							} else {
								Iterator keyItr = json.keys();
								while (keyItr.hasNext()) {
									String keyValue = (String) keyItr.next();
									value = value.equalsIgnoreCase("")? value : value + ", ";
									for (int j = 0; j < filterValues.size(); j++) {
										Map valueMap = (Map)filterValues.get(j);
										if (keyValue.equalsIgnoreCase(valueMap.get("id").toString())) {
											value += reportBundle.getString((String) valueMap.get("name"));
											break;
										}
									}
								}
							}
						}
					}
					// Filters are joined with "; ". When isInheritChild is "true", a localized
					// note is appended in brackets after the values.
					if(filters == null) {
						filters = new String();
					}else {
						filters =filters.concat("; ");
					}
					filters+=filterDisplayName+" " +operator+" "+value;
					if(filterInputMap.containsKey("isInheritChild"))
						filters += filterInputMap.get("isInheritChild").equalsIgnoreCase("true")?" [ "+reportBundle.getString("erp.popup.common.Dont_include_child_ous_mailbox_text")+" ]":"";
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return filters;
	}
	
	/**
	 * Fills the report-header parameters in inputDataMap from the request. The first present key
	 * among eleven option keys, checked in fixed order, sets input_heading and, through the report
	 * form elements, the localized input. Otherwise traffic, object, domain or address inputs set
	 * input, input_b and input_c with their headings. Business-hours placeholders are then
	 * substituted and labelled, and a size-warning input gets its threshold appended.
	 */
	public static Map<String, Object> getInputDataMap(ResourceBundle reportBundle,DataObject dataObject,Map<String,Object> inputDataMap,Map<String,String> inputValues) throws Exception
	{
		String elementName = null;
		String value = null;
		if((String)inputValues.get("mailboxFeatures") != null){
			elementName = new String("mailboxFeatures");
			value = inputValues.get("mailboxFeatures");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_mailbox_feature"));
		}else if((String)inputValues.get("distributionlistFeatures") != null){
			elementName = new String("distributionlistFeatures");
			value = inputValues.get("distributionlistFeatures");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_Distribution_List_Features"));
		}else if((String)inputValues.get("archiveState") != null){
			elementName = new String("archiveState");
			value = inputValues.get("archiveState");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_archive_state"));
		}else if((String)inputValues.get("groupBy") != null){
			elementName = new String("groupBy");
			value = inputValues.get("groupBy");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_groupby"));
		}else if((String)inputValues.get("msgdelivSettings") != null){
			elementName = new String("msgdelivSettings");
			value = inputValues.get("msgdelivSettings");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_message_delivery_setting"));
		}else if((String)inputValues.get("mailboxSizeLimit") != null){
			elementName = new String("mailboxSizeLimit");
			value = inputValues.get("mailboxSizeLimit");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_size_restrictions"));
		}else if((String)inputValues.get("msgSettings") != null){
			elementName = new String("msgSettings");
			value = inputValues.get("msgSettings");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_message_settings"));
		}else if((String)inputValues.get("allotedSizeParam") != null){
			elementName = new String("allotedSizeParam");
			value = inputValues.get("allotedSizeParam");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_comparison_parameter"));
		}else if((String)inputValues.get("dynamicdistributionlistFeatures") != null){
			elementName = new String("dynamicdistributionlistFeatures");
			value = inputValues.get("dynamicdistributionlistFeatures");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_Dynamic_Distribution_List_Features"));
		}else if((String)inputValues.get("autoReply") != null){
			elementName = new String("autoReply");
			value = inputValues.get("autoReply");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.export_name_autoreply"));
		}else if((String)inputValues.get("response") != null){
			elementName = new String("response");
			value = inputValues.get("response");
			inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_scheduleresponse"));
		}
		// objectName is HTML-unescaped in place; when only userName is present its unescaped value
		// is stored as objectName, so the objectName branch below also applies to userName-only
		// requests.
		if(inputValues.get("objectName") != null || (String)inputValues.get("userName") != null)
		{
			if(inputValues.get("objectName") != null){
				inputValues.put("objectName", CommonUtil.unEscapeHtml(inputValues.get("objectName").toString()));
				}
			else {
				inputValues.put("objectName", CommonUtil.unEscapeHtml(inputValues.get("userName").toString()));
			}
		}
		
		if(elementName != null)
		{
			// serverValues and clientValues are parallel lists. For example, serverValues
			// ["a","b"] with clientValues ["k1","k2"] and a value of "B" puts the bundle text for
			// "k2" in input. Without a match input is left unset, and only the first element whose
			// name matches is examined.
			List<Map<String,Object>> elementList = ReportParamsAPI.getReportFormElements(dataObject,true);
			for(int i=0;i<elementList.size();i++)
			{
				Map<String,Object> elementMap = (Map)elementList.get(i);
				Properties attributeProps = (Properties)elementMap.get("attributeProps");
				if(elementName.equalsIgnoreCase((String)attributeProps.get("name"))){
					List<String> clientValue = (List)attributeProps.get("clientValues");
					List<String> serverValue = (List)attributeProps.get("serverValues");
					for(int count=0;count<serverValue.size();count++)
					{
						if(serverValue.get(count).equalsIgnoreCase(value))
						{
							inputDataMap.put("input",reportBundle.getString(clientValue.get(count)));
							break;
						}
					}
					break;
				}
			}
		}
		else if((String)inputValues.get("trafficDomain")!= null){
			// With an objectType, the object name goes to input_b. The heading for input_c depends
			// on whether the first Reports row's REPORT_NAME contains "sent", ignoring case, and
			// "internal=1" or "internal=0" picks internal or external mail. Without an objectType,
			// "1=1" adds nothing, and the two internal settings go to input instead.
			String objectType = inputValues.get("objectType");
			String trafficDomain = inputValues.get("trafficDomain");
			if(objectType != null){
				if(objectType.equalsIgnoreCase("group")){
					 inputDataMap.put("input_b_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_distribution_list_name"));
				}else if(objectType.equalsIgnoreCase("mailbox") || objectType.equalsIgnoreCase("mailboxlist")){
					 inputDataMap.put("input_b_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_mailbox"));
				}
				 inputDataMap.put("input_b",(String)inputValues.get("objectName"));
				
				 // dataObject must contain a Reports row here, or getFirstRow yields nothing to
				 // read REPORT_NAME from.
				 Row report = dataObject.getFirstRow("Reports");
				 String reportName = (String)report.get("REPORT_NAME");
				 String heading = reportName.toLowerCase().contains("sent") ? reportBundle.getString("erp.report.common.input_element_prefix_text_mails_sent_to") : reportBundle.getString("erp.report.common.input_element_prefix_text_mails_received_from");
				 if(trafficDomain.equalsIgnoreCase("internal=1")){
					 inputDataMap.put("input_c_heading", heading);
					 inputDataMap.put("input_c",reportBundle.getString("erp.report.common.input_element_prefix_text_internal_mails"));
				 }else if(trafficDomain.equalsIgnoreCase("internal=0")){
					 inputDataMap.put("input_c_heading", heading);
					 inputDataMap.put("input_c",reportBundle.getString("erp.report.common.input_element_prefix_text_external_mails"));
				 }
				 if((String)inputValues.get("inputRecipientStatus") != null){
					String recipientStatus = inputValues.get("inputRecipientStatus");
					// The recipient status is matched as the whole criteria text, quotes included,
					// ignoring case; any other text leaves input unset.
					if(recipientStatus.equalsIgnoreCase("RECIPIENT_ADDRESS_TYPE='To'")){
						inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_recipient_status"));
						inputDataMap.put("input",reportBundle.getString("erp.report.common.column_heading_text_to"));
					}else if(recipientStatus.equalsIgnoreCase("RECIPIENT_ADDRESS_TYPE='Bcc'")){
						inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_recipient_status"));
						inputDataMap.put("input",reportBundle.getString("erp.report.common.column_heading_text_bcc"));
					}else if(recipientStatus.equalsIgnoreCase("RECIPIENT_ADDRESS_TYPE='Cc'")){
						inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_recipient_status"));
						inputDataMap.put("input",reportBundle.getString("erp.report.common.column_heading_text_cc"));
					}
				 }
			}else if(!trafficDomain.equalsIgnoreCase("1=1")){
				if(trafficDomain.equalsIgnoreCase("internal=1")){
					 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_mails_from_to"));
					 inputDataMap.put("input",reportBundle.getString("erp.report.common.input_element_prefix_text_internal_mails"));
				 }else if(trafficDomain.equalsIgnoreCase("internal=0")){
					 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_mails_from_to"));
					 inputDataMap.put("input",reportBundle.getString("erp.report.common.input_element_prefix_text_external_mails"));
				 }
			}
		}else if((String)inputValues.get("objectName") != null){
			// objectType must be present when objectName is, because equalsIgnoreCase is called on
			// it. An unlisted type still puts the object name in input, but without a heading.
			String objectType = inputValues.get("objectType");
			if(objectType.equalsIgnoreCase("group")){
				 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_distribution_list_name"));
			}else if(objectType.equalsIgnoreCase("mailbox")||objectType.equalsIgnoreCase("mailboxlist")||objectType.equalsIgnoreCase("PermissionMailboxList")||objectType.equalsIgnoreCase("SharedMailboxPermissionList")){
				 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_mailbox"));
			}else if(objectType.equalsIgnoreCase("RetentionPoliciesList")){
				 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_retention_policy"));
			 }else if(objectType.equalsIgnoreCase("userlist")){
				 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_user"));
			 }else if(objectType.equalsIgnoreCase("ExternalUserList")){
				 inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_external_user"));
			}
			 inputDataMap.put("input",(String)inputValues.get("objectName"));
		}else if((String)inputValues.get("externalDomainName")!= null){
				// With an external domain, the sender address (or, failing that, the recipient
				// address) goes in input, and the domain always goes in input_b.
				if (inputValues.get("senderObjectName") != null){
					inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_sender_address"));
					inputDataMap.put("input",(String)inputValues.get("senderObjectName")); 
				}else if (inputValues.get("receiverObjectName") != null){
					inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_recipient_address"));
					inputDataMap.put("input",(String)inputValues.get("receiverObjectName")); 
			}
			inputDataMap.put("input_b_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_external_domain"));
			inputDataMap.put("input_b",(String)inputValues.get("externalDomainName"));
		}else if ((String)inputValues.get("senderObjectName") != null || (String)inputValues.get("receiverObjectName") != null){
			if (inputValues.get("senderObjectName") != null){
				inputDataMap.put("input_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_sender_address"));
				inputDataMap.put("input",(String)inputValues.get("senderObjectName")); 
			}
			if (inputValues.get("receiverObjectName") != null){
				inputDataMap.put("input_b_heading",reportBundle.getString("erp.report.common.input_element_prefix_text_recipient_address"));
				inputDataMap.put("input_b",(String)inputValues.get("receiverObjectName"));
			}
		}

		if(inputValues.get("businessHours")!= null)
		{
			String heading = "business_hours_heading";
			String body = "business_hours";
			String businessHoursCri = inputValues.get("businessHoursCri");
			// substitute every ${KEY} placeholder with its input value
			while (businessHoursCri.indexOf("${")!= -1)
			{
				// Each pass takes the first "${" and the first "}" anywhere in the string, so no
				// "}" may come before the first placeholder. For example, "HOUR(t) >= ${START}"
				// with START "9" becomes "HOUR(t) >= 9". Every key must have a value in
				// inputValues, because replace throws NullPointerException on a null replacement.
				int i =businessHoursCri.indexOf("${");
				int fI= businessHoursCri.indexOf("}");
				String key = businessHoursCri.substring(i+2,fI);
				String keyValue = (String)inputValues.get(key);

				// QUERY_TIME_ZONE is not copied verbatim; the generator turns the input value into
				// its own time-zone expression.
				if(key.equals("QUERY_TIME_ZONE")){
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					keyValue = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));				
				}
				businessHoursCri = businessHoursCri.replace("${"+key+"}", keyValue);
			}
			// The fully substituted criteria replaces the placeholder form in inputValues.
			inputValues.put("businessHoursCri", businessHoursCri);
			inputDataMap.put(heading,reportBundle.getString("erp.report.select_element_client_text_business_hours")+":");
			// "all" shows all hours and "businessHours" shows business hours; any other value is
			// labelled non-business hours.
			if((inputValues.get("businessHours")).equals("all"))
			{
				inputDataMap.put(body,reportBundle.getString("erp.report.select_element_client_text_all_hours"));
			}
			else if((inputValues.get("businessHours")).equals("businessHours"))
			{
				inputDataMap.put(body,reportBundle.getString("erp.report.select_element_client_text_business_hours"));
			}
			else
			{
				inputDataMap.put(body,reportBundle.getString("erp.report.select_element_client_text_non_business_hours"));
			}
		}
		// When the localized input is exactly "Issue Warning At", the relation and size are
		// appended. For example, relation ">=" and size "90" give "Issue Warning At >= 90%".
		if((String)inputDataMap.get("input") != null && (((String)inputDataMap.get("input")).equals("Issue Warning At"))){
			String input = (String)inputDataMap.get("input");
			inputDataMap.put("input",input+" "+inputValues.get("mailboxSizeRelation")+" "+inputValues.get("mailboxSize")+"%");
		}
	  
	    return inputDataMap;
	}
	/**
	 * Removes the <g> group that holds the class highcharts-exporting-group from an SVG string and
	 * returns the result. It starts from the last "<g" before the class name and takes the first
	 * "</g>" after it. Each time another "<g" appears before that end, it moves on to the next
	 * "</g>", so nested groups are included. Every occurrence of the resulting substring is then
	 * removed by replace. The class name must be present in the string.
	 */
	private static Object removeExportGroupingIcon(Object obj) {
	      String svgData = obj.toString();
	      String className = "highcharts-exporting-group";
	      String openTag = "<g";
	      String closeTag = "</g>";
	      int classIndex = svgData.indexOf(className);
	      int beginTagIndex = svgData.lastIndexOf(openTag,classIndex);
	      int endTagIndex = svgData.indexOf(closeTag, beginTagIndex);
	      int tempTagIndex = svgData.indexOf(openTag, beginTagIndex+1);
	      while(tempTagIndex < endTagIndex) {
	           endTagIndex = svgData.indexOf(closeTag, endTagIndex+1);
	           tempTagIndex = svgData.indexOf(openTag, tempTagIndex+1);
	      }
	      String replaceString =  svgData.substring(beginTagIndex,endTagIndex)+closeTag;
	      svgData = svgData.replace(replaceString, "");
	      return svgData;
	 }
	
	/**
	 * Exports a view backed by Elasticsearch. All rows are fetched into memory by getESReportRows,
	 * inputDataMap is filled, and splitAndExport runs with 50,000-row chunks and isForReport
	 * false. Results over 1,000,000 rows turn off isAdvance and isSplit. In that case a second
	 * pass here cuts the rows into Jasper prints of up to 900,000 rows and merges them, but only
	 * for types other than xls and xlsx that have graphs or are html.
	 */
	public static String esExport(ResourceBundle reportBundle, DataObject dataObject, ReportParams reportParams, long templateId, long cvId, Map<String, String> inputValues, String filterCriteria, Map<String, Object> inputDataMap, String reportType, Map<String, Object> addionalSQLPropsMap, Map<Long,List<Long>> cvGraphIdMap, String storagePath, String fileNamePrefix) throws Exception {
		
		String filePath = null;
		try {
			// Above 1,000,000 rows, isAdvance and isSplit are turned off. For example, a count of
			// 1,200,000 disables both, and the pass below then writes two prints of 900,000 and
			// 300,000 rows.
			long LIMIT = 1000000;
			int jsprSplitLimit = 900000;
			boolean isSingleExport = true; 
			boolean isAdvance = true;
			boolean isSplit = true;
			
			int count = 0;
			List<Map<String,Object>> filterList = FilterUtil.getFilterDetails(dataObject, inputValues.get("orgId"), null, true);
			Map<String,Map<String,String>> filterInputs = (Map<String,Map<String,String>>)reportParams.getFilterInputs();
			List<Map<String,Object>> columnList=CustomViewAPI.getColumnList(dataObject, cvId, reportParams.getSortColumn(), reportParams.getSortOrder(), true);
			List<List<Object>> reportsList = new ArrayList<List<Object>>();
			
     	    Map resultObj = getESReportRows(reportBundle, cvId, dataObject, reportParams, inputValues);
     	    // count is the figure reported by Elasticsearch for the query, or the list size for
     	    // multi-search, so it can differ from reportsList.size().
     	    int resultCount = (int) resultObj.get("count");
        	reportsList = (List<List<Object>>) resultObj.get("result");
			long repRowCount = resultCount;
     	    if (repRowCount > LIMIT) {
     	    	isAdvance = false;
    	    	isSplit = false;
    	    }
     	    
     	    JRArrayList tempJRReportList = new JRArrayList();
     	    
            List<Long> graphIdList = cvGraphIdMap.get(cvId);
            setGraphElements(reportBundle,dataObject,cvId,inputValues,filterCriteria,inputDataMap,graphIdList);
            setFilterString(reportBundle,filterInputs,filterList,inputDataMap);
            getInputDataMap(reportBundle,dataObject,inputDataMap,inputValues);
            // The emptiness check comes after the header parameters are built but before any file
            // is written.
            if(reportsList.size() < 1) {
				throw new IllegalArgumentException();
			}
            // splitAndExport reads these entries for xls and xlsx when repRowCount exceeds
            // 1,000,000 and it has to fetch further batches.
            if(reportType.equals("xls") || reportType.equals("xlsx")) {
            	inputDataMap.put("repRowCount", repRowCount);
            	inputDataMap.put("dataObject", dataObject);
            	inputDataMap.put("report", reportParams);
            	inputDataMap.put("inputValues", inputValues);
            	inputDataMap.put("filterCriteria", filterCriteria);
            	inputDataMap.put("addionalSQLPropsMap", addionalSQLPropsMap);
            }
            filePath = splitAndExport(reportsList, columnList, graphIdList, storagePath, cvId, reportBundle, inputDataMap, reportType, fileNamePrefix, 50000, false,isSingleExport, isAdvance, isSplit, tempJRReportList);
            
            // very large results are written as several jasper prints of at most jsprSplitLimit rows
            if(isAdvance || reportType.equals("xls") || reportType.equals("xlsx") || !(graphIdList != null && graphIdList.size() > 0) && !reportType.equals("html")) {
		    	// For Asynch , do nothing , not to use Jasper
		    } else {
	        	// Chunk count rounded up, as in splitAndExport. For example, 1,200,000 rows give 1
	        	// full chunk plus a remainder, so 2 prints: [0,900000) and [900000,1200000).
	        	int jasperSplitCount = reportsList.size()/jsprSplitLimit;
	        	int count1 = (reportsList.size()%jsprSplitLimit==0?jasperSplitCount:++jasperSplitCount);
				String productHome = System.getProperty("product.home");
				productHome = (productHome==null)?System.getProperty("server.home"):productHome;
				String jasperTempDir = productHome+File.separator+"temp"+File.separator+"jaspertemp";
				
				FileUtil.makeDirectory(storagePath);
				FileUtil.makeDirectory(jasperTempDir);
				
				String tmpJRReportFilePrefix = jasperTempDir+File.separator+"ExportReport_"+(RandomNumberGenerator.GetRandomInteger())+"_";
				
				int splitIndex=0;
				int printCount = 0;
				while(splitIndex<count1)
				{
					// The start index is evaluated before ++splitIndex in the end argument, which
					// also advances the loop.
					JRDataSource jrDataSource = new ReportJRDataSource(reportsList.subList((splitIndex*jsprSplitLimit),Math.min(reportsList.size(),(++splitIndex*jsprSplitLimit))));
					printCount++;
					String tempFileName = writeExternalDataToJasperPrintFile(printCount,tmpJRReportFilePrefix,jrDataSource,reportBundle,columnList,reportType,inputDataMap,graphIdList,cvId);
					tempJRReportList.add(tempFileName);
					
				}
				ReportSchedulerExporter.getInstance().export(tempJRReportList, fileNamePrefix, reportType, storagePath);
			}
		}catch(Exception ex) {
			// The exception is rethrown unchanged; chunk files already written are not removed
			// here.
			throw ex;
		}
		return filePath;				
	}
	
	/**
	 * Fetches all rows of an Elasticsearch view for export. It sets the export flag and time zone
	 * on reportParams, a page range of 2999, and isExportReport "true" in inputValues. A
	 * multi-search query is read in one call and its list size is the count. Otherwise the total
	 * count is taken first (an aggregate count for aggregate queries) and pages are read until
	 * startCount passes it. The map returned holds "count" and "result".
	 */
	public static Map getESReportRows(ResourceBundle reportBundle,long cvId, DataObject dataObject, ReportParams reportParams, Map<String,String> inputValues) throws Exception{
		
		Map resultObj = new HashMap();
		List<List<Object>> reportsList = new ArrayList<List<Object>>();
		int resultCount = 0;

		reportParams.setForExport(true);
        reportParams.setTimeZone(inputValues.get("timeZone"));
        int startCount = 1;
        int range = 2999;
        reportParams.setRange(range);
        inputValues.put("isExportReport", "true");
        
		List<ColumnConfiguration> esColumnConfigurationList = CustomViewAPI.getColumnDetails(dataObject,cvId,inputValues);
		ESQuery esQuery = ESUtils.getESQuery(cvId);
		if (esQuery.isMultiSearch()) {
			HashMap<String, Object> resultMap = ESQueryAPI.getMultiSearchResult(esQuery,reportBundle,esColumnConfigurationList, false, reportParams);
			List<List<Object>> list = (List<List<Object>>) resultMap.get("resultList");
			resultCount = list.size();
			reportsList.addAll(list);
		} else {
			Criteria criteria = null;
			String value = ESQueryAPI.getESSelectValueFromDB(esQuery, reportParams);
			String esDBFilter = ESQueryAPI.getESFilterValueFromDB(esQuery, reportParams);
			criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);

			if (esQuery.isAggregate()) {
				resultCount = ESQueryAPI.getReportAggregateRowsCount(esQuery, reportParams, criteria);
			} else {
				resultCount = ESQueryAPI.getRowsCount(esQuery, reportParams, criteria);
			}
			// startCount begins at 1 and grows by range after each page. For example, a count of
			// 7000 fetches at 1, 3000 and 5999, then stops at 8998; a count of 0 fetches nothing
			// and returns an empty list.
			while (resultCount >=startCount)
			{
				HashMap<String, Object> resultMap = ESQueryAPI.getESResult(esQuery, reportBundle, esColumnConfigurationList, reportParams, criteria);
		        if(reportParams.getInputValues() != null){
		        	// When inputValues are set and the result carries an afterKey, it is stored on
		        	// reportParams so the next page continues after it.
		        	if (resultMap.get("afterKey")!=null) {
						reportParams.setAfterKey((Map) resultMap.get("afterKey"));
					}
		        }
				List<List<Object>> list = (List<List<Object>>) resultMap.get("resultList");
				reportsList.addAll(list);
				startCount += range;
				// The next fetch reads from the new start index, which the query built from
				// reportParams uses as its offset.
				reportParams.setFromIndex(startCount);
			}
		}
		resultObj.put("count", resultCount);
		resultObj.put("result", reportsList);
		return resultObj;
	}
}
