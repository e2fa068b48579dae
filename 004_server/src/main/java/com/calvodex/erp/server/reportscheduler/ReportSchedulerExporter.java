/*
 * Writes lists of filled Jasper reports to files as PDF, CSV, HTML or XLS, and keeps three
 * in-memory maps keyed by schedule id: run-now schedule ids, completion statuses and the first
 * history entry of a run. One instance is created eagerly, and getInstance returns it. export
 * picks the writer from the report type, uses the type as the file extension, and deletes the
 * list's temporary JR files in a finally block. Each writer opens dir/toolID, sets exporter
 * parameters, exports, flushes and closes the stream. Before exporting, the PDF writer resolves a
 * locale from the USER_LOCALE parameter and the LOCALEDETAILS table, then sets a matching default
 * font on every print.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

import org.json.JSONObject;

/**
 * This ReportSchedulerExporter class is used for exporting reports in different formats like PDF,CSV,HTML,XLS
 */
public class ReportSchedulerExporter {

	/**
	 * Created when the class loads, so getInstance normally finds it non-null and returns it
	 * without entering the synchronized block.
	 */
	private static ReportSchedulerExporter reportSchedulerExporter = new ReportSchedulerExporter();

	private Map reportRunNowScheduleMap = new HashMap(); // HashMap of schedule id with Run Now schedule id
	private Map completedSchedules = new HashMap(); // HashMap of schedule id with Status
	/**
	 * Maps a schedule id to the first JSON object of its run's history list, filled by
	 * setreportURL.
	 */
	private Map reportURL = new HashMap();
	
	public void setreportURL(Long scheduleId,Long newScheduleId)
	{
		try
		{
		// Looks the run up by the new schedule id but stores the result under the original
		// schedule id, so callers read it back with the id they scheduled; with no historyList key
		// nothing is stored.
		JSONObject obj = ReportSchedulerList.getReportSchedulerUtil(newScheduleId);
		if(obj.has("historyList")){
		
		// Index 0 is taken, so an empty history list throws here; the exception is caught below
		// and the map is left unchanged.
		reportURL.put(scheduleId,obj.getJSONArray("historyList").getJSONObject(0));
		EmpUtil.log(Level.INFO,"ReportSchedulerExporter - ReportURL has been set");
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deletereportURL(Long scheduleId){
		reportURL.remove(scheduleId);
	}
		
	/**
	 * Returns the live field rather than a copy, so a caller's changes alter the stored entries.
	 */
	public Map reportURL()
	{
		return reportURL;
	}
	/**
	 * This is having HashMap of CompletedSCheduleId with Status of report completion
	 */
	public void setCompletedScheduleId(Long scheduleId, String status) {
		completedSchedules.put(scheduleId, status);
	}

	public void deleteCompletedScheduleId(Long scheduleId) {
		completedSchedules.remove(scheduleId);
	}

	public Map completedSchedules() {
		return completedSchedules;
	}

	/**
	 * This is having HashMap of ScheduleId with the Run Now ScheduleId
	 *  
	 */
	// Report Run Now
	public void setRunNowScheduleId(Long scheduleId, Long newScheduleId) {
		// A second call for the same schedule id replaces the earlier run-now id.
		reportRunNowScheduleMap.put(scheduleId, newScheduleId);
	}

	// Report Run Now
	public Long getRunNowScheduleId(Long scheduleId) {
		// Returns null when no run-now id was set for this schedule.
		return (Long) reportRunNowScheduleMap.get(scheduleId);
	}

	// Report Run Now
	public void deleteRunNowScheduleId(Long scheduleId) {
		reportRunNowScheduleMap.remove(scheduleId);
	}

	public Map runNowMap() {
		return reportRunNowScheduleMap;
	}

	private ReportSchedulerExporter() {
	}

	public static ReportSchedulerExporter getInstance() {
		if (reportSchedulerExporter == null) {
			synchronized (ReportSchedulerExporter.class) {
				if (reportSchedulerExporter == null) {
					reportSchedulerExporter = new ReportSchedulerExporter();
				}
			}
		}
		return reportSchedulerExporter;
	}

	public void exportAsPdf(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
		// The file is opened before the try, so a failure to open goes straight to the caller with
		// nothing to close; an existing file with this name is overwritten.
		OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID));
		try {
			JRExporter exporter = new JRPdfExporter();
			AuthUtil.getUserCredential();
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// The locale starts as the JVM default and is replaced only if the USER_LOCALE id
			// matches a LOCALEDETAILS row; e.g. a row with language ja and country JP gives ja_JP,
			// which later selects the Japanese font.
			long localeId = Long.parseLong(CommonUtil.getSymParameter("USER_LOCALE").toString());
			DataObject dataObject = CommonUtil.getPersistence().get("LOCALEDETAILS", new Criteria(Column.getColumn("LOCALEDETAILS", "LOCALE_ID"), localeId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("LOCALEDETAILS");
				lang = row.get("LOCALE_LANGUAGE").toString();
				String country = row.get("LOCALE_COUNTRY").toString();
				Locale locale1 = new Locale(lang, country);
				locale = locale1;
			}
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
			// The same font object becomes the default of every print, and its PDF encoding is
			// passed to the exporter, so the font and the encoding match.
			JRDesignReportFont font = (JRDesignReportFont) getPDFExporterFont(locale);
			int printCount = jrArrayList.size();
			for(int indx1 = 0; indx1 < printCount ; indx1 ++) {
				JasperPrint print = (JasperPrint)jrArrayList.get(indx1);
				print.setDefaultFont(font);	
			}
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
			exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
			exporter.exportReport();
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing so the caller sees the failure; finally still closes the
			// file.
			throw e;
		} finally {
			output.close();
		}
	}
	
	/**
	 * The font is chosen by language only. Japanese and Chinese use CJK font names with UCS2
	 * encodings. Every other language, Arabic included, uses ArialUni.ttf under server.home/lib, else
	 * arial.ttf from the Windows fonts folder, with Identity-H. If an exception is caught, the font is returned without a name or
	 * encoding.
	 */
	public static JRFont getPDFExporterFont(Locale locale) {
		JRFont font = new JRDesignReportFont();
		try {
			String pdfEncoding = "Identity-H";
			String pdfFont = getLocalFontPath("arial.ttf");
			// as PdfExporter: ArialUni.ttf under server.home/lib comes before the Windows Arial
			File uniFont = new File(System.getProperty("server.home") + File.separator + "lib" + File.separator + "ArialUni.ttf");
			if (uniFont.exists()) {
				pdfFont = uniFont.getAbsolutePath();
			}
			// Only the language decides the font and the country is ignored, so zh_CN and zh_TW
			// both get STSong-Light.
			String lang = locale.getLanguage();
			if("ja".equals(lang)) {
				pdfFont = "KozMinPro-Regular";
				pdfEncoding = "UniJIS-UCS2-H";
			}
			else if("zh".equals(lang)) {
				pdfFont = "STSong-Light";
				pdfEncoding = "UniGB-UCS2-H";			
			}
			else if("ar".equals(lang)) {
				// For Arabic the Windows arial.ttf path replaces ArialUni.ttf even when
				// ArialUni.ttf exists.
				pdfFont = getLocalFontPath("arial.ttf");
				pdfEncoding = "Identity-H";
			}
			font.setPdfEncoding(pdfEncoding);
			font.setPdfFontName(pdfFont);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	public void exportAsHtml(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
		FileOutputStream fs = null;
		try {
			JRExporter exporter = new JRHtmlExporter();
			// Unlike the other writers, this one opens the file inside the try, so fs can still be
			// null in finally.
			fs = new FileOutputStream(new File(dir + File.separator + toolID));
			OutputStream output = fs;
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
			// The images go to an image folder next to the HTML file, and the HTML refers to them
			// by the relative URI ./image/, so the file and the folder must stay together.
			exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.TRUE);
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_DIR_NAME, dir + File.separator + "image");
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "./image/");
			// A new map is made on each call, so no images carry over from one export to the next.
			HashMap imagesMap = new HashMap();
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
			exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
			exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.TRUE);
			exporter.exportReport();
			// The stream is closed here, and finally closes it again through fs, which is the same
			// stream.
			output.flush();
			output.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (fs != null) {
				fs.close();
			}
		}
	}

