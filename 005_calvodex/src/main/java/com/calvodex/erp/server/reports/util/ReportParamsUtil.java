/*
 * Turns a report request's parameters into the string map that report queries read, and changes
 * that map in place. getInputValues copies the JSON values and passes them to
 * getProcessedInputValues. That step works out the FROM/TO time window, swaps some values for
 * stored query text and builds a business-hours condition. dailyTableHandler and
 * granularityHandler run on the same map later and need FROM and TO in Timestamp string form, as
 * setFromTo writes them. Each step runs only when its parameter key is present.
 */
package com.calvodex.erp.server.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ReportParamsUtil {

	/**
	 * Keys whose value is null or prints as the text "null" (as JSONObject.NULL does) are left
	 * out, so later steps see them as absent. Any failure is logged and rethrown unchecked, unlike
	 * getFilterInputs, which only logs.
	 */
	public static Map<String, String> getInputValues(JSONObject inputParamsMap) {
		Map<String, String> inputValues = null;
		try {
			inputValues = new HashMap<String, String>();
			String key = null;
			Iterator it = inputParamsMap.keys();
			while (it.hasNext()) {
				key = (String) it.next();
				if (inputParamsMap.get(key) != null && !inputParamsMap.get(key).toString().equals("null")) {
					inputValues.put(key, inputParamsMap.getString(key));
				}
			}
			getProcessedInputValues(inputValues);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return inputValues;
	}
	
	/**
	 * Every top-level value must be a JSON object, which becomes a string map under the same key;
	 * on a failure the error is logged and the filters read so far are returned.
	 */
	public static Map<String, Map<String, String>> getFilterInputs(JSONObject filterListValueJson) {
		Map<String, Map<String, String>> filterInputs = null;
		try {
			filterInputs = new HashMap<String, Map<String,String>>();
			String key = null;
			Iterator it = filterListValueJson.keys();
			while(it.hasNext()) {
				key = (String) it.next();
				JSONObject filterValueJson = filterListValueJson.getJSONObject(key);
				Map<String, String> filterValue = new HashMap<String, String>();
				Iterator valueIt = filterValueJson.keys();
				while(valueIt.hasNext()) {
					String filterParam = (String) valueIt.next();
					filterValue.put(filterParam, filterValueJson.getString(filterParam));
				}
				filterInputs.put(key, filterValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filterInputs;
	}

	/**
	 * The steps run in a fixed order on one map: time window, then query substitution, then
	 * business hours. Substitution checks every key, including the FROM, TO and blank defaults
	 * that setFromTo adds. The same map is returned.
	 */
	public static Map<String, String> getProcessedInputValues(Map<String, String> inputValues) throws Exception {
		if ((inputValues.containsKey("inputDays")) || (inputValues.containsKey("inputDaysWithTime"))) {
			setFromTo(inputValues);
		}
		if ((inputValues.containsKey("mailboxFeatures")) || (inputValues.containsKey("msgdelivSettings")) || (inputValues.containsKey("mailboxSizeLimit")) || (inputValues.containsKey("msgSettings"))
				|| (inputValues.containsKey("allotedSizeParam")) || (inputValues.containsKey("mailboxSizeColumn")) || (inputValues.containsKey("mailboxSize")) || (inputValues.containsKey("archiveState"))
				|| (inputValues.containsKey("distributionlistFeatures")) || (inputValues.containsKey("mailboxSizeRelation"))
				|| (inputValues.containsKey("trafficDomain")) || (inputValues.containsKey("ruleStatus"))) {
			processSQLQueries(inputValues);
		}
		if(inputValues.containsKey("businessHours")) {
			processBusinessHours(inputValues);
		}
		return inputValues;
	}
		 
	public static void processBusinessHours(Map<String, String> inputValues) {
		
		try {
			String businessHours = inputValues.get("businessHours");
			// The value all gives the condition 1=1, which every row meets; any value other than
			// all, businessHours or nonbusinessHours leaves businessHoursCri unset.
			if (businessHours.equals("all")) {
				inputValues.put("businessHoursCri", "1=1");
			} else if ((businessHours.equals("businessHours")) || (businessHours.equals("nonbusinessHours"))) {
				Long userId = Long.valueOf(0L);
				// A userId parameter takes precedence over the logged-in user's id; if it does not
				// parse as a long, the error is logged and no condition is set.
				if (inputValues.get("userId") == null) {
					userId = AuthUtil.getUserCredential().getUserId();
				} else {
					userId = Long.parseLong(inputValues.get("userId"));
				}
				JSONObject businessHoursSettings = BusinessHoursHandler.getBusinessHours(userId);
				if (businessHoursSettings == null) {
					businessHoursSettings = CommonUtil.setBusinessHours(userId);
				}
				QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String businessHoursQuery = qg.getBusinessHoursQuery(businessHoursSettings, businessHours);
				inputValues.put("businessHoursCri", businessHoursQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A value is replaced by ELEMENT_DBQUERY only when an ElementDBQueryMap row matches both its
	 * key and its current value; other values stay as they are.
	 */
	public static void processSQLQueries(Map<String, String> inputValues) {
		
		try {
			ArrayList<String> elementsList = new ArrayList<String>();
			Iterator<String> it = inputValues.keySet().iterator();
			while (it.hasNext()) {
				elementsList.add(it.next());
			}
			Criteria c = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementsList.toArray(new String[elementsList.size()]), 8);

			DataObject elementQueryMapDO = CommonUtil.getPersistence().get("ElementDBQueryMap", c);
			Iterator<String> elementIt = elementsList.iterator();
			while (elementIt.hasNext()) {
				String elementName = elementIt.next();
				Criteria nameCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementName, 0);

				Criteria valueCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_VALUE"), inputValues.get(elementName), 0);

				// Rows are filtered in memory from the single fetched DataObject, so only one
				// database read happens however many keys there are; only the first matching row
				// counts.
				Iterator<Row> rowIt = elementQueryMapDO.getRows("ElementDBQueryMap", nameCri.and(valueCri));
				if (rowIt.hasNext()) {
					Row row = rowIt.next();
					String dbQuery = (String) row.get("ELEMENT_DBQUERY");
					inputValues.put(elementName, dbQuery);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFromTo(Map<String, String> inputValues) {
	
		String inputDays;
		// inputDaysWithTime takes precedence over inputDays and uses minute-level
		// startTime/endTime fields; inputDays uses date-only startDate/endDate.
		if (inputValues.containsKey("inputDaysWithTime")) {
			inputDays = inputValues.get("inputDaysWithTime");
			// A blank startTime or startDate is added so that, for preset periods, the containsKey
			// checks at the end find the key and fill it.
			if (!inputValues.containsKey("startTime")) {
				inputValues.put("startTime", "");
				inputValues.put("endTime", "");
			}
		} else {
			inputDays = inputValues.get("inputDays");
			if (!inputValues.containsKey("startDate")) {
				inputValues.put("startDate", "");
				inputValues.put("endDate", "");
			}
		}
		String timeZone = inputValues.get("timeZone");
		// QUERY_TIME_ZONE uses the raw parameter before the fallback below, so a missing timeZone
		// gives the local zone here, while the period itself uses the TIMEZONE setting.
		if ((timeZone != null) && (timeZone.equals("GMT"))) {
			inputValues.put("QUERY_TIME_ZONE", "GMT");
		} else {
			inputValues.put("QUERY_TIME_ZONE", CommonUtil.getLocalTimeZone());
		}
		if (timeZone == null) {
			timeZone = CommonUtil.getSymParameter("TIMEZONE");
		}
		if (inputDays == null) {
			inputValues.put("FROM", "''");
			inputValues.put("TO", "''");
		} else if (inputDays.equals("customPeriod")) {
			String startTime = inputValues.get("startTime");
			String startDate = inputValues.get("startDate");
			// A custom period uses startTime when it is not blank, otherwise startDate; when both
			// are blank, FROM and TO are not set.
			if ((startTime != null) && (!startTime.isEmpty())) {
				Timestamp FROM = TimeUtil.getTime(startTime, timeZone);
				Timestamp TO = TimeUtil.getTime(inputValues.get("endTime"), timeZone);
				// An end of 23:59 is moved to the end of that minute. Calendar field 13 is SECOND
				// and 14 is MILLISECOND, so 23:59:00 becomes 23:59:59 plus the customPeriod
				// millisecond count, which must parse as an int.
				if ((TO.getMinutes() == 59) && (TO.getHours() == 23)) {
					Calendar cal = GregorianCalendar.getInstance();
					cal.setTimeInMillis(TO.getTime());
					cal.add(13, 59);
					QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
					cal.add(14, Integer.parseInt(qg.getQuery("customPeriod")));
					TO = new Timestamp(cal.getTimeInMillis());
				}
				inputValues.put("FROM", FROM.toString());
				inputValues.put("TO", TO.toString());
			} else if ((startDate != null) && (!startDate.isEmpty())) {
				Map<String, Timestamp> periodMap = TimeUtil.getTime(startDate, inputValues.get("endDate"), timeZone);
				inputValues.put("FROM", periodMap.get("FROM").toString());
				inputValues.put("TO", periodMap.get("TO").toString());
			}
		} else {
			Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod(inputDays, timeZone);
			inputValues.put("FROM", periodMap.get("FROM").toString());
			inputValues.put("TO", periodMap.get("TO").toString());
			// The display fields are rewritten from FROM and TO with the zone offset, so the shown
			// range matches the range queried.
			int offset = TimeUtil.getOffset(timeZone);
			if (inputValues.containsKey("startTime")) {
				inputValues.put("startTime", TimeUtil.formatDate(inputValues.get("FROM"), offset, "yyyy-MM-dd  HH:mm"));
				inputValues.put("endTime", TimeUtil.formatDate(inputValues.get("TO"), offset, "yyyy-MM-dd  HH:mm"));
			} else if (inputValues.containsKey("startDate")) {
				inputValues.put("startDate", TimeUtil.formatDate(inputValues.get("FROM"), offset, "yyyy-MM-dd"));
				inputValues.put("endDate", TimeUtil.formatDate(inputValues.get("TO"), offset, "yyyy-MM-dd"));
			}
		}
	}

	/**
	 * Only when tableName, FROM and TO are all present, the window is widened to whole days, from
	 * 00:00:00 to 23:59:59.
	 */
	public static void dailyTableHandler(Map<String, String> inputValues) {
		String tableName = inputValues.get("tableName");
		if (tableName != null) {
			if ((inputValues.get("FROM") != null) && (inputValues.get("TO") != null)) {
				Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
				Timestamp to = Timestamp.valueOf(inputValues.get("TO"));
				from = TimeUtil.setDate(from, 0, 0, 0, 0);
				to = TimeUtil.setDate(to, 23, 59, 59, 0);
				inputValues.put("FROM", from.toString());
				inputValues.put("TO", to.toString());
				String startTime = inputValues.get("startTime");
				String endTime = inputValues.get("endTime");
				// Both times are cut at their first space, so endTime must be present and both
				// must hold a space, as setFromTo's formatted values do.
				if (startTime != null) {
					int dateEndIndex = startTime.indexOf(" ");
					startTime = startTime.substring(0, dateEndIndex) + " 00:00";
					inputValues.put("startTime", startTime);
					dateEndIndex = endTime.indexOf(" ");
					endTime = endTime.substring(0, dateEndIndex) + " 23:59";
					inputValues.put("endTime", endTime);
				}
			}
		}
	}

	/**
	 * Chooses Hourly or Daily from the FROM–TO span unless granularity is absent or Summary. A
	 * missing TO skips it; isMultipleTable must be present when TO is.
	 */
	public static void granularityHandler(Map<String, String> inputValues) {	
		
		String granularity = inputValues.get("granularity");
		if ((granularity != null) && (!granularity.equals("Summary"))) {
			if ((String) inputValues.get("TO") != null) {
				Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
				Timestamp to = Timestamp.valueOf(inputValues.get("TO"));
				// Span in seconds. 172800 is two days (48 × 3600), so a 36-hour window of 129600
				// seconds counts as short.
				long difference = to.getTime() / 1000L - from.getTime() / 1000L;
				String isMultipleTable = inputValues.get("isMultipleTable");
				if (isMultipleTable.equalsIgnoreCase("true")) {
					Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

					// The cutoff is 35 days before now in GMT (field 5 is DATE). The literal time
					// in the pattern fixes it to 23:59:59 of that day.
					expiryDate.add(5, -35);
					String expiryTime = TimeUtil.formatDate(expiryDate.getTime(), "yyyy-MM-dd 23:59:59.0000");
					Timestamp expiry = Timestamp.valueOf(expiryTime);
					// tableName is removed and set again, as Daily, only when the window reaches
					// the cutoff.
					if (inputValues.containsKey("tableName")) {
						inputValues.remove("tableName");
					}
					// Any bound on or before the cutoff forces Daily. Hourly also needs inputDays
					// set and not equal to thisWeek or thisMonth. A zero or negative span leaves
					// granularity unchanged.
					if ((to.before(expiry)) || (to.equals(expiry)) || (from.before(expiry)) || (from.equals(expiry))) {
						inputValues.put("granularity", "Daily");
						inputValues.put("tableName", "Daily");
					} else if ((difference > 0L) && (difference <= 172800L) && (inputValues.get("inputDays") != null) && (!inputValues.get("inputDays").equals("thisWeek"))
							&& (!inputValues.get("inputDays").equals("thisMonth"))) {
						inputValues.put("granularity", "Hourly");
					} else if (difference > 172800L) {
						inputValues.put("granularity", "Daily");
					}
				} else if ((difference > 0L) && (difference <= 172800L)) {
					inputValues.put("granularity", "Hourly");
				} else if (difference > 172800L) {
					inputValues.put("granularity", "Daily");
				}
			}
		}
	}
}
