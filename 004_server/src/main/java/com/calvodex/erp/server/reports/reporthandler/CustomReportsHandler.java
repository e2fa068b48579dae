/*
 * Runs data gathering for a custom report by creating the listener class named in the report's
 * Reports row and passing it a Properties bag of organization credentials and report configuration
 * ids. The four-argument gatherReportData reads the AUDReportConfig ids, builds the properties,
 * creates the listener, polls it until it reports completion, and then has a dependency handler
 * check the status of the table built from the category and config ids. The two-argument overload
 * forwards to it with no body column or id.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class CustomReportsHandler extends ReportHandler
{
	/**
	 * Returns false when gathering fails; failures are printed, and the finally block updates the
	 * listener-completed status in every case.
	 */
	public boolean gatherReportData(Long reportId, Long orgId, String bodyColumn, String id)
	{
	    try
	    {
	    	EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Begins...");
	    	Long repConId = null;
	    	Long catId = null;
	    	Long inputID = null;

	    	Table audRepConfig = Table.getTable("AUDReportConfig");
	    	SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
	    	sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
	    	sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
	    	sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
	    	sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
	    	// Every AUDReportConfig row is fetched through the cached persistence and then
	    	// filtered in memory by report id in the loop below.
	    	DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
	    	Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
	    	// If several config rows match, the loop keeps the ids of the last one; if none match,
	    	// all three stay null and are left out of the properties.
	    	for (Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c); configItr.hasNext();) 
	    	{
	    		Row configRow = (Row) configItr.next();
	    		repConId = (Long) configRow.get("REPORT_CONFIG_ID");
	    		catId = (Long) configRow.get("CATEGORY_ID");
	    		inputID = (Long) configRow.get("INPUT_ID");
			}

		    // Properties rejects null values, so the password, domain name and config, category and
		    // input ids are added only when present.
		    Properties prop = new Properties();
		    Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		    String userName = credentialMap.get("userName");
		    String passWord = null;
		    if(userName != null)
		    {
		    	prop.put("USERNAME", userName);
		    	if(credentialMap.get("password") != null) prop.put("PASSWORD", credentialMap.get("password"));
		    }
		    if(credentialMap.get("domainName") != null) prop.put("DOMAINNAME", credentialMap.get("domainName"));
		    prop.put("ORGID", orgId);
		    prop.put("REPORTID", reportId);
		    if(repConId != null) prop.put("REPORTCONFIGID", repConId);
		    if(catId != null) prop.put("CATID",catId);
		    if(inputID != null) prop.put("INPUTID",inputID);
		    // id is added only together with a non-null bodyColumn, so the two reach the listener
		    // as a pair or not at all.
		    if(bodyColumn!=null){
		    prop.put("bodyColumn",bodyColumn);
		    prop.put("id",id);
		    }
		    String currentDateTime = TimeUtil.getCurrentGMTDateTime();
		    prop.put("currentDateTime",currentDateTime);
		    DataObject dataObject = ReportAPI.getReportDataObject(reportId);
		    Row reportRow = dataObject.getFirstRow("Reports");
		    String listenerClass = (String)reportRow.get("LISTENER");
		    EmpUtil.emplog( 2,"CustomReportsHandler - gatherReportData() "+listenerClass+" Starts");
		    // The listener class must be a NativeListener with a public constructor taking
		    // Properties; a missing class, a missing constructor or a failing constructor lands in
		    // the outer catch and the method returns false.
		    NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(new Class[] { Properties.class }).newInstance(new Object[] { prop });
		    // isCompleted is polled every 100 ms with no time limit, so this method returns only
		    // after the listener finishes.
		    while( !listener.isCompleted())
		    {
		    	Thread.sleep(100);
		    }
		    try 
		    {
				DependencyHandler handler = DependencyChecker.getInstance().getHandler(listener.getDependencyType(),null);
		   		HashMap inputMap = new HashMap();
		   		String tableName = AuditCategoryHandler.getInstance().getSchemaTable(catId);
		   		// The table name joins the category's schema table, the category id and the config
		   		// id, for example schema table T, catId 5 and repConId 12 give "T512"; a null id
		   		// is appended as "null".
		   		inputMap.put("TableName", tableName+catId+repConId);
		   		handler.checkStatus(orgId, inputMap);
		   	} 
		    catch (DependencyException de) 
		    {
		   		// Rethrown to the outer catch, which prints it; the caller then receives
		   		// false.
		   		throw de;
		   	}
		    EmpUtil.emplog( 2,"CustomReportsHandler - gatherReportData() "+listenerClass+" Ends");
		    EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Ends");
	    } 
	    catch (Exception e) 
	    {
	      e.printStackTrace();
	      return false;
	    }
	    finally
	    {
	    	AuditCategoryHandler.updateListenerCompletedStatus(reportId);
	    }
	    EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Ends...");
	    return true;
	}
  
	/**
	 * Forwards null bodyColumn and id, so neither key is put in the listener's properties; result
	 * stays false if the call throws.
	 */
	public boolean gatherReportData(Long reportId, Long orgId) {
		boolean result = false;
	    try
	    {
	      result = gatherReportData(reportId, orgId, null, null);
	    }catch (Exception e){
	        e.printStackTrace();
	    }

	    return result;
	  }
	
	public JSONObject triggerDataListeners(Long reportId,Long orgId,Long loginId)
	{
		JSONObject json = new JSONObject();
	   	 
		try {
					EmpUtil.emplog(2, "triggerDataListeners:Onclick CustomReportsHandler Report Scheduler custom reports gathering starts");
					
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
		}
	   	 
		 return json;
	}
}
