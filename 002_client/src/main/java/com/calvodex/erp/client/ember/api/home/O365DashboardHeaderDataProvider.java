/*
 * Builds the data for dashboard header widgets that each show a small summary graph. getDataModel
 * loads the widget's stored settings by component id into the incoming JSONObject, then dispatches
 * on WIDGET_TYPE to one of three static builders. Each builder adds REPORT_DATA rows, a COUNT,
 * axis labels and per-bar colors to that same object. Mailbox logon runs one stored report twice
 * with different result filters, permission changes reads audit graph data and folds small
 * activities into an Others row via getSortedValues, and audit status runs two count queries.
 * getLatestReportGenId, getDominCriteria and getManageRecipientCriteria build or resolve query
 * criteria.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard component provider; one instance's isDataAvailable reflects whether its last
 * successful getDataModel call produced a non-empty model.
 */
public class O365DashboardHeaderDataProvider implements ComponentDataProvider{
	
	/**
	 * Set to true by getDataModel and not reset to false anywhere in this class, so once set it
	 * stays true for this instance.
	 */
	private boolean isDataAvailable = false;
	/**
	 * JSON text mapping three keys (MAILBOX, USERS, USERS_MAILBOXES) to the table column and
	 * report names each one uses; the static block parses it into tableColumns.
	 */
	public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"OBJECT_ID\":\"EXT_OBJECT_ID\",\"UPN\":\"MAILBOX_UPN\",\"REPORT_NAME\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"  },"
			+ "\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"REPORT_NAME\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\" },"
			+ "\"USERS_MAILBOXES\":{\"USER_NAME\":\"DISPLAY_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"CUSTOM_ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"}}";

	public static JSONObject tableColumns = null;
	/**
	 * Recipient type values that getManageRecipientCriteria treats as needing the MANAGED flag;
	 * filled once by the static block.
	 */
	public static List<String> managebleRecipients = new ArrayList<>();

	static {
		// The parse runs before the adds in the same try, so if the JSON text fails to parse,
		// tableColumns stays null and managebleRecipients stays empty.
		try {
			tableColumns = new JSONObject(columnDetails);
			managebleRecipients.add("User");
			managebleRecipients.add("UserMail");
			managebleRecipients.add("UserMailbox");
			managebleRecipients.add("DisabledUser");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {
		try {

			// componentId identifies the header widget row; domainName, when present, holds a
			// numeric account id rather than a name, otherwise the default account is used.
			Long headerId = dataModel.getLong("componentId");
			Long accId =  dataModel.has("domainName") ? dataModel.getLong("domainName") : Office365Handler.getDefaultAccountId();
			// Stored as accId because every builder reads the account from this key rather than
			// from domainName.
			dataModel.put("accId", accId);
			
			// Fetches the widget's configuration row and copies every column into dataModel, which
			// is how WIDGET_TYPE and the builders' other inputs reach them; getFirstRow assumes a
			// row exists for this id.
			Criteria headerCriteria = new Criteria(Column.getColumn("DashboardHeaderWidgetDetails", "HEADER_WIDGET_ID"), headerId, QueryConstants.EQUAL);
			DataObject headerDataObj = CommonUtil.getPersistence().get("DashboardHeaderWidgetDetails", headerCriteria);
			Row headerRow = headerDataObj.getFirstRow("DashboardHeaderWidgetDetails");
			List<String> columns = headerRow.getColumns();
			for (String col : columns) {
				dataModel.put(col, headerRow.get(col));
			}
			

			// The bundle is stored in the model as well as kept locally, because the Elasticsearch
			// check below needs it for its error text.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			dataModel.put("resourceBundle", rb);
			
			// A WIDGET_TYPE not among these three cases leaves dataModel with only the copied
			// header columns, accId and the bundle.
			switch (dataModel.optString("WIDGET_TYPE", null)) {
			case "MAILBOX_LOGON":
				dataModel = getMailBoxLogon(dataModel, request);
				break;
			case "PERMISSION_CHANGES":
				dataModel = getPermissionChanges(dataModel, request);
				break;
			case "AUDIT_ENABLE_DISABLE":
				dataModel = getAuditEnableDisable(dataModel, request);
				break;
			}
			
		
			// Runs after the builders so ERROR_MSG is added on top of whatever data they produced;
			// only an exception from the check triggers the message.
			try {
				ESManager.getInstance().isESRunning();
			} catch (Exception ex) {
				dataModel.put("ERROR_MSG", rb.getString("erp.elasticsearch.error.not_running"));
			}

			// accId is always put earlier, so the length check passes whenever execution reaches
			// here; an exception before this point leaves the flag unchanged.
			if(dataModel.length() > 0) {
				isDataAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataModel;
	}
	
	/**
	 * Counts successful and failed mailbox logons for the FROM–TO window stored in dataModel,
	 * using the MAILBOX_LOGIN_ACTIVITY report run twice with different result filters; any
	 * exception is printed and the model is returned without graph keys.
	 */
	public static JSONObject getMailBoxLogon(JSONObject dataModel, HttpServletRequest request) {
		JSONObject reportDetails = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("o365Reports","REPORT_NAME"),"MAILBOX_LOGIN_ACTIVITY", QueryConstants.EQUAL);
			DataObject cols = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("o365Reports",c);
			Row row =  cols.getFirstRow("o365Reports");
			Long reportId = Long.parseLong(row.get("REPORT_ID").toString());
			Long userId =  AuthUtil.getUserCredential().getUserId();
			// The auth object is installed in HDTAuthHandler before it is read back, so report
			// calls below see this user's delegation.
			HDTAuthObject ompAuthObject = HDTAuthObject.getHDTAuthObject(userId);
			HDTAuthHandler.setAuthObject(ompAuthObject);
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			Long accountId = dataModel.getLong("accId");
			HashSet<Long> delegatedAcounts = new HashSet<>();
			// Without a DELEGATED_ACCOUNTS request parameter, -1 is added for default admins or
			// users with this report assigned, and a first report lookup supplies the selected
			// account; otherwise the parameter's JSON array becomes the set directly.
			if(request.getParameter("DELEGATED_ACCOUNTS") == null) {
				if(authObject.isDefaultAdmin || ReportHandler.ifUserSpecifiedReport(reportId, userId, accountId)) {
					delegatedAcounts.add(-1L);
				}
				
	            reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, delegatedAcounts);
	            JSONObject accountDetails = Office365Handler.getAccountDetails(reportDetails.getJSONObject("REPORT_PARAMS").getLong("SELECTED_ACCOUNT"));
	            if(accountId == null) {
	            	accountId = accountDetails.getLong("O365_ACCOUNT_ID");
	            }
			} else {
				delegatedAcounts = CollectionUtil.jsonArrayToHashSet(new JSONArray(request.getParameter("DELEGATED_ACCOUNTS")));
			}

            // Second lookup uses the final accountId and delegation set; only its REPORT_PARAMS
            // part is kept and edited into the getReport request.
            reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, delegatedAcounts).getJSONObject("REPORT_PARAMS");
            JSONObject filterColumn = new JSONObject();
            JSONObject timeFilter = new JSONObject();
            // Picks out the RESULT_STATUS column as the filter target and CREATION_TIME as the
            // time filter; a later match overwrites an earlier one, and if either is missing its
            // empty object makes the COLUMN_ID read below throw.
            for(int i=0; i< reportDetails.getJSONArray("COLUMN_DETAILS").length(); i++) {
            	JSONObject column = reportDetails.getJSONArray("COLUMN_DETAILS").getJSONObject(i);
            	if(column.optString("COLUMN_NAME", null).equalsIgnoreCase("RESULT_STATUS")) {
            		filterColumn = column;
            	} else if(column.optString("COLUMN_NAME", null).equalsIgnoreCase("CREATION_TIME")) {
            		timeFilter = column;
            	}
            }
            
            // Turns the result status column descriptor into a filter entry; this same object is
            // edited and reused for the failure query below.
            JSONArray filterArray = new JSONArray();
            filterColumn.put("HAS_ERROR", false);
            filterColumn.put("FILTER_COLUMN_ID", filterColumn.get("COLUMN_ID"));
            filterColumn.put("SELECTED_OBJECTS", new JSONArray());
            filterColumn.put("FILTER_VALUE","Succeeded");
            filterColumn.put("FILTER_CONDITION", 0);
            filterColumn.put("FILTER_CRITERIA", "12");
            filterArray.put(filterColumn);
            
            reportDetails.put("FILTER_ARRAY", filterArray);
            reportDetails.put("GET_PREV_REPORT", false);
            reportDetails.put("SORT_COLUMN", "");
            reportDetails.put("USER_ID", userId);
            reportDetails.put("PAGE", 1);
            reportDetails.put("IS_REAL_TIME",false);
            reportDetails.put("IS_USER_GENERATED",true);
            reportDetails.put("REPORT_ID",reportId);
            reportDetails.put("IS_DB_FILTER", true);
            // ROW_COUNT limits only the returned page; the counts come from
            // NAVIGATION.TOTAL_COUNT, so more than 25 matches are still counted.
            reportDetails.put("ROW_COUNT", 25);
            reportDetails.put("IS_ASCENDING", true);
            reportDetails.put("INIT_CALL", false);
            
            JSONObject timeFilterJsonObject = new JSONObject();
            timeFilterJsonObject.put("COLUMN_ID", timeFilter.get("COLUMN_ID"));
            timeFilterJsonObject.put("COMPONENT_TYPE", "DB_TIME_PERIOD");
            timeFilterJsonObject.put("COMPONENT_NAME", "DB_TIME_PERIOD");
            timeFilterJsonObject.put("FILTER_CONDITION", 1);
            
            // FROM and TO are parsed as UTC in this pattern and passed as epoch milliseconds in
            // string form; for example "1970-01-01 00:01:00" becomes "60000". A missing key gives
            // a null string to parse, which throws and is caught below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startDate = String.valueOf(sdf.parse(dataModel.optString("FROM", null)).getTime());
            String endDate = String.valueOf(sdf.parse(dataModel.optString("TO", null)).getTime());
            timeFilterJsonObject.put("FILTER_VALUE", new JSONObject().put("START_DATE", startDate).put("END_DATE", endDate) );
            reportDetails.put("DB_FILTER_ARRAY", new JSONArray().put(timeFilterJsonObject));
            reportDetails.put("IS_FILTER", true);
            // The report request expects the account under O365_ACCOUNT_ID, so the selected
            // account from the report parameters is copied there.
            reportDetails.put("O365_ACCOUNT_ID", reportDetails.get("SELECTED_ACCOUNT"));
            reportDetails.put("IS_SEARCH", false);
            reportDetails.put("IS_GRAPH", false);
			
			JSONObject reportData = ReportsActionHandler.getReport(reportDetails);
			Long mailboxLogonSuccess = 0L;
			// TOTAL_COUNT may be absent from NAVIGATION, in which case the count stays 0.
			if(reportData.getJSONObject("NAVIGATION").has("TOTAL_COUNT")) {
				mailboxLogonSuccess = reportData.getJSONObject("NAVIGATION").getLong("TOTAL_COUNT");
			}
			
			// Only FILTER_CRITERIA changes between the two runs; the first result is labeled
			// success and this one failure.
			filterColumn.put("FILTER_CRITERIA", "13");
			filterArray = new JSONArray();
			filterArray.put(filterColumn);
			reportDetails.put("FILTER_ARRAY", filterArray);
			reportData = ReportsActionHandler.getReport(reportDetails);
			Long mailboxLogonFailure = 0L;
			if(reportData.getJSONObject("NAVIGATION").has("TOTAL_COUNT")) {
				mailboxLogonFailure = reportData.getJSONObject("NAVIGATION").getLong("TOTAL_COUNT");
			}
			
			
			JSONObject repData = new JSONObject();
			JSONArray columns = new JSONArray().put("Logon Type").put("Count");
			JSONArray rows = new JSONArray();
			JSONObject rowJsonObject = new JSONObject();
			rowJsonObject.put("Logon Type", "Mailbox Logon Success");
			rowJsonObject.put("Count", mailboxLogonSuccess);
			rows.put(rowJsonObject);
			rowJsonObject = new JSONObject();
			rowJsonObject.put("Logon Type", "Mailbox Logon Failure");
			rowJsonObject.put("Count", mailboxLogonFailure);
			rows.put(rowJsonObject);
			// COUNT is the plain sum, e.g. 40 successes and 5 failures give 45.
			dataModel.put("COUNT", mailboxLogonSuccess + mailboxLogonFailure);
			repData.put("COLUMNS", columns);
			repData.put("ROWS", rows);
			dataModel.put("REPORT_DATA", repData);
			dataModel.put("IS_GRAPH", true);
			JSONArray columnProps = new JSONArray();
			// One color per bar, in the same order as the two rows.
			columnProps.put(new JSONObject().put("COLOR", "#00d7ed"));
			columnProps.put(new JSONObject().put("COLOR", "#13749b"));
			dataModel.put("XLABEL", "Logon Type");
			dataModel.put("YLABEL", "Count");
			dataModel.put("IS_SUMMARY_WIDGET", true);
			dataModel.put("COLUMN_PROPS", columnProps);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}
	
	/**
	 * Builds the Mailbox Permission Changes graph from the report profile of that name with
	 * PROFILE_TYPE 1 for accId; nothing is added to dataModel unless that profile is enabled.
	 */
	public static JSONObject getPermissionChanges(JSONObject dataModel, HttpServletRequest request) {
		JSONObject profileDetails = new JSONObject();
		JSONObject graphObj = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"),"Mailbox Permission Changes", QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"),1, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","O365_ACCOUNT_ID"),dataModel.get("accId"), QueryConstants.EQUAL));
			
			
			DataObject cols = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365ReportProfiles",c);
			Row row =  cols.getFirstRow("O365ReportProfiles");
			Long reportProfileId = Long.parseLong(row.get("REPORT_PROFILE_ID").toString());
			profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
			// profileDetails is later read for O365_ACCOUNT_ID and DELEGATED_DOMAINS, which this
			// call is expected to supply from the profile.
			ProfileHandler.getProfileDetails(profileDetails);
			if(ProfileHandler.isProfileEnabled(profileDetails.getLong("REPORT_PROFILE_ID"))){
				profileDetails.put("USER_ID",  AuthUtil.getUserCredential().getUserId() );
				// Only without virtual tenant support are delegated domains needed; an empty or
				// missing list is filled with the technician's domains for the account, looked up
				// by account name, unless the account id is -1.
				if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
					Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
					if (accountId != -1 && (!profileDetails.has("DELEGATED_DOMAINS") || profileDetails.getJSONArray("DELEGATED_DOMAINS").length() <= 0)) {
						String accountName = Office365Handler.getAccountDetails(accountId).optString("O365_ACCOUNT", null);
						profileDetails.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(AuthUtil.getUserCredential().getUserId(), accountName));
					}
					
				}
				// The audit handler is always given virtual tenant id 1 here, regardless of the
				// branch above.
				profileDetails.put("DELEGATED_vTENANTS", new JSONArray().put(1));
				AuditReportHandler instance = new AuditReportHandler(profileDetails);
			    instance.setGraph(true);
			    graphObj = instance.getData(profileDetails);
			    // The graph data is expected as two arrays: labels first and counts second, each
			    // with index 0 skipped as a header entry.
			    JSONArray data = graphObj.getJSONObject("data").getJSONArray("columns");
			    JSONArray columns = new JSONArray().put("Activity").put("Count");
			    JSONArray rows = new JSONArray();
			    JSONArray columnProps = new JSONArray();
			    columnProps.put(new JSONObject().put("COLOR", "#387b00"));
			    columnProps.put(new JSONObject().put("COLOR", "#87f52c"));
			    columnProps.put(new JSONObject().put("COLOR", "#5bc900"));
			    
			    JSONObject rowData = null;
			    Long count = 0L;
			    JSONObject reportData = new JSONObject();
			    if(data.length() == 2) {
				    JSONArray columnDataJsonArray = data.getJSONArray(0);
				    JSONArray rowDataJsonArray = data.getJSONArray(1);
				    // Pairs label i with count i and totals the counts; e.g. labels [h,A,B,C,D]
				    // and counts [h,5,3,2,1] give four rows and a total of 11.
				    for(int i = 1; i < columnDataJsonArray.length(); i++) {
				    	rowData = new JSONObject();
				    	rowData.put("Activity", columnDataJsonArray.optString(i, null));
				    	rowData.put("Count", rowDataJsonArray.get(i));
				    	count = rowDataJsonArray.getLong(i) + count;
				    	rows.put(rowData);
				    }
				    
				    reportData.put("COLUMNS", columns);
				    // With the example above the sorted rows are A 5, B 3 and Others 3 holding C
				    // and D, so at most three rows come back.
				    JSONObject sortedData = getSortedValues(rows, "Count", "Activity");
				    reportData.put("ROWS", sortedData.get("ROWS"));
			        
			        JSONArray columnProps1 = new JSONArray();
			        // Keeps one color per returned row; getSortedValues returns at most three
			        // rows, which matches the three colors defined above.
			        for(int i = 0; i < sortedData.getJSONArray("ROWS").length(); i++) {
			        	columnProps1.put(columnProps.getJSONObject(i));
			        }
			       
			
			        columnProps = columnProps1;
				    dataModel.put("REPORT_DATA", reportData);
			    } else {
			    	// When the graph data lacks the two expected arrays, three zero-count
			    	// placeholder rows are shown and COUNT stays 0.
			    	reportData.put("COLUMNS", columns);
					rows.put((new JSONObject()).put("Activity", "Add-MailboxPermission").put("Count",0));
					rows.put((new JSONObject()).put("Activity", "Add-RecipientPermission ").put("Count",0));
					rows.put((new JSONObject()).put("Activity", "Others").put("Count",0));
					reportData.put("ROWS", rows);
				    dataModel.put("REPORT_DATA", reportData);
			    }
			    dataModel.put("IS_GRAPH", true);
			    JSONObject countObject = new JSONObject();
			    countObject.put("COUNT", count);
			    // Unlike the other two builders, COUNT here is an object wrapping the number under
			    // its own COUNT key.
			    dataModel.put("COUNT", countObject);
			    dataModel.put("XLABEL", "Audit Changes");
				dataModel.put("YLABEL", "Count");
				dataModel.put("IS_SUMMARY_WIDGET", true);
				dataModel.put("COLUMN_PROPS", columnProps);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return dataModel;
	}
	
	/**
	 * Counts managed mailboxes with auditing enabled and not enabled for accId, limited to the
	 * user's virtual tenants or delegated domains; the connection is closed in finally, and that
	 * close is why the method declares Exception.
	 */
	public static JSONObject getAuditEnableDisable(JSONObject dataModel, HttpServletRequest request) throws Exception {
		Connection connection = null;
		DataSet dataset = null;
		DataSet ds = null;
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
			JSONArray domains = null;
			HashSet<String> delegatedDomains = new HashSet<>();
			Boolean isVTSupported = true;
			Long accId = dataModel.getLong("accId");
			// Domain delegation applies only without virtual tenant support; with it, scoping
			// comes from the user's delegated virtual tenants below.
			if (!VirtualTenantsHandler.isVirtualTenantSupported()) {
				isVTSupported = false;
				domains = TechnicianUserHandler.getDelegatedDomains(userId, accId);
				for (int i = 0; domains != null && i < domains.length(); i++) {
					delegatedDomains.add(domains.optString(i, null));
				}

			}
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
    		connection = relationalAPI.getConnection();
    		JSONArray filterArray = new JSONArray();
    		JSONObject auditEnableFilter = new JSONObject();
    		auditEnableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
    		auditEnableFilter.put("FILTER_VALUE", "true");
    		auditEnableFilter.put("FILTER_CONDITION", 0);
    		auditEnableFilter.put("FILTER_CRITERIA", 0);
    		auditEnableFilter.put("QUERY_CONSTANT", 0);
    		auditEnableFilter.put("HAS_ERROR", false);
    		auditEnableFilter.put("TITLE", (Object)null);
			filterArray.put(auditEnableFilter);
			JSONObject obj = new JSONObject();
    		obj.put("COLUMN_NAME", "AUDIT_ENABLED");
    		obj.put("FILTER_VALUE", "false");
    		obj.put("FILTER_CONDITION", 0);
    		obj.put("FILTER_CRITERIA", 0);
    		obj.put("QUERY_CONSTANT", 0);
    		obj.put("HAS_ERROR", false);
    		obj.put("TITLE", (Object)null);
			filterArray.put(obj);
    		
    		
    		SelectQueryImpl expiredQuery = new SelectQueryImpl(Table.getTable("O365MailboxSecurityDetails"));
    		Long profileId = ReportHandler.getReportId("O365_MAILBOXES");
    		// Fetches the latest successful mailbox report generation id; a null id becomes 0.
    		Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(profileId, accId, true);
    	    Long reportGenId = latestReportGenId.getKey();
    	    reportGenId = (reportGenId == null) ? 0L : reportGenId;
    	    // First query counts mailboxes that are MANAGED and have AUDIT_ENABLED true.
    	    Criteria criteria = new Criteria(Column.getColumn("o365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL).and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.EQUAL)  ;
    	    
    	    HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, profileId);
			Criteria mfaCrit = null;
			// With virtual tenants, scope is added only when the user's set holds neither -1 nor
			// the default tenant; with domains, one UPN match per delegated domain is ORed
			// together. mfaCrit stays null when no scope applies.
			if (isVTSupported) {
				if (!delegatedVTS.contains(-1L)
						&& !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
						mfaCrit = VirtualTenantsHandler.getVTUserCriteria(delegatedVTS,
							Column.getColumn("o365Mailboxes", "MAILBOX_UPN"));
					
					criteria = criteria.and(mfaCrit);
				}
			} else if (delegatedDomains.size() > 0) {
				mfaCrit = getDominCriteria(Column.getColumn("o365Mailboxes", "MAILBOX_UPN"), delegatedDomains);
				criteria = criteria.and(mfaCrit);
			}
    		
			// The left join from security details to mailboxes lets criteria use the mailbox
			// MANAGED flag and UPN.
			expiredQuery.addJoin(new Join("O365MailboxSecurityDetails", "o365Mailboxes", new String[] {"OBJECT_ID" },
					new String[] {"OBJECT_ID" }, Join.LEFT_JOIN));
			Column countcol = Column.getColumn("O365MailboxSecurityDetails", "OBJECT_ID").count();
		     countcol.setColumnAlias("COUNT_COLUMN");
		     expiredQuery.addSelectColumn(countcol);
		     // Cloned after the join and count column are set but before criteria, so the second
		     // query shares its shape and gets its own criteria.
		     SelectQuery auditSelectQuery = (SelectQuery) expiredQuery.clone();
		     expiredQuery.setCriteria(criteria);
		     dataset = relationalAPI.executeQuery(expiredQuery, connection);
    	    
    	    Long auditEnabled = 0L;
    	    // The count query yields one row; the loop keeps the last value read and leaves 0 if
    	    // there is none.
    	    while (dataset.next()) {
    	    	auditEnabled = dataset.getAsLong("COUNT_COLUMN");
    	    }
    	    DBUtil.safeClose(dataset);
    	    
    	    // The disabled count uses the same scope as the enabled count, if any, with
    	    // AUDIT_ENABLED not equal to true replacing the equality.
    	    if (mfaCrit != null) {
    	    	mfaCrit = mfaCrit.and(new Criteria(Column.getColumn("o365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL).and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.NOT_EQUAL)) ;
			} else {
				mfaCrit = new Criteria(Column.getColumn("o365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL).and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, QueryConstants.NOT_EQUAL)  ;
			}
    	    auditSelectQuery.setCriteria(mfaCrit);
    	     
    	     dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
    	     Long auditDisabled = 0L;
        	    while (dataset.next()) {
        	    	auditDisabled = dataset.getAsLong("COUNT_COLUMN");
        	    }
        	    DBUtil.safeClose(dataset);
        	    
        	    JSONObject repData = new JSONObject();
        	    JSONArray columns = new JSONArray().put("Status").put("Count");
    			JSONArray rows = new JSONArray();
    			JSONObject rowJsonObject = new JSONObject();
    			rowJsonObject.put("Status", "Audit Enabled");
    			rowJsonObject.put("Count", auditEnabled);
    			rows.put(rowJsonObject);
    			rowJsonObject = new JSONObject();
    			rowJsonObject.put("Status", "Audit Disabled");
    			rowJsonObject.put("Count", auditDisabled);
    			rows.put(rowJsonObject);
    			// Total shown is enabled plus disabled, e.g. 12 and 3 give 15.
    			dataModel.put("COUNT", auditDisabled + auditEnabled);
    			repData.put("COLUMNS", columns);
    			repData.put("ROWS", rows);
    			dataModel.put("REPORT_DATA", repData);
    			dataModel.put("IS_GRAPH", true);
    			JSONArray columnProps = new JSONArray();
    			columnProps.put(new JSONObject().put("COLOR", "#ae00cc"));
    			columnProps.put(new JSONObject().put("COLOR", "#d86cd8"));
    			dataModel.put("XLABEL", "Status");
    			dataModel.put("YLABEL", "Count");
    			dataModel.put("IS_SUMMARY_WIDGET", true);
    			dataModel.put("COLUMN_PROPS", columnProps);
    			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		
		
		return dataModel;
	}
	
	/**
	 * Sorts the rows in descending order of the numeric value under keyBasedOnSort, keeps the
	 * first two, and folds any remaining rows into one Others row; on an exception it returns an
	 * object without ROWS.
	 */
	public static JSONObject getSortedValues(JSONArray jsonArray, String keyBasedOnSort, String nameKey) {
		JSONObject returnData = new JSONObject();
		try {
			JSONArray sortedJsonArray = new JSONArray();
	        List<JSONObject> list = new ArrayList<JSONObject>();
	        for(int i = 0; i < jsonArray.length(); i++){
	            list.add(jsonArray.getJSONObject(i));
	        }
	        Collections.sort(list, new Comparator<JSONObject>() {
	            public int compare(JSONObject s1, JSONObject s2) {
	                 Long long1 = null;
					 Long long2 = null;
	            	try {
	            		 // Values are read through toString, so both numbers and numeric strings
	            		 // such as "7" compare by value.
	            		 long1 = Long.valueOf(s1.get(keyBasedOnSort).toString());
		                 long2 = Long.valueOf(s2.get(keyBasedOnSort).toString());
	            	} catch (JSONException e) {
	     				e.printStackTrace();
	     			}
	                //Descending order
	                return long2.compareTo(long1);
	            }
	        });

	        // Keep the two largest rows and fold the rest into an "Others" row
	        for(int i = 0; i < list.size() && i < 2; i++){
	            sortedJsonArray.put(list.get(i));
	        }

	        // With two rows or fewer no Others row is added, so the result has as many rows as the
	        // input.
	        if(list.size() > 2) {
	        	Long othersTotal = 0L;
	        	JSONArray othersList = new JSONArray();
	        	JSONObject othersRow;
	        	for(int i = 2; i < list.size(); i++) {
	        		// Others carries the summed count plus a NESTED_DATA list of NAME and COUNT
	        		// entries for each folded row, e.g. C 2 and D 1 give Others 3.
	        		othersTotal += list.get(i).getLong(keyBasedOnSort);
	        		othersRow = new JSONObject();
	        		othersRow.put("NAME", list.get(i).get(nameKey));
	        		othersRow.put("COUNT", list.get(i).get(keyBasedOnSort));
	        		othersList.put(othersRow);
	        		
	        	}
	        	
	        	JSONObject others = new JSONObject();
	        	others.put(nameKey, "Others");
	        	others.put(keyBasedOnSort, othersTotal);
	        	others.put("NESTED_DATA", othersList);
	        	sortedJsonArray.put(others);
	        }

			returnData.put("ROWS", sortedJsonArray);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * Returns the newest matching generation id for the report and account, plus whether that row
	 * has a REPORT_GENERATION_VERSION; every failure or empty result gives (0, true).
	 */
	private static Pair<Long, Boolean> getLatestReportGenId(Long reportId, Long accntId, boolean getPrevReport) {
	        Pair<Long, Boolean> pair = null;
	        Long reportGenId = null;
	        DataObject genDetailsObj = null;
	        try {
	            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
	            Long[] sameClassReports = ReportHandler.getParentAndSiblingReports(reportId);
	            // Matches a successful run of the report or of its parent and sibling reports, or
	            // any run of the report itself, restricted to GENERATION_TYPE 1 or null.
	            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), sameClassReports, QueryConstants.IN);
	            enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
	            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
	            criteria = criteria.and(enhCrit);
	            Criteria typeCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
	            typeCrit = typeCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), (Object)null, QueryConstants.EQUAL));
	            criteria = criteria.and(typeCrit);
	            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
	            genDetailsObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get("O365ReportGenerationDetails", criteria);
	            // Rows are sorted on REPORT_GENERATION_ID with the ascending flag off, so the rows
	            // read below are the highest ids.
	            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[] { sort });
	        }
	        catch (Exception e3) {
	            e3.printStackTrace();
	        }
	        try {
	            // If the query threw, genDetailsObj is still null; the resulting exception is
	            // caught below and yields (0, true).
	            if (!genDetailsObj.isEmpty()) {
	                Row repGenRow = genDetailsObj.getFirstRow("O365ReportGenerationDetails");
	                if (repGenRow != null) {
	                    // With getPrevReport, the first SUCCESS row is used even when a newer
	                    // non-successful run exists; no such row gives id 0 and false.
	                    if (getPrevReport) {
	                        Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
	                        Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", c);
	                        reportGenId = (long)((successRow != null) ? successRow.get("REPORT_GENERATION_ID") : Long.valueOf(0L));
	                        pair = Pair.of(reportGenId, successRow != null && successRow.get("REPORT_GENERATION_VERSION") != null);
	                    }
	                    else {
	                        reportGenId = (long)repGenRow.get("REPORT_GENERATION_ID");
	                        pair = Pair.of(reportGenId, repGenRow.get("REPORT_GENERATION_VERSION") != null);
	                    }
	                }
	            }
	            if (pair == null) {
	                pair = Pair.of(0L, true);
	            }
	        }
	        catch (Exception e4) {
	            pair = Pair.of(0L, true);
	        }
	        return pair;
	    }

	/**
	 * ORs one CONTAINS match per domain on the column; an empty set returns null, so callers check
	 * the size first.
	 */
	private static Criteria getDominCriteria(Column column, HashSet domain) {
		Criteria criteria = null;
		Iterator iterator = domain.iterator();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			Criteria c = new Criteria(column, next.toString(), QueryConstants.CONTAINS);
			if (criteria == null) {
				criteria = c;
			} else {
				criteria = criteria.or(c);
			}

		}

		return criteria;
	}
	
	public static final String UNLIMITED = "Unlimited";
	public static final String LICENSE_NEVER_EXPIRES = "never";

	/**
	 * With a product license, recipients whose type is in managebleRecipients must be MANAGED, and
	 * other types pass regardless; e.g. a User row passes only when MANAGED is true, while a type
	 * outside the list always passes. Otherwise only MANAGED rows pass.
	 */
	public static Criteria getManageRecipientCriteria(String tableName) {
		Criteria managedCriteria = null;
		
		if (!LicenseManager.getInstance().nonProductLicense)
			{
				managedCriteria = new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
						.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
				managedCriteria = managedCriteria
						.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
								managebleRecipients.toArray(), QueryConstants.NOT_IN, false));
			}
			else
			{
				managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
			}
		
		return managedCriteria;
	}
}
