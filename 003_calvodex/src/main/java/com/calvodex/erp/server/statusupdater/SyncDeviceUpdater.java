/*
 * Collects device sync results as Properties and renders each one as five escaped cells, in
 * attribList order, under the headings from getColumnList. Only the first 25 objects are kept for
 * rows, but every call is counted. ReportController shares one instance between its ADSI and
 * PowerShell listeners.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SyncDeviceUpdater implements StatusUpdater
{
	private boolean isCompleted = false;
	private ArrayList objectList = null;
	private long count = 0;
	/**
	 * The attribute order must match the heading order in getColumnList.
	 */
	private String[] attribList = { "msExchUserDisplayName",
			"msExchDeviceType",
			"msExchFirstSyncTime",
			"msExchDeviceModel",
			"msExchDeviceFriendlyName" };
	
	public SyncDeviceUpdater()
    {
		objectList = new ArrayList();
		isCompleted = true;
    }
	
	public void updateStatus(Object prop)
    {
		// Caps the preview at 25 objects. count still counts every call, so getCount can exceed
		// the number of rows.
		if( objectList.size( ) < 25 )
		{
			objectList.add(prop);
		}
		count++;
    }
	
	public void setIsCompleted( boolean flag )
	{
		isCompleted = flag;
	}
	
	public List getColumnList()
	{
		String[] columns = { "User Name", "Device Type", "First Sync Time", "Device Model", "Device Name" };
		
		return Arrays.asList(columns);
	}
	
	public ArrayList getRowLists()
	{
		ArrayList rowDetails = new ArrayList();
		
		try 
		{
			for(int index = 0; index<objectList.size(); index++)
			{
				// Objects that are not Properties throw here, and the rows built before them are
				// returned.
				Properties prop = (Properties)objectList.get(index);
				
				rowDetails.add(getRowDetails(prop));
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return rowDetails;
	}
	
	public Long getCount()
	{
		return ( new Long( count ) );
	}
	
	private ArrayList getRowDetails(Properties prop)
	{
		ArrayList row = new ArrayList();
		
		try
		{
			for ( int innerIndex = 0; innerIndex < attribList.length; innerIndex++ )
			{
				String attrib = attribList[ innerIndex ];
				
				// A missing or null attribute becomes "-", so every row keeps five cells. For
				// example, Properties without msExchDeviceModel give a "-" in the fourth cell.
				if(prop.containsKey(attrib) && prop.getProperty(attrib) != null)
				{
					String value = prop.getProperty(attrib);
					
					row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(value)));
				}
				else
				{
					row.add("-");
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return row;
	}
	
	public boolean isCompleted()
	{
	    return isCompleted;
	}
}
