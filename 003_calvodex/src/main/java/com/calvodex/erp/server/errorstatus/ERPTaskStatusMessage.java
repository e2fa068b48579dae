/*
 * Keeps per-organisation task status messages from the OrgStatusMessages table and turns the
 * visible ones into the tag-to-text map returned to the status framework. The static updateStatus
 * looks up one row by tag, org and module. It either hides the row in a process-wide id set,
 * leaves it unchanged, or stores new visibility and text. getStatusMsg reads the TASK_STATUS rows
 * for the request's org, drops rows stored invisible or hidden in memory, and localises the rest.
 * The in-memory hidden set is shared by both methods and all orgs, so hides recorded by
 * updateStatus last until the process ends.
 */
package com.calvodex.erp.server.errorstatus;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.status.StatusMessage;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ERPTaskStatusMessage implements StatusMessage {

    /**
     * Message ids hidden in memory, shared by all organisations. Only a forced update that shows
     * the message removes its id; otherwise a hidden message stays out of getStatusMsg until restart.
     */
    private static HashSet<Long> hideStatus = new HashSet<Long>();

    /**
     * Checks membership under the lock that guards every change to the shared set.
     */
    private static boolean isHidden(Long messageId) {
        synchronized (hideStatus) {
            return hideStatus.contains(messageId);
        }
    }

    /**
     * Returns false for a missing orgId, no matching row, or any thrown exception, and true
     * otherwise, even when nothing changes. Example: isVisible=true with isForceUpdate=false on a
     * row stored with IS_VISIBLE false returns true and writes nothing.
     */
    public static boolean updateStatus(String moduleName, String messageTag, String newMessage, boolean isVisible, boolean isForceUpdate, JSONObject statusMsgParams) {
        try {
            // getLong returns a primitive, so the null check only catches the case where the orgId
            // key is absent.
            Long orgId = statusMsgParams.has("orgId") ? statusMsgParams.getLong("orgId") : null;
            if (orgId == null) {
                return false;
            }
            Table table = Table.getTable("OrgStatusMessages");
            SelectQuery sq = new SelectQueryImpl(table);
            // The "*" column loads the full row so it can be updated and written back.
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            Criteria c = new Criteria(Column.getColumn("OrgStatusMessages", "MESSAGE_TAG"),messageTag, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("OrgStatusMessages", "ORG_ID"),orgId,QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("OrgStatusMessages", "MODULE_NAME"),moduleName,QueryConstants.EQUAL));
            sq.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // Only the first row matching tag, org and module is used.
            Row orgStatusRow = dataObject.getRow("OrgStatusMessages");
            if (orgStatusRow == null) {
                return false;
            }
            Boolean dbVisibility = (Boolean)orgStatusRow.get("IS_VISIBLE");
            Long messageId = (Long)orgStatusRow.get("ORG_STATUS_MESSAGE_ID");
            // A non-forced hide only records the id in memory; the stored IS_VISIBLE is left
            // untouched.
            if (!isVisible && !isForceUpdate) {
                synchronized (hideStatus) { hideStatus.add(messageId); }
                return true;
            } else if ((!dbVisibility || isHidden(messageId)) && !isForceUpdate) {
                dataObject = CommonUtil.getPersistence().constructDataObject();
                return true;
            }
            // Dropping the id from the hidden set is needed for getStatusMsg to list the row after
            // IS_VISIBLE is saved as true.
            if (isVisible) {
                synchronized (hideStatus) { hideStatus.remove(messageId); }
            }
            orgStatusRow.set("IS_VISIBLE", isVisible);
            // A null newMessage keeps the stored bundle key unchanged.
            if(newMessage != null) {
                orgStatusRow.set("MESSAGE", newMessage);
            }
            dataObject.updateRow(orgStatusRow);
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rewrites visibleMsgTags in place so it holds exactly this module's shown tags for the org,
     * and returns it. A request without orgId empties it.
     */
    public JSONObject getStatusMsg(HttpServletRequest request, JSONObject visibleMsgTags) {
        JSONObject moduleDS = new JSONObject();
        try {
            Long orgId = (Long)request.getAttribute("orgId");
            if(orgId != null)
            {
                String moduleName = "TASK_STATUS";
                Criteria c = new Criteria(Column.getColumn("OrgStatusMessages", "MODULE_NAME"),moduleName, QueryConstants.LIKE);
                c = c.and(new Criteria(Column.getColumn("OrgStatusMessages", "ORG_ID"),orgId,QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("OrgStatusMessages", c);
                Iterator<Row> orgStatusRowIt = dataObject.getRows("OrgStatusMessages");

                while (orgStatusRowIt.hasNext()) {
                    Row orgStatusRow = orgStatusRowIt.next();
                    Boolean dbVisibility = (Boolean)orgStatusRow.get("IS_VISIBLE");
                    Long messageId = (Long)orgStatusRow.get("ORG_STATUS_MESSAGE_ID");
                    if (dbVisibility && !isHidden(messageId)) {
                        String message = (String)orgStatusRow.get("MESSAGE");
                        String messageTag = (String)orgStatusRow.get("MESSAGE_TAG");
                        // MESSAGE holds a bundle key. In the localised text, {ORG_NAME}, {ORG_ID}
                        // and {GC_NAME} are replaced literally, and the global catalog name is
                        // upper-cased. Example: a global catalog named gc1 turns "{GC_NAME} down"
                        // into "GC1 down".
                        message = ResourceBundleMgr.getInstance().getBundle().getString(message);
                        String orgName = OrgSettingsUtil.getOrgName(orgId);
                        String gcName = OrgSettingsUtil.getGlobalCatalog(orgId);
                        message = message.replace("{ORG_NAME}", orgName);
                        message = message.replace("{ORG_ID}", orgId.toString());
                        message = message.replace("{GC_NAME}", gcName.toUpperCase());
                        moduleDS.put(messageTag, message);
                    }
                }
            }
            // Copies each shown message into the caller's map, overwriting text for the same tag.
            Iterator<String> moduleKeys = moduleDS.keys();
            while(moduleKeys.hasNext()) {
                String messageTag = moduleKeys.next();
                visibleMsgTags.put(messageTag, moduleDS.get(messageTag));
            }
            // Removes each tag not produced here through the key iterator, so tags from the caller
            // are dropped too.
            Iterator<String> visibleMsgKeys = visibleMsgTags.keys();
            while(visibleMsgKeys.hasNext()) {
                String messageTag = visibleMsgKeys.next();
                if(!moduleDS.has(messageTag)) {
                    visibleMsgKeys.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return visibleMsgTags;
    }

}
