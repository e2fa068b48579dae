/*
 * Exports a report requested over HTTP as a downloadable file or as printable HTML, then writes a
 * row to the user audit table. exportReport reads the "params" JSON and other request parameters
 * into a ReportParams. It loads the report's DataObject, rewrites its SQL with a per-category
 * table name, and fills inputDataMap with header values (collected time, logo, title,
 * organization, period) that the exporters read. Control then goes either to exportOrgSummaryTraf,
 * for the Organization Traffic Summary, or to exportReports. exportReports picks an Elasticsearch,
 * in-memory batch, sub-report or result-set path, writes files under a timestamped temp directory,
 * streams them and deletes the directory. exportPrintableView is the shared last step for
 * printable output, and every path needs the session attribute AAA_LOGIN_ID.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.client.elasticsearch.export.ESExporter;
import com.calvodex.erp.client.export.ReportExporter;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.export.ReportJRDataSource;
import com.calvodex.erp.server.export.XlsExporter;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so nothing is shared between requests; each call builds
 * its own maps, temp paths and DataObjects.
 */
public class ExportUtil {
	
	/**
	 * Non-Ember entry point: the report inputs come from the top-level "params" JSON, and cvId and
	 * the printable flag come from plain request parameters.
	 */
	public static int exportReport(HttpServletRequest request, HttpServletResponse response)	throws Exception	{
		return exportReport(request, response, false);
	}

