/*
 * Reads and maintains alert messages stored in O365AlertMessages: it builds severity counts, the
 * latest alerts, paged alert listings and one alert's field values, and writes each of these into
 * the JSONObject the caller passed in. Most readers first resolve the user and the Office 365
 * account from that JSON, falling back to the logged-in credential and the default account. For
 * anyone who is not super admin for the account, they then join O365ReportProfiles and keep only
 * alerts whose report profile that user created. The summary and recent-alert readers return
 * without output when a non-product license lacks the AUDIT_ALERT module. Two writers delete
 * messages by unique id and store the old-alert cleanup settings in O365AuditConfiguration.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertActionHandler {

    /**
     * Id of the ALL_ALERT profile, looked up once when the class loads. It stays null if that
     * lookup throws, and getAlertData looks it up again while it is null. getAlertData compares
     * requested profile ids against it to tell the catch-all alert view from a single alert
     * profile.
     */
    public static Long alertProfileId = null;

    static {
        // A failing lookup is printed and swallowed here so that class loading still succeeds;
        // callers then see a null id.
        try {
            alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restricts O365AlertMessages to the report profile ids keyed in the session's
     * reportProfilesVsAccountId map and derives the row range of the requested page; when the map
     * is empty, no profile criterion is set.
     */
    public static void getAlertMessages(JSONObject alertProps) throws Exception {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        ArrayList actions = new ArrayList(authObject.reportProfilesVsAccountId.keySet());

        SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        alertQuery.addSelectColumn(Column.getColumn("O365AlertMessages", "*"));

        if (actions.size() > 0) {
            alertQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
        }

        // Without NAVIGATION, the first page of 25 rows is assumed. RECORDS_PER_PAGE must be
        // positive, because zero makes the division below throw ArithmeticException.
        JSONObject navigation = (alertProps.has("NAVIGATION")) ? alertProps.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
        int totalCount = DBUtil.getQueryResultCount(alertQuery);
        int startCount = 1;
        int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
        int maxPageNav = (totalCount) / recPerPage;
        int pageNav = navigation.getInt("PAGE_NAVIGATION");
        // A page of -1, or one past the full pages, is moved to the last page. Example: 60 rows at
        // 25 per page gives maxPageNav 2; a request for page 5 finds 60 % 25 = 10, so pageNav
        // becomes 3.
        if (pageNav != -1 && pageNav <= maxPageNav) // requested page is still within range
        {
        } else {
            if ((totalCount % recPerPage) == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = maxPageNav + 1;
            }
        }
        // The range starts at recPerPage*(pageNav-1)+1, so page 3 at 25 per page starts at row 51;
        // with no rows the start is 0.
        startCount = ((totalCount != 0) ? (((recPerPage * pageNav) - recPerPage) + 1) : 0);
        alertQuery.setRange(new Range(startCount, recPerPage));
    }

    /**
     * Counts the account's alerts per severity and stores each count in alertDetails under
     * CRITICAL, TROUBLE or ATTENTION; a severity with no rows adds no key.
     */
    public static void getAlertSummary(JSONObject alertDetails) throws Exception {
        // With a non-product license that lacks the AUDIT_ALERT module, nothing is queried and
        // alertDetails is left unchanged, not even the resolved ids.
        if (LicenseHandler.nonProductLicense) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
            if (!moduleVsServices.containsKey("AUDIT_ALERT")) {
                return;
            }
        }
        // A missing USER_ID falls back to the logged-in credential and a missing O365_ACCOUNT_ID
        // to the default account; the auth object is then fetched from the session listener for
        // that user id.
        Long userId = (alertDetails.has("USER_ID")) ? alertDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        Long accountId = (alertDetails.has("O365_ACCOUNT_ID")) ? Long.valueOf(alertDetails.getLong("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId();
        HDTAuthObject authObject = SessionListener.getAuthObject(userId);
        Collection actions = authObject.getReportProfiles();

        // One list supplies both the grouping column SEVERITY and the selected columns, with the
        // SEVERITY count selected under the alias COUNT_COLUMN so the loop below can read it by
        // name.
        List<Column> groupBycolumns = new ArrayList<>();
        groupBycolumns.add(Column.getColumn("O365AlertMessages", "SEVERITY"));
        Column countColumn = Column.getColumn("O365AlertMessages", "SEVERITY").count();
        countColumn.setColumnAlias("COUNT_COLUMN");
        GroupByClause gr = new GroupByClause(groupBycolumns);
        groupBycolumns.add(countColumn);

        SelectQuery dataQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        dataQuery.addSelectColumns(groupBycolumns);
        dataQuery.setGroupByClause(gr);

        Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        // Users who are not super admin for the account only count alerts from report profiles
        // they created, hold in their session and that belong to the same account. The restriction
        // is skipped when the profile list or the account id is null.
        if (actions != null && accountId != null && !authObject.isSuperAdmin(accountId)) {
            dataQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            c = c.and(criteria);
        }
        // Dashboard calls skip the profile's UI component filters. Other calls load the components
        // when they are absent and AND their criteria onto the account filter.
        if (!alertDetails.optBoolean("IS_DASHBOARD")) {
            if (!alertDetails.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(alertDetails);
            }
            ProfileQueryConstructor.fillProfileColumnDetails(alertDetails);
            Criteria dataCrit = ProfileQueryConstructor.getUIComponentCriteria(alertDetails.optJSONArray("UI_COMPONENTS"), alertDetails);
            c = (dataCrit != null) ? c.and(dataCrit) : c;
        }
        // The resolved ids are written back so the caller sees which user and account the counts
        // belong to.
        alertDetails.put("USER_ID", userId);
        alertDetails.put("O365_ACCOUNT_ID", accountId);
        dataQuery.setCriteria(c);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(dataQuery, connection);
            while (ds.next()) {
                // Severity 3 maps to CRITICAL, 2 to TROUBLE and every other value to ATTENTION; if
                // several other severity values occur, the last row read sets ATTENTION.
                String level = ds.getValue("SEVERITY").equals(3L)
                        ? "CRITICAL" : ds.getValue("SEVERITY").equals(2L)
                                ? "TROUBLE" : "ATTENTION";
                alertDetails.put(level, ds.getValue("COUNT_COLUMN"));
            }
        } catch (Exception ex) {
            // The error is printed and rethrown, while the finally block closes the connection and
            // data set in either case.
            ex.printStackTrace();
            throw ex;
        } finally {
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Puts up to 25 of the account's newest alerts into RECENT_ALERTS. Each alert is a JSON object
     * of its columns, with CREATION_TIME formatted for the user.
     */
    public static void getRecentAlerts(JSONObject alertProps) throws Exception {
        if (LicenseHandler.nonProductLicense) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
            if (!moduleVsServices.containsKey("AUDIT_ALERT")) {
                return;
            }
        }

        // USER_ID must be present here, because getLong throws JSONException when it is missing.
        HDTAuthObject authObject = SessionListener.getAuthObject(alertProps.getLong("USER_ID"));
        Long accountId = (alertProps.has("O365_ACCOUNT_ID")) ? Long.valueOf(alertProps.getLong("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId();

        // A user without the ALERT tab who is not super admin gets an empty list and an error key
        // instead of data. The check is skipped when no account id resolves.
        if (!authObject.tabs.contains("ALERT") && accountId != null && !authObject.isSuperAdmin(accountId)) {
            alertProps.put("RECENT_ALERTS", new JSONArray());
            alertProps.put("eSTATUS", "o365.restapi.error.api_not_allowed_for_user");
            return;
        }
        
        ArrayList actions = authObject.getReportProfiles();
        Long userId = (alertProps.has("USER_ID")) ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();

        Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        // Non-super-admins see only alerts whose report profile they created, further limited to
        // their session's report profiles when that list is not null.
        if (!authObject.isSuperAdmin(accountId)) {
            alertQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
            if (actions != null) {
                c = c.and(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
            }
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL));
        }

        alertQuery.addSelectColumn(Column.getColumn("O365AlertMessages", "*"));
        // Together with the descending CREATION_TIME sort, this caps the result at 25 rows, newest
        // first.
        alertQuery.setRange(new Range(0, 25));
        alertQuery.setCriteria(c);
        alertQuery.addSortColumn(new SortColumn(Column.getColumn("O365AlertMessages", "CREATION_TIME"), false));
        DataObject recentMessages = CommonUtil.getPersistence().get(alertQuery);

        // When no alerts match, RECENT_ALERTS is not set at all, unlike the denied case above,
        // which sets an empty array.
        if (!recentMessages.isEmpty()) {
            JSONArray alerts = new JSONArray();
            Iterator<Row> it = recentMessages.getRows("O365AlertMessages");
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
            while (it.hasNext()) {
                Row r = it.next();
                JSONObject alert = new JSONObject();
                // Every column of the row is copied under its own name; only CREATION_TIME is
                // turned into text with the user's date format.
                for (String column : r.getColumns()) {
                    if (column.equalsIgnoreCase("CREATION_TIME")) {
                        alert.put(column, sdf.format(r.get(column)));
                    } else {
                        alert.put(column, r.get(column));
                    }
                }
                alerts.put(alert);
            }
            alertProps.put("RECENT_ALERTS", alerts);
        }
    }

    /**
     * Deletes the alert messages whose ALERT_UNIQUE_ID is in the given array. Each element must be
     * readable as a long, or getLong throws before anything is deleted.
     */
    public static void deleteAlertMessages(JSONArray deleteIds) throws Exception {
        Long[] ids = new Long[deleteIds.length()];
        for (int i = 0; i < deleteIds.length(); i++) {
            ids[i] = deleteIds.getLong(i);
        }
        Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), ids, QueryConstants.IN);
        CommonUtil.getPersistence().delete(c);
    }

    /**
     * Stores the DELETE_OLD_ALERTS flag and the ALERT_THRESHOLD value on the
     * O365AuditConfiguration row of the given account. Both are read with getBoolean and getLong,
     * so a missing or mistyped field throws before the update runs.
     */
    public static void scheduleAlertDeletion(JSONObject deleteSettings) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), deleteSettings.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        update.setCriteria(c);
        update.setUpdateColumn("DELETE_OLD_ALERTS", deleteSettings.getBoolean("DELETE_OLD_ALERTS"));
        update.setUpdateColumn("ALERT_THRESHOLD", deleteSettings.getLong("ALERT_THRESHOLD"));
        CommonUtil.getPersistence().update(update);
    }

    /**
     * Fills profileDetails with one page of alert rows for an alert profile view. DATA_ARRAY holds
     * one array per row in COLUMN_DETAILS order, and NAVIGATION gets the start, end, total and
     * page numbers. The query is built from the ALL_ALERT profile; a specific profile only adds a
     * REPORT_PROFILE_ID filter.
     */
    public static void getAlertData(JSONObject profileDetails) throws Exception {
        // optLong returns the default account id when O365_ACCOUNT_ID is absent.
        Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
        Long userId = (profileDetails.has("USER_ID")) ? profileDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        if (alertProfileId == null) {
            alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
        }
        Criteria filterCriteria = null;
        ProfileHandler.getProfileDetails(profileDetails);
        // A disabled profile other than ALL_ALERT only gets ENABLED false and no data; ALL_ALERT
        // is shown even when it is disabled.
        if (!profileDetails.optBoolean("ENABLED") && profileDetails.getLong("PROFILE_ID") != alertProfileId) {
            profileDetails.put("ENABLED", false);
        } else {
            Long reportProfileId = profileDetails.optLong("REPORT_PROFILE_ID");

            // For any profile other than ALL_ALERT, rows are narrowed to that profile's
            // REPORT_PROFILE_ID. PROFILE_ID is then swapped to ALL_ALERT, so the columns and query
            // come from the catch-all profile.
            if (profileDetails.has("PROFILE_ID") && profileDetails.getLong("PROFILE_ID") != alertProfileId) {
                filterCriteria = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), profileDetails.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            }
            profileDetails.put("PROFILE_ID", alertProfileId);
            if (!profileDetails.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(profileDetails);
            }
            profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
            SelectQuery dataQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);
            Criteria c = ProfileQueryConstructor.getUIComponentCriteria(profileDetails.optJSONArray("UI_COMPONENTS"), profileDetails);
            // Non-super-admins are limited to alerts from report profiles in their session that
            // they created themselves.
            if (!authObject.isSuperAdmin(accountId)) {
                dataQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
                Criteria userCriteria = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), authObject.getReportProfiles().toArray(), QueryConstants.IN);
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL));
                if (filterCriteria != null) {
                    filterCriteria = filterCriteria.and(userCriteria);
                } else {
                    filterCriteria = userCriteria;
                }
            }

            // Each further filter is ANDed on, and a null criterion from a helper is skipped, so
            // any of them may be absent.
            if (c != null) {
                filterCriteria = (filterCriteria != null) ? filterCriteria.and(c) : c;
            }

            if (profileDetails.has("SEARCH_DATA")) {
                c = ProfileQueryConstructor.getSearchCriteria(profileDetails.optJSONObject("SEARCH_DATA"), profileDetails);
                if (c != null) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(c) : c;
                }
            }

            // match callers belonging to any of the given domains
            Criteria domainCrit = null;
            // Example: DOMAIN_NAMES [a.com, b.org] gives CALLER contains @a.com OR CALLER contains
            // @b.org on the BASE_TABLE column; an empty array adds no filter.
            if (profileDetails.has("DOMAIN_NAMES")) {
                JSONArray domains = profileDetails.getJSONArray("DOMAIN_NAMES");
                for (int i = 0; i < domains.length(); i++) {
                    if (domainCrit == null) {
                        domainCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "CALLER"), "@" + domains.getString(i), QueryConstants.CONTAINS, false);
                    } else {
                        domainCrit = domainCrit.or(new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "CALLER"), "@" + domains.getString(i), QueryConstants.CONTAINS, false));
                    }
                }
            }
            if (domainCrit != null) {
                filterCriteria = (filterCriteria != null) ? filterCriteria.and(domainCrit) : domainCrit;
            }

            // The account filter is always ANDed on last, so filterCriteria is never null by the
            // time the query criteria are set.
            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
            filterCriteria = (filterCriteria != null) ? filterCriteria.and(accountCrit) : accountCrit;

            if (filterCriteria != null) {
                dataQuery.setCriteria(filterCriteria);
            }
            JSONArray cols = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            JSONObject colIndxMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");

            SortColumn sort = ProfileQueryConstructor.getSortColumn(profileDetails);

            if (sort != null) {
                dataQuery.addSortColumn(sort);
            }

            // Same page logic as getAlertMessages, applied to the filtered count. Example: 0 rows
            // gives maxPageNav 0, so page 1 is out of range; 0 % 25 = 0 then gives pageNav 0 and
            // startCount 0.
            JSONObject navigation = (profileDetails.has("NAVIGATION")) ? profileDetails.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
            int totalCount = DBUtil.getQueryResultCount(dataQuery);
            int startCount = 1;
            int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
            int maxPageNav = (totalCount) / recPerPage;
            int pageNav = navigation.getInt("PAGE_NAVIGATION");
            if (pageNav != -1 && pageNav <= maxPageNav) // requested page is still within range
            {
            } else {
                if ((totalCount % recPerPage) == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = ((totalCount != 0) ? (((recPerPage * pageNav) - recPerPage) + 1) : 0);
            // A requested page 0 counts as in range, so with 60 rows the start is 25*0-25+1 = -24,
            // which is clamped to 1. pageNav 0 is then reported as page 1.
            startCount = (startCount < 0) ? 1 : startCount;
            pageNav = (pageNav == 0) ? 1 : pageNav;
            dataQuery.setRange(new Range(startCount, recPerPage));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
            JSONArray dataRow = new JSONArray();
            ArrayList<String> columns = (ArrayList) profileDetails.get("VISIBLE_COLUMNS");

            int endCount = 0;
            try {
                connection = relAPI.getConnection();
                ds = relAPI.executeQuery(dataQuery, connection);
                SimpleDateFormat sdf;
                // Summary and graph views use getDateFormat and other views use
                // getSimpleDateFormat. Both take the logged-in credential's user, not the USER_ID
                // passed in.
                if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
                    sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
                } else {
                    sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                }
                while (ds.next()) {
                    JSONArray rowObj = new JSONArray();
                    // Each row yields one value per COLUMN_DETAILS entry, read by COLUMN_ALIAS or
                    // else COLUMN_NAME, so each row array lines up with the column list.
                    for (int i = 0; i < allColumns.length(); i++) {
                        JSONObject column = allColumns.getJSONObject(i);
						Object value=ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
                        // COLUMN_TYPE 3 is formatted as a date with the format chosen above; other
                        // null or empty values become "-".
                        if (column.getLong("COLUMN_TYPE") == 3L) {
                            rowObj.put(sdf.format(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")))));
                        } else if (value ==null || value.toString().isEmpty()) {
                            rowObj.put("-");
                        } else {
                            rowObj.put(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                        }
                    }
                    dataRow.put(rowObj);
                    // endCount counts the rows actually returned, which sets END_COUNT below.
                    endCount++;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                DBUtil.safeClose(connection, ds);
            }
            // Custom views reply with SUMMARY_COLUMNS as their column list, while DATA_ARRAY keeps
            // the COLUMN_DETAILS order.
            profileDetails.put("COLUMN_DETAILS", (profileDetails.optBoolean("CUSTOM_VIEW")) ? profileDetails.get("SUMMARY_COLUMNS") : allColumns);
            profileDetails.put("UNMODIFIED_COLUMN_IDS", profileDetails.get("VISIBLE_COLUMN_LIST"));
            profileDetails.put("DATA_ARRAY", dataRow);

            navigation.put("START_COUNT", startCount);
            // END_COUNT is the number of the last row shown: a start of 51 with 10 rows gives 60,
            // and an empty result with start 0 gives -1, which is clamped to 0.
            navigation.put("END_COUNT", startCount + endCount - 1 < 0 ? 0 : startCount + endCount - 1);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
        }
    }

    /**
     * Puts one alert object's fields into ALERT_DATA as [display name, value] pairs, using the
     * columns of the profile tied to the alert's REPORT_PROFILE_ID.
     */
    public static void getAlertDetail(JSONObject alertDetails) throws Exception {
        JSONObject profileDetails = new JSONObject();
        profileDetails.put("PROFILE_ID", ProfileHandler.getProfileId(Long.valueOf(alertDetails.optLong("REPORT_PROFILE_ID"))));
        RelationalAPI relAPI = RelationalAPI.getInstance();
        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(alertDetails.optLong("USER_ID"));
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        // These calls fill in the TABLE_DETAILS and COLUMN_DETAILS read below, with ALL_COLUMNS
        // set before the column details are loaded.
        ProfileQueryConstructor.getProfileTables(profileDetails);
        profileDetails.put("ALL_COLUMNS", true);
        ProfileQueryConstructor.fillProfileColumnDetails(profileDetails);

        JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
        JSONObject baseTable = tables.getJSONObject(0);
        String prevTable = baseTable.getString("TABLE_NAME");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(prevTable));

        String prevColumn = baseTable.getString("KEY_COLUMN");
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        ArrayList<String> visibleTables = (ArrayList) profileDetails.get("VISIBLE_TABLES");

        // Tables are chained in list order, each joining the previous table's key column to its
        // own key column with its own JOIN_TYPE. The object is looked up on table 0's key column.
        for (int i = 1; i < tables.length(); i++) {
            JSONObject table = tables.getJSONObject(i);
            Join join = new Join(Table.getTable(prevTable), Table.getTable(table.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{table.getString("KEY_COLUMN")}, table.getInt("JOIN_TYPE"));
            sq.addJoin(join);
            prevTable = table.getString("TABLE_NAME");
            prevColumn = table.getString("KEY_COLUMN");
        }

        for (int i = 0; i < allColumns.length(); i++) {
            JSONObject column = allColumns.getJSONObject(i);
            sq.addSelectColumn(Column.getColumn(column.getString("TABLE_NAME"), column.getString("COLUMN_NAME"), column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
        }

        // Only the row whose base key equals OBJECT_ID is read, and Range(1, 1) caps the result at
        // one row.
        Criteria c = new Criteria(Column.getColumn(baseTable.getString("TABLE_NAME"), baseTable.getString("KEY_COLUMN")), alertDetails.get("OBJECT_ID"), QueryConstants.EQUAL);
        sq.setCriteria(c);
        sq.addSortColumn(new SortColumn(Column.getColumn(baseTable.getString("TABLE_NAME"), baseTable.getString("KEY_COLUMN")), true));
        sq.setRange(new Range(1, 1));
        Connection connection = null;
        DataSet ds = null;
        JSONArray data = new JSONArray();
        try {
            connection = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, connection);
            while (ds.next()) {
                for (int i = 0; i < allColumns.length(); i++) {
                    JSONObject column = allColumns.getJSONObject(i);
                    // Columns of type -1 are left out. Labels come from the resource bundle with
                    // COLUMN_DISPLAY_NAME as the key, and type 3 values are formatted with the
                    // given USER_ID's date format.
                    if (!column.opt("COLUMN_TYPE").equals(-1L)) {
                        JSONArray row = new JSONArray();
                        row.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
                        if (column.getLong("COLUMN_TYPE") == 3L) {
                            row.put(sdf.format(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")))));
                        } else {
                            row.put(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                        }
                        data.put(row);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        alertDetails.put("ALERT_DATA", data);
    }
}
