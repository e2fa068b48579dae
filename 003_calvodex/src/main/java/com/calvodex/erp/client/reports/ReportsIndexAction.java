/*
 * Runs a report search: it reads searchText, asks ReportCategoryHandler for matching reports using
 * the request locale's resource bundle, and forwards to the search result page with the results
 * and the original text as request attributes.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;

import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ReportsIndexAction extends DispatchAction {
	
	public ActionForward searchReports(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res){
		String searchText = req.getParameter("searchText");
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req.getLocale());
		// The results are keyed by a Long id, each with its own map of details.
		Map<Long, Map<String, Object>> result = ReportCategoryHandler.searchReports(searchText,rb);
		req.setAttribute("reportssearchResult", result);
		// The search text is passed back so the result page can show what was searched for.
		req.setAttribute("searchText", searchText);
		return mapping.findForward("reportssearchResultPage");
	}

}
