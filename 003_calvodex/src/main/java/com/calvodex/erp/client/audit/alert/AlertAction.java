/*
 * Serves the alert pages and AJAX calls for both the audit and the monitor tab, as Struts dispatch
 * methods that share no instance state. Page methods put data into request attributes and forward
 * to a named view, mostly choosing between an audit and a monitor view by the selectedTab
 * parameter. Data methods write JSON, XML or plain text straight to the response and return null,
 * so Struts forwards nowhere. Saving a profile runs in two steps: the profile itself goes through
 * AlertProfileManager, then the filter rules become one audit action that AuditActionHandler saves
 * and an AUDAlertActionsMap row links to the profile.
 */
package com.calvodex.erp.client.audit.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;
import com.calvodex.erp.server.monitor.monitoring.ReportMonitorDashboard;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a DispatchAction, each public method with this signature can be called by naming it in the
 * request parameter that the Struts mapping configures.
 */
public class AlertAction extends DispatchAction {
    
    /**
     * selectedTab is required, because a missing value throws at equals. "audit" picks the audit
     * header and any other value picks the monitor header.
     */
    public ActionForward getAlertHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String selectedTab = request.getParameter("selectedTab");
        request.setAttribute("TreeId",1L);
        request.setAttribute("selectedTab", selectedTab);
        if(selectedTab.equals("audit"))
        return mapping.findForward("auditHeader");
        else
        return mapping.findForward("monitorHeader");
    }
    
    /**
     * Loads the report's name, the favourite categories and the bookmark flag for the alerts view.
     * When a Severity filter is sent, it also resets the alerts of that severity for the session's
     * organisation before forwarding.
     */
    public ActionForward getAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    		String selectedTab = request.getParameter("selectedTab");
    		request.setAttribute("TreeId",1L);
			request.setAttribute("reportType", "alerts");
			request.setAttribute("reportId",request.getParameter("reportId"));
			// reportId must be numeric, or parsing throws NumberFormatException before any view is
			// chosen.
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(Long.parseLong(request.getParameter("reportId"))));
			Row reportRow = dataObject.getFirstRow("Reports");
			request.setAttribute("reportName", (String)reportRow.get("REPORT_NAME"));
			request.setAttribute("Categories",MyFavRepHandler.getCategoryList());
			request.setAttribute("isBookmarked", MyFavRepHandler.isBookmarked(request.getParameter("reportId")));
			// Only filter slot 0 is read. Any further filterValue_N parameters are ignored here.
			String filter=request.getParameter("filterValue_"+0);
			if(filter!=null){
				AlertProfileManager alm = AlertProfileManager.getInstance();
				HttpSession session=request.getSession();        
				// orgId is kept in the session as a String and is parsed only if the reset below
				// runs, so it must then hold a number.
				String orgId=(String)session.getAttribute("orgId");
				JSONObject json=new JSONObject(filter);
				// the filter value is taken from the last key of the filter JSON
				Iterator keyItr=json.keys();
				// Only the keys are read and every value is ignored. org.json does not fix key
				// order, so with several keys it is not fixed which one ends up in filter. For
				// example, {"2":true} gives filter "2".
				while(keyItr.hasNext()){
					filter = (String)keyItr.next();
				}
				String filterName=request.getParameter("filterName_"+0);
				// filterName_0 must be present whenever filterValue_0 is. Any name other than
				// Severity leaves alerts untouched, and the page still forwards.
				if(filterName.equals("Severity"))
				alm.resetAlert(Long.parseLong(orgId),Long.parseLong(filter));
			}
			request.setAttribute("selectedTab", selectedTab);
			if(selectedTab.equals("audit"))
        	return mapping.findForward("viewAuditAlerts");
			else
			return mapping.findForward("viewMonitorAlerts");
    }
    /**
     * The retention value is passed on as the raw parameter string. Returning null leaves the
     * response body empty.
     */
    public ActionForward updateRetention(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	AlertProfileProcessor.updateRetention(request.getParameter("retention"));
    return null;
    }
    /**
     * Answers with the JSON the rule editor needs for the report given in "param", which is
     * trimmed before parsing. The report's category comes from its first AUDReportConfig row.
     */
    public ActionForward getAlertAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	  JSONObject json = new JSONObject();
    	  String reportId = request.getParameter("param");
    	  Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),Long.parseLong(reportId.trim()), QueryConstants.EQUAL);
    	  DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",c);
    	  Row row = dobj.getFirstRow("AUDReportConfig");
    	  Long categoryId=(Long) row.get("CATEGORY_ID");
    	  Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
          String catType = catObj.getCategoryType();
    	  JSONArray macroList = new JSONArray();
    	  JSONObject variableValueMap = new JSONObject();
    	  JSONArray jsonarray = new JSONArray();
    	  // Only category type "3" fills variablesList, macroList and variableValueMap. Other
    	  // types send an empty array, array and object, while the operators, macroMap and
    	  // categoryId below are always sent.
    	  if ((catType != null) && (catType.equals("3"))){
    	  	// Each entry of the category's variable list is a Hashtable. It is turned into a
    	  	// JSONObject, so its keys become the JSON field names.
    	  	ArrayList variablesList = new ArrayList((AuditCategoryHandler.getInstance().getCategoryObject(categoryId)).getVariablesList());
			macroList = AuditCategoryHandler.getInstance().getMacrocsForCategory(categoryId);
            variableValueMap = AuditCategoryHandler.getInstance().getvariableValueMap(categoryId);
    	  	for (int i = 0; i < variablesList.size(); i++) {
                JSONObject variable = new JSONObject((Hashtable) variablesList.get(i));
                jsonarray.put(variable);
            }
          }
          // The operator map becomes a JSON object keyed as the map is, and the logical operations
          // become a JSON array in list order.
          HashMap relationalOperators = ActionConstants.getRelationalOperaions();
          ArrayList logicOperationsList = ActionConstants.getLogicalOperaions();
          json.put("variablesList", jsonarray);
          json.put("macroList", macroList);
          json.put("variableValueMap", variableValueMap);
          json.put("relationalOperators",new JSONObject(relationalOperators));
          json.put("logicOperationsList", new JSONArray(logicOperationsList));
          HashMap macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
          json.put("macroMap",new JSONObject(macroMap));
          json.put("categoryId",categoryId);
          // The content type is set before getWriter so the client parses the body as JSON.
          response.setContentType("application/json");
          PrintWriter writer = response.getWriter();
    	  writer.print(json.toString());
    	  return null;
    }
    
    /**
     * Lists the alert profiles for the given tab along with the retention period. A failure is
     * printed and then rethrown, so Struts' own error handling still applies.
     */
    public ActionForward getAlertProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try{
    		String selectedTab = request.getParameter("selectedTab");
	    	AlertProfileManager alm = AlertProfileManager.getInstance();
	    	HashMap profileMap = alm.getAlertProfiles(selectedTab);
	    	request.setAttribute("profileList",profileMap); 
	    	// The retention period is boxed into a Long so the view reads it as an object
	    	// attribute.
	    	request.setAttribute("retention", new Long(AlertProfileProcessor.getRetentionPeriod()));   	
	    	request.setAttribute("selectedTab", selectedTab);
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    	
    return mapping.findForward("alertProfiles");
    }
    /**
     * Without alertId the page opens in create mode with only selectedTab set. With alertId it is
     * filled for editing: profile details, selected inputs, macro map and category.
     */
    public ActionForward createModifyAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String alertIdStr = request.getParameter("alertId");
    	String selectedTab = request.getParameter("selectedTab");
    	if(alertIdStr!= null){
    		Long alertId = Long.parseLong(alertIdStr);
    		AlertProfileManager alm = AlertProfileManager.getInstance();
    	    request.setAttribute("profileDetails", alm.getAlertProfile(alertId));
    	    ArrayList repList=AlertProfileProcessor.getMonitorList(Long.parseLong(alertIdStr));
    	    // The category is taken from the first monitored report only. saveAlertProfile refuses
    	    // reports that span more than one category, which is what makes the first entry stand
    	    // for all of them. An empty list throws IndexOutOfBoundsException.
    	    Long categoryId = AuditCategoryHandler.getCategoryId((Long)repList.get(0));
    	    HashMap  macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
    	    request.setAttribute("inputJson",AlertProfileProcessor.getSelectedInputs(repList));
            request.setAttribute("macroMap",new JSONObject(macroMap));
            request.setAttribute("categoryId",categoryId);
    	}
    	request.setAttribute("selectedTab",selectedTab);
    return mapping.findForward("createModify");
    }
    /**
     * Expects params as JSON with ALERT_PROFILE_ID (a long) and VALUE (a boolean). A missing key
     * throws JSONException, which is printed and rethrown. A missing params parameter does
     * nothing.
     */
    public ActionForward enableDisableAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String jsonStr = request.getParameter("params");
        try{
        	if(jsonStr!= null){
        		JSONObject json = new JSONObject(jsonStr);
        		AlertProfileManager alm = AlertProfileManager.getInstance();
        		alm.enableDisableAlert(json.getLong("ALERT_PROFILE_ID"),json.getBoolean("VALUE"));
        	}
        }catch(JSONException e){
        	e.printStackTrace();
        	throw e;
        }
    	
    return null;
    }
    /**
     * Forwards to the notify view in every case. mailDetails is set only when alertId is given.
     */
    public ActionForward getMailDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String alertIdStr = request.getParameter("alertId");
    	if(alertIdStr!= null){
    		Long alertId = Long.parseLong(alertIdStr);
    		AlertProfileManager alm = AlertProfileManager.getInstance();
    	    request.setAttribute("mailDetails", alm.getMailDetails(alertId));
    	}
    return mapping.findForward("notify");
    }
    /**
     * Deletes only when alertId is present. The null return means the caller gets an empty body
     * either way.
     */
    public ActionForward deleteAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String alertIdStr = request.getParameter("alertId");
    	if(alertIdStr!= null){
    		Long alertId = Long.parseLong(alertIdStr);
    		AlertProfileManager alm = AlertProfileManager.getInstance();
    		alm.deleteAlert(alertId);
    	}
    return null;
    }
    /**
     * Rebuilds the profile's notification settings from params into the Hashtable shape that
     * updateNotification takes.
     */
    public ActionForward updateNotification(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String jsonStr = request.getParameter("params");
        try{
        	if(jsonStr!= null){
        		JSONObject json = new JSONObject(jsonStr);
        		Hashtable mailDetails = new Hashtable();
        		Long alertId = json.getLong("ALERT_PROFILE_ID");
        		// IS_MAIL_ENABLED is required here, because getBoolean throws when it is missing.
        		// Mail ids and subject are read only when it is true, and then both must be
        		// present.
        		mailDetails.put("IS_MAIL_ENABLED", json.getBoolean("IS_MAIL_ENABLED"));
        		if(json.getBoolean("IS_MAIL_ENABLED")){
	        			JSONArray jarr = json.getJSONArray("MAIL_IDS");
	        			// The JSON array is copied into a String[] of the same length. Every
	        			// element must be a string.
	        			String[] mails = new String[jarr.length()];
	        			for(int i=0;i<jarr.length();i++){
	        				mails[i] = jarr.getString(i);
	        			}
	        			mailDetails.put("MAIL_IDS", mails);
        				mailDetails.put("MAIL_SUBJECT", json.get("MAIL_SUBJECT"));
        		}
        		// optBoolean treats a missing IS_SMS_ENABLED as false, so SMS fields are optional,
        		// unlike the mail flag.
        		mailDetails.put("IS_SMS_ENABLED", json.optBoolean("IS_SMS_ENABLED"));
        		if(json.optBoolean("IS_SMS_ENABLED"))
        			mailDetails.put("PHONE_NUMBERS", json.getString("PHONE_NUMBERS").split(","));
        		AlertProfileManager alm = AlertProfileManager.getInstance();
        		alm.updateNotification(alertId,mailDetails);
        	}
        }catch(Exception e){
        	e.printStackTrace();
        	throw e;
        }
    	
    return null;
    }
    /**
     * alertId is required and numeric. The action details come back from AlertProfileProcessor as
     * a JSON object and are written as the response body.
     */
    public ActionForward getActionDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Long alertId = Long.parseLong(request.getParameter("alertId"));
    	JSONObject json = null;
    	try{
    		json = AlertProfileProcessor.getActionDetails(alertId);
    		response.setContentType("application/json");
		    PrintWriter writer = response.getWriter();
    		writer.print(json.toString());
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    	return null;
    }
    /**
     * Writes "failed" or "success" as plain text. params becomes the alert profile, and filter
     * supplies the category, profile name, operator and rules for its linked action.
     */
    public ActionForward saveAlertProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String jsonStr = request.getParameter("params");
    	AlertProfileManager alm = AlertProfileManager.getInstance();
    	Long profileId = null;
        try{
        	PrintWriter writer = response.getWriter();
        	// filter is required. Its categoryId must be a string, and an empty one leaves
        	// categoryId at 0L, which turns off the message override below.
        	JSONObject filterjson = new JSONObject(request.getParameter("filter"));
        	String catId=(String)filterjson.get("categoryId");
        	Long categoryId=0L;
        	if((catId != null) && (!catId.isEmpty()))
        	categoryId = Long.parseLong(catId);
        	if(jsonStr!= null){
        		JSONObject json = new JSONObject(jsonStr);
        		Hashtable alertDetails = new Hashtable();
        		// Copies each params key into alertDetails, converting by key. MAIL_IDS becomes a
        		// String[], the listed numeric keys become Long, REPORTS becomes REPORT_IDS, and
        		// all other values pass through unchanged.
        		Iterator details = json.keys();
        		while (details.hasNext()) {
            		String key = (String) details.next();
            		if (key.equals("MAIL_IDS")){
            			JSONArray jarr = json.getJSONArray(key);
            			String[] mails = new String[jarr.length()];
            			for(int i=0;i<jarr.length();i++){
            				mails[i] = jarr.getString(i);
            			}
            			alertDetails.put(key,mails);
            		}
            		else if (key.equals("ALERT_PROFILE_ID") || key.equals("THRESHOLD_VALUE") || key.equals("TIME_IN_MINUTES") || key.equals("ALERT_PROFILE_TYPE")){
            			if(json.get(key)!=null)
            			alertDetails.put(key,json.getLong(key));
            		}
            		else if (key.equals("REPORTS")) {
                		// Only the keys of REPORTS are used, each parsed as a report id. Their
                		// values are ignored.
                		JSONObject reports = json.getJSONObject(key);
                		ArrayList reportIds = new ArrayList();
                		Iterator repIterator = reports.keys();
    					while (repIterator.hasNext()) {
                			reportIds.add(Long.parseLong((String)repIterator.next()));
                		}
                		ArrayList catIds = AuditCategoryHandler.getCategoryIdListFromReportIds(reportIds);
    					// Reports from more than one category end the request with "failed".
    					// Because createModifyAlert runs only after the loop, nothing has been
    					// saved yet at that point.
    					if(catIds.size()>1){
    						writer.print("failed");
    						return null;
    					}
    					alertDetails.put("REPORT_IDS", reportIds);
                	}		
            		else if(key.equals("MSG_MACRO"))
            		{
            			// Storage-monitoring and invoke-command categories replace the sent
            			// message with a localized one picked by category. Any other category
            			// keeps the client's text.
            			String msg = (String)json.get(key);
                        	
                        if((categoryId != 0L) && AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId))
            			{
            				msg = getSizeAlertMsg(categoryId);
            			}
            			else if((categoryId != 0L) && AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId))
            			{
            				msg = getValueBasedAlertMsg(categoryId);
            			}
            			alertDetails.put(key, msg);
            		}
            		else{
                		if(json.get(key)!=null)
                		alertDetails.put(key, json.get(key));
                	}
                		
                }
            // createModifyAlert returns the profile id that the action mapping below is keyed on.
            profileId = alm.createModifyAlert(alertDetails);
        	}
	   	// Rules must be present. Its keys must run "0", "1", and so on with no gap, because the
	   	// loop reads String.valueOf(i) up to length(). For example, two rules need keys "0" and
	   	// "1".
	   	JSONObject rules = (JSONObject) filterjson.get("Rules");
         if (rules.length() > 0) {
             String profileName = (String) filterjson.get("profileName");
             HashMap actionMap = new HashMap();
             actionMap.put("CATEGORY_ID", categoryId);
             actionMap.put("ACTION_NAME", profileName);
             actionMap.put("ACTION_DESCRIPTION", profileName);
             actionMap.put("USE_ADV_CORRELATIONS", Boolean.valueOf(false));
             HashMap actionGroupsMap = new HashMap();
             HashMap ruleActionMap = new HashMap();
             HashMap groupRules = new HashMap();
             HashMap actionGroup = new HashMap();
             // For these category kinds the rules are replaced by getRuleVariable's result, which
             // keeps only rule "0" with its variable id looked up.
             if((AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId)) || (AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId))) {
                rules = getRuleVariable(rules);
             }
              for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = (JSONObject) rules.get(String.valueOf(i));
                String variable_id = (String) rule.get("VARIABLE_ID");
                String Rel_operator = (String) rule.get("REL_OPERATOR");
                String text = (String) rule.get("VALUE_TEXT");
                HashMap rulehashmap = new HashMap();
                rulehashmap.put("VALUE_TEXT", text);
                rulehashmap.put("REL_OPERATOR", Rel_operator);
                rulehashmap.put("VARIABLE_ID", variable_id);
                groupRules.put(String.valueOf(i), rulehashmap);
            }
    
            // All rules go into a single group "0", named after the profile and joined by the
            // filter's operator.
            actionGroup.put("GROUP_NAME",profileName);
            actionGroup.put("OPERATOR",(String) filterjson.get("operator"));
            actionGroup.put("GROUP_RULES",groupRules);
            actionGroupsMap.put("0",actionGroup);
            actionMap.put("ACTION_GROUPS", actionGroupsMap);
            // An existing AUDAlertActionsMap row for the profile decides between the two branches.
            // With none, a new action is saved and linked. Otherwise the linked action id is saved
            // over with the new map.
            DataObject dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap",new Criteria(Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"),profileId,QueryConstants.EQUAL));
            if(dobj.isEmpty()){
            Long actionId = AuditActionHandler.saveAction(actionMap);
               	Row action = new Row("AUDAlertActionsMap");
            	action.set("ALERT_PROFILE_ID",profileId);
            	action.set("ACTION_ID",actionId);
            	dobj.addRow(action);
            	CommonUtil.getPersistence().update(dobj);
         }
         else {
            Long actionId = (Long) dobj.getFirstRow("AUDAlertActionsMap").get("ACTION_ID");
            AuditActionHandler.saveAction(actionMap,actionId);
         }
    	 // Runs after the link row is saved, so the profile's action list can pick up a newly
    	 // created action.
    	 alm.updateProfileAlertActionList(profileId);
       }
       // "success" is also written when Rules is empty and no action is saved. Only JSONException
       // is caught and rethrown here, and other exceptions propagate as thrown.
       writer.print("success");
        }catch(JSONException e){
        	e.printStackTrace();
        	throw e;
        }
        
    return null;
    }
    /**
     * Looks up the alert profile id for a monitor dashboard name in the session's organisation.
     * The answer is sent as status XML under the key alertProfileId, and a lookup result of -1 is
     * sent as 0.
     */
    public ActionForward getAlertproifileId(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
    	String monitordashboardName=request.getParameter("monitordashboardName");
    	HttpSession session=request.getSession();        
		Long orgId=Long.parseLong((String)session.getAttribute("orgId"));
		Long alertprofileId=ReportMonitorDashboard.getalertprofileIdfrommonitorName(monitordashboardName,orgId);
		if(alertprofileId == -1){
			alertprofileId=0L;
		}
		String[] key = new String[1];
        key[0] = "alertProfileId"; 

        String[] value = new String[1];
        value[0] = alertprofileId.toString(); 
		ScheduleUtil.setStatusXMLElement(response, key, value);
    	return mapping.findForward("null");
    }
    /**
     * Picks the localized alert message by comparing catId with ids resolved from category-name
     * keys. saveAlertProfile calls it only for storage-monitoring categories. Any category not
     * matched, drive volume included, gets the drive volume message.
     */
    private String getSizeAlertMsg(Long catId){
    	    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String msg="";
    		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size"))){
    			msg=rb.getString("erp.monitor.alerts.message_mailbox_size_report");
    		}
    		
    		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"))){
    			msg=rb.getString("erp.monitor.alerts.message_mailbox_database_size_report");
    		}
    		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"))){
    			msg=rb.getString("erp.monitor.alerts.message_pf_database_size_report");
    		}
    		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume"))){
    			msg=rb.getString("erp.monitor.alerts.message_server_volume_report");
    		}
    		else{
    			msg=rb.getString("erp.monitor.alerts.message_drive_volume_report");
    		}
    		return msg;
    	}
    
    /**
     * Handles only the CPU and memory utilization categories. Any other category gets the initial
     * empty message back.
     */
    private String getValueBasedAlertMsg(Long catId){
    		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String msg="";
    		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization"))){
    			msg=rb.getString("erp.monitor.alerts.message_cpu_utilization_report");
    		}
    		
    		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization"))){
    			msg=rb.getString("erp.monitor.alerts.message_memory_utilization_report");
    		}
    		return msg;
    }
    	
    /**
     * Lists the size-based alert choices for a category in the sizeAlertsDiv view, with basedOn
     * set to "size". The labels here are fixed English strings, not resource-bundle lookups.
     */
    public ActionForward getSizeAlertOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
		String catIdStr = request.getParameter("catId");
        // catId must be numeric. A bad value throws, which is printed and rethrown.
        Long catId = new Long(catIdStr);
        ArrayList retVal = new ArrayList();
		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"))){
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Mailbox Database Size Exceeds");
			retVal.add(retVal1);
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"))){
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Public Folder Database Size Exceeds");
			retVal.add(retVal1);
		}else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume")) || catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume"))){
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Used Space greater than");
			retVal1.put("RULE_VARIABLE", "UsedSpace");
			retVal.add(retVal1);
			retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Free Space lesser than");
			retVal1.put("RULE_VARIABLE", "FreeSpace");
			retVal.add(retVal1);
		}
		else{
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Issue Warning Quota Exceeds");
			retVal.add(retVal1);
			retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Prohibit send Quota Exceeds");
			retVal.add(retVal1);
			retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Prohibit send and receive Quota Exceeds");
			retVal.add(retVal1);
			retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", "Size Exceeds");
			retVal.add(retVal1);
		}	
		request.setAttribute("availableOptions",retVal);
		request.setAttribute("basedOn","size");		
		request.setAttribute("categoryId",catId);
		}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
        return mapping.findForward("sizeAlertsDiv");
    }
    /**
     * Same view as the size options, but basedOn is "value" and labels come from the resource
     * bundle. Categories other than CPU and memory leave the list empty.
     */
    public ActionForward getValueBasedAlertOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
		String catIdStr = request.getParameter("catId");
        Long catId = new Long(catIdStr);
        ArrayList retVal = new ArrayList();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization"))){
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", rb.getString("erp.report.common.alert.actionname_cpu_utilization"));
			retVal.add(retVal1);
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization"))){
			Hashtable retVal1 = new Hashtable();
			retVal1.put("ACTION_NAME", rb.getString("erp.report.common.alert.actionname_memory_utilization"));
			retVal.add(retVal1);
		}
		request.setAttribute("availableOptions",retVal);
		request.setAttribute("basedOn","value");		
		request.setAttribute("categoryId",catId);
		}catch(Exception e){
    		e.printStackTrace();
    	}
        return mapping.findForward("sizeAlertsDiv");
    }
     // Rebuilds the first rule with the variable id looked up from its display name.
     private JSONObject getRuleVariable(JSONObject rules) {
     		JSONObject retVal = new JSONObject();
     		try
     		{
     			JSONObject ruleObject = new JSONObject();
                JSONObject rule = (JSONObject) rules.get(String.valueOf(0));
                String variable_id = (String) rule.get("VARIABLE_ID");
				// The rule's VARIABLE_ID holds a display name here and is matched with LIKE
				// against AUDRuleVariables.
				Criteria criteria = new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_DISPLAY_NAME"),variable_id,QueryConstants.LIKE);
				DataObject dataObject = CommonUtil.getPersistence().get("AUDRuleVariables",criteria);
				Iterator iterator = dataObject.getRows("AUDRuleVariables");
				// Each matching row overwrites VARIABLE_ID, so the last row read wins. With no
				// match, the rebuilt rule has no VARIABLE_ID at all.
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					Long variableId = (Long)row.get("VARIABLE_ID");
					ruleObject.put("VARIABLE_ID", variableId.toString());
				}
                ruleObject.put("REL_OPERATOR", (String) rule.get("REL_OPERATOR"));
                ruleObject.put("VALUE_TEXT", (String) rule.get("VALUE_TEXT"));
                // Only rule "0" is carried over, with its operator and value unchanged. Any error
                // is wrapped in a RuntimeException.
                retVal.put(String.valueOf(0),ruleObject);
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            		throw new RuntimeException(ex);
            	}
            	return retVal;
     }
    
}
