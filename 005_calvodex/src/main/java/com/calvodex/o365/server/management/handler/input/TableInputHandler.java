/*
 * Turns a task's table input into data-table rows. run maps each input column to an attribute name
 * through the report's dependency details, builds one map with lower-cased keys per input row, and
 * hands each map to addObjectToDataTable. The task status is set to waiting first and to stopped
 * on failure; either way INPUT_DATA is removed from props and notifyAfterProcessing is called.
 */
package com.calvodex.o365.server.management.handler.input;

import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableInputHandler extends AbstractInputHandler {

    public TableInputHandler(JSONObject props) throws Exception {
        super(props);
    }

    @Override
    public boolean isValid() throws Exception {
        return true;
    }

    @Override
    public void run() {
        super.run();
        try {
            TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.WAITING, "Finished processing");
            final JSONObject inputData = props.getJSONObject("INPUT_DATA");

            final JSONArray inputColumns = inputData.getJSONArray("COLUMN_ID");
            final JSONArray inputRows = inputData.getJSONArray("INPUT_ROWS");

            final ArrayList<Long> inputColumnsList = new ArrayList<>(inputColumns.length());

            for (int i = 0; i < inputColumns.length(); i++) {
                inputColumnsList.add(inputColumns.getLong(i));
            }

            JSONArray taskDependancyDetails = TaskUtils.getReportDependencyDetails(props.getLong("TASK_ID"), props.getLong("REPORT_ID"), true);

            // Keys are positions in the COLUMN_ID list, not column ids; with COLUMN_ID [7, 3] and
            // a dependency row for column 3 named "Name", position 1 maps to "Name".
            HashMap<Integer, String> colIdVsAttribMap = new HashMap<>();

            int size = taskDependancyDetails.length();
            for (int itr = 0; itr < size; itr++) {
                JSONObject obj = taskDependancyDetails.getJSONObject(itr);
                if (inputColumnsList.contains(obj.getLong("COLUMN_ID"))) {
                    colIdVsAttribMap.put(inputColumnsList.indexOf(obj.getLong("COLUMN_ID")), obj.getString("ATTRIB_NAME"));
                }
            }


            int rowCount = inputRows.length();
            for (int rowItr = 0; rowItr < rowCount; rowItr++) {
                JSONArray inputRow = inputRows.getJSONArray(rowItr);
                final HashMap<String, String> inputObj = new HashMap<>();
                for (Integer colindex : colIdVsAttribMap.keySet()) {
                    // Each row's cell at that position becomes the value, keyed by the lower-cased
                    // attribute name.
                    inputObj.put(colIdVsAttribMap.get(colindex).toLowerCase(), inputRow.getString(colindex));
                }
                // A row with an identity but no user principal name reuses the identity as its
                // user principal name.
                if (inputObj.containsKey("identity") && !inputObj.containsKey("userprincipalname")) {
                    inputObj.put("userprincipalname", inputObj.get("identity"));
                }
                addObjectToDataTable(inputObj, true);
            }
            props.remove("INPUT_DATA");
            notifyAfterProcessing();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Table Input Handler :: Exception in Adding data" + e.getCause());
            // The status update and the cleanup each sit in their own try, so a failing status
            // update still lets the input be dropped and listeners be notified.
            try {
                TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, e.getMessage());
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                props.remove("INPUT_DATA");
                notifyAfterProcessing();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

}
