/*
 * Counts report opens, generations and exports from incoming servlet requests, and builds usage
 * summaries of reports, schedules, failed tasks, alerts and archives. A single lazily built
 * instance loads lookup caches when it is constructed: report id to name, category, subcategory
 * and module for the plain and skype-prefixed report families, the ids of non-default (saved)
 * reports, and a DataObject of ERPReportsTracking rows. trackUsage reads the request URI and its
 * JSON parameter, raises a counter on a cached tracking row or inserts a new row, and after more
 * than ten pending in-memory updates hands the DataObject to Persistence.update and rebuilds the
 * caches. The get*Usage methods query the database afresh and return a Vector of Properties, using
 * the caches only to put names and categories next to report ids.
 */
package com.calvodex.erp.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.skype.server.util.SkypeUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Only trackUsage is synchronized on the instance; the cache builders and the get*Usage readers
 * can run at the same time as it and read whatever cache objects are assigned at that moment.
 */
public class URLTrackHandler {
	
	/**
	 * volatile lets the double-checked locking in getInstance work: a thread that reads a non-null
	 * handler also sees the fields set before it was assigned.
	 */
	private static volatile URLTrackHandler handler = null;	
	/**
	 * The operation names, matched case-sensitively against the last URI segment or the operation
	 * parameter, that trackUsage counts. The list is filled inside the synchronized block before
	 * handler is published, so it is never read while empty.
	 */
	private static ArrayList allowedReportOperations = null;
	/**
	 * Ids, as strings, of reports whose AUDREPORTCONFIG row has IS_DEFAULT false; trackUsage
	 * stores membership in IS_CUSTOM. An id can appear more than once, which contains() ignores.
	 */
	private ArrayList savedReports =null;
	/**
	 * Same role as savedReports for the skype-prefixed reports, filled from
	 * SKYPEREPORTCONFIG.IS_DEFAULT.
	 */
	private ArrayList skypeSavedReports =null;
	/**
	 * The four reportsIdVs* maps are keyed by the report id as a string and are rebuilt together,
	 * row by row, by getReportDetails. A key in reportsIdVsName is therefore present in the other
	 * three unless a row failed partway through.
	 */
	private JSONObject reportsIdVsName = null;
	private JSONObject reportsIdVsCategoryName = null;
	private JSONObject reportsIdVsSubCategoryName = null;
	private JSONObject reportsIdVsModuleName = null;
	/**
	 * Rebuilt by getSkypeReportDetails; its values are all passed through the resource bundle,
	 * unlike the plain report names.
	 */
	private JSONObject skypeReportsIdVsName = null;
	private JSONObject skypeReportsIdVsCategoryName = null;
	private JSONObject skypeReportsIdVsSubCategoryName = null;
	private JSONObject taskIdVsName = null;
	private JSONObject profileVsName = null;
	private JSONObject monitorVsName = null;
	/**
	 * In-memory copy of the tracking rows. trackUsage changes counters here, and the changes reach
	 * Persistence.update only from updateAllDOS or from the new-row path. The field stays null if
	 * the first load fails, which trackUsage checks before reading it.
	 */
	private DataObject trackingReportsDO = null;
	private DataObject trackingTasksDO = null;
	private DataObject trackingAuditDO = null;
	private DataObject trackingMonitorDO = null;
	private DataObject trackingDelegationDO = null;
	private DataObject trackingReportsToTasksDO = null;
	private DataObject trackingSecurityDO = null;
	/**
	 * Number of counter updates made in trackingReportsDO since the last successful updateAllDOS.
	 * When it goes past ten, the next check inside trackUsage flushes and resets it.
	 */
	private int noOfClicks = 0; 
	/*Bundle used to localize sub-category names*/
	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * The report caches are built before the tracking rows are loaded. Each builder catches its
	 * own exceptions, so the instance is still created when a query fails, with empty or partly
	 * filled caches.
	 */
	private URLTrackHandler(){
		getReportDetails();
		getSkypeReportDetails();
		getTrackingReportsDO();
	}
	
	/**
	 * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
	 * check inside the lock stops two threads that both saw null from building two instances.
	 */
	public static URLTrackHandler getInstance() {
		
		if(handler == null){
			synchronized (URLTrackHandler.class) {
				
				if(handler == null){
					// The instance is built into a local and assigned to handler only after
					// allowedReportOperations is ready, so no thread can obtain a handler whose
					// operation list is still missing.
					URLTrackHandler instance = new URLTrackHandler();
					allowedReportOperations =new ArrayList();
					allowedReportOperations.add("getReportInputParams");
					allowedReportOperations.add("generateReport");
					allowedReportOperations.add("exportReport");
					handler = instance;
				}
				
			}
		}
		
		return handler;
		
	}
	
