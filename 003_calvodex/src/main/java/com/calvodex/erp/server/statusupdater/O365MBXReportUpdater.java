/*
 * Prepares a preview of mailbox objects passed to updateStatus, keeping the first 25 and counting
 * all of them. The report name read from the constructor's Properties decides whether a third
 * column is shown: email for one report title, last logon time for another, and none otherwise.
 * getColumnList and getRowDetails make the same name checks, so the headings and the cells of each
 * row stay aligned. Each text cell is script-escaped and then HTML-escaped.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class O365MBXReportUpdater  implements StatusUpdater
{

    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private String reportName = null;

    public O365MBXReportUpdater(Properties params)
    {
        // The value under "REPORT_NAME" is cast to String and compared case-insensitively by both
        // getColumnList and getRowDetails.
        this.reportName = (String)params.get("REPORT_NAME");
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // After 26 calls the preview holds 25 objects and count is 26.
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
        list.add(rb.getString("erp.report.common.column_heading_text_mailbox"));
            list.add(rb.getString("erp.report.common.column_heading_text_server_name"));
        // At most one of the two checks can match. For example, "o365 inactive mailboxes" yields
        // mailbox, server name and last logon time, while any other name yields only the first two
        // headings.
        if(reportName.equalsIgnoreCase("O365 Mailbox Enabled Users"))
            list.add(rb.getString("erp.report.common.column_heading_text_email"));
        if(reportName.equalsIgnoreCase("O365 Inactive Mailboxes"))
            list.add(rb.getString("erp.report.common.column_heading_text_last_logon_time"));

        return list;
    }

    public ArrayList getRowLists()
    {
        ArrayList rowDetails = new ArrayList();
        try
        {
            for(int i = 0 ; i< objectList.size() ; i++)
            {
                // A failed cast is caught below, which ends the loop and returns the rows built so
                // far.
                O365Mailbox obj = (O365Mailbox)objectList.get(i);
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

    private ArrayList getRowDetails(O365Mailbox mb)
    {
        ArrayList row = new ArrayList();
        try
        {
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())));
                row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getServerName())));
            // These conditions must mirror those in getColumnList, or rows would have a different
            // number of cells than there are headings.
            if(reportName.equalsIgnoreCase("O365 Mailbox Enabled Users"))
                row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMail())));
            if(reportName.equalsIgnoreCase("O365 Inactive Mailboxes"))
                row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonTime())));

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
