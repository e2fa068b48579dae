/*
 * Normalizes report input parameters, held in a string map, before the report query is built.
 * getInputValues copies a JSON object into the map and then runs getProcessedInputValues, which in
 * order turns a period into FROM, TO and QUERY_TIME_ZONE (setFromTo), checks values against the
 * ElementDBQueryMap table (processSQLQueries) and builds a businessHoursCri condition that reads
 * the QUERY_TIME_ZONE set earlier (processBusinessHours). Each of these steps changes the shared
 * map in place rather than building a new one. dailyTableHandler and granularityHandler later read
 * FROM and TO from the same kind of map and parse them with Timestamp.valueOf.
 */
package com.calvodex.erp.server.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/** This handles all processing of the input parameters for the various Reports 
 *  The inputs are processed accordingly 
 */
public class ReportParamsUtil {

    /**
     * Retrieving all the inputs. These parameters are used to add the where
     * condition for generating the report-query
     */
    public static Map<String, String> getInputValues(JSONObject inputParamsMap) {
        Map<String, String> inputValues = null;
        try {
            inputValues = new HashMap<String, String>();
            for (Iterator it = inputParamsMap.keys(); it.hasNext();) {
                String key = (String) it.next();
                // Keys whose value is null, or whose text form is the word null, are left out of
                // the map, so later steps treat them as absent rather than as the string "null".
                if ((inputParamsMap.get(key) != null) && (!inputParamsMap.get(key).toString().equals("null"))) {
                    inputValues.put(key, inputParamsMap.optString(key, null));
                }
            }
            // The map is processed in place. On an exception the trace is printed and the
            // exception is thrown on.
            getProcessedInputValues(inputValues);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return inputValues;
    }
    /**
     * Retrieving filter input.These parameters are used to add the where
     * condition for generating the report-query
     */
     public static Map<String,Map<String, String>> getFilterInputs(JSONObject filterListValueJson){

        // Each filter key maps to its own map of parameters; for example
        // {"status":{"op":"eq","val":1}} becomes status -> {op=eq, val=1}, with non-string values
        // turned into text by optString.
        Map<String,Map<String, String>> filterInputs = null;
        try{
            filterInputs = new HashMap<String, Map<String, String>>();
            for (Iterator it = filterListValueJson.keys(); it.hasNext();) {
                String key = (String) it.next();
                JSONObject filterValueJson  = null;
                // A filter may be a nested object or a string holding JSON text. A parse failure
                // is rethrown unchecked, so no partial set of filters is returned.
                if(filterListValueJson.get(key) instanceof JSONObject){
                    filterValueJson= filterListValueJson.getJSONObject(key);
                }else{
                    filterValueJson = new JSONObject(filterListValueJson.getString(key));
                }
                Map<String,String> filterValue = new HashMap<String,String>();
                for (Iterator valueIt = filterValueJson.keys(); valueIt.hasNext();) {
                    String filterParam =  (String) valueIt.next();
                    filterValue.put(filterParam, filterValueJson.optString(filterParam,null));
                }
                filterInputs.put(key,filterValue);
           }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
         return filterInputs;

     }

    /**
     * The steps run in this order for a reason: processBusinessHours reads QUERY_TIME_ZONE, which
     * only setFromTo writes. An exception from setFromTo reaches the caller, while the other two
     * steps catch and print their own errors.
     */
    public static  Map<String, String> getProcessedInputValues(Map<String, String> inputValues) throws Exception {
        if(inputValues.containsKey("inputDays") || inputValues.containsKey("inputDaysWithTime")) {
            setFromTo(inputValues);    
        }
        // Any one of these keys triggers processSQLQueries, but that method then checks every key
        // in the map, FROM and TO included.
        if(inputValues.containsKey("mailboxFeatures") || inputValues.containsKey("msgdelivSettings") || inputValues.containsKey("mailboxSizeLimit") || inputValues.containsKey("msgSettings") || inputValues.containsKey("allotedSizeParam") || inputValues.containsKey("mailboxSizeColumn") || inputValues.containsKey("mailboxSize") || inputValues.containsKey("archiveState") || inputValues.containsKey("distributionlistFeatures") || inputValues.containsKey("mailboxSizeRelation") || inputValues.containsKey("trafficDomain") || inputValues.containsKey("ruleStatus") || inputValues.containsKey("dynamicdistributionlistFeatures") ) {
            processSQLQueries(inputValues);
        }
		if(inputValues.containsKey("businessHours")) {
            processBusinessHours(inputValues);
        }
        return inputValues;
    }

    /**
     * Only the values businessHours and nonbusinessHours build a real condition; any other value
     * gives "1=1", which matches every row. Errors are only printed, so businessHoursCri can be
     * left unset.
     */
    public static void processBusinessHours(Map<String, String> inputValues) {
        try {
            String businessHours = (String) inputValues.get("businessHours");
            if ((businessHours.equals("businessHours")) || (businessHours.equals("nonbusinessHours"))) {
            	// The user comes from the userId entry when present, otherwise from the logged-in
            	// credential; a non-numeric userId throws NumberFormatException, which is caught
            	// below.
            	Long userId = 0L;
            	if(inputValues.get("userId") == null){
            		userId = AuthUtil.getUserCredential().getUserId();
            	}
            	else{
            		userId = Long.parseLong((String) inputValues.get("userId"));
            	}
                JSONObject businessHoursSettings = BusinessHoursHandler.getBusinessHours(userId);
                // When no business hours are stored for the user, the settings returned by
                // CommonUtil.setBusinessHours are used instead.
                if(businessHoursSettings == null){
               	 	businessHoursSettings = CommonUtil.setBusinessHours(userId);
                }
                // Reports flagged in the search index get their condition from ESUtils with the
                // raw timeZone value; all others get an SQL fragment from the query generator.
                if(inputValues.get("reportId") != null && ESDataHandler.getInstance().isESEnabledReport(Long.parseLong((String)inputValues.get("reportId")))){
               	 		inputValues.put("businessHoursCri", ESUtils.getESBusinessHours(businessHoursSettings, businessHours, (String)inputValues.get("timeZone")));
                }
                else{
               	 	QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
               	 	String businessHoursQuery = qg.getBusinessHoursQuery(businessHoursSettings, businessHours);
               	 	// Each pass locates the first ${...} placeholder; when its key is
               	 	// QUERY_TIME_ZONE, every occurrence is replaced by the generator's form of the
               	 	// offset stored in the map.
               	 	while (businessHoursQuery.indexOf("${") != -1) {
               	 		int startIndex = businessHoursQuery.indexOf("${");
               	 		int endIndex = businessHoursQuery.indexOf("}");
               	 		String key = businessHoursQuery.substring(startIndex + 2, endIndex);
               	 		String keyValue = (String) inputValues.get("QUERY_TIME_ZONE");
               	 		if (key.equals("QUERY_TIME_ZONE")) {
               	 			keyValue = qg.getQueryTimeZone((String) inputValues.get("QUERY_TIME_ZONE"));
               	 			businessHoursQuery = businessHoursQuery.replace("${" + key + "}", keyValue);
               	 		}
               	 	}
               	 	inputValues.put("businessHoursCri", businessHoursQuery);
                }
            } else {
                inputValues.put("businessHoursCri", "1=1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each key known to ElementDBQueryMap, the value must equal either ELEMENT_VALUE or
     * ELEMENT_DBQUERY of one of that name's rows, and is then replaced by that row's
     * ELEMENT_DBQUERY. A value already equal to the query keeps the same text, so a second call
     * changes nothing. A value with no match clears the whole map and throws; the exception is
     * only printed, so the caller receives an empty map.
     */
    public static Map<String, String> getRetrivedInputValues(Map<String,String> inputValues) {
        try {
            // The loop walks a copy of the keys, so replacing values or clearing the map does not
            // disturb the iteration.
            HashSet<String> keys = new HashSet<String>(inputValues.keySet());
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String elementName = it.next();
                Criteria nameCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementName, QueryConstants.EQUAL);

                DataObject elementQueryMapDO = CommonUtil.getPersistence().get("ElementDBQueryMap", nameCri);
                if (elementQueryMapDO != null && !elementQueryMapDO.isEmpty()) {
                    String elementVal = inputValues.get(elementName);
                    Criteria valueCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_VALUE"), elementVal, QueryConstants.EQUAL);
                    valueCri = valueCri.or(new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_DBQUERY"), inputValues.get(elementName), QueryConstants.EQUAL));
                    Row row = elementQueryMapDO.getRow("ElementDBQueryMap", valueCri);
                    if(row !=null){
                    	 String dbQuery = (String) row.get("ELEMENT_DBQUERY");
                    	 inputValues.put(elementName, dbQuery);
                    }
                   else{
                	   inputValues.clear();
                       throw new Exception(elementName+":: Element value not matching with DB value. Possible Hack attempt");
                   }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputValues;
    }

    public static void processSQLQueries(Map<String, String> inputValues) {
        try {
            ArrayList<String> elementsList = new ArrayList<String>();
            Iterator<String> it = inputValues.keySet().iterator();
            while (it.hasNext()) {
                elementsList.add(it.next());
            }
            // One database read fetches the rows for all present keys; the checks below filter
            // that in-memory object per key, so there is no query per element.
            Criteria c = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementsList.toArray(new String[elementsList.size()]), QueryConstants.IN);
            DataObject elementQueryMapDO = CommonUtil.getPersistence().get("ElementDBQueryMap", c);

            Iterator<String> elementIt = elementsList.iterator();
            while (elementIt.hasNext()) {
                String elementName = elementIt.next();
                Criteria nameCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementName, QueryConstants.EQUAL);
                Criteria valueCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_VALUE"), inputValues.get(elementName), QueryConstants.EQUAL);

                // A value equal to a stored ELEMENT_VALUE for its name is kept, written back as
                // that row's ELEMENT_VALUE.
                Iterator<Row> rowIt = elementQueryMapDO.getRows("ElementDBQueryMap", nameCri.and(valueCri));
                if (rowIt.hasNext()) {
                    Row row = rowIt.next();
                    String dbQuery = (String) row.get("ELEMENT_VALUE");
                    inputValues.put(elementName, dbQuery);
                }
                else if (elementQueryMapDO.getRows("ElementDBQueryMap", nameCri).hasNext()) {
                    Criteria dbQueryCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_DBQUERY"), inputValues.get(elementName), QueryConstants.EQUAL);
                    if (!elementQueryMapDO.getRows("ElementDBQueryMap", nameCri.and(dbQueryCri)).hasNext()) {
                        inputValues.remove(elementName);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The FROM and TO are taken out based on the input days parameter
     */
    public static void setFromTo(Map<String, String> inputValues) {
        // inputDaysWithTime takes precedence over inputDays. The empty startTime/endTime or
        // startDate/endDate placeholders make later containsKey checks decide which display fields
        // to fill.
        String inputDays;

        if (inputValues.containsKey("inputDaysWithTime")) {
            inputDays = (String) inputValues.get("inputDaysWithTime");
            if(!inputValues.containsKey("startTime")){
            	inputValues.put("startTime","");
            	inputValues.put("endTime","");
            }
        } else {
            inputDays = (String) inputValues.get("inputDays");
            if(!inputValues.containsKey("startDate")){
            	inputValues.put("startDate","");
            	inputValues.put("endDate","");
            }
        }
        String timeZone = (String) inputValues.get("timeZone");
        if (timeZone == null) {
            // Without a timeZone entry, the user's personal TIMEZONE setting is used.
            timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
        }
        // GMT is passed as is; any other time zone is passed as its offset
        if (timeZone!= null && timeZone.equals("GMT")) {
            inputValues.put("QUERY_TIME_ZONE", "GMT");
        } else {
            inputValues.put("QUERY_TIME_ZONE", TimeUtil.getOffsetForTimeZone(timeZone));
        }
        if (inputDays == null) {
            // With no period value, FROM and TO hold the two-character text '' rather than a
            // timestamp, which Timestamp.valueOf in the later handlers cannot parse.
            inputValues.put("FROM", "''");
            inputValues.put("TO", "''");
        }
        else if(inputDays.equals("customPeriod") || (inputValues.containsKey("startTime") && !inputValues.containsKey("endTime"))){
			String startTime = (String) inputValues.get("startTime");
        	String startDate = (String) inputValues.get("startDate"); 
        	// Both times are parsed in the report's zone. An end at 23:59 is pushed to 23:59:59
        	// plus a generator-specific number of milliseconds from getQuery("customPeriod"), so a
        	// range ending at 23:59:00 also covers that last minute.
        	if(startTime != null && !startTime.isEmpty() && inputDays.equals("customPeriod")){
        		Timestamp FROM = TimeUtil.getTime(startTime,timeZone);
        		Timestamp TO = TimeUtil.getTime((String) inputValues.get("endTime"),timeZone);
        		if (TO.getMinutes() == 59 && TO.getHours() == 23) {
        			Calendar cal = GregorianCalendar.getInstance();
        			cal.setTimeInMillis(TO.getTime());
        			cal.add(Calendar.SECOND, 59);
        			QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
        			cal.add(Calendar.MILLISECOND, Integer.parseInt(qg.getQuery("customPeriod")));
        			TO = new Timestamp(cal.getTimeInMillis());
        		}
        		inputValues.put("FROM", FROM.toString());
        		inputValues.put("TO", TO.toString());
        	}
        	else if(startDate != null && !startDate.isEmpty() && inputDays.equals("customPeriod")){
        		// A date-based custom period is resolved from startDate and endDate in one
        		// TimeUtil call that returns both bounds.
        		Map timePeriodMap = TimeUtil.getTime(startDate,(String) inputValues.get("endDate"),timeZone);
    			inputValues.put("FROM", ((Timestamp)timePeriodMap.get("FROM")).toString());
    			inputValues.put("TO", ((Timestamp)timePeriodMap.get("TO")).toString());
        	}
        	else{
        		// With only a start time, the &endTime suffix becomes ":00". The end is the same
        		// text with 00:00:00 turned into 23:59:59, so a start at midnight spans that whole
        		// day. inputDaysWithTime is then rewritten to customPeriod.
        		startTime = startTime.replace("&endTime", ":00");
        		Timestamp FROM = startTime.isEmpty() ? null : TimeUtil.getTime(startTime,timeZone);
        		String endTime = startTime.replace("00:00:00", "23:59:59");
                Timestamp TO = endTime.isEmpty() ? null : TimeUtil.getTime(endTime,timeZone);
                inputValues.put("FROM", String.valueOf(FROM));
                inputValues.put("TO", String.valueOf(TO));
                inputValues.put("startTime", startTime);
                inputValues.put("endTime", endTime);
                inputValues.put("inputDaysWithTime", "customPeriod");
        	}
        }else {
            // Named periods are resolved by TimeUtil.getTimePeriod. Afterwards only the display
            // fields already present are rewritten from FROM and TO with the zone offset, to the
            // minute for times and to the day for dates.
            Map timePeriodMap = TimeUtil.getTimePeriod(inputDays, timeZone);
            inputValues.put("FROM", ((Timestamp)timePeriodMap.get("FROM")).toString());
            inputValues.put("TO", ((Timestamp)timePeriodMap.get("TO")).toString());
            int offset = TimeUtil.getOffset(timeZone);
            if (inputValues.containsKey("startTime")) {
                inputValues.put("startTime", TimeUtil.formatDate((String)inputValues.get("FROM"),offset,"yyyy-MM-dd  HH:mm"));
                inputValues.put("endTime", TimeUtil.formatDate((String)inputValues.get("TO"),offset,"yyyy-MM-dd  HH:mm"));                
            } else if(inputValues.containsKey("startDate")) {
                inputValues.put("startDate", TimeUtil.formatDate((String)inputValues.get("FROM"),offset,"yyyy-MM-dd"));
                inputValues.put("endDate", TimeUtil.formatDate((String)inputValues.get("TO"),offset,"yyyy-MM-dd"));
            }
        }
    }
    /**
     * Does nothing unless tableName, FROM and TO are all present. Otherwise it widens the range to
     * whole days, with FROM at 00:00:00 and TO at 23:59:59, and sets display times to the date
     * part before the first space plus 00:00 or 23:59. For example, a startTime ending in 14:30
     * becomes the same date at 00:00.
     */
    public static void dailyTableHandler(Map<String, String> inputValues){
    	String tableName = (String) inputValues.get("tableName");
        if (tableName == null || (String) inputValues.get("FROM") == null || (String) inputValues.get("TO") == null) {
			return;
        }
        Timestamp from = Timestamp.valueOf((String) inputValues.get("FROM"));
        Timestamp to = Timestamp.valueOf((String) inputValues.get("TO"));
        from = TimeUtil.setDate(from, 0, 0, 0, 0);
        to = TimeUtil.setDate(to, 23, 59, 59, 0);
        inputValues.put("FROM", from.toString());
        inputValues.put("TO", to.toString());
        String startTime = (String) inputValues.get("startTime");
        String endTime = (String) inputValues.get("endTime");
        if(startTime != null){
        	int dateEndIndex = startTime.indexOf(" ");
        	inputValues.put("startTime", startTime.substring(0, dateEndIndex) + " 00:00");
        	dateEndIndex = endTime.indexOf(" ");
        	inputValues.put("endTime", endTime.substring(0, dateEndIndex) + " 23:59");        	
        }
    }
    /**
     * To find whether to use Hourly table or Daily table based on the date range
     */
    public static void granularityHandler(Map<String, String> inputValues) {
        String granularity = (String) inputValues.get("granularity");

        if (granularity == null || granularity.equals("Summary")) {
        	return;
        }
        if ((String) inputValues.get("TO") == null) {
        	return;
        }
        Timestamp from = Timestamp.valueOf((String) inputValues.get("FROM"));
        Timestamp to = Timestamp.valueOf((String) inputValues.get("TO"));
        // Each value is cut to whole seconds before subtracting; 172800 seconds is 48 hours.
        long difference = (to.getTime()/1000 - from.getTime()/1000);
        String isMultipleTable = (String)inputValues.get("isMultipleTable");
       
            if (isMultipleTable.equalsIgnoreCase("true")) {
                // The cutoff is the end of the day 35 days before now in GMT. A range with either
                // bound at or before it always uses the Daily table.
                Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                expiryDate.add(Calendar.DAY_OF_MONTH, -35);
                String expiryTime = TimeUtil.formatDate(expiryDate.getTime(),"yyyy-MM-dd 23:59:59.0000");
                Timestamp expiry = Timestamp.valueOf(expiryTime);
                // tableName is removed first, so after this call it is set only when the cutoff
                // forces the Daily table.
                if (inputValues.containsKey("tableName")) {
                    inputValues.remove("tableName");
                }
                if (to.before(expiry) || to.equals(expiry) || from.before(expiry) || from.equals(expiry)) {
                    inputValues.put("granularity", "Daily");
                    inputValues.put("tableName", "Daily");
                    return;
                }else if( (difference > 0 && difference <=172800) && inputValues.get("inputDays") != null && !inputValues.get("inputDays").equals("thisWeek") && !inputValues.get("inputDays").equals("thisMonth")){
                	inputValues.put("granularity", "Hourly");
                }
                else if(difference > 172800){
                	inputValues.put("granularity", "Daily");
                }
            } else {
                // Without multiple tables, only the length of the range decides between Hourly and
                // Daily.
                if ((difference > 0 && difference <=172800) ) {
                    inputValues.put("granularity", "Hourly");
                   
                }
                else if(difference > 172800){
                	inputValues.put("granularity", "Daily");
                }
            }
      
    }

}
