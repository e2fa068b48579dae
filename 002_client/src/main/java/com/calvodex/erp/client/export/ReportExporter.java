/*
 * Sends report output to the HTTP response, setting content type and download headers for PDF,
 * HTML, XLS, XLSX, CSV or zip. The JasperPrint methods render a report directly to the response.
 * exportReport copies a file resolved through SecurityFileUtil and encodes its download name per
 * browser with getExportFileName. One eagerly created instance is shared and keeps no state
 * between calls.
 */
package com.calvodex.erp.client.export;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

public class ReportExporter {

	private static ReportExporter reportExporter = new ReportExporter();

	private ReportExporter() {
	}

	public static ReportExporter getInstance() {
		return reportExporter;
	}

	/**
	 * Renders the whole PDF into a byte array first, so the exact content length is set before any
	 * byte is written; toolID becomes the attachment name unencoded.
	 */
	public void exportAsPdf(JasperPrint print, String toolID,
			HttpServletResponse response) throws Exception {

		JRExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		byte[] buf = JasperExportManager.exportReportToPdf(print);
		response.setContentType("application/pdf");
		response.setContentLength(buf.length);
		response.setHeader("content-disposition", "attachment; filename="
				+ toolID + ".pdf");

		OutputStream out = response.getOutputStream();

		out.write(buf, 0, buf.length);
		out.close();
	}

	/**
	 * Sends the file at inputFileName as a download named after resultFileName. contentType
	 * matters only when it is "zip", and both contentType and reportType must be non-null.
	 */
	public void exportReport(String inputFileName,
			HttpServletResponse response, String resultFileName,
			String reportType, HttpServletRequest request,
			String contentType) throws Exception {
		OutputStream out = null;
		FileInputStream fis = null;

		try {

			// Order matters: a zip contentType overrides any reportType, and html output is sent
			// as a zip archive. Anything unrecognised, such as "doc", is served as PDF but keeps
			// its own extension. For example, reportType "html" with resultFileName "Sales Report"
			// yields Sales_Report.zip.
			if (contentType.equalsIgnoreCase("zip")) {
				response.setContentType("application/zip");
				reportType = "zip";
			} else if (reportType.equals("csv")) {
				response.setContentType("application/msexcel-comma");
			} else if (reportType.equals("xls")) {
				response.setContentType("application/xls");
			} else if(reportType.equals("xlsx"))
			{
				response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");//new content type to support xlsx
			}
			else if (reportType.equals("html")) {
				response.setContentType("application/zip");
				reportType = "zip";
			} else {
				response.setContentType("application/pdf");
			}
			response.setCharacterEncoding("UTF-8");

			 // Spaces become underscores before encoding, so URLEncoder cannot turn them into '+'
			 // in the saved name.
			 resultFileName = resultFileName.replace(' ', '_');
			response.setHeader("cache-control", "public");

			response.setHeader("content-disposition","attachment; filename="+getExportFileName(request, resultFileName)+"."+ reportType);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The path is resolved by SecurityFileUtil.getFile against the paths from
			// CommonUtil.getWhiteListedPaths before the file is opened.
			fis = new FileInputStream(SecurityFileUtil.getFile(inputFileName,CommonUtil.getWhiteListedPaths()));

			out = response.getOutputStream();

			byte[] buf = new byte[1000024];

			int readNum;

			// The whole file is read into memory through bos before any of it is written out.
			while ((readNum = fis.read(buf)) != -1) {
				bos.write(buf, 0, readNum);

			}

			byte[] bytes = bos.toByteArray();
			out.write(bytes, 0, bytes.length);

			response.setContentLength(bytes.length);

			out.flush();
			out.close();
			fis.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}

			}
		}

	}
	
	/**
	 * Internet Explorer (MSIE or Trident) and Chrome user agents get a UTF-8 URL-encoded name, so
	 * "Bericht_Ä" becomes "Bericht_%C3%84". Other browsers get a MIME encoded-word, which leaves
	 * plain ASCII names unchanged. A user-agent header is required.
	 */
	private String getExportFileName(HttpServletRequest request, String fileName) throws Exception
	{
		String user_agent = request.getHeader("user-agent");
    	boolean isIE = (user_agent.indexOf("MSIE") > -1 || user_agent.indexOf("Trident") > -1);
    	boolean isChrome =  (user_agent.indexOf("Chrome") > -1);
    	if (isIE || isChrome )
    	{
    		return URLEncoder.encode(fileName, "utf-8") ;
    	}else {
    
    	return MimeUtility.encodeWord(fileName);
    	}
    	
	}

	
	/**
	 * Writes HTML through the response writer and keeps the print and an image map in the session;
	 * no content type or headers are set here.
	 */
	public void exportAsHtml(JasperPrint print, String toolID,
			HttpServletResponse response, HttpSession session)
			throws Exception {
		PrintWriter out = response.getWriter();
		JRExporter exporter = new JRHtmlExporter();
		session.setAttribute("net.sf.jasperreports.j2ee.jasper_print", print);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, out);
		// Image links are built relative to the page as ../../../image?image= followed by the
		// image name.
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,
				"../../../image?image=");
		// Reuses the session's image map when present, so all HTML exports in one session share a
		// single map.
		Map imagesMap = (Map) session.getAttribute("IMAGES_MAP");
		if (imagesMap == null) {
			imagesMap = new HashMap();
		}
		session.setAttribute("IMAGES_MAP", imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND,
				new Boolean(false));
		exporter.setParameter(
				JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(
						false));
		exporter.exportReport();
	}

	/**
	 * reset clears earlier headers and buffered output, so this must run before the response is
	 * committed. The file is sent inline rather than as an attachment.
	 */
	public void exportAsXls(JasperPrint print, String toolID,
			HttpServletResponse response) throws Exception {

		JRExporter exporter = new JRXlsExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		response.reset();
		response.setContentType("application/xls");
		response.setHeader("content-disposition", "inline;filename=" + toolID
				+ ".xls");
		OutputStream os = response.getOutputStream();
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		// Auto-detection lets numeric values become numeric cells rather than text.
		exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE,
				Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND,
				Boolean.TRUE);
		exporter.setParameter(
				JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,
				Boolean.FALSE);

		exporter.exportReport();
		os.close();
	}

	/**
	 * Same reset-then-stream pattern as exportAsXls, but sent as a CSV attachment named after
	 * designFileName.
	 */
	public void exportAsCsv(JasperPrint print, String designFileName,
			HttpServletResponse response) throws Exception {
		JRExporter exporter = new JRCsvExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		response.reset();
		response.setContentType("application/msexcel-comma");
		response.setHeader("content-disposition", "attachment;filename="
				+ designFileName + ".csv");
		OutputStream os = response.getOutputStream();
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		exporter.exportReport();
		os.close();
	}

}
