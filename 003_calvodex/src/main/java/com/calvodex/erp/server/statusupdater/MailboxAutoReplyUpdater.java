/*
 * Gathers auto-reply settings objects passed to updateStatus for a report preview, keeping the
 * first 25 and counting all of them. getColumnList returns five localized headings: state, start
 * time, end time, audience and identity. getRowLists casts each kept object and builds one escaped
 * row per object, with cells in that same order. getCount gives the total number of updateStatus
 * calls, not the number of rows. The completion flag is true from construction until
 * setIsCompleted changes it.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class MailboxAutoReplyUpdater implements StatusUpdater
{

    /**
     * Read through isCompleted. Nothing in this class sets it to false except setIsCompleted.
     */
    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private long orgId = 0;

    public MailboxAutoReplyUpdater(Long orgID)
    {
        this.orgId = orgID;
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // Objects past the 25th are only counted, so after 30 calls there are 25 rows and getCount
        // returns 30.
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
        String[] columns = new String[]{
            rb.getString("erp.report.common.column_heading_text_autoreplystate"),
            rb.getString("erp.report.common.column_heading_text_autoreplystarttime"),
            rb.getString("erp.report.common.column_heading_text_autoreplyendtime"),
            rb.getString("erp.report.common.column_heading_text_autoreplyaudience"),
            rb.getString("erp.report.common.column_heading_text_autoreplyidentity")
        };
        return Arrays.asList(columns);
    }

    public ArrayList getRowLists()
    {
        ArrayList rowDetails = new ArrayList();
        try
        {
            for(int i = 0 ; i< objectList.size() ; i++)
            {
                // A ClassCastException here is caught below, which stops the loop and leaves only
                // the rows built before the failing object.
                MailboxAutoReply obj = (MailboxAutoReply)objectList.get(i);
                rowDetails.add(getRowDetails(obj));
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

    private ArrayList getRowDetails(MailboxAutoReply mb)
    {
        ArrayList row = new ArrayList();
        try
        {
            // Cell order must match the headings in getColumnList. Each value is script-escaped,
            // then HTML-escaped, and an exception drops the remaining cells of this row.
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getAutoReplyState())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getStartTime())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getEndTime())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getExternalAudience())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getIdentity())));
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
