/*
 * Builds the report-scheduling form from database rows and adjusts the granularity dropdown to the
 * chosen schedule. getScheduleReportFormElements reads ScheduleReportElementMap rows in
 * PRIORITY_ID order and joins each one to its ScheduleElement, ScheduleElementAttr and
 * ScheduleSelectElementAttr rows. getScheduleInputElements creates each element's UICreator by
 * reflection, fills in the submitted value and collects the rendered cells in priority order. When
 * updating, changeValues replaces the granularity options with Summary plus Hourly or Daily, using
 * constructDate to format the one-time run date. setInput copies request parameters whose names
 * start with a listed prefix into a table.
 */
package com.calvodex.erp.client.admin.reportscheduling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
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

/**
 * This class provides the utility methods used in Report Scheduling   
 *  
 **/

public class ScheduleReportUtil {
	private static Logger logger = Logger.getLogger("ERPLogger"); 
	/**
	 * This method used to get the elements for scheduling settings
	 */
	public static Map<Long,Map<String,Object>> getScheduleInputElements(ResourceBundle resourceBundle,DataObject dataObject,Map<String,String> inputValues,Map<String,String> customValues,Boolean update) throws Exception{		
	  
		// A TreeMap keyed by priority id returns the cells in ascending priority order; a second
		// element with the same priority id replaces the earlier cell.
		Map<Long,Map<String,Object>> inputElement = new TreeMap<Long,Map<String,Object>>();
		try
		{
		// Elements arrive sorted by PRIORITY_ID; an element whose ScheduleElement row was not
		// found carries only its priorityId.
		List<Map<String,Object>> elementList = ScheduleReportUtil.getScheduleReportFormElements(dataObject, false);
		for(Object object : elementList)
		{		
			Map<String, Object> elementMap = (Map<String, Object>)object;
		
		String value = null;
		String uiCreatorClass = (String)elementMap.get("UICreator");		
		// Elements without a UICreator are skipped, including those with no ScheduleElement row,
		// so attributeProps is always present below.
		if(uiCreatorClass == null)
			continue;
		Class classToInvoke = Class.forName(uiCreatorClass.trim());
		// The class must implement UICreator and have an accessible no-argument constructor;
		// otherwise the exception reaches the caller.
		UICreator creator = (UICreator)classToInvoke.getDeclaredConstructor().newInstance();
		Long priorityId =(Long)elementMap.get("priorityId");		 
		Properties attributeProps = (Properties)elementMap.get("attributeProps"); 
		String inputName  = (String)attributeProps.get("name");	
		
		// The granularity options are rebuilt only when updating. A null update flag throws on
		// unboxing, and the catch below then passes the exception on to the caller.
		if(inputName != null && inputName.equalsIgnoreCase("granularity") && update)				
				attributeProps = ScheduleReportUtil.changeValues(attributeProps,inputValues,customValues);
			
		// With empty input values, value stays null and the creator renders the cell with no
		// preset value.
		if(inputName != null && !inputValues.isEmpty())
		value = inputValues.get(inputName);
		
		String htmlText = creator.constructCell(resourceBundle, attributeProps, value);
		
		Map<String,Object>tdMap = new HashMap<String, Object>();
		tdMap.put("htmlText",htmlText);
		// The new_row flag tells the page whether this cell starts a new table row.
		tdMap.put("newRow",(Boolean)elementMap.get("new_row"));
		
		inputElement.put(priorityId,tdMap);
		   	
		}
		}
		catch(Exception e)
		{e.printStackTrace(); throw e;}		
		return inputElement;		
	}
	
	/**
	 * This method used to set the user selections (input elements) into request object for further processing. 
	 * @param key
	 * @param request
	 * @param propsList
	 */
	public static void setInput(String key,HttpServletRequest request,List<String> propsList, Hashtable reportSchedulerInputElement)
	{
		// A key matching several prefixes is put again with the same value, so repeats do no harm;
		// Hashtable rejects null, so the key must be a parameter present in the request.
		for(Object object:propsList)
		{
			String prefix = (String)object;
			if(key.startsWith(prefix))
			{				
				reportSchedulerInputElement.put(key,request.getParameter(key));
			}
		}
	}
	/**
     * This method used to change the granularity options (and the table name) based on FROM, TO dates
     * @param attributeProps
     * @param inputValues
     * @param customValues
     * @return the updated attribute properties
     */

