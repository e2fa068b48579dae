/*
 * Collects device entries given as Properties and turns them into a two-column JSON table of
 * device name and user canonical name. updateStatus keeps only the first 25 entries as a sample
 * but counts every call, so getCount can exceed the number of rows getRowLists returns. Headings
 * come from the resource bundle, and each row's cells are filled in the same order, so the
 * headings and the row cells must change together.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class  O365SyncDeviceUpdater implements StatusUpdater
{
	
	private boolean isCompleted;
	
	
	/**
	 * Holds at most 25 entries: with 40 updateStatus calls it keeps the first 25 and count reaches
	 * 40.
	 */
	private ArrayList objectList=null;
	private long count=0;
	private String reportName=null;
	
	

	public O365SyncDeviceUpdater(Properties props)
	{
		this.reportName=(String)props.get("REPORT_NAME");
		objectList=new ArrayList();
		// Reported as completed until setIsCompleted changes it.
		isCompleted = true;
	}
	
	@Override
	public void updateStatus(Object obj) {
		
		if(objectList.size() < 25)
		{
		objectList.add(obj);
		}
		count++;
		
	}
	@Override
	public void setIsCompleted(boolean flag) {
		isCompleted = flag;
	 }
	
	@Override
	public JSONArray getColumnList()
	{
		JSONArray columnList=new JSONArray();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			// If either key is missing, getString throws before any heading is added, and an empty
			// list is returned.
			String[] columns=new String[]{rb.getString("erp.report.common.column_heading_text_device_name"),
					  rb.getString("erp.report.async.column_heading_text_user_cn")
			                                };
			
			for(int i=0;i<columns.length;i++)
			{
				JSONObject obj=new JSONObject();
				obj.put("DISPLAYNAME",columns[i]);
				columnList.put(obj);
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnList;
	}
	
	@Override
	public JSONArray getRowLists()
	{
		Properties prop;
		JSONArray rowDetails=new JSONArray();
		try
		{
			for(int index=0;index<objectList.size();index++)
			{
				// Each stored object must be a Properties; a failed cast ends the loop, and the
				// rows built so far are returned.
				prop=(Properties)objectList.get(index);
				rowDetails.put(getRowDetails(prop));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rowDetails;
	}

	@Override
	public Long getCount() {
		return new Long(this.count);
	}

	
	
	private JSONArray getRowDetails(Properties prop)
	{
		JSONArray row=new JSONArray();
		try
		{				
			String[] values=new String[2];
			// Cell order must match the headings: device name first, canonical name second.
			values[0] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(prop.getProperty("DeviceFriendlyName")));
			values[1] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(prop.getProperty("canonicalName")));
			
			
			for(int i=0;i<values.length;i++)
			{
				JSONObject obj=new JSONObject();
				// Null values are shown as "-".
				obj.put("name", values[i]!=null?values[i]:"-");
				row.put(obj);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return row;
	}
	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

}
