/*
 * Collects device entries passed to updateStatus as Properties objects, keeping the first 25 for a
 * preview and counting all of them. getColumnList returns two localized headings, device name and
 * user, and getRowLists reads the "DeviceFriendlyName" and "canonicalName" properties of each kept
 * entry to fill the matching two cells. getCount reports the total number of entries received.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class O365SyncDeviceUpdater implements StatusUpdater
{

    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private String reportName = null;

    public O365SyncDeviceUpdater(Properties params)
    {
        this.reportName = (String)params.get("REPORT_NAME");
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // After 50 entries the preview holds 25 and count is 50.
        if (objectList.size()<25)  //displaying only 25 rows.
        {   objectList.add(obj);
        }
        count ++;
    }

    public void setIsCompleted(boolean isCompleted)
    {
        this.isCompleted = isCompleted;
    }

    public List getColumnList()
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList list = new ArrayList();
        list.add(rb.getString("erp.report.common.column_heading_text_device_name"));
        list.add(rb.getString("erp.report.async.column_heading_text_user_cn"));
        return list;
    }

    public ArrayList getRowLists()
    {
        ArrayList rowDetails = new ArrayList();
        try
        {
            for(int i = 0 ; i< objectList.size() ; i++)
            {
                // Entries must be Properties. A failed cast is caught below, which ends the loop
                // and returns the rows already built.
                Properties prop = (Properties)objectList.get(i);
                rowDetails.add(getRowDetails(prop));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rowDetails;
    }

    public Long getCount()
    {
        return new Long(count);
    }

    private ArrayList getRowDetails(Properties prop)
    {
        ArrayList row = new ArrayList();
        try
        {
            // getProperty returns null for a missing key, and that value is passed to the escapes
            // unchanged. An exception here leaves the row with fewer than two cells.
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(prop.getProperty("DeviceFriendlyName"))));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(prop.getProperty("canonicalName"))));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return row;
    }

    public boolean isCompleted()
    {
        return isCompleted;
    }
}
