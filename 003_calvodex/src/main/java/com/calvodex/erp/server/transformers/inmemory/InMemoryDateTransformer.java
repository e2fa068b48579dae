/*
 * Formats a timestamp cell with the column's DATE_FORMAT for the logged-in user and their time
 * zone; a null value, or a column without DATE_FORMAT, is returned unchanged.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * This class is used for rendering the date value for the column
 * 
 */
public class InMemoryDateTransformer implements InMemoryTransformer {
    
    @Override
    public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
        if (value != null) {
            Map<String, String> inputValues = reportObj.getInputValues();
            Object dateFormatDB = row.get("DATE_FORMAT");
            String format = null;
            String finalValue = value.toString();
            if (dateFormatDB != null) {
                // The loginId input must parse as a long; it selects the UI form of the stored
                // format key.
                format = DateTimeFormatUtil.getUIFormat(dateFormatDB.toString(), Long.parseLong(inputValues.get("loginId")));
                String userTimeZone = inputValues.get("timeZone");
                if (userTimeZone == null) {
                    // A request without a timeZone input falls back to the TIMEZONE system
                    // parameter.
                    userTimeZone = CommonUtil.getSymParameter("TIMEZONE");
                }
                // A value equal to the default time for "GMT" plus the zone text is treated as no
                // date and renders as null.
                if (finalValue.equalsIgnoreCase(TimeUtil.getDefaultTime("GMT" + userTimeZone))) {
                    return null;
                }
                // The string must be in Timestamp.valueOf form, or the parse throws.
                value = CommonUtil.formatDate(Timestamp.valueOf(finalValue), format, userTimeZone);
            }
        }
        return value;
    }
}
