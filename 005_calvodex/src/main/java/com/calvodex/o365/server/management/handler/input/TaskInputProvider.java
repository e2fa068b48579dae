/*
 * Turns one task execution into a stream of per-object input maps and records each object's
 * outcome. The constructor loads the execution row, the task, the column mappings for each data
 * table and the tenant name, then reads the UI inputs and the first batch of pending object ids.
 * Callers loop with hasNext, next and remove: hasNext refills the id queue when it is empty, next
 * builds the input map for the head id, and remove drops that id. currentObjectId, set by next, is
 * shared by every read and update helper, so updateCurrentObject must run after next and before
 * the following next call.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.components.LayoutConstants;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.UIDataHandler;
import com.calvodex.o365.server.powershell.NativeException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Iterator whose elements are lowercase-keyed parameter maps, one per pending object of a task
 * execution; next does not advance, so each next must be paired with remove.
 */
public class TaskInputProvider implements Iterator<HashMap<String, String>>, LayoutConstants {

    /**
     * Batch cap for fillObjectIds; because the counter is tested after the add and
     * post-incremented, a fill stops after 102 rows, not 100.
     */
    private static final int FEED_COUNT = 100;
    private final JSONObject taskDetails;
    private final String tenentName;
    private ADSResourceBundle rb;
    public Long taskExecutionId;
    public ArrayList<String> dataTables = new ArrayList<>();

    /**
     * Queue of pending object ids; the head is the object that next and the update methods work
     * on.
     */
    public LinkedList<Long> objectIds = new LinkedList();
    /**
     * Id-to-name map for the current batch only, cleared on every fill and used as the audit
     * ACTIVITY_OBJECT.
     */
    private HashMap<Long, String> objectIdVsName = new HashMap<>();

    /**
     * Set by next and read by fillColumnsForDataTable, updateCurrentObjectState and
     * updateRowsForDataTable.
     */
    private long currentObjectId;
    private boolean hasUIInputs = false;
    private HashMap<String, String> uiInputs = new HashMap<>();
    /**
     * Audit labels to display values from the UI inputs, password inputs excluded;
     * updateCurrentObject copies it per object so result values never accumulate here.
     */
    private HashMap<String, String> auditLogParms = new HashMap<>();
    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * Data table name to a map from attribute key to column name, filled once in the constructor
     * from the task's operations.
     */
    public HashMap<String, HashMap<String, String>> dataTableVsVColMapping = new HashMap<>();

