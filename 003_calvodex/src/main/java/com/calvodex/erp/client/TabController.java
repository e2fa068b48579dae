/*
 * Prepares the request attributes a tiles page needs to draw its tabs. execute takes the tab list
 * from the session, or builds it once from the user's role and stores it there, picks the selected
 * tab, loads status data for it when an organisation id is in the session, and sets a flag for the
 * service warning. perform has an empty body.
 */
package com.calvodex.erp.client;

import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.authentication.util.RoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for tabs.
 *
 */

public class TabController implements Controller {


    /**
     * Empty; all setup is done in execute.
     */
    public void perform(ComponentContext tileContext,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext context) {
    }

    /**
     * Sets up the tab regions.
     */

    public void execute(ComponentContext tileContext,
            HttpServletRequest request, HttpServletResponse response,
            ServletContext context) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        HttpSession session = request.getSession();
        // The list is cached per session, so the role is checked only on the first request and
        // later role changes do not alter it.
        List<Map<String, Object>> availableTabs = (List) session.getAttribute("AVAILABLE_TABS");
        if (availableTabs == null) {
            String role = null;
            // Users not in the Admin role get the Operator tab set.
            boolean isAdminUser = request.isUserInRole("Admin");
            if (isAdminUser) {
                role = new String("Admin");
            } else {
                role = new String("Operator");
            }
            availableTabs = RoleHandler.getAvailableTabs(resourceBundle, role);
            session.setAttribute("AVAILABLE_TABS", availableTabs);
        }

        String selectedTab = request.getParameter("selectedTab");
        // Without a "selectedTab" parameter the first tab's TAB_NAME is used; if the list is
        // empty, selectedTab stays null.
        if (selectedTab == null && !availableTabs.isEmpty()) {
            Map<String,Object> tabs = availableTabs.get(0);
            selectedTab = (String) tabs.get("TAB_NAME");
        }

        request.setAttribute("selectedTab", selectedTab);

        // Status data is loaded only when the session has an orgId, stored as a String; errors are
        // printed and the page still renders.
        if (session.getAttribute("orgId") != null) {
            Long orgId = Long.parseLong((String) session.getAttribute("orgId"));

            try {
                request.setAttribute("orgId", orgId);
                StatusMessageHandler.getDataSource(request, selectedTab);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // True only when the license type is "R", ignoring case, and the NT service flag is false;
        // with type "r" and no service installed the warning shows.
        Boolean showServiceWarningMsg = LicenseUtil.getLicenseType().equalsIgnoreCase("R") && !(EmpUtil.getInstance().getNTServiceInstalledFlag()) ? true : false;
        request.setAttribute("showServiceWarningMsg", showServiceWarningMsg);
    }
}
