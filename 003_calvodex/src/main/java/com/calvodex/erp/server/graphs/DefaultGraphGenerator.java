/*
 * Builds a JFreeChart from a graph description map, saves it as a PNG under the server's charts
 * directory, and writes an HTML page that embeds the image with a tooltip image map. generateGraph
 * is the entry point: it gets a dataset from the ReportChartUtil chart model, then hands it to
 * createChart and passes the resulting chart to createHtmlFile. createChart chooses the chart kind
 * from the "graphType" key; "pie3dSummary" and "stackedverticalbar3d" instead run the SQL in
 * "sqlString" themselves. createHtmlFile writes both files into the directory returned by
 * createChartDirectory. The result is a path starting with "charts/", or null when no chart was
 * built.
 */
package com.calvodex.erp.server.graphs;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.graphs.model.ChartModel;
import com.calvodex.erp.server.graphs.util.ChartUtil;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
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
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.TimeSeriesCollection;

public class DefaultGraphGenerator
{
	/**
	 * This method is used to generate the actual graph image and gives the
	 * corresponding HTML file where the image is embedded.
	 */
	public static String generateGraph(ResourceBundle resourceBundle, Map<String, Object> graphMap, boolean isHomeGraph, Map<String, String> inputValues) throws Exception
	{
		String htmlFilePath = null;

		ChartModel chartModel = null;
		Dataset dataset = null;

		String graphType = (String)graphMap.get("graphType");

		// These two types build their own datasets inside createChart from "sqlString", so dataset
		// stays null for them.
		if (!graphType.equalsIgnoreCase("pie3dSummary") && !graphType.equalsIgnoreCase("stackedverticalbar3d"))
		{
			chartModel = ReportChartUtil.getInstance().getReportGraphChartModel(graphMap);
			dataset = chartModel.produceDataset(resourceBundle);
		}

		// createChart returns null for an unrecognised graphType or a label/column count mismatch;
		// then no files are written and null is returned.
		JFreeChart chart = createChart(resourceBundle, dataset, graphMap, inputValues);

		String htmlFileName = (chart == null) ? null : createHtmlFile(resourceBundle, chart, graphMap, isHomeGraph, inputValues);

		if (htmlFileName != null)
		{
			// "charts/" matches the last directory name built by createChartDirectory under
			// webapps/erp, so the path is relative to the web application.
			htmlFilePath = new String("charts/" + htmlFileName);
		}

		return htmlFilePath;
	}

