package com.calvodex.erp.client.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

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

/**
 * <p/>
 * This class handles all the exports of the jasper report file. This generates
 * the output in multiple formats. It also handles the rendering the jasper
 * file as html, xls, csv and pdf.
 * <p>
 */
public class ReportExporter {
    /**
     * a <code>ReportExporter</code> variable
     */
    private static ReportExporter reportExporter = new ReportExporter();

    /**
     * <p/>
     * This private constructor prevents instantiation from outside this class.
     * </p>
     */
    private ReportExporter() {
    }

    /**
     * <p/>
     * This method returns the statically created object of ReportExporter
     * class.
     * </p>
     *
     * @return reportExporter an object of <code>ReportExporter</code>
     */
    public static ReportExporter getInstance() {
        return reportExporter;
    }

    /**
     * <p/>
     * This method takes the <code>JasperPrint</code> object, <code>toolID</code>
     * and
     * <code>HttpServletResponse</code> to export the <code>JasperPrint</code> in
     * PDF format and
     * giving the output to the client through the <code>HttpServletResponse
     * </code> stream.
     * It must set the content type and set the content length to get the PDF
     * result in client browser.
     * </p>
     *
     * @param print JasperPrint object which refers to the resource report file
     * @param toolID a String value used as the name of the exported file
     * @param response a <code>HttpServletResponse</code> object to write the stream
     *        of data to be exported
     * @throws Exception
     */
    public void exportAsPdf(JasperPrint print, String toolID,
                            HttpServletResponse response) throws Exception {
        JRExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print); //No I18N
        // The whole PDF is built in memory first, so its length is known before any header is
        // sent.
        byte[] buf = JasperExportManager.exportReportToPdf(print);
        response.setContentType("application/pdf");//No I18N
        response.setContentLength(buf.length);
        // toolID goes into the filename unchanged. "attachment" makes the browser download rather
        // than display the file.
        response.setHeader("content-disposition", //No I18N
                           "attachment; filename=" + toolID + ".pdf");//No I18N
        OutputStream out = response.getOutputStream();
        out.write(buf, 0, buf.length);
        out.close();

    }

    /**
     * This method sends the Output to the browser from the given directory in
     * the provided outputformat.
     *
     * @param resultFileName Name of the report file if given by the user.
     * @param reportType
     */

    public void exportReport(String inputFileName,
                             HttpServletResponse response,
                             String resultFileName, String reportType)
            throws Exception {
        OutputStream out = null;
        FileInputStream fis = null;
        try {
            // Compared ignoring case. Any type other than csv, xls or html is served as PDF. html
            // is sent with a zip content type.
            if (reportType.equalsIgnoreCase("csv")) {//No I18N

                response.setContentType("application/msexcel-comma");//No I18N
            } else if (reportType.equalsIgnoreCase("xls")) {//No I18N

                response.setContentType("application/xls"); //No I18N
            } else if (reportType.equalsIgnoreCase("html")) {//No I18N
                response.setContentType("application/zip"); //No I18N
            } else {
                response.setContentType("application/pdf"); //No I18N
            }
            // The filename is sent unquoted in the header. Example: "Monthly Report.pdf" becomes
            // "Monthly_Report.pdf".
            resultFileName = resultFileName.replace(' ', '_');
            response.setHeader("cache-control", "public");//No I18N
            response.setHeader("content-disposition",//No I18N
                               "attachment; filename=" + resultFileName);
            // The whole file is read into memory in chunks of up to 1000024 bytes before anything
            // is written to the response.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            fis = new FileInputStream(new File(inputFileName));

            out = response.getOutputStream();
            byte[] buf = new byte[1000024];
            int readNum;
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
     * <p/>
     * This method takes the <code>JasperPrint</code> object, <code>toolID</code>
     * and
     * <code>HttpServletResponse</code> to export the <code>JasperPrint</code> in
     * HTML format to the response writer. The report and its images map are
     * kept in the session.
     * <p>
     *
     * @param print JasperPrint object which refers to the resource report file
     * @param toolID
     * @param response a <code>HttpServletResponse</code> object to write the stream
     *        of data to be exported
     * @param session refers to HttpSession object to manipulate the Context
     *        parameters
     * @throws Exception
     */
    public void exportAsHtml(JasperPrint print, String toolID,
                             HttpServletResponse response, HttpSession session)
            throws Exception {

        // Once the writer is taken, this response can no longer hand out its output stream.
        PrintWriter out = response.getWriter();
        JRExporter exporter = new JRHtmlExporter();
        // Stored under the session attribute name that the JasperReports image servlet reads, so
        // the "image?image=" links can be served.
        session.setAttribute("net.sf.jasperreports.j2ee.jasper_print", print); //No I18N

        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, out);
        exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "image?image=");

        // One images map is kept per session and reused by every HTML export in it. It is created
        // on first use.
        Map imagesMap = (Map) session.getAttribute("IMAGES_MAP"); //No I18N

        if (imagesMap == null) {
            imagesMap = new HashMap();
        }
        session.setAttribute("IMAGES_MAP", imagesMap); //No I18N
        exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
        // No white page background and no spacer images for alignment.
        exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(false));
        exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));

        exporter.exportReport();
    }

    /**
     * <p/>
     * This method takes the <code>JasperPrint</code> object, <code>toolID</code>
     * and
     * <code>HttpServletResponse</code> to export the <code>JasperPrint</code> in
     * XLS format.
     * It resets the response and sets the content type to get the xls
     * result in client browser.
     * <p>
     *
     * @param print JasperPrint object which refers to the resource report file
     * @param toolID
     * @param response a <code>HttpServletResponse</code> object to write the stream
     *        of data to be exported
     * @throws Exception
     */

    public void exportAsXls(JasperPrint print, String toolID,
                            HttpServletResponse response) throws Exception {

        JRExporter exporter = new JRXlsExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);

        // Clears buffered content and any headers set earlier, such as by filters. This throws
        // IllegalStateException if the response is already committed.
        response.reset();
        response.setContentType("application/xls");//No I18N

        // "inline" lets the browser open the sheet in place instead of downloading it.
        response.setHeader("content-disposition", "inline;filename=" +//No I18N
                           toolID + ".xls");
        OutputStream os = response.getOutputStream();
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
        // Cells whose text looks numeric are written as number cells.
        exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE,
                              Boolean.TRUE);
        exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND,
                              Boolean.TRUE);
        exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,
                              Boolean.FALSE);
        exporter.exportReport();
        os.close();
    }

    /**
     * <p/>
     * This method takes the <code>JasperPrint</code> object, <code>designFileName</code>
     * and
     * <code>HttpServletResponse</code> to export the <code>JasperPrint</code> in
     * CSV format.
     * It resets the response and sets the content type to get the CSV
     * result in client browser.
     * <p>
     *
     * @param print JasperPrint object which refers to the resource report file
     * @param designFileName
     * @param response a <code>HttpServletResponse</code> object to write the stream
     *        of data to be exported
     * @throws Exception
     */
    public void exportAsCsv(JasperPrint print, String designFileName,
                            HttpServletResponse response) throws Exception {

        JRExporter exporter = new JRCsvExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);

        // Same reset as for XLS. designFileName becomes the downloaded file's base name.
        response.reset();
        response.setContentType("application/msexcel-comma");//No I18N

        response.setHeader("content-disposition", "attachment;filename="
                + //No I18N
                designFileName + ".csv");
        OutputStream os = response.getOutputStream();
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
        exporter.exportReport();
        os.close();
    }

}
