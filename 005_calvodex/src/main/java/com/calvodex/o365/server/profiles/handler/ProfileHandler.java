package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Values stored in PROFILE_TYPE of a report profile. getProfiles and addReportProfile pick one
     * from the IS_ALERT flag, createAuditLHSRow maps the absolute values 1 and 2 to view links,
     * and updateAuditAlertActivities treats a type whose text is "1" as audit and any other as
     * alert.
     */
    public static final Long AUDIT_PROFILE = 1L;
    public static final Long ALERT_PROFILE = 2L;
    /**
     * Filled by the static block from the base profile whose PROFILE_NAME is ALL_ALERT; stays null
     * if that lookup or an earlier step of the block throws.
     */
    static Long ALERT_PROFILE_ID = null;
    public static final Long ALERT_DATA_PROFILE = -2L;
    public static final Long PROFILE_DETAILS = -1L;
    /**
     * Used as the VIEW_TYPE of a report profile's default view: addReportProfile writes it,
     * getViewDetails searches for it when asked for VIEW_TYPE -1, and populateDefaultProfiles
     * writes the same -1 as a literal.
     */
    public static final Long VIEW_ONLY_PROFILE = -1L;
    public static final String PROFILE_TABLE = "O365ProfileDetails";
    public static final String REPORT_PROFILE_TABLE = "O365ReportProfiles";
    /**
     * One background worker shared by every caller of addProfileToQueue, which replaces it with a
     * fresh instance once the thread has terminated.
     */
    private static ProfilesTaskPool profileThreadPool = null;

    /**
     * Maps each target kind (MAILBOX, USERS, GROUPS) to physical column names. getAccountUsers
     * reads USER_NAME and UPN to build name and address searches, and BASE_TABLE as the report
     * name whose latest run limits the objects listed.
     */
    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" }," +
            "\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" }," +
            "\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";

    /**
     * Parsed form of columnDetails, built once in the static block; stays null if parsing fails,
     * and getAccountUsers then fails inside its own catch.
     */
    static JSONObject tableColumns = null;

    static {
        // Steps run in order and share one catch, so a failure leaves the later fields unset: if
        // the thread pool cannot be built, ALERT_PROFILE_ID is never looked up, while a failing
        // name lookup still leaves the map and the pool in place.
        try {
            tableColumns = new JSONObject(columnDetails);
            profileThreadPool = new ProfilesTaskPool();
            ALERT_PROFILE_ID = getProfileId("ALL_ALERT");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a report profile to its base PROFILE_ID with a single-table fetch. Any failure,
     * including a missing row, is printed and yields null.
     */
    public static Long getProfileId(Long reportProfileId) {
        Long profileId = null;
        try {
            DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            profileId = (Long) r.get("PROFILE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileId;
    }

    /**
     * Reverse of getProfileId(Long): finds the first report profile built on a base profile. It
     * falls back to 0L rather than null when nothing is found or the lookup fails, so callers must
     * treat 0 as "none".
     */
    public static Long getReportProfileId(Long profileId) {
        Long reportProfileId = 0L;
        try {
            DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportProfileId;
    }

    /**
     * Fills profiles with one page of report profiles (PROFILES) and the paging state
     * (NAVIGATION). Request keys IS_ALERT, O365_ACCOUNT_ID, O365_SERVICE, PROFILE_ID, ENABLED and
     * SEARCH_PROFILE_NAME each add one filter; the count is taken on the filtered query before the
     * page range is applied.
     */
    public static void getProfiles(JSONObject profiles) throws Exception {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

        // Left join keeps a report profile in the result even when its base profile row is absent
        // from the join.
        Join profileJoin = new Join(REPORT_PROFILE_TABLE, PROFILE_TABLE,
                new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN);
        SelectQuery query = new SelectQueryImpl(Table.getTable(REPORT_PROFILE_TABLE));
        query.addJoin(profileJoin);

        // A blank Row is only used to list the table's columns so that every column of both tables
        // is selected.
        Row dummyRow = new Row(REPORT_PROFILE_TABLE);
        List<String> columnsList = new ArrayList<>();
        for (String column : dummyRow.getColumns()) {
            query.addSelectColumn(Column.getColumn(REPORT_PROFILE_TABLE, column, column));
            columnsList.add(column);
        }

        dummyRow = new Row(PROFILE_TABLE);
        for (String column : dummyRow.getColumns()) {
            if (!columnsList.contains(column)) {
                query.addSelectColumn(Column.getColumn(PROFILE_TABLE, column));
            } else {
                // Columns present in both tables get a distinct alias on the base-profile side;
                // for example PROFILE_ID from O365ProfileDetails is selected as PROFILE_ID1.
                query.addSelectColumn(Column.getColumn(PROFILE_TABLE, column, column + "1"));
            }
        }

        JSONArray profileArray = new JSONArray();
        // The type filter is always applied: IS_ALERT true lists alert profiles (type 2), anything
        // else lists audit profiles (type 1).
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_TYPE"), (profiles.optBoolean("IS_ALERT")) ? ALERT_PROFILE : AUDIT_PROFILE, QueryConstants.EQUAL);
        // Without a NAVIGATION object, the first page of 25 rows is requested.
        JSONObject navigation = (profiles.has("NAVIGATION")) ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
        if (profiles.has("O365_ACCOUNT_ID")) {
            Criteria crit = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "O365_ACCOUNT_ID"), profiles.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            c = c.and(crit);
            // Restriction applies within the account branch: unless the caller is the default
            // admin or a super admin of that account, alerts are narrowed to those the user
            // created, and audits to those in the auth object's report profile list or created by
            // the user.
            if (!authObject.isDefaultAdmin && !authObject.isSuperAdmin(profiles.getLong("O365_ACCOUNT_ID"))) {
                Criteria createdCriteria = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "CREATED_BY"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
                if (profiles.optBoolean("IS_ALERT")) {
                    c = c.and(createdCriteria);
                } else {
                    Criteria userSpecified = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), authObject.getReportProfiles().toArray(), QueryConstants.IN);
                    userSpecified = userSpecified.or(createdCriteria);
                    c = c.and(userSpecified);
                }
            }
        }

        // Under a non-product license that does not allow all services, only base profiles whose
        // O365_SERVICE is licensed for AUDIT_ALERT are listed; if that module is absent, no
        // service filter is added here.
        if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT_ALERT")) {
                c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), moduleVsServices.get("AUDIT_ALERT").toArray(), QueryConstants.IN));
            }
        }
        if (profiles.has("O365_SERVICE")) {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), profiles.optString("O365_SERVICE"), QueryConstants.EQUAL));
        }
        if (profiles.has("PROFILE_ID")) {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profiles.optLong("PROFILE_ID"), QueryConstants.EQUAL));
        }
        if (profiles.has("ENABLED")) {
            c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "ENABLED"), profiles.optBoolean("ENABLED"), QueryConstants.EQUAL));
        }

        if (profiles.has("SEARCH_PROFILE_NAME")) {
            // Substring match on the profile name; the trailing false is passed through to the
            // criteria as given.
            c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profiles.opt("SEARCH_PROFILE_NAME"), QueryConstants.CONTAINS, false));
        }
        query.setCriteria(c);

        int startCount = 1;
        // Total is counted from the full filtered query, so TOTAL_COUNT covers all pages.
        int totalCount = DBUtil.getQueryResultCount(query);
        int recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? navigation.getInt("RECORDS_PER_PAGE") : 25;
        int maxPageNav = totalCount / recPerPage;
        int pageNav = (navigation.has("PAGE_NAVIGATION")) ? navigation.getInt("PAGE_NAVIGATION") : 1;

        // A page of -1 or past the end snaps to the last page. Example: 53 rows at 25 per page
        // gives maxPageNav 2; page 5 is too far, 53 % 25 = 3, so pageNav becomes 3. With 0 rows,
        // maxPageNav and the snapped page are both 0.
        if (pageNav == -1 || pageNav > maxPageNav) {
            pageNav = (totalCount % recPerPage) == 0 ? maxPageNav : maxPageNav + 1;
        }
        // First row number is 1-based. For page 3 at 25 per page: 1 + 75 - 25 = 51. An empty
        // result gives 0.
        startCount = totalCount == 0 ? 0 : 1 + ((recPerPage * pageNav) - recPerPage);

        query.setRange(new Range(startCount, recPerPage));
        // Newest modification first, so page 1 holds the most recently changed profiles.
        query.addSortColumn(new SortColumn(Column.getColumn(REPORT_PROFILE_TABLE, "MODIFIED_TIME"), false));
        DataObject reportprofiles = CommonUtil.getPersistence().get(query);
        reportprofiles.sortRows(REPORT_PROFILE_TABLE, new SortColumn[0]);

        // Dates are formatted in the time zone settings of the given USER_ID, falling back to the
        // default admin's when none is passed.
        SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()));
        int endCount = 0;
        for (Iterator<Row> it = reportprofiles.getRows(REPORT_PROFILE_TABLE); it.hasNext(); ) {
            Row r = it.next();
            List<String> columns = r.getColumns();
            JSONObject profile = new JSONObject();
            for (String column : columns) {
                if (column.equals("MODIFIED_TIME")) {
                    // Only MODIFIED_TIME is turned into display text; other timestamps stay raw
                    // values.
                    profile.put(column, format.format(r.get(column)));
                } else {
                    profile.put(column, r.get(column));
                }
                if (column.equalsIgnoreCase("ENABLED")) {
                    // DISABLED is the inverse of ENABLED, added for the client alongside the
                    // original flag.
                    profile.put("DISABLED", !(Boolean) r.get(column));
                }
            }
            // Picks the joined base-profile row from the same DataObject. Its columns, except
            // description, are written after the report profile's, so same-named columns take the
            // base profile's value while the report profile's own description is kept.
            c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL);
            r = reportprofiles.getRow(PROFILE_TABLE, c);
            List<String> auditDetails = r.getColumns();

            for (String column : auditDetails) {
                if (!column.equalsIgnoreCase("description")) {
                    profile.put(column, r.get(column));
                }
            }

            profileArray.put(profile);
            endCount++;
        }

        profiles.put("PROFILES", profileArray);
        navigation.put("START_COUNT", startCount);
        // END_COUNT is the last row number shown: start 51 with 3 rows gives 53; an empty page
        // gives 0.
        navigation.put("END_COUNT", (endCount != 0) ? (startCount + endCount) - 1 : endCount);
        navigation.put("TOTAL_COUNT", totalCount);
        navigation.put("PAGE_NAVIGATION", pageNav);
        profiles.put("NAVIGATION", navigation);
    }

    /**
     * Copies every non-null column of the base profile row into auditProps, leaving keys already
     * there untouched when the column is null. A missing profile adds nothing, and errors are only
     * printed.
     */
    public static void getProfileClassification(Long profileId, JSONObject auditProps) {
        DataObject auditDetails;
        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profileId, QueryConstants.EQUAL);
        try {
            auditDetails = CommonUtil.getPersistence().get(PROFILE_TABLE, c);

            if (!auditDetails.isEmpty()) {
                Row r = auditDetails.getFirstRow(PROFILE_TABLE);
                List<String> columns = r.getColumns();
                for (String column : columns) {
                    if (r.get(column) != null) {
                        auditProps.put(column, r.get(column));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands auditProps to the shared worker thread, starting or restarting it as its state
     * requires. A Java thread can be started only once, so a NEW thread is started after queuing,
     * a live one just gets the item, and a TERMINATED one is replaced.
     */
    public static void addProfileToQueue(JSONObject auditProps) {
        try {
            // The item is queued before start() so it is present when the thread first runs.
            if (profileThreadPool.getState() == Thread.State.NEW) {
                profileThreadPool.addProfileToQueue(auditProps);
                profileThreadPool.start();
            } else if ((profileThreadPool.getState() == Thread.State.RUNNABLE)
                    || (profileThreadPool.getState() == Thread.State.WAITING)
                    || (profileThreadPool.getState() == Thread.State.TIMED_WAITING)
                    || (profileThreadPool.getState() == Thread.State.BLOCKED)) {
                profileThreadPool.addProfileToQueue(auditProps);
            } else if (profileThreadPool.getState() == Thread.State.TERMINATED) {
                // A finished thread cannot be restarted, so a new pool takes its place and the
                // static field now points to it.
                profileThreadPool = new ProfilesTaskPool();
                profileThreadPool.addProfileToQueue(auditProps);
                profileThreadPool.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets NEXT_START_TIME and START_TIME in auditProps from the newest successful run of this
     * profile on this account that recorded a next start. Failed or unfinished runs are ignored,
     * so the resume point only advances on SUCCESS. With no such run, neither key is added, which
     * updateNextStartDate reads as a first run.
     */
    public static void getExecutionStartTime(JSONObject auditProps) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));

            DataObject auditGenDetail = CommonUtil.getPersistence().get("O365ProfileGenerationDetails", c);
            // Sorting by AUDIT_GENERATION_ID descending makes the first row returned the latest
            // run.
            auditGenDetail.sortRows("O365ProfileGenerationDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), false)});
            Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
            if (genRow != null && genRow.get("NEXT_START_TIME") != null) {
                // START_TIME is text of the form ([DateTime]'MM/dd/yyyy hh:mm:ss a'), written on a
                // 12-hour clock with an AM/PM marker and in UTC regardless of the server zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                Date startDate = new Date((Long) genRow.get("NEXT_START_TIME"));
                auditProps.put("NEXT_START_TIME", genRow.get("NEXT_START_TIME"));
                auditProps.put("START_TIME", new StringBuilder().append(" ([DateTime]'").append(sdf.format(startDate)).append("')").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a run record with status Started and the current time and returns its generated
     * AUDIT_GENERATION_ID, which updateNextStartDate later needs to close the same row. Returns
     * null if the insert fails.
     */
    public static Long addProfileExecutionDetails(JSONObject auditProps) {
        Long id = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("O365ProfileGenerationDetails");
            r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
            r.set("AUDIT_STATUS", "Started");
            r.set("O365_ACCOUNT_ID", auditProps.get("O365_ACCOUNT_ID"));
            r.set("PROFILE_ID", auditProps.get("PROFILE_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The generated id is read back from the row after add, since persisting fills it in.
            id = (Long) r.get("AUDIT_GENERATION_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Puts TABLE_DETAILS into auditProps: for each gathering table of the profile, a map with
     * COLUMN_DETAILS (column name to attribute name), UNIQUE_ATTRIBUTES, KEY_COLUMN and
     * KEY_ATTRIBUTE. It also sets EVENT_DATE_COLUMN. Tables without column rows are left out, and
     * on failure TABLE_DETAILS is not set at all.
     */
    public static void getColumnAttributeMap(JSONObject auditProps) throws Exception {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), true, QueryConstants.EQUAL));
            DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables", c);
            JSONObject tableMap = new JSONObject();
            // Tables are walked in ascending PRIORITY, so when several tables mark an event date
            // column, the one seen last sets EVENT_DATE_COLUMN.
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
            if (!tableObj.isEmpty()) {
                for (Iterator<Row> it = tableObj.getRows("O365ProfileVsTables"); it.hasNext(); ) {
                    Row row = it.next();
                    // Column, column-detail and attribute rows are fetched together per table,
                    // filtered to this profile and this table's name.
                    c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), QueryConstants.EQUAL));
                    List<String> tableList = new ArrayList<>();
                    tableList.add("O365ProfileVsColumns");
                    tableList.add("O365ProfileColumnDetails");
                    tableList.add("O365AttributeDetails");
                    DataObject dObj = CommonUtil.getPersistence().get(tableList, c);

                    if (!dObj.isEmpty()) {
                        // This local columnDetails hides the static JSON text of the same name
                        // inside the loop.
                        JSONObject columnDetails = new JSONObject();
                        ArrayList<String> uniqueAttribs = new ArrayList<>();
                        JSONObject map = new JSONObject();
                        // Sorting by UNIQUE_COLUMN_INDEX fixes the order of UNIQUE_ATTRIBUTES.
                        dObj.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true)});
                        for (Iterator<Row> columns = dObj.getRows("O365ProfileVsColumns"); columns.hasNext(); ) {
                            Row colR = columns.next();
                            Row r = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), QueryConstants.EQUAL));
                            String attribName = (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME");
                            // A null UNIQUE_COLUMN is read as false.
                            if (colR.get("UNIQUE_COLUMN") != null && (Boolean) colR.get("UNIQUE_COLUMN")) {
                                uniqueAttribs.add(attribName);
                            }
                            if (colR.get("EVENT_DATE_COLUMN") != null && (Boolean) colR.get("EVENT_DATE_COLUMN")) {
                                auditProps.put("EVENT_DATE_COLUMN", attribName);
                            }
                            columnDetails.put((String) r.get("COLUMN_NAME"), attribName);
                            // KEY_ATTRIBUTE is the attribute mapped to the table's KEY_COLUMN. It
                            // stays absent if no mapped column has that name.
                            if (r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN"))) {
                                map.put("KEY_ATTRIBUTE", attribName);
                            }
                        }
                        map.put("COLUMN_DETAILS", columnDetails);
                        map.put("UNIQUE_ATTRIBUTES", (Object) uniqueAttribs);
                        map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
                        tableMap.put((String) row.get("TABLE_NAME"), map);
                    }
                }
            }
            auditProps.put("TABLE_DETAILS", tableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the run row opened by addProfileExecutionDetails: it records the resume point, final
     * status and end time, then copies time and status to the account's O365AuditConfiguration.
     * Errors propagate to the caller.
     */
    public static void updateNextStartDate(Long generationId, Long eventStartDate, Long lastEventDate, JSONObject auditProps, NativeException ne) throws Exception {
        DataObject auditGenRow = CommonUtil.getPersistence().get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
        Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
        // The resume point moves only when it would not skip events. Example: previous
        // NEXT_START_TIME 5000 and lastEventDate 4000 gives 5000 > 4000, so eventStartDate is
        // stored. With a previous 3000 nothing is set on this row (addProfileExecutionDetails sets
        // none), and getExecutionStartTime, which skips rows without one, keeps using the older
        // value. On a first run it is always set.
        if (auditProps.has("NEXT_START_TIME")) {
            if (auditProps.getLong("NEXT_START_TIME") > lastEventDate) {
                genRow.set("NEXT_START_TIME", eventStartDate);
            }
        } else {
            genRow.set("NEXT_START_TIME", eventStartDate);
        }
        // A native error message becomes the status text; getExecutionStartTime only accepts
        // SUCCESS, so an errored run does not move the resume point.
        if (ne != null && ne.getErrorMessage() != null) {
            genRow.set("AUDIT_STATUS", ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
        } else {
            genRow.set("AUDIT_STATUS", "SUCCESS");
        }
        genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
        auditGenRow.updateRow(genRow);

        CommonUtil.getPersistence().update(auditGenRow);

        // Every O365AuditConfiguration row of the run's account gets the current time and this
        // run's status.
        UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), genRow.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        update.setCriteria(c);
        update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
        update.setUpdateColumn("LAST_AUDIT_STATUS", genRow.get("AUDIT_STATUS"));
        CommonUtil.getPersistence().update(update);
    }

    /**
     * Creates a report profile with its menu row, alert settings, selected actions, default view
     * and target and caller lists, and returns an empty object. Names must be unique across all
     * report profiles regardless of type or account; a taken name throws "Name already exists"
     * before anything is written.
     */
    public static JSONObject addReportProfile(JSONObject profileDetails) throws Exception {
        JSONObject profile = new JSONObject();

        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME"), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE, c);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        if (dObj.isEmpty()) {
            Row r = new Row(REPORT_PROFILE_TABLE);
            List<String> columns = r.getColumns();
            profileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("ENABLED", true);
            // PROFILE_ID is expected as text in the request and is stored back as a Long.
            profileDetails.put("PROFILE_ID", Long.parseLong(profileDetails.getString("PROFILE_ID")));
            Long userId = AuthUtil.getUserCredential().getUserId();
            profileDetails.put("CREATED_BY", userId);
            profileDetails.put("MODIFIED_BY", userId);
            profileDetails.put("PROFILE_TYPE", (profileDetails.optBoolean("IS_ALERT")) ? ALERT_PROFILE : AUDIT_PROFILE);
            // ALL_TARGET and ALL_CALLER record whether explicit lists were sent: no TARGETS key
            // means all targets.
            if (profileDetails.has("TARGETS")) {
                profileDetails.put("ALL_TARGET", false);
            } else {
                profileDetails.put("ALL_TARGET", true);
            }

            if (profileDetails.has("CALLERS")) {
                profileDetails.put("ALL_CALLER", false);
            } else {
                profileDetails.put("ALL_CALLER", true);
            }

            // Only columns present in the request are copied, and a client-sent REPORT_PROFILE_ID
            // is ignored so the generated one is used.
            for (String column : columns) {
                if (!column.equalsIgnoreCase("REPORT_PROFILE_ID") && profileDetails.has(column)) {
                    r.set(column, profileDetails.opt(column));
                }
            }
            dObj.addRow(r);
            // Fills the generated REPORT_PROFILE_ID before the menu row is built, because
            // createAuditLHSRow copies that id from the row.
            CommonUtil.getPersistence().fillGeneratedValues(dObj);
            // No DataObject is passed, so the menu row is user-specific (USER_ID from CREATED_BY)
            // and is skipped if it could not be built.
            Row lhsRow = ProfileHandler.createAuditLHSRow(r, profileDetails.optString("CATEGORY_GROUP"), null);
            if (lhsRow != null) {
                dObj.addRow(lhsRow);
            }
            CommonUtil.getPersistence().update(dObj);
            Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
            // The new id goes into profileDetails first so the alert settings copy loop below
            // picks it up along with the other matching keys.
            profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
            DataObject actionObj = new WritableDataObject();

            if (profileDetails.optBoolean("IS_ALERT")) {
                Row alertRow = new Row("O365AlertProfileSettings");
                for (String key : alertRow.getColumns()) {
                    if (profileDetails.has(key)) {
                        alertRow.set(key, profileDetails.get(key));
                    }
                }
                actionObj.addRow(alertRow);
            }

            // O365_ACTIONS is JSON text of action ids; each becomes an enabled parameter row.
            JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));

            for (int i = 0; i < actions.length(); i++) {
                Row row = new Row("O365ReportProfileVsParameters");
                row.set("REPORT_PROFILE_ID", reportProfileId);
                row.set("ACTION_ID", actions.getLong(i));
                row.set("ENABLED", true);
                actionObj.addRow(row);
            }

            // Every new profile gets a default view named from the resource bundle with VIEW_TYPE
            // -1, owned by the creating user.
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", VIEW_ONLY_PROFILE);

            actionObj.addRow(viewRow);
            CommonUtil.getPersistence().add(actionObj);

            DataObject target = new WritableDataObject();
            List<String> tablesList = new ArrayList<>();
            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");
            // TARGETS and CALLERS are JSON text arrays of objects with OBJECT_ID,
            // USER_PRINCIPAL_NAME and TARGET_TYPE; the last is stored as OBJECT_TYPE. A missing
            // key adds no rows, matching the ALL_ flag set above.
            for (String tableName : tablesList) {
                String idType = (tableName.equalsIgnoreCase("O365ReportProfileVsTarget")) ? "TARGETS" : "CALLERS";
                if (profileDetails.has(idType)) {
                    JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                    for (int i = 0; i < targetArray.length(); i++) {
                        Row targetRow = new Row(tableName);
                        JSONObject targteObj = targetArray.getJSONObject(i);
                        targetRow.set("REPORT_PROFILE_ID", reportProfileId);
                        targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
                        targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
                        targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));
                        target.addRow(targetRow);
                    }
                }
            }

            CommonUtil.getPersistence().add(target);
        } else {
            throw new Exception("Name already exists");
        }
        return profile;
    }


    /**
     * Updates a report profile and replaces its action, target and caller rows, also updating
     * alert settings for alerts. The name must not belong to another profile of the same
     * PROFILE_TYPE. A clash throws "Profile with same name already exists", and an empty report
     * profile table throws "Name already exists". Returns an empty object.
     */
    public static JSONObject editReportProfile(JSONObject profileDetails) throws Exception {
        JSONObject profile = new JSONObject();

        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), QueryConstants.EQUAL));

        // All report profiles are loaded and searched in memory, both for the name clash and for
        // the row to edit.
        DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE, (Criteria) null);
        if (!dObj.isEmpty()) {
            Row r = dObj.getRow(REPORT_PROFILE_TABLE, c);
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
            // Proceeds when no profile of that type has the name, or the one that has it is the
            // profile being edited.
            if (r == null || r.get("REPORT_PROFILE_ID").equals(reportProfileId)) {
                r = dObj.getRow(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
                List<String> columns = r.getColumns();
                profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                Long userId = AuthUtil.getUserCredential().getUserId();
                profileDetails.put("MODIFIED_BY", userId);
                // An absent TARGETS or CALLERS key means all targets or callers.
                profileDetails.put("ALL_TARGET", !profileDetails.has("TARGETS"));
                profileDetails.put("ALL_CALLER", !profileDetails.has("CALLERS"));
                // Every request key matching a column overwrites it, including REPORT_PROFILE_ID,
                // which is the same id that was looked up.
                for (String column : columns) {
                    if (profileDetails.has(column)) {
                        r.set(column, profileDetails.get(column));
                    }
                }

                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);

                JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
                DataObject actionObj = CommonUtil.getPersistence().get("O365ReportProfileVsParameters", new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
                // Existing action rows are deleted and the submitted ones re-added in the same
                // DataObject, so the saved set becomes exactly O365_ACTIONS.
                actionObj.deleteRows("O365ReportProfileVsParameters", (Criteria) null);

                for (int i = 0; i < actions.length(); i++) {
                    Row row = new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID", reportProfileId);
                    row.set("ACTION_ID", actions.getLong(i));
                    row.set("ENABLED", true);
                    actionObj.addRow(row);
                }

                // Alert settings are changed in place for each request key that names a settings
                // column; no settings row is created if none exists.
                if (profileDetails.optBoolean("IS_ALERT")) {
                    Row alertRow = new Row("O365AlertProfileSettings");
                    UpdateQuery up = new UpdateQueryImpl("O365AlertProfileSettings");
                    up.setCriteria(new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
                    for (String key : alertRow.getColumns()) {
                        if (profileDetails.has(key)) {
                            up.setUpdateColumn(key, profileDetails.get(key));
                        }
                    }
                    CommonUtil.getPersistence().update(up);
                }
                CommonUtil.getPersistence().update(actionObj);

                // Replace the saved targets and callers of the profile with the submitted ones
                new JSONArray("['O365ReportProfileVsTarget','O365ReportProfileVsCaller']");
                List<String> tablesList = new ArrayList<>();
                tablesList.add("O365ReportProfileVsTarget");
                tablesList.add("O365ReportProfileVsCaller");
                // For each table the old rows are deleted first; new rows are added unless the
                // request carries a true ALL_TARGETS or ALL_CALLERS flag, so a missing list leaves
                // the table empty.
                for (String tableName : tablesList) {
                    Criteria deltarget = new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
                    DataObject target = CommonUtil.getPersistence().get(tableName, deltarget);
                    target.deleteRows(tableName, deltarget);
                    String idType = (tableName.equalsIgnoreCase("O365ReportProfileVsTarget")) ? "TARGETS" : "CALLERS";
                    if (profileDetails.has(idType) && (!profileDetails.optBoolean("ALL_" + idType))) {
                        JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                        for (int i = 0; i < targetArray.length(); i++) {
                            Row targetRow = new Row(tableName);
                            JSONObject targteObj = targetArray.getJSONObject(i);
                            targetRow.set("REPORT_PROFILE_ID", reportProfileId);
                            targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
                            targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
                            targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));
                            target.addRow(targetRow);
                        }
                    }
                    CommonUtil.getPersistence().update(target);
                }
            } else {
                throw new Exception("Profile with same name already exists");
            }
        } else {
            throw new Exception("Name already exists");
        }

        return profile;
    }

    /**
     * Fills RECIPIENT_TYPE_DETAILS on each user whose USER_PRINCIPAL_NAME matches a mailbox UPN of
     * the account. Matching on the Java side ignores case. Users without a mailbox are untouched.
     * The same array is returned, also on error, when it may be partly updated.
     */
    public static JSONArray updateRecipientTypes(JSONArray users, Long accountId) {

        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] list = new String[users.length()];
            for (int i = 0; i < users.length(); i++) {
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");
            }
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, QueryConstants.IN));
            String[] columnList = new String[]{"OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS"};

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));

            query.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Each mailbox row is checked against every user, so duplicate UPNs in the input all
            // receive the value.
            if (dataSet.next()) {
                do {
                    for (int i = 0; i < users.length(); i++) {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME").equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) {
                            (users.getJSONObject(i)).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                } while (dataSet.next());
            }
            return users;
        } catch (Exception e) {
            e.printStackTrace();
            return users;
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts rows of the joined, filtered query. The selected key column is GROUP_ID for the
     * groups table and OBJECT_ID otherwise. Returns null on failure, so callers unboxing the
     * result must not hit an error here.
     */
    public static Long getCount(String tableName, Join join, Criteria crit) {
        Long count = null;
        try {
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, tableName.equalsIgnoreCase("O365groups")?"GROUP_ID":"OBJECT_ID"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);
            count = (long) ReportHandler.getQueryResultCount(countQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Writes one activity row per report profile found among ids, naming the profile, the current
     * technician, the time and the given activity type and status. Ids with no row are skipped; if
     * none are found, nothing is written.
     */
    private static void updateAuditAlertActivities(Long[] ids, JSONObject activity) throws Exception {
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
        DataObject dataObject = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE, c);
        if (!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows(REPORT_PROFILE_TABLE);
            DataObject activityDO = CommonUtil.getPersistence().constructDataObject();
            while (iterator.hasNext()) {
                Row reportProfile = iterator.next();
                Row activityRow = new Row("O365HDTActivityDetails");
                activityRow.set("TARGET", reportProfile.get("REPORT_PROFILE_NAME"));
                activityRow.set("ACTIVITY_TYPE_ID", activity.getString("ACTIVITY_TYPE_ID"));
                activityRow.set("STATUS", activity.getString("STATUS"));
                activityRow.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                activityRow.set("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                // PROFILE_TYPE text "1" is filed under audit; any other value, including 2, under
                // alert.
                if (reportProfile.get("PROFILE_TYPE").toString().equals("1")) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
                } else {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
                }
                activityDO.addRow(activityRow);
            }
            CommonUtil.getPersistence().update(activityDO);
        }
    }

    /**
     * Sets ENABLED on all given report profiles after logging the activity; the status stored is a
     * resource key. Ids that do not exist are logged nowhere and updated nowhere.
     */
    public static JSONObject enableDisableProfiles(JSONArray profileIds, Boolean enable) throws Exception {
        JSONObject activity = new JSONObject();
        activity.put("ACTIVITY_TYPE_ID", enable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
        activity.put("STATUS", "o365.admin.report_profiles.success_update");
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++) {
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
        UpdateQuery updateQuery = new UpdateQueryImpl(REPORT_PROFILE_TABLE);
        updateQuery.setUpdateColumn("ENABLED", enable);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        return new JSONObject();
    }

    /**
     * Activities are recorded before the delete because updateAuditAlertActivities reads profile
     * names from the rows being removed.
     */
    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception {
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++) {
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
        CommonUtil.getPersistence().delete(c);
    }

    /**
     * Seeds an account with the default profiles from O365DefaultAuditProfiles in ascending
     * PRIORITY. Each gets a report profile row, a menu row, a shared default view, an optional
     * user view, alert settings for alert types and copies of its default actions, all saved in
     * one update. Errors are printed and rethrown.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId) throws Exception {
        Connection connection = null;
        DataSet dataset = null;
        try {
            // Nothing is seeded unless the license allows all services or has an AUDIT_ALERT
            // module.
            if (!LicenseHandler.allowAllServices && !LicenseHandler.moduleVsService.containsKey("AUDIT_ALERT")) {
                return;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            List<String> tableList = new ArrayList<>();
            tableList.add(PROFILE_TABLE);
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");
            List<String> optTableList = new ArrayList<>();
            optTableList.add("O365DefaultProfileVsActions");
            Criteria crit = null;
            // For an integrated product, only base profiles whose service is licensed for
            // AUDIT_ALERT are loaded.
            if (ProductHandler.isIntegratedProduct) {
                crit = new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), LicenseHandler.moduleVsService.get("AUDIT_ALERT").toArray(), QueryConstants.IN, false);
            }
            // O365DefaultProfileVsActions is fetched as optional, so defaults without actions are
            // still loaded.
            DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
            dobj.sortRows("O365DefaultAuditProfiles", new SortColumn[]{new SortColumn("O365DefaultAuditProfiles", "PRIORITY", true)});
            java.util.Date tN = new java.util.Date();
            Timestamp timeNow = new Timestamp(tN.getTime());
            Iterator<Row> defProfileRows = dobj.getRows("O365DefaultAuditProfiles");
            while (defProfileRows.hasNext()) {
                Row defProfileRow = defProfileRows.next();
                Row profileRow = new Row(REPORT_PROFILE_TABLE);
                List<String> profileColNames = defProfileRow.getColumns();
                Integer priority = (Integer) defProfileRow.get("PRIORITY");
                for (String profileColName : profileColNames) {
                    // These columns either belong to other rows (view, alert and menu data) or are
                    // the template's own key, so they are not copied into the report profile.
                    if (!profileColName.equalsIgnoreCase("REPORT_PROFILE_ID")
                            && !profileColName.equalsIgnoreCase("VIEW_FILTER")
                            && !profileColName.equalsIgnoreCase("VIEW_NAME")
                            && !profileColName.equalsIgnoreCase("CATEGORY_GROUP")
                            && !profileColName.equalsIgnoreCase("ALERT_MESSAGE")
                            && !profileColName.equalsIgnoreCase("SEVERITY")
                            && !profileColName.equalsIgnoreCase("PRIORITY")) {
                        if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME")
                                || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                            // Name and description hold resource keys in the template and are
                            // stored translated.
                            profileRow.set(profileColName, rb.getString((String) defProfileRow.get(profileColName)));
                        } else {
                            profileRow.set(profileColName, defProfileRow.get(profileColName));
                        }
                    }
                }

                profileRow.set("CREATED_TIME", timeNow);
                profileRow.set("MODIFIED_TIME", timeNow);
                profileRow.set("CREATED_BY", userId);
                profileRow.set("MODIFIED_BY", userId);
                profileRow.set("O365_ACCOUNT_ID", o365AccountId);
                dobj.addRow(profileRow);
                // Generated ids are filled on each pass so this profile's REPORT_PROFILE_ID is
                // known before its child rows are built.
                CommonUtil.getPersistence().fillGeneratedValues(dobj);
                // Passing dobj marks the menu row as a default one (no USER_ID) and lets
                // createAuditLHSRow merge the menu table into dobj once.
                dobj.addRow(ProfileHandler.createAuditLHSRow(dobj, profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority));
                Long reportProfileId = (Long) profileRow.get("REPORT_PROFILE_ID");
                Row defaultView = new Row("O365ReportProfileCustomView");
                defaultView.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
                defaultView.set("REPORT_PROFILE_ID", reportProfileId);
                // The default view has no USER_ID, so getCustomViews shows it to every user.
                defaultView.set("VIEW_TYPE", -1L);
                dobj.addRow(defaultView);
                if (defProfileRow.get("VIEW_FILTER") != null) {
                    Row customViewRow = new Row("O365ReportProfileCustomView");
                    customViewRow.set("VIEW_NAME", rb.getString((String) defProfileRow.get("VIEW_NAME")));
                    customViewRow.set("VIEW_FILTER", defProfileRow.get("VIEW_FILTER"));
                    customViewRow.set("USER_ID", userId);
                    customViewRow.set("REPORT_PROFILE_ID", reportProfileId);
                    // The template's own view is a user view (VIEW_TYPE 1) owned by userId.
                    customViewRow.set("VIEW_TYPE", 1L);
                    dobj.addRow(customViewRow);
                }
                // Alert types get settings; a missing message falls back to the
                // o365.alert.default_alert_message resource and a missing severity to 1.
                if (((Long) defProfileRow.get("PROFILE_TYPE")) == 2L) {
                    Row alertSettingsRow = new Row("O365AlertProfileSettings");
                    alertSettingsRow.set("REPORT_PROFILE_ID", reportProfileId);
                    if (defProfileRow.get("ALERT_MESSAGE") != null) {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString((String) defProfileRow.get("ALERT_MESSAGE")));
                    } else {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString("o365.alert.default_alert_message"));
                    }
                    if (defProfileRow.get("SEVERITY") != null) {
                        alertSettingsRow.set("SEVERITY", defProfileRow.get("SEVERITY"));
                    } else {
                        alertSettingsRow.set("SEVERITY", 1L);
                    }
                    dobj.addRow(alertSettingsRow);
                }
                // Template actions are matched by the template's id and copied with
                // REPORT_PROFILE_ID swapped for the new profile's id.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions", new Criteria(Column.getColumn("O365DefaultProfileVsActions", "REPORT_PROFILE_ID"), defProfileRow.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
                while (defProfileActionRows.hasNext()) {
                    Row defProfileActionRow = defProfileActionRows.next();
                    Row profileActionRow = new Row("O365ReportProfileVsParameters");
                    List<String> profileActionColNames = defProfileActionRow.getColumns();
                    for (String profileActionColName : profileActionColNames) {
                        if (!profileActionColName.equalsIgnoreCase("REPORT_PROFILE_ID")) {
                            profileActionRow.set(profileActionColName, defProfileActionRow.get(profileActionColName));
                        } else {
                            profileActionRow.set("REPORT_PROFILE_ID", reportProfileId);
                        }
                    }
                    dobj.addRow(profileActionRow);
                }
            }
            CommonUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /**
     * Builds a user-specific menu row: with no DataObject the menus are read fresh and USER_ID is
     * set from the profile's CREATED_BY.
     */
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority) {
        return createAuditLHSRow(null, profileDetails, catGroup, priority);
    }


    /**
     * Builds, but does not save, a left-panel menu row for a report profile under the menu whose
     * CATEGORY_GROUP matches catGroup. It sits one priority above that menu's current top child.
     * Returns null if building fails before the row exists.
     */
    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority) {
        Row r = null;
        try {
            Boolean isDefault = dataObject != null;
            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"), catGroup, QueryConstants.EQUAL);
            // A caller's DataObject gets the menu table merged in only when it lacks it, so
            // repeated calls in populateDefaultProfiles reuse the same rows.
            if (dataObject == null) {
                dataObject = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
            } else if (!dataObject.containsTable("O365ProfileLHSPanelMenus")) {
                dataObject.merge(CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null));
            }
            // Descending PRIORITY makes getRow return the highest-priority match.
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[]{sort});
            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus", c);
            Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, QueryConstants.EQUAL));
            // Priority: with no parent menu, the given priority is used; with a parent, the top
            // child's priority, or 0 if it has none. Example: children at 3 and 7 give 7, so the
            // new row gets 8.
            Integer highestPriority = parentMenuId == null ? priority : (highestPri != null) ? ((Integer) highestPri.get("PRIORITY")) : 0;
            Long profileType = (Long) profileDetails.get("PROFILE_TYPE");

            r = new Row("O365ProfileLHSPanelMenus");
            r.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY", highestPriority + 1);
            r.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
            // The absolute value is taken so a negative type also maps to the audit or alert view
            // link.
            if (Math.abs(profileType) == 1L) {
                r.set("LINK_TO", "audit.viewProfile");
            } else if (Math.abs(profileType) == 2L) {
                r.set("LINK_TO", "alert.viewAlert");
            }
            // Default menu rows stay unowned; isUserSpecifiedProfile relies on USER_ID being set
            // only here.
            if (!isDefault) {
                r.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // Without a parent, TAB_ID comes from the first menu row, which after the sort is the
            // highest-priority one.
            r.set("TAB_ID", parentRow != null ? parentRow.get("TAB_ID") : dataObject.getFirstRow("O365ProfileLHSPanelMenus").get("TAB_ID"));
            r.set("PARENT_MENU_ID", parentMenuId);
            r.set("PROFILE_TYPE", profileType);
            r.set("PROFILE_ID", profileDetails.get("PROFILE_ID"));
            r.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
        } catch (Exception e) {
            logger.info("Error occurred during createAuditLHSRow");
            logger.info("profileDetails:" + profileDetails.toString());
            logger.info("catGroup:" + catGroup.toString());
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Fills profileDetails, found by REPORT_PROFILE_ID, with the report profile's columns, a
     * DISABLED flag and the base profile's columns. Base-profile values win on shared names except
     * DESCRIPTION.
     */
    public static void getProfileDetails(JSONObject profileDetails) throws Exception {
        ArrayList tables = new ArrayList();
        tables.add(PROFILE_TABLE);
        tables.add(REPORT_PROFILE_TABLE);
        DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        Row r = profileObj.getFirstRow(REPORT_PROFILE_TABLE);
        for (String column : r.getColumns()) {
            if (column.equalsIgnoreCase("ENABLED")) {
                profileDetails.put("DISABLED", !((Boolean) r.get(column)));
            }
            profileDetails.put(column, r.get(column));
        }

        r = profileObj.getFirstRow(PROFILE_TABLE);
        for (String column : r.getColumns()) {
            if (!column.equalsIgnoreCase("DESCRIPTION")) {
                profileDetails.put(column, r.get(column));
            }
        }

        // When the license does not cover the profile's service, the returned data is marked with
        // a message, the product name and ENABLED false; the stored row is not changed.
        if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
            if (!moduleVsServices.containsKey("AUDIT_ALERT") || !moduleVsServices.get("AUDIT_ALERT").contains(profileDetails.getString("O365_SERVICE"))) {
                profileDetails.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseHandler.modifiedProductName}));
                profileDetails.put("PRODUCT_NAME", LicenseHandler.modifiedProductName);
                profileDetails.put("ENABLED", false);
            }
        }

    }

    /**
     * Builds the service and category pickers from base profiles with PROFILE_BASE_TYPE above 0
     * and DEFAULT_ENABLED, optionally limited to the given ids and to licensed services. Result
     * keys: one array per service name, plus ALL_SERVICES and ALL_CATEGORIES. On query failure the
     * object is returned without those last two keys.
     */
    public static JSONObject getProfileClassification(ArrayList profiles) throws Exception {
        JSONObject auditDetails = new JSONObject();

        SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILE_TABLE));

        List<Column> columns = new ArrayList<>();
        columns.add(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"));
        columns.add(Column.getColumn(PROFILE_TABLE, "CATEGORY_GROUP"));
        columns.add(Column.getColumn(PROFILE_TABLE, "DISPLAY_NAME"));
        columns.add(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"));
        columns.add(Column.getColumn(PROFILE_TABLE, "SERVICE_DISPLAY_NAME"));
        // Grouping on every selected column returns each distinct combination once.
        GroupByClause gr = new GroupByClause(columns);
        query.addSelectColumns(columns);
        query.setGroupByClause(gr);
        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_BASE_TYPE"), 0L, QueryConstants.GREATER_THAN);
        c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "DEFAULT_ENABLED"), true, QueryConstants.EQUAL));
        if (profiles != null) {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profiles.toArray(), QueryConstants.IN));
        }
        if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT_ALERT")) {
                c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), moduleVsServices.get("AUDIT_ALERT").toArray(), QueryConstants.IN));
            }
        }
        query.setCriteria(c);
        RelationalAPI rpi = RelationalAPI.getInstance();

        Connection con = null;
        DataSet ds = null;
        try {
            con = rpi.getConnection();
            ds = rpi.executeQuery(query, con);
            JSONArray services = new JSONArray();
            JSONArray allCategories = new JSONArray();
            JSONArray categories;
            JSONObject cat;
            java.util.ArrayList catList = new java.util.ArrayList();
            while (ds.next()) {
                String service = ds.getValue("O365_SERVICE").toString();
                // A service's first row also adds it to ALL_SERVICES, with a client value formed
                // as o365.audit.service_name. plus the lower-cased service.
                if (!auditDetails.has(service)) {
                    services.put(new JSONObject()
                            .put("CLIENT_VALUE", "o365.audit.service_name." + service.toLowerCase())
                            .put("SERVER_VALUE", service));
                    categories = new JSONArray();
                    cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", ds.getValue("DISPLAY_NAME"));
                    cat.put("CATEGORY_GROUP", ds.getValue("CATEGORY_GROUP"));
                    categories.put(cat);
                    // ALL_CATEGORIES is deduplicated by DISPLAY_NAME. If services A and B both
                    // have "Logons", the entry from whichever row comes first is kept.
                    if (!catList.contains(ds.getValue("DISPLAY_NAME"))) {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);
                    }
                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                } else {
                    categories = auditDetails.getJSONArray((String) ds.getValue("O365_SERVICE"));
                    cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", ds.getValue("DISPLAY_NAME"));
                    cat.put("CATEGORY_GROUP", ds.getValue("CATEGORY_GROUP"));
                    categories.put(cat);
                    if (!catList.contains(ds.getValue("DISPLAY_NAME"))) {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);
                    }
                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                }
            }
            auditDetails.put("ALL_SERVICES", services);
            auditDetails.put("ALL_CATEGORIES", allCategories);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return auditDetails;
    }

    /**
     * Lists every default-enabled base profile of a service, using CATEGORY as both value and
     * label; duplicates are not removed.
     */
    public static JSONArray getProfileCategory(String service) throws Exception {
        JSONArray categories = new JSONArray();
        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), service, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "DEFAULT_ENABLED"), true, QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get(PROFILE_TABLE, c);
        Iterator it = dObj.getRows(PROFILE_TABLE);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            JSONObject category = new JSONObject();
            category.put("SERVER_VALUE", r.get("CATEGORY"));
            category.put("CLIENT_VALUE", r.get("CATEGORY"));
            categories.put(category);
        }
        return categories;
    }

    /**
     * Returns PROFILE_ID (second mode only), O365_ACTIONS and, for alerts, PROFILE_DETAILS. With
     * REPORT_PROFILE_ID, every action of the base profile is listed with ENABLED true when this
     * report profile selected it. Otherwise the base profile is found by service and/or id and all
     * its actions are listed disabled. params further limits actions by PARAMETER_VALUE_ID.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception {
        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        DataObject auditActionsObj;
        String table = "";
        SelectQuery query = null;
        // A REPORT_PROFILE_ID key holding JSON null is treated as absent.
        if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"},
                    new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"},
                    new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN);
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters",
                    new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN);
            c = new Criteria(
                    Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"),
                    criteria.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"),
                    Column.getColumn("O365AuditVsActions", "ACTION_ID"), QueryConstants.EQUAL));

            // The report profile id is placed on the left join itself, so unselected actions still
            // come back with a null REPORT_PROFILE_ID instead of being dropped.
            profileActions.setCriteria(c);
            query.addJoin(profileActions);
            query.addJoin(auditAction);
            query.addJoin(paramValues);
            query.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);

            // Only parameters of PARAMETER_TYPE 1 belonging to the request's PROFILE_ID are
            // listed.
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL));
            query.setCriteria(c);
            table = "O365ReportProfileVsParameters";
            auditActionsObj = CommonUtil.getPersistence().get(query);
        } else {
            if (criteria.has("O365_SERVICE")) {
                c = new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), criteria.get("O365_SERVICE"), QueryConstants.EQUAL);
            }
            if (criteria.has("PROFILE_ID")) {
                c = (c != null) ? c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL)) : new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL);
            }
            DataObject dObj = CommonUtil.getPersistence().get(PROFILE_TABLE, c);

            // The first matching base profile is used when service alone matches several.
            Row r = dObj.getRow(PROFILE_TABLE);
            if (r != null) {
                categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));

                Join actionJoin = new Join("O365AuditVsActions", "O365Parameters",
                        new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN);
                Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues",
                        new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN);

                query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));

                c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, QueryConstants.EQUAL);

                query.addJoin(actionJoin);
                query.addJoin(paramValues);
                query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
                Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
                query.addSelectColumn(cd);
                query.setCriteria(c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL)));

                table = "O365Parameters";
            }
        }
        // Criteria rebuilt here include the request's PROFILE_ID again and replace the query's
        // criteria.
        if (params != null) {
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), QueryConstants.IN));
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL));
            query.setCriteria(c);
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONObject action = new JSONObject();
                action.put("SERVER_VALUE", ds.getValue("BASE_ACTION_ID"));
                action.put("CLIENT_VALUE", ds.getValue("PARAMETER_VALUE_DISPLAY"));
                // Rows from the second mode have no report profile column, so they are marked not
                // enabled.
                if (table.equalsIgnoreCase("O365Parameters")) {
                    action.put("ENABLED", false);
                } else {
                    if (ds.getValue("REPORT_PROFILE_ID") != null) {
                        action.put("ENABLED", true);
                    } else {
                        action.put("ENABLED", false);
                    }
                }
                actions.put(action);
            }

            // For alerts, stored alert settings are merged into the caller's PROFILE_DETAILS
            // object, which must already be present.
            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null && criteria.optBoolean("IS_ALERT")) {
                Criteria alertCrit = new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"),
                        criteria.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                Row r = CommonUtil.getPersistence().get("O365AlertProfileSettings", alertCrit).getRow("O365AlertProfileSettings", alertCrit);
                List<String> alertColumns = r.getColumns();
                JSONObject alertDetails = criteria.getJSONObject("PROFILE_DETAILS");
                for (String column : alertColumns) {
                    alertDetails.put(column, r.get(column));
                }
                categoryInfo.put("PROFILE_DETAILS", alertDetails);
            }
            categoryInfo.put("O365_ACTIONS", actions);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, ds);
        }

        return categoryInfo;
    }

    /**
     * Returns one page of users, mailboxes or groups of an account for target selection. It
     * includes USERS (only when rows exist), NAVIGATION, TABLE_NAME, REPORT_ID, MANAGED_USERS,
     * IS_SEARCH and TARGET_COLUMNS. Objects are limited to those in the latest run of the matching
     * report. Errors are printed and the partly filled model is returned.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps) throws Exception {

        JSONObject dataModel = new JSONObject();
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try {
            Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
            String tableName = targetProps.getString("TABLE_NAME");
            String tableColumn = targetProps.getString("TABLE_COLUMN");
            // The users table name is resolved through ManageLicenseHandler and joined on
            // OBJECT_ID instead of the requested column.
            if (tableName.equalsIgnoreCase("O365Users")) {
                tableName = ManageLicenseHandler.getTableName();
                tableColumn = "OBJECT_ID";
            }

            String selectTable = targetProps.getString("SELECT_TABLE");
            JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
            JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
            JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;
            // Mailboxes use the MAILBOX entry of the column map; other tables use the entry named
            // by TARGET_TYPE (USERS or GROUPS).
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnObject = tableColumns.getJSONObject("MAILBOX");
            } else {
                columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
            }


            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;

            // The report named by BASE_TABLE supplies the generation id; the inner join on
            // O365ObjectReportResult keeps only objects from that run.
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);

            long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, Boolean.valueOf(true));
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));

            Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{tableColumn}, new String[]{tableColumn}, Join.INNER_JOIN);
            Boolean isEnabled = true;
            Boolean isSearch = false;
            Criteria searchC = null;

            if (targetProps.has("TARGET_COLUMNS")) {
                // This local array hides the static tableColumns only inside this block; later
                // uses refer to the static map again.
                JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));
                for (int i = 0; i < tableColumns.length(); i++) {
                    if (tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
                        // Each TARGET_COLUMNS entry with a SEARCH_VALUE adds a substring filter on
                        // its SERVER_VALUE column, and all such filters must match.
                        Criteria searchNew = new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).getString("SERVER_VALUE")),
                                tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS, false);
                        searchC = (searchC != null) ? searchC.and(searchNew) : searchNew;
                    }
                }
            }

            if (searchC != null) {
                isSearch = true;
                crit = crit.and(searchC);
            }


            // Outside groups, and unless the account id is -1, results are limited to managed
            // objects and to the domains the auth object lists for the account, if it lists any.
            if (!tableName.equalsIgnoreCase("O365Groups") && accountId.longValue() != -1L) {

                HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
                String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");

                crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), "", QueryConstants.CONTAINS));

                if (authObject.accountVsDomainIds.containsKey(accountName) && authObject.accountVsDomainIds.get(accountName).size() > 0) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_DOMAIN_ID"), authObject.accountVsDomainIds.get(accountName).toArray(), QueryConstants.IN));
                }
                crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
            }
            int selectedCount, totalCount;
            if (navigation != null) {
                // Paging values are read as text and parsed, so numbers sent as strings are
                // accepted.
                recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = (navigation.has("PAGE_NAVIGATION")) ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;

                if (!tableName.equalsIgnoreCase("O365Mailboxes")) {
                    columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
                }

                if (navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if (searchQuery.has("USER_NAME") && !(searchQuery.getString("USER_NAME").equalsIgnoreCase(""))) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")),
                                searchQuery.getString("USER_NAME"), QueryConstants.CONTAINS, false));
                    }
                    if (searchQuery.has("UPN") && !(searchQuery.getString("UPN").equalsIgnoreCase(""))) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),
                                searchQuery.getString("UPN"), QueryConstants.CONTAINS, false));
                    }
                }
                if (navigation.has("FILTER_BY_MANAGED")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.EQUAL));
                }
                // The managed count is recomputed when a filter or search is present or the client
                // sent no SELECTED_COUNT; otherwise the client's value is reused.
                if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
                    Criteria countCriteria = crit;
                    if (!tableName.equalsIgnoreCase("O365groups")) {
                        countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                    }
                    selectedCount = getCount(tableName, join, countCriteria).intValue();

                } else {

                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
            } else {

                // Without navigation, managed objects are counted with MANAGED true added for
                // every table but groups.
                totalCount = getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                if (!tableName.equalsIgnoreCase("O365groups")) {
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                }
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // With a report profile, the selection table is joined on OBJECT_ID for this profile
            // and its REPORT_PROFILE_ID column is selected.
            if (profileDetails != null && profileDetails.has("REPORT_PROFILE_ID")) {
                Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[]{tableColumn}, new String[]{"OBJECT_ID"}, (targetProps.optBoolean("IS_ENABLED") ? 2 : 1));
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), QueryConstants.EQUAL);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }

            query.addJoin(join);
            // Order matters: index 0 is the id, 1 the display name and 2 the address, and the row
            // loop reads them by position.
            String columnList[] = null;
            String upn = "";
            if (tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED", "RECIPIENT_TYPE_DETAILS"};
                upn = "USER_PRINCIPAL_NAME";
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            } else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnList = new String[]{"OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS"};
                upn = "MAILBOX_UPN";
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                columnList = new String[]{tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS", "GROUP_TYPE"};
                upn = "EMAIL_ADDRESS";
                query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);

            if (filterObj != null) {
                // A GROUPS filter keeps members of the given groups by joining on the address;
                // REPORT_ID becomes the group members report, and eSTATUS flags that it has not
                // been generated.
                if (filterObj.has("GROUPS")) {
                    String[] groupIds = JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
                    query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365GroupMembers"), new String[]{upn}, new String[]{"EMAIL_ADDRESS"}, Join.INNER_JOIN));
                    crit = crit.and(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupIds, QueryConstants.IN);
                    crit = crit.and(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    query.setCriteria(crit);

                    reportId = ReportHandler.getReportId("GROUP_MEMBERS");
                    Long groupMembersGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, Boolean.valueOf(true));
                    if (groupMembersGenId == null) {
                        dataModel.put("eSTATUS", "o365.component.users_selection.generate_report");
                    }
                } else if (filterObj.has("USERS")) {
                    // A USERS filter keeps only the given object ids.
                    String[] userId = JSONUtil.getStringArray(filterObj.getJSONArray("USERS"));
                    crit = crit.and(Column.getColumn(tableName, "OBJECT_ID"), userId, QueryConstants.IN);
                    query.setCriteria(crit);
                }
            }

            // Paging follows getProfiles: a page of -1 or past the end becomes the last page, and
            // the start row is 1-based or 0 when empty.
            int totalUsers = ReportHandler.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = (totalUsers % recPerPage) == 0 ? maxPageNav : maxPageNav + 1;
            }
            startCount = totalUsers == 0 ? 0 : 1 + ((recPerPage * pageNav) - recPerPage);
            query.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            if (dataSet.next()) {
                do {
                    JSONObject usersDetails = new JSONObject();

                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    Object upnObject = dataSet.getValue(columnList[2]);
                    String upnValue = upnObject != null ? upnObject.toString() : null;
                    if (upnValue == null || upnValue.equals("")) {
                        // A missing or empty address is shown as "-".
                        usersDetails.put("USER_PRINCIPAL_NAME", "-");
                    } else {
                        usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
                    }
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    // ENABLED is true only when navigation carries REPORT_PROFILE_ID and the row
                    // joined to the profile's selection.
                    if (navigation != null && navigation.has("REPORT_PROFILE_ID")) {
                        if (dataSet.getValue("REPORT_PROFILE_ID") != null) {
                            usersDetails.put("ENABLED", true);
                        } else {
                            usersDetails.put("ENABLED", false);
                        }
                    } else {
                        usersDetails.put("ENABLED", false);
                    }
                    if (tableName.equalsIgnoreCase("O365Users")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else if (!tableName.equalsIgnoreCase("O365Groups")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "MAILUSER");
                    } else {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("GROUP_TYPE"));
                        usersDetails.put("TARGET_TYPE", "GROUPS");
                    }

                    users.put(usersDetails);
                    endCount++;
                } while (dataSet.next());
                // Users rows get mailbox recipient types, matched by UPN.
                if (tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }

                dataModel.put("USERS", users);
            }

            if (navigation == null) {
                navigation = new JSONObject();
            }

            navigation.put("START_COUNT", totalUsers < 1 ? 0 : startCount);
            // END_COUNT adds this page's rows to the rows before it: page 3 at 25 with 3 rows
            // gives 50 + 3 = 53.
            navigation.put("END_COUNT", totalUsers < 1 ? 0 : (recPerPage * pageNav - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
            dataModel.put("IS_SEARCH", isSearch);

            // Column headers for the picker; mailboxes override the user set with their own column
            // names.
            JSONArray targetColumns;
            if (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")) {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'DisplayName','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'EmailAddress','SERVER_VALUE':'USER_PRINCIPAL_NAME'},{'CLIENT_VALUE':'Recipient','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]"); //NO I18N
            } else {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'DisplayName','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'MailAddress','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'GroupType','SERVER_VALUE':'GROUP_TYPE'}]"); //NO I18N
            }
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'DisplayName','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'EmailAddress','SERVER_VALUE':'MAILBOX_UPN'},{'CLIENT_VALUE':'Recipient','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]"); //NO I18N
            }
            dataModel.put("TARGET_COLUMNS", targetColumns);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        return dataModel;
    }

    /**
     * Copies the chosen view's columns into profileDetails. VIEW_COLUMNS and VIEW_FILTER are
     * parsed from JSON text into arrays, with SUMMARY_VIEW and FILTER_VIEW telling whether each
     * exists. If nothing matches, nothing is added; errors are only printed.
     */
    public static void getViewDetails(JSONObject profileDetails) {
        try {
            Criteria c = null;
            // A VIEW_TYPE of -1 asks for the report profile's default view; any other value looks
            // the view up by VIEW_ID.
            if (profileDetails.opt("VIEW_TYPE").equals(-1)) {
                c = new Criteria(
                        Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
                        profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),
                        VIEW_ONLY_PROFILE, QueryConstants.EQUAL));
            } else {
                c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"),
                        profileDetails.getLong("VIEW_ID"), QueryConstants.EQUAL);
            }

            DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);

            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("O365ReportProfileCustomView");
                List<String> columns = r.getColumns();

                for (String column : columns) {
                    if (column.equalsIgnoreCase("VIEW_COLUMNS")) {
                        if (r.get(column) == null) {
                            profileDetails.put("SUMMARY_VIEW", false);
                        } else {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("SUMMARY_VIEW", true);
                        }
                    } else if (column.equalsIgnoreCase("VIEW_FILTER")) {
                        if (r.get(column) == null) {
                            profileDetails.put("FILTER_VIEW", false);
                        } else {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("FILTER_VIEW", true);
                        }
                    } else {
                        profileDetails.put(column, r.get(column));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the views of a report profile that the current user owns or that have no owner, such
     * as the shared default views seeded by populateDefaultProfiles. Only id, name and type are
     * returned in CUSTOM_VIEWS, empty when none match.
     */
    public static void getCustomViews(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(
                Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
                reportProfileId, QueryConstants.EQUAL);

        Criteria userCrit = new Criteria(
                Column.getColumn("O365ReportProfileCustomView", "USER_ID"),
                AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
        userCrit = userCrit.or(new Criteria(
                Column.getColumn("O365ReportProfileCustomView", "USER_ID"), null,
                QueryConstants.EQUAL));

        c = c.and(userCrit);

        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
        JSONArray views = new JSONArray();
        // Ascending VIEW_TYPE puts the default view (-1) before user views (1).
        dObj.sortRows("O365ReportProfileCustomView", new SortColumn[]{new SortColumn(
                Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), true)});

        if (!dObj.isEmpty()) {
            Row dummyRow = new Row("O365ReportProfileCustomView");
            List<String> columns = dummyRow.getColumns();
            for (Iterator<Row> it = dObj.getRows("O365ReportProfileCustomView", c); it.hasNext(); ) {
                Row r = it.next();
                JSONObject view = new JSONObject();
                view.put("VIEW_ID", r.get("VIEW_ID"));
                view.put("VIEW_NAME", r.get("VIEW_NAME"));
                view.put("VIEW_TYPE", r.get("VIEW_TYPE"));
                views.put(view);
            }
        }
        auditData.put("CUSTOM_VIEWS", views);
    }

    /**
     * Copies every column of the report profile into reportDetails; an unknown id adds nothing.
     */
    public static void getReportProfileDetails(JSONObject reportDetails) throws Exception {

        DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE,
                new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"),
                        reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            List<String> columns = r.getColumns();
            for (String column : columns) {
                reportDetails.put(column, r.get(column));
            }
        }

    }

    /**
     * Looks up a base profile id by PROFILE_NAME. Unlike the Long overload, failures propagate,
     * including a null pointer when no row matches.
     */
    public static Long getProfileId(String name) throws Exception {
        Row r = CommonUtil.getPersistence()
                .get(PROFILE_TABLE,
                        new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_NAME"), name, QueryConstants.EQUAL))
                .getFirstRow(PROFILE_TABLE);
        return (Long) r.get("PROFILE_ID");
    }

    /**
     * Returns false for an unknown report profile as well as for a disabled one.
     */
    public static boolean isProfileEnabled(Long reportProfileId) throws Exception {
        boolean isProfileEnabled = false;
        DataObject dObj = CommonUtil.getPersistence().get(REPORT_PROFILE_TABLE,
                new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"),
                        reportProfileId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            isProfileEnabled = (Boolean) r.get("ENABLED");
        }

        return isProfileEnabled;
    }


    /**
     * Lists name and display name of each profile column whose COLUMN_TYPE is not -1. The argument
     * is matched against O365ProfileVsColumns.PROFILE_ID.
     */
    public static JSONArray getProfileMacros(Long reportProfileId) throws Exception {
        JSONArray macros = new JSONArray();
        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        Criteria c = new Criteria(
                Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), -1L, QueryConstants.NOT_EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get(tables, c);

        if (!dObj.isEmpty()) {
            for (Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails"); it.hasNext(); ) {
                JSONObject macro = new JSONObject();
                Row r = it.next();
                macro.put("COLUMN_NAME", r.get("COLUMN_NAME"));
                macro.put("COLUMN_DISPLAY_NAME", r.get("COLUMN_DISPLAY_NAME"));
                macros.put(macro);
            }
        }

        return macros;
    }

    /**
     * Puts UI_COMPONENTS into uiComponents, one object per UI component of the base profile merged
     * with its criteria map row. It is null when the profile has no components and not set when an
     * error occurs.
     */
    public static void getUIComponents(JSONObject uiComponents) throws Exception {
        JSONArray components = null;
        try {

            Criteria crit = null;
            // Without PROFILE_ID, getProfileDetails is used to fill it from REPORT_PROFILE_ID.
            if (!uiComponents.has("PROFILE_ID")) {
                getProfileDetails(uiComponents);
            }
            List<String> tablesList = new ArrayList<>();
            tablesList.add("O365ProfileVsComponents");
            tablesList.add("O365UIComponents");
            tablesList.add("O365ProfileCriteriaMap");
            crit = new Criteria(
                    Column.getColumn("O365ProfileVsComponents", "PROFILE_ID"),
                    uiComponents.getLong("PROFILE_ID"), QueryConstants.EQUAL);
            crit = crit
                    .and(Column.getColumn("O365UIComponents", "COMPONENT_ID"),
                            Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), QueryConstants.EQUAL);
            Join compJoin = new Join("O365ProfileVsComponents", "O365UIComponents", crit, Join.LEFT_JOIN);
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileVsComponents"));
            query.setCriteria(crit);
            query.addJoin(compJoin);
            query.addSelectColumn(Column.getColumn("O365UIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ProfileVsComponents", "*"));
            DataObject dT = CommonUtil.getPersistence().get(tablesList, crit);
            JSONObject componentDataModel;
            if (!dT.isEmpty()) {
                components = new JSONArray();
                for (Iterator iterator = dT.getRows("O365UIComponents"); iterator.hasNext(); ) {
                    componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {

                        // COMPONENT_TYPE is stored as a flag named by its value, for example a
                        // type X becomes X: true.
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String) comRow.get(column), true);
                        } else {
                            componentDataModel.put(column, comRow.get(column));
                        }
                        // A DB_TIME_PERIOD component gets a default window from 31 days back
                        // (2678400000 ms is 31 × 86400000) to one day ahead.
                        if (comRow.get(column) != null && comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD")) {
                            componentDataModel.put("START_TIME", System.currentTimeMillis() - 2678400000L);
                            componentDataModel.put("END_TIME", System.currentTimeMillis() + 86400000L);
                        }
                    }

                    // The component's profile link row supplies CRITERIA_ID, whose criteria map
                    // columns are merged in and may overwrite same-named component values.
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), QueryConstants.EQUAL));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), QueryConstants.EQUAL));
                    columns = comRow.getColumns();
                    for (String column : columns) {

                        componentDataModel.put(column, comRow.get(column));
                    }
                    components.put(componentDataModel);
                }
            }
            uiComponents.put("UI_COMPONENTS", components);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the current user's column layout for a report profile. COLUMN_DETAILS is JSON text of
     * objects with COLUMN_ID, IS_VISIBLE and COLUMN_INDEX. Existing rows are updated, new ones
     * added, and unsent columns kept, all in one update.
     */
    public static void customizeColumns(JSONObject auditData) throws Exception {
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        JSONArray allColumns = new JSONArray(auditData.getString("COLUMN_DETAILS"));
        Criteria c = new Criteria(
                Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"),
                reportProfileId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));

        DataObject customColumns = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns", c);

        for (int i = 0; i < allColumns.length(); i++) {
            JSONObject column = allColumns.getJSONObject(i);
            Row oldRow = customColumns.getRow(
                    "O365ReportProfileCustomColumns",
                    new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"),
                            column.get("COLUMN_ID"), QueryConstants.EQUAL));
            if (oldRow != null) {
                oldRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                oldRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                customColumns.updateRow(oldRow);
            } else {
                Row newRow = new Row("O365ReportProfileCustomColumns");
                newRow.set("REPORT_PROFILE_ID", reportProfileId);
                newRow.set("USER_ID", userId);
                newRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                newRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                newRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                customColumns.addRow(newRow);
            }
        }
        CommonUtil.getPersistence().update(customColumns);
    }

    /**
     * Removes the current user's saved column layout for the report profile; other users' layouts
     * remain. Errors are only printed.
     */
    public static void resetCustomizeColumn(Long reportProfileId) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a user view (VIEW_TYPE 1) owned by the current user. GROUP_BY_COLUMNS and
     * FILTER_CONTAINER are stored as text, which getViewDetails later parses as JSON arrays.
     */
    public static void createNewView(JSONObject auditData) throws Exception {

        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Long userId = AuthUtil.getUserCredential().getUserId();
        DataObject dObj = new WritableDataObject();
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID", reportProfileId);
        r.set("USER_ID", userId);
        r.set("VIEW_NAME", auditData.getString("VIEW_NAME"));
        r.set("VIEW_TYPE", 1L);
        if (auditData.has("GROUP_BY_COLUMNS")) {
            r.set("VIEW_COLUMNS", auditData.optString("GROUP_BY_COLUMNS"));
        }

        if (auditData.has("FILTER_CONTAINER")) {
            r.set("VIEW_FILTER", auditData.optString("FILTER_CONTAINER"));
        }
        dObj.addRow(r);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Both REPORT_PROFILE_ID and VIEW_ID must match, so a view id from another report profile
     * deletes nothing.
     */
    public static void deleteCustomView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(
                Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
                reportProfileId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"),
                auditData.getString("VIEW_ID"), QueryConstants.EQUAL));

        CommonUtil.getPersistence().delete(c);
    }

    /**
     * True when the user owns a menu row for the report profile; createAuditLHSRow sets USER_ID
     * only on non-default rows, so seeded defaults give false. Errors also give false.
     */
    public static Boolean isUserSpecifiedProfile(Long userId, Long reportProfile) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), reportProfile, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", criteria);
            return dO.size("O365ProfileLHSPanelMenus") > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
