/*
 * Turns HTTP requests into JSON objects and uses them to start, stop and inspect management tasks,
 * writing each answer as JSON text through CommonUtil.setResponseText. Parameters are read either
 * by requestToJson, which takes parallel name and type arrays, or one by one. Before handing the
 * object to the table or CSV input handlers, the code adds the caller's user id and, when the
 * account is mapped, its delegated domains. CSV work spans calls: uploadCSV stores the file and
 * returns a TASK_EXECUTION_ID, which startTask, stopTask, getTableForCSV and getProcessedRows
 * later take back. Every handler writes its reply and then returns either
 * mapping.findForward(null) or null.
 */
package com.calvodex.o365.client.management;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.components.ComponentDataProvider;
import com.calvodex.o365.server.management.components.UIBuilder;
import com.calvodex.o365.server.management.handler.AuditLogHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.input.CSVInputHandler;
import com.calvodex.o365.server.management.handler.input.TableInputHandler;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts DispatchAction invokes one of these public methods, chosen by name from the request
 * parameter set in the action mapping.
 */
public class TasksAction extends DispatchAction {
    public static Logger logger = Logger.getLogger("O365TaskLogger");


    /**
     * Writes RESULT success once the task has been handed off. Any exception, including a failure
     * to parse a parameter, is caught and answered as RESULT failed with the exception message.
     */
    public ActionForward startTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try {
            // inputparms and types are parallel arrays: types[i] gives the type of inputparms[i],
            // so both must keep the same length and order.
            String[] inputparms = {"TASK_ID", "O365_ACCOUNT_ID", "INPUT_DATA", "REPORT_ID", "UI_ELEMENTS", "TASK_EXECUTION_ID", "SELECTED_OBJECTS"};
            ObjectType[] types;
            types = new ObjectType[]{ObjectType.LONG, ObjectType.LONG, ObjectType.JSON, ObjectType.LONG, ObjectType.JSON_ARRAY, ObjectType.LONG, ObjectType.JSON_ARRAY};

            JSONObject requestObj = requestToJson(request, inputparms, types);
            // USER_ID comes from the logged-in credential and is not read from the request.
            requestObj.put("USER_ID",AuthUtil.getUserCredential().getUserId());

            // optLong falls back to the default account when O365_ACCOUNT_ID is absent, because
            // requestToJson then leaves the key out.
            Long accntId = requestObj.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());

            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            String accountName = Office365Handler.getAccountDetails(accntId).getString("O365_ACCOUNT");
            // DELEGATED_DOMAINS is set only when the account name is a key of accountVsDomains;
            // otherwise the key is left out.
            if (authObject.accountVsDomains.containsKey(accountName)) {
                requestObj.put("DELEGATED_DOMAINS", authObject.accountVsDomains.get(accountName));
            }

