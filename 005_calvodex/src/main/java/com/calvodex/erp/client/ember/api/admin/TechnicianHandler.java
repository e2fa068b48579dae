/*
 * Backs the admin technician-user screens: it lists Active Directory users, lists technician
 * users, and adds, modifies, deletes, enables and disables them, replying in JSON through
 * JsonResponse. Request data comes from a JSON string parameter, either JSONString for the AD list
 * or queryParams, and the work is passed to UserHandler, with ObjectHandler used for AD syncs. The
 * write methods follow one pattern: on success they send statusMessage, and on failure they use
 * the exception message as a resource-bundle key and send errorMessage. At most one reply is
 * written per call. Messages use the bundle for each request, and a single lazily built instance
 * is shared.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler{

    protected static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Declared volatile for the double-checked locking in getInstance.
     */
    private static volatile TechnicianHandler instance = null;

    /**
     * API to fetch Active Directory users
     *
     * @param request
     * @param response
     */
    public void fetchADUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONArray usersList = new JSONArray();
            String searchPattern = "";
            EmpUtil.log(2, "fetchData: starts");
            // The client wraps its paging and filter fields in JSONString.inputParams, and the
            // same object is sent back to it, enriched, in the reply.
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            JSONObject inputParams = reqParams.getJSONObject("inputParams");

            // The casts need real JSON numbers; a value sent as a string throws ClassCastException
            // and ends in the catch at the bottom.
            Integer startIndex = (Integer) inputParams.get("startValue");
            Integer range = (Integer) inputParams.get("rangeValue");
            String domainName = "";
            // With no domain chosen, or an empty one, the first domain becomes the default and the
            // full list is added for the client's picker. A chosen domain skips that lookup.
            if (!inputParams.has("domainName") || inputParams.getString("domainName").equals("")) {
                JSONArray domainList = new JSONArray();
                List list = UserHandler.getDomains();
                // Expects at least one domain; an empty list throws here and no reply is sent.
                Map domainMap = (Map) list.get(0);
                domainName = ((String) domainMap.get("DOMAIN_NETBIOS_NAME"));
                for (int i = 0; i < list.size(); i++) {
                    JSONObject domain = new JSONObject();
                    domainMap = (Map) list.get(i);
                    domain.put("CLIENT_VALUE", (String) domainMap.get("DOMAIN_NETBIOS_NAME"));
                    domain.put("SERVER_VALUE", (String) domainMap.get("DOMAIN_NETBIOS_NAME"));
                    domainList.put(domain);
                }

                inputParams.put("domainList", domainList);
                inputParams.put("domainName", domainName);
            } else {
                domainName = inputParams.getString("domainName");
            }
            if (inputParams.has("searchPattern")) {
                searchPattern = inputParams.getString("searchPattern");
            }
            // This first count only decides whether to sync; it is read again after any sync.
            long count = UserHandler.getADUserCount(searchPattern, domainName);
            // Syncs with AD when the client asks (update is "true") or when nothing is stored yet
            // and no search filter is set; an empty result for a filter never triggers a sync. A
            // missing update key counts as not asking.
            if (inputParams.optString("update").equalsIgnoreCase("true")
                    || (count == 0 && (searchPattern == null || searchPattern.equalsIgnoreCase("")))) {
                EmpUtil.log(2, "fetchData: communicates with AD");
                ObjectHandler.updateADObject("USERS", "sync");
                // Clearing update in the echoed inputParams means a client that sends them back
                // unchanged does not force another sync.
                inputParams.put("update", "");
            }

            // Counted again so users just brought in by the sync are included.
            count = UserHandler.getADUserCount(searchPattern, domainName);
            if (count > 0) {
                EmpUtil.log(2, "fetchData: objects found");
                // Rows are fetched only when the count is positive, so an empty result leaves
                // usersList as an empty array.
                usersList = UserHandler.getADUserList(searchPattern, domainName, startIndex, range);
            }

            // Column headings are localized, while each ID ("Name", "CanonicalName") stays fixed
            // for the client to match.
            JSONObject colName = new JSONObject();
            JSONArray colNames = new JSONArray();
            colName.put("COLUMNNAME", rb.getString("erp.admin.userMgmt.selectUser.column_heading_text_name"));
            colName.put("ID", "Name");
            colNames.put(colName);

            colName = new JSONObject();
            colName.put("COLUMNNAME", rb.getString("erp.admin.userMgmt.selectUser.column_heading_text_canonical_name"));
            colName.put("ID", "CanonicalName");
            colNames.put(colName);

            HashMap returnListMap = new HashMap();
            returnListMap.put("reportData", usersList);
            returnListMap.put("reportColumnList", colNames);
            // objCount gives the client the total for paging, whereas reportData holds only the
            // rows from startIndex within range.
            inputParams.put("objCount", count);
            inputParams.put("isRadioBox", true);
            inputParams.put("domainName", domainName);
            returnListMap.put("inputParams", inputParams);

            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(returnListMap)));
            EmpUtil.log(2, "fetchData: ends");
        } catch (Exception e) {
            // A failure is only printed, and the client gets no body.
            e.printStackTrace();
        }
    }

    /**
     * API to fetch the List of technician users 
     *
     * @param request
     * @param response
     */
    public void viewUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject retVal = new JSONObject();
            JSONArray users = new JSONArray();
            // Every technician user is listed with no paging; the rows are converted to a
            // JSONArray for the grid.
            List<Map<String, Object>> usersList = UserHandler.getUsers();
            users = APIUtil.getInstance().listToJSONArray(usersList);

            JSONArray columnNames = new JSONArray();
            JSONObject columnObj = new JSONObject();
            columnObj.put("id", "LOGIN_NAME");
            columnObj.put("DISPLAYNAME", rb.getString("erp.admin.userMgmt.column_heading_text_login_name"));
            columnNames.put(columnObj);

            columnObj = new JSONObject();
            columnObj.put("id", "DOMAIN_NAME");
            columnObj.put("DISPLAYNAME", rb.getString("erp.admin.userMgmt.column_heading_text_domain_name"));
            columnNames.put(columnObj);

            columnObj = new JSONObject();
            columnObj.put("id", "ROLE");
            columnObj.put("DISPLAYNAME", rb.getString("erp.admin.userMgmt.column_heading_text_role_name"));
            columnNames.put(columnObj);

            retVal.put("usersCols", columnNames);
            retVal.put("usersList", users);
            // Sends the caller's own login id, found from the authenticated principal's name, so
            // the client can treat that user's row apart.
            retVal.put("loginId", UserHandler.getLoginId(request.getUserPrincipal().getName()));
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // On any failure the client still gets a body; a null exception message leaves no
                // errorMessage key, since org.json drops null values.
                JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", ex.getMessage()).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * API to add or update technician users
     *
     * @param request
     * @param response
     */
    public void addOrUpdateUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        String errorMessage = "";
        String pwd = "";
        JSONObject msg = new JSONObject();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            String loginName = reqParams.getString("userName");
            int backSlashindex = loginName.indexOf("\\");
            String domainName = "";
            if (backSlashindex != -1) {
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex + 1);
            }
            // Only "ERPUser" accounts read a password; any other type keeps pwd as the empty
            // string for both add and modify.
            if (reqParams.getString("userType").equals("ERPUser")) {
                pwd = reqParams.getString("password");
            }
            String roleName = reqParams.getString("roleName");
            String operation = reqParams.getString("operation");
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : LoginName : " + loginName);
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : Pwd : ******");
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : RoleName : " + roleName);
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : DomainName : " + domainName);
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : Operation : " + operation);
             // The error prefix is set before the call so that a failure inside it gets the right
             // localized lead-in; a failure earlier in the method keeps the empty prefix.
             if (operation.equals("add")) {
                errorMessage = resourceBundle.getString("erp.admin.userMgmt.addUser.error_msg_error_in_adding_user") + " : ";
                UserHandler.addUser(loginName, pwd, domainName, roleName);
                statusMessage = resourceBundle.getString("erp.admin.userMgmt.addUser.status_msg_successfully_added_the_user") + " - " + loginName;
            } else if (operation.equals("modify")) {
                // loginId is sent as a string and parsed; a value that is not a number throws and
                // follows the error path.
                long loginId = Long.parseLong(reqParams.getString("loginId"));
                EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : modify : LoginId : " + loginId);
                errorMessage = resourceBundle.getString("erp.admin.userMgmt.modifyUser.error_msg_error_in_updating_user") + " : ";
                UserHandler.updateUser(loginId, roleName);
                // The password is always updated after the role, even when pwd is empty.
                UserHandler.updateUserPwd(loginId, pwd);
                statusMessage = resourceBundle.getString("erp.admin.userMgmt.modifyUser.status_msg_successfully_updated_the_user") + " - " + loginName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (message != null) {
                // The exception message is used as a bundle key; if no such key exists, getString
                // throws and the exception leaves the method.
                message = errorMessage + resourceBundle.getString(message);
                msg.put("errorMessage", message);
                // Putting null removes the key, so the error reply has only errorMessage.
                msg.put("statusMessage", null);
                JsonResponse.getInstance().sendResponse(response, msg.toString());
            }
        }
        // An operation other than "add" or "modify" leaves statusMessage null, so nothing is sent;
        // a null exception message earlier also means no reply.
        if (statusMessage != null) {
            msg.put("errorMessage", null);
            msg.put("statusMessage", statusMessage);
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        }
    }
    /**
     * API to delete technician users
     *
     * @param request
     * @param response
     */
    public void deleteUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        String errorMessage = "";
        JSONObject msg = new JSONObject();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            // A missing or non-numeric loginId throws and goes through the same bundle-key error
            // path.
            Long loginId = Long.parseLong(reqParams.getString("loginId"));
            UserHandler.deleteUser(loginId);
            statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_deleted_the_user");
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (message != null) {
                message = errorMessage + resourceBundle.getString(message);
                msg.put("errorMessage", message);
                msg.put("statusMessage", null);
                JsonResponse.getInstance().sendResponse(response, msg.toString());
            }
        }
        if (statusMessage != null) {
            msg.put("errorMessage", null);
            msg.put("statusMessage", statusMessage);
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        }
    }
    
    /**
     * API to enable/disable technician users 
     *
     * @param request
     * @param response
     */
    public void updateUserStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        String errorMessage = "";
        JSONObject msg = new JSONObject();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long loginId = Long.parseLong(reqParams.getString("loginId"));
            String status = reqParams.getString("status");
            // The status match ignores case; any other value still succeeds and sends a "no
            // action" status, not an error.
            if ("disable".equalsIgnoreCase(status)) {
                UserHandler.disableAccount(loginId);
                statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_disabled_the_user");
            } else if ("enable".equalsIgnoreCase(status)) {
                UserHandler.enableAccount(loginId);
                statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_successfully_enabled_the_user");
            } else {
                statusMessage = resourceBundle.getString("erp.admin.userMgmt.status_msg_no_action_specified");
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (message != null) {
                message = errorMessage + resourceBundle.getString(message);
                msg.put("errorMessage", message);
                msg.put("statusMessage", null);
                JsonResponse.getInstance().sendResponse(response, msg.toString());
            }
        }
        if (statusMessage != null) {
            msg.put("errorMessage", null);
            msg.put("statusMessage", statusMessage);
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        }
    }

    private TechnicianHandler() {

    }

    /**
     * The inner null check stops racing threads from building a second instance.
     */
    public static TechnicianHandler getInstance() {
        if (TechnicianHandler.instance == null) {
            synchronized (TechnicianHandler.class) {
                if (TechnicianHandler.instance == null) {
                    TechnicianHandler.instance = new TechnicianHandler();
                }
            }
        }
        return TechnicianHandler.instance;
    }

}
