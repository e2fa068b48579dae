/*
 * Renders report charts as PNG images with HTML wrapper pages, and returns the page's path under
 * the charts directory. generateGraph drives the flow: it gets a dataset from ReportChartUtil for
 * most graph types, createChart builds a JFreeChart chosen by the map's graphType, and
 * createHtmlFile saves the PNG next to an HTML page that carries a clickable image map. Home-graph
 * pages may also get a table of linked counts. That table is shown when a ReportsDataProvider row
 * is tied to the graph option, and is resolved through getReportDataProviderId,
 * getReportDataProvider, getReportIdfromUVH, getXColumnValueId and getUrl. One configuration map
 * flows through every step and supplies graphType, graphName, graphOptID, linkGenerator,
 * sqlString, axis labels and sizes.
 */
package com.calvodex.erp.server.graphs;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.model.ChartModel;
import com.calvodex.erp.server.graphs.util.ChartUtil;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.json.JSONObject;

public class DefaultGraphGenerator {

    /**
     * Returns "charts/" plus the HTML file name, or null when createChart yields no chart. For
     * example, graphOptID 7 with graphName "Top Users" on a home graph returns
     * "charts/7_Top_Users_Data_home.html".
     */
    public static String generateGraph(ResourceBundle bundle, Map<String, Object> map, boolean isHomeGraph, Map<String, String> inputParameters) throws Exception {
        String retVal = null;
        ChartModel model = null;
        Dataset dset = null;
        String graphType = (String) map.get("graphType");
        // These two types run the map's sqlString themselves inside createChart, so dset stays
        // null for them; every other type needs its dataset from the ReportChartUtil model.
        if (!graphType.equalsIgnoreCase("pie3dSummary") && !graphType.equalsIgnoreCase("stackedverticalbar3d")) {
            model = ReportChartUtil.getInstance().getReportGraphChartModel(map);
            dset = model.produceDataset(bundle);
        }
        JFreeChart theChart = createChart(bundle, dset, map, inputParameters);
        // createChart returns null when label counts do not match, or when graphType matches none
        // of its branches; in that case no file is written and the method returns null.
        String fileName = (theChart == null) ? null : createHtmlFile(bundle, theChart, map, isHomeGraph, inputParameters);
        if (fileName != null) {
            String htmlPath = new String("charts/" + fileName);
            retVal = htmlPath;
        }
        return retVal;
    }

