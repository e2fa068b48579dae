/*
 * Turns rows streamed in one at a time into a single PDF, keeping at most one batch of rows in
 * memory as strings. onStart creates the list of intermediate print files and renders the optional
 * chart to a temporary file. onNext converts each row and, every 5000 rows, loads the shared
 * template, lays it out, compiles it and fills it into a numbered .jrprint file. onComplete
 * flushes the last partial batch, exports all filled batches in order into one PDF and deletes the
 * intermediate and chart files; onException deletes them after a failure.
 */
package com.calvodex.o365.server.export;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;

public class PDFExporter extends ReportExporter {

    private static final int MAX_BATCH_COUNT = 5000;
    //Rows of the current batch; flushed to a jrprint file every time it reaches MAX_BATCH_COUNT.
    ArrayList<String[]> valuesArray = new ArrayList<String[]>();
    //Column index vs column width.
    LinkedHashMap<Integer, Integer> colIndexVsWidth = null;
    //This list will have all jrpage paths.
    JRExportList jrExportList = null;
    /**
     * Number of the next .jrprint file, appended to the result path; for a result file Users.pdf
     * the batches are written as Users.pdf0.jrprint, Users.pdf1.jrprint and so on.
     */
    private int currentJasperPage = 0;
    /**
     * Running total of pages in all batches filled so far; each batch receives the total from the
     * batches before it.
     */
    private int exportedPages = 0;
    /**
     * Image produced from the configured chart SVG in onStart; when null, setTitle removes the
     * chart element and PRINT_CHART is "FALSE".
     */
    private String chartSVG;

    /**
     * Returns the character length of the longest header-property key, e.g. 12 for the keys
     * "Domain" and "Generated By"; setTitle turns it into the x offset of the value column. An
     * empty map gives 0.
     */
    private static int normalize(LinkedHashMap<String, String> extraProperties) {
        int maxLength = 0;
        for (Map.Entry<String, String> extraProperty : extraProperties.entrySet()) {
            String key = extraProperty.getKey();
            maxLength = maxLength > key.length() ? maxLength : key.length();
        }
        return maxLength;
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exporter) throws Exception {
        // The base class must run first because it sets exporter and resultfile, which exportChart
        // and every batch read.
        super.onStart(exporter);
        jrExportList = new JRExportList();
        chartSVG = exportChart();
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        // handleData also increments exportedRows, which the mail step later checks to decide
        // whether the report was empty.
        valuesArray.add(handleData(values));
        // Equality is enough because the list is replaced with an empty one after every flush, so
        // its size never passes the limit.
        if (valuesArray.size() == MAX_BATCH_COUNT) {
            constructJasperForCurrentBatch();
        }
    }

    private void constructJasperForCurrentBatch() throws Exception {
        // The empty check lets onComplete call this unconditionally, even when the last batch was
        // flushed exactly at the limit or no rows arrived.
        if (!valuesArray.isEmpty()) {
            //calculate column width only one time.
            calculateWidth();
            // Load jrxml template.
            JasperDesign jasperDesign = JRXmlLoader.load(ExportConfig.JRXML_MODEL);
            // Each batch loads its own copy of the template; setTitle adds elements to the title
            // band, so sharing one design across batches would pile them up.
            JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
            JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
            JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            JRDesignBand footerBand = (JRDesignBand) jasperDesign.getPageFooter();
            pageHeader.setHeight(60); // default header height.
            // Properties doubles as the fill parameter map; TITLE and the logo flag are set before
            // layout, the rest after compilation.
            Properties properties = new Properties();
            properties.put("TITLE", exporter.title);
            properties.put("EXS_LOGO_IN_ALL_HEADER", exporter.excludeLogoInAllHeaders ? "TRUE" : "FALSE");
            // Sum of column widths plus 5 * 2 per column and 60, e.g. three columns totalling 300
            // give 300 + 30 + 60 = 390.
            int pageWidth = JRDesignUtil.calculateTotalWidth(colIndexVsWidth) + (exportColumns.size() * 5 * 2) + 60;
            jasperDesign.setPageWidth(pageWidth);
            setFooter(footerBand, pageWidth);
            setTitle(titleBand, pageWidth, properties.getProperty("TITLE"), properties, exporter.headerProperties, exporter.excludeLogoInAllHeaders);
            setLogo(pageHeader, exporter.excludeLogoInAllHeaders);
            JRDesignUtil.fillBand(colIndexVsWidth, jasperDesign, columnHeaderBand, detailBand, exporter);
            // Compile and Setting parameters to compiledTemplate.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            // Pages already produced by earlier batches; zero for the first batch.
            properties.put("EXPORTED_PAGES", exportedPages);
            if (chartSVG != null) {
                properties.put("PRINT_CHART", "TRUE");
                properties.put("CHART_PATH", chartSVG);
            } else {
                properties.put("PRINT_CHART", "FALSE");
            }
            if (exporter.getLogoPath() != null) {
                properties.put("EXS_LOGO_PATH", exporter.getLogoPath());
            }
            // The batch number keeps each intermediate path unique, and jrExportList keeps them in
            // fill order, so the PDF has the batches in sequence.
            String jprintPath = resultfile.getPath() + currentJasperPage + ".jrprint";
            JasperFillManager.fillReportToFile(jasperReport, jprintPath, properties, new ReportJRDataSource(valuesArray, exporter));
            jrExportList.add(jprintPath);
            currentJasperPage++;
            // The entry just added is read back as a JasperPrint to add its page count for the
            // next batch.
            JasperPrint jprint = (JasperPrint) jrExportList.get(jrExportList.size() - 1);
            exportedPages += jprint.getPages().size();
            valuesArray = new ArrayList<String[]>();
        }
    }