	public static Properties changeValues(Properties attributeProps,Map<String,String> inputValues,Map<String,String>  customValues)throws ParseException
	{		
		// The two lists are parallel: server value i pairs with client resource key i.
		List<String> serverValues=new ArrayList<String>(); 
		List<String> clientValues=new ArrayList<String>(); 
		String isMultipleTable = inputValues.get("isMultipleTable");
		String scheduleType=customValues.get("scheduleType");
		
		// Without a granularity input, the properties are returned unchanged.
		if(inputValues.containsKey("granularity"))
		{		
			if(scheduleType.equalsIgnoreCase("OnlyOnce"))
			{
			
				// monthOfYear is zero-based
				Integer monthOfYear = Integer.parseInt(customValues.get("monthOfYear")) + new Integer("1"); 
				Integer yearOfDecade = Integer.parseInt(customValues.get("yearOfDecade"));  
				Integer dateOfMonth = Integer.parseInt(customValues.get("dateOfMonth"));  
				
				// constructDate zero-pads the parts into the yyyy-MM-dd form that sdf parses back
				// below.
				String onlyOnceDate= ScheduleReportUtil.constructDate(dateOfMonth,monthOfYear,yearOfDecade); 
		
				SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
				String reportingPeriod = customValues.get("reportingPeriod");
				// Relative periods get fixed options without parsing any dates; only a custom
				// range reaches the date arithmetic.
				if(reportingPeriod.equalsIgnoreCase("last7Days") || reportingPeriod.equalsIgnoreCase("lastWeek") || reportingPeriod.equalsIgnoreCase("last30Days") || reportingPeriod.equalsIgnoreCase("lastMonth"))
				{
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
				}
				else if(reportingPeriod.equalsIgnoreCase("yesterday"))
				{
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				}
				else
				{
					String reportFrom = customValues.get("reportFrom");
					String reportTo = customValues.get("reportTo");
					Date from =  sdf.parse(reportFrom);
					Date to = sdf.parse(reportTo);
					Date reportDate =  sdf.parse(onlyOnceDate);
					// The span is converted to seconds. The threshold 2*60*60*24 is 172800 seconds
					// (two days): a one-day range of 86400 gives Hourly, a three-day range gives
					// Daily, and a zero or negative span adds no options at all.
					long timeDiff = to.getTime() - from.getTime();
					timeDiff = timeDiff/1000;
					String timeZone = inputValues.get("timeZone");
					if(isMultipleTable.equalsIgnoreCase("true"))
					{
						Date expiryDate = new Date();				
						long reportTimeInMillis =reportDate.getTime();				
						// 35 days are 3,024,000,000 ms, which is more than an int can hold, so the
						// 35L literal keeps the product in long arithmetic.
						long expiryPeriodInMillis = 35L*24*60*60*1000;// 35 is number of days set as the expiry period  
						// The cutoff lies 35 days before the one-time run date.
						long expiryTimeInMillis = reportTimeInMillis- expiryPeriodInMillis;
						long fromTime = from.getTime();
						long toTime = to.getTime();
						expiryDate.setTime(expiryTimeInMillis);
						// sdf parses in the JVM default zone. For GMT, both bounds are shifted by
						// the offset of the from date, in minutes times 60000 (for example, -330
						// minutes gives -19,800,000 ms). The span is unchanged because both bounds
						// move by the same amount.
						if(timeZone.equalsIgnoreCase("GMT")){
							long offset = (from.getTimezoneOffset()) * 60000;
							fromTime = fromTime + offset;
							toTime = toTime + offset;
						}
					
						

						// Hourly is only possible when the whole range lies after the cutoff;
						// otherwise only Summary and Daily are offered.
						if( (toTime > expiryTimeInMillis) && (fromTime > expiryTimeInMillis))
						{						
							if(timeDiff > 0 && !(timeDiff > (2*60*60*24)))
							{
								serverValues.add("Summary");
								serverValues.add("Hourly");
								clientValues.add("erp.report.common.drop_down_text_summary");
								clientValues.add("erp.report.common.drop_down_text_hourly");
							}
							else if ( timeDiff > (2*60*60*24))
							{
								serverValues.add("Summary");
								serverValues.add("Daily");
								clientValues.add("erp.report.common.drop_down_text_summary");
								clientValues.add("erp.report.common.drop_down_text_daily");
							}
						}
						else
						{
							serverValues.add("Summary");
							serverValues.add("Daily");
							clientValues.add("erp.report.common.drop_down_text_summary");
							clientValues.add("erp.report.common.drop_down_text_daily");
							// This writes into the caller's inputValues map, so the caller sees
							// tableName set to Daily.
							inputValues.put("tableName","Daily");
						}
					}
					else
					{
						
						// The single-table path uses the same two-day threshold with no cutoff
						// check.
						if(timeDiff > 0 && !(timeDiff > (2*60*60*24)))
						{
							serverValues.add("Summary");
							serverValues.add("Hourly");
							clientValues.add("erp.report.common.drop_down_text_summary");
							clientValues.add("erp.report.common.drop_down_text_hourly");
						}
						else if ( timeDiff > (2*60*60*24))
						{
							serverValues.add("Summary");
							serverValues.add("Daily");
							clientValues.add("erp.report.common.drop_down_text_summary");
							clientValues.add("erp.report.common.drop_down_text_daily");
						}
					}
				}
			}
			else if(scheduleType.equalsIgnoreCase("Daily"))
			{
				serverValues.add("Summary");
				serverValues.add("Hourly");
				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_hourly");
			}
			
			else if(scheduleType.equalsIgnoreCase("Weekly"))
			{
				serverValues.add("Summary");
				serverValues.add("Daily");
				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_daily");
			}
			else if(scheduleType.equalsIgnoreCase("Monthly"))
			{
				serverValues.add("Summary");
				serverValues.add("Daily");
				clientValues.add("erp.report.common.drop_down_text_summary");
				clientValues.add("erp.report.common.drop_down_text_daily");		
			}
			// These lists replace any options loaded from ScheduleSelectElementAttr; they are
			// written even when empty.
			attributeProps.put("serverValues",serverValues);
			attributeProps.put("clientValues",clientValues);		
		}
		return attributeProps;
	}
	
