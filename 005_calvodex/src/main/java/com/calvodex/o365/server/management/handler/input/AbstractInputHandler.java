/*
 * Stages the input objects of a management task in persistence tables before the task runs. The
 * constructor loads the task definition, works out the license limit, maps each operation id to
 * its data table and column mapping, collects the non-blank UI inputs, builds the validator and
 * registers a task execution. run() saves the UI input rows and creates the shared inputDO. Each
 * addObjectToDataTable call then validates one object and queues its rows, writing them out in
 * batches. notifyAfterProcessing saves the rest and starts the execution, so run must finish
 * before objects are added.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.UIDataHandler;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractInputHandler extends Thread {
    /**
     * Filled once in the constructor with one entry per operation; its HashMap iteration order
     * sets the order of the per-operation rows for each object.
     */
    public HashMap<Long, String> operationIdVsDataTable = new HashMap();
    /**
     * For each operation id, maps an input data key to the column it fills in that operation's
     * data table.
     */
    public HashMap<Long, HashMap<String,String>> operationIdVsDataTablecolMapping = new HashMap<>();
    public static Logger logger = Logger.getLogger("AbstractInputHandler");

    public InputValidator inputValidator;
    public JSONObject props;
    /**
     * Keys are lowercased parameter names and values are the raw display values; only non-blank
     * entries are kept, and they are merged into every input object.
     */
    public HashMap<String,String> uiInputs = new HashMap<>();

    public Long taskExecutionId;
    public DataObject inputDO;
    /**
     * Starts at 1, so the first flush happens on the 500th call and holds 499 objects; each later
     * flush holds 500.
     */
    public int addedObjects = 1;
    public String objectIdentifier;

    public boolean isUnlimitedLicense = false;
    /**
     * Counts only validated objects that do not come from a table under a limited license;
     * over-limit objects are counted too, since the increment comes before the comparison.
     */
    public int totalObjects = 0;

    private Long licensesCount;

    public AbstractInputHandler(JSONObject props) throws Exception
    {
        this.props = props;
        JSONObject taskDetails =  TaskUtils.getTask(props.getLong("TASK_ID"));
        licensesCount = LicenseHandler.getUserLicenseCount();
        // A null count becomes 0, so under a limited license every object that does not come from
        // a table is marked as over the limit.
        licensesCount = (licensesCount == null) ? 0 : licensesCount;
        // A license code of "T" or a count of -1 means no limit; a matching license name below
        // also lifts the limit.
        isUnlimitedLicense  = LicenseManager.getLicenseCode().equals("T") || licensesCount == -1;
        if(LicenseHandler.licenseName != null && LicenseHandler.licenseName.contains("ADManager Plus")){
            isUnlimitedLicense = true;
        }

        objectIdentifier = taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
        // These props entries are added to the caller's JSON object itself, and the validator and
        // task registration read from it.
        this.props.put("OPERATION_DETAILS",taskDetails.getJSONArray("OPERATION_DETAILS"));
        this.props.put("TASK_NAME",taskDetails.get("TASK_NAME"));
        if (taskDetails.has("OBJECT_TYPE"))
        {
            this.props.put("OBJECT_TYPE", taskDetails.getString("OBJECT_TYPE"));
        }
        JSONArray dataTable = new JSONArray();
        for (int itr = 0; itr < ((JSONArray)this.props.get("OPERATION_DETAILS")).length(); itr++)
        {
            JSONObject operationDetail = ((JSONArray)this.props.get("OPERATION_DETAILS")).getJSONObject(itr);
            operationIdVsDataTable.put(operationDetail.getLong("OPERATION_ID"), operationDetail.getString("DATA_TABLE_NAME"));
            dataTable.put(operationDetail.getString("DATA_TABLE_NAME"));
            operationIdVsDataTablecolMapping.put(operationDetail.getLong("OPERATION_ID"),TaskUtils.getDataTableColNameMap(operationDetail.getLong("OPERATION_ID")));
        }
        // Stored as a JSON array string, for example ["TableA","TableB"], not as an array.
        this.props.put("DATA_TABLE_NAME",dataTable.toString());

        if(this.props.has("UI_ELEMENTS"))
        {
            JSONArray uiElements = this.props.getJSONArray("UI_ELEMENTS");
            int size = uiElements.length();
            for(int itr =0; itr< size; itr++)
            {
                JSONObject uiElement = uiElements.getJSONObject(itr);
                // Blank or whitespace-only values are skipped, so they never override an object's
                // own value for that key.
                if(uiElement.getString("PARM_VALUE") == null || uiElement.getString("PARM_VALUE").trim().isEmpty())
                    continue;

                uiInputs.put(uiElement.getString("PARM_NAME").toLowerCase(), uiElement.getString("PARM_VALUE"));
            }
        }
        // The validator is built before initTask and gets this handler plus the merged UI inputs.
        inputValidator = new InputValidator(this, uiInputs, props);
        // Registers the execution and puts TASK_EXECUTION_ID into props, where run() and
        // getTaskExecutionId read it.
        initTask();
        logger.log(Level.FINE, "Is unlimited license :: " + isUnlimitedLicense + "licenses count ::" + licensesCount);
        logger.log(Level.FINE, "Operation id vs DataColumn Details ::" + operationIdVsDataTablecolMapping.toString());
    }

    public AbstractInputHandler initTask() throws Exception
    {
        JSONObject genDetails = TaskStatusHandler.addTaskToList(props);
        props.put("TASK_EXECUTION_ID",genDetails.getLong("TASK_EXECUTION_ID"));
        return this;
    }

    public void run(){
        try{
            logger.log(Level.INFO, "Input processing started");
            // taskExecutionId is only set here, so objects must not be added before run() has run.
            taskExecutionId = props.getLong("TASK_EXECUTION_ID");

            if(props.has("UI_ELEMENTS"))
            {
                Row uiInputRow;
                JSONArray uiElements = props.getJSONArray("UI_ELEMENTS");
                DataObject uiElementsDO = new WritableDataObject();
                int size = uiElements.length();
                for(int itr = 0; itr < size; itr++)
                {
                    JSONObject uiElement = uiElements.getJSONObject(itr);
                    if(uiElement.getString("PARM_VALUE") == null || uiElement.getString("PARM_VALUE").trim().isEmpty())
                        continue;

                    // One row per non-blank UI element, with its value converted to stored form by
                    // its data type; all rows are saved in a single add call.
                    uiInputRow = new Row("O365MgmtTaskUIInputDetails");
                    uiInputRow.set("PARM_DISPLAY_NAME", uiElement.getString("PARM_DISPLAY_NAME"));
                    uiInputRow.set("PARM_NAME", uiElement.getString("PARM_NAME").toLowerCase());
                    uiInputRow.set("PARM_VALUE", UIDataHandler.getDBValueForDisplayValue(uiElement.getString("DATA_TYPE"),uiElement.getString("PARM_VALUE")));
                    uiInputRow.set("COMPONENT_NAME", uiElement.getString("COMPONENT_NAME"));
                    uiInputRow.set("TASK_EXECUTION_ID", taskExecutionId);
                    uiInputRow.set("COMPONENT_ID", uiElement.getLong("COMPONENT_ID"));
                    uiInputRow.set("DATA_TYPE", uiElement.getString("DATA_TYPE"));
                    uiElementsDO.addRow(uiInputRow);
                }
                CommonUtil.getPersistence().add(uiElementsDO);
            }
            // If anything above throws, the exception is only logged and inputDO stays null.
            inputDO = new WritableDataObject();
        }
        catch(Exception ignored){ignored.printStackTrace();logger.log(Level.INFO, "Exception Occurred while initializing Input Handler");}
    }

    public abstract boolean isValid() throws  Exception;

    public Long getTaskExecutionId() throws Exception {
        if(props.has("TASK_EXECUTION_ID"))
            return props.getLong("TASK_EXECUTION_ID");

        // Reached when initTask did not store an execution id.
        throw new Exception("Task Generation Failed");
    }

    public void addObjectToDataTable(HashMap<String, String> inputData, boolean isFromTable) throws Exception {

        // Flush pending rows to persistence in batches of 500
        if(addedObjects % 500 == 0)
        {
            CommonUtil.getPersistence().add(inputDO);
            inputDO = new WritableDataObject();
        }
        // UI inputs overwrite object values with the same key, and the caller's map is changed in
        // place.
        inputData.putAll(uiInputs);
        addedObjects++;
        JSONObject validationResult = inputValidator.validate(inputData);
        Row inputObject = new Row("O365MgmtTaskInputVsObjs");
        inputObject.set("TASK_EXECUTION_ID",taskExecutionId);
        inputObject.set("IS_PROCESSED",false);
        inputObject.set("OBJECT_NAME",inputData.get(objectIdentifier));
        // A failed validation stores the validator's error key. Otherwise the license check
        // applies: with licensesCount 3, the fourth counted object makes totalObjects 4, which is
        // more than 3, so it is marked license exceeded.
        if(!validationResult.getBoolean("CAN_CONTINUE"))
        {
            inputObject.set("STATUS", validationResult.getString("ERROR"));
            inputObject.set("HAS_ERROR", true);
        }
        else if(!isFromTable && !isUnlimitedLicense)
        {
                if(++totalObjects > licensesCount)
                {
                    inputObject.set("STATUS", "o365.mgmt.input.common.cant_perform_op_license_exceeded");
                    inputObject.set("HAS_ERROR", true);
                }
        }
        inputDO.addRow(inputObject);
        // Whatever OBJECT_GENERATION_ID the queued input row holds is copied into each operation
        // row to link them to it.
        Object objectGenId = inputObject.get("OBJECT_GENERATION_ID");
        for (Map.Entry<Long, String> dataTableEntry : operationIdVsDataTable.entrySet())
        {
            Long operationId = dataTableEntry.getKey();
            String tableName = dataTableEntry.getValue();
            // Every named case falls through to default, so all tables are handled the same way.
            switch (tableName)
            {
                case "O365MgmtUserModification"	:
                case "O365MgmtMailboxModification"	:
                case "O365MgmtContactsModification"	:
                case "O365MgmtFolderModification"	:
                default	:
                    HashMap<String,String> attribColNameMapping = operationIdVsDataTablecolMapping.get(operationId);
                    Row row = null;
                    for(Map.Entry<String,String> attribColName : attribColNameMapping.entrySet())
                    {
                        // The row is created lazily, so an operation with an empty column mapping
                        // adds no row.
                        if(row == null)
                        {
                            row = new Row(tableName);
                            row.set("OBJECT_GENERATION_ID", objectGenId);
                        }
                        // Keys that are missing or null leave their column unset on the row.
                        if(inputData.containsKey(attribColName.getKey()) && inputData.get(attribColName.getKey()) != null)
                        {
                            // Boolean columns get isPowerShellTrue's result for the string value;
                            // all other columns get the string as is.
                            if(row.getSQLType(row.findColumn(attribColName.getValue())) == Types.BOOLEAN)
                                row.set(attribColName.getValue(), CmdletHandler.isPowerShellTrue(inputData.get(attribColName.getKey())));
                            else
                                row.set(attribColName.getValue(), inputData.get(attribColName.getKey()));
                        }
                    }
                    if(row != null)
                        inputDO.addRow(row);
            }
        }
    }

    public void releaseResources() throws Exception
    {
        // Saves the objects queued since the last batch flush; without this call they would never
        // be stored.
        CommonUtil.getPersistence().add(inputDO);
    }

    public void notifyAfterProcessing(){
        try{
            releaseResources();
            // The execution starts only after the final save succeeds; if either step throws, the
            // trace is printed and the task is not started.
            ManagementTaskHandler.executeTask(taskExecutionId);
        }
        catch(Exception ex){ex.printStackTrace();}
    }

}
