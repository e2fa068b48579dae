/*
 * Builds the JSON model a report page is rendered from, and copies an existing report into a new
 * saved report together with its dependent rows. getReportDetails gathers the permitted accounts
 * (getAccountsList), the report's metadata, its column settings and its input components
 * (getUIComponentDetails, which reads rows through getUIComponents and fills time ranges from
 * getLastGeneratedTimePeriod). saveReport runs the save path: it copies the O365Reports row, adds
 * a side-menu entry, clones each child table with updateTable, then calls processReportFilter.
 * processReportFilter builds an old-to-new COLUMN_ID map and passes it to updateGraph,
 * saveReportFilter, updateUIComponents and updateHiddenFilters. The column-detail copies must
 * exist before that map is built, so the order inside saveReport matters.
 */
package com.calvodex.o365.server.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportConfiguration {

    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Returns the accounts as CLIENT_VALUE (account name) and SERVER_VALUE (account id) pairs. A
     * null or empty set, or a set holding -1, lets every account through; otherwise only accounts
     * whose id is in the set are kept. For example, {5L} yields just account 5. If anything
     * throws, the entries collected so far are returned.
     */
    public static JSONArray getAccountsList(HashSet accId) {
        JSONArray accounts = new JSONArray();
        try {
            JSONArray O365Accounts = Office365Handler.getAccounts();
            for (int i = 0; i < O365Accounts.length(); i++) {
                JSONObject account = O365Accounts.getJSONObject(i);

                // The membership test uses equals, so ids in the set must have the same boxed type
                // as the O365_ACCOUNT_ID values read from the account JSON.
                if (accId == null || accId.isEmpty() || (accId.contains(account.get("O365_ACCOUNT_ID")) || accId.contains(new Long(-1)))) {
                    JSONObject newAccnt = new JSONObject();
                    newAccnt.put("CLIENT_VALUE", account.get("O365_ACCOUNT"));
                    newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
                    accounts.put(newAccnt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accounts;
    }

    /**
     * Calls the overload with no delegated-account set, so every account is listed and any
     * accountId is accepted.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId) {
        return getReportDetails(reportId, accountId, userId, null);
    }

    /**
     * Returns either an empty object or {"REPORT_PARAMS": {...}}. REPORT_PARAMS is attached as the
     * very last step, so any exception along the way leaves the result empty rather than half
     * filled.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts) {
        JSONObject reportDetails = new JSONObject();
        try {
            // A requested account outside the delegated set, when the set lacks the -1 wildcard,
            // is dropped so that the fallback below picks the first permitted account.
            if (delegatedAccounts != null && !delegatedAccounts.contains(new Long(-1)) && !delegatedAccounts.contains(accountId)) {
                accountId = null;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONArray o365Accounts = getAccountsList(delegatedAccounts);
            // Falls back to the first listed account. With no accounts, getJSONObject(0) throws
            // and the method returns the empty object.
            accountId = accountId != null ? accountId : o365Accounts.getJSONObject(0).getLong("SERVER_VALUE");
            DataObject dataObject = ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            JSONObject reportParams = new JSONObject();
            // DISPLAY_NAME and DESCRIPTION hold resource-bundle keys, which are resolved to
            // localized text here.
            reportParams.put("REPORT_TITLE", rb.getString((String) reportRow.get("DISPLAY_NAME")));
            reportParams.put("REPORT_DESC", rb.getString((String) reportRow.get("DESCRIPTION")));
            reportParams.put("IS_SAVED_REPORT", (Boolean) reportRow.get("IS_SAVED_REPORT"));
            reportParams.put("O365_SERVICE", reportRow.get("O365_SERVICE"));
            List<String> unifiedAuditObjectType = Arrays.asList("UNIFIED_AUDIT_LOG", "ONEDRIVE_USER_ACTIVITY", "ADMIN_ACTIVITY_LOG");
            // True when OBJECT_TYPE is one of the three audit-log types listed on the previous
            // line.
            reportParams.put("IS_UNIFIED_AUDIT_REPORT", unifiedAuditObjectType.contains(reportRow.get("OBJECT_TYPE")));
            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId);
            // The selected or fallback accountId is used here, so any prefilled time range comes
            // from that account's last generation.
            JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);
            reportParams.put("HAS_GRAPH", reportRow.get("HAS_GRAPH"));
            if (reportInputs == null) {
                reportInputs = new JSONArray();

            }
            if (reportRow.get("CUSTOM_DESC") != null) {
                reportParams.put("CUSTOM_DESC", reportRow.get("CUSTOM_DESC"));
            }
            // When the report row has no ALL_HEADER, the localized browse-logo text from the
            // bundle is used instead.
            reportParams.putOpt("ALL_HEADER",(reportRow.get("ALL_HEADER") != null) ? reportRow.get("ALL_HEADER") : rb.getString("o365.reports.export.browse_logo")); // No I18N
            reportParams.put("REPORT_INPUTS", reportInputs);
            reportParams.put("ACCOUNTS", o365Accounts);
            reportParams.put("SELECTED_ACCOUNT", accountId);
            reportParams.put("COLUMN_DETAILS", columnParams);
            reportDetails.put("REPORT_PARAMS", reportParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return reportDetails;

    }

    /**
     * Loads the report's components in interactive mode and pre-fills START_TIME/END_TIME in epoch
     * milliseconds. getUIComponents adds a true flag named after each row's COMPONENT_TYPE, and
     * the TIME_PERIOD and DB_TIME_PERIOD checks here rely on that flag. An exception stops the
     * pass, and the array is returned with only the components handled so far pre-filled.
     */
    public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId) {
        JSONArray uiComponents = getUIComponents(reportId, false);

        try {
            if (uiComponents != null) {
                for (int i = 0; i < uiComponents.length(); i++) {
                    JSONObject componentModel = uiComponents.getJSONObject(i);

                    // TIME_PERIOD components reuse the range of the last generation. When nothing
                    // can be parsed, they keep no START_TIME/END_TIME.
                    if (componentModel.has("TIME_PERIOD") && componentModel.getBoolean("TIME_PERIOD")) {
                        JSONObject dateTime = getLastGeneratedTimePeriod(reportId, userId, accountId);
                        if (dateTime != null) {
                            componentModel.put("START_TIME", dateTime.getLong("START_TIME"));
                            componentModel.put("END_TIME", dateTime.getLong("END_TIME"));
                        }
                    } else if (componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")) {
                        // 31 days back, one day ahead
                        componentModel.put("START_TIME", System.currentTimeMillis() - 2678400000L);
                        componentModel.put("END_TIME", System.currentTimeMillis() + 86400000L);
                    }

                    // componentModel is the object already held in the array; writing it back at
                    // the same index leaves the order unchanged.
                    uiComponents.put(i, componentModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uiComponents;
    }

    /**
     * Reads the saved cmdlet parameter string for this report, user and account and pulls two
     * timestamps out of it. Returns null when there is no row, the value is empty, or either
     * StartDate or EndDate is missing.
     */
    private static JSONObject getLastGeneratedTimePeriod(Long reportId, Long userId, Long accountId) {
        JSONObject dateTime = null;
        try {
            String tableName = "O365ReportCustomParams";
            // If this user has no generation for the report and account, the default admin user's
            // saved parameters are read instead.
            userId = ReportHandler.getGenerationId(reportId, userId, accountId) != null ? userId : RoleHandler.getDefaultAdminUserId();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                if (((String) r.get("CMDLET_PARAM_VALUE")) != null && !((String) r.get("CMDLET_PARAM_VALUE")).isEmpty()) {
                    String param = (String) r.get("CMDLET_PARAM_VALUE");
                    if(param.indexOf("StartDate")!=-1 && param.indexOf("EndDate")!=-1){

                        dateTime = new JSONObject();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a"); // No I18N
                        // "StartDate" is 9 characters, so +10 skips the name plus one separator
                        // character. The next 22 characters match the pattern's length: 10 for the
                        // date, 1 space, 8 for the time, 1 space and 2 for the AM/PM marker.
                        dateTime.put("START_TIME", sdf.parse(param.substring(param.indexOf("StartDate") + 10, param.indexOf("StartDate") + 32)).getTime());
                        // The same extraction for "EndDate": 7 characters plus one separator gives
                        // +8, followed by the 22-character timestamp.
                        dateTime.put("END_TIME", sdf.parse(param.substring(param.indexOf("EndDate") + 8, param.indexOf("EndDate") + 30)).getTime());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Turns each O365ReportUIComponents row, ordered by ORDER_ID ascending, into a JSON object
     * with every column copied. The row's COMPONENT_TYPE value also becomes its own boolean key,
     * for example "EMPTY": true. A null reportId means no criteria, so rows of every report are
     * returned. isSchedule is unboxed, so a null value throws; that exception is caught, and the
     * components built so far are returned.
     */
    public static JSONArray getUIComponents(Long reportId, Boolean isSchedule) {
        JSONArray components = new JSONArray();
        try {
            Criteria crit = null;
            if (reportId != null) {
                crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("O365ReportUIComponents");
                Row comRow;
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();
                    comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {

                        componentDataModel.put(column, comRow.get(column));
                        if (column.equals("COMPONENT_TYPE")) {
                            // In schedule mode, time components get COUNT=true and, unlike every
                            // other branch, no flag named after their type.
                            if (isSchedule && (comRow.get(column).toString().equalsIgnoreCase("TIME_PERIOD") || comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD"))) { // No I18N
                                componentDataModel.put("COUNT", true); // No I18N
                            } else if (!isSchedule && (comRow.get(column).toString().equalsIgnoreCase("EMPTY") || comRow.get(column).toString().equalsIgnoreCase("DUPLICATE"))) {

                                JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
                                // getLastSelectedAttributes returns an empty object when nothing
                                // was saved. Comparing the text with "{}" skips that case.
                                if (!uicomp.toString().equalsIgnoreCase("{}")) {
                                    /**
                                     * it should be last_selected_attribute value
                                     */
                                    componentDataModel.put("SEL_COL_NAMES", uicomp.get("NAMES_SELECTED")); // No I18N
                                    componentDataModel.put("SEL_COL_IDS", uicomp.get("COLUMNS_SELECTED")); // No I18N
                                }

                                componentDataModel.put((String) comRow.get(column), true);

                            } else if (isSchedule && (comRow.get(column).toString().equalsIgnoreCase("EMPTY") || comRow.get(column).toString().equalsIgnoreCase("DUPLICATE"))) { // No I18N
                                String uicomp = ReportHandler.getSelectUIAttributes(reportId, "{\"RECORDS_PER_PAGE\":100,\"PAGE_NAVIGATION\":1,\"SEARCH_QUERY\":\"\",\"SORT_TYPE\":true}"); // No I18N
                                JSONObject selectAttr = new JSONObject(uicomp);
                                componentDataModel.put("COLUMNS", selectAttr.get("COLUMNS")); // No I18N
                                componentDataModel.put((String) comRow.get(column), true);
                            } else if (isSchedule && (comRow.get(column).toString().equalsIgnoreCase("LICENSES"))) { // No I18N
                                Criteria colIdCrit = (Criteria) crit.clone();
                                colIdCrit = colIdCrit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "LICENSES", QueryConstants.EQUAL)); // No I18N
                                String uicomp = ReportHandler.getSelectLicenses(reportId, null, "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}"); // No I18N
                                JSONObject selectAttr = new JSONObject(uicomp);
                                if (selectAttr.has("COLUMNS")) { // No I18N
                                    componentDataModel.put("COLUMNS", selectAttr.get("COLUMNS")); // No I18N
                                }
                                componentDataModel.put((String) comRow.get(column), true);
                            } else {
                                componentDataModel.put((String) comRow.get(column), true);
                            }
                            // Every LICENSES component, in either mode, is labelled "All Licenses"
                            // after its branch runs.
                            if (comRow.get(column).toString().equalsIgnoreCase("LICENSES")) {//No I18N
                                componentDataModel.put("SEL_COL_NAMES", "All Licenses"); // No I18N
                            }
                        }
                    }
                    components.put(componentDataModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return components;
    }

    /**
     * Copies the report oldReportId into a new saved report and returns the new id. reportDetails
     * must supply NEW_REPORT_NAME, NEW_REPORT_DESC, NEW_REPORT_PARENT, USER_ID, O365_ACCOUNT_ID
     * and FILTER_ARRAY. Exceptions propagate to the caller, and writes made before the failure are
     * not undone here.
     */
    public static Long saveReport(Long userId, Long oldReportId, JSONObject reportDetails) throws Exception {
        String[] tables = {"O365ReportTableDetails", "O365ReportCmdletProperties", "O365ReportVsAttributes", "O365ReportCustomParams", "O365ReportColumnDetails", "O365ReportUIComponents", "O365ReportHiddenFilters"};
        Long newReportId = null;
        DataObject repObject = null;

        Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
        repObject = CommonUtil.getPersistence().get("O365Reports", c);
        Row repRow = repObject.getFirstRow("O365Reports");
        // HAS_GRAPH is copied into reportDetails because processReportFilter reads it there to
        // decide whether the graph model is copied as well.
        reportDetails.put("HAS_GRAPH", repRow.get("HAS_GRAPH"));

        Row newRow = new Row("O365Reports");
        List<String> columns = repRow.getColumns();
        for (String column : columns) {
            // Name and display name both take the new name, the description is replaced, and the
            // copy is marked as saved. REPORT_ID is left unset, so the update assigns the new id.
            if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("REPORT_NAME")) {
                newRow.set(column, reportDetails.getString("NEW_REPORT_NAME"));
            } else if (column.equalsIgnoreCase("DESCRIPTION")) {
                newRow.set(column, reportDetails.getString("NEW_REPORT_DESC"));
            } else if (column.equalsIgnoreCase("IS_SAVED_REPORT")) {
                newRow.set(column, true);
            } else if (!column.equalsIgnoreCase("REPORT_ID")) {
                newRow.set(column, repRow.get(column));
            }
        }
        repObject.addRow(newRow);
        CommonUtil.getPersistence().update(repObject);
        // After the update, the data object holds the original row and the inserted one. The row
        // whose REPORT_ID differs from the old id is the copy.
        Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.NOT_EQUAL);
        newReportId = (Long) repObject.getRow("O365Reports", crit).get("REPORT_ID");

        updateReportsMenu(newReportId, reportDetails);

        // Copies the child rows of each table to the new id. O365ReportColumnDetails,
        // O365ReportUIComponents and O365ReportHiddenFilters must be copied before
        // processReportFilter, because it pairs the copied rows with the originals.
        for (int i = 0; i < tables.length; i++) {
            Criteria ct = new Criteria(Column.getColumn(tables[i], "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
            DataObject obj2 = CommonUtil.getPersistence().get(tables[i], ct);
            updateTable(tables[i], oldReportId, newReportId, obj2.getRows(tables[i]));
        }

        processReportFilter(oldReportId, newReportId, reportDetails);

        return newReportId;
    }

    /**
     * Adds a side-menu link to reports.viewReport for the new report under NEW_REPORT_PARENT. Its
     * PRIORITY is one above the current highest, and its TAB_ID is copied from the
     * highest-priority entry. At least one menu row must already exist.
     */
    private static void updateReportsMenu(Long newReportId, JSONObject reportDetails) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "PARENT_MENU_NAME"), reportDetails.getString("NEW_REPORT_PARENT"), QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", (Criteria) null);
        // A descending PRIORITY sort puts the highest priority first. If the maximum is 42, the
        // new entry gets 43.
        SortColumn sort = new SortColumn(Column.getColumn("O365ReportLHSPanelMenus", "PRIORITY"), false);
        dataObject.sortRows("O365ReportLHSPanelMenus", new SortColumn[]{sort});
        Row row = dataObject.getFirstRow("O365ReportLHSPanelMenus");
        // The cast works only when PRIORITY comes back as an Integer.
        int priority = (int) row.get("PRIORITY");

        Row newRow = new Row("O365ReportLHSPanelMenus");
        newRow.set("MENU_NAME", reportDetails.getString("NEW_REPORT_NAME"));
        newRow.set("MENU_DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
        newRow.set("PARENT_MENU_ID", TabHandler.getReportLHSMenuId(reportDetails.getString("NEW_REPORT_PARENT")));
        newRow.set("REPORT_ID", newReportId);
        newRow.set("LINK_TO", "reports.viewReport");
        newRow.set("TAB_ID", row.get("TAB_ID"));
        newRow.set("PRIORITY", priority + 1);
        newRow.set("USER_ID", Long.valueOf(reportDetails.getLong("USER_ID")));

        dataObject.addRow(newRow);
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Upserts the filter JSON for a report, keyed on REPORT_ID alone. When a row exists, for
     * example one copied from the old report by updateTable, only DB_FILTER_VALUE changes, and its
     * USER_ID and O365_ACCOUNT_ID stay as they were. Failures are rethrown unchecked.
     */
    public static void saveReportFilter(Long newReportId, Long userId, Long o365_account_id, JSONArray filterArray) {
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), newReportId, QueryConstants.EQUAL);
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("O365ReportCustomParams");
                r.set("DB_FILTER_VALUE", filterArray.toString());
                obj.updateRow(r);
            } else {
                Row r = new Row("O365ReportCustomParams");
                r.set("REPORT_ID", newReportId);
                r.set("USER_ID", userId);
                r.set("O365_ACCOUNT_ID", o365_account_id);
                r.set("DB_FILTER_VALUE", filterArray.toString());
                obj.addRow(r);
            }
            CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Adds a copy of each row from the iterator to table, with REPORT_ID replaced by newRepId.
     * COLUMN_ID and TABLE_ID are left unset on the copies. For UI components and hidden filters,
     * processReportFilter later fills COLUMN_ID from its old-to-new map. The whole table is loaded
     * only to have a data object to add the rows to.
     */
    public static void updateTable(String table, Long oldRepId, Long newRepId, Iterator it) throws Exception {
        DataObject obj = CommonUtil.getPersistence().get(table, (Criteria) null);
        Row r;
        while (it.hasNext()) {
            r = (Row) it.next();
            Row newRow = new Row(table);
            List<String> columns = r.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("REPORT_ID")) {
                    newRow.set(column, newRepId);
                } else if (!column.equalsIgnoreCase("COLUMN_ID") && !column.equalsIgnoreCase("TABLE_ID")) {
                    newRow.set(column, r.get(column));
                }
            }
            obj.addRow(newRow);
        }
        CommonUtil.getPersistence().update(obj);
    }

    /**
     * Pairs each copied column-detail row with its original by RESULT_TABLE_NAME and
     * RESULT_COLUMN_NAME, mapping the old COLUMN_ID to the new one. The map then rewrites the
     * filter, graph, UI-component and hidden-filter references. When neither report has column
     * details, no filter is saved and none of those updates run.
     */
    public static void processReportFilter(Long oldRepId, Long newRepId, JSONObject filterDetails) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
        Hashtable colMap = new Hashtable();
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportColumnDetails", crit);

            while (it.hasNext()) {
                Row newRow = (Row) it.next();

                Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));

                Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);

                // Example: the original column 101 for a given result table and column was copied
                // as 205, so the map gets 101 -> 205.
                colMap.put(oldRow.get("COLUMN_ID"), newRow.get("COLUMN_ID"));

            }

            JSONArray filterArray = filterDetails.getJSONArray("FILTER_ARRAY");
            JSONArray newFilterArray = new JSONArray();
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filColObject = filterArray.getJSONObject(i);
                // FILTER_COLUMN_ID must be a string holding a number. With the map above, "101"
                // becomes "205". An id missing from the map makes toString throw.
                Long colId = Long.parseLong((String) filColObject.get("FILTER_COLUMN_ID"));

                Long newColId = (Long) colMap.get(colId);
                filColObject.put("FILTER_COLUMN_ID", newColId.toString());
                newFilterArray.put(filColObject);
            }
            // updateGraph catches its own exceptions, so a failed graph copy does not stop the
            // filter, UI-component and hidden-filter updates that follow.
            if (filterDetails.getBoolean("HAS_GRAPH")) {

                updateGraph(oldRepId, newRepId, filterDetails.getString("NEW_REPORT_NAME") /**
                 * graph name is same as report name
                 */
                , colMap);
            }
            saveReportFilter(newRepId, filterDetails.getLong("USER_ID"), filterDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
            updateUIComponents(oldRepId, newRepId, colMap);
            updateHiddenFilters(oldRepId, newRepId, colMap);
        }
        /**
         * get custom param of old report get column id map update custom param
         * for new report
         */
    }

    /**
     * Loads the old report's hidden filters that have a COLUMN_ID, together with all of the new
     * report's hidden filters. Each new row is paired with the old row of the same COMPONENT_NAME
     * and gets that row's COLUMN_ID translated through the map. New rows with no matching old row
     * keep the COLUMN_ID that updateTable left unset.
     */
    public static void updateHiddenFilters(Long oldRepId, Long newRepId, Hashtable columnMap) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        c = c.or(new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = CommonUtil.getPersistence().get("O365ReportHiddenFilters", c);
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportHiddenFilters", crit);

            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportHiddenFilters", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    // A column missing from the map yields null, which is then stored as the new
                    // COLUMN_ID.
                    Long newColId = (Long) columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                repObj.updateRow(newRow);
            }
            CommonUtil.getPersistence().update(repObj);
        }

    }

    /**
     * Works like updateHiddenFilters, but on O365ReportUIComponents. The COLUMN_ID that
     * updateTable dropped from each copied component is restored through the map, matching on
     * COMPONENT_NAME.
     */
    public static void updateUIComponents(Long oldRepId, Long newRepId, Hashtable columnMap) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        c = c.or(new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = CommonUtil.getPersistence().get("O365ReportUIComponents", c);
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportUIComponents", crit);

            while (it.hasNext()) {
                Row newRow = (Row) it.next();

                Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    Long newColId = (Long) columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                repObj.updateRow(newRow);
            }
            CommonUtil.getPersistence().update(repObj);
        }

    }

    /**
     * Copies the old report's graph model under the new name, then links the copy to the new
     * report in both O365GraphModelsVsReports and O365ReportGraphs. Any exception is printed and
     * swallowed, so the caller continues.
     */
    public static void updateGraph(Long oldReportId, Long newReportId, String graphName, Hashtable columnMap) {
        try {
            Criteria c = null;
            Long graphModelId = ReportsActionHandler.getGraphModelForReport(oldReportId).getLong("model_id");
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            DataObject graphModels = CommonUtil.getPersistence().get("O365GraphModels", c);
            Row modelRow = graphModels.getFirstRow("O365GraphModels");

            Row newRow = new Row("O365GraphModels");
            List<String> columns = modelRow.getColumns();
            for (String column : columns) {

                if (column.equalsIgnoreCase("NAME")) {
                    newRow.set(column, graphName);
                } else if (!column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                    newRow.set(column, modelRow.get(column));
                }
            }

            graphModels.addRow(newRow);
            CommonUtil.getPersistence().update(graphModels);
            // The new model id is found the same way as in saveReport: it is the one row whose
            // GRAPH_MODEL_ID is not the original's.
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.NOT_EQUAL);
            modelRow = graphModels.getRow("O365GraphModels", c);
            Long newModelId = (Long) modelRow.get("GRAPH_MODEL_ID");

            List tableList = new ArrayList();
            tableList.add("O365GraphModelsVsReports");
            tableList.add("O365ReportGraphs");
            DataObject graphObj;
            for (int i = 0; i < tableList.size(); i++) {
                graphObj = CommonUtil.getPersistence().get((String) tableList.get(i), (Criteria) null);
                c = new Criteria(Column.getColumn((String) tableList.get(i), "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
                Row graphReportRow = new Row((String) tableList.get(i));
                // getRow returns a single row, so only the first link row of the old model in each
                // table is used as the template.
                Row oldRow = graphObj.getRow((String) tableList.get(i), c);
                columns = graphReportRow.getColumns();
                // The columns come from the table definition of the fresh row. GRAPH_MODEL_ID and
                // REPORT_ID point at the copies, SORT_ORDER is carried over, and SORT_COLUMN is
                // translated through the column map. An old id missing from the map yields null.
                for (String column : columns) {
                    if (column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                        graphReportRow.set(column, newModelId);
                    } else if (column.equalsIgnoreCase("REPORT_ID")) {
                        graphReportRow.set(column, newReportId);
                    } else if (column.equalsIgnoreCase("SORT_ORDER")) {
                        graphReportRow.set(column, oldRow.get(column));
                    } else if (column.equalsIgnoreCase("SORT_COLUMN") && oldRow.get(column) != null) {
                        graphReportRow.set(column, columnMap.get(oldRow.get(column)));
                    } else {
                        if (column.equalsIgnoreCase("UNIQUE_ID") && column.equalsIgnoreCase("REPORT_GRAPH_ID")) {
                            graphReportRow.set(column, oldRow.get(column));
                        }
                    }
                }
                graphObj.addRow(graphReportRow);
                CommonUtil.getPersistence().update(graphObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
