/*
 * Static helpers for building JasperReports table designs and report images, with no shared state.
 * calculateWidth estimates each column's width from its header and the sampled row values.
 * fillBand turns those widths into one header cell and one detail field per column, bound through
 * a field named after the column index, and returns the page width the table needs. The image
 * helpers read the logo path from the database, inline img sources in a saved HTML report as
 * base64 data URIs, render a chart SVG to a JPEG file, and frame an image with a title strip.
 */
package com.calvodex.o365.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class JRDesignUtil {

    /**
     * Width budget that calculateWidth shares across columns, and the minimum total returned by
     * calculateTotalWidth. It equals DEFAULT_PDF_WIDTH less one DEFAULT_PDF_MARGIN on each side:
     * 595 - 2 * 30 = 535.
     */
    public static final int DEFAULT_TABLE_HEADER_WIDTH = 535;
    public static final int DEFAULT_PDF_MARGIN = 30;
    /**
     * Smallest width fillBand ever returns.
     */
    public static final int DEFAULT_PDF_WIDTH = 595;
    /**
     * Left and right padding applied to both header and detail cells in fillBand.
     */
    public static final int DEFAULT_COLUMN_PADDING=5;

    /**
     * Returns column index to estimated width, in exportColumns order. Each row array in vals
     * lines up with exportColumns by position. exportColumns must not be empty, because its size
     * is a divisor below.
     */
    public static LinkedHashMap<Integer,Integer> calculateWidth(List<ReportExporter.ExportColumn> exportColumns, int fontSize , ArrayList<String[]> vals){

        LinkedHashMap<Integer, Integer> columnIndexVsWidth = new LinkedHashMap<>();

        // Each column gets at least an equal share of the 535 budget, and never less than 100.
        // Three columns give 178 each; eight columns give 66, which is raised to 100.
        int minWidthForColumn= DEFAULT_TABLE_HEADER_WIDTH/exportColumns.size();

        minWidthForColumn=minWidthForColumn<100 ? 100 : minWidthForColumn;

        for (int i = 0; i < exportColumns.size(); i++) {

            ReportExporter.ExportColumn exportColumn = exportColumns.get(i);

            int predictedColLength;

            predictedColLength = getWidthForText(exportColumn.columnDisplayName, fontSize);

            int avgLength=0;

            // A null cell adds nothing to the sum but still counts in the divisor below, which
            // lowers the average.
            for(String[] val : vals){
                if(val[i] !=null) {
                    avgLength += getWidthForText(val[i] , fontSize);
                }
            }

            // With no rows the average stays 0, so only the header width and the minimum decide
            // the column's width.
            if (!vals.isEmpty()) {
                avgLength/=vals.size();
            }

            predictedColLength = predictedColLength > minWidthForColumn ? predictedColLength : minWidthForColumn;

            // Growth toward a wider average is damped and always stays below 150. With a 178
            // minimum and an average of 220, the width becomes 178 + (42 * 150) / 220 = 178 + 28 =
            // 206. Columns whose average already fits keep the larger of the header width and the
            // minimum.
            if (avgLength > predictedColLength){
                predictedColLength= predictedColLength+ (((avgLength - predictedColLength )* 150 )/ avgLength);
            }

            columnIndexVsWidth.put(exportColumn.columnIndex, predictedColLength);
        }

        return  columnIndexVsWidth;

    }

    /**
     * Estimates width from the character count alone; text must not be null.
     */
    public static int getWidthForText(String text, int fontSize) {
        return getWidthForLength(text.length(),fontSize);
    }

    /**
     * Sizes 9, 10 and 14 each have their own per-character factor, and any other size uses the
     * size-10 factor. Results are truncated, so 7 characters at size 9 give 38.
     */
    public static int getWidthForLength(int length, int fontSize){
        switch (fontSize) {
            case 9:
                return   (int) (length * 5.5);
            case 10:
                return   (int) (length * 8.2);
            case 14:
                return   (int) (length * 10.2);
            default:
                return  (int) (length * 8.2);
        }
    }

    /**
     * Sums the column widths and returns at least 535; an empty map returns 535.
     */
    public static int calculateTotalWidth(HashMap<Integer, Integer> colIndexVsWidth) {

        int minWidth = DEFAULT_TABLE_HEADER_WIDTH;
        int width = 0;

        for (Map.Entry<Integer, Integer> entry : colIndexVsWidth.entrySet()) {
            width += entry.getValue();
        }

        return (minWidth > width) ? minWidth : width;
    }

    /**
     * Builds a static text element at the given position. Without a font it gets a bold 14-point
     * Verdana font. Null colors leave the element's defaults, and padding is always 5.
     */
    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign , byte vAlign) {

        JRDesignStaticText stxt = new JRDesignStaticText();

        stxt.setX(x);
        stxt.setY(y);
        stxt.setWidth(width);
        stxt.setHeight(height);
        stxt.setMode((byte) 1);
        stxt.setPositionType((byte) 2);

        if (font != null) {
            stxt.setFont(font);
        } else {
            stxt.setFont(getJRDesignReportFont("Arial_normal" , "Verdana" , 14 , true ,false));
        }

        stxt.setTextAlignment(hAlign);
        stxt.setVerticalAlignment(vAlign);

        if (backColor != null) {
            stxt.setBackcolor(backColor);
        }

        if (foreColor != null) {
            stxt.setForecolor(foreColor);
        }

        stxt.setPadding(5);

        return stxt;

    }

    /**
     * Builds an expression-driven field that prints blank for null and stretches with overflow. A
     * negative alignment leaves that alignment unset, and isStrech also sets the stretch type.
     */
    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign , byte vAlign, boolean isStrech) {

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

        if(hAlign >= 0) {
            textField.setTextAlignment(hAlign);
        }

        if(vAlign >= 0) {
            textField.setVerticalAlignment(vAlign);
        }

        if (backColor != null) {
            textField.setBackcolor(backColor);
        }
        if (foreColor != null) {
            textField.setForecolor(foreColor);
        }

        textField.setPadding(5);

        return textField;

    }

    /**
     * Every font built here uses the Helvetica PDF font with Cp1252 encoding and no embedding,
     * regardless of fontName.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault) {

        JRDesignReportFont font = new JRDesignReportFont();
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setSize(size);
        font.setBold(bold);
        font.setPdfFontName("Helvetica");
        font.setPdfEncoding("Cp1252");
        font.setPdfEmbedded(false);
        return font;

    }

    /**
     * Lays out columns left to right in exportColumns order, adding a field, a header cell and a
     * detail cell for each. Each cell is 10 wider than its calculated width. The return value is
     * the larger of the summed widths and 595: widths 206 and 100 become 216 and 110, sum 326, so
     * 595 is returned.
     */
    public static int fillBand(LinkedHashMap<Integer, Integer> columnIndexVsWidth , JasperDesign jasperDesign, JRDesignBand headerBand, JRDesignBand detailBand, ReportExporter.ExportConfig exporter) {
        int x = 0;
        int pageWidth = DEFAULT_PDF_WIDTH;
        int retVal = 0;
        int normalSize = 9;
        try {

            headerBand.setHeight(35);
            detailBand.setHeight(30);

            JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal" , "Verdana" , normalSize , true ,false);
            JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal" , "Verdana" , normalSize , false ,false);

            for (int columnItr = 0; columnItr < exporter.exportColumns.size(); columnItr++) {

                ReportExporter.ExportColumn exportColumn = exporter.exportColumns.get(columnItr);

                // Every column index must be in the map. A missing one fails on unboxing, the
                // catch below handles it, and the remaining columns are not laid out.
                int width = columnIndexVsWidth.get(exportColumn.columnIndex);
                width += 10;

                JRDesignField field = new JRDesignField();
                // The field name is the column index as text. The detail expression $F{index}
                // refers to it, so the data source must supply values under these names.
                field.setName(exportColumn.columnIndex.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);

                /**
                 * Rows Header fill
                 */
                JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 35, columnFont, new Color(0,0,0), new Color(255,255,255), (byte) 1 , (byte) 2);

                // The black background and white text passed to the factory are replaced below by
                // grey and white, and the mode and position type are set again here.
                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(exportColumn.columnIndex.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);

                txt.setPrintWhenDetailOverflows(false);

                // One grey serves all four header borders and the background, so the borders blend
                // into the cell.
                Color grey = new Color(77,92,100);

                JRBaseBox headerBox = new JRBaseBox();
                headerBox.setTopBorder((byte) 5);
                headerBox.setTopBorderColor(grey);
                headerBox.setBottomBorder((byte) 5);
                headerBox.setBottomBorderColor(grey);
                headerBox.setLeftBorder((byte) 5);
                headerBox.setLeftBorderColor(grey);
                headerBox.setRightBorder((byte) 5);
                headerBox.setRightBorderColor(grey);
                headerBox.setPadding(0);
                txt.setBox(headerBox);

                txt.setBackcolor(grey);
                txt.setLeftPadding(DEFAULT_COLUMN_PADDING);
                txt.setRightPadding(DEFAULT_COLUMN_PADDING);
                txt.setForecolor(Color.WHITE);
                txt.setText(exportColumn.columnDisplayName);

                Color lightgrey = new Color(169,169,169);

                // The detail box draws only top and bottom borders in light grey, which gives
                // horizontal row separators; it is attached to the detail field further down.
                JRBaseBox rowBox = new JRBaseBox();
                rowBox.setTopBorder((byte) 5);
                rowBox.setTopBorderColor(lightgrey);
                rowBox.setBottomBorder((byte) 5);
                rowBox.setBottomBorderColor(lightgrey);
                rowBox.setPadding(0);

                headerBand.addElement(txt);

                /**
                 * Rows Details fill
                 */
                JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255,255,255), new Color(0,0,0), (byte) 1 , (byte) 2, true);

                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + exportColumn.columnIndex + "}");

                txtField.setBox(rowBox);

                txtField.setExpression(exp);
                // Applies to the whole detail band and is set again for every column; it keeps a
                // row from being split across pages.
                detailBand.setSplitAllowed(false);

                txtField.setPrintWhenDetailOverflows(true);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);

                txtField.setRightPadding(DEFAULT_COLUMN_PADDING);
                txtField.setLeftPadding(DEFAULT_COLUMN_PADDING);

                detailBand.addElement(txtField);

                // x advances by the padded width so the next column starts where this one ends;
                // header and detail cells share the same x.
                retVal += width;
                x += width;


            }
        } catch (Exception e) {

            // After a failure, the width accumulated so far is still compared with 595 and
            // returned.
            e.printStackTrace();
        }

        return  pageWidth > retVal ? pageWidth : retVal ;
    }

    /**
     * Looks up the user's logo in the per-user settings table, then in the system defaults table,
     * then falls back to a bundled image path. Exceptions are printed, not thrown, and the method
     * returns what was found so far, which is null if a lookup fails before any path is found.
     */
    public static String getLogoPath(Long userId) throws Exception{
        String logoPath = null;
        try {
            Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings","USER_ID"),userId,QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings",c);
            if (!dO.isEmpty()){
                Row row=dO.getFirstRow("O365PersonalizeSettings");
                if (row.get("LOGO_PATH")!=null){
                    logoPath=row.get("LOGO_PATH").toString();
                }
            }
            if (logoPath == null){
                // A null criteria fetches the whole defaults table, and only its first row is
                // read.
                dO = CommonUtil.getPersistence().get("O365SystemDefaults",(Criteria) null);
                if (!dO.isEmpty()){
                    Row row=dO.getFirstRow("O365SystemDefaults");
                    if (row.get("LOGO_PATH")!=null){
                        logoPath=row.get("LOGO_PATH").toString();
                    }
                }
                if (logoPath == null ){
                    logoPath = "/webclient/images/me-o365-logo-b.png";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return logoPath;
    }

    /**
     * Rewrites an HTML file in place, replacing each img src with a base64 data URI of the image
     * it names, resolved under the server home's webapps directory. Output goes to a timestamped
     * file in the server's temp directory, which then replaces the original. Errors are printed,
     * not thrown.
     */
    public static void replaceBase64Image(String htmlFile) {

        BufferedReader br = null;
        BufferedWriter bw = null;

        try {
            String tempFile = System.getProperty("server.home") + File.separator + "temp" + File.separator + String.valueOf(new Date().getTime()) + ".html";

            br = new BufferedReader(new FileReader(htmlFile, StandardCharsets.UTF_8));
            bw = new BufferedWriter(new FileWriter(tempFile, StandardCharsets.UTF_8));

            String reportLine;

            while ((reportLine = br.readLine()) != null) {

                // Lines without an img tag are copied unchanged.
                if (reportLine.contains("<img ")) {

                    String imgTag = "";
                    int startIndex, endIndex;
                    int tagStart = reportLine.indexOf("<img ");
                    while (tagStart != -1) {
                        startIndex = tagStart;
                        // A tag spread over several lines is joined by appending the following
                        // lines, without a separator, until its closing bracket appears.
                        while ((endIndex = reportLine.indexOf(">", startIndex)) == -1) {
                            reportLine += br.readLine();
                        }
                        // The substring stops before the '>', so imgTag holds the tag without its
                        // closing bracket.
                        imgTag = reportLine.substring(startIndex, endIndex);

                        // The path is the first double-quoted value after the first "src" in the
                        // tag; only double quotes are recognized.
                        startIndex = imgTag.indexOf("src");
                        startIndex = imgTag.indexOf("\"", startIndex) + 1;
                        endIndex = imgTag.indexOf("\"", startIndex);
                        String imgPath = imgTag.substring(startIndex, endIndex);

                        // A tag with an empty src is left as it is, and the search moves past it.
                        if (!imgPath.equals("")) {
                            String base64src = getBase64Image((System.getProperty("server.home") + File.separator + "webapps" + File.separator + "o365" + File.separator + imgPath));
                            // Every occurrence of the path inside the tag is replaced. An image
                            // that does not exist gives a data URI with no payload.
                            String newTag = imgTag.replace(imgPath, "data:image/bmp;base64," + base64src);
                            reportLine = reportLine.substring(0, tagStart) + newTag + reportLine.substring(tagStart + imgTag.length());
                            imgTag = newTag;
                        }
                        // The search resumes after the rewritten tag, so the inserted data is not
                        // scanned again.
                        tagStart = reportLine.indexOf("<img ", tagStart + imgTag.length());
                    }
                }

                bw.write(reportLine);
                bw.newLine();

            }

            // Both files are closed before the delete and rename, so the temp file is fully
            // flushed and neither file is held open. The finally block repeats the close so the
            // error path also releases them.
            DBUtil.safeClose(br);
            DBUtil.safeClose(bw);

            File removeFile = new File(htmlFile);
            removeFile.delete();

            File reportFile = new File(tempFile);
            reportFile.renameTo(removeFile);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
           DBUtil.safeClose(br);
           DBUtil.safeClose(bw);
        }

    }

    /**
     * Returns the file's bytes as base64 text, or an empty string if the file does not exist or
     * cannot be read.
     */
    public static String getBase64Image(String imagePath){

        InputStream fis = null;
        String encodeImg ="";

        try {
            File image = new File(imagePath);
            if (image.exists()) {
                fis = new FileInputStream(image);
                byte[] imgByte = IOUtils.toByteArray(fis);
                byte[] encodedImage = Base64.encodeBase64(imgByte);
                encodeImg =  new String(encodedImage);
                DBUtil.safeClose(fis);
            }
        } catch(Exception e){
                e.printStackTrace();
            }

        return encodeImg;
    }

    /**
     * Renders the chart SVG to a JPEG named after the current time in the default storage
     * location, creating the directory if needed. Returns the file path, or null for null input or
     * any failure. The text substitutions match HTMLExporter.drawChart.
     */
    public static String exportSVGAsImage(String svg) {
        FileOutputStream fos = null;
        String result = null;
        if(svg !=null) {
            try {
                JPEGTranscoder transcoder = new JPEGTranscoder();

                StringReader svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)","none")
                        .replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(","clip-path-dummy='url(")
                        .replace("\u00e2\u0080",""));

                TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);

                String file = ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION + File.separator  + System.currentTimeMillis() + ".jpg";


                if (!(new File(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION)).exists()) {
                    (new File(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION)).mkdirs();
                }

                if (!(new File(file)).exists()) {
                    (new File(file)).createNewFile();
                }
                fos = new FileOutputStream(file);
                TranscoderOutput transcoderOutput = new TranscoderOutput(fos);

                transcoder.transcode(transcoderInput, transcoderOutput);

                result = file;
                svgStringReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in every case, so a failed transcode still releases the file, but the
                // partly written file stays on disk.
                DBUtil.safeClose(fos);
            }
        }
        return result;
    }

    /**
     * Overwrites the image file with a framed copy and always writes it as PNG, whatever the
     * original format. The frame is a 60-pixel white border plus a 90-pixel title strip above the
     * image. A 400 by 300 image becomes 520 by 510, with the image drawn at (60, 150).
     */
    public static void addTitleToImage(String fileName , String title) throws Exception{

        BufferedImage image = ImageIO.read(new File(fileName));

        int padding = 60;
        int titleHeight = 90;

        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();

        int sizeDiff = padding * 2;

        int newWidth  = srcWidth  + sizeDiff;
        int newHeight = srcHeight + sizeDiff + titleHeight ;

        BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics g = result.getGraphics();

        g.setColor(Color.WHITE);

        // The starting font size is half the strip height, 45 points; the fallback below uses a
        // quarter, 22.5.
        g.setFont(g.getFont().deriveFont(titleHeight / 2.0F));

        // The four rectangles cover the top strip with its padding, then the left, bottom and
        // right margins. Parts that extend past the canvas are clipped, and the area under the
        // drawn image needs no fill.
        g.fillRect(0, 0, newWidth, padding + titleHeight);
        g.fillRect(0, padding + titleHeight, padding, newHeight);
        g.fillRect(padding, newHeight - padding, newWidth, newHeight);
        g.fillRect(newWidth - padding, padding, newWidth, newHeight - padding);

        g.drawImage(image, padding, padding + titleHeight, null);

        g.setColor(new Color(83,83,83));

        FontMetrics metrics = g.getFontMetrics(g.getFont());

        // Centers the title horizontally; on a 520-pixel canvas a 300-pixel title starts at x =
        // 110.
        int x = (newWidth - metrics.stringWidth(title)) / 2 ;

        // Title too wide for the image: retry with a smaller font
        if(x < 0) {
            g.setFont(g.getFont().deriveFont(titleHeight / 4.0F));
            metrics = g.getFontMetrics(g.getFont());
            x = (newWidth - metrics.stringWidth(title)) / 2;
        }

        // The baseline sits at y = 90, inside the 150-pixel area above the image.
        g.drawString(title,x,titleHeight);

        g.dispose();

        ImageIO.write(result, "png", new File(fileName));

    }

}