	/**
	 * Replaces trackingReportsDO with a fresh read of ERPReportsTracking. If the read throws, the
	 * assignment is not reached and the previous DataObject, or null, stays in place.
	 */
	private void getTrackingReportsDO(){
		try{
			 trackingReportsDO = CommonUtil.getPersistence().get("ERPReportsTracking",(Criteria)null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the skype-prefixed caches from four inner joins: report to report config, to
	 * subcategory config, to subcategory, to category. A report that lacks any link in that chain
	 * gets no entry. The maps are replaced before the query runs, so a failure leaves them empty
	 * or partly filled rather than holding the old values.
	 */
	private void getSkypeReportDetails(){
		Connection connection = null;
		DataSet dataSet = null;
		try{
			
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
			skypeReportsIdVsName = new JSONObject();
			skypeReportsIdVsCategoryName = new JSONObject();
			skypeReportsIdVsSubCategoryName = new JSONObject();
			skypeSavedReports = new ArrayList();
			Table baseTable = new Table("SKYPEREPORTS");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(new Table("SKYPEREPORTS"),new Table("SKYPEREPORTCONFIG"),new String[]{"REPORT_CONF_ID"},new String[]{"REPORT_CONF_ID"},Join.INNER_JOIN);
			Join join2 = new Join(new Table("SKYPEREPORTCONFIG"),new Table("SKYPESUBCATEGORYCONFIG"),new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},Join.INNER_JOIN);
			Join join3 = new Join(new Table("SKYPESUBCATEGORYCONFIG"),new Table("SKYPESUBCATEGORIES"),new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN);
			Join join4 = new Join(new Table("SKYPESUBCATEGORIES"),new Table("SKYPECATEGORIES"),new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join2);
			query.addJoin(join3);
			query.addJoin(join4);
			Column col1 = new Column("SKYPEREPORTS","REPORT_ID");
			Column col2 = new Column("SKYPEREPORTS","REPORT_NAME");
			Column col3 = new Column("SKYPESUBCATEGORIES","NAME");
			Column col4 = new Column("SKYPECATEGORIES","DISPLAY_NAME");
			Column col5 = new Column("SKYPEREPORTCONFIG","IS_DEFAULT");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			colList.add(col5);
			query.addSelectColumns(colList);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				// The id is turned into a string because JSONObject keys are strings, and every
				// later lookup uses String.valueOf or toString to match it.
				String reportId = dataSet.getValue("REPORT_ID").toString();
				// ResourceBundle.getString throws MissingResourceException for an unknown key. The
				// outer catch then ends the loop, so the reports after that row are left out of
				// the caches.
				skypeReportsIdVsName.put(reportId,RB.getString((String)dataSet.getValue("REPORT_NAME")));
				skypeReportsIdVsCategoryName.put(reportId,RB.getString((String)dataSet.getValue("DISPLAY_NAME")));
				skypeReportsIdVsSubCategoryName.put(reportId,resourceBundle.getString(dataSet.getValue("NAME").toString()));
				// IS_DEFAULT is unboxed, so the column must be non-null. Only non-default reports
				// count as saved.
				if(!(Boolean)dataSet.getValue("IS_DEFAULT")){
					skypeSavedReports.add(reportId);
				}
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Both resources are closed in the finally block even when the query fails; an
			// exception while closing is printed and not passed on.
			try{
				if(connection != null){
					connection.close();
				}
				if(dataSet != null){
					dataSet.close();
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Builds the plain report caches from REPORTS inner-joined to its category and subcategory; a
	 * report missing either gets no entry. Report and category names are stored as read, while
	 * only the subcategory name goes through the resource bundle. The saved-report ids then come
	 * from a separate AUDREPORTCONFIG read.
	 */
	private void getReportDetails(){
		DataSet dataSet = null;
		Connection connection = null;
		try{
			
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
			reportsIdVsName = new JSONObject();
			reportsIdVsCategoryName = new JSONObject();
			reportsIdVsSubCategoryName = new JSONObject();
			reportsIdVsModuleName = new JSONObject();
			
			savedReports = new ArrayList();
			
			Table baseTable = new Table("REPORTS");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(new Table("REPORTS"),new Table("REPORTCATEGORIES"),new String[]{"REPORT_CATEGORY_ID"},new String[]{"REPORT_CATEGORY_ID"},Join.INNER_JOIN);
			Join join2 = new Join(new Table("REPORTS"),new Table("REPORTSSUBCATEGORY"),new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join2);
			Column col1 = new Column("REPORTS","REPORT_ID");
			Column col2 = new Column("REPORTS","REPORT_NAME");
			Column col3 = new Column("REPORTCATEGORIES","NAME");
			Column col4 = new Column("REPORTCATEGORIES","CATEGORY_TYPE");
			Column col5 = new Column("REPORTSSUBCATEGORY","SUB_CATEGORY_NAME");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			colList.add(col5);
			query.addSelectColumns(colList);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				String reportId = dataSet.getValue("REPORT_ID").toString();
				reportsIdVsName.put(reportId,(String)dataSet.getValue("REPORT_NAME"));
				reportsIdVsCategoryName.put(reportId,(String)dataSet.getValue("NAME"));
				// A subcategory key missing from the bundle throws. The catch then stops filling
				// the caches and skips the savedReports read below.
				reportsIdVsSubCategoryName.put(reportId,RB.getString((String)dataSet.getValue("SUB_CATEGORY_NAME")));
				// CATEGORY_TYPE becomes the module name; getReportsUsage filters tracking rows by
				// this value, for example Reports, Audit or Monitor.
				reportsIdVsModuleName.put(reportId,(String)dataSet.getValue("CATEGORY_TYPE"));
			}
			
			// The query resources are released before the persistence read, which does not need
			// them.
			dataSet.close();
			connection.close();
			// Every AUDREPORTCONFIG row is read; each non-default one adds its REPORT_ID, so a
			// report with several custom configs is added more than once.
			DataObject dObj = CommonUtil.getPersistence().get("AUDREPORTCONFIG", (Criteria)null);
			if(!dObj.isEmpty()){
				Iterator it = dObj.getRows("AUDREPORTCONFIG");
				while(it.hasNext()){
					Row row = (Row)it.next();
					if(!(Boolean)row.get("IS_DEFAULT")){
						savedReports.add(row.get("REPORT_ID").toString());
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(connection != null){
					connection.close();
				}
				if(dataSet != null){
					dataSet.close();
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * synchronized makes each request's read-increment-write on a cached row, and the noOfClicks
	 * update, run as one step. It also covers the recursive call below, because Java monitors are
	 * reentrant.
	 */
	public synchronized void trackUsage(ServletRequest servletRequest){
		
		try{
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String url = ((HttpServletRequest)servletRequest).getRequestURI();
			// The operation is the last path segment, e.g. ".../report/generateReport" gives
			// "generateReport". split drops trailing empty strings, so "/a/b/" gives "b", and "/"
			// gives an empty array and a null operation.
			String[] urlPath = url.split("/");
			String operation = urlPath.length>0 ? urlPath[urlPath.length-1] : null;
			JSONObject jsonObject = null;
			String reportId=null;
			Long orgId=null;
			// The report, monitor and audit JSON paths share the report-counting logic; the match
			// is by substring anywhere in the URI.
			if(url.contains("/exchange/api/json/report") || url.contains("/exchange/api/json/monitor")|| url.contains("/exchange/api/json/audit")){

				// JSONString wins over params. If neither is present, jsonObject stays null, no
				// report id is found and nothing is counted, though the flush check below still
				// runs.
				if(request.getParameterMap().containsKey("JSONString")){
					jsonObject = new JSONObject(request.getParameter("JSONString"));

				}else if(request.getParameterMap().containsKey("params")){
					jsonObject = new JSONObject(request.getParameter("params"));
				}
				// A top-level reportId takes precedence over inputParams.reportId. An export sends
				// its reportId and orgId in tabInputParams.
				if(jsonObject!=null && jsonObject.has("reportId")){
					reportId = jsonObject.optString("reportId",null);
				}else if(jsonObject!=null && jsonObject.has("inputParams")){
					reportId = jsonObject.getJSONObject("inputParams").optString("reportId",null);
				}else if(jsonObject!=null && jsonObject.has("tabInputParams")){
					// Because jsonObject is reassigned, the orgId checks below read tabInputParams
					// and not the top-level object.
					jsonObject = jsonObject.getJSONObject("tabInputParams");
					reportId = jsonObject.optString("reportId",null);
				}
				// An explicit orgId is used as given. A JSON null orgId next to a non-null
				// reportId makes the organization come from the report through
				// AuditCategoryHandler; Long.parseLong throws for a non-numeric id, and the outer
				// catch drops the whole request.
				if(jsonObject!=null && jsonObject.has("orgId")){
					if(!jsonObject.isNull("orgId")){
						orgId = jsonObject.getLong("orgId");
					}else if(!jsonObject.isNull("reportId")){
						orgId = AuditCategoryHandler.getReportOrgId(Long.parseLong(reportId));
					}
				}else if(jsonObject!=null && jsonObject.has("inputParams")){
					// org.json getLong throws when inputParams has no orgId, which ends tracking
					// for this request through the outer catch.
					orgId = jsonObject.getJSONObject("inputParams").getLong("orgId");
				}



				// Only the three allowed operations on a report already in the cache are counted.
				// contains() is case-sensitive, so the equalsIgnoreCase checks below only ever see
				// the exact names.
				if(reportId !=null && operation!=null && allowedReportOperations.contains(operation) && reportsIdVsName.has(reportId)){
					String reportName = reportsIdVsName.optString(reportId,null);
					// Tracking rows are matched by report name, not id, so two report ids with the
					// same name share one row and its counters.
					Criteria crit = new Criteria(Column.getColumn("ERPReportsTracking", "REPORT_NAME"),reportName,QueryConstants.EQUAL);
					Row row = trackingReportsDO!=null ? trackingReportsDO.getRow("ERPReportsTracking", crit) : null;
					if(row !=null){
						// The counters are unboxed for the +1, so the counter being raised must be
						// non-null in the row. For example, ACCESS_COUNT 4 becomes 5 on
						// getReportInputParams, and the other two stay unchanged.
						Long accessCount = (Long) row.get("ACCESS_COUNT");
						Long generationCount = (Long) row.get("GENERATED_COUNT");
						Long exportCount = (Long) row.get("EXPORT_COUNT");
						if(operation.equalsIgnoreCase("generateReport")){
							row.set("GENERATED_COUNT",generationCount+1l);
						}else if(operation.equalsIgnoreCase("getReportInputParams")){
							row.set("ACCESS_COUNT",accessCount+1l);
						}else if(operation.equalsIgnoreCase("exportReport")){
							row.set("EXPORT_COUNT",exportCount+1l);
						}
						JSONObject action = new JSONObject();
						action.put("operation", operation);
						if(orgId!=null) {
							action.put("ORGANIZATION_ID", orgId);
						}
						// The row and an action holding the operation, and the organization id
						// when one was found, are handed to HDTAuditHandler.updateHDD before the
						// row is marked updated.
						HDTAuditHandler.updateHDD(row,action);
						
						// The change lives only in trackingReportsDO until a later
						// Persistence.update; noOfClicks records one more pending change.
						trackingReportsDO.updateRow(row);
						noOfClicks++;
					}else{
						// First use of this report: the row takes its metadata from the caches and
						// sets only the counter for this operation to 1, leaving the other two
						// counters unset.
						row = new Row("ERPReportsTracking");
						row.set("REPORT_ID",reportId);
						row.set("REPORT_NAME",reportName);
						row.set("CATEGORY",reportsIdVsCategoryName.get(reportId)); 
						row.set("SUB_CATEGORY",reportsIdVsSubCategoryName.get(reportId));
						row.set("MODULE_NAME",reportsIdVsModuleName.get(reportId));
						row.set("IS_CUSTOM",savedReports.contains(reportId));
						row.set("SERVICE_NAME", "Exchange Reporter Plus");
						if(operation.equalsIgnoreCase("generateReport")){
							row.set("GENERATED_COUNT",1);
						}else if(operation.equalsIgnoreCase("getReportInputParams")){
							row.set("ACCESS_COUNT",1);
						}else if(operation.equalsIgnoreCase("exportReport")){
							row.set("EXPORT_COUNT",1);
						}
						JSONObject action = new JSONObject();
						action.put("operation", operation);
						if(orgId!=null) {
							action.put("ORGANIZATION_ID", orgId);
						}
						HDTAuditHandler.updateHDD(row,action);
						// The new row is added at once through its own DataObject. Pending changes
						// in trackingReportsDO are then flushed, and the DataObject is reloaded so
						// the next request finds the new row. noOfClicks is not reset here.
						DataObject dObj = CommonUtil.getPersistence().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistence().add(dObj);
						if(trackingReportsDO != null){
							CommonUtil.getPersistence().update(trackingReportsDO);
						}
						getTrackingReportsDO();
					}
				}else if(reportId !=null && !reportsIdVsName.has(reportId)){
					Row row = ReportAPI.getReportDataObject(Long.parseLong(reportId)).getFirstRow("Reports");
					String reportName = row.get("REPORT_NAME").toString();
					// The report with this exact name is audited straight away with the alert
					// category and is not counted. Only the input-parameter and export operations
					// produce an audit entry, and generateReport produces none.
					if(reportName.equals("Alerts Viewer")){
						JSONObject action = new JSONObject();
						action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
						action.put("MESSAGE",reportName);
						action.put("STATUS", resourceBundle.getString("erp.delegation.hdt_audit.success"));
						action.put("ORGANIZATION_ID",orgId);
						if(operation.equals("getReportInputParams")){
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
							HDTAuditHandler.updateHDDAudit(action,false);
						}else if(operation.equals("exportReport")){
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
							HDTAuditHandler.updateHDDAudit(action,false);
						}
					}else{
						getReportDetails();
						getSkypeReportDetails();
						// A report made after the cache was built (an organization's audit and
						// monitor reports) is counted once the reload has it.
						if(reportsIdVsName.has(reportId)){
							// The inner call cannot recurse again: the id is now cached, and the
							// reload branch requires it to be absent. Returning skips this frame's
							// flush check, which the inner call has already made.
							trackUsage(servletRequest);
							return;
						}
					}

				}

				// The eleventh pending update since the last reset triggers the flush, and the
				// report caches are rebuilt afterwards. trackingReportsDO itself is not reloaded
				// here.
				if(noOfClicks>10){
					updateAllDOS();
					getReportDetails();
					getSkypeReportDetails();
				}

			}else if(url.contains("exchange/RestAPI/WC/SkypeReports")){
				// The action is shared by both count paths and is sent to updateHDDAudit only when
				// the report is known.
				JSONObject action = new JSONObject();
				action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
				action.put("STATUS", "Success");
				if(request.getParameterMap().containsKey("JSONString")){
					jsonObject = new JSONObject(request.getParameter("JSONString"));
				}else if(request.getParameterMap().containsKey("params")){
					jsonObject = new JSONObject(request.getParameter("params"));
				}

				// This branch has no tabInputParams case, so an id sent only there is not found.
				if(jsonObject!=null && jsonObject.has("reportId")){
					reportId = jsonObject.optString("reportId",null);
				}else if(jsonObject!=null && jsonObject.has("inputParams")){
					reportId = jsonObject.getJSONObject("inputParams").optString("reportId",null);
				}

				operation = request.getParameter("operation").toString();
				if(reportId !=null && operation!=null && allowedReportOperations.contains(operation) && skypeReportsIdVsName.has(reportId)){
					String reportName = skypeReportsIdVsName.optString(reportId,null);
					// The organization name in the audit action is the FOREST_NAME of the forest
					// that SkypeUtil resolves from the report id.
					Long forestId = SkypeUtil.getForestIdFromReportId(reportId);
					action.put("ORGANIZATION_NAME", SkypeUtil.getForestDetails(forestId).get("FOREST_NAME"));
					action.put("MESSAGE", reportName);
					Criteria crit = new Criteria(Column.getColumn("ERPReportsTracking", "REPORT_NAME"),reportName,QueryConstants.EQUAL);
					Row row = trackingReportsDO!=null ? trackingReportsDO.getRow("ERPReportsTracking", crit) : null;
					if(row !=null){
						Long accessCount = (Long) row.get("ACCESS_COUNT");
						Long generationCount = (Long) row.get("GENERATED_COUNT");
						Long exportCount = (Long) row.get("EXPORT_COUNT");
						// generateReport raises its counter but sets no HDT_ACTIVITY_TYPE_ID, so
						// the audit entry sent below has none for that operation.
						if(operation.equalsIgnoreCase("generateReport")){
							row.set("GENERATED_COUNT",generationCount+1l);
						}else if(operation.equalsIgnoreCase("getReportInputParams")){
							row.set("ACCESS_COUNT",accessCount+1l);
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
						}else if(operation.equalsIgnoreCase("exportReport")){
							row.set("EXPORT_COUNT",exportCount+1l);
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
						}
						
						trackingReportsDO.updateRow(row);
						noOfClicks++;
					}else{
						row = new Row("ERPReportsTracking");
						row.set("REPORT_ID",reportId);
						row.set("REPORT_NAME",reportName);
						row.set("CATEGORY",skypeReportsIdVsCategoryName.get(reportId)); 
						row.set("SUB_CATEGORY",skypeReportsIdVsSubCategoryName.get(reportId));
						// MODULE_NAME is fixed to Reports, so these rows are returned by
						// getReportsUsage for that module next to the plain reports.
						row.set("MODULE_NAME","Reports");
						row.set("IS_CUSTOM",skypeSavedReports.contains(reportId));
						row.set("SERVICE_NAME", "Skype For Business");
						if(operation.equalsIgnoreCase("generateReport")){
							row.set("GENERATED_COUNT",1);
						}else if(operation.equalsIgnoreCase("getReportInputParams")){
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
							row.set("ACCESS_COUNT",1);
						}else if(operation.equalsIgnoreCase("exportReport")){
							row.set("EXPORT_COUNT",1);
							action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
						}
						DataObject dObj = CommonUtil.getPersistence().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistence().add(dObj);
						if(trackingReportsDO != null){
							CommonUtil.getPersistence().update(trackingReportsDO);
						}
						getTrackingReportsDO();

					}

					HDTAuditHandler.updateHDDAudit(action,false);
				}else if(reportId!=null && !skypeReportsIdVsName.has(reportId)){
					getReportDetails();
					getSkypeReportDetails();
				}

				if(noOfClicks>10){
					updateAllDOS();
					getReportDetails();
					getSkypeReportDetails();
				}

			}
			else if(url.contains("/exchange/api/json/taskscheduling/technicianaudit")){
				Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"),"TECHNICIAN_ACTIVITY_ACCESS_COUNT",QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
				try{
					Row row = dataObj.getRow("SYSTEMPARAMS");
					if(row!=null){
						int accessCount =Integer.parseInt(row.get("PARAM_VALUE").toString());
						row.set("PARAM_VALUE",accessCount+1);
						dataObj.updateRow(row);
						CommonUtil.getPersistence().update(dataObj);
					}else{
						row = new Row("SYSTEMPARAMS");
						row.set("PARAM_NAME","TECHNICIAN_ACTIVITY_ACCESS_COUNT");
						row.set("PARAM_VALUE","1");
						dataObj.addRow(row);
						CommonUtil.getPersistence().add(dataObj);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
		
	}

	/**
	 * noOfClicks is reset only when Persistence.update returns normally. After a failure the count
	 * stays above ten, so the next tracked request tries the flush again. The method is public and
	 * takes no lock itself; the calls from trackUsage run under that method's lock.
	 */
	public void updateAllDOS(){
		try{
			CommonUtil.getPersistence().update(trackingReportsDO);
			noOfClicks = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the tracking rows of one module from the database, so counts still pending in
	 * trackingReportsDO are not included. Reports and ContentSearch entries carry GENERATED_COUNT
	 * and IS_CUSTOM; Audit and Monitor entries carry VIEW_COUNT instead. Any other module name
	 * yields nothing from this table. Properties extends Hashtable, so a null column value makes
	 * put throw, and the catch returns the entries gathered up to then.
	 */
	public Vector<Properties> getReportsUsage(String module) {
		Vector<Properties> reportsUsage=new Vector<Properties>();
		try{
			Persistence per = (Persistence)BeanUtil.lookup("Persistence");
			DataObject dao = per.get("ERPReportsTracking",new Criteria(Column.getColumn("ERPReportsTracking", "MODULE_NAME"),module,QueryConstants.EQUAL));
			if(!dao.isEmpty()){
				Iterator erpReports=dao.getRows("ERPReportsTracking",(Criteria)null);
				if(module.equalsIgnoreCase("Reports") || module.equalsIgnoreCase("ContentSearch")){
					Properties reportAccess;
					int fav_count=0;
					boolean isfav=false;
					while(erpReports.hasNext()){
						Row row=(Row)erpReports.next();
						reportAccess=new Properties();
						reportAccess.put("REPORT_NAME",row.get("REPORT_NAME"));
						reportAccess.put("ACCESS_COUNT", row.get("ACCESS_COUNT"));
						reportAccess.put("GENERATED_COUNT", row.get("GENERATED_COUNT"));
						reportAccess.put("EXPORT_COUNT", row.get("EXPORT_COUNT"));
						reportAccess.put("CATEGORY", row.get("CATEGORY"));
						reportAccess.put("SUB_CATEGORY", row.get("SUB_CATEGORY"));
						reportAccess.put("SERVICE_NAME", row.get("SERVICE_NAME"));
						reportAccess.put("IS_CUSTOM", row.get("IS_CUSTOM"));

						// A report is a favourite when at least one ADSMyFavReportParams row has
						// PARAM_NAME reportId and PARAM_VALUE equal to its id. This costs one
						// count query per tracking row.
						fav_count=CommonUtil.getCount("ADSMyFavReportParams",new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"),"reportId",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),row.get("REPORT_ID"),QueryConstants.EQUAL)));
						isfav=false;
						if(fav_count > 0){
							isfav=true;
						}
						reportAccess.put("IS_FAV_REPORT", isfav);
						reportsUsage.add(reportAccess);
					}
				}else if(module.equalsIgnoreCase("Audit")){
					Properties reportAccess;
					while(erpReports.hasNext()){
						Row row=(Row)erpReports.next();
						// VIEW_COUNT is the number of REPORTCVMAPPING rows for the report, again
						// one count query per row.
						int viewCount=CommonUtil.getCount("REPORTCVMAPPING",new Criteria(Column.getColumn("REPORTCVMAPPING","REPORT_ID"),row.get("REPORT_ID"),QueryConstants.EQUAL));
						reportAccess=new Properties();
						reportAccess.put("REPORT_NAME",row.get("REPORT_NAME"));
						reportAccess.put("ACCESS_COUNT", row.get("ACCESS_COUNT"));
						reportAccess.put("EXPORT_COUNT", row.get("EXPORT_COUNT"));
						reportAccess.put("CATEGORY", row.get("CATEGORY"));
						reportAccess.put("SUB_CATEGORY", row.get("SUB_CATEGORY"));
						reportAccess.put("SERVICE_NAME", row.get("SERVICE_NAME"));
						reportAccess.put("VIEW_COUNT", viewCount);
						int fav_count=CommonUtil.getCount("ADSMyFavReportParams",new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"),"reportId",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),row.get("REPORT_ID"),QueryConstants.EQUAL)));
						boolean isfav=false;
						if(fav_count > 0){
							isfav=true;
						}
						reportAccess.put("IS_FAV_REPORT", isfav);
						reportsUsage.add(reportAccess);
					}
				}else if(module.equalsIgnoreCase("Monitor")){
					Properties reportAccess;
					while(erpReports.hasNext()){
						Row row=(Row)erpReports.next();
						int viewCount=CommonUtil.getCount("REPORTCVMAPPING",new Criteria(Column.getColumn("REPORTCVMAPPING","REPORT_ID"),row.get("REPORT_ID"),QueryConstants.EQUAL));
						reportAccess=new Properties();
						reportAccess.put("REPORT_NAME",row.get("REPORT_NAME"));
						reportAccess.put("ACCESS_COUNT", row.get("ACCESS_COUNT"));
						reportAccess.put("EXPORT_COUNT", row.get("EXPORT_COUNT"));
						reportAccess.put("CATEGORY", row.get("CATEGORY"));
						reportAccess.put("SUB_CATEGORY", row.get("SUB_CATEGORY"));
						reportAccess.put("SERVICE_NAME", row.get("SERVICE_NAME"));
						reportAccess.put("VIEW_COUNT", viewCount);
						int fav_count=CommonUtil.getCount("ADSMyFavReportParams",new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"),"reportId",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),row.get("REPORT_ID"),QueryConstants.EQUAL)));
						boolean isfav=false;
						if(fav_count > 0){
							isfav=true;
						}
						reportAccess.put("IS_FAV_REPORT", isfav);
						reportsUsage.add(reportAccess);
					}
				}
			}

			// These rows are appended for Reports or Audit whether or not ERPReportsTracking had
			// any rows. Their columns are mapped onto the same keys: GENERATION_COUNT to
			// GENERATED_COUNT and IS_SAVED_REPORT to IS_CUSTOM.
			if(module.equalsIgnoreCase("Reports")){
				DataObject dataObject = CommonUtil.getPersistence().get("O365ReportsTracking",(Criteria)null);
				Iterator iterator = dataObject.getRows("O365ReportsTracking");
				while(iterator.hasNext()){
					Properties reportAccess= new Properties();
					Row row = (Row)iterator.next();
					reportAccess.put("REPORT_NAME",row.get("REPORT_NAME"));
					reportAccess.put("ACCESS_COUNT", row.get("ACCESS_COUNT"));
					reportAccess.put("GENERATED_COUNT", row.get("GENERATION_COUNT"));
					reportAccess.put("IS_CUSTOM", row.get("IS_SAVED_REPORT"));
					reportAccess.put("SERVICE_NAME", "Exchange Online");
					reportsUsage.add(reportAccess);
				}
			}else if(module.equalsIgnoreCase("Audit")){
				DataObject dataObject = CommonUtil.getPersistence().get("O365AuditTracking",(Criteria)null);
				Iterator iterator = dataObject.getRows("O365AuditTracking");
				while(iterator.hasNext()){
					Properties reportAccess= new Properties();
					Row row = (Row)iterator.next();
					// For this table the profile name fills REPORT_NAME, and CREATED_VIEWS_COUNT
					// fills VIEW_COUNT.
					reportAccess.put("REPORT_NAME",row.get("PROFILE_NAME"));
					reportAccess.put("ACCESS_COUNT", row.get("ACCESS_COUNT"));
					reportAccess.put("VIEW_COUNT", row.get("CREATED_VIEWS_COUNT"));
					reportAccess.put("SERVICE_NAME", "Exchange Online");
					reportsUsage.add(reportAccess);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reportsUsage;
	}
	
	/**
	 * Both helpers append to one Vector. Each catches its own failures, so an error in the first
	 * still lets the second add its entries.
	 */
	public Vector<Properties> getReportScheduleUsage() {
		Vector<Properties> reportScheduleUsage=new Vector<Properties>();
		getReportScheduleExchange(reportScheduleUsage);
		getReportScheduleSkype(reportScheduleUsage);
		return reportScheduleUsage;
	}
		
	/**
	 * Each joined row is one run of a schedule, with its status. The runs are tallied per schedule
	 * id, and each schedule then becomes one entry. For notification flag and report type the last
	 * row seen wins; for the schedule name the first row wins.
	 */
	private void getReportScheduleExchange(Vector<Properties> reportScheduleUsage){
		
		HashMap<Integer, Integer> failureCount = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> successCount = new HashMap<Integer, Integer>();
		HashMap<Integer, Boolean> isNotificationEnabled = new HashMap<Integer, Boolean>();
		HashMap<Integer, Integer> scheduleVsReport = new HashMap<Integer, Integer>();
		HashMap<Integer, String> scheduleVsReportType = new HashMap<Integer, String>();
		HashMap<Integer, String> scheduleIdVsScheduleName = new HashMap<Integer, String>();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			Persistence persistence=CommonUtil.getPersistence();
			Table baseTable = new Table("REPORTSCHEDULER");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(new Table("REPORTSCHEDULER"),new Table("SCHEDULE_AUDIT"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
			Join join2 = new Join(new Table("SCHEDULE_AUDIT"),new Table("REPORTSCHEDULERAUDITMAPPING"),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join2);

			Column col1 = new Column("REPORTSCHEDULER","REPORT_ID");
			Column col2 = new Column("REPORTSCHEDULER","SCHEDULE_ID");
			Column col3 = new Column("REPORTSCHEDULER","IS_MAIL_NOTIFICATION_ENABLED");
			Column col4 = new Column("SCHEDULE_AUDIT","SCHEDULE_NAME");
			Column col5 = new Column("REPORTSCHEDULER","REPORT_TYPE");
			Column col6 = new Column("REPORTSCHEDULERAUDITMAPPING","STATUS");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			colList.add(col5);
			colList.add(col6);
			query.addSelectColumns(colList);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			Properties reportScheduleAccess = null;
			while(dataSet.next()){
				// Schedule ids are parsed to int and used as the key in all six maps.
				int scheduleId = Integer.parseInt(dataSet.getValue("SCHEDULE_ID").toString());
				isNotificationEnabled.put(scheduleId,(Boolean)(dataSet.getValue("IS_MAIL_NOTIFICATION_ENABLED")));
				String reportType=dataSet.getValue("REPORT_TYPE").toString();
				// Only Audit schedules record their single report id here; other schedules find
				// their reports later through ReportSchedulerMapping.
				if(reportType.equals("Audit")){
					scheduleVsReport.put(scheduleId,Integer.parseInt(dataSet.getValue("REPORT_ID").toString()));
				}
				scheduleVsReportType.put(scheduleId,dataSet.getValue("REPORT_TYPE").toString());
				String status=dataSet.getValue("STATUS").toString();
				// Statuses other than Failure and Success are not counted. For example, runs
				// Success, Failure, Success for schedule 7 give successCount 2 and failureCount 1.
				if(status.equals("Failure")){
					if(failureCount.containsKey(scheduleId)){
						failureCount.put(scheduleId, failureCount.get(scheduleId)+1);
					}
					else{
						failureCount.put(scheduleId, 1);
					}
				}else if(status.equals("Success")){
					if(successCount.containsKey(scheduleId)){
						successCount.put(scheduleId, successCount.get(scheduleId)+1);
					}
					else{
						successCount.put(scheduleId, 1);
					}
				}
				
				if(!scheduleIdVsScheduleName.containsKey(scheduleId)){
					scheduleIdVsScheduleName.put(scheduleId,dataSet.getValue("SCHEDULE_NAME").toString());
				}
			}
			dataSet.close();
			connection.close();
			
			// One entry per schedule id, in HashMap order rather than query order.
			Iterator it = scheduleIdVsScheduleName.entrySet().iterator();
			while(it.hasNext()){
				reportScheduleAccess= new Properties();
				Map.Entry pair = (Map.Entry)it.next();
				Row row = null;
				int i=0;
				String s = null;
				String reportId=null;
				Set<String> set = new HashSet<String>();
				// REPORT_ID ends as the last mapped report, and MODULE_NAME and CATEGORY below
				// come from that report alone. SUB_CATEGORY joins the distinct subcategories of
				// all mapped reports. For example, three reports in subcategories A, A and B give
				// NO_OF_REPORTS 3 and SUB_CATEGORY "A , B", in HashSet order. With no mapped
				// reports, s stays null and SUB_CATEGORY is left out.
				Long REPORT_ID =1l;
				String reportType = scheduleVsReportType.get(pair.getKey());
				// An Audit schedule covers exactly one report. org.json get throws for a key that
				// is not in the cache, so an unknown report id ends the listing through the catch.
				if(reportType.equals("Audit")){
					reportId = scheduleVsReport.get(pair.getKey()).toString();
					reportScheduleAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					reportScheduleAccess.put("MODULE_NAME",reportsIdVsModuleName.get(reportId));
					reportScheduleAccess.put("SCHEDULE_NAME", scheduleIdVsScheduleName.get(pair.getKey()));
					reportScheduleAccess.put("CATEGORY", reportsIdVsCategoryName.get(reportId));
					reportScheduleAccess.put("SUB_CATEGORY", reportsIdVsSubCategoryName.get(reportId));
					reportScheduleAccess.put("NOTIFICATION_ENABLED", isNotificationEnabled.get(pair.getKey()));
					if(failureCount.containsKey(pair.getKey())){
						reportScheduleAccess.put("FAILURE_COUNT", failureCount.get(pair.getKey()));
					}else{
						reportScheduleAccess.put("FAILURE_COUNT", 0);
					}
					if(successCount.containsKey(pair.getKey())){
						reportScheduleAccess.put("TOTAL_SUCCESS", successCount.get(pair.getKey()));
					}else{
						reportScheduleAccess.put("TOTAL_SUCCESS", 0);
					}
					reportScheduleAccess.put("NO_OF_REPORTS", 1);
					reportScheduleUsage.add(reportScheduleAccess);
				}else{
					// The schedule id is compared as a string against
					// ReportSchedulerMapping.SCHEDULE_ID.
					DataObject report1 = persistence.get("ReportSchedulerMapping",new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"),pair.getKey().toString(),QueryConstants.EQUAL));
					Iterator iterator =report1.getRows("ReportSchedulerMapping");
					while(iterator.hasNext()){
						row =(Row)iterator.next();
						REPORT_ID = (Long)row.get("REPORT_ID");
						set.add((String)reportsIdVsSubCategoryName.get(String.valueOf(REPORT_ID)));
						i++;
					}
					
					Iterator<String> itObjectForSet = set.iterator();
					while(itObjectForSet.hasNext()) {
						if(s == null){
							s = itObjectForSet.next();
						}else{
							s = s + " , " +itObjectForSet.next();
						}
						
					}
					reportScheduleAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					reportScheduleAccess.put("MODULE_NAME",reportsIdVsModuleName.get(String.valueOf(REPORT_ID)));
					reportScheduleAccess.put("SCHEDULE_NAME", scheduleIdVsScheduleName.get(pair.getKey()));
					reportScheduleAccess.put("CATEGORY", reportsIdVsCategoryName.get(String.valueOf(REPORT_ID)));
					if(s != null){
						reportScheduleAccess.put("SUB_CATEGORY", s);
					}
					reportScheduleAccess.put("NOTIFICATION_ENABLED", isNotificationEnabled.get(pair.getKey()));
					if(failureCount.containsKey(pair.getKey())){
						reportScheduleAccess.put("FAILURE_COUNT", failureCount.get(pair.getKey()));
					}else{
						reportScheduleAccess.put("FAILURE_COUNT", 0);
					}
					if(successCount.containsKey(pair.getKey())){
						reportScheduleAccess.put("TOTAL_SUCCESS", successCount.get(pair.getKey()));
					}else{
						reportScheduleAccess.put("TOTAL_SUCCESS", 0);
					}
					reportScheduleAccess.put("NO_OF_REPORTS", i);
					reportScheduleUsage.add(reportScheduleAccess);
				}
			}
		}catch(Exception e){
			// A failure leaves the entries already added in the caller's Vector; the connection
			// and data set are still closed in finally.
			e.printStackTrace();
		}finally{

			try{
				if(connection != null){
					connection.close();
				}
				if(dataSet != null){
					dataSet.close();
				}

			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Every schedule here is treated as a single-report schedule in the Reports module. The report
	 * id is stored for every row, so unlike the method above every schedule key has one, and the
	 * last row seen wins. The connection and data set are closed only in finally.
	 */
	private void getReportScheduleSkype(Vector<Properties> reportScheduleUsage){
		
		HashMap<Integer, Integer> failureCount = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> successCount = new HashMap<Integer, Integer>();
		HashMap<Integer, Boolean> isNotificationEnabled = new HashMap<Integer, Boolean>();
		HashMap<Integer, Integer> scheduleVsReport = new HashMap<Integer, Integer>();
		HashMap<Integer, String> scheduleIdVsScheduleName = new HashMap<Integer, String>();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			Table baseTable = new Table("SKYPEREPORTSCHEDULER");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(new Table("SKYPEREPORTSCHEDULER"),new Table("SCHEDULE_AUDIT"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
			Join join2 = new Join(new Table("SCHEDULE_AUDIT"),new Table("SKYPEREPORTSCHEDULERAUDITMAPPING"),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join2);

			Column col1 = new Column("SKYPEREPORTSCHEDULER","REPORT_ID");
			Column col2 = new Column("SKYPEREPORTSCHEDULER","SCHEDULE_ID");
			Column col3 = new Column("SKYPEREPORTSCHEDULER","IS_MAIL_NOTIFICATION_ENABLED");
			Column col4 = new Column("SCHEDULE_AUDIT","SCHEDULE_NAME");
			Column col5 = new Column("SKYPEREPORTSCHEDULERAUDITMAPPING","STATUS");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			colList.add(col5);
			query.addSelectColumns(colList);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			Properties reportScheduleAccess = null;
			while(dataSet.next()){
				int scheduleId = Integer.parseInt(dataSet.getValue("SCHEDULE_ID").toString());
				isNotificationEnabled.put(scheduleId,(Boolean)(dataSet.getValue("IS_MAIL_NOTIFICATION_ENABLED")));
				
				
				scheduleVsReport.put(scheduleId,Integer.parseInt(dataSet.getValue("REPORT_ID").toString()));
				
				
				String status=dataSet.getValue("STATUS").toString();
				if(status.equals("Failure")){
					if(failureCount.containsKey(scheduleId)){
						failureCount.put(scheduleId, failureCount.get(scheduleId)+1);
					}
					else{
						failureCount.put(scheduleId, 1);
					}
				}else if(status.equals("Success")){
					if(successCount.containsKey(scheduleId)){
						successCount.put(scheduleId, successCount.get(scheduleId)+1);
					}
					else{
						successCount.put(scheduleId, 1);
					}
				}
				
				if(!scheduleIdVsScheduleName.containsKey(scheduleId)){
					scheduleIdVsScheduleName.put(scheduleId,dataSet.getValue("SCHEDULE_NAME").toString());
				}
			}
			Iterator it = scheduleIdVsScheduleName.entrySet().iterator();
			while(it.hasNext()){
				reportScheduleAccess= new Properties();
				Map.Entry pair = (Map.Entry)it.next();
				String reportId = scheduleVsReport.get(pair.getKey()).toString();
				reportScheduleAccess.put("SERVICE_NAME", "Skype For Business");
				reportScheduleAccess.put("MODULE_NAME","Reports");
				reportScheduleAccess.put("SCHEDULE_NAME", scheduleIdVsScheduleName.get(pair.getKey()));
				reportScheduleAccess.put("CATEGORY", skypeReportsIdVsCategoryName.get(reportId));
				reportScheduleAccess.put("SUB_CATEGORY", skypeReportsIdVsSubCategoryName.get(reportId));
				reportScheduleAccess.put("NOTIFICATION_ENABLED", isNotificationEnabled.get(pair.getKey()));
				if(failureCount.containsKey(pair.getKey())){
					reportScheduleAccess.put("FAILURE_COUNT", failureCount.get(pair.getKey()));
				}else{
					reportScheduleAccess.put("FAILURE_COUNT", 0);
				}
				if(successCount.containsKey(pair.getKey())){
					reportScheduleAccess.put("TOTAL_SUCCESS", successCount.get(pair.getKey()));
				}else{
					reportScheduleAccess.put("TOTAL_SUCCESS", 0);
				}
				reportScheduleAccess.put("NO_OF_REPORTS", 1);
				reportScheduleUsage.add(reportScheduleAccess);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{

			try{
				if(connection != null){
					connection.close();
				}
				if(dataSet != null){
					dataSet.close();
				}

			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Gathers failed-task counts in four parts: non-report schedule tasks, custom report tasks
	 * with their report, four audit collector checks, and monitor failures per report. Each row is
	 * read by position, 1 to 4, in select-column order. All parts share one try block, so a
	 * failure stops the later parts but keeps the entries already added.
	 */
	public Vector<Properties> getTaskGatheringUsage() {
		Vector<Properties> taskGatheringUsage=new Vector<Properties>();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Connection conn=null;
		DataSet dataSet=null;
		
		try{
			Table baseTable = new Table("Schedule_Audit");
			SelectQuery query = new SelectQueryImpl(baseTable);
			
			// Part one keeps tasks whose execution status contains FAIL and whose name matches
			// neither REPORT SCH nor Custom Report under NOT_LIKE. It groups by schedule and task
			// name, so each pair gives one entry with its failure count.
			Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"),"REPORT SCH",QueryConstants.NOT_LIKE);
			Criteria crit2 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"),"FAIL",QueryConstants.CONTAINS);
			Criteria crit3 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "Custom Report", QueryConstants.NOT_LIKE);
			query.addGroupByColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
			query.addGroupByColumn(Column.getColumn("Schedule_Audit", "TASK_NAME"));
			
			query.setCriteria(crit.and(crit2).and(crit3));
			
			Column col1 = new Column("Schedule_Audit","SCHEDULE_NAME");
			Column col2 = new Column("Schedule_Audit","TASK_NAME");
			Column col3=col1.count();
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			query.addSelectColumns(colList);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, conn);
			
			while(dataSet.next()){
				Properties taskGatheringAccess= new Properties();
				taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
				taskGatheringAccess.put("MODULE_NAME", "Reports");
				// The stored schedule name is used as a key and localized through
				// ScheduledDetails.getString with the bundle.
				taskGatheringAccess.put("SCHEDULE_NAME", ScheduledDetails.getString(rb,String.valueOf(dataSet.getValue(1))));
				taskGatheringAccess.put("TASK_NAME", dataSet.getValue(2));
				taskGatheringAccess.put("FAILURE_COUNT", dataSet.getValue(3));
				taskGatheringUsage.add(taskGatheringAccess);
			}
			// The first query's resources are closed here because the variables are reused for the
			// next query.
			if(conn != null){
				conn.close();
			}
			if(dataSet != null){
				dataSet.close();
			}
			
			// Part two reuses crit and crit2 but switches crit3 to an exact match on Custom
			// Report. It joins AUDReportConfig on SCHEDULE_ID = TASK_SCHEDULE and also groups by
			// report id, giving one entry per schedule, task and report.
			query=new SelectQueryImpl(baseTable);
			crit3 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "Custom Report", QueryConstants.EQUAL);
			query.setCriteria(crit.and(crit2).and(crit3));
			query.addGroupByColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
			query.addGroupByColumn(Column.getColumn("Schedule_Audit", "TASK_NAME"));
			query.addGroupByColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
			Join join = new Join(new Table("Schedule_Audit"),new Table("AUDReportConfig"),new String[]{"SCHEDULE_ID"},new String[]{"TASK_SCHEDULE"},Join.INNER_JOIN);
			query.addJoin(join);
			col1 = new Column("Schedule_Audit","SCHEDULE_NAME");
			col2 = new Column("Schedule_Audit","TASK_NAME");
			Column col4 = new Column("AUDReportConfig","REPORT_ID");
			col3=col1.count();
			colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			query.addSelectColumns(colList);

			relationalAPI = RelationalAPI.getInstance();
			conn =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, conn);
			
			while(dataSet.next()){
				Properties taskGatheringAccess= new Properties();
				taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
				taskGatheringAccess.put("MODULE_NAME", "Reports");
				// The report name is suffixed to the schedule name, e.g. a localized schedule name
				// and report name joined with "-". org.json get throws for an id that is not
				// cached, which ends the remaining parts.
				String reportName=String.valueOf(reportsIdVsName.get(String.valueOf(dataSet.getValue(4))));
				taskGatheringAccess.put("SCHEDULE_NAME", ScheduledDetails.getString(rb,String.valueOf(dataSet.getValue(1)))+"-"+reportName);
				taskGatheringAccess.put("TASK_NAME", dataSet.getValue(2));
				taskGatheringAccess.put("FAILURE_COUNT", dataSet.getValue(3));
				taskGatheringUsage.add(taskGatheringAccess);
			}
			// The audit checks run only when the EVENTLOGSERVER count is above zero. Each of the
			// four counts adds an entry only when it is positive.
			int auditingEnabled = CommonUtil.getCount("EVENTLOGSERVER",null);
			if(auditingEnabled>0){
				// Counts EVENTLOGSERVER rows that pass an ERROR_CODE NOT_EQUAL null criterion,
				// split by SERVER_TYPE into this server check and the domain controller check
				// below.
				int serverBasedAuditTaskFail = CommonUtil.getCount("EVENTLOGSERVER",new Criteria(Column.getColumn("EVENTLOGSERVER", "ERROR_CODE"),null,QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("EVENTLOGSERVER", "SERVER_TYPE"),"ExchangeServer",QueryConstants.EQUAL)));
				Properties taskGatheringAccess= new Properties();
				if(serverBasedAuditTaskFail>0){
					taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					taskGatheringAccess.put("MODULE_NAME","Audit");
					taskGatheringAccess.put("SCHEDULE_NAME","EventLogServer_ExchangeServer");
					taskGatheringAccess.put("TASK_NAME","Server_Based_Auditing");
					taskGatheringAccess.put("FAILURE_COUNT", serverBasedAuditTaskFail);
					taskGatheringUsage.add(taskGatheringAccess);
				}
				int domainBasedAuditTaskFail = CommonUtil.getCount("EVENTLOGSERVER",new Criteria(Column.getColumn("EVENTLOGSERVER", "ERROR_CODE"),null,QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("EVENTLOGSERVER", "SERVER_TYPE"),"DomainController",QueryConstants.EQUAL)));
				taskGatheringAccess=new Properties();
				if(domainBasedAuditTaskFail>0){
					taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					taskGatheringAccess.put("MODULE_NAME","Audit");
					taskGatheringAccess.put("SCHEDULE_NAME","EventLogServer_DomainController");
					taskGatheringAccess.put("TASK_NAME","Domain_Based_Auditing");
					taskGatheringAccess.put("FAILURE_COUNT", domainBasedAuditTaskFail);
					taskGatheringUsage.add(taskGatheringAccess);
				}
				// Any POWERSHELLORG row whose STATUS is not Success counts as a failure.
				int adminAuditTaskFail = CommonUtil.getCount("POWERSHELLORG",new Criteria(Column.getColumn("POWERSHELLORG", "STATUS"),"Success",QueryConstants.NOT_EQUAL));
				taskGatheringAccess=new Properties();
				if(adminAuditTaskFail>0){
					taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					taskGatheringAccess.put("MODULE_NAME","Audit");
					taskGatheringAccess.put("SCHEDULE_NAME", "PowerShell_Org_Audit");
					taskGatheringAccess.put("TASK_NAME", "Admin Audit Log");
					taskGatheringAccess.put("FAILURE_COUNT", adminAuditTaskFail);
					taskGatheringUsage.add(taskGatheringAccess);
				}
				int mailboxAuditTaskFail = CommonUtil.getCount("POWERSHELLSERVER",new Criteria(Column.getColumn("POWERSHELLSERVER", "ERROR_CODE"),null,QueryConstants.NOT_EQUAL));
				if(mailboxAuditTaskFail>0){
					taskGatheringAccess=new Properties();
					taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
					taskGatheringAccess.put("MODULE_NAME","Audit");
					taskGatheringAccess.put("SCHEDULE_NAME", "Powershell_Mailbox_Audit");
					taskGatheringAccess.put("TASK_NAME", "Mailbox Audit Log");
					taskGatheringAccess.put("FAILURE_COUNT", mailboxAuditTaskFail);
					taskGatheringUsage.add(taskGatheringAccess);
				}
			}
			
			
			// This closes part two's connection and data set; the count calls in between do not
			// use them.
			if(conn != null){
				conn.close();
			}
			if(dataSet != null){
				dataSet.close();
			}
			
			// Part four joins monitor rows to their report config and keeps rows whose STATUS
			// passes a NOT_EQUAL null criterion and whose ERROR_CODE is not "415". It groups by
			// config and report, so each report gets a failure count.
			baseTable = new Table("POWERSHELLMONITOR");
			query = new SelectQueryImpl(baseTable);
			join = new Join(new Table("POWERSHELLMONITOR"),new Table("AUDREPORTCONFIG"),new String[]{"REPORT_CONFIG_ID"},new String[]{"REPORT_CONFIG_ID"},Join.INNER_JOIN);
			crit = new Criteria(Column.getColumn("POWERSHELLMONITOR", "STATUS"),null,QueryConstants.NOT_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("POWERSHELLMONITOR", "ERROR_CODE"),"415",QueryConstants.NOT_EQUAL));
			query.addGroupByColumn(Column.getColumn("POWERSHELLMONITOR", "REPORT_CONFIG_ID"));
			query.addGroupByColumn(Column.getColumn("AUDREPORTCONFIG", "REPORT_ID"));
			query.addJoin(join);
			
			query.setCriteria(crit);
			col1 = new Column("POWERSHELLMONITOR","REPORT_CONFIG_ID");
			col2 = new Column("AUDREPORTCONFIG","REPORT_ID");
			col3 = col1.count();
			colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			query.addSelectColumns(colList);
			relationalAPI = RelationalAPI.getInstance();
			conn =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, conn);
			while(dataSet.next()){
				Properties taskGatheringAccess= new Properties();
				taskGatheringAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
				taskGatheringAccess.put("MODULE_NAME", "Monitor");
				// SCHEDULE_NAME holds the report's subcategory and TASK_NAME its name, both from
				// the plain report caches.
				taskGatheringAccess.put("SCHEDULE_NAME", reportsIdVsSubCategoryName.get(String.valueOf(dataSet.getValue(2))));
				taskGatheringAccess.put("TASK_NAME", reportsIdVsName.get(String.valueOf(dataSet.getValue(2))));
				taskGatheringAccess.put("FAILURE_COUNT", dataSet.getValue(3));
				taskGatheringUsage.add(taskGatheringAccess);
			}

			
		}catch(Exception e){
			e.printStackTrace();
		}finally{

			try{
				if(conn != null){
					conn.close();
				}
				if(dataSet != null){
					dataSet.close();
				}

			}catch(Exception e){
				e.printStackTrace();
			}

		}
		return taskGatheringUsage;
	}

	/**
	 * Lists each report watched by an enabled alert profile, one entry per AUDALERTMONITORSMAP
	 * row. When the EVENTLOGSERVER count is zero, profiles of the Audit module are left out.
	 * Report name, category and subcategory come from the caches, and profile names are localized
	 * through the bundle.
	 */
	public Vector<Properties> getAlertUsage() {
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		Vector<Properties> alertUsage=new Vector<Properties>();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			int auditEnabled=CommonUtil.getCount("EVENTLOGSERVER",null);
			Table baseTable = new Table("AUDALERTMONITORSMAP");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(new Table("AUDALERTMONITORSMAP"),new Table("AUDALERTPROFILE"),new String[]{"ALERT_PROFILE_ID"},new String[]{"ALERT_PROFILE_ID"},Join.INNER_JOIN);
			// IS_ENABLED is compared with the string TRUE, not a boolean.
			Criteria crit = new Criteria(Column.getColumn("AUDALERTPROFILE", "IS_ENABLED"),"TRUE",QueryConstants.EQUAL);
			if(auditEnabled==0){
				crit = crit.and(new Criteria(Column.getColumn("AUDALERTPROFILE", "MODULE_NAME"),"Audit",QueryConstants.NOT_EQUAL));
			}
			query.addJoin(join);
			query.setCriteria(crit);
			Column col1 = new Column("AUDALERTMONITORSMAP","REPORT_ID");
			Column col2 = new Column("AUDALERTPROFILE","ALERT_PROFILE_NAME");
			Column col3 = new Column("AUDALERTPROFILE","MODULE_NAME");
			Column col4 = new Column("AUDALERTPROFILE","IS_MAIL_ENABLED");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col1);
			colList.add(col2);
			colList.add(col3);
			colList.add(col4);
			query.addSelectColumns(colList);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				Properties alertAccess= new Properties();
				String reportId = dataSet.getValue("REPORT_ID").toString();
				alertAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
				alertAccess.put("MODULE_NAME",dataSet.getValue("MODULE_NAME"));
				// A profile name missing from the bundle throws, and the catch ends the listing
				// with the entries gathered so far.
				alertAccess.put("ALERT_PROFILE_NAME",RB.getString(dataSet.getAsString("ALERT_PROFILE_NAME")));
				alertAccess.put("REPORT_NAME",reportsIdVsName.get(reportId));
				alertAccess.put("CATEGORY",reportsIdVsCategoryName.get(reportId));
				alertAccess.put("SUB_CATEGORY",reportsIdVsSubCategoryName.get(reportId));
				alertAccess.put("IS_MAIL_ENABLED",dataSet.getValue("IS_MAIL_ENABLED"));
				alertUsage.add(alertAccess);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(connection != null){
					connection.close();
				}
				if(dataSet != null){
					dataSet.close();
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return alertUsage;
	}
	
	/**
	 * Builds one entry for each backup configuration, totalling the size and restore count of its
	 * backed-up files, which are matched by TABLE_NAME. The totals are computed for every
	 * configuration, but only those with a positive TIME_PERIOD are returned.
	 */
	public Vector<Properties> getArchiveUsage() {
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		Vector<Properties> archiveUsage=new Vector<Properties>();
		try{
			
				List<String> tables = new ArrayList<String>();
				tables.add("AUDBACKUPDATACONFIG");
				DataObject dObj = CommonUtil.getPersistence().get("AUDBACKUPDATACONFIG", (Criteria)null);
				DataObject dObj2 = CommonUtil.getPersistence().get("AUDBACKUPEDFILEDETAILS", (Criteria)null);
				if(!dObj.isEmpty()){
					Iterator it = dObj.getRows("AUDBACKUPDATACONFIG");
						while(it.hasNext()){
							Properties archiveAccess= new Properties();
							Row row = (Row)it.next();
							archiveAccess.put("SERVICE_NAME", "Exchange Reporter Plus");
							archiveAccess.put("CATEGORY_DISPLAY_NAME",RB.getString((String)row.get("CATEGORY_DISPLAY_NAME")));
							archiveAccess.put("ARCHIVE_DAYS",row.get("TIME_PERIOD"));
							archiveAccess.put("TABLE_NAME",row.get("TABLE_NAME"));
							long fileSize = 0;
							long fileCount=0;
							Long restoreCount =0l;
							// The rows of every backed-up file are loaded once and then filtered
							// in memory for each configuration.
							Iterator itr = dObj2.getRows("AUDBACKUPEDFILEDETAILS",new Criteria(Column.getColumn("AUDBACKUPEDFILEDETAILS", "TABLE_NAME"),row.get("TABLE_NAME"),QueryConstants.EQUAL));
							while(itr.hasNext()){
								Row r = (Row) itr.next();
								// The path is FILE_DIRECTORY and FILE_NAME joined with no
								// separator, so the directory value must end with one. A missing
								// file adds 0 bytes but still counts toward NO_OF_ARCHIVE_FILE.
								fileSize+=findFileSize(((String)r.get("FILE_DIRECTORY")+r.get("FILE_NAME")));
								fileCount++;
								// RESTORE_COUNT is unboxed and must be non-null.
								restoreCount+=(Long)r.get("RESTORE_COUNT");
							}
							archiveAccess.put("NO_OF_RESTORE", restoreCount);
							// Integer division truncates, e.g. 3,000,000 bytes gives 2 and
							// anything under 1,048,576 bytes gives 0.
							archiveAccess.put("TOTAL_FILE_SIZE",(fileSize/ 1048576)); // bytes to mb
							archiveAccess.put("NO_OF_ARCHIVE_FILE",fileCount);
							// TIME_PERIOD is unboxed, so it must be non-null; zero or negative
							// periods are left out of the result.
							if((Long)row.get("TIME_PERIOD")>0){
								archiveUsage.add(archiveAccess);
							}
						}
				}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return archiveUsage;
	}
	
	/**
	 * Returns File.length for an existing path and 0 otherwise, so a file that is gone adds
	 * nothing to the total.
	 */
	private long findFileSize(String path){
		File file=new File(path);
		long bytes=0;
		if(file.exists()){
			bytes=file.length();
			return bytes;
		}
		return bytes;
	}
	
}
