/*
 * Shows and saves the column layout of one custom view as a Struts dispatch action. Both methods
 * need a numeric "cvId" request parameter, put it back on the request and forward to
 * "customColumns". customColumns reads that view's ColumnConfiguration rows, lets ReportAPI group
 * them into a map and exposes it as "customColumnMap". saveTable turns a comma-separated id list
 * into an array and hands it to CustomViewAPI.updateColumnList, then sets a success or failure
 * message.
 */
package com.calvodex.erp.client.CustomView;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CustomViewAction extends DispatchAction {

	public ActionForward customColumns(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		try {
			DataObject dataObject = null;
			long cvId = 0l;

			// A missing or non-numeric cvId throws here; the catch only prints it, so the forward
			// still happens with no "customColumnMap" or "cvId" attribute set.
			cvId = Long.parseLong(request.getParameter("cvId"));
			SelectQuery sq = new SelectQueryImpl(Table
					.getTable("ColumnConfiguration"));
			// A null table with "*" selects every column of ColumnConfiguration, so ReportAPI gets
			// whole rows.
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("ColumnConfiguration",
					"CV_ID"), cvId, QueryConstants.EQUAL);
			sq.setCriteria(c);

			// The true flag sorts ascending by COLUMNINDEX, so the rows reach ReportAPI in column
			// order.
			SortColumn columnConfigSortCol = new SortColumn(Column
					.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			dataObject = CommonUtil.getCachedPersistence().get(sq);
			Map<String, List<Map<String, Object>>> customColumnMap = ReportAPI
					.getCustomVisibleList(dataObject, cvId);
			request.setAttribute("customColumnMap", customColumnMap);
			request.setAttribute("cvId", cvId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The forward is the same whether loading succeeded or failed.
		return mapping.findForward("customColumns");
	}

	public ActionForward saveTable(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			long cvId = 0l;
			cvId = Long.parseLong(request.getParameter("cvId"));
			String substring = request.getParameter("substring");
			// For "3,7,12" this gives ids 3, 7 and 12 in the order sent. A missing parameter, an
			// empty string (split yields one empty entry) or any non-numeric entry throws, and the
			// catch sets the failure message instead.
			String[] col_id = substring.split(",");
			Long[] visibleColumns = new Long[col_id.length];
			for (int i = 0; i < col_id.length; i++) {
				visibleColumns[i] = new Long(col_id[i]);
			}
			CustomViewAPI.updateColumnList(cvId, visibleColumns);
			request.setAttribute("cvId", cvId);
			request.setAttribute("message", "Successfully Saved");
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", "Unable to save the column list");
		}		
		return mapping.findForward("customColumns");
	}

}
