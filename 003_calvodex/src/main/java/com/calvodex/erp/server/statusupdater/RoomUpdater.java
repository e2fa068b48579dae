/*
 * Collects Room objects from a gathering run and turns them into escaped table rows for display.
 * updateStatus keeps the first 25 objects as a preview but counts every call, so getCount reports
 * the full total while getRowLists returns at most 25 rows. getColumnList returns 16 localized
 * headings in the same order as the 16 values getRowDetails builds for each room, so the two must
 * be changed together. The constructor already marks the collector as completed, and
 * setIsCompleted is the only way to change that.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class RoomUpdater implements StatusUpdater
{
	private boolean isCompleted = false;
	/**
	 * Holds at most 25 preview objects.
	 */
	private ArrayList objectList = null;
	/**
	 * Counts every updateStatus call, including objects past the preview cap.
	 */
	private long count = 0;
	private long orgId = 0;
	
	public RoomUpdater(Long orgId)
    {
		this.orgId = orgId;
		objectList = new ArrayList();
		isCompleted = true;
    }
	
	public void updateStatus(Object obj)
    {
		// With 40 calls, 25 objects are kept and count reaches 40.
		if( objectList.size( ) < 25 )
		{
			objectList.add(obj);
		}
		count++;
    }
	
	public void setIsCompleted( boolean flag )
	{
		isCompleted = flag;
	}
	
	/**
	 * Each stored object is cast to Room. A ClassCastException is caught, and the rows built
	 * before it are returned.
	 */
	public ArrayList getRowLists()
	{
		ArrayList rowDetails = new ArrayList();
		
		try 
		{
			for(int index = 0; index<objectList.size(); index++)
			{
				Room obj = (Room)objectList.get(index);
				rowDetails.add(getRowDetails(obj));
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
	
	/**
	 * Each value is script-escaped and then HTML-escaped. A null from a getter that is converted
	 * with toString throws, and the catch returns the shorter partial row, which then no longer
	 * lines up with the headings.
	 */
	private ArrayList getRowDetails(Room mb)
	{
		ArrayList row = new ArrayList();
		
		try
		{
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getRoomName())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomdelegates().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getbookingwindow().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getmaximumduration().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getmaximumconflictinstances().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getconflictpercentagesallowed().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomcapacity().toString())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getresourcebookingagent())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowconflicts())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowrepeatrequests())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getschdlduringworkinghrs())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeleteattachments())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletecomments())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletesubject())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletenoncalendaritems())));
			row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getaddorganizernametosubject())));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return row;
	}
	
	/**
	 * The heading order must match the value order in getRowDetails.
	 */
	public List getColumnList()
	{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String[] columns = {
								rb.getString( "erp.report.common.column_heading_text_roomname" ),
								rb.getString( "erp.report.common.column_heading_text_roomdelegates" ),
								rb.getString( "erp.report.common.column_heading_text_bookingwindow" ),
								rb.getString( "erp.report.common.column_heading_text_maximumduration" ),
								rb.getString( "erp.report.common.column_heading_text_maximumconflictinstances" ),
								rb.getString( "erp.report.common.column_heading_text_conflictpercentagesallowed" ),
								rb.getString( "erp.report.common.column_heading_text_roomcapacity" ),
								rb.getString( "erp.report.common.column_heading_text_resourcebookingagent" ),
								rb.getString( "erp.report.common.column_heading_text_allowconflicts" ),
								rb.getString( "erp.report.common.column_heading_text_allowrepeatrequests" ),
								rb.getString( "erp.report.common.column_heading_text_schdlduringworkinghrs" ),
								rb.getString( "erp.report.common.column_heading_text_deleteattachments" ),
								rb.getString( "erp.report.common.column_heading_text_deletecomment" ),
								rb.getString( "erp.report.common.column_heading_text_deletesubject" ),
								rb.getString( "erp.report.common.column_heading_text_deletenoncalendaritems" ),
								rb.getString( "erp.report.common.column_heading_text_addorganizertosubject" )
		};
		
		return Arrays.asList(columns);
	}
	
	public boolean isCompleted()
	{
	    return isCompleted;
	}
}
