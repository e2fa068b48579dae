/*
 * Builds JasperReports design elements for tabular exports and post-processes chart images. The
 * band-filling methods read a list of column maps and resolve each DISPLAYNAME through a resource
 * bundle. For each column they register a field named after the resolved text, then place a header
 * cell and a detail cell left to right. The static fields columnWidth and x are shared layout
 * state: each fill method resets them and advances x as cells are placed, and calculateWidth and
 * calculateTotalWidth read columnWidth as the last fill call left it. Database helpers report from
 * persistence tables whether a view has sub-reports and which columns carry them. The image
 * helpers render SVG markup to a JPEG under the server directory and can then frame an image with
 * a centered title.
 */
package com.calvodex.erp.server.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;

/**
 * The three fill methods are static synchronized, so they all lock on this class and one call
 * cannot move x or columnWidth while another is placing cells; calculateWidth and
 * calculateTotalWidth are not synchronized.
 */
public class JRDesignUtil {

    /**
     * Usable column width in points; it starts at 535 and every fill method overwrites it with the
     * design's column width, so calculateWidth divides 535 only when no fill has run yet.
     */
    public static int columnWidth = 535;
    /**
     * Running left edge of the next cell; each fill method sets it to 0 and adds each cell's width
     * after placing it.
     */
    public static int x = 0;
    /**
     * Reset to 10 and 9 at the start of every fill method and passed as the size argument when
     * fonts are requested.
     */
    public static int columnFontSize = 10;
    public static int normalFontSize = 9;
    public static final int DEFAULT_COLUMN_PADDING = 5;
    public static final int DEFAULT_PDF_MARGIN = 30;

