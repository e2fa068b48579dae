/*
 * Builds a paged, newest-first history of technician activity by merging rows from
 * ERPUserAuditInfo, O365HDTActivityDetails (activity type 1 only) and SkypeUserAuditInfo in one
 * UNION ALL query, then turns each row into a Hashtable of display values. getReportCategory
 * resolves each row's category id against one of two category tables, and
 * getTechinicianHistoryListCount counts the same union so callers can page through it.
 * maskIPAddress is a separate string helper for dotted IPv4 addresses. Errors inside the query try
 * blocks are printed and swallowed, so callers get a partial or empty list, or a count of 0,
 * instead of an exception.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class UserActivityUtil {

    /**
     * Hands fromIndex + 1 to getLimitQuery as startIndex and rangeValue as noOfObjects; for
     * example, fromIndex 0 and rangeValue 25 request startIndex 1 with 25 objects. loginId only
     * selects the user's date and time formats.
     */
    public static ArrayList getTechinicianHistoryList(int fromIndex,
            int rangeValue, Long loginId) throws Exception {
        Persistence persistence = (Persistence) BeanUtil
                .lookup("Persistence");
        ArrayList<Hashtable> technicianHistoryList = new ArrayList<>();
        Connection connection = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            queryGenerator.formatDate("TIME_GENERATED", " " + queryGenerator.getTimeStampFormat());

            // UNION ALL matches columns by position, so all three selects must keep the same six
            // columns in the same order. Only ERP rows fill REPORT_CATEGORY_ID; the Office 365 and
            // Skype branches fill CATEGORY_ID instead, and Office 365 rows get an empty
            // DOMAIN_NAME.
            String query = "SELECT ERPUserAuditInfo.LOGIN_NAME AS LOGIN_NAME,"
                    + "ERPUserAuditInfo.DOMAIN_NAME AS DOMAIN_NAME, "
                    + "ERPUserAuditInfo.REPORTS AS REPORTS,"
                    + "ERPUserAuditInfo.REPORT_CATEGORY_ID AS REPORT_CATEGORY_ID, "
                    + "null AS CATEGORY_ID, "
                    + "ERPUserAuditInfo.TIME_GENERATED AS TIME_GENERATED FROM ERPUserAuditInfo "
                    + "UNION ALL SELECT O365HDTActivityDetails.TECHNICIAN_NAME AS LOGIN_NAME,''"
                    + " As DOMAIN_NAME,"
                    + "O365HDTActivityDetails.TARGET AS REPORTS, NULL AS REPORT_CATEGORY_ID,"
                    + "O365HDTActivityDetails.CATEGORY_ID AS CATEGORY_ID,"
                    + "O365HDTActivityDetails.ACTIVITY_TIME AS TIME_GENERATED "
                    + "FROM O365HDTActivityDetails WHERE ACTIVITY_TYPE_ID = 1 "
                    + "union all select skype.LOGIN_NAME as LOGIN_NAME,skype.DOMAIN_NAME as DOMAIN_NAME,"
                    + "skype.REPORTS as REPORTS, NULL AS REPORT_CATEGORY_ID, skype.CATEGORY_ID as CATEGORY_ID, "
                    + "skype.TIME_GENERATED as TIME_GENERATED from SkypeUserAuditInfo as skype";

            // Sorting TIME_GENERATED descending makes each page start with the newest activity
            // across all three sources.
            Map<String, Object> addionalSQLPropsMap = new HashMap<>();
            addionalSQLPropsMap.put("sortColumn", "TIME_GENERATED");
            addionalSQLPropsMap.put("sortOrder", "desc");
            addionalSQLPropsMap.put("startIndex", fromIndex + 1);
            addionalSQLPropsMap.put("noOfObjects", rangeValue);

            String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);

            stmt = connection.createStatement();
            rs = stmt.executeQuery(constructedSQL);
            boolean gdprneeded = UserHandler.isGDPREnbaled();
            while (rs.next()) {
                String userName = rs.getString("LOGIN_NAME");
                String domainName = rs.getString("DOMAIN_NAME");
                // getLong returns 0 for SQL NULL, so Office 365 and Skype rows read 0 here and
                // take the else branch below, while ERP rows read 0 for categoryId.
                Long reportcategoryId = rs.getLong("REPORT_CATEGORY_ID");
                Long categoryId = rs.getLong("CATEGORY_ID");
                String reports = rs.getString("REPORTS");
                String date = rs.getString("TIME_GENERATED");
                Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
                String dateFormat = (String) dateTimeFormats.get("dateFormat");
                String timeFormat = (String) dateTimeFormats.get("timeFormat");
                String datetimeFormat = dateFormat + " " + timeFormat;
                String dateformatted = TimeUtil.formatDate(date, 0, datetimeFormat);
                String category = "";
                Hashtable technicianHistoryDetails = new Hashtable();
                technicianHistoryDetails.put("USER_NAME", userName);
                // Only a null domain becomes "-". The empty string selected for Office 365 rows is
                // not null, so it stays empty.
                technicianHistoryDetails.put("DOMAIN_NAME", (domainName != null) ? domainName : "-");
                // For ERP rows, any CATEGORY_TYPE other than Reports or Audit, including the empty
                // string returned when no category row matches, is shown with the monitor label.
                if (reportcategoryId > 0) {
                    category = getReportCategory("ERPUserAuditInfo", reportcategoryId);
                    if (category.equalsIgnoreCase("Reports")) {
                        category = rb.getString("erp.admin.technician_activity.category_name_report");
                    } else if (category.equalsIgnoreCase("Audit")) {
                        category = rb.getString("erp.admin.technician_activity.category_name_audit");
                    } else {
                        category = rb.getString("erp.admin.technician_activity.category_name_monitor");
                    }
                    technicianHistoryDetails.put("REPORT_CATEGORY_ID", category);
                } else {
                    // The category name is used as a resource key. An id with no matching row,
                    // including 0, falls back to the key set in getReportCategory. A key missing
                    // from the bundle makes getString throw MissingResourceException, which the
                    // catch below swallows, so the list ends at the rows already built.
                    category = getReportCategory("O365HDTActivityDetails", categoryId);
                    technicianHistoryDetails.put("REPORT_CATEGORY_ID", rb.getString(category));
                }
                technicianHistoryDetails.put("REPORTS", ScheduledDetails.getString(rb, reports));
                technicianHistoryDetails.put("EXPORTED_TIME", dateformatted);
                technicianHistoryDetails.put("GDPR_NEEDED", gdprneeded);
                technicianHistoryList.add(technicianHistoryDetails);
                ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " technicianHistoryDetails : " + technicianHistoryDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the connection taken above is passed to
            // safeClose either way.
            DBUtil.safeClose(rs, stmt, connection);
        }
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " technicianHistoryList : " + technicianHistoryList);
        return technicianHistoryList;
    }

    public static String maskIPAddress(String ip) {
        String maskedIP = "";
        String[] splitedIP = ip.split("\\.");
        maskedIP = splitedIP[0] + "." + splitedIP[1] + ".";
        for (int i = 0; i < splitedIP[2].length(); i++) {
            maskedIP = maskedIP + "*";
        }
        maskedIP = maskedIP + ".";
        for (int i = 0; i < splitedIP[3].length(); i++) {
            maskedIP = maskedIP + "*";
        }
        return maskedIP;
    }

    /**
     * table picks the lookup: "ERPUserAuditInfo" (case-insensitive) reads CATEGORY_TYPE from
     * ReportCategories, and any other value reads CATEGORY_NAME from O365HDTActivityCategories.
     * Returns "" when the ERP id has no row or when the lookup throws.
     */
    public static String getReportCategory(String table, Long categoryID) {
        String categoryName = "";
        try {
            if (table.equalsIgnoreCase("ERPUserAuditInfo")) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("ReportCategories"));
                sql.addSelectColumn(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"));
                sql.addSelectColumn(Column.getColumn("ReportCategories", "CATEGORY_TYPE"));
                // Loads every ReportCategories row whose id equals categoryID. If several rows
                // match, only the first is used.
                DataObject category = CommonUtil.getPersistence().get("ReportCategories", new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
                if (category.size("ReportCategories") > 0) {
                    Row reportRow = category.getFirstRow("ReportCategories");
                    categoryName = (String) reportRow.get("CATEGORY_TYPE");
                }
            } else {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("O365HDTActivityCategories"));
                sql.addSelectColumn(Column.getColumn("O365HDTActivityCategories", "CATEGORY_ID"));
                sql.addSelectColumn(Column.getColumn("O365HDTActivityCategories", "CATEGORY_NAME"));
                DataObject category = CommonUtil.getPersistence().get("O365HDTActivityCategories", new Criteria(Column.getColumn("O365HDTActivityCategories", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
                if (category.size("O365HDTActivityCategories") > 0) {
                    Row reportRow = category.getFirstRow("O365HDTActivityCategories");
                    categoryName = (String) reportRow.get("CATEGORY_NAME");
                } else {
                    // An unknown activity category gets this resource key, so the caller's
                    // getString call still finds a label.
                    categoryName = "erp.audit.alerts";
                }
            }
        } catch (Exception e) {
            // The error is only printed, so the caller receives whatever categoryName held when
            // the exception was thrown.
            e.printStackTrace();
        }
        return categoryName;
    }

    /**
     * Counts the ERPUserAuditInfo rows plus the O365HDTActivityDetails rows with ACTIVITY_TYPE_ID
     * 1 plus the SkypeUserAuditInfo rows. Returns 0 if the query fails.
     */
    public static Long getTechinicianHistoryListCount() {
        Connection connection = null;
        ResultSet rs = null;
        Statement stmt = null;
        // Stays 0 if the connection or the query fails, because the catch below only prints the
        // error.
        Long count = 0l;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            QueryGeneratorFactory.getInstance().getQueryGenerator();
            // Uses the same three sources and the same ACTIVITY_TYPE_ID = 1 filter as the list
            // query, so the total equals the number of rows that the paged query can return across
            // all pages.
            String query = "SELECT COUNT(*) AS COUNT FROM (SELECT ERPUserAuditInfo.LOGIN_NAME AS LOGIN_NAME "
                    + "FROM ERPUserAuditInfo "
                    + "UNION ALL SELECT O365HDTActivityDetails.TECHNICIAN_NAME AS LOGIN_NAME "
                    + "FROM O365HDTActivityDetails WHERE ACTIVITY_TYPE_ID = 1 "
                    + "UNION ALL SELECT skype.LOGIN_NAME AS LOGIN_NAME FROM SkypeUserAuditInfo as skype) AS TEMP";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);

            // COUNT(*) yields one row, so this loop sets count once.
            while (rs.next()) {
                count = rs.getLong("COUNT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, connection);
        }
        return count;
    }
}
