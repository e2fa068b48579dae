/*
 * Gathers orphaned Mailbox objects and renders up to 25 of them as a six-column JSON table for a
 * report, while counting all of them. The organisation id given to the constructor is used only
 * when a row is built, to look up the server name for a mailbox's server id through EmpUtil.
 * getColumnList gives the localized headings, and getRowLists gives the escaped cell values in the
 * same order. A failure at any step is printed, and the partly built array is returned.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrphanMailboxUpdater implements StatusUpdater {

    private boolean isCompleted;

    /**
     * Holds the first 25 mailboxes passed to updateStatus; later ones only raise count.
     */
    private ArrayList objectList = null;
    private long count = 0;
    private long orgId = 0L;

    public OrphanMailboxUpdater(Long orgid) {
        this.orgId = orgid;
        objectList = new ArrayList();
        isCompleted = true;
    }

    @Override
    public void updateStatus(Object obj) {

        // The cap keeps the sample bounded however many mailboxes are reported, while count still
        // covers them all.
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
    public JSONArray getColumnList() {
        JSONArray columnList = new JSONArray();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            // Six headings, in the order that getRowDetails fills values; a missing bundle key
            // throws here and leaves the list empty.
            String[] columns = new String[] { rb.getString("erp.report.common.column_heading_text_mailbox"), rb.getString("erp.report.common.column_heading_text_last_logon_user"),
                    rb.getString("erp.report.common.column_heading_text_last_logon_time"), rb.getString("erp.report.common.column_heading_text_server_name"),
                    rb.getString("erp.report.common.column_heading_text_disconnected_time"), rb.getString("erp.report.common.column_heading_text_disconnected_reason") };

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
    public JSONArray getRowLists() {
    	Mailbox obj;
        JSONArray rowDetails = new JSONArray();
        try {
            for (int index = 0; index < objectList.size(); index++) {
                // A non-Mailbox entry throws here and stops the loop; rows already added are still
                // returned.
                obj = (Mailbox) objectList.get(index);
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

    private JSONArray getRowDetails(Mailbox mb) {
        JSONArray row = new JSONArray();
        try {
            // Stays "-" when the mailbox has no server id.
            String serverValue = "-";

            if (mb.getServerID() != null) {

                Long value = mb.getServerID();

                // The id-to-name map is fetched again for every row, using the organisation id
                // from the constructor.
                Map<Long, String> idNameMap = (Map<Long, String>) EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersIDNameMap();

                // With no map the cell is "-"; if the map has no entry for this id, get returns
                // null, which then goes through the same escaping as the other values.
                serverValue = idNameMap != null ? idNameMap.get(value) : "-";

            }

            // All six values are read before any cell is added, so an exception while reading
            // gives an empty row rather than a partial one.
            String[] values = new String[6];

            values[0] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName()));
            values[1] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonUser()));
            values[2] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonTime()));
            values[3] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(serverValue));
            values[4] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getOrphDisDate()));
            values[5] = CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getOrphDisReason()));

            for (int i = 0; i < values.length; i++) {
                JSONObject obj = new JSONObject();
                // Null values become "-".
                obj.put("name", values[i] != null ? values[i] : "-");
                row.put(obj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

}