	/**
	 * Month and day are zero-padded to two digits and the year is used as given, so a day of 5 and
	 * a month of 3 give year-03-05.
	 */
	public static String constructDate(Integer dateOfMonth,Integer monthOfYear,Integer yearOfDecade)
	{		
		String monthOfYearString = new String();
		String dateOfMonthString = new String();
		if(monthOfYear < 10)
			monthOfYearString = "0" + monthOfYear.toString();  
		else
			monthOfYearString = monthOfYear.toString();
			
		if(dateOfMonth < 10)
			dateOfMonthString = "0" + dateOfMonth.toString();
		else
			dateOfMonthString = dateOfMonth.toString(); 
		  
		return yearOfDecade.toString() + "-"+ monthOfYearString +"-"+ dateOfMonthString;
	}
	
	

      
	
	public static List<Map<String,Object>> getScheduleReportFormElements(DataObject dataObject,boolean isEmberAPI)
	{
		List<Map<String,Object>> elementList = new ArrayList<Map<String,Object>>();
		// Any failure is rethrown as a RuntimeException, so callers receive an unchecked
		// exception.
		try
		{			
			String tableName = "ScheduleReportElementMap";
			// With no mapping rows, an empty list is returned.
			if(dataObject.size(tableName) > 0)
			{
				// sortRows reorders the rows inside the DataObject, so getRows then returns them
				// in ascending PRIORITY_ID order.
				dataObject.sortRows(tableName, new SortColumn[]{new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"),true)});
				Iterator<Row> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext())
				{
					Map<String,Object> elementMap = new HashMap<String,Object>();					
					Row reportElementRow = iterator.next();					
					Long elementId   = (Long) reportElementRow.get("SCHEDULE_ELEMENT_ID");
					elementMap.put("priorityId",(Long)reportElementRow.get("PRIORITY_ID"));
					//get elements from ScheduleElement 
					Criteria criteria1  = new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"),elementId,QueryConstants.EQUAL);
					// If no ScheduleElement row matches, the map keeps only priorityId and is
					// still added to the list below.
					Row elementRow  = dataObject.getRow("ScheduleElement",criteria1);
					if(elementRow != null)
					{		
					elementMap.put("elementType",(String)elementRow.get("TYPE"));
					elementMap.put("UICreator",(String)elementRow.get("UICREATOR"));
					elementMap.put("new_row",(Boolean)elementRow.get("NEW_ROW"));
					
					Criteria criteria2  = new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"),elementId,QueryConstants.EQUAL);
					Properties attributeProps = new Properties();
					Iterator<Row> iterator2 = dataObject.getRows("ScheduleElementAttr",criteria2);
					while(iterator2.hasNext())
					{
						Row attributeRow  = iterator2.next();
						// Properties refuses null names or values, so a null ATTRNAME or ATTRVALUE
						// fails here and is wrapped by the catch.
						attributeProps.setProperty((String)attributeRow.get("ATTRNAME"), (String)attributeRow.get("ATTRVALUE"));						
					}
					Criteria criteria3 = new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"),elementId,QueryConstants.EQUAL);
				
					List<String> serverValues=new ArrayList<String>(); 
					List<String> clientValues=new ArrayList<String>();
					Map<Integer , Row>sortedSelectElementMap = new TreeMap();
					// Sorting before the filtered read puts each element's options in PRIORITY_ID
					// order, which fixes the order of both lists.
					dataObject.sortRows("ScheduleSelectElementAttr",new SortColumn[]{new SortColumn(Column.getColumn("ScheduleSelectElementAttr", "PRIORITY_ID"),true)});
					Iterator<Row> iterator3 = dataObject.getRows("ScheduleSelectElementAttr",criteria3);
					while(iterator3.hasNext())
					{
						Row elementRows  = iterator3.next();
						sortedSelectElementMap.put((Integer)elementRows.get("PRIORITY_ID"),elementRows);
						serverValues.add((String)elementRows.get("SERVER_VALUE"));
						clientValues.add((String)elementRows.get("CLIENT_VALUE"));
					}
					// Only elements that have select rows get serverValues and clientValues, so
					// plain inputs have neither key.
					if(serverValues.size() > 0)
					{
					attributeProps.put("serverValues",serverValues);
					attributeProps.put("clientValues",clientValues);
					}
					elementMap.put("attributeProps",attributeProps); 					
				}
				// Added whether or not the ScheduleElement row was found.
				elementList.add(elementMap);                                   
				}
			}
		}
		catch(Exception e)
		{e.printStackTrace(); throw new RuntimeException(e);}
		
		return elementList;
	
	}
}
