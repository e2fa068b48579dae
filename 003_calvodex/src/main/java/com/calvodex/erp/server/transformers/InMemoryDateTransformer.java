/*
 * Formats an in-memory date cell in the user's time zone when the configuration row has a
 * DATE_FORMAT; without one the value passes through as-is.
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

public class InMemoryDateTransformer implements InMemoryTransformer {
	
	@Override
	public Object renderCell(Row row, Object columnValue, ReportParams repObj,
			InMemoryParams inMemoryObj, List<Object> reportResultRow,
			boolean isForExport, boolean isReportNavigationNeeded) {
		if(columnValue != null){	
			Map<String, String> inputValue = repObj.getInputValues();
			Object dateFormatObj = row.get("DATE_FORMAT");
			String format = null;
			Object value = columnValue;
			String finalValue = columnValue.toString();
			if(dateFormatObj !=null){
				format = DateTimeFormatUtil.getUIFormat(dateFormatObj.toString());
				String userTimeZone = (String) inputValue.get("timeZone");
				// Falls back to the system TIMEZONE parameter when the request gives none.
				if(userTimeZone==null){
					userTimeZone = CommonUtil.getSymParameter("TIMEZONE");
				}
				// A value equal to TimeUtil's default time for "GMT" plus that zone counts as
				// unset and renders as null.
				if(finalValue.equalsIgnoreCase(TimeUtil.getDefaultTime("GMT"+userTimeZone))){
					return null;
				}
				// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f] text and throws
				// IllegalArgumentException otherwise.
				value = CommonUtil.formatDate(Timestamp.valueOf(finalValue),format,userTimeZone);
			}
			return value;
		} //to return the value if it is null.
		return columnValue;
	}

}
