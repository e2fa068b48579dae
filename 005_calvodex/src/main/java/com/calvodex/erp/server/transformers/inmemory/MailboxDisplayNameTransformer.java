/*
 * Renders a mailbox email cell using the organisation's exchange maps. When the email resolves to
 * a mailbox display name, the cell becomes "Name (email)": as a link built from the VIEWNAME
 * template, as escaped plain HTML, or as plain export text. Otherwise it looks up a recipient by
 * the upper-cased email and, for on-screen links, adds an icon and type label, while exports get
 * the type appended. Any exception is printed and value is returned as it stood at that moment.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MailboxDisplayNameTransformer implements InMemoryTransformer {
    @Override
    public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj,
                             List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
        try {
            String viewName = null;
            if (row.get("VIEWNAME") != null) {
                viewName = row.get("VIEWNAME").toString();
            }
            Map<String, String> inputValues = reportObj.getInputValues();
            // Returns null when the email has no display name, which sends the cell to the
            // recipient branch below.
            String tempValue = getMailboxDisplayName(value.toString(), inputValues);
            if (tempValue != null) {
                if (!isForExporting && isLinkNeeded && viewName != null) {
                    // constructViewName returns null when no navigation mapping exists or on
                    // error. The repeated test just below then falls through to the plain-text
                    // branch instead of building a link.
                    viewName = constructViewName(viewName, row, reportObj.getInputValues());
                }
                if (!isForExporting && isLinkNeeded && viewName != null) {
                    // ${rowValue} receives the raw email; the whole href is escaped afterwards.
                    if (viewName.indexOf("${rowValue}") != -1) {
                        viewName = viewName.replace("${rowValue}", value.toString());
                    }
                    // All inserted text is escaped. The result is "Name <a ...>(email)</a>", and
                    // the next lines wrap it in a padded div.
                    StringBuffer tempViewName = new StringBuffer(escapeHtml(tempValue) + " <a class='greenlinktxt' href=\"" + escapeHtml(viewName) + "\" target='_self' >" + "(" + escapeHtml(value.toString()) + ")" + "</a>");
                    value = tempViewName;
                    value = "<div style=\"padding-left:26px\">" + value + "</div>";
                }else if(!isForExporting && isLinkNeeded){
                    value = escapeHtml(tempValue) + " (" + escapeHtml(value.toString()) + ")";
                    value = "<div style=\"padding-left:26px\">" + value + "</div>";
                }else if(isForExporting && isLinkNeeded){
                    value = tempValue + "(" + value.toString() + ")";
                }
            } else {
                // orgId must be numeric; otherwise NumberFormatException is caught and the raw
                // value is returned.
                ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.parseLong(inputValues.get("orgId")));
                Map<String, Recipient> recipientMailMap = exchObjMap.getRecipientMailMap();
                // The key is upper-cased, matching the lookup in getMailboxDisplayName.
                Recipient recip = recipientMailMap.get(value.toString().toUpperCase());
                if (isLinkNeeded && !isForExporting) {
                    String displayValue = escapeHtml(value.toString());
                    if(recip != null){
                        String type = recip.getType();
                        String displayType = escapeHtml(type);
                        // The type is matched ignoring case to pick an icon class, and the label
                        // reads "email -Type". A type outside these six leaves value unchanged.
                        if (type.equalsIgnoreCase("System Object")) {
                            value = "<i class=\"erp-icon icn-computer\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        } else if (type.equalsIgnoreCase("MailUser")) {
                            value = "<i class=\"erp-icon icn-mail-user\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        } else if (type.equalsIgnoreCase("Contact")) {
                            value = "<i class=\"erp-icon icn-contact\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        } else if (type.equalsIgnoreCase("Group")) {
                            value = "<i class=\"erp-icon icn-users\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        } else if (type.equalsIgnoreCase("Public Store")) {
                            value = "<i class=\"erp-icon icn-public-store\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        } else if (type.equalsIgnoreCase("Public Folder")) {
                            value = "<i class=\"erp-icon icn-public-folder\"></i>" + "<div style=\"padding-left:26px\">" + displayValue + " -" + displayType + "</div>";
                        }
                    }else{
                        value = "<div style=\"padding-left:26px\">" + displayValue + "</div>";
                    }
                }else if(isForExporting && recip != null){
                    value = value + " -" + recip.getType();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Unlike the byte transformer's version, this returns null rather than a partial string when
     * no mapping row exists or any step throws. The caller uses that null to choose the non-link
     * output.
     */
    private String constructViewName(String viewName, Row row, Map<String, String> inputValues) {
        try {
            // for column navigation reportId replacement
            viewName = row.get("VIEWNAME").toString();
            if (viewName.indexOf("${LINK_REPORT_ID}") != -1) {
                DataObject dataObjectGroupBy = null;
                SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(
                        new Table("ColumnToReportNavigationMap"));
                columnToReportNavigationSQ.addSelectColumn(Column
                        .getColumn("ColumnToReportNavigationMap",
                                "COLUMN_CONF_ID"));
                columnToReportNavigationSQ.addSelectColumn(Column.getColumn(
                        "ColumnToReportNavigationMap",
                        "REPORT_ID"));
                Criteria navigationCriteria = new Criteria(Column.getColumn(
                        "ColumnToReportNavigationMap",
                        "COLUMN_CONF_ID"),
                        row.get("COLUMN_CONF_ID"), 0);
                columnToReportNavigationSQ.setCriteria(navigationCriteria);
                dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
                Row columnToReportNavigationRow = null;
                if (!dataObjectGroupBy.isEmpty()){
                    columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
                }
                if (columnToReportNavigationRow == null) {
                    return null;
                }
                String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
                viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
                if(viewName.indexOf("${CV_INDEX}") != -1){
                    viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
                }
            }
            // replace @{inputName} placeholders with input values
            int atIndex = viewName.indexOf("@{");
            // Each pass replaces all copies of the first name found and rescans from the start. A
            // missing input or closing brace throws, and the catch returns null.
            while (atIndex != -1){
                int lastIndex = viewName.indexOf("}", atIndex);
                String inputName = viewName.substring(atIndex + 2, lastIndex);
                if(!inputName.equals("FROM") && !inputName.equals("TO")){
                    viewName = viewName.replace("@{" + inputName + "}", inputValues.get(inputName));
                }else{
                    // FROM and TO are reformatted with the same zone-offset shift and two-space
                    // pattern as the byte transformer.
                    String timeZone = inputValues.get("timeZone");
                    int offset = 0;
                    if(timeZone.equals("Local")){
                        Calendar cal = Calendar.getInstance();
                        offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                    }
                    java.sql.Timestamp time= java.sql.Timestamp.valueOf(inputValues.get(inputName));
                    Date date = new Date(time.getTime()+offset);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                    String startTime = simpleDateFormat.format(date);
                    viewName = viewName.replace("@{"+ inputName + "}", startTime);
                }
                atIndex = viewName.indexOf("@{");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
        return viewName;
    }

    /**
     * Replaces the five HTML-significant characters and returns null for null input; for example,
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A two-step lookup: the upper-cased email gives a mailbox id, and the id gives a display
     * name. The result is null when either step finds no entry.
     */
    private String getMailboxDisplayName(String emailId, Map<String, String> inputValues) {
        ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.parseLong(inputValues.get("orgId")));
        Map <String, Long>mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
        Map <Long, String>mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
        String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase()));
        return value;
    }
}
