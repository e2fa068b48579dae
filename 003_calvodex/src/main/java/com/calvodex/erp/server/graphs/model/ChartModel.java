/*
 * Turns the rows of a table model into a JFreeChart dataset whose kind is chosen by graphType. The
 * constructor copies the column names, labels and granularity from the graph map. produceDataset
 * compares graphType ignoring case, looks up column positions by name with getColumnIndex, walks
 * every row and builds a pie, category, XY or time-series dataset. Labels that reach the chart
 * pass through escapeString. Line and time-series charts with a series column are delegated to
 * produceTimeSeriesDataSet. An unknown or null graphType yields null.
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

public class ChartModel extends TableDatasetModel implements Dataset {

  /**
   * Selects the branch taken in produceDataset; when it is null, no dataset is built.
   */
  private String graphType = null;

  private String xColumn = null;

  /**
   * Names the value column. For lineshape, for the wa_type2 bar case and for line charts without
   * mColumn, it holds a comma-separated list of columns.
   */
  private String yColumn = null;

  /**
   * Names the series column. In produceTimeSeriesDataSet it may be an id,value pair, and the
   * literal wa_type2 switches the bar branch to one series per y column.
   */
  private String mColumn = null;

  private String xLabel = null;

  /**
   * Comma-separated resource keys, one per y column in the same order, used as series names for
   * line charts without mColumn.
   */
  private String mLabel = null;

  /**
   * Hourly, in any case, makes time series use Hour periods; any other value, including null, uses
   * Day.
   */
  private String granularity = null;

  public ChartModel(Map<String,Object> graphMap) {
    graphType = (String)graphMap.get("graphType");
    xColumn = (String)graphMap.get("xcolumn");
    yColumn = (String)graphMap.get("ycolumn");
    mColumn = (String)graphMap.get("mcolumn");
    xLabel = (String)graphMap.get("xlabel");
    mLabel = (String)graphMap.get("mlabel");
    granularity = (String)graphMap.get("granularity");
  }

  /**
   * The resource bundle is only read for the single-series bar name (xLabel) and for line series
   * names (mLabel tokens); a missing key makes getString throw.
   */
  public Dataset produceDataset(ResourceBundle resourceBundle) {
    if(graphType != null) {
      // Each row becomes one slice keyed by its escaped x value. A repeated key replaces the
      // earlier slice value rather than adding to it.
      if(graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("pie3d")) {
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        int xColumnIndex = getColumnIndex(xColumn);
        int yColumnIndex = getColumnIndex(yColumn);
        for(int i=0;i<getRowCount();i++) {
          Comparable xVal = (Comparable)getValueAt(i, xColumnIndex);
          
          // A null category becomes "-" so that toString is never called on null.
          if(xVal == null) xVal = "-";
          xVal = escapeString(xVal.toString());
          Object tempValue = getValueAt(i, yColumnIndex);
          Number yVal = Integer.valueOf(0);
          if(tempValue instanceof String)
          {
                 String temp = (String)tempValue;
                 try {
                 // The parse uses the default locale, so in an English locale "1,234" gives 1234.
                 // If parsing fails, the slice keeps the value 0.
                 yVal = NumberFormat.getInstance().parse(temp);
                 }catch(Exception e ){
                     e.printStackTrace();
                 }
          }
          else{
              // Non-string values are cast directly; a null value stays null.
              yVal = (Number)tempValue;
          }
          pieDataset.setValue(xVal, yVal);
        }
        return pieDataset;
      }else if(graphType.equalsIgnoreCase("horizontalbar") || graphType.equalsIgnoreCase("horizontalbar3d") || graphType.equalsIgnoreCase("verticalbar") || graphType.equalsIgnoreCase("verticalbar3d") || graphType.equalsIgnoreCase("stackedhorizontalbar") || graphType.equalsIgnoreCase("stackedverticalbar") || graphType.equalsIgnoreCase("stackedhorizontalbar3d") || graphType.equalsIgnoreCase("stackedverticalbar3d")) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        int xColumnIndex = getColumnIndex(xColumn);
        // With no series column there is a single series named by looking up xLabel in the bundle,
        // and rows with a null y value are skipped.
        if(mColumn == null) {
          int yColumnIndex = getColumnIndex(yColumn);
          for(int i=0;i<getRowCount();i++) {
            Comparable xVal = (Comparable)getValueAt(i, xColumnIndex);
            if(xVal == null) xVal = "-";
            xVal = escapeString(xVal.toString());
            Number yVal = (Number)getValueAt(i, yColumnIndex);
            if(yVal != null) {
              dataset.addValue(yVal, resourceBundle.getString(xLabel), xVal);
            }
          } 
        }else {
            if(!mColumn.equals("wa_type2")){
          // Here the row's m value becomes the category and its x value the series key, so each
          // distinct x gives one bar series.
          int mColumnIndex = getColumnIndex(mColumn);
          int yColumnIndex = getColumnIndex(yColumn);
          for(int i=0;i<getRowCount();i++) {
            Comparable mVal = (Comparable)getValueAt(i, mColumnIndex);
            Comparable xVal = (Comparable)getValueAt(i, xColumnIndex);
              Number yVal = (Number)getValueAt(i, yColumnIndex);
              dataset.addValue(yVal, xVal, mVal);
          }
            }else{
                        // each y-column becomes its own series
                        StringTokenizer st=new StringTokenizer(yColumn,",");
                        // With yColumn "a,b" and three rows, this adds six values: series a and b,
                        // each across the three x categories.
                        final String[] yCol=new String[st.countTokens()];
                        final int yColIndex[]=new int[yCol.length];
                        for(int i=0;i<yCol.length;i++){
                            yCol[i]=st.nextToken();
                            yColIndex[i]=getColumnIndex(yCol[i]);
                        }
                         for(int i=0;i<getRowCount();i++) {
                            Comparable xVal = (Comparable)getValueAt(i, xColumnIndex);
                            for(int j=0;j<yCol.length;j++){
                                Number yVal = (Number)getValueAt(i, yColIndex[j]);
                                dataset.addValue(yVal, yCol[j], xVal);
                            }
                        }
            }
        }
        return dataset;
      }else if(graphType.equalsIgnoreCase("area") || graphType.equalsIgnoreCase("stackedarea")) {
        // Same mapping as the multi-series bar case, with m values as categories and escaped x
        // values as series.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        int xColumnIndex = getColumnIndex(xColumn);
        int yColumnIndex = getColumnIndex(yColumn);
        int mColumnIndex = getColumnIndex(mColumn);
        for(int i=0;i<getRowCount();i++) {
          Comparable mVal = (Comparable)getValueAt(i, mColumnIndex);
          Comparable xVal = (Comparable)getValueAt(i, xColumnIndex);
          if(xVal == null) xVal = "-";
          xVal = escapeString(xVal.toString());
          Number yVal = (Number)getValueAt(i, yColumnIndex);
          dataset.addValue(yVal, xVal, mVal);
        }
        return dataset;
      }else if(graphType.equalsIgnoreCase("xy") || graphType.equalsIgnoreCase("areaxy")) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        int xColumnIndex = getColumnIndex(xColumn);
        int yColumnIndex = getColumnIndex(yColumn);
        // The series is named after the x column, keeps insertion order and rejects a repeated X
        // value.
        XYSeries series = new XYSeries(xColumn, false, false);
        for(int i=0;i<getRowCount();i++) {
          Number xVal = (Number)getValueAt(i, xColumnIndex);
          Number yVal = (Number)getValueAt(i, yColumnIndex);
          series.add(xVal, yVal);
        }
        dataset.addSeries(series);
        return dataset;
      }else if(graphType.equalsIgnoreCase("monitoringtimeseriesgraph")) {
        // The x column holds an hour of the day. Each distinct escaped m value becomes its own
        // hourly series placed on the current date. Series are added in the order their key first
        // appears.
        TimeSeriesCollection dataSet = new TimeSeriesCollection();
        Map<String,TimeSeries> seriesMap = new LinkedHashMap<String,TimeSeries>();
        Integer mColumnIndex = null;
        int xColumnIndex = getColumnIndex(xColumn);
        int yColumnIndex = getColumnIndex(yColumn);
        mColumnIndex = getColumnIndex(mColumn);
        TimeSeries series = new TimeSeries("",Hour.class);
        // Computed once, so every point in every series falls on the same day.
        Day today = new Day();//This Day instance is more or less as a constant.
        int rows=getRowCount();
        for(int i=0;i<rows;i++) {
                 series = null;
                 String key = null;
                 // the x-column holds the hour of the day
                 int xVal=1;
                 Number yVal;
                 if(getValueAt(i, xColumnIndex) instanceof Integer)
                 xVal = (Integer)getValueAt(i, xColumnIndex);
                 else{
                     // Any non-Integer x is cast to Double and truncated, so 13.7 becomes hour 13.
                     xVal = ((Double)getValueAt(i, xColumnIndex)).intValue();
                 }
                 yVal = (Number)getValueAt(i, yColumnIndex);
                 key = getValueAt(i, mColumnIndex).toString();
                 key = escapeString(key);
                 series = seriesMap.get(key);
                 if(series == null)
                 series = new TimeSeries(key,Hour.class);
                 
                 // A second row for the same key and hour overwrites the first value, and an hour
                 // outside 0 to 23 makes the Hour constructor throw.
                 series.addOrUpdate(new Hour(xVal,today),yVal);
                 // Putting an existing key again keeps its original position in the LinkedHashMap,
                 // so the series order stays first-seen.
                 seriesMap.put(key,series);
        }
        for(Iterator<TimeSeries> it =seriesMap.values().iterator();it.hasNext();){
            series = it.next();
            dataSet.addSeries(series);
        }
        return dataSet;
      }else if(graphType.equalsIgnoreCase("lineshape")) {
        // Each y column name, escaped, becomes a series, and the x values become the categories.
        // For example, yColumn "in,out" gives series in and out over the same x categories.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        StringTokenizer yLabelTokens = new StringTokenizer(yColumn, ",");
        int yColumnTokens = yLabelTokens.countTokens();
        for(int k=0;k<yColumnTokens;k++) {
          int xColumnIndex = getColumnIndex(xColumn);
          String ystring = yLabelTokens.nextToken();
          int yColumnIndex = getColumnIndex(ystring);
          for(int i=0;i<getRowCount();i++) {
            Comparable mVal = (Comparable)getValueAt(i, xColumnIndex);
            Comparable xVal = ystring;
            xVal = escapeString(xVal.toString());
            Number yVal = (Number)getValueAt(i, yColumnIndex);       
            dataset.addValue(yVal, xVal, mVal);
          } 
        }
        return dataset;
      }else if(graphType.equalsIgnoreCase("line") || graphType.equalsIgnoreCase("timeseries")) {
          TimeSeriesCollection dataSet = null;
          if(mColumn != null)
          dataSet = produceTimeSeriesDataSet();
          else {
            dataSet = new TimeSeriesCollection();
            int xColumnIndex = getColumnIndex(xColumn);
            StringTokenizer yColumnTokens = new StringTokenizer(yColumn, ",");
            int yColumnCount = yColumnTokens.countTokens();
            StringTokenizer mLabelTokens = new StringTokenizer(mLabel, ",");
            int mLabelCount = mLabelTokens.countTokens();
            Timestamp time = null;
            Date date = null;
            // Series names pair y columns with mLabel tokens by position, so the two lists must
            // have the same length; otherwise the mismatch is logged and null is returned.
            if(mLabelCount == yColumnCount) {
              while(yColumnTokens.hasMoreTokens()) {
                int yColumnIndex = getColumnIndex(yColumnTokens.nextToken());
                TimeSeries timeSeries = null;
                String mLabelValue = resourceBundle.getString(mLabelTokens.nextToken());
                if(granularity != null && granularity.equalsIgnoreCase("Hourly"))
                timeSeries = new TimeSeries(mLabelValue, Hour.class);
                else
                timeSeries = new TimeSeries(mLabelValue, Day.class);
                int rows=getRowCount();
                for(int i=0;i<rows;i++) {
                  // The time value may be a Timestamp, a Date or a String in JDBC timestamp form
                  // such as 2020-01-31 10:15:00; any other type leaves date null.
                  Object xObj = getValueAt(i, xColumnIndex);
                  date = null;
                  if(xObj instanceof Timestamp)
                  {
                    date = new Date(((Timestamp)xObj).getTime());
                  }
                  else if(xObj instanceof Date)
                  {
                    date = (Date)xObj;
                  }
                  else if(xObj instanceof String)
                  {
                    time = Timestamp.valueOf((String)xObj);
                    date = new Date(time.getTime());
                  }
                  Number yVal = (Number)getValueAt(i, yColumnIndex);
                  // add, unlike the addOrUpdate used elsewhere, throws when two rows fall into the
                  // same hour or day of one series.
                  if(granularity != null && granularity.equalsIgnoreCase("Hourly"))
                  timeSeries.add(new Hour(date), yVal);
                  else
                  timeSeries.add(new Day(date), yVal);
                }
                dataSet.addSeries(timeSeries);
              }
            }else {
              EmpUtil.emplog(2,"Y-COLUMN and M-LABEL count does not match.");
              return null;
            }
          }
          return dataSet;
      }
    }
    return null;
  }

  /**
   * Groups rows into time series by the series column. mColumn is either one column, whose value
   * both keys and names the series, or an id,value pair, where id groups the rows and value names
   * the series from its first row. For example, rows with id 4 and name Disk form one series keyed
   * 4 and titled Disk.
   */
  public TimeSeriesCollection produceTimeSeriesDataSet() {
    TimeSeriesCollection dataset = new TimeSeriesCollection();
    Map<String,TimeSeries> seriesMap = new LinkedHashMap<String,TimeSeries>();
    String idColumn = null;
    String valueColumn = null;
    // "id,value" names the series key column and the series label column
    StringTokenizer token = new StringTokenizer(mColumn,",");
    // Any count other than two treats the whole mColumn text as a single column name.
    if(token.countTokens() == 2) {
      idColumn = token.nextToken();
      valueColumn = token.nextToken();
    }
    int xColumnIndex = getColumnIndex(xColumn);
    int yColumnIndex = getColumnIndex(yColumn);
    Integer idColumnIndex = null;
    Integer valueColumnIndex = null;
    Integer mColumnIndex = null;
    if(idColumn != null) {
      idColumnIndex = getColumnIndex(idColumn);
      valueColumnIndex = getColumnIndex(valueColumn);
    }else {
      mColumnIndex = getColumnIndex(mColumn);
    }
    TimeSeries series = null;
    Timestamp time = null;
    Date date = null;
    int counter = getRowCount();
    for(int i=0;i<counter;i++) {
      series = null;
      String key = null;
      Object xVal = getValueAt(i, xColumnIndex);
      date = null;
      // Timestamp is tested first so it is converted to a plain Date; a String must be in JDBC
      // timestamp form.
      if(xVal instanceof Timestamp)
      {
        date = new Date(((Timestamp)xVal).getTime());
      }
      else if(xVal instanceof Date)
      {
        date = (Date)xVal;
      }
      else if(xVal instanceof String)
      {
        time = Timestamp.valueOf((String)xVal);
        date = new Date(time.getTime());
      }
      Number yVal = (Number)getValueAt(i, yColumnIndex);
      if(idColumn != null) {
        key = getValueAt(i, idColumnIndex).toString();
        String val = getValueAt(i, valueColumnIndex).toString();
        series = seriesMap.get(key);
        if(series == null) {
          if(granularity != null && granularity.equalsIgnoreCase("Hourly"))
          series = new TimeSeries(val, Hour.class);
          else
          series = new TimeSeries(val, Day.class);
        }
      }else {
        key = getValueAt(i, mColumnIndex).toString();
        series = seriesMap.get(key);
        if(series == null)
        {
          if(granularity != null && granularity.equalsIgnoreCase("Hourly"))
          series = new TimeSeries(key,Hour.class);
          else
          series = new TimeSeries(key,Day.class);
        }
      }
      // addOrUpdate lets a later row with the same hour or day replace the earlier value instead
      // of throwing.
      if(granularity != null && granularity.equalsIgnoreCase("Hourly"))
      series.addOrUpdate(new Hour(date),yVal);
      else
      series.addOrUpdate(new Day(date),yVal);
      seriesMap.put(key,series);
    }
    // Series reach the collection in the order their key first appeared in the rows.
    for(Iterator<TimeSeries> it = seriesMap.values().iterator();it.hasNext();){
      series = it.next();
      dataset.addSeries(series);
    }
    return dataset;
  }

  /**
   * Listener registration is ignored and the group is always null, so callers receive no change
   * events from this dataset.
   */
  public void addChangeListener(DatasetChangeListener arg0) {
  }

  public DatasetGroup getGroup() {
    return null;
  }

  public void removeChangeListener(DatasetChangeListener arg0) {
  }

  public void setGroup(DatasetGroup arg0) {
  }

  /**
   * Case-insensitive linear search that returns the first matching position, or -1 when no name
   * matches, including when columnName is null.
   */
  public int getColumnIndex(String columnName) {
    for(int i=0;i<columnNames.size();i++) {
      String cName = (String)columnNames.get(i);
      if(cName.equalsIgnoreCase(columnName))
      {
        return i;
      }
    }
    return -1;
  }
  /**
   * Converts & " < > to HTML entities and an apostrophe to &#92;&#39;, and leaves other
   * characters, including backslash, unchanged; for example, R&D's becomes R&amp;D&#92;&#39;s. The
   * input must not be null.
   */
  public String escapeString(String input)
  {
    StringBuilder result = new StringBuilder()    ;
    int length = input.length();
    for (int i = 0; i < length ;i++)
    {
      char c = input.charAt(i) ;
      if (c== '&') 
      {
        result.append("&amp;");
      }
      else if (c=='"') 
      {
        result.append("&quot;");
      }
      else if (c=='<') 
      {
        result.append("&lt;");
      }
      else if (c=='>') 
      {
        result.append("&gt;");
      }
      else if (c=='\'') 
      {
        result.append("&#92;&#39;");
      }
      else if (c=='\\') 
      {
        result.append("\\");
      }
      else 
      {
        result.append(c);//append as it is if there are no escape character matches
      }
    }
    return result.toString();
  }
}