	public void exportAsCsv(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
		OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID));
		try {
			JRExporter exporter = new JRCsvExporter();
			// Fields are separated by commas; the character width and height below are also passed
			// to the exporter.
			exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ",");
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
			exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(200));
			exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(50));
			exporter.exportReport();
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			output.close();
		}
	}

	public void exportAsXls(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
		OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID));
		try {
			JRExporter exporter = new JRXlsExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
			// Cell types are detected from the values rather than all being text, and empty space
			// between rows is removed.
			exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE, Boolean.TRUE);
			exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
			exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			exporter.exportReport();
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			output.close();
		}
	}
	
	private static String getLocalFontPath(String fontName){
		// Takes WINDIR, turns backslashes into slashes and appends /Fonts/ plus the name, e.g.
		// C:\Windows with arial.ttf gives C:/Windows/Fonts/arial.ttf; on an exception the value
		// built so far is returned.
		String fontPath = "";
		try{
			fontPath = System.getenv("WINDIR");
			fontPath=fontPath.replace("\\", "/");
			fontPath=fontPath.concat("/Fonts/" + fontName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return fontPath;
	}

	public void export(JRArrayList tempJRReportList, String reportFileName, String reportType,
			String storagePath) throws Exception {
		try {
		// Only pdf, csv and html are matched, case-sensitively; any other type writes no file,
		// though the temporary files are still deleted. The file name is reportFileName plus the
		// type, e.g. sales and pdf give sales.pdf.
		if (reportType.equals("pdf"))
			this.exportAsPdf(tempJRReportList, reportFileName + "." + reportType, storagePath);
		else if (reportType.equals("csv"))
			this.exportAsCsv(tempJRReportList, reportFileName + "." + reportType, storagePath);
		else if (reportType.equals("html"))
			this.exportAsHtml(tempJRReportList, reportFileName + "." + reportType, storagePath);
		} finally {
		// The temporary JR files are removed whether the export returns normally or throws.
		tempJRReportList.deleteJRFiles();
		}
	}


}
