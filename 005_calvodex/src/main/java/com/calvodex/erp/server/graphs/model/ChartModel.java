/*
 * Builds JFreeChart datasets from the rows and column names held by the TableDatasetModel
 * superclass, choosing the kind of dataset from a graph-type string that the constructor reads
 * once from a settings map. produceDataset compares that type ignoring case and fills a category,
 * XY, time-series or pie dataset row by row, using getValueAt and getRowCount. For "line" or
 * "timeseries" with a series column it hands off to produceTimeSeriesDataSet. Every path finds its
 * columns by name through getColumnIndex, and several paths pass labels and series keys through
 * escapeString before storing them. The four listener and group methods of Dataset do nothing.
 */
package com.calvodex.erp.server.graphs.model;

import com.adventnet.client.components.table.web.TableDatasetModel;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * ChartModel extends TableDatasetModel and implements Dataset. It takes the
 * graph settings map as input and builds the dataset used by the chart.
 */
public class ChartModel extends TableDatasetModel implements Dataset {

    /**
     * Selects the dataset kind, compared ignoring case; when null, produceDataset returns null.
     */
    private String graphType = null;
    private String xColumn = null;
    /**
     * For the "wa_type2", "lineshape" and m-less "line"/"timeseries" paths this holds a
     * comma-separated list of column names rather than one name.
     */
    private String yColumn = null;
    /**
     * Series column; produceTimeSeriesDataSet also accepts an "id,label" pair here, and the exact
     * value "wa_type2" switches bar charts to multi-column mode.
     */
    private String mColumn = null;
    /**
     * Resource bundle key whose text names the single series of a bar chart that has no m column.
     */
    private String xLabel = null;
    /**
     * Comma-separated bundle keys, one per y column, giving series names for "line"/"timeseries"
     * without an m column.
     */
    private String mLabel = null;
    /**
     * "Hourly" in any case selects Hour periods; any other value, including null, selects Day
     * periods.
     */
    private String granularity = null;

    /**
     * Each value is cast to String, so a non-String entry fails here with ClassCastException;
     * missing keys simply leave the field null.
     */
    public ChartModel(Map<String, Object> graphMap) {
        graphType = (String) graphMap.get("graphType");
        xColumn = (String) graphMap.get("xcolumn");
        yColumn = (String) graphMap.get("ycolumn");
        mColumn = (String) graphMap.get("mcolumn");
        xLabel = (String) graphMap.get("xlabel");
        mLabel = (String) graphMap.get("mlabel");
        granularity = (String) graphMap.get("granularity");
    }

