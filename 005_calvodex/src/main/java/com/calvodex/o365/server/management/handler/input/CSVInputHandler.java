/*
 * Turns an uploaded CSV file into the input rows of a management task and serves those rows back
 * for review. isValid checks the CSV header row against the attributes that the task's operations
 * require. run records which table columns the CSV feeds, stores each row through the inherited
 * addObjectToDataTable and marks the execution as processed input. getCSVTableForExecution pages
 * through the stored rows for display, replaying the column list that run saved.
 * executeTaskWithSelectedObjects deletes the rows the user did not select and then starts the
 * task.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVInputHandler extends AbstractInputHandler {

    /**
     * Resource bundle for the localized messages thrown by isValid and run; the static
     * getCSVTableForExecution fetches its own.
     */
    ADSResourceBundle rb = I18N.getInstance().getBundle();

    public CSVInputHandler(JSONObject props) throws Exception {
        super(props);
    }

    @Override
    public boolean isValid() throws Exception {
        // The required attributes come back grouped under MANDATORY_ATTRIBS and IDENTITY_ATTRIBS,
        // gathered over the operation ids of this task.
        HashMap<String, ArrayList<String>> requiredParms = TaskUtils.getRequiredAttributesForOperation(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()]));

        ArrayList<String> mandatoryAttribs = requiredParms.get("MANDATORY_ATTRIBS");
        ArrayList<String> identityAttribs = requiredParms.get("IDENTITY_ATTRIBS");

        // Only the header row is used here. Header names come back lowercased, and a
        // userprincipalname column also appears as identity, so required names match only in
        // lowercase.
        CSVProcessor reader = new CSVProcessor(props.getString("CSV_PATH"));

        // attributes supplied through the UI need not be present in the CSV
        mandatoryAttribs.removeAll(uiInputs.keySet());

        logger.log(Level.FINE, "mandatory parms" + mandatoryAttribs.toString());
        logger.log(Level.FINE, "identity parms" + identityAttribs.toString());
        logger.log(Level.FINE, "ui parms parms" + uiInputs.toString());


        List<String> headers = reader.getHeaders();

        boolean identityFound = false;
        // One matching identity attribute is enough to set the flag. An empty identity list leaves
        // the flag false, so validation fails.
        for (String identityAttrib : identityAttribs) {
            if (headers.contains(identityAttrib)) {
                identityFound = true;
            }
        }

        // Both branches close the reader because no data rows are read during validation.
        if (identityFound && headers.containsAll(mandatoryAttribs)) {
            reader.releaseResources();
            return true;
        } else {
            reader.releaseResources();
            // The execution is marked STOPPED before the localized exception reaches the caller.
            TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, "CSV Doesn't contain mandatory parms");
            throw new Exception(rb.getString("o365.mgmt.error_msg.error.csv_mandatory_attib_missing"));
        }


    }


    @Override
    public void run() {
        super.run();

        try {

            // Each row is read as a map over these permitted names, with null in the user
            // position. CSV columns outside the list are ignored, and listed names missing from
            // the CSV map to null.
            ArrayList<String> permiattedAttribs = TaskUtils.getPermittedAttribsForUser(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()]), null);
            CSVProcessor reader = new CSVProcessor(props.getString("CSV_PATH"));

            int count = 0;
            try {
                // The column list is saved before any row so that getCSVTableForExecution can show
                // rows in header order. updateDataColumn appends to the list, which is a fresh
                // copy from getHeaders.
                updateDataColumn(reader.getHeaders());

                // hasNext closes the parser once the records run out. The finally block then calls
                // close again without effect and also covers a row that throws midway.
                while (reader.hasNext()) {

                    // count tracks the stored rows for the empty-file check below.
                    addObjectToDataTable(reader.getNextRow(permiattedAttribs), false);
                    count++;
                }
            } finally {
                reader.releaseResources();
            }
            releaseResources();

            TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.PROCESSED_INPUT, "Finished processing");
            logger.log(Level.INFO, "updated to finished processing");
            // A CSV with headers but no data rows gets past the status update above and then
            // throws IllegalArgumentException here, so the catch overwrites the status with
            // STOPPED.
            Preconditions.checkArgument(count > 0);


        } catch (Exception e) {
            // A failure such as a bad path, a parse error or zero rows marks the execution STOPPED
            // and deletes its O365TaskExecutionDetails record. It reaches the caller only as an
            // IllegalStateException carrying the localized invalid-CSV message.
            e.printStackTrace();
            try {
                TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, e.getMessage());
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365TaskExecutionDetails");

                // The delete uses the inherited taskExecutionId field, while the status update
                // above reads TASK_EXECUTION_ID from props.
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));

                CommonUtil.getPersistence().delete(deleteQuery);

            } catch (DataAccessException | JSONException e1) {
                e1.printStackTrace();
            }
            throw new IllegalStateException(rb.getString("o365.mgmt.error_msg.error.csv_invalid"));
        }

    }

    /**
     * SELECTED_OBJECTS holds the OBJECT_GENERATION_ID values of the parsed rows to keep.
     */
    public static void executeTaskWithSelectedObjects(JSONObject requestObj) throws JSONException {

        try {

            // The status moves to WAITING before the deletion; a failure below resets it to
            // STOPPED.
            TaskStatusHandler.updateTaskGenerationDetails(requestObj.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.WAITING, "Finished processing");
            JSONArray selectedObjects = requestObj.getJSONArray("SELECTED_OBJECTS");
            Long taskExecutionId = requestObj.getLong("TASK_EXECUTION_ID");
            ArrayList<Long> selectedIds = new ArrayList<Long>();
            for (int itr = 0; itr < selectedObjects.length(); itr++) {
                Long id = selectedObjects.getLong(itr);
                selectedIds.add(id);
            }
            // remove the input objects that were not selected
            Criteria unnecessary = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
            // The execution criterion combined with NOT_IN deletes this execution's rows whose id
            // is not selected. For example, with rows 10, 11 and 12 and a selection of [10, 12],
            // only row 11 is removed.
            unnecessary = unnecessary.and(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), selectedIds.toArray(new Long[selectedIds.size()]), QueryConstants.NOT_IN);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365MgmtTaskInputVsObjs");
            deleteQuery.setCriteria(unnecessary);
            CommonUtil.getPersistence().delete(deleteQuery);
            ManagementTaskHandler.executeTask(taskExecutionId);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are only printed, so the caller sees just the STOPPED status. A JSONException
            // from re-reading TASK_EXECUTION_ID here still propagates.
            TaskStatusHandler.updateTaskGenerationDetails(requestObj.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, "Finished processing");
        }
    }

    /**
     * Returns one page of stored input rows as COLUMNS (display names), ROWS (cells plus row id
     * and disabled flag) and NAVIGATION.
     */
    public static JSONObject getCSVTableForExecution(JSONObject csvDetails) throws Exception {

        long taskExecutionId = csvDetails.getLong("TASK_EXECUTION_ID");
        // PAGE counts from 1 and defaults to 1; ROW_COUNT defaults to 25.
        int page = csvDetails.optInt("PAGE", 1);
        int rowCount = csvDetails.optInt("ROW_COUNT", 25);
        JSONObject taskExecutionDetail = TaskUtils.getTaskExecutionDetail(taskExecutionId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        JSONArray columnsToDisplay = new JSONArray();


        // Sorting by id keeps the pages stable. The id and HAS_ERROR are selected first and later
        // left out of the cells, which keeps the cells aligned with columnsToDisplay.
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));
        JSONArray operationDetails = TaskUtils.getOperationDetailsForTask(taskExecutionDetail.getLong("TASK_ID"));

        // Without a saved DATA_COLUMNS list, each mapped column of each operation's data table is
        // shown, grouped by operation.
        if (!taskExecutionDetail.has("DATA_COLUMNS") || taskExecutionDetail.get("DATA_COLUMNS")==null) {
            for (int itr = 0; itr < operationDetails.length(); itr++) {
                JSONObject operationDetail = operationDetails.getJSONObject(itr);
                // Inner joins keep only input rows that have a record in every operation's data
                // table.
                Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs",
                        operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"},
                        new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(objectDetailsJoin);
                HashMap<String, String> attribsColMap = TaskUtils.getDataTableColDisplayNameMap(new Long[]{operationDetail.getLong("OPERATION_ID")});
                for (Map.Entry<String, String> attribCol : attribsColMap.entrySet()) {
                    // Each column is aliased to its own name, so the result names match the checks
                    // below for STATUS and PASSWORD.
                    selectQuery.addSelectColumn(Column.getColumn(operationDetail.getString("DATA_TABLE_NAME"), attribCol.getKey(), attribCol.getKey()));
                    columnsToDisplay.put(attribCol.getValue());
                }
            }
        } else {
            // The saved list, written by run through updateDataColumn, gives CSV header order
            // followed by UI inputs and output attributes.
            ArrayList<Long> operationIDs = new ArrayList<>();
            for (int itr = 0; itr < operationDetails.length(); itr++) {
                JSONObject operationDetail = operationDetails.getJSONObject(itr);
                Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs",
                        operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"},
                        new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(objectDetailsJoin);
                operationIDs.add(operationDetail.getLong("OPERATION_ID"));
            }
            // One display-name map covers all operations; a saved column without an entry adds
            // null to the headers.
            HashMap<String, String> attribsColMap = TaskUtils.getDataTableColDisplayNameMap(operationIDs.toArray(new Long[operationIDs.size()]));
            JSONArray selectColumns = new JSONArray(taskExecutionDetail.getString("DATA_COLUMNS"));

            for (int i = 0; i < selectColumns.length(); i++) {
                JSONObject selectColumn = selectColumns.getJSONObject(i);
                selectQuery.addSelectColumn(Column.getColumn(selectColumn.getString("TABLE"), selectColumn.getString("COLUMN"), selectColumn.getString("COLUMN")));
                columnsToDisplay.put(attribsColMap.get(selectColumn.getString("COLUMN")));
            }
        }

        // STATUS is the last select column, which matches the Status header appended below.
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));


        // The total is counted before the range is set, so it covers all rows rather than one
        // page.
        int totalCount = DBUtil.getQueryResultCount(selectQuery);
        // The range start counts from 1: with ROW_COUNT 25 and PAGE 3, the page starts at row 51
        // and holds up to 25 rows.
        Range range = new Range((rowCount * (page - 1)) + 1, rowCount);
        selectQuery.setRange(range);

        columnsToDisplay.put("Status");

        JSONObject object = new JSONObject();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int columnCount = dataSet.getColumnCount();
            String[] columnNames = new String[columnCount];

            // Data set columns count from 1, so names are copied into an array that counts from 0.
            for (int itr = 1; itr <= columnCount; itr++) {
                columnNames[itr - 1] = dataSet.getColumnName(itr);
            }

            ADSResourceBundle rb = I18N.getInstance().getBundle();

            object.put("COLUMNS", columnsToDisplay);

            JSONArray rows = new JSONArray();
            while (dataSet.next()) {
                JSONObject row = new JSONObject();
                JSONArray columns = new JSONArray();
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    int columnIndex = i + 1;

                    JSONObject column = new JSONObject();
                    // STATUS values are resource keys, sent already translated and tagged I18N; a
                    // null status becomes an empty plain cell.
                    if (columnName.equals("STATUS")) {
                        column.put("TYPE", "I18N");
                        if (dataSet.getAsString(columnIndex) != null) {

                            column.put("DATA", rb.getString(dataSet.getAsString(columnIndex)));
                            columns.put(column);
                        } else {
                            columns.put(new JSONObject().put("TYPE", "PLAIN").put("DATA", ""));
                        }
                    } else if (columnName.equals("PASSWORD")) {
                        // A non-null PASSWORD gets a mask of equal length (eight characters become
                        // ********) alongside ORIGINAL; a null one becomes a plain cell with null
                        // data.
                        if (dataSet.getAsString(columnIndex) != null) {
                            column.put("TYPE", "PASSWORD");
                            String input = dataSet.getAsString(columnIndex);
                            char[] ca = new char[input.length()];
                            Arrays.fill(ca, '*');
                            column.put("MASK", new String(ca));
                            column.put("ORIGINAL", dataSet.getAsString(columnIndex));
                            columns.put(column);
                        } else {
                            column.put("TYPE", "PLAIN");
                            column.put("DATA", dataSet.getAsString(columnIndex));
                            columns.put(column);

                        }
                    } else if (!(columnName.equals("OBJECT_GENERATION_ID") || columnName.equals("HAS_ERROR"))) {
                        column.put("TYPE", "PLAIN");
                        column.put("DATA", dataSet.getValue(columnName));
                        columns.put(column);
                    }
                }
                row.put("COLUMNS", columns);
                row.put("OBJECT_GENERATION_ID", dataSet.getAsLong("OBJECT_GENERATION_ID"));
                row.put("DISABLED", dataSet.getAsBoolean("HAS_ERROR"));
                rows.put(row);
            }
            object.put("ROWS", rows);

            JSONObject navigation = new JSONObject();
            navigation.put("PAGE", page);
            navigation.put("START_COUNT", (rowCount * (page - 1)) + 1);
            // END_COUNT is capped by the total: with 60 rows, ROW_COUNT 25 and PAGE 3, START_COUNT
            // is 51 and END_COUNT is 60, not 75.
            navigation.put("END_COUNT", totalCount < (rowCount * page) ? totalCount : (rowCount * page));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("ROW_COUNT", rowCount);
            object.put("NAVIGATION", navigation);


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The data set and connection are closed whether or not the query fails.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return object;
    }

    /**
     * Builds the TABLE/COLUMN pairs that getCSVTableForExecution replays and stores them as a JSON
     * string in DATA_COLUMNS.
     */
    private void updateDataColumn(List<String> attributes) throws Exception {
        JSONArray selectColumns = new JSONArray();
        // The caller's list grows in place, so UI inputs and output attributes come after the CSV
        // columns.
        attributes.addAll(uiInputs.keySet());
        attributes.addAll(TaskUtils.getOutputAttributes(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()])));
        // Entries are grouped by operation, then by attribute order. Attributes without a column
        // mapping are skipped, and a name listed twice, such as a header also given through the
        // UI, yields two entries.
        for (Map.Entry<Long, String> dataTableEntry : operationIdVsDataTable.entrySet()) {
            Long operationId = dataTableEntry.getKey();
            String tableName = dataTableEntry.getValue();
            HashMap<String, String> attribColNameMapping = operationIdVsDataTablecolMapping.get(operationId);
            for (String attribute : attributes) {
                if (attribColNameMapping.containsKey(attribute)) {
                    selectColumns.put(new JSONObject().put("TABLE", tableName).put("COLUMN", attribColNameMapping.get(attribute)));
                }
            }
        }

        UpdateQuery updateQuery = new UpdateQueryImpl("O365TaskExecutionDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("DATA_COLUMNS", selectColumns.toString());

        DataAccess.update(updateQuery);

    }

}
