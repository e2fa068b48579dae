/*
 * Serves the JSON endpoints of the delegation audit screen from one shared instance. One endpoint
 * returns the configured technicians, and the other returns one page of audit rows together with
 * the view's visible columns, the categories and the paging state. viewHDTAudit reads a JSON query
 * from the JSONString parameter and settles the start index and page size. It then asks
 * CustomViewAPI for the column layout and HDTAuditHandler for the rows. On failure it sets status
 * 500 and still sends whatever it has built so far.
 */
package com.calvodex.erp.client.ember.api.admin.delegation;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.ember.api.util.APIUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditAction 
{
    private static volatile HDTAuditAction instance = null;
	
    /**
     * Double-checked lazy creation; the volatile field makes sure other threads only ever see a
     * fully built instance, and the lock makes sure only one is created.
     */
    public static HDTAuditAction getInstance(){
    	
    	if(instance == null){
    		synchronized (HDTAuditAction.class) {
				if(instance == null){
					instance = new HDTAuditAction();
				}
			}
    	}
    	
    	return instance;
    }
    
   	public void getConfiguredTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception
   	{
   		JSONObject retVal = new JSONObject();
   		retVal.put("configuredTechnicians", HDTAuditHandler.getTechnicians());
   		JsonResponse.getInstance().sendResponse(response, retVal.toString());
   	}
   	
   	public void viewHDTAudit(HttpServletRequest request, HttpServletResponse response)
   	{
   		ResourceBundleMgr.getInstance().getBundle(request);
   		JSONObject retVal = new JSONObject();
   		JSONObject tabInputParams = new JSONObject();
   		JSONArray customFieldsList = new JSONArray();
   		// Paging starts at 1 when the query has no startValue.
   		Integer fromIndex =1;
		Long cvId=0L;
		JSONObject queryParams;
		Integer range;
		try
		{
	  		String jsonString=request.getParameter("JSONString");
	  		queryParams= new JSONObject(jsonString);
			if(queryParams.has("startValue") && queryParams.get("startValue")!=null)
			{
				fromIndex = queryParams.getInt("startValue");
			}
			if(queryParams.has("range") && queryParams.get("range")!=null)
			{
				// A page size sent by the client is stored as the shared RANGE parameter, so a
				// later request without one reuses it; for example, range 50 here makes the next
				// range-less request also use 50.
				range = queryParams.getInt("range");
				CommonUtil.updateSymParameter("RANGE", range.toString());
			}
			else	
			{
				// Without a client value, the stored RANGE is used and written back into
				// queryParams, so the handler sees the same size.
				range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
				queryParams.put("range",range);
			}
			cvId = CustomViewAPI.getCvIDfromCvName("HDTAuditDetails");
			DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
			JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
			// The handler receives the whole query and returns auditData, auditCount,
			// filterCriteria and isSearch, which are copied into the response below.
			JSONObject customFieldsListMap = HDTAuditHandler.getHDTAuditDetails(fromIndex, range,queryParams);
			
			JSONArray categoriesListMap = HDTAuditHandler.getCategories();
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("customFieldsList",customFieldsListMap.get("auditData"));
			retVal.put("reportRowsCount",customFieldsListMap.get("auditCount"));
			retVal.put("filterCriteria",customFieldsListMap.get("filterCriteria"));
			retVal.put("categoriesList",categoriesListMap);
			// tabInputParams echoes the paging state and view id so the client can ask for the
			// next page.
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			tabInputParams.put("isSearch",customFieldsListMap.get("isSearch"));
			retVal.put("tabInputParams", tabInputParams);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The response is still sent after this, with only the keys that were set before the
			// exception, possibly an empty object.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
   	}  	
}
