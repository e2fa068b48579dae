/*
 * Static helpers behind the home and monitoring dashboards. They read persistence tables and raw
 * JDBC result sets and reshape the rows into nested lists, Hashtables and JSON that the dashboard
 * views render. A second group copies a user's dashboard layout from the default layout.
 * createHomeTabs stages every new tab, container, widget and menu row in one DataObject and adds
 * them all together; resetLayout and updateLayout both build on it. A third group walks archive
 * policies to find the matching report configuration, report id and alert profile ids. Many
 * methods catch every exception, print it and return an empty list, "-", -1 or null instead of
 * throwing.
 */
package com.calvodex.erp.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.dashboard.DashboardModules;
import com.calvodex.erp.server.delegation.DelegationUtil;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitorDashBoardUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.skype.server.util.SkypeUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state and every member is static, so callers use the class name directly. The
 * only shared state is the logger and the two limited-feature collections.
 */
public class DashboardUtil {

    /**
     * Layout operations log their outcome here, while data-reading failures are printed with
     * printStackTrace and never reach this logger.
     */
    static Logger out = Logger.getLogger("ERPLogger");

    /**
     * Built with Arrays.asList, so the list has a fixed size: set works but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> ALLOWED_WIDGETS_KEYS_IN_LIMITED_FEATURE = Arrays.asList(new String[] { "ORG_TRAFFIC_SUMMARY", "TOP_TRAFFIC_SENT", "TOP_TRAFFIC_RECD" });
    /**
     * Mutable static set that starts empty. When the IS_ERP_LIMITED_FEATURE system parameter is
     * "true", modifyWidgetParams removes every component whose id is missing from this set, so
     * while it stays empty, limited mode removes all widgets.
     */
    public static final HashSet<Long> ALLOWED_COMPONENTS_IN_LIMITED_FEATURE = new HashSet<>();