            // A TASK_EXECUTION_ID, as returned earlier by uploadCSV, sends the request down the
            // CSV path. Without one, a table-input task is validated and started.
            if(requestObj.has("TASK_EXECUTION_ID")){
                CSVInputHandler.executeTaskWithSelectedObjects(requestObj);
            }
            else {
                TableInputHandler handler = new TableInputHandler(requestObj);
                // The value returned by isValid is ignored, so only an exception thrown from it
                // keeps start from running.
                handler.isValid();
                handler.start();
            }
        }
        catch (Exception e){
            // With org.json, putting a null value removes the key, so MESSAGE is left out when the
            // exception has no message.
            e.printStackTrace();
            result.put("RESULT", "failed");
            result.put("MESSAGE", e.getMessage());
            CommonUtil.setResponseText(response, result.toString());
            return mapping.findForward(null);
        }

        result.put("RESULT", "success");
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }


    /**
     * Stops a running execution and replies with an empty object. A missing or non-numeric
     * TASK_EXECUTION_ID throws NumberFormatException to the caller before anything is written.
     */
    public ActionForward stopTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only a case-insensitive "true" takes the CSV branch; any other value, or none, goes to
        // ManagementTaskHandler.
        if(request.getParameter("IS_CSV") != null && Boolean.parseBoolean(request.getParameter("IS_CSV"))) {
            TaskStatusHandler.stopTask(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
            // The execution is stopped before its stored details are deleted.
            TaskUtils.deleteTaskExecutionDetails(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
        }
        else{
            ManagementTaskHandler.stopTask(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
        }
        CommonUtil.setResponseText(response, new JSONObject().toString());
        return mapping.findForward(null);
    }

    /**
     * Builds the CSV task request, saves the uploaded file and runs the handler. It replies with
     * TASK_EXECUTION_ID, or with ERROR if creating or running the handler fails. Parse errors in
     * TASK_ID or O365_ACCOUNT_ID are thrown before the try block, so no JSON is written for them.
     */
    public ActionForward uploadCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject req = new JSONObject();

        req.put("TASK_ID", Long.parseLong(request.getParameter("TASK_ID")));

        Long accntId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
        req.put("O365_ACCOUNT_ID", accntId);
        req.put("USER_ID",AuthUtil.getUserCredential().getUserId());

        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        String accountName = Office365Handler.getAccountDetails(accntId).getString("O365_ACCOUNT");
        if (authObject.accountVsDomains.containsKey(accountName)) {
            req.put("DELEGATED_DOMAINS", authObject.accountVsDomains.get(accountName));
        }

        // UI_ELEMENTS is added only when it is not blank; a blank value would fail to parse as a
        // JSONArray.
        if(request.getParameter("UI_ELEMENTS") != null && !request.getParameter("UI_ELEMENTS").trim().isEmpty()){
            req.put("UI_ELEMENTS", new JSONArray(request.getParameter("UI_ELEMENTS")));
        }

        // The action form must be a DynaActionForm with an UPLOADED_FILE property. An empty upload
        // adds no CSV_PATH, and CSVInputHandler decides what happens then.
        FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");

        if (browsedFile.getFileSize() != 0) {
            String serverHome = System.getProperty("user.dir");
            // The target is the uploaded folder of the o365 webapp, found relative to the working
            // directory as user.dir/../webapps/o365/uploaded.
            String directory = serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "uploaded";
            Long curr = System.currentTimeMillis();
            // A millisecond prefix plus a sanitised base name gives the stored name. For example,
            // at 1000 ms an upload named C:\data\my users.csv becomes my users.csv, then
            // my_users_csv, and is stored as 1000my_users_csv.csv.
            String name = curr + baseFileName(browsedFile.getFileName()).replaceAll("[^A-Za-z0-9_-]", "_") + ".csv";
            PersonalizeHandler.storeFile(browsedFile, directory, name);
            String fileDir = directory + File.separator + name;
            req.put("CSV_PATH",fileDir);
        }

        JSONObject responseObj = new JSONObject();
        try {
            CSVInputHandler csvInputHandler = new CSVInputHandler(req);
            csvInputHandler.isValid();
            // The id is recorded before run, so if run throws, the catch removes it and the reply
            // carries only ERROR.
            responseObj.put("TASK_EXECUTION_ID", csvInputHandler.getTaskExecutionId());
            // run is a plain method call here, so the response is written only after it returns.
            csvInputHandler.run();
        }
        catch (Exception e){
           responseObj.remove("TASK_EXECUTION_ID");
           responseObj.put("ERROR", e.getMessage());
        }
        CommonUtil.setResponseText(response, responseObj.toString());
        return mapping.findForward(null);
    }

    public ActionForward getTaskDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // new Long throws NumberFormatException when TASK_ID is missing or not numeric.
        JSONObject task = TaskUtils.getTask(new Long(request.getParameter("TASK_ID")));
        CommonUtil.setResponseText(response,task.toString());
        return mapping.findForward(null);
    }

    public ActionForward getTaskStatusForUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject object = new JSONObject();
            JSONObject taskStatus = TaskStatusHandler.getTaskStatusForUser(AuthUtil.getUserCredential().getUserId(), Long.parseLong(request.getParameter("TASK_ID")), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));

            // A null status means no running task for this user, task and account. Any exception
            // is answered the same way, so bad parameters also read as RUNNING false.
            if (taskStatus != null){
                object.put("RUNNING", true);
                object.put("DETAIL",taskStatus);
                CommonUtil.setResponseText(response,object.toString());
            }else {
                object.put("RUNNING", false);
                CommonUtil.setResponseText(response,object.toString());
            }
        }catch (Exception ignored){
            JSONObject object = new JSONObject();
            object.put("RUNNING", false);
            CommonUtil.setResponseText(response,object.toString());
        }
        return mapping.findForward(null);
    }

    public ActionForward getUIComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parms = {"O365_ACCOUNT_ID","TASK_ID"};
        ObjectType[] type = {ObjectType.LONG, ObjectType.LONG};

        JSONObject requestObj = requestToJson(request,parms, type);
        requestObj.put("USER_ID",AuthUtil.getUserCredential().getUserId());
        String ui = UIBuilder.getUIForTask(requestObj);
        // A null UI is answered with an empty JSON object.
        if(ui == null){
            CommonUtil.setResponseText(response,new JSONObject().toString());
        }else {
            CommonUtil.setResponseText(response,ui);
        }
        return mapping.findForward(null);
    }

    public ActionForward resolveUIComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        result.put("RESULT","success");
        // UI_ELEMENTS must hold a JSON object. When it is empty, the reply is RESULT success with
        // no UI_ELEMENTS key.
        JSONObject uiElements = new JSONObject(request.getParameter("UI_ELEMENTS"));

        if(uiElements.length() > 0){
            // USER_ID is written into the parsed UI object itself before it is passed to the
            // resolver.
            uiElements.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            JSONArray elements = UIBuilder.resolveUIInputFields(uiElements);
            if(elements == null){
                result.put("RESULT","failed");
            }
            else {
                result.put("UI_ELEMENTS", elements);
            }
        }

        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getReportComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject config = new JSONObject();
        request.getParameterMap();

        config.put("O365_ACCOUNT_ID", Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
        config.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        config.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
        config.put("RECORDS_PER_PAGE", Integer.parseInt(request.getParameter("RECORDS_PER_PAGE")));
        // parseBoolean yields false when IS_REAL_TIME is missing.
        config.put("IS_REAL_TIME", Boolean.parseBoolean(request.getParameter("IS_REAL_TIME")));

        if(request.getParameter("COLUMNS") != null){
            config.put("COLUMNS", new JSONArray(request.getParameter("COLUMNS")));
        }

        config.put("COMPONENT_ID", Long.parseLong(request.getParameter("COMPONENT_ID")));

        // COMPONENT_HANDLER is a simple class name looked up inside the management.components
        // package. The class needs a public no-argument constructor and must implement
        // ComponentDataProvider, or the lookup or cast throws.
        ComponentDataProvider provider = (ComponentDataProvider) Class.forName("com.calvodex.o365.server.management.components." + request.getParameter("COMPONENT_HANDLER")).getConstructor().newInstance();
        CommonUtil.setResponseText(response, provider.getReportData(config).toString());
        return mapping.findForward(null);
    }

    public ActionForward getTableForCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject requestDetails = new JSONObject();
        requestDetails.put("TASK_EXECUTION_ID", Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
        // PAGE and ROW_COUNT are optional; when they are absent, the keys are left out and the
        // defaults are up to CSVInputHandler.
        if(request.getParameter("PAGE") != null){
            requestDetails.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
        }
        if(request.getParameter("ROW_COUNT") != null){
            requestDetails.put("ROW_COUNT", Integer.parseInt(request.getParameter("ROW_COUNT")));
        }

        JSONObject result = CSVInputHandler.getCSVTableForExecution(requestDetails);
        CommonUtil.setResponseText(response,result.toString());
        return null;
    }

    public ActionForward getProcessedRows(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject res = new JSONObject();
        // RESULT starts as true and becomes false on any failure, in which case DATA is never
        // added.
        res.put("RESULT", true);

        try {
            JSONObject requestDetails = new JSONObject();
            if (request.getParameter("PAGE") != null) {
                requestDetails.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
            }
            if (request.getParameter("ROW_COUNT") != null) {
                requestDetails.put("ROW_COUNT", Integer.parseInt(request.getParameter("ROW_COUNT")));
            }

            // USER_ID is passed so the processed rows are looked up for the calling user.
            requestDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            requestDetails.put("TASK_EXECUTION_ID", Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));

            JSONObject result = AuditLogHandler.getProcessedRows(requestDetails);
            res.put("DATA", result);
        }catch (Exception e){
            res.put("RESULT", false);
        }

        CommonUtil.setResponseText(response, res.toString());
        return null;
    }

    public ActionForward getTechnicians(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only the TECHNICIAN_DETAILS array is returned; if that key is missing, getJSONArray
        // throws JSONException.
        JSONArray technicians = TechnicianUserHandler.getTechnicians().getJSONArray("TECHNICIAN_DETAILS");
        CommonUtil.setResponseText(response, technicians.toString());
        return null;
    }


    /**
     * Returns the text after the last slash or backslash, whichever comes later, and an empty
     * string for null. For example, C:\data\a.csv has its last separator at index 7, giving a.csv.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return idx >= 0 ? fileName.substring(idx + 1) : fileName;
    }

    /**
     * Copies each listed parameter that is present into a JSON object, converting it according to
     * the matching entry in types. Absent parameters leave no key, which is why callers use has or
     * opt. For example, TASK_ID=42 with LONG is stored as the long 42. Parse failures are thrown
     * as NumberFormatException or JSONException.
     */
    public static JSONObject requestToJson(HttpServletRequest request, String[] parms, ObjectType[] types) throws JSONException {
        JSONObject reqObj = new JSONObject();

        for(int i=0;i< parms.length;i++){
            if(request.getParameter(parms[i]) != null) {
                // types must have at least as many entries as parms. A type that matches no case
                // label leaves the key out.
                switch (types[i]) {
                    case STRING:
                        reqObj.put(parms[i], request.getParameter(parms[i]));
                        break;
                    case INT:
                        reqObj.put(parms[i], Integer.parseInt(request.getParameter(parms[i])));
                        break;
                    case JSON:
                        reqObj.put(parms[i], new JSONObject(request.getParameter(parms[i])));
                        break;
                    case LONG:
                        reqObj.put(parms[i], Long.parseLong(request.getParameter(parms[i])));
                        break;
                    case BOOLEAN:
                        reqObj.put(parms[i], Boolean.parseBoolean(request.getParameter(parms[i])));
                        break;
                    case JSON_ARRAY:
                        reqObj.put(parms[i], new JSONArray(request.getParameter(parms[i])));
                        break;
                }
            }
        }

        return reqObj;
    }
}
