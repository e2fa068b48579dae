/*
 * Supplies tooltip text for pie, category and time-series charts; createChart creates one per
 * chart from the graph map. The constructor resolves the "ylabel" bundle key once, and each
 * tooltip places that label before the value when it is set. Each method returns an empty string
 * when the value is null.
 */
package com.calvodex.erp.server.graphs;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public class DefaultToolTipGenerator implements PieToolTipGenerator, CategoryToolTipGenerator, XYToolTipGenerator
{
	/**
	 * Kept so "mcolumn" and "granularity" can be read when each tooltip is generated.
	 */
	private Map<String, Object> graphMap = null;
	private String yLabel = null;

	public DefaultToolTipGenerator(ResourceBundle resourceBundle, Map<String, Object> graphMap)
	{
		this.graphMap = graphMap;

		String ylabelTemp = (String)graphMap.get("ylabel");

		if (ylabelTemp != null)
		{
			this.yLabel = resourceBundle.getString((String)graphMap.get("ylabel"));
		}
	}

	@Override
	public String generateToolTip(PieDataset data, Comparable key)
	{
		String toolTip = "";

		Number value = data.getValue(key);

		if (value != null)
		{
			String sectionLabel = key.toString();

			if (this.yLabel == null)
			{
				toolTip = sectionLabel + " : " + value;
			}
			else
			{
				// For example, key "Approved", yLabel "Count" and value 5 give "Approved : Count
				// 5".
				toolTip = sectionLabel + " : " + this.yLabel + "  " + value;
			}
		}

		return toolTip;
	}

	@Override
	public String generateToolTip(CategoryDataset data, int series, int category)
	{
		String toolTip = "";

		Number value = data.getValue(series, category);

		Object seriesKey = data.getRowKey(series);
		Object categoryKey = data.getColumnKey(category);

		String seriesName = seriesKey.toString();

		String categoryName = categoryKey.toString();

		// When "mcolumn" is set, as for multi-measure stacked bars, the series name is shown;
		// otherwise the category name is.
		String mColumn = (String)graphMap.get("mcolumn");

		if (value != null)
		{
			if (mColumn == null)
			{
				toolTip = categoryName + " : " + (this.yLabel == null ? "" : this.yLabel + "  ") + value;
			}
			else
			{
				toolTip = seriesName + " :  " + (this.yLabel == null ? "" : this.yLabel + "   ") + value;
			}
		}

		return toolTip;
	}

	@Override
	public String generateToolTip(XYDataset data, int series, int item)
	{
		String toolTip = "";

		Number x = data.getXValue(series, item);

		// Any exception is only printed, and the tooltip stays empty.
		try
		{
			Number y = data.getYValue(series, item);

			if (y != null)
			{
				// x holds epoch milliseconds from the time series. "Hourly" granularity adds hours
				// and minutes to the day and month.
				Timestamp timestamp = new Timestamp(x.longValue());
				Date date = new Date(timestamp.getTime());

				SimpleDateFormat dateFormat = null;

				String granularity = (String)graphMap.get("granularity");

				if (granularity != null && granularity.equals("Hourly"))
				{
					dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
				}
				else
				{
					dateFormat = new SimpleDateFormat("dd-MMM");
				}

				toolTip = toolTip + dateFormat.format(date) + " : " + (this.yLabel == null ? "" : this.yLabel + " = ") + y;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return toolTip;
	}
}
