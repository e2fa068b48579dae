/*
 * Struts dispatch handlers for browsing and restoring archived data. A header page lists
 * categories for the audit or monitor tab, and a paged list shows the archived files of one
 * category. A load request hands one file to Restore.getInstance().addToQueue and then re-renders
 * that same list, while checkLoadStatus returns RestoreUtil's status as JSON. The paged methods
 * read category, start and range from a JSON params parameter and pass selectedTab on to
 * RestoreUtil, so after a load the list keeps the caller's window.
 */
package com.calvodex.erp.client.audit.archive;

import com.calvodex.erp.server.audit.archive.ArchiveUtil;
import com.calvodex.erp.server.audit.archive.Restore;
import com.calvodex.erp.server.audit.archive.RestoreUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class RestoreBackupTable extends DispatchAction{

	/**
	 * Category type 1 is used for the audit tab, matched case-insensitively, and 3 for any other
	 * tab. The same test then picks the audit or monitor header forward.
	 */
	public ActionForward getArchiveHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String selectedTab = request.getParameter("selectedTab");
		Long catType = (selectedTab.equalsIgnoreCase("audit")) ? new Long(1) : new Long(3);
		request.setAttribute("CategoryList", ArchiveUtil.getCategoriesList(catType));
		request.setAttribute("TreeId", new Long(4));
		request.setAttribute("selectedTab", selectedTab);
		if(selectedTab.equalsIgnoreCase("audit"))
		{
			return mapping.findForward("auditarchiveHeader");
		}
		return mapping.findForward("monitorarchiveHeader");
		
	}//endof getArchiveHeader method
	

	/**
	 * Example: params {"category":5,"start":0,"range":25} yields the total count for category 5
	 * plus the details for that window. A missing params or key makes JSONObject throw, and
	 * nothing here catches it.
	 */
	public ActionForward getBackupDataDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String paramString = request.getParameter("params");
		String selectedTab = request.getParameter("selectedTab");
		JSONObject json = new JSONObject(paramString);
		Long category = json.getLong("category");
		int start = json.getInt("start");
		int range = json.getInt("range");
		// The count is fetched on its own, apart from the windowed details, so totalCount covers
		// all files of the category, not just this page.
		int count = RestoreUtil.getArchievedFileCount(category, selectedTab);
		request.setAttribute("backupList", RestoreUtil.getArchievedFileDetails(category, start, range, selectedTab));
		request.setAttribute("totalCount", count);
		request.setAttribute("selectedTab",selectedTab);
		return mapping.findForward("archivedDataList");
	}//endof getBackupDataDetails method


	public ActionForward loadBackupData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String doAction = "";
		String paramString = request.getParameter("params");
		JSONObject json = new JSONObject(paramString);
		String selectedTab = request.getParameter("selectedTab");
		// fileName must be a JSON string; any other JSON type makes this cast throw.
		String fileName = (String) json.get("fileName");
		Long category = json.getLong("category");
		int start = json.getInt("start");
		int range = json.getInt("range");
		// When doAction is absent it stays the empty string, and that is what gets queued with the
		// file.
		if(json.has("doAction"))
			doAction = (String) json.get("doAction");
		Restore.getInstance().addToQueue(fileName, doAction);
		// After the file is handed over, the list is rebuilt with the caller's paging, so the view
		// stays on the same window.
		int count = RestoreUtil.getArchievedFileCount(category, selectedTab);    
		request.setAttribute("backupList", RestoreUtil.getArchievedFileDetails(category, start, range, selectedTab));
		request.setAttribute("totalCount", count);
		request.setAttribute("selectedTab",selectedTab);
		return mapping.findForward("archivedDataList");
	}//endof loadBackupData method


	public ActionForward checkLoadStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		try
		{
			json = RestoreUtil.checkLoadStatus();
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(json.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// sendError throws IllegalStateException once the response is committed, for example
			// if part of the JSON was already flushed, so it is sent only while the response is
			// still open.
			if(!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}//endof checkLoadStatus method


}//end of RestoreBackupTable
