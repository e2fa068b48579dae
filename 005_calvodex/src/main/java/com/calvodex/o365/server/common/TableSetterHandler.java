/*
 * Reads and stores per-user column layouts for list pages. A table setter row names a list, its
 * default columns live in O365TableSetterColumns, and each user's visibility and order overrides
 * live in O365TableSetterUsersVsColumns, all linked by TABLE_SETTER_ID and COLUMN_ID.
 * getUserColumnDetailsForTableId merges the defaults with a user's overrides into a JSON column
 * list. saveColumnConfigurationForUser writes overrides back, and getExportColumns turns the
 * visible list into localized export headers.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.management.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles custom views on any list page
 */
public class TableSetterHandler {

    public static final String BASE_TABLE_NAME = "O365TableSetters";
    public static final String TABLE_COLUMNS = "O365TableSetterColumns";
    public static final String TABLE_CUSTOM_COLUMNS = "O365TableSetterUsersVsColumns";

    /**
     * Throws when no table setter row has this name.
     */
    public static long getTableIDFromName(String name) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(BASE_TABLE_NAME, new Criteria(Column.getColumn(BASE_TABLE_NAME, "TABLE_SETTER_NAME"), name, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new Exception("Table configuration not found");
        }
        return (Long) dataObject.getRow(BASE_TABLE_NAME).get("TABLE_SETTER_ID");
    }
    public static JSONObject getExportDetails(String table) throws Exception {
        DataObject dO = CommonUtil.getPersistence().get(BASE_TABLE_NAME, new Criteria(Column.getColumn(BASE_TABLE_NAME, "TABLE_SETTER_NAME"), table, QueryConstants.EQUAL));
        return JSONUtil.getTableDataAsJSON(dO, BASE_TABLE_NAME).getJSONObject(0);
    }
    /**
     * Shorthand that passes avoidHidden as true.
     */
    public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean getOnlyVisibleColumns) throws Exception {
      return  getUserColumnDetailsForTableId(tableId, userId, getOnlyVisibleColumns, true);
    }
    /**
     * Builds the column list in two passes. With avoidHidden true, the first pass adds every
     * default column flagged IS_HIDDEN, carrying only its identity and name fields, and records
     * its id. The second pass walks the user's override rows when any exist, or the default rows
     * otherwise, skips the recorded ids and emits full column objects. Example: defaults 1
     * (hidden), 2 and 3 with overrides for 2 and 3 give [1, then 2 and 3 in override COLUMN_INDEX
     * order].
     */
    public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean getOnlyVisibleColumns, boolean avoidHidden) throws Exception {
        JSONArray columns = new JSONArray();
        DataObject columnObj = CommonUtil.getPersistence().get(TABLE_COLUMNS, new Criteria(Column.getColumn(TABLE_COLUMNS, "TABLE_SETTER_ID"), tableId, QueryConstants.EQUAL));
        DataObject customColumns = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS, new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"), tableId, QueryConstants.EQUAL).and(Column.getColumn(TABLE_CUSTOM_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL));
        columnObj.sortRows(TABLE_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_COLUMNS, "COLUMN_INDEX"), true)});
        customColumns.sortRows(TABLE_CUSTOM_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_INDEX"), true)});
        // With no default columns the result is an empty array, even if override rows exist.
        if (columnObj.size(TABLE_COLUMNS) > 0) {
            ArrayList columnIds = new ArrayList();
            if (avoidHidden) {
                // avoidHidden is true in this branch, so the criteria selects rows whose IS_HIDDEN
                // is true.
                Criteria criteria=new Criteria(Column.getColumn(TABLE_COLUMNS, "IS_HIDDEN"),avoidHidden,QueryConstants.EQUAL);
                Iterator customColumn = columnObj.getRows(TABLE_COLUMNS, criteria);
                while (customColumn.hasNext()) {
                    JSONObject column = new JSONObject();
                    Row columnRow = (Row) customColumn.next();
                    column.put("TABLE_SETTER_ID", columnRow.get("TABLE_SETTER_ID"));
                    column.put("COLUMN_ID", columnRow.get("COLUMN_ID"));
                    column.put("TABLE_NAME", columnRow.get("TABLE_NAME"));
                    column.put("COLUMN_NAME", columnRow.get("COLUMN_NAME"));
                    column.put("COLUMN_DISPLAY_NAME", columnRow.get("COLUMN_DISPLAY_NAME"));
                    columns.put(column);
                    columnIds.add(columnRow.get("COLUMN_ID"));
                }
            }
            Iterator customColumn ;
            Row columnRow;
            Boolean isCustomColumn ;
            // Skip the hidden columns already added above
            if (customColumns.size(TABLE_CUSTOM_COLUMNS) > 0) {
                // Once a user has any override row, only columns with an override are listed, and
                // defaults that lack one are left out.
                Criteria criteria = new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
                isCustomColumn = true;
                customColumn = customColumns.getRows(TABLE_CUSTOM_COLUMNS, criteria);
            }else{
                Criteria criteria = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
                isCustomColumn = false;
                customColumn = columnObj.getRows(TABLE_COLUMNS, criteria);
            }
            while (customColumn.hasNext()) {
                columnRow = (Row) customColumn.next();
                JSONObject column = new JSONObject();
                Long columnId = (Long) columnRow.get("COLUMN_ID");
                column.put("IS_VISIBLE", columnRow.get("IS_VISIBLE"));
                column.put("COLUMN_INDEX", columnRow.get("COLUMN_INDEX"));
                // Visibility and index come from the user's row; the remaining fields are read
                // from the default row with the same COLUMN_ID.
                if(isCustomColumn) {
                    Criteria c = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                    columnRow = columnObj.getRow(TABLE_COLUMNS, c);
                }
                column.put("TABLE_SETTER_ID", columnRow.get("TABLE_SETTER_ID"));
                column.put("COLUMN_ID", columnRow.get("COLUMN_ID"));
                column.put("TABLE_NAME", columnRow.get("TABLE_NAME"));
                column.put("COLUMN_NAME", columnRow.get("COLUMN_NAME"));
                column.put("COLUMN_DISPLAY_NAME", columnRow.get("COLUMN_DISPLAY_NAME"));

                // CLIENT_VALUE and SERVER_VALUE repeat the display name and column name under a
                // second pair of keys, and COLUMN_TYPE likewise repeats COLUMN_DATA_TYPE.
                column.put("CLIENT_VALUE", columnRow.get("COLUMN_DISPLAY_NAME"));
                column.put("SERVER_VALUE", columnRow.get("COLUMN_NAME"));

                column.put("IS_HIDDEN", columnRow.get("IS_HIDDEN"));
                column.put("IS_MANDATORY", columnRow.get("IS_MANDATORY"));
                column.put("IS_SEARCH_COLUMN", columnRow.get("IS_SEARCH_COLUMN"));
                column.put("COLUMN_DATA_TYPE", columnRow.get("COLUMN_DATA_TYPE"));
                column.put("COLUMN_TYPE", columnRow.get("COLUMN_DATA_TYPE"));
                // OBJECT_DATA_TYPE is set only when the data type string names an ObjectType
                // constant.
                if(ObjectType.isValidEnum((String) columnRow.get("COLUMN_DATA_TYPE"))){
                    column.put("OBJECT_DATA_TYPE", ObjectType.valueOf((String) columnRow.get("COLUMN_DATA_TYPE")));
                }
                // With getOnlyVisibleColumns false, IS_VISIBLE is not read at all. Otherwise a
                // column is kept only when IS_VISIBLE is true.
                Boolean isAllowed   = !getOnlyVisibleColumns || column.getBoolean("IS_VISIBLE");
                Boolean allowHidden = true;
                // When avoidHidden is false, columns whose IS_HIDDEN is true are dropped here.
                // When it is true, this pass needs no check, because the hidden ids were already
                // excluded by the NOT_IN criteria.
                if(!avoidHidden){
                    if(!avoidHidden==column.getBoolean("IS_HIDDEN")){
                        allowHidden = false;
                    }
                }
                if(isAllowed && allowHidden) {
                    columns.put(column);
                }
            }
        }
        return columns;
    }
    /**
     * Upserts one override row per JSON column, matched by COLUMN_ID among the user's rows for
     * this table. Each entry needs COLUMN_ID, IS_VISIBLE and COLUMN_INDEX, or the getters throw.
     * Changes are collected in the data object and written with a single update at the end, so a
     * failure midway writes nothing.
     */
    public static void saveColumnConfigurationForUser(Long userId, Long tableId, JSONArray columns) throws Exception {
        DataObject customColumns = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS, new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"), tableId, QueryConstants.EQUAL).and(Column.getColumn(TABLE_CUSTOM_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL));
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            Row columnRow = null;
            // The lookup is skipped when the user has no rows yet, so every entry becomes a new
            // row.
            if (!customColumns.isEmpty()) {
                columnRow = customColumns.getRow(TABLE_CUSTOM_COLUMNS, new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"), column.getLong("COLUMN_ID"), QueryConstants.EQUAL));
            }
            if (columnRow != null) {
                columnRow.set("IS_VISIBLE", column.getBoolean("IS_VISIBLE"));
                columnRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                customColumns.updateRow(columnRow);
            } else {
                columnRow = new Row(TABLE_CUSTOM_COLUMNS);
                columnRow.set("IS_VISIBLE", column.getBoolean("IS_VISIBLE"));
                columnRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                columnRow.set("USER_ID", userId);
                columnRow.set("TABLE_SETTER_ID", tableId);
                columnRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                customColumns.addRow(columnRow);
            }
        }
        CommonUtil.getPersistence().update(customColumns);
    }
    /**
     * Export headers are built from the visible columns, with each display name treated as a
     * resource key and translated. Hidden columns from the first pass of
     * getUserColumnDetailsForTableId are included as well, because the visibility filter applies
     * only to its second pass.
     */
    public static ArrayList<Properties> getExportColumns(String tableName, Long userId) throws Exception {
        ArrayList<Properties> exportColumns = new ArrayList<>();
        Long tableId = getTableIDFromName(tableName);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONArray columns     = TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId, true);
        for(int i=0; i < columns.length(); i++){
            Properties column = new Properties();
            // getInt narrows the stored long id to an int.
            column.put("COLUMN_ID", columns.getJSONObject(i).getInt("COLUMN_ID"));
            column.put("COLUMN_NAME", columns.getJSONObject(i).getString("COLUMN_NAME"));
            column.put("COLUMN_DISPLAY_NAME", rb.getString(columns.getJSONObject(i).getString("COLUMN_DISPLAY_NAME")));
            exportColumns.add(column);
        }
        return exportColumns;
    }

}
