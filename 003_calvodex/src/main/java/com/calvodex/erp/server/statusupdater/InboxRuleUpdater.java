/*
 * Collects inbox-rule objects passed to updateStatus into a report preview, keeping at most the
 * first 25 for display while counting every object received. getColumnList supplies three
 * localized headings, and getRowLists turns each kept object into a row of three escaped strings
 * in the same order as those headings. getCount reports the full total, which can be larger than
 * the number of rows. The completion flag starts true and changes only through setIsCompleted.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.InboxRule;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class InboxRuleUpdater implements StatusUpdater
{

    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private long orgId = 0;

    public InboxRuleUpdater(Long orgID)
    {
        this.orgId = orgID;
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // The size check comes before the add, so after 40 calls the list holds objects 1 to 25
        // while count reaches 40.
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
            rb.getString("erp.report.common.column_heading_text_mailbox"),
            rb.getString("erp.report.mailboxes.mailboxWithForwardTo.column_heading_text_forward_to"),
            rb.getString("erp.report.mailboxes.mailboxInboxRules.column_heading_text_redirect_to")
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
                // Each kept object is cast to InboxRule. If a cast throws, the catch ends the loop
                // and the rows built so far are returned.
                InboxRule obj = (InboxRule)objectList.get(i);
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

    private ArrayList getRowDetails(InboxRule mb)
    {
        ArrayList row = new ArrayList();
        try
        {
            // Each value is passed through scriptEscape first and then htmlEscape. If a getter
            // throws, the row keeps only the cells added before it.
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getForwardTo())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getRedirectTo())));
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
