/*
 * Builds the data behind the audit-report screens: a per-account menu of report profiles grouped
 * by service and category, a chart payload, and one page of table rows. getGraph and getAuditData
 * follow the same path. Each checks that the report profile is enabled, resolves PROFILE_ID, loads
 * the profile's details into the same JSON object, builds a query, restricts it to one account,
 * works out a page range, runs the query and formats each row. The caller's JSON objects are
 * changed in place: getAuditData returns its results inside profileDetails, while getGraph returns
 * a generated chart object.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.graphs.GraphGenerator;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditActionHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * For each account, runs one query joining report profiles to their details and merges each
	 * pair of rows into one JSON profile. It then nests the profile as
	 * ACCOUNT_MENU[accountId][O365_SERVICE][CATEGORY]. When getAccounts returns null, an empty
	 * account list and an empty menu are stored.
	 */
	public static void getAuditProfileMenu(org.json.JSONObject auditData) throws Exception {
		JSONArray accounts = Office365Handler.getAccounts();
		if(accounts == null)
			accounts = new JSONArray();
		JSONObject accountMenu = new JSONObject();
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			Join profileJoin = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN);
			SelectQuery query= new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			query.addJoin(profileJoin);
			query.addSelectColumn(Column.getColumn("O365ReportProfiles", "*"));
			query.addSelectColumn(Column.getColumn("O365ProfileDetails", "*"));

			Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), account.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			query.setCriteria(c);
			DataObject reportprofiles = CommonUtil.getPersistence().get(query);
			JSONObject leftMenu = new JSONObject();
			Iterator<Row> it = reportprofiles.getRows("O365ReportProfiles");
			while(it.hasNext()){
				Row r = it.next();
				List<String> columns = r.getColumns();
				JSONObject profile = new JSONObject();
				for(String column : columns){
					profile.put(column, r.get(column));
				}
				// The detail row is looked up by PROFILE_ID within the DataObject already fetched,
				// and r is reassigned to it. Its columns overwrite same-named keys from the
				// profile row, and the service and category used below come from this detail row.
				c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),r.get("PROFILE_ID"), QueryConstants.EQUAL);
				r = reportprofiles.getRow("O365ProfileDetails", c);
				List<String> auditDetails = r.getColumns();
				for(String column : auditDetails){
					profile.put(column, r.get(column));
				}
				
				// Grouping example: two profiles with the same service and category end up as a
				// two-element array under leftMenu[service][category]. A new service or category
				// gets a fresh object or array.
				JSONObject profileService = leftMenu.has((String) r.get("O365_SERVICE")) ? leftMenu.getJSONObject((String) r.get("O365_SERVICE")) : new JSONObject();
				JSONArray profileCategory = profileService.has((String) r.get("CATEGORY")) ? profileService.getJSONArray((String) r.get("CATEGORY")) : new JSONArray();
				profileCategory.put(profile);
				profileService.put((String) r.get("CATEGORY"), profileCategory);
				leftMenu.put((String) r.get("O365_SERVICE"), profileService);
			}
			// The menu is keyed by the account id as a string, taken from optString.
			accountMenu.put(account.optString("O365_ACCOUNT_ID"), leftMenu);
		}
		auditData.put("ACCOUNT_DETAILS",accounts);
		auditData.put("ACCOUNT_MENU",accountMenu);
    }


    /**
     * Returns an empty JSONObject when the profile is disabled. GRAPH_VIEW and SORT_COLUMN are set
     * on profileDetails before the profile details are loaded. Keys such as BASE_TABLE and
     * GRAPH_COLUMNS are read afterwards, so they must be present once loading finishes.
     */
    public static JSONObject getGraph(JSONObject profileDetails) throws Exception {
		JSONObject graphData = new JSONObject();
    	JSONObject bpr = new JSONObject();
		if(ProfileHandler.isProfileEnabled(profileDetails.getLong("REPORT_PROFILE_ID"))) {
			
			// A PROFILE_ID supplied by the caller takes precedence; otherwise it is derived from
			// REPORT_PROFILE_ID.
			Long profileId = profileDetails.has("PROFILE_ID") ? profileDetails.getLong("PROFILE_ID") : ProfileHandler.getProfileId(profileDetails.getLong("REPORT_PROFILE_ID"));
			profileDetails.put("PROFILE_ID", profileId);
			profileDetails.put("GRAPH_VIEW", true);
			profileDetails.put("SORT_COLUMN", -1);
			ProfileHandler.getProfileDetails(profileDetails);
			if(!profileDetails.has("UI_COMPONENTS")){
				ProfileHandler.getUIComponents(profileDetails);
			}

			SelectQuery dataQuery = ProfileQueryConstructor.getGraphQuery(profileDetails);

			Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(profileDetails);
			// Results are limited to one account, falling back to the default account id when
			// O365_ACCOUNT_ID is absent. After the next line filterCriteria is always non-null.
			Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
			filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
			
			if(filterCriteria != null){
				dataQuery.setCriteria(filterCriteria);
			}
			JSONArray graphColumns = profileDetails.getJSONArray("GRAPH_COLUMNS");
			String alc = null;                                                 // axis column
			// The last column other than COUNT_COLUMN becomes the chart's axis column. The display
			// name of COUNT_COLUMN becomes the axis title.
			for(int i=0 ; i<graphColumns.length(); i++){
				JSONObject graphCol = graphColumns.getJSONObject(i);
				if(!graphCol.getString("COLUMN_NAME").equalsIgnoreCase("COUNT_COLUMN")){
					alc = graphCol.getString("COLUMN_NAME");
				}else{	
					bpr.put("axis_title", graphCol.getString("COLUMN_DISPLAY_NAME"));
				}
			}

			// Without NAVIGATION, the first page of 25 records is requested.
			JSONObject navigation = profileDetails.has("NAVIGATION") ?  profileDetails.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
			
			SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(profileDetails);
			if(sortColumn != null){
				dataQuery.addSortColumn(sortColumn);
			}

			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.FINE,  "Graph query for Profile Id:" + profileDetails.get("REPORT_PROFILE_ID") + ":" + relAPI.getSelectSQL(dataQuery));
			
			int totalCount = DBUtil.getQueryResultCount(dataQuery);
			int startCount = 1;
			int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
			// RECORDS_PER_PAGE must be nonzero because it is used as a divisor here.
			int maxPageNav	= totalCount/recPerPage;
			int pageNav	 = 0;
			
			pageNav	 = navigation.getInt("PAGE_NAVIGATION");
			// A page of -1 or a page past the end is moved to the last page. Example: 60 rows at
			// 25 per page gives maxPageNav 2; the remainder of 10 makes the last page 3, and
			// startCount becomes 1 + 75 - 25 = 51. With 50 rows the last page is 2 and the start
			// is 26.
			if(pageNav == -1 || pageNav > maxPageNav){
				if((totalCount % recPerPage) == 0) pageNav = maxPageNav;
				else pageNav = maxPageNav + 1;
			}
			startCount = totalCount != 0 ? 1 + ((pageNav * recPerPage) - recPerPage) : 0;
			// A page of 0 would give 1 - 25 = -24, so negative starts are clamped to 0. A total of
			// 0 also starts at 0.
			startCount = startCount < 0 ? 0 : startCount;
			dataQuery.setRange(new Range(startCount, recPerPage));

			JSONArray dataRow = new JSONArray();
			 
			DataSet ds = null;
			Connection connection = null;
			try {
				connection = relAPI.getConnection();
				ds = relAPI.executeQuery(dataQuery, connection);
				SimpleDateFormat dsdf;
				dsdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				dsdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				SimpleDateFormat sdf;
				// Chooses the logged-in user's date formatter; summary and graph views use
				// getDateFormat.
				if(profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
					sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
				}else{
					sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
				}

				while(ds.next()){
					JSONArray rowObj = new JSONArray();
					for(int i=0 ;i<graphColumns.length(); i++){
						JSONObject colData = new JSONObject();

						JSONObject column = graphColumns.getJSONObject(i);
						// Values are read by COLUMN_ALIAS, falling back to COLUMN_NAME when no
						// alias is given.
						Object value = ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
						colData.put("COLUMN_NAME", column.optString("COLUMN_NAME"));
						colData.put("COLUMN_DISPLAY_NAME", column.optString("COLUMN_DISPLAY_NAME"));
						colData.put("COLUMN_INDEX", i);

						// column type 3 holds date/time values
						if(column.getLong("COLUMN_TYPE") == 3L){
							// The isDateTime flag goes on both the cell and the whole chart
							// payload. The formatted text is kept alongside the raw epoch
							// milliseconds.
							colData.put("isDateTime",true);
							bpr.put("isDateTime",true);
							colData.put("COLUMN_DATA", sdf.format(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")))));
							// The raw value is a timestamp; it is kept as epoch millis.
							colData.put("UNFORMATED_COLUMN_DATA", ((java.util.Date) value).getTime());
						}else{
							// Null or empty values in columns that are not dates are shown as "-".
							if(value==null || value.toString().isEmpty()){
								colData.put("COLUMN_DATA", "-");
							}else{
								colData.put("COLUMN_DATA", ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
							}
						}	
						rowObj.put(colData);
					}
					// Each result row becomes an object whose COLUMNS array holds one cell object
					// per graph column, in GRAPH_COLUMNS order.
					dataRow.put(new JSONObject().put("COLUMNS",rowObj));
				}
			}catch (Exception e) {
				// The failure is printed and rethrown. The finally block still closes the
				// connection and the data set.
				e.printStackTrace();
				throw e;
			}finally{
				DBUtil.safeClose(connection, ds);
			}

			// Rows are converted to Highcharts column data around the axis column. The payload,
			// holding axis_title, isDateTime and repData, is then passed to GraphGenerator.
			JSONArray HCCols = GraphHandler.parseToHighchartsColumnsFormat(dataRow, alc, false);
			bpr.put("repData", HCCols);
			graphData = new GraphGenerator().generate(bpr);
		}
		return graphData;
	}

	/**
	 * Fills profileDetails with one page of table data and its navigation. It always sets ENABLED;
	 * when the profile is disabled, nothing else is written.
	 */
	public static void getAuditData(JSONObject profileDetails) throws Exception {

		if(ProfileHandler.isProfileEnabled(profileDetails.getLong("REPORT_PROFILE_ID"))) {
			profileDetails.put("ENABLED", true);
			Long profileId = profileDetails.has("PROFILE_ID") ? profileDetails.getLong("PROFILE_ID") : ProfileHandler.getProfileId(profileDetails.getLong("REPORT_PROFILE_ID"));
			profileDetails.put("PROFILE_ID", profileId);
			ProfileHandler.getProfileDetails(profileDetails);
			if(!profileDetails.has("UI_COMPONENTS")){
				ProfileHandler.getUIComponents(profileDetails);
			}
			
			// ALL_COLUMNS is cleared before the query is built from the profile.
			profileDetails.put("ALL_COLUMNS", false);
			
			SelectQuery dataQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);

			Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(profileDetails);
			Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
			filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
			if(filterCriteria != null){
				dataQuery.setCriteria(filterCriteria);
			}
			JSONArray columnsName =	profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
			JSONArray selectedColumns =	profileDetails.getJSONArray("SELECTED_COLUMNS");
			JSONObject columnsToIdMap =	profileDetails.getJSONObject("COLUMN_INDEX_MAP");
			JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");

			JSONObject navigation = profileDetails.has("NAVIGATION") ?  profileDetails.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
			
			SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(profileDetails);
			if(sortColumn != null){
				dataQuery.addSortColumn(sortColumn);
			}

			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.FINE,  "Profile Id:" + profileDetails.get("REPORT_PROFILE_ID") + ":" + relAPI.getSelectSQL(dataQuery));
			// Summary views count rows with getUnmodifiedQueryCount; other views use
			// getQueryResultCount.
			int totalCount = profileDetails.optBoolean("SUMMARY_VIEW") ? DBUtil.getUnmodifiedQueryCount(dataQuery) : DBUtil.getQueryResultCount(dataQuery);
			int startCount = 1;
			int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
			int maxPageNav	= totalCount/recPerPage;
			int pageNav	 = 0;
			
			pageNav	 = navigation.getInt("PAGE_NAVIGATION");
			if(pageNav == -1 || pageNav > maxPageNav){
				if((totalCount % recPerPage) == 0) pageNav = maxPageNav;
				else pageNav = maxPageNav + 1;
			}
			startCount = totalCount != 0 ? 1 + ((pageNav * recPerPage) - recPerPage) : 0;
			startCount = startCount < 0 ? 0 : startCount;
			// With 0 rows and a request for page -1, maxPageNav is 0 and the remainder is 0, so
			// pageNav becomes 0. It is reported as page 1 instead.
			pageNav = pageNav == 0 ? 1 : pageNav;
			dataQuery.setRange(new Range(startCount, recPerPage));

			Connection connection = null;
			DataSet ds = null;
			JSONArray dataRow = new JSONArray();
			ArrayList<String> columns = (ArrayList) profileDetails.get("VISIBLE_COLUMNS");
			
			int endCount = 0;
			try {
				connection = relAPI.getConnection();
				ds = relAPI.executeQuery(dataQuery, connection);
				SimpleDateFormat sdf;
				if(profileDetails.optBoolean("SUMMARY_VIEW")){
					sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
				}else{
					sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
				}
				while(ds.next()){
					JSONArray rowObj = new JSONArray();
					// Each row is a plain array with one cell per SELECTED_COLUMNS entry, in that
					// order, read by COLUMN_ALIAS. Null or empty values become "-", and date
					// columns are formatted text.
					for(int i=0 ;i<selectedColumns.length(); i++){
						JSONObject column = selectedColumns.getJSONObject(i);
						Object value = ds.getValue(column.getString("COLUMN_ALIAS"));
						if(value==null || value.toString().isEmpty()){
							rowObj.put("-");
						}else{
							// column type 3 holds date/time values
							if(column.getLong("COLUMN_TYPE") == 3L){
								rowObj.put(sdf.format(value));
							}else if(value != null){
								rowObj.put(value);
							}
						}
					}
					dataRow.put(rowObj);
					// endCount counts the rows actually returned on this page and is used for
					// END_COUNT below.
					endCount++;
				}

			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}finally{
				DBUtil.safeClose(connection, ds);
			}
			
			// In a custom view COLUMN_DETAILS is replaced by SUMMARY_COLUMNS; otherwise the loaded
			// column details are written back.
			profileDetails.put("COLUMN_DETAILS",profileDetails.optBoolean("CUSTOM_VIEW") ? profileDetails.get("SUMMARY_COLUMNS") : allColumns);
			profileDetails.put("UNMODIFIED_COLUMN_IDS",profileDetails.get("VISIBLE_COLUMN_LIST"));
			profileDetails.put("DATA_ARRAY", dataRow);
			
			navigation.put("START_COUNT",startCount);
			// Example: a start of 51 with 10 rows gives an END_COUNT of 60. An empty result with a
			// start of 0 gives -1, which is clamped to 0.
			navigation.put("END_COUNT",startCount+endCount-1 < 0 ? 0 : startCount+endCount-1);
			navigation.put("TOTAL_COUNT",totalCount);
			navigation.put("PAGE_NAVIGATION",pageNav);
			profileDetails.put("NAVIGATION",navigation);
			// The caller's SORT_COLUMN is kept; otherwise DEFAULT_SORT is used. SORT_ASCENDING
			// defaults to false.
			profileDetails.put("SORT_COLUMN", profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN") : profileDetails.opt("DEFAULT_SORT"));
			profileDetails.put("SORT_ASCENDING", profileDetails.optBoolean("SORT_ASCENDING",false));
		}
		else {
			profileDetails.put("ENABLED", false);
		}

	}

}