    public TaskInputProvider(Long taskExecutionId) throws Exception {
        this.taskExecutionId = taskExecutionId;

        DataObject taskExecutionDetails = DataAccess.get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));

        if (taskExecutionDetails.isEmpty()) {
            throw new Exception("Task Execution details is Empty");
        }

        Row taskExecutionDetailsRow = taskExecutionDetails.getRow("O365TaskExecutionDetails");
        // DATA_TABLE_NAME holds a JSON array string of table names; each one is read per object in
        // next and written back in updateCurrentObjectToDataTables.
        JSONArray tables = new JSONArray((String) taskExecutionDetailsRow.get("DATA_TABLE_NAME"));

        JSONArray operationDetails = TaskUtils.getOperationDetailsForTask((Long) taskExecutionDetailsRow.get("TASK_ID"));
        this.taskDetails = TaskUtils.getTask((Long) taskExecutionDetailsRow.get("TASK_ID"));
        // Merges the execution row into taskDetails, which later supplies TASK_TITLE and
        // TECHNICIAN_NAME for the audit entry.
        DBUtil.rowToJson(taskExecutionDetailsRow, taskDetails);

        for (int itr = 0; itr < operationDetails.length(); itr += 1) {
            JSONObject operationDetail = operationDetails.getJSONObject(itr);
            // When two operations name the same data table, the later operation's column map
            // replaces the earlier one.
            dataTableVsVColMapping.put(operationDetail.getString("DATA_TABLE_NAME"), TaskUtils.getDataTableColNameMap(operationDetail.getLong("OPERATION_ID")));
        }

        // Kept only for the O365_ACCOUNT_NAME field of each audit entry.
        this.tenentName = Office365Handler.getAccountDetails(taskDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT");

        for (int itr = 0; itr < tables.length(); itr++) {
            dataTables.add(tables.getString(itr));
        }

        this.rb = I18N.getInstance().getBundle();

        // Errors in fillObjectIds are printed and not rethrown, so construction still completes
        // with whatever rows were read up to that point. Errors in fillUIInputs stop construction.
        fillObjectIds();
        fillUIInputs();
    }

    /**
     * Reads every UI input row of this execution into uiInputs as PowerShell-ready values and into
     * auditLogParms as display values; any failure is rethrown and aborts the constructor.
     */
    private void fillUIInputs() {

        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        SelectQuery uiquery = new SelectQueryImpl(Table.getTable("O365MgmtTaskUIInputDetails"));
        uiquery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskUIInputDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        uiquery.addSelectColumn(Column.getColumn("O365MgmtTaskUIInputDetails", "*"));

        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(uiquery, connection);
            while (dataSet.next()) {

                hasUIInputs = true;
                // Lowercased so UI keys use the same casing as the lowercased data-table keys
                // built in fillColumnsForDataTable.
                String parmName = dataSet.getAsString("PARM_NAME").toLowerCase();
                String parmValue = dataSet.getAsString("PARM_VALUE");

                Object displayValue = UIDataHandler.getDisplayValueForDBValue(dataSet.getAsString("DATA_TYPE"), parmValue, 1l);

                // Password inputs never reach the audit log; the audit label is the
                // resource-bundle text for PARM_DISPLAY_NAME.
                if (displayValue != null && !dataSet.getAsString("DATA_TYPE").equals("PASSWORD")) {
                    auditLogParms.put(rb.getString(dataSet.getAsString("PARM_DISPLAY_NAME")), displayValue.toString());
                }

                switch (dataSet.getAsString("DATA_TYPE")) {
                    // Example: a license with SERVER_VALUE A whose services X, Y, Z have
                    // IS_CHECKED true, false, false yields licenses containing A and services
                    // mapping A to @('Y','Z'); if every service is checked the value is @().
                    case "O365_LICENSES":
                        JSONArray selectedLicenses = new JSONArray(parmValue);
                        ArrayList<String> licenseNames = new ArrayList<>();
                        HashMap<String, String> disabledPlans = new HashMap<>();

                        for (int itr = 0; itr < selectedLicenses.length(); itr += 1) {
                            JSONObject selectedLicense = selectedLicenses.getJSONObject(itr);
                            licenseNames.add(selectedLicense.getString("SERVER_VALUE"));

                            JSONArray services = selectedLicense.getJSONArray("SERVICES");
                            String disabledPlansStr = "@(";
                            for (int servicesItr = 0; servicesItr < services.length(); servicesItr += 1) {
                                JSONObject service = services.getJSONObject(servicesItr);

                                if (!service.getBoolean("IS_CHECKED")) {
                                    disabledPlansStr += "'" + service.getString("SERVER_VALUE") + "'" + ",";
                                }
                            }

                            // Trims the comma left after the last unchecked service; with no
                            // unchecked services nothing ends in a comma and the string stays @(.
                            if (disabledPlansStr.endsWith(",")) {
                                disabledPlansStr = disabledPlansStr.substring(0, disabledPlansStr.lastIndexOf(","));
                            }
                            disabledPlansStr += ")";

                            disabledPlans.put(selectedLicense.getString("SERVER_VALUE"), disabledPlansStr);
                        }
                        // This case stores fixed keys licenses and services, ignoring parmName, so
                        // a second license input replaces the first.
                        uiInputs.put("licenses", CmdletHandler.getArrayListString(licenseNames));
                        uiInputs.put("services", CmdletHandler.getHashMapString(disabledPlans));
                        break;

                    default:
                        uiInputs.put(parmName, UIDataHandler.getPowerShellValueForDBValue(dataSet.getAsString("DATA_TYPE"), parmValue));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closes the data set and connection whether or not the loop failed.
            com.calvodex.ads.fw.db.util.DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }

    @Override
    public boolean hasNext() {

        if (objectIds.isEmpty()) {
            fillObjectIds();
        }

        if (objectIds.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Appends up to one batch of unprocessed, error-free ids for this execution to objectIds; only
     * called when the queue is empty, so the appended ids are the whole queue.
     */
    private void fillObjectIds() {

        objectIdVsName.clear();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        SelectQuery objectIdSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));

        Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
        // Rows marked processed through updateCurrentObjectState are excluded here, so later
        // batches skip them.
        criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL));

        objectIdSelectQuery.setCriteria(criteria);
        // Ascending by OBJECT_GENERATION_ID, so objects are fed in generation order within and
        // across batches.
        objectIdSelectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
        objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));

        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(objectIdSelectQuery, connection);
            int feedItr = 0;
            while (dataSet.next()) {
                objectIds.add(dataSet.getAsLong("OBJECT_GENERATION_ID"));
                objectIdVsName.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("OBJECT_NAME"));

                // Example: rows 1 to 101 test counter values 0 to 100 and continue; row 102 tests
                // 101, which exceeds 100, and the loop breaks.
                if (feedItr++ > FEED_COUNT) {
                    break;
                }
            }
            logger.log(Level.INFO, "Object feed count ::" + objectIds.size());
        } catch (Exception e) {
            // The exception is only printed, leaving whatever was added so far; an empty queue
            // then makes hasNext return false.
            e.printStackTrace();
        } finally {
            com.calvodex.ads.fw.db.util.DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }

    @Override
    public HashMap<String, String> next() {

        // getFirst throws NoSuchElementException on an empty queue, so next must follow a true
        // hasNext; the id is not removed.
        currentObjectId = objectIds.getFirst();
        // Starts from the UI inputs, lets data-table columns overwrite them, then re-applies the
        // UI inputs below so UI values win on any key clash.
        HashMap<String, String> inputRow = new HashMap<>(uiInputs);

        for (String tableName : dataTables) {
            switch (tableName) {
                default:
                    fillColumnsForDataTable(inputRow, tableName);
                    break;
            }
        }

        if (hasUIInputs) {
            inputRow.putAll(uiInputs);
        }
        return inputRow;
    }

    /**
     * Copies the current object's row from one data table into inputRow under each lowercased
     * attribute key; null and empty-string values are skipped so they never overwrite an existing
     * key.
     */
    private void fillColumnsForDataTable(HashMap<String, String> inputRow, String dataTable) {
        try {
            HashMap<String, String> colAttribMApping = dataTableVsVColMapping.get(dataTable);

            // Only the first row with the current id is read; if none exists the table adds
            // nothing.
            DataObject rowObj = DataAccess.get(dataTable, new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
            if (!rowObj.isEmpty()) {
                Row row = rowObj.getFirstRow(dataTable);
                for (Map.Entry<String, String> attribColName : colAttribMApping.entrySet()) {
                    Object val = row.get(attribColName.getValue());
                    if (val != null) {
                        if (val instanceof String) {
                            if (!((String) val).isEmpty()) {
                                inputRow.put(attribColName.getKey().toLowerCase(), val.toString());
                            }
                        } else {
                            inputRow.put(attribColName.getKey().toLowerCase(), val.toString());
                        }
                    }
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void remove() {
        // Drops the head id; LinkedList.removeFirst throws NoSuchElementException when the queue
        // is empty.
        objectIds.removeFirst();
    }

    /**
     * Updates current object state in TaskInputVsObjs table
     */
    public void updateCurrentObjectState(boolean isProcessed, String error) {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        // Matches only on OBJECT_GENERATION_ID; a null error leaves any STATUS already stored
        // unchanged.
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));

        updateQuery.setUpdateColumn("IS_PROCESSED", isProcessed);

        if (error != null) {
            updateQuery.setUpdateColumn("STATUS", error);
        }

        try {
            DataAccess.update(updateQuery);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update current Object
     *
     * @param result - O365 command output result
     */
    public void updateCurrentObject(Hashtable result, boolean isProcessed, NativeException nativeException) {

        String message = null;

        // With no exception, message stays null, so STATUS is untouched and the audit STATUS is
        // null; an exception without error JSON is recorded with the success key.
        if (nativeException != null) {
            JSONObject errorJSON = nativeException.getErrorMessage();
            if (errorJSON != null) {
                try {
                    message = errorJSON.getString("NATIVE_ERROR_MESSAGE");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                message = "o365.mgmt.common.success";
            }
        }

        TaskInputProvider.logger.log(Level.FINE, "Result ::" + result.toString());

        updateCurrentObjectState(isProcessed, message);

        // Per-object copy so values added by updateRowsForDataTable reach only this object's audit
        // entry.
        HashMap<String, String> auditLogExtraParms = new HashMap<>(auditLogParms);

        //Update in data table
        updateCurrentObjectToDataTables(result, auditLogExtraParms);

        JSONObject activity = new JSONObject();
        try {
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TASK);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXCECUTE);
            activity.put("TARGET", rb.getString(taskDetails.getString("TASK_TITLE")));
            // Looked up in the current batch's map, which fillObjectIds rebuilt when this id was
            // loaded.
            activity.put("ACTIVITY_OBJECT", objectIdVsName.get(currentObjectId));
            activity.put("STATUS", message);

            if (!auditLogExtraParms.isEmpty()) {
                JSONArray extendedProperties = new JSONArray();
                for (Map.Entry<String, String> entry : auditLogExtraParms.entrySet()) {
                    JSONObject property = new JSONObject();
                    property.put("KEY", entry.getKey());
                    property.put("VALUE", entry.getValue());
                    extendedProperties.put(property);
                }

                activity.put("EXTENDED_PROPERTIES", extendedProperties);
            }

            activity.put("TECHNICIAN_NAME", taskDetails.getString("TECHNICIAN_NAME"));
            activity.put("O365_ACCOUNT_NAME", tenentName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update current object to corresponding data tables with result
     */
    private void updateCurrentObjectToDataTables(Hashtable result, HashMap<String, String> auditLogParms) {

        try {
            for (String dataTable : dataTables) {
                switch (dataTable) {
                    default:
                        updateRowsForDataTable(result, dataTable, auditLogParms);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateRowsForDataTable(Hashtable result, String table, HashMap<String, String> auditLogParms) throws Exception {

        // Only the first row with the current id is updated; if none exists the table and its
        // audit values are skipped.
        DataObject rowObj = DataAccess.get(table, new Criteria(Column.getColumn(table, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
        if (!rowObj.isEmpty()) {
            HashMap<String, String> colAttribMapping = dataTableVsVColMapping.get(table);

            Row row = rowObj.getFirstRow(table);

            for (Map.Entry<String, String> attribColName : colAttribMapping.entrySet()) {
                // Result keys are looked up lowercased; a key absent from the result returns null
                // and clears that column.
                row.set(attribColName.getValue(), result.get(attribColName.getKey().toLowerCase()));

                // Example: column DISPLAY_NAME is labelled by bundle key
                // o365.audit.param_name.display_name; the label can replace a UI-derived entry
                // with the same text, and the PASSWORD column is excluded.
                if (!attribColName.getValue().equals("PASSWORD") && row.get(attribColName.getValue()) != null) {
                    auditLogParms.put(rb.getString("o365.audit.param_name." + attribColName.getValue().toLowerCase()), row.get(attribColName.getValue()).toString());
                }
            }

            rowObj.updateRow(row);
            // Persists the changed row; a failure propagates to updateCurrentObjectToDataTables,
            // which prints it.
            DataAccess.update(rowObj);
        }
    }
}
