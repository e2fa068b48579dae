/*
 * Reports and enforces how many O365 users or mailboxes, tenants and technicians the current
 * license lets the product manage. getTableName decides whether counts and updates run against
 * O365Users or O365Mailboxes, and tableColumns maps that choice to the matching display-name, UPN,
 * report and delete columns, so every query here is built through the same lookup.
 * getAccountsDetails and getAccountUsers read license data and per-account counts for display.
 * updateUsersStatus checks purchased counts before it calls updateManagedUsers to change MANAGED
 * flags, copying changes onto mailboxes when users are the source. manageTechnicians and
 * manageTenants trim or extend active technicians and licensed tenants to the purchased counts,
 * and the schedule methods hand their work to LicenseUtil.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.erp.server.util.LicenseUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the only state shared between calls is the tableColumns map, which is
 * parsed once when the class loads.
 */
public class ManageLicenseHandler {

	/**
	 * Logger.getLogger returns the same logger for the same name, so this output joins whatever
	 * else logs under O365Logger.
	 */
	private static Logger out = Logger.getLogger("O365Logger");

	// Column names used for the mailbox table and the users table
	public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"REPORT_NAME\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" }," +
			"\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\" } }";

	/**
	 * Filled from columnDetails by the static block; it stays null if parsing fails, and each
	 * method that reads it then fails on its first lookup.
	 */
	static JSONObject tableColumns = null;
	static {
		try {
			// The two keys are MAILBOX and USERS, each mapping the logical names USER_NAME, UPN,
			// REPORT_NAME and DELETE to that table's own columns; only USERS has a
			// RECIPIENT_TYPE_DETAILS entry.
			tableColumns = new JSONObject(columnDetails);
		}catch(Exception e) {
			out.log(Level.SEVERE, "Exception -" + e);
		}
	}

	/**
	 * Builds the license page model: LICENSE_STATUS, a normalised LICENSE_DETAILS, and
	 * ACCOUNT_DETAILS with total and managed counts for up to 25 accounts chosen by
	 * LICENSE_STATUS. Component entries arrive as JSON strings and are parsed into objects under
	 * uniform keys (Users, TECHNICIANS, TENANTS). Any exception is printed and the model built so
	 * far is returned, so a failure after the license part can leave LICENSE_DETAILS in place
	 * without ACCOUNT_DETAILS.
	 */
	public static JSONObject getAccountsDetails() {
		JSONObject dataModel = new JSONObject();
		try {
			JSONObject licenseDetails = null;
			licenseDetails = LicenseManager.getLicenseDetails();
			
			// getJSONObject throws when COMPONENT_DETAILS is absent, which lands in the catch and
			// returns an empty model.
			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			
			// A mailbox-based license is expressed as a user count so the page reads one key:
			// NumberOfMailboxes 500 becomes NumberOfUsers 500, and "unlimited" in any letter case
			// becomes "Unlimited".
			if(componentDetails.has("Mailboxes")){
				JSONObject licenseObject = new JSONObject(componentDetails.getString("Mailboxes"));
				
				if(licenseObject.getString("NumberOfMailboxes").equalsIgnoreCase("unlimited")){
					licenseObject.put("NumberOfUsers", "Unlimited");
				}else {
					licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes"));
				}
				componentDetails.put("Users", licenseObject);
			}else if(componentDetails.has("Users")){
				// Only the spelling of unlimited is normalised here; a numeric NumberOfUsers is
				// kept as given.
				JSONObject licenseObject = new JSONObject(componentDetails.getString("Users"));
				
				if(licenseObject.getString("NumberOfUsers").equalsIgnoreCase("unlimited")){
					licenseObject.put("NumberOfUsers", "Unlimited");
				}
				componentDetails.put("Users", licenseObject);
			}
			
			// TECHNICIANS comes, in order of preference, from a Technicians component, from
			// HelpDeskUsers with its NumberOfUsers copied to NumberOfTechnicians, or from the
			// purchased count in LicenseHandler.
			if(componentDetails.has("Technicians")){
				componentDetails.put("TECHNICIANS", new JSONObject(componentDetails.getString("Technicians")));
			}else if(componentDetails.has("HelpDeskUsers")){
				JSONObject technicians = new JSONObject(componentDetails.getString("HelpDeskUsers"));
				technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers"));
				componentDetails.put("TECHNICIANS", technicians);
			}else{
				componentDetails.put("TECHNICIANS", new JSONObject().put("NumberOfTechnicians", LicenseHandler.purchasedTechniciansCount()));
			}

			// A domain- or tenant-based license overwrites the Users entry built above with an
			// unlimited user count, since the limit then lies on tenants; NumberOfDomains is
			// copied to NumberOfTenants so both shapes read alike.
			if(componentDetails.has("Domains")){
				JSONObject tenants = new JSONObject(componentDetails.getString("Domains"));
				tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains"));
				componentDetails.put("TENANTS", tenants);
				componentDetails.put("Users", new JSONObject().put("NumberOfUsers", "Unlimited"));
				
			}else if(componentDetails.has("Tenants")){
				componentDetails.put("TENANTS", new JSONObject(componentDetails.getString("Tenants")));
				componentDetails.put("Users", new JSONObject().put("NumberOfUsers", "Unlimited"));
			}
			
			if(componentDetails.has("OWA")){
				componentDetails.put("OWA", new JSONObject(componentDetails.getString("OWA")));
			}
			
			licenseDetails.put("COMPONENT_DETAILS", componentDetails);
			
			// IS_TRIAL is set only for code T and otherwise left absent, whereas IS_REGISTERED is
			// always written as true or false.
			if(LicenseManager.getLicenseCode().equals("T")) {
				licenseDetails.put("IS_TRIAL", true);
			} 
			
			if(LicenseManager.getLicenseCode().equals("R")) {
				licenseDetails.put("IS_REGISTERED", true);
			}else{
				licenseDetails.put("IS_REGISTERED", false);
			}
			
			// An expiry of "never" in any letter case is shown as "Forever"; other dates pass
			// through unchanged.
			if(licenseDetails.has("EXPIRY_DATE") && licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase("never")) {
				licenseDetails.put("EXPIRY_DATE", "Forever");
			}
			
			String productName = LicenseHandler.licenseName;
			// Removes that word and its trailing space wherever it occurs, giving
			// MODIFIED_PRODUCT_NAME.
			if(productName.contains("AdventNet ")) {
				productName = productName.replace("AdventNet ", "");
			}
			licenseDetails.put("MODIFIED_PRODUCT_NAME", productName);

			dataModel.put("LICENSE_STATUS", LicenseHandler.getLicenseMessage());
			dataModel.put("LICENSE_DETAILS", licenseDetails); 
			
			// With these fixed values no name filter is applied and the query takes a range of 25
			// accounts ordered by ascending O365_ACCOUNT_ID.
			JSONArray accountsDetails = null;
			String searchPattern = null;
			int fromIndex = 0;
			int rangeValue = 25;
			
			SelectQuery sq =  new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			String[] columnList = new String[] {"O365_ACCOUNT_ID","O365_ACCOUNT"};
			
			sq.addSelectColumns(DBUtil.getSelectColumnList("O365AccountConfiguration", columnList));
			// Uses the same LICENSE_STATUS criterion as getManagedTenants, so the listed accounts
			// are the ones counted as tenants in use.
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);
			sq.setCriteria(criteria);
			
			if (searchPattern != null) {
				Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), searchPattern, 12,false);
				sq.setCriteria(c);
			}
    
			Range range = new Range(fromIndex + 1, rangeValue);
			sq.setRange(range);
			SortColumn sortCol = new SortColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), true);
			sq.addSortColumn(sortCol);
			
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			
			// When no account is selected, ACCOUNT_DETAILS is omitted and the purchased and
			// remaining counts are never added to LICENSE_DETAILS.
			if (!dataObject.isEmpty()) {
				// The table is chosen once per call so every account is counted against the same
				// table and column names.
				String tableName = getTableName();
				JSONObject columnObject = null; 
				if(tableName.equalsIgnoreCase("O365Users")) {
					columnObject = tableColumns.getJSONObject("USERS");
				} else {
					columnObject = tableColumns.getJSONObject("MAILBOX");
				}
				
				accountsDetails = new JSONArray();
				Long totalmanagedUserCount = 0L;
				
				Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
				while (itr.hasNext()) {
					JSONObject accountMap = new JSONObject();
					Row r = itr.next();
					
					Criteria c = new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")),true,1);
					c = c.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"), r.get("O365_ACCOUNT_ID"), 0));
					
					// The report row is found by the report name of the chosen table, and counts
					// are limited to the report generation id that ReportsActionHandler returns
					// for that report, the current user and this account.
					Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("REPORT_NAME"), 0);
					DataObject dObj = CommonUtil.getPersistence().get("O365Reports", crit);
					Long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
					Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(),(Long)r.get("O365_ACCOUNT_ID"), false,null,true);

					c = c.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));

					// The OBJECT_ID join ties each table row to the report result rows, so only
					// objects present in that report generation are counted.
					Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" },
									new String[] { "OBJECT_ID" }, 2);
					
					// The managed count adds one more criterion to the same base, so it counts a
					// subset of the rows behind totalUserCount.
					Long totalUserCount = getCount(tableName, join, c);
					c = c.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
					Long managedUserCount = getCount(tableName, join, c);
					
					// A -1 count is mapped to 0 before summing, so it cannot lower
					// totalmanagedUserCount.
					managedUserCount = managedUserCount == -1 ? 0L : managedUserCount;
					accountMap.put("O365_ACCOUNT_ID",r.get("O365_ACCOUNT_ID"));
					accountMap.put("O365_ACCOUNT",r.get("O365_ACCOUNT"));
					accountMap.put("TOTAL_USER_COUNT",totalUserCount);
					accountMap.put("MANAGED_USER_COUNT",managedUserCount);
					accountsDetails.put(accountMap);
					totalmanagedUserCount += managedUserCount;
				}
				
				Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
				Long purchasedTenants = LicenseHandler.getTenantLicenseCount();
				
				// An unlimited user license (-1) counts as 0 here, but this remainder is shown
				// only when the count is not -1. Example: 100 purchased with 30 and 45 managed in
				// two accounts leaves 25.
				Long remainingUserCount = ((purchasedUserCount == -1 ? 	0 : purchasedUserCount) - totalmanagedUserCount);
				
				// A positive tenant count means a tenant-based license: tenants are limited and
				// users shown as Unlimited. Remaining tenants is purchased minus licensed
				// accounts, e.g. 5 - 3 = 2.
				if (purchasedTenants > 0) {
					Long usedTenant = (long) ManageLicenseHandler.getManagedTenants().size();

					licenseDetails.put("PURCHASED_TENANT_COUNT",purchasedTenants);
					licenseDetails.put("REMAINING_TENANT_COUNT",purchasedTenants - usedTenant);
					licenseDetails.put("PURCHASED_USER_COUNT", "Unlimited");
					licenseDetails.put("REMAINING_USER_COUNT", "Unlimited");
				} else {
					if (purchasedUserCount == -1) {
						licenseDetails.put("PURCHASED_USER_COUNT", "Unlimited");
						licenseDetails.put("REMAINING_USER_COUNT", "Unlimited");
					}else{
						licenseDetails.put("PURCHASED_USER_COUNT", purchasedUserCount);
						licenseDetails.put("REMAINING_USER_COUNT", remainingUserCount);
					}
				}
				
				licenseDetails.put("MANAGED_USER_COUNT", totalmanagedUserCount);
				dataModel.put("ACCOUNT_DETAILS",accountsDetails);
				dataModel.put("LICENSE_DETAILS", licenseDetails);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}
	
	/**
	 * Returns O365Users only when the license allows all services or lists AzureActiveDirectory
	 * under REPORTS, the environment reports HAS_MSOL_MODULE, and O365Users already holds at least
	 * one row; otherwise, and on any exception, it returns O365Mailboxes. Most methods here call
	 * it on each use, so the choice can change once O365Users fills.
	 */
	public static String getTableName() {
		String tableName = "O365Mailboxes";
		try {
			if(LicenseHandler.allowAllServices || (LicenseHandler.moduleVsService.containsKey("REPORTS") && LicenseHandler.moduleVsService.get("REPORTS").contains("AzureActiveDirectory"))) {
				JSONObject envDetails = Office365Handler.getEnvironmentDetails();
				if(envDetails.optBoolean("HAS_MSOL_MODULE") && DBUtil.getCount("O365Users", null) > 0L) {
					tableName = "O365Users";
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return tableName;
	}
	
	/**
	 * Uses whichever table getTableName currently selects.
	 */
	public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails) {
		return getAccountUsers(accountId, reqDetails, getTableName());
	}
	
	/**
	 * Returns one page of the account's users or mailboxes with navigation counts, the report's
	 * column parameters and the managed count. NAVIGATION_DETAILS supplies paging, sort, search
	 * and managed filters; its cached TOTAL_COUNT and SELECTED_COUNT are reused only when nothing
	 * narrows the result. Returns null when a failure happens before dataModel is created, and the
	 * connection and DataSet are always closed in finally.
	 */
	public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails, String tableName) {

		JSONObject dataModel = null;
		JSONArray users = null;
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject columnObject = null;
		
		try {
			JSONObject navigation = reqDetails.has("NAVIGATION_DETAILS")? reqDetails.getJSONObject("NAVIGATION_DETAILS") : null;
			
	    	if(tableName.equalsIgnoreCase("O365Users")) {
				columnObject = tableColumns.getJSONObject("USERS");
			} else {
				columnObject = tableColumns.getJSONObject("MAILBOX");
			}
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,1));

			// Defaults used without NAVIGATION_DETAILS: the first page of 25 rows sorted ascending
			// by the table's UPN column.
			int recPerPage = 25;
			int pageNav = 1;
			int startCount = 0;
			int endCount = 0;
			
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("REPORT_NAME"), 0);
			DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
			Row reportRow = dObj.getFirstRow("O365Reports");
			long reportId = Long.parseLong(reportRow.get("REPORT_ID").toString());
			
			// Limits rows to the same report generation as getAccountsDetails uses, through the
			// OBJECT_ID join built below.
			Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(),accountId, false,null,true);

			crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));

			Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" },new String[] { "OBJECT_ID" }, 2);
			String sortColumn = columnObject.getString("UPN");
			Boolean sortType = true;
			int selectedCount;
			int totalUsers;

			if(navigation != null) {
				// Both values arrive as strings and go through Integer.parseInt, so a non-numeric
				// value throws into the catch.
				recPerPage = navigation.has("RECORDS_PER_PAGE")? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")):25;
				pageNav = navigation.has("PAGE_NAVIGATION")? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")):1;

				if(tableName.equalsIgnoreCase("O365Users")) {
    				columnObject = tableColumns.getJSONObject("USERS");
    			} else {
    				columnObject = tableColumns.getJSONObject("MAILBOX");
    			}

    			// SORT_COLUMN is a logical key such as USER_NAME or UPN, mapped to the table's
    			// column through columnObject; SORT_COLUMN and SORT_TYPE must be present, since
    			// getString throws for a missing key, and only "asc" in any case sorts ascending.
    			sortColumn = columnObject.getString(navigation.getString("SORT_COLUMN"));
    			sortType = navigation.getString("SORT_TYPE").equalsIgnoreCase("asc");

				// Each non-empty search field adds another criterion on its mapped column joined
				// with AND, so several fields narrow the result together.
				if(navigation.has("SEARCH_QUERY")) {
					JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
						if(searchQuery.has("USER_NAME") && !searchQuery.getString("USER_NAME").equalsIgnoreCase("")) {
							crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")),searchQuery.getString("USER_NAME"),12,false));
						}
						if(searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase("")) {
							crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),searchQuery.getString("UPN"),12,false));
						}
						if(searchQuery.has("RECIPIENT_TYPE_DETAILS") && !searchQuery.getString("RECIPIENT_TYPE_DETAILS").equalsIgnoreCase("")) {
							crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("RECIPIENT_TYPE_DETAILS")),searchQuery.getString("RECIPIENT_TYPE_DETAILS"),12,false));
						}
				}
				// An empty-string FILTER_BY_MANAGED counts as no filter; any other value is read
				// by getBoolean.
				if(navigation.has("FILTER_BY_MANAGED") && navigation.get("FILTER_BY_MANAGED") != null && !"".equals(navigation.get("FILTER_BY_MANAGED"))) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),navigation.getBoolean("FILTER_BY_MANAGED"),0,false));
				}
				// Cached counts from the client are reused only when no search or filter is applied
				if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
					// The managed count is taken here, before FILTER_CONTAINER is added, so the
					// container filter narrows the page and total but not MANAGED_USERS.
					Criteria countCriteria = crit;
					countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true,0));
					selectedCount = getCount(tableName, join, countCriteria).intValue();
				} else {
					selectedCount = navigation.getInt("SELECTED_COUNT");
				}

				// The container's conditions come from getCriteria; a null result leaves crit
				// unchanged.
				if(reqDetails.optBoolean("FILTER_ENABLED",false)){
					JSONArray filter = reqDetails.optJSONArray("FILTER_CONTAINER");
					Criteria filterCrit = getCriteria(filter);
					crit = filterCrit != null ? crit.and(filterCrit) : crit;
				}
				
				// The total is recounted when any narrowing input is present or no TOTAL_COUNT was
				// sent; otherwise the client's value is parsed and reused.
				if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("TOTAL_COUNT") || reqDetails.optBoolean("FILTER_ENABLED",false)) {
					totalUsers = getCount(tableName, join, crit).intValue();
				} else {
					totalUsers = Integer.parseInt(navigation.getString("TOTAL_COUNT"));
				}
			} else {
				// Without navigation both counts are always computed from the database.
				totalUsers = getCount(tableName, join, crit).intValue();
				Criteria countCriteria = crit;
				countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true,0));
				selectedCount = getCount(tableName, join, countCriteria).intValue();
			}

			// A pageNav of -1 or past the last page moves to the last page. Example: 53 users at
			// 25 per page gives maxPageNav 2 with remainder 3, so page 3; 50 users gives page 2; 0
			// users gives page 0.
			int maxPageNav=(totalUsers/recPerPage);
			if(pageNav==-1 || pageNav>maxPageNav){
				if(totalUsers % recPerPage == 0){
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav +1;
				}
			}
			
			// First row of the page: page 3 at 25 per page gives 3 * 25 + 1 - 25 = 51.
			startCount =  (pageNav * recPerPage) + 1 - recPerPage;
		
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addJoin(join);
			query.setRange(new Range(startCount, recPerPage));

			String[] columnList;
			if(tableName.equalsIgnoreCase("O365Users")) {
				columnList = new String[]{"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","MANAGED", "RECIPIENT_TYPE_DETAILS"};
			} else {
				columnList = new String[]{"OBJECT_ID","MAILBOX_DISPLAY_NAME","MAILBOX_UPN","MANAGED", "RECIPIENT_TYPE_DETAILS"};
			}
			
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), sortType));
			query.setCriteria(crit);

			dataModel = new JSONObject();
			// The page is read through RelationalAPI on its own connection rather than the
			// persistence layer; the finally block releases both the connection and the DataSet.
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			users = new JSONArray();

			// USERS is put only when at least one row comes back; endCount counts the rows on this
			// page.
			if (dataSet.next()) {
				do {
					JSONObject usersDetails = new JSONObject();
					// Values are read by the chosen table's own column names but stored under the
					// O365Users key names, so callers see the same keys for both tables; MANAGED
					// is also copied to CURRENTLY_MANAGED.
					usersDetails.put("OBJECT_ID",dataSet.getValue(columnList[0]));
					usersDetails.put("USER_PRINCIPAL_NAME",dataSet.getValue(columnList[2]));
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
					usersDetails.put("MANAGED", dataSet.getValue("MANAGED"));
					usersDetails.put("CURRENTLY_MANAGED", dataSet.getValue("MANAGED"));
					// A null recipient type is shown as "-".
					usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS")!= null ? dataSet.getValue("RECIPIENT_TYPE_DETAILS") : "-");
					users.put(usersDetails);
					endCount++;
				} while (dataSet.next());
				dataModel.put("USERS", users);
			}

			dataModel.put("COLUMN_DETAILS",ReportsActionHandler.getColumnParams(reportId,null));
			if(navigation == null){
				navigation = new JSONObject();
			}
			// An empty page reports 0 for START_COUNT, END_COUNT and TOTAL_COUNT; otherwise
			// END_COUNT is the last row shown, e.g. start 51 with 3 rows gives 53. The request's
			// navigation object is updated in place, so its other keys come back too.
			navigation.put("START_COUNT", endCount>0 ? startCount : 0);
			navigation.put("END_COUNT", endCount>0 ? startCount + endCount -1 : 0);
			navigation.put("TOTAL_COUNT", endCount>0 ? totalUsers : 0);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("TABLE_NAME", tableName);
			dataModel.put("REPORT_ID", reportId);
			dataModel.put("MANAGED_USERS", selectedCount);
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.safeClose(connection, dataSet);
			}
			return dataModel;
		}

	/**
	 * Combines the filter entries left to right: the first becomes the base criterion, and each
	 * later one joins with AND when FILTER_CONDITION is 0 and with OR otherwise, so grouping
	 * follows array order only. Returns null for an empty array; on an exception it prints it and
	 * returns what was built so far.
	 */
	private static Criteria getCriteria(JSONArray filterContainer) {
		Criteria c = null;
		try
        {
            for (int j = 0; j < filterContainer.length(); j++) {
                JSONObject filter = (JSONObject)filterContainer.getJSONObject(j);
                Column column = Column.getColumn(filter.getString("TABLE_NAME") , filter.getString("COLUMN_NAME"));
                Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;
                int filterType = filter.getInt("QUERY_CONSTANT");
                // For DATETIME columns the value becomes a START_DATE and END_DATE pair converted
                // by getUTCDate; optLong gives 0 for a missing bound.
                if ("DATETIME".equalsIgnoreCase(column.getDataType())) {
                    filterValue = new Date[] {
                            ReportsActionHandler.getUTCDate(filter.optLong("START_DATE")),
                            ReportsActionHandler.getUTCDate(filter.optLong("END_DATE"))
                    };
                }
                else if ((filterValue != null) && ((filterType == 8) || (filterType == 9))) {
                    // Filter types 8 and 9 take a list: "a,b" becomes the array ["a", "b"].
                    String[] values = filterValue.toString().split(",");
                    filterValue =values;
                }
                else if ((filterValue != null) && ((filterType == 2) || (filterType == 3))) {
                    // Filter types 2 and 3 wrap the value in asterisks, e.g. smith becomes
                    // *smith*.
                    filterValue = "*" + filterValue.toString() + "*";
                }
                if (j == 0) {
                    c = new Criteria(column, filterValue, filterType, false);
                } else {
                    // FILTER_CONDITION must equal the Integer 0 to give AND; any other value,
                    // including the string "0", gives OR.
                    if (filter.opt("FILTER_CONDITION").equals(0)) {
                        c = c.and(new Criteria(column, filterValue, filterType, false));
                    } else {
                        c = c.or(new Criteria(column, filterValue, filterType, false));
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return c;
    }
    
	/**
	 * Counts rows of a query on the table's OBJECT_ID with the given join and criteria through
	 * ReportHandler.getQueryResultCount. Returns null when building or running the query throws.
	 */
	private static Long getCount(String tableName, Join join, Criteria crit) {
        Long count = null;
        try {
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);
            count = (long)ReportHandler.getQueryResultCount(countQuery);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return count;
    }
    
	/**
	 * Manages every row of the account that passes the delete-column criterion on the current
	 * table, subject to the license checks in updateUsersStatus.
	 */
	public static void manageAllUsers(Long accountId) throws Exception{
		updateUsersStatus(accountId, true, null);
	}
	
	/**
	 * Unmanaging runs no license check, so it always reaches updateManagedUsers with false.
	 */
	public static void unmanageAllUsers(Long accountId) throws Exception{
		updateUsersStatus(accountId, false,null);
	}
	
	public static void manageAllUsers(Long accountId, JSONObject params) throws Exception{
		updateUsersStatus(accountId, true, params);
	}
	
	public static void unmanageAllUsers(Long accountId, JSONObject params) throws Exception{
		updateUsersStatus(accountId, false, params);
	}
	
	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params) throws Exception {
		updateUsersStatus(accountId, isManageable, params, getTableName());
	}
	
	/**
	 * Sets MANAGED for the matched rows of one account, or of all accounts when accountId is null.
	 * Codes other than R or F, or an unlimited or tenant-covered user license, manage everything;
	 * otherwise all are managed when enough licenses remain, only as many as remain are managed
	 * before a warning with the shortfall is thrown, or an exception is thrown when none remain.
	 */
	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName) throws Exception{
		JSONObject columnObject = null;
		if(tableName.equalsIgnoreCase("O365Users")) {
			columnObject = tableColumns.getJSONObject("USERS");
		} else {
			columnObject = tableColumns.getJSONObject("MAILBOX");
		}
		
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		Criteria mbxCriteria = new Criteria(Column.getColumn(tableName,columnObject.getString("DELETE")),true,1);
		HashSet managedTenants = new HashSet();
		
		Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
		
		if(accountId != null) {
			mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),accountId,0));
			
			// Tenant based license: treat users as unlimited when the tenant is (or can be) licensed
			if(purchasedUserCount == 0) {
				managedTenants = ManageLicenseHandler.getManagedTenants();
				Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
				Long remaining = purchasedTenantCount - managedTenants.size();
				if(managedTenants.contains(accountId) || remaining > 0) {
					purchasedUserCount = -1L;
				} 
			}
		}
		
		if(isManageable) {
			String licenseCode = LicenseManager.getLicenseCode();
			
			// Any code other than R or F, or a user count of -1, skips the count checks entirely.
			if(!(licenseCode.equals("R") || licenseCode.equals("F")) || purchasedUserCount == -1) {
				out.log(Level.SEVERE, "ManageAll Actions Triggered - Non-Registered version or Unlimited users/mailboxes: Managing Account");
				updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
			} else {
				// Both counts go through getManagedUsersCount, which calls getTableName itself
				// instead of using the tableName passed in.
				Long overallManagedUsers = getManagedUsersCount().longValue();
				Long totalManagedUsers = getManagedUsersCount(accountId).longValue();
				Long totalUsers = DBUtil.getCount(tableName, mbxCriteria);
				
				// Example: 100 purchased and 90 managed overall leaves 10; an account with 40
				// rows, 25 managed, has 15 unmanaged, so the partial branch manages 10 rows and
				// reports 5.
				Long remaining = purchasedUserCount - overallManagedUsers;
				Long unmanagedUsers = totalUsers - totalManagedUsers;
				
				// With no licenses left the method ends by throwing, after first trimming managed
				// rows when the count is already over the limit and no tenant is licensed.
				if(remaining <=0 && totalUsers > 0) {
					if(remaining < 0 && managedTenants.size() == 0) {
						// Over the license limit: unmanage the excess users
						String[] columnList = new String[]{"OBJECT_ID",columnObject.getString("UPN"),"MANAGED"};
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
						Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
						selectQuery.setRange(new Range(0,Math.abs(remaining.intValue())));
						selectQuery.setCriteria(c);
						selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
						selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnObject.getString("UPN")),true));
						DerivedTable dtable = new DerivedTable(tableName,selectQuery);
						SelectQuery subQuery =  new SelectQueryImpl(dtable);
						subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
						UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
						DerivedColumn dc = new DerivedColumn(columnObject.getString("UPN"), subQuery);
						updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), dc, 8,false));
						updateQuery.setUpdateColumn("MANAGED", false);
						CommonUtil.getPersistence().update(updateQuery);
						// When users are the source, the account's unmanaged user UPNs are then
						// copied onto O365Mailboxes through updateManagedMailboxes.
						if(tableName.equalsIgnoreCase("O365Users")) {
							ManageLicenseHandler.updateManagedMailboxes(accountId, false);
						}
					}
					out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: No Licene to manage O365 Account");
					// The message text comes from the resource bundle, and the exception reaches
					// the caller.
					throw new Exception (rb.getString("o365.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_more_servers"));
				} else if(unmanagedUsers > remaining && totalUsers != 0) {
					out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: Partially license applied for users/mailbox");
					// Picks the first remaining unmanaged rows of the account by ascending UPN,
					// sets MANAGED on each fetched row and writes them back, then throws so the
					// caller learns that unmanagedUsers - remaining rows stayed unmanaged.
					String[] columnList = new String[]{"OBJECT_ID",columnObject.getString("UPN"),"MANAGED"};
					SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
					query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			 		query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn(tableName,"MANAGED"),false,0)));
			        query.setRange(new Range(0, remaining.intValue()));
			        query.addSortColumn(new SortColumn(Column.getColumn(tableName,columnObject.getString("UPN")),true));
			        DataObject dataObject = CommonUtil.getPersistence().get(query);  
			        dataObject.set(tableName,"MANAGED",true);
			        CommonUtil.getPersistence().update(dataObject);
			        if(tableName.equalsIgnoreCase("O365Users")) {
						ManageLicenseHandler.updateManagedMailboxes(accountId, true);
					}
			        throw new Exception(rb.handleGetObject("o365.admin.license_warning_text_license_count_reached_unable_to_manage", new String[]{String.valueOf(unmanagedUsers-remaining)}));
				} else {
					out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: License available to manage Account");
					// Enough licenses remain for every unmanaged row, so the whole criterion is
					// updated.
					updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
				}
			}
		} else {
			out.log(Level.SEVERE, "UnManageAll Actions Triggered - UnManaging Account");
			updateManagedUsers(accountId, mbxCriteria, false, tableName, false);
		}
	}
	
	/**
	 * Sets MANAGED to flag on the account's rows whose UPN is in userNames, using params'
	 * TABLE_NAME or else getTableName. Managing under an R or F code first checks the selection
	 * against remaining licenses and throws with the excess count; the check happens before any
	 * update, so nothing changes when it throws.
	 */
	public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String tableName = (params.has("TABLE_NAME"))? params.getString("TABLE_NAME") : getTableName();
		JSONObject columnObject = tableName.equalsIgnoreCase("O365Users") ? tableColumns.getJSONObject("USERS") : tableColumns.getJSONObject("MAILBOX");
		String[] list = JSONUtil.getStringArray(userNames);
		Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
		crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), list, 8, false));
		
		String licenseType = LicenseManager.getLicenseCode();
		if(flag && (licenseType.equals("R") || licenseType.equals("F"))) {
			Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
			// Same tenant rule as the account-wide overload: a licensed account, or any account
			// while tenant licenses remain, counts as unlimited.
			if(purchasedUserCount == 0) {
				HashSet managedTenants = ManageLicenseHandler.getManagedTenants();
				Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
				Long remaining = purchasedTenantCount - managedTenants.size();
				if(managedTenants.contains(accountId) || remaining > 0) {
					purchasedUserCount = -1L;
				} 
			}
			
			Long overallManagedUsers = getManagedUsersCount().longValue();
			Long remaining = purchasedUserCount - overallManagedUsers;
			Long totalManagedUsers = getManagedUsersCount(accountId).longValue();
			Criteria localCrit = crit.and(new Criteria(Column.getColumn(tableName,"MANAGED"),true, 1)); 
			Long selectedLength = DBUtil.getCount(tableName, localCrit); 
			// alertcount starts as selectedLength minus the account's managed rows plus remaining;
			// when remaining is negative or below selectedLength it becomes |selectedLength -
			// remaining|. Example: remaining 3 and selectedLength 5 gives 2, and the call throws.
			Long alertcount = selectedLength - (totalManagedUsers + remaining);
			
			if(purchasedUserCount != -1 && (remaining < 0 || selectedLength  > remaining)) {
				alertcount = Math.abs(selectedLength - remaining);
			}
			
			if(purchasedUserCount != -1 && alertcount > 0) {
				throw new Exception(rb.handleGetObject("o365.admin.license_warning_text_license_count_reached", new String[]{String.valueOf(alertcount)}));
			}
		}
		
		// Mailboxes with the same UPNs are updated here directly, because updateManagedUsers is
		// called with isSelected true and so skips its own mailbox step.
		if(tableName.equalsIgnoreCase("O365Users")) {
			Criteria mailCrit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
			mailCrit = mailCrit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8, false));
			UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
			updateQuery.setUpdateColumn("MANAGED", flag);
			updateQuery.setCriteria(mailCrit);
			CommonUtil.getPersistence().update(updateQuery);
		} 
		updateManagedUsers(accountId, crit, flag, tableName, true);
	}
	
	/**
	 * Writes MANAGED = flag on every row matched by c in tableName. For O365Users outside a
	 * selection, mailboxes follow: unmanaging recurses through updateUsersStatus on O365Mailboxes,
	 * which stops there because the table is no longer O365Users, and managing copies state
	 * through updateManagedMailboxes.
	 */
	public static void updateManagedUsers(Long accountId, Criteria c, boolean flag, String tableName,boolean isSelected)throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
    	updateQuery.setUpdateColumn("MANAGED",flag);
    	updateQuery.setCriteria(c);
    	CommonUtil.getPersistence().update(updateQuery);
    	
  		if (tableName.equalsIgnoreCase("O365Users") && !isSelected) {
			if (flag == false) {
				ManageLicenseHandler.updateUsersStatus(accountId, flag, null, "O365Mailboxes");
			} else {
				ManageLicenseHandler.updateManagedMailboxes(accountId, flag);
			}
		} 
	}
	
	/**
	 * Sets MANAGED = isManaged on every O365Mailboxes row whose MAILBOX_UPN appears among
	 * O365Users UPNs that already have that value, for one account or for all when accountId is
	 * null. Mailboxes whose user has the other value are left alone, and update failures are
	 * printed rather than thrown.
	 */
	public static void updateManagedMailboxes(Long accountId,Boolean isManaged) throws Exception{
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
		Criteria c = new Criteria(Column.getColumn("O365Users", "MANAGED"), isManaged, 0);
		if(accountId != null) {
			c = c.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, 0));
		}
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
		UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
		DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
		try {
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), dc, 8));
			updateQuery.setUpdateColumn("MANAGED",isManaged);
			CommonUtil.getPersistence().update(updateQuery);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws for a purchased, limited user license when the sum passes the limit: 100 licensed
	 * with 90 existing and 15 new gives 105 and throws. An unlimited count (-1) or an unpurchased
	 * license does not throw here.
	 */
	public static void isLicenseExceeded(Long existingCount, Long newCount) throws Exception {
		
		if(LicenseHandler.isLicensePurchased()) {
			Long licensedCount = LicenseHandler.getUserLicenseCount();
			if (licensedCount != -1 && (existingCount + newCount) > licensedCount) {
				throw new Exception("License Count Exceeded");
			}
		}
	}
	
	public static Long getManagedUsersCount() {
		return getManagedUsersCount(null);
	}
	
	public static Long getManagedUsersCount(Long accountId) {
		return getManagedUsersCount(accountId, 0);
	}

	/**
	 * Counts managed rows of the current getTableName table that pass the delete-column criterion,
	 * narrowed by O365_ACCOUNT_ID with the given condition when accountId is set; the shorter
	 * overloads pass condition 0 or no account. A failure before the first criterion leaves c
	 * null, which getTableName also passes to DBUtil.getCount.
	 */
	public static Long getManagedUsersCount(Long accountId, int condition) {

		Criteria c = null;
		String tableName = getTableName();

		try {
			JSONObject columnObject = null;
			if (tableName.equalsIgnoreCase("O365Users")) {
				columnObject = tableColumns.getJSONObject("USERS");
			} else {
				columnObject = tableColumns.getJSONObject("MAILBOX");
			}

			c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
			c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,1));

			if (accountId != null) {
				c = c.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, condition));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return DBUtil.getCount(tableName, c);
	}

	/**
	 * Same counting as getManagedUsersCount with MANAGED false, across all accounts.
	 */
	public static Long getUnmanagedUsersCount() {

		Criteria c = null;
		String tableName = getTableName();
		
		try {
			JSONObject columnObject = null; 
			if(tableName.equalsIgnoreCase("O365Users")) {
				columnObject = tableColumns.getJSONObject("USERS");
			} else {
				columnObject = tableColumns.getJSONObject("MAILBOX");
			}

			c = new Criteria(Column.getColumn(tableName, "MANAGED"), false,0);
			c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, 1));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return DBUtil.getCount(tableName, c);
	}

	/**
	 * Collects the O365_ACCOUNT_ID of every account chosen by the LICENSE_STATUS criterion into a
	 * set; its size is the number of tenant licenses in use, and contains tests whether an account
	 * holds one. On an exception the ids read so far are returned.
	 */
	public static HashSet getManagedTenants() {
		HashSet tenants = new HashSet();
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration","LICENSE_STATUS"),true,0);
			query.setCriteria(criteria);
			
			relationalAPI = RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				// The id is read by position, as the only selected column.
				tenants.add(dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.safeClose(connection,dataSet);
		}

		return tenants;
	}
	

	/**
	 * When more technicians are used than purchased, sets STATUS to DISABLED on that many ACTIVE
	 * AAAUSERSTATUS rows, filtered against the default admin id and taken lowest USER_ID first.
	 * Example: 7 used and 5 purchased disables 2. Errors are printed and never thrown.
	 */
	public static void manageTechnicians() {
		try {
			int usedLicense = TechnicianUserHandler.totalUsedLicense().intValue();
			int purchased = LicenseHandler.purchasedTechniciansCount().intValue();

			// Disable the excess active technicians, keeping the default admin
			if (purchased < usedLicense) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("AAAUSERSTATUS"));
				Criteria criteria = new Criteria(Column.getColumn("AAAUSERSTATUS", "USER_ID"),RoleHandler.getDefaultAdminUserId(),1);
				criteria = criteria.and(new Criteria(Column.getColumn("AAAUSERSTATUS","STATUS"), "ACTIVE",0));
				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn("AAAUSERSTATUS", "*"));
				query.setRange(new Range(0,(usedLicense-purchased)));
				query.addSortColumn(new SortColumn(Column.getColumn("AAAUSERSTATUS","USER_ID"), true));
				
				DataObject dataObject = CommonUtil.getPersistence().get(query);  
			    dataObject.set("AAAUSERSTATUS","STATUS","DISABLED");
			    CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings the licensed accounts in line with tenantCount, read from LicenseHandler when null.
	 * With too many licensed, those with the highest O365_ACCOUNT_ID lose LICENSE_STATUS; with too
	 * few, unlicensed accounts are licensed in the order returned until the gap closes; -1 sets
	 * every fetched account licensed. Example: 5 licensed and 3 allowed clears the 2 highest ids.
	 */
	public static void manageTenants(Long tenantCount) {

		try {
			Criteria criteria = null;

			if (tenantCount == null) {
				tenantCount = LicenseHandler.getTenantLicenseCount();
			}

			if (tenantCount != -1) {
				criteria = new Criteria(Column.getColumn("O365AccountConfiguration",	"LICENSE_STATUS"), true, 0);
				int count = getManagedTenants().size();
				int unmanageTenants = count - tenantCount.intValue();

				if (count > tenantCount) {
					
					SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
					query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
					// A false sort flag orders descending, so the most recently numbered accounts
					// are unlicensed first.
					query.addSortColumn(new SortColumn("O365AccountConfiguration","O365_ACCOUNT_ID", false));
					query.setCriteria(criteria);
					query.setRange(new Range(0, unmanageTenants));

					DataObject dataObject = CommonUtil.getPersistence().get(query);
					dataObject.set("O365AccountConfiguration", "LICENSE_STATUS",false);
					CommonUtil.getPersistence().update(dataObject);

				} else if (count != tenantCount) {
	
					// License allows more tenants: enable that many of the unlicensed ones
					count = Math.abs(unmanageTenants);
					criteria = new Criteria(Column.getColumn("O365AccountConfiguration","LICENSE_STATUS"),true, 1);
					DataObject dO =	CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
					Iterator<Row> accounts = dO.getRows("O365AccountConfiguration");

					// Stops when the gap is filled or no unlicensed accounts remain, leaving any
					// surplus of licenses unused.
					while (accounts.hasNext() && count > 0) {
						Row row = accounts.next();
						row.set("LICENSE_STATUS", true);
						dO.updateRow(row);
						count--;
					}
	
					CommonUtil.getPersistence().update(dO);					
				}
				
			} else {
				DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
				dataObject.set("O365AccountConfiguration", "LICENSE_STATUS", true);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * One entry per tenant whose O365ManageLicenseConfig row has FILTER_PARAMS with a REPORT_NAME
	 * matching reportName (ignoring case), with its schedule's times. A failure returns the
	 * entries collected so far.
	 */
	public static JSONArray getScheduleDetails(String reportName) {
		JSONArray jsonArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			query.addJoin(new Join("O365AccountConfiguration", "O365ManageLicenseConfig", new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, 1));
			query.addJoin(new Join("O365ManageLicenseConfig", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
			query.addJoin(new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
			query.addJoin(new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
			query.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
			// All columns of all joined tables are selected so SchedulerUtil can read the
			// schedule, periodic and calendar rows from the same DataObject.
			query.addSelectColumn(Column.getColumn((String) null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("O365AccountConfiguration");
			while (rows.hasNext()) {
				Long accId = (Long) ((Row) rows.next()).get("O365_ACCOUNT_ID");
				// The tenant's config row is looked up inside the fetched DataObject rather than
				// by another query.
				Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, 0));
				if (scheduleRow == null || scheduleRow.get("FILTER_PARAMS") == null) {
					continue;
				}
				JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
				// optString with a null default means a config without REPORT_NAME never matches,
				// since equalsIgnoreCase(null) is false.
				if (reportName.equalsIgnoreCase(filterParams.optString("REPORT_NAME", null))) {
					Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
					JSONObject scheduleDetails = new JSONObject();
					scheduleDetails.put("O365_ACCOUNT_ID", accId);
					scheduleDetails.put("FILTER_PARAMS", filterParams);
					scheduleDetails.put("SCHEDULE_ID", scheduleId);
					scheduleDetails.put("IS_SCHEDULED", true);
					// Adds the schedule's timing details to scheduleDetails from the rows already
					// fetched.
					SchedulerUtil.getScheduleTableDetails(scheduleId, dataObject, scheduleDetails);
					jsonArray.put(scheduleDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Saves the tenant's licence-management schedule (task LicenseManagementTask), replacing the
	 * one named by SCHEDULE_ID; scheduleDetails ends with the new SCHEDULE_ID.
	 */
	public static void addSchedule(JSONObject scheduleDetails) throws Exception {
		LicenseUtil.addSchedule(scheduleDetails, "LicenseManagementTask", "O365ManageLicenseConfig", "O365_ACCOUNT_ID");
	}

	/**
	 * Logs the schedule id and account name at INFO before LicenseUtil removes the schedule;
	 * accountName is used only in that log line.
	 */
	public static void deleteSchedule(Long scheduleId, String accountName) throws Exception {
		out.log(Level.INFO, "Deleting licence management schedule " + scheduleId + " of " + accountName);
		LicenseUtil.deleteSchedule(scheduleId);
	}
}
