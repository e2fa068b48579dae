/*
 * Collects device entries given as Properties and renders up to 25 of them as a five-column JSON
 * table, while counting all of them. Unlike the other collectors, this one builds each row by
 * looking up every key in attribList in turn. That array and the headings in getColumnList must
 * therefore list their items in the same order. Errors are printed, and partial results are
 * returned.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDeviceUpdater implements StatusUpdater {
	
	private boolean isCompleted;
	
	
	private ArrayList objectList=null;
	private long count=0;
	
	 /**
	  * Property keys read for each row, in column order; the fourth key, canonicalName, fills the
	  * user heading.
	  */
	 private String[] attribList = new String[] { "msExchDeviceFriendlyName",
		        "msExchDeviceType", "msExchFirstSyncTime", "canonicalName",
		        "msExchDeviceModel" };
	
	public SyncDeviceUpdater()
	{
		objectList=new ArrayList();
		isCompleted = true;
	}
	
	@Override
	public void updateStatus(Object prop) {
		
		// Only the first 25 entries are kept; later ones only raise count.
		if(objectList.size() < 25)
		{
			objectList.add(prop);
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
			
			String[] columns=new String[]{rb.getString("erp.report.common.column_heading_text_device_name"),
					rb.getString("erp.report.async.column_heading_text_device_type"),
					rb.getString("erp.report.async.column_heading_text_first_sync"),
					rb.getString("erp.report.async.column_heading_text_user_cn"),
					rb.getString("erp.report.async.column_heading_text_device_model")};
			
			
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
				// Each stored object must be a Properties; a failed cast stops the loop and keeps
				// the earlier rows.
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
			for(int innerIndex=0;innerIndex<attribList.length;innerIndex++)
			{

				JSONObject obj=new JSONObject();
				String attrib=attribList[innerIndex];

				// A key that is absent, or whose value is not a String (getProperty then returns
				// null), gives "-".
				if(prop.containsKey(attrib)&& prop.getProperty(attrib)!=null)
				{

					String value=prop.getProperty(attrib);
					obj.put("name", CommonUtil.htmlEscape(CommonUtil.scriptEscape(value)));

				}
				else
				{
					obj.put("name", "-");
				}
				// Cells are added as each key is read, so an exception partway through leaves a
				// row with fewer than five cells.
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
