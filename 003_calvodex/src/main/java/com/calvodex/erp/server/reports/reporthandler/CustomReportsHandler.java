/*
 * Runs a report's configured listener class on demand and then checks its dependency.
 * gatherReportData reads the report's AUDReportConfig IDs and the organization's credentials into
 * a Properties object. It instantiates the class named in the Reports row's LISTENER column
 * through its Properties constructor, waits for it to complete, and asks the handler for the
 * listener's dependency type to check the resulting table. The report's completion status is
 * always updated, and true is returned even on failure. triggerDataListeners only logs.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class CustomReportsHandler implements ReportHandler{

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try {
			EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Begins...");
     		Long repConId = null;
     		Long catId = null;
     		Long inputID = null;
     		final Table	auditConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqConfig = new SelectQueryImpl(auditConfig);
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
			// The query has no criteria, so every AUDReportConfig row is loaded and then filtered
			// in memory by report ID on the next lines.
			final DataObject DO = CommonUtil.getCachedPersistence().get(sqConfig);
			final Criteria c= new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, 0);
			Iterator<Row> configItr = DO.getRows("AUDReportConfig", c);
			// If several rows match, the last one iterated supplies the IDs; with none, all three
			// stay null and are left out of the properties.
			while (configItr.hasNext()) {
				final Row configRow = (Row) configItr.next();
				repConId = (Long) configRow.get("REPORT_CONFIG_ID");
				catId = (Long) configRow.get("CATEGORY_ID");
				inputID = (Long) configRow.get("INPUT_ID");
			}
		    	final Properties prop = new Properties();
		    	String userName = null,passWord= null,domainName= null;
		    	final Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		    	userName = (String) credentialMap.get("userName");
		    	// User name and password are added only together, and only when a user name
		    	// exists.
		    	if(userName!=null)
		    	{
		    		passWord = (String) credentialMap.get("password");
		    		prop.put("USERNAME", userName);
		    		prop.put("PASSWORD", (String) credentialMap.get("password"));
		    	}
                // Properties extends Hashtable and rejects null values. The domain name and the
                // config, category and input IDs are added only when present; a null org or
                // report ID still throws here, and the listener is never started.
                domainName = (String) credentialMap.get("domainName");
                if (domainName != null) prop.put("DOMAINNAME", domainName);
                prop.put("ORGID", orgId);
                prop.put("REPORTID", reportId);
                if (repConId != null) prop.put("REPORTCONFIGID", repConId);
                if (catId != null) prop.put("CATID", catId);
                if (inputID != null) prop.put("INPUTID", inputID);

                final String currentDateTime = TimeUtil.getCurrentGMTDateTime();
                // The GMT time taken at start is handed to the listener under currentDateTime.
                prop.put("currentDateTime", currentDateTime);
                final DataObject dataObject = ReportAPI.getReportDataObject(reportId);
    			final Row reportRow = dataObject.getFirstRow("Reports");
    			final String listenerClass = (String)reportRow.get("LISTENER");
    			EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() "+listenerClass+" Starts");
                // The trimmed LISTENER value must name a NativeListener type with a public
                // constructor taking Properties. A wrong name, a missing constructor or a null
                // column value throws into the outer catch before any waiting.
                final NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(Properties.class).newInstance(prop);
                // Polls every 100 ms until the listener reports completion; the calling thread
                // blocks the whole time.
                while (true) {
                    if (listener.isCompleted()) {
                        break;
                    }
                    Thread.sleep(100L);
                }
                try {
                    final DependencyHandler handler = DependencyChecker.getInstance().getHandler(listener.getDependencyType());
                    final HashMap inputMap = new HashMap();
                    final String tableName = AuditCategoryHandler.getInstance().getSchemaTable(catId);
                    // The checked table name is the schema table with the category and config IDs
                    // appended. For example, schema table T, category 5 and config 12 give T512.
                    inputMap.put("TableName", tableName + catId + repConId);
                    handler.checkStatus(orgId, inputMap);
                }
                catch (DependencyException de) {
                    throw de;
                }
                EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() "+listenerClass+" Ends");
                EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Ends");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		finally {

			// Runs on success and on every failure, so the report's listener-completed status is
			// always updated.
			AuditCategoryHandler.updateListenerCompletedStatus(reportId);
		}
		EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() Ends...");
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		// Starts nothing and always returns an empty object.
		JSONObject json = new JSONObject();
		try {

			EmpUtil.emplog(2,"triggerDataListeners:Onclick CustomReportsHandler Report Scheduler custom reports gathering starts");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
}