	/**
	 * This method is used to create the jFree chart object based on the input
	 * parameters.
	 */
	public static JFreeChart createChart(ResourceBundle resourceBundle, Dataset dataset, Map<String, Object> graphMap, Map<String, String> inputValues) throws Exception
	{
		// Stays null, and is returned as null, when graphType matches none of the branches below.
		JFreeChart chart = null;

		String graphType = (String)graphMap.get("graphType");

		// Here dataset must be a DefaultPieDataset from the chart model; any other Dataset makes
		// the cast throw ClassCastException.
		if (graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("pie3d"))
		{
			chart = ChartFactory.createPieChart3D("", (DefaultPieDataset)dataset, true, true, true);

			ChartUtil.processPieCharts(resourceBundle, chart, graphMap);

			PiePlot3D piePlot3D = (PiePlot3D)chart.getPlot();

			piePlot3D.setToolTipGenerator(new DefaultToolTipGenerator(resourceBundle, graphMap));
			// "linkGenerator" is unboxed, so every branch that reads it needs it present as a
			// Boolean or a NullPointerException follows.
			if ((Boolean)graphMap.get("linkGenerator"))
			{
				piePlot3D.setURLGenerator(new DefaultURLGenerator(graphMap));
			}
		}
		else if (graphType.equalsIgnoreCase("pie3dSummary"))
		{
			DefaultPieDataset defaultPieDataset = new DefaultPieDataset();

			// The query is expected to return a single row whose columns each become one pie
			// slice.
			String sqlString = (String)graphMap.get("sqlString");

			Connection connection = RelationalAPI.getInstance().getConnection();
			Statement statement = connection.createStatement();

			try
			{
				ResultSet resultSet = statement.executeQuery(sqlString);

				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

				int columnCount = resultSetMetaData.getColumnCount();

				String xlabels = (String)graphMap.get("xlabel");

				StringTokenizer xlabelTokens = new StringTokenizer(xlabels, ",");

				int noOfTokens = xlabelTokens.countTokens();

				// Each comma-separated key in "xlabel" labels one result column in order, e.g.
				// "a,b,c" needs exactly three columns; on a mismatch the method logs and returns
				// null, and the finally block still closes the statement and connection.
				if (noOfTokens != columnCount)
				{
					EmpUtil.emplog(2, "X-COLUMN and X-LABELS count does not match.");

					return null;
				}

				String columName;
				Number columnValue;

				// Only the first row is read. An empty result leaves the dataset empty, but a
				// chart is still created below.
				if (resultSet.next())
				{
					for (int i = 1; i <= columnCount; i++)
					{
						// Tokens are resource bundle keys; a missing key throws
						// MissingResourceException.
						columName = resourceBundle.getString(xlabelTokens.nextToken());

						EmpUtil.emplog(1, "columnName : " + columName);
						// Each column value must be numeric, or the cast to Number fails.
						columnValue = (Number)resultSet.getObject(i);

						EmpUtil.emplog(1, "columnValue : " + columnValue);
						defaultPieDataset.setValue(columName, columnValue);
					}
				}
				else
				{
					EmpUtil.emplog(2, "No Data Available For Creating The Pie Chart Dataset");
				}
			}
			finally
			{
				try
				{
					if (statement != null)
					{
						statement.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (Exception se)
				{
					se.printStackTrace();
				}
			}

			chart = ChartFactory.createPieChart3D("", defaultPieDataset, true, true, true);

			ChartUtil.processPieCharts(resourceBundle, chart, graphMap);

			PiePlot3D piePlot3D = (PiePlot3D)chart.getPlot();

			// Unlike the plain pie branch, no URL generator is set here, so summary pie slices
			// carry tooltips only.
			piePlot3D.setToolTipGenerator(new DefaultToolTipGenerator(resourceBundle, graphMap));
		}
		else if (graphType.equalsIgnoreCase("horizontalbar") || graphType.equalsIgnoreCase("horizontalbar3d") || graphType.equalsIgnoreCase("verticalbar") || graphType.equalsIgnoreCase("verticalbar3d")
				|| graphType.equalsIgnoreCase("stackedhorizontalbar") || graphType.equalsIgnoreCase("stackedverticalbar") || graphType.equalsIgnoreCase("stackedhorizontalbar3d")
				|| graphType.equalsIgnoreCase("line"))
		{
			// All eight type names in this branch get the same BarRenderer3D and vertical plot
			// here, before ChartUtil.processBarCharts is called with the same graphMap.
			String xLabel = resourceBundle.getString((String)graphMap.get("xlabel"));
			String ylabel = resourceBundle.getString((String)graphMap.get("ylabel"));

			CategoryAxis3D categoryAxis = new CategoryAxis3D(xLabel);
			NumberAxis3D valueAxis = new NumberAxis3D(ylabel);

			BarRenderer3D renderer = new BarRenderer3D();

			renderer.setToolTipGenerator(new DefaultToolTipGenerator(resourceBundle, graphMap));
			if ((Boolean)graphMap.get("linkGenerator"))
			{
				renderer.setItemURLGenerator(new DefaultURLGenerator(graphMap));
			}

			// dataset must be a CategoryDataset produced by the chart model for these types.
			CategoryPlot plot = new CategoryPlot((CategoryDataset)dataset, categoryAxis, valueAxis, renderer);

			plot.setOrientation(PlotOrientation.VERTICAL);

			chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);

			ChartUtil.processBarCharts(resourceBundle, chart, graphMap);
		}
		else if (graphType.equalsIgnoreCase("stackedverticalbar3d"))
		{
			DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();

			String sqlString = (String)graphMap.get("sqlString");

			Connection connection = RelationalAPI.getInstance().getConnection();
			Statement statement = connection.createStatement();

			try
			{
				ResultSet resultSet = statement.executeQuery(sqlString);

				// "xcolumn" names the column whose value becomes the category. "mcolumn" and
				// "mlabel" are parallel comma lists: the i-th measure column is plotted as the
				// series titled by the i-th label key.
				String xcolumn = (String)graphMap.get("xcolumn");

				String mcolumns = (String)graphMap.get("mcolumn");

				StringTokenizer mcolumnTokens = new StringTokenizer(mcolumns, ",");

				int noOfColumnTokens = mcolumnTokens.countTokens();

				String mlabels = (String)graphMap.get("mlabel");

				StringTokenizer mlabelTokens = new StringTokenizer(mlabels, ",");

				int noOfLabelTokens = mlabelTokens.countTokens();

				// For example, "sales,cost" needs exactly two label keys. On a mismatch the method
				// returns null, and the finally block still closes the statement and connection.
				if (noOfColumnTokens != noOfLabelTokens)
				{
					EmpUtil.emplog(2, "M-COLUMN and M-LABELS count does not match.");

					return null;
				}

				String[] mcolumnArray = new String[noOfColumnTokens];

				int i = 0;

				while (mcolumnTokens.hasMoreTokens())
				{
					mcolumnArray[i] = mcolumnTokens.nextToken();
					i++;
				}

				String[] mlabelArray = new String[noOfLabelTokens];

				i = 0;

				while (mlabelTokens.hasMoreTokens())
				{
					mlabelArray[i] = resourceBundle.getString(mlabelTokens.nextToken());
					i++;
				}

				Comparable xColumnValue;
				Comparable mColumnLabel;
				Number mcolumnValue;

				// Each row supplies one category and one value per measure.
				// DefaultCategoryDataset.setValue replaces an existing value for the same series
				// and category, so when two rows share an x value the later row wins.
				while (resultSet.next())
				{
					// The x column value must be Comparable and each measure column value a
					// Number, or the casts fail.
					xColumnValue = (Comparable)resultSet.getObject(xcolumn);

					for (int index = 0; index < noOfColumnTokens; index++)
					{
						mColumnLabel = mlabelArray[index];

						mcolumnValue = (Number)resultSet.getObject(mcolumnArray[index]);

						defaultCategoryDataset.setValue(mcolumnValue, mColumnLabel, xColumnValue);
					}
				}
			}
			finally
			{
				try
				{
					if (statement != null)
					{
						statement.close();
					}

					if (connection != null)
					{
						connection.close();
					}
				}
				catch (Exception se)
				{
					se.printStackTrace();
				}
			}

			String xLabel = resourceBundle.getString((String)graphMap.get("xlabel"));
			String ylabel = resourceBundle.getString((String)graphMap.get("ylabel"));

			CategoryAxis3D categoryAxis = new CategoryAxis3D(xLabel);
			NumberAxis3D valueAxis = new NumberAxis3D(ylabel);

			// StackedBarRenderer3D stacks the measure series on top of each other within each
			// category.
			StackedBarRenderer3D renderer = new StackedBarRenderer3D();

			renderer.setToolTipGenerator(new DefaultToolTipGenerator(resourceBundle, graphMap));
			if ((Boolean)graphMap.get("linkGenerator"))
			{
				renderer.setItemURLGenerator(new DefaultURLGenerator(graphMap));
			}

			CategoryPlot plot = new CategoryPlot(defaultCategoryDataset, categoryAxis, valueAxis, renderer);

			plot.setOrientation(PlotOrientation.VERTICAL);

			chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);

			ChartUtil.processStackedBarCharts(resourceBundle, chart, graphMap);
		}
		else if (graphType.equalsIgnoreCase("timeseries"))
		{
			String xLabel = resourceBundle.getString((String)graphMap.get("xlabel"));
			String ylabel = resourceBundle.getString((String)graphMap.get("ylabel"));

			// DateAxis reads x values as times; dataset must be a TimeSeriesCollection from the
			// chart model.
			DateAxis domainAxis = new DateAxis(xLabel);

			NumberAxis axis = new NumberAxis(ylabel);

			// Both lines and point shapes are drawn.
			XYItemRenderer renderer = new XYLineAndShapeRenderer(true, true);

			renderer.setToolTipGenerator(new DefaultToolTipGenerator(resourceBundle, graphMap));
			if ((Boolean)graphMap.get("linkGenerator"))
			{
				renderer.setURLGenerator(new DefaultURLGenerator(graphMap));
			}

			XYPlot plot = new XYPlot((TimeSeriesCollection)dataset, domainAxis, axis, renderer);

			chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);

			// inputValues is used only by this branch of the file.
			ChartUtil.processTimeSeriesChart(resourceBundle, chart, graphMap, inputValues);
		}

