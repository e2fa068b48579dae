/*
 * Struts dispatch action serving the popup UI: DispatchAction routes each request to one of these
 * methods by a request parameter named in the mapping. getConfigData writes its JSON reply itself
 * and returns null. The other methods put values into request attributes and forward to a named
 * view, which reads what the method stored. The three methods that parse a JSON string from the
 * "params" parameter answer 400 Bad Request with no forward when that parsing or a required key
 * fails.
 */
package com.calvodex.erp.client.popup;

import com.calvodex.erp.client.util.ajax.AjaxUtil;
import com.calvodex.erp.server.popup.PopupManager;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelection;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAction extends DispatchAction
{	
	public ActionForward getConfigData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		// A missing popupId falls back to popup 1. The ternary unboxes to long and boxes again, so
		// the default 1 becomes Long 1.
		Long popupId = request.getParameter("popupId")!=null?new Long(request.getParameter("popupId")):1;
		PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(popupId);
		// AjaxUtil wraps the selection's JSON under the "PopupSelection" key, and the result is
		// written straight to the response. Returning null means Struts renders no view.
		String configData = AjaxUtil.getResponse("PopupSelection", popupSelection.toJSONObject());
		AjaxUtil.writeJsonResponse(response, configData);
		return null;
	}
	
	public ActionForward getPopupHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String selectedTab = request.getParameter("selectedTab");
		// The tab parameter is passed on unchanged, possibly null, for the header view to read.
		request.setAttribute("selectedTab", selectedTab);
		return mapping.findForward("headerDesign");
	}
	
	public ActionForward getDataModelUIDesign(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		JSONObject json;
		Integer objViewModelId = null;
		try
		{
			json = new JSONObject(paramString);
			PopupReqParams popupReqParams = new PopupReqParams(json);
			// getSession() creates a session when none exists; its return value is not used.
			request.getSession();
			
			// The view model id is kept outside the try because it chooses the forward after the
			// data model has been stored.
			objViewModelId = popupReqParams.getViewModelId();
			
			DataModel iDataModel = PopupManager.getDataModel(popupReqParams);
			request.setAttribute("IDataModel",iDataModel);
		} catch (JSONException e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		
		// The view model's info table supplies TILE_NAME, which is used directly as the forward
		// name, so each view model picks its own layout.
		Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
		return mapping.findForward((String)hash.get("TILE_NAME"));
	}

	/*
	 * This method is to return required attributes to make the Tile Header
	 */
	public ActionForward getSummaryViewHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		JSONObject json;
		try {
			json = new JSONObject(paramString);
			// Both ids must be present and numeric; otherwise the exception lands in the catch and
			// the request gets 400.
			request.setAttribute("popupId",json.getLong("popupId"));
			request.setAttribute("tabId",json.getLong("tabId"));
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		
		return mapping.findForward("summaryViewHeader");
	}
	
	
	public ActionForward getSummaryViewData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		JSONObject json;
		try {
			json = new JSONObject(paramString);
			JSONObject selectedObjectsJSON = new JSONObject(json.getString("selectedObjects"));
			
			// The optional search text filters the selected objects before any paging.
			if(json.has("searchText")){
				selectedObjectsJSON = PopupUtil.searchJSON(selectedObjectsJSON, json.getString("searchText"));
			}
			
			// The count is taken after filtering but before paging. For example, 50 selected
			// objects narrowed to 12 by the search give totalRowCount 12, whatever start and range
			// then cut.
			int count = selectedObjectsJSON.length();
			// start, range and isSelectAll are required keys; a missing one ends in the 400 reply.
			selectedObjectsJSON = PopupUtil.onNextData(selectedObjectsJSON,json.getInt("start"),json.getInt("range"));
			request.setAttribute("isSelectAll",json.getBoolean("isSelectAll"));
			request.setAttribute("selectedObjects",selectedObjectsJSON);
			request.setAttribute("totalRowCount",count);
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		
		return mapping.findForward("summaryTableView");
	}
}