	/**
	 * Returns 0 when there is no login id, when export is not allowed for the user, or when no
	 * Credential can be found afterwards; otherwise returns 1. Exceptions thrown during export are
	 * printed and swallowed by the catch below, so control still reaches the audit block and the
	 * method can return 1 even though no file was sent.
	 */
	public static int exportReport(HttpServletRequest request, HttpServletResponse response, boolean isEmberAPI)	throws Exception	{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Map<String,Object> inputDataMap = new HashMap<String,Object>();
		String paramString = request.getParameter("params");
		// Passed with cvId to getGroupingViewRow to find out whether this custom view has a
		// grouping row, which decides where the DataObject is loaded from.
		String viewName = "GROUPING";
		long reportId = 0;
		// matches dotted IPv4 addresses
		Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
			// This check runs before any parsing, so a user without export rights gets no output
			// and no audit row.
			if(loginId == null || !UserHandler.isShowExport(loginId))	{
				return 0;
			}
			// A malformed params string throws here into the outer catch; the trace is printed and
			// only the audit part below runs.
			JSONObject json = new JSONObject(paramString);
			// -1 marks "no AUDReportConfig row found"; the check further down skips the table-name
			// substitution while either value keeps it.
			Long catId = -1L;Long repConId = -1L;
			String schemaTableName = null;String tableName = null;
			long cvId =0l;
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			String reportType = "";String printableView = "";
			ReportParams report;
			// The flag is written into the JSON before ReportParams is built; in the Ember branch
			// it is also written into tabInputParams, because that nested object is the one
			// ReportParams reads there.
			json.put("isEmberAPI", isEmberAPI);
			// Ember callers nest the report inputs, cvId and the chart svg under tabInputParams,
			// and send the printable flag as "printableView" rather than "isForPrintView".
			if (isEmberAPI) {
				JSONObject tabInput = (JSONObject) json.get("tabInputParams");
				tabInput.put("isEmberAPI", isEmberAPI);
				report = new ReportParams(tabInput);
				reportType = request.getParameter("reportType");
				printableView = request.getParameter("printableView");
				cvId = tabInput.getLong("cvId");
				// A missing "svg" key makes get throw; the handler keeps the key in inputDataMap
				// with a null value so the export can still go on.
				try {
					inputDataMap.put("svg", tabInput.get("svg"));	
				} catch (Exception e) {
					e.printStackTrace();
					inputDataMap.put("svg", null);
				}
				
			} else {
				report = new ReportParams(json);
				reportType = request.getParameter("reportType");
				printableView = request.getParameter("isForPrintView");
				cvId = Long.parseLong(request.getParameter("cvId"));
			}
			// Lower-cased once so the later checks against "xls", "xlsx", "csv" and "html" can use
			// plain equals.
			reportType = reportType.toLowerCase();
			reportId = report.getReportId();
			DataObject dataObject =  null;
			Long uniqueID =AuditCVGenerator.getInstance().getGroupingViewRow(cvId, viewName);
			// A non-zero id means the custom view has a grouping row, so the export-specific
			// DataObject is tried first.
			if(uniqueID != 0){
				dataObject = ReportAPI.getExportDataObject(reportId);
				// A size of -1 is taken as "no Reports table in the export DataObject": the
				// regular report DataObject is loaded and cvId is left unchanged. Otherwise cvId
				// is switched to the export view id stored for the grouping row.
				if (dataObject.size("Reports") == -1) {
					dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId), isEmberAPI, false, true);
				} else {
					cvId = AuditCVGenerator.getInstance().getExportCvId(uniqueID);
				}
			} else {
				dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId), isEmberAPI, false, true);
			}
			Table audRepConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
			// Every AUDReportConfig row is fetched through the cached persistence and then
			// filtered in memory by REPORT_ID. If several rows match, the last one returned by the
			// iterator sets both ids.
			DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
			Iterator<Row> configItr = configDO.getRows("AUDReportConfig",c);
			while(configItr.hasNext()){
				Row configRow = configItr.next();
				repConId =(Long) configRow.get("REPORT_CONFIG_ID");
				catId =(Long) configRow.get("CATEGORY_ID");
			}
			// Only reports that have a config row and a category get their SQL rewritten; the rest
			// keep whatever SQL the DataObject already holds.
			if(repConId != -1 && catId !=-1){
				Table table = Table.getTable("AUDCategories");
				SelectQuery query  = new SelectQueryImpl(table);
				query.addSelectColumn(Column.getColumn("AUDCategories","SCHEMA_TABLE"));
				query.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
				DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
				c = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),catId,QueryConstants.EQUAL);
				Iterator<Row> audCatItr =  audCategoriesDO.getRows("AUDCategories",c);
				while(audCatItr.hasNext()){
					Row audCatRow = audCatItr.next();
					schemaTableName = (String)audCatRow.get("SCHEMA_TABLE");
				}
				if(schemaTableName != null){
					// The ids are appended to the schema table name with no separator: schema
					// table "AUD_T" with catId 5 and repConId 12 gives "AUD_T512". That name
					// replaces %TABLE_NAME% in both the data SQL and the count SQL of this view's
					// SQLQuery row.
					tableName = schemaTableName+catId+repConId;
					if(tableName != null){	
						Criteria criteria = new Criteria(Column.getColumn("SQLQuery","CV_ID"),cvId,QueryConstants.EQUAL);
						Row sqlRow = dataObject.getRow("SQLQuery", criteria);
						sqlRow.set("SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
						sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
						// The rewritten row stays in this DataObject, which is the one handed to
						// exportReports, so the export queries the substituted table.
						dataObject.updateRow(sqlRow);
					}
				}
			}
			Map<String, String> inputValues = ReportParamsUtil.getRetrivedInputValues(report.getInputValues());
			// orgId must be a numeric string in the decoded input values, or parseLong throws into
			// the outer catch.
			Long orgId=Long.parseLong(inputValues.get("orgId"));
			Row reports = dataObject.getRow("Reports",new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,QueryConstants.EQUAL));
			String taskDependency = (String) reports.get("TASK_DEPENDENCY");
			// Looks up when the gathering task this report depends on last collected data for the
			// organization; null means no time is shown in the header.
			Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId,taskDependency);
			if(taskCollectedTime != null){
				Timestamp ts = TimeUtil.getTimeStamp(taskCollectedTime.toString(),"yyyy-MM-dd HH:mm:ss");
				String date = TimeUtil.formatTimeStamp("yyyy-MM-dd", ts);
				String defaultTime = TimeUtil.getDefaultTime("GMT","yyyy-MM-dd").toString();
				// When the collected date equals the date TimeUtil gives as the GMT default time,
				// the current timestamp is shown instead.
				if(date.equalsIgnoreCase(defaultTime))
					taskCollectedTime = TimeUtil.getCurrentTimeStamp(true,"yyyy-MM-dd HH:mm:ss");
				String queryTimeZone = inputValues.get("QUERY_TIME_ZONE");
				// The time is converted only when a query time zone is given and it is not GMT.
				if(queryTimeZone != null && !queryTimeZone.equalsIgnoreCase("GMT")){
					taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);
				}
				inputDataMap.put("task_collected_time_heading",rb.getString("erp.report.common.export.data_collected_time"));
				// Formatted with this user's own date and time formats, joined by a space.
				inputDataMap.put("task_Collected_time_value",CommonUtil.formatDate(taskCollectedTime,TimeUtil.getDateFormat(loginId)+" "+TimeUtil.getTimeFormat(loginId),queryTimeZone).toString());
			}
			String basepath = request.getSession().getServletContext().getRealPath("/");
			String logoURL = CommonUtil.getSymParameter("LOGO_URL");
			// This one configured logo path is swapped for me-erp-logo-b.png under images; any
			// other LOGO_URL is resolved against the webapp's real root path.
			if(logoURL.equals("images/erp-logo-w.png")){
				inputDataMap.put("logoImagePath", basepath+"images"+File.separator+"me-erp-logo-b.png");
			} else{
				inputDataMap.put("logoImagePath", basepath+logoURL);
			}
			String title = ((String) reports.get("TITLE")).trim();
			boolean hasOrgId = false;
			String reportOrgId = "";
			// A stored title of the form "key-suffix" is split at the first hyphen. Only the key
			// is localized and the suffix is appended again, so a title "erp.report.x-7" becomes
			// the bundle text for "erp.report.x" followed by "-7".
			if(title.contains("-"))	{
				hasOrgId = true;
				reportOrgId = title.substring(title.indexOf("-")+1);
				title = title.substring(0, title.indexOf("-"));
			}
			String reportTitle = resourceBundle.getString(title);
			if(hasOrgId)	{
				reportTitle = reportTitle+"-"+reportOrgId;
			}
			inputDataMap.put("report_title", reportTitle);
			// Spaces become underscores, so "Logon Report-7" is exported as "Logon_Report-7". The
			// same name is used for the temp directory, the output file and the zip.
			String reportFileName = reportTitle.replace(" ", "_");
			request.setAttribute("reportFileName", reportFileName);
			String tZone = inputValues.get("timeZone");
			String reportCategoryType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			String orgText = ""; String orgName = ""; String orgDispText = ""; String orgDispName = "";
			// O365 reports label the header with the user name of the account given by accountId
			// and leave the display-name fields empty; every other category shows the organization
			// name and display name for orgId.
			if(reportCategoryType.equalsIgnoreCase("O365")) {
				orgText = resourceBundle.getString("erp.report.0365.reportscheduling.text_officeaccount");
				orgName = (String) O365AccountUtil.getAccountDetails(Long.parseLong(inputValues.get("accountId"))).get("USER_NAME");
			} else {
				orgText = resourceBundle.getString("erp.report.common.input_element_for_export_text_organization");
				orgName = OrgSettingsUtil.getOrganizationDetails(Long.parseLong(inputValues.get("orgId"))).get("OrgName");
				orgDispText = resourceBundle.getString("erp.report.common.input_element_for_export_Disptext_organization");
				orgDispName = OrgSettingsUtil.getOrganizationDetails(Long.parseLong(inputValues.get("orgId"))).get("OrgDispName");
			}
			inputDataMap.put("organization_text", orgText);
			inputDataMap.put("organization", orgName);
			inputDataMap.put("organization_Displaytext", orgDispText);
			inputDataMap.put("organization_Displayname", orgDispName);
			// sdf formats range bounds with a time of day; sdf1 is used for single-day periods and
			// single dates.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
			SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd,yyyy");
			String period = null;
			String inputDays = inputValues.get("inputDays");
			// Ember requests may send only inputDaysWithTime; the fallback applies only when
			// isEmberAPI is in the input values.
			if(inputDays == null && inputValues.containsKey("isEmberAPI"))
				inputDays = inputValues.get("inputDaysWithTime");
			String timeZone = inputValues.get("timeZone");
			// This offset for the report's time zone is added to both bounds in milliseconds
			// before they are formatted.
			int offset = TimeUtil.getOffset(timeZone);
			// The period comes from one of three sources, tried in order: explicit FROM/TO values,
			// an Ember relative period resolved by TimeUtil, or a single inputDate. If none is
			// present, period stays null.
			if((String)inputValues.get("TO") != null){
				Timestamp timeFrom = Timestamp.valueOf(inputValues.get("FROM"));
				Timestamp timeTo = Timestamp.valueOf(inputValues.get("TO"));
				Date FROM = new Date(timeFrom.getTime()+offset);Date TO = new Date(timeTo.getTime()+offset);
				// For "today" or "yesterday" only the start date is printed. Any other value
				// prints "from ... to ..." with times, followed by the time-zone name. inputDays
				// must not be null on this branch, because equals is called on it.
				if(inputDays.equals("today")||(inputDays.equals("yesterday"))){
					period = sdf1.format(FROM);
				}else{
					period = resourceBundle.getString("erp.common.text_from")+"  "+sdf.format(FROM)+"  "+resourceBundle.getString("erp.common.text_to")+"  "+sdf.format(TO);
					// "local" is replaced by the zone name that CommonUtil.getTimeZone returns, so
					// the header never shows the literal word.
					if(tZone.equalsIgnoreCase("local"))
						tZone = CommonUtil.getTimeZone();
					period = period+" "+tZone;
				}
			} else if(inputValues.containsKey("isEmberAPI") && inputDays != null) {
				Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod(inputDays, timeZone);
				// The resolved bounds are written back into inputValues, so the exporters later
				// see explicit FROM and TO values just as in the first branch.
				inputValues.put("FROM", periodMap.get("FROM").toString());
				inputValues.put("TO", periodMap.get("TO").toString());
				Timestamp timeFrom = Timestamp.valueOf(inputValues.get("FROM"));
				Timestamp timeTo = Timestamp.valueOf(inputValues.get("TO"));
				Date FROM = new Date(timeFrom.getTime()+offset);Date TO = new Date(timeTo.getTime()+offset);
				if(inputDays.equals("today")||(inputDays.equals("yesterday"))){
					period = sdf1.format(FROM);
				}else{
					period = resourceBundle.getString("erp.common.text_from")+"  "+sdf.format(FROM)+"  "+resourceBundle.getString("erp.common.text_to")+"  "+sdf.format(TO);
					if(tZone.equalsIgnoreCase("local"))
						tZone = CommonUtil.getTimeZone();
					period = period+" "+tZone;
				}
			}
			else if((String)inputValues.get("inputDate") != null && !inputValues.get("inputDate").equalsIgnoreCase("")){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(inputValues.get("inputDate"));
				period =  sdf1.format(date);
				// A date that formats the same as TimeUtil's GMT default time is replaced by
				// today's date.
				String defaultTime = TimeUtil.getDefaultTime("GMT",sdf1.toPattern()).toString();
				if(period.equalsIgnoreCase(defaultTime))
					period =  sdf1.format(new Date());
			}
			// With no period, both period entries are left out of inputDataMap and the header
			// shows no period line.
			if(period != null){
				inputDataMap.put("time_period_text", resourceBundle.getString("erp.report.common.input_element_for_export_text_period"));
				inputDataMap.put("time_Period", period);
			}
			String reportList = request.getParameter("reportList");
			String reportName = (String) reports.get("REPORT_NAME");
			Boolean isForPrintableView = false;
			if(printableView != null && printableView.equalsIgnoreCase("true")) {
				isForPrintableView = true;
			}
			// The Organization Traffic Summary goes to its own exporter unless reportList is
			// present and not "false". Trace: reportList null goes here, "true" falls through to
			// exportReports, and any other value with no printable flag reaches neither exporter,
			// yet 1 is still returned after the audit.
			if( (reportList == null || ((reportList != null) && (reportList.equals("false")))) && (reportName.equalsIgnoreCase("Organization Traffic Summary"))) {
				exportOrgSummaryTraf(request, response, resourceBundle, inputDataMap, inputValues, isForPrintableView);
				return 1;
			}
			if(isForPrintableView) {
				exportReports(resourceBundle,reportType,dataObject,cvId,inputValues,inputDataMap,request,response,reportFileName,report,isForPrintableView, isEmberAPI);
			} else if(reportList == null || ((reportList != null) && (reportList.equals("true")))) {
				exportReports(resourceBundle,reportType,dataObject,cvId,inputValues,inputDataMap,request,response,reportFileName,report,false, isEmberAPI);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// The audit block runs after the try whether the export succeeded or failed, and also
		// after the Organization Traffic Summary path returns 1 early.
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
		Credential cr =  new Credential();
		// The Credential stored in the session is preferred, with AuthUtil's current credential as
		// the fallback; if neither exists, the method returns 0 and writes no audit row.
		cr = (Credential) session.getAttribute(Credential.class.getName());
		if(cr==null) {
			cr = AuthUtil.getUserCredential();
		}
		if(cr == null){return 0;}
		String host = cr.getHostName();
		// A credential host of "unknown" is replaced by the request's remote host before it is
		// resolved to an address.
		if(host.equalsIgnoreCase("unknown")) {
			host = request.getRemoteHost();
		}
		String domainName = cr.getDomainName();
		// Resolving the host may need a name lookup. An address that is not dotted IPv4, such as
		// an IPv6 loopback, is replaced below by the local host address.
		InetAddress address= InetAddress.getByName(host);
		String ip = address.getHostAddress();
		List roles = new ArrayList();
		roles = cr.getRoles();
		Long roleId=(long) 0;
		String loginName = cr.getLoginName();
		String reportName="";
		Long categoryId=(long) 0;
		if (!PATTERN.matcher(ip).matches()) {
			InetAddress loc= InetAddress.getLocalHost();
			ip = loc.getHostAddress();
		}
		// Any role list that does not contain "Operator" is logged with the Admin role id.
		if(roles.contains("Operator")) {
			roleId=UserHandler.getRoleId("Operator");
		}
		else {
			roleId=UserHandler.getRoleId("Admin");
		}
		SelectQuery sql = new SelectQueryImpl(new Table("Reports"));
		sql.addSelectColumn(Column.getColumn("Reports", "TITLE"));
		sql.addSelectColumn(Column.getColumn("Reports", "REPORT_CATEGORY_ID"));
		// The row is read again by reportId; if the try block failed before reportId was set, the
		// value is still 0.
		DataObject reports = (DataObject)CommonUtil.getPersistence().get("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		// record the export in the user audit log
		if(reports.size("Reports") > 0) {
			Row reportRow = reports.getFirstRow("Reports");
			// The raw stored TITLE is logged, including any "-suffix", not the localized title
			// used in the file name.
			reportName = (String) reportRow.get("TITLE");
			categoryId = (Long) reportRow.get("REPORT_CATEGORY_ID");
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String datetime = dateformat.format(date);
			WritableDataObject dobj = new WritableDataObject();
			Row logRow = new Row("ERPUserAuditInfo");
			logRow.set("LOGIN_NAME", loginName);
			logRow.set("DOMAIN_NAME", domainName);
			logRow.set("ROLE_ID", roleId);
			logRow.set("REPORT_CATEGORY_ID", categoryId);
			logRow.set("CLIENT_IP_ADDRESS", ip);
			logRow.set("REPORTS", reportName);
			// The timestamp is written as a string in the JVM's default zone, in yyyy-MM-dd
			// HH:mm:ss form.
			logRow.set("TIME_GENERATED", datetime);
			// The same activity type is logged for every export path and format handled here.
			logRow.set("ACTIVITY_TYPE", "o365.charts.export");
			dobj.addRow(logRow);
			CommonUtil.getPersistence().add(dobj);
		}
		return 1;
	}
	
	/**
	 * Builds the filter, search, sort and chart context for the report, then chooses one export
	 * path. Errors are printed, not thrown. Outside printable mode the temp directory is always
	 * removed in the finally block, even when the export fails.
	 */
	private static void exportReports(ResourceBundle resourceBundle,String reportType,DataObject dataObject,Long cvId,Map<String,String> inputValues,Map<String,Object> inputDataMap,HttpServletRequest request,HttpServletResponse response,String reportFileName, ReportParams report,Boolean isPrintableView,Boolean isEmberAPI) {
		try	{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
			Map<String, Map<String,String>> filterInputs = report.getFilterInputs();
			String filterCriteria = null;
			JSONObject parameterizedTable = new JSONObject();
			// Both calls differ only in the Ember flag; parameterizedTable is filled by the call
			// and then stored in inputValues as a JSON string.
			if(isEmberAPI) 
				filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, true, parameterizedTable);
			else
				filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, false, parameterizedTable);
			inputValues.put("parameterizedTable", parameterizedTable.toString());
			inputValues.put("loginId", loginId.toString());
			report.setFilterCriteria(filterCriteria);
			// The view list and the per-view graph id map are worked out once here and passed to
			// every export path.
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject,inputValues,isEmberAPI);
			Map<Long,List<Long>> cvGraphIdMap = new HashMap<Long, List<Long>>();
			cvGraphIdMap = ReportChartUtil.getInstance().getGraphIdList(dataObject,cvList);
			long reportId = report.getReportId();
			List<Map<String,Object>> filterList = FilterUtil.getFilterDetails(dataObject, inputValues.get("orgId"), null, true);
			String searchCriteria = report.getSearchCriteria();
			HashMap<String, String> searchCriteriaInMemory = report.getSearchCriteriaInMemory();
			report.setSearchCriteriaInMemory(searchCriteriaInMemory);
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn",report.getSortColumn());
			String sortOrder = report.getSortOrder();
			// Any sort order other than "ASC" (case ignored), including an empty one, becomes
			// "DESC".
			addionalSQLPropsMap.put("sortOrder",sortOrder.equalsIgnoreCase("ASC")?"ASC":"DESC");
			// A non-null password leaves exportPassword non-empty, which sends the output through
			// the zip branch further down.
			String exportPassword = CommonUtil.getExportPassword(loginId);
			String contentType="";
			if(exportPassword!=null) {
				exportPassword=exportPassword;
			} else {
				exportPassword="";
			}
			// The current milliseconds are appended to the file name so that concurrent exports of
			// the same report get separate directories under server.dir/temp.
			String directoryName=reportFileName+System.currentTimeMillis();
			String tempDir=System.getProperty("server.dir")+File.separator+"temp"+File.separator;
			try	{
				String filePath=null;
				boolean inMemory = false;
				String storagePath=tempDir+directoryName;
				inputDataMap.put("isPrintableView", isPrintableView);
				// Printable output is built in memory as a JasperPrint and rendered as HTML; the
				// finally block leaves the temp directory alone in this mode.
				if(isPrintableView) {
					JasperPrint print;
					// Elasticsearch-enabled reports use ESExporter with the same arguments; all
					// other reports use ExportContent.
					if(ESDataHandler.getInstance().isESEnabledReport(reportId)) {
						print = ESExporter.export(resourceBundle,filterCriteria,searchCriteria,inputValues, cvId, dataObject, inputDataMap, addionalSQLPropsMap, cvGraphIdMap, filterInputs,filterList,reportType, report,false);
					} else {
						print = ExportContent.export(resourceBundle,filterCriteria,searchCriteria,inputValues, cvId, dataObject, inputDataMap, addionalSQLPropsMap, cvGraphIdMap, filterInputs,filterList,reportType, report,false);
					}
					exportPrintableView(request, response, print, reportType, reportFileName);
				} else {
					if(ESDataHandler.getInstance().isESEnabledReport(reportId)) {
						// The Elasticsearch exporter receives the response itself, so filePath
						// stays null. With no password and a type other than html, nothing more is
						// written; otherwise the storage directory is zipped and streamed.
						ESExporter.export(request, response, resourceBundle,dataObject,report,reportId,cvId,inputValues,filterCriteria,inputDataMap,reportType,addionalSQLPropsMap,cvGraphIdMap,storagePath,reportFileName);
					} else if(ExportContent.checkInMemory(dataObject, cvId)){
						// splitCount is the number of rows fetched per database batch,
						// jsprSplitLimit is the number of rows per temporary Jasper print file,
						// and 50000 is the chunk size passed to splitAndExport.
						long splitCount = 1000000;
					    int jsprSplitLimit = 500000;
						int count = 0;
						boolean isSingleExport = true;
						boolean isOneTimeExport = true;
						boolean export = true;
						List<Map<String,Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId, null, null,isEmberAPI);
						// The first fetch starts at offset 0 and is capped at 1,000,000 rows;
						// later batches move the start through setExpFromIndex.
						report.setExportRange(1000000L);
						report.setInMemory(true);
						HashMap resultValues = ExportContent.getReportRows(cvId, dataObject, report, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList);
						List<List<Object>> reportRowsList= (List<List<Object>>)resultValues.get("reportsList");
						long repRowCount = (long)resultValues.get("reportsCount");
						// More than 1,000,000 rows turns off export on the first splitAndExport
						// call and marks the job as multi-batch, so the file is finished by a
						// later batch.
						if(repRowCount > 1000000) {
							export = false;
							isOneTimeExport = false;
						}
						JRArrayList tempJRReportList = new JRArrayList();
						List<Long> graphIdList = cvGraphIdMap.get(cvId);
						ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
						ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
						ExportContent.getInputDataMap(resourceBundle, dataObject, inputDataMap,inputValues);
						// An empty result throws here; the catch below prints it, no file is
						// streamed, and the finally block removes the temp directory.
						if(reportRowsList.size() < 1)	{
							throw new IllegalArgumentException();
						}
						// For spreadsheets the full query context and total row count go into
						// inputDataMap for the spreadsheet export, and the batch loop below is
						// skipped for these types.
						if(reportType.equals("xls") || reportType.equals("xlsx")) {
							inputDataMap.put("repRowCount",repRowCount);
							inputDataMap.put("dataObject", dataObject);
							inputDataMap.put("report", report);
							inputDataMap.put("inputValues", inputValues);
							inputDataMap.put("filterCriteria", filterCriteria);
							inputDataMap.put("addionalSQLPropsMap", addionalSQLPropsMap);
						}
						filePath = ExportContent.splitAndExport(reportRowsList,columnList,graphIdList,storagePath,cvId,resourceBundle,inputDataMap,reportType,reportFileName,50000,false,isSingleExport,export,isOneTimeExport,tempJRReportList);
						if(!export && !reportType.equals("xls") && !reportType.equals("xlsx")) {
							long expFromIndex = 0;
							// Integer division gives the number of extra batches. Example:
							// 2,500,000 rows gives count 2, so batches start at 1,000,000 and
							// 2,000,000; export turns true only on the last one, and the three
							// batches together cover 3,000,000 rows.
							count = (int)(repRowCount / splitCount);
							// With charts, or for html, rows are also written as Jasper print
							// files into the jaspertemp directory, and their names are added to
							// tempJRReportList, the same list splitAndExport receives.
							if((graphIdList != null && graphIdList.size() > 0) || reportType.equals("html")) {
								int jasperSplitCount = reportRowsList.size()/jsprSplitLimit;
								// Ceiling division: 1,000,000 rows gives 2 chunks, and 1,000,001
								// rows gives 3, the last holding one row.
								jasperSplitCount = (reportRowsList.size() % jsprSplitLimit == 0) ? (jasperSplitCount) : (++jasperSplitCount);
								// product.home is used when set, otherwise server.home.
								String productHome = System.getProperty("product.home");
								if(productHome == null) {
									productHome = System.getProperty("server.home");
								}
								String jasperTempDir = productHome + File.separator + "temp" + File.separator + "jaspertemp";	
								FileUtil.makeDirectory(storagePath);
								FileUtil.makeDirectory(jasperTempDir);
								String tmpJRReportFilePrefix = jasperTempDir + File.separator + "ExportReport_" + RandomNumberGenerator.GetRandomInteger() + "_";
								int splitIndex = 0,printCount = 0;;
								while(splitIndex < jasperSplitCount){
									// splitIndex++ is evaluated before the upper bound, so index 0
									// takes rows 0 to 499,999 and index 1 takes rows 500,000 up to
									// min(size, 1,000,000).
									ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsList.subList(splitIndex++ * jsprSplitLimit, Math.min(reportRowsList.size(), splitIndex * jsprSplitLimit)));
									// printCount numbers the files 1, 2, ... after a random
									// prefix, so names from one export do not clash with
									// another's.
									String tempFileName = ExportContent.writeExternalDataToJasperPrintFile(++printCount, tmpJRReportFilePrefix, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
									tempJRReportList.add(tempFileName);
								}
							}
							while(count > 0) {
								count--;
								if(count == 0)
									export =true;
								// The offset is advanced before each fetch and stored on the
								// report, where getReportRows reads it as the batch start.
								expFromIndex += 1000000;
								report.setExpFromIndex(expFromIndex);
								HashMap resultValuesNew = ExportContent.getReportRows(cvId, dataObject, report, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList);
								List<List<Object>> reportRowsListNew= (List<List<Object>>)resultValuesNew.get("reportsList");
								if((graphIdList != null && graphIdList.size() > 0) || reportType.equals("html")) {
									int jasperSplitCount = reportRowsListNew.size() / jsprSplitLimit;
									jasperSplitCount = (reportRowsListNew.size() % jsprSplitLimit == 0) ? (jasperSplitCount) : (++jasperSplitCount);
									String productHome = System.getProperty("product.home");
									if(productHome == null) {
										productHome = System.getProperty("server.home");
									}
									String jasperTempDir = productHome + File.separator + "temp" + File.separator + "jaspertemp";	
									FileUtil.makeDirectory(storagePath);
									FileUtil.makeDirectory(jasperTempDir);
									String tmpJRReportFilePrefix = jasperTempDir + File.separator + "ExportReport_" + RandomNumberGenerator.GetRandomInteger() + "_";
									int splitIndex = 0,printCount = 0;;
									while(splitIndex < jasperSplitCount){
										ReportJRDataSource dataSource = new ReportJRDataSource(reportRowsListNew.subList(splitIndex++ * jsprSplitLimit, Math.min(reportRowsListNew.size(), splitIndex * jsprSplitLimit)));
										String tempFileName = ExportContent.writeExternalDataToJasperPrintFile(++printCount, tmpJRReportFilePrefix, dataSource, resourceBundle, columnList, reportType, inputDataMap, graphIdList, cvId);
										tempJRReportList.add(tempFileName);
									}	
								}
								// isSingleExport is false for every batch after the first; export
								// is true only on the final pass, when count has reached 0.
								filePath = ExportContent.splitAndExport(reportRowsListNew,columnList,graphIdList,storagePath,cvId,resourceBundle,inputDataMap,reportType,reportFileName,50000,false,false,export,isOneTimeExport,tempJRReportList);
							}
						}
					} else if(JRDesignUtil.containsSubReports(cvId) && !reportType.equals("csv") && !reportType.equals("xls") && !reportType.equals("xlsx")){
						filePath = ExportContent.exportForSubReport(storagePath, cvId, dataObject, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList,50000,false);
					} else{
						// When a tab is selected, the alert profiles delegated to this user are
						// taken from the session's ERP_AUTH_OBJ and passed to the result-set
						// export as a string in inputValues.
						if(inputValues.containsKey("selectedTab")){
							ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
							ArrayList delegatedCategories = authObject.getDelgatedCategories();
							ArrayList delgatedReports = ReportSchedulerList.getDelegatedCustomReports(delegatedCategories);
							AlertProfileManager alm = AlertProfileManager.getInstance(null);
							ArrayList delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delgatedReports, authObject.getADSRoleId());
							inputValues.put("delegatedAlertProfiles", delegatedAlertProfiles.toString());
						}
						filePath = ExportContent.exportFromResultSet(storagePath, cvId, dataObject, report, searchCriteria, inputValues, filterCriteria,addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs,cvGraphIdMap, filterList,50000,false);
					}
					// A type other than html with no password streams the single file as-is, with
					// an empty content type. html output, or any export with a password, is zipped
					// from the whole storage directory, with the password if one is set, and
					// streamed with content type "zip".
					if(!reportType.equals("html") && exportPassword.equalsIgnoreCase("")) {
						if(filePath!=null) {
							ReportExporter.getInstance().exportReport(filePath,response,reportFileName,reportType,request,contentType);
						}
					} else {
						ZipUtil.addToZip(0L, storagePath,reportFileName,reportType,exportPassword);
						contentType="zip";
						ReportExporter.getInstance().exportReport(storagePath+File.separator+reportFileName+".zip",response,reportFileName,reportType,request,contentType);
					}
				}
			}	catch(Exception e){
				e.printStackTrace();
			}	finally {
				// Only non-printable exports create files under directoryName, so only they remove
				// it here.
				if(!isPrintableView) {
					FileUtil.deleteDirectory(tempDir,directoryName);
				}
			}
		}	catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Exports the Organization Traffic Summary: spreadsheet types are written by XlsExporter, and
	 * every other type goes through a saved JasperPrint and the scheduler exporter, or is rendered
	 * directly as printable HTML. Each path deletes its storage directory after streaming, and
	 * errors are printed, not thrown.
	 */
	private static void exportOrgSummaryTraf(HttpServletRequest request, HttpServletResponse response, ResourceBundle resourceBundle, Map<String, Object> inputDataMap, Map<String, String> inputValues, Boolean isForPrintableView)	{
		try {
			HttpSession session = request.getSession();
			Long loginId=(Long) session.getAttribute("AAA_LOGIN_ID");
			String reportType=(request.getParameter("reportType")).toLowerCase();
			String filePath = null;
			// A reportType that is literally the text "null" is treated as an empty type.
			if("null".equals(reportType)) {
				reportType="";
			}
			// Rebuilt from the localized title in inputDataMap, so it matches the name
			// exportReport already set as the request attribute.
			String reportFileName = inputDataMap.get("report_title").toString().replace(" ", "_");
			// The content type starts out as the report type and changes to "zip" only when the
			// output is zipped.
			String contentType = reportType;
			String exportPassword = CommonUtil.getExportPassword(loginId);
			if(exportPassword!=null) {
				exportPassword=exportPassword;
			} else {
				exportPassword="";
			}
			String storagePath=System.getProperty("server.dir")+File.separator+"temp"+File.separator+reportFileName+System.currentTimeMillis();
			FileUtil.makeDirectory(storagePath);
			if (!(reportType.equals("xls") || reportType.equals("xlsx"))) {				
				String jasperTempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "jaspertemp";
				FileUtil.makeDirectory(jasperTempDir);
				// The print file name carries a random number.
				String tempJRReportFileName = jasperTempDir + File.separator + "ExportReport_" + RandomNumberGenerator.GetRandomInteger() + ".jrprint";		
				inputDataMap.put("isPrintableView", isForPrintableView);
				JasperPrint print = ExportContent.orgTrafficPrint(resourceBundle, reportType,inputDataMap, inputValues);
				// Printable output is written straight to the response; the storage directory made
				// above is unused on this path and is removed straight after.
				if(isForPrintableView) {
					exportPrintableView(request, response, print, reportType, reportFileName);	
					FileUtil.deleteDirectory(storagePath,"");
				} else {
					if (reportType.equals("html")){
						// html output gets the same 869 page height that exportPrintableView sets.
						print.setPageHeight(869);
					}
					// The print is saved to the random jrprint path and passed as a one-item list
					// to ReportSchedulerExporter; the file streamed next is read from storagePath
					// as reportFileName plus the type extension.
					JRSaver.saveObject(print, tempJRReportFileName);
					JRArrayList jrReportList = new JRArrayList();
					jrReportList.add(tempJRReportFileName);
					ReportSchedulerExporter.getInstance().export(jrReportList, reportFileName, reportType, storagePath);
					// Same output rule as exportReports: a plain file when the type is not html
					// and there is no password, a zip otherwise.
					if(!reportType.equals("html") && exportPassword.equalsIgnoreCase("")){
						ReportExporter.getInstance().exportReport(storagePath+File.separator+reportFileName+"."+reportType,response,reportFileName,reportType,request,contentType);		
					} else {
						ZipUtil.addToZip(0L, storagePath,reportFileName,reportType,exportPassword);
						contentType="zip";
						ReportExporter.getInstance().exportReport(storagePath+File.separator+reportFileName+".zip",response,reportFileName,reportType,request,contentType);
					}
					FileUtil.deleteDirectory(storagePath,"");
				}
			} else {
				ExportContent.setOrgTraffic(resourceBundle, inputDataMap, inputValues);
				// The spreadsheet path never zips, so the export password is not applied to xls or
				// xlsx output here.
				XlsExporter xlsExporter = new XlsExporter(8,resourceBundle);
				String path = storagePath+File.separator +reportFileName+"."+reportType;
				try {
					// The title block is written first, and the row count it returns is where the
					// traffic rows start.
					int rowcount = xlsExporter.exportReportTitle(inputDataMap,path);
					xlsExporter.orgTrafficExport(inputDataMap,rowcount);
				} finally {
					// The workbook is closed even if writing fails, and always before the file is
					// streamed.
					xlsExporter.closeWorkbook();
				}
				ReportExporter.getInstance().exportReport(storagePath+File.separator+reportFileName+"."+reportType,response,reportFileName,reportType,request,contentType);
				FileUtil.deleteDirectory(storagePath,"");
			}
			// Set after the export, with the same value exportReport already stored.
			request.setAttribute("reportFileName", reportFileName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the passed JasperPrint in place to a page height of 869, then has ReportExporter
	 * write it to the response as HTML, using the request's session.
	 */
	public static void exportPrintableView(HttpServletRequest request, HttpServletResponse response,JasperPrint print,String reportType,String reportFileName) throws Exception {
		print.setPageHeight(869);
		ReportExporter.getInstance().exportAsHtml(print, reportFileName, response, request.getSession());
	}
}