    /**
     * produceDataset is the main method which produces Dataset from the table
     * rows for the intended graph type.
     *
     * @param resourceBundle bundle used to resolve the label keys
     * @return a dataset that can be used for various graphs like bar, pie,
     * line, area, timeSeries, stacked etc, or null for an unknown graph type
     */
    public Dataset produceDataset(ResourceBundle resourceBundle) {

        // A null graph type skips every branch and ends at the final return null.
        if (graphType != null) {

            // Inside this branch, a type that matches none of the inner tests falls through to the
            // final return null.
            if (!(graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("pie3d"))) {
                DefaultCategoryDataset dataset = null;
                String xcolumnName = null;
                String ycolumnName = null;
                String mcolumnName = null;
                int xcolindex = -1;
                int ycolindex = -1;
                int mcolindex = -1;
                Number yvalue = null;
                Comparable mvalue = null;
                Comparable xvalue = null;

                if (graphType.equalsIgnoreCase("horizontalbar") || graphType.equalsIgnoreCase("horizontalbar3d")
                        || graphType.equalsIgnoreCase("verticalbar") || graphType.equalsIgnoreCase("verticalbar3d")
                        || graphType.equalsIgnoreCase("stackedhorizontalbar") || graphType.equalsIgnoreCase("stackedverticalbar")
                        || graphType.equalsIgnoreCase("stackedhorizontalbar3d") || graphType.equalsIgnoreCase("stackedverticalbar3d")) {

                    dataset = new DefaultCategoryDataset();
                    xcolumnName = xColumn;

                    xcolindex = getColumnIndex(xcolumnName);
                    // Without an m column there is one series, named by the bundle text for
                    // xLabel, so xLabel must be a key in the bundle or getString throws
                    // MissingResourceException.
                    if (mColumn == null) {
                        ycolumnName = yColumn;
                        ycolindex = getColumnIndex(ycolumnName);
                        // Each row adds one value under its x category; rows with a null y are
                        // skipped, and a repeated category overwrites the earlier value, so the
                        // last row wins.
                        for (int n = 0; n < this.getRowCount(); n++) {
                            xvalue = (Comparable) getValueAt(n, xcolindex);
                            // A null x value is shown as "-", and every category is HTML-escaped,
                            // so "A&B" becomes "A&amp;B".
                            if (xvalue == null) {
                                xvalue = "-";
                            }
                            xvalue = escapeString(xvalue.toString());
                            yvalue = (Number) getValueAt(n, ycolindex);
                            if (yvalue != null) {
                                dataset.addValue(yvalue, resourceBundle.getString(xLabel), xvalue);
                            }
                        }
                    } else {
                        // This match is exact and case-sensitive, unlike the graph-type tests.
                        if (mColumn.equals("wa_type2")) {
                            // Each listed y column becomes its own series; for example yColumn
                            // "a,b" gives series "a" and "b", and every row adds two values under
                            // its raw x value, which here is neither escaped nor defaulted to "-".
                            StringTokenizer st = new StringTokenizer(yColumn, ",");
                            String[] yCol = new String[st.countTokens()];
                            int[] yColIndex = new int[yCol.length];
                            for (int i = 0; i < yCol.length; i++) {
                                yCol[i] = st.nextToken();
                                yColIndex[i] = getColumnIndex(yCol[i]);
                            }
                            for (int i = 0; i < getRowCount(); i++) {
                                xvalue = (Comparable) getValueAt(i, xcolindex);
                                for (int j = 0; j < yCol.length; j++) {
                                    yvalue = (Number) getValueAt(i, yColIndex[j]);
                                    dataset.addValue(yvalue, yCol[j], xvalue);
                                }
                            }
                            // Returns early so the single-column m path below never runs for
                            // "wa_type2".
                            return dataset;
                        }
                        // The x value becomes the series key and the m value the category, and
                        // neither is escaped here.
                        mcolumnName = mColumn;
                        ycolumnName = yColumn;
                        mcolindex = getColumnIndex(mcolumnName);
                        ycolindex = getColumnIndex(ycolumnName);
                        for (int n = 0; n < this.getRowCount(); n++) {
                            mvalue = (Comparable) getValueAt(n, mcolindex);
                            xvalue = (Comparable) getValueAt(n, xcolindex);
                            yvalue = (Number) getValueAt(n, ycolindex);
                            // addValue replaces any value already stored for the same series and
                            // category pair, so duplicate pairs keep the last row.
                            dataset.addValue(yvalue, xvalue, mvalue);
                        }
                    }
                    return dataset;
                } else if (graphType.equalsIgnoreCase("area") || graphType.equalsIgnoreCase("stackedarea")) {

                    // Same series and category roles as the bar path with an m column, except that
                    // the x value is defaulted to "-" when null and then escaped.
                    dataset = new DefaultCategoryDataset();
                    xcolumnName = xColumn;
                    mcolumnName = mColumn;
                    ycolumnName = yColumn;

                    xcolindex = getColumnIndex(xcolumnName);
                    mcolindex = getColumnIndex(mcolumnName);
                    ycolindex = getColumnIndex(ycolumnName);

                    for (int n = 0; n < this.getRowCount(); n++) {
                        mvalue = (Comparable) getValueAt(n, mcolindex);
                        xvalue = (Comparable) getValueAt(n, xcolindex);
                        if (xvalue == null) {
                            xvalue = "-";
                        }
                        xvalue = escapeString(xvalue.toString());
                        yvalue = (Number) getValueAt(n, ycolindex);
                        dataset.addValue(yvalue, xvalue, mvalue);
                    }
                    return dataset;
                } else if (graphType.equalsIgnoreCase("xy") || graphType.equalsIgnoreCase("areaxy")) {

                    // Both columns must hold Number values, or the casts below throw
                    // ClassCastException.
                    XYSeriesCollection xyDataset = new XYSeriesCollection();

                    xcolumnName = xColumn;
                    ycolumnName = yColumn;

                    xcolindex = this.getColumnIndex(xcolumnName);
                    ycolindex = this.getColumnIndex(ycolumnName);

                    // The series is keyed by the x column name, keeps rows in insertion order (no
                    // auto-sort), and rejects a repeated x value, so add throws SeriesException if
                    // two rows share an x.
                    XYSeries xyseries = new XYSeries(xColumn, false, false);

                    for (int n = 0; n < this.getRowCount(); n++) {
                        Number xv = (Number) this.getValueAt(n, xcolindex);
                        Number yv = (Number) this.getValueAt(n, ycolindex);
                        xyseries.add(xv, yv);
                    }
                    xyDataset.addSeries(xyseries);
                    return xyDataset;
                } else if (graphType.equalsIgnoreCase("monitoringtimeseriesgraph")) {
                    // One series per distinct escaped m value, kept in first-seen order by the
                    // LinkedHashMap; every point is placed at an hour of the current day.
                    TimeSeriesCollection dataSet = new TimeSeriesCollection();
                    Map<String, TimeSeries> seriesMap = new LinkedHashMap();
                    int xColumnIndex = -1;
                    int yColumnIndex = -1;
                    Integer mColumnIndex = null;
                    xColumnIndex = getColumnIndex(xColumn);
                    yColumnIndex = getColumnIndex(yColumn);
                    mColumnIndex = getColumnIndex(mColumn);
                    TimeSeries series = new TimeSeries("", Hour.class);
                    // new Day() is the current system date in the default time zone, so the same
                    // rows plot on a different day when run on a different date.
                    Day today = new Day();

                    // x column holds the hour of the current day
                    for (int row = 0, rows = this.getRowCount(); row < rows; row++) {
                        series = null;
                        String key = null;
                        int date;
                        // The x value must be an Integer or a Double; a Double is truncated, so
                        // 14.7 becomes hour 14, and any other type throws ClassCastException.
                        if (getValueAt(row, xColumnIndex) instanceof Integer) {
                            date = (Integer) getValueAt(row, xColumnIndex);
                        } else {
                            date = ((Double) getValueAt(row, xColumnIndex)).intValue();
                        }
                        Number value = (Number) getValueAt(row, yColumnIndex);
                        // A null series value throws NullPointerException here.
                        key = getValueAt(row, mColumnIndex).toString();
                        key = escapeString(key);
                        series = seriesMap.get(key);
                        if (series == null) {
                            series = new TimeSeries(key, Hour.class);
                        }
                        // addOrUpdate replaces a value already stored for the same hour; for
                        // example rows (3, 10, "hostA") and (3, 12, "hostA") leave hostA with one
                        // point at 03:00 holding 12.
                        series.addOrUpdate(new Hour(date, today), value);
                        // Storing the series is needed only when it was just created; an existing
                        // series is the same object already in the map.
                        seriesMap.put(key, series);
                    }

                    // Series reach the collection in the order their keys first appeared in the
                    // rows.
                    Iterator<TimeSeries> it = seriesMap.values().iterator();
                    while (it.hasNext()) {
                        series = it.next();
                        dataSet.addSeries(series);
                    }
                    return dataSet;
                } else if (graphType.equalsIgnoreCase("lineshape")) {
                    // Each y column name, escaped, becomes a series and the x column value is the
                    // category; for example yColumn "cpu,mem" over three rows adds six values
                    // across two series.
                    dataset = new DefaultCategoryDataset();
                    xcolumnName = xColumn;
                    StringTokenizer yLabelTokens = new StringTokenizer(yColumn, ",");
                    int yColumnTokens = yLabelTokens.countTokens();

                    for (int i = 0; i < yColumnTokens; i++) {
                        // The x index does not depend on the token, so each pass computes the same
                        // value.
                        xcolindex = getColumnIndex(xcolumnName);
                        String ystring = yLabelTokens.nextToken();
                        ycolindex = getColumnIndex(ystring);
                        for (int n = 0; n < this.getRowCount(); n++) {
                            mvalue = (Comparable) getValueAt(n, xcolindex);
                            xvalue = ystring;
                            xvalue = escapeString(xvalue.toString());
                            yvalue = (Number) getValueAt(n, ycolindex);
                            dataset.addValue(yvalue, xvalue, mvalue);
                        }
                    }
                    return dataset;
                } else if (graphType.equalsIgnoreCase("line") || graphType.equalsIgnoreCase("timeseries")) {
                    TimeSeriesCollection dataSet = null;
                    Object xObj;
                    int xColumnIndex;
                    Date xValue = null;
                    // With an m column, series are grouped by that column's values; without one,
                    // each y column is a series and is paired by position with a label key from
                    // mLabel.
                    if (mColumn != null) {
                        dataSet = produceTimeSeriesDataSet();
                    } else {
                        dataSet = new TimeSeriesCollection();
                        int yColumnIndex = -1;
                        TimeSeries timeSeries = null;
                        Number value = null;
                        StringTokenizer yColumnTokens = null;
                        StringTokenizer mLabelTokens = null;
                        int yColumnCount = 0;
                        int mLabelCount = 0;
                        String mLabelValue;
                        xColumnIndex = getColumnIndex(xColumn);
                        yColumnTokens = new StringTokenizer(yColumn, ",");
                        yColumnCount = yColumnTokens.countTokens();
                        mLabelTokens = new StringTokenizer(mLabel, ",");
                        mLabelCount = mLabelTokens.countTokens();

                        // For example yColumn "cpu,mem" needs exactly two mLabel keys; any other
                        // count logs at level 2 and returns no dataset.
                        if (mLabelCount != yColumnCount) {
                            EmpUtil.emplog(2, "Y-COLUMN and M-LABEL count does not match.");
                            return null;
                        }

                        while (yColumnTokens.hasMoreTokens()) {
                            yColumnIndex = getColumnIndex(yColumnTokens.nextToken());
                            timeSeries = null;
                            mLabelValue = resourceBundle.getString(mLabelTokens.nextToken());
                            if (granularity != null && granularity.equalsIgnoreCase("Hourly")) {
                                timeSeries = new TimeSeries(mLabelValue, Hour.class);
                            } else {
                                timeSeries = new TimeSeries(mLabelValue, Day.class);
                            }
                            for (int row = 0, rows = this.getRowCount(); row < rows; row++) {
                                xObj = this.getValueAt(row, xColumnIndex);
                                xValue = null;
                                // Timestamp is tested before Date because it is a Date subclass;
                                // strings must match the Timestamp.valueOf form "yyyy-mm-dd
                                // hh:mm:ss[.f...]" or an IllegalArgumentException is thrown, and
                                // any other type leaves xValue null.
                                if (xObj instanceof Timestamp) {
                                    xValue = new Date(((Timestamp) xObj).getTime());
                                } else if (xObj instanceof Date) {
                                    xValue = (Date) xObj;
                                } else if (xObj instanceof String) {
                                    Timestamp time = Timestamp.valueOf((String) xObj);
                                    xValue = new Date(time.getTime());
                                }
                                value = (Number) this.getValueAt(row, yColumnIndex);
                                if (granularity != null && granularity.equalsIgnoreCase("Hourly")) {
                                    // add throws SeriesException when a period is already present,
                                    // so rows must fall in distinct hours or days.
                                    timeSeries.add(new Hour(xValue), value);
                                } else {
                                    timeSeries.add(new Day(xValue), value);
                                }
                            }
                            dataSet.addSeries(timeSeries);
                        }
                    }
                    return dataSet;
                }

            } else if ((graphType.equalsIgnoreCase("pie")) || (graphType.equalsIgnoreCase("pie3d"))) {

                // Each row becomes one slice named by its escaped x value, with a null x shown as
                // "-".
                DefaultPieDataset pieDataset = new DefaultPieDataset();
                String xcolumnName = xColumn;
                String ycolumnName = yColumn;
                int xcolindex = this.getColumnIndex(xcolumnName);
                int ycolindex = this.getColumnIndex(ycolumnName);
                for (int i = 0; i < this.getRowCount(); i++) {
                    Comparable xvalue = (Comparable) this.getValueAt(i, xcolindex);
                    if (xvalue == null) {
                        xvalue = "-";
                    }
                    xvalue = escapeString(xvalue.toString());
                    Number yvalue = 0;
                    Object tempValue = this.getValueAt(i, ycolindex);

                    // String values are parsed with the default locale's NumberFormat; for example
                    // "1,234" in an English locale gives 1234, and a parse failure prints the
                    // stack trace and leaves the slice at 0.
                    if (tempValue instanceof String) {
                        String temp = (String) tempValue;
                        try {
                            yvalue = NumberFormat.getInstance().parse(temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        yvalue = (Number) tempValue;
                    }
                    // setValue replaces the value of an existing key, so repeated categories keep
                    // the last row's value.
                    pieDataset.setValue(xvalue, yvalue);
                }
                return pieDataset;
            }
        }
        // Reached for a null graph type or for a non-pie type that no branch above recognises.
        return null;
    }

    /**
     * produceTimeSeriesDataSet is for typical time series graph that displays
     * the trend over a period of time.
     *
     * @return XYDataset as a TimeSeriesCollection
     */
    public TimeSeriesCollection produceTimeSeriesDataSet() {
        // mColumn must be non-null, because the StringTokenizer below dereferences it.
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        Map<String, TimeSeries> seriesMap = new LinkedHashMap();
        String idColumn = null;
        String valueColumn = null;
        // "id,label" pair of columns or a single series column
        StringTokenizer token = new StringTokenizer(mColumn, ",");
        // Exactly two tokens mean an id column that groups rows and a label column that names each
        // series; any other count, including one or three, treats the whole string as a single
        // column name.
        if (token.countTokens() == 2) {
            idColumn = token.nextToken();
            valueColumn = token.nextToken();
        }
        int xColumnIndex = this.getColumnIndex(xColumn);
        int yColumnIndex = this.getColumnIndex(yColumn);
        Integer idColumnIndex = null;
        Integer valueColumnIndex = null;
        Integer mColumnIndex = null;
        if (idColumn != null) {
            idColumnIndex = this.getColumnIndex(idColumn);
            valueColumnIndex = this.getColumnIndex(valueColumn);
        } else {
            mColumnIndex = this.getColumnIndex(mColumn);
        }
        Date date = null;

        Object xVal;
        TimeSeries series = null;
        for (int row = 0, counter = this.getRowCount(); row < counter; row++) {
            series = null;
            String key = null;
            date = null;
            xVal = this.getValueAt(row, xColumnIndex);
            // The same date conversion as in produceDataset: Timestamp first, then Date, then a
            // Timestamp-format string; any other type leaves date null.
            if (xVal instanceof Timestamp) {
                date = new Date(((Timestamp) xVal).getTime());
            } else if (xVal instanceof Date) {
                date = (Date) xVal;
            } else if (xVal instanceof String) {
                Timestamp time = Timestamp.valueOf((String) xVal);
                date = new Date(time.getTime());
            }
            Number value = (Number) this.getValueAt(row, yColumnIndex);
            if (idColumn != null) {
                // A null id value throws NullPointerException here.
                key = this.getValueAt(row, idColumnIndex).toString();
                // The series name comes from the label in the first row seen for each id; later
                // labels for that id are ignored, and a null label becomes "-".
                String val = this.getValueAt(row, valueColumnIndex) != null ? this.getValueAt(row, valueColumnIndex).toString() : "-";
                series = seriesMap.get(key);
                if (series == null) {
                    if (granularity != null && granularity.equalsIgnoreCase("Hourly")) {
                        series = new TimeSeries(val, Hour.class);
                    } else {
                        series = new TimeSeries(val, Day.class);
                    }
                }
            } else {
                // Here the series key and its name are the same string, taken unescaped from the m
                // column.
                key = this.getValueAt(row, mColumnIndex).toString();
                series = seriesMap.get(key);
                if (series == null) {
                    if (granularity != null && granularity.equalsIgnoreCase("Hourly")) {
                        series = new TimeSeries(key, Hour.class);
                    } else {
                        series = new TimeSeries(key, Day.class);
                    }
                }
            }
            // addOrUpdate keeps one value per period, so several rows in the same hour or day
            // leave only the last row's value.
            if (granularity != null && granularity.equalsIgnoreCase("Hourly")) {
                series.addOrUpdate(new Hour(date), value);
            } else {
                series.addOrUpdate(new Day(date), value);
            }
            seriesMap.put(key, series);
        }
        // Series are added in the order their keys first appeared, preserved by the LinkedHashMap.
        Iterator<TimeSeries> it = seriesMap.values().iterator();
        while (it.hasNext()) {
            series = it.next();
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * addChangeListener - NOT Implemented
     */
    public void addChangeListener(DatasetChangeListener listener) {
    }

    /**
     * getGroup - NOT Implemented
     */
    public DatasetGroup getGroup() {
        // Callers always receive null, since no group is ever stored.
        return null;
    }

    /**
     * removeChangeListener - NOT Implemented
     */
    public void removeChangeListener(DatasetChangeListener listener) {
    }

    /**
     * setGroup - NOT Implemented
     */
    public void setGroup(DatasetGroup group) {
    }

    /**
     * Return the column index for the corresponding column name passed as
     * parameter, or -1 if there is no such column
     *
     * @param columnName column name, compared ignoring case
     */
    public int getColumnIndex(String columnName) {
        // Scans columnNames from the superclass in order and returns the first case-insensitive
        // match; a null name matches nothing and gives -1.
        for (int i = 0; i < columnNames.size(); i++) {
            String cName = (String) columnNames.get(i);
            if (cName.equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1; // return default
    }

    /**
     * Replaces &, ", < and > with their HTML entities and a single quote with the entity pair for
     * a backslash followed by a quote; backslashes and all other characters are copied unchanged.
     * For example a<b becomes a&lt;b.
     */
    public String escapeString(String input) {
        // A null input throws NullPointerException at input.length(); for example "it's" becomes
        // "it&#92;&#39;s", since a single quote is replaced by two entities.
        StringBuilder result = new StringBuilder();
        int length = input.length();
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if (c == '&') {
                result.append("&amp;");
            } else if (c == '"') {
                result.append("&quot;");
            } else if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '\'') {
                result.append("&#92;&#39;");
            } else if (c == '\\') {
                result.append("\\");
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
