// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.PublisherImpl): the default Publisher. addRow turns a
// changed database row into a sync row of the table's module, with the columns the module syncs.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl implements Publisher {
    private JSONArray rows = new JSONArray();
    private JSONObject current;

    public void createRow(String moduleName, int operation) {
        current = new JSONObject().put("MODULE_NAME", moduleName).put("OPERATION", operation).put("COLUMNS", new JSONArray());
    }

    public void addColumn(String name, String value, String originalValue) {
        current.getJSONArray("COLUMNS").put(new JSONObject().put("NAME", name)
                .put("VALUE", value == null ? JSONObject.NULL : value).put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue));
    }

    public void addRowtoEvent() {
        if (current != null) rows.put(current);
        current = null;
    }

    public JSONObject getEventToPublish() {
        JSONObject event = new JSONObject().put("ROWS", rows).put("EVENT_TIME", System.currentTimeMillis());
        rows = new JSONArray();
        return event;
    }

    public void addRow(Row row) throws Exception {
        addRow(row, row.getColumns());
    }

    public void addRow(Row row, List<String> columnList) throws Exception {
        String table = row.getOriginalTableName();
        String module = DBSyncModulesContainer.getTableModuleMap().get(table);
        if (module == null) return;
        createRow(module, row.getOperationIndex());
        for (String column : columnList) {
            JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(table, column);
            if (details == null) continue;
            Object value = row.get(column), original = row.getOriginalValue(column);
            addColumn(details.getString("MODULE_COLUMN_NAME"),
                    DBSyncModulesContainer.getColumnValue(table, column, value == null ? null : value.toString(), details),
                    DBSyncModulesContainer.getColumnValue(table, column, original == null ? null : original.toString(), details));
        }
        addRowtoEvent();
    }
}
