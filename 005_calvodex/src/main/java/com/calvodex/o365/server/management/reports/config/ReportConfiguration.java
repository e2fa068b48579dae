/*
 * Builds the JSON that describes a report to the client, and copies a report's saved filter and UI
 * component bindings from one report ID to another. getReportDetails combines the tenant account
 * list, the report's O365Reports row, column parameters and the components read by getUIComponents
 * into one REPORT_PARAMS object. On the copy side, updateTable duplicates rows onto a new report
 * ID. processReportFilter then maps each old COLUMN_ID to the matching new one, rewrites the
 * filter through saveReportFilter and passes the same map to updateUIComponents. The read methods
 * and saveReportFilter print and swallow exceptions, while the copy helpers throw them to the
 * caller.
 */
package com.calvodex.o365.server.management.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportConfiguration {

    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Maps each tenant account to a pair, with O365_ACCOUNT as CLIENT_VALUE and O365_ACCOUNT_ID as
     * SERVER_VALUE. If anything throws, the pairs built so far are returned, so the result may be
     * empty.
     */
    public static JSONArray getAccountsList() {
        JSONArray accounts = new JSONArray();
        try {
            JSONArray O365Accounts = Office365Handler.getAccounts();

            for (int i = 0; i < O365Accounts.length(); i++) {
                JSONObject account = O365Accounts.getJSONObject(i);
                JSONObject newAccnt = new JSONObject();
                newAccnt.put("CLIENT_VALUE", account.get("O365_ACCOUNT"));
                newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
                accounts.put(newAccnt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accounts;
    }
    
    /**
     * Returns {REPORT_PARAMS: {...}}. REPORT_PARAMS is put only after every step succeeds, so any
     * exception leaves an empty object, and callers must handle a missing REPORT_PARAMS key.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, Long taskId) {
        JSONObject reportDetails = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // Builds the same CLIENT_VALUE/SERVER_VALUE list as getAccountsList, inline.
            JSONArray accounts = Office365Handler.getAccounts();
            JSONArray o365Accounts = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                JSONObject newAccnt = new JSONObject();
                newAccnt.put("CLIENT_VALUE", account.get("O365_ACCOUNT"));
                newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
                o365Accounts.put(newAccnt);
            }
            DataObject dataObject = ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            JSONObject reportParams = new JSONObject();
            // DISPLAY_NAME and DESCRIPTION hold resource bundle keys, which are resolved here to
            // localized text.
            reportParams.put("REPORT_TITLE", rb.getString((String)reportRow.get("DISPLAY_NAME")));
            reportParams.put("REPORT_DESC", rb.getString((String)reportRow.get("DESCRIPTION")));
            reportParams.put("IS_SAVED_REPORT", (Boolean) reportRow.get("IS_SAVED_REPORT"));
            // A report counts as unified audit when its OBJECT_TYPE is one of these three. For
            // example, ADMIN_ACTIVITY_LOG gives true, while any other value or null gives false.
            List<String> unifiedAuditObjectType = Arrays.asList("UNIFIED_AUDIT_LOG", "ONEDRIVE_USER_ACTIVITY", "ADMIN_ACTIVITY_LOG");
            reportParams.put("IS_UNIFIED_AUDIT_REPORT", unifiedAuditObjectType.contains((String)reportRow.get("OBJECT_TYPE")));
            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, taskId);
            JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);
            reportParams.put("HAS_GRAPH", (Boolean) reportRow.get("HAS_GRAPH"));
            // getUIComponents returns null when the report has no component rows or on error, so
            // an empty array keeps REPORT_INPUTS present.
            if (reportInputs == null)
            {
                reportInputs = new JSONArray();
            }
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
     * Always loads the components in non-schedule mode, so TIME_PERIOD components keep their own
     * type flag rather than COUNT.
     */
    public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId) {
        JSONArray uiComponents = getUIComponents(reportId, false);
        return uiComponents;
    }
    
    /**
     * Turns each O365ReportUIComponents row into an object holding every column, plus a flag named
     * after its COMPONENT_TYPE value set to true. For example, in non-schedule mode a TIME_PERIOD
     * row also gets TIME_PERIOD: true. Returns null, not an empty array, when nothing matches or
     * an error occurs.
     */
    public static JSONArray getUIComponents(Long reportId, Boolean isSchedule) {
        JSONArray components = null;
        try {
            Criteria crit = null;
            // Without a reportId the criteria stays null, so the lookup is made with no report
            // filter.
            if (reportId != null)
            {
                crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportUIComponents", crit);
            if (!dObj.isEmpty())
            {
                components = new JSONArray();
                Iterator iterator = dObj.getRows("O365ReportUIComponents");
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns)
                    {
                        componentDataModel.put(column, comRow.get(column));
                        if (column.equals("COMPONENT_TYPE"))
                        {
                            // In schedule mode, TIME_PERIOD and DB_TIME_PERIOD components (any
                            // case) get COUNT: true instead of their own type flag. The continue
                            // skips only that flag, because the column value itself was already
                            // put above.
                            if (isSchedule && (comRow.get(column).toString().equalsIgnoreCase("TIME_PERIOD") || comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD")))
                            {
                                componentDataModel.put("COUNT", true);
                                continue;
                            }
                            componentDataModel.put((String) comRow.get(column), true);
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
     * If a O365ReportCustomParams row exists for newReportId, only DB_FILTER_VALUE on its first
     * row is replaced, and the stored USER_ID and account stay as they are. Otherwise a new row
     * with all four values is added. The filter is stored as its JSON text.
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
            // A single persistence update writes either the changed row or the added row.
            CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each row from the iterator into a fresh row of the same table, with REPORT_ID
     * replaced by newRepId and COLUMN_ID left unset. All copies are added to one DataObject and
     * saved by the single update at the end.
     */
    public static void updateTable(String table, Long oldRepId, Long newRepId, Iterator it) throws Exception {
        DataObject obj = CommonUtil.getPersistence().get(table, (Criteria) null);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            Row newRow = new Row(table);
            List<String> columns = r.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("REPORT_ID")) {
                    newRow.set(column, newRepId);
                } else if (!column.equalsIgnoreCase("COLUMN_ID")) {
                    newRow.set(column, r.get(column));
                }
            }
            obj.addRow(newRow);
        }
        CommonUtil.getPersistence().update(obj);
    }

    /**
     * Both reports' column rows are loaded together. Each new-report row is matched to the
     * old-report row with the same RESULT_TABLE_NAME and RESULT_COLUMN_NAME, giving a map from old
     * COLUMN_ID to new COLUMN_ID. For example, if old column 101 and new column 205 name the same
     * result column, a filter entry with FILTER_COLUMN_ID "101" is saved as "205". Nothing is done
     * when neither report has column rows.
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
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (String) newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), (String) newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                // getRow searches only the rows already loaded in repObj. The map is keyed by the
                // old ID so that filters and components that still reference old IDs can be
                // translated.
                Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
                colMap.put((Long) oldRow.get("COLUMN_ID"), (Long) newRow.get("COLUMN_ID"));
            }
            JSONArray filterArray = filterDetails.getJSONArray("FILTER_ARRAY");
            JSONArray newFilterArray = new JSONArray();
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filColObject = filterArray.getJSONObject(i);
                // FILTER_COLUMN_ID is kept as a string, so it is parsed for the lookup and written
                // back as text. The filter objects are changed in place, so filterDetails holds
                // the new IDs afterwards too.
                Long colId = Long.parseLong((String) filColObject.get("FILTER_COLUMN_ID"));
                Long newColId = (Long) colMap.get(colId);
                filColObject.put("FILTER_COLUMN_ID", newColId.toString());
                newFilterArray.put(filColObject);
            }
            // USER_ID and O365_ACCOUNT_ID matter only when the new report has no filter row yet.
            saveReportFilter(newRepId, filterDetails.getLong("USER_ID"), filterDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
            updateUIComponents(oldRepId, newRepId, colMap);
        }
    }
    
    /**
     * The criteria loads the old report's components that have a COLUMN_ID, together with all of
     * the new report's components. It then pairs them by COMPONENT_NAME and sets each new
     * component's COLUMN_ID to the mapped ID. A new component without an old match keeps its
     * COLUMN_ID. An old ID absent from the map sets COLUMN_ID to null.
     */
    public static void updateUIComponents(Long oldRepId, Long newRepId, Hashtable columnMap) throws Exception
    {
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
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), (String) newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    Long newColId = (Long) columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                // Every new-report row is marked updated, whether or not it changed, and all of
                // them are written by the single update below.
                repObj.updateRow(newRow);
            }
            CommonUtil.getPersistence().update(repObj);
        }
    }
}
