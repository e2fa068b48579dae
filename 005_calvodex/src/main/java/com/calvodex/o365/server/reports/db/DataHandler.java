package com.calvodex.o365.server.reports.db;

import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.o365.server.management.handler.UIDataHandler;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts report values between the form PowerShell returns, the form stored in the result
 * tables and the text shown in the UI. Texts that are resource keys are returned as keys; callers
 * pass every result through the resource bundle.
 */
public class DataHandler {

	private static final Pattern BYTES = Pattern.compile("\\(([0-9,.]+) bytes\\)");
	private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?[0-9]+)[^)]*\\)/");
	private static final String[] DATE_FORMATS = { "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss" };
	private static final String[] SIZE_UNITS = { "Bytes", "KB", "MB", "GB", "TB" };

	/**
	 * The display key of a license (AccountSkuId "tenant:SKU"). The SKU part is named the way
	 * service codes are; an unknown SKU is returned as it is. Null gives "-".
	 */
	public static String getDispNameForAccountSKU(String accountSkuId) {
		if (accountSkuId == null || accountSkuId.trim().isEmpty()) {
			return "-";
		}
		String sku = accountSkuId.substring(accountSkuId.indexOf(':') + 1);
		return UIDataHandler.getServiceNameFromCode(sku);
	}

	/**
	 * The stored values to search for when a user filters or searches a column with the given
	 * display text: labels become their codes, "-" becomes the blank forms.
	 */
	public static Object[] getReverseCustomData(String tableName, String columnName, Long dataType, Object value) {
		return FilterUtil.getReverseCustomData(tableName, columnName, dataType, value);
	}

	/**
	 * Milliseconds as days, hours, minutes and seconds, leaving out zero parts: 93784000 gives
	 * "1 d 2 h 3 m 4 s". Null gives "-", zero "0 s".
	 */
	public static String getUICustomizedDuration(Long millis) {
		if (millis == null) {
			return "-";
		}
		long seconds = millis / 1000;
		long[] parts = { seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60 };
		String[] units = { "d", "h", "m", "s" };
		StringBuilder duration = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0) {
				duration.append(duration.length() > 0 ? " " : "").append(parts[i]).append(" ").append(units[i]);
			}
		}
		return duration.length() > 0 ? duration.toString() : "0 s";
	}

	/**
	 * Bytes in the largest unit that keeps the value at 1 or more, with two decimals: 1536 gives
	 * "1.50 KB". -1 gives the unlimited label key, null "-".
	 */
	public static String getUICustomizedSize(Long bytes) {
		if (bytes == null) {
			return "-";
		}
		if (bytes == -1L) {
			return "o365.reports.delivery_settings.recipient_limit.unlimited";
		}
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " " + SIZE_UNITS[0] : String.format(Locale.ENGLISH, "%.2f %s", size, SIZE_UNITS[unit]);
	}

	/**
	 * The label key of a mailbox logon type (the codes FilterUtil maps back). Other codes are
	 * returned as their number, null as "-".
	 */
	public static String getLogonType(Long logonType) {
		if (logonType == null) {
			return "-";
		}
		switch (logonType.intValue()) {
			case 0: return "o365.report.logon_value.owner";
			case 1: return "o365.report.logon_value.admin";
			case 2: return "o365.report.logon_value.delegate";
			case 3: return "o365.report.logon_value.datacenter_transport";
			case 4: return "o365.report.logon_value.datacenter_service";
			case 6: return "o365.report.logon_value.delegate_admin";
			default: return logonType.toString();
		}
	}

	/**
	 * The label key of an audit user type (the codes FilterUtil maps back). Other codes are
	 * returned as their number, null as "-".
	 */
	public static String getUserType(Long userType) {
		if (userType == null) {
			return "-";
		}
		switch (userType.intValue()) {
			case 0: return "o365.report.user_type.regular_user";
			case 2: return "o365.report.user_type.admin";
			case 3: return "o365.report.user_type.datacenter_transport";
			case 4: return "o365.report.user_type.system_account";
			case 5: return "o365.report.user_type.application";
			case 6: return "o365.report.user_type.service_principal";
			default: return userType.toString();
		}
	}

	/**
	 * The value to store in column for the attribute's value in dataObject. dataObject carries the
	 * record's attributes and DATA_TYPE, the column's type in the data dictionary. A column named
	 * O365_ACCOUNT_ID takes the record's account. Numbers accept PowerShell sizes such as
	 * "1.5 GB (1,610,612,736 bytes)", "Unlimited" (-1) and dates (as epoch milliseconds); dates
	 * accept /Date(ms)/, epoch milliseconds and the usual PowerShell date texts. A value that does not convert is stored as
	 * null for typed columns and as its text otherwise.
	 */
	public static Object getDBCustomizedValues(String column, String attributeName, JSONObject dataObject) {
		if ("O365_ACCOUNT_ID".equalsIgnoreCase(column) && dataObject.has("O365_ACCOUNT_ID")) {
			return dataObject.opt("O365_ACCOUNT_ID");
		}
		Object value = attributeName != null ? dataObject.opt(attributeName) : null;
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		String dataType = String.valueOf(dataObject.opt("DATA_TYPE")).toUpperCase(Locale.ENGLISH);
		String text = (value instanceof JSONArray || value instanceof JSONObject) ? value.toString() : String.valueOf(value).trim();
		try {
			switch (dataType) {
				case "BIGINT":
				case "INTEGER":
				case "TINYINT":
				case "SMALLINT": {
					Long number = toLong(value, text);
					if (number == null) {
						return null;
					}
					return dataType.equals("BIGINT") ? (Object) number : (Object) Integer.valueOf(number.intValue());
				}
				case "DOUBLE":
				case "FLOAT":
				case "DECIMAL":
					return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
				case "BOOLEAN":
					return value instanceof Boolean ? value : Boolean.valueOf(text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("enabled"));
				case "DATETIME":
				case "TIMESTAMP":
				case "DATE": {
					Long millis = toMillis(value, text);
					return millis != null ? new Timestamp(millis) : null;
				}
				default:
					return text;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static Long toLong(Object value, String text) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (text.isEmpty()) {
			return null;
		}
		if (text.equalsIgnoreCase("unlimited")) {
			return -1L;
		}
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
			return text.equalsIgnoreCase("true") ? 1L : 0L;
		}
		Matcher bytes = BYTES.matcher(text);
		if (bytes.find()) {
			return new BigDecimal(bytes.group(1).replace(",", "")).longValue();
		}
		try {
			return new BigDecimal(text.replace(",", "")).longValue();
		} catch (NumberFormatException e) {
			// dates kept as epoch milliseconds
			return toMillis(value, text);
		}
	}

	private static Long toMillis(Object value, String text) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		Matcher msDate = MS_DATE.matcher(text);
		if (msDate.find()) {
			return Long.parseLong(msDate.group(1));
		}
		if (text.matches("-?[0-9]+")) {
			return Long.parseLong(text);
		}
		for (String format : DATE_FORMATS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
				sdf.setLenient(false);
				return sdf.parse(text).getTime();
			} catch (Exception e) {
				// try the next form
			}
		}
		return null;
	}
}
