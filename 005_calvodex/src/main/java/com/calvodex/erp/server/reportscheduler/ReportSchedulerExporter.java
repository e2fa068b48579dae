/*
 * Exports a list of JasperReports prints to a file named toolID inside dir, as PDF, HTML, CSV or
 * XLS. Each export opens a FileOutputStream, configures the matching exporter, calls exportReport,
 * and closes the stream in a finally block after logging and rethrowing any failure. The same
 * class is a singleton that holds three HashMaps of per-schedule state: run-now schedule id
 * mappings, completion status, and the latest history entry. The accessor methods hand out the
 * live maps, so callers read and change the shared state directly.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.erp.server.export.JRArrayList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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

public class ReportSchedulerExporter {
    /**
     * Created when the class loads, so getInstance returns this object.
     */
    private static ReportSchedulerExporter reportSchedulerExporter = new ReportSchedulerExporter();
    /**
     * Maps a schedule id to the new schedule id created for a run-now request.
     */
    private Map reportRunNowScheduleMap = new HashMap();
    /**
     * Maps a schedule id to a status string.
     */
    private Map completedSchedules = new HashMap();
    /**
     * Maps a schedule id to the first historyList entry of the new schedule.
     */
    private Map reportURL = new HashMap();

    public void setreportURL(Long scheduleId, Long newScheduleId) {
        try {
             // If the lookup fails, for example because historyList is empty, the error is printed
             // and the map is left unchanged.
             reportURL.put(scheduleId, ReportSchedulerList.getReportSchedulerUtil(newScheduleId).getJSONArray("historyList").getJSONObject(0));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deletereportURL(Long scheduleId) {
         reportURL.remove(scheduleId);
    }
    public Map reportURL() {
        return reportURL;
    }

    public void setCompletedScheduleId(Long scheduleId, String status) {
        completedSchedules.put(scheduleId, status);
    }

    public void deleteCompletedScheduleId(Long scheduleId) {
        completedSchedules.remove(scheduleId);
    }

    public Map completedSchedules() {
        return completedSchedules;
    }

    public void setRunNowScheduleId(Long scheduleId, Long newScheduleId) {
        reportRunNowScheduleMap.put(scheduleId , newScheduleId);
    }
    public Long getRunNowScheduleId(Long scheduleId) {
        return (Long)reportRunNowScheduleMap.get(scheduleId);
    }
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

     /**
      * The stream is opened before the try block, so a FileNotFoundException escapes without the
      * logging. The PDF font comes from the current user's locale, or the default locale when no
      * credential exists, and is set as the default font of every print in the list.
      */
     public void exportAsPdf(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
         OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID));        
         try {
            JRPdfExporter exporter = new JRPdfExporter();                         
            Credential userCredential = AuthUtil.getUserCredential();
            Locale locale = (userCredential == null) ? Locale.getDefault() : userCredential.getUserLocale();
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
            // The cast holds because getPDFExporterFont always builds a JRDesignReportFont.
            JRDesignReportFont font = (JRDesignReportFont) getPDFExporterFont(locale);            
            int printCount = jrArrayList.size();
            for (int indx1 = 0; indx1 < printCount; indx1++) {
                JasperPrint print = (JasperPrint) jrArrayList.get(indx1);
                print.setDefaultFont(font);
            }
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
             //To support CJK Font making use of font name to encoding info.
            exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
            exporter.exportReport();                        
            output.flush();                        
        } catch(Exception e) {
            e.printStackTrace();
            // The exception is rethrown after logging so the caller sees the failure, and the
            // finally block still closes the file.
            throw e;
        } finally {
            output.close();
        }
    }
    
    /**
     * The default is Arial from the Windows fonts folder with Identity-H encoding. Japanese and
     * Chinese switch to built-in CJK font names with their own encodings, and Arabic keeps the
     * default. If anything throws, the font is returned with whatever properties were already set.
     */
    public static JRFont getPDFExporterFont (Locale locale) {
        JRFont font = new JRDesignReportFont();
        try {            
            String pdfEncoding = "Identity-H";
            String pdfFont = getLocalFontPath("arial.ttf");
            String lang = locale.getLanguage();
            if("ja".equals(lang)) {               
                pdfFont = "KozMinPro-Regular";
                pdfEncoding = "UniJIS-UCS2-H";

            } else if("zh".equals(lang)) {                
                pdfFont = "STSong-Light";
                pdfEncoding = "UniGB-UCS2-H";
            } else if("ar".equals(lang)) {                
                pdfFont = getLocalFontPath("arial.ttf");                
                pdfEncoding = "Identity-H";                
            }
            
            font.setPdfEncoding(pdfEncoding);
            font.setPdfFontName(pdfFont);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    /**
     * Images are written under dir plus "\image" and referenced from the HTML as "./image/", so
     * they resolve relative to the exported file. The same stream is closed both in the try block
     * and in finally, and a second close of a FileOutputStream has no effect.
     */
    public void exportAsHtml(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
            FileOutputStream fs = null;
            try {
               JRExporter exporter = new JRHtmlExporter();
               OutputStream output = fs = new FileOutputStream(new File(dir + File.separator + toolID));
               exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
               exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
               exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR,Boolean.TRUE);
               exporter.setParameter(JRHtmlExporterParameter.IMAGES_DIR_NAME,dir+"\\image");
               exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,"./"+"image/");
               // Each export gets a fresh images map, so nothing is shared between exports.
               HashMap imagesMap = new HashMap();
               exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
               exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND,Boolean.TRUE);
               exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
               exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR,Boolean.TRUE);
               exporter.exportReport();
               output.flush();
               output.close();
            }catch(Exception ex){
                ex.printStackTrace();
               throw ex;
            } finally {
                if(fs!=null){
                    fs.close();
                }
            }
    }

    public void exportAsCsv(JRArrayList jrArrayList, String toolID, String dir) throws Exception {
        // As with PDF, the stream is opened outside the try block, and the fields are separated by
        // commas.
        OutputStream output = new FileOutputStream(new File(dir + File.separator + toolID));
        try {
            JRExporter exporter = new JRCsvExporter();
            exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ",");
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrArrayList);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
            exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(200));
            exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(50));
            exporter.exportReport();
            output.flush();
        } catch(Exception e) { 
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
            // Auto-detecting cell types lets numeric values become numeric cells instead of text.
            exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE, Boolean.TRUE);
            exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE); //Turn On - White Background.
            // Empty vertical space between rows is dropped from the sheet.
            exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
            exporter.exportReport();
            output.flush();
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            output.close();
        }
    }
/**
 * Builds the fonts path from WINDIR with forward slashes; for example, "C:\Windows" gives
 * "C:/Windows/Fonts/arial.ttf". If WINDIR is unset, getenv returns null, the replace call throws,
 * and null is returned.
 */
private static String getLocalFontPath(String fontName) {
        String fontPath = "";
        try {           
               fontPath = System.getenv("WINDIR");
               fontPath = fontPath.replace("\\", "/");
               fontPath = fontPath.concat("/Fonts/"+fontName);
           } catch(Exception e) {
              e.printStackTrace();
           }
        return fontPath;
    }
}
