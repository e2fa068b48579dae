/*
 * Formats a timestamp cell of an in-memory report in the user's date format and time zone. This
 * happens only when the row carries a DATE_FORMAT entry; otherwise the value is passed back
 * unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class InMemoryDateTransformer implements InMemoryTransformer {
    @Override
    public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
        if (value != null) {
            Map<String,String> inputValues = reportObj.getInputValues();
            Object dateFormatDB = row.get("DATE_FORMAT");
            String format = null;
            String finalValue = value.toString();
            if (dateFormatDB != null) {
                // loginId must be present and numeric in the input values; it selects the user's
                // display format through DateTimeFormatUtil.
                Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
                format = DateTimeFormatUtil.getUIFormat(dateFormatDB.toString(), loginId.get());
                String userTimeZone = inputValues.get("timeZone");
                // Falls back to the stored personal TIMEZONE setting when the request supplies no
                // zone.
                if(userTimeZone == null){
                    userTimeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                }
                // A value equal to the default time for that GMT-prefixed zone counts as no date
                // and returns null. Any other value must be in Timestamp.valueOf's yyyy-[m]m-[d]d
                // hh:mm:ss[.f...] form, or an IllegalArgumentException is thrown.
                if (finalValue.equalsIgnoreCase(TimeUtil.getDefaultTime("GMT" + userTimeZone))) {
                    return null;
                } else {
                    value = CommonUtil.formatDate(Timestamp.valueOf(finalValue), format, userTimeZone);
                }
            }
        }
        return value;
    }
}
