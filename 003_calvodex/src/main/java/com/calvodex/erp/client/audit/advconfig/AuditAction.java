/*
 * Struts dispatch handlers that let a user view, create, edit, save, update and copy audit or
 * monitor actions. Each handler reads selectedTab: "audit" (any case) picks category type "1" and
 * the audit pages, and any other value picks type "3" and the monitor pages. modify and create
 * fill the shared AuditActionBean form with operators, category variables and select choices
 * before showing the edit page. save and update turn that bean plus the request parameters into a
 * map for AuditActionHandler. In the form handlers a failure is caught, printed and reported
 * through the errorMsg attribute, and the chosen page is still returned.
 */
package com.calvodex.erp.client.audit.advconfig;

import com.calvodex.erp.client.audit.advconfig.model.AuditActionBean;
import com.calvodex.erp.client.audit.advconfig.util.AuditActionClientUtil;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AuditAction extends DispatchAction{
	/**
	 * A missing selectedTab parameter makes equalsIgnoreCase throw NullPointerException here,
	 * since view has no try block.
	 */
	public ActionForward view(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{		
		String selectedTab=request.getParameter("selectedTab");
		// The cast makes the attribute a boxed Long, not an Integer; every handler here sets the
		// same value.
		request.setAttribute("TreeId",(long)5);
		request.setAttribute("selectedTab",selectedTab);
		if(selectedTab.equalsIgnoreCase("audit"))
		{
			request.setAttribute("categoryType","1");
			return actionMapping.findForward("auditview");
		}
		request.setAttribute("categoryType","3");
		return actionMapping.findForward("monitorview");
	}
	
	public ActionForward modify(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String selectedTab=request.getParameter("selectedTab");
		AuditActionBean bean=(AuditActionBean) actionForm;
		// initialize resets the dynamic properties to their configured initial values, so init
		// must run after it or the operator lists it stores would be wiped.
		bean.initialize(actionMapping);
		bean.init();
			
		String actionIdString=request.getParameter("actionID");
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// This default is always replaced by one of the two branches below.
		String forward="modify";
		if(selectedTab.equalsIgnoreCase("audit"))
		{
			forward="auditmodify";
			request.setAttribute("categoryType","1");
		}
		else
		{
			forward="monitormodify";
			request.setAttribute("categoryType","3");
		}
		try 
		{
			// A missing or non-numeric actionID throws NumberFormatException, which the catch
			// turns into errorMsg while still forwarding to the edit page.
			Long actionID=Long.parseLong(actionIdString);
			Hashtable actionTable=AuditActionHandler.getActionDetails(actionID);
			
			bean.set("ACTION_ID",actionTable.get("ACTION_ID"));
			bean.set("ACTION_NAME",actionTable.get("ACTION_NAME"));
			bean.set("ACTION_DESCRIPTION",actionTable.get("ACTION_DESCRIPTION"));
			bean.set("USE_ADV_CORRELATIONS",actionTable.get("USE_ADV_CORRELATIONS"));
			bean.set("TIME_INTERVAL",actionTable.get("TIME_INTERVAL"));
			
			// Defaults to an empty list so the page never reads a null correlationVariables, even
			// when the stored action has none.
			ArrayList correlationVariables=new ArrayList();
			if(actionTable.get("correlationVariables") != null)
			{
				correlationVariables=(ArrayList) actionTable.get("correlationVariables");
			}
			bean.set("correlationVariables",correlationVariables);
			
			
			request.setAttribute("ACTION_GROUPS",actionTable.get("ACTION_GROUPS"));
			
			Long categoryId=(Long) actionTable.get("CATEGORY_ID");
			bean.set("CATEGORY_ID",categoryId);
			
			// The copy constructor copies only the list; its Hashtable entries are the same
			// objects, and setSelectValues later writes SELECT_VALUE_MAP into them.
			ArrayList variablesList=new ArrayList(AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getVariablesList());
			
			bean.set("variablesList",variablesList);
			            
			// Must follow setting variablesList, because setSelectValues reads the list back from
			// the bean.
			bean.setSelectValues(categoryId);
			
		    // These attributes and the modify operation are set only when every lookup above
		    // succeeded.
		    request.setAttribute("TreeId",(long)5);
		    request.setAttribute("selectedTab",selectedTab);
		    bean.set("operation","modify");
		}
		catch (Exception e) 
		{
			request.setAttribute("errorMsg",rb.getString("adap.ModifyAuditAction.Error_in_getting_action_details"));
			e.printStackTrace();
		}
		  
		  return actionMapping.findForward(forward);
	}
	public ActionForward create(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String selectedTab=request.getParameter("selectedTab");
		AuditActionBean bean=(AuditActionBean) actionForm;
		bean.initialize(actionMapping);
		bean.init();
		
		String forward="modify";
		if(selectedTab.equalsIgnoreCase("audit"))
		{
			forward="auditmodify";
			request.setAttribute("categoryType","1");
		}
		else
		{
			forward="monitormodify";
			request.setAttribute("categoryType","3");
		}
		  ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		  // As in modify, a failure here sets errorMsg; the page is shown with whatever the
		  // bean holds.
		  try 
		  {
			  // Unlike modify, the category comes from the request because there is no stored
			  // action to read it from.
			  String categoryId=request.getParameter("categoryId");
			  Long CATEGORY_ID=Long.parseLong(categoryId);
			  bean.set("CATEGORY_ID",CATEGORY_ID);
			  
			  ArrayList variablesList=new ArrayList(AuditCategoryHandler.getInstance().getCategoryObject(CATEGORY_ID).getVariablesList());
				
			  bean.set("variablesList",variablesList);
			  
			  bean.setSelectValues(CATEGORY_ID);
			  // A new action starts with no action groups, so the page gets an empty list instead
			  // of null.
			  ArrayList categoryGroups=new ArrayList();
			  request.setAttribute("ACTION_GROUPS",categoryGroups);
			  request.setAttribute("TreeId",(long)5);
			  bean.set("operation","create");
			  request.setAttribute("selectedTab",selectedTab);
		  }
		  catch(Exception e)
		  {
			  request.setAttribute("errorMsg",rb.getString("adap.ModifyAuditAction.Error_in_getting_action_details"));
			  e.printStackTrace();
			  
		  }
		  return actionMapping.findForward(forward);
	}
	
	public ActionForward save(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{		
		String selectedTab=request.getParameter("selectedTab");
		AuditActionBean bean=(AuditActionBean) actionForm;
		String forwardString="view";
		if(selectedTab.equalsIgnoreCase("audit"))
		{
			forwardString="auditview";
			request.setAttribute("categoryType","1");
		}
		else
		{
			forwardString="monitorview";
			request.setAttribute("categoryType","3");
		}
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try 
		{
			// The category is taken from the submitted form bean, not from a request parameter.
			Long categoryId=(Long)bean.get("CATEGORY_ID");
			Enumeration enumeration=request.getParameterNames();
			// Action groups are built from the whole parameter set by AuditActionClientUtil.
			HashMap actionGroupsMap=AuditActionClientUtil.getProperties(enumeration,request);
			
			HashMap actionMap=new HashMap();
			actionMap.put("CATEGORY_ID",categoryId);
			
			actionMap.put("ACTION_NAME",(String)bean.get("ACTION_NAME"));
			actionMap.put("ACTION_DESCRIPTION",(String)bean.get("ACTION_DESCRIPTION"));
			actionMap.put("ACTION_GROUPS",actionGroupsMap);
			
			// Adds USE_ADV_CORRELATIONS and, when it is true, TIME_INTERVAL and
			// correlationVariables to the map.
			bean.setCorrelationProperties(request, actionMap);
			
			AuditActionHandler.saveAction(actionMap);

			// Set only after saveAction returns, so the view after a failed save gets no
			// categoryId.
			request.setAttribute("categoryId",categoryId);
			request.setAttribute("TreeId",(long)5);
			request.setAttribute("selectedTab",selectedTab);
		}
		catch (Exception e) 
		{
			request.setAttribute("errorMsg",rb.getString("adap.SaveAuditAction.Error_in_saving_action_details"));
			e.printStackTrace();
		}
		
	    return actionMapping.findForward(forwardString);
	}
	
	public ActionForward update(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String selectedTab = request.getParameter("selectedTab");
		AuditActionBean bean = (AuditActionBean) actionForm;
		String forwardString = "view";
		if (selectedTab.equalsIgnoreCase("audit")) {
			forwardString = "auditview";
			request.setAttribute("categoryType", "1");
		} else {
			forwardString = "monitorview";
			request.setAttribute("categoryType", "3");
		}
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try 
		{
			Long actionId = (Long) bean.get("ACTION_ID");
			Long categoryId = (Long) bean.get("CATEGORY_ID");
			
			Enumeration enumeration=request.getParameterNames();
			HashMap actionGroupsMap=AuditActionClientUtil.getProperties(enumeration,request);
			
			
			HashMap actionMap = new HashMap();
			actionMap.put("ACTION_NAME",(String)bean.get("ACTION_NAME"));
			actionMap.put("ACTION_DESCRIPTION",(String)bean.get("ACTION_DESCRIPTION"));
			actionMap.put("ACTION_GROUPS",actionGroupsMap);
			actionMap.put("CATEGORY_ID",categoryId);
			// The form carries no IS_DEFAULT value, so it is read from the stored action and sent
			// back unchanged; if that lookup fails, nothing is updated.
			actionMap.put("IS_DEFAULT",AuditActionHandler.getActionDetails(actionId).get("IS_DEFAULT"));
			
			bean.setCorrelationProperties(request, actionMap);
			
			AuditActionHandler.updateAction(actionMap,actionId);            

			request.setAttribute("TreeId", (long) 5);
			request.setAttribute("selectedTab", selectedTab);
			request.setAttribute("categoryId", categoryId);
		} 
		catch (Exception e) 
		{
			request.setAttribute("errorMsg",rb.getString("adap.SaveAuditAction.Error_in_saving_action_details"));
			e.printStackTrace();
		}

		return actionMapping.findForward(forwardString);
	}
	
	public ActionForward copy(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{		
		String selectedTab = request.getParameter("selectedTab");
		try {
			if (selectedTab.equalsIgnoreCase("audit")) 
			{
				request.setAttribute("categoryType", "1");
			} else {
				request.setAttribute("categoryType", "3");
			}
			// A missing or non-numeric actionId fails in parseLong below and ends in the 500
			// response.
			String actionId = request.getParameter("actionId");
			String actionName = request.getParameter("actionName");
			request.setAttribute("TreeId", (long) 5);
			AuditActionHandler.copyAction(Long.parseLong(actionId), actionName);

		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Returning null tells Struts the response is already complete, so nothing is forwarded.
		// Failures are printed and reach the client as an error status.
		return null;
	}
}
