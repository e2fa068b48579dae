/*
 * Admin license-management endpoints that each write one JSON object through JsonResponse. They
 * serve the license summary, a paged server list, a server's paged mailbox list with its managed
 * set, updates to managed mailboxes, and server status changes. All endpoints except
 * getLicenseDetails read their input from the JSONString request parameter as a JSON object. Each
 * endpoint catches its own exceptions, prints them and still sends whatever retVal holds, so a
 * failure yields a partial or empty object rather than an error status. The handlers are static,
 * so the singleton carries no state.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.datasource.LicenseDataSource;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseMgmtHandler {
    protected static Logger logger = Logger.getLogger("ERPLogger");

    private static volatile LicenseMgmtHandler instance = null;

    /**
     * Lazy single instance through double-checked locking on the volatile field.
     */
    public static LicenseMgmtHandler getInstance() {
        if (instance == null) {
            synchronized (LicenseMgmtHandler.class) {
                if (instance == null) {
                    instance = new LicenseMgmtHandler();
                }
            }
        }
        return instance;
    }

    private LicenseMgmtHandler() {
    }

    public static void getLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.CONFIG, "LicenseMgmtHandler::getLicenseDetails() starts");
        JSONObject retVal = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Map<String, Object> mapObj = LicenseUtil.getLicenseDetails(rb);

            String licenseType = (String) mapObj.get("licenseType");
            // A null licenseType throws NullPointerException here, which is caught, so the reply
            // is "{}". Type "F" adds a localized restriction warning to the details.
            if (licenseType.equals("F")) {
                mapObj.put("message", rb.getString("erp.common.license_warning_text_license_restriction"));
            }

            JSONObject details = APIUtil.getInstance().stringMapToJsonObj(mapObj);
            retVal.put("licenseDetails", details);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.CONFIG, "LicenseMgmtHandler::getLicenseDetails() ends, return value - " + retVal);
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    public static void getServersList(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.CONFIG, "LicenseMgmtHandler::getServersList() starts");
        JSONObject retVal = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            String searchPattern = reqParams.has("searchPattern") ? reqParams.getString("searchPattern") : null;
            // The page size is fixed at 6 whatever the client sends, and it is written back into
            // reqParams so the echoed inputParams shows the range used.
            int range = 6;
            reqParams.put("rangeValue", range);
            // orgId and startValue are required: getLong or getInt throws when either is missing,
            // and because nothing has been put yet the reply is "{}".
            List serversList = MBXLicenseUtil.getServerDetails(rb, reqParams.getLong("orgId"), searchPattern, reqParams.getInt("startValue"), range);
            JSONArray jsonArr = APIUtil.getInstance().listToJSONArray(serversList);
            JSONArray colsList = getColumnsList();

            retVal.put("colsList", colsList);
            retVal.put("serversList", jsonArr);
            // The count uses the same orgId and searchPattern as the page query but no range, so
            // the client can work out paging; for example, 14 servers with range 6 gives three
            // pages.
            retVal.put("totalRowsCount", MBXLicenseUtil.getServerCount(reqParams.getLong("orgId"), searchPattern));
            retVal.put("inputParams", reqParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.CONFIG, "LicenseMgmtHandler::getServersList() ends, return value - " + retVal);
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    /**
     * Builds one descriptor per column from three parallel lists read at the same index, so the
     * lists must stay the same length; Server Name is searchable and Mailbox Count is not.
     */
    private static JSONArray getColumnsList() {
        JSONArray retVal = new JSONArray();
        try {
            JSONObject colObj = new JSONObject();
            List<String> colDisplayNames = Arrays.asList(new String[]{"Server Name", "Mailbox Count"});
            List<String> colNames = Arrays.asList(new String[]{"ServerName", "MailboxCount"});
            List<Boolean> flag = Arrays.asList(new Boolean[]{true, false});
            for (int i = 0; i < colDisplayNames.size(); i++) {
                colObj.put("COLUMNNAME", colNames.get(i));
                colObj.put("DISPLAYNAME", colDisplayNames.get(i));
                colObj.put("SEARCHENABLED", flag.get(i));
                retVal.put(colObj);
                // A fresh object is needed after each put; reusing one would make both array
                // entries the same object, showing only the last column.
                colObj = new JSONObject();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    public static void getMailboxes(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            Long serverId = queryParams.getLong("serverId");
            Long orgId = queryParams.getLong("orgId");
            String searchPattern = queryParams.has("searchPattern") ? queryParams.getString("searchPattern") : null;
            // The casts need JSON numbers that org.json parsed as Integer; a value sent as a
            // string such as "12" fails the cast, and the reply is "{}".
            Integer startValue = (Integer) queryParams.get("startValue");
            Integer rangeValue = (Integer) queryParams.get("rangeValue");

            DataObject dObj = LicenseDataSource.getMailbox(orgId, serverId, startValue, rangeValue, null);
            int count = LicenseDataSource.getMailboxCount(orgId, serverId, null);
            JSONArray mbxList = LicenseMgmtHandler.getRows(dObj);
            JSONObject managedMbx = MBXLicenseUtil.getManagedMailboxs(serverId);

            // The two columns line up with the name and name2 fields that getRows emits, in that
            // order.
            JSONArray columnList = getColsList();

            retVal.put("inputParams", queryParams);
            retVal.put("mbxList", mbxList);
            retVal.put("columnList", columnList);
            retVal.put("totalMbxCount", count);
            retVal.put("managedMbx", managedMbx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.CONFIG, "LicenseMgmtHandler::getMailboxes() ends, return value - " + retVal);
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    public static void manageMailboxes(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            Long serverId = queryParams.getLong("serverId");
            // mbxIds is passed through as a plain string, without being parsed here.
            JSONObject jsonObj = MBXLicenseUtil.updateManagedMailbox(queryParams.getString("mbxIds"), serverId);
            // The returned object must contain statusMessage; getString throws otherwise, and the
            // reply is "{}".
            retVal.put("StatusMessage", jsonObj.getString("statusMessage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    public static void enableDisableServer(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        // Fetched outside the try block, so a failure here reaches the caller instead of sending a
        // reply.
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            Long serverId = queryParams.getLong("serverId");
            String action = queryParams.getString("action");
            Boolean isSuccess = MBXLicenseUtil.changeServerStatus(action, serverId);
            // A null result throws NullPointerException on unboxing; the exception is caught and
            // the reply is "{}".
            if (isSuccess) {
                String serverName = ExchangeServerUtil.getServerName(serverId);
                // The bundle key is built from the action, so action X selects key "...success_X".
                // An action with no such key throws MissingResourceException, and the reply is
                // "{}".
                String msg = resourceBundle.getString("erp.admin.license_management.admin_status.success_" + action).replace("${SERVER_NAME}", serverName);
                retVal.put("StatusMessage", msg);
            } else {
                retVal.put("StatusMessage", resourceBundle.getString("erp.admin.license_management.admin_status.failed"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    public static void allAction(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            Long serverId = queryParams.getLong("serverId");
            String action = queryParams.getString("action");
            Map statusMessageMap = MBXLicenseUtil.updateServerStatus(action, serverId);
            // A null map means no StatusMessage is sent, and the reply is "{}".
            if(statusMessageMap!=null){
                retVal.put("StatusMessage", APIUtil.getInstance().mapToJSONString(statusMessageMap));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }


    /**
     * Turns each Mailbox row into Id, name and name2 entries. Rows of other tables are ignored,
     * and an error partway through returns the rows collected so far.
     */
    public static JSONArray getRows(DataObject dataObj) {
        JSONArray retVal = new JSONArray();
        try {
            Iterator it = dataObj.getRows("Mailbox");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject obj = new JSONObject();
                obj.put("Id", r.get("MAILBOX_ID"));
                obj.put("name", r.get("MAILBOX_DISPLAY_NAME"));
                obj.put("name2", r.get("CANONICAL_NAME"));
                retVal.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Unlike getColumnsList, this method lets JSON errors propagate to the caller instead of
     * catching them.
     */
    public static JSONArray getColsList() throws Exception {
        JSONArray retVal = new JSONArray();
        JSONObject colObj = new JSONObject();
        colObj.put("DISPLAYNAME", "Mailbox");
        retVal.put(colObj);
        colObj = new JSONObject();
        colObj.put("DISPLAYNAME", "Canonical Name");
        retVal.put(colObj);
        return retVal;
    }
}
