package com.calvodex.erp.client.reports;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportStatisticsUtil;
import com.calvodex.erp.server.util.FilterUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * This class is used to show the statistics values.
 *
 */
public class ReportStatisticsAction extends Action{

	/**
	 * This method creates an action to handle the statistics values. Takes the report parameters and the
	 * statistics id for which the statistical info is needed as request parameters.
	 * 
	 * @param	mapping the <code>ActionMapping</code> used to select this instance. 
	 * @param	form The <code>ActionForm</code> which is connected to this action class. 
	 * @param	req The HTTP request made.
	 * @param	resp The HTTP response returned.  
	 * @return	The <code>ActionForward</code> instance describing where and how to continue.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp){
		String forward=new String("statisticsFrame");
		try {
			String paramString = req.getParameter("params");
			long statisticsId = Long.parseLong(req.getParameter("statisticsId"));
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			Map<String,String> inputValues = reportReqParams.getInputValues();
			JSONObject parameterizedTable = new JSONObject();
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, reportReqParams.getFilterInputs(), false, parameterizedTable);
			inputValues.put("parameterizedTable", parameterizedTable.toString());
			inputValues.put("orgId", String.valueOf(reportReqParams.getOrgId()));
			Map<String, Object> statisticsMap = ReportStatisticsUtil.getStatisticsDetails(dataObject, reportReqParams.getCurrentCvId(), statisticsId, inputValues, null, filterCriteria);
			JSONObject statisticalValues = ReportStatisticsUtil.getStatisticalValues(statisticsMap, inputValues);
			List<Object> rowValues = new java.util.ArrayList<Object>();
			for (int i = 0; statisticalValues.has("value_" + i); i++) rowValues.add(statisticalValues.get("value_" + i));
			req.setAttribute("cvId", reportReqParams.getCurrentCvId());
			req.setAttribute("statisticsId", statisticsId);
			req.setAttribute("Granularity", statisticsMap.get("Granularity"));
			req.setAttribute("rowLabels", statisticsMap.get("rowLabels"));
	        req.setAttribute("rowValues", rowValues);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward(forward);
	}

}
