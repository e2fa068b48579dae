/*
 * Builds the HTML cells of a report's input form. For each form element from ReportParamsAPI, it
 * creates by reflection the UICreator class named in the element. It takes the current value from
 * inputValues by the element's name attribute. It then stores the rendered cell and its new_row
 * flag under the element's priority ID, and the TreeMap returns cells in priority order. For the
 * granularity element, changeValues first replaces the drop-down options based on the span from
 * FROM to TO.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.components.UICreator;
import com.calvodex.erp.server.reports.ReportParamsAPI;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * This class have helper methods used for getting the input elements for reports.
 */
public class ReportInputUtil
{
	/** Builds the HTML input cells of the report form, keyed by priority.
	 * 
	 * @param rb
	 * @param reportDO
	 * @param inputValues a String Map with key as input name and value
	 * @return
	 * @throws Exception
	 */
	public static Map<Long, Map<String, Object>> getInputElements(ResourceBundle rb, DataObject reportDO, Map<String, String> inputValues) throws Exception {
		// Two elements with the same priority ID leave only the later cell in the map.
		Map<Long, Map<String, Object>> inputElement = new TreeMap<Long, Map<String, Object>>();

		try {
			List<Map<String, Object>> elementList = ReportParamsAPI.getReportFormElements(reportDO);
			for (Object object : elementList) 
			{
				Map<String, Object> elementMap = (Map<String, Object>)object;
				String htmlText = null;

				String value = null;
				String uiCreatorClass = (String)elementMap.get("UICreator");
				// The class name is trimmed; the class needs a public no-argument constructor and
				// must implement UICreator, or the cast fails.
				Class classToInvoke = Class.forName(uiCreatorClass.trim());
				UICreator creator = (UICreator)classToInvoke.newInstance();
				Long priorityId = (Long)elementMap.get("priorityId");
				Properties attributeProps = (Properties)elementMap.get("attributeProps");				
				String inputName = (String)attributeProps.get("name");

				if( inputName !=null && inputName.equals("granularity"))
				{
					attributeProps = changeValues(attributeProps, inputValues);
				}
				// With empty inputValues, as on a first render, each creator receives a null
				// value.
				if(!inputValues.isEmpty())
				{
					value =  inputValues.get(inputName);
				}

				htmlText = creator.constructCell(rb, attributeProps, value);

				Map<String, Object> tdMap = new HashMap<String, Object>();
				tdMap.put("htmlText", htmlText);
				tdMap.put("new_row", (Boolean)elementMap.get("new_row"));

				inputElement.put(priorityId, tdMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputElement;
	}

	/**To set the granularity value in input form.
	 * 
	 * @param attributeProps
	 * @param inputValues
	 *@return attributeProps
	 */
	public static Properties changeValues(Properties attributeProps, Map<String, String> inputValues)
	{

		// Runs only when TO is present; FROM must then also be present in the format
		// Timestamp.valueOf accepts. The span is measured in whole seconds: 36 hours is 129600, at
		// most 172800 (48 hours), so it gets Summary and Hourly, while 3 days is 259200 and gets
		// Summary and Daily. A zero or negative span adds no options.
		if((String)inputValues.get("TO") != null)
		{
			Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
			Timestamp to   = Timestamp.valueOf(inputValues.get("TO"));
			long difference = ((to.getTime()/1000) - (from.getTime()/1000)); 	

			String isMultipleTable = (String)inputValues.get("isMultipleTable");
			List<String> serverValues = new ArrayList<String>();
			List<String> clientValues = new ArrayList<String>();
			if(isMultipleTable.equalsIgnoreCase("true"))
			{
				// The literal time in the pattern makes the expiry the end of the day 35 days
				// before now, in a form Timestamp.valueOf can parse.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59.0000");
				Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
				expiryDate.add(Calendar.DAY_OF_MONTH, -35);
				String expiryTime = df.format(expiryDate.getTime());

				Timestamp expiry = Timestamp.valueOf(expiryTime);

				// tableName is cleared on each call, so it is present afterwards only if the range
				// reaches back to the expiry.
				if(inputValues.containsKey("tableName"))
				{
					inputValues.remove("tableName");
				}
				// If either end lies at or before the expiry, Daily is chosen whatever the span,
				// even a zero or negative one. tableName=Daily is also written into the caller's
				// inputValues.
				if(to.before(expiry) || to.equals(expiry) || from.before(expiry) || from.equals(expiry)) 
				{
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
					inputValues.put("tableName","Daily");
				}
				else if((difference > 0 ) && (difference <= 172800))
				{
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				}
				else if(difference > 172800)
				{
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
				}
			}
			else
			{
				if((difference > 0) && (difference <= 172800))
				{
					serverValues.add("Summary");
					serverValues.add("Hourly");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_hourly");
				} else if(difference > 172800)
				{
					serverValues.add("Summary");
					serverValues.add("Daily");
					clientValues.add("erp.report.common.drop_down_text_summary");
					clientValues.add("erp.report.common.drop_down_text_daily");
				}
			}

			// attributeProps is changed in place and returned; when no option list was chosen, any
			// serverValues it already held are kept.
			if(serverValues.size() > 0)
			{
				attributeProps.put("serverValues", serverValues);
				attributeProps.put("clientValues", clientValues);
			}
		}
		return attributeProps;
	}
}
