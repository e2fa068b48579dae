/*
 * Assembles the audit view of one task execution: the CSV table recorded for it plus a UI_ELEMENTS
 * list of the inputs the user gave. The list starts with the Office 365 account name. It continues
 * with each stored UI input, whose stored value is turned into a display value for the requesting
 * user.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.input.CSVInputHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditLogHandler implements DBConstants {
    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * Appends one entry per stored input row to the caller's result array and returns that same
     * array. Failures are printed and leave the entries added so far.
     */
    private static JSONArray getUIInputs(Long task_execution_id, JSONArray result, Long userId) {
        try {
            DataObject uiInputs = DataAccess.get("O365MgmtTaskUIInputDetails", new Criteria(Column.getColumn("O365MgmtTaskUIInputDetails", "TASK_EXECUTION_ID"), task_execution_id, QueryConstants.EQUAL));
            if (!uiInputs.isEmpty()) {
                Iterator rows = uiInputs.getRows("O365MgmtTaskUIInputDetails");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject parm = new JSONObject();
                    parm.put("PARM_DISPLAY_NAME", row.get("PARM_DISPLAY_NAME"));
                    // The row's DATA_TYPE decides how the stored value is rendered for this user.
                    parm.put("PARM_VALUE", UIDataHandler.getDisplayValueForDBValue((String) row.get("DATA_TYPE"), (String)row.get("PARM_VALUE"),userId));
                    parm.put("COMPONENT_NAME", row.get("COMPONENT_NAME"));
                    parm.put("DATA_TYPE", row.get("DATA_TYPE"));
                    result.put(parm);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "UI Inputs" + result.toString());
        return result;
    }

    public static JSONObject getProcessedRows(JSONObject request) throws Exception {
        // Runs outside the try, so a failure here propagates to the caller. Later failures are
        // only printed, and the table is then returned without UI_ELEMENTS.
        JSONObject object = CSVInputHandler.getCSVTableForExecution(request);
        long userId = request.getLong("USER_ID");
        long taskExecutionId = request.getLong("TASK_EXECUTION_ID");
        try {
            JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
            long accountID = taskExecutionDetails.getLong("O365_ACCOUNT_ID");

            JSONArray uiInputs = new JSONArray();
            JSONObject parm = new JSONObject();
            // Fixed first entry, naming the account the task ran against.
            parm.put("PARM_DISPLAY_NAME", "o365.common.text.office365_account");
            parm.put("PARM_VALUE", Office365Handler.getAccountDetails(accountID).getString("O365_ACCOUNT"));
            uiInputs.put(parm);
            // The return value is not needed, because entries are appended into uiInputs in place.
            getUIInputs(taskExecutionId, uiInputs,userId);

            if (uiInputs.length() > 0) {
                object.put("UI_ELEMENTS", uiInputs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return object;
    }
}
