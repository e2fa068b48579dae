/*
 * Renders a raw byte count as megabytes and, on screen when links are enabled, turns it into an
 * HTML anchor whose URL comes from the column's VIEWNAME template. constructViewName resolves the
 * linked report id, ${CV_INDEX} and @{input} placeholders. renderCell then inserts the formatted
 * number for ${rowValue}, and performRowValueSubstitution fills $#{column} placeholders from the
 * result row. The URL and the label are HTML-escaped only after all substitution.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used for rendering Bytes to MB for the column
 * 
 */
public class BytesToMBTransformer implements InMemoryTransformer {
    
    @Override
    public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
        // Four fixed decimals and at least one integer digit, so 0.75 prints as 0.7500.
        DecimalFormat df = new DecimalFormat("#.####");
        df.setMinimumFractionDigits(4);
        df.setMinimumIntegerDigits(1);
        // Divides the parsed double by 1024*1024 = 1048576, e.g. 1572864 bytes gives 1.5000; value
        // becomes the formatted text.
        value = df.format(Double.parseDouble(value.toString()) / (1024.0 * 1024.0));
        Object viewName = row.get("VIEWNAME");
        // Exporting, a caller that disables links, or a null VIEWNAME returns only the formatted
        // text.
        if (!isForExporting && isLinkNeeded && viewName != null) {
            viewName = constructViewName(viewName.toString(), row, reportObj.getInputValues());
            // The megabyte text is used here because formatting already happened above.
            if (viewName.toString().indexOf("${rowValue}") != -1) {
                viewName = viewName.toString().replace("${rowValue}", value.toString());
            }
            viewName = performRowValueSubstitution(viewName.toString(), inMemoryObj.getDataObject(), inMemoryObj.getCvId(), reportResultRow);
            // Escaping both parts keeps substituted quotes and angle brackets from breaking out of
            // the href or the element; the link opens with target _self.
            viewName = "<a class='greenlinktxt' href=\"" + escapeHtml(String.valueOf(viewName)) + "\" target='_self' >" + escapeHtml(String.valueOf(value)) + "</a>";
            return viewName;
        }
        return value;
    }
    
    /**
     * This method will construct the view name for linked column
     */
    private String constructViewName(String viewName, Row row, Map<String, String> inputValues) {
        try {
            // The template is always taken from the row's VIEWNAME, not from the argument.
            viewName = row.get("VIEWNAME").toString();
            if (viewName.indexOf("${LINK_REPORT_ID}") != -1) {
                DataObject dataObjectGroupBy = null;
                // Looks up the navigation entry for this column's COLUMN_CONF_ID via the cached
                // persistence; only the first row is read.
                SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
                columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
                columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
                Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
                columnToReportNavigationSQ.setCriteria(navigationCriteria);
                dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
                Row columnToReportNavigationRow = null;
                if (!dataObjectGroupBy.isEmpty()) {
                    columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
                }
                // When no entry exists, ${LINK_REPORT_ID} is left unchanged in the template and
                // processing continues with the other placeholders.
                if (columnToReportNavigationRow != null) {
                    String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
                    viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
                }
                // ${CV_INDEX} is handled only for templates that contain ${LINK_REPORT_ID}.
                if (viewName.indexOf("${CV_INDEX}") != -1) {
                    viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
                }
            }
            
            // The first remaining @{ is located again on every pass; String.replace fills every
            // copy of that placeholder at once.
            for (int atIndex = viewName.indexOf("@{"); atIndex != -1; atIndex = viewName.indexOf("@{")) {
                int lastIndex = viewName.indexOf("}", atIndex);
                String inputName = viewName.substring(atIndex + 2, lastIndex);
                
                if (!inputName.equals("FROM") && !inputName.equals("TO")) {
                    // Inputs other than FROM and TO are inserted as given in the report input map.
                    viewName = viewName.replace("@{" + inputName + "}", inputValues.get(inputName));
                } else {
                    String timeZone = inputValues.get("timeZone");
                    int offset = 0;
                    
                    if (timeZone.equals("Local")) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(Timestamp.valueOf(inputValues.get(inputName)));
                        offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                    }
                    
                    // The input must be in Timestamp.valueOf form; the shifted time is printed in
                    // the JVM default zone as date, two spaces, then HH:mm.
                    Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
                    Date date = new Date(time.getTime() + offset);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    String startTime = simpleDateFormat.format(date);
                    
                    viewName = viewName.replace("@{" + inputName + "}", startTime);
                }
            }
        } catch (Exception e) {
            // A failure is printed and the template is returned with the substitutions made so
            // far.
            e.printStackTrace();
        }
        return viewName;
    }
    
    // Replaces each $#{column} placeholder with the value of that visible column in the result row
    private String performRowValueSubstitution(String viewName, DataObject dataObject, Long cvId, List<Object> orginalRowValues) {
        try {
            // Takes this custom view's configuration rows with VISIBLE 1 or 2; a row's rank among
            // them indexes the result row values.
            Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
            Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), Integer.valueOf(2), QueryConstants.EQUAL);
            criteria = criteria1.or(criteria2);
            
            int atIndex = viewName.indexOf("$#{");
            int columnIndex = -1;
            
            while (atIndex != -1) {
                int lastIndex = viewName.indexOf("}", atIndex);
                String inputName = viewName.substring(atIndex + 3, lastIndex);
                // Reset per placeholder so each one is resolved independently.
                columnIndex = -1;
                if (!dataObject.isEmpty()) {
                    int index = 0;
                    Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        // Case-insensitive match, first hit wins: visible rows HOST, BYTES make
                        // $#{bytes} resolve to index 1.
                        if(row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName)){
                            columnIndex = index;
                            break;
                        }
                       index++;
                    }
                }
                // The result row entry is substituted in its string form.
                viewName = viewName.replace("$#{" + inputName + "}", String.valueOf(orginalRowValues.get(columnIndex)));
                atIndex = viewName.indexOf("$#{");
            }
            
        } catch (Exception e) {
            // Errors are printed and the partly substituted string is returned.
            e.printStackTrace();
        }
        return viewName;
    }
    
    /**
     * Converts & < > " and ' to entities and copies every other character unchanged;
     * already-escaped text is escaped again.
     */
    private static String escapeHtml(String text) {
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
