/*
 * A date-picker layout component. init turns START_DATE and END_DATE from picker milliseconds into
 * UTC using the user's time zone. When a start date is given, the value becomes "start" or
 * "start,end". getValueMap reports that value as a single parameter entry, and only while the
 * component is visible.
 */
package com.calvodex.o365.server.management.components;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerComponent extends AbstractComponent
{
	/**
	 * -1 means the date was not supplied.
	 */
	long startDate=-1,endDate=-1;
	public void init(JSONObject layoutFieldConfig)
	{
		super.init(layoutFieldConfig);
		try
		{
			if(layoutFieldConfig.has("START_DATE"))
			{
				startDate=ComponentUtils.getUTCMillisFromDatePicker(layoutFieldConfig.getLong("USER_ID"),layoutFieldConfig.getLong("START_DATE"));
			}
			if(layoutFieldConfig.has("END_DATE"))
			{
				endDate=ComponentUtils.getUTCMillisFromDatePicker(layoutFieldConfig.getLong("USER_ID"),layoutFieldConfig.getLong("END_DATE"));
			}
			if(startDate!=-1)
			{
				this.value=startDate+"";
			}
			if(endDate!=-1)
			{
				this.value=this.value+","+endDate;
			}
			logger.log(Level.FINE, "Date picker json"+layoutFieldConfig.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String toString()
	{
		return super.toJSON().toString();
	}
	/**
	 * Returns an empty array for a hidden component. Otherwise it returns one entry with the
	 * parameter name, the combined date value, component details and data type.
	 */
	public JSONArray getValueMap()
	{
		JSONArray result=new JSONArray();
		if(isVisible)
		{
			JSONObject object=new JSONObject();
			try
			{
				object.put("PARM_NAME", parmName);
				object.put("PARM_VALUE", this.value);
				object.put("COMPONENT_NAME", componentName);
				object.put("PARM_DISPLAY_NAME", displayName);
				object.put("COMPONENT_ID", this.componentId);
				object.put("DATA_TYPE", this.dataType);
				result.put(object);
				logger.log(Level.INFO, "Date picker"+result.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
}
