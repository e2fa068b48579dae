/*
 * Struts action that prepares the page listing objects available as data sources for a schedule.
 * It reads the organization, task, selection, paging, sort and filter values from the request and
 * DynaActionForm, applies the clear or resetIndex actions, and builds an SQL criteria fragment
 * limiting servers to admin-enabled ones plus any already chosen for the schedule. That fragment
 * and the filters are passed to ScheduleDataSources to fill the filter drop-downs on the form and
 * the count, error message and page of objects on the request before forwarding to viewObjects.
 */
package com.calvodex.erp.client.admin.scheduling;

import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ViewObjects extends Action
{
    private static Logger logger = Logger.getLogger("ERPLogger");

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	String forwardName = "viewObjects";
        try {
            DynaActionForm bean = (DynaActionForm) form;

            String organizationID = request.getParameter("organizationID");
            String selectedTaskName = request.getParameter("selectedTaskName");
            String selection = request.getParameter("selection");
            String searchPattern = (String)bean.get("searchPattern");
            Integer fromIndex = (Integer)bean.get("FROM_INDEX");
            Integer range = (Integer)bean.get("RANGE");
            String serverFilter = (String)bean.get("serverFilter");
            String mailboxStoreFilter = (String)bean.get("mailboxStoreFilter");
            String sortorder = request.getParameter("sortorder");
    		String sortcolumn = request.getParameter("sortcolumn");
    		// Defaults apply only when sortorder is absent; a present sortorder is paired with
    		// whatever sortcolumn was sent, even null.
    		if(sortorder == null) {
    			sortorder = "A";
    			sortcolumn = "name";
    		}
    		bean.set("sortorder", sortorder);
    		bean.set("sortcolumn", sortcolumn);

    		// -1 means no existing schedule; the literal text "null" is treated the same as a
    		// missing parameter.
    		Long scheduleId = (long)-1;
    		String scheduleParam = request.getParameter("scheduleID");
            if(scheduleParam != null && !scheduleParam.equalsIgnoreCase("null")) {
            	// A non-numeric id throws NumberFormatException, which is logged and rethrown
            	// below.
            	scheduleId = Long.parseLong(request.getParameter("scheduleID"));
            }

            logger.log(Level.CONFIG, "organizationID: " + organizationID);
            logger.log(Level.CONFIG, "selectedTaskName: " + selectedTaskName);
            logger.log(Level.CONFIG, "selection: " + selection);
            logger.log(Level.CONFIG, "searchPattern: " + searchPattern);
            logger.log(Level.CONFIG, "fromIndex: " + fromIndex.toString());
            logger.log(Level.CONFIG, "range: " + range.toString());
            logger.log(Level.CONFIG, "serverFilter: " + serverFilter);
            logger.log(Level.CONFIG, "mailboxStoreFilter: " + mailboxStoreFilter);

    		String action = request.getParameter("action");
            if (action != null) {
                // clear resets both the form and the local copies, so the queries below and the
                // redisplayed form use the same empty filters, first page and name-ascending sort.
                if (action.equalsIgnoreCase("clear")) {
                    searchPattern = "";
                    serverFilter = "";
                    mailboxStoreFilter = "";
                    fromIndex = new Integer(1);
                    bean.set("searchPattern", "");
                    bean.set("serverFilter", "");
                    bean.set("mailboxStoreFilter", "");
                    bean.set("FROM_INDEX", new Integer(1));
                    bean.set("PAGE_NUMBER", "1");
                    bean.set("sortorder", "A");
            		bean.set("sortcolumn", "name");
            		sortorder = "A";
            		sortcolumn = "name";
                } else if (action.equalsIgnoreCase("resetIndex")) {
                    fromIndex = new Integer(1);
                    bean.set("FROM_INDEX", new Integer(1));
                    bean.set("PAGE_NUMBER", "1");
                }
            }

            // Only admin-enabled servers, plus the servers already chosen for this schedule
            String serverAdminStatusCri = " AND (Servers.ADMIN_ENABLED=" +DBUtil.getDBBooleanValue("true")+" ";
            String scheduledServersCri = "";
            if(scheduleId != -1){
            	String dataSourcesString = ScheduledDetails.getDataSourcesString(scheduleId);
            	if(dataSourcesString != null && !dataSourcesString.equals("")){
            		scheduledServersCri = " OR Servers.SERVER_ID in ("+ScheduledDetails.getDataSourcesString(scheduleId)+")";
            	}
            }
            serverAdminStatusCri = serverAdminStatusCri + scheduledServersCri + ")";
    		
            // organizationID must be a numeric parameter; otherwise NumberFormatException is
            // thrown.
            Long organizationIDLong = new Long(organizationID);
            Long serverFilterLong = null;
            if(serverFilter != null && !serverFilter.equals("")){
            	serverFilterLong = new Long(serverFilter);
            }
            else {
            	// 0 stands for no server filter in the mailbox-store lookups.
            	serverFilterLong = new Long(0L);
            }
            bean.set("serverFilterIds", ScheduleDataSources.getServerIDs(organizationIDLong, serverAdminStatusCri));
            bean.set("serverFilterNames", ScheduleDataSources.getServerNames(organizationIDLong, serverAdminStatusCri));
            bean.set("mailboxStoreFilterIds", ScheduleDataSources.getMailboxStoreIDs(organizationIDLong, serverFilterLong,serverAdminStatusCri));
            bean.set("mailboxStoreFilterNames", ScheduleDataSources.getMailboxStoreNames(organizationIDLong,serverFilterLong,serverAdminStatusCri));
            // The count, error and page queries receive the raw filter strings rather than
            // serverFilterLong, and get scheduledServersCri separately as well as inside
            // serverAdminStatusCri.
            request.setAttribute("count", ScheduleDataSources.getDataSourcesCount(organizationIDLong, selectedTaskName, selection, searchPattern, serverFilter, mailboxStoreFilter,serverAdminStatusCri, scheduledServersCri));
            request.setAttribute("error", ScheduleDataSources.getErrorMessage(organizationIDLong, selectedTaskName, selection, searchPattern, serverFilter, mailboxStoreFilter));
            request.setAttribute("objectMap", ScheduleDataSources.getDataSources(organizationIDLong, selectedTaskName, selection, searchPattern, fromIndex, range, serverFilter, mailboxStoreFilter, sortorder, sortcolumn,serverAdminStatusCri,scheduledServersCri));

        } catch (Exception ex) {
        	// The exception is rethrown after logging, so the forward below is not reached and
        	// Struts exception handling takes over.
        	logger.log(Level.SEVERE, "Unable to load scheduling objects", ex);
        	throw ex;
		}
        return mapping.findForward(forwardName);
    }
}
