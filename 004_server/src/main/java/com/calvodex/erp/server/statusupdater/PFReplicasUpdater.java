/*
 * Collects public folder objects reported during a run and serves them as JSON rows and column
 * headings for display. updateStatus counts every object but keeps only the first 25, so getCount
 * can exceed the number of rows getRowLists returns. Each row has three escaped cells (name, path,
 * type) in the same order as the three localized headings from getColumnList. Completion is a flag
 * the caller sets through setIsCompleted, and the constructor starts it as true.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PFReplicasUpdater implements StatusUpdater {

    /**
     * Raw list of at most 25 entries; getRowLists casts each one to PublicFolder, so callers must
     * pass only that type to updateStatus.
     */
    private ArrayList objectList = null;
    private boolean isCompleted = false;
    private long count=0;
    private long orgId = 0;


    /**
     * Unboxing a null orgId into the primitive field throws NullPointerException, so a non-null id
     * is required.
     */
    public PFReplicasUpdater(Long orgId) {
        this.orgId = orgId;        
        this.objectList = new ArrayList();
        this.isCompleted = true;
    }



    public void updateStatus(Object  obj) {
        // only the first 25 objects are kept for display, but all are counted
        if (objectList.size() < 25) {
        objectList.add(obj);
        }
        count++;
    }

    public void setIsCompleted(boolean flag) {
        this.isCompleted = flag;
    }


    public JSONArray getRowLists() {
        JSONArray rowDetails = new JSONArray();
        // The try wraps the whole loop, so a failed cast stops it and returns only the rows built
        // so far; with a bad third object, two rows come back.
        try {
           for (int index = 0; index < objectList.size(); index++) {
                PublicFolder obj = (PublicFolder)objectList.get(index);
                rowDetails.put(getRowDetails(obj));
               }   
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }


    public Long getCount() {
        return new Long(this.count);
    }

    private JSONArray getRowDetails(PublicFolder pf) {
        JSONArray row = new JSONArray();
        try {
            // Each value is script-escaped first and then HTML-escaped, and cells follow the
            // heading order of getColumnList.
            String[] values = {CommonUtil.htmlEscape(CommonUtil.scriptEscape(pf.getPublicFolderName())), CommonUtil.htmlEscape(CommonUtil.scriptEscape(pf.getPublicFolderPath())), CommonUtil.htmlEscape(CommonUtil.scriptEscape(pf.getFolderType()))};
            for (int i = 0; i < values.length; i++) {
                JSONObject obj = new JSONObject();
                // A null value after escaping is shown as "-", so every row keeps exactly three
                // cells.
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
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // ResourceBundle.getString throws MissingResourceException for an absent key; since
            // this happens before the loop, one missing heading leaves the returned array empty.
            String[] columns = {rb.getString("erp.report.common.column_heading_text_public_folder_name"), rb.getString("erp.report.common.column_heading_text_public_folder_path"), rb.getString("erp.report.common.column_heading_text_public_folder_type")};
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

    public boolean isCompleted() {
        return this.isCompleted;
    }
}