    /**
     * Picks a locale and asks ReportSchedulerExporter for the matching PDF font. The locale starts
     * as the current user's, or the JVM default when there is no credential. It is then replaced
     * by the LOCALEDETAILS row whose LOCALE_ID equals the USER_LOCALE parameter. A persistence
     * error keeps the first locale. A non-numeric USER_LOCALE throws NumberFormatException to the
     * caller, because the parse sits before the try.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault) {
        Credential c = AuthUtil.getUserCredential();
        Locale l = (c == null) ? Locale.getDefault() : c.getUserLocale();
        String lang = l.getLanguage();
        long locale = Long.parseLong(CommonUtil.getSymParameter("USER_LOCALE").toString());
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("LOCALEDETAILS", new Criteria(Column.getColumn("LOCALEDETAILS", "LOCALE_ID"), locale, QueryConstants.EQUAL));
            // An empty result leaves the credential or default locale in place.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("LOCALEDETAILS");
                lang = row.get("LOCALE_LANGUAGE").toString();
                String country = row.get("LOCALE_COUNTRY").toString();
                l = new Locale(lang, country);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cast requires the exporter to return a JRDesignReportFont; any other font type fails
        // here with ClassCastException.
        JRDesignReportFont font = (JRDesignReportFont) ReportSchedulerExporter.getPDFExporterFont(l);
        return font;
    }

    /**
     * Creates a static text element in the given box. A negative alignment byte, or a null font or
     * color, skips that setter so the element keeps its default; callers can pass -1 or null to
     * leave a setting alone.
     */
    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign) {
        JRDesignStaticText stxt = new JRDesignStaticText();
        stxt.setX(x);
        stxt.setY(y);
        stxt.setWidth(width);
        stxt.setHeight(height);
        stxt.setMode((byte) 1);
        stxt.setPositionType((byte) 2);
        JRPropertiesMap propMap = stxt.getPropertiesMap();
        // Sets the JasperReports keep-full-text print property to true on every element built
        // here.
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
        if (font != null) {
            stxt.setFont(font);
        }
        if (hAlign >= 0) {
            stxt.setHorizontalAlignment(hAlign);
        }
        if (vAlign >= 0) {
            stxt.setVerticalAlignment(vAlign);
        }
        if (backColor != null) {
            stxt.setBackcolor(backColor);
        }
        if (foreColor != null) {
            stxt.setForecolor(foreColor);
        }
        return stxt;
    }

    /**
     * Same as the ten-argument form with isStrech true.
     */
    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign) {
        return getJRDesignTextField(x, y, width, height, font, backColor, foreColor, hAlign, vAlign, true);
    }

    /**
     * Builds a text field that prints blank when its value is null and grows when its text
     * overflows the box. The stretch-type setter runs only when isStrech is true. Null font or
     * colors and negative alignments are skipped, as in getJRDesignStaticText.
     */
    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign, boolean isStrech) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(x);
        textField.setY(y);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setMode((byte) 1);
        textField.setStretchWithOverflow(true);
        if (isStrech) {
            textField.setStretchType((byte) 1);
        }
        textField.setPositionType((byte) 2);
        if (font != null) {
            textField.setFont(font);
        }
        if (hAlign >= 0) {
            textField.setHorizontalAlignment(hAlign);
        }
        if (vAlign >= 0) {
            textField.setVerticalAlignment(vAlign);
        }
        if (backColor != null) {
            textField.setBackcolor(backColor);
        }
        if (foreColor != null) {
            textField.setForecolor(foreColor);
        }
        return textField;
    }

    /**
     * Lays out one header cell and one detail cell per attribute, left to right. x and columnWidth
     * are static, so they are reset on entry. Without the reset, cells would start where the
     * previous call ended. An empty list or a missing bundle key throws; the exception is printed
     * and thrown on to the caller, so no design with the bands partly filled is compiled.
     */
    public static synchronized void fillBand(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, List<Map<String, Object>> attributeList, String reportType) {
        columnWidth = jasperDesign.getColumnWidth();
        x = 0;
        columnFontSize = 10;
        normalFontSize = 9;
        try {
            // The header band is 45 high to hold the 45-high header cells; detail rows are 30.
            columnHeaderBand.setHeight(45);
            detailBand.setHeight(30);
            // Even share, for example 535 / 4 = 133 per column; the 3 points left over stay empty
            // at the right edge.
            int width = columnWidth / attributeList.size();
            // Both fonts are looked up once per call and shared by every cell; each lookup reads
            // the locale row from the database.
            JRDesignReportFont columnFont = getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true, false);
            JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false, false);
            for (Map<String, Object> columnMap : attributeList) {
                // The resolved text without "<br>" becomes the field name, header text, element
                // key and $F{} reference, so all four agree; two columns resolving to the same
                // text give a duplicate field name, which JasperDesign.addField rejects.
                String displayName = resourceBundle.getString((String) columnMap.get("DISPLAYNAME"));
                displayName = displayName.replace("<br>", "");
                // Per-column widths are used only when there are more than six columns; otherwise
                // every column gets the even share. The lookup key is the display name with "<br>"
                // removed, matching the keys from calculateWidth. A missing key throws on
                // intValue, which fails the layout.
                if (columnWidths.size() > 6) {
                    width = columnWidths.get(displayName).intValue();
                }
                JRDesignField field = new JRDesignField();
                field.setName(displayName.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                // The white fill and black text passed here are replaced a few lines below by the
                // header fill and Color.BLACK.
                JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 45, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(displayName);
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                // One box per column is shared by its header cell and its detail cell, so both get
                // the same borders and left padding.
                JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte) 5);
                box.setTopBorderColor(new Color(155, 166, 109));
                box.setBottomBorder((byte) 5);
                box.setBottomBorderColor(new Color(155, 166, 109));
                box.setLeftBorder((byte) 5);
                box.setLeftBorderColor(new Color(155, 166, 109));
                box.setRightBorder((byte) 5);
                box.setRightBorderColor(new Color(155, 166, 109));
                box.setLeftPadding(1);
                txt.setBox(box);
                txt.setBackcolor(new Color(239, 239, 231));
                txt.setForecolor(Color.BLACK);
                txt.setText(displayName);
                // For xls, xlsx and csv the column header band prints only when the page number is
                // 1, so the header row appears once instead of at the top of every page. The same
                // expression is rebuilt on each iteration. The comparison is case-sensitive, so
                // "XLS" does not match.
                if (reportType.equals("xls") || reportType.equals("xlsx") || reportType.equals("csv")) {
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                // The detail cell sits under its header at the same x and width, 30 high to match
                // the detail band.
                JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                // The expression names the field registered above, so the data source must supply
                // each value under this exact display text.
                exp.setText("$F{" + displayName + "}");
                txtField.setBox(box);
                txtField.setExpression(exp);
                detailBand.setSplitType(SplitTypeEnum.STRETCH);
                txtField.setPrintWhenDetailOverflows(true);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);
                detailBand.addElement(txtField);
                // Moves the shared left edge to the end of this cell, for example 0, 133, 266, 399
                // for four even columns.
                x += width + 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays out a view whose records may hold nested sub-reports. The column header band is set to
     * height 0. Instead, three 30-high bands are added to the detail section: a per-record header
     * row, a value row, and a row for sub-report objects, so each record repeats its own header.
     * Columns listed in SubReportColumns for cvId get a JRDataSource field that feeds a
     * sub-report, and their value cell shows a fixed localized note; other columns show their
     * String field. Errors are printed and the method returns without rethrowing.
     */
    public static synchronized void fillBand(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, JasperDesign subjasperDesign, List<Map<String, Object>> attributeList, String reportType, Long cvId) {
        columnWidth = jasperDesign.getColumnWidth();
        x = 0;
        columnFontSize = 10;
        normalFontSize = 9;
        // Path of the compiled sub-report under the webapp directory, built from the server.dir
        // system property.
        String reportjasperdesign = new String(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "erp" + File.separator + "jrxml" + File.separator + "SubReportDesign.jasper");
        // Backslashes become forward slashes because the path is placed inside a quoted Java
        // string expression, where a backslash would begin an escape sequence.
        reportjasperdesign = reportjasperdesign.replace("\\", "/");
        try {
            JRDesignBand headerBand = new JRDesignBand();
            JRDesignBand detailBand1 = new JRDesignBand();
            JRDesignBand subReportBand = new JRDesignBand();
            ((JRDesignSection) jasperDesign.getDetailSection()).addBand(headerBand);
            ((JRDesignSection) jasperDesign.getDetailSection()).addBand(detailBand1);
            ((JRDesignSection) jasperDesign.getDetailSection()).addBand(subReportBand);
            // The bands were added to the detail section as header, values, sub-reports, and they
            // print in that order for every record.
            headerBand.setHeight(30);
            detailBand1.setHeight(30);
            subReportBand.setHeight(30);
            // Height 0 keeps the column header band from printing; the per-record header band
            // takes its place.
            columnHeaderBand.setHeight(0);
            int width = columnWidth / attributeList.size();
            JRDesignReportFont columnFont = getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true, false);
            JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false, false);
            // Empty when the view has no sub-report columns or the lookup fails, and then every
            // column takes the plain String branch.
            List colList = getColListContainingSubReport(cvId);
            for (Map<String, Object> columnMap : attributeList) {
                String displayName = resourceBundle.getString((String) columnMap.get("DISPLAYNAME"));
                displayName = displayName.replace("<br>", "");
                // Matching uses COLUMNALIAS when present, else COLUMNNAME, against the COLUMNNAME
                // values stored in SubReportColumns.
                String colName = (String) columnMap.get("COLUMNALIAS");
                if (colName == null) {
                    colName = (String) columnMap.get("COLUMNNAME");
                }
                // A sub-report column's field is typed JRDataSource so its value can be passed on
                // as the sub-report's data source.
                if (colList.contains(colName)) {
                    JRDesignField Remarks = new JRDesignField();
                    Remarks.setName(displayName);
                    Remarks.setValueClass(JRDataSource.class);
                    jasperDesign.addField(Remarks);
                } else {
                    JRDesignField field = new JRDesignField();
                    field.setName(displayName.toString());
                    field.setValueClass(String.class);
                    jasperDesign.addField(field);
                }
                // Header cells go into the per-record header band, 30 high, with green fill and
                // white text.
                JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(displayName);
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte) 5);
                box.setTopBorderColor(new Color(124, 205, 124));
                box.setBottomBorder((byte) 5);
                box.setBottomBorderColor(new Color(124, 205, 124));
                box.setLeftBorder((byte) 5);
                box.setLeftBorderColor(new Color(124, 205, 124));
                box.setRightBorder((byte) 5);
                box.setRightBorderColor(new Color(124, 205, 124));
                box.setLeftPadding(1);
                txt.setBox(box);
                txt.setBackcolor(new Color(124, 205, 124));
                txt.setForecolor(Color.WHITE);
                txt.setText(displayName);
                headerBand.addElement(txt);
                if (colList.contains(colName)) {
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClass(JRDataSource.class);
                    exp.setText("$F{" + displayName + "}");
                    JRDesignExpression exp1 = new JRDesignExpression();
                    exp1.setValueClass(String.class);
                    // The sub-report expression is the quoted file path, so the sub-report is
                    // loaded from SubReportDesign.jasper when the report is filled.
                    exp1.setText("\"" + reportjasperdesign + "\"");
                    JRDesignSubreport subreport = new JRDesignSubreport(subjasperDesign);
                    // Every sub-report element is placed at x -30, y 0 in the same band, whatever
                    // the column's own x.
                    subreport.setX(-30);
                    subreport.setY(0);
                    subreport.setDataSourceExpression(exp);
                    subreport.setExpression(exp1);
                    JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                    JRDesignExpression exp2 = new JRDesignExpression();
                    exp2.setValueClass(String.class);
                    // This localized note is shown in the value row in place of the nested data; a
                    // missing key throws and is caught below, which ends the layout.
                    String subReportDetail = resourceBundle.getString("erp.report.common.input_element_for_export_text_details_in_sub_report");
                    exp2.setText("\"" + subReportDetail + "\"");
                    txtField.setBox(box);
                    txtField.setExpression(exp2);
                    txtField.setPrintWhenDetailOverflows(false);
                    txtField.setPrintRepeatedValues(true);
                    txtField.setPrintInFirstWholeBand(true);
                    // The sub-report band may split across pages as nested rows grow, while the
                    // value row is set to PREVENT; that split type is set only when a plain column
                    // is met.
                    subReportBand.setSplitType(SplitTypeEnum.STRETCH);
                    detailBand1.addElement(txtField);
                    subReportBand.addElement(subreport);
                } else {
                    JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClass(String.class);
                    exp.setText("$F{" + displayName + "}");
                    txtField.setBox(box);
                    txtField.setExpression(exp);
                    detailBand1.setSplitType(SplitTypeEnum.PREVENT);
                    txtField.setPrintWhenDetailOverflows(false);
                    txtField.setPrintRepeatedValues(true);
                    txtField.setPrintInFirstWholeBand(true);
                    detailBand1.addElement(txtField);
                }
                // Advances the shared left edge so the next column's header and value cells start
                // where this one ended.
                x += width + 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out a single-header table with 30-high header and detail bands, black borders and a
     * grey header fill. Every column gets the even share of the design's column width. It returns
     * the same design object it was given, with fields added. Errors are printed and the design is
     * returned in whatever state it reached.
     */
    public static synchronized JasperDesign fillBandSubReport(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, List<Map<String, Object>> attributeList, String reportType) {
        columnWidth = jasperDesign.getColumnWidth();
        x = 0;
        columnFontSize = 10;
        normalFontSize = 9;
        try {
            columnHeaderBand.setHeight(30);
            detailBand.setHeight(30);
            int width = columnWidth / attributeList.size();
            JRDesignReportFont columnFont = getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true, false);
            JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false, false);
            for (Map<String, Object> columnMap : attributeList) {
                String displayName = resourceBundle.getString((String) columnMap.get("DISPLAYNAME"));
                displayName = displayName.replace("<br>", "");
                JRDesignField field = new JRDesignField();
                field.setName(displayName.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(displayName);
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte) 5);
                box.setTopBorderColor(new Color(0, 0, 0));
                box.setBottomBorder((byte) 5);
                box.setBottomBorderColor(new Color(0, 0, 0));
                box.setLeftBorder((byte) 5);
                box.setLeftBorderColor(new Color(0, 0, 0));
                box.setRightBorder((byte) 5);
                box.setRightBorderColor(new Color(0, 0, 0));
                box.setLeftPadding(1);
                txt.setBox(box);
                txt.setBackcolor(new Color(150, 150, 150));
                txt.setForecolor(Color.WHITE);
                txt.setText(displayName);
                // As in fillBand, spreadsheet and CSV output print the column header only on page
                // 1.
                if (reportType.equals("xls") || reportType.equals("xlsx") || reportType.equals("csv")) {
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 2, (byte) 2);
                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + displayName + "}");
                txtField.setBox(box);
                txtField.setExpression(exp);
                // PREVENT keeps each detail row on a single page.
                detailBand.setSplitType(SplitTypeEnum.PREVENT);
                txtField.setPrintWhenDetailOverflows(false);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);
                detailBand.addElement(txtField);
                x += width + 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jasperDesign;
    }

    /**
     * Collects the COLUMNNAME of every SubReportColumns row for the view id. The list returned is
     * never null: it is empty when no rows match or the query fails, since the exception is only
     * printed.
     */
    public static List<String> getColListContainingSubReport(Long cvId) {
        List<String> colList = new ArrayList<>();
        try {
            Criteria cvIdCri = new Criteria(Column.getColumn("SubReportColumns", "CV_ID"), cvId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("SubReportColumns", cvIdCri);
            if (dao != null) {
                if (!dao.isEmpty()) {
                    Iterator<Row> iter = dao.getRows("SubReportColumns");
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        String colName = (String) row.get("COLUMNNAME");
                        colList.add(colName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return colList;
    }

    /**
     * Builds column maps from the SubReportDisplayColumns rows of the view, sorted by PRIORITY
     * ascending. Each map holds only a DISPLAYNAME entry, set to the bundle text for
     * COL_DISP_NAME. A missing bundle key ends the loop, and the maps built so far are returned.
     */
    public static List<Map<String, Object>> getSubColumnList(Long cvId, ResourceBundle resourceBundle) {
        List<Map<String, Object>> subColumnlist = new ArrayList<>();
        try {
            Criteria cvIdCri = new Criteria(Column.getColumn("SubReportDisplayColumns", "CV_ID"), cvId, QueryConstants.EQUAL);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SubReportDisplayColumns"));
            sql.addSelectColumn(Column.getColumn("SubReportDisplayColumns", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("SubReportDisplayColumns", "PRIORITY"), true));
            sql.setCriteria(cvIdCri);
            DataObject dao = CommonUtil.getPersistence().get(sql);
            if (dao != null) {
                if (!dao.isEmpty()) {
                    Iterator<Row> iter = dao.getRows("SubReportDisplayColumns");
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        HashMap tempMap = new HashMap();
                        tempMap.put("DISPLAYNAME", resourceBundle.getString((String) row.get("COL_DISP_NAME")));

                        subColumnlist.add(tempMap);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return subColumnlist;
    }

    /**
     * True only when a CVConfig row has this CV_ID with HAS_SUB_REPORT true; false when no row
     * matches or persistence fails.
     */
    public static boolean containsSubReports(Long cvId) {
        boolean retVal = false;
        try {
            Criteria cvIdCri = new Criteria(Column.getColumn("CVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
            Criteria subReportCri = new Criteria(Column.getColumn("CVConfig", "HAS_SUB_REPORT"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject cvDao = CommonUtil.getPersistence().get("CVConfig", cvIdCri.and(subReportCri));
            if (cvDao != null) {
                if (!cvDao.isEmpty()) {
                    retVal = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Estimates a width for each column from its display text, then gives the unused share of
     * narrow columns to the wide ones. The even share divides the static columnWidth, so it
     * depends on the design the last fill call used; an empty list throws ArithmeticException.
     */
    public static Hashtable<String, Integer> calculateWidth(ResourceBundle resourceBundle, List<Map<String, Object>> attributeList, String reportType) {
        Hashtable<String, Integer> columnWidths = new Hashtable();
        int width = columnWidth / attributeList.size();
        String val = null;
        for (Map<String, Object> object : attributeList) {
            Map<String, Object> columnMap = object;
            String displayName = null;
            displayName = resourceBundle.getString((String) columnMap.get("DISPLAYNAME"));
            displayName = displayName.replace("<br>", "");
            val = displayName;
            if (val == null) {
                val = "-";
            }
            String str = val.toString();
            // For html and pdf the text first goes through getSplitString with 100 divided by the
            // column count, which is integer division and gives 0 above 100 columns.
            if (reportType.equals("html") || reportType.equals("pdf")) {
                str = CommonUtil.getSplitString(str, 100 / attributeList.size());
            }
            // The longer of the processed text and the display name counts, at 8 points per
            // character.
            int strLength = str.length();
            if (displayName.length() > strLength) {
                strLength = displayName.length();
            }
            int length = strLength * 8;
            // Estimates below 40 (names under five characters) become 60, for example "Qty" gives
            // 24 and then 60; estimates of 40 to 59 stay as computed.
            if (length < 40) {
                length = 60;
            }
            // Keyed by the display text without "<br>"; two columns with equal text share one
            // entry, and the later one wins.
            columnWidths.put(displayName, Integer.valueOf(length));
        }
        // Second pass: columns wider than the even share are listed as lengthy, and each other
        // column adds its unused share to a pool. With share 107 and widths 60, 48, 200, 80, 90,
        // only the 200 column is listed, and the pool is 47 + 59 + 27 + 17 = 150.
        List<String> lengthyList = new ArrayList();
        int remTotalWidth = 0;
        for (Map<String, Object> object : attributeList) {
            Map<String, Object> columnMap = object;
            String columnName = resourceBundle.getString((String) columnMap.get("DISPLAYNAME"));
            columnName = columnName.replace("<br>", "");
            if (!columnWidths.isEmpty()) {
                int w = columnWidths.get(columnName).intValue();
                if (w > width) {
                    lengthyList.add(columnName);
                    continue;
                }
                remTotalWidth += width - w;
            }
        }
        // The pool is split among lengthy columns by integer division, so 150 over one column
        // gives 350, and 150 over four gives 37 each with 2 lost. Nothing is added when no column
        // is lengthy or the pool is 0, and narrow columns keep their estimates.
        int extraWidth = 0;
        if (lengthyList.size() > 0) {
            extraWidth = remTotalWidth / lengthyList.size();
        }
        if (extraWidth > 0) {
            for (int i = 0; i < lengthyList.size(); i++) {
                String columnName = lengthyList.get(i);
                int w = columnWidths.get(columnName).intValue();
                columnWidths.put(columnName, Integer.valueOf(w + extraWidth));
            }
        }
        return columnWidths;
    }

    /**
     * Sum of all column widths, but never less than the static columnWidth: with columnWidth 535,
     * a sum of 480 gives 535 and a sum of 700 gives 700; an empty table gives columnWidth.
     */
    public static int calculateTotalWidth(Hashtable<String, Integer> colWidths) {
        int minWidth = columnWidth;
        int width = 0;
        for (Map.Entry<String, Integer> integerIntegerEntry : colWidths.entrySet()) {
            width += integerIntegerEntry.getValue().intValue();
        }
        return minWidth > width ? minWidth : width;
    }

    /**
     * Transcodes SVG markup to a JPEG named after the report and returns the file path. It returns
     * null when svg is null or any step fails. Before transcoding, two fixed translucent rgba
     * fills become none, and clip-path url attributes are renamed so they are no longer read as
     * clip paths.
     */
    public static String exportSVGAsImage(String svg, String reportName) {
        String result = null;
        if (svg != null) {
            FileOutputStream fos = null;
            try {
                JPEGTranscoder transcoder = new JPEGTranscoder();
                // The first replacement turns a fixed three-character sequence into "..." and the
                // last deletes a two-character sequence; the longer one begins with the shorter,
                // so it must be replaced first or it would be left half removed.
                StringReader svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080", ""));
                TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
                String storeLogation = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "erp" + File.separator + "schedule-reports" + File.separator + "hidgcharts-graph";
                // Spaces in the report name become underscores, and an existing file with the same
                // name is overwritten.
                String file = storeLogation + File.separator + reportName.replace(" ", "_") + ".jpg";
                // The canonical file must lie inside the canonical store directory, so a name
                // whose separators or ".." lead elsewhere raises IOException; the catch below
                // turns that into a null result.
                if (!new File(file).getCanonicalFile().toPath().startsWith(new File(storeLogation).getCanonicalFile().toPath())) {
                    throw new IOException("Invalid report name: " + reportName);
                }
                // The store directory is created on first use.
                if (!new File(storeLogation).exists()) {
                    new File(storeLogation).mkdirs();
                }
                if (!new File(file).exists()) {
                    new File(file).createNewFile();
                }
                fos = new FileOutputStream(file);
                TranscoderOutput transcoderOutput = new TranscoderOutput(fos);
                // The transcoder is told not to load external resources, so only the given markup
                // is rendered.
                transcoder.addTranscodingHint(JPEGTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
                transcoder.transcode(transcoderInput, transcoderOutput);
                // The path is returned only after transcoding has finished without error.
                result = file;
                svgStringReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is also closed when transcoding fails.
                DBUtil.safeClose(fos);
            }
        }
        return result;
    }

    /**
     * Frames the image at fileName with a 60-pixel white margin on all sides and a 90-pixel title
     * strip on top. It centers the title in that strip and writes the result back to the same path
     * as PNG. For example, an 800 x 400 image becomes 920 x 610 and is drawn at (60, 150). Read
     * and write failures propagate to the caller.
     */
    public static void addTitleToImage(String fileName, String title) throws Exception {
        BufferedImage image = ImageIO.read(new File(fileName));
        int padding = 60;
        int titleHeight = 90;
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int sizeDiff = padding * 2;
        int newWidth = srcWidth + sizeDiff;
        int newHeight = srcHeight + sizeDiff + titleHeight;
        BufferedImage result = new BufferedImage(newWidth, newHeight, 1);
        Graphics g = result.getGraphics();
        g.setColor(Color.WHITE);
        // The title font starts at half the strip height, 45.
        g.setFont(g.getFont().deriveFont(titleHeight / 2.0F));
        // The four white rectangles cover the top strip and the three other margins; sizes that
        // reach past the canvas edge are clipped.
        g.fillRect(0, 0, newWidth, padding + titleHeight);
        g.fillRect(0, padding + titleHeight, padding, newHeight);
        g.fillRect(padding, newHeight - padding, newWidth, newHeight);
        g.fillRect(newWidth - padding, padding, newWidth, newHeight - padding);
        g.drawImage(image, padding, padding + titleHeight, null);
        g.setColor(new Color(83, 83, 83));
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // If the title is wider than the canvas, x comes out negative, so the font drops to a
        // quarter of the strip height, 22.5, and the title is centered again once. A title still
        // too wide then starts at a negative x and is cut off at both edges.
        int x = (newWidth - metrics.stringWidth(title)) / 2;
        if (x < 0) {
            g.setFont(g.getFont().deriveFont(titleHeight / 4.0F));
            metrics = g.getFontMetrics(g.getFont());
            x = (newWidth - metrics.stringWidth(title)) / 2;
        }
        // The baseline sits at y 90, inside the 150-pixel area above the image.
        g.drawString(title, x, titleHeight);
        g.dispose();
        ImageIO.write(result, "png", new File(fileName));
    }
}
