/*
 * Converts a byte-count cell to megabytes with four decimals. When links are wanted, the cell is
 * not being exported and the row has a VIEWNAME template, the template is expanded in order: a
 * linked report id and CV index, @{input} values, ${rowValue} with the megabyte string, then
 * $#{column} values from the result row. The expanded string is then parsed into a JSON object
 * holding reportId, inputObj and value. In every other case the formatted string is returned. The
 * helpers catch their own exceptions, print them and return whatever has been substituted so far.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONObject;

public class BytesToMBTransformer implements InMemoryTransformer{
    @Override
    public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj,
                             List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
        // The pattern together with minimum fraction digits 4 gives exactly four decimals, and
        // minimum integer digits 1 keeps a leading zero. For example, 1572864 / 1048576 = 1.5
        // becomes "1.5000". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.####");
        df.setMinimumFractionDigits(4);
        df.setMinimumIntegerDigits(1);
        // This step is outside any try, so a non-numeric value throws NumberFormatException out of
        // renderCell.
        value = df.format(Double.parseDouble(value.toString()) /1048576.0);
        Object viewName = row.get("VIEWNAME");
        if(!isForExporting && isLinkNeeded && viewName != null){
            // constructViewName ignores the string passed here and reads VIEWNAME from the row
            // again.
            viewName = constructViewName(viewName.toString(), row, reportObj.getInputValues());
            // The placeholder receives the formatted megabyte string, not the raw byte count.
            if(viewName.toString().indexOf("${rowValue}") != -1){
                viewName = viewName.toString().replace("${rowValue}", value.toString());
            }
            // $#{} column placeholders are resolved last, after the input and ${rowValue}
            // substitutions.
            viewName = performRowValueSubstitution(viewName.toString(), inMemoryObj.getDataObject(), inMemoryObj.getCvId(), reportResultRow);
            String finalViewName = viewName.toString();
            JSONObject retVal = new JSONObject();
            try {
                // With "...reportId=42&x=1", the start index plus 8 for "reportId" plus 1 for '='
                // reaches "42", and the slice ends at the next '&', or at the end of the string
                // when there is none.
                if(finalViewName.indexOf("reportId") != -1) {
                    int index = finalViewName.indexOf("reportId");
                    int index2 = finalViewName.indexOf("&", index);
                    if (index2 == -1) {
                        index2 = finalViewName.length();
                    }
                    retVal.put("reportId", finalViewName.substring(index + "reportId".length() + 1, index2));
                }
                // Everything after "inputFlag=" is split into key=value pairs, so
                // "inputFlag=a=1&b=2" gives {a:1, b:2}. A pair without '=' throws
                // ArrayIndexOutOfBoundsException; the catch then leaves inputObj and value out of
                // retVal.
                if(finalViewName.indexOf("inputFlag") != -1) {
                    int index1 = finalViewName.indexOf("inputFlag");
                    String inputStr = finalViewName.substring(index1 + "inputFlag".length() + 1);
                    String [] keys = inputStr.split("&");
                    JSONObject inputObj = new JSONObject();
                    for (int i = 0; i < keys.length; i++) {
                        String inputEle = keys[i];
                        String [] keyValue = inputEle.split("=");
                        inputObj.put(keyValue[0], keyValue[1]);
                    }
                    retVal.put("inputObj", inputObj);
                }
                // value is put last, so any earlier exception leaves it out of the returned
                // object.
                retVal.put("value", value.toString());
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return retVal;
        }else{
            return value;
        }
    }

    /**
     * The parameter is overwritten at once by the row's VIEWNAME. ${CV_INDEX} is only replaced
     * when the template also contains ${LINK_REPORT_ID}.
     */
    private String constructViewName(String viewName, Row row, Map<String, String> inputValues){
        try{
            // for column navigation reportId replacement
            viewName = row.get("VIEWNAME").toString();
            if(viewName.indexOf("${LINK_REPORT_ID}") != -1){
                DataObject dataObjectGroupBy = null;
                SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(
                        new Table("ColumnToReportNavigationMap"));
                columnToReportNavigationSQ.addSelectColumn(Column
                        .getColumn("ColumnToReportNavigationMap",
                                "COLUMN_CONF_ID"));
                columnToReportNavigationSQ.addSelectColumn(Column.getColumn(
                        "ColumnToReportNavigationMap",
                        "REPORT_ID"));
                Criteria navigationCriteria = new Criteria(Column.getColumn(
                        "ColumnToReportNavigationMap",
                        "COLUMN_CONF_ID"),
                        row.get("COLUMN_CONF_ID"), 0);
                columnToReportNavigationSQ.setCriteria(navigationCriteria);
                // Looks up the navigation mapping for this row's COLUMN_CONF_ID through the cached
                // persistence and takes the first matching row.
                dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
                Row columnToReportNavigationRow = null;
                if (!dataObjectGroupBy.isEmpty()){
                    columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
                }
                // With no mapping row, ${LINK_REPORT_ID} stays in the string unchanged.
                if (columnToReportNavigationRow != null) {
                    String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
                    viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
                }
                if(viewName.indexOf("${CV_INDEX}") != -1){
                    viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
                }
            }
            // replace @{inputName} placeholders with input values
            int atIndex = viewName.indexOf("@{");
            // Each pass replaces every occurrence of the first name found and then scans again
            // from the start. A missing closing brace makes substring throw; a name absent from
            // inputValues passes null to replace, which throws NullPointerException. Either way
            // the catch returns the partly substituted string.
            while (atIndex != -1){
                int lastIndex = viewName.indexOf("}", atIndex);
                String inputName = viewName.substring(atIndex + 2, lastIndex);
                if(!inputName.equals("FROM") && !inputName.equals("TO")){
                    viewName = viewName.replace("@{" + inputName + "}", inputValues.get(inputName));
                }else{
                    // FROM and TO must parse with Timestamp.valueOf. For "Local", the current zone
                    // and DST offsets of the default zone are added; in a zone at +1 hour with DST
                    // active that is 7200000 ms, so the time shifts by two hours. A missing
                    // timeZone throws and is caught.
                    String timeZone = inputValues.get("timeZone");
                    int offset = 0;
                    if(timeZone.equals("Local")){
                        Calendar cal = Calendar.getInstance();
                        offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                    }
                    Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
                    Date date = new Date(time.getTime()+offset);
                    // The pattern puts two spaces between the date and the time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    String startTime = simpleDateFormat.format(date);
                    viewName = viewName.replace("@{" + inputName + "}", startTime);
                }
                atIndex = viewName.indexOf("@{");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return viewName;
    }

    /**
     * Resolves each $#{name} to a position among the ColumnConfiguration rows for cvId with
     * VISIBLE 1 or 2, counted in iteration order. That position indexes reportResultRow; a name
     * matching the third such row, ignoring case, gives index 2.
     */
    private String performRowValueSubstitution(String viewName, DataObject dataObject,
                                               Long cvId, List<Object> orginalRowValues){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"),
                    cvId, 0);
            Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),
                    1, 0);
            Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),
                    2, 0);
            criteria = criteria1.or(criteria2);
            int atIndex = viewName.indexOf("$#{");
            int columnIndex = -1;
            while (atIndex != -1) {
                // Reset for each placeholder so a match from the previous name is never reused.
                columnIndex = -1;
                int lastIndex = viewName.indexOf("}", atIndex);
                String inputName = viewName.substring(atIndex + 3, lastIndex);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
                    int index = 0;
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        if (row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName)) {
                            columnIndex = index;
                            break;
                        } else {
                            index = index + 1;
                        }
                    }
                }
                // An unmatched name, or an empty dataObject, leaves index -1, so get throws. The
                // catch then returns the string substituted up to that point.
                viewName = viewName.replace("$#{" + inputName + "}", String.valueOf(orginalRowValues.get(columnIndex)));
                atIndex = viewName.indexOf("$#{");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return viewName;
    }
}
