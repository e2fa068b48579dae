/*
 * Restyles JFreeChart charts that have already been built, changing each chart in place: white
 * background, fixed series or section colours, axis label rotation and margins, and legend fonts.
 * Each static method casts the chart's plot, and usually its renderer, to the type that chart kind
 * must carry, so passing the wrong kind of chart throws ClassCastException. Every method reads the
 * localized no-data message from the ResourceBundle. Some methods also read options from graphMap
 * ("graphName", "legendorientation", "xlabel", "granularity"). The methods share no state and can
 * be called in any order.
 */
package com.calvodex.erp.server.graphs.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.RectangleEdge;

/**
 * Holds no fields; each method changes only the chart passed to it.
 */
public class ChartUtil {
	
	
	
/**
 * Needs chart.getPlot() to be a PiePlot3D. Sections 0 to 9 get fixed fill and outline colours;
 * sections past index 9 keep JFreeChart's default paints.
 */
public static void processPieCharts(ResourceBundle resourceBundle , JFreeChart chart , Map<String,Object> graphMap){
		
	chart.setBackgroundPaint(new Color(255, 255, 255));
	
	PiePlot3D plot = (PiePlot3D) chart.getPlot();
	
	plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
	plot.setStartAngle(315D);
	plot.setInteriorGap(0.20000000000000001D);
	plot.setOutlinePaint(null);
	plot.setOutlineStroke(null);
	// Zero shadow offsets switch off the drop shadow under the pie.
	plot.setShadowXOffset(0D);
	plot.setShadowYOffset(0D);
	// The 3D depth is 10% of the plot height, giving a thin disc.
	plot.setDepthFactor(0.10000000000000001D);
	// With no label generator the slices carry no labels, so section names show only in the
	// legend, if the chart has one.
	plot.setLabelGenerator(null);
	
	
	plot.setSectionPaint(0, new Color(108, 162, 36));   // olive green 
	plot.setSectionPaint(1, new Color(229, 190, 3));    // dark yellow
	plot.setSectionPaint(2, new Color(0, 127, 255));    // sky blue
	plot.setSectionPaint(3, new Color(255, 215, 0));    // Golden Rod
	plot.setSectionPaint(4, new Color(240, 128, 128));  // Light coral
	plot.setSectionPaint(5, new Color(170, 148, 241));  // medium purple
	plot.setSectionPaint(6, new Color(163, 191, 199));  // Light Steel Blue
	plot.setSectionPaint(7, new Color(0, 171, 3));      // Dark green
	plot.setSectionPaint(8, new Color(204, 0, 4));      // Dark red
	plot.setSectionPaint(9, new Color(139, 206, 162));  // Dark sea green
	
	// Outlines for sections 0 and 1 are darker than their fills; the rest match their fill.
	plot.setSectionOutlinePaint(0, new Color(79, 117, 27));  // olive green 
	plot.setSectionOutlinePaint(1, new Color(198, 170, 35));  // dark yellow
	plot.setSectionOutlinePaint(2, new Color(0, 127, 255));    // sky blue
	plot.setSectionOutlinePaint(3, new Color(255, 215, 0));    // Golden Rod
	plot.setSectionOutlinePaint(4, new Color(240, 128, 128));  // Light coral
	plot.setSectionOutlinePaint(5, new Color(170, 148, 241));  // medium purple
	plot.setSectionOutlinePaint(6, new Color(163, 191, 199));  // Light Steel Blue
	plot.setSectionOutlinePaint(7, new Color(0, 171, 3));      // Dark green
	plot.setSectionOutlinePaint(8, new Color(204, 0, 4));      // Dark red
	plot.setSectionOutlinePaint(9, new Color(139, 206, 162));  // Dark sea green

	LegendTitle legendTitle = chart.getLegend();
	if( null != legendTitle ){
		legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
		
		// Only the presence of the key matters: any non-null value, such as "vertical" or
		// Boolean.FALSE, moves the legend to the right with a white border.
		if( graphMap.get("legendorientation") != null ){
			legendTitle.setPosition(RectangleEdge.RIGHT);
			legendTitle.setBorder( new BlockBorder(Color.WHITE));
		}
	}
}
	
	
/**
 * Needs a CategoryPlot with a BarRenderer3D. graphMap must hold a non-null String under
 * "graphName", or the name check below throws NullPointerException.
 */
public static void processBarCharts(ResourceBundle resourceBundle , JFreeChart chart , Map<String,Object> graphMap){
		
	
	
	
	/*CHART PLOT CONFIGURATION*/
	chart.setBackgroundPaint(new Color(255, 255, 255));

	CategoryPlot plot = chart.getCategoryPlot();
	
	plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
	plot.setForegroundAlpha(1.0F);
	plot.setDomainGridlinePaint(Color.black);
	plot.setRangeGridlinePaint(Color.black);
	plot.setOutlineStroke(null);
	
	String entityName = (String)graphMap.get("graphName");

	BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
	renderer.setItemMargin(0.1);
	// Caps each bar at 8% of the axis length, so a chart with a single category still shows a
	// narrow bar.
	renderer.setMaximumBarWidth(0.08); 
	

	// The name is compared ignoring case; for that one graph the series keep the renderer's
	// default colours.
	if(!(entityName.equalsIgnoreCase("Mailboxes Recipient Type Details"))){
		renderer.setSeriesPaint(0, new Color(247, 144, 30));  // orange color 
		renderer.setSeriesPaint(1, new Color(163, 219, 70));  // olive lt green
		renderer.setSeriesPaint(2, new Color(254, 170, 110));  // orange color lt
		renderer.setSeriesPaint(3, new Color(115, 79, 231));    // purple
		renderer.setSeriesPaint(4, new Color(253, 196, 0));    // dark yellow
		renderer.setSeriesOutlinePaint(0, new Color(247, 144, 30));  // orange color 
		renderer.setSeriesOutlinePaint(1, new Color(114, 153, 49));  // olive green
		renderer.setSeriesOutlinePaint(2, new Color(177, 118, 77));  // dark orange
		renderer.setSeriesOutlinePaint(3, new Color(115, 79, 231));    // purple
		renderer.setSeriesOutlinePaint(4, new Color(253, 196, 0));    // dark yellow
	}
	
	
	CategoryAxis ca = plot.getDomainAxis();
	// Tilts category labels upward by 0.75 radians, about 43 degrees, so long names don't overlap.
	ca.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.75));
	// A quarter of the axis length is shared out as gaps between categories, and 4% is left at
	// each end.
	ca.setCategoryMargin(0.25);
	ca.setLowerMargin(0.04);
	ca.setUpperMargin(0.04);
	
	ValueAxis va = plot.getRangeAxis();
	// The axis starts at zero, so bar heights stay proportional even when all values are large.
	va.setLowerBound(0.0d);
    // Integer tick units label the axis 1, 2, 3 rather than fractions, which suits counts.
    va.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    
    // The legend is dropped before the lookup, so the font block below only runs if the chart had
    // a second legend.
    chart.removeLegend();
    
    LegendTitle legendTitle = chart.getLegend();
	if( null != legendTitle ){
		legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
	}
    
}

	/**
	 * Needs a CategoryPlot with a LineAndShapeRenderer. Colours are fixed for series 0 to 4;
	 * series 2 and 4 are both yellow shades.
	 */
	public static void processLineshapeCharts(ResourceBundle resourceBundle, JFreeChart chart, Map<String,Object> graphMap) {
	
		chart.setBackgroundPaint(new Color(255,255,255));
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setDomainGridlinesVisible(true);
		plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
		
		plot.setForegroundAlpha(1.0F);
		LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
		// White domain gridlines on the plot background act as faint separators between
		// categories, while range gridlines stay black.
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.black);
		plot.setOutlinePaint(null);
		plot.setOutlineStroke(null);
		
		renderer.setSeriesPaint(0, new Color(231, 82, 31));    // dark orange lt
		renderer.setSeriesPaint(1, new Color(82, 176, 51));    // dark green lt
		renderer.setSeriesPaint(2, new Color(229, 190, 3));    // dark yellow
		renderer.setSeriesPaint(3, new Color(115, 79, 231));    // purple
		renderer.setSeriesPaint(4, new Color(253, 196, 0));    // dark yellow
		
		renderer.setSeriesOutlinePaint(0, new Color(231, 82, 31));    // dark orange lt
		renderer.setSeriesOutlinePaint(1, new Color(82, 176, 51));    // dark green lt
		renderer.setSeriesOutlinePaint(2, new Color(229, 190, 3));    // dark yellow
		renderer.setSeriesOutlinePaint(3, new Color(115, 79, 231));    // purple
		renderer.setSeriesOutlinePaint(4, new Color(253, 196, 0));    // dark yellow
		
		
		CategoryAxis ca = plot.getDomainAxis();
		// The labels tilt by 0.6 radians, about 34 degrees. 40% of the axis goes to gaps between
		// categories and 2% to each end.
		ca.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.6));
		ca.setCategoryMargin(0.4);
		ca.setLowerMargin(0.02);
		ca.setUpperMargin(0.02);
		
		plot.setDomainAxis(ca);
		
		ValueAxis va = plot.getRangeAxis();
		
		va.setLowerBound(0.0D);
		
	
		
		
		LegendTitle legendTitle = chart.getLegend();
		if( null != legendTitle ){
			legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
		}
	}

	/**
	 * Needs a CategoryPlot with a StackedBarRenderer3D. It uses the same axis and gridline setup
	 * as the line-and-shape method.
	 */
	public static void processStackedBarCharts(ResourceBundle resourceBundle, JFreeChart chart, Map<String,Object> graphMap) {
		
		
		chart.setBackgroundPaint(new Color(255,255,255));
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setDomainGridlinesVisible(true);
		plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
		
		plot.setForegroundAlpha(1.0F);
		StackedBarRenderer3D renderer = (StackedBarRenderer3D) plot.getRenderer();
		// Caps stack width at 8% of the axis length, as for plain bar charts.
		renderer.setMaximumBarWidth(0.08);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.black);
		plot.setOutlinePaint(null);
		plot.setOutlineStroke(null);
		
		renderer.setSeriesPaint(0, new Color(82, 176, 51));    // dark green lt
		renderer.setSeriesPaint(1, new Color(229, 190, 3));    // dark yellow
		renderer.setSeriesPaint(2, new Color(51, 147, 216));    // sky blue
		renderer.setSeriesPaint(3, new Color(253, 196, 0));    // dark yellow
		
		renderer.setSeriesOutlinePaint(0, new Color(82, 176, 51));    // dark green lt
		renderer.setSeriesOutlinePaint(1, new Color(229, 190, 3));    // dark yellow
		// Series 2 gets a purple outline around its sky-blue fill. The other series have outlines
		// matching their fills.
		renderer.setSeriesOutlinePaint(2, new Color(115, 79, 231));    // purple
		renderer.setSeriesOutlinePaint(3, new Color(253, 196, 0));    // dark yellow
		
		
		CategoryAxis ca = plot.getDomainAxis();
		ca.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.6));
		ca.setCategoryMargin(0.4);
		ca.setLowerMargin(0.02);
		ca.setUpperMargin(0.02);
		
		plot.setDomainAxis(ca);
		
		ValueAxis va = plot.getRangeAxis();
		
		va.setLowerBound(0.0D);
		
	
		
		
		LegendTitle legendTitle = chart.getLegend();
		if( null != legendTitle ){
			legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
		}
		
		
		
	}

	/**
	 * Unlike the other category methods, this one styles the renderer only when it is a
	 * LineAndShapeRenderer; any other renderer keeps its own colours and shapes.
	 */
	public static void processLineCharts(ResourceBundle resourceBundle , JFreeChart chart , Map<String,Object> graphMap){
		
		chart.setBackgroundPaint(new Color(255, 255, 255));
		
		CategoryPlot plot = chart.getCategoryPlot();
		
		plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinePaint(Color.black);
		plot.setOutlineStroke(null);
		plot.setForegroundAlpha(1.0F);
		
		CategoryItemRenderer itemRenderer = plot.getRenderer();
		
		if(itemRenderer instanceof LineAndShapeRenderer){
			LineAndShapeRenderer lineRenderer = (LineAndShapeRenderer)itemRenderer;
			lineRenderer.setShapesVisible(true);
			lineRenderer.setShapesFilled(true);
			// The 3-by-3 square spans -2 to +1 around each data point; the true argument makes the
			// renderer notify listeners.
			lineRenderer.setShape(new Rectangle(-2, -2, 3, 3), true);
			
			lineRenderer.setSeriesPaint(0, new Color(255, 85, 85));  // red
			lineRenderer.setSeriesPaint(1, new Color(85, 85, 255));  // blue
			lineRenderer.setSeriesPaint(2, new Color(8, 164, 8));    // green
		}
		
		// A new axis replaces the plot's existing one, so the old axis label and settings are lost
		// unless "xlabel" is given.
		CategoryAxis ca = new CategoryAxis();
		
		ca.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.75));
		ca.setCategoryMargin(0.25);
		ca.setLowerMargin(0.04);
		ca.setUpperMargin(0.04);
		ca.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
		
		// The value is cast to String, so a non-String entry under "xlabel" throws
		// ClassCastException.
		String xLabel = (String) graphMap.get("xlabel");
		if(xLabel != null){
			ca.setLabel(xLabel); // shows x axis label if present
		}
		
		plot.setDomainAxis(ca);
		ValueAxis va = plot.getRangeAxis();
		va.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
		va.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
		
		// As in the bar method, the legend is removed before the font is set.
		chart.removeLegend();
		
		LegendTitle legendTitle = chart.getLegend();
		if( null != legendTitle ){
			legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
		}
	}
	
	/**
	 * Needs an XYPlot whose domain axis is a DateAxis. For hourly data, inputValues must hold
	 * "FROM" and "TO" in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss).
	 */
	public static void processTimeSeriesChart(ResourceBundle resourceBundle , JFreeChart chart , Map<String,Object> graphMap , Map<String, String> inputValues){
		
		String xLabel = (String) graphMap.get("xlabel");
		chart.setBackgroundPaint(new Color(255, 255, 255));
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setNoDataMessage(resourceBundle.getString("erp.report.common.graph_no_data_available"));
		plot.setForegroundAlpha(1.0F);
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinePaint(Color.black);
		plot.setOutlineStroke(null);
		plot.setDomainGridlineStroke(XYPlot.DEFAULT_GRIDLINE_STROKE);
		DateAxis domainAxis = (DateAxis) plot.getDomainAxis();
		domainAxis.setAutoTickUnitSelection(true);
		
		// 5% of the date range is left empty before the first point so its marker isn't clipped at
		// the edge.
		domainAxis.setLowerMargin(0.05); // Setting Lower Margin to have space for the first day
		
		String granularity = (String) graphMap.get("granularity");
		// Only "Hourly" with a non-null "TO" picks a time format. If "FROM" is missing,
		// Timestamp.valueOf throws IllegalArgumentException. Any other granularity, or a missing
		// "TO", gets a day-month format.
		if(granularity != null && granularity.equals("Hourly") && inputValues.get("TO") != null)
		{
			Timestamp fromTimestamp = Timestamp.valueOf(inputValues.get("FROM"));
			Timestamp toTimestamp = Timestamp.valueOf(inputValues.get("TO"));
			// Each timestamp is cut to whole seconds before subtracting, so millisecond parts are
			// ignored.
			long timeDifferenceInSeconds = ((toTimestamp.getTime()/1000) - (fromTimestamp.getTime()/1000));
			
			// For example, a 7200-second span gets HH:mm, and a 172800-second span, two days, gets
			// dd-MMM HH:mm. A span of zero or less sets no override, and the axis keeps its
			// automatic format.
			if(timeDifferenceInSeconds > 00 && timeDifferenceInSeconds <= 86400){
				domainAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
			}
			else if(timeDifferenceInSeconds > 86400){
				domainAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm"));
			}
		}
		else{
			domainAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM"));
		}
		
		XYItemRenderer r = plot.getRenderer();

		
		if (r instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
			renderer.setShapesVisible(true);
			renderer.setShapesFilled(true);
			
			Dimension dimension = new Dimension();
			dimension.setSize(2.5, 2.5);
			Point point = new Point();
			point.setLocation(-1.5, -1.5);

			// The offset of -2,-2 centres the 4-by-4 circle on each data point.
			renderer.setShape(new Ellipse2D.Float(-2, -2, 4, 4));

			// Series 0 to 9 get fixed colours; later series use the renderer's default paint
			// sequence.
			renderer.setSeriesPaint(0, new Color(255, 85, 85));  //red
			renderer.setSeriesPaint(1, new Color(85, 85, 255));  //blue
			renderer.setSeriesPaint(2, new Color(85, 255, 85));  //green
			renderer.setSeriesPaint(3, new Color(222, 224, 39)); //yellow
			renderer.setSeriesPaint(4, new Color(255, 85, 255));//pink
			renderer.setSeriesPaint(5, new Color(255, 204, 0)); //orange
			renderer.setSeriesPaint(6, new Color(153, 51, 0));// brown
			renderer.setSeriesPaint(7,  new Color(153, 51, 153));// purple
			renderer.setSeriesPaint(8,  new Color(0, 255, 255));// bright blue
			renderer.setSeriesPaint(9,  new Color(102, 102, 102));// gray
		}
		
		LegendTitle legendTitle = chart.getLegend();
		if( null != legendTitle ){
			legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
		}
		
	}

}
