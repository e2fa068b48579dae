/*
 * Creates, updates, enables and disables technician accounts, and publishes technician details to
 * sync subscribers. Adding or updating a technician first writes the account or role through
 * UserHandler and then writes delegations through HDTTechnicianHandler. addTechnician needs the
 * organization call first, because the LOGIN_ID and USER_ID it returns feed the forest and tenant
 * calls. publishTechnician loads roles, status and delegations with two queries and turns them
 * into one TechnicianSync event. Static maps and DataObjects hold delegation lookup data; in this
 * file only setDelegationCheckDetails assigns them, and it replaces them wholesale each time it
 * runs.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.dbsync.ERPPublisherImpl;
import com.calvodex.erp.server.delegation.HDTTechnicianHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUtil {
    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());
    /**
     * Login-to-organization delegation data, filled by
     * HDTTechnicianHandler.getAssociatedOrganizations. setDelegationCheckDetails swaps in a fresh
     * map before filling it, so entries from an earlier load never remain.
     */
    public static HashMap<String, ArrayList> orgDelegatedMap = new HashMap<>();
    public static HashMap<String, ArrayList> forestDelegatedMap = new HashMap<>();
    /**
     * Every row of the Organizations, Domains and SkypeForest tables, loaded without criteria by
     * setDelegationCheckDetails; these stay null until it has run.
     */
    public static DataObject orgObject;
    public static DataObject domainOrgObject;
    public static DataObject forestObject;

    /**
     * On success the result holds "statusMessage" and a "LOGIN_ID" array with one id per created
     * account; on a rejected password or an existing domain account it holds only "errorMessage".
     */
    public static JSONObject addTechnician(JSONObject params, ResourceBundle resourceBundle) throws Exception {
        String pwd = "";
        StringBuilder loginName = new StringBuilder(params.optString("userName", null));
        String roleId = params.optString("roleName", null);
        String exportPermission = params.optString("exportPermission", null);
        String editPasswordPermission = params.optString("editPasswordPermission", null);
        // params is passed on to UserHandler.addUser, so the permission is copied under the key
        // "editPassword" before any account is created.
        params.put("editPassword", editPasswordPermission);
        // getJSONObject throws when a key is missing, so all three delegation objects must be
        // present even for the domain path.
        JSONObject delegatedOrganizations = params.getJSONObject("delegatedOrganizations");
        JSONObject delegatedForests = params.getJSONObject("delegatedForests");
        JSONObject delegatedTenants = params.getJSONObject("delegatedTenants");
        String[] domainLoginNames = null;
        String domainName = "";
        // The match ignores case; any other value, including a missing userType, takes the
        // domain-account path.
        boolean isErpUser = "ERPUser".equalsIgnoreCase(params.optString("userType", null));
        JSONObject msg = new JSONObject();
        JSONArray loginIds = new JSONArray();
        if (isErpUser) {
            String user = loginName.toString();
            pwd = params.optString("password", null);
            // The check runs before anything is written, so a weak password leaves no partial
            // account.
            if (!isValidPassword(user, pwd)){
                msg.put("errorMessage", resourceBundle.getString("erp.admin.userMgmt.addUser.password_requirements_not_meet"));
                return msg;
            }
            // The flag defaults to false when the key is absent.
            boolean isCentralizedRequest = params.has("is_centralized_request") && params.getBoolean("is_centralized_request");
            // ERP users are stored with an empty domain name.
            UserHandler.addUser(user, pwd, domainName, roleId, exportPermission, null,params,isCentralizedRequest);
            // The returned details carry LOGIN_ID and USER_ID, which the forest and tenant
            // delegation calls below need, so this call has to come first.
            JSONObject userDetails = HDTTechnicianHandler.addDelegatedOrganizations(delegatedOrganizations, loginName.toString(), domainName);
            Long loginId = userDetails.getLong("LOGIN_ID");
            loginIds.put(loginId);
            msg.put("LOGIN_ID", loginIds);
            HDTTechnicianHandler.addDelegatedForests(delegatedForests, loginId);
            HDTTechnicianHandler.addDelegatedTenants(delegatedTenants, userDetails.getLong("USER_ID"), roleId, loginId);
            msg.put("statusMessage", resourceBundle.getString("erp.admin.userMgmt.addUser.status_msg_successfully_added_the_technician"));
        } else {
            domainName = params.optString("domain", null);
            JSONObject user = null;
            // userName arrives either as a JSON object or as its string form: outer keys map to
            // objects whose values are login names.
            if (params.get("userName") instanceof JSONObject) {
                user = params.getJSONObject("userName");
            } else {
                user = new JSONObject(params.getString("userName"));
            }
            Iterator<String> iterator = user.keys();
            // domainLoginNames is reassigned for each outer key, so only the last outer object's
            // names are kept; {"d":{"0":"x","1":"y"}} yields ["x","y"].
            while (iterator.hasNext()) {
                JSONObject jsonObject = user.getJSONObject(iterator.next());
                int i = 0;
                domainLoginNames = new String[jsonObject.length()];
                Iterator<String> iterator2 = jsonObject.keys();
                while (iterator2.hasNext()) {
                    domainLoginNames[i++] = jsonObject.optString(iterator2.next(), null);
                }
            }
            loginName = new StringBuilder();
            boolean isFlag = false;
            // Every name is checked before any account is created, so one existing name means none
            // are added.
            for (String name : domainLoginNames) {
                if (UserHandler.isUserAccountAvailable(name, domainName)) {
                    isFlag = true;
                    loginName.append(name).append(",");
                }
            }
            if (isFlag) {
                // Drops the trailing comma, turning "x,y," into "x,y" for the message.
                loginName = new StringBuilder(loginName.substring(0, loginName.length() - 1));
                String message = resourceBundle.getString("erp.admin.userMgmt.addUser.error_msg_user_account_already_exists") + " - " + loginName;
                msg.put("errorMessage", message);
                msg.remove("statusMessage");
                return msg;
            }
            loginName = new StringBuilder();
            for (String domainLoginName : domainLoginNames) {
                loginName.append(",").append(domainLoginName);
                // Domain accounts get an empty password and are always added with the centralized
                // flag set to true.
                UserHandler.addUser(domainLoginName, pwd, domainName, roleId, exportPermission, null,params,true);
                JSONObject userDetails = HDTTechnicianHandler.addDelegatedOrganizations(delegatedOrganizations, domainLoginName, domainName);
                Long loginId = userDetails.getLong("LOGIN_ID");
                loginIds.put(loginId);
                HDTTechnicianHandler.addDelegatedForests(delegatedForests, loginId);
                HDTTechnicianHandler.addDelegatedTenants(delegatedTenants, userDetails.getLong("USER_ID"), roleId, loginId);
                msg.put("statusMessage", resourceBundle.getString("erp.admin.userMgmt.addUser.status_msg_successfully_added_the_technician"));
            }
            msg.put("LOGIN_ID", loginIds);
        }
        return msg;
    }
    /**
     * Returns false when a new password fails isValidPassword or when any step throws; a missing
     * or non-numeric loginId makes parseLong throw, which is caught, so the result is false.
     */
    public static boolean updateTechnician(JSONObject params, Long loggedinUserId) throws Exception {
        boolean status = true;
        try {
            long loginId = Long.parseLong(params.optString("loginId", null));
            EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : modify : LoginId : " + loginId);
            String roleId = params.optString("roleName", null);
            String exportPermission = params.optString("exportPermission", null);
            String editPasswordPermission = params.optString("editPasswordPermission", null);
            // An "editPassword" value sent by the caller is kept; only when it is absent is it
            // filled from editPasswordPermission.
            if(!params.has("editPassword")) {
                params.put("editPassword", editPasswordPermission);
            }
            JSONObject delegatedOrganizations = params.getJSONObject("delegatedOrganizations");
            JSONObject delegatedForests = params.getJSONObject("delegatedForests");
            JSONObject delegatedTenants = params.getJSONObject("delegatedTenants");
            params.optString("editPassword", null);
            // The comparison is case-sensitive, unlike the one in addTechnician, and a missing
            // userType throws here and so returns false.
            boolean isErpUser = params.optString("userType", null).equals("ERPUser");
            String pwd = "";
            if (isErpUser) {
                pwd = params.optString("password", null);
            }
            // The name, domain and user id come from the first AAALogin row of the stored account,
            // not from params.
            DataObject userDo = HDTTechnicianHandler.getUserDo(loginId);
            Long userId = (Long) userDo.getFirstRow("AAALogin").get("USER_ID");
            String userName = userDo.getFirstRow("AAALogin").get("NAME").toString();
            String userDomainName = userDo.getFirstRow("AAALogin").get("DOMAINNAME").toString();
            // When the logged-in user may not edit passwords, the permission is forced to "false"
            // and any supplied password is ignored below.
            boolean canEditPassword = HDTTechnicianHandler.canShowEditPassword(loggedinUserId);
            if (!canEditPassword) {
                editPasswordPermission = "false";
            }
            // A new password must meet isValidPassword, as when adding a technician; otherwise
            // nothing is updated.
            if (!(pwd == null || pwd.equalsIgnoreCase("")) && canEditPassword && !isValidPassword(userName, pwd)) {
                return false;
            }
            // The built-in admin of the "ERP Authentication" domain keeps its role and
            // delegations; only its password can change here.
            if (!(userName.equalsIgnoreCase("admin") && userDomainName.equalsIgnoreCase("ERP Authentication"))) {
                UserHandler.updateTechnicianRole(loginId, roleId, exportPermission, editPasswordPermission);
                HDTTechnicianHandler.addDelegatedOrganizations(delegatedOrganizations, loginId);
                HDTTechnicianHandler.addDelegatedTenants(delegatedTenants, userId, roleId, loginId);
                HDTTechnicianHandler.addDelegatedForests(delegatedForests, loginId);
                // Runs after the role and all three delegation sets are written.
                HDTTechnicianHandler.resetDashboard(loginId);
            }
            // The password changes last, so an exception in the role or delegation updates leaves
            // the old password in place.
            if (!(pwd == null || pwd.equalsIgnoreCase("")) && canEditPassword) {
                UserHandler.updateUserPwd(loginId, pwd);
            }
        }catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while updating user - ", e);
            status = false;
        }
        return status;
    }
    /**
     * The result lists only failures, each as {userName, ERROR_CODE "HDT003"}; an empty array
     * means every account was switched.
     */
    public static JSONArray enableOrDisableTechnician(JSONArray userList, String domainName, boolean status){
        JSONArray message = new JSONArray();
        if (status) {
            for (int i = 0; i < userList.length(); i++) {
                // A failing user is logged and gets an entry in the result, as does any account
                // whose enable call returned false.
                try {
                    JSONObject errorMsg = new JSONObject();
                    errorMsg.put("userName", userList.getString(i));
                    // Created first so the user name is already in the entry when the enable call
                    // returns false.
                    long loginId = UserHandler.getLoginId(userList.getString(i), domainName);
                    if(!UserHandler.enableAccount(loginId)) {
                        errorMsg.put("ERROR_CODE", "HDT003");
                        message.put(errorMsg);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred while enabling user - ", e);
                    e.printStackTrace();
                    JSONObject errorMsg = new JSONObject();
                    // optString is used here because getString may itself have been what threw.
                    errorMsg.put("userName", userList.optString(i));
                    errorMsg.put("ERROR_CODE", "HDT003");
                    message.put(errorMsg);
                }
            }
        } else {
            // This branch has no per-user try, so an exception from getLoginId or disableAccount
            // ends the loop and leaves the method without a result.
            for (int i = 0; i < userList.length(); i++) {
                long loginId = UserHandler.getLoginId(userList.getString(i), domainName);
                if(!UserHandler.disableAccount(loginId)) {
                    JSONObject errorMsg = new JSONObject();
                    errorMsg.put("userName", userList.getString(i));
                    errorMsg.put("ERROR_CODE", "HDT003");
                    message.put(errorMsg);
                }
            }
        }
       return message;
    }
    /**
     * operation 2 publishes only when no delegation is "all", and then sends all three lists;
     * operation 1 sends each non-empty list, with an "all" entry replaced by an empty array. Any
     * other value publishes empty delegations.
     */
    public static void publishTechnician(Long userID, int operation) {
        try {
            if (!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated()) {
                LOGGER.info("Log360 not integrated hence skipping");
                return;
            }
            JSONArray rolesArray = new JSONArray();
            // The first query joins the user's login, status and delegated roles; the id is
            // matched against AaaLogin.LOGIN_ID.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), userID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            // The left joins can give several ADSRoles rows; each ROLE_NAME goes into the roles
            // list.
            Iterator iterator = dataObject.getRows("ADSRoles");
            iterator.forEachRemaining(itr-> {
                rolesArray.put(((Row) itr).get("ROLE_NAME"));
            });
            Row loginRow = dataObject.getFirstRow("AaaLogin");
            String name = (String) loginRow.get("NAME");
            String domainName = (String) loginRow.get("DOMAINNAME");
            // The application-domain account named "log360" is never published.
            if (domainName.equalsIgnoreCase(com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName()) && name.equals("log360")) {
                return;
            }
            Row userStatusRow = dataObject.getFirstRow("AaaUserStatus");
            String status = (String) userStatusRow.get("STATUS");
            // The second query matches the id against AaaUser.USER_ID and left-joins the
            // organization, forest and tenant delegation tables.
            selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.addSelectColumn(Column.getColumn("ERPDelegatedVsOrganizations", "*"));
            selectQuery.addJoin(new Join("AaaUser", "ERPDelegatedVsOrganizations", new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ERPDelegatedVsForests", "*"));
            selectQuery.addJoin(new Join("AaaUser", "ERPDelegatedVsForests", new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "*"));
            selectQuery.addJoin(new Join("AaaUser", "O365DelegatedVTenants", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            // With no rows for the id, nothing is published.
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.INFO, "Technician DataObject for user ID {0} is empty - ", userID);
                return;
            }
            JSONObject delegations =  new JSONObject();
            JSONArray organizationDelegation = getOrganizationArray(dataObject);
            // Under a server-based license the forest and tenant lists stay empty and take no part
            // in the "all" checks.
            JSONArray forestDelegation = !LicenseUtil.isErpServerBasedLicense() ? getDelegationArray(dataObject, "ERPDelegatedVsForests", "DELEGATED_FORESTS") : new JSONArray();
            JSONArray tenantDelegation = !LicenseUtil.isErpServerBasedLicense() ? getDelegationArray(dataObject,"O365DelegatedVTenants","DELEGATED_TENANT") :new JSONArray();
            if (operation == 2) {
                // Example: organizations ["All Organizations"] makes operation 2 return here,
                // while operation 1 would send "Organization": [].
                if (organizationDelegation.toString().contains("All Organizations") || forestDelegation.toString().contains("All Forests") ||
                        tenantDelegation.toString().contains(ResourceBundleMgr.getInstance().getBundle().getString("o365.admin.technicians.delegated_object.all_accounts"))) {
                    return;
                }
                delegations.put("Organization", organizationDelegation);
                delegations.put("Forest", forestDelegation);
                delegations.put("Tenant", tenantDelegation);
            } else if (operation == 1) {
                if (!organizationDelegation.isEmpty()) {
                    delegations.put("Organization", organizationDelegation.toString().contains("All Organizations") ? new JSONArray() : organizationDelegation);
                }
                if (!forestDelegation.isEmpty()) {
                    delegations.put("Forest", forestDelegation.toString().contains("All Forests") ? new JSONArray() : forestDelegation);
                }
                if (!tenantDelegation.isEmpty()) {
                    delegations.put("Tenant", tenantDelegation.toString().contains(ResourceBundleMgr.getInstance().getBundle().getString("o365.admin.technicians.delegated_object.all_accounts"))? new JSONArray() : tenantDelegation);
                }
            }
            // The publisher is filled in order: createRow, the columns, addRowtoEvent, and only
            // then getEventToPublish, whose event is handed to DBSyncLogHandler.
            Publisher publisher = DBSyncModulesContainer.getPublisher();
            publisher.createRow("TechnicianSync", operation);
            publisher.addColumn("NAME", name , name);
            publisher.addColumn("DOMAINNAME", domainName , domainName);
            publisher.addColumn("TECHNICIAN_STATUS", status , status);
            // "true" only when the account's domain equals the application domain name, compared
            // ignoring case.
            String isProductUser = domainName.equalsIgnoreCase(com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName()) ? "true" : "false";
            publisher.addColumn("IS_PRODUCT_USER", isProductUser , null);
            publisher.addColumn("RoleDetails", rolesArray.toString(), rolesArray.toString() );
            publisher.addColumn("DelegationDetails", delegations.toString(),  delegations.toString());
            publisher.addRowtoEvent();
            JSONObject event = publisher.getEventToPublish();
            DBSyncLogHandler.addEvent(event);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while publishing technician. user ID- {0}; Exception - {1}", new Object[]{userID, e});
        }
    }
    /**
     * Each stored value is used as a resource-bundle key and its localized text is kept. This is
     * why the tenant "all" check in publishTechnician compares against bundle text.
     */
    private static JSONArray getDelegationArray(DataObject dataObject, String tableName, String columnName) {
        JSONArray delegationArray = new JSONArray();
        try {
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row tempRow = (Row) iterator.next();
                String value = (String) tempRow.get(columnName);
                value = ResourceBundleMgr.getInstance().getBundle().getString(value);
                delegationArray.put(value);
            }
        } catch (Exception e) {
            // An exception on any row ends the loop, and the rows collected so far are still
            // returned.
            LOGGER.log(Level.INFO, "Exception while getting delegationJSONArray - {0}", e);
        }
        return delegationArray;
    }

    /**
     * Maps each delegated organization GUID to its ORG_NAME with one Organizations lookup per row;
     * "All Organizations" is kept as the literal text.
     */
    private static JSONArray getOrganizationArray(DataObject dataObject) {
        JSONArray delegationArray = new JSONArray();
        try {
            Iterator iterator = dataObject.getRows("ERPDelegatedVsOrganizations");
            while (iterator.hasNext()) {
                Row tempRow = (Row) iterator.next();
                String guid = (String) tempRow.get("DELEGATED_ORGANIZATION");
                String organizationName = guid;
                if(!"All Organizations".equalsIgnoreCase(guid)){
                    Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_GUID"), guid, QueryConstants.EQUAL, false);
                    DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("Organizations", criteria);
                    organizationName = (String) dataObj.getFirstRow("Organizations").get("ORG_NAME");
                }
                delegationArray.put(organizationName);
            }
        } catch (Exception e) {
            // As in getDelegationArray, a failed lookup stops the loop and returns the partial
            // list.
            LOGGER.log(Level.INFO, "Exception while getting delegationJSONArray - {0}", e);
        }
        return delegationArray;
    }

    /**
     * Publishes technician role and delegation data once, when IS_TECH_SYNC_COMPLETE is absent or
     * "false"; the work runs on a new thread and this method returns at once.
     */
    public static void publishTechnicianSyncModules(){
        String isTechSyncComplete = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
        if(isTechSyncComplete == null  || isTechSyncComplete.equals("false")){
            try {
                new Thread(() -> {
                    LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : starts");
                    // The flag is set to "true" before publishing starts, so a later call does not
                    // start the work again even if this run fails.
                    com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId().toString(),"IS_TECH_SYNC_COMPLETE", "true");
                    // Roles are published first, then delegations: under a server-based license
                    // through ERPPublisherImpl.updateDelegationDetails(3), otherwise as
                    // HDTechnicianSync; syncWithSubscribers runs last.
                    DBSyncModulesContainer.publishExistingData(new String[]{"TechnicianRoleSync"});
                    if (LicenseUtil.isErpServerBasedLicense()) {
                        ERPPublisherImpl.updateDelegationDetails(3);
                    } else {
                        DBSyncModulesContainer.publishExistingData(new String[]{"HDTechnicianSync"});
                    }
                    DBSynchronizer.syncWithSubscribers();
                    LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : completed");
                }).start();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Publishing Technician Sync Modules after upgrade : fails" );
                e.printStackTrace();
            }
        }
    }

    public static void setDelegationCheckDetails() {
        try{
            // New maps are created before loading, so a reload never mixes old and new entries.
            orgDelegatedMap = new HashMap<>();
            forestDelegatedMap = new HashMap<>();
            orgObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("Organizations", (Criteria) null);
            // Organizations are read through the framework CommonUtil, Domains and SkypeForest
            // through this package's CommonUtil.
            domainOrgObject = CommonUtil.getPersistence().get("Domains", (Criteria) null);
            forestObject = CommonUtil.getPersistence().get("SkypeForest", (Criteria) null);
            HDTTechnicianHandler.getAssociatedOrganizations(orgDelegatedMap);
            HDTTechnicianHandler.getAssociatedForests(forestDelegatedMap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A password needs at least 8 characters, including a lowercase letter, an uppercase letter, a
     * digit and a non-alphanumeric character, and must not equal the user name ignoring case;
     * "Abcdef1!" passes, while "abcdef1!" fails for lack of an uppercase letter.
     */
    public static boolean isValidPassword(String userName, String password){
        Pattern passwordPattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^a-zA-Z0-9]).+$");
        return !userName.equalsIgnoreCase(password) && (password.length() >= 8 && passwordPattern.matcher(password).matches());
    }

    /**
     * Returns the ORG_ID of each organization delegated to the login; an "All Organizations" row
     * selects every organization. On an exception, whatever ids were already collected are
     * returned.
     */
    public static ArrayList<Long> getDelegatedOrgIds(Long loginId){
        ArrayList<Long> delgatedOrganizations = new ArrayList<>();
        try{
            boolean allOrganizationsSelected = false;
            ArrayList delegaredGuid = new ArrayList<>();
            DataObject dataObject = CommonUtil.getPersistence().get("ERPDelegatedVsOrganizations", new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            Iterator iterator = dataObject.getRows("ERPDelegatedVsOrganizations");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String guid = row.get("DELEGATED_ORGANIZATION").toString();
                // Stops scanning, since "all" makes the other GUIDs irrelevant.
                if (guid.equalsIgnoreCase("All Organizations")) {
                    allOrganizationsSelected = true;
                    break;
                }
                delegaredGuid.add(guid);
            }
            Criteria criteria = null;
            // With "all" the criteria stay null, so the lookup below reads every Organizations
            // row; otherwise it matches the collected GUIDs with IN.
            if(!allOrganizationsSelected) {
                criteria = new Criteria(Column.getColumn("Organizations", "ORG_GUID"), delegaredGuid.toArray(), QueryConstants.IN);
            }
            DataObject orgDob = CommonUtil.getPersistence().get("Organizations",criteria);
            if(orgDob != null){
                Iterator<Row> orgIterator = orgDob.getRows("Organizations");
                while(orgIterator.hasNext()){
                    Row row = orgIterator.next();
                    delgatedOrganizations.add((Long)row.get("ORG_ID"));
                }
            }
            return delgatedOrganizations;
        } catch(Exception e){
            EmpUtil.emplog(2, "Exception while  getting delegated organizations details for loginId : "+loginId);
        }
        return delgatedOrganizations;
    }
}
