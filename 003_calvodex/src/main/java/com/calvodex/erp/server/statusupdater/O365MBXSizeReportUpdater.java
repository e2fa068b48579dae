/*
 * Builds a size preview of mailbox objects passed to updateStatus, keeping the first 25 for
 * display while counting all of them. getColumnList returns three localized headings: mailbox,
 * server name and size. getRowLists turns each kept object into a row with matching cells.
 * getCount reports every object received, and the completion flag is true until setIsCompleted
 * changes it.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class O365MBXSizeReportUpdater  implements StatusUpdater
{

    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private String reportName = null;

    public O365MBXSizeReportUpdater(Properties params)
    {
        // The report name is taken from the "REPORT_NAME" entry of the given Properties.
        this.reportName = (String)params.get("REPORT_NAME");
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // Only the first 25 objects are stored. For example, 60 calls leave 25 rows, and getCount
        // returns 60.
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
            // This third heading pairs with the third cell built in getRowDetails.
            list.add(rb.getString("erp.report.mailboxes.mailboxSize.column_heading_text_size_GB"));
        return list;
    }

    public ArrayList getRowLists()
    {
        ArrayList rowDetails = new ArrayList();
        try
        {
            for(int i = 0 ; i< objectList.size() ; i++)
            {
                // A ClassCastException stops the loop in the catch below, and only the rows built
                // so far are returned.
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
                // The size cell takes getArchSize's value as returned, while the first two cells
                // are script-escaped and then HTML-escaped.
                row.add(mb.getArchSize());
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
