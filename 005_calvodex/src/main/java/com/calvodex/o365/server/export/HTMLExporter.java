/*
 * Streams a report into one HTML file and splits the rows into tables of 25. onStart writes the
 * head and styles, an optional logo, the title, the header properties, the chart and the first
 * table with its header row. Each onNext appends one escaped row, and every 25th row closes the
 * table and writes a page label. The next row then reopens a table and repeats the header, so
 * isTableOpen, rowItr and pageNumber are shared state that only these calls change. onComplete
 * closes any open table, ends the document and closes the writer.
 */
package com.calvodex.o365.server.export;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HTMLExporter extends ReportExporter {

    private FileWriter fw;
    private BufferedWriter bw;  

    /**
     * True between openTable and closeTable. onNext reads it to reopen a table after a page break,
     * and onComplete reads it to decide whether a last page label is needed.
     */
    private boolean isTableOpen = false;

    /**
     * Rows written so far across all pages; only its remainder modulo 25 is used.
     */
    private int rowItr = 0;

    /**
     * Pages finished so far. setPageNumber pre-increments it, so the first label reads 1, and
     * openTable reads it to repeat the logo only after the first page.
     */
    private int pageNumber = 0;

    @Override
    public void onStart(ExportConfig exporter) throws Exception{
        super.onStart(exporter);
        // Writes UTF-8, which matches the charset that openHtml declares in the meta tag.
        fw = new FileWriter(this.resultfile.getAbsoluteFile(), StandardCharsets.UTF_8);
        bw = new BufferedWriter(fw);

        openHtml();
        writeTitle();
        writeProperties();
        drawChart();
        openTable();
        writeHeader();

    }

    private void drawChart() throws Exception {
        String chartSVG = this.exporter.getChartSVG();
        if(chartSVG !=null){
            // The SVG is embedded as raw markup, not escaped. These substitutions are the same as
            // in exportSVGAsImage: they replace certain character sequences, set two rgba fills to
            // none, and rename the clip-path attributes so their clipping references no longer
            // apply.
            chartSVG = chartSVG.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)","none")
                    .replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(","clip-path-dummy='url(")
                    .replace("\u00e2\u0080","");

            bw.write("<div style=\"width:auto;height: 300px;margin-left: auto; margin-right: auto;float:none\" align=\"middle\" class=\"logo\">" +chartSVG+"</div>");
        }
        
    }

    private void writeProperties() throws IOException {
        if(exporter.headerProperties !=null && !exporter.headerProperties.isEmpty()){

            bw.write("<div>");
            bw.write("<dl>");
            for (Map.Entry<String,String> entry : exporter.headerProperties.entrySet()){
                bw.write("<dt>"+escapeHtml(entry.getKey())+"</dt>");
                bw.write("<dd> :"+escapeHtml(entry.getValue())+"</dd>");
            }
            bw.write("</dl>");
            bw.write("</div>");
        }
    }

    private void writeTitle() throws IOException {
        bw.write("<p class=\"title\">"+escapeHtml(exporter.title)+"</p><br>");
    }

    private void writeHeader() throws IOException{
        bw.write("<tr>");
        for (ExportColumn exportColumn : exportColumns) {
            bw.write(getWrappedContent("th",escapeHtml(exportColumn.columnDisplayName)));
        }
        bw.write("</tr>");
    }

    private void openHtml() throws IOException{
        bw.write("<!DOCTYPE html> <html lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"> <title>O365 Manager Plus</title> <style> body {font-family: \"Open Sans\",Helvetica Neue,Helvetica,Arial,sans-serif; line-height: 1.42857143; color: #000; font-size: 12px; background-color: #fff; width: 100%; } table{display: table; border-collapse: separate; border-spacing: 2px; border-color: grey; border-collapse: collapse; border-spacing: 0; width: 96%; margin:2%; max-width: 96%; margin-bottom: 18px; } th{background: #4d5c64; color: #fff; font-weight: 400; border-width: 0!important; text-align: left; padding: 10px; line-height: 1.6; vertical-align: top; } td {padding: 10px; line-height: 1.6; border-bottom: 1px solid #ddd; } .page{text-align: center; } .title{text-align: center; font-weight:bold; font-size: 15px; } dt, dd {font-size: 13px; margin-left: 3%; margin-bottom: 10px; } dt { float: left; clear: left; font-weight: bold; width: 10%;} dd { float: left; } .logo{clear: both; float: left; display: block; position: relative; margin:1% 1% 1% 2%;width:200px} </style> </head> <body>");

        if(!exporter.excludeLogoInAllHeaders && exporter.getLogoPath()!= null) {
            bw.write("<img src=\""+escapeHtml(exporter.getLogoPath())+"\" class=\"logo\" style=\"float:none;width:200px\">");
        }

    }

    @Override
    public  void  onNext(Object[] values) throws Exception{

        // Reached when the previous row closed a page; the header is written again so every page's
        // table starts with the column names.
        if (!isTableOpen){
            openTable();
            writeHeader();
        }

        String[] customValues=super.handleData(values);
        bw.write("<tr>");
        for (int i = 0; i < exportColumns.size(); i++) {
            // The loop walks exportColumns, giving one cell per column. A null value comes back
            // null from escapeHtml and is printed as the text null by string concatenation.
            bw.write(getWrappedContent("td",escapeHtml(customValues[i])));
        }
        bw.write("</tr>");

        rowItr= (rowItr+1);
        // For example, rows 25, 50 and 75 each end a page. After 60 rows the table is still open,
        // and onComplete closes it as page 3.
        if (rowItr%25==0){
            closeTable();
            setPageNumber();
        }



    }

     private void openTable() throws IOException{
        // The first table skips the logo because openHtml already wrote one at the top of the
        // document.
        if(!exporter.excludeLogoInAllHeaders && exporter.getLogoPath()!=null && pageNumber!=0) {
            bw.write("<img src=\"" + escapeHtml(exporter.getLogoPath()) + "\" class=\"logo\">");
        }
        bw.write("<table>");
        isTableOpen=true;
    }

     private void closeTable() throws IOException{
          bw.write("</table>");
         isTableOpen=false;
     }

     @Override
    public void onComplete() throws Exception{
        super.onComplete();
        // False when the row count is a positive multiple of 25, because the last onNext already
        // closed the table and labelled the page. With zero rows, the table opened in onStart is
        // still open and becomes page 1.
        if(isTableOpen){
            closeTable();
            setPageNumber();
        }
        closeHtml();
        safeClose(bw);
     }

    @Override
    public void onException(Exception e) {
        safeClose(bw);
        super.onException(e);
    }

     private void setPageNumber() throws IOException{
         // The second call produces <p class="page">Page : 2</p>.
         bw.write(getWrappedContent("p", "Page : " + Integer.toString(++pageNumber), new HashMap<String, String>() {{
             put("class", "page");
         }}));
     }

     public String getWrappedContent(String tag, String content){
        return "<"+tag+">"+content+"</"+tag+">";
     }

    /**
     * Attribute values are written unescaped inside double quotes. A null or empty map gives the
     * same output as the two-argument overload.
     */
    public String getWrappedContent(String tag, String content, Map<String, String> properties){
        StringBuilder sb = new StringBuilder();
        if(properties == null || properties.isEmpty()) {
            return getWrappedContent(tag, content);
        }
        sb.append("<" + tag);
        for(Map.Entry<String,String> entry : properties.entrySet()){
            sb.append(" ");
            sb.append(entry.getKey()).append("=\"");
            sb.append(entry.getValue()).append("\"");
        }
        sb.append(">");
        sb.append(content);
        sb.append("</").append(tag).append(">");
        return sb.toString();
    }

    private void closeHtml() throws IOException{
        bw.write("</body></html>");
    }

    /**
     * Returns null for null input. Otherwise it replaces the five HTML-special characters with
     * entities, so they render as literal text in element content and in quoted attributes.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