    /**
     * Widths come from the rows of the first batch only; later batches reuse them whatever their
     * values' lengths.
     */
    private void calculateWidth() {
        if (colIndexVsWidth == null) {
            colIndexVsWidth = JRDesignUtil.calculateWidth(exporter.exportColumns, 9, valuesArray);
        }
    }

    @Override
    public void onComplete() throws Exception {
        super.onComplete();
        // Flushes rows left after the last full batch, e.g. 12,345 rows end as batches of 5000,
        // 5000 and 2345.
        constructJasperForCurrentBatch();
        // At this point we have all jrpages attached in jrxprintList, now we need to export , then delete the old files.
        resultfile = new File(this.exporter.storagePath + File.separator + this.exporter.fileName + ".pdf");
        JRExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrExportList);
        // The stream is closed even when exportReport fails; the intermediate files are then left
        // to onException, which export() calls after the rethrow.
        OutputStream output = new FileOutputStream(resultfile);
        try {
            exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
            exporter.exportReport();
        } finally {
            output.close();
        }
        jrExportList.deleteJRFiles();
        if (chartSVG != null) {
            FileUtils.deleteQuietly(new File(chartSVG));
        }
    }

    @Override
    public void onException(Exception e) {
        // super removes the partial result file; the intermediate print files and chart image are
        // removed here.
        super.onException(e);
        jrExportList.deleteJRFiles();
        if (chartSVG != null) {
            FileUtils.deleteQuietly(new File(chartSVG));
        }
    }

    /**
     * Stacks the title band top to bottom and sets its final height: title, one 30-unit row per
     * header property (key at x 10, ": value" at the longest key's width), then the chart. With a
     * logo and two properties the rows sit at y 90 and 120, the chart at y 165, and the band ends
     * at 435.
     */
    private void setTitle(JRDesignBand titleBand, int pageWidth, String titleText, Properties properties, LinkedHashMap<String, String> extraProperties, boolean excludeLogo) {
        int height = 60;
        JRDesignTextField title = (JRDesignTextField) titleBand.getElementByKey("title");
        if (excludeLogo) {
            title.setY(20);
        } else {
            title.setY(50); // logo height + line gap (50 =  30+20)
            height += 30;   //Leave gap only if logo is present.
        }
        // Centres the title within the page width minus the 60-unit margin, using the text's
        // measured width.
        title.setX((pageWidth - 60 - JRDesignUtil.getWidthForText(titleText, title.getFontSize())) / 2);
        title.setWidth(JRDesignUtil.getWidthForText(titleText, 14));

        if (!extraProperties.isEmpty()) {
            int maxLength = JRDesignUtil.getWidthForLength(normalize(extraProperties), title.getFont().getFontSize());
            for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                JRDesignStaticText property = JRDesignUtil.getJRDesignStaticText(10, height, pageWidth, 30, null, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
                property.setText(key);
                titleBand.addElement(property);
                JRDesignStaticText valueTxt = JRDesignUtil.getJRDesignStaticText(maxLength, height, pageWidth, 30, null, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
                valueTxt.setText(": " + value);
                titleBand.addElement(valueTxt);
                height += 30;
            }
        }

        // Remove the chart element when there is no chart to print.
        JRDesignImage chart = (JRDesignImage) titleBand.getElementByKey("chart");
        if (chartSVG != null) {
            // Places the chart 260 units left of the page centre, e.g. x 140 on an 800-unit page,
            // 15 below the last row, reserving 285 units.
            chart.setX(pageWidth / 2 - 210 - 50);
            chart.setY(height + 15);
            height += 285;
        } else {
            chart.setHeight(0);
            titleBand.removeElement(chart);
        }
        titleBand.setHeight(height);
    }

    /**
     * Centres the footer on the midpoint of the printable width: the label starts 40 left of it
     * and the number 10 right, e.g. 330 and 380 on an 800-unit page.
     */
    private void setFooter(JRDesignBand footerBand, int pageWidth) {
        JRDesignTextField pageNumber = (JRDesignTextField) footerBand.getElementByKey("pageNumber");
        pageNumber.setHeight(20);
        pageNumber.setX(((pageWidth - 60) / 2) + 10);
        JRDesignStaticText pageNumberText = (JRDesignStaticText) footerBand.getElementByKey("pageNumberText");
        pageNumberText.setX(((pageWidth - 60) / 2) - 40);
        pageNumberText.setHeight(20);
        footerBand.setHeight(20);
    }

    private void setLogo(JRDesignBand pageHeader, boolean excludeLogo) {
        // With the logo excluded the header image is removed and the band collapses to zero
        // height, so no blank space is reserved.
        if (excludeLogo) {
            JRDesignImage logo = (JRDesignImage) pageHeader.getElementByKey("logo");
            logo.setHeight(0);
            pageHeader.removeElement(logo);
            pageHeader.setHeight(0);
        }
        // Parsed as (flag is "TRUE" || page 1) ? FALSE : TRUE, so the header prints only when
        // excludeLogoInAllHeaders is false and PAGE_NUMBER, counted within each filled batch, is
        // not 1.
        final JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(Boolean.class);
        jrDesignExpression.setText("new Boolean(($P{EXS_LOGO_IN_ALL_HEADER}).equals(\"TRUE\") || ($V{PAGE_NUMBER}).equals(1)?Boolean.FALSE:Boolean.TRUE)");
        pageHeader.setPrintWhenExpression(jrDesignExpression);
    }
}
