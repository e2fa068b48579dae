/*
 * Builds the JSON model for a dashboard recent-alerts panel from the alert report. getDataModel
 * resolves the org, takes the report's priority-1 custom view, and fixes paging and sort to the
 * newest 50 rows by TIMESTAMP. It resolves the requested time window into FROM/TO values, then
 * asks the alert profile manager which profiles the session's role may see. Only when that list is
 * non-empty does it count rows in total and per severity and fetch rows, mapping each row to a
 * message, a timestamp and a CSS indicator class. Counts, drill-down links and rows are wrapped
 * under DATA together with the caller's containerId.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.DelegationUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout-framework data provider whose only instance state is the availability flag.
 */
public class AlertDataProvider implements ComponentDataProvider {

	/**
	 * Starts true and is set to true again after a call completes without exception; nothing in
	 * this class sets it false.
	 */
	private boolean isDataAvailable = true;
	
	public boolean isDataAvailable() {
		return this.isDataAvailable;
	}
    
    /**
     * Returns an empty JSONObject when the org id is null, and a partly filled one when a step
     * throws, since exceptions are only printed; on success the object carries responseType,
     * JSON_RETURN, NAME, DATA and CONTAINER_ID.
     */
    @SuppressWarnings("unchecked")
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		
    	JSONObject dataModel= params;
   
    	JSONObject returnJsonObject = new JSONObject();
        try{
        	// domainName carries the org id as number text, so "3" gives 3L; when the key is
        	// absent the default org is used, and a non-numeric value throws
        	// NumberFormatException, which the catch below absorbs.
        	Long orgId= dataModel.has("domainName")?Long.parseLong(dataModel.get("domainName").toString()):OrgSettingsUtil.getDefaultOrgId();
        	if(orgId !=null){
        	   JSONObject reportParams = new JSONObject();
        	   List<JSONObject> reportsList = new ArrayList<JSONObject>();
        	   reportParams.put("orgId", orgId);
        	   Long reportId = AlertProfileProcessor.getAlertReportId();
        	   reportParams.put("reportId", reportId);
        	   
           	   // The report's default view is its ReportCVMapping row with PRIORITY 1; that CV_ID
           	   // is the view used for every column list, count and row fetch below.
           	   Criteria criteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
             	criteria = criteria.and(new Criteria(Column.getColumn("ReportCVMapping", "PRIORITY"), 1, QueryConstants.EQUAL));
           	
             	DataObject dataObjectCV = CommonUtil.getPersistence().get("ReportCVMapping",criteria);
           	Long cvId = (Long) dataObjectCV.getFirstRow("ReportCVMapping").get("CV_ID");
        	   
        	   reportParams.put("cvId", cvId);
        	   // First page of 50 rows, newest first by TIMESTAMP; these values pass through
        	   // ReportParams and come back as the fromIndex, range and sort used by
        	   // getReportRowsEmber.
        	   reportParams.put("range", 50);
        	   reportParams.put("fromIndex", 1);
        	   reportParams.put("sortOrder", "DESC");
        	   reportParams.put("sortColumn", "TIMESTAMP");
        	   reportParams.put("isEmberAPI", true);
               JSONObject inputValuesJsonObject = new JSONObject();

               inputValuesJsonObject.put("orgId", orgId);
               inputValuesJsonObject.put("reportId", reportId);
               inputValuesJsonObject.put("timeZone", CommonUtil.getERPUsersPersonal("TIMEZONE") );
               // The query offset is derived from the same personal TIMEZONE setting stored on the
               // line above.
               inputValuesJsonObject.put("QUERY_TIME_ZONE", TimeUtil.getOffsetForTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE")));
               inputValuesJsonObject.put("isEmberAPI", true);
               inputValuesJsonObject.put("isMultipleTable", false);
               Map<String, String> inputValuesData = new HashMap<>();
               Long loginId = AuthUtil.getUserCredential().getLoginId();
               // This time zone is read for the authenticated login id, unlike the no-id lookups
               // above, and is the one used to resolve the time window.
               String timeZone= CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
               inputValuesData.put("timeZone", timeZone);
                
               // A custom period is requested only when both FROM and TO are sent; otherwise the
               // values copied below are whatever getProcessedInputValues leaves in the map for
               // the time zone alone.
               if(dataModel.has("FROM") && dataModel.has("TO")){
               	inputValuesData.put("inputDaysWithTime", "customPeriod");
               	inputValuesData.put("startTime", dataModel.optString("FROM", null));
               	inputValuesData.put("endTime", dataModel.optString("TO", null));
               }
               // Works on inputValuesData in place; the four keys read next are its output, and
               // startTime/endTime also go into the three severity links.
               ReportUtil.getProcessedInputValues(inputValuesData);
               inputValuesJsonObject.put("FROM", inputValuesData.get("FROM"));
               inputValuesJsonObject.put("TO", inputValuesData.get("TO"));
               inputValuesJsonObject.put("startTime", inputValuesData.get("startTime"));
               inputValuesJsonObject.put("endTime", inputValuesData.get("endTime"));
               
                reportParams.put("inputValues", inputValuesJsonObject);
               
               	// Every later read of report id, sort, filters, search criteria and paging comes
               	// back from this wrapper.
               	final ReportParams reportReqParams=new ReportParams(reportParams);
               	final DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), true);
               	final ResourceBundle resourceBundle=ResourceBundleMgr.getInstance().getBundle(request);
                reportId=reportReqParams.getReportId();
                String sortOrder=null;
                String sortColumn=null;
        		sortColumn=reportReqParams.getSortColumn();
        		sortOrder = reportReqParams.getSortOrder();
        		List<Map<String,Object>> columnList=CustomViewAPI.getColumnList(dataObject,cvId,sortColumn,sortOrder,true);
            	CustomViewAPI.getAllColumns(dataObject,cvId);
            	int count=0;
            	Map<String,Map<String,String>> filterInputs=reportReqParams.getFilterInputs();
              	JSONObject parameterizedTable = new JSONObject();
        		// Builds the base filter from the request's filter inputs and fills
        		// parameterizedTable, whose text is stored in inputValues so counts and row
        		// fetches see the same table.
        		String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, true, parameterizedTable);
            	reportReqParams.setFilterCriteria(filterCriteria);
            	// This map belongs to reportReqParams; keys added here travel with every count and
            	// row call that follows.
            	Map<String,String> inputValues=reportReqParams.getInputValues();
            	inputValues.put("loginId",loginId.toString());
        		inputValues.put("parameterizedTable", parameterizedTable.toString());
        		inputValues.put("isEmberAPI", "true");
        		inputValues.put("isForExporting", "true");
        		
