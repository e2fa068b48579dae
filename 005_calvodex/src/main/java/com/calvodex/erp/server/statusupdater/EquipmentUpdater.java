/*
 * Collects equipment records handed in one at a time and turns them into a localized table for a
 * report preview. updateStatus keeps only the first 25 objects but counts every call, so
 * getRowLists renders a sample while getCount reports the full total. getColumnList and
 * getRowDetails each build 18 entries in the same order, with heading i naming cell i, so the two
 * lists must be changed together. Each cell is script-escaped and then HTML-escaped, and is stored
 * under "name"; each heading is stored under "DISPLAYNAME".
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentUpdater implements StatusUpdater {

	private boolean isCompleted;
	/**
	 * Holds at most 25 of the objects passed to updateStatus. getRowLists casts each one to Room.
	 */
	private ArrayList objectList=null;
	/**
	 * Counts every updateStatus call, including those past the cap. For example, 40 calls leave 25
	 * stored objects and a count of 40.
	 */
	private long count=0;
	private long orgId = 0l;
	
	/**
	 * The orgId argument is unboxed into a long field, so passing null throws a
	 * NullPointerException. The updater reports itself completed until setIsCompleted changes
	 * that.
	 */
	public EquipmentUpdater(Long orgId) {
		super();
		this.orgId = orgId;
		objectList = new ArrayList();
		isCompleted = true;
	}

	
	@Override
	public void updateStatus(Object obj) {
		// Only the first 25 objects are kept for display. Later ones still raise the count.
		if(objectList.size() < 25) {
			objectList.add(obj);
		}
		count++;
	}

	@Override
	public void setIsCompleted(boolean flag) {
		isCompleted = flag;
		
	}
@Override
	public JSONArray getRowLists() {
		JSONArray rowDetails = new JSONArray();
		try {
			for(int index=0;index<objectList.size();index++) {
				// An object that is not a Room throws a ClassCastException here. The catch below
				// still returns the rows built before that object.
				Room obj = (Room)objectList.get(index);
				rowDetails.put(getRowDetails(obj));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rowDetails;
	}

	@Override
	public Long getCount() {
		return new Long(count);
	}
	
	private JSONArray getRowDetails(Room mb) {
		JSONArray row = new JSONArray();
		try {
			
			// The cells follow the heading order in getColumnList. The six numeric-style getters
			// are turned to text with toString, so a null from any of them throws before any cell
			// is added, and the row comes back empty.
			String[] values= {
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getRoomName())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomdelegates().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getbookingwindow().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getmaximumduration().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getmaximumconflictinstances().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getconflictpercentagesallowed().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomcapacity().toString())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getresourcebookingagent())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowconflicts())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowrepeatrequests())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getschdlduringworkinghrs())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeleteattachments())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletecomments())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletesubject())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletenoncalendaritems())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getaddorganizernametosubject())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomlocatedcity())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomlocatedcountry()))
					};
			
			for (int i = 0; i < values.length; i++) {
				JSONObject obj = new JSONObject();
				// A value that comes out of escaping as null is shown as "-".
				obj.put("name", values[i] != null ? values[i] : "-");
				row.put(obj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return row;
	}

	@Override
	public JSONArray getColumnList() {
		JSONArray columnList = new JSONArray();
		try {
			// If a heading key is missing, ResourceBundle.getString throws before the loop runs,
			// so an empty column list is returned.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String[] columns = {
					rb.getString("erp.report.common.column_heading_text_equipmentname"),
					rb.getString("erp.report.common.column_heading_text_equipmentdelegates"),
					rb.getString("erp.report.common.column_heading_text_bookingwindow"),
					rb.getString("erp.report.common.column_heading_text_maximumduration"),
					rb.getString("erp.report.common.column_heading_text_maximumconflictinstances"),
					rb.getString("erp.report.common.column_heading_text_conflictpercentagesallowed"),
					rb.getString("erp.report.common.column_heading_text_equipmentcapacity"),
					rb.getString("erp.report.common.column_heading_text_resourcebookingagent"),
					rb.getString("erp.report.common.column_heading_text_allowconflicts"),
					rb.getString("erp.report.common.column_heading_text_allowrepeatrequests"),
					rb.getString("erp.report.common.column_heading_text_schdlduringworkinghrs"),
					rb.getString("erp.report.common.column_heading_text_deleteattachments"),
					rb.getString("erp.report.common.column_heading_text_deletecomment"),
					rb.getString("erp.report.common.column_heading_text_deletesubject"),
					rb.getString("erp.report.common.column_heading_text_deletenoncalendaritems"),
					rb.getString("erp.report.common.column_heading_text_addorganizertosubject"),
					rb.getString("erp.report.common.column_heading_text_city"),
					rb.getString("erp.report.common.column_heading_text_country")
					};
			for (int i = 0; i < columns.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("DISPLAYNAME", columns[i]);
				columnList.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	@Override
	public boolean isCompleted() {
		
		return isCompleted;
	}
	

}
