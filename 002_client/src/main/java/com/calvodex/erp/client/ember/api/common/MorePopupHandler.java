/*
 * Serves the data behind report popup dialogs as JSON. Each public method reads one JSON object
 * from the request parameter "JSONString" and pulls its inputs from it. It builds matching lists
 * of column keys, localized headings and width percentages, then gets row data either from a
 * server utility or by splitting delimited strings. The rows are wrapped in a tabList and written
 * through JsonResponse, except in getPermissionData, which returns a ready HTML table. The class
 * is a lazily created singleton with no per-request fields, so methods can run concurrently. Every
 * method catches all exceptions, but only getUserAttributes and getPermissionData set status 500.
 */
package com.calvodex.erp.client.ember.api.common;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.retentionpolicy.RetentionGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.PFPermissionTransformer;
import com.calvodex.erp.server.transformers.TransformerUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.ObjectUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MorePopupHandler {
	
	protected static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Marked volatile so that a thread reading a non-null reference in getInstance also sees the
	 * fully constructed object under double-checked locking.
	 */
	private static volatile MorePopupHandler instance = null;

	/**
	 * The first null check skips locking once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static MorePopupHandler getInstance(){
		if(instance == null) {
			synchronized (MorePopupHandler.class) {
				if(instance == null)
					instance = new MorePopupHandler(); 
			}
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private  MorePopupHandler() {
	}
	
	/**
	 * Parses a security descriptor string sent as "attrValues" and returns a two-tab popup, one
	 * tab for SACL entries and one for DACL entries. If domainId is missing or not numeric,
	 * Long.parseLong throws NumberFormatException; if attributeText is missing, equalsIgnoreCase
	 * throws NullPointerException. Either way the catch sets status 500 and nothing is sent.
	 */
	public void getUserAttributes(HttpServletRequest request, HttpServletResponse response) {
		try{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray saclList = new JSONArray();
			JSONArray daclList = new JSONArray();
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			// These three arrays are matched by index and the client reads them as one table
			// layout, so adding a column means adding an entry to each. The five widths total 88
			// percent.
			String[] columnNameArr = {"ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE"};
			String[] displayNameArr = {RB.getString("erp.report.common.column_heading_text_type"), RB.getString("erp.PermissionChanges.Security_Principal"), RB.getString("erp.PermissionChanges.Permission"), RB.getString("erp.PermissionChanges.Applies_to"), RB.getString("erp.PermissionChanges.Is_Inherited")};
			// These literal labels are also compared in the tab loop below to choose each tab's
			// list. Renaming "View SACL" here without changing that comparison would give both
			// tabs the DACL list.
			String[] tablistArr = {"View SACL", "View DACL"};
			int[] cellWidth = {10, 20, 25, 23, 10};
			String stringSD=json.optString("attrValues",null);
			Long domainId=Long.parseLong(json.optString("domainId", null));
			String attrText=json.optString("attributeText",null);
			// Selects "MB" only when the attribute name equals msExchMailboxSecurityDescriptor,
			// ignoring case, and "DS" for every other attribute. The value is passed on to
			// getACLList.
			String aceType=attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")?"MB":"DS";
			Hashtable aclTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId,stringSD);
			// The same parsed table is read twice, once with the "Sacl" key and once with "Dacl",
			// so the descriptor is parsed only once per request.
			saclList = UserAttributeUtil.getACLList(aclTable, aceType, "Sacl",false);
			daclList = UserAttributeUtil.getACLList(aclTable, aceType, "Dacl",false);
			JSONArray columnNameArray = new JSONArray();
	        JSONArray displayNameArray = new JSONArray();
	        JSONArray tabList = new JSONArray();
	        JSONArray colWidth = new JSONArray();
	        for (int i = 0; i < columnNameArr.length; i++)
	        {
	         JSONObject colName = new JSONObject();
	         colName.put("COLUMNNAME", columnNameArr[i]);
	         columnNameArray.put(colName);                    
	        }        
	        for (int i = 0; i < displayNameArr.length; i++)
	        {
	         JSONObject disName = new JSONObject();
	         disName.put("DISPLAYNAME", displayNameArr[i]);
	         displayNameArray.put(disName);                    
	        }  
	        for (int i = 0; i < tablistArr.length; i++)
	        {
	         JSONObject tabName = new JSONObject();
	         tabName.put("TABNAME", tablistArr[i]);
	         // TABID is the loop index, so "View SACL" gets 0 and "View DACL" gets 1.
	         tabName.put("TABID", i);
	         if(tablistArr[i].equalsIgnoreCase("View SACL")){					
	          tabName.put("LIST", saclList);		
					}else{
	          tabName.put("LIST", daclList);					
					}
	         tabList.put(tabName);                    
	        }   
	        for (int i = 0; i < cellWidth.length; i++)
	        {
	         JSONObject colWid = new JSONObject();
	         // Widths are sent as percent strings, for example 25 becomes "25%".
	         colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
	         colWidth.put(colWid);                    
	        }
	        JSONObject returnVal = new JSONObject();
	        returnVal.put("tabList", tabList);
	        returnVal.put("colWidth", colWidth);
	        // This is the only method that sets isMultipletabs to true; the others send false or
	        // omit the key.
	        returnVal.put("isMultipletabs", true);
	        returnVal.put("modalDisplayName", RB.getString("erp.audit.action_name.admin_audit_log.permission_changes"));
	        returnVal.put("columnNameArray", columnNameArray);
	        returnVal.put("displayNameArray", displayNameArray);
					JsonResponse.getInstance().sendResponse(response, returnVal.toString());
		}catch(Exception e){
			e.printStackTrace();
			// Reached only when no response has been written yet, because sendResponse is the last
			// step in the try block.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Compares the old and new descriptor values and returns one untabbed table of changed
	 * permissions. The catch here only prints the trace, so a failure leaves the status unchanged
	 * and the body empty.
	 */
	public void getPermissionChanges(HttpServletRequest request, HttpServletResponse response) {
		try{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray changedPerms = new JSONArray();
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String[] columnNameArr = {"MODIFICATION_TYPE", "ACE_TYPE","SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE"};
			String[] displayNameArr = {RB.getString("erp.audit.Change_Type"), RB.getString("erp.report.common.column_heading_text_type"), RB.getString("erp.PermissionChanges.Security_Principal"), RB.getString("erp.PermissionChanges.Permission"), RB.getString("erp.PermissionChanges.Applies_to"), RB.getString("erp.PermissionChanges.Is_Inherited")};
			// Six widths, matched by index with the six column keys and headings above; they total
			// 99 percent.
			int[] cellWidth = {13, 12, 18, 23, 23, 10};
			String oldVal=json.optString("oldVal",null);
			String newVal=json.optString("newVal",null);
			Long domainId=Long.parseLong(json.optString("domainId", null));
			String attrText=json.optString("attributeText",null);
			// java.util.Hashtable rejects null values. A missing oldVal or newVal therefore throws
			// NullPointerException on the put and ends in the catch before any response is sent.
			Hashtable hs=new Hashtable();
			hs.put("ATTRIBUTES_OLD_VALUE", oldVal);
			hs.put("ATTRIBUTES_NEW_VALUE", newVal);
			hs.put("DOMAIN_ID", domainId);
			String aceType=attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")?"MB":"DS";
			// The table carries both values and the domain id into compareACLsPopup, together with
			// the same MB or DS choice made in getUserAttributes.
			changedPerms = UserAttributeUtil.compareACLsPopup(hs,aceType);
				JSONArray columnNameArray = new JSONArray();
				JSONArray displayNameArray = new JSONArray();
				JSONArray colWidth = new JSONArray();
				for (int i = 0; i < columnNameArr.length; i++)
				{
					JSONObject colName = new JSONObject();
					colName.put("COLUMNNAME", columnNameArr[i]);
					columnNameArray.put(colName);                    
				}        
				for (int i = 0; i < displayNameArr.length; i++)
				{
					JSONObject disName = new JSONObject();
					disName.put("DISPLAYNAME", displayNameArr[i]);
					displayNameArray.put(disName);                    
				}   
				for (int i = 0; i < cellWidth.length; i++)
				{
					JSONObject colWid = new JSONObject();
					colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
					colWidth.put(colWid);                    
				}
				// A single tab with an empty name and TABID 0; with isMultipletabs set to false,
				// the client shows it as a plain table.
				JSONArray tabList = new JSONArray();
				JSONObject tabName = new JSONObject();
				tabName.put("TABNAME", "");
				tabName.put("TABID", 0);
				tabName.put("LIST", changedPerms);
				tabList.put(tabName);                    
				JSONObject returnVal = new JSONObject();
				returnVal.put("isMultipletabs", false);
				returnVal.put("tabList", tabList);
				returnVal.put("colWidth", colWidth);
				returnVal.put("modalDisplayName", RB.getString("erp.audit.action_name.admin_audit_log.permission_changes"));
				returnVal.put("columnNameArray", columnNameArray);
				returnVal.put("displayNameArray", displayNameArray);
				JsonResponse.getInstance().sendResponse(response, returnVal.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a rights table for one user on one public folder from three comma-delimited strings
	 * that are matched by position. One row is made per entry in rights, and the row's position
	 * selects the matching deny and inherited entries. The deny and isInherited lists must
	 * therefore have at least as many entries as rights; otherwise get throws
	 * IndexOutOfBoundsException and only the stack trace is printed.
	 */
	public void getPFPermissionDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject popUpData = new JSONObject();
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject json = new JSONObject(request.getParameter("JSONString"));
			
			String folderName = json.optString("folderName", null);
			String user = json.optString("user", null);
			String rights = json.optString("rights", null);
			String deny = json.optString("deny", null);
			String isInherited = json.optString("isInherited", null);
			
			JSONArray tabList = new JSONArray();
			JSONObject tab = new JSONObject();

			// These widths already carry the percent sign and total 100 percent, so they are added
			// as they are.
			String[] cellWidth = { "65%", "15%", "20%" };
			String[] columnNameArray = { "RIGHTS", "DENY", "IS_INHERITED" };
			String[] displayNameArray = { RB.getString("erp.report.common.column_heading_text_access_rights"), RB.getString("erp.report.common.column_heading_text_allow"), RB.getString("erp.report.common.column_heading_text_is_inherited") };
			
			JSONArray dNJSONArray = new JSONArray();
			JSONArray colWidthJSONArray = new JSONArray();
			for (String dN : displayNameArray) {
				JSONObject temp = new JSONObject();
				temp.put("DISPLAYNAME", dN);
				dNJSONArray.put(temp);					
			}
			popUpData.put("displayNameArray", dNJSONArray);

			for (String cW : cellWidth) {
				JSONObject temp = new JSONObject();
				temp.put("COLUMNWIDTH", cW);
				colWidthJSONArray.put(temp);					
			}
			popUpData.put("colWidth", colWidthJSONArray);

			ArrayList<String> rightsAL = PFPermissionTransformer.splitDelimitedString(rights, ",");
			ArrayList<String> denyAL = PFPermissionTransformer.splitDelimitedString(deny, ",");
			ArrayList<String> isInheritedAL = PFPermissionTransformer.splitDelimitedString(isInherited, ",");
			
			JSONArray rowValues = new JSONArray();  
			// The row counter shared by the three lists. For example, if the lists come back as
			// [Read, Write], [0, 1] and [1, 0], the rows are [Read, True, True] and [Write, False,
			// False].
			int line = 0;
			for(String eachRight : rightsAL) {
				JSONArray tempJSONArray = new JSONArray();
				// Cells follow the order of columnNameArray, so each row lines up with the
				// headings and widths built above.
				for (int j = 0; j < columnNameArray.length; j++) {
					String rowValue = null;
					if (columnNameArray[j].equals("RIGHTS") ) {
						rowValue = eachRight;
					} else if (columnNameArray[j].equals("DENY")) {
						// The column shows "allow", so a deny flag of 0 is displayed as True
						rowValue = denyAL.get(line);
						// Only an exact "0" shows as True; "1", a blank entry or any other text
						// shows as False.
						if (rowValue.equals("0")) {
							rowValue = "True";
						} else {
							rowValue = "False";
						}
					} else if (columnNameArray[j].equals("IS_INHERITED")) {
						rowValue = isInheritedAL.get(line);
						// The inverse of the deny rule: only an exact "1" counts as inherited, and
						// any other value shows as False.
						if (rowValue.equals("1")) {
							rowValue = "True";
						} else {
							rowValue = "False";
						}
					} 
					tempJSONArray.put(rowValue);
				}    
				rowValues.put(tempJSONArray);
				line++;
			}

			// Unlike the other single-tab payloads, this tab has no TABNAME and the payload has no
			// isMultipletabs key.
			tab.put("LIST", rowValues);
			tab.put("TABID", 0);
			tabList.put(tab);

			popUpData.put("tabList", tabList);
			
			
			// The user and folder names are HTML-escaped because they go into the dialog title. If
			// one is missing, string concatenation writes the text "null" in its place.
			String userText = user == null ? null : CommonUtil.htmlEscape(user);
			String folderText = folderName == null ? null : CommonUtil.htmlEscape(folderName);
			popUpData.put("modalDisplayName", RB.getString("erp.report.popup.text_permissions_for")+" "+userText+" "+RB.getString("erp.report.popup.text_on")+" "+folderText);
			
			JsonResponse.getInstance().sendResponse(response, popUpData.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a name and new-value table from two strings that use " ," (a space, then a comma) as
	 * the separator. Passing -1 to split keeps trailing empty entries. For example, "title ,mail"
	 * and "Lead , " give the rows [title, Lead] and [mail, ], with the blank entry kept.
	 * paramValue needs at least as many entries as paramName, or the index throws and only the
	 * trace is printed.
	 */
	public void getModifiedAttributes(HttpServletRequest request, HttpServletResponse response){
		try{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String paramName=json.optString("paramName",null);
			String paramValue=json.optString("paramValue",null);
			String[] displayNameArr = {RB.getString("erp.audit.admin_audit_log.attribute_name"), RB.getString("erp.audit.admin_audit_log.attribute_new_value")};
			// Two columns of 49 percent each.
			int[] cellWidth = {49, 49};
			JSONArray displayNameArray = new JSONArray();
			JSONArray dataList = new JSONArray();
			JSONArray colWidth = new JSONArray();
			for (int i = 0; i < displayNameArr.length; i++)
			{
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME", displayNameArr[i]);
				displayNameArray.put(disName); 
			}  
			for (int i = 0; i < cellWidth.length; i++)
			{
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
				colWidth.put(colWid); 
			}
			String[] nameList = paramName.split(" ,", -1);
			String[] valueList = paramValue.split(" ,", -1);
			for (int i = 0; i < nameList.length; i++)
			{
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(nameList[i]);
				// Only the value cell is HTML-escaped; the attribute name is added as it is.
				jsonArray.put(CommonUtil.htmlEscape(valueList[i]));
				dataList.put(jsonArray); 
			}
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME", "");
			tabName.put("TABID", 0);
			tabName.put("LIST", dataList);
			tabList.put(tabName);                    
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs", false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.report.common.column_heading_text_attributes_modified"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response, returnVal.toString());
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Returns per-folder message count and size rows for one object between two times. cvId is
	 * parsed as a long to look up the table that holds the data, so a missing or non-numeric cvId
	 * throws before any query is made. Widths total 98 percent.
	 */
	public void getMsgCountPopup(HttpServletRequest request, HttpServletResponse response){
		try{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String objectId=json.optString("objectId",null);
			String cvId=json.optString("cvId",null);
			String startTime=json.optString("startTime",null);
			String endTime=json.optString("endTime",null);
			
			String[] displayNameArr = {RB.getString("erp.report.common.column_heading_folder_name"), RB.getString("erp.report.common.column_heading_text_message_count"),RB.getString("erp.report.common.column_heading_text_message_size_MB")};
			int[] cellWidth = {49,24,25};
			JSONArray displayNameArray = new JSONArray();
			JSONArray dataList = new JSONArray();
			JSONArray colWidth = new JSONArray();
			for (int i = 0; i < displayNameArr.length; i++)
			{
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME", displayNameArr[i]);
				displayNameArray.put(disName); 
			}  
			for (int i = 0; i < cellWidth.length; i++)
			{
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
				colWidth.put(colWid); 
			}
			String tableName=AuditCategoryHandler.getTableNameFromCvId(Long.parseLong(cvId));
			// The result replaces the empty array created above, and the same reference goes into
			// the tab.
			dataList = ContentUtil.getAgeOfMessageFolderData(tableName,objectId,startTime,endTime);
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME", "");
			tabName.put("TABID", 0);
			tabName.put("LIST", dataList);
			tabList.put(tabName);                    
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs", false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.popup.common.header.folders"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response, returnVal.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the subject and delay rows for unread mail in one folder of one mailbox, titled with
	 * the mailbox alias and the folder id. objectId is parsed first, so a missing or non-numeric
	 * objectId throws before the bundle is even loaded.
	 */
	public void getunReadMsgPopup(HttpServletRequest request, HttpServletResponse response){
		try{
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String objectId=json.optString("objectId",null);
			String cvId=json.optString("cvId",null);
			String folderId=json.optString("folderId",null);
			String mbxName = ContentUtil.getMailboxAliasName(Long.valueOf(objectId));
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			String[] displayNameArr = {RB.getString("ads.rteditor.editorpop.subject"), RB.getString("erp.report.mailboxes.mailboxdelay.graph_x-axis_text_mailbox_delay")};
			int[] cellWidth = {80,20};
			JSONArray displayNameArray = new JSONArray();
			JSONArray dataList = new JSONArray();
			JSONArray colWidth = new JSONArray();	
			
			for (int i = 0; i < displayNameArr.length; i++)
			{
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME", displayNameArr[i]);
				displayNameArray.put(disName); 
			}  
			for (int i = 0; i < cellWidth.length; i++)
			{
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
				colWidth.put(colWid); 
			}
			String tableName=AuditCategoryHandler.getTableNameFromCvId(Long.parseLong(cvId));
			
			// The earlier empty dataList is replaced by the rows for this folder, read from the
			// table that cvId maps to.
			dataList = ContentUtil.getunreadMailsData(tableName, objectId, folderId);
			
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME", "");
			tabName.put("TABID", 0);
			tabName.put("LIST", dataList);
			tabList.put(tabName);                    
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs", false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			// The folderId is HTML-escaped before it goes into the title; when it is absent,
			// concatenation puts the text "null" after the colon.
			returnVal.put("modalDisplayName", mbxName +" : "+ (folderId == null ? null : CommonUtil.htmlEscape(folderId)));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response, returnVal.toString());
		}catch(Exception e){
			e.printStackTrace();
				}  
     } 
	
		/**
		 * Returns the folder settings of one retention policy. json.getLong throws JSONException
		 * when policyId is absent or not numeric, and that exception ends in the catch.
		 */
		public void getRetentionFolderSettings(HttpServletRequest request, HttpServletResponse response) {
    		JSONObject popUpData = new JSONObject();
    		try {
    	        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
    	        JSONObject json = new JSONObject(request.getParameter("JSONString"));
    	        
    	        Long policyId = json.getLong("policyId");
    			
    			// The same key order is passed to getRetentionFolderSettings and must match the
    			// order of headings and widths below. The four widths total 95 percent.
    			String[] columnNameArray = { "IS_ENABLED", "FOLDER_NAME", "AGE", "SIZE_LIMIT" };
            	JSONArray folderSettings = RetentionGatheringUtil.getRetentionFolderSettings(policyId, columnNameArray);
            	
            	JSONArray tabList = new JSONArray();
    			JSONObject tab = new JSONObject();

    			String[] cellWidth = { "15%", "30%", "25%", "25%" };
    			String[] displayNameArray = { RB.getString("erp.report.common.column_heading_is_enabled"), RB.getString("erp.report.common.column_heading_folder_name"), RB.getString("erp.report.common.column_heading_text_expiry_age"), RB.getString("erp.PermissionChanges.Security_size_limit") };
    			            	
            	JSONArray dNJSONArray = new JSONArray();
    			JSONArray colWidthJSONArray = new JSONArray();

    			for (String dN : displayNameArray) {
    				JSONObject temp = new JSONObject();
    				temp.put("DISPLAYNAME", dN);
    				dNJSONArray.put(temp);					
    			}
    			popUpData.put("displayNameArray", dNJSONArray);

    			for (String cW : cellWidth) {
    				JSONObject temp = new JSONObject();
    				temp.put("COLUMNWIDTH", cW);
    				colWidthJSONArray.put(temp);					
    			}
    			popUpData.put("colWidth", colWidthJSONArray);
    			
    			tab.put("LIST", folderSettings);
    			tab.put("TABID", 0);
    			tabList.put(tab);

    			popUpData.put("tabList", tabList);

    			popUpData.put("modalDisplayName", RB.getString("erp.report.common.column_heading_text_retention_policies_folder_settings"));
            	JsonResponse.getInstance().sendResponse(response, popUpData.toString());
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}		
	
		
   /**
    * Unlike the other methods, this one returns a single "html" field that holds a table built by
    * TransformerUtil instead of a tab and column specification. If orgId is missing or not
    * numeric, new Long throws NumberFormatException, and the catch sets status 500.
    */
   public void getPermissionData(HttpServletRequest request, HttpServletResponse response){
     JSONObject returnVal = new JSONObject();
	try{
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
  	List<Map<String, Object>> objectList = new ArrayList<>();
  	JSONArray changedPerms = new JSONArray();
		String jsonStr = request.getParameter("JSONString");
		JSONObject json = new JSONObject(jsonStr);
		String  orgIdStr= json.optString("orgId", null);
		String objectType = json.optString("type", null);
		Long orgId = new Long(orgIdStr);
		String userName=json.optString("userName",null);
		String domainName=json.optString("domainName",null);
		String rights=json.optString("rights",null);
		String inherit=json.optString("inherit",null);
		String mailboxId=json.optString("mailboxId",null);
		String deny=json.optString("deny",null);
		// All seven filters from the request are passed to getMailboxObjectList as they are, and
		// null is used for any that are absent.
		objectList = ObjectUtil.getMailboxObjectList(orgId,mailboxId,userName,domainName,rights,objectType,inherit,deny);
		  String columnName;
		  // The heading becomes the alias-name label only when the type is "Mailboxes", ignoring
		  // case, and the users label otherwise. A missing type throws NullPointerException here,
		  // after the list has already been fetched.
		  if(objectType.equalsIgnoreCase("Mailboxes")) {
			  columnName=RB.getString("erp.report.common.pop_up_column_heading_alias_name");
		  }
		  else {
			  columnName=RB.getString("erp.report.common.pop_up_objectType_text_Users");
		  }
		  String html = TransformerUtil.getTableHTML(objectList, columnName);
	    returnVal.put("html", html);
		JsonResponse.getInstance().sendResponse(response, returnVal.toString());
	
	}catch(Exception e) {
		e.printStackTrace();
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
   }
   
   /**
    * Returns an attendee table from three semicolon-delimited strings matched by position: names,
    * emails and responses. For example, "Ann;Bob", "a@x;b@x" and "Accepted;Declined" give two
    * rows. Because the limit is -1, a trailing semicolon adds an empty final entry.
    */
   public void getAttendeesResponse(HttpServletRequest request, HttpServletResponse response) {
		try{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String paramName=json.optString("paramName",null);
			String paramEmail=json.optString("paramEmail",null);
			String paramValue=json.optString("paramValue",null);
			String[] displayNameArr = {RB.getString("erp.report.appointment_attendee_name"), RB.getString("erp.report.appointment_attendee_email"),RB.getString("erp.report.appointment_response")};
			int[] cellWidth = {40, 40, 40};
			JSONArray displayNameArray = new JSONArray();
			JSONArray dataList = new JSONArray();
			JSONArray colWidth = new JSONArray();
			for (int i = 0; i < displayNameArr.length; i++)
			{
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME", displayNameArr[i]);
				displayNameArray.put(disName); 
			}  
			for (int i = 0; i < cellWidth.length; i++)
			{
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH", cellWidth[i] + "%");
				colWidth.put(colWid); 
			}
			String[] nameList = paramName.split(";", -1);
			String[] emailList = paramEmail.split(";", -1);
			String[] valueList = paramValue.split(";", -1);
			// nameList sets the row count, so emailList and valueList must have at least as many
			// entries. Otherwise the index throws and only the stack trace is printed.
			for (int i = 0; i < nameList.length; i++)
			{
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(nameList[i]);
				jsonArray.put(emailList[i]);
				jsonArray.put(valueList[i]);
				dataList.put(jsonArray); 
			}
			
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME", "");
			tabName.put("TABID", 0);
			tabName.put("LIST", dataList);
			tabList.put(tabName);                    
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs", false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.report.appointment_column_heading_text_attendees_response"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response, returnVal.toString());
			
		}catch(Exception e){
			e.printStackTrace();
		}

	}   
  
}
