/*
 * Builds the HTML cells of the report-scheduling form from configuration rows held in a
 * DataObject. getScheduleReportFormElements walks the ScheduleReportElementMap rows and joins each
 * to its ScheduleElement, ScheduleElementAttr and ScheduleSelectElementAttr rows by element id,
 * giving one map per element with its priority, UI creator class, new-row flag and attribute
 * Properties. getScheduleInputElements turns each map into HTML through its UICreator, filling in
 * any previously entered value, and collects the cells in a TreeMap so they come out in priority
 * order. In update mode the granularity element's options are first recomputed by changeValues
 * from the schedule type and reporting period, with constructDate building the report date it
 * compares against.
 */
package com.calvodex.erp.client.admin.reportscheduling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.components.UICreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ScheduleReportUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	public ScheduleReportUtil() {}

	/**
	 * Returns a TreeMap keyed by the element's PRIORITY_ID, so iteration yields cells in ascending
	 * priority whatever order the rows were read in; two elements with the same priority leave
	 * only the later one. Exceptions are rethrown unchanged.
	 */
	public static Map<Long, Map<String, Object>> getScheduleInputElements(ResourceBundle resourceBundle, DataObject dataObject, Map<String, String> inputValues, Map<String, String> customValues, Boolean update) throws Exception{
		Map<Long, Map<String, Object>> inputElement = new TreeMap<Long, Map<String, Object>>();
		try {
			List<Map<String, Object>> elementList = getScheduleReportFormElements(dataObject);

			//Construct the corresponding HTML for each element
			for(Object object : elementList) {
                Map<String, Object> elementMap = (Map<String, Object>) object;
                String value = null;

                // Get UICreator instance
                String uiCreatorClass = (String) elementMap.get("uiCreator");
                // The named class is loaded and instantiated through its public no-argument
                // constructor, giving a fresh creator for every element.
                Class classToInvoke = Class.forName(uiCreatorClass.trim());
                UICreator creator = (UICreator) classToInvoke.newInstance();

                // Get Priority ID
                Long priorityId = (Long) elementMap.get("priorityId");

                // Construct HTML input elements and set it
                Properties attributeProps = (Properties) elementMap.get("attributeProps");
              //modifying the attributepropes based on above previous data
                String inputName = (String) attributeProps.get("name");
                // Only the element named granularity, and only when update is true, gets its
                // options rebuilt; because of short-circuiting, update is unboxed only once the
                // name has matched.
                if(inputName != null && inputName.equalsIgnoreCase("granularity") && update) {
                	attributeProps = changeValues(attributeProps,inputValues,customValues);
                }
                // With an empty inputValues map the value stays null, and the creator renders the
                // cell with no preset value.
                if (inputName != null && !inputValues.isEmpty()) {
                    value = (String) inputValues.get(inputName);
                }
                // The creator receives the possibly rebuilt Properties, so changeValues must run
                // before this call for the new options to appear.
                String htmlText = creator.constructCell(resourceBundle, attributeProps, value);
                Map<String, Object> tdMap = new HashMap();
                tdMap.put("htmlText", htmlText);
                tdMap.put("newRow", (Boolean)elementMap.get("newRow"));
                inputElement.put(priorityId, tdMap);
            }
		} catch (Exception e) {
			throw e;
		}
        return inputElement;
    }

	/**
	 * Copies the request parameter for the given key into the input table when the key starts with one of the given prefixes
	 */
	public static void setInput(String key, HttpServletRequest request, List<String> propsList, Hashtable reportSchedulerInputElement) {
        for(Object object: propsList) {
        	String string = (String) object;
            if (key.startsWith(string)) {
                reportSchedulerInputElement.put(key, request.getParameter(key));
            }
        }
    }

	/**
	 * Mutates and returns the same Properties object, replacing its serverValues and clientValues
	 * lists, whose entries pair up by index with a resource key for each server value. If
	 * inputValues has no granularity key, nothing changes.
	 */
	public static Properties changeValues(Properties attributeProps,Map<String,String> inputValues,Map<String,String> customValues   ) throws ParseException{

		String server = (String)inputValues.get("isMultipleTable");
		String scheduleType = (String)customValues.get("scheduleType");
		if(inputValues.containsKey("granularity")){
			List<String> serverValues = new ArrayList<String>();
    		List<String> clientValues = new ArrayList<String>();

			// A schedule type other than the four handled here leaves both lists empty, and the
			// empty lists still replace the existing options.
			if(scheduleType.equalsIgnoreCase("OnlyOnce")){

				//for getting table name for one time scheduele
				Integer monthOfYear = Integer.parseInt(customValues.get("monthOfYear"))+new Integer(1);
				Integer yearOfDecade = Integer.parseInt(customValues.get("yearOfDecade"));
				Integer dateOfMonth = Integer.parseInt(customValues.get("dateOfMonth"));
				String onlyOnceDate = constructDate(dateOfMonth, monthOfYear, yearOfDecade);

				//format the date
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

				String reportingPeriod = customValues.get("reportingPeriod");

				// Fixed relative periods choose their options directly, without parsing any dates.
				if((reportingPeriod.equalsIgnoreCase("last7Days"))||(reportingPeriod.equalsIgnoreCase("lastWeek"))||(reportingPeriod.equalsIgnoreCase("last30Days"))||(reportingPeriod.equalsIgnoreCase("lastMonth"))){

					serverValues.add("Summary");
					serverValues.add("Daily");

					clientValues.add("erp.report.common.drop_down_text_summary");
		    		clientValues.add("erp.report.common.drop_down_text_daily");
				}
				else if(reportingPeriod.equalsIgnoreCase("yesterday")){
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				}
				else{

				//Get Reporting period
		    	String reportFrom = customValues.get("reportFrom");
		    	String reportTo = customValues.get("reportTo");

				// reportFrom and reportTo must be in yyyy-MM-dd form; anything unparsable throws
				// ParseException to the caller.
				Date from = sdf.parse(reportFrom);
		    	Date to = sdf.parse(reportTo);
		    	Date reportDate = sdf.parse(onlyOnceDate);

//		    	choose granularity based on interval (in seconds) between from and to dates
		    	long timeDiff =  to.getTime() - from.getTime();
				timeDiff/=1000;

				String timeZone = (String)inputValues.get("timeZone");

		    	if(server.equalsIgnoreCase("true")){
		    		Date expiryDate = new Date();
					long reportTimeInMillis = reportDate.getTime();
	    			// The 1000L literal keeps the product in long arithmetic; in int, 35 days of
	    			// milliseconds (3,024,000,000) would overflow past 2,147,483,647.
	    			long expiryPeriodInMillis = (1000L * 60 * 60 * 24 * 35);
					long expiryTimeInMillis = reportTimeInMillis - expiryPeriodInMillis;
					long fromTime = from.getTime();
					long toTime = to.getTime();

		    		expiryDate.setTime(expiryTimeInMillis);

//		    		for time zone
		    		if(timeZone.equalsIgnoreCase("GMT")){
		    			// getTimezoneOffset is in minutes and is taken at the from date, so an
		    			// offset of -330 becomes -19,800,000 ms, added to both ends.
		    			long offset = from.getTimezoneOffset()*60*1000;
			    		fromTime = fromTime + offset;
			    		toTime = toTime + offset;
		    		}
					// Hourly options are considered only when both ends fall after the cutoff 35
					// days before the report date; otherwise Daily is forced.
					if((toTime > expiryTimeInMillis) && (fromTime > expiryTimeInMillis)){
						if((timeDiff > 0) && (timeDiff <= 172800)){
							serverValues.add("Summary");
							serverValues.add("Hourly");

							clientValues.add("erp.report.common.drop_down_text_summary");
				    		clientValues.add("erp.report.common.drop_down_text_hourly");
						}
						else if(timeDiff > 172800){
							serverValues.add("Summary");
							serverValues.add("Daily");

							clientValues.add("erp.report.common.drop_down_text_summary");
				    		clientValues.add("erp.report.common.drop_down_text_daily");
						}
					}
					else{
						serverValues.add("Summary");
						serverValues.add("Daily");
						clientValues.add("erp.report.common.drop_down_text_summary");
			    		clientValues.add("erp.report.common.drop_down_text_daily");
						// Also writes into the caller's inputValues map, so the chosen table name
						// outlives this call.
						inputValues.put("tableName", "Daily");
					}
				}
				else{
					// Without multiple tables the same 48-hour threshold applies with no cutoff
					// check.
					if((timeDiff > 0) && (timeDiff <= 172800)){
						serverValues.add("Summary");
						serverValues.add("Hourly");

						clientValues.add("erp.report.common.drop_down_text_summary");
			    		clientValues.add("erp.report.common.drop_down_text_hourly");
					}
					else if(timeDiff > 172800){
						serverValues.add("Summary");
						serverValues.add("Daily");

						clientValues.add("erp.report.common.drop_down_text_summary");
			    		clientValues.add("erp.report.common.drop_down_text_daily");
					}
				}
				}
			}
			else if (scheduleType.equalsIgnoreCase("Daily")){
				serverValues.add("Summary");
				serverValues.add("Hourly");

				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_hourly");
			}
			else if(scheduleType.equalsIgnoreCase("Weekly")){
				serverValues.add("Summary");
				serverValues.add("Daily");

				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_daily");
			}
			else if(scheduleType.equalsIgnoreCase("Monthly")){
				serverValues.add("Summary");
				serverValues.add("Daily");

				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_daily");
			}
			attributeProps.put("serverValues", serverValues);
	        attributeProps.put("clientValues", clientValues);
		}

			return attributeProps;

}
	/**
	 * Zero-pads month and day to two digits and leaves the year as given, so day 5 and month 3
	 * produce a year followed by -03-05, the yyyy-MM-dd shape changeValues parses. Null arguments
	 * throw when unboxed for the comparison.
	 */
	public static String constructDate(Integer dateOfMonth,Integer monthOfYear,Integer yearOfDecade){
		String monthOfYearString = new String();
		String dateOfMonthString = new String();
		if(monthOfYear < 10){
			monthOfYearString = "0"+monthOfYear.toString();
		}
		else{
			monthOfYearString = monthOfYear.toString();
		}
		if(dateOfMonth < 10){
			dateOfMonthString = "0"+dateOfMonth.toString();
		}
		else{
			dateOfMonthString = dateOfMonth.toString();
		}
		String date = yearOfDecade.toString()+"-"+monthOfYearString+"-"+dateOfMonthString;
		return date;
	}
	/**
	 * To get the portion of the Report scheduler configuration form from the given data object
	 */
	public static List<Map<String, Object>> getScheduleReportFormElements(DataObject dataObject) {
        List<Map<String, Object>> elementList = new ArrayList();
        try {
        	// Get elements based on priority
	        if (dataObject.size("ScheduleReportElementMap") > 0) {
	            Iterator<Row> iterator = dataObject.getRows("ScheduleReportElementMap");
	            while (iterator.hasNext()) {
	            	 Map<String, Object> elementMap = new HashMap();

	        		// Get the Schedule element ID
	                Row reportElementRow = iterator.next();
	                Long elementId = (Long)reportElementRow.get("SCHEDULE_ELEMENT_ID");
	                elementMap.put("priorityId", (Long)reportElementRow.get("PRIORITY_ID"));

	                // Get the corresponding element along with its properties
	                Criteria criteria = new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
	                // An element with no matching ScheduleElement row is still added, carrying
	                // only its priorityId.
	                Row elementRow = dataObject.getRow("ScheduleElement", criteria);
	                if (elementRow != null) {
	                    elementMap.put("elementType", (String) elementRow.get("TYPE"));
	                    elementMap.put("uiCreator", (String) elementRow.get("UICREATOR"));
	                    elementMap.put("newRow", (Boolean) elementRow.get("NEW_ROW"));

	                    // Get the element attributes and its values
	                    Criteria criteria2 = new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
	                    Properties attributeProps = new Properties();
	                    Iterator<Row> iterator2 = dataObject.getRows("ScheduleElementAttr", criteria2);
	                    while (iterator2.hasNext()) {
	                        Row attributeRow = iterator2.next();
	                        attributeProps.setProperty((String) attributeRow.get("ATTRNAME"), (String) attributeRow.get("ATTRVALUE"));
	                    }

	                    // Get the element select options and its values
	                    Criteria criteria3 = new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
	                    List<String> serverValues = new ArrayList<String>();
	                    List<String> clientValues = new ArrayList<String>();

	                    // collect the option rows keyed by priority
	                    Map<Integer, Row> sortedSelectElementMap = new TreeMap<Integer, Row>();
	                    Iterator<Row> iterator3 = dataObject.getRows("ScheduleSelectElementAttr", criteria3);
	                    while (iterator3.hasNext()) {
	                    	Row elementRows = iterator3.next();
	                    	sortedSelectElementMap.put((Integer)elementRows.get("PRIORITY_ID"), elementRows);
	                    }
	                    for (Row elementRows : sortedSelectElementMap.values()) {
	                        serverValues.add((String) elementRows.get("SERVER_VALUE"));
	                        clientValues.add((String) elementRows.get("CLIENT_VALUE"));
	                    }
	                    // Lists are added only when the element has options, so plain input
	                    // elements carry no serverValues or clientValues.
	                    if (serverValues.size() > 0) {
	                        attributeProps.put("serverValues", serverValues);
	                        attributeProps.put("clientValues", clientValues);
	                   }
	                    elementMap.put("attributeProps", attributeProps);
	                }
	                elementList.add(elementMap);
	            }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return elementList;
	}

}
