/*
 * Serves the technician audit history page. The singleton's constructor looks up the CV_ID of the
 * "TechnicianAuditHistory" custom view once and keeps it in the static cvId. getTechnicianHistory
 * uses that id to load column configuration. It then combines the visible and full column lists
 * with one page of history rows for the session's login id and a total row count, all in a single
 * JSON reply.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.UserActivityUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivityHandler {

	protected static java.util.logging.Logger logger = Logger.getLogger("ERPLogger");
	private static volatile UserActivityHandler instance = null;
	/**
	 * Stays 0 until the constructor finds the custom view, and remains 0 if no matching CVConfig
	 * row exists. Instance methods only run after construction, so they see the looked-up value.
	 */
	static Long cvId = 0l;

	/**
	 * Construction queries persistence and may throw. A failed attempt leaves instance null, so
	 * the next call tries again.
	 */
	public static UserActivityHandler getInstance() throws Exception {
		if (instance == null) {
			synchronized (UserActivityHandler.class) {
				if (instance == null) {
					instance = new UserActivityHandler();
				}
			}
		}
		return instance;
	}

	private UserActivityHandler() throws Exception {

		Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"), "TechnicianAuditHistory", QueryConstants.EQUAL);
		DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig", cvNameCriteria);

		if (!cvConfigDataObject.isEmpty()) {
			Row row = cvConfigDataObject.getRow("CVConfig");
			if (row.get("CV_ID") != null) {
				cvId = (Long) row.get("CV_ID");
			}
		}

	}
	
	public void getTechnicianHistory(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		JSONObject retVal = new JSONObject();
		JSONObject inputParams = new JSONObject();
		JSONObject tabInputParams = new JSONObject();
	    HttpSession session = request.getSession();
	    // The login id comes from the AAA_LOGIN_ID session attribute and is passed to the history
	    // query as is.
	    Long loginId = ((Long)session.getAttribute("AAA_LOGIN_ID"));
		try{
			
			Integer fromIndex = 1, range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			
			String inputParamsStr = request.getParameter("JSONString");
			JSONObject queryParams = new JSONObject(inputParamsStr);
			if (queryParams.has("startValue") && queryParams.get("startValue") != null) {
				fromIndex = (Integer) queryParams.get("startValue");
			}
			if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
				range = (Integer) queryParams.get("rangeValue");
				CommonUtil.updateSymParameter("RANGE", range.toString());
			}
			
			// Reads the ColumnConfiguration rows for cvId sorted by ascending COLUMNINDEX, so both
			// the visible and full column lists come out in display order.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			String[] selectcolumn = { "COLUMN_CONF_ID", "CV_ID", "COLUMNINDEX", "COLUMNNAME", "DISPLAYNAME", "VISIBLE",
					"SORTENABLED", "SEARCHENABLED" };

			sq.addSelectColumns(DBUtil.getSelectColumnList("ColumnConfiguration", selectcolumn));
			Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			sq.setCriteria(cvIdCriteria);
			SortColumn columnConfigSortCol = new SortColumn(
					Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);

			JSONArray customColumnMap = APIUtil.getInstance()
					.listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
			
			JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);	
			// startValue is 1-based, while the history query takes a 0-based offset. For example,
			// startValue 26 with range 25 asks for rows from offset 25.
			JSONArray technicianHistoryList = APIUtil.getInstance()
					.listToJSONArray(UserActivityUtil.getTechinicianHistoryList(fromIndex-1,range,loginId));	
			
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			retVal.put("tabInputParams",tabInputParams);
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("totalColumnsList",  allColumns);
			retVal.put("technicianHistoryList", technicianHistoryList);
			retVal.put("reportRowsCount", UserActivityUtil.getTechinicianHistoryListCount());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
			
		} catch(Exception e){
			e.printStackTrace();
			retVal.put("Status", e.getMessage());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
	}
}
