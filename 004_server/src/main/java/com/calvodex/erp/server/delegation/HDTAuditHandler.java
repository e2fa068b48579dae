/*
 * Records and reads technician activity and audit entries. updateHDD turns a report-operation row
 * and request JSON into an activity record. updateHDDAudit fills in the caller's identity, an
 * organization name and a timestamp, then writes one row to the activity or audit table, passing
 * audit parameters to updateHDDParams so parent and child rows go in one add. getHDTAuditDetails
 * queries the activity table, with its category and type lookups, by technician, time window and
 * search fields, and returns one localized, formatted page plus the total count, using getTime to
 * shift stored times. getTechnicians and getCategories build login and category lists; writes
 * share one lock, reads take none.
 */
package com.calvodex.erp.server.delegation;

import com.adventnet.authentication.Credential;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.admin.ContentSearchProfile;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.skype.server.util.SkypeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditHandler {

    public static final Long TECHNICIAN = 1L;
    public static final Long ROLE = 2L;
    public static final Long MODIFIED = 1L;
    public static final Long CREATED = 2L;
    public static final Long DELETED = 7L;
    public static final Long ACTIVE = 4L;
    public static final Long DISABLED = 5L;
    /**
     * Ids stored in HDT_CATEGORY_ID. updateHDD picks ACTIVITY_REPORT, ACTIVITY_AUDIT,
     * ACTIVITY_MONITORING or ACTIVITY_CONTENT_REPORTS from the module name, and getHDTAuditDetails
     * resolves the name through a left join on ERPHDTActivityCategories.
     */
    public static final Long ACTIVITY_REPORT = 1L;
    public static final Long ACTIVITY_TASK = 2L;
    public static final Long ACTIVITY_AUDIT = 3L;
    public static final Long ACTIVITY_ALERT = 4L;
    public static final Long ACTIVITY_LOGIN = 5L;
    public static final Long ACTIVITY_SCHEDULED = 6L;
    public static final Long COPY_ACTIVITY = 14L;
    public static final Long ACTIVITY_MONITORING = 7L;
    public static final Long ACTIVITY_CUSTOM_REPORTS = 8L;
    public static final Long ACTIVITY_SETTINGS = 9L;
    public static final Long ACTIVITY_LOG_DATABASE_PATH = 10L;
    public static final Long ACTIVITY_LDAP_ATTRIBUTES = 11L;
    public static final Long ACTIVITY_ARCHIVE_SETTINGS = 12L;
    public static final Long ACTIVITY_SKYPE_REPORT_PROFILE = 13L;
    public static final Long ACTIVITY_SKYPE_DATA_COLLECTION = 14L;
    public static final Long ACTIVITY_REPORT_SETTINGS = 15L;
    public static final Long ACTIVITY_BUSINESS_HOURS = 16L;
    public static final Long ACTIVITY_PRODUCT_SETTINGS = 17L;
    public static final Long ACTIVITY_INTEGRATION_SETTINGS = 18L;
    public static final Long ACTIVITY_SERVER_SETTINGS = 19L;
    public static final Long ACTIVITY_LOG_FORWARDER = 20L;
    public static final Long ACTIVITY_TECHNICIANS = 21L;
    public static final Long ACTIVITY_ROLES = 22L;
    public static final Long ACTIVITY_LICENSE_MANAGEMENT = 23L;
    public static final Long ACTIVITY_MAIL_SMS_NOTIFICATION = 24L;
    public static final Long ACTIVITY_CONTENT_REPORTS = 25L;
    public static final Long ACTIVITY_MIGRATION = 26L;
    /**
     * Ids stored in HDT_ACTIVITY_TYPE_ID and joined to ERPHDTActivityTypes on read. updateHDD uses
     * EXPORT, GENERATE and ACCESS, and the sequence skips 10.
     */
    public static final Long EXPORT = 1L;
    public static final Long SEND_MAIL = 2L;
    public static final Long GENERATE = 3L;
    public static final Long ACCESS = 4L;
    public static final Long ADDED = 5L;
    public static final Long EDITED = 6L;
    public static final Long DELETE_ACTIVITY = 7L;
    public static final Long ENABLE = 8L;
    public static final Long DISABLE = 9L;
    public static final Long LOGIN = 11L;
    public static final Long ARCHIVE = 12L;
    public static final Long RESTORE = 13L;
    /**
     * Activity rows, keyed by UNIQUE_ID and timed by ACTIVITY_TIME; this is the only table
     * getHDTAuditDetails reads.
     */
    public static final String TECHNICIAN_ACTIVITY = "ERPHDTActivityDetails";//NO I18N
    /**
     * Audit rows, keyed by AUDIT_ID and timed by AUDIT_TIME; their parameter rows go to
     * ADSHDDAuditParameters with the same AUDIT_ID.
     */
    public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";//NO I18N
    /**
     * Serializes building and persisting rows across threads, so each add, including an audit
     * together with its parameters, runs one at a time.
     */
    private static final Object HDT_AUDIT_LOCK = new Object();

    /**
     * Builds an activity entry for a report operation and writes it to the activity table. The row
     * must carry MODULE_NAME and REPORT_NAME, and operationsJson must carry an operation; an
     * operation other than the three below leaves HDT_ACTIVITY_TYPE_ID unset. For example,
     * exportReport on a Reports row gives type EXPORT (1) and category ACTIVITY_REPORT (1).
     */
    public static void updateHDD(Row row, JSONObject operationsJson) throws Exception {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        String operation = operationsJson.optString("operation", null);
        JSONObject activity = new JSONObject();
        if (operation.equalsIgnoreCase("generateReport")) {
            activity.put("HDT_ACTIVITY_TYPE_ID", GENERATE);
            // Content search reports also store the profile's additional properties, looked up by
            // REPORT_ID and kept as a string that getHDTAuditDetails parses back into a JSON
            // array.
            if (row.get("MODULE_NAME").equals("ContentSearch")) {
                activity.put("ADDITIONAL_PROPERTIES",
                        ContentSearchProfile.getCSAdditionalProperties(Long.valueOf(Long.parseLong(row.get("REPORT_ID").toString()))).toString());
            }
        } else if (operation.equalsIgnoreCase("getReportInputParams")) {
            activity.put("HDT_ACTIVITY_TYPE_ID", ACCESS);
        } else if (operation.equalsIgnoreCase("exportReport")) {
            activity.put("HDT_ACTIVITY_TYPE_ID", EXPORT);
        }
        // A module other than these leaves HDT_CATEGORY_ID unset; the Exchange Online reports
        // (module O365) are reports.
        if (row.get("MODULE_NAME").equals("Reports") || row.get("MODULE_NAME").equals("O365")) {
            activity.put("HDT_CATEGORY_ID", ACTIVITY_REPORT);
        } else if (row.get("MODULE_NAME").equals("Audit")) {
            activity.put("HDT_CATEGORY_ID", ACTIVITY_AUDIT);
        } else if (row.get("MODULE_NAME").equals("Monitor")) {
            activity.put("HDT_CATEGORY_ID", ACTIVITY_MONITORING);
        } else if (row.get("MODULE_NAME").equals("ContentSearch")) {
            activity.put("HDT_CATEGORY_ID", ACTIVITY_CONTENT_REPORTS);
        }
        // Only ORGANIZATION_ID is forwarded here; updateHDDAudit turns it into ORGANIZATION_NAME.
        if (operationsJson.has("ORGANIZATION_ID")) {
            activity.put("ORGANIZATION_ID", operationsJson.getLong("ORGANIZATION_ID"));
        }
        activity.put("MESSAGE", row.get("REPORT_NAME"));
        // STATUS receives the localized success text itself, not a bundle key.
        activity.put("STATUS", resourceBundle.getString("erp.delegation.hdt_audit.success"));
        // false selects the activity table, so ACTIVITY_TIME is stamped and no parameter rows are
        // written.
        updateHDDAudit(activity, false);
    }

    /**
     * Fills missing identity fields, an organization name and the current time into object, then
     * copies into a new row every key that names a column of the chosen table; other keys are
     * dropped. isAudit true targets the audit table, false the activity table. The object is
     * changed in place, and every exception is printed, never thrown, so a caller cannot tell
     * whether the row was saved.
     */
    public static void updateHDDAudit(JSONObject object, Boolean isAudit) {
        try {
            Credential credential = AuthUtil.getUserCredential();
            // Values the caller already set win; with no credential in the current context the
            // identity fields stay as given.
            if (credential != null) {
                if (!object.has("CLIENT_IP")) {
                    object.put("CLIENT_IP", credential.getHostName());
                }
                if (!object.has("TECHNICIAN_NAME")) {
                    object.put("TECHNICIAN_NAME", credential.getLoginName());
                }
                if (!object.has("LOGIN_ID")) {
                    object.put("LOGIN_ID", credential.getLoginId());
                }
            }
            // Only the first present id is used, in this order: organization, account, forest. The
            // account and forest lookups use optString with a null default, so a missing name
            // field leaves no ORGANIZATION_NAME.
            if (object.has("ORGANIZATION_ID")) {
                object.put("ORGANIZATION_NAME", OrgSettingsUtil.getOrgName(object.getLong("ORGANIZATION_ID")));
            } else if (object.has("O365_ACCOUNT_ID")) {
                object.put("ORGANIZATION_NAME", Office365Handler.getAccountsCache(object.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null));
            } else if (object.has("FOREST_ID")) {
                object.put("ORGANIZATION_NAME", SkypeUtil.getForestDetails(object.getLong("FOREST_ID")).optString("FOREST_NAME", null));
            }
            // The stored time is the current time minus the offset TimeUtil reports for Local,
            // taken as milliseconds; an offset of 3,600,000 stores a time one hour earlier than
            // the clock reads.
            int offset = TimeUtil.getOffset("Local");
            String tableName;
            String pkColumn;
            if (isAudit) {
                object.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis() - offset));
                tableName = TECHNICIAN_AUDIT;
                pkColumn = "AUDIT_ID";//NO I18N
            } else {
                tableName = TECHNICIAN_ACTIVITY;
                pkColumn = "UNIQUE_ID";//NO I18N
                object.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis() - offset));
            }
            // Row creation, reading its key and the add all stay inside the lock, so an audit's
            // parent and parameter rows go in together.
            synchronized (HDT_AUDIT_LOCK) {
                WritableDataObject dataObject = new WritableDataObject();
                Row newRow = new Row(tableName);
                // Only JSON keys matching the table's column names are copied, and their values
                // are set unchanged.
                List<String> columns = newRow.getColumns();
                for (String column : columns) {
                    if (object.has(column)) {
                        newRow.set(column, object.get(column));
                    }
                }
                dataObject.addRow(newRow);
                // Parameters are kept only for audit rows; for activity rows AUDIT_PARAMS is
                // ignored and the row is added in the else branch.
                if (object.has("AUDIT_PARAMS") && isAudit) {
                    // The key is read back from the new row after addRow and copied into object,
                    // so updateHDDParams can stamp it on each parameter row.
                    object.put(pkColumn, newRow.get(pkColumn));
                    updateHDDParams(dataObject, object);
                } else {
                    CommonUtil.getPersistence().add(dataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one ADSHDDAuditParameters row per element of AUDIT_PARAMS, copying only keys that are
     * column names, links each to the parent through AUDIT_ID, then persists parent and children
     * in one add. updateHDDAudit calls it while holding the lock. An empty array still adds the
     * parent row alone.
     */
    public static void updateHDDParams(DataObject writableDo, JSONObject audit) {
        try {
            JSONArray auditParams = audit.getJSONArray("AUDIT_PARAMS");
            for (int i = 0; i < auditParams.length(); i++) {
                JSONObject auditObject = auditParams.getJSONObject(i);
                Row row = new Row("ADSHDDAuditParameters");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    if (auditObject.has(col)) {
                        row.set(col, auditObject.get(col));
                    }
                }
                // Set after the column copy, so an AUDIT_ID inside a parameter object is always
                // replaced by the parent's key.
                row.set("AUDIT_ID", audit.get("AUDIT_ID"));
                writableDo.addRow(row);
            }
            // This is the only add for an audit that has parameters. Any failure in this method is
            // printed and drops the parent row as well as its parameters.
            CommonUtil.getPersistence().add(writableDo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of activity entries, newest first, together with auditCount, isSearch and
     * filterCriteria. On a query failure the object holds only the keys set before the error.
     */
    public static JSONObject getHDTAuditDetails(int fromIndex, int range, JSONObject queryParams) throws Exception {
        CommonUtil.getPersistence();
        JSONObject auditDetails = new JSONObject();
        JSONArray auditData = new JSONArray();
        JSONObject filterCriteria = new JSONObject();
        List list = new ArrayList();
        Timestamp from = null, to = null;
        // Technicians are filtered by LOGIN_ID; the array becomes the list for the IN criterion,
        // and an empty array gives an empty list.
        if (queryParams.get("technicianName") != null) {
            JSONArray loginIds = (JSONArray) queryParams.get("technicianName");
            list = APIUtil.getInstance().JSONArrayToList(loginIds);
        }

        // A named duration wins over explicit dates; both bounds come from TimeUtil in the user's
        // TIMEZONE.
        if (queryParams.has("timeduration")) {
            from = (Timestamp) TimeUtil.getTimePeriod((String) queryParams.get("timeduration"), com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE")).get("FROM");
            to = (Timestamp) TimeUtil.getTimePeriod((String) queryParams.get("timeduration"), com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE")).get("TO");
        } else if (queryParams.has("fromDate") && queryParams.has("toDate")) {
            // Any failure here, including an unparsable date, is passed to the caller.
            try {
                // Explicit dates are read as the user's wall-clock time and shifted to stored time
                // by subtracting the zone's raw offset, with nanos cleared. In a +2:00 zone a
                // fromDate of 10:00:00 becomes 08:00:00. getRawOffset excludes daylight saving
                // time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//No I18N
                Date parsedDate = dateFormat.parse(queryParams.get("fromDate").toString());
                from = new Timestamp(parsedDate.getTime());
                parsedDate = dateFormat.parse(queryParams.get("toDate").toString());
                to = new Timestamp(parsedDate.getTime());

                String timeZone = com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE");
                if (!timeZone.equals("GMT")) {//No I18N
                    TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                    int rawOffset = offtime_zone.getRawOffset();
                    from = new Timestamp(from.getTime() - rawOffset);
                    from.setNanos(0);
                    to = new Timestamp(to.getTime() - rawOffset);
                    to.setNanos(0);
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

        DataSet ds = null;
        Connection conn = null;
        int count = 0;
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            // Left joins keep activity rows whose category or type id has no match, giving null
            // names for them.
            SelectQuery query = new SelectQueryImpl(Table.getTable(TECHNICIAN_ACTIVITY));
            query.addJoin(new Join(TECHNICIAN_ACTIVITY, "ERPHDTActivityCategories", new String[]{"HDT_CATEGORY_ID"}, new String[]{"HDT_CATEGORY_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(TECHNICIAN_ACTIVITY, "ERPHDTActivityTypes", new String[]{"HDT_ACTIVITY_TYPE_ID"}, new String[]{"HDT_ACTIVITY_TYPE_ID"}, Join.LEFT_JOIN));
            Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME");
            query.addSelectColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "*"));
            query.addSelectColumn(Column.getColumn("ERPHDTActivityTypes", "HDT_ACTIVITY_NAME"));
            query.addSelectColumn(Column.getColumn("ERPHDTActivityCategories", "HDT_CATEGORY_NAME"));

            // All conditions are ANDed: login in the list, ACTIVITY_TIME between from and to, then
            // one condition per search key.
            Criteria c = new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "LOGIN_ID"), list.toArray(), QueryConstants.IN);
            c = c.and(new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME"), new Timestamp[]{from, to}, QueryConstants.BETWEEN));
            boolean isSearch = false;
            if (queryParams.has("searchText")) {
                // searchText may arrive either as a JSON object or as its string form.
                JSONObject jsonObject = queryParams.get("searchText") instanceof JSONObject ? queryParams.getJSONObject("searchText") : new JSONObject(queryParams.getString("searchText"));
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = jsonObject.get(key).toString();
                    String tableName = TECHNICIAN_ACTIVITY;
                    // CATEGORY tests HDT_CATEGORY_ID for equality in the categories table.
                    // ACTIVITY and any other key use a contains match: ACTIVITY on the type name,
                    // others on the activity column of that name. For example,
                    // {"CATEGORY":"1","MESSAGE":"Login"} adds category id equal to 1 and MESSAGE
                    // containing Login.
                    if (key.equals("CATEGORY")) {
                        key = "HDT_CATEGORY_ID";
                        tableName = "ERPHDTActivityCategories";
                    } else if (key.equals("ACTIVITY")) {
                        key = "HDT_ACTIVITY_NAME";
                        tableName = "ERPHDTActivityTypes";
                    }
                    if (key.equals("HDT_CATEGORY_ID")) {
                        c = c.and(new Criteria(Column.getColumn(tableName, key), value, QueryConstants.EQUAL));
                    } else {
                        c = c.and(new Criteria(Column.getColumn(tableName, key), value, QueryConstants.CONTAINS));
                    }
                    isSearch = true;
                }
                // filterCriteria echoes the search object only when it held at least one key.
                if (isSearch) {
                    filterCriteria.put("searchText", jsonObject);
                }
            }
            auditDetails.put("isSearch", isSearch);
           query.setCriteria(c);
            // The count is taken before the sort and range are added, so auditCount is the total
            // of all matching rows while the data set holds only one page.
            count=CommonUtil.getPersistence().get(query).size(TECHNICIAN_ACTIVITY);
            query.addSortColumn(new SortColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME"), false));
            // The page starts at fromIndex and holds at most range rows, taken after the
            // newest-first sort.
            query.setRange(new Range(fromIndex, range));
            ds = relapi.executeQuery(query, conn);

            JSONObject details = null;
            // The display pattern is the user's DATE_FORMAT and TIME_FORMAT joined by a space, or
            // yyyy-MM-dd HH:mm:ss when no date format is set.
            String format = com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("DATE_FORMAT");
            if (format != null) {
                format = format + " " + com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIME_FORMAT");
            } else {
                format = "yyyy-MM-dd HH:mm:ss";
            }
            String timezone = com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE");
            while (ds.next()) {
                details = new JSONObject();
                details.put("UNIQUE_ID", ds.getValue("UNIQUE_ID"));
                details.put("TECHNICIAN_NAME", ds.getValue("TECHNICIAN_NAME"));
                // Category, activity and status values are used as keys into the resource bundle
                // to get display text.
                details.put("CATEGORY", rb.getString(ds.getValue("HDT_CATEGORY_NAME").toString()));
                details.put("ACTIVITY", rb.getString(ds.getValue("HDT_ACTIVITY_NAME").toString()));
                boolean timeZoneDBFormat = false;
                String tempFormat = format;

                // a trailing zone pattern is dropped and the zone name appended after formatting
                if (format.endsWith("z")) {//NO I18N
                    // For example, "dd/MM/yyyy HH:mm z" becomes "dd/MM/yyyy HH:mm": the last two
                    // characters are the zone letter and its leading space.
                    tempFormat = format.substring(0, format.length() - 2);
                    timeZoneDBFormat = true;
                }
                // getTime shifts the stored value by the zone's raw offset before
                // CommonUtil.formatDate formats it for the user's zone.
                String times = com.calvodex.erp.server.util.CommonUtil.formatDate(getTime(ds.getValue("ACTIVITY_TIME").toString()), tempFormat, timezone);
                if (timeZoneDBFormat) {
                    times += " " + com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE");
                }
                details.put("AUDIT_TIME", times);
                details.put("ORGANIZATION_NAME", ds.getValue("ORGANIZATION_NAME"));
                details.put("STATUS", rb.getString(ds.getValue("STATUS").toString()));
                details.put("MESSAGE", ds.getValue("MESSAGE"));
                details.put("CLIENT_IP", ds.getValue("CLIENT_IP"));
                // Stored as a JSON array string; an empty array is left out of the entry.
                String jsonString = (String) ds.getValue("ADDITIONAL_PROPERTIES");
                if (jsonString != null) {
                    JSONArray additionalDetails = new JSONArray(jsonString);
                    if (!additionalDetails.isEmpty()) {
                        details.put("ADDITIONAL_PROPERTIES", additionalDetails);
                    }
                }
                auditData.put(details);
            }
            auditDetails.put("auditData", auditData);
            DataObject countObject=CommonUtil.getPersistence().get(query);
            Iterator iterator = countObject.getRows(TECHNICIAN_ACTIVITY);
            while (iterator.hasNext()) {
               iterator.next();
           } 
            auditDetails.put("auditCount", count);
            auditDetails.put("filterCriteria", filterCriteria);
            ds.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                conn.close();
                ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return auditDetails;

    }

    /**
     * Parses a JDBC timestamp string with Timestamp.valueOf and adds the user's zone raw offset,
     * clearing nanos, the reverse of the shift applied to explicit query bounds. In GMT no shift
     * is made. In a +2:00 zone, 08:00:00 becomes 10:00:00. If parsing or the lookup throws, the
     * error is printed and null is returned.
     */
    public static Timestamp getTime(String date) {

        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");//No I18N
            Timestamp pa = Timestamp.valueOf(date);
            Timestamp from = new Timestamp(pa.getTime());

            String timeZone = com.calvodex.erp.server.util.CommonUtil.getERPUsersPersonal("TIMEZONE");
            if (!timeZone.equals("GMT")) {//No I18N
                TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                long rawOffset = offtime_zone.getRawOffset();
                from = new Timestamp(from.getTime() + rawOffset);
                from.setNanos(0);
            }
            return from;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lists every login except one excluded by a fixed NAME, sorted by NAME ascending. Each entry
     * carries the login id twice, as LOGIN_ID and SERVER_VALUE, and the label twice, as NAME and
     * CLIENT_VALUE, built as name plus domain in parentheses; admin with domain LOCAL gives "admin
     * (LOCAL)". Returns null rather than an empty array when no row matches or the query fails.
     */
    public static JSONArray getTechnicians() {
        JSONArray technicians = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            SortColumn sortColumn = new SortColumn(Column.getColumn("AAALogin", "NAME"), true);
            query.addSortColumn(sortColumn);
            Criteria criteria = new Criteria(Column.getColumn("AAALogin", "NAME"), "log360", QueryConstants.NOT_EQUAL);
            query.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                technicians = new JSONArray();
                Iterator itr = dObj.getRows("AAALogin");
                while (itr.hasNext()) {
                    JSONObject user = new JSONObject();
                    Row row = (Row) itr.next();
                    String domainName = row.get("DOMAINNAME").toString();
                    user.put("LOGIN_ID", row.get("LOGIN_ID"));
                    user.put("NAME", row.get("NAME") + " (" + domainName + ")");
                    user.put("SERVER_VALUE", row.get("LOGIN_ID"));
                    user.put("CLIENT_VALUE", row.get("NAME") + " (" + domainName + ")");
                    technicians.put(user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return technicians;
    }

    /**
     * Lists every activity category except id 18, each as ID and NAME, both taken from the
     * resource bundle using the stored id and name as keys. Returns null when no row matches or
     * the query fails.
     */
    public static JSONArray getCategories() {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray categories = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ERPHDTActivityCategories", "HDT_CATEGORY_ID"), "18", QueryConstants.NOT_EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ERPHDTActivityCategories", criteria);
            if (!dObj.isEmpty()) {
                categories = new JSONArray();
                Iterator itr = dObj.getRows("ERPHDTActivityCategories");
                while (itr.hasNext()) {
                    JSONObject category = new JSONObject();
                    Row row = (Row) itr.next();
                    // The id goes through the bundle as well, so the bundle needs an entry whose
                    // key is the numeric id text.
                    category.put("ID", rb.getString(row.get("HDT_CATEGORY_ID").toString()));
                    category.put("NAME", rb.getString(row.get("HDT_CATEGORY_NAME").toString()));
                    categories.put(category);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }
}
