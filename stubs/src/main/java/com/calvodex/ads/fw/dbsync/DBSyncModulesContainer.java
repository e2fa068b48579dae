// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.DBSyncModulesContainer): the sync modules, i.e. which
// table each module syncs and which of its columns. They are read from server.home/conf/adsf/dbsync/DBSyncModules.json,
// {"<module>":{"TABLE_NAME":"...","COLUMNS":[{"MODULE_COLUMN_NAME":"...","COLUMN_NAME":"...","IS_UNIQUE":bool,
// "REFERENCE_TABLES":[]}]}}; without that file no module is synced.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncModulesContainer {
    private static final Logger LOGGER = Logger.getLogger("ADSDBSyncLogger");
    private static final JSONObject MODULES = load();
    private static final Map<String, String> MODULE_TABLE = new HashMap<String, String>();
    private static final Map<String, String> TABLE_MODULE = new HashMap<String, String>();

    static {
        for (String module : MODULES.keySet()) {
            String table = MODULES.getJSONObject(module).getString("TABLE_NAME");
            MODULE_TABLE.put(module, table);
            TABLE_MODULE.put(table, module);
        }
    }

    private static JSONObject load() {
        File f = new File(System.getProperty("server.home", "003_calvodex/src/main/resources/server-home"), "conf/adsf/dbsync/DBSyncModules.json");
        try {
            return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONObject();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + f, e);
            return new JSONObject();
        }
    }

    private static JSONArray columns(String module) {
        JSONObject m = module == null ? null : MODULES.optJSONObject(module);
        return m == null ? new JSONArray() : m.optJSONArray("COLUMNS") == null ? new JSONArray() : m.getJSONArray("COLUMNS");
    }

    public static Map<String, String> getModuleTableMap() { return MODULE_TABLE; }

    public static Map<String, String> getTableModuleMap() { return TABLE_MODULE; }

    /** This product's Publisher (product parameter DBSYNC_PUBLISHER_CLASS, by default the program's ERPPublisherImpl). */
    public static Publisher getPublisher() { return (Publisher) product("DBSYNC_PUBLISHER_CLASS", "com.calvodex.erp.server.dbsync.ERPPublisherImpl"); }

    /** This product's Executor (product parameter DBSYNC_EXECUTOR_CLASS, by default the program's ERPExecutorImpl). */
    public static Executor getExecutor() { return (Executor) product("DBSYNC_EXECUTOR_CLASS", "com.calvodex.erp.server.dbsync.ERPExecutorImpl"); }

    private static Object product(String param, String defaultClass) {
        String cls = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(param);
        try {
            return Class.forName(cls == null ? defaultClass : cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Details of the module column with this name, or null. */
    public static JSONObject getColumnSyncDetailsForModule(String moduleName, String moduleColumnName) {
        JSONArray cols = columns(moduleName);
        for (int i = 0; i < cols.length(); i++)
            if (cols.getJSONObject(i).optString("MODULE_COLUMN_NAME").equalsIgnoreCase(moduleColumnName)) return cols.getJSONObject(i);
        return null;
    }

    /** Details of the table column with this name in the table's module, or null. */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        JSONArray cols = columns(TABLE_MODULE.get(tableName));
        for (int i = 0; i < cols.length(); i++)
            if (cols.getJSONObject(i).optString("COLUMN_NAME").equalsIgnoreCase(columnName)) return cols.getJSONObject(i);
        return null;
    }

    public static List<String> getUniqueModuleColumnsForModule(String moduleName) { return unique(moduleName, "MODULE_COLUMN_NAME"); }

    public static List<String> getUniqueTableColumnsForModule(String moduleName) { return unique(moduleName, "COLUMN_NAME"); }

    private static List<String> unique(String module, String key) {
        List<String> out = new ArrayList<String>();
        JSONArray cols = columns(module);
        for (int i = 0; i < cols.length(); i++) if (cols.getJSONObject(i).optBoolean("IS_UNIQUE")) out.add(cols.getJSONObject(i).getString(key));
        return out;
    }

    /** Value to publish for a local column value; values are sent as they are stored. */
    public static String getColumnValue(String tableName, String columnName, String value, JSONObject details) { return value; }

    /** Local value for a received module column value. */
    public static String getColumnValueForExecutor(String tableName, String columnName, String value, JSONObject details) { return value; }

    /** Publishes every existing row of the modules' tables as added rows. */
    public static void publishExistingData(String[] moduleNames) {
        for (String module : moduleNames) {
            String table = MODULE_TABLE.get(module);
            if (table == null) continue;
            try {
                Publisher publisher = getPublisher();
                DataObject dobj = DataAccess.get(table, (Criteria) null);
                for (Iterator<?> it = dobj.getRows(table); it.hasNext(); ) {
                    Row row = (Row) it.next();
                    publisher.createRow(module, 1);
                    JSONArray cols = columns(module);
                    for (int i = 0; i < cols.length(); i++) {
                        Object v = row.get(cols.getJSONObject(i).getString("COLUMN_NAME"));
                        publisher.addColumn(cols.getJSONObject(i).getString("MODULE_COLUMN_NAME"), v == null ? null : v.toString(), null);
                    }
                    publisher.addRowtoEvent();
                }
                DBSyncLogHandler.addEvent(publisher.getEventToPublish());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Publishing " + module + " failed", e);
            }
        }
    }
}
