/*
 * Collects Room objects and renders up to 25 of them as an 18-column JSON table of room booking
 * settings and location, while counting every room reported. updateStatus stores the sample and
 * counts. getColumnList builds the localized headings, and getRowLists turns each stored Room into
 * one row of escaped text cells. Headings and values are paired only by position, so adding or
 * moving a column means changing the heading array and the values array together. Exceptions are
 * printed, and whatever was built up to that point is returned.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomUpdater implements StatusUpdater {

    private boolean isCompleted;

    /**
     * Holds the first 25 rooms passed to updateStatus.
     */
    private ArrayList objectList = null;
    private long count = 0;
    private long orgId = 0L;

    public RoomUpdater(Long orgid) {
        this.orgId = orgid;
        objectList = new ArrayList();
        // Reported as completed until setIsCompleted changes it.
        isCompleted = true;
    }

    @Override
    public void updateStatus(Object obj) {

        // Rooms after the 25th are counted but not kept: for 30 rooms, getRowLists returns 25 rows
        // and getCount returns 30.
        if (objectList.size() < 25) {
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
    	Room obj;
        JSONArray rowDetails = new JSONArray();
        try {
            for (int index = 0; index < objectList.size(); index++) {
                // Each stored object must be a Room; a failed cast stops the loop but keeps the
                // rows built before it.
                obj = (Room) objectList.get(index);
                rowDetails.put(getRowDetails(obj));
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    @Override
    public Long getCount() {
        return new Long(this.count);
    }

    private JSONArray getRowDetails(Room mb) {
        JSONArray row = new JSONArray();
        try {

            // The size must equal the 18 headings in getColumnList, or rows and headings fall out
            // of step.
            String[] values = new String[18];

            // Index 0 is the room name, matching the first heading.
            values[0] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getRoomName()));
            // These six values convert what the getter returns to text; a null there stays null
            // and is shown as "-" below, like the string getters.
            // Cells are added only after all 18 values are read.
            values[1] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getroomdelegates(), null)));
            values[2] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getbookingwindow(), null)));
            values[3] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getmaximumduration(), null)));
            values[4] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getmaximumconflictinstances(), null)));
            values[5] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getconflictpercentagesallowed(), null)));
            values[6] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(Objects.toString(mb.getroomcapacity(), null)));
            // From here on, the getter results go straight to escaping, as the room name does.
            values[7] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getresourcebookingagent()));
            values[8] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowconflicts()));
            values[9] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getallowrepeatrequests()));
            values[10] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getschdlduringworkinghrs()));
            values[11] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeleteattachments()));
            values[12] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletecomments()));
            values[13] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletesubject()));
            values[14] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getdeletenoncalendaritems()));
            values[15] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getaddorganizernametosubject()));
            values[16] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomlocatedcity()));
            values[17] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getroomlocatedcountry()));

            for(int i=0;i<values.length;i++)
			{
				JSONObject obj=new JSONObject();
				// Null values appear as "-", so a row built without an exception always has 18
				// cells.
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
    public JSONArray getColumnList() {
        JSONArray columnList = new JSONArray();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            // Eighteen headings, in the order that getRowDetails fills values; a key missing from
            // the bundle throws before any heading is added, which leaves the returned list empty.
            String[] columns = new String[] { rb.getString("erp.report.common.column_heading_text_roomname"), rb.getString("erp.report.common.column_heading_text_roomdelegates"),
                    rb.getString("erp.report.common.column_heading_text_bookingwindow"), rb.getString("erp.report.common.column_heading_text_maximumduration"),
                    rb.getString("erp.report.common.column_heading_text_maximumconflictinstances"), rb.getString("erp.report.common.column_heading_text_conflictpercentagesallowed"),
                    rb.getString("erp.report.common.column_heading_text_roomcapacity"), rb.getString("erp.report.common.column_heading_text_resourcebookingagent"),
                    rb.getString("erp.report.common.column_heading_text_allowconflicts"), rb.getString("erp.report.common.column_heading_text_allowrepeatrequests"),
                    rb.getString("erp.report.common.column_heading_text_schdlduringworkinghrs"), rb.getString("erp.report.common.column_heading_text_deleteattachments"),
                    rb.getString("erp.report.common.column_heading_text_deletecomment"),rb.getString("erp.report.common.column_heading_text_deletesubject"),
                    rb.getString("erp.report.common.column_heading_text_deletenoncalendaritems"), rb.getString("erp.report.common.column_heading_text_addorganizertosubject"),
                    rb.getString("erp.report.common.column_heading_text_city"), rb.getString("erp.report.common.column_heading_text_country") };

            for (int i = 0; i < columns.length; i++) {
                JSONObject obj = new JSONObject();
                obj.put("DISPLAYNAME", columns[i]);
                columnList.put(obj);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return columnList;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

}
