/*
 * Struts dispatch handlers for archive settings. One method loads or updates the archive
 * configuration for the selected tab and forwards to an audit or monitor view. The other methods
 * run an archive pass or read and write the archive schedule, writing plain text or JSON straight
 * to the response. Every method works through static ArchiveUtil calls, so the action keeps no
 * state of its own. Both schedule methods resolve the schedule through
 * ArchiveUtil.getArchiveScheduleId() first, and methods that write a body return null so Struts
 * does no forward.
 */
package com.calvodex.erp.client.audit.archive;

import com.calvodex.erp.server.audit.archive.ArchiveUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * DispatchAction calls one of the public methods below, chosen by the request parameter named in
 * the Struts mapping.
 */
public class ArchiveAction extends DispatchAction {
	
	/**
	 * Handles both view and save. Save first applies the posted JSON to the tab's config, then
	 * both branches load the same four attributes, so the page re-renders with the stored values.
	 */
	public ActionForward archiveAction(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			String action = request.getParameter("action");
			String selectedTab = request.getParameter("selectedTab");
			// An action other than view or save sets no settings attributes but still forwards by
			// tab.
			if(action.equalsIgnoreCase("view"))
			{
				ArrayList archiveDataSettingsList = ArchiveUtil.getArchiveDataConfig(selectedTab);
				request.setAttribute("archiveDataSettingsList", archiveDataSettingsList);
				request.setAttribute("archiveDirectory", ArchiveUtil.getArchiveDirectory());
				request.setAttribute("archiveScheduleTime", ArchiveUtil.getArchiveScheduleTime(ArchiveUtil.getArchiveScheduleId()));
				request.setAttribute("TreeId", new Long(4));
			}
			else if(action.equalsIgnoreCase("save"))
			{
				String paramString = request.getParameter("params");
				// With no params, save only reloads the stored config, just as view does.
				if(paramString != null)
				{
					JSONObject json = new JSONObject(paramString);
					ArchiveUtil.updateArchiveDataConfig(selectedTab, json);
				}
				ArrayList archiveDataSettingsList = ArchiveUtil.getArchiveDataConfig(selectedTab);
				request.setAttribute("archiveDataSettingsList", archiveDataSettingsList);
				request.setAttribute("archiveDirectory", ArchiveUtil.getArchiveDirectory());
				request.setAttribute("archiveScheduleTime", ArchiveUtil.getArchiveScheduleTime(ArchiveUtil.getArchiveScheduleId()));
				request.setAttribute("TreeId", new Long(4));
			}
			request.setAttribute("selectedTab", selectedTab);
			
			// Only the exact, case-sensitive value audit picks the audit view. Any other tab,
			// including Audit, goes to the monitor view, unlike the case-insensitive test on
			// action.
			if(selectedTab.equals("audit"))
			{
				return mapping.findForward("auditArchiveView");
			}
			return mapping.findForward("monitorArchiveView");
		}
		catch (Exception e)
		{
			// Any exception from the lookups or the JSON parsing is logged and answered with a
			// 500, and the null forward stops Struts from rendering a page.
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
		
	}//End of archiveAction method
	
	
	
	/**
	 * Calls ArchiveUtil.archiveData within this request and prints whatever it returns as plain
	 * text. Nothing is caught here, so its exceptions propagate to Struts.
	 */
	public ActionForward archiveEvents(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		response.setContentType("text/plain"); 
		PrintWriter writer = response.getWriter();
		writer.print(ArchiveUtil.archiveData());
		return null;
	}
	
	
	public ActionForward setArchiveSchedule(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			String hours = request.getParameter("HOURS");
			String minutes = request.getParameter("MINUTES");
			// Hashtable rejects null values, so a missing HOURS or MINUTES parameter throws here
			// and ends in the 500 branch.
			Hashtable hash = new Hashtable();
			hash.put("hours", hours);
			hash.put("minutes", minutes);
			// The values are passed on as raw strings under the lowercase keys hours and minutes.
			// No parsing or range check is done here.
			ArchiveUtil.setArchiveScheduleTime(ArchiveUtil.getArchiveScheduleId(),hash);
			response.setContentType("text/plain");
			PrintWriter writer=response.getWriter();	
			writer.print("success");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}//End of setArchiveSchedule method
	
	
	/**
	 * Returns the same schedule map that archiveAction exposes as archiveScheduleTime.
	 * JSONObject's map constructor turns its keys into the JSON field names.
	 */
	public ActionForward getArchiveSchedule(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Hashtable<String, Object> hash = ArchiveUtil.getArchiveScheduleTime(ArchiveUtil.getArchiveScheduleId());
			JSONObject json = new JSONObject(hash);
			response.setContentType("application/json");
			PrintWriter writer=response.getWriter();	
			writer.print(json);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}//End of getArchiveSchedule method
	
	

}//End of ArchiveAction