    /**
     * Narrows the listing to DashboardComponents rows whose DASHBOARD_COMPONENT_ID equals
     * componentId, then defers to the Criteria overload.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle, Long componentId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DashboardComponents", "DASHBOARD_COMPONENT_ID"), componentId, QueryConstants.EQUAL);
        return getDashboardList(resourceBundle, criteria);
    }

    /**
     * Passing a null Criteria makes persistence return every DashboardComponents row, so this
     * lists all components.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle) throws Exception {
        return getDashboardList(resourceBundle, (Criteria) null);
    }

    /**
     * Converts each DashboardComponents row into a Hashtable with three keys: id, title and
     * provider. The list keeps the order in which the DataObject returns rows. The resourceBundle
     * argument is not read here. Persistence failures propagate to the caller because this
     * overload declares Exception rather than catching it.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle, Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> dashboardList = new ArrayList<>();
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dashboardDO = persistence.get("DashboardComponents", criteria);
        Iterator<Row> dashboardRows = dashboardDO.getRows("DashboardComponents");
        while (dashboardRows.hasNext()) {
            Row dashboardRow = dashboardRows.next();
            Hashtable<String, Object> dashboardMap = new Hashtable<>();
            // Hashtable rejects null values, so a row with a null id, title or provider makes put
            // throw a NullPointerException, which propagates out of the method.
            dashboardMap.put("DASHBOARD_COMPONENT_ID", (Long) dashboardRow.get("DASHBOARD_COMPONENT_ID"));
            dashboardMap.put("COMPONENT_TITLE", (String) dashboardRow.get("COMPONENT_TITLE"));
            dashboardMap.put("COMPONENT_PROVIDER", (String) dashboardRow.get("COMPONENT_PROVIDER"));
            dashboardList.add(dashboardMap);
        }
        return dashboardList;
    }

    /**
     * Resolves the actual table name for a base name within an organisation. It looks only at the
     * archive policies that belong to that organisation's default, non-deleted report
     * configurations. It returns "" when nothing matches or any step fails, so callers must handle
     * an empty table name.
     */
    public static String getOriginalTable(String tableName, Long orgId) {
        String retVal = "";
        try {
            // A null array means the policy-id lookup failed, and the method then returns ""
            // without querying ArchivePolicy.
            String[] arr = getArchivePolicyIds(orgId);
            if (arr != null) {
                Criteria crit = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arr, QueryConstants.IN);
                // STARTS_WITH lets a stored TABLENAME that extends the given base name match,
                // which is why the stored name is returned rather than the argument.
                crit = crit.and(new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), tableName, QueryConstants.STARTS_WITH));
                DataObject dataObj = CommonUtil.getPersistence().get("ArchivePolicy", crit);
                // getRow with only a table name yields a single row, so if several policies share
                // the prefix only one of them is used.
                Row row = dataObj.getRow("ArchivePolicy");
                if (row != null) {
                    retVal = (String) row.get("TABLENAME");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Appends the average of each named column of tableName under crit to rowDetails, one entry
     * per column and in the columns' iteration order. Values are read back with getAsLong.
     * Failures are printed and leave rowDetails with whatever was appended before the error.
     */
    public static void addColumnAverage(String tableName, ArrayList columns, Criteria crit, ArrayList rowDetails) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Iterator itr = columns.iterator();
            while (itr.hasNext()) {
                sq.addSelectColumn(Column.getColumn(tableName, itr.next().toString()).average());
            }
            sq.setCriteria(crit);

            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(sq, conn);
                // An aggregate query normally yields one row. The "-" branch only covers a result
                // set that comes back with no row, and then adds one "-" per column so the row
                // width stays the same.
                if (ds.next()) {
                    for (int i = 1; i <= columns.size(); i++) {
                        rowDetails.add(ds.getAsLong(i));
                    }
                } else {
                    for (int i = 1; i <= columns.size(); i++) {
                        rowDetails.add("-");
                    }
                }
                ds.close();
            } finally {
                // The connection is closed in finally, so it is released even when executeQuery or
                // reading the DataSet throws.
                conn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a colon-separated duration whose last part may use a comma as decimal mark into
     * total seconds as a string. Example: "1:02:03,5" splits into ["1","02","03,5"]. The seconds
     * part gives 3.5, then 60^1 * 2 = 120 and 60^2 * 1 = 3600 are added, giving "3723.5". Any
     * parse error, or an empty input whose charAt(0) throws, returns "0".
     */
    public static String getTimeSeconds(String microSeconds) {
        String retVal = "0";
        try {
            String[] arr = microSeconds.split(":");
            int size = arr.length;
            String seconds = arr[size - 1];
            // A value starting with '-' after trimming is reported as "0" instead of a negative
            // duration.
            if (microSeconds.trim().charAt(0) == '-') {
                retVal = "0";
            } else if (size == 1) {
                // With no colon, the input is only seconds: the comma is swapped for a dot and the
                // value is returned without numeric parsing. For example, "4,2" returns "4.2".
                retVal = seconds.replaceAll(",", ".");
            } else {
                Double result = new Double(seconds.replaceAll(",", "."));
                // i is the power of 60 and j walks the earlier parts from right to left, so the
                // minutes part is multiplied by 60 and the hours part by 3600. Inputs with more
                // parts keep raising the power.
                for (int i = 1, j = size - 2; i < size; i++, j--) {
                    result += Math.pow(60, i) * new Double(arr[j]);
                }
                retVal = result.toString().replaceAll(",", ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Collects ARCHIVE_POLICY_ID values as strings for the organisation's default, non-deleted
     * report configurations so they can feed an IN criteria. Any failure returns null, which both
     * callers check before querying.
     */
    private static String[] getArchivePolicyIds(Long orgId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("AUDReportConfig", crit);
            // The array is sized by a separate count with the same criteria. The loop below fills
            // it from the fetched rows, so both must see the same number of rows.
            String[] arr = new String[CommonUtil.getCount("AUDReportConfig", crit)];
            int i = 0;
            Row repRow;
            // The for-update clause stores each id after the body has fetched the row, so arr[i]
            // receives the current row's ARCHIVE_POLICY_ID and i advances once per row.
            for (Iterator itr = dataObj.getRows("AUDReportConfig"); itr.hasNext(); arr[i++] = repRow.get("ARCHIVE_POLICY_ID").toString()) {
                repRow = (Row) itr.next();
            }
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList getDashboardAlerts(Long orgId, Criteria c, int size) {
        return getDashboardAlerts(orgId, c, size, false);
    }

    /**
     * Builds a two-element list for an alerts table. Element 0 is the list of alert rows, each
     * being severity HTML, an object or profile name, a message and a formatted time. Element 1 is
     * the column header list. The extra criteria c is ANDed with the org filter when non-null. If
     * any step throws, the partly built result is returned, possibly empty.
     */
    public static ArrayList getDashboardAlerts(Long orgId, Criteria c, int size, boolean isStorageDashboard) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The current user's date and time formats, together with the TIMEZONE system
            // parameter, are used to format every alert's timestamp and, in one branch, its
            // message.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            String format = TimeUtil.getDateFormat(loginId) + " " + TimeUtil.getTimeFormat(loginId);
            Criteria cr = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "TIMEZONE", QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("SystemParams", cr);
            Row row = dobj.getRow("SystemParams");
            String timeZone = row.get("PARAM_VALUE").toString();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlerts"));
            Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
            // NOT_EQUAL against null keeps only alerts that carry an object type.
            crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), null, QueryConstants.NOT_EQUAL));
            if (c != null) {
                crit = crit.and(c);
            }
            // Sorts newest first and then caps the fetch at size rows through the query range, so
            // the table shows the most recent alerts.
            sq.addSortColumn(new SortColumn("AUDAlerts", "TIMESTAMP", false));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_ID"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "TIMESTAMP"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_MESSAGE"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_OBJECT_NAME"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"));
            sq.setCriteria(crit);
            Range range = new Range(0, size);
            sq.setRange(range);

            String objId = "0";
            DataObject alertObj = CommonUtil.getPersistence().get(sq);
            ArrayList rowList = new ArrayList();
            Iterator alertIterator = alertObj.getRows("AUDAlerts");
            while (alertIterator.hasNext()) {
                Row alertRow = (Row) alertIterator.next();
                // ALERT_OBJECT_ID is converted to text so the branch below can compare it with
                // "0". The variable is reused across iterations and is overwritten for every row.
                objId = ((Long) alertRow.get("ALERT_OBJECT_ID")).toString();
                String objType = (String) alertRow.get("ALERT_OBJECT_TYPE");
                String message = (String) alertRow.get("ALERT_MESSAGE");
                String objName = (String) alertRow.get("ALERT_OBJECT_NAME");
                String profileName = (String) alertRow.get("ALERT_PROFILE_NAME");
                if (objName == null) {
                    objName = "-";
                }
                String timeStamp = CommonUtil.formatDateAlerts((Timestamp) alertRow.get("TIMESTAMP"), format, timeZone);
                ArrayList alertDetail = new ArrayList();
                Long alertType = (Long) alertRow.get("ALERT_PROFILE_TYPE");
                // ALERT_PROFILE_TYPE 1 renders as critical and 2 as trouble. Any other value,
                // including unknown types, falls through to attention.
                if (alertType == 1L) {
                    alertDetail.add("<i class=\"icn-severity critical-circle\"></i>" + rb.getString("erp.audit.alert.severity.critical"));
                } else if (alertType == 2L) {
                    alertDetail.add("<i class=\"icn-severity trouble-circle\"></i>" + rb.getString("erp.audit.alert.severity.trouble"));
                } else {
                    alertDetail.add("<i class=\"icn-severity attention-circle\"></i>" + rb.getString("erp.audit.alert.severity.attention"));
                }
                // Column 2 and the message source depend on the case. The storage dashboard shows
                // the profile name and the formatMsg dropdown. An alert tied to a real object id
                // shows the object name and a timezone-formatted message. Otherwise column 2 shows
                // "-" and the message uses the formatMsg dropdown built from the names in
                // ALERT_OBJECT_NAME.
                if (isStorageDashboard) {
                    alertDetail.add(profileName);
                    message = formatMsg(message, objName, objType, orgId);
                    alertDetail.add(message);
                } else if (objId != null && !objId.equals("0")) {
                    alertDetail.add(objName);
                    message = CommonUtil.formatAlertMessage(message, timeZone, loginId);
                    alertDetail.add(message);
                } else {
                    alertDetail.add("-");
                    message = formatMsg(message, objName, objType, orgId);
                    alertDetail.add(message);
                }
                alertDetail.add(timeStamp);
                rowList.add(alertDetail);
            }
            // The rows go first and the headers second, and callers index the returned list by
            // that position.
            retVal.add(rowList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.audit.alerts.severity"));
            if (!isStorageDashboard) {
                columnList.add(rb.getString("erp.report.common.column_heading_object_name"));
            } else {
                columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_profile_name"));
            }
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_message"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_generated_time"));
            // The header list is passed through MonitorDashBoardUtil.addToList and the returned
            // list replaces it.
            columnList = MonitorDashBoardUtil.addToList(columnList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns four alert counts in a fixed order for the organisation. The counts cover the time
     * window in dataModel FROM/TO and the alert profiles listed in delegatedAlertProfiles. The
     * order is: all alerts that have an object type, then TargetDAG, then Server, then
     * TargetDatabase. If a step throws, the list holds only the counts computed before it.
     */
    public static ArrayList getMonitorAlerts(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            DataObject alertDobj = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("AUDAlerts"));
            String[] selectcolumn = new String[] { "ALERT_ID", "ALERT_PROFILE_ID" };
            // dataModel must contain a delegatedAlertProfiles array, because getJSONArray throws
            // when it is missing and the method then returns an empty list.
            ArrayList delegatedProfile = (ArrayList) APIUtil.getInstance().JSONArrayToList(dataModel.getJSONArray("delegatedAlertProfiles"));
            query.addSelectColumns(DBUtil.getSelectColumnList("AUDAlerts", selectcolumn));
            query.addJoin(new Join("AUDAlerts", "AUDAlertProfile", new String[] { "ALERT_PROFILE_ID" }, new String[] { "ALERT_PROFILE_ID" }, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"), delegatedProfile.toArray(), QueryConstants.IN));
            // The first count adds a non-null object type filter. The later counts reuse the same
            // base crit with an exact type match instead, which already excludes null types.
            query.setCriteria(crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), null, QueryConstants.NOT_EQUAL)));
            alertDobj = DataAccess.get(query);
            int count = alertDobj.size("AUDAlerts");
            // The ternary keeps each reported count at zero or above whatever size returns.
            count = (count > 0) ? count : 0;
            retVal.add(count);
            // setCriteria replaces the previous filter on the same query object, so each
            // DataAccess.get runs with exactly one of the four criteria.
            query.setCriteria(crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL)));
            alertDobj = DataAccess.get(query);
            count = alertDobj.size("AUDAlerts");
            count = (count > 0) ? count : 0;
            retVal.add(count);
            query.setCriteria(crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.EQUAL)));
            alertDobj = DataAccess.get(query);
            count = alertDobj.size("AUDAlerts");
            count = (count > 0) ? count : 0;
            retVal.add(count);
            query.setCriteria(crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", QueryConstants.EQUAL)));
            alertDobj = DataAccess.get(query);
            count = alertDobj.size("AUDAlerts");
            count = (count > 0) ? count : 0;
            retVal.add(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Runs each SQL string in queries and lays out up to ten result rows side by side. Output row
     * j holds one sub-list per query. Each sub-list starts with "Monitoring Data" and is followed
     * by that query's row-j values for the column names in the matching columns.get(i) String[].
     * Timestamp-like columns are reformatted for the current user, and nulls and missing rows
     * become "-".
     */
    public static ArrayList getColumnsFromQuery(String[] queries, ArrayList columns) {
        ArrayList rowList = new ArrayList();
        ArrayList finalList = new ArrayList();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            int size = queries.length;
            // rowEmpty[j] counts, across all queries, how many columns had no row j. It decides
            // below where the output is cut off.
            int[] rowEmpty = new int[10];
            int totalColumns = 0;
            for (int i = 0; i < size; i++) {
                resultSet = statement.executeQuery(queries[i]);
                // At most ten rows are read from each result set, which caps the dashboard table
                // at ten rows whatever the query returns.
                for (int j = 0; j < 10; j++) {
                    ArrayList rowDetails = new ArrayList();
                    // The first query creates the ten row lists, and each later query appends its
                    // sub-list to the existing row at the same index.
                    if (j < rowList.size()) {
                        rowDetails = (ArrayList) rowList.get(j);
                    }
                    ArrayList rowSubCol = new ArrayList();
                    rowSubCol.add("Monitoring Data");
                    String[] columnNames = (String[]) columns.get(i);
                    int columnSize = columnNames.length;
                    // This runs inside the ten-row loop, so each query adds its column count ten
                    // times. The division after the loops turns the total back into the sum of
                    // column counts.
                    totalColumns += columnSize;
                    if (resultSet.next()) {
                        for (int k = 0; k < columnSize; k++) {
                            if (resultSet.getObject(columnNames[k]) != null) {
                                // These five columns are timestamps. Each one is parsed with the
                                // fixed pattern yyyy-MM-dd HH:mm:ss.SSS and re-rendered in the
                                // user's date/time format and the system TIMEZONE. The timezone is
                                // read from SystemParams once for every such cell.
                                if (columnNames[k].toString().equalsIgnoreCase("TIME_GENERATED") || columnNames[k].toString().equalsIgnoreCase("LAST_FULL_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_COPY_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_DIFFERENTIAL_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_INCREMENTAL_BACKUP")) {
                                    Long loginId = AuthUtil.getUserCredential().getLoginId();
                                    String format = TimeUtil.getDateFormat(loginId) + " " + TimeUtil.getTimeFormat(loginId);
                                    Criteria cr = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "TIMEZONE", QueryConstants.EQUAL);
                                    DataObject dobj = CommonUtil.getPersistence().get("SystemParams", cr);
                                    Row row = dobj.getRow("SystemParams");
                                    String timeZone = row.get("PARAM_VALUE").toString();
                                    String datetime = resultSet.getObject(columnNames[k]).toString();

                                    Timestamp timestamp = TimeUtil.getTimeStamp(datetime, "yyyy-MM-dd HH:mm:ss.SSS");
                                    String timeStampString = CommonUtil.formatDateAlerts(timestamp, format, timeZone);
                                    rowSubCol.add(timeStampString);
                                } else {
                                    rowSubCol.add(resultSet.getObject(columnNames[k]).toString());
                                }
                            } else {
                                rowSubCol.add("-");
                            }
                        }
                    } else {
                        // A missing row j still adds one "-" per column, so every sub-list keeps
                        // the query's width.
                        for (int k = 0; k < columnSize; k++) {
                            rowEmpty[j]++;
                            rowSubCol.add("-");
                        }
                    }
                    rowDetails.add(rowSubCol);
                    // set replaces the row list fetched earlier, which is the same object the
                    // sub-list was just added to, while add creates row j on the first query.
                    if (j < rowList.size()) {
                        rowList.set(j, rowDetails);
                    } else {
                        rowList.add(rowDetails);
                    }
                }
                resultSet.close();
            }
            // Example: two queries with 2 and 3 columns add (2+3)*10 = 50, which divides to 5. If
            // both lack row 4, rowEmpty[4] = 5 and output stops before row 4. If only the second
            // query lacks it, rowEmpty[4] = 3 and row 4 is kept.
            totalColumns /= 10;
            for (int j = 0; j < 10; j++) {
                // The output stops at the first row where every query was empty. Rows with at
                // least one populated query before that point are kept.
                if (rowEmpty[j] >= totalColumns) {
                    break;
                }
                finalList.add(rowList.get(j));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed only if it was opened. The last result set is closed here
            // too, because an exception can skip the close inside the loop.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finalList;
    }

    /**
     * Runs a single-value query whose result column must be named RESULT and returns its first-row
     * value as text. It returns "-" when there is no row, the value is null, the column is absent
     * or the query fails.
     */
    public static String getResultFromQuery(String query) {
        String retVal = "-";
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            // Short-circuit evaluation means getObject is only called after next has moved onto a
            // row.
            if (resultSet.next() && resultSet.getObject("RESULT") != null) {
                retVal = resultSet.getObject("RESULT").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Returns a JSON object whose three keys, Servers, Databases and Dags, each map id strings to
     * names for the organisation. Servers and databases are limited to admin-enabled, non-deleted
     * servers whose SERVER_VERSION parses above 14.0. The three keys are put only at the end, so
     * any exception, such as an unparsable version, returns an empty object.
     */
    public static JSONObject getDashboardObjects(Long orgId) {
        JSONObject objectList = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject database = new JSONObject();
        JSONObject dags = new JSONObject();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Servers"));
            sql.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sql.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sql.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sql.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sql.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sql.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
            sql.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
            sql.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"));
            sql.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
            sql.addSelectColumn(Column.getColumn("PrivateStores", "ORG_ID"));
            sql.addSelectColumn(Column.getColumn("PrivateStores", "DELETED"));
            // The inner join means a server with no PrivateStores row is never loaded and so never
            // appears under Servers, even if its version qualifies.
            Join join1 = new Join("Servers", "PrivateStores", new String[] { "SERVER_ID" }, new String[] { "SERVER_ID" }, Join.INNER_JOIN);
            sql.addJoin(join1);
            Criteria orgcrt = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            orgcrt = orgcrt.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            sql.setCriteria(orgcrt);
            DataObject dataObj = CommonUtil.getPersistence().get(sql);

            // Deleted flags are filtered in memory on the fetched DataObject rather than in the
            // SQL criteria. This lets one query serve both the server and the database loops.
            Criteria cri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            Iterator itr = dataObj.getRows("Servers", cri);
            while (itr.hasNext()) {
                Row serverRow = (Row) itr.next();
                String serverVersionStr = (String) serverRow.get("SERVER_VERSION");
                float serverVersion = new Float(serverVersionStr);
                // The version string is parsed as a float. For example, "15.1" gives 15.1 and
                // qualifies, while "14.0" does not, because the test is strictly greater than.
                if (serverVersion > 14.0) {
                    servers.put(serverRow.get("SERVER_ID").toString(), (String) serverRow.get("SERVER_NAME"));
                }
            }

            cri = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL);
            Iterator itr1 = dataObj.getRows("PrivateStores", cri);
            while (itr1.hasNext()) {
                Row databaseRow = (Row) itr1.next();
                // Each database takes its server's version from the same DataObject through
                // SERVER_ID, so a database is listed only when its own server passes the version
                // test.
                Row serverRow = dataObj.getRow("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), databaseRow.get("SERVER_ID"), QueryConstants.EQUAL));
                String serverVersionStr = (String) serverRow.get("SERVER_VERSION");
                float serverVersion = new Float(serverVersionStr);
                if (serverVersion > 14.0) {
                    database.put(databaseRow.get("PRIVATE_STORE_ID").toString(), (String) databaseRow.get("PRIVATE_STORE_NAME"));
                }
            }
            // DAGs come from a separate query that filters only by organisation and DELETED, with
            // no version test.
            orgcrt = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("DatabaseAvailGroups", orgcrt.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, QueryConstants.EQUAL)));
            Iterator itr2 = dataObj.getRows("DatabaseAvailGroups");
            while (itr2.hasNext()) {
                Row dagRow = (Row) itr2.next();
                dags.put(dagRow.get("DAG_ID").toString(), (String) dagRow.get("DAG_NAME"));
            }
            objectList.put("Servers", servers);
            objectList.put("Databases", database);
            objectList.put("Dags", dags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectList;
    }

    /**
     * Runs a two-column query of role name and value, then appends exactly four values to
     * rowDetails in the fixed roleOrder sequence, with "-" for roles the query did not return. If
     * the query fails, nothing is appended.
     */
    public static void fillRoleDetails(String query, ArrayList rowDetails) {
        String[] roleOrder = { "Client Access Server Role", "Hub Transport Server Role", "Mailbox Server Role", "Unified Messaging Server Role" };
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        Hashtable hs = new Hashtable();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                // Column 1 is the role name key and column 2 its value. A repeated role name keeps
                // the last row's value, and a null in either column throws inside toString, which
                // is caught by the outer handler.
                hs.put(resultSet.getObject(1).toString(), resultSet.getObject(2).toString());
            }
            for (int i = 0; i < 4; i++) {
                if (hs.get(roleOrder[i]) != null) {
                    rowDetails.add(hs.get(roleOrder[i]));
                } else {
                    rowDetails.add("-");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For "Databases", the object id is first turned into its server id through PrivateStores. Any
     * other objectType is treated as a server id directly. The result is true when that server has
     * a DAG_ID.
     */
    public static boolean isDagDetailsToDisplay(String objectType, Long objectId) {
        try {
            if (objectType.equals("Databases")) {
                Criteria privatestorecrit = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), objectId, QueryConstants.EQUAL);
                DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", privatestorecrit);
                objectId = (Long) dobj.getFirstRow("PrivateStores").get("SERVER_ID");
            }
            Criteria servcrit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), objectId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("Servers", servcrit);
            Long dagId = (Long) dobj.getFirstRow("Servers").get("DAG_ID");
            if (dagId != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as no matching row, answers true, so the caller's DAG details are
            // shown rather than hidden.
            return true;
        }

    }

    /**
     * Returns the SERVER_ID values of servers in the given DAG as a comma-separated string. For
     * example, servers 4 and 7 give "4,7". It returns "-1" when the DAG has no servers.
     */
    public static String getServerIds(Long objectId) {
        String retVal = "";
        int i = 1;
        try {
            Criteria servcrit = new Criteria(Column.getColumn("Servers", "DAG_ID"), objectId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("Servers", servcrit);
            Iterator itr = dobj.getRows("Servers");
            Row serverRow;
            // The body adds a comma before every row except the first, and the for-update clause
            // then appends the id. So the first row gives "4" and the second gives ",7".
            for (; itr.hasNext(); retVal += serverRow.get("SERVER_ID")) {
                serverRow = (Row) itr.next();
                if (i != 1) {
                    retVal = retVal + ",";
                }
                i++;
            }
            // retVal still holds the same "" literal when no id was appended, so this check sets
            // "-1" only in the no-server case.
            if (retVal == "") {
                retVal = "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Same output shape as getServerIds but with PRIVATE_STORE_ID values of every database on
     * every server in the DAG. The ids are grouped by server and the method falls back to "-1"
     * when none are found.
     */
    public static String getDatabaseIds(Long objectId) {
        String retVal = "";
        int i = 1;
        try {
            Criteria servcrit = new Criteria(Column.getColumn("Servers", "DAG_ID"), objectId, QueryConstants.EQUAL);
            DataObject servdobj = CommonUtil.getPersistence().get("Servers", servcrit);
            // All PrivateStores rows are fetched once and then filtered per server in memory,
            // instead of running one query per server.
            DataObject dbdobj = CommonUtil.getPersistence().get("PrivateStores", (Criteria) null);
            Iterator itr = servdobj.getRows("Servers");
            while (itr.hasNext()) {
                Row serverRow = (Row) itr.next();
                Criteria dbcrt = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                Iterator itr1 = dbdobj.getRows("PrivateStores", dbcrt);
                while (itr1.hasNext()) {
                    Row dbRow = (Row) itr1.next();
                    if (i != 1) {
                        retVal = retVal + ",";
                    }
                    retVal += dbRow.get("PRIVATE_STORE_ID");
                    i++;
                }
            }
            if (retVal == "") {
                retVal = "-1";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Loads the SQL template stored for graph_opt_id in GraphVsTable and fills its placeholders.
     * It then runs the query and returns one ordered map per result row. Any failure returns the
     * rows collected so far, usually none.
     */
    public static ArrayList<LinkedHashMap<Object, Object>> getGraphDetails(Long graph_opt_id, String dashboardObjectId, String orgId, String from, String to, String objectId) {
        ArrayList<LinkedHashMap<Object, Object>> tabledata = new ArrayList<>();
        Map<String, String> inputValues = new HashMap<>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            Criteria crt = new Criteria(Column.getColumn("GraphVsTable", "GRAPH_OPT_ID"), graph_opt_id, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("GraphVsTable", crt);
            Row row = dobj.getFirstRow("GraphVsTable");
            String query = (String) row.get("QUERY");
            // The labels "Up Time" and "Down Time" add STATUS and RESULT fragments to the
            // template: true with = 'Success', or false with != 'Success'. Other labels leave both
            // placeholders unset.
            if (dashboardObjectId.equalsIgnoreCase("Up Time")) {
                inputValues.put("STATUS", "true");
                inputValues.put("RESULT", " = 'Success'");
            } else if (dashboardObjectId.equalsIgnoreCase("Down Time")) {
                inputValues.put("STATUS", "false");
                inputValues.put("RESULT", " != 'Success'");
            }
            // Single quotes are doubled so the label stays inside a quoted SQL literal. For
            // example, it's becomes it''s.
            if (dashboardObjectId != null) {
                dashboardObjectId = dashboardObjectId.replaceAll("'", "''");
            }
            if (orgId != null) {
                // orgId must be numeric: parsing through Long drops whitespace and leading zeros.
                // For example, " 007 " becomes "7". Anything else throws NumberFormatException,
                // which is caught, and the method returns an empty list.
                orgId = String.valueOf(Long.parseLong(orgId.trim()));
            }
            inputValues.put("DashboardObjectId", dashboardObjectId);
            inputValues.put("orgId", orgId);
            inputValues.put("FROM", escapeQuotes(from));
            inputValues.put("TO", escapeQuotes(to));
            if (objectId != null) {
                inputValues.put("ObjectId", escapeQuotes(objectId));

            }
            // SQLQueryAPI.getSQLString substitutes the inputValues map into the stored template.
            // The result then passes through the query generator's replaceBooleanValue before it
            // runs.
            query = SQLQueryAPI.getSQLString(query, inputValues);
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            query = queryGenerator.replaceBooleanValue(query);
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();
            while (resultSet.next()) {
                LinkedHashMap<Object, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    // Keys are the bundle prefix plus the lower-cased column label. For example,
                    // column HOST_NAME becomes erp.monitoring.dashboard.popup.host_name, and
                    // LinkedHashMap keeps the select-list order for display.
                    columns.put("erp.monitoring.dashboard.popup." + resultSetMetaData.getColumnName(i).toLowerCase(), resultSet.getObject(i));

                }
                tabledata.add(columns);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }

            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return tabledata;
    }

    /**
     * Doubles every single quote for embedding in an SQL literal and passes null through
     * unchanged. For example, it's becomes it''s.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Normalises a boolean-like text value in place and records its alert flag under key +
     * "_ALERT". The same Hashtable is returned. A missing key leaves the table untouched, and a
     * non-String value throws ClassCastException, which is caught and leaves it unchanged.
     */
    public static Hashtable checkAndConvert(Hashtable parsedEvent, String key) {
        try {
            String value = (String) parsedEvent.get(key);

            if (value != null) {
                String newKey = new String(key + "_ALERT");
                // Only "true" or "1", ignoring case, count as true. For example, STATUS = "True"
                // becomes STATUS = "1" with STATUS_ALERT = "true", while "yes" becomes "0" with
                // "false".
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
                    value = "1";
                    parsedEvent.put(newKey, "true");
                } else {
                    value = "0";
                    parsedEvent.put(newKey, "false");
                }
                parsedEvent.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedEvent;
    }

    /**
     * Runs a raw SQL query and returns one Hashtable per row holding exactly the requested
     * columns. executeSelectQuery and getTableData consume this shape. A failure returns the rows
     * read before it, and DBUtil.safeClose releases the result set, statement and connection in
     * finally.
     */
    public static ArrayList<Hashtable<String, Object>> fillDetails(String query, String[] cols) {
        ArrayList<Hashtable<String, Object>> retVal = new ArrayList<>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                Hashtable<String, Object> rowDetails = new Hashtable<>();
                for (String colName: cols) {
                    // SQL NULL is stored as "-" because Hashtable cannot hold null values. Callers
                    // such as getTableData rely on never getting null for a requested column.
                    if (resultSet.getObject(colName) != null) {
                        rowDetails.put(colName, resultSet.getObject(colName));
                    } else {
                        rowDetails.put(colName, "-");
                    }
                }

                retVal.add(rowDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                DBUtil.safeClose(resultSet, statement, connection);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Finds the report configuration joined to the ArchivePolicy row whose TABLENAME equals
     * tableName exactly. It returns category_id, report_id and report_config_id from the first
     * matching row, or an empty Hashtable when nothing matches or the query fails.
     */
    public static Hashtable<String, Object> getReportDetails(String tableName) {
        SelectQueryImpl selQuery;
        DataObject dao;
        Hashtable<String, Object> retVal = new Hashtable<>();
        try {
            selQuery = new SelectQueryImpl(Table.getTable("ArchivePolicy"));
            selQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"));
            selQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "TABLENAME"));
            selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
            selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
            selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            Join join = new Join("ArchivePolicy", "AUDReportConfig", new String[] { "ARCHIVE_POLICY_ID" }, new String[] { "ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
            selQuery.addJoin(join);

            Criteria cri = new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), tableName, QueryConstants.EQUAL);
            selQuery.setCriteria(cri);

            dao = CommonUtil.getPersistence().get(selQuery);

            if (dao != null && !dao.isEmpty()) {
                // With an inner join, every fetched AUDReportConfig row has a matching policy, so
                // the first row's values are taken even if several configurations share the table.
                Row row = dao.getFirstRow("AUDReportConfig");
                if (row != null) {
                    retVal.put("category_id", row.get("CATEGORY_ID"));
                    retVal.put("report_id", row.get("REPORT_ID"));
                    retVal.put("report_config_id", row.get("REPORT_CONFIG_ID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Convenience overload that runs the full getTableData with hasPriStores set to true, so the
     * table is always queried when monitorTable is non-empty.
     */
    public static void getTableData(Long orgId, JSONObject dataModel, String monitorTable, String[] cols, String orderByColName, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod) {
        getTableData(orgId, dataModel, monitorTable, cols, orderByColName, whereClauseColName, dataModelCols, limit, objId, reportList, hasReportLink, hasTimePeriod, true);
    }

    /**
     * Reduces the newest ALERT_VALUE readings of one server in monitorTable to a single health
     * word and appends it to reportList. The word is Critical, Warning or Healthy, or "-" when no
     * reading exists in the window.
     */
    public static void getServerHealthTableData(JSONObject dataModel, String monitorTable, Object objId, ArrayList reportList, Boolean hasTimePeriod) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String startDate = null;
            String endDate = null;
            // With hasTimePeriod, the window is dataModel FROM/TO. When those keys are absent, it
            // falls back to today in the user's TIMEZONE setting, or in GMT when the user has
            // none. The fallback is computed even when FROM and TO are present, because optString
            // evaluates its default first.
            if(hasTimePeriod) {
                String customtimeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                if (customtimeZone != null) {
                    startDate = dataModel.optString("FROM", TimeUtil.getTimePeriod("today", customtimeZone).get("FROM").toString());
                    endDate = dataModel.optString("TO", TimeUtil.getTimePeriod("today", customtimeZone).get("TO").toString());
                } else {
                    startDate = dataModel.optString("FROM", TimeUtil.getTimePeriod("today", "GMT").get("FROM").toString());
                    endDate = dataModel.optString("TO", TimeUtil.getTimePeriod("today", "GMT").get("TO").toString());
                }
            }

            // Both bounds are strict, so readings stamped exactly at FROM or TO are excluded from
            // the latest-time search.
            Criteria cri = new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), startDate, QueryConstants.GREATER_THAN);
            cri = cri.and(Column.getColumn(monitorTable, "TIME_GENERATED"), endDate, QueryConstants.LESS_THAN);
            cri = cri.and(Column.getColumn(monitorTable, "SERVER_ID"), objId, QueryConstants.EQUAL);
            // Only readings at the single latest TIME_GENERATED in the window are examined, so
            // older unhealthy readings do not affect the result.
            Object maxTime = CommonUtil.getMaxValue(monitorTable, "TIME_GENERATED", cri);

            ArrayList<Object > rowDetails = new ArrayList<>();
            if (maxTime != null) {
                SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(monitorTable));
                selQuery.addSelectColumn(Column.getColumn(monitorTable, "ALERT_VALUE"));
                Criteria criteria = new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), maxTime, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn(monitorTable, "SERVER_ID"), objId, QueryConstants.EQUAL);
                selQuery.setCriteria(criteria);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selQuery, connection);
            }

            if (dataSet != null) {
                String health = "Healthy";
                String[] warning = new String[] { "Degraded", "Repairing", "Disabled", "Unknown", "Unavailable", "UnInitialized" };
                List<String> warningList = Arrays.asList(warning);
                // Any value containing "Unhealthy" makes the result Critical and stops the scan. A
                // value exactly equal to a warning state makes it Warning but keeps scanning in
                // case a later value is Unhealthy. With no matches it stays Healthy.
                while (dataSet.next()) {
                    if (dataSet.getValue(1).toString().contains("Unhealthy")) {
                        health = "Critical";
                        break;
                    }
                    if (warningList.contains(dataSet.getValue(1).toString())) {
                        health = "Warning";
                    }
                }
                rowDetails.add(health);
            } else {
                rowDetails.add("-");
            }

            // The append rule depends on reportList. If reportList already has entries, the values
            // are added directly to it as flat elements. If it is empty, the whole rowDetails list
            // is added as one nested element.
            if (reportList.size() > 0) {
                reportList.addAll(rowDetails);
            } else {
                reportList.add(rowDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills one dashboard row for a monitor table and appends it to reportList by the same rule as
     * getServerHealthTableData. It queries the table through executeSelectQuery and maps the
     * dataModelCols values to display text. It can also publish a report link into dataModel
     * first.
     */
    public static void getTableData(Long orgId, JSONObject dataModel, String monitorTable, String[] cols, String orderByColName, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod, Boolean hasPriStores) {
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList<Object> rowDetails = new ArrayList<>();
            ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<>();
            // When requested, the report link for monitorTable is written into dataModel with the
            // server-name column as its link column, before any data is read.
            if (hasReportLink) {
                setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
            }

            // The table is queried only when its name is non-empty and hasPriStores is true.
            // Otherwise the result stays empty and the placeholder branch below runs.
            if (!monitorTable.isEmpty() && hasPriStores) {
                resultSet = executeSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, objId, dataModel, limit, hasTimePeriod);
            }

            if (resultSet != null && !resultSet.isEmpty()) {
                // Rows are walked from last to first, and the values of every row are flattened
                // into one list in dataModelCols order.
                for (int i = resultSet.size() - 1; i >= 0; i--) {
                    Hashtable<String, Object> row = resultSet.get(i);
                    for (String colName: dataModelCols) {
                        Object val = row.get(colName);
                        // For MAILFLOW_RESULT and RESULT, "success" becomes Healthy, text
                        // containing "failure" becomes Critical, and text containing "skipped"
                        // becomes Warning, all ignoring case. Anything else, including the "-"
                        // that fillDetails uses for SQL NULL, becomes "-".
                        if (colName.equalsIgnoreCase("MAILFLOW_RESULT") || colName.equalsIgnoreCase("RESULT")) {
                            if (val.toString().toLowerCase().equalsIgnoreCase("success")) {
                                rowDetails.add("Healthy");
                            } else if (val.toString().toLowerCase().contains("failure")) {
                                rowDetails.add("Critical");
                            } else if (val.toString().toLowerCase().contains("skipped")) {
                                rowDetails.add("Warning");
                            } else {
                                rowDetails.add("-");
                            }
                        } else if (colName.equalsIgnoreCase("LAST_FULL_BACKUP") || colName.equalsIgnoreCase("LAST_COPY_BACKUP") || colName.equalsIgnoreCase("LAST_DIFFERENTIAL_BACKUP") || colName.equalsIgnoreCase("LAST_INCREMENTAL_BACKUP")) {
                            if (val.toString().equalsIgnoreCase("-")) {
                                rowDetails.add("-");
                            } else {
                                Long loginId = AuthUtil.getUserCredential().getLoginId();
                                String format = TimeUtil.getDateFormat(loginId) + " " + TimeUtil.getTimeFormat(loginId);
                                Criteria cr = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "TIMEZONE", QueryConstants.EQUAL);
                                DataObject dobj = CommonUtil.getPersistence().get("SystemParams", cr);
                                Row trow = dobj.getRow("SystemParams");
                                String timeZone = trow.get("PARAM_VALUE").toString();
                                String datetime = val.toString();
                                Timestamp timestamp = TimeUtil.getTimeStamp(datetime, "yyyy-MM-dd HH:mm:ss.SSS");
                                String timeStampString = CommonUtil.formatDateAlerts(timestamp, format, timeZone);
                                rowDetails.add(timeStampString);
                            }
                        } else {
                            rowDetails.add(val);
                        }

                    }

                }

            } else {
                // When there is no data, one placeholder per display column keeps the row width.
                // MAILFLOW_RESULT says "No Active Database" only when the table was skipped
                // because hasPriStores is false.
                for (String colName: dataModelCols) {
                    if (colName.equalsIgnoreCase("MAILFLOW_RESULT") && hasPriStores == false) {
                        rowDetails.add("No Active Database");
                    } else {
                        rowDetails.add("-");
                    }
                }
            }

            // reportList grows by the same rule as getServerHealthTableData: flat values when it
            // already has entries, otherwise rowDetails as one nested element.
            if (reportList.size() > 0) {
                reportList.addAll(rowDetails);
            } else {
                reportList.add(rowDetails);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Builds the database-specific SELECT through the query generator and reads it back with
     * fillDetails using the same cols, so the returned Hashtables hold exactly those keys. The
     * FROM and TO bounds are passed only when hasTimePeriod is set, and otherwise both are null.
     */
    public static ArrayList<Hashtable<String, Object>> executeSelectQuery(String monitorTable, String[] cols, String orderByColName, String whereClauseColName, Object objId, JSONObject dataModel, Long limit, Boolean hasTimePeriod) throws JSONException {

        String startDate = null;
        String endDate = null;
        if(hasTimePeriod) {
            startDate = dataModel.optString("FROM", null);
            endDate = dataModel.optString("TO", null);
        }

        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator(); 
        String dbQuery = qr.getSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, startDate, endDate, objId, limit);
        return fillDetails(dbQuery, cols);
    }

    /**
     * Writes HAS_REPORT_LINK, REPORT_LINK and REPORT_LINK_COLUMN into dataModel. The link comes
     * from the report configured for tableName under the Monitor category. When getReportDetails
     * finds nothing, the report id passed on is null.
     */
    public static void setReportLinkDetails(String tableName, String reportLinkColName, JSONObject dataModel) throws JSONException {
        Hashtable<String, Object> tableDetails = getReportDetails(tableName);
        Long reportId = (Long) tableDetails.get("report_id");
        String reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
        dataModel.put("HAS_REPORT_LINK", true);
        dataModel.put("REPORT_LINK", reportLink);
        dataModel.put("REPORT_LINK_COLUMN", reportLinkColName);
    }

    /**
     * Returns three message counts for one server in a fixed order: Poison, Unreachable,
     * Submission. Each is the NO_OF_MESSAGES of the queue row taken first from a newest-first
     * query in the time window, or -1 when no row matched. dataModel must hold a numeric serverId,
     * since getLong throws otherwise and the list comes back empty.
     */
    public static ArrayList getEmailQueueCount(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            // The queue data lives in the table resolved through the organisation's archive
            // policies, so an unresolved name ("") makes the queries below fail and be caught.
            String emailQueueTable = getOriginalTable("EmailQueueMonitor", orgId);
            Long serverId = dataModel.getLong("serverId");
            String from = "";
            String to = "";
            // FROM/TO from dataModel win when present. Otherwise the window is the last 7 days in
            // the system TIMEZONE parameter.
            if (dataModel.has("FROM")) {
                from = dataModel.optString("FROM", null);
                to = dataModel.optString("TO", null);
            } else {
                Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod("Last_7_Days", CommonUtil.getSymParameter("TIMEZONE"));
                from = periodMap.get("FROM").toString();
                to = periodMap.get("TO").toString();
            }
            //Poison Query
            SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
            selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
            selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
            selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
            selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
            selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));

            // Sorting TIME_GENERATED descending makes the first row of the fetched table the value
            // used as the queue's current count.
            SortColumn sortColumn = new SortColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"), false);
            selQuery.addSortColumn(sortColumn);
            Criteria crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Poison", QueryConstants.CONTAINS);
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), from, QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), to, QueryConstants.LESS_EQUAL));

            selQuery.setCriteria(crit);
            DataObject dao = CommonUtil.getPersistence().get(selQuery);
            // -1 marks "no matching queue row in the window", as distinct from a real count of 0.
            if (dao != null && !dao.isEmpty()) {
                Row row = dao.getFirstRow(emailQueueTable);
                if (row != null) {
                    Long queueCount = (Long) row.get("NO_OF_MESSAGES");
                    retVal.add(queueCount);
                }
            } else {
                retVal.add(-1L);
            }

            //Unreachable Query
            SelectQueryImpl selQuery1 = new SelectQueryImpl(Table.getTable(emailQueueTable));
            selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
            selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
            selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
            selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
            selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));

            SortColumn sortColumn1 = new SortColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"), false);
            selQuery1.addSortColumn(sortColumn1);
            Criteria crit1 = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Unreachable", QueryConstants.CONTAINS);
            crit1 = crit1.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
            crit1 = crit1.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), from, QueryConstants.GREATER_EQUAL));
            crit1 = crit1.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), to, QueryConstants.LESS_EQUAL));

            selQuery1.setCriteria(crit1);
            DataObject dao2 = CommonUtil.getPersistence().get(selQuery1);
            if (dao2 != null && !dao2.isEmpty()) {
                Row row = dao2.getFirstRow(emailQueueTable);
                if (row != null) {
                    Long queueCount = (Long) row.get("NO_OF_MESSAGES");
                    retVal.add(queueCount);
                }
            } else {
                retVal.add(-1L);
            }

            //Submission Query
            SelectQueryImpl selQuery2 = new SelectQueryImpl(Table.getTable(emailQueueTable));
            selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
            selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
            selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
            selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
            selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));

            SortColumn sortColumn2 = new SortColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"), false);
            selQuery2.addSortColumn(sortColumn2);
            Criteria crit2 = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Submission", QueryConstants.CONTAINS);
            crit2 = crit2.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
            crit2 = crit2.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), from, QueryConstants.GREATER_EQUAL));
            crit2 = crit2.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), to, QueryConstants.LESS_EQUAL));

            selQuery2.setCriteria(crit2);
            DataObject dao3 = CommonUtil.getPersistence().get(selQuery2);
            if (dao3 != null && !dao3.isEmpty()) {
                Row row = dao3.getFirstRow(emailQueueTable);
                if (row != null) {
                    Long queueCount = (Long) row.get("NO_OF_MESSAGES");
                    retVal.add(queueCount);
                }
            } else {
                retVal.add(-1L);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Same lookup as getOriginalTable but returns the matching ARCHIVE_POLICY_ID. It returns -1
     * when the org has no default configuration, the prefix matches nothing, or the query fails.
     */
    public static Long getarchivepolicyId(String tableName, Long orgId) {
        Long retVal = -1L;
        try {
            String[] arr = getArchivePolicyIds(orgId);
            if (arr != null) {
                Criteria crit = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arr, QueryConstants.IN);
                crit = crit.and(new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), tableName, QueryConstants.STARTS_WITH));
                DataObject dataObj = CommonUtil.getPersistence().get("ArchivePolicy", crit);
                Row row = dataObj.getRow("ArchivePolicy");
                if (row != null) {
                    retVal = (Long) row.get("ARCHIVE_POLICY_ID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Second step of the chain archive policy id, then report id, then alert profile id. It
     * returns the REPORT_ID of a configuration using this policy, or -1 when none exists or the
     * lookup fails.
     */
    public static Long getreportIdfromarchivepolicyId(Long archivepolicyId) {
        Long retVal = -1L;
        try {
            Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"), archivepolicyId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("AUDReportConfig", crit);
            Row row = dataObj.getRow("AUDReportConfig");
            if (row != null) {
                retVal = (Long) row.get("REPORT_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Final step of the chain: returns the ALERT_PROFILE_ID mapped to the report in
     * AUDAlertMonitorsMap, or -1 when there is no mapping or the lookup fails.
     */
    public static Long getalertprofileIdfromreportId(Long reportId) {
        Long retVal = -1L;
        try {
            Criteria crit = new Criteria(Column.getColumn("AUDAlertMonitorsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("AUDAlertMonitorsMap", crit);
            Row row = dataObj.getRow("AUDAlertMonitorsMap");
            if (row != null) {
                retVal = (Long) row.get("ALERT_PROFILE_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Turns an alert's object list into the "more" dropdown HTML shown next to the message.
     * objName holds either drive entries of the form serverId:driveNumber or comma-separated
     * object ids that are translated to display names through the org's exchange object maps.
     */
    private static String formatMsg(String message, String objName, String objType, Long orgId) {
        StringBuilder retVal = new StringBuilder();
        StringBuilder columnBuilder = new StringBuilder();
        ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
        Map<Long, String> idNameMap = new HashMap<>();
        // A colon marks drive entries, and these are formatted by getDriveNames as letter plus
        // server name.
        if (objName.indexOf(":") != -1) {
            ArrayList<String> driveNames = getDriveNames(objName, orgId, false);
            for (int i = 0; i < driveNames.size(); i++) {
                columnBuilder.append(driveNames.get(i));
                if (i != driveNames.size() - 1) {
                    columnBuilder.append(";");
                }
            }
        } else {
            // The id-to-name map is chosen by objType. Any other type leaves the map empty, so
            // every id yields an empty list entry.
            if (objType.equalsIgnoreCase("Mailbox")) {
                idNameMap = exchObjMap.getmailboxIdDisplayNameMap();
            } else if (objType.equalsIgnoreCase("Server")) {
                idNameMap = exchObjMap.getServersIDNameMap();
            } else if (objType.equalsIgnoreCase("TargetDatabase")) {
                idNameMap = exchObjMap.getprivatestoreNameIDMap();
            } else if (objType.equalsIgnoreCase("TargetPFDatabase")) {
                idNameMap = exchObjMap.getpublicstoreNameIDMap();
            }

            String splitBy = ",";
            String[] array = objName.split(splitBy);
            for (int i = 0; i < array.length; i++) {
                String objectName = null;
                try {
                    // Ids that are not numeric or not in the map produce no text, but the
                    // separator below is still added, so the entry count matches the id count. For
                    // example, "3,9" where only 3 maps to EX01 gives "EX01;".
                    objectName = idNameMap.get(new Long(array[i]));
                } catch (NumberFormatException e) {
                    objectName = null;
                }
                if (objectName != null) {
                    objectName = objectName.replaceAll("<", "&lt;");
                    objectName = objectName.replaceAll(">", "&gt;");
                    columnBuilder.append(objectName);
                }
                if (i != (array.length - 1)) {
                    columnBuilder.append(";");
                }
            }

        }
        // Each single quote becomes backslash-quote, because the regex replacement string escapes
        // both the backslash and the quote.
        String temp = columnBuilder.toString().replaceAll("'", "\\\\\\'");
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Every ";" separator becomes a list-item boundary, so "EX01;" renders as one item holding
        // EX01 and one empty item.
        temp = "<li class=\"erp-width-100\">" + temp.replaceAll(";", "</li><li class=\"erp-width-100\">") + "</li>";
        retVal.append(getDropdownHTML(message, temp, rb, true));
        return retVal.toString();
    }

    /**
     * Wraps the value and a prepared list of li items in a dropdown span whose link text is the
     * bundle's erp.common.text_more string. Both val and moreVal are inserted into the markup
     * unescaped, so callers must supply text that is already HTML-safe.
     */
    public static String getDropdownHTML(String val, String moreVal, ResourceBundle resourceBundle, boolean isInsideContainer) {
        String moreincontainer = "";
        String moreincontainer2 = "";
        String pullRight = "pull-right";
        if (isInsideContainer) {
            pullRight = "";
        }
        String dropdownHTML = "<span class=\"erp-mr-10\" style=\"color:#000000\">" + val + "&nbsp;"
                + "<div class=\"pointed-dropdown " + moreincontainer + " dropdown input-dropdown\" style=\"width: 31px\">"
                + "<a class=\"link " + moreincontainer2 + "\" data-toggle=\"dropdown\" data-container=\"body\" aria-expanded=\"true\">" + resourceBundle.getString("erp.common.text_more") + "</a>"
                + "<div class=\"dropdown-menu\" role=\"menu\" style=\"position: fixed; width: 100px!important;top: inherit!important;left: auto; \">"
                + "<span class=\"pointed-tip-arrow\"></span>"
                + "<ul class=\"contList\" style=\"max-height:500px\">"
                + moreVal
                + "</ul>"
                + "</div>"
                + "</div>"
                + "</span>";
        return dropdownHTML;
    }

    /**
     * Computes used space as a percentage and classifies it against per-server thresholds in
     * DISKUSAGECUSTOM. If the server has no threshold row, defaults of 80 and 60 are used and also
     * stored. totVol and freeSpace must be non-null, since they are unboxed before the try and a
     * null throws to the caller.
     */
    public static Hashtable getDriveStatus(Long totVol, Long freeSpace, Long serverId) {
        SelectQuery sq1 = null;
        Long critical_value;
        Long warning_value;
        Hashtable retVal = new Hashtable();
        // For example, totVol 500 and freeSpace 125 give (375/500)*100 = 75, stored as "75%".
        double usedSpace = ((double) (totVol - freeSpace) / totVol) * 100;
        retVal.put("USED_SPACE", Math.round(usedSpace) + "%");
        try {
            sq1 = new SelectQueryImpl(Table.getTable("DISKUSAGECUSTOM"));
            sq1.addSelectColumn(Column.getColumn("DISKUSAGECUSTOM", "*"));
            DataObject driveDao1 = CommonUtil.getPersistence().get("DISKUSAGECUSTOM", new Criteria(Column.getColumn("DISKUSAGECUSTOM", "SERVER_ID"), serverId, QueryConstants.EQUAL));
            critical_value = 80L;
            warning_value = 60L;
            // An existing row's thresholds replace the 80/60 defaults. The returned map always
            // reports whichever pair was used.
            if (driveDao1.size("DISKUSAGECUSTOM") > 0) {
                Row r1 = driveDao1.getFirstRow("DISKUSAGECUSTOM");
                critical_value = (Long) r1.get("DISK_USAGE_CRITICAL");
                warning_value = (Long) r1.get("DISK_USAGE_WARNING");
            } else {
                // The default row uses serverId as its own DISK_USAGE_CUSTOM_ID, so later calls
                // for the same server find it and stop inserting.
                DataObject diskUsage = CommonUtil.getPersistence().constructDataObject();
                Row diskRow = new Row("DISKUSAGECUSTOM");
                diskRow.set("DISK_USAGE_CUSTOM_ID", serverId);
                diskRow.set("SERVER_ID", serverId);
                diskRow.set("DISK_USAGE_CRITICAL", critical_value);
                diskRow.set("DISK_USAGE_WARNING", warning_value);
                diskUsage.addRow(diskRow);
                CommonUtil.getPersistence().add(diskUsage);
            }
            retVal.put("DISK_USAGE_CRITICAL", critical_value);
            retVal.put("DISK_USAGE_WARNING", warning_value);
            // Rounded usage above critical is Critical, above warning is Warning, and anything
            // else is Healthy. With 80/60, 75% is Warning, 80% is Warning and 81% is Critical.
            if (Math.round(usedSpace) > critical_value) {
                retVal.put("STATUS", "Critical");
            } else if (Math.round(usedSpace) > warning_value && Math.round(usedSpace) <= critical_value) {
                retVal.put("STATUS", "Warning");
            } else {
                retVal.put("STATUS", "Healthy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Formats comma-separated serverId:driveNumber entries as letter:(server name). When
     * exporting, a header text is added first. Entries with nothing after the colon are skipped.
     * An entry without a colon makes substring throw, and the exception propagates to the caller
     * because there is no catch here.
     */
    public static ArrayList<String> getDriveNames(String paramName, Long orgId, boolean isForExporting) {
        ArrayList<String> retVal = new ArrayList<>();
        ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
        Map<Long, String> idNameMap = new HashMap<>();
        idNameMap = exchObjMap.getServersIDNameMap();
        String splitBy = ",";
        String[] array = paramName.split(splitBy);
        // The header is added only for exports so the caller gets a ready-made first column title.
        if (isForExporting) {
            retVal.add("Drive Letter(Server Name)");
        }
        for (int i = 0; i < array.length; i++) {
            String val = array[i];
            String serverId = val.substring(0, val.indexOf(":"));
            String driveLtr = val.substring(val.indexOf(":") + 1);
            if (driveLtr != null && !driveLtr.equalsIgnoreCase("")) {
                // The drive number is offset so that 10 maps to 'A'. For example, 13 + 'A' - 10 =
                // 68, which is 'D', so "12:13" becomes D:(name of server 12).
                char c = (char) (Integer.parseInt(driveLtr.trim()) + 'A' - 10);
                retVal.add(c + ":(" + idNameMap.get(new Long(serverId)) + ")");
            }
        }
        return retVal;
    }

    /**
     * Collects the alert profile ids for a table-name prefix in an organisation. It follows the
     * default, non-deleted report configurations through their archive policy and the alert map.
     * The list is empty when nothing matches or the query fails.
     */
    public static ArrayList<Long> getAlertProfileIdListFromTableName(String orignalTable, Long orgId) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "IS_DEFAULT"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
            sql.addSelectColumn(Column.getColumn("AUDAlertMonitorsMap", "ALERT_PROFILE_ID"));
            sql.addSelectColumn(Column.getColumn("AUDAlertMonitorsMap", "REPORT_ID"));

            sql.addSelectColumn(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"));
            sql.addSelectColumn(Column.getColumn("ArchivePolicy", "TABLENAME"));
            Join join1 = new Join("AUDReportConfig", "ArchivePolicy", new String[] { "ARCHIVE_POLICY_ID" }, new String[] { "ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
            Join join2 = new Join("AUDReportConfig", "AUDAlertMonitorsMap", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN);
            sql.addJoin(join1);
            sql.addJoin(join2);

            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), orignalTable, QueryConstants.STARTS_WITH));
            sql.setCriteria(cri);
            DataObject dao = CommonUtil.getPersistence().get(sql);
            if (dao != null && !dao.isEmpty()) {
                Row row;
                // The for-update clause adds the profile id after the body fetches each
                // AUDAlertMonitorsMap row, so the list follows the DataObject's row order.
                for (Iterator<Row> iter = dao.getRows("AUDAlertMonitorsMap"); iter.hasNext(); retVal.add((Long) row.get("ALERT_PROFILE_ID"))) {
                    row = iter.next();

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the REPORT_ID stored for a layout name as text, or "" when none is configured or the
     * lookup fails.
     */
    public static String getDashboardReportId(String layoutName) {
        String reportId = "";
        try {
            Criteria cr = new Criteria(Column.getColumn("DashboardReports", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL);
            DataObject dashbordreports = CommonUtil.getPersistence().get("DashboardReports", cr);
            if (dashbordreports.size("DashboardReports") > 0) {
                Row reportRow = dashbordreports.getFirstRow("DashboardReports");
                reportId = reportRow.get("REPORT_ID").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reportId;

    }

    /**
     * Returns the CONTAINER_NAME for a container id, or null when the container does not exist or
     * the lookup fails.
     */
    public static String getContainerName(Long conId) {
        String retVal = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSLayoutcontainers", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutcontainers", crit);
            Row row = dataObj.getRow("ADSLayoutcontainers");
            if (row != null) {
                retVal = (String) row.get("CONTAINER_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Stages menu links for a container in dObj and sets its flags. The rows are only added to the
     * DataObject, and the caller persists them. The ids -1 and -2 act as flags rather than menus:
     * -1 clears IS_DEFAULT and -2 sets IS_CUSTOMIZABLE.
     */
    public static void setMenu(Row containerRow, Long[] menuIds, DataObject dObj) {
        try {
            Long priorityId = 1L;
            boolean isCustomizable = false;
            boolean isDefault = true;

            for (Long menuId: menuIds) {
                // The flag ids are skipped before the priority counter advances, so real menus get
                // 1, 2, 3 in array order. For example, [5, 8, -1, -2] links menu 5 at priority 1
                // and menu 8 at priority 2, with IS_DEFAULT false and IS_CUSTOMIZABLE true.
                if (menuId == -1L) {
                    isDefault = false;
                } else if (menuId == -2L) {
                    isCustomizable = true;
                } else {
                    Row contVsMenu = new Row("ADSContainerVsMenu");
                    contVsMenu.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
                    contVsMenu.set("MENU_ID", menuId);
                    contVsMenu.set("PRIORITY_ID", priorityId++);
                    dObj.addRow(contVsMenu);
                }
            }
            // Without the -1 and -2 entries, the container ends up default and not customizable,
            // which is why both copy routines append them.
            containerRow.set("IS_CUSTOMIZABLE", isCustomizable);
            containerRow.set("IS_DEFAULT", isDefault);
            // updateRow marks the container row changed inside the same DataObject, so the flags
            // are saved by the caller's single add.
            dObj.updateRow(containerRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is used to fetch the tabId with respect to tabName that is passed
     * for internal purpose
     *
     * @param tabName of type {@link String}
     * @return tabId of type {@link Long}
     */
    public static Long getTabId(String tabName) {
        // A null name returns null without querying, and any exception is printed and also yields
        // null.
        try {
            if (tabName == null) {
                return null;
            }
            DataObject dobj = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL, false));
            Row row = dobj.getFirstRow("ADSLayoutTabs");
            // The id goes through toString and parseLong, so it works whatever numeric type the
            // row returns.
            Long tabId = Long.parseLong(row.get("TAB_ID").toString());
            return tabId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This function is used to fetch the tabName with respect to tabId that is passed
     * for internal purpose
     *
     * @param tabId of type {@link Long}
     * @return tabName of type {@link String}
     */
    public static String getTabName(Long tabId) {
        // A null id returns null without querying, and any exception is printed and also yields
        // null.
        try {
            if (tabId == null) {
                return null;
            }
            DataObject dobj = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
            Row row = dobj.getFirstRow("ADSLayoutTabs");
            String tab_name = row.get("TAB_NAME").toString();
            return tab_name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This function is used to fetch the layoutName with respect to layoutId that is passed
     * for internal purpose
     *
     * @param layoutId of type {@link Long}
     * @return layoutName of type {@link String}
     */
    public static String getLayoutName(Long layoutId) {
        // A null id returns null without querying, and any exception is printed and also yields
        // null.
        try {
            if (layoutId == null) {
                return null;
            }
            DataObject dobj = CommonUtil.getPersistence().get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL, false));
            Row row = dobj.getFirstRow("ADSLayout");
            String tab_name = row.get("LAYOUT_NAME").toString();
            return tab_name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This function is used to get layout id
     *
     * @param layoutName of type {@link String}
     * @return layoutId of type {@link Long}
     */
    public static Long getLayoutId(String layoutName) {
        // Unlike the tab lookups, an empty result is checked explicitly and returns null. Callers
        // such as updateDashboardContainers use that null to mean the user has no layout yet.
        try {
            if (layoutName == null) {
                return null;
            }
            DataObject dobj = CommonUtil.getPersistence().get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL, false));
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("ADSLayout");
            Long tab_name = (Long) row.get("LAYOUT_ID");
            return tab_name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Rebuilds a user's home dashboard from the default layout. It lists the home tabs the role
     * may see and creates a fresh layout copy with them. Only if that succeeds does it delete the
     * old layout and its ERPDashboard link and record the new layout with its default tab. An
     * IllegalArgumentException, such as an unauthorised layout, is rethrown wrapped, while other
     * failures are logged.
     */
    public static void resetLayout(Long loginId, Long layoutId, ERPAuthObject authObject){
        try{
            JSONArray delegatedTabs = new JSONArray();
            // Each permitted home action adds the bundle key of its tab. These keys must match
            // TAB_NAME values in the default layout for createHomeTabs to copy them.
            if (HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_SERVER", authObject.getADSRoleId())) {
                delegatedTabs.put("erp.home.subtab_heading.exchange_onpremise");
            }
            if (HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_ONLINE", authObject.getADSRoleId())) {
                delegatedTabs.put("erp.common.tab_name_office365");
            }
            if (HDTRoleHandler.isActionNameAvailable("HOME_SKYPE_SERVER", authObject.getADSRoleId())) {
                delegatedTabs.put("skype.home.subtab_heading.skype_for_business");
            }
            // A null result means copying failed, so the old layout is kept and nothing is
            // deleted.
            JSONObject layoutDetails = createHomeTabs(loginId, true, delegatedTabs, null, authObject);
            if(layoutDetails != null) {
                // The old layout and the ERPDashboard row pointing at it are deleted only after
                // the replacement exists, so the user is not left without a layout if copying
                // fails.
                if(layoutId != null) {
                    Criteria del = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                    Criteria del2 = new Criteria(Column.getColumn("ERPDashboard", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(del);
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(del2);
                }

                // The new ERPDashboard row ties the login to the freshly created layout and its
                // first tab.
                DataObject admpDash = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
                Row newStatus = new Row("ERPDashboard");
                newStatus.set("LOGIN_ID", loginId);
                newStatus.set("LAYOUT_ID", layoutDetails.get("layoutId"));
                newStatus.set("DEFAULT_TAB_ID", layoutDetails.get("defaultTabId"));
                admpDash.addRow(newStatus);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(admpDash);
                out.log(Level.INFO,"Dashboard layout reset successfully for loginId: " + loginId);
            }

        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e){
            e.printStackTrace();
            out.log(Level.SEVERE,"Error in resetting dashboard layout for loginId: " + loginId);
        }
    }

    /**
     * Copies the permitted tabs of the default layout, with their containers, into either a new
     * layout or an existing one. Every row is staged in one DataObject and added once at the end.
     * The method returns layoutId and defaultTabId. It throws IllegalArgumentException when the
     * role is not delegated the dashboard layout, and returns null on other failures.
     */
    public static JSONObject createHomeTabs(Long loginId, Boolean createLayoutFlag, JSONArray delegatedTabs, Long layoutId, ERPAuthObject authObject){
        try{
            // Authorisation is checked first, and a role without the delegated layout reaches the
            // throw at the end without staging anything.
            if(new DelegationUtil().isLayoutDelegated("Ember_Dashboard_", authObject.getADSRoleId())) {
                // The default layout is the source of every tab, container, widget and menu copied
                // below.
                Long defaultLayoutId = getLayoutId("erp.home.layout.name.default_layout");
                DataObject newLayout = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
                ResourceBundleMgr.getInstance().getBundle();
                Row adslayout = null;

                // A new layout is named after the login. Its LAYOUT_ID is read from the unsaved
                // row to link child rows, and the final add writes the layout and its children
                // together.
                if(createLayoutFlag){
                    adslayout = new Row("ADSLayout");
                    adslayout.set("LAYOUT_NAME", "Ember_Dashboard_" + loginId);
                    adslayout.set("USER_ID",AuthUtil.getUserCredential().getUserId());
                    newLayout.addRow(adslayout);
                    adslayout.get("LAYOUT_ID");
                }

                //Get the delegated tabs of the default layout
                SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
                tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_NAME"));
                tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_ID"));
                tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","ICON_STYLE"));
                tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","IS_CUSTOMIZABLE"));
                tabQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.LEFT_JOIN));
                // The tab query keeps only the default layout's tabs whose names are in
                // delegatedTabs. It sorts them by PRIORITY_ID so they are copied in their original
                // order.
                Criteria cr = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), defaultLayoutId, QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"),APIUtil.getInstance().JSONArrayToStringArray(delegatedTabs), QueryConstants.IN));
                tabQuery.setCriteria(cr);
                SortColumn tabSortColumn = new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true);
                tabQuery.addSortColumn(tabSortColumn);
                DataObject tabDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tabQuery);
                String tabName;
                Object defaultTabId = null;
                Iterator tabs = tabDO.getRows("ADSLayoutTabs");
                // A new layout numbers its tabs from 1. An existing layout continues after its
                // current highest ADSLayoutLHS priority, so added tabs appear after the user's
                // tabs.
                long tabPriority = (createLayoutFlag) ? 1 : CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId))+1;
                while(tabs.hasNext()){
                    Row tab = (Row)tabs.next();
                    tabName = (String) tab.get("TAB_NAME");
                    Long systemDefaultTabId = (Long) tab.get("TAB_ID");
                    //Creating new Row for ADSLayoutTabs
                    Row tabRow = new Row("ADSLayoutTabs");
                    tabRow.set("LAYOUT_ID", createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                    tabRow.set("TAB_NAME", tabName);
                    tabRow.set("ICON_STYLE", tab.get("ICON_STYLE"));
                    tabRow.set("IS_CUSTOMIZABLE",tab.get("IS_CUSTOMIZABLE"));
                    newLayout.addRow(tabRow);

                    // The first copied tab, which is the lowest-priority tab of the default
                    // layout, becomes the default tab returned to the caller.
                    if(defaultTabId == null){
                        defaultTabId = tabRow.get("TAB_ID");
                    }

                    String serviceName = "CUSTOM";
                    String actionName = null;
                    // The known tab names map to a service and a home action. Any other tab keeps
                    // service CUSTOM with a null action name.
                    switch (tabName) {
                        case "erp.home.subtab_heading.exchange_onpremise":
                            serviceName = "EXCHANGE_SERVER";
                            actionName = "HOME_EXCHANGE_SERVER";
                            break;
                        case "erp.common.tab_name_office365":
                            serviceName = "EXCHANGE_ONLINE";
                            actionName = "HOME_EXCHANGE_ONLINE";
                            break;
                        case "skype.home.subtab_heading.skype_for_business":
                            serviceName = "SKYPE_SERVER";
                            actionName = "HOME_SKYPE_SERVER";
                            break;
                    }

                    //Creating new row for ERPDashboardTabs
                    Row erptabs = new Row("ERPDashboardTabs");
                    erptabs.set("LAYOUT_ID", createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                    erptabs.set("TAB_ID",tabRow.get("TAB_ID"));
                    erptabs.set("SERVICE_NAME",serviceName);
                    // getActionId returns null when the action does not exist or the name is null,
                    // so the tab row is then stored without an action.
                    erptabs.set("ACTION_ID", getActionId(actionName));
                    newLayout.addRow(erptabs);

                    //Creating row for ADSLayoutLHS
                    Row tabMap = new Row("ADSLayoutLHS");
                    tabMap.set("LAYOUT_ID", createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                    tabMap.set("TAB_ID", tabRow.get("TAB_ID"));
                    // Each copied tab gets the next priority, so several added tabs keep their
                    // relative order.
                    tabMap.set("PRIORITY_ID", tabPriority++);
                    newLayout.addRow(tabMap);

                    // The header component is looked up on the default tab, not the new one, and
                    // at most one header row is copied.
                    Criteria adsHeaser = new Criteria(Column.getColumn("ADSLayoutTabsVsHeaderComponent","TAB_ID"), systemDefaultTabId, QueryConstants.EQUAL);
                    DataObject adsHeaderDataObj =  CommonUtil.getPersistence().get("ADSLayoutTabsVsHeaderComponent", adsHeaser);
                    if (!adsHeaderDataObj.isEmpty()){
                        Row oldHeaderObj = adsHeaderDataObj.getFirstRow("ADSLayoutTabsVsHeaderComponent");
                        Row newHeaderObj = new Row("ADSLayoutTabsVsHeaderComponent");
                        newHeaderObj.set("HEADER_COMPONENT",oldHeaderObj.get("HEADER_COMPONENT"));
                        newHeaderObj.set("TAB_ID",tabRow.get("TAB_ID"));
                        newLayout.addRow(newHeaderObj);
                    }

                    //Get all the delegated containers that are associated with the system default tab
                    SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
                    tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","*"));
                    tabContQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.LEFT_JOIN));
                    tabContQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","PRIORITY_ID"));
                    tabContQuery.addSortColumn(new SortColumn("ADSTabVsContainer","PRIORITY_ID",true));
                    Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), systemDefaultTabId, QueryConstants.EQUAL);
                    // Only containers of the default tab that the role is granted through
                    // ERPActionVsHomeDashboard are copied, in the tab's PRIORITY_ID order.
                    tabCri = tabCri.and(new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), APIUtil.getInstance().JSONArrayToLongArray(getDelegatedDashboardContainers(authObject)), QueryConstants.IN));
                    tabContQuery.setCriteria(tabCri);
                    DataObject tabContDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tabContQuery);

                    Iterator tabRows = tabContDO.getRows("ADSLayoutContainers");
                    // Container priorities restart at 1 for each tab, because every tab copied
                    // here is new.
                    long contPri = 1;

                    while(tabRows.hasNext()){
                        Row cont = (Row) tabRows.next();
                        Long contId = (Long) cont.get("CONTAINER_ID");
                        boolean addChartCont = true;
                        if(addChartCont){
                            Criteria adscontiner = new Criteria(Column.getColumn("ADSContainerVsType","CONTAINER_ID"),contId, QueryConstants.EQUAL); 
                            DataObject dobj = CommonUtil.getPersistence().get("ADSContainerVsType",adscontiner); 
                            Row newChartCont = new Row("ADSLayoutContainers");
                            newChartCont.set("LAYOUT_ID", createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                            // The copy takes its name, size and icon from the source container.
                            // Its new CONTAINER_ID is what every related row below points to.
                            copyColumnValues(newChartCont, cont, new String[]{"CONTAINER_NAME","WIDTH","HEIGHT","ICON_STYLE"});
                            newLayout.addRow(newChartCont);
                            // Only the first chart-type row of the source container is copied, if
                            // there is one.
                            if(!dobj.isEmpty()){
                                Row oldContainerVSType = dobj.getFirstRow("ADSContainerVsType");
                                Row newContainerVsType = new Row("ADSContainerVsType");
                                copyColumnValues(newContainerVsType,oldContainerVSType,new String[]{"TYPE","PRIORITY_ID","IS_STACKED","IS_LOGARITHMIC","CHART_COLOR"});
                                newContainerVsType.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                                newLayout.addRow(newContainerVsType);
                            }
                            Iterator quickLinks = CommonUtil.getPersistence().get("ADSQuickLinks", new Criteria(Column.getColumn("ADSQuickLinks","CONTAINER_ID"), contId, QueryConstants.EQUAL)).getRows("ADSQuickLinks");
                            while(quickLinks.hasNext()){
                                Row newQuickLink = new Row("ADSQuickLinks");
                                copyColumnValues(newQuickLink, (Row) quickLinks.next(), new String[]{"PRODUCT_ID","DISPLAY_NAME","URL","TARGET"});
                                newQuickLink.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                                newLayout.addRow(newQuickLink);
                            }
                            Criteria erpWidgetCriteria = new Criteria(Column.getColumn("ERPWidgets","CONTAINER_ID"), contId, QueryConstants.EQUAL);
                            DataObject erpWidgetDataObject = CommonUtil.getPersistence().get("ERPWidgets", erpWidgetCriteria);
                            if(!erpWidgetDataObject.isEmpty()){
                                Row erpWidgetRow = erpWidgetDataObject.getFirstRow("ERPWidgets");
                                Row newErpWidget = new Row("ERPWidgets");
                                newErpWidget.set("LAYOUT_ID",createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                                // The widget id is set equal to the new container id. DOMAIN_NAME
                                // is set to "", which keeps the widget out of getERPWidgetDetails
                                // and updateDashboardContainers, since both skip empty domain
                                // names.
                                newErpWidget.set("WIDGET_ID", newChartCont.get("CONTAINER_ID"));
                                newErpWidget.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                                newErpWidget.set("DOMAIN_NAME", "");
                                newErpWidget.set("SERVICE_NAME", erpWidgetRow.get("SERVICE_NAME").toString());
                                newErpWidget.set("WIDGET_TYPE",erpWidgetRow.get("WIDGET_TYPE").toString());
                                newErpWidget.set("ACTION_ID", erpWidgetRow.get("ACTION_ID"));
                                newLayout.addRow(newErpWidget);
                            }

                            //adding the new row to ADSTabVsContainer
                            Criteria adsTabVsContiner = new Criteria(Column.getColumn("ADSTabVsContainer","CONTAINER_ID"), contId, QueryConstants.EQUAL);
                            adsTabVsContiner = adsTabVsContiner.and(new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), systemDefaultTabId, QueryConstants.EQUAL));
                            DataObject dobjAdsTabVsContainer = CommonUtil.getPersistence().get("ADSTabVsContainer",adsTabVsContiner);
                            // The source tab-container mapping must exist, because its coordinates
                            // and header flag are copied onto the new mapping.
                            Row adsTabVsConatinerRow = dobjAdsTabVsContainer.getFirstRow("ADSTabVsContainer");
                            Row chartContMap = new Row("ADSTabVsContainer");
                            chartContMap.set("TAB_ID", tabRow.get("TAB_ID"));
                            chartContMap.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                            // The new mapping gets its own priority rather than the source's, so
                            // copied containers are numbered 1, 2, 3 per tab in the sorted order.
                            chartContMap.set("PRIORITY_ID", contPri++);
                            copyColumnValues(chartContMap,adsTabVsConatinerRow,new String[]{"X_COORDINATE","Y_COORDINATE","IS_HEADER"});
                            newLayout.addRow(chartContMap);

                            //add entry to ADSContainerVsComponent
                            Criteria compModuleCri = new Criteria(Column.getColumn("ADSContainerVsComponent","CONTAINER_ID"), contId, QueryConstants.EQUAL);
                            DataObject compModule = CommonUtil.getPersistence().get("ADSContainerVsComponent", compModuleCri);
                            Row compModuleRow = compModule.getFirstRow("ADSContainerVsComponent");

                            Long moduleId = (Long) compModuleRow.get("MODULE_ID");

                            Criteria compModuleCriteria =new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
                            DataObject compModuleObject = CommonUtil.getPersistence().get("ADSLayoutModules",compModuleCriteria);
                            Row compModuleObjectFirstRow = compModuleObject.getFirstRow("ADSLayoutModules");

                            // Table modules of the default layout are swapped for their graph
                            // counterparts in the copy. Every other module is reused as is.
                            if(compModuleObjectFirstRow.get("NAME").toString().equalsIgnoreCase("dashboardTableSkype")){
                                moduleId  = WidgetOptions.getModuleId("dashboardGraphSkype");
                            } else if(compModuleObjectFirstRow.get("NAME").toString().equalsIgnoreCase("dashboardTableExchange")){
                                moduleId  = WidgetOptions.getModuleId("dashboardGraphExchange");
                            }

                            Row contVsComp = new Row("ADSContainerVsComponent");
                            contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                            contVsComp.set("COMPONENT_ID", compModuleRow.get("COMPONENT_ID"));
                            contVsComp.set("MODULE_ID", moduleId);
                            newLayout.addRow(contVsComp);

                            // The source container's menus are relinked to the copy. Appending -1
                            // and -2 makes setMenu mark the copy as not default and customizable.
                            JSONArray menus = getLinkedMenus(contId);
                            menus.put(-1L);
                            menus.put(-2L);
                            setMenu(newChartCont,APIUtil.getInstance().JSONArrayToLongArray(menus),newLayout);
                        }
                    }
                }
                // One add persists the layout, tabs, containers, widgets and menus together.
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(newLayout);

                JSONObject details = new JSONObject();
                details.put("layoutId",createLayoutFlag ? adslayout.get("LAYOUT_ID") : layoutId);
                details.put("defaultTabId",defaultTabId);
                out.log(Level.SEVERE,"Dashboard layout creating Home tab successfully for loginId: " + loginId);
                return details;
            }
            throw new IllegalArgumentException("UnAuthorized access to dashboard layout");
        } catch (IllegalArgumentException e){
            // The original exception is wrapped, so callers such as resetLayout see an
            // IllegalArgumentException whose cause carries the authorisation message.
            throw new IllegalArgumentException(e);
        }
        catch (Exception e){
            e.printStackTrace();
            out.log(Level.SEVERE,"Error in creating Home Tabs dashboard layout for loginId: " + loginId);
        }
        return null;
    }

    /**
     * Brings an existing layout up to date with the role. For each known service tab, if the tab
     * lacks top-widget containers and the role may see them, the default layout's top widgets are
     * copied in after the tab's containers. Then ERPDashboard STATUS is cleared and createHomeTabs
     * appends permitted tabs the layout does not have yet. Failures, including an unauthorised
     * createHomeTabs, are logged and not rethrown.
     */
    public static void updateLayout(Long loginId, Long layoutId, ERPAuthObject authObject){
        try{
            DataObject newLayout =  com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();

            // The default layout supplies the top-widget containers copied into tabs that lack
            // them.
            Long defaultLayoutId = getLayoutId("erp.home.layout.name.default_layout");

            JSONObject availableTabs = new JSONObject();
            /**
             * Traversing through each tab of the existing layout
             */
            Criteria existingTabCriteria = new Criteria(Column.getColumn("ERPDashboardTabs","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
            DataObject erpTabDataObject = CommonUtil.getPersistence().get("ERPDashboardTabs",existingTabCriteria);
            Iterator iteratorRow = erpTabDataObject.getRows("ERPDashboardTabs");
            while (iteratorRow.hasNext()){
                Row erpExistingTab = (Row) iteratorRow.next();
                Long tabId = (Long) erpExistingTab.get("TAB_ID");
                String serviceName = (String) erpExistingTab.get("SERVICE_NAME");
                // The initial value is replaced in every branch that continues, so each known
                // service uses its own top-widget action.
                String topWidgetAction = "HOME_EXCHANGE_SERVER_TOP_WIDGET";
                if(serviceName.equalsIgnoreCase("EXCHANGE_SERVER")) {
                    topWidgetAction = "HOME_EXCHANGE_SERVER_TOP_WIDGET";
                    availableTabs.put("HOME_EXCHANGE_SERVER",true);
                } else if(serviceName.equalsIgnoreCase("EXCHANGE_ONLINE")) {
                    topWidgetAction = "HOME_EXCHANGE_ONLINE_TOP_WIDGET";
                    availableTabs.put("HOME_EXCHANGE_ONLINE",true);
                } else if(serviceName.equalsIgnoreCase("SKYPE_SERVER")) {
                    topWidgetAction = "HOME_SKYPE_SERVER_TOP_WIDGET";
                    availableTabs.put("HOME_SKYPE_SERVER",true);
                } else {
                    // Tabs of any other service, such as CUSTOM, are skipped and are not recorded
                    // in availableTabs.
                    continue;
                }

                // This permission only controls whether missing top widgets are added; top widgets
                // already in the tab are left in place either way.
                Boolean topWidgetsPermissionAvailable = HDTRoleHandler.isActionNameAvailable(topWidgetAction,authObject.getADSRoleId());

                SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
                tabQuery.addSelectColumn(Column.getColumn(null,"*"));
                tabQuery.addJoin(new Join("ADSTabVsContainer", "ERPWidgets", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.LEFT_JOIN));
                Criteria cr = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
                // The check looks for any container in this tab whose widget carries the service's
                // top-widget action. Finding one means nothing is added.
                cr = cr.and(new Criteria(Column.getColumn("ERPWidgets", "ACTION_ID"),getActionId(topWidgetAction), QueryConstants.EQUAL));
                tabQuery.setCriteria(cr);
                DataObject tabDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tabQuery);
                if(tabDO.isEmpty()){
                    if(topWidgetsPermissionAvailable){
                        //Get the top widget containers of the default layout
                        SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
                        tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","*"));
                        tabContQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.LEFT_JOIN));
                        tabContQuery.addJoin(new Join("ADSLayoutContainers", "ERPWidgets", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.LEFT_JOIN));
                        tabContQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","PRIORITY_ID"));
                        tabContQuery.addSortColumn(new SortColumn("ADSTabVsContainer","PRIORITY_ID",true));
                        Criteria tabCri = new Criteria(Column.getColumn("ERPWidgets","ACTION_ID"), getActionId(topWidgetAction), QueryConstants.EQUAL);
                        // The source containers are the default layout's widgets with the same
                        // top-widget action, sorted by their tab priority.
                        tabCri = tabCri.and(new Criteria(Column.getColumn("ERPWidgets", "LAYOUT_ID"), defaultLayoutId, QueryConstants.EQUAL));
                        tabContQuery.setCriteria(tabCri);
                        DataObject tabContDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tabContQuery);

                        Iterator tabRows = tabContDO.getRows("ADSLayoutContainers");
                        // New containers continue after the tab's highest existing container
                        // priority, so they appear after the user's current containers.
                        long contPri = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID",String.valueOf(tabId))+1;
                        while (tabRows.hasNext()) {
                            Row cont = (Row) tabRows.next();
                            Long contId = (Long) cont.get("CONTAINER_ID");
                            Row newChartCont = new Row("ADSLayoutContainers");
                            newChartCont.set("LAYOUT_ID",layoutId);
                            copyColumnValues(newChartCont, cont, new String[]{"CONTAINER_NAME","WIDTH","HEIGHT","ICON_STYLE"});
                            newLayout.addRow(newChartCont);

                            Row newErpWidget = new Row("ERPWidgets");
                            newErpWidget.set("LAYOUT_ID",layoutId);
                            newErpWidget.set("WIDGET_ID", newChartCont.get("CONTAINER_ID"));
                            newErpWidget.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                            newErpWidget.set("DOMAIN_NAME", "");
                            newErpWidget.set("SERVICE_NAME", serviceName);
                            newErpWidget.set("ACTION_ID", getActionId(topWidgetAction));

                            newLayout.addRow(newErpWidget);
                            Criteria adsTabVsContiner = new Criteria(Column.getColumn("ADSTabVsContainer","CONTAINER_ID"), contId, QueryConstants.EQUAL);
                            DataObject dobjAdsTabVsContainer = CommonUtil.getPersistence().get("ADSTabVsContainer",adsTabVsContiner);
                            // The source mapping is looked up by container id alone, and its
                            // coordinates and header flag are copied onto the new mapping.
                            Row adsTabVsConatinerRow = dobjAdsTabVsContainer.getFirstRow("ADSTabVsContainer");
                            Row chartContMap = new Row("ADSTabVsContainer");
                            chartContMap.set("TAB_ID", tabId);
                            chartContMap.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                            chartContMap.set("PRIORITY_ID", contPri++);
                            copyColumnValues(chartContMap,adsTabVsConatinerRow,new String[]{"X_COORDINATE","Y_COORDINATE","IS_HEADER"});
                            newLayout.addRow(chartContMap);

                            //add entry to ADSContainerVsComponent
                            Criteria compModuleCri = new Criteria(Column.getColumn("ADSContainerVsComponent","CONTAINER_ID"), contId, QueryConstants.EQUAL);
                            DataObject compModule = CommonUtil.getPersistence().get("ADSContainerVsComponent", compModuleCri);
                            Row compModuleRow = compModule.getFirstRow("ADSContainerVsComponent");
                            Row contVsComp = new Row("ADSContainerVsComponent");
                            contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
                            contVsComp.set("COMPONENT_ID", compModuleRow.get("COMPONENT_ID"));
                            contVsComp.set("MODULE_ID", compModuleRow.get("MODULE_ID"));
                            newLayout.addRow(contVsComp);
                            JSONArray menus = getLinkedMenus(contId);
                            menus.put(-1L);
                            menus.put(-2L);
                            setMenu(newChartCont,APIUtil.getInstance().JSONArrayToLongArray(menus),newLayout);
                        }
                    }
                }
            }

            // The top-widget copies for all tabs are saved in one add before STATUS is cleared and
            // new tabs are created.
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(newLayout);
            Criteria erpDashboardLaoyout = new Criteria(Column.getColumn("ERPDashboard","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
            DataObject dobjAdsTabVsContainer = CommonUtil.getPersistence().get("ERPDashboard",erpDashboardLaoyout);
            Row erpDashboardRow = dobjAdsTabVsContainer.getFirstRow("ERPDashboard");
            // STATUS is set to null on this layout's ERPDashboard row, clearing the "reset" value
            // that resetAdminLayout writes.
            erpDashboardRow.set("STATUS",null);
            dobjAdsTabVsContainer.updateRow(erpDashboardRow);
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(dobjAdsTabVsContainer);

            // Only permitted tabs missing from the layout are requested, so existing tabs are not
            // duplicated. An empty list still passes through the authorisation check in
            // createHomeTabs.
            JSONArray delegatedTabs = new JSONArray();
            if (HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_SERVER", authObject.getADSRoleId()) && !availableTabs.has("HOME_EXCHANGE_SERVER")) {
                delegatedTabs.put("erp.home.subtab_heading.exchange_onpremise");
            }
            if (HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_ONLINE", authObject.getADSRoleId()) && !availableTabs.has("HOME_EXCHANGE_ONLINE")) {
                delegatedTabs.put("erp.common.tab_name_office365");
            }
            if (HDTRoleHandler.isActionNameAvailable("HOME_SKYPE_SERVER", authObject.getADSRoleId()) && !availableTabs.has("HOME_SKYPE_SERVER") ) {
                delegatedTabs.put("skype.home.subtab_heading.skype_for_business");
            }

            // The false flag makes createHomeTabs add the tabs to this layout, with priorities
            // after the existing ones, instead of creating a new layout.
            createHomeTabs(loginId, false, delegatedTabs, layoutId, authObject);

            out.log(Level.INFO,"Dashboard layout update successfully for loginId: " + loginId);
        } catch (Exception e){
            e.printStackTrace();
            out.log(Level.SEVERE,"Error in updating dashboard layout for loginId: " + loginId);
        }
    }

    /**
     * Copies the listed columns from one row to another by name. A failure is printed and leaves
     * the columns copied before it.
     */
    public static void copyColumnValues(Row to, Row from, String[] cols) {
        try {
            for (String col: cols) {
                to.set(col, from.get(col));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MENU_ID values linked to a container as longs, in DataObject order. A failure
     * returns the ids gathered so far.
     */
    public static JSONArray getLinkedMenus(Long containerId) {
        JSONArray menus = new JSONArray();
        try {
            Criteria adscontiner = new Criteria(Column.getColumn("ADSContainerVsMenu","CONTAINER_ID"), containerId, QueryConstants.EQUAL); 
            DataObject dobj = CommonUtil.getPersistence().get("ADSContainerVsMenu",adscontiner); 
            Iterator tabRows = dobj.getRows("ADSContainerVsMenu");
            while(tabRows.hasNext()){
                Row cont = (Row) tabRows.next();
                menus.put(Long.parseLong(cont.get("MENU_ID").toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menus;

    }

    /**
     * Lists the services that have configuration: EXCHANGE_ONLINE when Office365 accounts exist,
     * EXCHANGE_SERVER when organisation details exist, and SKYPE_SERVER when forest details exist,
     * in that order. An exception stops the remaining checks and returns what was added.
     */
    public static JSONArray getDeligatedServices(ERPAuthObject authObject){
        JSONArray configuredServices = new JSONArray();
        try {
            if(Office365Handler.getAccounts() != null ){
                configuredServices.put("EXCHANGE_ONLINE");
            }
            if(OrgSettingsUtil.getOrgDetails().size() > 0){
                configuredServices.put("EXCHANGE_SERVER");
            }
            if (SkypeUtil.getForestDetails(null).length()>0){
                configuredServices.put("SKYPE_SERVER");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return configuredServices;
    }

    /**
     * Finds the CLIENT_VALUE of the entry whose SERVER_VALUE equals id. The entries come from
     * organisations, forests or tenants, chosen by serviceName. It returns null for unknown
     * services, for no match, or on failure.
     */
    public static String getDomainName(String serviceName, Long id){
        try{
            if(serviceName.equalsIgnoreCase("EXCHANGE_SERVER")){
                JSONArray orgJsonArray = HDTRoleHandler.getOrganizations();
                for(int i= 0;i< orgJsonArray.length();i++){
                    JSONObject domain = orgJsonArray.getJSONObject(i);
                    // Comparing the long with the Long unboxes id, so a null id throws and the
                    // method returns null from its catch.
                    if(domain.getLong("SERVER_VALUE") == id){
                        return domain.optString("CLIENT_VALUE", null);
                    }
                }
            }
            if(serviceName.equalsIgnoreCase("SKYPE_SERVER")){
                JSONArray orgJsonArray = HDTRoleHandler.getForests();
                for(int i= 0;i< orgJsonArray.length();i++){
                    JSONObject domain = orgJsonArray.getJSONObject(i);
                    if(domain.getLong("SERVER_VALUE") == id){
                        return domain.optString("CLIENT_VALUE", null);
                    }
                }
            }
            if(serviceName.equalsIgnoreCase("EXCHANGE_ONLINE")){
                JSONArray orgJsonArray = HDTRoleHandler.getTenants();
                for(int i= 0;i< orgJsonArray.length();i++){
                    JSONObject domain = orgJsonArray.getJSONObject(i);
                    if(domain.getLong("SERVER_VALUE") == id){
                        return domain.optString("CLIENT_VALUE", null);
                    }
                }
            }
            return null;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every column of the first ERPWidgets row for a container that has a non-empty
     * DOMAIN_NAME, or null when there is none. Widgets copied by createHomeTabs have an empty
     * domain and so are not returned.
     */
    public static JSONObject getERPWidgetDetails(Long contId){
        JSONObject widgetDetails = null;
        try {
            Criteria defWidCri = new Criteria(Column.getColumn("ERPWidgets", "CONTAINER_ID"),contId,QueryConstants.EQUAL);
            defWidCri = defWidCri.and(new Criteria(Column.getColumn("ERPWidgets", "DOMAIN_NAME"), "", QueryConstants.NOT_EQUAL));
            DataObject allWidgDo = CommonUtil.getPersistence().get("ERPWidgets", defWidCri);
            if(!allWidgDo.isEmpty()){
                widgetDetails = new JSONObject();
                Row row = allWidgDo.getFirstRow("ERPWidgets");
                List<String> columns = row.getColumns();
                for(String col : columns){
                    // org.json removes a key when put is given a null value, so columns that are
                    // null in the row are missing from the JSON rather than present as null.
                    widgetDetails.put(col,row.get(col));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return widgetDetails;
    }

    /**
     * Lists the CONTAINER_ID values that the role reaches through actions mapped in
     * ERPActionVsHomeDashboard. createHomeTabs uses this list to decide which default containers
     * to copy. A failure returns the ids read so far, possibly none, which then lets no containers
     * through.
     */
    public static JSONArray getDelegatedDashboardContainers(ERPAuthObject authObject) {
        JSONArray delegatedContainers =  new JSONArray();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPActionVsHomeDashboard"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Join join = new Join("ERPActionVsHomeDashboard", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), authObject.getADSRoleId(),QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);


            DataObject containersDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = containersDO.getRows("ERPActionVsHomeDashboard");
            while (iterator.hasNext()) {
                Row containerRow = (Row) iterator.next();
                delegatedContainers.put(containerRow.get("CONTAINER_ID"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return delegatedContainers;
    }

    /**
     * Returns every non-null column of the first ERPDashboardTabs row for a tab as JSON, or null
     * when the tab has no such row.
     */
    public static JSONObject getErpDashboardTabDetails(Long tabId){
        JSONObject widgetDetails = null;
        try {
            Criteria defWidCri = new Criteria(Column.getColumn("ERPDashboardTabs", "TAB_ID"),tabId,QueryConstants.EQUAL);
            DataObject allWidgDo = CommonUtil.getPersistence().get("ERPDashboardTabs", defWidCri);
            if(!allWidgDo.isEmpty()){
                widgetDetails = new JSONObject();
                Row row = allWidgDo.getFirstRow("ERPDashboardTabs");
                List<String> columns = row.getColumns();
                for(String col : columns){
                    widgetDetails.put(col,row.get(col));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return widgetDetails;
    }

    /**
     * Marks the admin login's layout by setting its ERPDashboard STATUS to "reset". updateLayout
     * later clears that value. A missing layout or row is printed and logged without throwing.
     */
    public static void resetAdminLayout() {
         try{

             Long loginId = UserHandler.getLoginId("admin");
             String layoutName = "Ember_Dashboard_"+loginId;
             Long layoutId = getLayoutId(layoutName);

             Criteria erpDashboardLaoyout = new Criteria(Column.getColumn("ERPDashboard","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
             DataObject dobjAdsTabVsContainer = CommonUtil.getPersistence().get("ERPDashboard",erpDashboardLaoyout);
             Row erpDashboardRow = dobjAdsTabVsContainer.getFirstRow("ERPDashboard");
             // Only the status is changed here. The layout rows stay in place until a later reset
             // or update acts on them.
             erpDashboardRow.set("STATUS","reset");
             dobjAdsTabVsContainer.updateRow(erpDashboardRow);
             com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(dobjAdsTabVsContainer);


             out.log(Level.INFO,"Dashboard layout update successfully for admin");
         } catch (Exception e){
             e.printStackTrace();
             out.log(Level.SEVERE,"Error in updating dashboard layout for admin");
         }

    }

    /**
     * Returns the ACTION_ID for an action name, or null when no such action exists or the lookup
     * fails. createHomeTabs and updateLayout store that null as-is.
     */
    public static Long getActionId(String actionName) {
        try {
            Criteria statusCri = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSActions", statusCri);
            Row row = dO.getFirstRow("ADSActions");
            return (Long) row.get("ACTION_ID");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the ACTION_NAME for an action id, or null when it is not found or the lookup fails.
     */
    public static String getActionName(Long actionId) {
        try {
            Criteria statusCri = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSActions", statusCri);
            Row row = dO.getFirstRow("ADSActions");
            return (String) row.get("ACTION_NAME");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the containers of a service's domain-specific widgets whose DOMAIN_NAME is not in
     * delegatedOrganization. Widgets with an empty domain, such as the home copies, are never
     * matched. The method returns null in every case, so it only has the side effect.
     */
    public static String updateDashboardContainers(String serviceName, JSONArray delegatedOrganization, Long loginId){
        try{
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSLayoutContainers");
            Criteria c1 = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), Column.getColumn("ERPWidgets", "CONTAINER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ADSLayoutContainers", "ERPWidgets",c1, Join.INNER_JOIN);

            Criteria erpWidgetCri = new Criteria(Column.getColumn("ERPWidgets", "SERVICE_NAME"), serviceName, QueryConstants.EQUAL);
            // With a login, the delete is limited to that user's layout, and a user without a
            // layout returns before deleting anything. With a null login, matching containers in
            // every layout are deleted.
            if(loginId != null){
                Long layoutId = getLayoutId("Ember_Dashboard_"+loginId);
                if(layoutId == null){
                    return  null;
                }
                erpWidgetCri = erpWidgetCri.and(new Criteria(Column.getColumn("ERPWidgets", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
            }

            erpWidgetCri = erpWidgetCri.and(new Criteria(Column.getColumn("ERPWidgets", "DOMAIN_NAME"), "", QueryConstants.NOT_EQUAL));
            // NOT_IN keeps widgets for domains the caller still delegates, so only those whose
            // domain is no longer in the list are removed.
            erpWidgetCri = erpWidgetCri.and(new Criteria(Column.getColumn("ERPWidgets", "DOMAIN_NAME"),APIUtil.getInstance().JSONArrayToStringArray(delegatedOrganization), QueryConstants.NOT_IN));
            deleteQuery.addJoin(join1);
            deleteQuery.setCriteria(erpWidgetCri);

            CommonUtil.getPersistence().delete(deleteQuery);
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the dashboard containers pinned to any graph of the given custom view. It first
     * collects that view's GRAPH_OPT_ID values and then deletes through a join on
     * DashboardPinnedReports.
     */
    public static void deleteContainersOnCvDelete(Long cvId){
        try{
            Criteria statusCri = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), cvId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("GraphOptions", statusCri);
            JSONArray graphOptions = new JSONArray();
            Iterator iterator = dO.getRows("GraphOptions");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                graphOptions.put(row.get("GRAPH_OPT_ID"));
            }

            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSLayoutContainers");
            Criteria c1 = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), Column.getColumn("DashboardPinnedReports", "CONTAINER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ADSLayoutContainers", "DashboardPinnedReports",c1, Join.INNER_JOIN);
            // The graph ids are converted to strings for the IN criteria against GRAPH_ID.
            Criteria erpWidgetCri = new Criteria(Column.getColumn("DashboardPinnedReports", "GRAPH_ID"), APIUtil.getInstance().JSONArrayToStringArray(graphOptions), QueryConstants.IN);
            deleteQuery.addJoin(join1);
            deleteQuery.setCriteria(erpWidgetCri);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares each component entry of widgetParams, keyed by component id, for the dashboard. It
     * adds MODULE_KEY, default flags and the duration options, adjusts flags for some component
     * names, and then removes unwanted components. Removal happens after the loop, because
     * deleting keys while iterating them would break the key iterator.
     */
    public static void modifyWidgetParams(JSONObject widgetParams){
        try{

            List<Long> componentsTobeRemoved = new ArrayList<>();

            Iterator<String> keyIterator = widgetParams.keys();
            while (keyIterator.hasNext()){
                String componentId = keyIterator.next();
                JSONObject widget = widgetParams.getJSONObject(componentId);
                String componentName = widget.getString("COMP_NAME");
                String moduleName = widget.getString("MODULE_NAME");
                widget.put("MODULE_KEY", DashboardModules.getUniqueNameForModule(moduleName));
                widget.put("IS_SUMMARY_AVAILABLE", true);
                widget.put("IS_GRAPH_ALLOWED", true);

                JSONObject durations = new JSONObject();
                ArrayList<Long> erpDurations = CalendarRangeOffset.getAllOffsetValues();
                // Every calendar offset is offered except THIS_YEAR. The list is rebuilt for each
                // widget, so entries do not share one mutable list.
                erpDurations.remove(Long.valueOf(CalendarRangeOffset.THIS_YEAR.getValue()));
                durations.put("DURATION_LIST", erpDurations);
                durations.put("ONCLICK_FUNC", "handleDurationChange");
                durations.put("isCalendarOffset", true);
                widget.put("durations",durations);

                switch (componentName){
                    case "erp.home.graph_heading_text_org_traffic_no_of_msg":{
                        widget.put("COMP_DISPLAY_NAME","Organization Traffic Summary");
                        widget.put("IS_GRAPH_ALLOWED",true);
                        widget.put("IS_SUMMARY_AVAILABLE",false);
                        break;
                    }
                    // This case has no break, so orgMonitoringSummary also runs the next case and
                    // ends with both graph and summary disabled.
                    case "orgMonitoringSummary":{
                        widget.put("COMP_DISPLAY_NAME","Organization Monitoring Summary");
                    }
                    case "erp.home.layout.container.recent_alerts":{
                        widget.put("IS_GRAPH_ALLOWED",false);
                        widget.put("IS_SUMMARY_AVAILABLE",false);
                        break;
                    }
                }

                // The check is an exact, case-sensitive equals on "OrgMonitoringSummary", unlike
                // the lower-case "orgMonitoringSummary" in the switch. A component with the
                // lower-case name keeps its flags and is not removed here.
                if (componentName.equals("OrgMonitoringSummary")) {
                    componentsTobeRemoved.add(Long.valueOf(componentId));
                }

                // In limited-feature mode, only component ids present in
                // ALLOWED_COMPONENTS_IN_LIMITED_FEATURE survive.
                if (CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) {
                    // Limiting widget list show to the customers who are using erp lite
                    if (!ALLOWED_COMPONENTS_IN_LIMITED_FEATURE.contains(Long.valueOf(componentId))) {
                        componentsTobeRemoved.add(Long.valueOf(componentId));
                    }
                }
            }

            // Keys are removed as strings, matching the String component ids that the loop read.
            for(int i=0;i<componentsTobeRemoved.size();i++){
                widgetParams.remove(String.valueOf(componentsTobeRemoved.get(i)));
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops colorByPoint from the first chart series so the response does not carry that option. A
     * missing or empty series array throws and is printed, leaving data unchanged. conOptions is
     * not read.
     */
    public static void processComponentResponse(JSONObject data, JSONObject conOptions){
        try {

            JSONArray series = data.optJSONArray("series");
            series.getJSONObject(0).remove("colorByPoint");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps dashboard module keys to module names through DashboardModules and silently skips keys
     * with no name. A failure returns the names mapped so far.
     */
    public static List<String> getEquivalentModuleNames(JSONArray allowedModuleKeys){
        List<String> allowedModules = new ArrayList<>();
        try {
            for(int x=0;x<allowedModuleKeys.length();x++){
                String moduleName = DashboardModules.getModuleNameForModuleKey(allowedModuleKeys.getString(x));
                if(moduleName != null){
                    allowedModules.add(moduleName);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return allowedModules;
    }

    /**
     * Decides whether to show the banner from the country of this server's public address. It
     * fetches that address with getIp, looks it up in an IP location service, and answers true
     * only for a successful lookup whose country code or name is the United States or the United
     * Kingdom. Any failure answers false.
     */
    public static Boolean isBannerShow(HttpServletRequest request) {
        Boolean bannerShow = false;
        try {
            String requestIpAddress = request.getRemoteAddr();
            // getIp reports the public address of this server, not of the browser, so the location
            // follows the server. request.getRemoteAddr() is only logged.
            String ipAddress = getIp(request);
            out.log(Level.INFO, "requestIpAddress:" + requestIpAddress);
            out.log(Level.INFO, "ipAddress:" + ipAddress);
            out.log(Level.INFO, "ipAddress:" + ipAddress);
            String connectionURL = "https://iplocation.example/getipinfo?type=json&ip="+ipAddress;
            out.log(Level.INFO, "connectionURL:"+connectionURL);
            URL url = new URL(connectionURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            boolean isSuccessResponse = responseCode == HttpURLConnection.HTTP_OK;
            BufferedReader inReader = new BufferedReader(new InputStreamReader(
                    isSuccessResponse ? connection.getInputStream() : connection.getErrorStream()));
            StringBuilder respValue = new StringBuilder();
            String inputLine;
            while ((inputLine = inReader.readLine()) != null) {
                respValue.append(inputLine);
            }
            inReader.close();
            // An empty body becomes an empty JSON object, so the country fields read below come
            // back as "" and do not match.
            JSONObject responseJson = (respValue.length() == 0) ? new JSONObject() : new JSONObject(respValue.toString());
            out.log(Level.INFO, "responseJson:"+responseJson);
            connection.disconnect();
            out.log(Level.INFO, "isSuccessResponse:"+isSuccessResponse);
            if(isSuccessResponse){
                String countryCode = responseJson.optString("COUNTRY_CODE");
                String countryName = responseJson.optString("COUNTRY_NAME");
                // Either field can qualify, and the code and name are matched ignoring case, so
                // the code "us" or the name "United Kingdom" is enough.
                if(countryCode.equalsIgnoreCase("GB") || countryCode.equalsIgnoreCase("US") || countryName.equalsIgnoreCase("UNITED STATES") || countryName.equalsIgnoreCase("UNITED KINGDOM") ){
                    bannerShow = true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            out.log(Level.INFO, "Exception:" + e);
        }
        return bannerShow;
    }

    /**
     * Asks a public echo service for the public address of the machine making the call, which is
     * this server, and returns its "ip" field. It returns null on a non-200 answer or any failure.
     * The request argument is not read.
     */
    public static String getIp(HttpServletRequest request){
        String ipAddress = null;
        try {
            out.log(Level.INFO, "getIp calling.. :");
            // The service answers with a JSON object, and only its ip field is used.
            String connectionURL = "https://api.ipify.org/?format=json";
            out.log(Level.INFO, " getIp connectionURL:"+connectionURL);
            URL url = new URL(connectionURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            boolean isSuccessResponse = responseCode == HttpURLConnection.HTTP_OK;
            BufferedReader inReader = new BufferedReader(new InputStreamReader(
                    isSuccessResponse ? connection.getInputStream() : connection.getErrorStream()));
            StringBuilder respValue = new StringBuilder();
            String inputLine;
            while ((inputLine = inReader.readLine()) != null) {
                respValue.append(inputLine);
            }
            inReader.close();
            JSONObject responseJson = (respValue.length() == 0) ? new JSONObject() : new JSONObject(respValue.toString());
            out.log(Level.INFO, "getIp responseJson:"+responseJson);
            connection.disconnect();
            out.log(Level.INFO, "getIp isSuccessResponse:"+isSuccessResponse);
            if(isSuccessResponse){
                // getString throws if the field is absent, and the catch then leaves the address
                // null.
                ipAddress = responseJson.getString("ip");
            }
        } catch (Exception e){
            e.printStackTrace();
            out.log(Level.INFO, "Exception:" + e);
        }
        return  ipAddress;
    }

}
