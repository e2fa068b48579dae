/*
 * Turns a raw report cell into its display value: dates are formatted in the user's UI format and
 * time zone, and cells whose VIEWNAME is a URL template become hyperlinks or a header drop-down. A
 * VIEWNAME of "BOOLEAN" or "htmlentities" switches the value to True/False or to its escaped text.
 * The URL template is filled in three passes: "${...}" from result-set columns, "@{...}" from the
 * request's input values and "$#{...}" from result-set strings, with a whole-day range added for
 * Date cells. The ColumnConfiguration overload applies only the date and BOOLEAN rules and builds
 * no links.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class DefaultTransformer implements Transformer {

	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		if (value != null) {
			Object finalValue = value;
			String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
			String format = null;
			if (dateFormatDB != null) {
				// A date format on the column requires a numeric "loginId" input; without one
				// parseLong throws.
				Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB,loginId.get());
				String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
				// Values starting with 1970 or 1969 render as null, and values starting with 1753
				// or 1752 as "never"; the test is on the string, so it relies on the text starting
				// with the year.
				if (value.toString().toLowerCase().startsWith("1970") || value.toString().toLowerCase().startsWith("1969") ) {
					return null;
				}
				else if (value.toString().toLowerCase().startsWith("1753") || value.toString().toLowerCase().startsWith("1752") ) {
					finalValue = "never";
				}
				else 
				{
					boolean timeZoneDBFormat =false;
					
					// a trailing zone pattern is cut off and the user's time zone name appended instead
					if(format.endsWith("z")){
					 	// Drops the last two characters, e.g. "dd/MM/yyyy HH:mm z" becomes
					 	// "dd/MM/yyyy HH:mm".
					 	format = format.substring(0,format.length()-2);
					 	timeZoneDBFormat = true;
					}
					// The value must be in Timestamp text form, "yyyy-mm-dd hh:mm:ss[.f...]", or
					// valueOf throws.
					finalValue = CommonUtil.formatDate(Timestamp.valueOf(value.toString()), format, userTimeZone);
					if(timeZoneDBFormat) finalValue = finalValue + " "+CommonUtil.getERPUsersPersonal("TIMEZONE");
				}
			}
			String viewName = (String) columnMap.get("VIEWNAME");
			// Links are built only for screen output, only when asked for, and never for a "0"
			// value.
			if (viewName != null && !(isForExporting) && isLinkNeeded && !value.toString().equals("0")) {
				// LINK_REPORT_ID and then CV_INDEX are filled from the column map before the
				// generic pass, which would otherwise look them up in the result set; CV_INDEX is
				// only substituted when the template also holds LINK_REPORT_ID.
				if (viewName.indexOf("${LINK_REPORT_ID}") != -1) {
					viewName = viewName.replace("${LINK_REPORT_ID}", columnMap.get("LINK_REPORT_ID").toString());
					if (viewName.indexOf("${CV_INDEX}") != -1) {
						viewName = viewName.replace("${CV_INDEX}", columnMap.get("CV_INDEX").toString());
					}

				}
				try {
					// Each pass takes the first remaining "${" and replaces every copy of that
					// placeholder, so the loop ends when none is left. A name like "Table.COL" is
					// matched on the text after the first dot, and a name absent from the result
					// set becomes the text "null".
					for (int index = viewName.indexOf("${"); index != -1; index = viewName.indexOf("${")) {
						boolean flag = false;
						int lastIndex = viewName.indexOf("}", index);
						String columnAlias = viewName.substring(index + 2, lastIndex);
						ResultSetMetaData rsData = resultSet.getMetaData();
						int columnCount = rsData.getColumnCount();
						for (int i = 1; i < columnCount + 1; i++) {
							int colindex = columnAlias.indexOf(".");
							String columnName = columnAlias.substring(colindex + 1, columnAlias.length());
							if (rsData.getColumnName(i).equalsIgnoreCase(columnName)) {
								flag = true;
								break;
							}

						}
						if (flag) {
							int colindex = columnAlias.indexOf(".");

							String columnName = columnAlias.substring(colindex + 1, columnAlias.length());
							viewName = viewName.replace("${" + columnAlias + "}",CommonUtil.htmlEscape(String.valueOf(resultSet.getObject(columnName))));
						} else {
							viewName = viewName.replace("${" + columnAlias + "}", "null");
						}
					}

					// nextIndex moves the scan past inserted text: for FROM, TO, startDate and
					// endDate the placeholder is removed, so scanning restarts at the same spot;
					// for other inputs it skips the escaped value, so an input containing "@{" is
					// not expanded again.
					for (int atIndex = viewName.indexOf("@{"), nextIndex = 0; atIndex != -1; atIndex = viewName.indexOf("@{", nextIndex)) {
						int lastIndex = viewName.indexOf("}", atIndex);
						nextIndex = atIndex;
						String inputName = viewName.substring(atIndex + 2, lastIndex);// get the inputname from the viewName
						// FROM and TO are shifted by the zone's raw offset and shown to the
						// minute, with two spaces before the time; a +5:30 zone adds 19,800,000
						// ms, so 23:00 becomes 04:30 of the next day. A raw offset leaves out
						// daylight saving.
						if (inputName.equals("FROM") || inputName.equals("TO")) {
							String timeZone = inputValues.get("timeZone");
							int offset = 0;
							if (!timeZone.equals("GMT")) {
								TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
								offset = offtime_zone.getRawOffset();

							}
							Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
							Date date = new Date(time.getTime() + offset);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
							String startTime = simpleDateFormat.format(date);
							viewName = viewName.replace("@{" + inputName + "}", startTime);

						} 
						else if (inputName.equals("startDate")) {
							String timeZone = inputValues.get("timeZone");
							int offset = 0;
							if (!timeZone.equals("GMT")) {
								TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
								offset = offtime_zone.getRawOffset();

							}
							Timestamp time = Timestamp.valueOf(inputValues.get("FROM"));
							Date date = new Date(time.getTime() + offset);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							String startTime = simpleDateFormat.format(date);
							viewName = viewName.replace("@{" + inputName + "}", startTime);
						}
						else if (inputName.equals("endDate")) {
							String timeZone = inputValues.get("timeZone");
							int offset = 0;
							if (!timeZone.equals("GMT")) {
								TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
								offset = offtime_zone.getRawOffset();

							}
							Timestamp time = Timestamp.valueOf(inputValues.get("TO"));
							Date date = new Date(time.getTime() + offset);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							String startTime = simpleDateFormat.format(date);
							viewName = viewName.replace("@{" + inputName + "}", startTime);
						}
						else  {
							// Only this occurrence is replaced, by cutting the text around the
							// placeholder.
							String inputValue = CommonUtil.htmlEscape(inputValues.get(inputName));
							viewName = viewName.substring(0, atIndex) + inputValue + viewName.substring(lastIndex + 1);
							nextIndex = atIndex + inputValue.length();
						}
					}
					// Each $#{name} is filled with that column's string from the current row.
					for (int startIndex = viewName.indexOf("$#{"); startIndex != -1; startIndex = viewName
							.indexOf("$#{")) {
						int lastIndex = viewName.indexOf("}", startIndex);
						String inputName = viewName.substring(startIndex + 3, lastIndex);
						viewName = viewName.replace("$#{" + inputName + "}",CommonUtil.htmlEscape(resultSet.getString(inputName)));
					}
					// For a Date cell the link covers that whole day, from 00:00 to 23:59.
					if (value instanceof Date) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String date = simpleDateFormat.format(value);
						String startTime = date.concat("  00:00");
						String endTime = date.concat("  23:59");
						viewName = viewName.concat("&startTime=" + startTime + "&endTime=" + endTime);
					}

					// The drop-down header is the text between "H@" and "@H" in the filled
					// template.
					if (viewName.contains("dropDownWithHeader")) {
						finalValue = TransformerUtil.getDropDownWithHeaderHTML(
								CommonUtil.htmlEscape(finalValue.toString()), viewName,
								viewName.substring(viewName.indexOf("H@") + 2, viewName.indexOf("@H")));
					}

					else {
						// Otherwise the escaped display value is wrapped in an anchor that opens
						// the filled template in the same frame.
						StringBuffer tempValue = new StringBuffer("<a class='greenlinktxt' href=\""+viewName +"\" ");
						tempValue = tempValue.append("target='_self' >");
						tempValue = tempValue.append(CommonUtil.htmlEscape(finalValue.toString()) + "</a>");
						finalValue = tempValue.toString();
					}

				} catch (SQLException e) {
					// A failed fill leaves finalValue as the formatted value, without a link.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// "1", "true" and "t" in any case read as "True"; every other value as "False".
			if(viewName != null && viewName.equalsIgnoreCase("BOOLEAN") ){
				if(value.toString().equalsIgnoreCase("1") || value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("t") ){
					finalValue = "True";
				}
				else{
					finalValue = "False";
				}
			}

			// Shows the escaped raw value on screen and replaces any date formatting done above;
			// exported values keep finalValue.
			if(!isForExporting && viewName != null && viewName.equalsIgnoreCase("htmlentities")){
				finalValue = CommonUtil.htmlEscape(value.toString());
			}
			
			return finalValue;
		}
		return value;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded,
			List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		// Same date and BOOLEAN rules as the first overload, read from the ColumnConfiguration;
		// the view name is never used for links here.
		if (value != null) {
			Object finalValue = value;
			String dateFormatDB = columnConfiguration.getDateFormat();
			String format = null;
			if (dateFormatDB != null) {
				Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB,loginId.get());
				String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
				if (value.toString().toLowerCase().startsWith("1970") || value.toString().toLowerCase().startsWith("1969") ) {
					return null;
				}
				else if (value.toString().toLowerCase().startsWith("1753") || value.toString().toLowerCase().startsWith("1752") ) {
					finalValue = "never";
				}
				else 
				{
					boolean timeZoneDBFormat =false;
					
					// a trailing zone pattern is cut off and the user's time zone name appended instead
					if(format.endsWith("z")){
					 	format = format.substring(0,format.length()-2);
					 	timeZoneDBFormat = true;
					}
					finalValue = CommonUtil.formatDate(Timestamp.valueOf(value.toString()), format, userTimeZone);
					if(timeZoneDBFormat) finalValue = finalValue + " "+CommonUtil.getERPUsersPersonal("TIMEZONE");
				}
			}
			String viewName = columnConfiguration.getViewName();
			if(viewName != null && viewName.equalsIgnoreCase("BOOLEAN") ){
				if(value.toString().equalsIgnoreCase("1") || value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("t") ){
					finalValue = "True";
				}
				else{
					finalValue = "False";
				}
			}

			return finalValue;
		}
		return value;
	}

}