        		AlertProfileManager alm = AlertProfileManager.getInstance(null);
        		ArrayList delegatedAlertProfiles = null;
        		HttpSession session = request.getSession();
        		ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
        		ArrayList delegatedCategories = authObject.getDelgatedCategories();
        		ArrayList delegatedReports =(ReportSchedulerList.getDelegatedCustomReports( delegatedCategories));
        		// Profiles come from reports in the role's delegated categories; an empty list
        		// skips every count and row query, so all counts stay 0 and response stays an
        		// empty array.
        		delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delegatedReports, authObject.getADSRoleId());
        		inputValues.put("delegatedAlertProfiles", delegatedAlertProfiles.toString());
        		
              int critial=0;
              int attention=0;
              int trouble =0;
              JSONArray responseJsonArray = new JSONArray();
              JSONObject innerJsonObject  = new JSONObject();
              
              if(delegatedAlertProfiles.size()>0){
            	  responseJsonArray = new JSONArray();
              // Total without a severity filter; it chooses between listing rows and reporting
              // delegation flags.
              count=ReportAPI.getRowsCount(dataObject,cvId,reportReqParams.getSearchCriteria(),inputValues,null,columnList);

              // Count rows per severity: 1 = critical, 3 = attention, 2 = trouble
              JSONObject filterInput = new JSONObject();
 			 // One filter input on Severity is reused for all three counts; only filterValue
 			 // changes, and each rebuild of the criteria refreshes parameterizedTable, which is
 			 // stored again before counting.
 			 filterInput.put("filterName","Severity");
 			 filterInput.put("isMultiFilter",false);
 			filterInput.put("relOperator","equals");
 			filterInput.put("isInheritChild","");
 			 filterInput.put("filterValue",new JSONObject().put("1", ""));
 			JSONObject obj = new JSONObject().put( "0", filterInput);

 			String filterCrit = FilterUtil.getFilterCriteriaStr(dataObject, ReportParamsUtil.getFilterInputs(obj), true, parameterizedTable);
        	inputValues.put("parameterizedTable", parameterizedTable.toString());

 			// The severity criteria go in as the extra filter, alongside the same search criteria
 			// used for the total count.
 			critial=ReportAPI.getRowsCount(dataObject,cvId,reportReqParams.getSearchCriteria(),inputValues,filterCrit,columnList);
 			
 			 filterInput.put("filterValue",new JSONObject().put("3", ""));
 			obj = new JSONObject().put( "0", filterInput);

 			 filterCrit = FilterUtil.getFilterCriteriaStr(dataObject, ReportParamsUtil.getFilterInputs(obj), true, parameterizedTable);
    	    inputValues.put("parameterizedTable", parameterizedTable.toString());

 			 attention=ReportAPI.getRowsCount(dataObject,cvId,reportReqParams.getSearchCriteria(),inputValues,filterCrit,columnList);
 			 
 			 filterInput.put("filterValue",new JSONObject().put("2", ""));
 			obj = new JSONObject().put( "0", filterInput);

 			 filterCrit = FilterUtil.getFilterCriteriaStr(dataObject, ReportParamsUtil.getFilterInputs(obj), true, parameterizedTable);            
 			 inputValues.put("parameterizedTable", parameterizedTable.toString());

 			 trouble=ReportAPI.getRowsCount(dataObject,cvId,reportReqParams.getSearchCriteria(),inputValues,filterCrit,columnList);
              
              // Rows are fetched with the base filterCriteria, not a severity filter, so the page
              // lists alerts of every severity.
              if(count>0)
              {
            	reportsList=ReportAPI.getReportRowsEmber(resourceBundle,dataObject,reportId,cvId,reportReqParams.getSearchCriteria(),inputValues,filterCriteria,columnList,reportReqParams.getSortColumn(),reportReqParams.getSortOrder(),reportReqParams.getFromIndex(),reportReqParams.getRange());
              
       
              for(int i=0;i<reportsList.size();i++){
              	
              		JSONObject row = reportsList.get(i);
              		JSONObject responseRow = new JSONObject();
              		responseRow.put("MESSAGE", row.getJSONObject("ALERT_MESSAGE").get("value"));
              		// The class is chosen from the profile type text, ignoring case, testing
              		// attention, then critical, then trouble; "Critical Alert" gives
              		// critical-alert, and text matching none leaves an empty class.
              		String alertProfileType = row.getJSONObject("ALERT_PROFILE_TYPE").optString("value","");
              		String indicatorClass ="";
              		if(alertProfileType.toLowerCase().contains("attention")){
              			indicatorClass = "attention-alert";
              		}else if(alertProfileType.toLowerCase().contains("critical")){
              			indicatorClass = "critical-alert";
              		}else if(alertProfileType.toLowerCase().contains("trouble")){
              			indicatorClass = "trouble-alert";
              		}
              		responseRow.put("SUB_MESSAGE", row.getJSONObject("TIMESTAMP").get("value"));
              		responseRow.put("INDICATOR_CLASS", indicatorClass);
              		responseJsonArray.put(responseRow);
              	}
              }
              else {
            	    // With no rows to show, the panel instead reports whether the role has the
            	    // audit and monitoring alert actions delegated.
            	    DelegationUtil delegationUtil = new DelegationUtil();
            	    innerJsonObject.put("AUDIT_DELEGATED",delegationUtil.isActionDelegated("AUDIT_ALERTS", authObject.getADSRoleId()));
            	    innerJsonObject.put("MONITORING_DELEGATED",delegationUtil.isActionDelegated("MONITORING_ALERTS", authObject.getADSRoleId()));
            }
              } 
            returnJsonObject.put("responseType","JSON");
            returnJsonObject.put("JSON_RETURN",true);
            returnJsonObject.put("NAME", "dashboard/recent-alerts");
            innerJsonObject.put("ATTENTION_COUNT",attention);
            // Each link reopens the alert report over the same startTime/endTime with a Severity
            // filter whose value is URL-encoded JSON; %7B%22 3 %22:%22%22%7D reads {"3":""},
            // matching the attention count's filter.
            innerJsonObject.put("ATTENTION_LINK","#/monitoring/alerts/"+reportId+"?methodToCall=getAlerts&selectedTab=monitoring&inputDaysWithTime=customPeriod&startTime="+inputValuesData.get("startTime")+"&endTime="+ inputValuesData.get("endTime") +"&filterName_0=Severity&relOperator_0=equals&filterValue_0=%7B%22"+3+"%22:%22%22%7D");
            innerJsonObject.put("TROUBLE_COUNT",trouble);
            innerJsonObject.put("TROUBLE_LINK","#/monitoring/alerts/"+reportId+"?methodToCall=getAlerts&selectedTab=monitoring&inputDaysWithTime=customPeriod&startTime=" + inputValuesData.get("startTime")+"&endTime="+ inputValuesData.get("endTime") +"&filterName_0=Severity&relOperator_0=equals&filterValue_0=%7B%22"+2+"%22:%22%22%7D");
            innerJsonObject.put("CRITICAL_COUNT",critial);
            innerJsonObject.put("CRITICAL_LINK","#/monitoring/alerts/"+reportId+"?methodToCall=getAlerts&selectedTab=monitoring&inputDaysWithTime=customPeriod&startTime=" + inputValuesData.get("startTime")+"&endTime="+ inputValuesData.get("endTime") +"&filterName_0=Severity&relOperator_0=equals&filterValue_0=%7B%22"+1+"%22:%22%22%7D");
            innerJsonObject.put("response", responseJsonArray);
            innerJsonObject.put("totalCount", count);
            // org.json get throws when containerId is missing; the catch then returns an object
            // holding only responseType, JSON_RETURN and NAME, with no DATA.
            innerJsonObject.put("CONTAINER_ID", dataModel.get("containerId"));
            
          
            returnJsonObject.put("DATA", innerJsonObject);
            returnJsonObject.put("CONTAINER_ID", dataModel.get("containerId"));

        	}
        	this.isDataAvailable = true;
        
        }catch(Exception e){
        	// Errors are only printed, so the caller receives whatever returnJsonObject held when
        	// the throw happened.
        	e.printStackTrace();
        }
        return returnJsonObject;
    }

}
