/*
 * Serves the audit action-configuration screens. Each public method parses the JSON text in the
 * "queryParams" request parameter, calls AuditCategoryHandler or AuditActionHandler, and writes a
 * JSON reply through JsonResponse. The read methods return category trees, action tables, and
 * per-category variable and operator metadata for the editor. saveActionConfig, modifyActionConfig
 * and copyAction build an HDT audit object while they work, and pass it to HDTAuditHandler after
 * the try block whether it succeeded or not. When these methods catch an exception, they reply
 * with a one-key "Error" object built from the exception's toString.
 */
package com.calvodex.erp.client.ember.api.audit.advconfig;

import com.calvodex.erp.client.audit.advconfig.util.AuditActionClientUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.schema.SchemaAPI;
import com.calvodex.erp.server.audit.schema.SchemaClass;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state: every value lives in method locals, so the single shared instance
 * can serve concurrent requests.
 */
public class ActionConfiguration {

    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * volatile is needed for the double-checked locking below, so a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    private static volatile ActionConfiguration instance = null;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ActionConfiguration getInstance(){
        if(instance == null){
            synchronized (ActionConfiguration.class){
                if(instance == null){
                    instance = new ActionConfiguration();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ActionConfiguration() {
    }

    /**
     * Replies with the category dropdown for a tab. Categories come from getReportsHierarchy,
     * filtered by the delegated categories of the logged-in user, and are grouped by localized
     * subcategory name. The reply carries TreeId, selectedTab, categoryType, colList,
     * reportCategories and selectedCategory.
     */
    public void getActionCategoryList(HttpServletRequest request, HttpServletResponse response) {

        try{
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            HttpSession session = request.getSession();
            // The session must hold ERP_AUTH_OBJ. Without it, authObject is null, the next line
            // throws, and the catch block sends the Error reply.
            ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
            ArrayList delegatedCategories = authObject.getDelgatedCategories();

            HashMap<String,Object> actionConfig = new HashMap<>();

            // queryParams must be a JSON object with a string selectedTab. A missing key makes get
            // throw a JSONException, which ends in the Error reply.
            JSONObject requestParam = new JSONObject(request.getParameter("queryParams"));
            final String selectedTab = (String)requestParam.get("selectedTab");
            actionConfig.put("TreeId", 5L);
            actionConfig.put("selectedTab", selectedTab);
            int categoryType = 0;
            // A tab of "audit", in any letter case, gives categoryType 1. Any other tab gives 3.
            if(selectedTab.equalsIgnoreCase("audit")){
               categoryType = 1;
            }else
                categoryType = 3;

            actionConfig.put("categoryType",categoryType);
            AuditCategoryHandler handler = AuditCategoryHandler.getInstance();
            HashMap catMap = new HashMap<>();
            // -1 means the client asked for no particular category, which triggers the default
            // choice in the inner loop.
            Long selectedCategory_id = -1L;
            if(requestParam.has("selectedCategory")){
                selectedCategory_id = requestParam.getLong("selectedCategory");
            }
            JSONObject selectedCategory = null;
            // Each value of the returned map holds a SUBCATEGORIES map. Each subcategory holds a
            // SUB_CATEGORY_NAME resource key and an AUD_CAT_LIST of maps with AUD_CAT_NAME (a
            // resource key) and AUD_CAT_ID (a Long).
            Map<Long,Map<String,Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy(selectedTab,null,delegatedCategories);
            JSONArray categoryJsonList = new JSONArray();
            JSONObject categoryJsonObj = new JSONObject();
            // i counts categories across all groups, not within one group, so only the first
            // category of the whole tree can be the default.
            int i = 0;
            for(Map<String,Object> categoryDetails : reportsHierarchy.values()){
                Map<Long,Map<String, Object>> subCategoryMap = (Map)categoryDetails.get("SUBCATEGORIES");
                for(Map<String, Object> subcategoryDetail : subCategoryMap.values()){
                    ArrayList audList = (ArrayList) subcategoryDetail.get("AUD_CAT_LIST");
                    String subCategorName = (String)subcategoryDetail.get("SUB_CATEGORY_NAME");
                    JSONObject categorygroup = new JSONObject();
                    // Names are resource keys. A key missing from the bundle throws
                    // MissingResourceException and turns the whole reply into an Error object.
                    categorygroup.put("group",resourceBundle.getString(subCategorName));
                    JSONArray categoryList = new JSONArray();
                    for(Iterator catIterator = audList.iterator(); catIterator.hasNext();){
                        HashMap AUDCategoryDetails = (HashMap)catIterator.next();
                        String categoryName = (String)AUDCategoryDetails.get("AUD_CAT_NAME");
                        Long categoryId = (Long)AUDCategoryDetails.get("AUD_CAT_ID");
                        JSONObject categoryObjectNew = new JSONObject();
                        categoryObjectNew.put("name",resourceBundle.getString(categoryName));
                        categoryObjectNew.put("value",categoryId);
                        categoryJsonObj.put(categoryId.toString(),resourceBundle.getString(categoryName));
                        categoryList.put(categoryObjectNew);
                        // without an explicit selection the first category is selected
                        if(selectedCategory_id.equals(categoryId) || (i == 0 && selectedCategory_id == -1L)) {
                            // Example: with no selectedCategory and categories 7 then 9, i is 0
                            // only at 7, so 7 is chosen. With selectedCategory 9, Long.equals
                            // matches 9 by value. If the requested id appears nowhere,
                            // selectedCategory stays null.
                            selectedCategory = categoryObjectNew;
                        }
                        i++;
                    }
                    categorygroup.put("option",categoryList);
                    categoryJsonList.put(categorygroup);
                } // end of for loop - subCategoryMap.values()
            } // end of for loop - reportsHierarchy.values()
            // colList is the two-column header from getColumnsList, which getActionList also
            // sends.
            actionConfig.put("colList", getColumnsList());
            actionConfig.put("reportCategories",categoryJsonList);
            actionConfig.put("selectedCategory",selectedCategory);

            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(actionConfig)));

        }catch(Exception exp){
            exp.printStackTrace();
            // The Error reply uses the same shape in every handler: an object with the single key
            // "Error" and the exception's toString as its value.
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    }

    /**
     * Replies with the actions of one category as JSON rows, along with the column header.
     * categoryId is required, and selectedTab in the reply is always "audit".
     */
    public void getActionList(HttpServletRequest httpServletRequest, HttpServletResponse response) {

        try{
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));
            JSONObject jsonObject = new JSONObject();

            /*----------------------------------------------------------------------------------------------*/
            /** Get Action list based on categoryId */
            /*----------------------------------------------------------------------------------------------*/
            Long categoryId = requestParam.getLong("categoryId");
            ArrayList actionList = AuditCategoryHandler.getInstance().getActionsForCategory(categoryId);
            int actionListLength = actionList.size();
            JSONArray jsonArray = new JSONArray();

            for(int j = 0; j < actionListLength; j++) {
                // Each element of the handler's list must be a Hashtable, or the cast throws. Each
                // one is copied into a new Hashtable before conversion, so the converter works on
                // a copy rather than the list element itself.
                jsonArray.put(APIUtil.getInstance().hashtableToJsonObj(new Hashtable((Hashtable) actionList.get(j))));
            }

            jsonObject.put("colList", getColumnsList());
            jsonObject.put("actionTable", jsonArray);
            jsonObject.put("categoryId",categoryId);
            jsonObject.put("selectedTab", "audit");

            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonObject.toString());

        }catch(Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    }

    /**
     * Checks whether an action name is free. The reply is Status "Success" when
     * AuditActionHandler.isNameAvailable approves it and an Error entry otherwise, echoing
     * selectedTab when the request sent one.
     */
    public void getActionNameMatch(HttpServletRequest httpServletRequest, HttpServletResponse response) {

        try{
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));
            JSONObject jsonObject = new JSONObject();

            if(requestParam.has("selectedTab")){
                jsonObject.put("selectedTab",requestParam.get("selectedTab"));
            }

            // get throws when ACTION_NAME is absent, so a request without the key ends in the
            // catch block rather than the null branch below.
            String actionName = (String)requestParam.get("ACTION_NAME");

            if(actionName != null) {
                if (AuditActionHandler.isNameAvailable(actionName)) {
                    jsonObject.put("Status", "Success");
                } else {
                    jsonObject.put("Error", "Name unavailable Available");
                }
            } else {
                jsonObject.put("Error", "Name NULL");
            }

            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonObject.toString());

        }catch(Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    }

    /**
     * Replies with everything the rule editor needs for one category: the localized category name,
     * its variables, the relational and logical operators, the data types, and the
     * advanced-correlation display flag.
     */
    public void getCategoryDetails(HttpServletRequest httpServletRequest, HttpServletResponse response) {

        try{
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));
            JSONObject jsonObject = new JSONObject();

            if(requestParam.has("selectedTab")){
                jsonObject.put("selectedTab",requestParam.get("selectedTab"));
            }

            Long categoryId = requestParam.getLong("categoryId");
            // The stored category name is a resource key, which is localized two lines below.
            String categorName = AuditCategoryHandler.getAUDCategoryName(categoryId);
            jsonObject.put("categoryId",categoryId);
            jsonObject.put("categoryName",resourceBundle.getString(categorName));
            APIUtil apiUtil = APIUtil.getInstance();
            // getVariableList returns null when it fails. In org.json, putting a null value
            // removes the key, so the reply then has no variableList entry.
            jsonObject.put("variableList", getVariableList(categoryId));

            HashMap relationalOperations = ActionConstants.getRelationalOperaions();
            ArrayList logicalOperations = ActionConstants.getLogicalOperaions();

            int listLength = logicalOperations.size();

            // Renames OPERATION_ID and OPERATION_NAME to value and name in each Hashtable, in
            // place, so logical operators reach the client in the same {name, value} shape as the
            // category options.
            for (int i = 0; i < listLength; i++) {
                Hashtable logicalOp = (Hashtable) logicalOperations.get(i);
                Object id = logicalOp.get("OPERATION_ID");
                Object name = logicalOp.get("OPERATION_NAME");
                // Both values are read before the old keys are removed, and the other keys in each
                // entry are left untouched.
                logicalOp.remove("OPERATION_NAME");
                logicalOp.remove("OPERATION_ID");
                logicalOp.put("name", name);
                logicalOp.put("value", id);
            }

            // parseBoolean gives false for a null parameter and for any text other than "true" in
            // any letter case.
            boolean showAdvanvedCorelation = Boolean.parseBoolean(CommonUtil.getSymParameter("ACT_CONF_SHOW_ADV_CORRELATION"));
            jsonObject.put("showAdvancedCorelation", showAdvanvedCorelation);
            jsonObject.put("relationalOperators", apiUtil.mapToJSONObject(relationalOperations));
            jsonObject.put("logicalOperators", apiUtil.listToJSONArray(logicalOperations));
            jsonObject.put("dataTypesList", apiUtil.mapToJSONObject(ActionConstants.getDataTypes()));

            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonObject.toString());

        }catch (Exception exp) {
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    }

    /**
     * Loads one saved action for editing. The reply holds the action row, its category name and
     * variables, the correlation variables, and the same operator, data type and flag metadata as
     * getCategoryDetails.
     */
    public void getActionConfig(HttpServletRequest httpServletRequest, HttpServletResponse response) {

        try{
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));
            String selectedTab = (String)requestParam.get("selectedTab");
            // actionId must arrive as a JSON string, because it is cast to String before parsing.
            // A numeric JSON value throws ClassCastException.
            Long actionID = Long.parseLong((String) requestParam.get("actionId"));
            JSONObject jsonObject = new JSONObject();

            APIUtil apiUtil = APIUtil.getInstance();
            Hashtable actionTable = AuditActionHandler.getActionDetails(actionID);

            jsonObject.put("actionTable", APIUtil.getInstance().hashtableToJsonObj(new Hashtable<>(actionTable)));

            // The action details must hold CATEGORY_ID as a Long for this cast. The value drives
            // both the name lookup and the variable list.
            Long categoryId = (Long)actionTable.get("CATEGORY_ID");
            String categorName = AuditCategoryHandler.getAUDCategoryName(categoryId);
            jsonObject.put("categoryId",categoryId);
            jsonObject.put("categoryName",resourceBundle.getString(categorName));
            jsonObject.put("variableList", getVariableList(categoryId));

            // Starts from an empty list so the reply carries correlationVariables as an array even
            // when the action has none.
            ArrayList correlationVariables = new ArrayList();
            if(actionTable.get("correlationVariables") != null) {
                correlationVariables = (ArrayList)actionTable.get("correlationVariables");
            }

            jsonObject.put("correlationVariables", APIUtil.getInstance().listToJSONArray(correlationVariables));

            HashMap relationalOperators = ActionConstants.getRelationalOperaions();
            jsonObject.put("relationalOperators", apiUtil.mapToJSONObject(relationalOperators));
            ArrayList logicalOperations = ActionConstants.getLogicalOperaions();

            int listLength = logicalOperations.size();

            // Same in-place renaming to name and value as in getCategoryDetails.
            for(int i=0; i < listLength; i++) {
                Hashtable logicalOp = (Hashtable)logicalOperations.get(i);
                Object id = logicalOp.get("OPERATION_ID");
                Object name = logicalOp.get("OPERATION_NAME");
                logicalOp.remove("OPERATION_NAME");
                logicalOp.remove("OPERATION_ID");
                logicalOp.put("name",name);
                logicalOp.put("value",id);
            }

            jsonObject.put("logicalOperators", apiUtil.listToJSONArray(logicalOperations));
            jsonObject.put("dataTypesList", apiUtil.mapToJSONObject(ActionConstants.getDataTypes()));

            boolean showAdvanvedCorelation = Boolean.parseBoolean(CommonUtil.getSymParameter("ACT_CONF_SHOW_ADV_CORRELATION"));
            jsonObject.put("showAdvancedCorelation", showAdvanvedCorelation);
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonObject.toString());

        }catch(Exception exp) {
            exp.printStackTrace();
        }
    }
    
    /**
     * Creates a new action from the request. It reads ACTION_NAME, ACTION_DESCRIPTION, categoryId,
     * ACTION_GROUPS (a JSON array turned into a map by AuditActionClientUtil) and
     * USE_ADV_CORRELATIONS. It records the creation as an ADDED HDT audit entry, with STATUS set
     * only after saveAction returns.
     */
    public void saveActionConfig(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        // Declared outside the try so the audit call at the end can still use it. After a failure,
        // it holds only the keys set before the exception and has no STATUS.
        JSONObject hddAudit = new JSONObject();
    	try{
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            JSONObject jsonresponse = new JSONObject();
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));

            String actionName = (String)requestParam.get("ACTION_NAME");
            String actionDescription = (String)requestParam.get("ACTION_DESCRIPTION");
            String selectedTab = (String) requestParam.get("selectedTab");
            hddAudit.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            hddAudit.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            hddAudit.put("MESSAGE",actionName);

            Long categoryId = requestParam.getLong("categoryId");
            // The int form is used only to compare against the small category ids in the parser
            // choice below.
            int catId = categoryId.intValue();
            HashMap groupsMap = AuditActionClientUtil.getPropertiesJson((JSONArray) requestParam.get("ACTION_GROUPS"));
            HashMap actionMap = new HashMap();
            actionMap.put("CATEGORY_ID",categoryId);
            actionMap.put("ACTION_NAME",actionName);
            actionMap.put("ACTION_DESCRIPTION", actionDescription);
            actionMap.put("ACTION_GROUPS",groupsMap);
            // USE_ADV_CORRELATIONS must be a JSON boolean. A string such as "true" fails this
            // cast, and a missing key makes get throw.
            Boolean useAdvCorrelations = (Boolean)requestParam.get("USE_ADV_CORRELATIONS");

            // categories 2 and 3 always use advanced correlations, with the default rules if none are given
            if(((categoryId.longValue() == 2) || (categoryId.longValue() == 3) ) && (!useAdvCorrelations))
            {
                // Example: categoryId 2 with USE_ADV_CORRELATIONS false and no correlations makes
                // the flag true and fills correlations from getCorrelationRules(2). Correlations
                // the client did send are kept as given.
                useAdvCorrelations = true;
                if (!requestParam.has("correlations"))
                	requestParam.put("correlations", APIUtil.getInstance().listToJSONArray(AuditActionHandler.getCorrelationRules(categoryId)));
            }
            
            actionMap.put("USE_ADV_CORRELATIONS", useAdvCorrelations);
            // These reply keys are spelled exactly as written, including the trailing spaces, so
            // the client must read them that way.
            jsonresponse.put("Is Use Advance Correlation",useAdvCorrelations);
            jsonresponse.put("categoryId ",categoryId);
            if(useAdvCorrelations) {
                // This default of 1000 applies only when the request omits TIME_INTERVAL.
                Long timeInterval = 1000L; // default time interval
                if (requestParam.has("TIME_INTERVAL"))
                    timeInterval = requestParam.getLong("TIME_INTERVAL");

                ArrayList correlationVariables = new ArrayList();
                // correlations is required whenever the flag is true. Its elements are copied
                // unchanged into a plain ArrayList for the handler.
                JSONArray correlationArray = (JSONArray) requestParam.get("correlations");

                for (int i = 0; i < correlationArray.length(); i++) {
                    correlationVariables.add(correlationArray.get(i));
                }

                // Category ids 2, 3, 4, 7 and 8 get the permissions parser, and id 1 gets the
                // non-owner parser, each with REMARK_TYPE "*". Any other id, such as 5, is saved
                // with no parserClass or REMARK_TYPE.
                if (catId == 2 || catId == 3 || catId == 4 || catId == 7 || catId == 8) {
                    actionMap.put("parserClass", "com.calvodex.erp.server.monitor.eventlog.configuration.PermissionsActionEventTable");
                    actionMap.put("REMARK_TYPE", "*");
                    jsonresponse.put("parserClass","PermissionActionEventTable");
                }
                if (catId == 1){
                    actionMap.put("parserClass", "com.calvodex.erp.server.monitor.eventlog.configuration.NonOwnerActionEventTable");
                    actionMap.put("REMARK_TYPE", "*");
                    jsonresponse.put("parserClass","NonOwnwerActionEventTable");
                }
                jsonresponse.put("categoryId catId ",catId);
                // TIME_INTERVAL and correlationVariables are stored only for actions that use
                // advanced correlations.
                actionMap.put("TIME_INTERVAL", timeInterval);
                actionMap.put("correlationVariables", correlationVariables);
            }
            // If saveAction throws, neither Status nor the audit STATUS is set, and the client
            // receives the Error reply instead.
            AuditActionHandler.saveAction(actionMap);
            jsonresponse.put("Status","Success");
            hddAudit.put("STATUS",resourceBundle.getString("erp.hdt.audit.advconfig.action.create.successfull"));
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonresponse.toString());

        }catch(Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    	// Runs on every path, after the reply has been sent, including when the try block failed.
    	HDTAuditHandler.updateHDDAudit(hddAudit,false);
    }

    /**
     * Updates the action ACTION_ID. Unlike saveActionConfig, it honours IS_DEFAULT, never forces
     * advanced correlations, requires TIME_INTERVAL, and sets no REMARK_TYPE. The change is logged
     * as an EDITED HDT audit entry.
     */
    public void modifyActionConfig(HttpServletRequest httpServletRequest, HttpServletResponse response) {
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonresponse = new JSONObject();
        JSONObject hddAudit = new JSONObject();
        try{
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));

            Long actionId = requestParam.getLong("ACTION_ID");
            String actionName = (String)requestParam.get("ACTION_NAME");
            String actionDescription = (String)requestParam.get("ACTION_DESCRIPTION");
            String selectedTab = (String) requestParam.get("selectedTab");
            Long categoryId = requestParam.getLong("categoryId");
            int catId = categoryId.intValue();
            HashMap groupsMap = AuditActionClientUtil.getPropertiesJson((JSONArray) requestParam.get("ACTION_GROUPS"));
            HashMap actionMap = new HashMap();
            hddAudit.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            hddAudit.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            hddAudit.put("MESSAGE",actionName);
            actionMap.put("CATEGORY_ID",categoryId);
            actionMap.put("ACTION_NAME",actionName);
            actionMap.put("ACTION_DESCRIPTION",actionDescription);
            actionMap.put("ACTION_GROUPS",groupsMap);

            // When IS_DEFAULT is true, the correlation fields of the request are ignored and not
            // passed to updateAction. For example, {"IS_DEFAULT": true, "USE_ADV_CORRELATIONS":
            // false} sends only the name, description, groups, category and IS_DEFAULT.
            if(requestParam.has("IS_DEFAULT") && requestParam.getBoolean("IS_DEFAULT") == true) {
                actionMap.put("IS_DEFAULT",true);
            }else{
                actionMap.put("IS_DEFAULT",false);
                Boolean useAdvCorrelations = (Boolean)requestParam.get("USE_ADV_CORRELATIONS");
                actionMap.put("USE_ADV_CORRELATIONS", useAdvCorrelations);
                if(useAdvCorrelations) {
                    // There is no default here: a missing TIME_INTERVAL throws and the client
                    // receives the Error reply.
                    Long timeInterval = requestParam.getLong("TIME_INTERVAL");
                    ArrayList correlationVariables = new ArrayList();
                    JSONArray correlationArray = (JSONArray) requestParam.get("correlations");

                    for(int i=0; i < correlationArray.length(); i++){
                        correlationVariables.add(correlationArray.get(i));
                    }

                    // Same category-to-parser mapping as in saveActionConfig. A category outside
                    // 1, 2, 3, 4, 7 and 8 gets no parserClass.
                    if (catId == 2 || catId == 3 || catId == 4 || catId == 7 || catId == 8) {
                        actionMap.put("parserClass", "com.calvodex.erp.server.monitor.eventlog.configuration.PermissionsActionEventTable");
                        jsonresponse.put("parserClass","PermissionActionEventTable");
                    }
                    if (catId == 1){
                        actionMap.put("parserClass", "com.calvodex.erp.server.monitor.eventlog.configuration.NonOwnerActionEventTable");
                        jsonresponse.put("parserClass","NonOwnwerActionEventTable");
                    }
                    jsonresponse.put("categoryId catId ",catId);
                    actionMap.put("TIME_INTERVAL",timeInterval);
                    actionMap.put("correlationVariables",correlationVariables);
                }
            }

            // actionId is passed separately from the map to identify the stored action to update.
            AuditActionHandler.updateAction(actionMap,actionId);
            jsonresponse.put("Status","Success");
            hddAudit.put("STATUS",resourceBundle.getString("erp.hdt.audit.advconfig.action.modify.successfull"));

            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonresponse.toString());

        }catch(Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
        // Audited on every path, as in saveActionConfig.
        HDTAuditHandler.updateHDDAudit(hddAudit,false);
    }

    /**
     * Asks AuditActionHandler to copy actionId under the new actionName. The boolean result picks
     * a Success or "Unable to Copy" reply, and the copy is audited as ADDED.
     */
    public void copyAction(HttpServletRequest httpServletRequest, HttpServletResponse response) {
    	JSONObject hddAudit = new JSONObject();
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        try{
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));

            String selectedTab = (String) requestParam.get("selectedTab");
            Long actionId = requestParam.getLong("actionId");
            String actionName = (String)requestParam.get("actionName");
            hddAudit.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            hddAudit.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            hddAudit.put("MESSAGE",actionName);
            
            if(AuditActionHandler.copyAction(actionId, actionName)){
                String jsonString = "{\"Status\": \"Success\"}";
                final JsonResponse jsonResponseObject = JsonResponse.getInstance();
                jsonResponseObject.sendResponse(response, jsonString);
                hddAudit.put("STATUS",resourceBundle.getString("erp.hdt.audit.advconfig.action.create.successfull"));
            }else{
                String jsonString = "{\"Error\": \"Unable to Copy\"}";
                // On a refused copy, the audit STATUS holds the error JSON text itself rather than
                // a localized message.
                hddAudit.put("STATUS",jsonString);
                final JsonResponse jsonResponseObject = JsonResponse.getInstance();
                jsonResponseObject.sendResponse(response, jsonString);
            }
        }catch(Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
        HDTAuditHandler.updateHDDAudit(hddAudit,false);
    }

    /**
     * Maps the handler's status code to a reply: a negative code gives Error "Unable to Delete", 0
     * gives Status "Action Configured", and any positive code gives Success. No HDT audit entry is
     * written for deletes.
     */
    public void deleteAction(HttpServletRequest httpServletRequest, HttpServletResponse response) {

        try{
            JSONObject requestParam = new JSONObject(httpServletRequest.getParameter("queryParams"));
            String selectedTab = (String) requestParam.get("selectedTab");
            Long actionId = requestParam.getLong("actionId");
            int statusCode = AuditActionHandler.deleteAction(actionId);
            if(statusCode >= 0) {
                if(statusCode == 0){
                    String jsonString = "{\"Status\": \"Action Configured\"}";
                    final JsonResponse jsonResponseObject = JsonResponse.getInstance();
                    jsonResponseObject.sendResponse(response, jsonString);
                }else{
                    String jsonString = "{\"Status\": \"Success\"}";
                    final JsonResponse jsonResponseObject = JsonResponse.getInstance();
                    jsonResponseObject.sendResponse(response, jsonString);
                }
            }else{
                String jsonString = "{\"Error\": \"Unable to Delete\"}";
                final JsonResponse jsonResponseObject = JsonResponse.getInstance();
                jsonResponseObject.sendResponse(response, jsonString);
            }
        }catch (Exception exp){
            exp.printStackTrace();
            String jsonString = "{\"Error\": \"" + exp.toString() + "\"}";
            final JsonResponse jsonResponseObject = JsonResponse.getInstance();
            jsonResponseObject.sendResponse(response, jsonString);
        }
    }

    /**
     * Builds the table header as parallel lists matched by index. For example, index 0 becomes
     * {COLUMNNAME: "ActionName", DISPLAYNAME: localized action-name text}.
     */
    private JSONArray getColumnsList() {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        JSONArray retVal = new JSONArray();
        try {
            JSONObject colObj = new JSONObject();
            List<String> colDispyNames = Arrays.asList(
                                                        resourceBundle.getString("erp.audit.advconfig.action.action_name_text"),
                                                        resourceBundle.getString("erp.audit.common.text.description"));
            List<String> colNames = Arrays.asList("ActionName","Description");

            for(int i=0; i < colDispyNames.size(); i++)
            {
            	colObj.put("COLUMNNAME", colNames.get(i));
            	colObj.put("DISPLAYNAME", colDispyNames.get(i));
               	retVal.put(colObj);
                // A fresh object is needed on each pass because JSONArray.put stores the
                // reference. Reusing one object would make both entries show the last column.
                colObj = new JSONObject();
            }
        }
        catch(Exception ex)
        {
           // After a failure, the array holds only the columns added before it, which may be none.
           ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the category's variables as a JSON array, or null on any exception. Each
     * SINGLE_SELECT variable gets a SELECT_VALUE_MAP from one of three sources: the access masks,
     * the category's schema classes, or stored options for other names. A variable whose lookup
     * yields no options is switched to plain INPUT. The Hashtables returned by getVariablesList
     * are modified in place.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private JSONArray getVariableList(Long categoryId) {
      
        JSONArray returnValue =  null;
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        try{
            Collection variableList = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getVariablesList();

            for(Object object : variableList){
                Hashtable variableTable = (Hashtable)object;
                // INPUT_TYPE must be present. toString on a missing value throws, and then the
                // whole list comes back null.
                if(variableTable.get("INPUT_TYPE").toString().equalsIgnoreCase("SINGLE_SELECT")){
                    String variableName = (String)variableTable.get("VARIABLE_NAME");
                    HashMap selectValueMap = new HashMap();
                    ArrayList valueList = new ArrayList();
                    ArrayList textList = new ArrayList();

                    // Variable names are compared, ignoring case, with localized bundle text, so a
                    // match depends on the stored name equalling that text.
                    if(variableName.equalsIgnoreCase(resourceBundle.getString("erp.audit.AUDRuleVariables.variable_name.Access_Mask"))){
                        ArrayList accessMaskList = SchemaAPI.getInstance().getAccessMaskList(categoryId);
                        for(int i=0; i < accessMaskList.size(); i++) {
                            Properties properties = (Properties) accessMaskList.get(i);
                            // Only masks whose VISIBLE is "true", in any letter case, become
                            // options, with ACCESS_MASK as the value and DISPLAY_NAME as the text
                            // at the same index.
                            if (properties.getProperty("VISIBLE").equalsIgnoreCase("true")) {
                                valueList.add(properties.getProperty("ACCESS_MASK"));
                                textList.add(properties.getProperty("DISPLAY_NAME"));
                            }
                        }
                    }else if(variableName.equalsIgnoreCase(resourceBundle.getString("erp.audit.AUDRuleVariables.variable_name.ObjectClass"))){
                        // Each schema class GUID becomes an option value, with the class's common
                        // display name as its text.
                        String[] schemaClasses = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getCategorySchemaClasses();
                        for(String schemaIdGuid : schemaClasses){
                            SchemaClass schemaClass = SchemaAPI.getInstance().getSchemaClass(schemaIdGuid);
                            valueList.add(schemaIdGuid);
                            textList.add(schemaClass.getCommonDisplayName());
                        }
                    }else {
                        // VARIABLE_ID goes through toString before parsing, so any numeric type
                        // stored in the table works. The options map supplies textList and
                        // valueList.
                        HashMap optionsObj = AuditActionHandler.getVariableOptions(Long.parseLong(variableTable.get("VARIABLE_ID").toString()));
                        if (optionsObj != null) {
                            textList = (ArrayList)optionsObj.get("textList");
                            valueList = (ArrayList)optionsObj.get("valueList");
                        }
                    }

                    // a select without options falls back to a plain input
                    if(valueList.size() == 0 && textList.size() == 0){
                        // Example: an options lookup that returns null leaves both lists empty, so
                        // the variable is sent as INPUT with no SELECT_VALUE_MAP.
                        variableTable.put("INPUT_TYPE", "INPUT");
                    }else{
                        // VALUE and TEXT are parallel lists: index k of each describes the same
                        // option.
                        selectValueMap.put("VALUE", valueList);
                        selectValueMap.put("TEXT", textList);
                        variableTable.put("SELECT_VALUE_MAP", selectValueMap);
                    }
                }
            }
            // The copy is a new ArrayList over the same Hashtables, so the JSON includes the
            // INPUT_TYPE and SELECT_VALUE_MAP changes made above.
            returnValue = APIUtil.getInstance().listToJSONArray(new ArrayList(variableList));

        }catch(Exception exp){
            exp.printStackTrace();
        }

        // Null here means an exception was caught above. Callers put this value into their reply
        // as it is.
        return returnValue;
    }
}