    /**
     * Picks a branch by a case-insensitive match on graphType. Each branch builds a plot, attaches
     * a DefaultToolTipGenerator and, when linkGenerator is true, a DefaultURLGenerator, then
     * passes the chart to a ChartUtil post-processor. The map must hold linkGenerator as a
     * Boolean, because unboxing a missing entry throws NullPointerException. dset must be of the
     * dataset class that the chosen branch casts to.
     */
    public static JFreeChart createChart(ResourceBundle bundle, Dataset dset, Map<String, Object> map, Map<String, String> inputParameters) throws Exception {
        JFreeChart theChart = null;
        String graphType = (String) map.get("graphType");
        String gn = (String) map.get("graphName");

        if (graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("pie3d")) {
            // The flags are legend on, tooltips on and URLs off; links come only from the URL
            // generator set below.
            theChart = ChartFactory.createPieChart3D("", (DefaultPieDataset) dset, true, true, false);
            ChartUtil.processPieCharts(bundle, theChart, map);
            PiePlot3D plot = (PiePlot3D) theChart.getPlot();
            plot.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
            if ((Boolean) map.get("linkGenerator")) {
                plot.setURLGenerator(new DefaultURLGenerator(map));
            }
        } else if (graphType.equalsIgnoreCase("pie3dSummary")) {
            // pie3dSummary turns a single result row into slices: each column becomes one slice,
            // and its label is read from the bundle.
            DefaultPieDataset dataset = new DefaultPieDataset();
            String sqlString = (String) map.get("sqlString");
            Connection connection = RelationalAPI.getInstance().getConnection();
            Statement statement = connection.createStatement();
            ResultSet resultSet = null;
            try {
                resultSet = statement.executeQuery(sqlString);

                ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                int numberOfColumns = resultSetMetaData.getColumnCount();

                String xlabels = (String) map.get("xlabel");
                // xlabel is a comma-separated list of bundle keys, one per result column, taken in
                // column order.
                StringTokenizer st = new StringTokenizer(xlabels, ",");
                int noOfTokens = st.countTokens();

                // With xlabel "a,b,c" and three columns the branch goes on, but with two columns
                // it returns null. The finally block still closes the result set, statement and
                // connection on that return.
                if (noOfTokens != numberOfColumns) {
                    EmpUtil.emplog(2, "X-COLUMN and X-LABELS count does not match.");
                    return null;
                }
                // Only the first row is read and any further rows are ignored. With no rows the
                // dataset stays empty and a chart is still built.
                if (resultSet.next()) {
                    for (int i = 1; i <= numberOfColumns; i++) {
                        Comparable columnName = bundle.getString(st.nextToken());
                        EmpUtil.emplog(1, "columnName : " + columnName);
                        // Each column must hold a numeric value; any other type makes this cast
                        // throw ClassCastException.
                        Number columnValue = (Number) resultSet.getObject(i);
                        EmpUtil.emplog(1, "columnValue : " + columnValue);
                        dataset.setValue(columnName, columnValue);
                    }
                } else {
                    EmpUtil.emplog(2, "No Data Available For Creating The Pie Chart Dataset");
                }
            } finally {
                DBUtil.safeClose(resultSet, statement, connection);
            }

            // Unlike the plain pie branch, this call passes true for the URLs flag.
            theChart = ChartFactory.createPieChart3D("", dataset, true, true, true);
            ChartUtil.processPieCharts(bundle, theChart, map);
            PiePlot3D plot = (PiePlot3D) theChart.getPlot();
            if ((Boolean) map.get("linkGenerator")) {
                plot.setURLGenerator(new DefaultURLGenerator(map));
            }
            plot.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
        } else if (graphType.equalsIgnoreCase("horizontalbar") || graphType.equalsIgnoreCase("horizontalbar3d")
                || graphType.equalsIgnoreCase("verticalbar") || graphType.equalsIgnoreCase("verticalbar3d")
                || graphType.equalsIgnoreCase("stackedhorizontalbar") || graphType.equalsIgnoreCase("stackedverticalbar")
                || graphType.equalsIgnoreCase("stackedhorizontalbar3d") || graphType.equalsIgnoreCase("line")) {

            // Eight bar and line type names share this branch. It always uses a 3D bar renderer
            // and sets vertical orientation; any change per type is left to
            // ChartUtil.processBarCharts.
            String xLabel = bundle.getString((String) map.get("xlabel"));
            String yLabel = bundle.getString((String) map.get("ylabel"));
            CategoryAxis3D catAxis = new CategoryAxis3D(xLabel);
            NumberAxis3D valAxis = new NumberAxis3D(yLabel);

            Long graphOptionsId = (Long)map.get("graphOptID");
            // getReportDataProviderId returns -1 when there is no home-graph or provider row. The
            // comparison below unboxes the Long, so it is numeric.
            Long reportDataProviderId = getReportDataProviderId(graphOptionsId);
            
            BarRenderer3D renderer = null;
            // The CustomRenderer is used only when a provider exists and the graph name matches
            // this exact text, ignoring case. gn must not be null here.
            if(reportDataProviderId!=-1 && gn.equalsIgnoreCase("Mailboxes Recipient Type Details")){
                renderer = new CustomRenderer();
            }else{
                renderer = new BarRenderer3D();    
            }
            renderer.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
            if ((Boolean) map.get("linkGenerator")) {
                renderer.setItemURLGenerator(new DefaultURLGenerator(map));
            }
            CategoryPlot plot = new CategoryPlot((CategoryDataset) dset, catAxis, valAxis, renderer);
            plot.setOrientation(PlotOrientation.VERTICAL);
            theChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            ChartUtil.processBarCharts(bundle, theChart, map);
        } else if (graphType.equalsIgnoreCase("stackedverticalbar3d")) {
            // Each result row adds one category, taken from the xcolumn value, and one value for
            // every series named in mcolumn.
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            String sqlString = (String) map.get("sqlString");
            Connection connection = RelationalAPI.getInstance().getConnection();
            Statement statement = connection.createStatement();
            ResultSet resultSet = null;
            try {
                resultSet = statement.executeQuery(sqlString);
                String xcolumn = (String) map.get("xcolumn");

                String mcolumns = (String) map.get("mcolumn");
                StringTokenizer st = new StringTokenizer(mcolumns, ",");
                int noOfColumnTokens = st.countTokens();

                String mlabels = (String) map.get("mlabel");
                StringTokenizer st1 = new StringTokenizer(mlabels, ",");
                int noOfLabelTokens = st1.countTokens();

                // Series columns and labels are paired by position, so their counts must be equal.
                // For example, mcolumn "a,b" with mlabel "A" returns null.
                if (noOfColumnTokens != noOfLabelTokens) {
                    EmpUtil.emplog(2, "M-COLUMN and M-LABELS count does not match.");
                    return null;
                }

                // After these loops, series k reads column mcolumnArray[k] and is shown under the
                // label mlabelArray[k].
                String[] mcolumnArray = new String[noOfColumnTokens];
                int mcolumnIndex = 0;
                while (st.hasMoreTokens()) {
                    mcolumnArray[mcolumnIndex] = st.nextToken();
                    mcolumnIndex++;
                }
                String[] mlabelArray = new String[noOfLabelTokens];
                int mlabelIndex = 0;
                while (st1.hasMoreTokens()) {
                    mlabelArray[mlabelIndex] = bundle.getString(st1.nextToken());
                    mlabelIndex++;
                }

                while (resultSet.next()) {
                    // findColumn throws SQLException if xcolumn is not in the result set.
                    int columnIndex = resultSet.findColumn(xcolumn);
                    ResultSetMetaData rsmd = resultSet.getMetaData();
                    int type = rsmd.getColumnType(columnIndex);
                    Comparable xColumnValue = null;
                    // A citext column reports Types.OTHER, so it is read with getString; the
                    // category key is then a plain String rather than whatever getObject yields
                    // for that type.
                    if ((type == Types.OTHER) && "citext".equalsIgnoreCase(rsmd.getColumnTypeName(columnIndex))) {
                        xColumnValue = resultSet.getString(columnIndex);
                    } else {
                        xColumnValue = (Comparable) resultSet.getObject(columnIndex);
                    }
                    for (int mIndex = 0; mIndex < noOfColumnTokens; mIndex++) {
                        Comparable mColumnLabel = mlabelArray[mIndex];
                        Number mcolumnValue = (Number) resultSet.getObject(mcolumnArray[mIndex]);
                        // The row key is the series label and the column key is the x value. A
                        // repeated x value overwrites the earlier value for the same series.
                        dataset.setValue(mcolumnValue, mColumnLabel, xColumnValue);
                    }
                }
            } finally {
                DBUtil.safeClose(resultSet, statement, connection);
            }
            String xLabel = bundle.getString((String) map.get("xlabel"));
            String yLabel = bundle.getString((String) map.get("ylabel"));
            CategoryAxis3D catAxis = new CategoryAxis3D(xLabel);
            NumberAxis3D valAxis = new NumberAxis3D(yLabel);
            // The stacked renderer piles the series' values on top of each other within each
            // category.
            StackedBarRenderer3D renderer = new StackedBarRenderer3D();
            renderer.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
            if ((Boolean) map.get("linkGenerator")) {
                renderer.setItemURLGenerator(new DefaultURLGenerator(map));
            }
            CategoryPlot plot = new CategoryPlot((CategoryDataset) dataset, catAxis, valAxis, renderer);
            plot.setOrientation(PlotOrientation.VERTICAL);
            theChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            ChartUtil.processStackedBarCharts(bundle, theChart, map);
        } else if (graphType.equalsIgnoreCase("lineshape")) {
            // lineshape expects a CategoryDataset from the model and sets no orientation, so the
            // CategoryPlot default applies.
            String xLabel = bundle.getString((String) map.get("xlabel"));
            String yLabel = bundle.getString((String) map.get("ylabel"));

            CategoryAxis3D catAxis = new CategoryAxis3D(xLabel);
            NumberAxis3D valAxis = new NumberAxis3D(yLabel);
            LineAndShapeRenderer renderer = new LineAndShapeRenderer();
            renderer.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
            if ((Boolean) map.get("linkGenerator")) {
                renderer.setItemURLGenerator(new DefaultURLGenerator(map));
            }
            CategoryPlot plot = new CategoryPlot((CategoryDataset) dset, catAxis, valAxis, renderer);
            theChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            ChartUtil.processLineshapeCharts(bundle, theChart, map);
        } else if (graphType.equalsIgnoreCase("timeseries")) {
            String xLabel = bundle.getString((String) map.get("xlabel"));
            String yLabel = bundle.getString((String) map.get("ylabel"));
            // timeseries expects a TimeSeriesCollection and uses a DateAxis, so the x values are
            // dates.
            DateAxis xAxis = new DateAxis(xLabel);
            NumberAxis yAxis = new NumberAxis(yLabel);

            // The two true arguments draw both the connecting lines and the point shapes.
            XYItemRenderer renderer = new XYLineAndShapeRenderer(true, true);
            renderer.setToolTipGenerator(new DefaultToolTipGenerator(bundle, map));
            if ((Boolean) map.get("linkGenerator")) {
                renderer.setURLGenerator(new DefaultURLGenerator(map));
            }
            XYPlot plot = new XYPlot((TimeSeriesCollection) dset, xAxis, yAxis, renderer);
            theChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            ChartUtil.processTimeSeriesChart(bundle, theChart, map, inputParameters);
        } else if (graphType.equalsIgnoreCase("monitoringtimeseriesgraph")) {
            String xLabel = bundle.getString((String) map.get("xlabel"));
            String yLabel = bundle.getString((String) map.get("ylabel"));
            // The factory is called with legend and tooltips on and URLs off. Only the URL
            // generator is attached to its default renderer afterwards; no DefaultToolTipGenerator
            // is set in this branch.
            theChart = ChartFactory.createTimeSeriesChart("", xLabel, yLabel, (TimeSeriesCollection) dset, true, true, false);
            XYPlot plot = theChart.getXYPlot();
            XYItemRenderer renderer = plot.getRenderer();
            if ((Boolean) map.get("linkGenerator")) {
                renderer.setURLGenerator(new DefaultURLGenerator(map));
            }
            ChartUtil.processTimeSeriesChart(bundle, theChart, map, inputParameters);
            // The date format is set after ChartUtil processing, so it is the last setting applied
            // to the axis. Ticks show only the hour, so 14:37 is labelled "14:00".
            DateAxis dt = (DateAxis) plot.getDomainAxis();
            dt.setDateFormatOverride(new SimpleDateFormat("HH:00"));
        }
        return theChart;
    }

