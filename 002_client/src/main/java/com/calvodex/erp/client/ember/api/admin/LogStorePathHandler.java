/*
 * Serves admin requests that list an organization's servers, show and change a server's store
 * database paths and log paths, and read or change its advanced IIS settings. Each request carries
 * its ids in "queryParams" JSON, and the work is passed to StorePathUtil and LogPathUtil. The read
 * methods catch every exception and only print it, so a failed read sends no response.
 * updateLogPath and updateStorePath write an HDTAuditHandler entry after their try block, so the
 * audit is recorded on success and on failure. Its STATUS holds the success text, a validation
 * message or the exception message.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.StorePathUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogStorePathHandler {
    protected static Logger logger = Logger.getLogger("ERPLogger");
    private static volatile LogStorePathHandler instance = null;

    public static LogStorePathHandler getInstance() {
        if (instance == null) {
            synchronized ( LogStorePathHandler.class) {
                if (instance == null) {
                    instance = new  LogStorePathHandler();
                }
            }
        }
        return instance;
    }

    private LogStorePathHandler() {

    }

    /**
     * orgId is required: new Long on a null string throws, and the catch then sends nothing.
     * serverId is optional.
     */
    public void getServersList(HttpServletRequest request, HttpServletResponse response){
        JSONObject retVal ;
        try {
            retVal = new JSONObject();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long orgId = new Long(reqParams.optString("orgId", null));
            Long serverId = null;
            if(reqParams.has("serverId")){
                 serverId = reqParams.getLong("serverId");
            }
            Map<Long, String> serverMap = StorePathUtil.getServerMap(orgId);
            JSONObject serverObj = APIUtil.getInstance().mapToJsonObj(serverMap);
            // If the server map converts to null, an empty JSON object is returned.
            if(serverObj != null){
                if(serverId == null){
                     // Without a requested server, the organization's default server becomes the
                     // selected one.
                     serverId = StorePathUtil.getDefaultServerId(orgId);
                }
                retVal.put("selectedServer",serverId);
                retVal.put("serversList",serverObj);
            }
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replies with column headings, the store rows, the server's log paths and the GDPR flag.
     * serverId is required, because getLong throws when it is absent.
     */
    public void getStoresList (HttpServletRequest request, HttpServletResponse response){
        JSONObject retVal = null, logPaths = new JSONObject();
        JSONArray storePaths = new JSONArray();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            retVal = new JSONObject();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long serverId = reqParams.getLong("serverId");
            List<Map<String,Object>> storePathsList = StorePathUtil.getStorePaths(serverId);
            storePaths = APIUtil.getInstance().listToJSONArray(storePathsList);
            // Headings are built in a fixed order (STORE_NAME, EDB_PATH, STM_PATH), each with a
            // localized display name.
            JSONArray columnNames = new JSONArray();

            JSONObject columnObj = new JSONObject();
            columnObj.put("id", "STORE_NAME");
            columnObj.put("DISPLAYNAME", rb.getString("erp.admin.storePath.column_heading_text_information_store_name"));
            columnNames.put(columnObj);

            columnObj = new JSONObject();
            columnObj.put("id", "EDB_PATH");
            columnObj.put("DISPLAYNAME",rb.getString("erp.admin.storePath.column_heading_text_edb_path"));
            columnNames.put(columnObj);

            columnObj = new JSONObject();
            columnObj.put("id", "STM_PATH");
            columnObj.put("DISPLAYNAME", rb.getString("erp.admin.storePath.column_heading_text_stm_path"));
            columnNames.put(columnObj);

            Map<String,Object> logPathsMap = LogPathUtil.getLogPaths(serverId);
            logPaths = APIUtil.getInstance().stringMapToJsonObj(logPathsMap);
            boolean gdprneeded=UserHandler.isGDPREnbaled();
            retVal.put("gdprneeded",gdprneeded);
            retVal.put("logPaths",logPaths);
            retVal.put("storePathCols", columnNames);
            retVal.put("storePathList",storePaths);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a one-entry object mapping the "id" value to the "logPath" value. It returns
     * LogPathUtil's message string as the response body.
     */
    public void updateLogPath (HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject action = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long serverId = reqParams.getLong("serverId");
            JSONObject obj = new JSONObject();
            obj.put(reqParams.optString("id", null),reqParams.optString("logPath", null));
            action.put("MESSAGE", reqParams.optString("id", null));
            // STATUS starts as success and is overwritten with the exception message if any step
            // below throws.
            action.put("STATUS", rb.getString("erp.audit.Success"));
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOG_DATABASE_PATH);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            // The organization id for the audit entry is resolved from the server id.
            action.put("ORGANIZATION_ID", ExchangeServerUtil.getOrgID(serverId,null));
            String msg = LogPathUtil.updateLogPath(rb, serverId, obj);
            JsonResponse.getInstance().sendResponse(response, msg);
        } catch ( Exception ex) {
            action.put("STATUS", ex.getMessage());
            ex.printStackTrace();
        }
        HDTAuditHandler.updateHDDAudit(action, false);
    }

    /**
     * Validates the store paths first. A null result means valid, and only then is the store
     * updated.
     */
    public void updateStorePath (HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject action = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long storeId = new Long(reqParams.optString("storeId", null));
            String storeType = reqParams.optString("storeType", null);
            String edbPath = reqParams.optString("edbPath", null);
            String stmPath = reqParams.optString("stmPath", null);
            action.put("MESSAGE", reqParams.optString("storeName"));
            action.put("STATUS", rb.getString("erp.audit.Success"));
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOG_DATABASE_PATH);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            String msg = StorePathUtil.isValidStorePath(storeId,storeType,edbPath,stmPath,rb);
            if(msg == null) {
                msg = StorePathUtil.updateStorePath(rb, storeId, storeType, edbPath, stmPath);
                JsonResponse.getInstance().sendResponse(response, msg);
            } else {
                JSONObject result = new JSONObject();
                result.put("errorMessage", msg);
                JsonResponse.getInstance().sendResponse(response, result.toString());
                action.put("STATUS", msg);
            }
        } catch ( Exception ex) {
            action.put("STATUS", ex.getMessage());
            ex.printStackTrace();
        }
        HDTAuditHandler.updateHDDAudit(action, false);
    }

    public void getAdvancedIISSettings (HttpServletRequest request, HttpServletResponse response){
        try {
            ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject retVal = new JSONObject();
            JSONObject advsettings = new JSONObject();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            // Both serverId and orgId are required, and a missing one throws before any response
            // is sent.
            Long serverId = reqParams.getLong("serverId");
            Long orgId = reqParams.getLong("orgId");
            Map<String,Object> adviisMap = LogPathUtil.getAdvancedIISSettings(orgId,serverId);
            advsettings = APIUtil.getInstance().stringMapToJsonObj(adviisMap);
            retVal.put("advsettings",advsettings);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the other handlers, this one is static and writes no audit entry. LogPathUtil's
     * message is sent as the response body.
     */
    public static void updateAdvancedIISSettings(HttpServletRequest request, HttpServletResponse response){
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long serverId = reqParams.getLong("serverId");
            String logName  = reqParams.optString("logName", null);
            String headerName = reqParams.optString("headerName", null);
            String isAdvenabled = reqParams.optString("isAdvenabled", null);
            String msg = LogPathUtil.updateAdvancedIISSettings(rb, serverId, logName, headerName, isAdvenabled);
            JsonResponse.getInstance().sendResponse(response, msg);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
