/*
 * Struts dispatch action that returns one page of AD users for an optional search text and domain.
 * It first refreshes the stored user objects through ObjectHandler when the request asks for it or
 * when an unfiltered count is zero. It then counts again and forwards to "showADUsers" with the
 * list, count, search text and domain set as request attributes.
 */
package com.calvodex.erp.client.admin;

import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ADUsersAction extends DispatchAction {

    /**
     * Every failure is printed and swallowed, so the same forward is returned even when no
     * attributes were set.
     */
    public ActionForward fetchData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            EmpUtil.log(2, "fetchData: starts");
            // These defaults apply only when RANGE or FROM_INDEX is missing. A non-numeric value
            // makes parseInt throw, and the view gets no count or list.
            int range = 25;
            int startIndex = 0;
            String rangeStr = request.getParameter("RANGE");
            String startIndexStr = request.getParameter("FROM_INDEX");
            if (rangeStr != null) {
                range = Integer.parseInt(rangeStr);
            }
            if (startIndexStr != null) {
                startIndex = Integer.parseInt(startIndexStr);
            }
            String domainName = request.getParameter("domainName");
            String searchPattern = request.getParameter("searchText");
            request.setAttribute("searchText", searchPattern);
            long count = UserHandler.getADUserCount(searchPattern, domainName);
            // Sync runs when update=true in any letter case, or when nothing is stored and no
            // search text is given, whether null or empty. An empty result for a real search does
            // not trigger a sync.
            if ((request.getParameter("update") != null && request.getParameter("update").equalsIgnoreCase("true")) || (count == 0 && ((searchPattern == null) || (searchPattern.equalsIgnoreCase(""))))) {
                EmpUtil.log(2, "fetchData: communicates with AD");
                ObjectHandler.updateADObject("USERS", "sync");
            }
            // The count is taken again so that users brought in by the sync above are included.
            count = UserHandler.getADUserCount(searchPattern, domainName);
            if (count > 0) {
                EmpUtil.log(2, "fetchData: objects found");
                // FROM_INDEX and RANGE are passed through unchanged. With the defaults this asks
                // for 25 users starting at index 0.
                List userList = UserHandler.getADUserList(searchPattern, domainName, startIndex, range);
                request.setAttribute("objectList", userList);
            }
            request.setAttribute("count", count);
            request.setAttribute("domainName", domainName);
            EmpUtil.log(2, "fetchData: ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("showADUsers");
    }
}