    /**
     * Names the files from the map. chartId is graphOptID, "_", then graphName with spaces turned
     * into underscores; chartName adds "_Data". The PNG is chartName.png and the page is
     * chartName_home.html or chartName.html, so each call overwrites the files from the previous
     * call for that graph. Only the file name is returned.
     */
    public static String createHtmlFile(ResourceBundle rb, JFreeChart theChart, Map<String, Object> map, boolean isHomeGraph, Map<String, String> inputValues) throws Exception {
        String fileName = null;
        String chartDir = createChartDirectory();
        EmpUtil.emplog(2, "Started creating chart html file... ");
        
        // graphOptID must be present, because calling toString on a missing entry throws
        // NullPointerException.
        String graphOptId = map.get("graphOptID").toString();
        String gn = (String) map.get("graphName");
        gn = gn.replace(" ","_");
        String chartId = graphOptId + "_" + gn;
        String chartName = new String(chartId + "_Data");
        // Underscores are turned back into spaces so the later name comparisons can match names
        // with spaces. An underscore that was already in the name also becomes a space, so "a_b c"
        // ends up as "a b c".
        gn = gn.replace("_"," ");
        
        // The home branch uses these sizes without defaults, so both must be present for it; the
        // non-home branch fills in defaults.
        Long graphHeight = (Long) map.get("graphHeight");
        Long graphWidth = (Long) map.get("graphWidth");
        
        if (isHomeGraph) {
            fileName = new String(chartName + "_home.html");
            
            // The THEME parameter picks the directory of both stylesheets, and getUrl builds
            // absolute links to them on serverName.
            String selected_theme = CommonUtil.getSymParameter("THEME");
            File file = new File(chartDir + File.separator+ fileName);
            
            String serverUrl = (String) map.get("serverName");
            String cssUrl = getUrl(serverUrl,"/exchange/styles/"+selected_theme+"/style.css");
            String adscssUrl = getUrl(serverUrl,"/exchange/styles/adsf/"+selected_theme+"/Style.css");
            
            // Closing the PrintWriter in the finally block flushes the buffered text and closes
            // the file stream.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            PrintWriter pw = new PrintWriter(os);
            try {
            pw.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">");
            pw.println("\t<head>");
            pw.println("\t\t<title>" + chartName + "</title>");
            pw.println("\t\t<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
            pw.println("\t\t<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
            pw.println("<link href=\""+cssUrl+"\" rel=\"stylesheet\" type=\"text/css\">");
            pw.println("<link href=\""+adscssUrl+"\" rel=\"stylesheet\" type=\"text/css\">");
            pw.println("\t</head>");
            pw.print("\t<body>");
            pw.println("\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" >");
            pw.println("\t\t\t<tr>");
            pw.println("\t\t\t\t<td width=\"100%\">");

            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            file = new File(chartDir + File.separator + chartName + ".png");
            // Rendering fills info's entity collection, which writeImageMap reads. That is why the
            // PNG must be saved before the map is written.
            ChartUtilities.saveChartAsPNG(file, theChart, graphWidth.intValue(), graphHeight.intValue(), info);

            //Write html chart page
            StandardURLTagFragmentGenerator urlGenerator = null;
            // This flag is the same linkGenerator entry that decided in createChart whether the
            // plot got a URL generator.
            if ((Boolean) map.get("linkGenerator")) {
                urlGenerator = new StandardURLTagFragmentGenerator();
            }

            // The time parameter changes on every render, so the browser fetches the new PNG
            // instead of a cached copy. The relative src resolves to the charts directory that
            // also holds this page.
            String plainImageName = new String(chartName + ".png" +"?time="+ System.currentTimeMillis());
            // The map is named chartId, which matches the usemap="#chartId" reference on the img
            // tag.
            ImageMapUtilities.writeImageMap(pw, chartId, info, new StandardToolTipTagFragmentGenerator(), urlGenerator);
            pw.println("\t\t\t\t\t<img src=\"" + plainImageName + "\" width=\"" + graphWidth + "\" height=\"" +
                    graphHeight + "\" usemap=\"#" + chartId + "\" border=\"0\" HSPACE=\"0\" VSPACE=\"0\"/>");
            pw.println("\t\t\t\t</td>");
            pw.println("\t\t\t</tr>");
            pw.println("\t\t</table>");
            pw.println("<br>");

            Long graphOptionsId = (Long)map.get("graphOptID");
            Long reportDataProviderId = getReportDataProviderId(graphOptionsId);   
            
            // -1 means no provider row is linked to this graph option, so the page ends after the
            // chart image.
            if(reportDataProviderId != -1){

                JSONObject reportLinkData = getReportDataProvider(reportDataProviderId);
                // An optional provider column that holds JSON null keeps the "-" placeholder.
                String tableName = "-";
                String columnName = "-";
                String requiredColumn = "-";
                if (!reportLinkData.isNull("TABLE_NAME"))
                {
                    tableName = (String) reportLinkData.get("TABLE_NAME");
                }
                if (!reportLinkData.isNull("COLUMN_NAME"))
                {
                    columnName = (String) reportLinkData.get("COLUMN_NAME");
                }
                if (!reportLinkData.isNull("REQUIRED_COLUMN"))
                {
                    requiredColumn = (String) reportLinkData.get("REQUIRED_COLUMN");
                }
                String reportId = (String) reportLinkData.get("REPORT_ID");
                // REPORT_ID holds comma-separated values. getReportIdfromUVH resolves them to ids,
                // and the resulting list is split so there is one id per table row.
                reportId=getReportIdfromUVH(reportId);
                String[] reportIdArray = reportId.split(",");
                
                // Cutting the query at "LIMIT" removes the row limit, and "TOP 3 *" is widened to
                // four rows. Both matches are case-sensitive.
                String sqlString = (String) map.get("sqlString");
                if (sqlString.indexOf("LIMIT") != -1) {                    
                    sqlString = sqlString.substring(0,sqlString.indexOf("LIMIT"));
                }
                if (sqlString.indexOf("TOP 3 *") != -1) {                    
                    sqlString = sqlString.replaceAll("TOP 3 ","TOP 4 ");
                } 
                
                Connection connection = RelationalAPI.getInstance().getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = null;
                try {
                    pw.println("\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" >");
                    if (gn.equalsIgnoreCase("Mailbox Protocol Settings")) {
                        pw.println("<tr class=\"adsfntSize adsfntFamily blacktxtbold\"><th align=\"left\">Email Clients</th><th align=\"center\">Enabled</th><th align=\"center\">Disabled</th></tr>");                    
                    }
                    resultSet = statement.executeQuery(sqlString);
                    ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                    int numberOfColumns = resultSetMetaData.getColumnCount();
                    // i picks the report id for each row. It only moves forward when more than one
                    // id exists, so a single id serves every row. With several ids, there must be
                    // at least as many ids as rows.
                    int i = 0;
                    int count = reportIdArray.length; 
                    // The colour classes are used only for the graph name tested below, one per
                    // row, so that query must return at most five rows.
                    String[] colorArray = {"adsblueBox","adsredBox","adsyellowBox","adsgreenBox","adsorangeBox"};
                    int colorIndex = 0;
                    while (resultSet.next()) {
                        String xColumnValue = resultSet.getString(1);
                        // A fresh copy of the URL template is taken for each row, so placeholders
                        // replaced for one row do not carry over to the next.
                        String relativeUrl = (String)reportLinkData.get("URL");

                        if (tableName != "-" && columnName != "-" && requiredColumn != "-") {
                            // Finds the row in tableName whose columnName equals the first-column
                            // value and returns its requiredColumn as text, or "-1".
                            String xColumnValueId = getXColumnValueId(tableName,columnName,xColumnValue,requiredColumn);
                            // The values are inserted as literal text.
                            relativeUrl = relativeUrl.replace("%ID%", xColumnValueId);
                            relativeUrl = relativeUrl.replace("%VALUE%", xColumnValue);                                               
                        }

                        // The report ids are decimal numbers, so the special meaning of $ and \ in
                        // a replaceAll replacement does not come up.
                        relativeUrl = relativeUrl.replaceAll("%REPORT_ID%", reportIdArray[i]);

                        String url = getUrl(serverUrl,relativeUrl);
                        
                        // %INPUT_ELEMENT% takes the raw first-column value, except for one value,
                        // matched ignoring case, which maps to the fixed token "async".
                        if(url.indexOf("%INPUT_ELEMENT%") != -1)
                        {
                            if(resultSet.getString(1).equalsIgnoreCase("ActiveSync")){
                                url = url.replaceAll("%INPUT_ELEMENT%","async");
                            }else{
                                url = url.replace("%INPUT_ELEMENT%",resultSet.getString(1));
                            }                        
                        }
                        
                        pw.println("<tr height = \"20\">");
                        // Rows of this graph get a coloured marker cell and a " Mailboxes" suffix,
                        // and the value "Equip" gets a fixed label instead.
                        if(gn.equalsIgnoreCase("Mailboxes Recipient Type Details")){
                            String color = colorArray[colorIndex];
                            pw.println("<td class=\"adsfntSize adsfntFamily\" width=\"8\"><div class=\"adsflLeft adsClrBox "+color+" adsmargin3\" style=\"margin-top:5px;\"></div></td>");
                            colorIndex++;
                            if(resultSet.getString(1).equalsIgnoreCase("Equip")){
                                pw.println("<td class=\"adsfntSize adsfntFamily\" >Equipment Mailboxes</td>");
                            }else{
                                pw.println("<td class=\"adsfntSize adsfntFamily\" >"+escapeHtml(resultSet.getString(1))+" Mailboxes"+"</td>");
                            }
                        }else{
                            pw.println("<td class=\"adsfntSize adsfntFamily\" >"+escapeHtml(resultSet.getString(1))+"</td>");
                        }
                        // Columns 2 to n each become one linked count cell. getLong returns 0 for
                        // an SQL NULL.
                        for (int j = 2; j <= numberOfColumns; j++) {
                            // Working on a copy keeps the %COLUMN_NAME% placeholder in url, so
                            // each column replaces it with its own column name.
                            String modifiedUrl = url;
                            if(url.indexOf("%COLUMN_NAME%")!= -1)
                            {
                                modifiedUrl = modifiedUrl.replaceAll("%COLUMN_NAME%", resultSetMetaData.getColumnName(j));
                            }
                            pw.print("<td style=\"cursor : pointer; \" align=\"center\" class=\"adsfntSize adsfntFamily\" >" + "<a class=\"adsthemeColor\" target=\"_parent\" href=\"" +  escapeHtml(modifiedUrl) + "\">" +resultSet.getLong(j)+"</a></td>");
                        }
                        pw.println("</tr>");
                        // The separator spans three columns, the same width as the three-column
                        // header written for the protocol-settings graph.
                        pw.println("<tr><td colspan=3><div style=\"border-top:1px dotted #333333;overflow:hidden;height:1px;\"></div></td></tr>");
                        if (count != 1) {
                            i++;
                        }
                    }
                    pw.println("</table>");
                }
                finally {
                    DBUtil.safeClose(resultSet, statement, connection);
                }
            }
            pw.println("\t</body>");
            pw.println("\t<head>");
            pw.println("\t\t<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
            pw.println("\t\t<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
            pw.println("\t</head>");
            pw.println("</html>");
            } finally {
                pw.close();
            }
        } else {
            // The non-home page is used inside a parent page that has a loading placeholder.
            fileName = new String(chartName + ".html");
            File file = new File(chartDir + File.separator + fileName);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            PrintWriter pw = new PrintWriter(os);
            try {
            pw.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">");
            pw.println("<head>");
            pw.println("<title>" + chartName + "</title>");
            pw.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
            pw.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
            pw.println("<script>");
            // The script runs from the parent page's side. When cvId is not the text 'null', it
            // marks the graph as present, hides the dash_graph_ placeholder and sets the
            // showGraph_ frame to 478 by 265.
            pw.println("function hideLoadingDiv(cvId,graphId)");
            pw.println("{");
            pw.println("\tif(cvId != 'null')");
            pw.println("\t\t{");
            pw.println("\t\tparent.document.getElementById('graphPresent_'+graphId).value = \"true\";");
            pw.println("\t\tparent.document.getElementById('dash_graph_'+graphId).style.display = \"none\";");
            pw.println("\t\tparent.document.getElementById('showGraph_'+graphId).height = \"265px\";");
            pw.println("\t\tparent.document.getElementById('showGraph_'+graphId).width = \"478px\";");
            pw.println("\t}");
            pw.println("}");
            pw.println("</script>");
            pw.println("</head>");
            pw.print("<body onload=\"javascript:hideLoadingDiv('");
            // A missing cvID prints as "null", which the script's check above treats as the case
            // with nothing to do in the parent.
            pw.print((Long) map.get("cvID"));
            pw.print("','");
            pw.print((Long) map.get("graphOptID"));
            pw.println("')\">");
            pw.println("<table border=0 cellspacing=\"0\" cellpadding=\"0\" align=\"center\" >");
            pw.println("\t<tr>");
            pw.println("\t<td align=\"center\">");

            pw.println("\t<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\" align=\"center\"  style=\"border-left:1px solid #c2c2c2;\">");
            pw.println("\t\t<tr>");
            pw.println("\t\t<td style=\"background:transparent url(/exchange/images/graph_top_bg.gif) repeat-x; font-weight: bold; font-size: 11px; font-family: Verdana, Arial, Helvetica, sans-serif; color: #000000 \" >&nbsp;");
            // graphTitle is a bundle key; a key missing from the bundle throws
            // MissingResourceException.
            pw.print(rb.getString((String) map.get("graphTitle")));
            pw.println("</td>");
            pw.println("\t\t<td align=\"right\" style=\"background: url('/exchange/images/graph_top_right_bg.gif') no-repeat;height:24px;width:5px;\" width=\"5\" height=\"24\"></td>");
            pw.println("\t\t</tr>");
            pw.println("\t</table>");
            pw.println("\t</td>");
            pw.println("\t</tr>");
            pw.println("\t<tr>");
            pw.println("\t<td align=\"center\">");

            pw.println("\t<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\">");
            pw.println("\t\t<tr>\n");
            pw.println("\t\t<td style=\"border:1px solid #c2c2c2; border-top:none;padding:3px;\" align=\"center\">");
            pw.println("\t\t<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\" style=\"padding-bottom:5px;\">");
            pw.println("\t\t\t<tr>");
            pw.println("\t\t\t<td width=\"100%\">");
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            // Defaults apply only when the map has no size. The img tag below declares the same
            // size.
            if(graphHeight == null)
                graphHeight = (long)225;
            if(graphWidth == null)
                graphWidth = (long)450;
            file = new File(chartDir + File.separator + chartName + ".png");
            ChartUtilities.saveChartAsPNG(file, theChart, graphWidth.intValue(), graphHeight.intValue(), info);

            //Write html chart page
            StandardURLTagFragmentGenerator url = null;
            if ((Boolean) map.get("linkGenerator")) {
                url = new StandardURLTagFragmentGenerator();
            }

            // The src is absolute here, unlike the relative src on the home page. The time
            // parameter again forces a fresh fetch.
            String plainImageName = new String("/exchange/charts/" + chartName + ".png"+"?time="+ System.currentTimeMillis());
            ImageMapUtilities.writeImageMap(pw, chartId, info, new StandardToolTipTagFragmentGenerator(), url);
            pw.println("<img src=\"" + plainImageName + "\" width=\"" + graphWidth + "\" height=\"" + graphHeight + "\" usemap=\"#" + chartId + "\" border=\"0\" HSPACE=\"10\" VSPACE=\"0\"/>");
            pw.println("\t\t\t</td>");
            pw.println("\t\t\t</tr>");
            pw.println("\t\t</table>");
            pw.println("\t\t</td>");
            pw.println("\t\t</tr>");
            pw.println("\t</table>");

            pw.println("\t</td>");
            pw.println("\t</tr>");
            pw.println("</table>");

            pw.println("</body>");
            pw.println("<head>");
            pw.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
            pw.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
            pw.println("</head>");
            pw.println("</html>");
            } finally {
                pw.close();
            }
        }
        return fileName;
    }

    /**
     * Builds the path from the server.dir system property plus webapps/erp/charts. If the property
     * is unset, the path starts with "null". mkdir creates only the last directory and its result
     * is only logged, and the path is returned either way.
     */
    public static String createChartDirectory() {
        String serverDir = System.getProperty("server.dir");
        String chartDir = new String(serverDir + File.separator +"webapps"+File.separator+"erp"+
                File.separator+"charts");
        File chartDirectory = new File(chartDir);
        if (!chartDirectory.exists()) {
            EmpUtil.emplog(2, "Chart Directory is not present... hence creating the directory... ");
            boolean result = chartDirectory.mkdir();
            EmpUtil.emplog(2, "Chart Directory created : " + result);
        }
        return chartDir;
    }
    
    /**
     * Looks up two tables in turn: HomeGraphs by graph option, then ReportsDataProvider by home
     * graph. If several rows match, the last one read wins. The result is -1 when either lookup
     * finds nothing or an exception is caught.
     */
    public static Long getReportDataProviderId(Long graphOptId)
    {
        Long homeGraphId = -1L;
        Long reportDataProviderId = -1L;
        try {                           
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria = new Criteria(Column.getColumn("HomeGraphs","GRAPH_OPT_ID"),graphOptId,QueryConstants.EQUAL);
        DataObject homeGraphDO = persistence.get("HomeGraphs", criteria);
        Iterator<Row> homeGraphRows = homeGraphDO.getRows("HomeGraphs");

        while(homeGraphRows.hasNext())
        {
            Row homeGraphRow=homeGraphRows.next();
            homeGraphId = (Long)homeGraphRow.get("HOME_GRAPHS_ID");
        }
        
        // -1L is a primitive, so homeGraphId is unboxed and the two values are compared as
        // numbers, not as object references.
        if(homeGraphId != -1L)
        {
            criteria = new Criteria(Column.getColumn("ReportsDataProvider","HOME_GRAPHS_ID"),homeGraphId,QueryConstants.EQUAL);
            DataObject reportDataProviderDO = persistence.get("ReportsDataProvider", criteria);
            Iterator<Row> reportDataProviderRows = reportDataProviderDO.getRows("ReportsDataProvider");

            while(reportDataProviderRows.hasNext())
            {
                Row reportDataProviderRow = reportDataProviderRows.next();
                reportDataProviderId = (Long)reportDataProviderRow.get("UNIQUE_ID");                
            }
        }                        
        }catch(Exception e) {
        e.printStackTrace();
        }
        return reportDataProviderId;
    }
    
    /**
     * Copies the first matching provider row into JSON. Optional columns are stored as
     * JSONObject.NULL so callers can test them with isNull. With no row, or after a caught
     * exception, the object is empty, and the caller's later get of REPORT_ID throws
     * JSONException.
     */
    public static JSONObject getReportDataProvider(Long reportDataProviderId)
    {
        JSONObject json = new JSONObject();
        try {                           
        Persistence persistence = CommonUtil.getPersistence();
                            
        Criteria criteria = new Criteria(Column.getColumn("ReportsDataProvider","UNIQUE_ID"),reportDataProviderId,QueryConstants.EQUAL);
        DataObject reportDataProviderDO = persistence.get("ReportsDataProvider", criteria);
        Iterator<Row> reportDataProviderRows = reportDataProviderDO.getRows("ReportsDataProvider");

        if(reportDataProviderRows.hasNext())
        {
            Row reportDataProviderRow = reportDataProviderRows.next();
            if((String)reportDataProviderRow.get("TABLE_NAME")!=null)
            {                
                json.put("TABLE_NAME", (String)reportDataProviderRow.get("TABLE_NAME"));            
            }
            else
            {
                json.put("TABLE_NAME", JSONObject.NULL);
            }
            if((String)reportDataProviderRow.get("COLUMN_NAME")!=null)
            {
                json.put("COLUMN_NAME", (String)reportDataProviderRow.get("COLUMN_NAME"));            
            }
            else
            {
                json.put("COLUMN_NAME", JSONObject.NULL);
            }
            if((String)reportDataProviderRow.get("REQUIRED_COLUMN")!=null)
            {
                json.put("REQUIRED_COLUMN", (String)reportDataProviderRow.get("REQUIRED_COLUMN"));            
            }
            else
            {
                json.put("REQUIRED_COLUMN", JSONObject.NULL);
            }            
            json.put("URL", (String)reportDataProviderRow.get("URL"));  
            json.put("REPORT_ID",(String)reportDataProviderRow.get("REPORT_ID"));
        }                        
        }catch(Exception e) {
        e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Returns requiredColumn of the first row in tableName whose columnName equals value, as
     * decimal text, or "-1" when no row matches or an exception is caught. requiredColumn must
     * hold a Long.
     */
    public static String getXColumnValueId(String tableName, String columnName,String value, String requiredColumn)
    {
        Long id = -1L;
        try {                           
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),value,QueryConstants.EQUAL);
        DataObject dataObject = persistence.get(tableName, criteria);
        Iterator<Row> iterator = dataObject.getRows(tableName);

        if(iterator.hasNext()) 
        {
            Row row = iterator.next();
            id = (Long)row.get(requiredColumn);
        }
        }catch(Exception e) {
        e.printStackTrace();
        }
        return Long.toString(id);
    }
    
    public static String getUrl(String hostName, String relativeUrl) throws Exception {
        String url = null;

        String currentSecurityLevel = CommonUtil.getSymParameter("ENABLE_HTTPS");
        Integer portNumber = new Integer(CommonUtil.getSymParameter("PORT_NUMBER"));
        if (currentSecurityLevel.equalsIgnoreCase("true")) {
            portNumber = new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER"));
            currentSecurityLevel = "https";
        } else {
            currentSecurityLevel = "http";
        }
        url = currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + relativeUrl;

        return url;
    }        
        
    /**
     * Escapes the five characters that matter in element text and quoted attributes, so it serves
     * both. "a&b" becomes "a&amp;b". A null value yields "null".
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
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

    /**
     * Resolves each comma-separated token in Reports through CommonUtil.getUVHValues and joins the
     * ids with commas, in token order. If a lookup throws, the ids found before it are returned,
     * or null if the first lookup failed.
     */
    public static String getReportIdfromUVH(String reportId)
    {        
        String uvHs=null;        
        String tableName="Reports";        
        String[] uvhStrings = reportId.split(",");
        try{
        for(int i=0;i<uvhStrings.length;i++){
        Long id=CommonUtil.getUVHValues(tableName,uvhStrings[i]);
        uvHs = (uvHs == null) ? ""+id : uvHs+"," +id;        
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        return uvHs;
    }
}