		return chart;
	}

	/**
	 * This method is used to create the corresponding html file where the graph
	 * image is embedded along with other options.
	 */
	public static String createHtmlFile(ResourceBundle resourceBundle, JFreeChart chart, Map<String, Object> graphMap, boolean isHomeGraph, Map<String, String> inputValues) throws Exception
	{
		String htmlFileName = null;

		String chartDirectory = createChartDirectory();

		EmpUtil.emplog(2, "Started creating chart html file... ");

		// "graphOptID" must be present or toString throws. With 12 and graph name "Leave Summary",
		// chartId is "12_Leave_Summary" (the image map name). The files are
		// "12_Leave_Summary_Data.png" and "12_Leave_Summary_Data.html", or "..._Data_home.html"
		// for the home variant.
		String graphOptId = graphMap.get("graphOptID").toString();

		String graphName = (String)graphMap.get("graphName");

		graphName = graphName.replace(" ", "_");

		// Names depend only on the map, so each call for the same graph overwrites the same PNG
		// and HTML files.
		String chartId = graphOptId + "_" + graphName;
		String chartName = new String(chartId + "_Data");

		// The home branch uses these without null defaults, so both keys must be set for home
		// graphs; only the other branch falls back to 450 by 225.
		Long graphHeight = (Long)graphMap.get("graphHeight");
		Long graphWidth = (Long)graphMap.get("graphWidth");

		// The home variant writes only the image and its map: no title bar, no onload script and
		// no link fragments.
		if (isHomeGraph)
		{
			htmlFileName = new String(chartName + "_home.html");
			File htmlFile = new File(chartDirectory + File.separator + htmlFileName);
			OutputStream outStream = new BufferedOutputStream(new FileOutputStream(htmlFile));
			PrintWriter writer = new PrintWriter(outStream);
			try
			{

			writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">");
			writer.println("	<head>");
			writer.println("		<title>" + chartName + "</title>");
			writer.println("		<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
			writer.println("		<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
			writer.println("	</head>");

			writer.print("	<body>");
			writer.println("		<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" >");
			writer.println("			<tr>");
			writer.println("				<td width=\"100%\">");

			// info collects the drawn chart entities while the PNG is rendered; writeImageMap
			// needs it, so the image must be saved first.
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());

			File imageFile = new File(chartDirectory + File.separator + chartName + ".png");
			ChartUtilities.saveChartAsPNG(imageFile, chart, graphWidth.intValue(), graphHeight.intValue(), info);

			// No URL fragment generator is supplied for home graphs.
			StandardURLTagFragmentGenerator urlGenerator = null;

			// The timestamp query makes each image URL different, so browsers fetch the newly
			// overwritten PNG instead of a cached copy.
			String imageURL = new String(chartName + ".png?time=" + System.currentTimeMillis());

			ImageMapUtilities.writeImageMap(writer, chartId, info, new StandardToolTipTagFragmentGenerator(), urlGenerator);

			writer.println("					<img src=\"" + imageURL + "\" width=\"" + graphWidth + "\" height=\"" + graphHeight + "\" usemap=\"#" + chartId
					+ "\" border=\"0\" HSPACE=\"0\" VSPACE=\"0\"/>");

			writer.println("				</td>");
			writer.println("			</tr>");
			writer.println("		</table>");
			writer.println("	</body>");
			writer.println("	<head>");
			writer.println("		<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
			writer.println("		<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
			writer.println("	</head>");
			writer.println("</html>");

			}
			finally
			{
				// Closing the PrintWriter flushes the buffered stream and closes the HTML file,
				// also when writing throws.
				writer.close();
			}
		}
		else
		{
			htmlFileName = new String(chartName + ".html");
			File htmlFile = new File(chartDirectory + File.separator + htmlFileName);
			OutputStream outStream = new BufferedOutputStream(new FileOutputStream(htmlFile));

			PrintWriter writer = new PrintWriter(outStream);
			try
			{

			writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">");
			writer.println("<head>");
			writer.println("<title>" + chartName + "</title>");
			writer.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
			writer.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
			writer.println("<script>");
			// The page is meant to load inside a frame whose parent holds elements
			// graphPresent_<id>, dash_graph_<id> and showGraph_<id>. When a cvID was given, it
			// marks the graph present, hides the loading element and sizes the frame to 478 by
			// 265.
			writer.println("function hideLoadingDiv(cvId,graphId)");
			writer.println("{");
			writer.println("	if(cvId != 'null')");
			writer.println("		{");
			writer.println("		parent.document.getElementById('graphPresent_'+graphId).value = \"true\";");
			writer.println("		parent.document.getElementById('dash_graph_'+graphId).style.display = \"none\";");
			writer.println("		parent.document.getElementById('showGraph_'+graphId).height = \"265px\";");
			writer.println("		parent.document.getElementById('showGraph_'+graphId).width = \"478px\";");
			writer.println("	}");
			writer.println("}");
			writer.println("</script>");
			writer.println("</head>");

			writer.print("<body onload=\"javascript:hideLoadingDiv('");
			// A missing "cvID" prints as the text null, which the script's 'null' comparison
			// treats as absent, so the parent page is left unchanged.
			writer.print((Long)graphMap.get("cvID"));
			writer.print("','");
			writer.print((Long)graphMap.get("graphOptID"));
			writer.println("')\">");
			writer.println("<table border=0 cellspacing=\"0\" cellpadding=\"0\" align=\"center\" >");
			writer.println("	<tr>");
			writer.println("	<td align=\"center\">");
			writer.println("	<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\" align=\"center\"  style=\"border-left:1px solid #c2c2c2;\">");
			writer.println("		<tr>");
			writer.println(
					"		<td style=\"background:transparent url(../images/graph_top_bg.gif) repeat-x; font-weight: bold; font-size: 11px; font-family: Verdana, Arial, Helvetica, sans-serif; color: #000000 \" >&nbsp;");
			// "graphTitle" is a resource bundle key, not display text.
			writer.print(resourceBundle.getString((String)graphMap.get("graphTitle")));
			writer.println("</td>");
			writer.println(
					"		<td align=\"right\" style=\"background: url('../images/graph_top_right_bg.gif') no-repeat;height:24px;width:5px;\" width=\"5\" height=\"24\"></td>");
			writer.println("		</tr>");
			writer.println("	</table>");
			writer.println("	</td>");
			writer.println("	</tr>");
			writer.println("	<tr>");
			writer.println("	<td align=\"center\">");
			writer.println("	<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\">");
			writer.println("		<tr>\n");
			writer.println("		<td style=\"border:1px solid #c2c2c2; border-top:none;padding:3px;\" align=\"center\">");
			writer.println("		<table width=\"100%\" border=0 cellspacing=\"0\" cellpadding=\"0\" style=\"padding-bottom:5px;\">");
			writer.println("			<tr>");
			writer.println("			<td width=\"100%\">");

			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());

			// The defaults apply to the saved PNG, and the img tag below declares the same
			// size.
			if (graphHeight == null)
			{
				graphHeight = 225L;
			}

			if (graphWidth == null)
			{
				graphWidth = 450L;
			}

			File imageFile = new File(chartDirectory + File.separator + chartName + ".png");
			ChartUtilities.saveChartAsPNG(imageFile, chart, graphWidth.intValue(), graphHeight.intValue(), info);

			StandardURLTagFragmentGenerator urlGenerator = null;
			// Links appear in the image map only when "linkGenerator" is true, matching the URL
			// generators set in createChart.
			if ((Boolean)graphMap.get("linkGenerator"))
			{
				urlGenerator = new StandardURLTagFragmentGenerator();
			}

			String imageURL = new String(chartName + ".png?time=" + System.currentTimeMillis());

			ImageMapUtilities.writeImageMap(writer, chartId, info, new StandardToolTipTagFragmentGenerator(), urlGenerator);
			writer.println("<img src=\"" + imageURL + "\" width=\"" + graphWidth + "\" height=\"" + graphHeight + "\" usemap=\"#" + chartId + "\" border=\"0\" HSPACE=\"10\" VSPACE=\"0\"/>");

			writer.println("			</td>");
			writer.println("			</tr>");
			writer.println("		</table>");
			writer.println("		</td>");
			writer.println("		</tr>");
			writer.println("	</table>");
			writer.println("	</td>");
			writer.println("	</tr>");
			writer.println("</table>");
			writer.println("</body>");
			writer.println("<head>");
			writer.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
			writer.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
			writer.println("</head>");
			writer.println("</html>");

			}
			finally
			{
				writer.close();
			}
		}

		return htmlFileName;
	}

	/**
	 * This method is used to create the directory for storing the generated
	 * charts.
	 */
	public static String createChartDirectory()
	{
		// If "server.dir" is unset, string concatenation makes the path begin with "null".
		String serverDir = System.getProperty("server.dir");
		String chartDirectory = new String(serverDir + File.separator + "webapps" + File.separator + "erp" + File.separator + "charts");
		File chartDir = new File(chartDirectory);
		if (!chartDir.exists())
		{
			EmpUtil.emplog(2, "Chart Directory is not present... hence creating the directory... ");
			// mkdir creates only the last directory, so webapps/erp must already exist. Failure is
			// only logged, and the path is returned anyway.
			boolean isCreated = chartDir.mkdir();
			EmpUtil.emplog(2, "Chart Directory created : " + isCreated);
		}
		return chartDirectory;
	}
}
