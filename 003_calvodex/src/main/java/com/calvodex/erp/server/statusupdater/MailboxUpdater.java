/*
 * Builds a preview of mailbox objects passed to updateStatus, holding the first 25 for display
 * while counting all of them. getColumnList gives five localized headings, and getRowLists maps
 * each held object to a row of display name, mail, last logon user, last logon time and server
 * name. The server cell is resolved by looking up the mailbox's server ID in an ID-to-name map for
 * the organization given to the constructor. Every cell is script-escaped and then HTML-escaped.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class MailboxUpdater implements StatusUpdater
{


    private boolean isCompleted;
    private ArrayList objectList = null;
    private long count = 0;
    private long orgId = 0;

    public MailboxUpdater(Long orgID)
    {
        this.orgId = orgID;
        objectList =new ArrayList();
        isCompleted = true;
    }

    public void updateStatus (Object obj)
    {
        // With 100 calls, rows are built from the first 25 objects and getCount returns 100.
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
            rb.getString("erp.report.common.column_heading_text_email"),
            rb.getString("erp.report.common.column_heading_text_last_logon_user"),
            rb.getString("erp.report.common.column_heading_text_last_logon_time"),
            rb.getString("erp.report.common.column_heading_text_server_name"),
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
                // Objects must be Mailbox instances; a failed cast ends the loop in the catch and
                // returns the partial row list.
                Mailbox obj = (Mailbox)objectList.get(i);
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

    private ArrayList getRowDetails(Mailbox mb)
    {
        ArrayList row = new ArrayList();
        try
        {
            // The first four cells follow the first four headings of getColumnList in order.
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMail())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonUser())));
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonTime())));
            // The cell shows "-" when the mailbox has no server ID.
            String serverValue = "-";
            if(mb.getServerID() != null)
            {
                Long value = mb.getServerID();
                // The lookup uses orgId, which is fixed when the updater is built, and runs again
                // for each row.
                Map<Long,String> idNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersIDNameMap();
                // Only a null map gives the "-" fallback. Otherwise the cell takes whatever the
                // map returns for the ID.
                serverValue = idNameMap != null ? idNameMap.get(value) : "-";
            }
            row.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(serverValue)));
        }
        catch (Exception e)
        {
            // Any exception leaves the row with only the cells added before it, so it may be
            // shorter than the heading list.
            e.printStackTrace();

        }
        return row;
    }

    public boolean isCompleted()
    {
        return isCompleted;
    }


}
